/*
 * Runs an on-screen MIDI controller with one or two keyboards, a pitch wheel, a modulation wheel,
 * up to three controller faders, launchpad pads, a program-change panel and a parameter stepper
 * that edits one keyboard at a time. loadBackground builds the layout, wires each control to a
 * reusable MIDI message and then calls loadPreferences and updateDisplays. onResume and
 * onConfigurationChanged re-run that setup, and onPause and onConfigurationChanged first save
 * octave, pad and program-change state to preferences. dispatchTouchEvent routes every touch
 * through findViewAt and the per-pointer touchTargets to the widgets, and the keyboards call back
 * into onDragEnd, onDrag and onDragStart, which build note and aftertouch bytes for sendMidi.
 * State shared across the methods is editIndex (the keyboard being edited), paramIndex and
 * paramValue (the parameter shown), midiMessages (whose channel nibble follows defaultChannel) and
 * channel 16, which switches both keyboards to MPE.
 */
package de.rennotro.cs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.device.protocol.DeviceListener;

import de.rennotro.android.widget.ChangeListener;
import de.rennotro.android.widget.NumberDial;
import de.rennotro.android.widget.TouchListener;
import de.rennotro.android.widget.TextDisplay;
import de.rennotro.android.widget.music.DragListener;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.GestureListener;
import de.rennotro.android.widget.music.IsomorphicKeyboard;
import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.MultiSlider;
import de.rennotro.android.widget.music.OctaveSelector;
import de.rennotro.android.widget.music.PitchWheel;
import de.rennotro.android.widget.music.PrgChangeEntry;
import de.rennotro.android.widget.music.PreferenceNode;
import de.rennotro.android.widget.music.ScalePad;
import de.rennotro.android.widget.music.TickListener;
import de.rennotro.android.widget.music.sysex.SysexLibrarian;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.mpe.MPE;
import de.rennotro.mpe.MPEListener;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Fields and methods used here but not declared here, such as prefs, prefsEditor, editIndex,
 * defaultChannel, padMessages, touchTargets and uiHandler, come from the superclass. The
 * interfaces cover keyboard key callbacks, MPE output, value changes from the program-change entry
 * and pad releases.
 */
public class KeyboardActivity extends EditableSubActivity implements DragListener, DeviceListener, MPEListener,
		PrgChangeEntry.ValueListener, GestureListener {
	
	/**
	 * Shows the pad label or the number typed so far while entry mode is active in onDragEnd.
	 */
	private TextView noteDisplay;
	/**
	 * upperChannel holds 0..15, or 16 for MPE mode. mpeBendRange and lowerMpeRange are the
	 * aftertouch mode indexes of the upper and lower keyboard, read by onDragStart and passed to
	 * the MPE generator. pitchRange is an index from 0 to 3 that picks how the pitch wheel value
	 * is scaled. sequencerType picks the command codes sent by the transport buttons.
	 */
	private int entryStep, upperChannel, sequencerType, mpeBendRange, lowerMpeRange, dragStartOffset, pitchRange;
	/**
	 * Lists of view ids that findViewAt hit-tests in order; textViewIds is collected from the
	 * layout in loadBackground.
	 */
	private int[] controlViewIds, textViewIds;
	/**
	 * prgChangeActive turns the lowest octave of the target keyboard into a program-change keypad;
	 * see isPrgChangeKey.
	 */
	private boolean entryMode, prgChangeActive;
	/**
	 * splitRatio is the portrait share of screen height given to the control area, kept at 0.38 or
	 * above by setSplitPosition. dragStartY is where the drag on the handle began.
	 */
	private float splitRatio, dragStartY;
	/**
	 * replaceKeyboard can put new objects in these fields, so code must read them again rather
	 * than keep its own reference.
	 */
	private Keyboard upperKeyboard, lowerKeyboard;
	private OctaveSelector octaveSelector;
	private View dragHandle;
	private Typeface symbolFont;
	private PitchWheel controlWheel;
	private Fader fader3, fader4, fader5;
	/**
	 * One row of option labels per parameter index, built in onCreate; stepValue wraps paramValue
	 * over the length of the current row.
	 */
	private String[][] valueNames;
	private String[] padLabels = new String[] {"", "", "", ""};
	/**
	 * Collects the digits typed in entry mode until confirm key 10 parses them.
	 */
	private StringBuffer noteEntryBuffer = new StringBuffer();
	
	/**
	 * noteOffset is subtracted from the key number in entry mode, so key 31 is command 10 and key
	 * 24 is digit 3. maxEntryValue caps the typed number.
	 */
	private int padIndex = 0, maxEntryValue = 127, noteOffset = 21, targetIndex = -2;
	/**
	 * touchPointerId is the pointer index dragging the split handle, or -1 when there is none.
	 * keyboardCount is 1 or 2. repeatDelay is the auto-repeat interval in ms and shrinks while a
	 * value button is held. layoutMode and panelMode each range from 0 to 2.
	 */
	private int touchPointerId = -1, keyboardCount = 1, repeatDelay = 500, layoutMode = 2, panelMode = 0;
	/**
	 * One note buffer shared by the note-on, note-off and poly-aftertouch paths; the methods that
	 * write it are synchronized so one message is not mixed with another.
	 */
	private byte noteMessage[] = new byte[3];
	
	/**
	 * Row 0 is pitch bend, row 1 is the modulation wheel (controller 1) and rows 2 to 4 are faders
	 * 3 to 5. In each row byte 0 is status plus channel, byte 1 is the controller number and byte
	 * 2 is the last value sent, which the listeners use to drop repeats.
	 */
	private byte[][] midiMessages = new byte[5][3];
	/**
	 * controllerNumbers keeps the three fader controller numbers that were parsed; setMpeMode uses
	 * the third one. lastBend holds the last pitch bend data bytes sent.
	 */
	private byte[] controllerNumbers = new byte[5], pressureMessage = new byte[2], lastBend = new byte[2];
	
	/**
	 * controllerValues holds the controller picked in the dialog until OK copies it into
	 * midiMessages. viewLocation is scratch space for getLocationOnScreen.
	 */
	private int entryLimits[] = new int[] {}, entryValues[] = new int[] {}, viewLocation[] = new int[2],
			controllerValues[] = new int[] {0, 1, 2, 3};

	/**
	 * For each note number, the channel plus one while the note sounds, and 0 when it is off, so
	 * channel 0 stays distinct from off.
	 */
	private byte[] noteOnState = new byte[128];
	private Rect visibleRect = new Rect();
	private int[] screenLocation = new int[2];
	
	/**
	 * Display names indexed by paramIndex; selectParameter wraps over all nine of them.
	 */
	private String[] paramNames = new String[] {
		"Hide Labels", "MIDI Channel", "Aftertouch", "Velocity Mode", "Keyboard Type", "Scale", "Basenote", "Note Layout", "MPE Bendrange"
	};
	
	/**
	 * Preference keys indexed first by editIndex (0 upper, 1 lower) and then by paramIndex.
	 */
	private String[][] prefKeys = new String[][] {{"", "", "", "", "", "", "", "", ""},
												  {"", "", "", "", "", "", "", "", ""}};
	
	private int[] defaultParams = new int[] {};
	private int paramIndex = 1, paramValue = 0;
	/**
	 * Split fraction at which a drag stops being accepted; setSplitPosition sets it from
	 * layoutMode.
	 */
	private float splitThreshold = 0.8f;
	/**
	 * configChanging is true while onCreate or onConfigurationChanged rebuild the layout. It lets
	 * setSplitPosition clamp and refresh panels, and it stops setEditTarget from saving a
	 * program-change position.
	 */
	private boolean configChanging, firstLaunch;
	/**
	 * Compared in onResume with the current orientation-lock preference to decide whether the
	 * layout must be rebuilt.
	 */
	private int lastOrientationLock;
	/**
	 * The first three times are only used as default values when toggled pad states are read back.
	 * settingsPressTime tells a short tap on the settings button from a long press.
	 */
	private long lastTouchTime, lastPressTime, lastReleaseTime, settingsPressTime;
	/**
	 * Passed to the MPE generator built in setMpeMode.
	 */
	private float mpeParamV, mpeParamW, mpeParamX, mpeParamY;
	
	/**
	 * Resets both keyboards to scale 0 with offset 0 and stores that; setMidiChannel calls it when
	 * either keyboard enters MPE mode.
	 */
	private void resetKeyboardScales() {
		upperKeyboard.setScale(getScaleSteps(0), 0);
		lowerKeyboard.setScale(getScaleSteps(0), 0);
		saveIntPref("kb_scale_0", 0);
		saveIntPref("kb_scale_1", 0);
	}
	
	/**
	 * Loads the program-change pad and, in landscape, the right launchpad and the multi-slider
	 * from the MIDI map XML, and stores the message tables in padMessages. Portrait passes the
	 * sizes 8 and 3 for pad 1, landscape passes 4 and 6. An exception stops the rest of the setup,
	 * and the catch only prints it.
	 */
	private void setupPrgChangePanel() {
		try {
			PrgChangeEntry entry = (PrgChangeEntry)findViewById(R.id.kb_prgchanger);
			padMessages[1] = entry.readPadData(getLaunchpadXml(1, portrait ? 8 : 4, portrait ? 3 : 6, -1), this);
			if (!portrait) {
				LaunchPad pad = (LaunchPad)getPadView(2);
				applyColorCodes(new LaunchPad[] {pad, (LaunchPad)getPadView(1)});
				padMessages[2] = pad.loadPads(2, getLaunchpadXml(2, 4, 6, -1), this);
				MultiSlider slider = (MultiSlider)getPadView(3);
				slider.setXMLNode(loadColorCodes());
				padMessages[3] = slider.loadControls(3, this);
				slider.setSkin(ObjectTunnel.getSkin());
			} else {
				applyColorCodes(new LaunchPad[] {(LaunchPad)getPadView(1)});
			}
			// 0xffffff is the fallback when no last program-change position was stored for this
			// edit target.
			entry.setLast(prefs.getInt("pc_last_" + editIndex, 0xffffff));
			entry.setSysexRow(prefs.getInt("", -1));
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Applies the stored settings to the views made in loadBackground. It must run after
	 * upperKeyboard, lowerKeyboard and octaveSelector are assigned, and before updateDisplays,
	 * which reads the controller numbers written here.
	 */
	private void loadPreferences() {
		try {
			if (prefs == null)
				prefs = PreferenceManager.getDefaultSharedPreferences(ObjectTunnel.getInstance());

			sequencerType = Integer.valueOf(prefs.getString("sequencer", "0"));
		 
			upperChannel = prefs.getInt("kb_midi_channel_0", 0); 
			// A keyboard type other than 0 cannot use MPE, so a stored channel 16 falls back to
			// channel 0.
			if (upperKeyboard.getType() > 0 && upperChannel == 16) upperChannel = 0;
			// Capped at 15 because the channel is ORed into a status nibble: 16 | 0xb0 would give
			// 0xc0, a program-change status, instead of a control change.
			defaultChannel = Math.min(15, upperChannel); 
			
			upperKeyboard.setMIDIChannel(upperChannel);
			upperKeyboard.setVelocityMode(prefs.getInt("", 1), prefs.getInt("", 100));
			midiMessages[1][2] = (byte)prefs.getInt("kb_mod_wheel", 0);

			// Byte.valueOf throws NumberFormatException for text that is not a number and for
			// values above 127. Either case makes that fader use controller 127.
			try {midiMessages[2][1] = controllerNumbers[0] = Byte.valueOf(prefs.getString("", "7"));} catch (NumberFormatException e) {midiMessages[2][1] = controllerNumbers[0] = 127;}
			try {midiMessages[3][1] = controllerNumbers[1] = Byte.valueOf(prefs.getString("", "2"));} catch (NumberFormatException e) {midiMessages[3][1] = controllerNumbers[1] = 127;}
			try {midiMessages[4][1] = controllerNumbers[2] = Byte.valueOf(prefs.getString("", "74"));} catch (NumberFormatException e) {midiMessages[4][1] = controllerNumbers[2] = 127;}
			
			// With defaultChannel 2, row 0 becomes 0xe2 (pitch bend) and rows 1 to 4 become 0xb2
			// (control change).
			for (int n = 0; n < midiMessages.length; n++) {
				midiMessages[n][0] = (byte)(n == 0 ? defaultChannel | 0xe0 : defaultChannel | 0xb0);
			} 
			// modulation wheel CC
			midiMessages[1][1] = 1;
			
			pitchRange = Integer.parseInt(prefs.getString("kb_pitch_range", "0"));
			((PitchWheel)findViewById(R.id.kb_ctrl1)).setSnapBack(Integer.valueOf(prefs.getString("kb_snap_0", "3")));
			
			layoutMode = Integer.parseInt(prefs.getString("kb_cc_resize", "2"));
			
			try {
				mpeBendRange = prefs.getInt("", 0);
			} catch (Exception e) {prefsEditor.remove("");}
			
			// The stored layout value sets both keyboard count and octaves. Value 2 gives one
			// keyboard with 2 octaves in portrait or 3 in landscape. Value 3 gives two keyboards
			// with 1 octave each in both orientations. Value 5 gives two keyboards with 2 octaves
			// in portrait or 3 in landscape.
			try {
				int value = Integer.parseInt(prefs.getString("", "1"));
				keyboardCount = value >= 3 ? 2 : 1;
				int octaves;
				// value % 3 can be 0 in portrait, so Math.max raises it to at least one octave;
				// landscape adds one instead.
				if (portrait)
					octaves = Math.max(1, value % 3);
				else octaves = value % 3 + 1;
				octaveSelector.addKeyboard(null, -1, -1);
				// The upper bound of the key range shrinks as octaves grow: the full version with
				// 2 octaves passes 9, and the free version in portrait with 2 octaves passes 4.
				octaveSelector.setKeyRange(3, octaves, ObjectTunnel.isFree ? 2 : 0, 
					ObjectTunnel.isFree ? (portrait ? 6 : 7) - octaves : 11 - octaves);
				octaveSelector.setNumOctaves(octaves);
				upperKeyboard.setNumOctaves(octaves);
				octaveSelector.addKeyboard(upperKeyboard, prefs.getInt("kb_basenote_0", 21), 0);
				upperKeyboard.addListener(octaveSelector);
	
				// The lower keyboard is only shown with two keyboards. Otherwise it stays GONE,
				// which findViewAt and setEditTarget rely on.
				lowerKeyboard.setVisibility(keyboardCount > 1 ? View.VISIBLE : View.GONE);
				
				// With two keyboards the lower one is set up and registered with the octave
				// selector, and the stored edit target is restored. With one keyboard the target
				// is forced to the upper keyboard.
				if (keyboardCount > 1) {
					int lowerChannel = prefs.getInt("kb_midi_channel_1", 0); 
					if (lowerKeyboard.getType() > 0 && lowerChannel == 16) lowerChannel = 0;
					
					lowerKeyboard.setNumOctaves(octaves);
					lowerKeyboard.setMIDIChannel(lowerChannel);
					lowerKeyboard.setWipeDir(Integer.valueOf(prefs.getString("kb_wipe_dir", "2")));
					lowerKeyboard.setVelocityMode(prefs.getInt("", 1), prefs.getInt("", 100));
					targetIndex = 0;
					octaveSelector.addKeyboard(lowerKeyboard, prefs.getInt("kb_basenote_1", ObjectTunnel.isFree ? 14 : 7), targetIndex);
					lowerKeyboard.addListener(octaveSelector);

		 			lowerMpeRange = prefs.getInt("", 0);

					setEditTarget(prefs.getInt("", 0));
				} else {
					setEditTarget(0);
				}
				
				// The extra octave controls and the target arrows only make sense with two
				// keyboards. The landscape settings button is shown only with one keyboard.
				if (!portrait) {
					findViewById(R.id.oct_extra_l).setVisibility(keyboardCount > 1 ? View.VISIBLE : View.GONE);
					findViewById(R.id.oct_extra_r).setVisibility(keyboardCount > 1 ? View.VISIBLE : View.GONE);
					findViewById(R.id.kb_sr_settings).setVisibility(keyboardCount == 1 ? View.VISIBLE : View.INVISIBLE);
				} else {
					findViewById(R.id.kb_dr_target_up).setVisibility(keyboardCount > 1 ? View.VISIBLE : View.INVISIBLE);
					findViewById(R.id.kb_dr_target_down).setVisibility(keyboardCount > 1 ? View.VISIBLE : View.INVISIBLE);
				}
				
				octaveSelector.refresh();			
			} catch (Exception e) {e.printStackTrace();}

			// The top pad strip uses the sizes 8 and 2 in portrait and 16 and 1 in landscape.
			try {
				padMessages[0] = ((LaunchPad)getPadView(0)).loadPads(0, 
					getLaunchpadXml(0, portrait ? 8 : 16, !portrait ? 1 : 2, -1), this);
			} catch (Exception ne) {ne.printStackTrace();}
				
			// Once the multitouch feature bit is set in the free version, resumeTime 0 makes the
			// elapsed-time test in dispatchTouchEvent exceed 1200000 ms at once, so extra fingers
			// stay blocked.
			if (freeVersion && (ObjectTunnel.disabledFeatures & 1) != 0) {
				demoBlocked = (ObjectTunnel.disabledFeatures & 1) != 0;
				resumeTime = 0L;
			}
			
			upperKeyboard.setWipeDir(Integer.valueOf(prefs.getString("kb_wipe_dir", "2")));
			// Channel 16 is the MPE selection, so this builds or drops the MPE generator to match
			// the stored channel.
			setMpeMode(upperChannel == 16);
			upperKeyboard.setKeyboardEnabled(prefs.getBoolean("", true) ? 1 : 0);
			
			if (keyboardCount > 1) lowerKeyboard.setKeyboardEnabled(prefs.getBoolean("", true) ? 1 : 0);
			
			// A stored value of 3 or more attaches a meter to the keyboard, as setKeyboardVelocity
			// does for velocity modes of 3 or more.
			if (prefs.getInt("", 1) >= 3) addMeter(prefs.getInt("", 1), (TickListener)upperKeyboard);
			if (keyboardCount > 1 && prefs.getInt("", 1) >= 3) addMeter(prefs.getInt("", 1), (TickListener)lowerKeyboard);
			
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Writes saved toggle masks and pad states back into pads 0, 1 and, in landscape, 2, with
	 * outputBlocked raised while they are written. A missing or unparsable state string only skips
	 * that pad's state.
	 */
	private void restorePadStates() {
		try {
			outputBlocked = true;
			if (getPadView(0) != null) {				
				((LaunchPad)getPadView(0)).setToggled(prefs.getLong("kb_toggled_t", lastTouchTime));
				try {((LaunchPad)getPadView(0)).setPadState(
						DebugLog.parseBytes(prefs.getString("kb_padstate_t", null)));} 
				catch (Exception e) {}
			}
			
			if (getPadView(1) != null) {
				((LaunchPad)getPadView(1)).setToggled(prefs.getLong("kb_toggled_l", lastPressTime));
				try {((LaunchPad)getPadView(1)).setPadState(
						DebugLog.parseBytes(prefs.getString("kb_padstate_l", null)));} catch (Exception e) {}
			} 

			if (!portrait && getPadView(2) != null) {
				((LaunchPad)getPadView(2)).setToggled(prefs.getLong("kb_toggled_r", lastReleaseTime));
				try {((LaunchPad)getPadView(2)).setPadState(
						DebugLog.parseBytes(prefs.getString("kb_padstate_r", null)));} catch (Exception e) {}
			} 
			
			outputBlocked = false;
			// If pad 1 had toggles stored, message 16387 applies them again after 500 ms through
			// onUiMessage.
			if (prefs.getLong("kb_toggled_l", lastPressTime) > 0L)
				uiHandler.sendMessageDelayed(Message.obtain(uiHandler, 16387), 500L);
		} catch (Exception n) {n.printStackTrace();}
	}
	
	/**
	 * Refreshes the controller labels, fader and wheel positions from the shared values in
	 * ObjectTunnel, the keyboard scales, and the stored portrait split.
	 */
	private void updateDisplays() {
		try {
			if (!portrait && screenWidth > 1000) {
				String[] names = appContext.getResources().getStringArray(R.array.controllerNames);
				// The name array is indexed by controller number. Text in parentheses replaces the
				// full name, so a name like "Breath (BC)" is shown as "BC".
				String name = names[midiMessages[2][1]];
		        if (name.indexOf("(") != -1) name = name.substring(name.indexOf("(") + 1, name.lastIndexOf(")"));
				((TextView)findViewById(R.id.cname3)).setText(name.toUpperCase());
				name = names[midiMessages[3][1]];
		        if (name.indexOf("(") != -1) name = name.substring(name.indexOf("(") + 1, name.lastIndexOf(")"));
				((TextView)findViewById(R.id.cname4)).setText(name.toUpperCase());	
			} else {
				((TextView)findViewById(R.id.cname3)).setText(String.valueOf(midiMessages[2][1]));
				((TextView)findViewById(R.id.cname4)).setText(String.valueOf(midiMessages[3][1]));
			}
			
			((TextView)findViewById(R.id.val3)).setText(String.valueOf(ObjectTunnel.ccValues[upperChannel][0]));
			((TextView)findViewById(R.id.val4)).setText(String.valueOf(ObjectTunnel.ccValues[upperChannel][1]));
			((Fader)findViewById(R.id.kb_ctrl3)).setValue(ObjectTunnel.ccValues[upperChannel][0]);
			((Fader)findViewById(R.id.kb_ctrl4)).setValue(ObjectTunnel.ccValues[upperChannel][1]);
			((PitchWheel)findViewById(R.id.kb_ctrl2)).setValue(ObjectTunnel.modWheelValue);			
			((TextView)findViewById(R.id.val2)).setText(String.valueOf(ObjectTunnel.modWheelValue));
			
			if (portrait) {
				try {
					((TextView)findViewById(R.id.cname5)).setText(String.valueOf(midiMessages[4][1]));
					((TextView)findViewById(R.id.val5)).setText(String.valueOf(ObjectTunnel.ccValues[upperChannel][2]));
					((Fader)findViewById(R.id.kb_ctrl5)).setValue(ObjectTunnel.ccValues[upperChannel][2]);
				} catch (Exception nf) {}
			}
			upperKeyboard.setScale(getScaleSteps(prefs.getInt("kb_scale_0", 0)), prefs.getInt("", 0));
			lowerKeyboard.setScale(getScaleSteps(prefs.getInt("kb_scale_1", 0)), prefs.getInt("", 0));
			
			// 0.38 is the default split and needs no layout change. Smaller stored values are
			// raised to 0.381 because setSplitPosition ignores anything below 0.38.
			if (portrait && prefs.contains("kb_ysplit")) {
				splitRatio = Float.parseFloat(prefs.getString("kb_ysplit", "0.38"));
				if (splitRatio != 0.38f) {
					if (splitRatio < 0.38f) splitRatio = 0.381f;
					setSplitPosition(splitRatio, true);
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Opens a single-choice list for the current parameter on the current edit target. OK applies
	 * the checked row through the same per-parameter actions that stepValue uses.
	 */
	private void showParameterDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (keyboardCount == 1) builder.setTitle(paramNames[paramIndex]);
			else builder.setTitle((editIndex == 0 ? "" : "") + " " + paramNames[paramIndex]);
			
			int value;
			String[] vals = valueNames[paramIndex];
			// The stored value may have been written as an int, a string or a boolean. getInt
			// throws ClassCastException on another type, so each type is tried in turn; the
			// base-note parameter (6) falls back to "36" when read as a string.
			try {value = prefs.getInt(prefKeys[editIndex][paramIndex], 0);}
			catch (Exception e) {
				try {value = Integer.valueOf(prefs.getString(prefKeys[editIndex][paramIndex], paramIndex == 6 ? "36" : "0"));}
				catch (Exception e1) {
					value = prefs.getBoolean(prefKeys[editIndex][paramIndex], false) ? 1 : 0;
				}
			}

			builder.setSingleChoiceItems(vals, value, null);
			builder.setPositiveButton("", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
				   	try {
				   		int val = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				   		// Parameter 2 is the aftertouch mode. The upper keyboard also pushes it
				   		// into its MPE generator, and the exception raised when no generator
				   		// exists is ignored.
				   		if (paramIndex == 2) {
				   			saveIntPref(prefKeys[editIndex][paramIndex], val);
					   		if (editIndex == 0) {
						   		mpeBendRange = val;
						   		try {
									((MPE)upperKeyboard.getMPEGenerator()).setAftertouchMode(mpeBendRange);
						   		} catch (Exception nni) {}
					   		} else lowerMpeRange = val;
				   		} else if (paramIndex == 3) {
						   	saveIntPref("" + editIndex, val);
					   		setKeyboardVelocity(editIndex, val);
				   		} else if (paramIndex == 4) {
				   			saveIntPref("kb_type_" + editIndex, val);
				   			replaceKeyboard(editIndex, val, editIndex == 0 ? upperKeyboard : lowerKeyboard);
				   		} else if (paramIndex == 5) {
				   			// Changing the scale keeps the stored base note, and changing the base
				   			// note keeps the stored scale, so each dialog changes only its own
				   			// half of applyScale's arguments.
				   			applyScale(getScaleSteps(val), val, prefs.getInt(prefKeys[editIndex][6], 0));
				   		} else if (paramIndex == 6) {
				   			int currentScale = prefs.getInt(prefKeys[editIndex][5], 0);
				   			applyScale(getScaleSteps(currentScale), currentScale, val);
				   		} else if (paramIndex == 8) {
				   			setMpeBendRange(val);
				   		}
			   			updateParameterDisplay(val);
			   			paramValue = val;
					} catch (Exception npi) {npi.printStackTrace();}
			    }
			});
			builder.setNegativeButton("Cancel", null);
			// Only the scale dialog has a Clear button; it restores scale 0 with offset 0.
			if (paramIndex == 5) {
		   	 	builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int id) {
					  	try {
					  		applyScale(getScaleSteps(0), 0, 0);					  		
					  	} catch (Exception e) {}
				    }
				});
			}
			
			builder.show();
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Saves the program-change position for the current edit target. In landscape it also saves
	 * the panel layout as a bit mask, with bit 0 set when the panel is shown and bit 1 set when
	 * the pad container is hidden, and the slider values.
	 */
	private void savePrgChangeState() {
		try {
			PrgChangeEntry entry = (PrgChangeEntry)findViewById(R.id.kb_prgchanger);
			saveIntPref("pc_last_" + editIndex, entry.getCurrent());
			saveIntPref("", entry.getSysexRow());
			if (!portrait) {
				int state = findViewById(R.id.kb_prgchangecontainer).getVisibility() != View.GONE ? 1 : 0;
				saveIntPref("", findViewById(R.id.kb_lpcontainer).getVisibility() == View.GONE ? state | 2 : state);
				((MultiSlider)getPadView(3)).saveValues();
			}
		} catch (Exception ex) {ex.printStackTrace();}
	}	
	
	private void savePadStates() {
		// With no panel open the pads were not shown, so the stored states are kept as they are.
		if (getPanelState() == 0) return;
		try {
			prefsEditor.putLong("kb_toggled_t", ((LaunchPad)getPadView(0)).getToggled());
			prefsEditor.putString("kb_padstate_t", ((LaunchPad)getPadView(0)).getPadState());
			prefsEditor.putLong("kb_toggled_l", ((LaunchPad)getPadView(1)).getToggled());
			prefsEditor.putString("kb_padstate_l", ((LaunchPad)getPadView(1)).getPadState());
			if (!portrait) {
				prefsEditor.putLong("kb_toggled_r", ((LaunchPad)getPadView(2)).getToggled());
				prefsEditor.putString("kb_padstate_r", ((LaunchPad)getPadView(2)).getPadState());
			}
			prefsEditor.commit();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Only targets 0 and 1 are handled. A velocity mode of 3 or more also adds a meter that feeds
	 * the keyboard.
	 */
	private void setKeyboardVelocity(int which, int velocity) {
		if (which == 0) {
			upperKeyboard.setVelocityMode(velocity, prefs.getInt("", 100));
			if (velocity >= 3)
				addMeter(velocity, (TickListener)upperKeyboard);
		} else if (which == 1) {
			lowerKeyboard.setVelocityMode(velocity, prefs.getInt("", 100));
			if (velocity >= 3)
				addMeter(velocity, (TickListener)lowerKeyboard);
		}
	}
	
	/**
	 * Sets one keyboard's channel and keeps the pair consistent: channel 16 puts both keyboards
	 * into MPE, and leaving MPE on one keyboard moves the other off 16 as well. For example, with
	 * both on 16, choosing channel 3 for the upper keyboard also sets the lower one to 3, turns
	 * MPE off and makes 3 the default channel.
	 */
	private void setMidiChannel(int whichKeyboard, int channel) {
		if (whichKeyboard == 0) {
			upperKeyboard.setMIDIChannel(channel);
			saveIntPref("kb_midi_channel_0", channel);
			if (channel < 16) {
				if (prefs.getInt("kb_midi_channel_1", 0) == 16) {
					saveIntPref("kb_midi_channel_1", channel);
					lowerKeyboard.setMIDIChannel(channel);
				}
				setMpeMode(false);
				defaultChannel = channel;
			} else {
				// channel 16 selects MPE for both keyboards
				lowerKeyboard.setMIDIChannel(16);
				saveIntPref("kb_midi_channel_1", 16);
				resetKeyboardScales();
				setMpeMode(true);
			}
		} else if (whichKeyboard == 1) {
			lowerKeyboard.setMIDIChannel(channel);
			saveIntPref("kb_midi_channel_1", channel);
			if (channel < 16) {
				if (prefs.getInt("kb_midi_channel_0", 0) == 16) {
					saveIntPref("kb_midi_channel_0", channel);
					upperKeyboard.setMIDIChannel(channel);
				}
				setMpeMode(false);
				defaultChannel = channel;
			} else {
				upperKeyboard.setMIDIChannel(16);
				saveIntPref("kb_midi_channel_0", 16);				
				resetKeyboardScales();
				setMpeMode(true);
			}
		}
		// Keeps the stepper display in step when the channel changes through a dialog.
		if (paramIndex == 1) {
			paramValue = channel;
			updateParameterDisplay(channel);
		}
	}	
	
	/**
	 * Moves paramValue one step with wrap-around over the current option row, applies it and shows
	 * it. With the 17 channel labels, stepping up from 16 gives 0 and stepping down from 0 gives
	 * 16.
	 */
	private void stepValue(int dir) {
		if (dir < 0 && paramValue == 0) paramValue = valueNames[paramIndex].length - 1;
		else if (dir > 0 && paramValue == valueNames[paramIndex].length - 1) paramValue = 0;
		else paramValue += dir > 0 ? 1 : -1;
		switch (paramIndex) {
		case 0: {
			// The toggle's returned state is what gets stored, so the stored flag follows the
			// upper keyboard.
			boolean hideLabels = upperKeyboard.setKeyboardEnabled(-1);
			if (lowerKeyboard != null) lowerKeyboard.setKeyboardEnabled(-1);
			prefsEditor.putBoolean("", hideLabels);
  		 	prefsEditor.commit();
			break;
		}
		case 1: 
			// If either keyboard is not type 0, MPE (16) is skipped: stepping down from 0 wraps to
			// 16 and becomes 15, and stepping up from 15 reaches 16 and becomes 0.
			boolean noMPE = prefs.getInt("kb_type_" + editIndex, 0) != 0 || 
					(keyboardCount != 1 && prefs.getInt("kb_type_" + (editIndex == 0 ? 1 : 0), 0) != 0);
			if (noMPE && paramValue == 16) paramValue = dir < 0 ? 15 : 0;
			setMidiChannel(editIndex, paramValue);
			// Returns here because setMidiChannel already refreshes the display for parameter 1.
			return;
		case 2:
			if (editIndex == 0) {
				saveIntPref("", mpeBendRange = paramValue);
				try {
					((MPE)upperKeyboard.getMPEGenerator()).setAftertouchMode(mpeBendRange);
				} catch (Exception nni) {}
			} else saveIntPref("", lowerMpeRange = paramValue);
			break;
		case 3: 
			saveIntPref("" + editIndex, paramValue);
			setKeyboardVelocity(editIndex, paramValue);
			break;
		case 4:
			saveIntPref("kb_type_" + editIndex, paramValue);
			replaceKeyboard(editIndex, paramValue, editIndex == 0 ? upperKeyboard : lowerKeyboard);
			break;
		case 5:
			applyScale(getScaleSteps(paramValue), paramValue, prefs.getInt(prefKeys[editIndex][6], 0));
			break;
		case 6:
			applyScale(getScaleSteps(prefs.getInt(prefKeys[editIndex][5], 0)), prefs.getInt(prefKeys[editIndex][5], 0), paramValue);
			break;
		case 7:
			((IsomorphicKeyboard)(editIndex == 0 ? upperKeyboard : lowerKeyboard)).setNoteLayout(paramValue);
			saveIntPref("kb_hexnl_" + editIndex, paramValue);
			break;
		case 8:
			setMpeBendRange(paramValue);
			break;
		default:
			break;
		}
		updateParameterDisplay(paramValue);
	}
	
	/**
	 * Switches the keyboard that parameter edits and program-change mode apply to. A negative
	 * argument toggles between the two, and the lower keyboard is chosen only while it is visible.
	 */
	private void setEditTarget(int whichTarget) {
		try {
			// Saves the outgoing target's program-change position first, except during a rebuild,
			// when the old views may not match the stored state.
			if (!configChanging) saveIntPref("pc_last_" + editIndex, 
					((PrgChangeEntry)findViewById(R.id.kb_prgchanger)).getCurrent());
		} catch (Exception ex) {}
		
		// Program-change mode follows the target, so the old keyboard leaves it here and the new
		// one enters it below.
		if (prgChangeActive) (editIndex == 0 ? upperKeyboard : lowerKeyboard).setPrgChangeMode(false);
		editIndex = (whichTarget < 0 ? (editIndex == 0 ? 1 : 0) : whichTarget);
		if (editIndex == 1 && (lowerKeyboard == null || lowerKeyboard.getVisibility() != View.VISIBLE)) 
			editIndex = 0;
			
		// The active arrow is drawn brighter and the other dimmer, and MIDI from the wheels and
		// faders moves to the new keyboard's channel.
		if (editIndex == 1) {
			defaultChannel = lowerKeyboard.getMIDIChannel();
			((TextView)findViewById(R.id.kb_dr_target_down)).setTextColor(0xff888888);
			((TextView)findViewById(R.id.kb_dr_target_up)).setTextColor(0xff444444);
			octaveSelector.setTarget(1);
			if (prgChangeActive) {
				lowerKeyboard.setPrgChangeMode(true);
				if (prefs.contains("")) lowerKeyboard.setPrgChangeNumber(prefs.getInt("", 0));
			}
		} else {
			defaultChannel = upperKeyboard.getMIDIChannel();
			((TextView)findViewById(R.id.kb_dr_target_up)).setTextColor(0xff888888);
			((TextView)findViewById(R.id.kb_dr_target_down)).setTextColor(0xff444444);
			octaveSelector.setTarget(0);
			if (prgChangeActive) {
				upperKeyboard.setPrgChangeMode(true);
				if (prefs.contains("")) upperKeyboard.setPrgChangeNumber(prefs.getInt("", 0));
			}
		}
		saveIntPref("", editIndex);
		// Selecting parameter 0 steps re-reads the current parameter's value for the new target
		// without moving the selection.
		selectParameter(0);
		try {
			((PrgChangeEntry)findViewById(R.id.kb_prgchanger)).setLast(prefs.getInt("pc_last_" + editIndex, 0xffffff));
		} catch (Exception ex) {}
	}

	/**
	 * Sends the range through the MPE generator that both keyboards share. The third message is
	 * control change 6 (data entry) on the second MIDI channel, with the value taken from
	 * MPE.bendRanges. Without a generator the call throws and the range is not saved.
	 */
	private void setMpeBendRange(int range) {
		try {
			upperKeyboard.getMPEGenerator().sendMessage(new byte[] {});			
			upperKeyboard.getMPEGenerator().sendMessage(new byte[] {});			
			upperKeyboard.getMPEGenerator().sendMessage(new byte[] {(byte)0xB1, 6, (byte)MPE.bendRanges[range]});
			saveIntPref("", range);
		} catch (Exception nni) {}
	}
	
	private void showMidiChannelDialog(final int whichKeyboard) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			if (keyboardCount == 1) builder.setTitle("MIDI Channel");
			else builder.setTitle((editIndex == 0 ? "" : "") + " MIDI Channel");
			
			// The MPE entry is offered only when every keyboard in use is type 0, matching the
			// rule in stepValue.
			boolean mpe = prefs.getInt("kb_type_" + editIndex, 0) == 0 && (keyboardCount == 1 || prefs.getInt("kb_type_" + (editIndex == 0 ? 1 : 0), 0) == 0);
			builder.setSingleChoiceItems(getResources().getStringArray(mpe ? R.array.MIDIChannels_mpe : R.array.MIDIChannels), prefs.getInt("kb_midi_channel_" + whichKeyboard, 0), null);
			
			builder.setPositiveButton("", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
				   try {
						ListView listView = ((AlertDialog)dialog).getListView();
					    setMidiChannel(whichKeyboard, listView.getCheckedItemPosition());
					    // The dialog leaves immersive mode, so both buttons switch it back on.
					    applyImmersiveMode();
				   } catch (Exception n) {n.printStackTrace();}
			    }
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	applyImmersiveMode();
			    }
			});

			builder.show();
		} catch (Exception e) {} 
	}
	
	/**
	 * Chooses a pitch-bend range when which is negative, or the controller for fader 3, 4 or 5
	 * when which is 0, 1 or 2 (message rows 2 to 4). Tapping a row already stores the preference;
	 * for faders, OK copies the chosen number into the live message and relabels it.
	 */
	private void showControllerDialog(final int which) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(which < 0 ? "Pitch Range " : "MIDI Controller " + (which + 1));
			// OK without a tap keeps the fader's controller.
			if (which >= 0) controllerValues[which] = midiMessages[which + 2][1];
			
			builder.setSingleChoiceItems(getResources().getStringArray(
					which < 0 ? R.array.pitchRange : R.array.controllerNames), 
					which < 0 ? pitchRange : (int)midiMessages[which + 2][1], new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
			    	if (which < 0) {
			    		// The pitch range is applied as soon as a row is tapped, and OK returns
			    		// early for it.
			    		pitchRange = id;
			    		saveStringPref("kb_pitch_range", String.valueOf(id));		    		
			    	} else {
				    	controllerValues[which] = id;
				    	saveStringPref("" + (which + 1), String.valueOf(id));
			    	}
			    }
			});
			builder.setPositiveButton("", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int id) {
				   	if (which < 0) return;
				   	midiMessages[which + 2][1] = (byte)controllerValues[which];
				   	try {
				   		// Wide landscape screens show the short controller name; other screens
				   		// show the number, as in updateDisplays.
				   		if (!portrait && screenWidth >= 1024) {
							String name = appContext.getResources().getStringArray(R.array.controllerNames)[midiMessages[which + 2][1]];
					        if (name.indexOf("(") != -1) name = name.substring(name.indexOf("(") + 1, name.lastIndexOf(")"));
					        ((TextView)findViewById(which == 0 ? R.id.cname3 : 
					        	(which == 1 ? R.id.cname4 : R.id.cname5))).setText(name.toUpperCase());
				   		} else ((TextView)findViewById(which == 0 ? R.id.cname3 : 
				        	(which == 1 ? R.id.cname4 : R.id.cname5))).setText(String.valueOf(midiMessages[which + 2][1]));
				    	applyImmersiveMode();
				   	} catch (Exception ge) {}
			    }
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	applyImmersiveMode();
			    }
			});
			
			builder.show();
		} catch (Exception e) {}
	}

	/**
	 * Opens or closes the landscape program-change panel and returns 1 if it opened, 0 if it
	 * closed and -1 if nothing changed. how 1 only opens, how 0 only closes, and how -1 toggles,
	 * because it opens when the dark layer is visible and otherwise passes the how <= 0 test and
	 * closes.
	 */
	private int toggleControlPanel(int how) {
	    if (portrait) return -1;
	    
		try {
		    View darkLayer = findViewById(R.id.dark);
		    
			if (Math.abs(how) == 1 && darkLayer.getVisibility() == View.VISIBLE) {
				darkLayer.setVisibility(View.GONE);
				setupPrgChangePanel();
				findViewById(R.id.kb_prgchangecontainer).setVisibility(View.VISIBLE);
				// Bit 1 of the stored layout means the sliders were expanded, so the entry and the
				// pad container are hidden and the sliders can be reverted by a swipe.
				boolean slidersExpanded = (prefs.getInt("", 1) & 2) != 0;
				findViewById(R.id.kb_prgchanger).setVisibility(slidersExpanded ? View.GONE : View.VISIBLE);
				findViewById(R.id.kb_lpcontainer).setVisibility(!slidersExpanded ? View.VISIBLE : View.GONE);
				// The expand button only appears when there are more than nine sliders to show.
				findViewById(R.id.kb_expand).setVisibility(getPadView(3).getCount() <= 9 ? View.INVISIBLE : View.VISIBLE);
				((MultiSlider)getPadView(3)).setRevertable(slidersExpanded);
				((TextView)findViewById(R.id.kb_openclose)).setText("");
				return 1;
			}
			if (how <= 0 && darkLayer.getVisibility() == View.GONE) {
				// State is saved before the views are hidden so it matches what the user last saw.
				savePrgChangeState();
				darkLayer.setVisibility(View.VISIBLE);
				findViewById(R.id.kb_prgchangecontainer).setVisibility(View.GONE);
				((TextView)findViewById(R.id.kb_openclose)).setText("");
				return 0;
			}
		} catch (Exception n) {}
		return -1;
	}
	
	/**
	 * Writes the parameter name and the value label. A value outside the option row throws, and
	 * the catch only prints it, leaving the old value text.
	 */
	private void updateParameterDisplay(int value) {
		if (keyboardCount > 1) {
			if (paramIndex == 1 && portrait) {
				((TextView)findViewById(R.id.kb_parameter_display)).setText(editIndex == 0 ? "\u25b2MIDI Channel" : "\u25bcMIDI Channel");
			} else if (paramIndex != 0) ((TextView)findViewById(R.id.kb_parameter_display)).setText(
					(editIndex == 0 ? "" : "") + paramNames[paramIndex] + ":");
			else ((TextView)findViewById(R.id.kb_parameter_display)).setText("" 
					+ (Build.VERSION.SDK_INT >= 21 ? "" : "") + "  " + paramNames[paramIndex] + ":"); 
		}
		else ((TextView)findViewById(R.id.kb_parameter_display)).setText(paramNames[paramIndex] + ":");
		
		try {
			((TextView)findViewById(R.id.kb_value_display)).setText(valueNames[paramIndex][value]);
		} catch (Exception n) {
			System.out.println(n.getMessage());
			System.out.println(paramIndex + " " + value);
		}
	}
	
	/**
	 * Moves the selection by one with wrap-around (how 0 stays put) and skips parameters that do
	 * not apply. For keyboard layout type 2, scale jumps to note layout and base note or bend
	 * range go to 0. Otherwise note layout is skipped, bend range is skipped unless in MPE, and
	 * type, scale and base note are skipped in MPE. For example, moving up from 6 without MPE
	 * skips 7 and 8 and ends at 0.
	 */
	private void selectParameter(int how) {
		if (how < 0 && paramIndex == 0) paramIndex = paramNames.length - 1;
		else if (how > 0 && paramIndex == paramNames.length - 1) paramIndex = 0;
		else if (how != 0) paramIndex += how > 0 ? 1 : -1;
		
		boolean mpe = getIntPref("kb_midi_channel_0", 0) == 16;
		
		if (prefs.getInt(prefKeys[editIndex][4], 0) == 2) {
			if (paramIndex == 5) paramIndex = 7;
			else if (paramIndex == 8) paramIndex = 0;
			else if (paramIndex == 6) paramIndex = 0;				
		} else if (paramIndex == 7 || (paramIndex == 8 && !mpe) 
				|| (mpe && (paramIndex == 4 || paramIndex == 5 || paramIndex == 6))) {
			// parameter does not apply to this keyboard setup, skip it
			if (how != 0) {selectParameter(how); return;}				
			paramIndex = 1;
		}
		saveIntPref("kb_paramIdx", paramIndex);
		paramValue = 0;
		// Same int, string, boolean fallback chain as in showParameterDialog, since preferences of
		// several types share this table.
		try {paramValue = prefs.getInt(prefKeys[editIndex][paramIndex], defaultParams[paramIndex]);} 
		catch (Exception e) {
			try {paramValue = Integer.valueOf(prefs.getString(prefKeys[editIndex][paramIndex], String.valueOf(defaultParams[paramIndex])));} 
			catch (Exception ex) {
				paramValue = prefs.getBoolean(prefKeys[editIndex][paramIndex], defaultParams[paramIndex] > 0) ? 1 : 0;
			}
		}
		
		updateParameterDisplay(paramValue);
		
		if (paramIndex == 4 && paramValue > 0) showHint("", false);		
	}
	
	/**
	 * Returns the keyboard/sliders node of the chosen MIDI map and reads an optional attribute
	 * into channelOverrides[3], or -1 when it is absent. If there is no such node, it creates a
	 * default of 18 drawbar controls.
	 */
	protected Element loadColorCodes() throws IOException, ParserConfigurationException, SAXException {
		channelOverrides[3] = -1;
 		String file = prefs.getString("midi_map", "default.xml");
 		NodeList node = ObjectTunnel.getInstance().queryMidiMap(file, "keyboard/sliders", false);
 		
 		if (node != null && node.getLength() != 0) {
 			if (((Element)node.item(0)).hasAttribute("")) channelOverrides[3] = 
 				Integer.parseInt(((Element)node.item(0)).getAttribute(""));
 			return (Element)node.item(0);
 		}
 		Element mixerNode = XmlUtils.findOrCreateElement(XmlUtils.findOrCreateElement(ObjectTunnel.getInstance().midiMapDoc.getDocumentElement(), "keyboard", -1, true), 
 				"sliders", -1, true);
 		// default setup: two sets of nine drawbars
 		for (int n = 0; n < 18; n++) {
 			Element ctrlNode = XmlUtils.findOrCreateElement(mixerNode, "control", n, true);
 			ctrlNode.setAttribute("type", "drawbar");
 			ctrlNode.setAttribute("midi", "" + DebugLog.hex(n + 12) + "");
 			int mode = n >= 9 ? 64 : 0;
 			int drawbar = n % 9;
 			if (drawbar < 2 || drawbar == 4 || drawbar == 6 || drawbar == 7) mode |= 0x20;
			ctrlNode.setAttribute("title", PadLayouts.drawbarTitles[drawbar]);
 			ctrlNode.setAttribute("mode", String.valueOf(mode));
 		}
 		return mixerNode;
	}
	
	public int getScaleOffset() {
		return prefs.getInt("" + editIndex, 0);
	}
	
	/**
	 * The stored scale index of the keyboard being edited.
	 */
	public int getScale() {
		return prefs.getInt("kb_scale_" + editIndex, 0);
	}
	
	/**
	 * Bit 0 is set when the program-change container is visible, which in portrait also needs the
	 * pc_page preference to be 0. Bit 1 is set when the octave area is visible and a stored value
	 * equals 2. A result of 0 means no pad panel is open.
	 */
	protected int getPanelState() {
		int state = (findViewById(R.id.kb_prgchangecontainer).getVisibility() == View.VISIBLE 
				&& (!portrait || getIntPref("pc_page", 1) == 0) ? 1 : 0);
		boolean octaveExpanded = ((ViewGroup)octaveSelector.getParent()).getVisibility() == View.VISIBLE;
		if (octaveExpanded && prefs.getInt("", 0) == 2) state |= 2;
		return state;
	}
	
	/**
	 * Shows both the entry and the pad container, stores the unexpanded layout and turns off
	 * slider revert.
	 */
	protected void resetPanelLayout() {
		try {
			findViewById(R.id.kb_prgchanger).setVisibility(View.VISIBLE);
			findViewById(R.id.kb_lpcontainer).setVisibility(View.VISIBLE);
			saveIntPref("", 1);
			((MultiSlider)getPadView(3)).setRevertable(false);
		} catch (Exception ex) {}
	}
	
	/**
	 * Handles all touches itself so that several fingers can play different widgets at once. A
	 * finger is bound to the widget it went down on through setTouchTarget, and later moves and
	 * the lift go to that widget even if the finger slides off it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = false;
		try {
			int action = event.getAction() & 0xff;
			// Shifts the event by the inset that getTopOffset returns so that raw coordinates line
			// up with the screen positions used by findViewAt; only positive parts are applied.
			int[] offset = getTopOffset();
			if (offset[0] != 0 || offset[1] != 0) {
				event.offsetLocation(offset[0] > 0 ? offset[0] : 0.0f, offset[1] > 0 ? offset[1] : 0.0f);
			}
			if (action == MotionEvent.ACTION_DOWN) {
				View view = findViewAt(event.getX(), event.getY(), 1);
				if (view == null) return false;
				// The first finger on a widget becomes pointer 0's target and receives this down
				// event.
				if (view instanceof TouchListener) {
					setTouchTarget(0, (TouchListener)view);
					handled = ((TouchListener)view).onTouch2(event, 0);
				} else if (dragHandle != null && view.equals(dragHandle)) {
					touchPointerId = 0;
					dragStartY = event.getY();
					dragHandle.getLocationOnScreen(screenLocation);
					dragHandle.getLocalVisibleRect(visibleRect);
					dragStartOffset = (int)(screenLocation[1] + visibleRect.bottom - dragStartY);
				} else if (view instanceof ImageButton || view instanceof TextView || view instanceof LinearLayout) {
					handleButtonClick(view.getId(), 1, 0);
					handled = true;
				}
			} else if (action == MotionEvent.ACTION_UP) {
				// The split is saved only once the handle drag ends, and the keyboard layout is
				// redone then rather than on every move.
				if (touchPointerId >= 0 && portrait) {
					upperKeyboard.invalidateLayout();
					saveStringPref("kb_ysplit", String.valueOf(splitRatio));
				}
				touchPointerId = -1;
				// Ends any auto-repeat of the value buttons started in handleButtonClick.
				uiHandler.removeMessages(16384);
				uiHandler.removeMessages(16385);
				// A bound widget gets the lift even outside its bounds. Otherwise the view under
				// the finger gets it, and a TextView receives a release (value 0).
				if (touchTargets[event.getPointerId(0)] != null) {
					handled = touchTargets[event.getPointerId(0)].onTouch2(event, 0);
				} else {
					View view = findViewAt(event.getX(), event.getY(), 0);
					if (view == null) return true;
					if (view instanceof TouchListener) {
						handled = ((TouchListener)view).onTouch2(event, 0);
					} else if (view instanceof NumberDial) {
						handled = ((NumberDial)view).onTouch2(event, 0);
					} else if (view instanceof TextView) {
						handleButtonClick(view.getId(), 0, 0);
						handled = true;
					}
				}
				clearTouchComponents();
			} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
				// In the free version, 1200000 ms (twenty minutes) after resumeTime a second
				// finger is refused and the multitouch feature bit is set.
				if (freeVersion && System.currentTimeMillis() - resumeTime > 1200000L) {
					if (!demoBlocked) {
						showDemoDisabled("Multitouch");
						ObjectTunnel.disabledFeatures |= 1;
					}
				} else {
					// The high byte of the action holds the index of the finger that went down
					// (ACTION_POINTER_INDEX_SHIFT is 8).
					int index = event.getAction() >> 8 & 0xff;
					handled = false;
					for (int i = 0; i < event.getPointerCount(); i++) {
						if (i != index) continue;
						View view = findViewAt(event.getX(i), event.getY(i), 1);
						if (view == null) continue;
						if (view instanceof TouchListener) {
							// An octave selector already held by another finger is not bound a
							// second time; the event is consumed instead.
							if (view instanceof OctaveSelector) {
								for (int j = 0; j < touchTargets.length; j++) {
									if (touchTargets[j] != null && touchTargets[j].equals(view)) return true;
								}
							}
							setTouchTarget(event.getPointerId(i), (TouchListener)view);
							handled = ((TouchListener)view).onTouch2(event, index);
						} else if (dragHandle != null && view.equals(dragHandle)) {
							touchPointerId = i;
							dragStartY = event.getY(i);
							dragHandle.getLocationOnScreen(screenLocation);
							dragHandle.getLocalVisibleRect(visibleRect);
							dragStartOffset = (int)(screenLocation[1] + visibleRect.bottom - dragStartY);
						} else if (view instanceof ImageButton || view instanceof TextView) {
							handleButtonClick(view.getId(), 1, index);
							handled = true;
						}
					}
				}
			} else if (action == MotionEvent.ACTION_POINTER_UP) {
				// The lifted finger's bound widget gets the event, and the binding is cleared so
				// that the pointer id can be reused.
				if (!freeVersion || System.currentTimeMillis() - resumeTime <= 1200000L) {
					int index = event.getAction() >> 8 & 0xff;
					for (int i = 0; i < event.getPointerCount(); i++) {
						if (i == index && touchTargets[event.getPointerId(i)] != null) {
							handled = touchTargets[event.getPointerId(i)].onTouch2(event, index);
							clearTouchTarget(event.getPointerId(i));
							return handled;
						}
					}
					handled = false;
					for (int i = 0; i < event.getPointerCount(); i++) {
						if (i != index) continue;
						// touchPointerId holds a pointer index, so this test ends a handle drag
						// when that finger is lifted.
						if (i == touchPointerId) {
							if (portrait) {
								upperKeyboard.invalidateLayout();
								saveStringPref("kb_ysplit", String.valueOf(splitRatio));
							}
							touchPointerId = -1;
						}
						View view = findViewAt(event.getX(i), event.getY(i), 0);
						if (view == null) continue;
						if (view instanceof TouchListener) {
							// As on down, a lift over an octave selector that another finger still
							// holds is consumed without passing it on.
							if (view instanceof OctaveSelector) {
								for (int j = 0; j < touchTargets.length; j++) {
									if (j != i && touchTargets[j] != null && touchTargets[j].equals(view)) return true;
								}
							}
							handled = ((TouchListener)view).onTouch2(event, index);
						} else if (view instanceof TextView) {
							handleButtonClick(view.getId(), 0, index);
							handled = true;
						}
					}
				}
			} else {
				// Move and the remaining actions visit every finger: the handle finger moves the
				// split, and the other fingers record pressure and go to their bound widget or,
				// failing that, to a TouchListener under them.
				if (freeVersion) touchTime = System.currentTimeMillis();
				handled = false;
				for (int i = 0; i < event.getPointerCount(); i++) {
					if (dragHandle != null && i == touchPointerId) {
						setSplitPosition(event.getY(i) + dragStartOffset, false);
						continue;
					}
					// time limited version: no multitouch once the limit has passed
					if (freeVersion && i > 0 && touchTime - resumeTime > 1200000L) {
						if (!demoBlocked) {
							showDemoDisabled("Multitouch");
							ObjectTunnel.disabledFeatures |= 1;
						}
						return true;
					}
					try {
						recordPressure(event, i);
					} catch (Exception e) {}
					// Pointer ids past the end of touchTargets are ignored, so there is no array
					// overflow.
					int pointerId = event.getPointerId(i);
					if (pointerId <= touchTargets.length - 1) {
						if (touchTargets[pointerId] != null) {
							handled = touchTargets[pointerId].onTouch2(event, i);
						} else {
							// A finger with no binding can still play a TouchListener it slides
							// onto, using hit-test mode 2.
							View view = findViewAt(event.getX(i), event.getY(i), 2);
							if (view != null && view instanceof TouchListener) {
								if (view instanceof OctaveSelector) {
									for (int j = 0; j < touchTargets.length; j++) {
										if (j != i && touchTargets[j] != null && touchTargets[j].equals(view)) return true;
									}
								}
								handled = ((TouchListener)view).onTouch2(event, i);
							}
						}
					}
				}
			}
		} catch (Exception e) {e.printStackTrace();}
		return handled;
	}
	
	/**
	 * Rebuilds the whole layout for the current orientation and wires every control. It is called
	 * from onCreate, from onConfigurationChanged and from onResume when the orientation lock
	 * changed, and it ends by applying preferences and the parameter selection.
	 */
	@Override
	protected void loadBackground() {
		super.loadBackground();
		try {
			int orientationLock = Integer.valueOf(prefs.getString("or_lock", "0"));
			// Lock 0 lets the user rotate and decides portrait from the current display size;
			// locks 1 and 2 force portrait or landscape.
			if (orientationLock == 0) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				portrait = appContext.getResources().getDisplayMetrics().widthPixels < 
					appContext.getResources().getDisplayMetrics().heightPixels;
			} else if (orientationLock == 1) {
				portrait = true;
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientationLock == 2) {
				portrait = false;
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			// large screen with low density
			boolean lowRes = DebugLog.getScreenInches((Activity)appContext) >= 6.75 && density < 2.5f; 
			if (portrait) {
				setContentView(R.layout.keyboard);
			} else {
				setContentView(R.layout.keyboard);
				if (firstLaunch && !prefs.contains("")) {
					prefsEditor.putString("", "1");
					prefsEditor.commit();
				}
			}

			// Order matters: findViewAt checks these controls in this order after the keyboards.
			controlViewIds = new int[]{R.id.kb_ctrl1, R.id.kb_ctrl2, R.id.kb_ctrl3, R.id.kb_ctrl4, R.id.kb_ctrl5,
					R.id.kb_oct, R.id.kb_lp, R.id.kb_ms, R.id.kb_plp};		
			
			upperKeyboard = (Keyboard)findViewById(R.id.keyboard);
			// replaceKeyboard returns false when the stored type matches the inflated view. Only
			// then are the listener and typeface set here, because a replacement keyboard already
			// gets them inside replaceKeyboard.
			if (!replaceKeyboard(0, -1, upperKeyboard)) {
				upperKeyboard.addListener(this);
				upperKeyboard.setTypeface(typeface);
			}
			lowerKeyboard = (Keyboard)findViewById(R.id.keyboard_lower);
			lowerKeyboard.setKeybedId(1);
			if (!replaceKeyboard(1, -1, lowerKeyboard)) {
				lowerKeyboard.addListener(this);
				lowerKeyboard.setTypeface(typeface);
			}
			
			// The base size is 30 or 25 in portrait (by height above 2000) and 20 or 32 in
			// landscape (by width of 1000 or more).
			int textSize = DebugLog.scaledTextSize(portrait ? (screenHeight > 2000 ? 30 : 25) : (screenWidth >= 1000 ? 20 : 32), appContext, portrait);
			
			try {
				// Divides out the user's font scale so the labels keep their size: 25 at font
				// scale 1.3 becomes 19.
				float scale = appContext.getResources().getConfiguration().fontScale;
				if (scale != 1.f) textSize = (int)(textSize * (1 / scale));
			} catch (Exception e) {}
			
			textViewIds = DebugLog.collectViewIds((ViewGroup)findViewById(R.id.top), "android.widget.TextView" + "/" + TextDisplay.class.getName());
			TextView text;
			// Icon views get the symbol font and their own sizes on low-resolution screens. The
			// other text views get the theme typeface and colour.
			for (int n = 0; n < textViewIds.length; n++) {
				text = (TextView)findViewById(textViewIds[n]);
				if (textViewIds[n] == R.id.kb_dr_settings) {
					text.setTypeface(symbolFont); text.setText("");
					if (lowRes) {
						text.setTextSize(textSize * (portrait ? 1.1f : 1.4f));
						if (portrait) text.setPadding((int)(1 * density), 0, 0, 0);
					}
				} else if (textViewIds[n] == R.id.kb_draghandle) {
					text.setTypeface(symbolFont); text.setText("");
					if (lowRes) {
						text.setTextSize(textSize * 1.3f);						
						text.setPadding((int)(5 * density), 0, 0, (int)(7 * density));
					}
				} else if (textViewIds[n] == R.id.kb_dr_target_up) {
					text.setTypeface(symbolFont); text.setText("");
					if (lowRes) text.setTextSize(textSize * (portrait ? 1.0f : 1.2f));
				} else if (textViewIds[n] == R.id.kb_dr_target_down) {
					text.setTypeface(symbolFont); text.setText("");
					if (lowRes) text.setTextSize(textSize * (portrait ? 1.0f : 1.2f));
				} else if (!portrait && textViewIds[n] == R.id.kb_sr_settings) {
					text.setTypeface(symbolFont); text.setText("");
					if (lowRes) text.setTextSize(textSize * (portrait ? 1.0f : 1.3f));
				} else if (textViewIds[n] == R.id.kb_close || 
						textViewIds[n] == R.id.kb_openclose || textViewIds[n] == R.id.kb_expand ||
						textViewIds[n] == R.id.pc_label_syx || textViewIds[n] == R.id.pc_sos) {
					text.setTypeface(symbolFont);
					if (lowRes && 
						(textViewIds[n] == R.id.kb_openclose || textViewIds[n] == R.id.kb_expand))
						text.setTextSize(textSize * 1.2f);
				} else {
					try {
						text.setTypeface(typeface);
						text.setTextColor(colors[6]);
						// Ordinary labels alternate padding by their position in the list: even
						// entries are padded at the top and odd ones at the bottom in portrait.
						// Wide landscape pushes odd entries left and even ones right.
						if (textViewIds[n] != R.id.kb_parameter_display && textViewIds[n] != R.id.kb_value_display &&
							textViewIds[n] != R.id.kb_parameter_up && textViewIds[n] != R.id.kb_parameter_down &&
							textViewIds[n] != R.id.kb_value_up && textViewIds[n] != R.id.kb_value_down &&
							textViewIds[n] != R.id.bpc_pdisplay && textViewIds[n] != R.id.bpc_msbdisplay &&
							textViewIds[n] != R.id.bpc_lsbdisplay &&
							textViewIds[n] != R.id.syx_record && textViewIds[n] != R.id.syx_play) {
							if (portrait) {
								if (n % 2 == 0) text.setPadding(0, (int)(1.5f * density), 0, 0);
								else text.setPadding(0, 0, 0, (int)(1.5f * density));
							} else if (screenWidth >= 1000) {
								if (n % 2 == 1) {
									text.setPadding((int)(5 * density), (int)(1.5f * density), 0, (int)(1.5f * density));
									text.setGravity(Gravity.LEFT);
								} else {
									text.setPadding(0, (int)(1.5f * density), (int)(5 * density), (int)(1.5f * density));
									text.setGravity(Gravity.RIGHT);
								}
							}
							text.setTextSize(portrait ? textSize * 1.1f : textSize);
							text.setMaxLines(1);
						} else {
							// Before API 21 the arrow buttons get their text replaced.
							if (Build.VERSION.SDK_INT < 21) {
								if (textViewIds[n] == R.id.kb_parameter_up || textViewIds[n] == R.id.kb_value_up) text.setText("");
								else if (textViewIds[n] == R.id.kb_parameter_down || textViewIds[n] == R.id.kb_value_down) 
									text.setText("");
							}
							if (lowRes && textViewIds[n] != R.id.bpc_pdisplay && textViewIds[n] != R.id.bpc_msbdisplay && textViewIds[n] != R.id.bpc_lsbdisplay) 
								text.setTextSize(textSize * (portrait ? 0.95f : 1.2f));
						}
					} catch (NullPointerException ne) {}
				}
			}
			
			applySkin(ObjectTunnel.getSkin());
			
			try {
				// The pitch wheel spans the 14-bit bend range 0 to 0x3fff and starts centred at
				// 0x2000.
				PitchWheel wheel = (PitchWheel)findViewById(R.id.kb_ctrl1);
				wheel.setMaximum(0x3fff);
				wheel.setValue(0x2000);
				wheel.addChangeListener(new ChangeListener() {
					@Override
					public void onValueChanged(int value) {
						try {
							midiMessages[0][0] = (byte)(defaultChannel | 0xe0);
							// The low seven bits always go in the first data byte. The second data
							// byte is the plain high seven bits in range 0. Ranges 1, 2 and 3
							// squeeze it around 64 with spans of 96, 64 and 32, so at full
							// deflection range 1 sends about 16 to 111 and range 3 about 48 to 79.
							midiMessages[0][1] = (byte)(value & 0x7f);
							switch (pitchRange) {
							case 0:
								midiMessages[0][2] = (byte)(value >> 7 & 0x7f);
								break;
							case 1:
								midiMessages[0][2] = (byte)(int)((value / 16384.0f - 0.5f) * 96.0f + 64.0f);
								break;
							case 2:
								midiMessages[0][2] = (byte)(int)((value / 16384.0f - 0.5f) * 64.0f + 64.0f);
								break;
							case 3:
								midiMessages[0][2] = (byte)(int)((value / 16384.0f - 0.5f) * 32.0f + 64.0f);
								break;
							}
							
							// Drops a bend whose data bytes equal the last one sent, so small
							// wheel moves that round to the same value send nothing.
							if (midiMessages[0][1] == lastBend[0] && midiMessages[0][2] == lastBend[1]) return;
							lastBend[0] = midiMessages[0][1];
							lastBend[1] = midiMessages[0][2];
							sendMidi(midiMessages[0]);
						} catch (Exception e) {e.printStackTrace();}
						// The label shows -100 to 0 below the centre and 0 to 100 above it: 12288
						// gives (4096 / 8191) * 100, which truncates to 50. Leading spaces pad the
						// number to three characters.
						int val = (int)(value < 8192 ? value / 8192.0f * 100.0f - 100.0f : (value - 8192) / 8191.0f * 100.0f);
							
						String leading = Math.abs(val) < 10 ? "  " : 
							(Math.abs(val) < 100 ? " " : "");
						try {((TextView)findViewById(R.id.val1)).setText(leading + String.valueOf(val) + "%");
						} catch (Exception ne) {ne.printStackTrace();}
					}
					
					@Override
					public void onEvent(int id, int value) {}
					
					@Override
					public void onTouchStateChanged(boolean mode, int which) {}
				});
				
				// The modulation wheel sends controller 1 and stores its value in ObjectTunnel so
				// that other screens and updateDisplays can show it.
				controlWheel = (PitchWheel)findViewById(R.id.kb_ctrl2);
				controlWheel.setMaximum(127);
				controlWheel.setValue(ObjectTunnel.modWheelValue);
				controlWheel.addChangeListener(new ChangeListener() {
					@Override
					public void onValueChanged(int value) {
						try {
							// Skips a value equal to the last one sent; the faders below use the
							// same check.
							if (midiMessages[1][2] == (byte)value) return;
							midiMessages[1][0] = (byte)(defaultChannel | 0xb0);
							midiMessages[1][1] = 1;
							midiMessages[1][2] = (byte)value;
							sendMidi(midiMessages[1]);
							ObjectTunnel.modWheelValue = midiMessages[1][2];
						} catch (Exception e) {}
						String leading = value < 10 ? "  " : 
							(value < 100 ? " " : "");
						try {((TextView)findViewById(R.id.val2)).setText(leading + String.valueOf(value));
						} catch (Exception ne) {}
					}
					
					@Override
					public void onEvent(int id, int value) {}
					
					@Override
					public void onTouchStateChanged(boolean mode, int which) {}
				});
				
				fader3 = (Fader)findViewById(R.id.kb_ctrl3);
				fader3.setMaximum(127);
				fader3.setLongClickable(true);
				fader3.setValue(ObjectTunnel.ccValues[upperChannel][0]);
				fader3.addChangeListener(new ChangeListener() {
					@Override
					public void onValueChanged(int value) {
						try {
							if (midiMessages[2][2] == (byte)value) return;
							midiMessages[2][0] = (byte)(defaultChannel | 0xb0);
							midiMessages[2][2] = (byte)value;
							sendMidi(midiMessages[2]);
							// Stored under the channel the message went to, which updateDisplays
							// later reads back for the upper keyboard.
							ObjectTunnel.ccValues[defaultChannel][0] = (byte)value;
						} catch (Exception e) {}
						String leading = value < 10 ? "  " : 
							(value < 100 ? " " : "");
						try {((TextView)findViewById(R.id.val3)).setText(leading + String.valueOf(value));
						} catch (Exception ne) {}
					}
					
					@Override
					public void onEvent(int id, int value) {}
					
					@Override
					public void onTouchStateChanged(boolean mode, int which) {}
				});
	
				fader4 = (Fader)findViewById(R.id.kb_ctrl4);
				fader4.setMaximum(127);
				fader4.setLongClickable(true);
				fader4.setValue(ObjectTunnel.ccValues[upperChannel][1]);
				fader4.addChangeListener(new ChangeListener() {
					@Override
					public void onValueChanged(int value) {
						try {
							if (midiMessages[3][2] == (byte)value) return;
							midiMessages[3][0] = (byte)(defaultChannel | 0xb0);
							midiMessages[3][2] = (byte)value;
							sendMidi(midiMessages[3]);
							ObjectTunnel.ccValues[defaultChannel][1] = (byte)value;
							
							// Fader 4 also feeds the tick listeners, with a floor of 1 so a zero
							// value still ticks.
							if (sensorListeners != null) {
								for (TickListener listener : sensorListeners) {
									listener.onTick(3, Math.max(1, value));
								}								
							}
						} catch (Exception e) {}
						String leading = value < 10 ? "  " : 
							(value < 100 ? " " : "");
						try {((TextView)findViewById(R.id.val4)).setText(leading + String.valueOf(value));
						} catch (Exception ne) {}
					}
					
					@Override
					public void onEvent(int id, int value) {}
					
					@Override
					public void onTouchStateChanged(boolean mode, int which) {}
				});
				
				// Fixed margins for known wide landscape screens. For example, width 2560 at
				// density 2 gives fader margins of 16 px and wheel margins of 10 px, and a
				// low-resolution screen scales them by 1.6 to 25 and 16.
				if (!portrait && screenWidth > 1000) {
					if (lowRes) {
						try {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)findViewById(R.id.kb_ctrls).getLayoutParams();
							params.setMargins((int)(4 * density), (int)(6 * density), (int)(4 * density), 0);
							findViewById(R.id.kb_ctrls).setLayoutParams(params);
						} catch (Exception e) {}
					}
					try {
						int mTop, mWheel;
						if (screenWidth >= 2390) {
							if (density == 2) {
								mTop = (int)(8f * density); 
								mWheel = (int)(5f * density);
							} else {
								if (density == 3) mTop = (int)(2f * density);
								else if (density >= 3.5) mTop = (int)(0.75f * density);
								else mTop = 0;
								mWheel = 0;
							}
						} else if (screenWidth < 2000 && density >= 2 && !tabletLayout) {
							mTop = (int)(2f * density);
							mWheel = 0;
						} else if (screenWidth >= 2048 && density == 3 && tabletLayout) {
							mTop = 2;
							mWheel = 0;
						} else if (screenWidth >= 2048 && density >= 2 && density < 3) {
							// Screens with an aspect ratio below 1.5 get larger margins.
							boolean narrow = (float)appContext.getResources().getDisplayMetrics().widthPixels  
									/ appContext.getResources().getDisplayMetrics().heightPixels < 1.5;
							mTop = (int)((narrow ? 10 : 6) * density);
							mWheel = narrow ? (int)(8 * density) : 0;
						} else {
							if (screenWidth <= 1366 && density == 1f) mTop = 7;
							else if (screenWidth > 1280 && screenWidth <= 1920 && density == 1.5f) mTop = 9;
							else mTop = 0;
							mWheel = 0;
						}
						
						if (mTop != 0) {
							if (lowRes) mTop = (int)(mTop * 1.6f);
							((LinearLayout.LayoutParams)fader3.getLayoutParams()).setMargins(0, mTop, 0, mTop);
						    ((LinearLayout.LayoutParams)fader4.getLayoutParams()).setMargins(0, mTop, 0, mTop);
						}
						if (mWheel != 0) {
							if (lowRes) mWheel = (int)(mWheel * 1.6f);
							((LinearLayout.LayoutParams)wheel.getLayoutParams()).setMargins(0, mWheel, 0, mWheel);
						    ((LinearLayout.LayoutParams)controlWheel.getLayoutParams()).setMargins(0, mWheel, 0, mWheel);
						}
					} catch (Exception n) {}
				} else if (portrait && screenWidth > 1400) {
					// Portrait screens wider than 1400 px at density 2 get 12 px fader margins and
					// 20 px wheel margins; any other density adds none.
					try {
						int mFader, mWheel;
						if (density == 2) {
							mFader = (int)(6 * density);
							mWheel = (int)(10 * density);
						} else {
							mFader = 0;
							mWheel = 0;
						}
						if (mFader != 0) {
						   ((LinearLayout.LayoutParams)fader3.getLayoutParams()).setMargins(mFader, 0, mFader, 0);
						   ((LinearLayout.LayoutParams)fader4.getLayoutParams()).setMargins(mFader, 0, mFader, 0);
						   ((LinearLayout.LayoutParams)findViewById(R.id.kb_ctrl5).getLayoutParams()).setMargins(mFader, 0, mFader, 0);
						}
						if (mWheel != 0) {
						   ((LinearLayout.LayoutParams)wheel.getLayoutParams()).setMargins(mWheel, 0, mWheel, 0);
						   ((LinearLayout.LayoutParams)controlWheel.getLayoutParams()).setMargins(mWheel, 0, mWheel, 0);
						}
					} catch (Exception e) {e.printStackTrace();}
				}
				
				fader5 = (Fader)findViewById(R.id.kb_ctrl5);
				fader5.setMaximum(127);
				fader5.setLongClickable(true);
				fader5.setValue(ObjectTunnel.ccValues[defaultChannel][2]);
				fader5.addChangeListener(new ChangeListener() {
					@Override
					public void onValueChanged(int value) {
						try {
							if (midiMessages[4][2] == (byte)value) return;
							midiMessages[4][0] = (byte)(defaultChannel | 0xb0);
							midiMessages[4][2] = (byte)value;
							sendMidi(midiMessages[4]);
							ObjectTunnel.ccValues[defaultChannel][2] = (byte)value;
						} catch (Exception e) {}
						String leading = value < 10 ? "  " : 
							(value < 100 ? " " : "");
						try {((TextView)findViewById(R.id.val5)).setText(leading + String.valueOf(value));
						} catch (Exception ne) {}
					}
					
					@Override
					public void onEvent(int id, int value) {}
					
					@Override
					public void onTouchStateChanged(boolean mode, int which) {}
				});
			} catch (Exception npe) {}
					
			// octaveSelector must be assigned before loadPreferences below, which registers the
			// keyboards with it.
			try {
				octaveSelector = (OctaveSelector)findViewById(R.id.kb_oct);
				octaveSelector.setTypeface(typeface);
			} catch (Exception npe) {npe.printStackTrace();}
			
			try {				
				if (portrait) {
					// Only portrait has a split handle, so dragHandle stays null in landscape and
					// the drag branches in dispatchTouchEvent are skipped.
					dragHandle = findViewById(R.id.kb_draghandle);
					if (lowRes) ((LinearLayout.LayoutParams)findViewById(R.id.kb_dr_co).getLayoutParams()).setMargins(0, (int)(16 * density), 0, (int)(16 * density));
				}
			} catch (Exception npe) {}
			
			paramIndex = prefs.getInt("kb_paramIdx", 1);
			try {
				registerForContextMenu(findViewById(R.id.msa_context));
				registerForContextMenu(findViewById(R.id.msa_context_blind));
			} catch (Exception npe) {}
			
			DebugLog.expandTouchArea(findViewById(R.id.msa_context_container), findViewById(R.id.msa_context), 10);
			
			try {applyColorCodes(new LaunchPad[]{(LaunchPad)getPadView(0)});} 
			catch (Exception e) {e.printStackTrace();}
			
			try {findViewById(R.id.ms_sliders).setBackgroundColor(0x88111111);} 
			catch (Exception e) {}
			
			// loadPreferences sets the controller numbers and channels that updateDisplays then
			// shows.
			loadPreferences();
			updateDisplays();
			
			// When the portrait split is at 0.52 or more and layoutMode is not 0, setSplitPosition
			// controls these panels instead, so the stored panel mode is applied only in the other
			// cases.
			if (!portrait || splitRatio < 0.52f || layoutMode == 0) {
				panelMode = prefs.getInt("", 0);
				octaveSelector.setVisibility(panelMode == 0 ? View.VISIBLE : View.GONE);
				findViewById(R.id.kb_dr_co).setVisibility(panelMode == 1 ? View.VISIBLE : View.GONE);
				findViewById(R.id.kb_plp).setVisibility(panelMode == 2 ? View.VISIBLE : View.GONE);
			}
			((PrgChangeEntry)findViewById(R.id.kb_prgchanger)).setPBCListener(this);
			// Applies the selection restored from kb_paramIdx against the preferences just loaded.
			selectParameter(0);
		} catch (Exception n) {}
	}
	
	@Override
	protected void openControls() {
		// Connects to the MIDI relay and, if a sequencer handler exists, switches it to the stored
		// sequencer type before attaching. Without a relay nothing is connected.
		try {
			keyboardSurface = midiService.getRelay();
			if (keyboardSurface == null) return;
			keyboardSurface.addListener(this);
			functionHandler = ObjectTunnel.currentDaw();
			if (functionHandler != null) {
				if (functionHandler.getMode() != sequencerType) {
					setSequencer(sequencerType);
				}
				functionHandler.setSurfaceMode(3);
				functionHandler.attachMidi(this);
			}
			
			if (controlInput != null) {
				// The input listener is created once and then reused across later calls.
				if (inputCallback == null) inputCallback = new MIDISubActivity.MidiInputListener();
				controlInput.addInputListener(inputCallback);
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected PreferenceNode getPadView(int index) {
		// Index 0 is the top pad strip, 1 the program-change pad, 2 the landscape launchpad and 3
		// the multi-slider; any other index gives null.
		switch (index) {
		case 0:
			return (PreferenceNode)findViewById(R.id.kb_plp);
		case 1:
			return (PreferenceNode)findViewById(R.id.pc_lp);
		case 2:
			return (PreferenceNode)findViewById(R.id.kb_lp);
		case 3: return (PreferenceNode)findViewById(R.id.kb_ms);
		}
		return null;
	}
	
	@Override
 	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    try {
			// Stores the base notes before the rebuild so loadPreferences restores them; a
			// negative note means there is no lower keyboard to save.
			if (octaveSelector != null) {
		    	saveIntPref("kb_basenote_0", octaveSelector.getNote(0));
		    	if (octaveSelector.getNote(1) >= 0)
		    		saveIntPref("kb_basenote_1", octaveSelector.getNote(1));
		    }
			
			savePadStates();
			savePrgChangeState();

			// Marks the rebuild so setSplitPosition may clamp and refresh panels, and
			// setEditTarget does not save a program-change position.
			configChanging = true;
			loadBackground();
			
			if (!portrait) {
				// Reopens the landscape panel if bit 0 of the stored panel state is set.
				toggleControlPanel(prefs.getInt("", 0) & 1);
			}
			
			// When the pad editor was open it is closed and, if the panel it belongs to is still
			// shown, reopened.
			if (menuRequested) {
				if (editDialog != null) {
					editDialog.dismiss();
					padEditor.closeEditor(true);
					editDialog = null;
				}
				// The stored field packs the panel type in bits 4 to 7 and the pad index in bits 8
				// to 13: 0x312 gives type 1 and index 3.
				int field = getIntPref("kb_xmledit", 0);
				int type = (field >> 4) & 0xf;
				// Portrait only allows types 0 and 1. Type 0 needs panel bit 1, a higher type
				// needs bit 0, and a state of 0 cancels the menu.
				boolean active = !portrait || type <= 1;
				int panelState = getPanelState();
				if (panelState == 0) {menuRequested = false; active = false;}
				else if ((type == 0 && (panelState & 2) == 0) || (type >= 1 && (panelState & 1) == 0)) active = false;
				if (active) {
					openPadEditor(type, field >> 8 & 0x3f);
					Message message = Message.obtain();
					message.what = 16386;
					Bundle mBundle = new Bundle();
					mBundle.putInt("", field);
					message.setData(mBundle);
					// After a second, onUiMessage unpacks the same fields and marks that pad cell
					// as selected.
					uiHandler.sendMessageDelayed(message, 1000L);
				}
			} else {
				// Outside edit mode the pad states saved above are written back into the new
				// views.
				restorePadStates();
			}
			
			if (ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x8000) != 0)
				resetPadsForMode(false);
		} catch (Exception e) {}
		
		try {applyImmersiveMode();} catch (Exception e) {}
		configChanging = false;
 	}
	
	@Override
	public void onCreate(Bundle bundle) {
		// Both fields are set before super.onCreate runs.
		activityMode = 3;
		layoutKey = "";
		super.onCreate(bundle);
		// The first layout build counts as a rebuild for setSplitPosition and setEditTarget.
		configChanging = true;
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			appContext = this;
			typeface = ObjectTunnel.getTypeface(appContext, 0);
			symbolFont = Typeface.createFromAsset(appContext.getAssets(), "fonts/fontawesome-webfont.ttf");
			String[][] names = new String[9][];
			names[0] = new String[] {"", ""};
			// Seventeen entries, so index 16 is the MPE choice that setMidiChannel treats
			// specially.
			names[1] = new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", ""};
			names[2] = getResources().getStringArray(R.array.aftertouchModes);
			names[3] = getResources().getStringArray(tabletLayout && !portrait ? R.array.kb_velocityModes : R.array.kb_velocityModes_short);
			names[4] = new String[] {"Standard Piano", "Scalepad"};
			names[5] = getScaleNames();
			names[6] = new String[] {"", "", "", "", "", "", "", "", "", "", "", ""};
			names[7] = new String[] {"Harmonic Table", ""};
			names[8] = new String[] {"+- 2", "+- 4", "+- 8", "+- 12", "+- 24", "+- 48", "+- 96"};
			valueNames = names;
			// Runs last because the build ends in selectParameter, which needs valueNames.
			loadBackground();
		} catch (Exception e) {}
		configChanging = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Detaches from the relay so no device events arrive while the screen is paused.
		if (keyboardSurface != null)
			keyboardSurface.removeListener(this);
		
		try {  
			saveIntPref("kb_basenote_0", octaveSelector.getNote(0));
			if (octaveSelector.getNote(1) >= 0)
				saveIntPref("kb_basenote_1", octaveSelector.getNote(1));
			saveTouchPressure();
		} catch (Exception e) {e.printStackTrace();}
		
		savePrgChangeState();
		
		try {
			// release a note still held
			if ((noteMessage[0] & 0xf0) > 128 && noteMessage[2] > 0) {
				// Any status above 0x80, as after a note-on 0x93, is rewritten to note-off 0x83 on
				// the same channel and resent with the same key, so a note held while pausing does
				// not keep sounding.
				noteMessage[0] = (byte)(0x80 | (noteMessage[0] & 0x0f));
				sendMidi(noteMessage);
			}
		} catch (Exception e) {e.printStackTrace();}
		
		savePadStates();
	}
 	
 	@Override
	protected void onResume() {
		super.onResume();	
		try {	    	
			// lastOrientationLock starts at 0, so a stored lock of 1 or 2 causes one rebuild on
			// the first resume.
			if (lastOrientationLock != Integer.valueOf(prefs.getString("or_lock", "0")).intValue()) {
				loadBackground();
				lastOrientationLock = Integer.valueOf(prefs.getString("or_lock", "0")); 
			}
		} catch (Exception nn) {nn.printStackTrace();}
		
		try {
			// Same order as in loadBackground: preferences, displays, then pad states, followed by
			// the landscape panel state.
			loadPreferences();
			updateDisplays();
			restorePadStates();
			
			if (!portrait) {
				toggleControlPanel(prefs.getInt("", 0) & 1);
			}
			
			if (ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x8000) != 0)
				resetPadsForMode(false);
			
			updateMidiRelay();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	public boolean onSearchRequested() {
		// The search key opens the floating shortcut panel, and the device controller is connected
		// first if needed.
		if (keyboardSurface == null) {
			keyboardSurface = ObjectTunnel.getDeviceController();
			if (keyboardSurface != null) keyboardSurface.addListener(this);
		}
		showFloatingPanel((ViewGroup)findViewById(R.id.top), 0, 0, false, false);
		return true;
	}
	
	@Override
	void handleButtonClick(int id, int value, int pointer) {
		try {	
			if (functionHandler != null && functionHandler.handleKey(id, value, false, false)) return;
			
			if (value > 0) {
				if (id == R.id.cname1 || id == R.id.val1) {
					showControllerDialog(-1);
				} else if (id == R.id.cname3 || id == R.id.val3) {
					showControllerDialog(0);
				} else if (id == R.id.cname4 || id == R.id.val4) {
					showControllerDialog(1);
				} else if (id == R.id.cname5 || id == R.id.val5) {
					showControllerDialog(2);
				} else if (id == R.id.kb_sc || R.id.kb_sc_cont == id) {				
					// Only a plain press (value 1) opens the shortcut panel.
					if (value == 1) {
						if (keyboardSurface == null) {
							keyboardSurface = ObjectTunnel.getDeviceController();
						}
						if (keyboardSurface != null) keyboardSurface.addListener(this);
						showFloatingPanel((ViewGroup)findViewById(R.id.top), 0, 0, false, false);
					}
				} else if (R.id.kb_parameter_up == id) {
					selectParameter(1);
				} else if (R.id.kb_parameter_down == id) {
					selectParameter(-1);
				} else if (R.id.kb_value_up == id) {
					// The first step happens at once; message 16384 or 16385 repeats it after
					// repeatDelay until the release removes it.
					stepValue(1);
					Message m = Message.obtain();
			        m.what = 16384;
					uiHandler.sendMessageDelayed(m, repeatDelay);
				} else if (R.id.kb_value_down == id) {
					stepValue(-1);
					Message m = Message.obtain();
					m.what = 16385;
					uiHandler.sendMessageDelayed(m, repeatDelay);
				} else if (R.id.kb_parameter_display == id || R.id.kb_value_display == id) {
					// Tapping the display steps a toggle for parameter 0, opens the channel dialog
					// for 1 and the list dialog for the others; note layout (7) has no dialog.
					switch (paramIndex) {
					case 0:
						stepValue(1);
						break;
					case 1:
						showMidiChannelDialog(editIndex);
						break;
					case 2: case 3: case 4: case 5: case 6: case 8:
						showParameterDialog();
						break;
					default:
						break;
					}
				} else if (R.id.msa_context == id || R.id.msa_context_blind == id) {
			    	// The context button first leaves program-change mode, then edit mode, and
			    	// only otherwise opens the context menu.
			    	if (prgChangeActive) setPrgChangeMode2(false);
			    	else if (menuRequested) toggleEditMode(-1);
			    	else findViewById(R.id.msa_context).showContextMenu();
				} else if (R.id.kb_dr_settings == id || R.id.kb_sr_settings == id || R.id.kb_settings_exp == id) {
					// Each tap increments panelMode, passes it through DebugLog.clamp over 0 to 2,
					// shows the matching panel and stores the choice.
					panelMode = DebugLog.clamp(++panelMode, 0, 2, true);
					octaveSelector.setVisibility(panelMode == 0 ? View.VISIBLE : View.GONE);
					findViewById(R.id.kb_dr_co).setVisibility(panelMode == 1 ? View.VISIBLE : View.GONE);
					findViewById(R.id.kb_plp).setVisibility(panelMode == 2 ? View.VISIBLE : View.GONE);
					saveIntPref("", panelMode);
				} else if (R.id.kb_dr_target_up == id || R.id.kb_dr_target_down == id ||
						R.id.kb_target_exp == id) {
					setEditTarget(-1);
				} else if (R.id.sc_tdaw == id) {
					ObjectTunnel.getInstance().openTouchDaw();
				} else if (R.id.sc_mixer == id) {
					ObjectTunnel.getInstance().openMixer();
				} else if (R.id.sc_transport == id) {
					ObjectTunnel.getInstance().openTransport();
				} else if (R.id.sc_xy == id) {
					ObjectTunnel.getInstance().openXyPad();
				} else if (R.id.sc_settings == id) {
					// The press starts a 500 ms timer for message 8707, which handles a long
					// press.
					settingsPressTime = System.currentTimeMillis();
					uiHandler.sendEmptyMessageDelayed(8707, 500L);
				} else if (id == R.id.kb_openclose) {
					toggleControlPanel(-1);
				} else if (id == R.id.kb_close) {
					toggleControlPanel(0);
				} else if (id == R.id.kb_expand) {
					findViewById(R.id.kb_prgchanger).setVisibility(View.GONE);			
					findViewById(R.id.kb_lpcontainer).setVisibility(View.GONE);
					saveIntPref("", 3);
					((MultiSlider)getPadView(3)).setRevertable(true);
					Toast.makeText(this, "Swipe on labels \u25bc to revert", Toast.LENGTH_SHORT).show();
				} else if (id == R.id.pc_label0 || id == R.id.pc_label1) {
					((PrgChangeEntry)findViewById(R.id.kb_prgchanger)).togglePage();
				}
			} else if (value == 0) {
				// Releasing a value button stops its repeat and resets the repeat interval to 500
				// ms.
				if (R.id.kb_value_up == id || R.id.kb_value_down == id) {
					uiHandler.removeMessages(16384);
			    	uiHandler.removeMessages(16385);
			    	repeatDelay = 500;
				} else if (R.id.sc_settings == id) {
					// a long press opens the settings from the pending message instead
					if (System.currentTimeMillis() - settingsPressTime > 450L) return;
					uiHandler.removeMessages(8707);
					startActivityForResult(new Intent(this, SettingsActivity.class), 1638);
				}
			}
			
			// The transport buttons are handled for both press and release, with command codes
			// chosen by sequencerType. Without a relay the call throws, and the outer catch logs
			// it.
			if (id == R.id.ft1) {
				if (sequencerType == 0) keyboardSurface.setChannelOn(506, value);
				else if (sequencerType == 1) keyboardSurface.setCommandState(506, value);
				else if (sequencerType == 3) keyboardSurface.setCommandState(466, value);
				else if (sequencerType == 4) {
					// Type 4 sends only the press, and on release sends a fixed sequence of five
					// command states.
					if (value == 1) keyboardSurface.setCommandState(507, value); 
					else {
						keyboardSurface.setCommandState(500, 1);
						keyboardSurface.setCommandState(500, 0);
						keyboardSurface.setCommandState(507, 0);
						keyboardSurface.setCommandState(507, 1);
						keyboardSurface.setCommandState(507, 0);
					}
				} else if (sequencerType == 5) {
					// Type 5 changes the gain by one step on release only.
					if (value == 1) {
						keyboardSurface.setCommandState(421, 1);
					} else {
						keyboardSurface.setGain(-1);
						keyboardSurface.setCommandState(421, 0);
					}
				}
			} else if (id == R.id.ft2) {
				// The transport state picks between two commands for ft2.
				if (ObjectTunnel.transportStates[3] > 0) keyboardSurface.setChannelOn(502, value);
				else keyboardSurface.setChannelOn(503, value);
	 		} else if (id == R.id.ft3) {
	 			if (!canUseFeature("Recording", value)) return;
	 			// For sequencer type 2 only a press acts, sending a 50 ms on/off pulse on one of
	 			// two commands chosen by transportStates[4].
	 			if (sequencerType != 2) keyboardSurface.setChannelOn(504, value);
	 			else if (value == 0) return;
	 			else {
		 			if (ObjectTunnel.transportStates[4] <= 0) {
		 				keyboardSurface.setChannelOn(504, 1);
		 				try {Thread.currentThread(); Thread.sleep(50L);} catch (Exception e) {}
		 				keyboardSurface.setChannelOn(504, 0);
		 			} else {
		 				keyboardSurface.setChannelOn(503, value);
		 				try {Thread.currentThread(); Thread.sleep(50L);} catch (Exception e) {}
		 				keyboardSurface.setChannelOn(503, 0);
		 			}
	 			}
			} else if (id == R.id.ft4) {
				if (sequencerType == 5) {				
					keyboardSurface.setCommandState(511, value);
				}
				else keyboardSurface.setChannelOn(sequencerType != 4 ? 505 : 510, value);
			} else if (id == R.id.ft5) {
				if (sequencerType == 0) keyboardSurface.setChannelOn(507, value);
				else if (sequencerType == 1) keyboardSurface.setCommandState(507, value);
				else if (sequencerType == 3) keyboardSurface.setCommandState(465, value);
				else if (sequencerType == 4) {
					if (value == 1) keyboardSurface.setCommandState(507, value); 
					else {
						keyboardSurface.setCommandState(501, 1);
						keyboardSurface.setCommandState(501, 0);
						keyboardSurface.setCommandState(507, 0);
						keyboardSurface.setCommandState(507, 1);
						keyboardSurface.setCommandState(507, 0);
					}
				} else if (sequencerType == 5) {
					if (value == 1) {
						keyboardSurface.setCommandState(421, 1);
					} else {
						keyboardSurface.setGain(1);
						keyboardSurface.setCommandState(421, 0);
					}
				}
			}
		} catch (Exception e2) {
			e2.printStackTrace();
			DebugLog.log("kb - buttonTouched: " + e2.toString());
		}
	}
	
	@Override
	public void onValueChanged(int which, int value) {
		try {
			// Callback from the program-change entry. Cases 0 to 2 send program change, bank
			// select MSB (controller 0) and bank select LSB (controller 32) on defaultChannel.
			isTrialExpired();
			switch (which) {
			case 0:
				sendMidi(new byte[] {(byte)(defaultChannel | 0xc0), (byte)value});
				break;
			case 1:
				sendMidi(new byte[] {(byte)(defaultChannel | 0xb0), 0, (byte)value});
				break;
			case 2:
				sendMidi(new byte[] {(byte)(defaultChannel | 0xb0), 32, (byte)value});
				break;
			case 3: 
				// Case 3 changes the channel of the current edit target's preference and the
				// default channel, without calling setMidiChannel.
				defaultChannel = value;
				saveIntPref("kb_midi_channel_" + editIndex, value);
				if (paramIndex == 1) {
					paramValue = value;
					updateParameterDisplay(value);
				}
				break;
			case 4:
				sendMidi(new byte[] {});
				break;
			case 5:
				sendMidi(new byte[] {});
				break;
			default:
				break;
			}
		} catch (Exception ne) {}
	}
	
	/** In program change mode the lowest octave of the target keyboard is a keypad; its other keys play. */
	private boolean isPrgChangeKey(int sender, int key) {
		// Keys below the base note also pass the offset test; for base note 48 every key up to 59
		// counts.
		return prgChangeActive && sender == (keyboardCount != 1 && editIndex != 0 ? 1 : 0)
				&& key - (sender == 0 ? upperKeyboard : lowerKeyboard).getBaseNote() <= 11;
	}

	@Override
	public synchronized void onDrag(int sender, int channel, int key) {
		// Keypad keys send no note-off here because onDragEnd never sent a note-on for them.
		if (isPrgChangeKey(sender, key)) return;

		// A negative key returns without sending anything.
		if (key < 0) {
			for (int n = 0; n < 128; n++) {
				byte state = noteOnState[n];
			}
			return;
		}

		// Note-off is sent with release velocity 0, and the per-note state is cleared.
		noteMessage[0] = (byte)(0x80 | channel);
		noteMessage[1] = (byte)key;
		noteMessage[2] = 0;
		noteOnState[key] = 0;
		
		try {sendMidi(noteMessage);} catch (Exception e) {}
	}

	public void setMpeMode(boolean mpe) {
		try {
			// In the free version, MPE is refused once feature bit 0x2000 is set.
			if (mpe && ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x2000) != 0) return;
			
			// Program-change mode cannot run alongside MPE.
			if (prgChangeActive)
				setPrgChangeMode2(false);
			
			byte[] pressureSetup = null;
			// MPE starts on channel 0. If no setting was stored yet, 2 is stored and used.
			if (mpe) {
				upperChannel = 0;
				defaultChannel = 0;
				if (!prefs.contains("")) {
					saveIntPref("", 2);
					mpeBendRange = 2;
				}
				// Modes 0 and 1 set up channel pressure (0xD0) and modes 2 and 3 set up poly
				// aftertouch (0xA0) with the mode reduced by 2; higher modes leave the pressure
				// row null.
				if (mpeBendRange < 2) {
					pressureSetup = new byte[] {(byte)0xD0, (byte)mpeBendRange, 0};
				} else if (mpeBendRange < 4) {
					pressureSetup = new byte[] {(byte)0xA0, (byte)(mpeBendRange - 2)};
				}
				// The setup rows are pitch bend, the third fader's controller and the pressure
				// message.
				byte[][] setup = new byte[][] {
					{(byte)0xE0, 127, 127}, 
					{(byte)0xB0, controllerNumbers[2], 127},
					pressureSetup
				};
				MPE generator = new MPE(setup, new float[] {mpeParamV, mpeParamW, mpeParamX, mpeParamY}, 
						DebugLog.getDebugLevel() > 0 ? 1 : 0);
				
				// Both keyboards share one generator, so MPE output from either keyboard comes
				// through the single listener set below.
				upperKeyboard.setMPEGenerator(generator);
				if (lowerKeyboard != null)
					lowerKeyboard.setMPEGenerator(generator);
				
				setMpeBendRange(getIntPref("", 4));				
				generator.setListener(this);
				
				// In the free version, message 8458 fires after twenty minutes while MPE stays on;
				// turning MPE off cancels it.
				if (mpe && ObjectTunnel.isFree && !uiHandler.hasMessages(8458)) {
					Message m = Message.obtain();
			        m.what = 8458;
					uiHandler.sendMessageDelayed(m, 1200000L);
				}
			} else {
				upperKeyboard.setMPEGenerator(null);
				if (lowerKeyboard != null)
					lowerKeyboard.setMPEGenerator(null);
				uiHandler.removeMessages(8458);
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void setPrgChangeMode2(boolean prgChangeMode) {
		// Entering the mode is refused while feature bit 0x100 is set or while the upper keyboard
		// is on MPE channel 16.
		if (prgChangeMode && (ObjectTunnel.disabledFeatures & 0x100) != 0) return;
		if (upperChannel == 16 && prgChangeMode) return;
	  	prgChangeActive = prgChangeMode;
	  	
		// On leaving, both keyboards get their stored scales back, because entering may have reset
		// one to scale 0.
		if (!prgChangeActive) {
			upperKeyboard.setPrgChangeMode(false);
			if (prefs.getInt("kb_scale_0", 0) != 0)
				upperKeyboard.setScale(getScaleSteps(prefs.getInt("kb_scale_0", 0)), prefs.getInt("", 0));
			lowerKeyboard.setPrgChangeMode(false);
			if (keyboardCount > 1 && prefs.getInt("kb_scale_1", 0) != 0)
				lowerKeyboard.setScale(getScaleSteps(prefs.getInt("kb_scale_1", 0)), prefs.getInt("", 0));
		} else if (keyboardCount != 1 && editIndex != 0) {
			// On entering, the target keyboard is reset to scale 0 with offset 0 if it had a
			// scale, so the keypad octave maps plainly, and the stored program number is restored.
			if (prefs.getInt("kb_scale_1", 0) != 0)
				lowerKeyboard.setScale(getScaleSteps(prgChangeMode ? 0 : prefs.getInt("kb_scale_1", 0)), 
					prgChangeMode ? 0 : prefs.getInt("", 0));
			lowerKeyboard.setPrgChangeMode(true);
			if (prefs.contains(""))
				lowerKeyboard.setPrgChangeNumber(prefs.getInt("", 0));
		} else {
			if (prefs.getInt("kb_scale_0", 0) != 0)
				upperKeyboard.setScale(getScaleSteps(prgChangeMode ? 0 : prefs.getInt("kb_scale_0", 0)), 
					prgChangeMode ? 0 : prefs.getInt("", 0));
			upperKeyboard.setPrgChangeMode(true);
			if (prefs.contains(""))
				upperKeyboard.setPrgChangeNumber(prefs.getInt("", 0));
		}
		// The free version does not store the mode flag.
		if (!ObjectTunnel.isFree) {
			try {
				if (prefsEditor == null) prefsEditor = prefs.edit();
				if (prgChangeMode) prefsEditor.putBoolean("", true);
				else prefsEditor.remove("");
				prefsEditor.commit();
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void onReleased(int id, int sender, int value) {
		// In edit mode a pad release opens the editor for that pad; a release with value 0 is
		// ignored.
		if (menuRequested) {
			if (value == 0) return;
			openPadEditor(id, sender);
			return;
		}
		handlePadEvent(id, sender, value);
	}
	
	@Override
	public synchronized void onDragEnd(int sender, int channel, int key, int velocity) {
		// Key callback that produces a note-on, unless entry mode or the program-change keypad
		// takes the key.
		if (entryMode) {
			// Keys count from noteOffset: 10 toggles between starting entry (show the current
			// value, clear the buffer) and confirming it, 11 and 12 step through the pad labels,
			// and the other keys type digits.
			switch (key - noteOffset) {
			case 10:
				if (entryStep == 0) {
					entryStep++;
					noteDisplay.setText(String.valueOf(entryValues[padIndex]));
					noteEntryBuffer.setLength(0);
				} else if (entryStep == 1) {
					entryStep = 0;
					noteDisplay.setText(noteEntryBuffer.toString());
					entryValues[padIndex] = Integer.valueOf(noteEntryBuffer.toString());
					entryMode = false;
				}
				// The cap for the next typed number follows the pad just used.
				maxEntryValue = entryLimits[padIndex];
				break;					
			case 11:
				if (padIndex > 0) padIndex--;
				noteDisplay.setText(padLabels[padIndex]);
				break;
			case 12:
				if (padIndex < padLabels.length - 1) padIndex++;
				noteDisplay.setText(padLabels[padIndex]);
				break;
			// Digits are taken only after entry has started. A number over the cap is replaced by
			// the cap: with a cap of 127, typing 12 and then 9 shows 127.
			default:
				if (entryStep != 1) break;
				noteEntryBuffer.append(String.valueOf(key - noteOffset));
				if (Integer.valueOf(noteEntryBuffer.toString()) > maxEntryValue) {
					noteEntryBuffer.setLength(0);
					noteEntryBuffer.append(String.valueOf(maxEntryValue));
				}
				noteDisplay.setText(noteEntryBuffer.toString());
				break;
			}
		} else if (isPrgChangeKey(sender, key)) {
			// the lowest octave of the target keyboard works as program change keypad
			Keyboard t;
			if (keyboardCount != 1 && editIndex != 0) t = lowerKeyboard;
			else t = upperKeyboard;
			
			// Offsets 0 to 9 adjust the number, 10 sends it as bank select MSB and 11 sends it as
			// program change on the keyboard's channel.
			int nit = key - t.getBaseNote();
			
			// True for key classes 1, 3, 6, 8 and 10 modulo 12, the black keys, which get higher
			// velocity thresholds below.
			boolean black = (key % 12 <= 4 && (key % 12) % 2 == 1) || (key % 12 > 4 && (key % 12) % 2 == 0);
 
			if (nit <= 9) t.adjustPrgChangeNumber(nit + 1);
			else if (nit == 10) {
				// A soft strike (below 30, or 40 on a black key) adjusts by -2 and a medium strike
				// (below 50 or 80) by -1 before sending; a harder strike sends the number as it
				// is.
				if (velocity < (black ? 40 : 30)) {
					t.adjustPrgChangeNumber(-2);
				} else if (velocity < (black ? 80 : 50)) {
					t.adjustPrgChangeNumber(-1);
				}
				try {
					byte current = t.getPrgChangeNumber();
					sendMidi(new byte[]{(byte)(t.getMIDIChannel() | 0xb0), 0, current});
					saveIntPref("" + editIndex, current);
				} catch (Exception toe) {toe.printStackTrace();}
			} else if (nit == 11) {
				if (velocity < (black ? 40 : 30)) {
					t.adjustPrgChangeNumber(-2);
				} else if (velocity < (black ? 80 : 50)) {
					t.adjustPrgChangeNumber(-1);
				}
				try {
					byte current = t.getPrgChangeNumber();
					sendMidi(new byte[]{(byte)(t.getMIDIChannel() | 0xc0), current});
					saveIntPref("" + editIndex, current);
				} catch (Exception toe) {toe.printStackTrace();}
			}
		} else {
			// A negative velocity only lights a key on the octave selector, with -1 meaning
			// pressed, and sends no MIDI.
			if (velocity < 0) {
				try {
					octaveSelector.setKeyPressed(key, velocity == -1);
				} catch (Exception e) {}
				return;
			}
			noteMessage[0] = (byte)(channel | 0x90);
			noteMessage[1] = (byte)key;
			noteMessage[2] = (byte)velocity;
			// Stored as channel plus one so 0 can mean off.
			noteOnState[key] = (byte)(channel + 1);
			
			try {sendMidi(noteMessage);} catch (NullPointerException npe) {} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Swaps a keyboard view for one of the requested type, or the stored type when typeParam is
	 * negative. Returns false when the type already matches or the swap fails.
	 */
	private boolean replaceKeyboard(int whichKb, int typeParam, Keyboard k) {
		try {
			int type;
			if ((type = typeParam >= 0 ? typeParam : prefs.getInt("kb_type_" + whichKb, 0)) == k.getType()) return false;
			// The old view is detached from this activity and from the octave selector before it
			// is removed.
			k.removeListener(this);
			if (octaveSelector != null) {
				octaveSelector.removeListener(k);
				k.removeListener(octaveSelector);
			}
			// The new view takes the upper keyboard's layout parameters and parent and goes into
			// the old view's slot, so both keyboards are expected to share that parent.
			ViewGroup.LayoutParams p = upperKeyboard.getLayoutParams();
			ViewGroup parent = (ViewGroup)upperKeyboard.getParent();
			int instIndex = parent.indexOfChild(k);
			parent.removeView(k);

			// Type 0 builds a plain Keyboard and type 1 a ScalePad; for the upper keyboard the
			// ScalePad falls back to scale 13 when none is stored.
			switch (type) {
			case 0:
				if (whichKb == 0) upperKeyboard = new Keyboard(this, null);
				else lowerKeyboard = new Keyboard(this, null);
				break;
			case 1:
				if (whichKb == 0) {
					upperKeyboard = new ScalePad(this);
					upperKeyboard.setScale(getScaleSteps(prefs.getInt("kb_scale_0", 13)), prefs.getInt("", 5));
				} else {
					lowerKeyboard = new ScalePad(this);
					lowerKeyboard.setScale(getScaleSteps(prefs.getInt("kb_scale_1", 0)), prefs.getInt("", 0));
				}
				break;
			}
			// A type other than 0 cannot use MPE, so channel 16 is moved back to 0.
			if (type != 0 && getIntPref("kb_midi_channel_0", 0) == 16) setMidiChannel(0, 0);
			(whichKb == 0 ? upperKeyboard : lowerKeyboard).addListener(this);
			(whichKb == 0 ? upperKeyboard : lowerKeyboard).setTypeface(typeface);
			if (octaveSelector != null) {
				octaveSelector.addKeyboard(whichKb == 0 ? upperKeyboard : lowerKeyboard, octaveSelector.getNote(whichKb), 0);
				(whichKb == 0 ? upperKeyboard : lowerKeyboard).addListener(octaveSelector);
			}
			parent.addView(whichKb == 0 ? upperKeyboard : lowerKeyboard, instIndex, p);		
			// An explicit type change also applies the current skin renderer and reloads
			// preferences so that the new view gets channels and settings.
			if (typeParam >= 0) {
				SkinHost theme = whichKb == 0 ? upperKeyboard : lowerKeyboard;
				SkinTheme skin = ObjectTunnel.getSkin();
				if (skin != null) {
					theme.setRenderer(skin.createRenderer(theme));
				} else theme.setRenderer(null);
				loadPreferences();
			}
			(whichKb == 0 ? upperKeyboard : lowerKeyboard).setScale(
				getScaleSteps(prefs.getInt("kb_scale_" + editIndex, 0)), prefs.getInt("" + editIndex, 0));
			return true;
		} catch (Exception n) {
			n.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Finds or creates the launchpad element for a pad index under the keyboard node of the chosen
	 * MIDI map, resetting that pad's channel override to -1. A default layout is built only when
	 * the node fails the child-count test and both size arguments are positive; layout 5 is used
	 * for pad 1, 4 for pad 2 and 3 otherwise.
	 */
	protected Element getLaunchpadXml(int pad, int minKey, int maxKey, int minRequired) throws IOException, ParserConfigurationException, SAXException {
		String file = prefs.getString("midi_map", "default.xml");
		
		NodeList node = ObjectTunnel.getInstance().queryMidiMap(file, "keyboard/launchpad", false);
		Element pNode;
		channelOverrides[pad] = -1;
		
		if (node != null && node.getLength() != 0)
			pNode = XmlUtils.findOrCreateElement(node.item(0).getParentNode(), "launchpad", pad, true);
		else pNode = XmlUtils.findOrCreateElement(
				XmlUtils.findOrCreateElement(ObjectTunnel.getInstance().midiMapDoc.getDocumentElement(), "keyboard", -1, true), 
				"launchpad", pad, true);
		
		// minRequired -1 turns off the minimum-count part of the test. Callers that pass -1 sizes
		// never build a layout.
		if ((pNode.getElementsByTagName("").getLength() == 0 || (minRequired != -1 && pNode.getElementsByTagName("").getLength() < minRequired)) 
				&& minKey > 0 && maxKey > 0) {
			int layout = 3;
			if (pad == 1) layout = 5;
			else if (pad == 2) layout = 4;
			
			buildPadLayout(pNode, minKey, maxKey, layout, 0, 0, 0);
		} else if (pNode.hasAttribute("")) {
			channelOverrides[pad] = XmlUtils.getIntAttribute(pNode, "");
			DebugLog.log(3, "" + pad + ", force ch.: " + channelOverrides[pad]);
		}
		return pNode;
	}
	
	private void showHint(String text, boolean longDuration) {
		Toast.makeText(this, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
	
	protected void updateTitle() {
		setTitle(keyboardCount > 1 ? (editIndex == 0 ? "" : "") : "");
	}
	
	/**
	 * Returns the first view whose screen bounds strictly contain the point, checking in order:
	 * keyboards, control views, text views other than displays, shortcut views, context buttons,
	 * the drag handle and the program-change entry. Points on an edge pixel miss.
	 */
	protected View findViewAt(float x, float y, int action) {
		// The keyboards are only tested while their container is visible.
		if (((View)upperKeyboard.getParent()).getVisibility() == View.VISIBLE) {
			upperKeyboard.getLocationOnScreen(viewLocation);
			if (x > viewLocation[0] && x < viewLocation[0] + upperKeyboard.getWidth()
					&& y > viewLocation[1] && y < viewLocation[1] + upperKeyboard.getHeight()) return upperKeyboard;
			if (keyboardCount > 1) {
				lowerKeyboard.getLocationOnScreen(viewLocation);
				if (x > viewLocation[0] && x < viewLocation[0] + lowerKeyboard.getWidth()
						&& y > viewLocation[1] && y < viewLocation[1] + lowerKeyboard.getHeight()) return lowerKeyboard;
			}
		}
		// A control is skipped if it or its parent is GONE.
		for (int n = 0; n < controlViewIds.length; n++) {
			View view = findViewById(controlViewIds[n]);
			if (view != null && view.getVisibility() != View.GONE && ((View)view.getParent()).getVisibility() != View.GONE) {
				view.getLocationOnScreen(viewLocation);
				if (x > viewLocation[0] && x < viewLocation[0] + view.getWidth()
						&& y > viewLocation[1] && y < viewLocation[1] + view.getHeight()) return view;
			}
		}
		// Display-only fields and the sysex buttons are excluded so touches on them do not reach
		// handleButtonClick.
		for (int n = 0; n < textViewIds.length; n++) {
			if (textViewIds[n] != -1 && textViewIds[n] != R.id.bpc_pdisplay && textViewIds[n] != R.id.bpc_msbdisplay 
					&& textViewIds[n] != R.id.bpc_lsbdisplay && textViewIds[n] != R.id.syx_record 
					&& textViewIds[n] != R.id.syx_play && textViewIds[n] != R.id.pc_sos) {
				View view = findViewById(textViewIds[n]);
				if (view != null && view.isShown()) {
					view.getLocationOnScreen(viewLocation);
					if (x > viewLocation[0] && x < viewLocation[0] + view.getWidth()
							&& y > viewLocation[1] && y < viewLocation[1] + view.getHeight()) return view;
				}
			}
		}
		View shortcut = findViewById(R.id.kb_sc);
		if (shortcut != null && shortcut.getVisibility() != View.GONE) {
			shortcut.getLocationOnScreen(viewLocation);
			if (x > viewLocation[0] && x < viewLocation[0] + shortcut.getWidth()
					&& y > viewLocation[1] && y < viewLocation[1] + shortcut.getHeight()) return shortcut;
		}
		View shortcutContainer = findViewById(R.id.kb_sc_cont);
		if (shortcutContainer != null && shortcutContainer.getVisibility() != View.GONE) {
			shortcutContainer.getLocationOnScreen(viewLocation);
			if (x > viewLocation[0] && x < viewLocation[0] + shortcutContainer.getWidth()
					&& y > viewLocation[1] && y < viewLocation[1] + shortcutContainer.getHeight()) return shortcutContainer;
		}
		View context = findViewById(R.id.msa_context);
		if (context != null) {
			context.getLocationOnScreen(viewLocation);
			if (x > viewLocation[0] && x < viewLocation[0] + context.getWidth()
					&& y > viewLocation[1] && y < viewLocation[1] + context.getHeight()) return context;
		}
		View contextBlind = findViewById(R.id.msa_context_blind);
		if (contextBlind != null) {
			contextBlind.getLocationOnScreen(viewLocation);
			if (x > viewLocation[0] && x < viewLocation[0] + contextBlind.getWidth()
					&& y > viewLocation[1] && y < viewLocation[1] + contextBlind.getHeight()) return contextBlind;
		}
		if (dragHandle != null) {
			dragHandle.getLocationOnScreen(viewLocation);
			if (x > viewLocation[0] && x < viewLocation[0] + dragHandle.getWidth()
					&& y > viewLocation[1] && y < viewLocation[1] + dragHandle.getHeight()) return dragHandle;
		}
		// The entry is only tested when its panel is shown: in portrait when the split is at 0.52
		// or more, in landscape when the container is visible.
		if (portrait && splitRatio >= 0.52f || !portrait && findViewById(R.id.kb_prgchangecontainer).getVisibility() == View.VISIBLE) {
			PrgChangeEntry entry = (PrgChangeEntry)findViewById(R.id.kb_prgchanger);
			if (entry.getVisibility() != View.VISIBLE) return null;
			entry.getLocationOnScreen(viewLocation);
			if (x > viewLocation[0] && x < viewLocation[0] + entry.getWidth()
					&& y > viewLocation[1] && y < viewLocation[1] + entry.getHeight()) return entry;
		}
		return null;
	}
	
	@Override
	protected void onMidiInput(int message, int value, byte[] extended, long timeStamp) {
		try {
		   	// Incoming bytes go to both keyboards for MPE handling and to the sysex librarian if
		   	// it exists.
		   	upperKeyboard.sendMpeData(extended);
		   	if (keyboardCount > 1) lowerKeyboard.sendMpeData(extended);
		   	SysexLibrarian library = (SysexLibrarian)findViewById(ViewIds.pc_sysexlib);
		   	if (library != null) library.onMidiInput(extended);
		    
		    // Incoming values for fader 4's controller on the default channel feed the tick
		    // listeners, as a fader move does.
		    if ((extended[0] & 0xff) == (defaultChannel | 0xb0) && extended[1] == midiMessages[3][1] && sensorListeners != null) {
				for (TickListener listener : sensorListeners) {
					listener.onTick(3, Math.max(1, extended[2]));
				}
		   	}
	 		// Rows 1 to 4 match incoming control changes on defaultChannel to the modulation wheel
	 		// and faders 3 to 5, so outside changes move them and update their labels.
	 		for (int n = 0; n < 4; n++) {
	 			try {
		 			if ((extended[0] & 0xff) == (midiMessages[n + 1][0] & 0xf0 | defaultChannel) && extended[1] == midiMessages[n + 1][1]) {
		 				(n == 0 ? controlWheel : (n == 1 ? fader3 : (n == 2 ? fader4 : fader5))).setValue(extended[2]);
		 				String leading = extended[2] < 10 ? "  " : (extended[2] < 100 ? " " : "");
		 				((TextDisplay)findViewById(n == 0 ? R.id.val2 : (n == 1 ? R.id.val3 : (n == 2 ? R.id.val4 : R.id.val5))))
		 						.setTextSafe(leading + String.valueOf(extended[2]));
		 			}
	 			} catch (Exception e) {}	
	 		}
	 		
	 		// Each pad that has an XML node gets a chance to react to the message.
	 		for (int n = 0; n < 4; n++) {
	 			PreferenceNode pad = getPadView(n);
	 			if (pad != null && pad.getXMLNode() != null)
	 				dispatchMidi(n, extended);
	 		}
		} catch (Exception np) {np.printStackTrace();}
	}
	
	@Override
	public void onUiMessage(Message msg) {
		try {
			msg.getData();
	   		switch (msg.what) {
	    	// These codes are left to the superclass.
	    	case 0: case 1: case 2: case 3: case 6: case 7: case 33:
	    		super.onUiMessage(msg);
	    		return;
	    	case 8460:
	    		resetPadsForMode(true);
	    		return;
	    	// Each repeat steps the value again and shortens the interval by 25 ms until it
	    	// reaches 100, so the delay goes 500, 475 and on down to 100.
	    	case 16384:
	    	case 16385:
	    		// auto repeat of the value buttons, speeding up
	    		stepValue(msg.what == 16384 ? 1 : -1);
	    		// A copy is sent because the delivered message is recycled after it is handled and
	    		// cannot be queued again.
	    		Message m = Message.obtain(msg);
		    	if (repeatDelay > 100) repeatDelay -= 25;
	    		uiHandler.sendMessageDelayed(m, repeatDelay);
	    		return;
	    	case 16386:
	    		int select = msg.getData().getInt("");
	    		// Uses the same packing as in onConfigurationChanged: bits 4 to 7 pick the pad
	    		// view and bits 8 to 13 the cell.
	    		if (select > 0) {
	    			getPadView(select >> 4 & 0xf).setValueAt(select >> 8 & 0x3f, (byte)1);
	    		}
	    		return;
	    	// Applies the stored pad-1 toggles again after the delay set in restorePadStates.
	    	case 16387:
	    		((LaunchPad)getPadView(1)).setToggled(prefs.getLong("kb_toggled_l", lastPressTime));
	    		return;
	    	default:
	    		return;
	   		}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Resizes the portrait areas for a new split. Values strictly between 0 and 1 are fractions;
	 * anything else is pixels and is divided by screenHeight, so 720 px on a 1920 px screen is
	 * 0.375 and is ignored as below 0.38.
	 */
	private void setSplitPosition(float position, boolean force) {
		try {
			View darkLayer = findViewById(R.id.dark);
			splitRatio = position > 0.0f && position < 1.0f ? position : position / screenHeight;
			if (splitRatio < 0.38f) return;
			if (layoutMode == 0) {
				splitThreshold = 0.8f;
			} else if (layoutMode == 1) {
				splitThreshold = 0.91f;
			} else if (layoutMode == 2) {
				splitThreshold = 0.74f;
			}
			// At or above the layout's limit (0.8, 0.91 or 0.74), a user drag is ignored, while a
			// rebuild clamps the split to 0.005 below the limit.
			if (splitRatio >= splitThreshold) {
				if (!configChanging) return;
				splitRatio = splitThreshold - 0.005f;
			}
			findViewById(R.id.kb_ctrls).setLayoutParams(new LinearLayout.LayoutParams(-1, 0, splitRatio - 0.08f));
			// expansion grows from 0 at split 0.38: a split of 0.63 gives 0.5, so the side pads
			// get weight 0.11 and the wheels 0.84.
			float expansion = (splitRatio - 0.38f) / 0.5f;
			float shrink = 1.0f - expansion;
			LinearLayout.LayoutParams padParams = new LinearLayout.LayoutParams(0, -1, 0.22f * shrink);
			findViewById(R.id.kb_pw1_pad).setLayoutParams(padParams);
			findViewById(R.id.kb_pw2_pad).setLayoutParams(padParams);
			float grow = expansion + 1.0f;
			LinearLayout.LayoutParams wheelParams = new LinearLayout.LayoutParams(0, -1, 0.56f * grow);
			findViewById(R.id.kb_ctrl1).setLayoutParams(wheelParams);
			findViewById(R.id.kb_ctrl2).setLayoutParams(wheelParams);
			((TextView)findViewById(R.id.kb_parameter_up)).setTextColor(splitRatio > 0.47f ? 0 : 0xff777777);
			((TextView)findViewById(R.id.kb_parameter_down)).setTextColor(splitRatio > 0.47f ? 0 : 0xff777777);
			((TextView)findViewById(R.id.kb_value_up)).setTextColor(splitRatio > 0.47f ? 0 : 0xff777777);
			((TextView)findViewById(R.id.kb_value_down)).setTextColor(splitRatio > 0.47f ? 0 : 0xff777777);
			// Fader and button weights only change while expansion is below 0.9 (split below
			// 0.83), unless force is set.
			if (expansion < 0.9f || force) {
				LinearLayout.LayoutParams buttonPadParams = new LinearLayout.LayoutParams(0, -1, Math.max(0.0f, shrink * 0.35f));
				findViewById(R.id.kb_f1_pad).setLayoutParams(buttonPadParams);
				findViewById(R.id.kb_f2_pad).setLayoutParams(buttonPadParams);
				findViewById(R.id.kb_f3_pad).setLayoutParams(buttonPadParams);
				LinearLayout.LayoutParams faderParams = new LinearLayout.LayoutParams(0, -1, Math.min(0.85f, grow * 0.65f));
				findViewById(R.id.kb_ctrl3).setLayoutParams(faderParams);
				findViewById(R.id.kb_ctrl4).setLayoutParams(faderParams);
				findViewById(R.id.kb_ctrl5).setLayoutParams(faderParams);
			}
			// The handle and the target arrows move right as the split grows.
			findViewById(R.id.kb_draghandle)
					.setPadding((int)(((splitRatio - 0.38f) * 10.0f + 2.0f) * density), 0, 0, (int)(density * 6.0f));
			findViewById(R.id.kb_dr_target_up).setPadding((int)((splitRatio - 0.38f) * 10.0f * density), 0, 0, 0);
			findViewById(R.id.kb_dr_target_down).setPadding((int)((splitRatio - 0.38f) * 10.0f * density), 0, 0, 0);
			// Past 0.52 the panel layout changes once, while the dark layer is still visible (or
			// on a rebuild): layoutMode 0 keeps the octave area, and modes 1 and 2 hide it, with
			// mode 2 also showing the program-change panel.
			if (splitRatio > 0.52f) {
				if (darkLayer.getVisibility() != View.GONE || configChanging) {
					darkLayer.setVisibility(layoutMode == 0 ? View.VISIBLE : View.GONE);
					((View)octaveSelector.getParent()).setVisibility(layoutMode == 0 ? View.VISIBLE : View.GONE);
					findViewById(R.id.kb_dr_settings).setVisibility(layoutMode == 0 ? View.VISIBLE : View.INVISIBLE);
					findViewById(R.id.kb_nothing).setVisibility(layoutMode > 0 ? View.VISIBLE : View.GONE);
					findViewById(R.id.kb_prgchangecontainer).setVisibility(layoutMode == 2 ? View.VISIBLE : View.GONE);
					setupPrgChangePanel();
				}
			} else if (darkLayer.getVisibility() == View.GONE) {
				// Going back below 0.52 restores the default panels, but only if they had been
				// switched.
				darkLayer.setVisibility(View.VISIBLE);
				((View)octaveSelector.getParent()).setVisibility(View.VISIBLE);
				findViewById(R.id.kb_prgchangecontainer).setVisibility(View.GONE);
				findViewById(R.id.kb_nothing).setVisibility(View.GONE);
				findViewById(R.id.kb_dr_settings).setVisibility(View.VISIBLE);
			}
			// The height left below the split is shared out according to layoutMode.
			float remaining = 1.0f - splitRatio;
			switch (layoutMode) {
			case 0:
				((View)octaveSelector.getParent()).setLayoutParams(new LinearLayout.LayoutParams(-1, 0, Math.max(0.08f, 0.18f * remaining)));
				darkLayer.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, Math.max(0.12f, remaining * 0.82f)));
				break;
			case 1:
				findViewById(R.id.kb_nothing).setLayoutParams(new LinearLayout.LayoutParams(-1, 0, remaining));
				break;
			case 2:
				findViewById(R.id.kb_nothing).setLayoutParams(new LinearLayout.LayoutParams(-1, 0, remaining - 0.25f));
				break;
			default:
				break;
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Applies a scale and base offset to the keyboard being edited and stores both. A ScalePad
	 * gets its base note passed again through onNoteChanged so it can rebuild.
	 */
	protected void applyScale(int[] steps, int index, int noff) {
		try {
			if (keyboardCount != 1 && editIndex != 0) {
				lowerKeyboard.setScale(steps, noff);			
				prefsEditor.putInt("kb_scale_1", index);
				prefsEditor.putInt("", noff);
				prefsEditor.commit();
				if (prefs.getInt("kb_type_1", 0) == 1) {
					int base = octaveSelector.getNote(1);
					lowerKeyboard.onNoteChanged(4, base * 10, base);
				}
			} else {
				upperKeyboard.setScale(steps, noff);
				prefsEditor.putInt("kb_scale_0", index);
				prefsEditor.putInt("", noff);
				prefsEditor.commit();
				if (prefs.getInt("kb_type_0", 0) == 1) {
					int base = octaveSelector.getNote(0);
					upperKeyboard.onNoteChanged(4, base * 10, base);
				}
			}
			// Only the display of the parameter being shown is refreshed.
			if (paramIndex == 5)
				updateParameterDisplay(index);
			else if (paramIndex == 6)
				updateParameterDisplay(noff);
		} catch (Exception n) {n.printStackTrace();}
	}
	
	@Override
	public synchronized void onDragStart(int sender, int channel, int key, int velocity) {
		// Keypad keys produce no aftertouch.
		if (isPrgChangeKey(sender, key)) return;
		// This test reads the upper keyboard's mode for both keyboards, so an upper mode above 3
		// silences aftertouch from both.
		if (mpeBendRange > 3) return;

		int mode = sender == 0 ? mpeBendRange : lowerMpeRange;
		if (mode <= 1) {
			noteMessage[0] = (byte)(channel | 0xa0);
			noteMessage[1] = (byte)key;
			noteMessage[2] = (byte)(mode != 0 ? 127 - velocity : velocity);
			try {sendMidi(noteMessage);} catch (Exception e) {}
		} else if (mode <= 3) {
			pressureMessage[0] = (byte)(channel | 0xd0);
			pressureMessage[1] = (byte)(mode != 2 ? 127 - velocity : velocity);
			try {sendMidi(pressureMessage);} catch (Exception e) {}
		}
	}
	
	@Override
	public synchronized void onMpeMessage(byte[] data) {
		try {
			// MPE messages built by the generator are sent unchanged.
			sendMidi(data);
		} catch (Exception e) {}
	}
	
	@Override
	protected void onEditStateChanged(int index, boolean force) {
		try {
			// Reloads a pad from its XML after editing. The -1 size arguments never build a
			// default layout, and for the multi-slider the expand button follows the new slider
			// count.
			if (index < 3) {
				padMessages[index] = ((LaunchPad)getPadView(index)).loadPads(index, getLaunchpadXml(index, -1, -1, -1), this);
			} else {
				padMessages[index] = ((MultiSlider)getPadView(index)).loadWithNode(index, loadColorCodes(), this);
				findViewById(R.id.kb_expand).setVisibility(getPadView(3).getCount() > 9 ? View.VISIBLE : View.INVISIBLE);
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	public void onPointerMove(int key, float x, float y, float pressure) {
	}
	
	@Override
	public void onPressed(int front, int back, int value) {
	}
	
	@Override
	public void onSelect(int front, int back) {
	}
}
