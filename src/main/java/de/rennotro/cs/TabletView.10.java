/*
 * Turns callbacks from a DAW controller and raw MIDI input into updates for eight channel strips,
 * a master fader, two text displays and a timecode display. Most callbacks put their data in a
 * Bundle and send a handler message whose what code marks its kind: 1 transport, 3 display text, 4
 * timecode, 5 levels, 6 function key, 8 encoder, 9 label. Display text is cut into seven-character
 * slices, one per channel. When flagY is set, channels parse MIDI themselves. Otherwise input is
 * matched against the mapping nodes in controlNodes, where bankOffset2 marks the first of the
 * eight channel-bank nodes. In edit mode, a touch loads the mapping element of the touched channel
 * control.
 */
package de.rennotro.cs;

import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;
import app.device.protocol.DeviceListener;
import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.ValueListener;
import java.nio.CharBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tablet control surface view.
 * <p>
 * Handles the channel strips, the displays and incoming MIDI.
 * </p>
 */
public class TabletView extends ControlSurface
	implements ControlListener, MidiListener, DeviceListener, ValueListener {

	/**
	 * MIDI message the master fader listens to.
	 */
	private byte[] dataBytes;

	/**
	 * Cached text of the upper and lower display.
	 */
	private String cachedText2;
	private String cachedText3;

	/**
	 * The master fader.
	 */
	protected Fader masterFader;

	/**
	 * Current view flipper.
	 */
	private ViewFlipper flipper;

	/**
	 * The channel strip.
	 */
	private TabletChannelStrip channelStrip;

	/**
	 * Mapping nodes that incoming MIDI is matched against. Entries bankOffset2 to bankOffset2+7
	 * belong to the eight channels, and the others are checked before and after them.
	 */
	private NodeList controlNodes;

	/**
	 * Index of the channel whose mapping is being edited.
	 */
	private int selectedChannel;

	private boolean active;

	private int bankOffset;

	private long lastTouchTime;

	/**
	 * Component currently in edit mode.
	 */
	private MultitouchComponent editComponent;

	/**
	 * Mapping element currently loaded.
	 */
	private Element layoutElement;

	private boolean dawReady;

	private byte[] midiBytes;

	private boolean dawLoading;

	private int bankOffset2;

	private int[] encoderModes;

	private int defaultPageMode=2;

	/**
	 * Holds what channelStrip.updateConnection returned on the last connection change. It stays -1
	 * until one is reported.
	 */
	private int pendingChannel=-1;

	/**
	 * Last key and value of each transport key.
	 */
	private int[][] routingTable;

	/**
	 * Full-scale input value for the master fader. It is mapped onto the fader range of 0 to 1024.
	 */
	private int maxMidiValue;

	/**
	 * Views touched so far.
	 */
	private View[] buttonViews;

	protected ControlSurfaceChannel[] channels;

	String[] displayNames;

	String separator;

	/**
	 * Exceptions are swallowed for the whole body, so a failure partway leaves the later steps,
	 * including the DAW flags, undone. When shutdown is true, a display whose current text
	 * contains one of the listed status words is left alone, so that message stays visible.
	 * Otherwise both displays are blanked with a delay of 10.
	 */
	protected void reset(boolean shutdown) {

		try {
			for (int i=0; i<channels.length; i++) channels[i].resetControls();
			for (int i=0; i<ObjectTunnel.channelValues.length; i++) ObjectTunnel.channelValues[i]=0;
			String tmp=getViewText(ViewIds.upperDisplay).toLowerCase();
			if (!shutdown || (tmp.indexOf("clos") < 0 && tmp.indexOf("disconnected") < 0 && tmp.indexOf("terminated") < 0 && tmp.indexOf("ableton") < 0)) setDisplayTextDelayed(ViewIds.upperDisplay, "", 10);
			tmp=getViewText(ViewIds.lowerDisplay).toLowerCase();
			if (!shutdown || (tmp.indexOf("clos") < 0 && tmp.indexOf("disconnected") < 0 && tmp.indexOf("offline") < 0 && tmp.indexOf("steinberg") < 0)) setDisplayTextDelayed(ViewIds.lowerDisplay, "", 10);
			TitledButton b;
			for (int i=0; i<dawKnobIds.length; i++) {
				try {
					b=(TitledButton)findViewById(dawKnobIds[i]);
					// A missing knob view gives a null that is caught per button, so the remaining
					// buttons still reset.
					b.applyState(0, -1);
				} catch (NullPointerException nre) {}
			}
			setDisplayText(ViewIds.csf_tc, "000.00.00.000");
			for (int i=0; i<8; i++) {
				// Each encoder is zeroed under both values of the boolean flag.
				ObjectTunnel.setEncoderValue(i, 0, true);
				ObjectTunnel.setEncoderValue(i, 0, false);
			}
			dawReady=false;
			dawLoading=false;
		} catch (Exception e) {}
	}

	/**
	 * Stores a channel label and posts it to the handler.
	 * @param command Index of the label.
	 * @param text The label text.
	 */
	@Override
	public void onTextCommand(int command, int value, String text) {

		// Only the index goes into the bundle, under key displayNames[3]; the handler reads the
		// text from labelStrings. command must be 0 to 7, because the array is created lazily with
		// eight slots.
		Message msg = Message.obtain();
		msg.what=9;
		if (labelStrings==null) labelStrings=new String[8];
		labelStrings[command]=text;
		Bundle b = new Bundle();
		b.clear();
		b.putInt(displayNames[3], command);
		msg.setData(b);
		try {
			handler.sendMessage(msg);
		} catch (NullPointerException npe) {}
	}

	/**
	 * Posts a function key (index above 505) or a transport key.
	 */
	@Override
	public void onKeyEvent(int key, int value) {

		Message msg = Message.obtain();
		// Keys 500 to 505 give routingTable rows 0 to 5. Keys above 505 are function keys, and a
		// key below 500 gives a negative row index.
		int index=key-500;
		if (index>5) {
			Bundle b = new Bundle();
			b.clear();
			msg.what=6;
			b.putIntArray("functionKey", new int[]{key, value});
			msg.setData(b);
		} else {
			msg.what=1;
			routingTable[index][0]=key;
			routingTable[index][1]=value;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("transport", routingTable[index]);
			msg.setData(b);
		}
		handler.sendMessage(msg);
	}

	/**
	 * Sets a channel fader and mirrors it on the channel strip while that channel is not touched.
	 * @param values Channel index and fader value.
	 */
	private void updateFader(int[] values) {

		try {
			// The fader is set first. The strip mirrors it only while it shows this channel and
			// that channel is not touched, so a finger on the fader is not overridden.
			channels[values[0]].setFaderValue(values[1]);
		} catch (Exception e) {}
		if (stripEnabled && channelStrip!=null) {
			try {
				if (values[0]!=channelStrip.getTCSChannel()) return;
				if (channels[values[0]].isTouched()) return;
				channelStrip.setChannelFader(values);
			} catch (Exception e) {}
		}
	}

	/**
	 * Display text update. Only rows 0, 1 and 8 are handled.
	 */
	@Override
	public void onTextSent(int row, int column, String text) {

		// Rows 0 and 1 are always stored in ObjectTunnel, but while flagY is set only row 8 is
		// posted. Row 8 uses bundle key displayNames[2]; rows 0 and 1 use their own index.
		if (row>1 && row!=8) return;
		if (row<=1)  ObjectTunnel.setLine(row, text);
		if (flagY && row!=8) return;
		Message msg = Message.obtain();
		msg.what=3;
		Bundle b = new Bundle();
		b.clear();
		b.putCharSequence(displayNames[row==8? 2 : row], text);
		msg.setData(b);
		try {
			handler.sendMessage(msg);
		} catch (NullPointerException npe) {}
	}

	@Override
	public void onCommandSent(int id, int val) {
		onEvent(id, val);
	}

	private void handleMidiInput(byte[] inBuffer) {

		int msg = (inBuffer[0]&0xff);

		// For SysEx with flagY set, the first channel whose parseMidi returns other than -1
		// consumes the message. Otherwise a message with byte 1 equal to 0x7d, the four-character
		// tag and byte 7 equal to 0x41 sets text: byte 8 is the channel, byte 9 the line and byte
		// 10 the length, with text from byte 11. A length of 0 takes all remaining bytes but the
		// last: a 20-byte buffer gives 8 characters, bytes 11 to 18.
		if (msg == 0xf0) {

			if (!flagY)  return;
			for (int i=bankOffset2; i<bankOffset2+8; i++) {

				// handle control surface text
				int t=channels[i-bankOffset2].parseMidi(inBuffer);
				if (t!=-1) {
					channels[i-bankOffset2].applyMidi(t, inBuffer);
					return;
				}
			}

			if ((inBuffer[1]&0xff) == 0x7d && new String(inBuffer, 2, 4).equals("tdaw")) {
				if (inBuffer[7] == 0x41) channels[inBuffer[8]].setSysexText(inBuffer[9], new String(inBuffer, 11, inBuffer[10]==0 ? inBuffer.length-12 : 0xff & inBuffer[10]));
			}
			return;
		}
		else if (msg == 0xf1) return;
		else if (msg == 0xf8) return;

		// Pitch bend gets data1 of -1, so it is not compared on its low byte. A one-byte message
		// gets 0, and data2 is read unsigned, also 0 when absent.
		byte data1=inBuffer.length > 1 ? ((msg&0xf0) == 0xe0) ? (byte)-1 : inBuffer[1] : (byte)0;
		int data2=inBuffer.length > 2 ? inBuffer[2] & 0xff: 0;

		// controls before the channel bank
		for (int i=0; i<bankOffset2; i++) {
			markControlCurrent(false, msg, data1, data2, (Element)controlNodes.item(i));
		}

		// controls of the channel bank
		for (int i=bankOffset2; i<bankOffset2+8; i++) {
			// Here break ends only the bank loop; the controls after the bank are still checked.
			if (flagY) {
				int t=channels[i-bankOffset2].parseMidi(inBuffer);
				if (t!=-1) {
					channels[i-bankOffset2].applyMidi(t, inBuffer);
					break;
				}
			} else markControlCurrent(false, msg, data1, data2, (Element)controlNodes.item(i));
		}

		// controls after the channel bank
		for (int i=bankOffset2+8; i<controlNodes.getLength(); i++) {
			markControlCurrent(false, msg, data1, data2, (Element)controlNodes.item(i));
		}

		// check if master fader listens to input
		if (dataBytes!=null && inBuffer[0] == dataBytes[0]) {
			int value;
			if ((msg & 0xf0) == 0xe0) {
				value=inBuffer[1]|(inBuffer[2]<<7);
			} else {
				if (inBuffer[1]!=dataBytes[1]) return;
				value=inBuffer[2]&0xff;
			}
			masterFader.setValue((int)(((float)value/maxMidiValue)*1024));
		}
	}

	private void setLevels(int[] levels) {

		try {
			// While flagY is set, channel meters are skipped and only the strip gets levels.
			if (!flagY) for (int i=0; i<channels.length; i++) channels[i].setLevel(levels);
			if (channelStrip!=null) channelStrip.setLevel(levels);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Encoder change. Posts the change and forwards the scaled value of the first eight encoders.
	 * @param i The encoder index.
	 */
	@Override
	public void onChannelChanged(int i, int val, int chan) {

		// Events with chan 0 are dropped. Only encoders 0 to 7 reach ObjectTunnel.
		if (chan == 0) return;

		if (!flagY) {

			Message msg = Message.obtain();
			msg.what=8;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("encoder", new int[]{i, val, chan});
			msg.setData(b);
			try {
				handler.sendMessage(msg);
			} catch (NullPointerException npe) {}
		}

		if (i > 7) return;

		try {

			int t;
			// Only the low nibble t is used, with 0 mapping to 0. With knobScale 10 and val 0x15,
			// t is 5 and the value is 40. With flagQ or joined, the value is truncated and stored
			// under false, and only before initialized2. Otherwise it is rounded up and stored
			// under true.
			if (flagQ || joined) {
				if (!initialized2) {
					t = val & 0xf;
					t=t==0 ? 0 : (int) (knobScale*(t-1));
					ObjectTunnel.setEncoderValue(i,t,false);
					return;
				}
				return;
			}
			t = val & 0xf;
			ObjectTunnel.setEncoderValue(i, (int)(t != 0 ? Math.ceil(knobScale*(t-1)) : 0), true);

		} catch (Exception e) {}
	}

	/**
	 * Walks up the parents until the parent is a ViewFlipper, then compares that ancestor with the
	 * flipper's current page. If a parent is not a View, the cast fails and the method returns
	 * true.
	 */
	private boolean isTouchable(View v) {

		while (!(v.getParent() instanceof ViewFlipper)) {
			try { v=(View)v.getParent(); } catch (ClassCastException cce) { return true; }
		}
		return flipper.getCurrentView().equals(v);
	}

	/**
	 * Clears the touch targets of all previously touched views.
	 */
	private void releaseTouchedViews(MotionEvent e) {

		// Every slot is emptied; ControlSurfaceChannel entries also drop their touch targets
		// first.
		for (int c=0; c<buttonViews.length; c++) {
			if (buttonViews[c]!=null && buttonViews[c] instanceof ControlSurfaceChannel) ((ControlSurfaceChannel)buttonViews[c]).clearTouchTargets();
			buttonViews[c]=null;
		}
	}

	/**
	 * Sets a mode flag on one channel, or on all channels if channel is negative.
	 */
	@Override
	protected void setChannelState(int channel, int value, boolean set) {

		// An out-of-range channel throws inside the try and is ignored.
		try {
			if (channel < 0) {
				for (int i=0; i<channels.length; i++) channels[i].setModeFlag(value, set);
			} else channels[channel].setModeFlag(value, set);
		} catch (Exception e) {}

    }

	@Override
	protected void setConnectionState(boolean connect, boolean flag2) {

		try {
			if (connect) {
				connected=true;
				foundDevice=flag2;
				// A found device reads strip state column 8; otherwise currentMode is used, with a
				// negative mode clamped to 0. If channelStrip throws, connected and foundDevice
				// stay as already set.
				pendingChannel=channelStrip.updateConnection(true, foundDevice, ObjectTunnel.stripStates[0][foundDevice ? 8 : currentMode<0 ? 0 : currentMode]);
			} else {
				connected=false;
				foundDevice=false;
				pendingChannel=channelStrip.updateConnection(false, false, ObjectTunnel.stripStates[0][currentMode<0 ? 0 : currentMode]);
			}
		} catch (Exception e) {}
	}

	/**
	 * Posts meter levels unless the DAW is loading.
	 * @param levels The levels.
	 */
	@Override
	public void onValuesReceived(int[] levels) {

		// Levels are suppressed while the DAW is loading.
		if (levels!=null && handler!=null && !dawLoading) {
			Message msg = Message.obtain();
			msg.what=5;
			Bundle b = new Bundle();
			b.clear();
			b.putIntArray("levels", levels);
			msg.setData(b);
			handler.sendMessage(msg);
		}

	}

	/**
	 * DAW state change. Derives the ready state from the DAW type and updates the channels when it changes.
	 * @param flag Reported flag.
	 * @param val Reported state.
	 */
	@Override
	public void onToggle(int idx, boolean flag, final int val) {

		try {

			// Each DAW type derives loading and ready from flag and val. Type 2 loads when flag is
			// set and val is 1, and is ready when flag is set with val bit 4. Type 5 loads when
			// flag is clear and val is 1, and is ready when flag is set and val is 3. Other types
			// never load, and are ready on 7 for type 12, 3 for type 4 and 6 for type 15. Zero
			// levels go out before dawLoading is set, because onValuesReceived drops them
			// afterwards.
			if (dawController!=null) {
				if (dawController.getDawType()==2) {
					if (flag && val==1 && !dawLoading) onValuesReceived(new int[8]);
					dawLoading=flag && val==1;
					flag=flag && (val&4)!=0;
				}
				else if (dawController.getDawType()==5) {
					if (!flag && val==1 && !dawLoading) onValuesReceived(new int[8]);
					dawLoading=!flag && val==1;
					flag=flag && val==3;
				}
				else {
					dawLoading=false;
					flag= dawController.getDawType()==12 ? val==7 : dawController.getDawType()==4 ? val==3 : dawController.getDawType()==15 && val==6;

				}
			}

			// Only a change of ready state goes on, and a null controller returns here.
			if (flag==dawReady || dawController==null) return;
			dawReady=flag;
			// Runs on the handler thread. A channel whose setDawState returns 1 gets its
			// seven-character slice of display row 1 back; the first exception stops the loop.
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (int c=0; c<8; c++) {
						try {
							if (channels[c].setDawState(dawReady, val)==1) channels[c].setDisplayLine(1, ObjectTunnel.getLine(1).substring(c*7, c*7+7));
						} catch (Exception e) {
							break;
						}
					}
				}
			});
		} catch (Exception ioae) {
			ioae.printStackTrace();
		}
	}

	/**
	 * Formats the timecode buffer and posts it for display.
	 * @param tc The timecode buffer.
	 */
	@Override
	public void onTextReceived(CharBuffer tc) {

		// Output shorter than two characters is ignored. With debug on, separator keeps the
		// previous output minus its last character, and a pending timecode message is dropped if
		// the new output contains it. A trailing dot is trimmed, so "01.02.03." shows as
		// "01.02.03".
		String tcOut=dawController.formatTimecode(tc, maxTcLength);
		if (tcOut!=null && tcOut.length()>1) {

			if (DebugLog.isEnabled(flags)) {
				if (handler.hasMessages(4) && tcOut.indexOf(separator)!=-1) {
					handler.removeMessages(4);
				}
				separator=tcOut.substring(0, tcOut.length()-1);
			}
			Message msg = Message.obtain();
			msg.what=4;
			Bundle b = new Bundle();
			b.clear();
			b.putCharSequence("timecode", tcOut.lastIndexOf(".")==tcOut.length()-1 ? tcOut.substring(0, tcOut.length()-1) : tcOut);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}


	@Override
	void setDisplayTextDelayed(int id, CharSequence text, int del) {

		try {
			// Only a zero delay on the upper or lower display is split here; anything else, or an
			// exception, goes to postDisplayText. With 17 characters, channel 0 gets 0 to 6,
			// channel 1 gets 7 to 13 and channel 2 gets 14 to 16. Channel 3 computes substring(21,
			// 17), which throws and yields seven spaces.
			if (del==0 && (id==ViewIds.upperDisplay || id==ViewIds.lowerDisplay)) {
				// split the display text into 7 characters per channel
				if (id==ViewIds.upperDisplay) {
					cachedText2=text.toString();
					for (int i=0; i<8; i++) {
						try {
							channels[i].setDisplayLine(0, cachedText2.substring(i*7, i*7+Math.min(7, cachedText2.length()-i*7)));
						} catch (Exception sie) {
							channels[i].setDisplayLine(0, "       ");
						}
					}
				} else if (id==ViewIds.lowerDisplay)  {
					cachedText3=text.toString();
					for (int i=0; i<8; i++) {
						try {
							channels[i].setDisplayLine(1, cachedText3.substring(i*7, i*7+Math.min(7, cachedText3.length()-i*7)));
						} catch (Exception sie) {
							channels[i].setDisplayLine(1, "       ");
						}
					}
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.postDisplayText(id, text, del, false);
	}

	/**
	 * Puts the touched component into edit mode and loads the mapping of its control.
	 * @param channel The channel index
	 * @param b The touched component
	 * @return true if a mapping was loaded, false otherwise
	 */
	@Override
	protected boolean handleTouch(int channel, final MultitouchComponent b) {

		// A yTarget of -1 turns editing off. Touching the current encoder again within 400 ms
		// loads control type 1. Otherwise the previous component leaves edit mode, and for yTarget
		// 1 or 3 the component id picks control type 0 or 2 to 6. The method returns true even
		// when loading throws.
		if (yTarget==-1) return false;
		if (editComponent!=null) {
			if (editComponent.equals(b)) {
				if (editComponent.getId()==ViewIds.ch_enc) {
					if (System.currentTimeMillis()-lastTouchTime<400) loadMapping(XmlUtils.findElement(channels[channel].getMIDINode(), "control", 1));
					lastTouchTime=System.currentTimeMillis();
				}
				return false;
			}
			editComponent.setEditMode(-1);
		}
		if (yTarget==2) setEditLevel(3);
		b.setEditMode(yTarget);
		editComponent=b;
		if (yTarget==1 || yTarget==3) {
			int type=-1;
			if (editComponent.getId()==ViewIds.ch_enc) {
				lastTouchTime=System.currentTimeMillis();
				type=0;
			}
			else if (editComponent.getId()==ViewIds.ch_arm) type=2;
			else if (editComponent.getId()==ViewIds.ch_solo) type=3;
			else if (editComponent.getId()==ViewIds.ch_mute) type=4;
			else if (editComponent.getId()==ViewIds.ch_select) type=5;
			else if (editComponent.getId()==ViewIds.ch_slider) type=6;
			if (type>=0) {
				try {
					selectedChannel=channel;
					loadMapping(XmlUtils.findElement(channels[channel].getMIDINode(), "control", type));
				} catch (Exception npe) {}
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads a mapping element and updates the channels for it.
	 * @param node The mapping element.
	 */
	private void loadMapping(Element node) {

		// With no midi attribute, the first four channels get their params from SurfaceHost, and
		// an nrpn attribute sets their labels instead of clearing param 1. With midi bytes and
		// yTarget 1, the SysEx display updates and channel bankOffset gets indicator 0 set to 1.
		layoutElement=node;
		midiBytes = XmlUtils.getBytesAttribute(layoutElement, "midi");
		if (midiBytes == null) {
			for (int i=0; i<4; i++) {
				channels[i].setChannelParam(0, SurfaceHost.channelParams[i]);
				if (layoutElement!=null && layoutElement.hasAttribute("nrpn")) channels[i].setLabelText(1, SurfaceHost.nrpnLabels[i]);
				else channels[i].setChannelParam(1, null);
			}
			return;
		}
		if (yTarget==1) {
			updateSysExDisplay();
			channels[bankOffset].setIndicator(0, 1);
		}
	}

	/**
	 * Channel count and device status changes are ignored.
	 */
	@Override
	public void onChannelsChanged(int channelCount) {
	}

	@Override
	public void onDeviceStatus(int status, int count) {
	}

}
