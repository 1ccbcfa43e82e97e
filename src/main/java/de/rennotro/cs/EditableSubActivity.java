/*
 * Turns touches on four pad sets (launch pads and slider strips) into MIDI output and mirrors
 * incoming MIDI and host state back onto them. Each control's template lives in
 * padMessages[pad][slot]; a first byte of 0xff marks an internal command whose byte 1 selects
 * function keys (0x10), faders (0x11), display strips (0x12), page jumps (0x13), channel overrides
 * (0x14) or transposition (0x15). handlePadEvent and formatValue copy a template into lastMessage,
 * apply channelOverrides, defaultChannel and transposeOffsets, then call sendMidi. Listener
 * callbacks post numbered UI messages that onUiMessage turns into pad lights and slider moves,
 * dispatchMidi reflects raw incoming MIDI, and openPadEditor runs a non-modal dialog that rewrites
 * padMessages and saves the XML map.
 */
package de.rennotro.cs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import de.rennotro.android.widget.music.ColorCode;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.PrgChangeEntry;
import de.rennotro.android.widget.music.PreferenceNode;

import java.nio.CharBuffer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EditableSubActivity extends MIDISubActivity implements MultiSlider.ValueFormatter {

	protected MultiSlider[] sliders;
	protected String[] valueLabels;
	protected String[] tabNames;
	protected PadEditor padEditor;
	protected Dialog editDialog;
	/**
	 * Scratch copy of the template being sent; reused while its length matches so the stored
	 * templates in padMessages are not altered by channel or transpose rewriting.
	 */
	protected byte[] lastMessage;
	/**
	 * Last value sent per slider slot, used by formatValue to skip sending a message whose value
	 * has not changed.
	 */
	protected short[] lastValues;
	protected long releaseTime;
	protected long refreshTime;
	/**
	 * Stays 0 until isTrialExpired starts the window; afterwards holds the absolute end time in
	 * milliseconds.
	 */
	protected long trialEndTime;
	/**
	 * Set when the open editor switches to another target, so Cancel and Done know to refresh that
	 * pad.
	 */
	protected boolean targetChanged;
	/**
	 * While true, pad MIDI output is dropped and internal pad commands below 20 are ignored.
	 */
	protected boolean outputBlocked;
	protected boolean sysexReplyPending;
	/**
	 * Keeps the text check in dispatchMidi from reacting more than once.
	 */
	protected boolean vpotHintShown;
	/**
	 * ...
	 */
	protected int editIndex;
	protected int defaultChannel;
	protected Vector<ColorCode> colorCodeList;
	/**
	 * Per pad set (index 0 to 3) an array of byte templates indexed by slot; a null set or null
	 * slot means nothing is assigned there.
	 */
	protected byte[][][] padMessages;
	/**
	 * Display text for pad sets 2 and 3 (index pad - 2), two lines each, 56 bytes per line, filled
	 * piecewise from incoming sysex in dispatchMidi.
	 */
	protected byte[][][] textBuffers;
	/**
	 * Per pad set MIDI channel that replaces the template's channel; -1 means no override.
	 */
	protected int[] channelOverrides;
	/**
	 * Per pad set amount added to note or controller numbers; any negative value disables
	 * transposing.
	 */
	protected int[] transposeOffsets;
	/**
	 * Prefix for the "_xmledit" preference that records which pad and slot the editor has open.
	 */
	protected String layoutKey;

	public EditableSubActivity() {
		super();
		// Sets start null and are filled when a layout or the editor assigns templates.
		padMessages = new byte[4][][];
		textBuffers = new byte[2][2][56];
		channelOverrides = new int[] {-1, -1, -1, -1};
		transposeOffsets = new int[] {-1, -1, -1, -1};
		layoutKey = "";
	}

	/**
	 * Loads the bundled color codes from etc/colorcodes.xml.
	 */
	private void loadColorCodes() {
		try {
			// Reads every colorcode element under colorcodes from the bundled XML asset.
			NodeList codeNodes = XmlUtils.getChildElements(XmlUtils.loadDocumentFromAssets(this, "etc/colorcodes.xml"), "colorcodes", "colorcode");
			if(colorCodeList == null) colorCodeList = new Vector<ColorCode>();
			// Bundled codes use their position as both id and offset; an exception part way
			// through leaves the list with the codes added so far.
			for(int i = 0; i < codeNodes.getLength(); i++) colorCodeList.add(new ColorCode(i, (Element)codeNodes.item(i), i));
		} catch(Exception e) {e.printStackTrace();}
	}

	protected boolean isTrialExpired() {
		// Only the free build is limited; other builds report the trial as never expired.
		if(!ObjectTunnel.isFree) return false;
		// The first call starts a 1200 second window (t + 1,200,000 ms) unless bit 15 of
		// disabledFeatures is already set, which resetPadsForMode sets.
		if(trialEndTime == 0 && (ObjectTunnel.disabledFeatures & (1 << 15)) == 0) {
			trialEndTime = System.currentTimeMillis() + 1000 * 1200;
			// Any pending 8460 message is removed first so only one end-of-trial message is
			// queued.
			uiHandler.removeMessages(8460);
			uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 8460), 1000 * 1200);
		}
		// With bit 15 set and no window ever started, trialEndTime is 0, so this reports expired
		// at once.
		if(System.currentTimeMillis() > trialEndTime) return true;
		return false;
	}

	protected int getDeviceCode() {
		// Default code, replaced according to the current DAW mode: 4 or 6 give 0x31, 5 or 10 give
		// 0x32, 13 gives 0x2c.
		int devCode = 0x2e;
		try {
			switch(ObjectTunnel.currentDaw().getMode()) {
				case 4 : case 6 :
					devCode = 0x31;
				break;
				case 5 : case 10 :
					devCode = 0x32;
				break;
				case 13 :
					devCode = 0x2c;
				break;
			}
		} catch(Exception e) {}
		return devCode;
	}

	protected void applyColorCodes(LaunchPad[] lp) {
		String curLayout = prefs.getString("midi_map", "default.xml");
		// The list is built once and then shared; later calls only hand it to the pads.
		if(colorCodeList == null) {
			loadColorCodes();
			// Offsets count across both map queries from 0, while ids continue after the bundled
			// codes: with 5 bundled codes, 2 map codes and 1 xy-pads code the new ids are 5, 6, 7
			// and the offsets 0, 1, 2.
			int offset = 0;
			try {
				NodeList codeNodes = ObjectTunnel.getInstance().queryMidiMap(curLayout, "colorcodes/colorcode", false);
				for(int i = 0; i < codeNodes.getLength(); i++) colorCodeList.add(new ColorCode(colorCodeList.size(), (Element)codeNodes.item(i), offset++));
			} catch(Exception e) {}
			try {
				NodeList codeNodes = ObjectTunnel.getInstance().queryMidiMap(curLayout, "xy-pads/colorcode", false);
				for(int i = 0; i < codeNodes.getLength(); i++) colorCodeList.add(new ColorCode(colorCodeList.size(), (Element)codeNodes.item(i), offset++));
			} catch(Exception e) {}
		}
		// Every given launch pad receives the same list object, so codes added later are seen by
		// all of them.
		for(LaunchPad p : lp) p.setColorCodes(colorCodeList);
	}

	public void onChannelSet(int python_line, int channel, int state) {
		// Posts message 0 so onUiMessage updates the function handler and lights matching pads on
		// the UI thread.
		sendIntMessage(0, "chState", python_line, channel, state);
		// channel is used as a bit mask within the line's state: with states 0b0101, channel
		// 0b0010 and state 1 the result is 0b0111; state 0 would clear that bit instead.
		ObjectTunnel.channelStates[python_line] = (state > 0) ? ObjectTunnel.channelStates[python_line] | channel : ObjectTunnel.channelStates[python_line] & (~channel);
	}

	protected void resetPadsForMode(boolean showMsg) {
		// Setting bit 15 also stops isTrialExpired from starting a fresh trial window.
		ObjectTunnel.disabledFeatures |= ((int)1 << 15);
		for(int i = 0; i < 4; i++) {
			PreferenceNode p = getPadView(i);
			if(p == null) continue;
			// Pad sets without a view are skipped; each existing one has removeAt(-2) applied.
			p.removeAt(-2);
		}
		if(activityMode == 3) {
			// Only the keyboard mode (3) has a program changer; a missing view is ignored.
			try {
				((PrgChangeEntry)findViewById(ViewIds.kb_prgchanger)).reset();
			} catch (Exception e) {}
		}
		if(!showMsg) return;
		if(activityMode == 4) {
			showDemoDisabled("Some random customized pads are");
		} else {
			showDemoDisabled("Program changer, sysex and some random pads are");
		}
	}

	public void onRangeChanged(int type, int r) {
		// Message 7 is handled in onUiMessage, which selects the page and lights pads bound to
		// that key.
		sendIntMessage(7, "pageState", type, r, -1);
	}

	public void onEvent(int type, int val) {
		// Message 6 is handled in onUiMessage, which forwards the key to the function handler and
		// lights matching pads.
		sendIntMessage(6, "functionKey", type, val, -1);
	}

	protected int findColorCode(String name) {
		// Returns -1 when the list has not been loaded yet or the name is null or empty.
		if(colorCodeList != null && name != null && name.length() != 0) {
			int i = 0;
			for(ColorCode code : colorCodeList) {
				// Names match ignoring case; the first match wins, its colors are parsed on
				// demand, and its position in the list is returned.
				if(code.getName().equalsIgnoreCase(name)) {
					code.parseColors();
					return i;
				}
				i++;
			}
		}
		return -1;
	}

	/**
	 * Fills the slider set of the given pad with the controls of a preset.
	 */
	public void applySliderPreset(int pad, int preset, int channel) {
		try {
			// Mode 3 uses the keyboard preset names, other modes the general list; preset indexes
			// into the chosen array.
			boolean keyboard = activityMode == 3;
			String presetName = getAppContext().getResources().getStringArray(keyboard ? R.array.ms_presets_kb : R.array.ms_presets)[preset];
			PreferenceNode node = getPadView(pad);
			Element xmlNode = node.getXMLNode();
			// An empty preset name clears the node: the "active" flag and all child controls are
			// removed and nothing is added.
			if(presetName.equalsIgnoreCase("")) {
				if(xmlNode != null) {
					xmlNode.removeAttribute("active");
					while(xmlNode.hasChildNodes()) xmlNode.removeChild(xmlNode.getFirstChild());
				}
				return;
			}
			// A pad view without an XML element gets the slider element from getSliderNode,
			// created if missing.
			if(xmlNode == null) {
				xmlNode = getSliderNode(pad);
				node.setXMLNode(xmlNode);
			} else if(node.getXMLNode() == null) {
				node.setXMLNode(xmlNode);
			}
			// The node is emptied before controls are written, so a preset fully replaces any
			// earlier content.
			xmlNode.removeAttribute("active");
			while(xmlNode.hasChildNodes()) xmlNode.removeChild(xmlNode.getFirstChild());
			int[] counts = keyboard ? new int[]{} : new int[]{};
			int[] soundCCs = {4, 5, 8, 10, 11, 12, 91, 92, 93, 94, 95, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79};
			String[] soundTitles = {"", "", "", "", "", "", "", "", "", "",
					"", "", "", "", "", "", "", "", "", "",
					""};
			for(int i = 0; i < counts[preset]; i++) {
				// Control i is found or created at position i under the slider node.
				Element control = XmlUtils.findOrCreateElement(xmlNode, "control", i, true);
				String type = "drawbar";
				// Default controller number starts at 21 for preset 2 on the keyboard or preset 3
				// elsewhere, else at 12, plus i; preset 3 outside the keyboard gives 21, 22, 23
				// and so on.
				String midi = "" + DebugLog.hex(channel) + "" + DebugLog.hex((preset == (keyboard ? 2 : 3) ? 21 : 12) + i) + "";
				String title = String.valueOf(i + 1);
				String mode = null;
				// The preset is recognised by a lower-case keyword in its name.
				if(presetName.toLowerCase().indexOf("drawbar") != -1) {
					int bankMode;
					if(presetName.toLowerCase().indexOf("") != -1) bankMode = 1;
					else if(presetName.toLowerCase().indexOf("2 banks)") != -1) bankMode = 2;
					else bankMode = 0;
					// drawbarMode is 64 when bankMode is 1, or when it is 2 and i is 9 or more,
					// else 0; positions 0, 1, 4, 6 and 7 within each group of nine also get 0x20,
					// so i = 10 with 64 gives 64 | 32 = 96.
					int drawbarMode = (bankMode != 1 && (bankMode != 2 || i < 9)) ? 0 : 64;
					title = PadLayouts.drawbarTitles[i % 9];
					if(i % 9 < 2 || i % 9 == 4 || i % 9 == 6 || i % 9 == 7) drawbarMode |= 0x20;
					mode = String.valueOf(drawbarMode);
				} else if(presetName.toLowerCase().indexOf("keyboard") != -1) {
					// First two controls are pitch wheels for pitch and modulation; the rest are
					// small faders on controllers counting from 71, so i = 3 uses controller 72.
					type = i < 2 ? "pitchwheel" : "small_fader";
					if(i == 0) midi = "" + DebugLog.hex(channel) + "";
					else if(i == 1) midi = "" + DebugLog.hex(channel) + "";
					else midi = "" + DebugLog.hex(channel) + "" + DebugLog.hex(i - 2 + 71) + "";
					title = i == 0 ? "Pitch" : i == 1 ? "Mod." : "" + (i - 2 + 71);
					// Only the two wheels get a mode attribute: 6 for pitch and 0 for modulation.
					if(i == 0) mode = String.valueOf(6);
					else if(i == 1) mode = "0";
				} else {
					// Other presets choose the target by keyword: "midi volume" uses i, "sound /
					// fx" uses soundCCs[i] on the channel (0 on the keyboard), "daw mixer"
					// prefixes 17 and "extender" prefixes 18 before i.
					if(presetName.toLowerCase().indexOf("midi volume") != -1) {
						midi = "" + DebugLog.hex(i) + "";
						type = "small_fader";
					} else if(presetName.toLowerCase().indexOf("sound / fx") != -1) {
						midi = "" + DebugLog.hex(keyboard ? 0 : channel) + "" + DebugLog.hex(soundCCs[i]) + "";
						title = soundTitles[i];
						type = "small_fader";
					} else if(presetName.toLowerCase().indexOf("daw mixer") != -1) {
						midi = "" + DebugLog.hex(17) + "" + DebugLog.hex(i);
						type = "fader";
						title = i == 8 ? "" : "";
					} else if(presetName.toLowerCase().indexOf("extender") != -1) {
						midi = "" + DebugLog.hex(18) + "" + DebugLog.hex(i);
						type = "fader";
						title = "";
					}
					// These control types carry no mode, so mode stays unset for them.
					mode = null;
				}
				control.setAttribute("type", type);
				control.setAttribute("midi", midi);
				control.setAttribute("title", title);
				// The mode attribute is only written when a branch chose one.
				if(mode != null) control.setAttribute("mode", mode);
			}
		} catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Handles a pad press or release: internal commands (status 0xff) or a MIDI message with channel and transpose overrides.
	 */
	protected void handlePadEvent(int pad, int slot, int value) {
		try {
			// Slots without a template do nothing.
			if(padMessages[pad][slot] == null) return;
			// Called for its side effect of starting the trial timer; the result is ignored.
			isTrialExpired();
			// First byte 0xff marks an internal command whose kind is byte 1 and whose argument is
			// byte 2; these never reach MIDI output.
			if((padMessages[pad][slot][0] & 0xff) == 0xff) {
				// While output is blocked, internal codes below 20 are dropped: 0x10 and 0x13 are
				// ignored, 0x14 and 0x15 still run.
				if(outputBlocked && padMessages[pad][slot][1] < 20) return;
				// Byte 2 indexes one combined range: first the function names, then 4 inputs (300
				// to 303), then 40 channel toggles, then 8 bank keys.
				if(padMessages[pad][slot][1] == 0x10) {
					String[] functionNames = functionHandler.buildNames(0);
					int function = padMessages[pad][slot][2];
					if(function < functionNames.length) {
						// Function indexes below the name count go straight to the DAW control
						// view with 1 for press and 0 for release.
						routeCsfKey(DawMapper.CONTROL_VIEW_IDS[function], (value > 0) ? 1 : 0);
					} else if(function - functionNames.length < 4) {
						keyboardSurface.setInput(function - functionNames.length + 300, (value > 0) ? 1 : 0);
					} else if(function - (functionNames.length + 4) < 40) {
						// Each channel has 5 toggle bits: with 20 names, function 27 gives toggle
						// 3, which is channel 0, bit 1 << 3 = 8.
						int toggle = function - (functionNames.length + 4);
						keyboardSurface.setChannelState(toggle / 5, 1 << (toggle % 5), (value > 0) ? 1 : 0);
					} else if(function - (functionNames.length + 44) < 8 && functionHandler.getMode() == 3) {
						int bank = function - (functionNames.length + 44);
						if(value == 0) return;
						// Bank key codes run from 471 to 478.
						int key = bank % 8 + 471;
						// Pending changes are cleared, command 470 is pulsed, then the bank key,
						// then 470 again, and the whole sequence is committed in one go.
						keyboardSurface.clearPending();
						keyboardSurface.setCommandState(470, 1);
						keyboardSurface.setCommandState(470, 0);
						keyboardSurface.setCommandState(key, 1);
						keyboardSurface.setCommandState(key, 0);
						keyboardSurface.setCommandState(470, 1);
						keyboardSurface.setCommandState(470, 0);
						keyboardSurface.commitChanges();
					}
				} else if(padMessages[pad][slot][1] == 0x13) {
					// page navigation
					if(value == 0) return;
					// Compact layouts have fewer screens, so the same target number opens a
					// different screen; a stored boolean preference forces the compact mapping
					// too.
					boolean compact = compactMode || prefs.getBoolean("", false);
					int target = padMessages[pad][slot][2];
					// Target numbers follow the order of tabNames built in onCreate for the same
					// mode and compactness.
					if(target == 0) {
						ObjectTunnel.getInstance().openTouchDaw();
					} else if(target == 1) {
						if(compact) {
							if(activityMode == 4) ObjectTunnel.getInstance().openKeyboard();
							else ObjectTunnel.getInstance().openXyPad();
						} else ObjectTunnel.getInstance().openMixer();
					} else if(target == 2) {
						if(compact) ObjectTunnel.getInstance().openBigTime();
						else ObjectTunnel.getInstance().openTransport();
					} else if(target == 3) {
						if(compact) ObjectTunnel.getInstance().openSetupScreen();
						else if(activityMode == 4) ObjectTunnel.getInstance().openKeyboard();
						else ObjectTunnel.getInstance().openXyPad();
					} else if(target == 4) {
						if(!compact) ObjectTunnel.getInstance().openBigTime();
						else if(activityMode == 4) toggleOverlay();
						else showMidiUtilities();
					} else if(target == 5) {
						if(!compact) ObjectTunnel.getInstance().openSetupScreen();
						else showMidiUtilities();
					} else if(target == 6) {
						if(activityMode == 4) toggleOverlay();
						else showMidiUtilities();
					} else if(target == 7) {
						showMidiUtilities();
					}
				} else if(padMessages[pad][slot][1] == 0x14) {
					// channel override for this pad or, with bit 0x20, for all pads
					if(value == 0) return;
					// By default only this pad set is changed.
					int first = pad;
					int last = pad + 1;
					// Bit 0x20 of byte 2 extends the change to all four pad sets.
					if((padMessages[pad][slot][2] & 0x20) != 0) {
						first = 0;
						last = 4;
					}
					for(int p = first; p < last; p++) {
						// Low nibble is the channel; bit 0x10 cancels the override instead, so
						// 0x25 sets channel 5 on every set and 0x13 clears this set's override.
						channelOverrides[p] = padMessages[pad][slot][2] & 0xf;
						if((padMessages[pad][slot][2] & 0x10) != 0) channelOverrides[p] = -1;
					}
				} else if(padMessages[pad][slot][1] == 0x15) {
					if(value == 0) return;
					// The raw signed byte is stored, so a negative argument turns transposing off.
					transposeOffsets[pad] = padMessages[pad][slot][2];
				}
				// Internal commands end here without sending anything.
				return;
			}
			if(outputBlocked) return;
			// The buffer is only reallocated when the template length changes.
			if(lastMessage == null || lastMessage.length != padMessages[pad][slot].length) {
				lastMessage = new byte[padMessages[pad][slot].length];
			}
			System.arraycopy(padMessages[pad][slot], 0, lastMessage, 0, lastMessage.length);
			// Only channel messages (status below 0xf0) get their channel rewritten.
			if((lastMessage[0] & 0xff) < 0xf0) {
				// On the keyboard (mode 3) a set without override follows defaultChannel; an
				// override wins in every mode.
				if(channelOverrides[pad] < 0 && activityMode == 3 && defaultChannel >= 0) {
					lastMessage[0] = (byte)((lastMessage[0] & 0xf0) | defaultChannel);
					// Two-message templates of 5 or 7 bytes carry a second status byte at index 3
					// or 5; it is rewritten only if its high bit marks it as status.
					if(lastMessage.length == 5 && (lastMessage[3] & 0x80) != 0) lastMessage[3] = (byte)((lastMessage[3] & 0xf0) | defaultChannel);
					else if(lastMessage.length == 7 && (lastMessage[5] & 0x80) != 0) lastMessage[5] = (byte)((lastMessage[5] & 0xf0) | defaultChannel);
				} else if(channelOverrides[pad] >= 0) {
					// With override 9, a template status 0x93 becomes 0x99.
					lastMessage[0] = (byte)((lastMessage[0] & 0xf0) | channelOverrides[pad]);
					if(lastMessage.length == 5 && (lastMessage[3] & 0x80) != 0) lastMessage[3] = (byte)((lastMessage[3] & 0xf0) | channelOverrides[pad]);
					else if(lastMessage.length == 7 && (lastMessage[5] & 0x80) != 0) lastMessage[5] = (byte)((lastMessage[5] & 0xf0) | channelOverrides[pad]);
				}
			}
			int status = lastMessage[0] & 0xf0;
			// Note numbers are transposed and capped at 127; velocity becomes the touch value on
			// release, or in mode 4 when the "xy_velocity" preference is above 0.
			if(status == 0x80 || status == 0x90) {
				if(transposeOffsets[pad] >= 0) lastMessage[1] = (byte)Math.min(127, lastMessage[1] + transposeOffsets[pad]);
				if(activityMode == 4 && Integer.valueOf(prefs.getString("xy_velocity", "0")).intValue() > 0 || value == 0) lastMessage[2] = (byte)value;
			} else if(status == 0xa0) {
				// Poly aftertouch is transposed the same way and sends 0 on release.
				if(transposeOffsets[pad] >= 0) lastMessage[1] = (byte)Math.min(127, lastMessage[1] + transposeOffsets[pad]);
				if(value == 0) lastMessage[2] = 0;
			} else if(status == 0xb0) {
				if(value == 0) {
					// Releases on controllers 0 and 32 send nothing; other controllers send 0 on
					// release.
					if(lastMessage[1] == 0 || lastMessage[1] == 32) return;
					lastMessage[2] = 0;
				}
				// Transpose shifts the controller number (CC 7 with offset 3 becomes CC 10), but
				// for controllers 0 and 32 it shifts the value instead.
				if(transposeOffsets[pad] >= 0) {
					if(lastMessage[1] != 0 && lastMessage[1] != 32) lastMessage[1] = (byte)Math.min(127, lastMessage[1] + transposeOffsets[pad]);
					else lastMessage[2] = (byte)Math.min(127, lastMessage[2] + transposeOffsets[pad]);
				}
			} else {
				// Program change and channel pressure shift their single data byte; these and any
				// other message types are sent only on press.
				if((status == 0xc0 || status == 0xd0) && transposeOffsets[pad] >= 0) lastMessage[1] = (byte)Math.min(127, lastMessage[1] + transposeOffsets[pad]);
				if(value == 0) return;
			}
			sendMidi(lastMessage);
		} catch(Exception e) {
			e.printStackTrace();
			// Both the rewritten copy and the template are logged to help trace the failing
			// message.
			DebugLog.logBytes(-1, lastMessage);
			DebugLog.logBytes(-1, padMessages[pad][slot]);
		}
	}

	protected void toggleEditMode(int callContext) {
		// Only negative contexts toggle edit mode; other values do nothing.
		if(callContext < 0) {
			// Leaving edit mode: the selected editor tab is saved before the dialog goes away.
			if(menuRequested) {
				try {
					prefsEditor.putInt("pe_tab", padEditor.getSelectedTab());
					prefsEditor.commit();
					applyImmersiveMode();
				} catch(Exception e) {}
				menuRequested = false;
				// The editor's target keeps the pad set in its low two bits.
				try {getPadView(padEditor.getTarget() & 3).setEditMode(false);} catch(Exception e) {}
				try {editDialog.dismiss();} catch(Exception e) {}
				editDialog = null;
				try {
					// Dropping the "_xmledit" preference records that no editor is open.
					prefsEditor.remove(layoutKey + "_xmledit");
					prefsEditor.commit();
				} catch (Exception e) {}
				// -1 clears edit marks on all four pad sets.
				clearOtherEditModes(-1);
				return;
			}
			try {
				// Entering edit mode: the last edited pad set is marked, and menuRequested makes
				// formatValue open the editor on the next touch.
				getPadView(padEditor.getTarget() & 3).setEditMode(true);
			} catch(Exception e) {}
			Toast.makeText(getAppContext(), "Touch a pad or slider (knob) to edit its properties.\r\nUse the 'Done' button or touch the menu again to exit edit mode", Toast.LENGTH_LONG).show();
			menuRequested = true;
		}
	}

	protected int findSlotIndex(int functionKey) {
		// Linear search; returns the position of the key code in CONTROL_CODES or -1 when absent.
		for(int i = 0; i < DawMapper.CONTROL_CODES.length; i++) {
			if(functionKey == DawMapper.CONTROL_CODES[i]) return i;
		}
		return -1;
	}

	protected void openPadEditor(final int pad, final int slot) {
		try {
			// Gives the pad set a chance to prepare before its templates are read.
			prepareSlot(pad);
			// A dialog that is already open is reused for the new target instead of building
			// another one.
			if(editDialog != null) {
				// Target encodes slot in bits 8 and up and the pad set in the low bits; touching
				// the already edited control does nothing.
				if((padEditor.getTarget()) == ((slot << 8) | pad)) return;
				// A slot beyond the current array grows it to the view's control count, keeping
				// existing templates.
				if(slot > padMessages[pad].length - 1) padMessages[pad] = resizeMessages(padMessages[pad], getPadView(pad).getCount());
				padEditor.loadPad(pad, getPadView(pad), slot | (1 << 8), (slot >= 0) ? padMessages[pad][slot] : null, prefs.getInt("pe_tab", 0), null);
				clearOtherEditModes(pad);
				// The preference packs pad set and slot: pad 2, slot 5 gives (2 << 4) | (5 << 8) |
				// 1 = 0x521.
				saveIntPref(layoutKey + "_xmledit", (pad << 4) | (slot << 8) | 1);
				editDialog.show();
				return;
			}
			// First opening: the editor view is inflated and wrapped in a new dialog below.
			padEditor = (PadEditor)((LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.padeditor, null);
			try {
				if(padMessages == null) padMessages = new byte[4][][];
				byte[] bytePresets = null;
				// A new slot, or slot -1 for the whole pad set, opens the editor without a
				// template.
				if(padMessages[pad] != null && slot >= 0) {
					bytePresets = padMessages[pad][slot];
				}
				// Skin colors 1, 0 and 12 are handed to the editor for drawing.
				padEditor.loadPad(pad, getPadView(pad), slot, bytePresets, prefs.getInt("pe_tab", 0), new int[]{skin.getColor(1), skin.getColor(0), skin.getColor(12)});
				clearOtherEditModes(pad);
			} catch (NullPointerException npe) {npe.printStackTrace();}

			// The positive button applies edits, Cancel discards them, and Done also leaves edit
			// mode.
			editDialog = new AlertDialog.Builder(this, R.style.PadEditorTheme)
			.setView(padEditor)
			.setPositiveButton("", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
						// The pad set is taken from the editor's current target, which may differ
						// from the pad the dialog was opened with.
						int mode = padEditor.getTarget() & 0x03;
						// A missing set is allocated with 18 slots for pad sets 2 and 3 and 64 for
						// sets 0 and 1.
						if(padMessages[mode] == null) padMessages[mode] = new byte[(mode > 1) ? 18 : 64][];
						if(slot >= 0) {
							try {
								byte[] pb = padEditor.saveEdits();
								// A null result deletes the slot: later templates move down one
								// and the array shrinks by one.
								if(pb == null) {
									//delete
									byte[][] temp = new byte[padMessages[mode].length - 1][];
									for(int i = 0; i < slot; temp[i] = padMessages[mode][i], i++);
									for(int i = slot + 1; i < padMessages[mode].length; temp[i - 1] = padMessages[mode][i], i++);
									padMessages[mode] = temp;
								} else if(pb[0] == 0) {
									//insert
									byte[][] temp = new byte[padMessages[mode].length + 1][];
									for(int i = 0; i < slot; temp[i] = padMessages[mode][i], i++);
									temp[slot] = new byte[]{};
									for(int i = slot; i < padMessages[mode].length; temp[i + 1] = padMessages[mode][i], i++);
									padMessages[mode] = temp;
								} else if(pb[0] == 1) {
									// Result byte 0 of 1 clears the slider texts; an empty XML
									// node stores the view's preference flags under the pad number
									// and records the editor on the set without a slot.
									ObjectTunnel.setSliderTexts(mode, (String[][])null);
									try {
										if(!getPadView(mode).getXMLNode().hasChildNodes()) {
											DebugLog.log(-1, "no children");
											saveIntPref("" + mode, 0xffff & getPadView(mode).getPreferenceFlags());
											saveIntPref(layoutKey + "_xmledit", (mode << 4) | 1);
										} else if(activityMode == 4 && mode >= 2) {
											// In mode 4, sets 2 and 3 store their existing value
											// again, masked to 16 bits.
											saveIntPref("" + mode, 0xffff & getIntPref("" + mode, 0));
										}
									} catch (Exception e) {e.printStackTrace();}
								}
								else padMessages[mode][slot] = pb;
							} catch (Exception e) {e.printStackTrace();}
						} else {
							// Slot -1 edits the whole pad set; in mode 4 a one-byte result of 1
							// for sets 2 and 3 re-stores the pad number preference.
							byte[] config = padEditor.saveEdits();
							if(activityMode == 4 && mode >= 2) {
								if(config != null && config.length == 1 && config[0] == 1) saveIntPref("" + mode, 0xffff & getIntPref("" + mode, 0));
							}
						}
						try {
							// The map is written back to the file named by "midi_map"; a bare name
							// is resolved inside the app's external midi_maps folder, so "foo.xml"
							// becomes that folder's foo.xml.
							String currentLayout = prefs.getString("midi_map", appContext.getExternalFilesDir(null)+"/midi_maps/default.xml");
							if(currentLayout.indexOf("/") < 0) currentLayout = appContext.getExternalFilesDir(null) + "/midi_maps/" + currentLayout;
							XmlUtils.saveDocumentByName(getPadView(mode).getXMLNode().getOwnerDocument(), currentLayout);
						} catch (Exception xmle) {
							// Save failures are only reported for single-slot edits.
							if(slot != -1) {xmle.printStackTrace(); System.out.println(getPadView(mode));}
						}
						try {
							targetChanged = false;
							// The pad set is rebuilt from its edited XML before the editor closes.
							onEditStateChanged(mode, true);
							saveIntPref("pe_tab", padEditor.getSelectedTab());
							padEditor.closeEditor(false);
							// Clearing editDialog makes the next openPadEditor call build a fresh
							// dialog.
							editDialog = null;
						} catch (Exception e) {e.printStackTrace();}
					  }
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						saveIntPref("pe_tab", padEditor.getSelectedTab());
						// Cancel still rebuilds the pad set the editor switched to, but keeps edit
						// mode on.
						if(targetChanged) {
							onEditStateChanged(padEditor.getTarget() & 3, true);
							targetChanged = false;
						}
						padEditor.closeEditor(false);applyImmersiveMode();
						editDialog = null;
					} catch (Exception e) {e.printStackTrace();}
				}
			})
			.setNeutralButton("Done", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						// Done rebuilds a switched target, clears all edit marks and leaves edit
						// mode entirely.
						if(targetChanged) {
							onEditStateChanged(padEditor.getTarget() & 3, true);
							targetChanged = false;
						}
						saveIntPref("pe_tab", padEditor.getSelectedTab());
						clearOtherEditModes(-1);
					} catch (Exception e) {}
					try {
						getPadView(padEditor.getTarget() & 0x03).setEditMode(false);
					} catch(Exception e) {}
					padEditor.closeEditor(false);
					menuRequested = false;
					editDialog = null;
					try {
						prefsEditor.remove(layoutKey + "_xmledit");
						prefsEditor.commit();
					} catch (Exception e) {}
				}
			}).show();

			// Portrait wraps to content; landscape uses half the screen width with immersive mode
			// or 52% without (1920 px gives 960 or 998); compact mode uses 65% of the shorter side
			// (1080 gives 702).
			if(portrait && !compactMode) editDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			else if(!portrait && !compactMode) {
				int imDepth = 0;
				try {
					imDepth = Integer.parseInt(prefs.getString("immersive", "0"));
				} catch(Exception e) {}
				editDialog.getWindow().setLayout((int)(screenWidth * ((imDepth > 0) ? 0.50f : 0.52f)), ViewGroup.LayoutParams.WRAP_CONTENT);
			} else if(compactMode) {
				editDialog.getWindow().setLayout((int)(Math.min(screenWidth, screenHeight) * 0.65f), ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// Back does not close the editor; it ends only through its buttons.
			editDialog.setCancelable(false);
			// Touches outside the dialog reach the pads behind it, which lets the user pick
			// another control and re-enter openPadEditor while the dialog stays open.
			editDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			editDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			try {
				tintDialogButtons((AlertDialog)editDialog);
			} catch(Exception e) {}
			// Records pad set and slot of the opened editor with the same packing as above.
			prefsEditor.putInt(layoutKey + "_xmledit", (pad << 4) | (slot << 8) | 1);
			prefsEditor.commit();
			// When the editor switches target itself, the stored position is updated and
			// targetChanged is set for Cancel and Done.
			padEditor.setTargetChangeListener(new PadEditor.TargetChangeListener() {
				@Override
				public void onTargetChanged(int pad, int slot) {
					saveIntPref(layoutKey + "_xmledit", (pad << 4) | (slot << 8) | 1);
					targetChanged = true;
				}
			});
			padEditor.setDialogMotionListener(new PadEditor.DialogMotionListener() {
				@Override
				public void onTabSelected(int index) {
					try {
						// The selected tab is stored right away so it survives even without
						// pressing a button.
						prefsEditor.putInt("pe_tab", padEditor.getSelectedTab());
						prefsEditor.commit();
					} catch (Exception e) {}
				}
				@Override
				public void onPositionChanged(int newPosition, int hint) {
					// Position -1 shows the dialog again without moving it.
					if(newPosition == -1) {
						editDialog.show();
						return;
					}
					// Portrait: 0 centres, 1 moves to the bottom, others to the top; landscape: 0
					// centres, 2 moves left, others right.
					if(portrait) editDialog.getWindow().setGravity( (newPosition == 0) ? Gravity.CENTER : ((newPosition == 1) ? Gravity.BOTTOM : Gravity.TOP) );
					else editDialog.getWindow().setGravity( (newPosition == 0) ? Gravity.CENTER : ((newPosition == 2) ? Gravity.LEFT : Gravity.RIGHT) );
				}
			});
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tabNames and valueLabels have the same length per mode and compactness (5 or 7 on the
		// keyboard, 6 or 8 elsewhere), and their order matches the page-jump targets in
		// handlePadEvent.
		if(activityMode == 3) {
			tabNames = (compactMode) ? new String[]{"TouchDAW", "XY-Pads", "", "Setup", "Channel Mode CCs"} : new String[]{"TouchDAW", "Mixer", "Transport", "XY-Pads", "", "Setup", "Channel Mode CCs"};
			valueLabels = (compactMode) ? new String[]{"", "", "00:00", "", ""} : new String[]{"", "", "", "", "00:00", "", ""};
		} else {
			tabNames = (compactMode) ? new String[]{"TouchDAW", "Keyboard", "", "Setup", "Toggle XY Overlay", "Channel Mode CCs"} : new String[]{"TouchDAW", "Mixer", "Transport", "Keyboard", "", "Setup", "Toggle XY Overlay", "Channel Mode CCs"};
			valueLabels = (compactMode) ? new String[]{"", "|||||", "00:00", "", "", ""} : new String[]{"", "", "", "|||||", "00:00", "", "", ""};
		}
	}

	protected String ccLabel(int ccNumber) {
		// Labels for pedal and channel mode controllers; compact pads use line breaks to stack the
		// words, and unknown numbers are shown as digits.
		switch(ccNumber) {
			case 64 : return (compactMode) ? "Hold\nPedal" : "Hold";
			case 65 : return (compactMode) ? "Portamento" : "Porta";
			case 66 : return (compactMode) ? "Sustain\nPedal" : "Sustain";
			case 67 : return (compactMode) ? "Soft\nPedal" : "Soft";
			case 68 : return (compactMode) ? "Legato\nPedal" : "Legato";
			case 69 : return (compactMode) ? "Hold 2\nPedal" : "Hold2";
			case 120 : return (compactMode) ? "All\nSound\nOff" : "";
			case 121 : return (compactMode) ? "" : "CC Off";
			case 122 : return (compactMode) ? "Local\nControl" : "Local";
			case 123 : return (compactMode) ? "All\nNotes\nOff" : "Notes Off";
			case 124 : return (compactMode) ? "" : "";
			case 125 : return (compactMode) ? "" : "";
			case 126 : return "Mono";
			case 127 : return "Poly";
			default: return ""+ccNumber;
		}
	}

	protected void clearOtherEditModes(int which) {
		for(int i = 0; i < 4; i++) {
			if(i == which) continue;
			// Setting value -1 at position 0 removes the edit mark; -1 as which clears every set,
			// and missing views are skipped.
			try {getPadView(i).setValueAt(-1, (byte)0);} catch(Exception e) {}
		}
	}

	public void onValue(int type, int val) {
		// Codes above 505 are function keys; 500 to 505 are transport keys whose state is stored
		// at type - 500, so 503 goes to index 3.
		if(type > 505) {
			sendIntMessage(6, "functionKey", type, val, -1);
			return;
		}
		sendIntMessage(1, "transport", type, val, -1);
		ObjectTunnel.transportStates[type - 500] = val;
	}

	public void onLevelChanged(int channel, int value) {
		// The encoder value is stored even when no slider view exists to show it.
		ObjectTunnel.setEncoderValue(channel, value, false);
		// Without a slider view for the current mode no fader message is posted.
		if(activityMode == 4 && sliders == null) return;
		if(activityMode == 3 && getPadView(3) == null) return;

		sendIntMessage(2, "fader", channel, value, -1);
	}

	@Override
	protected void onUiMessage(Message msg) {
		try {
			Bundle b = msg.getData();
			int[] mKey;
			switch(msg.what) {
				case 2 :
					mKey = b.getIntArray("fader");
					// Channel 8 updates are ignored.
					if(mKey == null || getPadView(3) == null) return;
					if(mKey[0] == 8) return;
					// Slider strips are pad sets 2 and 3, or only 3 on the keyboard; a missing
					// view ends the update.
					for(int pd = (activityMode == 3) ? 3 : 2; pd < 4; pd++) {
						PreferenceNode cc = getPadView(pd);
						if(cc == null) return;
						if(!(cc instanceof MultiSlider)) continue;
						for(int i = 0; padMessages[pd] != null && i < padMessages[pd].length; i++) {
							if(padMessages[pd][i] == null) continue;
							if((padMessages[pd][i][0] & 0xff) != 0xff) continue;
							if(padMessages[pd][i][1] != 0x11) continue;
							((MultiSlider)cc).setFaderValue(mKey[0], (float)mKey[1] / keyboardSurface.getMaxChannel());
						}
					}
				return;
				case 1 :
					if(b.getIntArray("transport") != null) {
						// Transport changes go to the function handler and floating panel first,
						// then their state is stored.
						if(functionHandler != null) functionHandler.handleTransport(b.getIntArray("transport"), false, false);
						if(floatingPanel != null) floatingPanel.onKeyState(b.getIntArray("transport")[0], b.getIntArray("transport")[1]);
						ObjectTunnel.transportStates[b.getIntArray("transport")[0] - 500] = b.getIntArray("transport")[1];
					}
					if(padMessages != null) {
						for(int pd = 0; pd < ((activityMode == 3) ? 3 : 2); pd++) {
							if(padMessages[pd] == null) continue;
							for(int i = 0; i < padMessages[pd].length; i++) {
								if(padMessages[pd][i] == null) continue;
								if((padMessages[pd][i][0] & 0xff) != 0xff) continue;
								if(padMessages[pd][i][1] != 0x10) continue;
								// A function pad lights when its index minus (CONTROL_COUNT - 7)
								// equals the transport number minus 500; transport 505 also lights
								// pads whose function equals the device code.
								if((padMessages[pd][i][2] - (DawMapper.CONTROL_COUNT - 7) == (b.getIntArray("transport")[0] - 500)) || (b.getIntArray("transport")[0] == 505 && padMessages[pd][i][2] == getDeviceCode()))
								  ((LaunchPad)getPadView(pd)).setPadValue(i, (b.getIntArray("transport")[1] > 0) ? 127 : 0);
							}
						}
					}
				break;
				case 0 :
					if(b.getIntArray("chState") != null) {
						functionHandler.onTrackSelected(b.getIntArray("chState"), false, false);
					}
					if(padMessages != null) {
						for(int pd = 0; pd < ((activityMode == 3) ? 3 : 2); pd++) {
							if(padMessages[pd] == null) continue;
							for(int i = 0; i < padMessages[pd].length; i++) {
								if(padMessages[pd][i] == null) continue;
								if((padMessages[pd][i][0] & 0xff) != 0xff) continue;
								if(padMessages[pd][i][1] != 0x10) continue;
								// Only function indexes from CONTROL_COUNT + 4 upward are channel
								// toggles.
								if(padMessages[pd][i][2] < DawMapper.CONTROL_COUNT + 4) continue;
								// Decoded as in handlePadEvent: each channel has 5 bits, so an
								// offset of 7 gives channel 1, bit 1 << 2 = 4.
								mKey = new int[]{(padMessages[pd][i][2] - (DawMapper.CONTROL_COUNT + 4)) / 5, 0x01 << ((padMessages[pd][i][2] - (DawMapper.CONTROL_COUNT + 4)) % 5)};
								if(mKey[0] == b.getIntArray("chState")[0] && mKey[1] == b.getIntArray("chState")[1]) ((LaunchPad)getPadView(pd)).setPadValue(i, (b.getIntArray("chState")[2] > 0) ? 127 : 0);
							}
						}
					}
				break;
				case 6 :
					mKey = b.getIntArray("functionKey");
					if(mKey == null) return;
					if(functionHandler != null) functionHandler.handlePage(mKey, false, false);
					for(int pd = 0; pd < ((activityMode == 3) ? 3 : 2); pd++) {
						if(padMessages[pd] == null) continue;
						for(int i = 0; i < padMessages[pd].length; i++) {
							if(padMessages[pd][i] == null) continue;
							if((padMessages[pd][i][0] & 0xff) != 0xff) continue;
							if(padMessages[pd][i][1] != 0x10) continue;
							// A function pad lights when its index equals the position of the key
							// code in CONTROL_CODES.
							if(padMessages[pd][i][2] == findSlotIndex(mKey[0])) ((LaunchPad)getPadView(pd)).setPadValue(i, (mKey[1] > 0) ? 127 : 0);
						}
					}
				break;
				case 7 :
					mKey = b.getIntArray("pageState");
					if(mKey == null) return;
					if(functionHandler != null) functionHandler.selectPage(mKey, false, false);
					for(int pd = 0; pd < ((activityMode == 3) ? 3 : 2); pd++) {
						if(padMessages[pd] == null) continue;
						for(int i = 0; i < padMessages[pd].length; i++) {
							if(padMessages[pd][i] == null) continue;
							if((padMessages[pd][i][0] & 0xff) != 0xff) continue;
							if(padMessages[pd][i][1] != 0x10) continue;
							if(padMessages[pd][i][2] == findSlotIndex(mKey[0])) ((LaunchPad)getPadView(pd)).setPadValue(i, (mKey[1] > 0) ? 127 : 0);
						}
					}
				break;
				case 3 : case 33 :
					// Case 3 carries one display line; the other key is null, so only that line is
					// updated.
					String dis1 = b.getString("display_1");
					String dis2 = b.getString("display_2");
					if(dis1 == null && dis2 == null) break;
					for(int pd = (activityMode == 3) ? 3 : 2; pd < 4; pd++) {
						PreferenceNode cc = getPadView(pd);
						if(cc == null) return;
						if(!(cc instanceof MultiSlider)) continue;
						for(int i = 0; padMessages[pd] != null && i < padMessages[pd].length; i++) {
							if(padMessages[pd][i] == null) continue;
							if((padMessages[pd][i][0] & 0xff) != 0xff) continue;
							if(padMessages[pd][i][1] != 0x11) continue;
							// Each fader slot shows the 7-character segment at 7 times its strip
							// number: strip 2 uses characters 14 to 20, and strips past the end of
							// the text are skipped.
							if(dis1 != null) if(7 * padMessages[pd][i][2] < dis1.length()) ((MultiSlider)cc).setLabelText(0, padMessages[pd][i][2], dis1.substring(7 * padMessages[pd][i][2], Math.min(7 * padMessages[pd][i][2] + 7, dis1.length())));
							if(dis2 != null) if(7 * padMessages[pd][i][2] < dis2.length()) ((MultiSlider)cc).setLabelText(1, padMessages[pd][i][2], dis2.substring(7 * padMessages[pd][i][2], Math.min(7 * padMessages[pd][i][2] + 7, dis2.length())));
						}
					}
				break;
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	public void onTextCommand(int sysexCmd, int channel, String text) {
		if(activityMode == 4 && sliders == null) return;
		if(activityMode == 3 && getPadView(3) == null) return;
		if(sysexCmd > 1) return;
		ObjectTunnel.setLine(sysexCmd, text);
		sendStringMessage(3, "display_" + (sysexCmd + 1), text);
	}

	/**
	 * Reflects an incoming MIDI message on the pads and sliders of the given pad set.
	 */
	protected boolean dispatchMidi(final int pad, final byte[] message) {
		// Pad sets 0 and 1 (and 2 on the keyboard) are launch pads; the rest are slider strips
		// handled further down.
		if(pad < ((activityMode == 3) ? 3 : 2)) {
			for(int i = 0; padMessages[pad] != null && i < padMessages[pad].length; i++) {
				if(padMessages[pad][i] == null) continue;
				if(padMessages[pad][i].length == 0) continue;
				// Templates with status 0xc0 or above, including internal 0xff commands, are never
				// lit by incoming messages.
				if((padMessages[pad][i][0] & 0xf0) >= 0xc0) continue;
				// if incoming and pad definition differ in the status byte, channels and type of message are checked
				boolean isMatch = true;
				// Compares status and first data byte; a differing status can still match if the
				// channel agrees with the pad's active channel.
				for(int k = 0; k < 2; k++) {
					if(padMessages[pad][i][k] == message[k]) continue;
					if(k == 0) {
						if(activityMode == 4) {
							isMatch = ((message[0] & 0x0f) == (padMessages[pad][i][0] & 0x0f));
						} else if(activityMode == 3) {
							isMatch = channelOverrides[pad] < 0 ? ((message[0] & 0x0f) == defaultChannel) : ((message[0] & 0x0f) == channelOverrides[pad]);
						} else isMatch = false;
						// Note on and note off may match each other, but other message types must
						// have the same type.
						if(isMatch && ((message[0] & 0xf0) > 0x90 || (padMessages[pad][i][0] & 0xf0) > 0x90) && (message[0] & 0xf0) != (padMessages[pad][i][0] & 0xf0)) isMatch = false;
					} else isMatch = false;
					if(!isMatch) break;
				}
				if(isMatch) {
					byte vel = message[2];
					// Bank-select controllers 0 and 32 act like radio buttons: the pad with the
					// matching value lights, the others go dark, and scanning continues so all of
					// them update.
					if((message[0] & 0xf0) == 0xb0 && (message[1] == 0x00 || message[1] == 0x20)) {
						if(padMessages[pad][i][2] == message[2]) vel = 127;
						else vel = 0;
						isMatch = false;
					}
					((LaunchPad)getPadView(pad)).setPadValue(i, ((message[0] & 0xf0) == 0x80) ? 0 : vel);
					if(isMatch) return true;
				}
			}
			return false;
		}
		if(getPadView(pad) == null) return false;
		// Sysex is only consumed by display strips (internal 0x12) on slider sets.
		if((message[0] & 0xff) == 0xf0) {
			boolean handled = false;
			for(int i = 0; padMessages[pad] != null && i < padMessages[pad].length; i++) {
				if(padMessages[pad][i] == null) continue;
				if(padMessages[pad][i].length == 0) continue;
				if((padMessages[pad][i][0] & 0xff) == 0xff && (padMessages[pad][i][1] & 0xff) == 0x12) {
					byte info = padMessages[pad][i][2];
					// Accepts messages longer than 7 bytes whose header bytes 1 to 3 are 0, 0 and
					// 0x66 and whose byte 4 lies from 0x10 to 0x16.
					if(message.length > 7 && message[1] == 0 && message[2] == 0 && ((message[3] & 0xff) == 0x66) && (message[4] & 0xff) >= 0x10 && (message[4] &0xff) < 0x17) {
						if((message[5] & 0xff) == 0x12) {
							// display text: offsets above 55 go to the second line
							int displacement = message[6] & 0xff;
							int textBlock = (displacement > 55) ? 1 : 0;
							if(displacement > 55) displacement -= 56;
							// Copies from byte 7 up to but not including the last byte, clipped to
							// the buffer's end.
							int textLength = Math.min(message.length - 8, textBuffers[pad - 2][textBlock].length - displacement);
							if(textLength > 0) {
								System.arraycopy(message, 7, textBuffers[pad - 2][textBlock], displacement, textLength);
								if(info >= displacement / 7 && info * 7 <= displacement + textLength) {
									if(new String(textBuffers[pad - 2][textBlock]).indexOf("Use VPot 1 to assign") != -1 && !vpotHintShown) {
										vpotHintShown = true;
										sendMidi(new byte[]{});
									}
									((MultiSlider)getPadView(pad)).postText(textBlock, info, new String(textBuffers[pad - 2][textBlock], info * 7, 7));
								}
							}
						} else if(message[5] == 0x1a) {
							// After the first such message sysexReplyPending stays set.
							if(!sysexReplyPending) {
								sendMidi(new byte[]{});
								sysexReplyPending = true;
							} else sendMidi(new byte[]{});
						}
						handled = true;
					}
				}
			}
			return handled;
		}
		if((message[0] & 0xf0) == 0xe0) {
			for(int i = 0; padMessages[pad] != null && i < padMessages[pad].length; i++) {
				if(padMessages[pad][i] == null || padMessages[pad][i].length == 0) continue;
				// A display strip follows pitch bend on the channel equal to its strip number,
				// scaled by 16368: 0x2000 gives about 0.5.
				if((padMessages[pad][i][0] & 0xff) == 0xff && (padMessages[pad][i][1] & 0xff) == 0x12 && padMessages[pad][i][2] == (message[0] & 0x0f)) {
					((MultiSlider)getPadView(pad)).postValue(i, ((message[2] << 7) | message[1]) / (float)16368);
					return true;
				}
				// A pitch bend template with the same status scales by its own 14-bit maximum from
				// bytes 2 and 1.
				if(padMessages[pad][i][0] == message[0]) {
					((MultiSlider)getPadView(pad)).postValue(i, ((message[2] << 7) | message[1]) / (float)((padMessages[pad][i][2] << 7) | (padMessages[pad][i][1])));
					return true;
				}
			}
		} else if((message[0] & 0xf0) >= 0xc0) return false;
		for(int i = 0; padMessages[pad] != null && i < padMessages[pad].length; i++) {
			if(padMessages[pad][i] == null || padMessages[pad][i].length == 0) continue;
			// The first slot with the same status and data byte moves to the incoming value over
			// the template's maximum: template B0 07 7F with 64 gives about 0.504.
			if(message[0] == padMessages[pad][i][0] && message[1] == padMessages[pad][i][1]) {
				((MultiSlider)getPadView(pad)).postValue(i, message[2] / (float)padMessages[pad][i][2]);
				return true;
			}
		}
		return false;
	}

	@Override
	public String formatValue(final int pad, final int page, float value, final int segment) {
		try {
			isTrialExpired();

			// Segment bit 0x100 means update the label only, without sending.
			boolean skipSend = ((segment & 0x100) != 0) ? true : false;
			// Negative pages are special requests for the two subclasses and never send MIDI.
			if(page < 0) {
				if(page == -1 && this instanceof XYPadActivity) onSearchRequested();
				else if(page == -2 && this instanceof KeyboardActivity) ((KeyboardActivity)this).resetPanelLayout();
				return null;
			}

			// In edit mode a touch with segment 1 opens the editor on this slot instead of playing
			// it.
			if(!skipSend && value < 0 && menuRequested) {
				if(segment == 1) openPadEditor(pad, page);
				return null;
			}
			if(padMessages[pad] == null || padMessages[pad][page] == null) {
				return null;
			}

			if((padMessages[pad][page][0] & 0xff) == 0xff) {
				if(!skipSend) {
					// Fader slot: -1 reports touch, -2 a button press, anything else a level
					// scaled by the maximum channel value.
					if(padMessages[pad][page][1] == 0x11) {
						if(keyboardSurface == null) return "";
						if(value == -1) {
							// Touches are offered to the function handler first; only if it does
							// not take them does the surface get bit 32 for this strip.
							if(functionHandler.handleFaderTouch(page, segment == 1, 0)) return null;
							keyboardSurface.setChannelState(page, 32, segment);
							return null;
						}
						if(value == -2) {
							// Segments 0 to 3 press bits 8, 1, 2 and 4, and the same bit is
							// released 50 ms later.
							if(segment == 0) keyboardSurface.setChannelState(page, 8, 1);
							else if(segment == 1) keyboardSurface.setChannelState(page, 1, 1);
							else if(segment == 2) keyboardSurface.setChannelState(page, 2, 1);
							else if(segment == 3) keyboardSurface.setChannelState(page, 4, 1);
							((MultiSlider)getPadView(pad)).postDelayed(new Runnable() {
								@Override
								public void run() {
									if(segment == 0) keyboardSurface.setChannelState(page, 8, 0);
									else if(segment == 1) keyboardSurface.setChannelState(page, 1, 0);
									else if(segment == 2) keyboardSurface.setChannelState(page, 2, 0);
									else if(segment == 3) keyboardSurface.setChannelState(page, 4, 0);
								}
							}, 50);
							return null;
						}
						int intVal = (int)(keyboardSurface.getMaxChannel() * value);
						keyboardSurface.setPairCommand(page, intVal);
						ObjectTunnel.getInstance().setFaderLevel(page, intVal);
					} else if(padMessages[pad][page][1] == 0x12) {
						if(value == -1) {
							// A touch on a display strip sends a note on 0x68 plus the strip,
							// velocity 127 times segment.
							sendMidi(new byte[]{(byte)(0x90), (byte)(padMessages[pad][page][2] + 0x68), (byte)(127 * segment)});
							return null;
						}
						// Level becomes a pitch bend on the strip's channel: 0.5 gives 0x1ff8,
						// sent as 0x78 and 0x3f.
						int intVal = (int)(0x3ff0 * value);
						sendMidi(new byte[]{(byte)(0xe0 | padMessages[pad][page][2]), (byte)(intVal & 0x7f), (byte)(intVal >> 7)});
					}
				}
				// Internal slots label the value as a percentage, 0.5 giving "50%".
				return (int)(value * 100) + "%";
			}
			// Negative values are touch reports, which plain MIDI slots ignore.
			if(value < 0) return null;

			if(lastMessage == null || (lastMessage != null && lastMessage.length != padMessages[pad][page].length)) {
				lastMessage = new byte[padMessages[pad][page].length];
			}
			// Keeps one remembered value per slot of the current set, growing when a larger set is
			// used.
			if(lastValues == null || (lastValues.length < padMessages[pad].length)) {
				lastValues = new short[padMessages[pad].length];
			}
			System.arraycopy(padMessages[pad][page], 0, lastMessage, 0, lastMessage.length);

			// Only the status byte gets the override or default channel; second status bytes are
			// left as they are.
			if((lastMessage[0] & 0xff) < 0xf0) {
				if(channelOverrides[pad] < 0 && activityMode == 3 && defaultChannel >= 0) {
					lastMessage[0] = (byte)((lastMessage[0] & 0xf0) | defaultChannel);
				} else if(channelOverrides[pad] >= 0) {
					lastMessage[0] = (byte)((lastMessage[0] & 0xf0) | channelOverrides[pad]);
				}
			}

			if((padMessages[pad][page][0] & 0xf0) == 0x80 || (padMessages[pad][page][0] & 0xf0) == 0x90 || (padMessages[pad][page][0] & 0xf0) == 0xa0 || (padMessages[pad][page][0] & 0xf0) == 0xb0) {
				// 0.5 gives 127 × 0.5 = 63.5, stored as 63; an unchanged value returns the label
				// without sending.
				lastMessage[2] = (byte)(127 * value);
				// Segment bit 0x10 snaps the value to eighths through velocityFromFraction.
				if((segment & 0x10) != 0) lastMessage[2] = velocityFromFraction(value);
				if(!skipSend) {
					if(lastValues[page] == lastMessage[2]) return "" + lastMessage[2];
					lastValues[page] = lastMessage[2];
					sendMidi(lastMessage);
				}
				return "" + lastMessage[2];
			} else if((padMessages[pad][page][0] & 0xf0) == 0xc0 || (padMessages[pad][page][0] & 0xf0) == 0xd0) {
				// Program change and channel pressure carry the value in their only data byte.
				lastMessage[1] = (byte)(127 * value);
				if(!skipSend) {
					if(lastValues[page] == (short)(int)(127 * value)) return "" + lastMessage[1];
					lastValues[page] = (short)(int)(127 * value);
					sendMidi(lastMessage);
				}
				return "" + lastMessage[1];
			} else if((padMessages[pad][page][0] & 0xf0) == 0xe0) {
				// 14-bit bend with a bipolar label: 0.75 gives 12287 (LSB 0x7f, MSB 0x5f) and
				// "50%".
				int intVal = (int)(0x3fff * value);
				lastMessage[1] = (byte)(intVal & 0x7f);
				lastMessage[2] = (byte)(intVal >> 7);
				if(!skipSend) {
					if(lastValues[page] == intVal) return "" + (int)(value * 200 - 100) + "%";
					lastValues[page] = (short)intVal;
					sendMidi(lastMessage);
				}
				return (int)(value * 200 - 100) + "%";
			} else if((padMessages[pad][page][0] & 0xf0) == 0xf0) {
				if((lastMessage[0] & 0xff) == 0xf0) {
					// Sysex templates are scaled by scaleMidiValue; a null result sends and labels
					// nothing.
					lastMessage = scaleMidiValue(lastMessage, value, segment);
					if(lastMessage == null) return null;
				}
				if(!skipSend) {
					sendMidi(lastMessage);
				}
				return ((int)(value * 100)) + "%";
			}
		} catch (Exception e) {e.printStackTrace();
			// Both the last built message and the template are logged on failure.
			DebugLog.logBytes(-1, lastMessage); DebugLog.logBytes(-1, padMessages[pad][page]);
		}
		return null;
	}

	protected Element getSliderNode(int pad) {
		// Mode 4 uses the overlay under the pad's xy-pads entry, mode 3 the keyboard's sliders
		// element; each level is created if missing, and other modes get null.
		return activityMode == 4
				? XmlUtils.findOrCreateElement(XmlUtils.findOrCreateElement(XmlUtils.findOrCreateElement(ObjectTunnel.getInstance().midiMapDoc.getDocumentElement(), "xy-pads", -1, true), "", pad, true), "overlay", -1, true)
				: activityMode == 3
				? XmlUtils.findOrCreateElement(XmlUtils.findOrCreateElement(ObjectTunnel.getInstance().midiMapDoc.getDocumentElement(), "keyboard", -1, true), "sliders", -1, true) : null;
	}

	/**
	 * Snaps values near a multiple of 1/8 to steps of 16, anything else to 1 (or 0).
	 */
	private byte velocityFromFraction(float fraction) {
		// Steps are multiples of 0.125 within 0.05: 0.51 gives 64, 1.0 gives 128 capped to 127,
		// and 0.3 falls outside since its distance to 0.25 is exactly 0.05.
		for(int step = 0; step < 9; step++) {
			if(Math.abs(fraction - step * 0.125f) < 0.05f) return (byte)Math.min(127, step * 16);
		}
		// Values between steps give 1 if positive, 0 for zero or below.
		return (byte)(!(fraction <= 0.0f) ? 1 : 0);
	}

	private void tintDialogButtons(AlertDialog dialog) {
		try {
			int accent = getAccentColor(this);
			// Text colors are only replaced when the positive button does not already show the
			// accent.
			if(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor() != accent) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accent);
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accent);
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(accent);
			}
			// The three buttons get an opaque black background in any case; missing buttons are
			// ignored.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(0xff000000);
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(0xff000000);
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setBackgroundColor(0xff000000);
		} catch(Exception e) {}
	}

	private int getAccentColor(Context context) {
		// From API 21 the platform attribute is used; older versions look up an app-defined
		// attribute of the same name.
		int attr = Build.VERSION.SDK_INT >= 21 ? android.R.attr.colorAccent : context.getResources().getIdentifier("colorAccent", "attr", context.getPackageName());
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// Returns the raw value data, which is the color when the attribute resolves to one.
		return value.data;
	}

	private byte[][] resizeMessages(byte[][] messages, int size) {
		// References are copied into a larger array and the new slots stay null; a size smaller
		// than the source throws.
		byte[][] resized = new byte[size][];
		System.arraycopy(messages, 0, resized, 0, messages.length);
		return resized;
	}

	/**
	 * Rebuilds the pad elements of a launch pad layout.
	 */
	protected void buildPadLayout(Element element, int cols, int rows, int layout, int channel, int scale, int baseNote) {
		// Size class from columns: up to 3 gives 0, 4 gives 1, 5 or 6 gives 2, more gives 3.
		int sizeIndex = cols <= 3 ? 0 : cols == 4 ? 1 : cols <= 6 ? 2 : 3;
		try {
			int drumMap;
			if(cols > 0 && rows > 0) {
				// Special grids get their own drum maps: 16 columns uses 4, 4 × 6 uses 5, 8 × 3
				// uses 6.
				drumMap = cols == 16 ? 4 : cols == 4 && rows == 6 ? 5 : cols == 8 && rows == 3 ? 6 : sizeIndex;
			} else {
				int[] sizes = {3, 4, 6, 8};
				// Without a grid size, the "lp_numpads" preference picks a square grid from 3, 4,
				// 6 or 8: "2" gives 6 × 6 with drum map 2.
				drumMap = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("lp_numpads", "1"));
				cols = sizes[drumMap];
				rows = cols;
			}
			while(element.hasChildNodes()) element.removeChild(element.getFirstChild());
			element.removeAttribute("color");
			element.removeAttribute("");
			element.removeAttribute("");
			element.removeAttribute("");
			// Layouts 6 and up start at baseNote; the lower layouts use fixed numbering.
			int noteOffset = layout >= 6 ? baseNote : 0;
			int scaleStep;
			int octave;
			int[] noteGrid;
			int[] intervals;
			if(layout >= 10 && layout <= 11) {
				intervals = getScaleSteps(scale);
				if(layout == 11) {
					// scale notes from the bottom row up
					noteGrid = new int[cols * rows];
					scaleStep = -1;
					octave = 0;
					for(int row = rows - 1; row >= 0; row--) {
						for(int col = 0; col < cols; col++) {
							scaleStep++;
							if(scaleStep >= intervals.length) {
								octave += 12;
								scaleStep = 0;
							}
							int note = baseNote + octave + intervals[scaleStep];
							// Notes above 127 are marked -1 and later left without attributes.
							if(note > 127) noteGrid[row * cols + col] = -1;
							else noteGrid[row * cols + col] = note;
						}
					}
					noteOffset = baseNote;
				} else {
					noteOffset = baseNote;
					noteGrid = null;
					octave = 0;
					scaleStep = -1;
				}
			} else {
				intervals = null;
				noteGrid = null;
				octave = 0;
				scaleStep = -1;
			}
			String[] noteNames = getAppContext().getResources().getStringArray(R.array.notes);
			for(int row = 0; row < rows; row++) {
				for(int col = 0; col < cols; col++) {
					int rowStart = row * cols;
					int index = rowStart + col;
					// Pads are found or created by index, in reading order from the top-left.
					Element padElement = XmlUtils.findOrCreateElement(element, "", index, true);
					if(layout == 1) {
						padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(index));
						padElement.setAttribute("title", "" + index);
					} else if(layout == 2) {
						String ch = DebugLog.hex(channel);
						// Notes count from 64 in reading order: row 1, column 2 of a 4-wide grid
						// gives 70.
						int note = rowStart + 64 + col;
						padElement.setAttribute("midi", "" + ch + "" + DebugLog.hex(note));
						padElement.setAttribute("title", "" + note);
					} else if(layout == 3) {
						// The first two rows (or first 8 pads on grids with two rows or fewer)
						// become bank pads titled index/0.
						if(rows > 2 && row < 2 || rows <= 2 && index < 8) {
							padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(index) + "");
							padElement.setAttribute("title", (compactMode ? "Bank " : "") + index + "/0");
							padElement.setAttribute("", "1");
							padElement.setAttribute("color", "");
						} else if(activityMode == 4 && rows >= 6 && row == rows - 1) {
							if(col < cols / 2) {
								if(col == 0) {
									padElement.setAttribute("midi", "" + DebugLog.hex(20) + "");
									padElement.setAttribute("title", "Org.Ch.");
								} else {
									// With channel 0, column 1 uses channel value 1 and is titled
									// 2; channels 9 and above restart from 0.
									padElement.setAttribute("midi", "" + DebugLog.hex(20) + "" + DebugLog.hex((channel < 9 ? channel : 0) + col));
									padElement.setAttribute("title", "" + ((channel < 9 ? channel + 1 : 1) + col));
								}
								padElement.setAttribute("", "3");
								padElement.setAttribute("color", "");
							} else {
								padElement.setAttribute("midi", "" + DebugLog.hex(21) + "" + DebugLog.hex((col - cols / 2) * 16));
								padElement.setAttribute("title", "Offs." + (col - cols / 2) * 16);
								padElement.setAttribute("", "4");
								padElement.setAttribute("color", "");
							}
						} else {
							// The remaining pads are numbered from 0 after the bank rows: row 3,
							// column 1 of 8 columns gives 9.
							padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(rows > 2 ? (row - 2) * cols + col : index - 8));
							padElement.setAttribute("title", "" + (rows > 2 ? (row - 2) * cols + col : index - 8));
							padElement.setAttribute("", "2");
						}
						element.setAttribute("color", "");
					} else if(layout == 4) {
						if(index < 8) {
							// The first 8 pads are transport keys; the rest take notes from the
							// drum map plus 36.
							setTransportPad(padElement, index, cols, rows);
						} else if(rows > 1) {
							// The cell works out to row × cols + col, the pad's own index.
							int cell = (row - 1) * cols + cols + col;
							padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(PadLayouts.drumMaps[drumMap][cell] + 36) + "");
							padElement.setAttribute("title", getAppContext().getResources().getStringArray(R.array.notes)[PadLayouts.drumMaps[drumMap][cell] + 36]);
						} else {
							String ch = DebugLog.hex(channel);
							// A single-row grid plays chromatically from note 36 after the
							// transport keys.
							int note = index - 8 + 36;
							padElement.setAttribute("midi", "" + ch + "" + DebugLog.hex(note) + "");
							padElement.setAttribute("title", getAppContext().getResources().getStringArray(R.array.notes)[note]);
						}
						padElement.removeAttribute("");
						padElement.removeAttribute("mode");
						element.removeAttribute("");
						element.setAttribute("color", "");
						if(activityMode == 3) element.setAttribute("", "9");
					} else if(layout == 5) {
						// Pads 0 to 5 send controllers 64 to 69; pads 8 to 15 send 120 to 127,
						// with mode 1 for 122 and 2 for the rest.
						if(index < 6) {
							int cc = index + 64;
							padElement.setAttribute("midi", "" + DebugLog.hex(cc) + "");
							padElement.setAttribute("title", ccLabel(cc));
							padElement.setAttribute("mode", "1");
						} else {
							// Pads 6, 7 and 16 onward stay empty.
							if(index < 8 || index >= 16) continue;
							int cc = index + 112;
							padElement.setAttribute("midi", "" + DebugLog.hex(cc) + "");
							padElement.setAttribute("title", ccLabel(cc));
							padElement.setAttribute("mode", cc == 122 ? "1" : "2");
						}
						padElement.setAttribute("color", "");
					} else if(layout == 6) {
						// Rows of 12 semitones from the top down; notes above 127 are left empty.
						int note = noteOffset + (row * 12 + col);
						if(note <= 127) {
							padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(note) + "");
							padElement.setAttribute("title", noteNames[note]);
						}
					} else if(layout == 7) {
						// Same as layout 6 but the bottom row starts at the offset: with 4 rows
						// and base 36, bottom left is 36 and top left 72.
						int note = noteOffset + ((rows - 1 - row) * 12 + col);
						if(note <= 127) {
							padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(note) + "");
							padElement.setAttribute("title", noteNames[note]);
						}
					} else if(layout == 8) {
						// Rows of 16 notes from the top down.
						int note = noteOffset + (row * 16 + col);
						if(note <= 127) {
							padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(note) + "");
							padElement.setAttribute("title", noteNames[note]);
						}
					} else if(layout == 9) {
						// Rows of 16 notes from the bottom up.
						int note = noteOffset + ((rows - 1 - row) * 16 + col);
						if(note <= 127) {
							padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(note) + "");
							padElement.setAttribute("title", noteNames[note]);
						}
					} else if(layout == 10) {
						// Scale steps advance in reading order, wrapping to the next octave after
						// the last interval.
						scaleStep++;
						if(scaleStep >= intervals.length) {
							octave += 12;
							scaleStep = 0;
						}
						int note = noteOffset + octave + intervals[scaleStep];
						if(note <= 127 && note >= 0) {
							padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(note) + "");
							padElement.setAttribute("title", noteNames[note]);
						}
					} else if(layout == 11) {
						// Reads the grid filled bottom-up above.
						int note = noteGrid[index];
						if(note >= 0 && note <= 127) {
							padElement.setAttribute("midi", "" + DebugLog.hex(channel) + "" + DebugLog.hex(note) + "");
							padElement.setAttribute("title", noteNames[note]);
						}
					}
				}
			}
			if(layout == 1) {
				element.setAttribute("", "1");
				element.setAttribute("color", "");
			}
		} catch(Exception e) {e.printStackTrace();}
	}

	protected void setTransportPad(Element element, int index, int cols, int rows) {
		String defaultColor = "";
		String altColor = "";
		int altCode = 54;
		int code = 51;
		String title = "";
		String color = "";
		int midiCode;
		// Key codes by index: with fewer than 6 columns 0 to 7 give 53, 54, 55, device code, 51,
		// 52, 60, 61; with 6 or more they give 51, 53, 54, 55, device code, 52, 60, 61.
		switch(index) {
			case 0:
				if(cols < 6) code = 53;
				title = cols >= 6 ? "" : "";
				if(cols >= 6) {
					midiCode = code;
					break;
				}
				color = "";
				midiCode = code;
				break;
			case 1:
				if(cols >= 6) altCode = 53;
				title = cols >= 6 ? "" : "";
				color = cols >= 6 ? "" : altColor;
				midiCode = altCode;
				break;
			case 2:
				if(cols < 6) altCode = 55;
				title = cols >= 6 ? "" : "";
				color = cols >= 6 ? "" : defaultColor;
				midiCode = altCode;
				break;
			case 3:
				midiCode = cols >= 6 ? 55 : getDeviceCode();
				title = cols >= 6 ? "" : "";
				color = cols < 6 ? "" : defaultColor;
				break;
			case 4:
				if(cols >= 6) code = getDeviceCode();
				title = cols >= 6 ? "" : "";
				if(cols >= 6) color = "";
				midiCode = code;
				break;
			case 5:
				midiCode = 52;
				title = "";
				break;
			case 6:
				midiCode = 60;
				title = "";
				break;
			case 7:
				midiCode = 61;
				title = "";
				break;
			default:
				// Indexes past 7 get code 0.
				midiCode = 0;
				color = "";
				break;
		}
		// Every transport pad uses prefix 16 before its key code.
		element.setAttribute("midi", "" + DebugLog.hex(16) + "" + DebugLog.hex(midiCode));
		element.setAttribute("title", title);
		element.setAttribute("", "1");
		element.setAttribute("color", "" + color);
	}

	/**
	 * Empty default hooks for toggling, listener events and edit refreshes.
	 */
	protected void toggleOverlay() { }

	public void onChannelsChanged(int mode) { }

	protected void onEditStateChanged(int id, boolean dirty) { }

	public void onToggle(int mode, boolean toggled, int velocity) { }

	public void onTextReceived(CharBuffer text) { }

	public void onValuesReceived(int[] data) { }

	public void onTextSent(int code, int pos, String text) { }

	public void onCommandSent(int code, int data) { }

	public void onModeChanged(int mode, int channel) { }

	public void onChannelChanged(int channel, int ch, int value) { }

	protected PreferenceNode getPadView(int pad) {
		// Returns null for every pad index here.
		return null;
	}

	public void prepareSlot(int slot) { }

	/**
	 * Starts a document picker. The chosen file reaches cb through onActivityResult.
	 */
	public void openDocument(Intent intent, int requestCode, MapImportCallback cb) {
		// The callback is stored before the picker starts so the result handler can reach it.
		setImportCallback(cb);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * A preset was imported into node's XML: the pad view showing node is rebuilt from it.
	 */
	public void onPresetLoaded(PreferenceNode node) {
		for(int i = 0; i < 4; i++) {
			// Views are matched by identity, so only the set showing this exact node is rebuilt.
			if(getPadView(i) == node) onEditStateChanged(i, true);
		}
	}
}
