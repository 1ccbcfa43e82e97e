/*
 * Applies stored preferences and shared state to a tablet control surface: its channel strips,
 * master fader, optional channel strip and transport buttons. It also renders the bytes of a MIDI
 * message being edited as channel labels, and reacts to session start, stop and close.
 * loadPreferences reads prefs and the fader, button and transport state cached in ObjectTunnel,
 * then registers with controller and probes the sequencer. runPendingTask repeats the MMC sender
 * setup after the base task. updateSysExDisplay needs midiBytes, editComponent and layoutElement
 * set beforehand, and may rewrite legacy button attributes in layoutElement.
 */
package de.rennotro.cs;

import app.device.protocol.DeviceListener;
import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.ValueListener;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TabletView extends ControlSurface implements ControlListener, MidiListener, DeviceListener, ValueListener {

	private String cachedText2, cachedText3;
	private boolean active3;
	protected Fader masterFader;
	private TabletChannelStrip channelStrip;
	private Element layoutElement;
	private NodeList controlNodes;
	private MultitouchComponent editComponent;

	private boolean initializerRun, configuring;
	private byte[] midiBytes;
	private int bankOffset, controlMode;
	protected ControlSurfaceChannel[] channels;

	/**
	 * The whole body sits in one try, so an uncaught failure stops every later step after printing
	 * a stack trace; a non-numeric "mixer_selects" value, for example, throws
	 * NumberFormatException on the first channel.
	 */
	private void loadPreferences() {
	    try {
			float calibration = getCalibratedZero();
			boolean col_stc = prefs.getBoolean("calibrateMeters", false);
			for (int i = 0; i < channels.length; i++) {
				channels[i].setMeterValue(-1, colors[14]);
				channels[i].setChannelParam(0, prefs.getBoolean("allow_fader_jumps", false) ? 1 : 0);
				channels[i].setChannelParam(1, Integer.valueOf(prefs.getString("mixer_selects", "2")));
				channels[i].setEncoderTouch(prefs.getBoolean("mcu_led_ring", true), 0);
				channels[i].setChannelParam(2, prefs.getBoolean("trad_colors", true) ? 1 : 0);
				channels[i].setChannelParam(3, Integer.valueOf(prefs.getString("enc_velocity", "0")));
				channels[i].setChannelParam(4, prefs.getBoolean("dynEncRes", true) ? 1 : 0);

				 // A calibration of -1 skips meter scaling. The master fader call sits in its own
				 // try so that its failure cannot skip the channel setup, and it repeats once per
				 // channel.
				 if (calibration != -1) {
		          channels[i].setMeterScale(calibration, col_stc);
					try{masterFader.setCalibration(calibration);} catch (Exception e){}
				}

		    	// The fader is restored from ObjectTunnel only when flagY is false.
		    	if (!flagY) setChannelFader(new int[]{i, ObjectTunnel.getChannelValue(i, flagQ)});
				// Bits 0 to 3 of the stored state map to button masks 1, 2, 4 and 8, so a state of
				// 0b0101 presses masks 1 and 4 and releases 2 and 8.
				for (int p = 0; p < 4; p++) {  
					channels[i].setButtonPressed(1 << p, (ObjectTunnel.channelStates[i] >> p) & 0x01);
				}
				// Each of the first 8 channels shows its 7 character slice of the display text
				try {
					// The slice runs from 7*i to 7*i + min(7, length - 7*i); with a 45 character
					// text, channel 7 starts at 49, past the end. The resulting exception is
					// caught and the label is blanked with seven spaces, and a text containing
					// "TouchDAW" is never split.
					if (i < 8 && cachedText2 != null && cachedText2.indexOf("TouchDAW") < 0) channels[i].setLabelIfChanged(0, cachedText2.substring(7 *i, Math.min(7, cachedText2.length() - 7 * i) + 7 * i));
				}
				catch (Exception e) { channels[i].setLabelIfChanged(0, "       "); }
				try {
					// The second label row follows the same slicing, skipped when the text
					// contains "np 20".
					if (i < 8 && cachedText3 != null && cachedText3.indexOf("np 20") < 0) channels[i].setLabelIfChanged(1, cachedText3.substring(7 *i, Math.min(7, cachedText3.length() - 7 * i) + 7 * i));
				}
				catch (Exception e) {channels[i].setLabelIfChanged(1, "       "); }

				// This runs after the bit loop, so it forces mask 8 on for the channel whose index
				// equals currentMode, whatever bit 3 held.
				if (i == this.currentMode) {
					channels[i].setButtonPressed(8, 1);
				}
			}

			masterFader.setValue(ObjectTunnel.getChannelValue(8, false));
			masterFader.setAllowJumps(prefs.getBoolean("allow_fader_jumps", false));

			try {
				// A nonzero transportStates[3] lights play and clears stop, and index 4 drives
				// record the same way.
				int s = ObjectTunnel.transportStates[3];
				boolean playing = s > 0;
				((TransportButton)findViewById(ViewIds.csf_play)).setState(playing ? 1 : 0, playing ? colors[3] : colors[8]);
				((TransportButton)findViewById(ViewIds.csf_stop)).setState(playing ? 0 : 1, playing ? colors[8] : colors[3]);
				s = ObjectTunnel.transportStates[4];
				playing = s > 0;
				((TransportButton)findViewById(ViewIds.csf_rec)).applyState(playing  ? 1 : 0, -1);
			} catch (Exception e) {e.printStackTrace();}

			try {
				// A sendMMC value above zero enables MMC. The sender is created only when none
				// exists and midiService is present, and an unparsable mmcTarget keeps 127.
				controlMode = Integer.valueOf(prefs.getString("sendMMC", "0"));
				if (controlMode > 0) {
					int target = 127;
					try {target = Integer.valueOf(prefs.getString("mmcTarget", "127"));} catch (Exception e){}
					if (touchController == null && midiService != null) touchController = new MmcSender(target, midiService.openControlOutput(cMidiOut, this));
                    try {touchController.setDeviceId(target);} catch (Exception e) {}
				}
			} catch (IOException e) {
			    DebugLog.log(-1, "TV - setValues " + e.toString());
			    // An IOException whose message contains "no connectivity" sets the shared
			    // noConnectivity flag.
			    if (e.getMessage().indexOf("no connectivity") != -1) ObjectTunnel.noConnectivity = true;
			} catch (Exception e) {
			    DebugLog.log(-1, "TV - setValues " + e.toString());
			}

	        try {
	          if (prefs.getBoolean("trad_colors", true)) {
	            ((TransportButton)findViewById(ViewIds.csf_rec)).setFillColor(0xff91110d);
	            ObjectTunnel.recordBitmap = DebugLog.tintedDrawable(resources, Drawables.csf_record_0, 0xff91110d, assignLimit, density);
	          }
	          else {
	            ((TransportButton)findViewById(ViewIds.csf_rec)).setFillColor(0xffffffff);
	            ObjectTunnel.recordBitmap = DebugLog.tintedDrawable(resources, Drawables.csf_record_0, colors[3], assignLimit, density);          
	          } 
	          ((TransportButton)findViewById(ViewIds.csf_rec)).setImageBitmap(ObjectTunnel.recordBitmap);
	        } catch (Exception e) {e.printStackTrace();}
	        
			// The optional channel strip gets the same jump, colour and meter settings, but its
			// meter is reset only with no skin or the default one.
			if (channelStrip != null) {
				if (skin == null || skin.isDefault()) channelStrip.setMeterValue(-1, colors[14]);
				channelStrip.setChannelParam(0, prefs.getBoolean("allow_fader_jumps", false) ? 1 : 0);
				channelStrip.setChannelParam(2, prefs.getBoolean("trad_colors", true) ? 1 : 0);
				channelStrip.setMeterScale(getCalibratedZero(), prefs.getBoolean("calibrateMeters", false));
			}

			// Without a controller, listener registration and the sequencer probe are skipped.
			if (controller == null) return;
			controller.addListener(this);
			clearPendingMessages();
			if (isDeviceReachable(Integer.valueOf(prefs.getString("sequencer", "14")))) {
			  // The mask keeps the low four bits, so a stored 20 becomes 4.
			  maxTcLength = prefs.getInt("maxTCLength", dawController.getMaxTcLength()) & 0x0f;
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Update MIDI bytes display (labels on channel strips).
	 */
    private void updateSysExDisplay() {
		// The low nibble gives the 1-based channel. A high nibble of 8 maps to type index 0, and
		// higher nibbles to nibble minus 9, so 0x92 gives channel 3, type 0, and 0xB0 gives type
		// 2.
		int ch = ((midiBytes[0] & 0x0f)+1);
		int dt = (midiBytes[0] & 0xf0) >> 4;
		dt = dt == 8 ? 0 : (dt - 9);
		channels[0].setLabelText(0, "Ch: "+(ch));
		// Type indexes beyond the known message types fall back to a fixed non-editable SysEx
		// label set.
		if (dt >= SurfaceHost.messageTypes.length) {
			DebugLog.logBytes(1, midiBytes);
			channels[1].setLabelText(0, "T:SysEx");
			channels[2].setLabelText(0, " Can't");
			channels[3].setLabelText(0, " edit");
			return;
		}

        if (SurfaceHost.messageTypes[dt].length() >= 4) channels[1].setLabelText(0, "T:"+SurfaceHost.messageTypes[dt]);
        else channels[1].setLabelText(0, "T: "+SurfaceHost.messageTypes[dt]);
		// Data bytes show as upper-case hex when hasFader is set and as decimal otherwise, so 0x40
		// reads "40" or "64". A missing byte clears the label.
		channels[2].setLabelText(0, midiBytes.length < 2 ? null : " D1:"+(hasFader ? DebugLog.hex(midiBytes[1] & 0x7f).toUpperCase() : (midiBytes[1] & 0x7f)));
		channels[3].setLabelText(0, midiBytes.length < 3 ? null : " D2:"+(hasFader ? DebugLog.hex (midiBytes[2] & 0x7f).toUpperCase(): (midiBytes[2] & 0x7f)));

		if (editComponent instanceof Fader) {
			channels[0].setLabelText(1, "Inv:"+(XmlUtils.getBooleanAttribute(layoutElement, "inv") ? "On" : "Off"));
			channels[1].setLabelText(1, "Pwe:"+(XmlUtils.getBooleanAttribute(layoutElement, "pwe") ? "On" : "Off"));
			for (int i=2; i<8; i++) channels[i].setLabelText(1, null);
			return;
		}
		// The element with id "1" gets an empty second row.
		if (layoutElement.getAttribute("id").equals("1")) {
			for (int i=0; i<8; i++) channels[i].setLabelText(1, null);
			return;
		}

        // The title is cut to three characters plus a period, so "Volume" shows "Ti:Vol.".
        channels[0].setLabelText(1, "Ti:"+(layoutElement.hasAttribute("title") ? 
        		layoutElement.getAttribute("title").substring(0, Math.min((layoutElement.getAttribute("title").length()), 3))+"." : "    "));
		int ix = 1;		
		if (editComponent instanceof Button) {
			try {
				// Legacy toggle and single attributes are turned into mode and removed, changing
				// layoutElement. Single is handled second, so it wins when both exist, and a
				// missing or out of range mode falls back to the first button mode in the catch.
				if (layoutElement.hasAttribute("toggle")) {
					int mode = Boolean.valueOf(layoutElement.getAttribute("toggle")) ? 1 : 0;
					layoutElement.setAttribute("mode", String.valueOf(mode));
					layoutElement.removeAttribute("toggle");
				}
				if (layoutElement.hasAttribute("single")) {
					int mode = Boolean.valueOf(layoutElement.getAttribute("single")) ? 2 : 0;
					layoutElement.setAttribute("mode", String.valueOf(mode));
					layoutElement.removeAttribute("single");
				}
				int md = Integer.parseInt(layoutElement.getAttribute("mode"));
				channels[1].setLabelText(1, "M: "+SurfaceHost.buttonModes[md]);
			} catch (Exception e) { channels[1].setLabelText(1, "M: "+SurfaceHost.buttonModes[0]); }
			// ix marks the first unused slot, and every slot from it to 7 is cleared below.
			ix = 2;
		}
		else if (editComponent instanceof Encoder) {
			channels[1].setLabelText(1, "Inv:"+(XmlUtils.getBooleanAttribute(layoutElement, "inv") ? "On" : "Off"));
			ix = 2;
		}
		for (int i=ix; i<8; i++) channels[i].setLabelText(1, null);
	}

    @Override
    public void runPendingTask() {
		// The sender setup here also registers this view as its listener. It does not check
		// midiService, so a null service ends up in the generic catch.
		super.runPendingTask();
		try {
			controlMode = Integer.valueOf(prefs.getString("sendMMC", "0"));
			if (controlMode <= 0) return;
			int target = 127;
			try {target = Integer.valueOf(prefs.getString("mmcTarget", "127"));} catch (Exception e){}
		    if (touchController == null) {touchController = new MmcSender(target, midiService.openControlOutput(cMidiOut, this)); touchController.setListeners(this,null);}
            try {touchController.setDeviceId(target);} catch (Exception e) {}
        } catch (IOException e) {DebugLog.log(-1, "TV - onBindService " + e.toString()); if(e.getMessage().indexOf("no connectivity") != -1) ObjectTunnel.noConnectivity = true;}
        catch (Exception e) {e.printStackTrace();}
	}

    @Override
    protected void closeSession() { 
        // The connection state is cleared only when detached and a channel strip exists.
        try {if (detached && channelStrip != null)  {setConnectionState(false, false);}} catch (Exception e) {}
    }

	/**
	 * Drops the current DAW controller and sets it up again for the same sequencer.
	 */
    @Override
    protected void onSessionStarted() {
	    showErrorDialog();
        // The sequencer id must be read before dawController is cleared, and initializerRun is
        // true only during the isDeviceReachable call.
        int si = dawController.getSequencerId();
        dawController = null;
        initializerRun = true;
        isDeviceReachable(si);
        initializerRun = false;
		restoreButtonStates();
    }

	@Override
	protected void onSessionStopped() {
	    // A missing assignment text is ignored, so flagX and reset still run.
	    try {assignmentText.setText("NC");} catch (Exception e){}
		flagX = false;
		reset(true);
	}

	protected void leaveTdawMode() {
		// Bit 0x10 is set on every call, even when flagY is false and the method returns early.
		ObjectTunnel.disabledFeatures |= 0x10;
		if (!flagY)	return;
		if (yTarget != -1) setEditLevel(-1);
		setTouchEnabled(false);
		lFlag = false;
		try {
			((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(0, -1);
			showDemoExpired("MIDI Mode");
			dismissDialogs();
		} catch (Exception error) {}
	}

}
