/*
 * Turns button, fader and navigation events on a tablet control surface into calls on the DAW
 * controller, the general controller and the touch controller, and pages eight channel strips
 * through a list of MIDI map nodes. onControl is the central dispatcher: it first offers each
 * event to dawController, then routes it by view id, with controlMode and lFlag deciding whether a
 * key goes to touchController, to controller, or to both. migrateSettings keeps bankOffset2 so
 * that the eight channels always show a full window of controlNodes. The remaining overrides pass
 * status, selection, LED and level updates on to the channels, the LED panel and the strip, and
 * postPageState hands page state to the UI handler.
 */
package de.rennotro.cs;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;
import app.device.protocol.DeviceListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.ValueListener;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TabletView extends ControlSurface implements ControlListener, MidiListener, DeviceListener, ValueListener 
{

	/**
	 * Receives the meter calibration scale when a calibration run is confirmed with the
	 * csf_tdaw_alt key.
	 */
	protected Fader masterFader;

	private TabletLEDPanel ledPanel;

	private TabletChannelStrip channelStrip;

	
	/**
	 * Loops here index entries 0 to 7 directly, so at least eight channels must exist before
	 * controls or banking are used.
	 */
	protected ControlSurfaceChannel[] channels;

	/**
	 * MIDI map elements, shown eight at a time starting at bankOffset2.
	 */
	private NodeList controlNodes;
	
	private int bankOffset;
	/**
	 * Flipped on each record press, so that presses alternate between touch keys 6 and 7.
	 */
	private boolean recording;
	/**
	 * Takes the values 0, 1 and 2 here. At 0, a key the DAW controller handled is consumed. At 1,
	 * keys go to touchController and also to controller. At 2 with lFlag set, they go to
	 * touchController only.
	 */
	private int controlMode;
	/**
	 * Index of the first node in the visible window, kept between 0 and the node count minus 8 by
	 * migrateSettings.
	 */
	private int bankOffset2;
	/**
	 * Steps 2, 0, 1, 2 on successive csf_navtog presses.
	 */
	private int defaultPageMode = 2;
	
	
	/**
	 * Handles a state change of a surface control: the DAW controller gets the first chance to process it,
	 * then the control's own action or its MCU modifier key is triggered.
	 */
	protected boolean onControl(int id, int state, int velocity) {
		// The result decides both whether dawController sees the event and whether a handled event
		// ends processing.
		boolean extendMap = loadMcuExtenderMap(id);
		// Stays false unless dawController consumed the event. Later branches skip
		// controller.setCommandState when it is true.
		boolean b = false;
		// The empty catch means a failing dawController does not stop the surface's own handling
		// below.
		try {
			// free version: drop controls the tunnel does not pass
			if (ObjectTunnel.isFree && !dawController.passesTunnel(id, state)) return true;

			// in extender mode with modifier mode 2 active, the DAW controller is skipped
			if (!extendMap || controlMode < 2 || !lFlag) b = dawController.handleControl(id, state, false, false);
			// if DAW controller used the message, return or pass on
			if (b && (controlMode == 0 || !extendMap)) return true;

		} catch (Exception e) {}
		
		// The keyboard and the XY pad open on press only, when state is 1.
		try {
			if (id == ViewIds.sc_keys && state == 1) {
				showKeyboard();
			} else if (id == ViewIds.sc_xy && state == 1) {
				showXYPad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The first matching id wins. Any exception is swallowed at the end, and the method still
		// returns true.
		try {
			if (id == ViewIds.csf_track) {
				controller.setParam(200, state);
			} else if (id == ViewIds.csf_send) {
				controller.setParam(201, state);
			} else if (id == ViewIds.csf_pan) {
				controller.setParam(202, state);
			} else if (id == ViewIds.csf_plugin) {
				controller.setParam(203, state);
			} else if (id == ViewIds.csf_eq) {
				controller.setParam(204, state);
			} else if (id == ViewIds.csf_instr) {
				controller.setParam(205, state);

			} else if (id == ViewIds.csf_smpte_beats) {
				controller.setCommandState(402, state);
			} else if (id == ViewIds.csf_name_value) {
				controller.setCommandState(401, state);
			} else if (id == ViewIds.csf_flip) {
				if (dawController.hasCapability(32)) {
					// Runs only when the DAW reports capability 32. All eight channels get mode
					// flag 0 set to the inverse of flagQ.
					for (int i = 0; i < 8; i++) channels[i].setModeFlag(0, !flagQ);
				}
				if (state > 0) {
					joined = !flagQ;
					initialized2 = flagQ;
				}
				controller.setCommandState(317, state);
			} else if (id == ViewIds.csf_global) {
				controller.setCommandState(400, state);
			} else if (id == ViewIds.csf_f1 || id == ViewIds.csf_f2 || id == ViewIds.csf_f3 || id == ViewIds.csf_f4 || id == ViewIds.csf_f5 ||	id == ViewIds.csf_f6 || id == ViewIds.csf_f7 || id == ViewIds.csf_f8) {
				// sel is the zero-based F key index. For example, csf_f3 gives sel 2 and command
				// 405.
				int sel = 0;
				if (id == ViewIds.csf_f2) sel = 1; else if (id == ViewIds.csf_f3) sel = 2; else if (id == ViewIds.csf_f4) sel = 3; 
				else if (id == ViewIds.csf_f5) sel = 4; else if (id == ViewIds.csf_f6) sel = 5; else if (id == ViewIds.csf_f7) sel = 6;
				else if (id == ViewIds.csf_f8) sel = 7;
				
				// in MCU modifier mode 2 the key only goes to the touch controller
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(67, sel, 0);
					if (controlMode == 2 && lFlag) return true;
				}
				if (!b) controller.setCommandState(403+sel, state);
				
			} else if (id == ViewIds.csf_g1 || id == ViewIds.csf_g2 || id == ViewIds.csf_g3 || id == ViewIds.csf_g4 || id == ViewIds.csf_g5 || 
					id == ViewIds.csf_g6 || id == ViewIds.csf_g7 || id == ViewIds.csf_g8) {

				// For example, csf_g3 gives sel 2, touch key argument 3 and command 413.
				int sel = 0;
				if (id == ViewIds.csf_g2) sel = 1; else if (id == ViewIds.csf_g3) sel = 2; else if (id == ViewIds.csf_g4) sel = 3; 
				else if (id == ViewIds.csf_g5) sel = 4; else if (id == ViewIds.csf_g6) sel = 5; else if (id == ViewIds.csf_g7) sel = 6;
				else if (id == ViewIds.csf_g8) sel = 7;

				// in MCU modifier mode 2 the key only goes to the touch controller
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(66, sel+1, 0);
					if (controlMode == 2 && lFlag) return true;
				}
				if (!b) controller.setCommandState(411+sel, state);


			} else if (id == ViewIds.csf_b_down || id == ViewIds.csf_bank_down) {
				// When flagY is set and the display is unlocked, bank keys move the MIDI map
				// window by one channel and page keys by eight. Otherwise the keys go to
				// controller.setInput.
				if (flagY && !displayLocked) {
					migrateSettings(-1, state);
				} else controller.setInput(312, state);
			} else if (id == ViewIds.csf_b_up || id == ViewIds.csf_bank_up) {
				if (flagY && !displayLocked) {
					migrateSettings(1, state);
					} else controller.setInput(313, state);
			} else if (id == ViewIds.csf_p_down || id == ViewIds.csf_page_down) {
				if (flagY && !displayLocked) {
					migrateSettings(-8, state);
				} else controller.setInput(310, state);
			} else if (id == ViewIds.csf_p_up || id == ViewIds.csf_page_up) {
				if (flagY && !displayLocked) {
					migrateSettings(8, state);
				} else controller.setInput(311, state);
			} else if (id == ViewIds.csf_shift) {
				controller.setCommandState(419, state);
			} else if (id == ViewIds.csf_option) {
				controller.setCommandState(420, state);
			} else if (id == ViewIds.csf_read) {
				controller.setCommandState(423, state);
			} else if (id == ViewIds.csf_write) {
				controller.setCommandState(424, state);
			} else if (id == ViewIds.csf_trim) {
				controller.setCommandState(425, state);
			} else if (id == ViewIds.csf_save) {
				controller.setCommandState(429, state);
			} else if (id == ViewIds.csf_undo) {
				controller.setCommandState(430, state);
			} else if (id == ViewIds.csf_control) {
				controller.setCommandState(421, state);
			} else if (id == ViewIds.csf_alt) {
				controller.setCommandState(422, state);
			} else if (id == ViewIds.csf_touch) {
				controller.setCommandState(426, state);
			} else if (id == ViewIds.csf_latch) {
				controller.setCommandState(427, state);
			} else if (id == ViewIds.csf_group) {
				controller.setCommandState(428, state);
			} else if (id == ViewIds.csf_cancel) {
				controller.setCommandState(431, state);
			} else if (id == ViewIds.csf_enter) {
				controller.setCommandState(432, state);
			// in MCU modifier mode 2 these keys only go to the touch controller
			} else if (id == ViewIds.csf_marker) {
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(6, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}						
				if (!b) controller.setCommandState(506, state);
			} else if (id == ViewIds.csf_nudge) {
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(7, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) controller.setCommandState(507, state);
			} else if (id == ViewIds.csf_cycle) {
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1) touchController.sendKey(13, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) controller.setCommandState(505, state);
			} else if (id == ViewIds.csf_drop) {
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1) touchController.sendKey(10, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) controller.setCommandState(508, state);
			} else if (id == ViewIds.csf_replace) {
				controller.setCommandState(509, state);
			} else if (id == ViewIds.csf_click) {
				controller.setCommandState(510, state);
			} else if (id == ViewIds.csf_solo) {
				controller.setCommandState(511, state);
			// transport keys
			} else if (id == ViewIds.csf_rew) {	
				// Transport keys reach controller unless mode 2 is active with lFlag. On press,
				// they also reach touchController in mode 1, or in mode 2 with lFlag, so mode 1
				// sends to both.
				if (controller != null && (controlMode != 2 || !lFlag)) controller.setChannelOn(500, state);
				if ((controlMode == 1 || (controlMode == 2 && lFlag)) && state == 1) touchController.sendKey(5, 0, 0);
			} else if (id == ViewIds.csf_ffwd)	    {	
				if (controller != null && (controlMode != 2 || !lFlag)) controller.setChannelOn(501, state);
				if ((controlMode == 1 || (controlMode == 2 && lFlag)) && state == 1) touchController.sendKey(4, 0, 0);
			} else if (id == ViewIds.csf_stop)	    {	
				if (controller != null && (controlMode != 2 || !lFlag)){
					// Stop gets a second chance at dawController. If it handles the key,
					// controller is not told.
					if (dawController != null && dawController.handleControl(ViewIds.csf_stop, state, false, false)) return true;
					controller.setChannelOn(502, state);
				}
				if ((controlMode == 1 || (controlMode == 2 && lFlag )) && state == 1 ) touchController.sendKey(9, 0, 0);
			} else if (id == ViewIds.csf_play)	    {	
				if (controller != null && (controlMode != 2 || !lFlag)) controller.setChannelOn(503, state);
				if ((controlMode == 1 || (controlMode == 2 && lFlag)) && state == 1) touchController.sendKey(2, 0, 0);
			} else if (id == ViewIds.csf_rec)	    {	
				if (controlMode != 2 || !lFlag){
					if (dawController != null && dawController.handleControl(ViewIds.csf_rec, state, false, false)) return true;
					// When canUseFeature refuses, processing ends, so no touch key is sent either.
					if (canUseFeature("Recording", state)) controller.setChannelOn(504, state);
					else return true;
				}
				// successive presses alternate between the two record keys
				if ((controlMode == 1 || (controlMode == 2 && lFlag)) && state == 1) {
					// The first press sends key 6, the next sends 7, and so on.
					recording = !recording;
					touchController.sendKey((recording) ? 6 : 7, 0, 0);
				}
			// in MCU modifier mode 2 these keys only go to the touch controller
			} else if (id == ViewIds.csf_scrub) {
				// With flagY and a yTarget set, scrub changes the edit level instead: yTarget 1 or
				// 3 selects level 2, and yTarget 2 selects level 1. A release is ignored.
				if ((flagY && yTarget != -1)){
					if (state == 0) return true;
					if (yTarget == 1 || yTarget == 3) setEditLevel(2);
					else if (yTarget == 2) setEditLevel(1);
					return true;

				}
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1 ) touchController.sendKey(3, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) controller.setChannelOn(512, state);
			} else if (id == ViewIds.csf_zoom) {
				if ((flagY && yTarget != -1)){
					if (state == 1) {
						// In this mode, zoom clears every channel's values and opens the save
						// dialog with the stored map name, or default.xml if none is stored.
						for (int i = 0; i < channels.length; i++) channels[i].clearCurrentValues();
						showSaveMapDialog(prefs.getString("midi_map", "default.xml"));
					} 
					return true;
				}
				if (controlMode == 1 || (controlMode == 2 && lFlag)){
					if (state == 1) touchController.sendKey(68, 0, 0);
					if (controlMode == 2 && lFlag) return true;
				}			
				if (!b) controller.setInput(304, state);
			// actions of the surface's own controls
			} else if (id == ViewIds.csf_navtog) {
				if (state == 0) return true;
				// For example, a value of 2 becomes 3 and wraps to 0, so the cycle is 2, 0, 1.
				defaultPageMode++;
				if (defaultPageMode > 2) defaultPageMode = 0;
				if (navControl != null) navControl.setMode(defaultPageMode);
			} else if (id == ViewIds.csf_tdaw_alt) {
				if (state == 0) return true;
				// While calibrating, a press applies scale to the master fader and the eight
				// meters. It then stores scale under a key built from the model and variant,
				// resets the button and ends calibration.
				if (calibrating){
					try{
						boolean unityZero = prefs.getBoolean("calibrateMeters", false);
						masterFader.setCalibration(scale);
						for (int i = 0; i < 8; i++) channels[i].setMeterScale(scale, unityZero);
						prefsEditor.putFloat("calibratedFaderZero_" + String.valueOf(dawController.getModel() + dawController.getVariant()), scale);
						prefsEditor.commit();
					}catch(Exception e){}
					((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).applyState(0,-1);					
					calibrating = false;
					return true;
				}
				// Otherwise the press toggles displayUpdated. Without lFlag, this switches
				// selection mode between 0 and 2; with lFlag, it adjusts all channels.
				displayUpdated = !displayUpdated;
				((TitledButton)findViewById(ViewIds.csf_tdaw_alt)).applyState(displayUpdated ? 1 : 0, -1);
				if (!lFlag) setChannelSelectionMode((!displayUpdated) ? 0 : 2);
				else adjustAllChannels(displayUpdated);
			} else if (id == ViewIds.csf_tdaw_shift) {
				if (state == 0) return true;
				// In the free version with restriction bit 0x10 and no MIDI Mode access, this key
				// can only switch lFlag off, together with the button and any dialogs. It never
				// switches lFlag on.
				if (ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x10) != 0 && !canUseFeatureSince("MIDI Mode", 0, 0L)){
					if (lFlag) {
						lFlag = false;
						((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(0, -1);
						dismissDialogs();
					}
					return true;
				}
				// setTouchEnabled receives the toggled value. lFlag then takes flagY's value,
				// which is what the button displays.
				lFlag = !lFlag;
				setTouchEnabled(lFlag);
				lFlag = flagY;
				((TitledButton)findViewById(ViewIds.csf_tdaw_shift)).applyState(lFlag ? 1 : 0, -1);
				setChannelSelectionMode(0);
			} else if (ViewIds.csf_context == id || ViewIds.csfp_context == id || ViewIds.csf_context_container == id) {
				if (state == 0) return true;
				// With flagY and a yTarget set, the key leaves the edit level with -1 instead of
				// opening a menu.
				if (flagY && yTarget != -1){
					setEditLevel(-1);
					return true;
				}
				// If csf_context is absent, the call throws and the csfp_context view's menu is
				// used instead.
				try {
					this.findViewById(ViewIds.csf_context).showContextMenu();
				} catch (Exception e){
					this.findViewById(ViewIds.csfp_context).showContextMenu();
				}
			} else if (id == ViewIds.csf_fd || id == ViewIds.csf_fu) {
				if (state == 0) return true;
				ViewFlipper vp = (ViewFlipper)findViewById(ViewIds.csf_flipper);
				// For example, with 3 pages and page 0 shown, csf_fd gives -1 and shows page 2.
				// With page 2 shown, csf_fu gives 3 and shows page 0.
				int np = vp.getDisplayedChild()+(id == ViewIds.csf_fd ? -1 : 1);
				// wrap around to the last page
				if (np < 0) vp.setDisplayedChild(vp.getChildCount()-1);
				// wrap around to the first page
				else if (np > vp.getChildCount()-1) vp.setDisplayedChild(0);
				else vp.setDisplayedChild(np);
				// On returning to page 0, when flag bit 0x20 is set and the API level is at least
				// 19, csf_mnu is moved to the front of csf_vft1 with its layout params kept. It
				// must be removed before it is added, because a view can have only one parent.
				if (vp.getDisplayedChild() == 0 && (flags & 0x20) != 0 && Build.VERSION.SDK_INT >= 19) {
					ViewGroup vg = (ViewGroup)findViewById(ViewIds.csf_vft1);
					View cv = findViewById(ViewIds.csf_mnu);
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)cv.getLayoutParams();
					vg.removeView(cv);
					vg.addView(cv, 0, lp);
				}
			}
		} catch (Exception e2){ 
			
		}
		// Every event is reported as handled, including ids that match no branch.
		return true;
	}
	
	/**
	 * Forwards a level update to the channel strip.
	 */
	@Override
	public void updateStripLevel(int id, int preNorm) {
		// channel strip may not exist yet
		if (detached && channelStrip != null) try{channelStrip.updateLevel(id, preNorm); } catch (Exception e){}
	}
	
	
	/**
	 * A system status of 1 with f equal to 1 drops every channel's cachedState.
	 */
	@Override
	protected void onSystemStatus(int systemStatus, int f){
		if (systemStatus == 1 && f == 1) for (int i = 0; i < channels.length; i++) channels[i].cachedState = null;
	}
	
	
	/**
	 * A negative midiChan applies the mode to all channels. Otherwise midiChan must be a valid
	 * index into channels.
	 */
	@Override
	protected void applySelectionMode(int midiChan, int index){
		if (midiChan < 0) setChannelSelectionMode(index);
		else channels[midiChan].setSelectionMode(index);	
	}
	
	
	/**
	 * Any positive index lights the LED; zero or a negative index turns it off.
	 */
	@Override
	protected void onDeviceRenamed(int midiChan, int index){
		ledPanel.setLed(midiChan, (index > 0) ? 1 : 0);
	}


	/**
	 * Shifts the bank of eight channels through the MIDI map nodes.
	 * @param offset	number of nodes to move by
	 * @param state  	button state, 0 is ignored
	 */
	public void migrateSettings(int offset, int state) {
		
		try {
			// With eight nodes or fewer, everything fits in one window, so it never moves.
			if (state == 0 || controlNodes.getLength() <= 8) return;

			int i = 0;
			// Labels are cleared before the new nodes are attached.
			for (i = 0; i < 8; i++) channels[i].setLabels((String)null, (String)null);
	
			// offset eventually to prevent last bank being cut off
			if (offset < 0 && bankOffset2 > 0) {
				// For example, with 20 nodes and bankOffset2 at 12 (the last window, 12 to 19), a
				// step of -8 gives 12/8*8 = 8, which realigns the window to a multiple of eight.
				// Other steps simply add the offset, clamped at 0.
				if (bankOffset2 + 8 == controlNodes.getLength() && offset == -8) bankOffset2 = bankOffset2/8*8;
				else bankOffset2 += offset;
				if (bankOffset2 < 0) bankOffset2 = 0;
			} else if (offset > 0 && bankOffset2 < controlNodes.getLength()) {
				bankOffset2 += offset;
				// For example, with 20 nodes, a step of 8 from 8 gives 16. Since 16+8 exceeds 20,
				// the value becomes 12, so the last window shows nodes 12 to 19 in full.
				if (bankOffset2+8 > controlNodes.getLength()) bankOffset2 = controlNodes.getLength()-8;
			} 
	
			// Each channel is reset before its new node is attached.
			for (i = 0; i < 8; i++) channels[i].resetState(2, false);
			// assign groups of 8 mappings
			for (i = 0; i < 8; i++) {
				// The clamping above keeps bankOffset2+i within the node list.
				channels[i].setMIDINode((Element)controlNodes.item(bankOffset2+i));	
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a message with what set to 7 and the pair [msb, lsb] under "pageState", so the handler
	 * applies the page state on its own thread.
	 */
	@Override
	public void postPageState(int msb, int lsb) {
		Message msg = Message.obtain();
		msg.what = 7;
		Bundle data = new Bundle();
		data.clear();
		data.putIntArray("pageState", new int[] {msb, lsb});
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	
}
