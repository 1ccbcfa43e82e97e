/*
 * Runs a tablet control surface that switches between a normal controller mode and a MIDI mode
 * driven by an XML map. It turns touches on the displays, timecode and assign areas into channel
 * selection, paging, nudge or command presses, and builds display text from eight channels.
 * setTouchEnabled(true) loads the map chosen in prefs, binds the eight channels to consecutive
 * channel nodes, reads the master fader's MIDI bytes and attaches a MIDI listener.
 * setTouchEnabled(false) reverts these steps. The master fader's position is swapped through
 * bankIndex and pageIndex, so each mode keeps its own level.
 */
package de.rennotro.cs;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.TextView;

import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.ValueListener;

import java.io.FileNotFoundException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import app.device.protocol.DeviceListener;

/**
 * A Tablet-specific implementation of a control surface view.
 */
public class TabletView extends ControlSurface implements ControlListener, MidiListener, DeviceListener, ValueListener {	
	
	private byte[] dataBytes;
	private int pageIndex;
	private int bankIndex;
	protected Fader masterFader;
	private TextView displayText;
	private NodeList controlNodes;
	private boolean active3;
	private int selectedChannel;
	private MultitouchComponent editComponent;
	private boolean toggleState;
	private Element layoutElement;
	private int bankOffset;
	private int[] savedValues;
	private int stepSize = 2;
	private int[] bankSlots = new int[2];
	private int maxMidiValue;
	private String blankLine;
	protected ControlSurfaceChannel[] channels;
	
	//////////////////////////////////////////
	//	toggle handling
	//////////////////////////////////////////
	
	@Override
	protected void setTouchEnabled(boolean b) {
		String lbl = null;
		NodeList s = null;
		try {
			// The shared flag is set first; the restricted branch below may set it back to false.
			ObjectTunnel.touchEnabled = b;
			if (!b) {
				if (editLevel > -1) setEditLevel(-1);
				midiMode = false;
				if (displayUpdated) onControlEvent(R.csf_alt, 1, 0);
				for (int i = 0; i < 8; i++) channels[i].setChannelActive(0, true);					
				// Keeps the MIDI-mode fader position in bankIndex and restores the normal position
				// only if a master mapping was found when MIDI mode was entered.
				bankIndex = masterFader.getValue();
				if (dawController != null && dawController.getMode2() == 3) {
					masterFader.setEnabled(false);
				}
				else if (dataBytes !=null) masterFader.setValue(pageIndex);
				if (ObjectTunnel.isFree) dismissDialogs();
			} else if (ObjectTunnel.inputLocked || ObjectTunnel.outputLocked) {
				// While input or output is locked, the method returns here, before any map is
				// loaded or a listener is attached.
				handleLockedState();
				shiftActive = false;
				((TitledButton)findViewById(R.csf_tdaw_shift)).applyState(shiftActive == true ? 1 : 0, -1);				
				return;
			}
			else {
				if (ObjectTunnel.isFree) {
					// With bit 0x010 set, enabling is refused and both flags are reset.
					if ((ObjectTunnel.disabledFeatures & 0x010) !=0) {
						ObjectTunnel.touchEnabled = false;
						midiMode = false;
						return;
					}
					else if (!handler.hasMessages(8450)) {
						Message msg = Message.obtain();
						msg.what = 8450;
						handler.sendMessageDelayed(msg, 900000);
					}
				}
				handler.removeMessages(3);					
				if (midiMode && displayUpdated) onControlEvent(R.csf_alt, 1, 0);				
			}						
		}
		catch (Exception e) { e.printStackTrace(); return; }
		if (b) {
			String mapName = "default.xml";
			try {
				mapName = prefs.getString("midi_map", mapName);
				if (mapName.toLowerCase().indexOf("_extender") != - 1 && dawController.getMode2() == 3) {
					if (!displayLocked) showAlert("warningDialog_The extender MIDI mapping is not currently HUI compatible!");
				}
				DebugLog.log(2, "Loading MIDI map: "+mapName);
				// A non-null result means a map was freshly parsed, so banking restarts at the
				// first eight channel nodes.
				s = findMidiNodes(mapName, "mixer/channel");			
				if (s != null) {
					bankOffset = 0;
					controlNodes = s;
					ObjectTunnel.midiNodes = controlNodes;
					lbl = "MIDI map: "+prefs.getString("midi_map", "default.xml");
					if (lbl.indexOf(".xml") != -1) lbl = lbl.substring(0, lbl.indexOf(".xml"));
					// centre the label on the 56 characters of the upper display, 7 per channel
					lbl = blankLine.substring(0, (56-lbl.length())/2)+lbl;						
					for (int i = 0; i < 8; i++) {
						try {
							// Each channel shows its own 7-character slice. For example, "MIDI
							// map: default" (17 chars) gets 19 blanks, giving 36 chars. Channel 5
							// gets one char, and channel 6 throws because its start (42) passes
							// its end (36), so the catch blanks it.
							channels[i].setLabelIfChanged(0, lbl.substring(i*7, Math.min(7, lbl.length()-i*7)+i*7));
						} catch (Exception e) {
							channels[i].setLabelIfChanged(0, "       ");
						}
					}
				}
				// If parsing gave nothing, the nodes loaded earlier in ObjectTunnel are reused.
				if (controlNodes == null) {
					if (ObjectTunnel.midiNodes != null) controlNodes = ObjectTunnel.midiNodes;					
				}
				if (controlNodes != null) {
					for (int i = 0; i < 8; i++) {
						channels[i].setChannelActive(displayLocked ? 5 : 1, s == null);					
						// Channel i is bound to node bankOffset+i. Past the end of the list,
						// NodeList.item returns null.
						channels[i].setMIDINode((Element)controlNodes.item(bankOffset+i));
					}
				}
				midiMode = true;
				try {
					Element chElement = XmlUtils.findElement(configDoc.getDocumentElement(), "mixer", -1);
					NodeList mstr = chElement.getElementsByTagName("master");
					if (mstr != null && mstr.getLength() > 0) {
						dataBytes = XmlUtils.getBytesAttribute((Element)mstr.item(0), "midi");
						// A status byte with high nibble 0xE (pitch bend) gives a 14-bit maximum
						// built from data bytes 1 (low) and 2 (high). For example, E0 7F 7F gives
						// 127 | 127<<7 = 16383. Any other status uses byte 2 alone.
						if ((dataBytes[0] & 0xf0) == 0xe0)  maxMidiValue = dataBytes[1] | (dataBytes[2] << 7);
						else maxMidiValue = dataBytes[2];
						masterFader.setEnabled(true);
						// This is the reverse of the disable branch: the normal-mode position is
						// saved and the stored MIDI-mode position is restored.
						pageIndex = masterFader.getValue();
						masterFader.setValue(bankIndex);
					}
					else dataBytes = null;
				}
				catch (Exception e) {}
				if (ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x10) == 0) {
					System.currentTimeMillis();
				}
				if (s != null) {
					// Once a new map label is showing, blanking is scheduled 2500 ms later for the
					// label and immediately for the other target.
					if (getViewText(R.upperDisplay).indexOf("MIDI map") !=  -1) {
						setDisplayTextDelayed(-1, blankLine, 2500);
						setDisplayTextDelayed(-2, blankLine, 0);
					}
				}
			}
			catch (SAXParseException e) { 
				// Keeps only the text after the first ": " of the exception and drops any trailing
				// "in java" part before showing it.
				String xmlE = e.toString().substring(e.toString().indexOf(":")+2);
				if (xmlE.indexOf("in java") != -1) xmlE = xmlE.substring(0, xmlE.indexOf("in java"));
				DebugLog.showAlert(appContext, "Invalid XML!", xmlE, new XmlViewAction(appContext, xmlE), "Show XML", "Cancel");
				return;
			}
			catch (FileNotFoundException fnf) {
				String fE = fnf.toString().substring(fnf.toString().indexOf(":")+2);
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					if (mapName.indexOf(".xml") < 0) mapName += ".xml";
					DebugLog.showAlert(appContext, "Can not access "+mapName+"!", "The file may be missing, the SD might be mounted PC-side or some unexpected permissions problem occured. Unable to enter MIDI mode!");
				}				
				else DebugLog.showAlert(appContext, "File not found!", fE);
				// Returning here leaves midiMode unchanged and attaches no MIDI listener.
				mapFileName = "";
				return;
			}
			catch (Exception e1) { e1.printStackTrace(); return; }
		}
		try {
			if (midiMode) {
				// Input and forwarder are created once and reused on later enables.
				if (cMidiInput == null) cMidiInput = createMidiInput();
				if (cMidiListener == null) cMidiListener = new ByteDataForwarder();
				cMidiInput.addInputListener(cMidiListener);				
			}
			// After a new map label, the MIDI text is sent with a 5000 argument. Otherwise both
			// displays are refreshed at once with MIDI or normal text, depending on the mode.
			if (b && s != null && lbl != null) sendDisplayText(R.upperDisplay, 5000, ObjectTunnel.getMidiDisplayText(0, -1));
			else setDisplayTextDelayed(R.upperDisplay, midiMode ? ObjectTunnel.getMidiDisplayText(0, -1) :  ObjectTunnel.getLine(0), 0);
			setDisplayTextDelayed(R.lowerDisplay, midiMode ? ObjectTunnel.getMidiDisplayText(1, -1) : ObjectTunnel.getLine(1), 0);	
		}
		catch (Exception e1) { e1.printStackTrace(); }	
	}
	
	@Override
	public boolean onControlChanged(int id, int action) {
		// Bit 0x100 only refreshes the button. Bit 0x010 with a nonzero low nibble refreshes and
		// then forwards. The low nibble is the state passed on to onControlEvent.
		if ((action & 0x100) !=0) {
			dawController.refreshButtons(id);
			return true;
		}
		if ((action & 0x010) != 0 && (action & 0x0f) > 0) dawController.refreshButtons(id);
		return onControlEvent(id, action & 0x0f, 0);
	}
	
			
	boolean handleTouch(int pid, MotionEvent event, int index, boolean down) {
		int v;
		try {
			if (pid == R.sc_keys_txt && down) {
				openKeysPad();
			}
			else if (pid == R.sc_xy_txt && down) {
				openXyPad();
			}
		}
		catch (Exception e) {}
		try {		
			if (down) {
				// The down position becomes the origin that later swipes on the channel texts are
				// measured from.
				if (cellSize == null) cellSize = new Point();
				cellSize.set((int)event.getX(index), (int)event.getY(index));
			}			
			if (pid == R.csf_assign) {
				if (assignmentText.getText().toString().equalsIgnoreCase("NC")) {
					(new Thread(new DawInitTask())).start();		
				}								
			}
			else if (pid == R.csf_tc) {
				if (controlCount == 3) return true;
				if (screenSize == null) screenSize = new Point();
				if (TouchHelper.isPointerDown(event, index)) screenSize.set((int)event.getX(index), (int)event.getY(index));
				v = TouchHelper.getSwipeDirection(event, index, screenSize, 0, 25);
				if (v == 0) return true;				
				else if (v < 0 && maxTcLength < 13) {
					maxTcLength += maxTcLength == 9 ? 2 : 1;					
					if (!active3) displayText.setText(displayText.getText()+ (maxTcLength == 11 ? ".0" : "0"));
				}
				else if (v > 0 && maxTcLength > 9) {
					--maxTcLength;
					if (displayText.getText().toString().lastIndexOf(".") == maxTcLength-1) --maxTcLength;
					if (!active3) displayText.setText(displayText.getText().toString().substring(0, maxTcLength));
				}
				// The low four bits of the stored pref are replaced by maxTcLength (at most 13, so
				// it fits), and bits 4 to 11 are kept.
				putIntPref("maxTCLength", maxTcLength | (prefs.getInt("maxTCLength", dawController.getMaxTcLength()) & 0x0ff0));
			}
			else if (pid == R.ch_text_upper || pid == R.ch_text_lower) { 
				// In MIDI edit level 1, a press queues message 65574 after 600 ms. It carries the
				// channel hit, counted from channel 0's screen position, with 8 added for the
				// lower row.
				if (midiMode && editLevel == 1) {
					if (down) {
						lastUpdate = System.currentTimeMillis();
						if (editLevel == 1) {
							Message msg = Message.obtain();
							msg.what = 65574;				
							channels[0].getLocationOnScreen(bankSlots);
							int ch = (int)((event.getX()-bankSlots[0]) / channels[0].getWidth()) ;							
							if (ch > 7) return true;
							ch = pid == R.ch_text_lower ? ch+8 : ch;									
							Bundle b = new Bundle();
							b.putInt("hit", ch);
							msg.setData(b);
							handler.sendMessageDelayed(msg,600);
						}
					}
					else if (System.currentTimeMillis()-lastUpdate > 600) return true; 
					if (down) return true;					
					handler.removeMessages(65574);
					// A release within 600 ms cancels the long press and selects a channel
					// instead. Here x is not offset by screen position, only channels 0 to 3
					// qualify, and the lower row adds 4.
					int ch = (int)(event.getX() / channels[0].getWidth());
					if (ch < 4 && selectChannel(pid == R.ch_text_lower ? ch+4 :ch)) return true; 						
				}
				// A long swipe (70 threshold) shifts by 8 in MIDI mode, or else presses and
				// releases command 310 or 311 with a 20 ms sleep on the calling thread in between.
				if ((v = TouchHelper.getSwipeDirection(event, index, cellSize, 0, 70)) != 0) {
					if (midiMode && !displayLocked) {
						migrateSettings(-v*8, 1);
						return true;
					}					
					else {
						controller.setCommandState(v > 0 ? 310 : 311, 1);
						try {
							Thread.currentThread().sleep(20);
						} catch (InterruptedException e) {}
						controller.setCommandState(v > 0 ? 310 : 311, 0);
					}
				}
				else if ((v = TouchHelper.getSwipeDirection(event, index, cellSize, 0, 20)) != 0) {
					// A short swipe (20 threshold) shifts by 1 in MIDI mode. Otherwise it nudges
					// the fader and falls back to command 312 or 313 when the nudge returns false.
					if (midiMode && !displayLocked) migrateSettings(-v, 1);						
					else {
						if (!dawController.nudgeFader(v > 0 ? -1 : 1, 1)) controller.setCommandState(v > 0 ? 312: 313, 1);
						try {
							Thread.currentThread().sleep(20);
						} catch (InterruptedException e) {}
						if (!dawController.nudgeFader(v > 0 ? -1 :1, 0)) controller.setCommandState(v > 0 ? 312 : 313, 0);
					}
					return true;
				}
			} else if (pid == R.tcs_assign  && !down) { 
					// On release, the second argument is true only for a hold longer than 1000 ms
					// when getMode2() is not 3.
					setConnectionState(!channelLocked, ((event.getEventTime()-event.getDownTime()) > 1000L) && ((dawController==null || dawController.getMode2() != 3)) ? true : false);
			}
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	private boolean selectChannel(int c) {
		// Only up to 3 is allowed for an encoder on a layout with id "1", otherwise up to 5. An
		// index maps to channel c % 4 and text row c / 4, so 5 means channel 1, row 1.
		if (c > (editComponent instanceof Encoder && layoutElement.getAttribute("id").equals("1") ? 3 : 5)) return false;
		channels[selectedChannel % 4].setTextState(selectedChannel / 4, 0);
		selectedChannel = c;
		channels[selectedChannel % 4].setTextState(selectedChannel / 4, 1);		
		// Selecting index 4 while editing anything other than a fader calls adjustMidiValue(0).
		if (selectedChannel == 4 && !(editComponent instanceof Fader)) adjustMidiValue(0);
		return true;
	}
	
	@Override
	protected String getViewText(int txtID) {
		if (txtID == R.csf_assign) return ((TextView)findViewById(R.csf_assign)).getText().toString();		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			try {
				// Each channel's text is padded to 7 chars (longer text is kept whole), and a
				// failing channel adds 7 blanks. With eight channels this normally gives the
				// 56-char line.
				String s = channels[i].getDisplayText(txtID == R.upperDisplay ? 0 : 1);
				sb.append(s);
				if (s.length() < 7) sb.append(blankLine.substring(0, 7-s.length())); 
			}
			catch (Exception e) { sb.append("       "); continue; }
		}		
		return sb.toString();		
	}
}
