/*
 * Base Activity shared by the control-surface screens: it binds to MIDIService to open the control
 * MIDI ports and routes touch, key and gamepad input to views, to the DAW mapper (functionHandler)
 * and to the DeviceController (keyboardSurface). onCreate reads preferences, screen size and the
 * UI Handler; onResume registers the native value listener, applies the skin and binds the
 * service, or opens the port picker first; onPause undoes the registration and the binding.
 * Function keys are mapped either to MIDI byte templates from an XML MIDI map or to surface
 * commands, and the same map supplies user scales and replies to SysEx queries. Most cross-screen
 * state lives in static fields of ObjectTunnel, and in the free version delayed Handler messages
 * switch features off one by one. Subclasses are recognised by activityMode and reached by casts:
 * 2 to Mixer, 3 to KeyboardActivity, 4 to XYPadActivity.
 */
package de.rennotro.cs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.device.protocol.DeviceController;

import de.rennotro.android.widget.ControlListener;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchListener;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.TickListener;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.nmj.MidiInput;
import de.rennotro.nmj.MidiInputCallback;
import de.rennotro.nmj.MidiListener;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiPort;
import de.rennotro.nmj.NativeMidiJamaX;
import de.rennotro.nmj.StateFlags;
import de.rennotro.nmj.ValueListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Many methods downcast this according to activityMode or the feature involved (KeyboardActivity,
 * XYPadActivity, BigTime, Mixer); each cast sits inside a try block, so on the wrong screen the
 * call is skipped rather than crashing.
 */
public class MIDISubActivity extends Activity implements MidiListener, ValueListener, ControlListener, SensorEventListener {

	/**
	 * Static, so every screen shares it: updateMidiRelay pushes a new relay state to the service
	 * only when the "midi_relay" preference differs from this value.
	 */
	protected static boolean midiRelayOn;
	/**
	 * Compared byte for byte in buildQueryResponse; a query equal to it can be answered by a query
	 * entry that has no "midi" attribute.
	 */
	protected static final byte[] MIDI_INQUIRY_HEADER = new byte[]{(byte)0xf0, (byte)0x7e, (byte)0x7f, (byte)0x06, (byte)0x01, (byte)0xf7};

	/**
	 * Second set of view ids tried by findViewAt, only after no view in touchZones[0] was hit.
	 */
	protected int[] extraTouchIds;
	protected Typeface typeface;
	/**
	 * Only row 0 is read here: view ids hit-tested in array order, and the first view whose bounds
	 * contain the point wins.
	 */
	protected int[][] touchZones;
	protected Display display;
	/**
	 * Receives params, command states, inputs and transport states from routeCsfKey; while it is
	 * null, routeCsfKey returns false and mapCsfCode returns -1.
	 */
	DeviceController keyboardSurface;
	protected int[][] functionTable;
	/**
	 * Created by setSequencer through DawMapper.createMapper and published to ObjectTunnel; it may
	 * be null, so callers check it first.
	 */
	protected DawMapper functionHandler;
	protected SharedPreferences prefs;
	protected MultitouchComponent multitouch;
	protected SharedPreferences.Editor prefsEditor;
	protected String[] extraLabels;
	/**
	 * One MIDI message per function-key slot, filled by loadMidiNodes; sendMappedMidi overwrites
	 * the last byte for the send and then restores it, so the stored last byte stays the "on"
	 * value.
	 */
	protected byte[][] midiBytes;
	protected TouchPanel floatingPanel;
	/**
	 * Row 0 holds each key's mode as used by sendMappedMidi: 2 sends on press only, +1/-1 toggles
	 * and flips sign on each press, and other values act as momentary on/off.
	 */
	protected byte[][] keyModes;
	protected long resumeTime;
	protected Handler uiHandler;
	protected long touchTime;
	protected SensorManager sensorManager;
	protected long lastEventTime;
	/**
	 * Listeners fed by onSensorChanged with tick type 4; onPause empties the list, so a meter has
	 * to be added again after a resume.
	 */
	protected Vector<TickListener> sensorListeners;
	protected int screenWidth;
	protected Context appContext;
	protected int screenHeight;
	protected ServiceConnection conn;
	protected int activityId;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; many callers wrap their use
	 * in try blocks because it can be null.
	 */
	protected MIDIService midiService;
	protected int controlOutPort;
	protected MidiInput controlInput;
	protected int controlInPort;
	protected MidiInputCallback inputCallback;
	/**
	 * Id of the DAW mapper in use; onResume reads it from the "sequencer" preference, and
	 * setSequencer updates it.
	 */
	protected int sequencer;
	protected MidiListener midiListener;
	/**
	 * Selects per-screen behaviour and the modeNames entry used in user-key preference names.
	 */
	protected int activityMode;
	protected Dialog alertDialog;
	protected SkinTheme skin;
	private boolean touchActive;
	protected int spareCount, spareLimit;
	protected boolean freeVersion;
	int keyState;
	protected boolean tabletLayout, demoBlocked;
	private MapImportCallback importCallback;
	protected boolean modeChanged, modeApplied, functionKeysFloating, sfkHidden, dawKeysShown, portrait, mapperReady;
	protected MidiOutput controlOutput;
	protected boolean connectionDialogShown;
	protected float density;
	protected boolean reconnect;
	protected int pairIndex;
	protected boolean connecting;
	protected int tripleIndex;
	protected boolean handshakeDone, pressureChanged, hasSystemChrome;
	/**
	 * The "daw_wtp" value last applied; onResume runs the switch again only when the preference
	 * differs or "wtp_ssc" is set.
	 */
	protected int midiInPort, midiOutPort, layoutCode, screenFlags, wtpMode;
	protected boolean wideScreen, compactMode;
	protected boolean menuRequested, resumed;
	/**
	 * Palette taken from ObjectTunnel; indices 3, 4 and 15 are replaced by applyTrackColors, and 8
	 * and 9 serve as the off and on colours of buttons.
	 */
	protected int[] colors;
	protected NodeList midiNodes;
	protected Element userElement;
	protected byte[] pendingSysex;
	protected Document midiMapDoc;
	protected Point touchPoint;
	protected int[] topLocation = new int[2];
	/**
	 * Start values are inverted (min at MAX_VALUE, max at MIN_VALUE), so the first real sample
	 * recorded by recordPressure replaces each; the four values persist as "ttp".
	 */
	protected float pressureMin = Float.MAX_VALUE, pressureMax = Float.MIN_VALUE, sizeMin = Float.MAX_VALUE, sizeMax = Float.MIN_VALUE;
	protected int[] viewLocation = new int[2];
	/**
	 * Rings of 24 reusable arrays that sendIntMessage fills in turn for its payloads, so a slot is
	 * written again after 24 more messages of the same kind.
	 */
	private int[][] pairBuffer = new int[24][2], tripleBuffer = new int[24][3];
	/**
	 * Row 0 holds the F1–F8 view ids, row 1 the function code assigned to each (loadUserKeys
	 * replaces it; 0 to -7 open screens), and row 2 the last state set by setFunctionKeyState.
	 */
	protected int[][] keyTable = new int[][]{{ViewIds.csf_f1, ViewIds.csf_f2, ViewIds.csf_f3, ViewIds.csf_f4, ViewIds.csf_f5, ViewIds.csf_f6, ViewIds.csf_f7, ViewIds.csf_f8}, 
											 {ViewIds.csf_f1, ViewIds.csf_f2, ViewIds.csf_f3, ViewIds.csf_f4, ViewIds.csf_f5, ViewIds.csf_f6, ViewIds.csf_f7, ViewIds.csf_f8}, 
											 {0,0,0,0,0,0,0,0}};
	/**
	 * Indexed by pointer id: the component that took a pointer's down gets that pointer's moves
	 * and up even when the finger leaves its bounds; ids of 12 or more throw and are caught in
	 * dispatchTouchEvent.
	 */
	protected TouchListener[] touchTargets = new TouchListener[12];
	/**
	 * Key titles; a non-empty "title" attribute read by loadMidiNodes replaces the entry for its
	 * slot.
	 */
	protected String[] functionNames = new String[]{"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8"};
	/**
	 * assignIndex is -1 when assignment mode is off; the context menu sets 1 for the MIDI edit
	 * entry and 0 for the DAW edit entry.
	 */
	protected int defaultIndex = 13, assignIndex = -1;
	protected boolean hexMixer = true;
	/**
	 * Set once by sendMidi after the first NetworkOnMainThreadException; from then on every send
	 * goes through sendAsync.
	 */
	protected boolean sendOnMainThread = false;
	/**
	 * Absolute path of the document in midiMapDoc; loadMidiMap compares it to skip reloading the
	 * same file.
	 */
	protected String currentMapPath = "";
	protected Point downPoint = new Point(), lastTouchPoint = new Point();
	/**
	 * onCreate creates ten empty queues.
	 */
	protected Vector[] messageQueues = new Vector[10];
	/**
	 * Timestamp of the last accepted accelerometer event, used to drop events that arrive too
	 * close together.
	 */
	long lastSensorTime = 0L;
	/**
	 * The last eight normalised tilt values; onSensorChanged shifts them left and averages them.
	 */
	float[] accelHistory = new float[8];
	/**
	 * Indexed by activityMode, so mode 3 stores its keys under "userkeys_keyboard_<label>"; index
	 * 0 is empty.
	 */
	private String[] modeNames = new String[]{"", "transport", "mixer", "keyboard", "xy", "bigtime"};

	/**
	 * Handles message 8452; bit 0x40 is set first, so a later updateMidiRelay forces the
	 * preference back to off instead of scheduling another cutoff.
	 */
	protected void disableMidiRelay() {
		ObjectTunnel.disabledFeatures |= 0x40;
		showDemoDisabled("MIDI Relay");
		// midiService may be unbound; if setRelay throws, the preference write after it is skipped
		// as well.
		try {
			midiService.setRelay(false);
			prefsEditor.putBoolean("midi_relay", false);
			prefsEditor.commit();
		} catch (Exception ex) {}
	}

	/**
	 * Handles message 8458: sets bit 0x2000, turns MPE off on the keyboard screen and resets
	 * "kb_midi_channel_0" to 0.
	 */
	protected void disableMpeMode() {
		ObjectTunnel.disabledFeatures |= 0x2000;
		showDemoDisabled("MPE mode");
		try {
			((KeyboardActivity)this).setMpeMode(false);
			saveIntPref("kb_midi_channel_0", 0);
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Handles message 8455: sets bit 0x200 and resets the MTC display of the BigTime screen.
	 */
	protected void disableMtcDisplay() {
		ObjectTunnel.disabledFeatures |= 0x200;
		showDemoDisabled("MTC display");
		try {
			((BigTime)this).resetMtc();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Handles message 8454: sets bit 0x100, which also removes "Program / Bank Changes" from
	 * showControllerOptions.
	 */
	protected void disableProgramBankChange() {
		ObjectTunnel.disabledFeatures |= 0x100;
		showDemoDisabled("Program & Bank Change mode");
		try {
			((KeyboardActivity)this).setPrgChangeMode2(false);
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Handles message 8457: sets bit 0x800 and makes the BigTime screen redraw its timecode.
	 */
	protected void disableTimecodeShrink() {
		ObjectTunnel.disabledFeatures |= 0x800;
		showDemoDisabled("Timecode shrinking");
		try {
			((BigTime)this).refreshTimecode();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Handles message 8456; the bit is always set, but the dialog is skipped while the port picker
	 * is active.
	 */
	protected void disableMidiFeedback() {
		ObjectTunnel.disabledFeatures |= 0x400;
		if (ObjectTunnel.portSelectionActive) return;
		showDemoDisabled("MIDI input / controller feedback\n");
	}

	/**
	 * Replaces the service connection: the new one is bound before the old one is released, so the
	 * service keeps a binding during the switch.
	 */
	protected void bindMidiService() {
		try { 
			ServiceConnection oldConn = conn;
			conn = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// Once bound, the control output is opened on the "C_MIDI_out" port (default
					// "3"); the control input is opened only on screens 2 to 5, and openControls
					// runs after both.
					midiService = ((MIDIService.LocalBinder)service).getService();
					applyRemoteFlags();
					try {
						controlOutput = midiService.openControlOutput(Integer.valueOf(prefs.getString("C_MIDI_out", "3")).intValue(), midiListener);
						controlOutPort = controlOutput.getPort();
						// Mode 1 opens the output only; an input failure is only logged and does
						// not stop openControls.
						if (activityMode == 2 || activityMode == 5 || activityMode == 4 || activityMode == 3) {
							try {
								controlInput = midiService.openControlInput(Integer.valueOf(prefs.getString("C_MIDI_in", "3")).intValue(), midiListener);
								controlInPort = controlInput.getPort();
							} catch (Exception ex) {ex.printStackTrace();}
						}
						openControls();
					} catch (Exception exc) {
						if (exc.toString().indexOf("Invalid channel") != -1) {
							try { ObjectTunnel.getInstance().recheckIndices(Integer.valueOf(prefs.getString("C_MIDI_out", "3")).intValue());} 
							catch (Exception e) {}
						} else if (exc.toString().indexOf("no connectivity") != -1) openMidiPicker();
						else if (exc.toString().indexOf("Channel not configured") != -1) {
							String s = exc.toString();
							try {
								if (StateFlags.getMode(Integer.valueOf(prefs.getString("C_MIDI_out", "3")).intValue()) == 5) 
									s = "The selected MIDI interface does not provide an output";
							} catch (Exception e) {}
							showConnectionError(s);
						} else exc.printStackTrace();
					}
				}
				
				@Override
				public void onServiceDisconnected(ComponentName className) {
					// Only clears the reference; nothing is reopened here, and the next onResume
					// binds again.
					midiService = null;
					DebugLog.log(1, "unbound: " + className.toString());
				}
			};
			bindService(new Intent(this, MIDIService.class), conn, Context.BIND_AUTO_CREATE);
			if (oldConn != null) try { unbindService(oldConn); } catch (Exception e) {}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Maps the integer "rtp_remote_flags" onto two global bits: 0 clears both, 1 sets 0x1000 and
	 * clears 0x2000, and 2 or more sets both; each bit is written only when it differs, and a
	 * parse error leaves both unchanged.
	 */
	protected void applyRemoteFlags() {
		try {
			int i = Integer.parseInt(prefs.getString("rtp_remote_flags", "0"));
			boolean wtpOn = (StateFlags.getFlags(-1) & 0x1000) != 0;
			if (i > 0 && !wtpOn) StateFlags.setFlags(-1, StateFlags.getFlags(-1) | 0x1000);
			else if (i == 0 && wtpOn) StateFlags.setFlags(-1, StateFlags.getFlags(-1) & ~0x1000);
			boolean rtpOn = (StateFlags.getFlags(-1) & 0x2000) != 0;
			if (i > 1 && !rtpOn) StateFlags.setFlags(-1, StateFlags.getFlags(-1) | 0x2000);
			else if (i < 2 && rtpOn) StateFlags.setFlags(-1, StateFlags.getFlags(-1) & ~0x2000);
		} catch (Exception e) {}
	}

	/**
	 * Drops every pointer capture, so the next move of any finger is hit-tested again.
	 */
	protected void clearTouchComponents() {
		try {
			for (int i = 0; i < touchTargets.length; i++) touchTargets[i] = null; 
		} catch (Exception ex) {}
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
		if (Build.VERSION.SDK_INT > 8 && DebugLog.isGamepad(motionEvent)) {
			int i = GamepadMapper.getChangedHats(motionEvent);
			// Bit 1 of the changed-hat mask is the X axis and bit 2 the Y axis; a negative axis
			// value means left or up.
			if ((i & 1) != 0) {
				if (motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X) < 0) {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
					event.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, event);
					keyState |= 1;
				} else if (motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X) > 0) {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
					event.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, event);
					keyState |= 2;
				} else {
					// The hat is centred on this axis: release every direction recorded as down
					// and clear its bit.
					if ((keyState & 1) != 0) {
						KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
						event.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, event);
						keyState &= ~1;
					}
					if ((keyState & 2) != 0) {
						KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
						event.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
						keyState &= ~2;
					}
				}
			}
			if ((i & 2) != 0) {
				if (motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y) < 0) {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
					event.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_UP, event);
					keyState |= 4;
				} else if (motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y) > 0) {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
					event.setSource(InputDevice.SOURCE_DPAD);
					onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, event);
					keyState |= 8;
				} else {
					if ((keyState & 4) != 0) {
						KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
						event.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_UP, event);
						keyState &= ~4;
					}
					if ((keyState & 8) != 0) {
						KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
						event.setSource(InputDevice.SOURCE_DPAD);
						onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, event);
						keyState &= ~8;
					}
				}
			}
			// No hat changed, so the event goes to the general gamepad handler; gamepad motion is
			// consumed either way.
			if (i == 0) ObjectTunnel.getInstance().handleGamepadInput(motionEvent, null);
			return true;
		} 
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			// Gamepad keys go straight to ObjectTunnel, whose result is returned, and skip the
			// volume and space handling below.
			if (Build.VERSION.SDK_INT > 8 && DebugLog.isGamepad(event)) {
				return ObjectTunnel.getInstance().handleGamepadInput(null, event);  
			}   
			
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			boolean down = event.getAction() == KeyEvent.ACTION_DOWN; 
			// Volume keys switch screens by orientation: in landscape volume-up opens the TouchDAW
			// screen and volume-down calls onSearchRequested, and in portrait the two are swapped;
			// ACTION_MULTIPLE events are consumed without action.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) { 
				if (event.getAction() == KeyEvent.ACTION_MULTIPLE) return true;
				else if (screenWidth > screenHeight) ObjectTunnel.getInstance().openTouchDaw();
				else onSearchRequested();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (event.getAction() == KeyEvent.ACTION_MULTIPLE) return true;
				else if (screenWidth > screenHeight) {
					// Landscape volume-down on screen 5 ignores the key-up, so only the key-down
					// reaches onSearchRequested.
					if (activityMode == 5 && action == KeyEvent.ACTION_UP) return true;
					else onSearchRequested();
				} else ObjectTunnel.getInstance().openTouchDaw();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_SPACE) {
				// Space is sent straight to onKeyDown or onKeyUp and returns their result instead
				// of going through the default dispatch.
				return down ? onKeyDown(keyCode, event) : onKeyUp(keyCode, event);
			} 
		} catch (Exception e) {}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			int action = ev.getAction() & 0xff;
		 
			// Shifts the event by the top view's screen position, adding only positive parts, so
			// its coordinates can be compared with the getLocationOnScreen bounds that findViewAt
			// uses; for example, top at (0, 48) adds 48 to y.
			int[] sub = getTopOffset();
		
			if (sub[0] != 0 || sub[1] != 0) ev.offsetLocation(sub[0] > 0 ? sub[0] : 0, sub[1] > 0 ? sub[1] : 0);
			
			if (action == MotionEvent.ACTION_UP) {
				downPoint.x = (int)ev.getX();
				downPoint.y = (int)ev.getY();
				
				if (touchActive) { 
					int dst = Math.abs(downPoint.x - lastTouchPoint.x);
				}
				boolean chrome = hasSystemChrome;
				
				// Hit-test at the last finger's position, without control-zone filtering.
				View butt = findViewAt(ev.getX(), ev.getY(), false);
				
				// On the final up, the first captured target by slot index gets the release and is
				// cleared, and the method returns at once without the hit-test result below.
				for (int ti = 0; ti < touchTargets.length; ti++) {
					if (touchTargets[ti] != null) {
						boolean handled = ((MultitouchComponent)touchTargets[ti]).onTouch2(ev, 0);
						touchTargets[ti] = null;
						if (activityMode == 2 && !handled) return findViewById(ViewIds.m_scroll).onTouchEvent(ev);
						return true;
					}
				} 
				
				// Nothing under the finger: the release goes to onTimecodeTouch with mode 0.
				if (butt == null) {
					onTimecodeTouch(0, ev, 0);
					if (activityMode == 2) return findViewById(ViewIds.m_scroll).onTouchEvent(ev);
					return true;
				} else {
					// Buttons are checked before TextView on purpose: Button is a TextView, so the
					// order decides that buttons get clicks rather than drags.
					if (isButtonLike(butt)) {
						handleButtonClick(butt.getId(), 0, 0);
					} else if (butt instanceof MultitouchComponent) {
						boolean handled = ((MultitouchComponent)butt).onTouch2(ev, 0);
						if (activityMode == 2 && !handled) return findViewById(ViewIds.m_scroll).onTouchEvent(ev);
					} else if (butt instanceof TextView) {
						onTouchDrag(butt.getId(), 0, ev, 0);
						if (activityMode == 2) return findViewById(ViewIds.m_scroll).onTouchEvent(ev);
					}
				}
			} else if ((action & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
				// Bits 8–15 of the action hold the pointer index; for example, action 0x0106 gives
				// index 1.
				int pId = (ev.getAction() >> 8) & 0xff;
				for (int i = 0; i < ev.getPointerCount(); i++) {
					// A captured pointer releases its own target and frees the slot, whatever lies
					// under the finger now.
					if (i == pId && touchTargets[ev.getPointerId(i)] != null) {
						touchTargets[ev.getPointerId(i)].onTouch2(ev, i);
						touchTargets[ev.getPointerId(i)] = null;
						return true;
					}
				} 
				// Uncaptured pointer: hit-test where it lifted and deliver the release to that
				// view.
				for (int i = 0; i < ev.getPointerCount(); i++) {
					if (i == pId) {
						View butt = findViewAt(ev.getX(i), ev.getY(i), false);
							
						if (butt != null) {
							if (isButtonLike(butt)) handleButtonClick(butt.getId(), 0, 0);
							else if (butt instanceof MultitouchComponent) ((MultitouchComponent)butt).onTouch2(ev, i);
							else if (butt instanceof TextView) onTouchDrag(butt.getId(), 0, ev, i);
						}
					}
				}
			} else if (action == MotionEvent.ACTION_DOWN) {
				// First finger down: remember its position and start a new gesture.
				View butt = findViewAt(ev.getX(), ev.getY(), true);
				touchActive = true;
				lastTouchPoint.x = (int)ev.getX();
				lastTouchPoint.y = (int)ev.getY();
				
				System.currentTimeMillis();
				 
				if (butt == null) {
					onTimecodeTouch(1, ev, 0);
					if (activityMode == 2) return findViewById(ViewIds.m_scroll).onTouchEvent(ev);
					return true;
				} else {	
					// On the mixer in the free version, a disabled channel shows a toast, but the
					// touch is still routed below.
					if (activityMode == 2 && !butt.isEnabled() && ObjectTunnel.isFree) {
						Toast.makeText(getAppContext(), "Demo mode - Channel temporarily disabled", Toast.LENGTH_SHORT).show();
					}

					if (isButtonLike(butt)) handleButtonClick(butt.getId(), 1, 0);
					else if (butt instanceof MultitouchComponent) {
						// The first pointer always takes slot 0, so moves of pointer id 0 reach
						// this component until the up.
						touchTargets[0] = (MultitouchComponent)butt;
						boolean handled = ((MultitouchComponent)butt).onTouch2(ev, 0);
						if (activityMode == 2 && !handled) return findViewById(ViewIds.m_scroll).onTouchEvent(ev);
					} else if (butt instanceof TextView) {
						onTouchDrag(butt.getId(), 1, ev, 0);
						if (activityMode == 2) return findViewById(ViewIds.m_scroll).onTouchEvent(ev);
					}
				}
			} else if ((action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
				// touchActive is cleared as soon as a second finger lands.
				touchActive = false;
				int pId = (ev.getAction() >> 8) & 0xff; 
				for (int i = 0; i < ev.getPointerCount(); i++) {
					if (ev.getPointerId(i) == pId) {
						View butt = findViewAt(ev.getX(i), ev.getY(i), true);
						if (butt != null) { 
							if (isButtonLike(butt)) {
								// A button does not capture the pointer, so its slot is emptied
								// and later moves are hit-tested afresh.
								touchTargets[pId] = null;
								handleButtonClick(butt.getId(), 1, i);
							}
							else if (butt instanceof MultitouchComponent) {
								touchTargets[pId] = (MultitouchComponent)butt;
								((MultitouchComponent)butt).onTouch2(ev, pId);
							}
							else if (butt instanceof TextView) onTouchDrag(butt.getId(), 1, ev, i);
						}
					}
				} 
			} else if (action == MotionEvent.ACTION_MOVE) {
				// Captured pointers follow their target; the others are hit-tested on every move,
				// so a finger sliding onto a MultitouchComponent drives it without a down there,
				// while buttons never react to moves.
				for (int i = 0; i < ev.getPointerCount(); i++) {
					int id = ev.getPointerId(i);
					if (touchTargets[id] != null) {
						boolean handled = touchTargets[id].onTouch2(ev, i);
						if (activityMode == 2 && !handled) return findViewById(ViewIds.m_scroll).onTouchEvent(ev);						
					} else {
						View butt = findViewAt(ev.getX(i), ev.getY(i), false);
						
						if (butt == null) {
							onTimecodeTouch(-1, ev, i);
						} else if (butt instanceof MultitouchComponent && !isButtonLike(butt)) {
							boolean handled = ((MultitouchComponent)butt).onTouch2(ev, i);
							if (activityMode == 2 && !handled) return findViewById(ViewIds.m_scroll).onTouchEvent(ev);
						} else if (butt instanceof TextView) {
							// Moving over a TextView removes pending messages with code 65574 from
							// the UI handler.
							uiHandler.removeMessages(65574);
							if (activityMode == 2) return findViewById(ViewIds.m_scroll).onTouchEvent(ev); 
						}
					} 
				} 
			}
		} catch (Exception e) {e.printStackTrace();}
		// Reached after most down, pointer and move paths and when an exception was caught; false
		// is returned, and the default view dispatch is not called.
		return false;
	}

	protected Context getAppContext() {
		return appContext;
	}

	/**
	 * Blocks the UI through demoBlocked until OK is pressed and replaces any open alertDialog;
	 * "MTC display" gives "MTC display is now disabled!", while a name ending in " are" drops the
	 * "is".
	 */
	protected void showDemoDisabled(String feature) {
		demoBlocked = true;
		try { alertDialog.dismiss(); } catch (Exception ex) {}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			if (!feature.endsWith(" are")) builder.setMessage(feature + " is now disabled!");
			else builder.setMessage(feature + " now disabled!");
			builder.setTitle("Demo mode");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try { applyImmersiveMode(); } catch (Exception ex) {}
					demoBlocked = false;
			}	});
			alertDialog = builder.show();
		} catch (Exception ex) {}
	}

	/**
	 * Returns the shared topLocation array when the top view is visible, so a caller that keeps it
	 * sees its contents change on the next call; {0, 0} otherwise.
	 */
	int[] getTopOffset() {
		View top = findViewById(ViewIds.top);
		if (top != null && top.getVisibility() == View.VISIBLE) {
			top.getLocationOnScreen(topLocation);
			return topLocation;
		}
		return new int[]{0, 0};
	}

	protected void clearTouchTarget(int index) {
		try {
			touchTargets[index] = null;
		} catch (Exception ex) {}
	}

	/**
	 * The instruction toast appears only on screen 1 and only when assignment mode is switched on.
	 */
	public void setAssignmentMode(int mode) {
		assignIndex = mode;
		if (assignIndex != -1 && activityMode == 1) try {
			Toast.makeText(this, "Touch F-key and select functions from list.\nTouch context menu again to exit assignment mode", Toast.LENGTH_LONG).show();
		} catch (Exception ex) {}
	}

	/**
	 * The record button bitmap is tinted with the track colour colors[3]; screens 1 and 5 use the
	 * t_rec_0 drawable and the others record_0.
	 */
	protected void loadBackground() {
		try {
			ObjectTunnel.recordBitmap = DebugLog.tintedDrawable(getResources(), activityMode != 1 && activityMode != 5 ? Drawables.record_0 : Drawables.t_rec_0, colors[3], 
												 screenWidth, density);
		} catch (Exception ex) {
			System.out.println(ObjectTunnel.getColors()); 
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the pressed key's column in row 0 and acts on the code in row 1; for example, code -4
	 * opens the keyboard on press and does nothing on release, while a positive code goes first to
	 * functionHandler and, if it declines, to routeCsfKey.
	 */
	protected void handleFunctionKey(int id, int state) {
		for (int i = 0; i < keyTable[0].length; i++) {
			if (id == keyTable[0][i]) {
				// codes 0..-7 switch screens instead of sending a key
				if (keyTable[1][i] <= 0 && keyTable[1][i] > -8) {
					if (state != 0 && keyTable[1][i] != 0) openScreen(keyTable[1][i]);
					return;
				}
				if (functionHandler != null && functionHandler.handleKey(keyTable[1][i], state, false, false)) return;
				routeCsfKey(keyTable[1][i], state);
				return;
			}
		}
	}

	/**
	 * Output and input are reopened separately, so a failure on one port does not stop the other.
	 */
	protected void reconnectMidi() {
		try {
			controlOutput = midiService.openControlOutput(Integer.valueOf(prefs.getString("C_MIDI_out", "3")).intValue(), midiListener);
			controlOutPort = controlOutput.getPort();
		} catch (Exception ex) {ex.printStackTrace();}
		try {
			controlInput = midiService.openControlInput(Integer.valueOf(prefs.getString("C_MIDI_in", "3")).intValue(), midiListener);
			controlInPort = controlInput.getPort();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Acts only when the "midi_relay" preference differs from the shared state; in the free
	 * version a relay already cut off is forced back to off, and otherwise turning it on schedules
	 * the cutoff message 8452 in 600000 ms (10 minutes) unless one is pending.
	 */
	protected void updateMidiRelay() {
		try {
			if (midiRelayOn != prefs.getBoolean("midi_relay", false)) {
				midiRelayOn = prefs.getBoolean("midi_relay", false);
				
				if (ObjectTunnel.isFree) {
					if ((ObjectTunnel.disabledFeatures & 0x40) != 0) {
						if (midiRelayOn) try {
							prefsEditor.putBoolean("midi_relay", false);
							prefsEditor.commit();
						} catch (Exception ex) {}
						midiRelayOn = false;
					} else if (midiRelayOn && !uiHandler.hasMessages(8452)) {
						Message m = Message.obtain();
						m.what = 8452;
						uiHandler.sendMessageDelayed(m, 600000);
					}
				}
				midiService.setRelay(midiRelayOn);
			}
			// Runs whether or not the relay changed, and clears resumed.
			applyImmersiveMode();
			resumed = false;
		} catch (Exception ex) {}
	}

	/**
	 * The saved value is a comma list; a list shorter than eight fills the leading keys and then
	 * stops at the caught exception, and no saved value leaves the keys unchanged.
	 */
	protected void loadUserKeys() {
		try {
			String keys = prefs.getString("userkeys_" + modeNames[activityMode] + "_" + functionHandler.getDawLabel(), null);
			if (keys != null) {
				String[] sp = keys.split(",");
				for (int i = 0; i < keyTable[1].length; i++) keyTable[1][i] = Integer.parseInt(sp[i]);
			}
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Opens the connection chooser with the current main and control ports; connection type 0
	 * changes only the main ports, and type 1 with a valid output stores and applies the control
	 * ports and then rebinds.
	 */
	protected void openMidiPicker() {
		try {
			ConnectionManager.getInstance(getApplicationContext(), new ConnectionManager.ConnectionListener() {
				@Override
				public void onConnect(int index, int connectionType, int midiIn, int midiOut, int led) {
					if (connectionType == 0) {
						try { ObjectTunnel.getInstance().midiService.changePorts(midiIn, midiOut, -1, -1, ObjectTunnel.getInstance().midiListener);} catch (Exception ex) {}
						return;
					}
					connecting = false;
					DebugLog.log(1, "sub cc chosen, i: " + midiIn + " o:" + midiOut + " " + connectionType);
					if (connectionType == 1 && midiOut >= 0) {
						// The editor is normally made in onCreate; this guard covers a callback
						// that arrives without it.
						if (prefsEditor == null) prefsEditor = prefs.edit();
						prefsEditor.putString("C_MIDI_in", String.valueOf(midiIn));
						prefsEditor.putString("C_MIDI_out", String.valueOf(midiOut));
						prefsEditor.commit();
						ObjectTunnel.needsPortSelection = false;
						ObjectTunnel.portSelectionActive = false;
						// The service opens control ports only once, so ports already open are
						// switched here before the new binding reads them.
						try { ObjectTunnel.getInstance().midiService.changePorts(-1, -1, midiOut, midiIn, midiListener);} catch (Exception ex) {}
						bindMidiService();
					}
				}
				
				@Override
				public void reset() {
					connecting = false;
				}
				
				@Override
				public void onSelect(int connectionType, int portIndex) {}
			}).openConnection(appContext, 1, -1, 
					   new int[]{Integer.valueOf(prefs.getString("MIDI_in", "2")).intValue(), Integer.valueOf(prefs.getString("C_MIDI_in", "3")).intValue()}, 
					   new int[]{Integer.valueOf(prefs.getString("MIDI_out", "2")).intValue(), Integer.valueOf(prefs.getString("C_MIDI_out", "3")).intValue()}, 
					   ObjectTunnel.getInstance().connectivityHelper);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the request codes 1638, the settings screen started from the context menu, and 16433
	 * and 16434, a map-file and a preset import. Result code 0 is a cancel and changes nothing.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
		if (resultCode == 0) return;
		Bundle msg = intent.getExtras();
		if (requestCode == 1638) {
			try {
				if (msg.getBoolean("exit")) {
					finish();
					try { ObjectTunnel.getInstance().exitApp(); } catch (Exception ex) {}
					return;
				}
				// The low two bits of resultCode pick the part to apply: 1 the main ports, 2 the
				// control ports; for any other value port handling is skipped, but sequencer,
				// power mode and colours below are still applied.
				int menuResult = resultCode & 0x03;
				if (menuResult == 1) {
					ObjectTunnel.getInstance().settingsChanging = true;
					// The same main ports with IFC 1 mean "reconnect": listeners are detached, the
					// ports are reopened and the port hooks are called again.
					if (midiInPort == msg.getInt("MIDI_IN") && midiOutPort == msg.getInt("MIDI_OUT") && msg.getInt("IFC", 0) == 1) {
						// same ports: reopen them
						try { midiService.getMidiInput().setListener((MidiListener)null); } catch (Exception ex) {}
						try { midiService.getMidiOutput().setListener((MidiListener)null); } catch (Exception ex) {}
						try {
							midiService.changePorts(midiInPort, midiOutPort, -1, -1, this);
							onPortChanged(0, midiService.getMidiInput());
							onPortChanged(1, midiService.getMidiOutput());
						} catch (Exception ex) {ex.printStackTrace();}
					} else {
						// Both ports changed: one changePorts call; otherwise each changed port
						// gets its own call, with -1 for the ports not being changed.
						if (midiInPort != msg.getInt("MIDI_IN") && midiOutPort != msg.getInt("MIDI_OUT")) {
							midiInPort = msg.getInt("MIDI_IN");
							midiOutPort = msg.getInt("MIDI_OUT");
							midiService.changePorts(midiInPort, midiOutPort, -1, -1, this);
							prefsEditor.putString("MIDI_in", String.valueOf(midiInPort));
							prefsEditor.putString("MIDI_out", String.valueOf(midiOutPort));
							onPortChanged(0, midiService.getMidiInput());
							onPortChanged(1, midiService.getMidiOutput());
						} else {
							if (midiInPort != msg.getInt("MIDI_IN")) {
								midiInPort = msg.getInt("MIDI_IN");
								midiService.changePorts(midiInPort, -1, -1, -1, this);
								prefsEditor.putString("MIDI_in", String.valueOf(midiInPort));
								onPortChanged(0, midiService.getMidiInput());
							}
							if (midiOutPort != msg.getInt("MIDI_OUT")) {
								midiOutPort = msg.getInt("MIDI_OUT");
								midiService.changePorts(-1, midiOutPort, -1, -1, this);
								prefsEditor.putString("MIDI_out", String.valueOf(midiOutPort));
								onPortChanged(1, midiService.getMidiOutput());
							}
						}
						// Mirrored into ObjectTunnel so the other screens see the new ports.
						ObjectTunnel.getInstance().midiInPort = midiInPort;
						ObjectTunnel.getInstance().midiOutPort = midiOutPort;
						prefsEditor.commit();
					}
				} else if (menuResult == 2) {
					ObjectTunnel.getInstance().settingsChanging = true;
					// The control-port branch works like the main one; the input extra defaults to
					// -1 for the comparisons, and the stored values are committed at the end.
					if (controlOutPort == msg.getInt("C_MIDI_OUT") && controlInPort == msg.getInt("C_MIDI_IN", -1) && msg.getInt("IFC", 0) == 2) {
						midiService.changePorts(-1, -1, msg.getInt("C_MIDI_OUT"), msg.getInt("C_MIDI_IN"), this);
					} else {
						if (controlOutPort != msg.getInt("C_MIDI_OUT") && controlInPort != msg.getInt("C_MIDI_IN", -1)) {
							midiService.changePorts(-1, -1, msg.getInt("C_MIDI_OUT"), msg.getInt("C_MIDI_IN"), this);
							controlOutPort = msg.getInt("C_MIDI_OUT");
							controlInPort = msg.getInt("C_MIDI_IN", -1);
							prefsEditor.putString("C_MIDI_in", String.valueOf(controlInPort));
							prefsEditor.putString("C_MIDI_out", String.valueOf(controlOutPort));
							onPortChanged(2, midiService.getControlOutput());
							onPortChanged(3, midiService.getControlInput());
						} else {
							if (controlOutPort != msg.getInt("C_MIDI_OUT")) {
								midiService.changePorts(-1, -1, msg.getInt("C_MIDI_OUT"), -1, this);
								controlOutPort = msg.getInt("C_MIDI_OUT");
								prefsEditor.putString("C_MIDI_out", String.valueOf(controlOutPort));
								onPortChanged(2, midiService.getControlOutput());
							}
							if (controlInPort != msg.getInt("C_MIDI_IN")) {
								midiService.changePorts(-1, -1, -1, msg.getInt("C_MIDI_IN"), this);
								controlInPort = msg.getInt("C_MIDI_IN");
								prefsEditor.putString("C_MIDI_in", String.valueOf(controlInPort));
								onPortChanged(3, midiService.getControlInput());
							}
						}
						ObjectTunnel.getInstance().controlInPort = controlInPort;
						ObjectTunnel.getInstance().controlOutPort = controlOutPort;
						prefsEditor.commit();
					}
				}
				
				// The sequencer is switched only when the result carries a different "SEQUENCER".
				if (sequencer != msg.getInt("SEQUENCER", sequencer)) setSequencer(msg.getInt("SEQUENCER"));
				// -2 marks an absent extra; -1 and above are applied.
				int powerMode = msg.getInt("POWER_MODE", -2);
				if (powerMode >= -1) ObjectTunnel.getInstance().setPowerMode(powerMode);
				// Colours are reapplied only when at least one of the three differs from the
				// current palette.
				if (colors[3] != msg.getInt("track_fg", colors[3]) || colors[4] != msg.getInt("track_fg_alt", colors[4]) || colors[15] != msg.getInt("meter_fg", colors[15])) {
					applyTrackColors(msg.getInt("track_fg", colors[3]), msg.getInt("track_fg_alt", colors[4]), msg.getInt("meter_fg", colors[15]));
				}
				// Calibration wins over XY resizing when both are requested.
				if (msg.getInt("CALIBRATE") > 0) {
					ObjectTunnel.getInstance().openTouchDaw();
					ObjectTunnel.getInstance().calibrate();
				} else if (msg.getInt("XY_RESIZE") == 1) {
					try {
						if (activityMode == 4) ((XYPadActivity)this).setPinchMode(true);
						else {
							ObjectTunnel.getInstance().openXyPad();
							// A background thread polls ObjectTunnel.currentActivity every 100 ms,
							// up to 10 times (about one second), until the XY pad screen is
							// current, then turns pinch mode on; a failed cast is caught.
							new Thread(new Runnable() {
								@Override
								public void run() {
									// wait up to a second for the XY pad to come up
									int tries = 0;
									while (!(ObjectTunnel.currentActivity instanceof XYPadActivity) && tries++ < 10) {
										try { Thread.sleep(100L); } catch (InterruptedException ex) {}
									}
									if (tries < 12) {
										try { ((XYPadActivity)ObjectTunnel.currentActivity).setPinchMode(true); } catch (Exception ex) {}
									}
								}
							}).start();
						}
					} catch (Exception ex) {}
				}
				ObjectTunnel.getInstance().settingsChanging = false;
			} catch (IOException ioE) {
				if (ioE.toString().indexOf("Channel not configured") != -1) {
					String s = ioE.toString();
					boolean output = ioE.toString().indexOf("input") == -1;
					try {
						int connection = msg.getInt("CONNECTION");
						if ((connection == 1 && StateFlags.getMode(msg.getInt(output ? "MIDI_OUT" : "MIDI_IN")) == 5) 
								|| (connection == 2 && StateFlags.getMode(msg.getInt(output ? "C_MIDI_OUT" : "C_MIDI_IN")) == 5)) 
							s = "The selected MIDI interface does not provide an " + (output ? "output" : "input");
					} catch (Exception e) {}
					showConnectionError(s);
				} else ioE.printStackTrace();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			return;
		}
		// Imports need API 17, a registered callback and a result intent; any other request code
		// is ignored.
		if (requestCode != 16433 && requestCode != 16434) return;
		if (Build.VERSION.SDK_INT < 17) return;
		if (importCallback == null || intent == null) return;
		try {
			Uri uri = intent.getData();
			String name = "";
			// The file name comes from the "_display_name" column; if the lookup fails, the name
			// stays "" and the import goes on.
			Cursor c = getContentResolver().query(uri, null, null, null, null, null);
			try { 
				c.moveToFirst();
				name = c.getString(c.getColumnIndex("_display_name"));
			} catch (Exception ex) {ex.printStackTrace();} finally { c.close(); }
			
			final InputStream stream = getContentResolver().openInputStream(uri);
			// Warns when available() exceeds one twentieth of free heap; for example, 100 MB free
			// warns above 5 MB. "Nevermind" still imports, while "Cancel" closes the stream.
			if (stream.available() > Runtime.getRuntime().freeMemory() / 20) {
				final String fileName = name; 
				new AlertDialog.Builder(getAppContext()).setTitle("Memory Warning").setMessage("The amount of data to be imported may exceed available memory. This might crash the app!")
										.setCancelable(false).setPositiveButton("Nevermind", new DialogInterface.OnClickListener() { 
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												importCallback.onImport(requestCode, fileName, stream);
				} })					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
											@Override
											public void onClick(DialogInterface dialog, int whichButton) {
												try { stream.close(); } catch (IOException ex) {}
				} }).show();
				return;
			}
			// With no warning, the stream passes straight to the callback.
			importCallback.onImport(requestCode, name, stream);
		} catch (Exception ex) {ex.printStackTrace();}
	}

	@Override
	public void onConfigurationChanged(Configuration conf) {
		// An open panel is dismissed before the change and reopened through onSearchRequested
		// afterwards, so it is rebuilt for the new size.
		boolean panelOpen = floatingPanel != null;
		try {
			if (floatingPanel != null) {
				floatingPanel.dismiss();
				floatingPanel = null;
			}
		} catch (Exception e) {}
		super.onConfigurationChanged(conf);
		try {
			// Screen size is read again; with immersive mode on API 17+, the real size including
			// system bars is used whenever it is larger.
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			if (Build.VERSION.SDK_INT >= 17 && Integer.parseInt(prefs.getString("immersive", "0")) > 0) {
				Point p = new Point();
				display.getRealSize(p);
				screenWidth = Math.max(screenWidth, p.x);
				screenHeight = Math.max(screenHeight, p.y);
			}
			if (panelOpen) onSearchRequested();
		} catch (Exception e) {}
		try { applyImmersiveMode(); } catch (Exception ex) {}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Screen entries open that screen through ObjectTunnel; settings start with request 1638,
		// handled in onActivityResult, and item -1 is the "TouchDAW" entry added in
		// onCreateContextMenu.
		try {
			if (item.getItemId() == ViewIds.mixerItem) return ObjectTunnel.getInstance().openMixer();
			else if (item.getItemId() == ViewIds.keyboardItem) return ObjectTunnel.getInstance().openKeyboard();
			else if (item.getItemId() == ViewIds.padItem) return ObjectTunnel.getInstance().openXyPad();
			else if (item.getItemId() == ViewIds.transportItem) return ObjectTunnel.getInstance().openTransport();
			else if (item.getItemId() == ViewIds.appsetup) {
				startActivityForResult(new Intent(this, SettingsActivity.class), 1638);
				return true;
			} 
			else if (item.getItemId() == ViewIds.bigtimeItem) return ObjectTunnel.getInstance().openBigTime();
			else if (item.getItemId() == ViewIds.editMIDIitem) {
				setAssignmentMode(1);
				return true;
			} else if (item.getItemId() == ViewIds.editDAWitem) {
				setAssignmentMode(0);
				return true;
			} else if (item.getItemId() == ViewIds.editPadsItem) {
				if (activityMode == 3) ((KeyboardActivity)this).toggleEditMode(-1);
				else if (activityMode == 4) ((XYPadActivity)this).toggleEditMode(-1);
				return true;
			} else if (item.getItemId() == ViewIds.more) { 
				showControllerOptions();
				return true;
			} else if (item.getItemId() == -1) {
				return ObjectTunnel.getInstance().openTouchDaw();
			}
			return super.onContextItemSelected(item);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		try {
			applyImmersiveMode();
		} catch (Exception e) {}
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// Preferences and the editor are set up first, because nearly every later step reads them.
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		try {
			if (Build.VERSION.SDK_INT >= 16) getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			// hasSystemChrome records whether the package manager reports that system feature.
			hasSystemChrome = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		} catch (Exception ex) {}
		
		display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		// Same real-size rule as in onConfigurationChanged, so both paths agree on the screen
		// size.
		if (Build.VERSION.SDK_INT >= 17 && Integer.parseInt(prefs.getString("immersive", "0")) > 0) {  	
			Point p = new Point();
			display.getRealSize(p);
			screenWidth = Math.max(screenWidth, p.x);
			screenHeight = Math.max(screenHeight, p.y);
		}
		
		// sZ is the long side and sY the short side; wideScreen needs density of at least 2 and a
		// ratio above 1.85, so 2160×1080 (2.0) qualifies and 1920×1080 (about 1.78) does not.
		int sZ = Math.max(screenWidth, screenHeight);
		int sY = Math.min(screenWidth, screenHeight);
		screenFlags = DebugLog.computeFlags(display, getResources().getDisplayMetrics().density);
		// Tablet layout needs nonzero screen flags with bit 0x20 clear; portrait means narrower
		// than tall.
		tabletLayout = screenFlags > 0 && (screenFlags & 0x20) == 0;
		portrait = screenWidth < screenHeight;

		try {
			Bundle b = getIntent().getExtras();
			b.getInt("SCREENCHANGE");
			// ACTIVITY_ID is later removed from the context menu, so a screen does not offer
			// itself.
			activityId = b.getInt("ACTIVITY_ID");
		} catch (Exception ex) {ex.printStackTrace();}

		for (int i = 0; i < messageQueues.length; i++) messageQueues[i] = new Vector();
		
		colors = ObjectTunnel.getColors();
		
		midiInPort = Integer.valueOf(prefs.getString("MIDI_in", "2"));
		midiOutPort = Integer.valueOf(prefs.getString("MIDI_out", "2"));
		controlOutPort = Integer.valueOf(prefs.getString("C_MIDI_out", "0"));
		
		density = getResources().getDisplayMetrics().density;
		
		freeVersion = ObjectTunnel.isFree; 
		
		uiHandler = new MessageHandler();
		
		// The component is pushed only if it is not already on top of activityStack; onKeyDown
		// pops it on BACK.
		try {
			if (ObjectTunnel.activityStack.size() == 0 || !ObjectTunnel.activityStack.get(ObjectTunnel.activityStack.size() - 1).toString().equalsIgnoreCase(getComponentName().toString())) ObjectTunnel.activityStack.add(getComponentName().toString()); 
		} catch (Exception e) {} 
		
		midiListener = this;
		
		reconnect = prefs.getBoolean("reconnect", false);
		
		// "ttp" holds pressureMin, pressureMax, sizeMin and sizeMax in that order; a short or
		// malformed value keeps the leading fields it managed to parse.
		try {
			String tpt = prefs.getString("ttp", null);
			if (tpt != null) {
				String[] sp = tpt.split(",");
				for (int i = 0; i < 4; i++) {
					float f = Float.parseFloat(sp[i]);
					if (i == 0) pressureMin = f;
					else if (i == 1) pressureMax = f;
					else if (i == 2) sizeMin = f;
					else if (i == 3) sizeMax = f;
				}  
			}
		} catch (Exception e) {}
							
		if (density >= 2f && (float)sZ / sY > 1.85f) wideScreen = true; 
		
		// In the free version about 76 out of 100 launches (time mod 100 from 0 to 75) schedule
		// the nag message 8448 ten minutes later.
		if (ObjectTunnel.isFree && System.currentTimeMillis() % 100 <= 75) {
			try {
				Message m = Message.obtain();
				m.what = 8448;
				uiHandler.sendMessageDelayed(m, 600000);  
			} catch (Exception ex) {}
		} 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// A second menu request toggles the menu off: the flag is cleared, setMenuState(false)
		// runs and no menu is built.
		if (menuRequested) {
			menuRequested = false;
			setMenuState(menuRequested);
			return;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		int menuLayout = R.menu.msa_menu;
		// Keyboard and XY screens choose the tablet menu from screen-flag bits and the "ppl" and
		// "ptl" preferences; all other screens keep msa_menu.
		if (activityMode == 3 || activityMode == 4) {
			if (screenFlags == 0) menuLayout = R.menu.msa_menu;
			else if ((screenFlags & 0x1f) != 0 && (screenFlags & 0x20) == 0 && !DebugLog.isDisplay(screenFlags)) menuLayout = R.menu.tablet_menu;  
			else if ((screenFlags & 0x1f) != 0 && (screenFlags & 0x20) == 0 && DebugLog.isDisplay(screenFlags) && !prefs.getBoolean("ppl", false)) menuLayout = R.menu.tablet_menu;  
			else if ((screenFlags & 0x20) != 0 && DebugLog.isDisplay(screenFlags) && prefs.getBoolean("ptl", false)) menuLayout = R.menu.tablet_menu;  
		}
		inflater.inflate(menuLayout, menu);
		try {
			// The current screen's own entry is removed, and BigTime is hidden when the mapper
			// does not handle function 5.
			menu.removeItem(activityId);
			if (functionHandler != null && !functionHandler.isHandled(5)) menu.findItem(ViewIds.bigtimeItem).setVisible(false);
			// muit, kbit and xyit mean "hide": they hide the MIDI-edit, DAW-edit and pad-edit
			// entries, so each edit entry is shown only on the screen state where editing applies.
			boolean muit = true, kbit, xyit;
			if (activityMode == 2) {
				muit = !(((Mixer)this).functionKeysFloating && !sfkHidden);
				kbit = ((Mixer)this).functionKeysFloating || screenWidth > screenHeight && !prefs.getBoolean("mixer_sfk", false);
				xyit = true;
			} else if (activityMode == 1) {
				kbit = !dawKeysShown;
				xyit = true;
			} else if (activityMode == 3) {
				xyit = ((KeyboardActivity)this).getPanelState() == 0;
				kbit = true;
			} else if (activityMode == 4) {
				kbit = true;
				xyit = false;
			} else {
				kbit = true;
				xyit = true;
			}
			if (muit) {
				MenuItem item = menu.findItem(ViewIds.editMIDIitem);
				if (item != null) item.setVisible(false);
			}
			if (kbit) {
				MenuItem item = menu.findItem(ViewIds.editDAWitem);
				if (item != null) item.setVisible(false);
			} 
			if (xyit) {
				MenuItem item = menu.findItem(ViewIds.editPadsItem);
				if (item != null) item.setVisible(false);
			}
			
			MenuItem item = menu.findItem(ViewIds.more);
			if (item != null) item.setVisible(false);
			
			menu.add(0, -1, 0, "TouchDAW"); 
		} catch (Exception e) {e.printStackTrace();}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Auto-repeat events go to super without handling, so each physical press is handled
			// once.
			if (event != null && event.getRepeatCount() != 0) return super.onKeyDown(keyCode, event);
			// In the free version, once bit 0x4000 is set, computer keys other than BACK and MENU
			// are no longer handled.
			if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU && ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x4000) != 0) 
				return super.onKeyDown(keyCode, event);
			// BACK pops this screen from activityStack before the default handling finishes the
			// activity.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				if (ObjectTunnel.activityStack.size() > 0) ObjectTunnel.activityStack.remove(ObjectTunnel.activityStack.size() - 1);
				return super.onKeyDown(keyCode, event);
			} 
			// Key code 68, and code 73 with scan code 86, are both treated as code 77 before
			// handleKey sees them; onKeyUp does the same, so presses and releases match.
			if (keyCode == 68) keyCode = 77; 
			if (keyCode == 73 && event != null && event.getScanCode() == 86) keyCode = 77;
			if (keyCode != KeyEvent.KEYCODE_MENU) {
				// handleKey gets 1 for a press and 0 for a release.
				ObjectTunnel.getInstance().handleKey(keyCode, 1);
			}
		} catch (Exception e) {}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			// Same filters and remapping as onKeyDown, without the activityStack pop.
			if (event != null && event.getRepeatCount() != 0) return super.onKeyUp(keyCode, event);
			if (ObjectTunnel.isFree && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU && (ObjectTunnel.disabledFeatures & 0x4000) != 0) 
				return super.onKeyUp(keyCode, event);
			if (keyCode == 68) keyCode = 77; 
			if (keyCode == 73 && event != null && event.getScanCode() == 86) keyCode = 77; 
			if (keyCode != KeyEvent.KEYCODE_MENU) {
				ObjectTunnel.getInstance().handleKey(keyCode, 0);
			}
		} catch (Exception e) {}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		// Undoes what onResume set up: value listener, service binding, the pending nag 8448, the
		// accelerometer and its listeners; other delayed messages stay queued.
		DebugLog.log(3, this + " onPause, now unbinding");
		
		try {
			NativeMidiJamaX.unregister((ValueListener)this);
		} catch (Exception e) {}
		
		try { unbindService(conn); } catch (Exception e) {}
		try { uiHandler.removeMessages(8448); } catch (Exception ex) {} 
		try { sensorManager.unregisterListener(this); } catch (Exception ex) {} 
		try { sensorListeners.removeAllElements(); } catch (Exception ex) {} 

		super.onPause(); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ObjectTunnel.exiting) finish();

		resumed = true;
		resumeTime = System.currentTimeMillis();

		try {
			// prefs can be null here if onCreate did not reach its setup.
			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
			sequencer = Integer.valueOf(prefs.getString("sequencer", "0")).intValue();
		} catch (Exception ex) {DebugLog.log(-1, "MSA, onResume " + ex.toString());} 
		
		// The free flag is recomputed on each resume from whether the launching intent's string
		// form contains "tdf".
		try { ObjectTunnel.isFree = getIntent().toString().indexOf("tdf") != -1;} catch (Exception e) {}
		
		ObjectTunnel.currentActivity = this;
		// Registered on every resume, because onPause unregisters it.
		try { NativeMidiJamaX.register((ValueListener)this); } catch (Exception e) {}
	
		try {
			// The skin class name and colour scale come from preferences; the palette is read
			// again after setSkin, since the skin may change it.
			ObjectTunnel.setSkin(prefs.getString("laf_skin", "de.rennotro.android.widget.skin.cs.ClassicSkin"));
			colors = ObjectTunnel.getColors();
			ObjectTunnel.getSkin().setScale(Float.parseFloat(prefs.getString("phs_colscale", "1.0"))); 
			applySkin(ObjectTunnel.getSkin());   
		} catch (Exception e) {e.printStackTrace();}

		hexMixer = prefs.getBoolean("mixer_hex", true);
		
		// The reconnect preference is mirrored into global bit 0x10000 only when it changed since
		// the last check.
		if (prefs.getBoolean("reconnect", false) != reconnect) {
			reconnect = prefs.getBoolean("reconnect", false);
			if (reconnect) StateFlags.setFlags(-1, StateFlags.getFlags(-1) | 0x10000);
			else StateFlags.setFlags(-1, StateFlags.getFlags(-1) & ~0x10000);
		}

		// With skipConnect set, binding, the port picker and the wtp and remote-flag steps are all
		// skipped.
		if (ObjectTunnel.skipConnect) return;
		
		// When ports still need choosing, screen 5 binds anyway and the other screens open the
		// picker, whose callback binds later.
		if (activityMode != 5 && ObjectTunnel.needsPortSelection) openMidiPicker();
		else bindMidiService();

		try { ObjectTunnel.dialogAlertsEnabled = prefs.getBoolean("show_pt_dialogs", true); } catch (Exception e) {}
		
		// Runs again when "daw_wtp" changed or "wtp_ssc" asks for it; mode 0 cancels notification
		// 666, mode 5 is prepared first, and "wtp_ssc" is cleared after a single use.
		if (wtpMode != Integer.parseInt(prefs.getString("daw_wtp", "0")) || prefs.getBoolean("wtp_ssc", false)) {
			// With that feature cut off in the free version, only the remote flags are applied,
			// and wtpMode keeps its old value.
			if (ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x1000) != 0) {
				applyRemoteFlags();
				return;
			}
			wtpMode = Integer.parseInt(prefs.getString("daw_wtp", "0"));
			try {
				if (wtpMode == 0) ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(666);
				else {
					if (wtpMode == 5) ObjectTunnel.getInstance().prepareWtp();  
					(new WtpSwitcher()).apply(ObjectTunnel.getInstance(), wtpMode);
				} 
				if (prefs.getBoolean("wtp_ssc", false)) {
					prefsEditor.putBoolean("wtp_ssc", false);			
					prefsEditor.commit();
				} 
			} catch (Exception exc) {}
		}
		applyRemoteFlags();
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	@Override
	public void onSensorChanged(SensorEvent event) { 
		// An event closer than 20 timestamp units to the last accepted one is dropped.
		if (lastSensorTime != 0 && event.timestamp - lastSensorTime < 20) return;
		lastSensorTime = event.timestamp;
		
		// Maps ±9.81 m/s² onto 0..1 (x = 0 gives 0.5); portrait uses the inverted y axis capped at
		// 0.5, and landscape uses 1 - max(0.5, x), so each stored sample lies in 0..0.5.
		float val1 = (event.values[0] + 9.81f) / 19.62f;
		float val2 = 1 - (event.values[1] + 9.81f) / 19.62f;
		for (int i = 0; i < accelHistory.length - 1; i++) accelHistory[i] = accelHistory[i + 1];
		if (portrait) accelHistory[accelHistory.length - 1] = Math.min(0.5f, val2);
		else accelHistory[accelHistory.length - 1] = 1 - Math.max(0.5f, val1);
		
		float val = 0;
		for (int i = 0; i < accelHistory.length; i++) val += accelHistory[i];
		
		if (sensorListeners == null) return;
		// The mean of the eight samples times 254 gives at most 127 and at least 1; for example,
		// eight samples of 0.5 give 127, and eight of 0 give 1.
		for (TickListener tL : sensorListeners) tL.onTick(4, (byte)(int)Math.max(1.0f, val / accelHistory.length * 254.0f));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) applyImmersiveMode();
	}

	protected void saveTouchPressure() {
		// Writes only after recordPressure has widened a bound since creation.
		if (!pressureChanged) return;
		
		try {
			String tpt = String.valueOf(pressureMin) + "," + String.valueOf(pressureMax) + "," + 
						 String.valueOf(sizeMin) + "," + String.valueOf(sizeMax);

			prefsEditor.putString("ttp", tpt);
			prefsEditor.commit();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	@SuppressLint("NewApi")
	void applyImmersiveMode() {
		try {
			// Needs API 19; a preference above 0 applies immersive UI flags to the top view (above
			// 1 on API 28+ also extends into display cutouts), and 0 restores plain fullscreen and
			// the default cutout mode.
			if (Build.VERSION.SDK_INT < 19) return;
			int imm = 0;
			try { imm = Integer.parseInt(prefs.getString("immersive", "0")); } catch (Exception ex) {}
			
			if (imm > 0) {
				findViewById(ViewIds.top).setSystemUiVisibility(4871);
				if (imm > 1 && Build.VERSION.SDK_INT >= 28) 
					getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;  
			} else {
				findViewById(ViewIds.top).setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
				if (Build.VERSION.SDK_INT >= 28) getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT; 			
			}
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Within five minutes of the last nag the dialog is not shown; the message is rescheduled
	 * 10–15 minutes later instead, and pressing OK schedules the next one 15–20 minutes later.
	 */
	protected void showNagDialog() {
		try {
			if (!ObjectTunnel.isFree) return;
			
			try { alertDialog.dismiss(); } catch (Exception ex) {}
			if (System.currentTimeMillis() - ObjectTunnel.lastNagTime < 300000) {
				Message m = Message.obtain();
				m.what = 8448;
				uiHandler.sendMessageDelayed(m, (int)(Math.random() * 300000 + 600000));
				return;
			}
			// Built on ObjectTunnel.currentActivity, so the dialog appears on whichever screen is
			// in front.
			AlertDialog.Builder builder = new AlertDialog.Builder(ObjectTunnel.currentActivity);
			builder.setMessage("We would like to keep this app ad-free, so its future depends on sales. If you find it useful, please consider buying the full version to support further development. Thank you.");
			builder.setTitle("Demo mode");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						Message m = Message.obtain();
						m.what = 8448;
						uiHandler.sendMessageDelayed(m, (int)(Math.random() * 300000 + 900000));
					} catch (Exception ex) {}
			}	});
			ObjectTunnel.lastNagTime = System.currentTimeMillis();
			builder.setCancelable(false);
			alertDialog = builder.show();
		} catch (Exception ex) {}
	}

	protected void showKeyScale() {
		showKeyScaleDialog("");
	}

	/**
	 * Dialog for channel-mode messages: a channel spinner, "Out 1" for the main output, "Out 2"
	 * for the control output (checked by default), a paging arrow and four action buttons showing
	 * one page of the twelve labels.
	 */
	protected void showMidiUtilities() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle("Global MIDI Utilities");
			LinearLayout ll = new LinearLayout(appContext);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(16, 0, 16, 0);
			LinearLayout row = new LinearLayout(appContext);
			row.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams weightB = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.16f);
			LinearLayout.LayoutParams weightC = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.265f);
			LinearLayout.LayoutParams weightD = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.17f);
			LinearLayout llA = new LinearLayout(appContext);
			llA.setPadding(0, 12, 0, 8);
			final Spinner sp = new Spinner(appContext);
			String ds[] = {"Ch1", "Ch2", "Ch3", "Ch4", "Ch5", "Ch6", "Ch7", "Ch8", "Ch9", "C10", "C11", "C12", "C13", "C14", "C15", "C16"};
			ArrayAdapter<String> destinationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ds);
			destinationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
			sp.setAdapter(destinationAdapter);
			sp.setBackgroundResource(android.R.drawable.btn_default);
			llA.addView(sp);
			row.addView(llA, weightD);
			final CheckBox out1 = new CheckBox(appContext);
			out1.setText(" Out 1 ");
			row.addView(out1, weightC);
			final CheckBox out2 = new CheckBox(appContext);
			out2.setChecked(true);
			out2.setText(" Out 2 ");
			row.addView(out2, weightC);
			final int[] pageStart = new int[] {0};
			// labels and midiBytesLoc are parallel by index; the null entry marks the brute-force
			// all-notes-off.
			final String[] labels = new String[] {"All Sounds Off", "Reset All Controllers", "All Notes Off (CC)", "All Notes Off (Brute Force)", "Omni off", "Omni on", "Mono on", "Poly on", "Local Control On", 
													 "Local Control Off", "Tune Request", "Reset"};
			final byte[][] midiBytesLoc = new byte[][] {{(byte)0xb0, (byte)120, (byte)0}, {(byte)0xb0, (byte)121, (byte)0}, {(byte)0xb0, (byte)123, (byte)0}, null, {(byte)0xb0, (byte)124, (byte)0}, {(byte)0xb0, (byte)125, (byte)0}, 
												 {(byte)0xb0, (byte)126, (byte)0}, {(byte)0xb0, (byte)127, (byte)0}, {(byte)0xb0, (byte)122, (byte)127}, {(byte)0xb0, (byte)122, (byte)0}, {(byte)0xf6}, {(byte)0xff}};
			final Button[] buttons = new Button[4];
			Button b = new Button(appContext);
			// From API 23 the arrow gets U+FE0E appended, which asks for text rather than emoji
			// presentation.
			if (Build.VERSION.SDK_INT < 23) b.setText("  \u25b6  ");
			else b.setText("  \u25b6\ufe0e  ");
			b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Pages start at 0, 4 and 8 and wrap back to 0, since 12 labels make three
						// pages of four.
						pageStart[0] += 4;
						if (pageStart[0] > 8) pageStart[0] = 0;
						for (int i = 0; i < 4; i++) buttons[i].setText(labels[pageStart[0] + i]); 
			}	});
			LinearLayout llp = new LinearLayout(appContext); 
			llp.setPadding(0, 8, 0, 8); 
			llp.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			row.addView(llp, weightB);
			ll.addView(row);
			for (int i = 0; i < 4; i++)	{
				b = new Button(appContext);
				b.setText(labels[i]);
				final int ind = i;
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							MidiOutput cc_output = ObjectTunnel.getInstance().getOutputDevice();
							if (midiBytesLoc[pageStart[0] + ind] != null) {
								// Channel messages get their low nibble replaced by the spinner
								// position (0–15) in the shared table; system messages (0xF_) are
								// sent unchanged.
								if ((midiBytesLoc[pageStart[0] + ind][0] & 0xf0) != 0xf0) midiBytesLoc[pageStart[0] + ind][0] = (byte)((midiBytesLoc[pageStart[0] + ind][0] & 0xf0) | sp.getSelectedItemPosition());	
								if (out1.isChecked()) ObjectTunnel.getMainOutput().send(midiBytesLoc[pageStart[0] + ind]);
								if (out2.isChecked()) cc_output.send(midiBytesLoc[pageStart[0] + ind]);
							} else {
								// note-off for every key on every channel
								byte[] b1 = new byte[257];
								for (int i = 0; i < 128; i++) b1[1 + i * 2] = (byte)i;
								byte[] b0 = new byte[]{(byte)0x90, (byte)0, (byte)0};
								if (out1.isChecked() && ObjectTunnel.getMainOutput() != null) {
									// Android MIDI devices (port bit 0x10000) get 16 × 128 = 2048 separate
									// 3-byte messages instead of one long message per channel.
									if ((ObjectTunnel.getMainOutput().getPort() & 0x10000) == 0) {
										for (int i = 0; i < 16; i++) {
											b1[0] = (byte)(0x90 | i);
											ObjectTunnel.getMainOutput().send(b1);
									}	} else { 
										for (int i = 0; i < 16; i++) {
											for (int j = 0; j < 128; j++) {
												b0[0] = (byte)(0x90 | i);
												b0[1] = (byte)j;
												ObjectTunnel.getMainOutput().send(b0);
									}	}	}
								}
								if (out2.isChecked() && cc_output != null) {
									if ((cc_output.getPort() & 0x10000) == 0) { 
										for (int i = 0; i < 16; i++) {
											b1[0] = (byte)(0x90 | i);
											cc_output.send(b1);
									}	} else {
										for (int i = 0; i < 16; i++) {
											for (int j = 0; j < 128; j++) {
												b0[0] = (byte)(0x90 | i);
												b0[1] = (byte)j;
												cc_output.send(b0);
									}	}	}
								}
							}
						} catch (Exception ex) {ex.printStackTrace();}
				}	});
				buttons[i] = b;
				ll.addView(b);
			}
			builder.setView(ll);
			builder.show();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Items depend on the screen: the keyboard drops "Program / Bank Changes" when it is cut off
	 * or the channel preference is 16, and the XY pad offers resize and overlay editing only for
	 * layouts below 4, resize only when "xy_sensor2" is 0; other screens have no items and show no
	 * dialog.
	 */
	protected void showControllerOptions() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle("Controller options");
			CharSequence[] items = null;
			
			if (activityMode == 3) {
				int fb = (ObjectTunnel.isFree && (ObjectTunnel.disabledFeatures & 0x100) != 0) ? 1 : 0;
				if (fb > 0) items = new CharSequence[]{"Channel Mode CCs"};
				else items = prefs.getInt("kb_midi_channel_0", 0) == 16 ? new CharSequence[]{"Channel Mode CCs", "Key Scale"} : new CharSequence[]{"Program / Bank Changes", "Channel Mode CCs", "Key Scale"};
			} else if (activityMode == 4) {
				Vector v = new Vector();
				v.add("Channel Mode CCs");
				if (Integer.parseInt(prefs.getString("kb_xylayout", "1")) < 4) {
					if (Integer.parseInt(prefs.getString("xy_sensor2", "0")) == 0) v.add("Resize XY Pad");
					v.add("Edit Pads / XY Overlays");
				}
				items = new CharSequence[v.size()];
				v.copyInto(items);
			}
			final CharSequence[] names = new CharSequence[items.length];
			System.arraycopy(items, 0, names, 0, names.length);
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Items are dispatched by label text, so these strings must match the ones in
					// the lists above and in handleUtilityItem.
					if (names[item].toString().equalsIgnoreCase("Channel Mode CCs")) showMidiUtilities();
					else if (names[item].toString().equalsIgnoreCase("Key Scale")) showKeyScale();
					else handleUtilityItem(names[item].toString()); 
					dialog.dismiss();
					try { applyImmersiveMode(); } catch (Exception ex) {}
			}	});
			
			builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface di) {
					try { applyImmersiveMode(); } catch (Exception ex) {}
			}	});
		} catch (Exception ex) {}
	}

	/**
	 * Like showNagDialog without the five-minute check; OK schedules the next nag 5–10 minutes
	 * later and clears demoBlocked.
	 */
	protected void showAdDialog() {
		try { alertDialog.dismiss(); } catch (Exception ex) {}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setMessage("We would like to keep this app ad-free, so its future depends on sales. If you find it useful, please consider buying the full version to support further development. Thank you.");
			builder.setTitle("Demo mode");
			builder.setCancelable(false);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try {
						Message m = Message.obtain();
						m.what = 8448;
						uiHandler.sendMessageDelayed(m, (int)(Math.random() * 300000 + 300000));
					} catch (Exception ex) {}
					try { applyImmersiveMode(); } catch (Exception ex) {}
					demoBlocked = false;
			}	});
			alertDialog = builder.show();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Saves row 1 as "a,b,...," with a trailing comma; String.split drops the trailing empty
	 * field, so loadUserKeys reads the eight values back.
	 */
	protected void saveUserKeys() {
		try {
			if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if (prefsEditor == null) prefsEditor = prefs.edit();
			String keys = "";
			for (int i = 0; i < keyTable[1].length; i++) keys = keys + String.valueOf(keyTable[1][i]) + ",";
			prefsEditor.putString("userkeys_" + modeNames[activityMode] + "_" + functionHandler.getDawLabel(), keys);
			prefsEditor.commit();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	protected void disableComputerKeys() {
		ObjectTunnel.disabledFeatures |= 0x4000;
		showDemoDisabled("Computer keys support");
	}

	/**
	 * ImageButton already extends ImageView, so the ImageView test alone covers both image cases.
	 */
	private boolean isButtonLike(View v) {
		return v instanceof ImageButton || v instanceof Button || v instanceof ImageView;
	}

	/**
	 * Replaces any open alertDialog and holds demoBlocked until OK is pressed.
	 */
	protected void showConnectionError(String msg) {
		demoBlocked = true;
		try { alertDialog.dismiss(); } catch (Exception ex) {}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext); 
			builder.setMessage(msg);
			builder.setTitle("Connection Error");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try { applyImmersiveMode(); } catch (Exception ex) {}
					demoBlocked = false;
			}	});			
			alertDialog = builder.show();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * The message that raised NetworkOnMainThreadException is resent through sendAsync, as are all
	 * later messages.
	 */
	public void sendMidi(byte[] mb) {
		try { 
			// The javadoc above covers the fallback; a null controlOutput throws and is only
			// logged.
			if (sendOnMainThread) controlOutput.sendAsync(mb);
			else controlOutput.send(mb);
		} catch (NetworkOnMainThreadException e) { 
			sendOnMainThread = true;
			e.printStackTrace();
			try { controlOutput.sendAsync(mb); } catch (Exception e3) { e3.printStackTrace(); }
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * color -1 keeps the background, 0 the default button colour, 1 or 2 the highlight colors[9],
	 * and any other value is used as a literal colour; resId -1 keeps the image.
	 */
	protected void setButtonStyle(int id, int resId, int color) {
		try {
			View v = findViewById(id);
			if (v instanceof ImageButton) {
				ImageButton button = (ImageButton)v;
				if (resId != -1) button.setImageResource(resId);
				if (color != -1) {
					if (color == 0) button.setBackgroundColor(getResources().getColor(R.color.button_bg));
					else if (color == 1 || color == 2) button.setBackgroundColor(colors[9]);
					else button.setBackgroundColor(color);
				}
			} else if (v instanceof de.rennotro.android.widget.ImageButton) {
				de.rennotro.android.widget.ImageButton button = (de.rennotro.android.widget.ImageButton)v;
				if (resId != -1) button.setImageResource(resId);
				if (color != -1) {
					if (color == 0) button.applyState(0, getResources().getColor(R.color.button_bg));
					else if (color == 1 || color == 2) button.applyState(1, colors[9]);
					else button.setBackgroundColor(color);
				}
			}
		} catch (Exception e) {
			 e.printStackTrace();
		}
	}

	/**
	 * Does nothing for skins that cannot be coloured; otherwise only the changed colours are
	 * pushed to matching views, colors[9] follows the track colour, and onColorsChanged re-tints
	 * the record bitmap.
	 */
	protected void applyTrackColors(int TRACK_FG, int TRACK_FG_ALT, int METER_FG) {
		try {
			if (ObjectTunnel.getSkin() != null && !ObjectTunnel.getSkin().isColorable()) return;
			
			// The instance call falls back to the static applyColors when it throws.
			try { ObjectTunnel.getInstance().applyColors(TRACK_FG, TRACK_FG_ALT, METER_FG, true);} 
			catch (Exception ex) {ObjectTunnel.applyColors(TRACK_FG, TRACK_FG_ALT, METER_FG, true);}
			ArrayList<View> al = DebugLog.findViews((ViewGroup)findViewById(ViewIds.top), null);
			if (TRACK_FG != colors[3]) {
				colors[3] = TRACK_FG;
				colors[9] = TRACK_FG;
				for (View v : al) if (v instanceof MultitouchComponent) ((MultitouchComponent)v).setColorAt(3, TRACK_FG);	
			}
			if (TRACK_FG_ALT != colors[4]) {
				colors[4] = TRACK_FG_ALT;
				for (View v : al) if (v instanceof MultitouchComponent) ((MultitouchComponent)v).setColorAt(4, TRACK_FG_ALT);	
			}
			if (METER_FG != colors[15]) {
				colors[15] = METER_FG;
				for (View v : al) if (v instanceof LevelMeter) ((LevelMeter)v).setLevelColor(1, METER_FG);
				else if (v instanceof ControlSurfaceChannel) ((ControlSurfaceChannel)v).setMeterValue(1, METER_FG);
			}
			onColorsChanged(new int[]{3, 4, 15}, new int[]{TRACK_FG, TRACK_FG_ALT, METER_FG});
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Linear search in list order, so overlapping views resolve to the earlier id; bounds include
	 * both edges, so x equal to the right edge still hits; ctrlZoneOnly does not change the
	 * result.
	 */
	protected View findViewAt(float x, float y, boolean ctrlZoneOnly) {
		int i = 0;
		while (touchZones != null && touchZones[0] != null && i < touchZones[0].length) {
			View button = findViewById(touchZones[0][i]);
			if (button != null) {
				button.getLocationOnScreen(viewLocation);
				if (!(x < viewLocation[0]) && !(x > viewLocation[0] + button.getWidth()) && !(y < viewLocation[1]) && !(y > viewLocation[1] + button.getHeight())) { 
					return button;
				}
			} 
			i++;
		} 	
		
		if (extraTouchIds == null) return null;
		i = 0;
		while (i < extraTouchIds.length) {
			View button = findViewById(extraTouchIds[i]);
			if (button != null) {
				button.getLocationOnScreen(viewLocation);
				if (x >= viewLocation[0] && x <= viewLocation[0] + button.getWidth() && y >= viewLocation[1] && y <= viewLocation[1] + button.getHeight()) { 
					return button;
				}
			} 
			i++;
		} 	
		
		return null;
	}

	/**
	 * Names without ".xml" get it appended ("mcu" becomes "mcu.xml"); a cached document whose path
	 * ends with the name is reused, a load failure keeps the previous document, and the result
	 * only says whether any document is loaded.
	 */
	protected boolean loadMidiMap(String mapFile) {
		if (mapFile == null) { 
			mapFile = "default.xml";
		}
		try {
			if (mapFile.indexOf(".xml") < 0) mapFile += ".xml";

			if (midiMapDoc != null && currentMapPath.endsWith(mapFile)) return true; 
			
			File file = new File(getExternalFilesDir(null), "midi_maps");
			file = new File(file, mapFile);
			if (midiMapDoc == null || !currentMapPath.equals(file.getAbsolutePath())) midiMapDoc = XmlUtils.loadDocumentFromFile(file); 
			currentMapPath = file.getAbsolutePath();
		} catch (Exception ex) {}
		return midiMapDoc != null;
	}

	/**
	 * Built-in names come first, then the "name" of each userscales/scale element; when the
	 * default map has no user scales, the defaults are written and the method calls itself to pick
	 * them up.
	 */
	String[] getScaleNames() {
		int length = ControlListener.scaleNames.length;
		NodeList nl = null;
		try {
			if (midiMapDoc == null) midiMapDoc = XmlUtils.loadDocumentFromFile(new File(getExternalFilesDir(null), "midi_maps/" + prefs.getString("midi_map", "default.xml")));
			nl = XmlUtils.getChildElements(midiMapDoc, "userscales", "scale");
			if (nl != null) {
				length += nl.getLength();
			} else if (prefs.getString("midi_map", "default.xml").equalsIgnoreCase("default.xml")) {
				writeDefaultMap();
				return getScaleNames();
			}
		} catch (Exception ex) {ex.printStackTrace();}
		
		String[] sn = new String[length];
		System.arraycopy(ControlListener.scaleNames, 0, sn, 0, ControlListener.scaleNames.length);
		if (nl != null) {
			for (int i = 0; i < nl.getLength(); i++) {
				sn[ControlListener.scaleNames.length + i] = ((Element)nl.item(i)).getAttribute("name");
			}
		}
		return sn;
	}

	/**
	 * Codes -7 to -1 open screens; 0 and any other value do nothing.
	 */
	protected void openScreen(int code) {
		try {
			switch (code) {
				case -7: ObjectTunnel.getInstance().openSetupScreen(); break;
				case -6: ObjectTunnel.getInstance().openBigTime(); break;
				case -5: ObjectTunnel.getInstance().openXyPad(); break;
				case -4: ObjectTunnel.getInstance().openKeyboard(); break;
				case -3: ObjectTunnel.getInstance().openTransport(); break;
				case -2: ObjectTunnel.getInstance().openMixer(); break;
				case -1: ObjectTunnel.getInstance().openTouchDaw(); break;
				default: break;
			}
		} catch (Exception ex) {}
	}

	/**
	 * Finds the first key whose assigned code matches; its button is repainted only when the keys
	 * are not floating, but row 2 always records the state; code -1 or no match changes nothing.
	 */
	protected void setFunctionKeyState(int code, int state) {
		if (code == -1) return;
		int i = 0;
		while (true) {
			if (i >= keyTable[1].length) return;
			if (code == keyTable[1][i]) break;
			i++;
		}
		try {
			if (!functionKeysFloating) ((de.rennotro.android.widget.Button)findViewById(keyTable[0][i])).applyState(state, -1);
		} catch (Exception ex) {}
		keyTable[2][i] = state;
	}

	/**
	 * Works only on the keyboard screen, since the cast throws elsewhere and no dialog appears; OK
	 * applies the selected scale with key offset 0–11 (C to B), and Clear, offered only when a
	 * scale is set, applies scale 0 with offset 0.
	 */
	protected void showKeyScaleDialog(String prefix) {
		try {
			final KeyboardActivity kb = (KeyboardActivity)this;
			AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
			builder.setTitle(prefix + "Key Scale");
			LinearLayout ll = new LinearLayout(appContext);
			ll.setOrientation(LinearLayout.VERTICAL); 
			ll.setPadding(24, 8, 24, 16);
			TextView tV = new TextView(appContext);
			tV.setText("Scale");
			tV.setPadding(8, 8, 0, 8);
			ll.addView(tV);
			final Spinner scSp = new Spinner(appContext);
			ArrayAdapter<String> scAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getScaleNames());
			scAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
			scSp.setAdapter(scAdapter);
			scSp.setSelection(kb.getScale()); 
			scSp.setPadding(8, 8, 0, 8);
			ll.addView(scSp);
			tV = new TextView(appContext);
			tV.setText("Key");
			tV.setPadding(8, 8, 0, 8);
			ll.addView(tV);
			final Spinner keySp = new Spinner(appContext);
			String keys[] = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
			ArrayAdapter<String> keyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, keys);
			keyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);   
			keySp.setAdapter(keyAdapter);
			keySp.setSelection(kb.getScaleOffset());
			keySp.setPadding(8, 8, 0, 8);
			ll.addView(keySp);
			builder.setView(ll);
			if (kb.getScale() != 0) builder.setNeutralButton("Clear", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {try { kb.applyScale(getScaleSteps(0), 0, 0);} catch (Exception ex) {}
			}	});
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					try { kb.applyScale(getScaleSteps(scSp.getSelectedItemPosition()), scSp.getSelectedItemPosition(), keySp.getSelectedItemPosition());} catch (Exception ex) {}
			}	});
			builder.setNegativeButton("Cancel", null);
			builder.show();
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * One-byte messages, status 0xC0 and above, and mode 2 are sent unchanged on press only;
	 * otherwise the last byte is the value: momentary keys send it on press and 0 on release, and
	 * a toggle starting at +1 with {0xB0,64,127} sends 127, flips to -1, and sends 0 on the next
	 * press.
	 */
	protected void sendMappedMidi(int id, int state) {
		int i = 0;
		while (true) {
			if (i >= keyTable[0].length) return;
			if (id == keyTable[0][i]) break;
			i++;
		}
		try {
			// This path uses controlOutput.send directly, so it does not get sendMidi's fallback
			// to sendAsync.
			if (midiBytes[i].length == 1 || (midiBytes[i][0] & 0xff) >= 192 || keyModes[0][i] == 2) {
				if (state == 0) return;
				controlOutput.send(midiBytes[i]);
				return;
			}
			int last = midiBytes[i].length - 1;
			byte value = midiBytes[i][last];
			if (state == 0) {
				if (Math.abs(keyModes[0][i]) == 1) return;
				midiBytes[i][last] = 0;
			}
			// mode +-1 toggles on every press
			if (Math.abs(keyModes[0][i]) == 1) {
				midiBytes[i][last] = keyModes[0][i] < 0 ? (byte)0 : value;
				keyModes[0][i] *= -1;
			} else if (state == 1) {
				midiBytes[i][last] = value;
			}
			sendMidi(midiBytes[i]);
			// Restores the template's stored value after the send.
			midiBytes[i][last] = value;
		} catch (Exception ex) {}
	}

	/**
	 * Unlike saveIntPref, this lets exceptions reach the caller.
	 */
	protected void setIntPref(String prefName, int value) {
		if (prefsEditor == null) prefsEditor = prefs.edit();
		prefsEditor.putInt(prefName, value);
		prefsEditor.commit();
	}

	protected void saveIntPref(String prefName, int value) {
		try {
			if (prefsEditor == null) prefsEditor = prefs.edit();
			prefsEditor.putInt(prefName, value);
			prefsEditor.commit();
		} catch (Exception ex) {}
	}

	protected Context getDialogContext() {
		return appContext;
	}

	/**
	 * In the free version the name field is locked; saving writes ObjectTunnel's map document to
	 * midi_maps/<trimmed name>, and a name that differs ignoring case also becomes the "midi_map"
	 * preference and fires onMidiMapChanged(true).
	 */
	protected void showSaveMapDialog(final String currentName) {
		try {
			View view = ((LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_save, null);
			final EditText nameField = (EditText)((ViewGroup)view).findViewById(ViewIds.dlg_save_fname);
			nameField.setText(currentName);
			if (ObjectTunnel.isFree) {
				nameField.setFocusable(false);
				nameField.setEnabled(false);
			}
			final Dialog dialog = DebugLog.showDialog(this, "Save MIDI map (as)", view, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					// -2 is DialogInterface.BUTTON_NEGATIVE, so Cancel saves nothing.
					if (which == -2) return;
					try {
						boolean renamed = !(getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim())
								.equalsIgnoreCase(getExternalFilesDir(null) + "/midi_maps/" + currentName);
						XmlUtils.exportDocument(ObjectTunnel.getInstance(), ObjectTunnel.getInstance().midiMapDoc, getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim());
						if (renamed) {
							if (prefsEditor == null) prefsEditor = prefs.edit();
							prefsEditor.putString("midi_map", nameField.getText().toString().trim());
							prefsEditor.commit();
							onMidiMapChanged(true);
						}
					} catch (Exception ex) {ex.printStackTrace();}
				}
			});
			nameField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter saves like the positive button, but only in the full version, and also
					// closes the dialog.
					if (!ObjectTunnel.isFree && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						try {
							boolean renamed = !(getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim())
									.equalsIgnoreCase(getExternalFilesDir(null) + "/midi_maps/" + currentName);
							XmlUtils.exportDocument((Context)MIDISubActivity.this, ObjectTunnel.getInstance().midiMapDoc, getExternalFilesDir(null) + "/midi_maps/" + nameField.getText().toString().trim());
							if (renamed) {
								if (prefsEditor == null) prefsEditor = prefs.edit();
								prefsEditor.putString("midi_map", nameField.getText().toString().trim());
								prefsEditor.commit();
								onMidiMapChanged(true);
							}
							dialog.dismiss();
						} catch (Exception ex) {ex.printStackTrace();}
						return true;
					}
					return false;
				}
			});
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Built-in indices come from ControlListener; for user scales the root is prepended when
	 * "steps" does not start at 0, so "2,4,7" becomes {0,2,4,7}; when no user scale is found, the
	 * chromatic 0–11 scale is returned.
	 */
	int[] getScaleSteps(int index) {
		if (index < ControlListener.scaleNames.length) return ControlListener.scaleSteps[index];
		try {
			if (midiMapDoc == null) midiMapDoc = XmlUtils.loadDocumentFromFile(new File(getExternalFilesDir(null), "midi_maps/" + prefs.getString("midi_map", "default.xml")));
			NodeList nl = XmlUtils.getChildElements(midiMapDoc, "userscales", "scale");
			
			if (nl != null && nl.getLength() > 0) {
				String[] s = ((Element)nl.item(index - ControlListener.scaleNames.length)).getAttribute("steps").split(",");
				// steps not starting with the root get it prepended
				int offset = s[0].trim().equals("0") ? 0 : 1;
				int[] scale = new int[s.length + offset];
				for (int i = 0; i < s.length; i++) scale[i + offset] = Integer.parseInt(s[i]);
				return scale;
			}
			if (prefs.getString("midi_map", "default.xml").equalsIgnoreCase("default.xml")) writeDefaultMap();
		} catch (Exception ex) {ex.printStackTrace();}
		return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
	}

	/**
	 * Asking for the current mapper again only updates its surface mode; otherwise handshake and
	 * readiness are reset, a new mapper is created and published, and the surface connection type
	 * is set.
	 */
	protected void setSequencer(int seq) {
		try {
			if (functionHandler != null && functionHandler.getMode() == seq) {
				functionHandler.setSurfaceMode(activityMode);
				return;
			}
			handshakeDone = false;
			mapperReady = false;
			functionHandler = DawMapper.createMapper(seq, keyboardSurface, ObjectTunnel.getInstance());
			ObjectTunnel.setFunctionHandler(functionHandler);
			if (functionHandler != null) {
				functionHandler.setSurfaceMode(activityMode);
				// Base flags are 16 for sequencer 2 and 20 otherwise; 0x100 is added when
				// "mcu_auto_detect" is off (its default comes from DawMapper.isSpecial), and
				// sequencer 4 also gets 0x10000, so seq 4 with auto-detect on gives 20 | 0x10000.
				int flags = seq == 2 ? 16 : 20;
				if (!prefs.getBoolean("mcu_auto_detect", DawMapper.isSpecial(seq))) flags |= 0x100;
				int mode = seq == 4 ? flags | 0x10000 : flags;
				keyboardSurface.setConnectionType(seq, mode);
			}
			// Recorded even when DawMapper.createMapper returns null.
			sequencer = seq;
		} catch (Exception ex) {}
	}

	/**
	 * Labels are indexed parallel to DawMapper.CONTROL_CODES. An unknown code returns "".
	 */
	protected String getSequencerLabel(int seq) {
		for (int i = 0; i < DawMapper.CONTROL_CODES.length; i++) {
			if (seq == DawMapper.CONTROL_CODES[i]) return functionHandler.getLabels()[i];
		}
		return "";
	}

	protected void setTouchTarget(int index, TouchListener target) {
		try {
			touchTargets[index] = target;
		} catch (Exception ex) {}
	}

	/**
	 * The bounds only widen; zero never sets a minimum and values of 2 or more never set a
	 * maximum, and because of the else-if a sample that lowers a minimum cannot raise the maximum
	 * in the same call.
	 */
	protected void recordPressure(MotionEvent ev, int pIndex) {
		if (ev.getPressure(pIndex) > 0 && ev.getPressure(pIndex) < pressureMin) {
			pressureMin = ev.getPressure(pIndex);
			pressureChanged = true;
		} else if (ev.getPressure(pIndex) < 2 && ev.getPressure(pIndex) > pressureMax) {
			pressureMax = ev.getPressure(pIndex);
			pressureChanged = true;
		}
		if (ev.getSize(pIndex) > 0 && ev.getSize(pIndex) < sizeMin) {
			sizeMin = ev.getSize(pIndex);
			pressureChanged = true;
		} else if (ev.getSize(pIndex) < 2 && ev.getSize(pIndex) > sizeMax) {
			sizeMax = ev.getSize(pIndex);
			pressureChanged = true;
		}
	}

	/**
	 * Replies shorter than three bytes are not sent; true tells MidiInputListener the message was
	 * used up.
	 */
	protected boolean respondToQuery(byte[] query) {
		try {
			byte[] response = buildQueryResponse(query);
			if (response != null && response.length >= 3) {
				DebugLog.logBytes(3, "sending response", response);
				sendMidi(response);
				return true;
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	protected TouchPanel getFloatingPanel() { return floatingPanel; }

	/**
	 * Turns a surface key id into a DeviceController call with its fixed code, passing dir
	 * through; unknown ids are ignored and still return true. mapCsfCode holds the inverse table,
	 * so the two must change together.
	 */
	public boolean routeCsfKey(int key, int dir) {
		if (keyboardSurface == null) return false;
		try {
			// Assignment keys map to params 200–205, and F1–F8 and G1–G8 map to command states
			// 403–410 and 411–418.
			if (key == ViewIds.csf_track) keyboardSurface.setParam(200, dir); 
			else if (key == ViewIds.csf_send) keyboardSurface.setParam(201, dir);
			else if (key == ViewIds.csf_pan) keyboardSurface.setParam(202, dir);
			else if (key == ViewIds.csf_plugin) keyboardSurface.setParam(203, dir);  
			else if (key == ViewIds.csf_eq) keyboardSurface.setParam(204, dir);
			else if (key == ViewIds.csf_instr) keyboardSurface.setParam(205, dir);
			
			else if (key == ViewIds.csf_smpte_beats) keyboardSurface.setCommandState(402, dir);
			else if (key == ViewIds.csf_name_value) keyboardSurface.setCommandState(401, dir);
			else if (key == ViewIds.csf_flip) keyboardSurface.setCommandState(317, dir);   
			else if (key == ViewIds.csf_global) keyboardSurface.setCommandState(400, dir);    
			else if (key == ViewIds.csf_f1 || key == ViewIds.csf_f2 || key == ViewIds.csf_f3 || key == ViewIds.csf_f4 || key == ViewIds.csf_f5 || key == ViewIds.csf_f6 || key == ViewIds.csf_f7 || key == ViewIds.csf_f8) 
				keyboardSurface.setCommandState(403 + (key == ViewIds.csf_f2 ? 1 : key == ViewIds.csf_f3 ? 2 : key == ViewIds.csf_f4 ? 3 : 
						 key == ViewIds.csf_f5 ? 4 : key == ViewIds.csf_f6 ? 5 : key == ViewIds.csf_f7 ? 6 : key == ViewIds.csf_f8 ? 7 : 0), dir);
			else if (key == ViewIds.csf_g1 || key == ViewIds.csf_g2 || key == ViewIds.csf_g3 || key == ViewIds.csf_g4 || key == ViewIds.csf_g5 || key == ViewIds.csf_g6 || key == ViewIds.csf_g7 || key == ViewIds.csf_g8) 
				keyboardSurface.setCommandState(411 + (key == ViewIds.csf_g2 ? 1 : key == ViewIds.csf_g3 ? 2 : key == ViewIds.csf_g4 ? 3 : 
						 key == ViewIds.csf_g5 ? 4 : key == ViewIds.csf_g6 ? 5 : key == ViewIds.csf_g7 ? 6 : key == ViewIds.csf_g8 ? 7 : 0), dir);
			
			else if (key == ViewIds.csf_b_down) {
				// The bank keys are offered to the mapper's handleTriple first, and only if it
				// declines do they go to inputs 312 and 313.
				if (!functionHandler.handleTriple(1, -1, dir)) keyboardSurface.setInput(312, dir);
			} else if (key == ViewIds.csf_b_up) { 
				if (!functionHandler.handleTriple(1, 1, dir)) keyboardSurface.setInput(313, dir);
			} else if (key == ViewIds.csf_p_down) keyboardSurface.setInput(310, dir);
			else if (key == ViewIds.csf_p_up) keyboardSurface.setInput(311, dir);
			
			else if (key == ViewIds.csf_shift) keyboardSurface.setCommandState(419, dir);
			else if (key == ViewIds.csf_option) keyboardSurface.setCommandState(420, dir);
			else if (key == ViewIds.csf_read) keyboardSurface.setCommandState(423, dir);
			else if (key == ViewIds.csf_write) keyboardSurface.setCommandState(424, dir);
			else if (key == ViewIds.csf_trim) keyboardSurface.setCommandState(425, dir); 
			else if (key == ViewIds.csf_save) keyboardSurface.setCommandState(429, dir);
			else if (key == ViewIds.csf_undo) keyboardSurface.setCommandState(430, dir);
			else if (key == ViewIds.csf_control) keyboardSurface.setCommandState(421, dir);
			else if (key == ViewIds.csf_alt) keyboardSurface.setCommandState(422, dir);
			else if (key == ViewIds.csf_touch) keyboardSurface.setCommandState(426, dir);
			else if (key == ViewIds.csf_latch) keyboardSurface.setCommandState(427, dir);
			else if (key == ViewIds.csf_group) keyboardSurface.setCommandState(428, dir);
			else if (key == ViewIds.csf_cancel) keyboardSurface.setCommandState(431, dir);
			else if (key == ViewIds.csf_enter) keyboardSurface.setCommandState(432, dir);
			
			else if (key == ViewIds.csf_marker) keyboardSurface.setCommandState(506, dir); 
			else if (key == ViewIds.csf_nudge) keyboardSurface.setCommandState(507, dir);
			else if (key == ViewIds.csf_cycle) keyboardSurface.setCommandState(505, dir);
			else if (key == ViewIds.csf_drop) keyboardSurface.setCommandState(508, dir);
			else if (key == ViewIds.csf_replace) keyboardSurface.setCommandState(509, dir);
			else if (key == ViewIds.csf_click) keyboardSurface.setCommandState(510, dir);
			else if (key == ViewIds.csf_solo) keyboardSurface.setCommandState(511, dir);
			
			else if (key == ViewIds.csf_rew) keyboardSurface.setChannelOn(500, dir);
			else if (key == ViewIds.csf_ffwd) keyboardSurface.setChannelOn(501, dir);
			else if (key == ViewIds.csf_stop) keyboardSurface.setChannelOn(502, dir);
			else if (key == ViewIds.csf_play) keyboardSurface.setChannelOn(503, dir);
			else if (key == ViewIds.csf_rec) {
				// Recording is refused after the free-version time limit; the key is still
				// reported as handled.
				if (!canUseFeature("Recording", dir)) return true;
				keyboardSurface.setChannelOn(504, dir);
			} else if (key == ViewIds.csf_scrub) keyboardSurface.setChannelOn(512, dir);
			
			else if (key == ViewIds.csf_zoom) keyboardSurface.setInput(304, dir);
		} catch (Exception ex) {ex.printStackTrace();}
		return true;
	}

	/**
	 * Inverse of routeCsfKey: surface code to view id, or -1 for unknown codes or no surface.
	 */
	public int mapCsfCode(int code) {
		if (keyboardSurface == null) return -1;
		try {
			switch (code) {
				case 200 : return ViewIds.csf_track;
				case 201 : return ViewIds.csf_send;
				case 202 : return ViewIds.csf_pan;
				case 203 : return ViewIds.csf_plugin;
				case 204 : return ViewIds.csf_eq;
				case 205 : return ViewIds.csf_instr;
				
				case 304 : return ViewIds.csf_zoom;
				case 310 : return ViewIds.csf_p_down;
				case 311 : return ViewIds.csf_p_up;
				case 312 : return ViewIds.csf_b_down;
				case 313 : return ViewIds.csf_b_up;
				case 317 : return ViewIds.csf_flip;
				
				case 400 : return ViewIds.csf_global;
				case 401 : return ViewIds.csf_name_value;
				case 402 : return ViewIds.csf_smpte_beats;
				case 403 : return ViewIds.csf_f1;
				case 404 : return ViewIds.csf_f2;
				case 405 : return ViewIds.csf_f3;
				case 406 : return ViewIds.csf_f4;
				case 407 : return ViewIds.csf_f5;
				case 408 : return ViewIds.csf_f6;
				case 409 : return ViewIds.csf_f7;
				case 410 : return ViewIds.csf_f8;
				
				case 411 : return ViewIds.csf_g1;
				case 412 : return ViewIds.csf_g2;
				case 413 : return ViewIds.csf_g3;
				case 414 : return ViewIds.csf_g4;
				case 415 : return ViewIds.csf_g5;
				case 416 : return ViewIds.csf_g6;
				case 417 : return ViewIds.csf_g7;
				case 418 : return ViewIds.csf_g8;
				
				case 419 : return ViewIds.csf_shift;
				case 420 : return ViewIds.csf_option;
				case 421 : return ViewIds.csf_control;
				case 422 : return ViewIds.csf_alt;
				case 423 : return ViewIds.csf_read;
				case 424 : return ViewIds.csf_write;
				case 425 : return ViewIds.csf_trim;
				case 426 : return ViewIds.csf_touch;
				case 427 : return ViewIds.csf_latch;
				case 428 : return ViewIds.csf_group;
				case 429 : return ViewIds.csf_save;
				case 430 : return ViewIds.csf_undo;
				case 431 : return ViewIds.csf_cancel;
				case 432 : return ViewIds.csf_enter;
				
				case 500 : return ViewIds.csf_rew;
				case 501 : return ViewIds.csf_ffwd;
				case 502 : return ViewIds.csf_stop;
				case 503 : return ViewIds.csf_play;
				case 504 : return ViewIds.csf_rec;
				case 505 : return ViewIds.csf_cycle;
				case 506 : return ViewIds.csf_marker;
				case 507 : return ViewIds.csf_nudge;
				case 508 : return ViewIds.csf_drop;
				case 509 : return ViewIds.csf_replace;
				case 510 : return ViewIds.csf_click;
				case 511 : return ViewIds.csf_solo;
				case 512 : return ViewIds.csf_scrub;
				default : return -1;
			}
		} catch (Exception ex) {ex.printStackTrace();}
		return -1;
	}

	protected int getIntPref(String prefName, int defVal) {
		return prefs.getInt(prefName, defVal);
	}

	/**
	 * Returns the index of the first template of the same length that matches, plus 256 when the
	 * message counts as "ascending"; for example, {0x90,60,100} matching slot 3 gives 259, and no
	 * match gives -1.
	 */
	protected int findMidiMapIndex(byte[] message) {
		if (message == null) return -1;
			
		int matchIndex = -1;
		boolean match;
		
		for (int i = 0; i < midiBytes.length; i++) {
			match = false;
			boolean ascending = false;
			if (midiBytes[i] != null && message.length == midiBytes[i].length) {
				switch (message[0] & 0xf0) {
					// Note on and off match on channel nibble and key, ignoring which of the two
					// it is; only note-on with velocity above 64 counts as ascending.
					case (0x90) :
					case (0x80) : {
						match = (message[0] & 0x0f) == (midiBytes[i][0] & 0x0f) && message[1] == midiBytes[i][1];
						ascending = (message[0] & 0xf0) == 0x90 && message[2] > 0x40;
					} break;
					// Control change and poly aftertouch match on status and first data byte;
					// values above 64 count as ascending.
					case (0xb0) :
					case (0xa0) : {
						match = message[0] == midiBytes[i][0] && message[1] == midiBytes[i][1];
						ascending = message[2] > 0x40;
					} break;
					// Program change and channel pressure match on status and first byte and
					// always count as ascending.
					case (0xd0) :
					case (0xc0) : {
						match = message[0] == midiBytes[i][0] && message[1] == midiBytes[i][1];
						ascending = true;
					} break;
					// Pitch bend matches on status alone; the 14-bit value above the centre 0x2000
					// counts as ascending.
					case (0xe0) : {
						match = message[0] == midiBytes[i][0]; 
						int val = message[1] | (message[2] << 7);
						ascending = val > 0x2000; 
					} break;
				}
				if (match) { 
					matchIndex = i;
					matchIndex += ascending ? 256 : 0;
					break;
				} 
			}  
		}

		return matchIndex;
	}

	/**
	 * Adds the listener once; only sensor type 4 starts the accelerometer, and in the free version
	 * this also schedules message 8453 one hour later unless it is already pending.
	 */
	protected void addMeter(int sensorType, TickListener listener) {
		if (sensorListeners == null) sensorListeners = new Vector<TickListener>();
		if (!sensorListeners.contains(listener)) sensorListeners.add(listener);
		if (sensorType != 4) return;
		try {
			sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor == null) return;
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			DebugLog.log(-2, "Sensor: " + sensor.toString());
			if (ObjectTunnel.isFree && !uiHandler.hasMessages(8453)) {
				Message m = Message.obtain();
				m.what = 8453;
				uiHandler.sendMessageDelayed(m, 3600000);
			}
		} catch (Exception ex) {}
	}

	/**
	 * The low byte of id picks the payload. 0 sends all three values, while 1, 2, 6 and 7 send v1
	 * and v2 only. Other ids carry an empty bundle.
	 */
	protected void sendIntMessage(int id, String key, int v1, int v2, int v3) {
		try {
			Message msg = Message.obtain();
			msg.what = id;
			Bundle msgData = new Bundle();
			switch (id & 0xff) {
				case (0) : {
					// The index wraps to 0 once it passes the last of the 24 slots.
					if (tripleIndex > tripleBuffer.length - 1) tripleIndex = 0;
					tripleBuffer[tripleIndex][0] = v1;
					tripleBuffer[tripleIndex][1] = v2;
					tripleBuffer[tripleIndex][2] = v3;
					msgData.putIntArray(key, tripleBuffer[tripleIndex++]);
				} break;
				case (1) :
				case (2) :
				case (6) :
				case (7) : {
					if (pairIndex > pairBuffer.length - 1) pairIndex = 0;	
					pairBuffer[pairIndex][0] = v1;
					pairBuffer[pairIndex][1] = v2;
					msgData.putIntArray(key, pairBuffer[pairIndex++]);
				} break;
			}
			msg.setData(msgData);
			uiHandler.sendMessage(msg);
		} catch (Exception ex) {}
	}

	protected void sendStringMessage(int id, String key, String value) {
		try {
			Message msg = Message.obtain();
			msg.what = id;
			Bundle msgData = new Bundle();
			msgData.putString(key, value);
			msg.setData(msgData);
			uiHandler.sendMessage(msg);
		} catch (Exception ex) {}
	}

	/**
	 * A null value sends no bundle, and values other than int[] or String send an empty one.
	 */
	protected void sendDelayedMessage(int id, int delay, String key, Object value) {
		try {
			Message msg = Message.obtain();
			msg.what = id;
			if (value != null) {
				Bundle msgData = new Bundle();
				if (value != null) {
					if (value instanceof int[]) msgData.putIntArray(key, (int[])value);
					else if (value instanceof String) msgData.putString(key, (String)value);
				}	
				msg.setData(msgData);
			}
			uiHandler.sendMessageDelayed(msg, delay);
		} catch (Exception ex) {}
	}

	protected void sendIntArrayMessage(int id, String key, int[] values) {
		try {
			Message msg = Message.obtain();
			msg.what = id;
			try {
				Bundle msgData = new Bundle();
				msgData.putIntArray(key, values);
				msg.setData(msgData);
			} catch (Exception ex) {}
			uiHandler.sendMessage(msg);
		} catch (Exception ex) {}
	}

	protected void applySkin(SkinTheme skin) {
		applySkinToViews((ViewGroup)findViewById(ViewIds.top), skin);
	}

	/**
	 * Skins a view tree recursively. SkinHost children get a renderer from the skin, or none when
	 * sk is null. Plain image and text views get styleView. onLayoutApplied runs once per group
	 * visited, not once per tree.
	 */
	protected void applySkinToViews(ViewGroup vg, SkinTheme sk) {
		try {
			sk.styleGroup(vg);
		} catch (Exception ex) {}
		try {
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View v = vg.getChildAt(i); 
				if (v instanceof ViewGroup) {
					try {
						applySkinToViews((ViewGroup)v, sk);
					} catch (Exception ex) {}
				} else if (v instanceof SkinHost) {
					SkinHost sh = (SkinHost)v;
					if (sk != null) {
						sh.setRenderer(sk.createRenderer(sh));
					} else sh.setRenderer(null);
					
					// On API 16–20 a replaced renderer is followed by a redraw 100 ms later.
					if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 21) {
						v.postInvalidateDelayed(100);
					}
				} else if ((v instanceof ImageView) || (v instanceof TextView)) {
					try {
						sk.styleView(v);
					} catch (Exception e) {}
				}
			}
			onLayoutApplied();
		} catch (Exception e) {e.printStackTrace();}
		
		// Each call stores sk, so after the traversal the field holds the skin just applied.
		skin = sk;
	}

	/**
	 * Loads the map named by "midi_map" and scans emulation/query entries that have a "response";
	 * the first entry that matches returns its parsed bytes, and null means no entry matched.
	 */
	protected byte[] buildQueryResponse(byte[] query) {
		DebugLog.logBytes(3, "getQueryResponse", query);
		
		if (!loadMidiMap(prefs.getString("midi_map", null))) return null;

		Element queryChild = XmlUtils.findElement(midiMapDoc.getDocumentElement(), "emulation", -1);
		if (queryChild == null) return null;
		
		NodeList queries = queryChild.getElementsByTagName("query");
		if (queries == null || queries.getLength() == 0) return null;
		
		for (int i = 0; i < queries.getLength(); i++) {
			Element listChild = (Element)queries.item(i);
			if (!listChild.hasAttribute("response")) continue;

			// identity inquiry: answered by entries without "midi" or with the inquiry as "midi"
			if (bytesEqual(query, MIDI_INQUIRY_HEADER) && (!listChild.hasAttribute("midi") ||
				bytesEqual(DebugLog.parseBytes(listChild.getAttribute("midi")), MIDI_INQUIRY_HEADER))) {
				return DebugLog.parseBytes(listChild.getAttribute("response"));
			}
			if (listChild.hasAttribute("midi") && bytesEqual(DebugLog.parseBytes(listChild.getAttribute("midi")), query)) {
				return DebugLog.parseBytes(listChild.getAttribute("response"));
			}
		}
		return null;
	}

	/**
	 * A non-null name replaces the image with a title at 11 × density; resId works like
	 * setButtonStyle's color (0 default, 1 highlight, other literal, -1 unchanged).
	 */
	protected void setTitleButton(int id, String name, int resId) {
		try {
			View v = findViewById(id);
			if (v instanceof de.rennotro.android.widget.Button) {
				de.rennotro.android.widget.Button button = (de.rennotro.android.widget.Button)v; 
				if (name != null) {
					button.setImageBitmap(null);
					button.setTitle(name);
					button.setTextSize(density * 11.0f);
				}
				if (resId != -1) {
					if (resId == 0) button.applyState(0, getResources().getColor(R.color.button_bg));
					else if (resId == 1) button.applyState(1, colors[9]);
					else button.setBackgroundColor(resId);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Measured from ObjectTunnel's demo start time.
	 */
	protected boolean canUseFeature(String context, int index) {
		return canUseFeatureSince(context, index, ObjectTunnel.getInstance().demoStartTime);
	}

	/**
	 * In the free version, 900000 ms (15 minutes) after since the feature is refused; with index 0
	 * a dialog is queued as message 8192, so "Recording" shows "Recording no longer available in
	 * free version."
	 */
	protected boolean canUseFeatureSince(String context, int index, long since) {
		if (ObjectTunnel.isFree && System.currentTimeMillis() - since >= 900000) {
			if (index == 0) sendStringMessage(8192, "display", "nagDialog_" + context + " " + 
					(context.toLowerCase().indexOf("no more") != -1 ? "" : "no longer") + " available in free version.");					
			return false;
		} 
		return true;
	}

	/**
	 * Each panel kind replaces floatingPanel, and its dismiss listener clears it, so
	 * onConfigurationChanged can treat a non-null field as an open panel.
	 */
	public void showFloatingPanel(View anchor, int anchorAlign, int gravity, boolean hideTarget, boolean showCcBar) { 
		TouchPanel newPanel = new FloatingPanel(anchor, hideTarget, showCcBar);
		newPanel.setSkin(skin);
		newPanel.setPosition(anchorAlign, gravity);
		floatingPanel = newPanel;
		floatingPanel.setDismissListener(new TouchPanel.DismissListener() {  
			@Override
			public void onDismiss() {
				try { applyImmersiveMode(); } catch (Exception ex) {}
				floatingPanel = null;
	}	});	} 

	public void showFunctionPanel(View anchor, int anchorAlign, int gravity) { 		
		TouchPanel newPanel = new FunctionPanel(anchor);
		newPanel.setSkin(skin);
		newPanel.setPosition(anchorAlign, gravity);
		floatingPanel = newPanel;
		floatingPanel.setDismissListener(new TouchPanel.DismissListener() { 
			@Override
			public void onDismiss() {
				floatingPanel = null;
				try { applyImmersiveMode(); } catch (Exception ex) {}
	}	});	}

	/**
	 * values[0] is taken as the track colour for the record bitmap, so callers must put it first.
	 */
	protected void onColorsChanged(int[] indices, int[] values) {
		try {
			ObjectTunnel.recordBitmap = DebugLog.tintedDrawable(getResources(), activityMode != 1 && activityMode != 5 ? Drawables.record_0 : Drawables.t_rec_0, values[0], 
					   							 screenWidth, density);
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Only mod 2 builds a panel (AutoPanel); other values do nothing.
	 */
	void showPanel(int mod, View anchor, int anchorAlign, int gravity) { 
		if (mod == 2) {
			TouchPanel newPanel = new AutoPanel(anchor);
			newPanel.setSkin(skin);
			newPanel.setPosition(anchorAlign, gravity);
			floatingPanel = newPanel;
			floatingPanel.setDismissListener(new TouchPanel.DismissListener() {
				@Override
				public void onDismiss() {
					try { applyImmersiveMode(); } catch (Exception ex) {}
					floatingPanel = null;
		}	});	}
	}

	protected void setBooleanPref(String prefName, boolean value) {
		try {
			if (prefsEditor == null) prefsEditor = prefs.edit();
			prefsEditor.putBoolean(prefName, value);
			prefsEditor.commit();
		} catch (Exception ex) {}
	}

	protected void saveLongPref(String prefName, long value) {
		try {
			if (prefsEditor == null) prefsEditor = prefs.edit();
			prefsEditor.putLong(prefName, value);
			prefsEditor.commit();
		} catch (Exception ex) {}
	}

	protected void saveStringPref(String prefName, String value) {
		try {
			if (prefsEditor == null) prefsEditor = prefs.edit();
			prefsEditor.putString(prefName, value);
			prefsEditor.commit();
		} catch (Exception ex) {}
	}

	/**
	 * Slot arrays for eight keys are made once; each node's "id" picks the slot, a negative mode
	 * becomes 0, and a non-empty title renames the key; an id outside 0–7 throws and stops the
	 * remaining nodes.
	 */
	protected void loadMidiNodes(NodeList midiNodes) {
		if (midiBytes == null) {
			midiBytes = new byte[8][];
			keyModes = new byte[2][8];
		} 
		try {
			for (int i = 0; i < midiNodes.getLength(); i++) {
				Element e = (Element) midiNodes.item(i);
				int index = XmlUtils.getIntAttribute(e, "id");
				midiBytes[index] = XmlUtils.getBytesAttribute(e, "midi");
				keyModes[0][index] = (byte)XmlUtils.getIntAttribute(e, "mode");
				if (keyModes[0][index] < 0) keyModes[0][index] = 0;
				String s = e.getAttribute("title");
				if (s != null && s.length() > 0) functionNames[index] = s;
			}
		} catch (Exception ex) {ex.printStackTrace();}
	}

	/**
	 * Writes a value scaled from 0..1 into b in place; scaleFactor outside that range gives null,
	 * and a message without a placeholder byte comes back unchanged.
	 */
	protected byte[] scaleMidiValue(byte[] b, float scaleFactor, int channel) {
		if ((scaleFactor < 0) || (scaleFactor > 1)) return null;
		
		// the first byte after the status byte with upper bits set describes the value placement
		int i = 1;
		while (true) {
			if (i >= b.length - 1) {
				i = -1;
				break;
			}
			if ((b[i] & 0xf0) != 0) break;
			i++;
		}
		if (i == -1) return b;
		
		// The placeholder's low three bits give the value type and bits 3–6 the byte layout; only
		// type 0 is written.
		byte type = (byte)(b[i] & 7);
		byte layout = (byte)((b[i] & 0x78) >> 3);
		int val = (int)(ControllerChannel.rangeFor(type, layout) * scaleFactor);
		if (type == 0) {
			switch (layout) {
				// Layout 0 writes one 7-bit byte; layouts 1 and 2 write LSB/MSB or MSB/LSB into
				// adjacent bytes, and 3 and 4 do the same with one byte between; with a range of
				// 16383 and factor 0.5, val is 8191, and layout 1 writes 0x7F then 0x3F.
				case (0) : {
					b[i] = (byte)(val & 0x7f);
				} break;
				case (1) : {
					if (i <= b.length - 3) {
						b[i] = (byte)(val & 0x7f);
						b[i + 1] = (byte)((val >> 7) & 0x7f);
					}
				} break;
				case (2) : {
					if (i <= b.length - 3) {
						b[i] = (byte)((val >> 7) & 0x7f);
						b[i + 1] = (byte)(val & 0x7f);
					}
				} break;
				case (3) : {
					if (i <= b.length - 4) {
						b[i] = (byte)(val & 0x7f);
						b[i + 2] = (byte)((val >> 7) & 0x7f);
					}
				} break;
				case (4) : {
					if (i <= b.length - 4) {
						b[i] = (byte)((val >> 7) & 0x7f);
						b[i + 2] = (byte)(val & 0x7f);
					}
				} break;
			}
		}
		return b;
	}

	/**
	 * Compares as unsigned bytes; null or differing lengths are never equal.
	 */
	protected boolean bytesEqual(byte[] b0, byte[] b1) {
		if (b0 == null || b1 == null || b0.length != b1.length) return false;
		for (int i = 0; i < b0.length; i++) if ((b0[i] & 0xff) != (b1[i] & 0xff)) return false;
		return true;
	}

	/**
	 * Titles must match the item labels built in showControllerOptions; an unknown title does
	 * nothing.
	 */
	protected void handleUtilityItem(String title) {
		try {
			if (title.equalsIgnoreCase("Program / Bank Changes")) ((KeyboardActivity)this).setPrgChangeMode2(true);
			else if (title.equalsIgnoreCase("Resize XY Pad")) ((XYPadActivity)this).setPinchMode(true);
			else if (title.equalsIgnoreCase("Edit Pads / XY Overlays")) ((XYPadActivity)this).toggleEditMode(-1);
		} catch (Exception ex) {}
	}

	/**
	 * Appends a userscales element with two scales to midiMapDoc and saves it as
	 * midi_maps/default.xml; midiMapDoc must already be loaded.
	 */
	void writeDefaultMap() {
		Element scaleParent = XmlUtils.appendElementWithId(midiMapDoc.getDocumentElement(), "userscales", -1);
		Element s = XmlUtils.appendElementWithId(scaleParent, "scale", -1);
		s.setAttribute("name", "Lydian Dominant");
		s.setAttribute("steps", "0,2,4,6,7,9,10");
		s = XmlUtils.appendElementWithId(scaleParent, "scale", -1);
		s.setAttribute("name", "Persian");
		s.setAttribute("steps", "0,1,4,5,6,8,11");
		try { XmlUtils.saveDocumentByName(midiMapDoc, appContext.getExternalFilesDir(null) + "/midi_maps/default.xml");} 
		catch (IOException ioe) {ioe.printStackTrace();}
	}

	public void setImportCallback(MapImportCallback cb) {
		importCallback = cb;
	}

	/**
	 * Among the empty hooks below, this class itself calls onTouchDrag, onTimecodeTouch,
	 * onPortChanged, onUiMessage, setMenuState, onMidiInput, onMidiMapChanged, handleButtonClick,
	 * openControls and onLayoutApplied; subclasses fill in what they need.
	 */
	@Override
	public boolean onControlChanged(int id, int value) {
		return false;
	}

	public void onItemSelected(int id, int itemId, int index) {}

	void onTouchDrag(int id, int state, MotionEvent motionEvent, int pId) {}

	public void onTextSelected(int id, int index, String text) {}

	void onTimecodeTouch(int mode, MotionEvent motionEvent, int pId) {}

	protected void onPortChanged(int type, MidiPort port) {}

	void onUiMessage(Message msg) {}

	protected void setMenuState(boolean requested) {}

	protected void onMidiInput(int index, int type, byte[] data, long deltaTime) {}

	protected void setChannelState(int channel, boolean on, int value) {}

	protected void onMidiMapChanged(boolean changed) {}

	/** The DAW closed its session: it must answer again before the mappers' handshakes go on. */
	protected void closeSession() {
		ObjectTunnel.connected = false;
	}

	/** The DAW selected track (from 0); it becomes the selected channel. */
	void setTrack(int track) {
		ObjectTunnel.selectedChannel = track;
	}

	protected boolean isKeyAllowed(int keyCode) { 
		return false;
	}

	void handleButtonClick(int id, int isPress, int isMouse) {}

	protected void setLed(int id, int state, int resId) {}

	protected void onModeChanged(int mode) {}

	protected void openControls() {}

	protected void selectBank(int bank) {}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	protected void relayout() {}

	protected void onLayoutApplied() {}

	/**
	 * Called from onActivityResult with request code 16433 or 16434, the display name and an open
	 * stream, possibly after the memory warning.
	 */
	public interface MapImportCallback {
		void onImport(int reqCode, String fileName, InputStream stream);
	}

	/**
	 * SysEx messages (first byte 0xF0) are first offered as queries; ones answered from the map do
	 * not reach onMidiInput.
	 */
	class MidiInputListener implements MidiInputCallback {
		@Override
		public void onMidiInput(int index, int type, byte[] data, long deltaTime) {
			try {
				if ((data[0] & 0xff) == 240 && respondToQuery(data)) return;
				MIDISubActivity.this.onMidiInput(index, type, data, deltaTime);
			} catch (Exception ex) {ex.printStackTrace();}
		}
	}

	/**
	 * Panel of function keys built from fl_function; its touch listener passes only DOWN and UP to
	 * the activity's handleButtonClick.
	 */
	private class FunctionPanel extends TouchPanel implements View.OnTouchListener {
		
		public FunctionPanel(View anchor) {
			super(anchor);  	
		}

		@Override
		public void onKeyState(int key, int state) {
			if (key == ViewIds.ff_shift) {
				try {
					((de.rennotro.android.widget.ImageButton)buttons[8]).applyState(state, state > 0 ? colors[9] : colors[8]);
				} catch (Exception ex) {}
			} else if (key == ViewIds.ff_alt) {
				try {
					((de.rennotro.android.widget.ImageButton)buttons[11]).applyState(state, state > 0 ? colors[9] : colors[8]);
				} catch (Exception ex) {}
			} else {
				int id = 0;
				if (key == ViewIds.ff_f2) {
					id = 1;
				} else if (key == ViewIds.ff_f3) {
					id = 2;
				} else if (key == ViewIds.ff_f4) {
					id = 3;
				} else if (key == ViewIds.ff_f5) {
					id = 4;
				} else if (key == ViewIds.ff_f6) {
					id = 5;
				} else if (key == ViewIds.ff_f7) {
					id = 6;
				} else if (key == ViewIds.ff_f8) {
					id = 7;
				}
				try {
					((de.rennotro.android.widget.ImageButton)buttons[id]).applyState(state, state > 0 ? colors[9] : colors[8]);
				} catch (Exception ex) {}
			}
		}

		@Override
		protected void build() {
			LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.fl_function, null);
			int[][] rIDs = DebugLog.findIdGroups(vg);
			buttons = new View[rIDs[0].length];
			View tpBar = vg.findViewById(ViewIds.ff_top);
			
			// Large screens below density 1.1 get a minimum size of 94×54 and image views
			// replaced; above density 3, each button gets 68×46 dp and is reinserted at position 0
			// of its parent with the new layout params.
			boolean ldxhi = screenHeight > 1024 || screenWidth > 1024;
			boolean ldxlo = ldxhi && density < 1.1f; 
			if (ldxlo) {
				for (int i = 0; i < rIDs[0].length; i++) {
					try { 
						tpBar.findViewById(rIDs[0][i]).setMinimumWidth(94);
						tpBar.findViewById(rIDs[0][i]).setMinimumHeight(54);
					} catch (Exception ex) {}
				}
				try {
					DebugLog.replaceViews(vg, "android.widget.ImageView");
				} catch (Exception ex) {}
			} else if (density > 3.0f) {
				for (int i = 0; i < rIDs[0].length; i++) {
					try { 
						View b = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(rIDs[0][i]);	
						ViewGroup vgr = (ViewGroup)b.getParent();
						LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)b.getLayoutParams();
						lp.width = (int)(density * 68.0f);
						lp.height = (int)(density * 46.0f);
						vgr.removeView(b); 
						vgr.addView(b, 0, lp);
					} catch (Exception ex) {}
				}
			}
			
			for (int i = 0; i < rIDs[0].length; i++) {
				View v = tpBar.findViewById(rIDs[0][i]);
				if (v instanceof Button) ((Button)v).setOnTouchListener(this);
				else if (v instanceof de.rennotro.android.widget.ImageButton) {
					buttons[i] = (de.rennotro.android.widget.ImageButton)v;
					v.setOnTouchListener(this);
				} else if (v instanceof ImageButton) {
					buttons[i] = (ImageButton)v;
					((ImageButton)v).setOnTouchListener(this);
				}
			}
			
			applySkinView(vg);
			vg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// Measured without bounds so that TouchPanel knows the panel's natural height.
			height = vg.getMeasuredHeight();
		}

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (ev.getAction() != MotionEvent.ACTION_DOWN && ev.getAction() != MotionEvent.ACTION_UP) return true;
			MIDISubActivity.this.handleButtonClick(v.getId(), ev.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0, 0);
			return true;
		}
	}

	/**
	 * Panel built from fl_auto whose button 2 shows the mapper-dependent automation or record
	 * state.
	 */
	private class AutoPanel extends TouchPanel implements View.OnTouchListener {
		
		public AutoPanel(View anchor) {
			super(anchor); 
		}

		/**
		 * Only fa3 is handled; state -1 keeps the colour, 0 and 1 use the palette, and other
		 * values are literal colours, lit unless equal to colors[8].
		 */
		@Override
		public void onLed(int id, int state, int resId) {
			if (id == ViewIds.fa3) {
				if (resId != -1) {
					((de.rennotro.android.widget.ImageButton)buttons[2]).setImageResource(resId);
				} 
				if (state == 0) ((de.rennotro.android.widget.ImageButton)buttons[2]).applyState(0, colors[8]);
				else if (state == 1) ((de.rennotro.android.widget.ImageButton)buttons[2]).applyState(1, colors[9]);
				else if (state != -1) ((de.rennotro.android.widget.ImageButton)buttons[2]).applyState(state != colors[8] ? 1 : 0, state);
			}
		}

		@Override
		protected void build() {
			LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.fl_auto, null);
			
			int[][] rIDs = DebugLog.findIdGroups(vg);
			buttons = new View[rIDs[0].length];
			View tpBar = vg.findViewById(ViewIds.fa_tpbar);
			
			boolean ldxhi = screenHeight > 1024 || screenWidth > 1024;
			boolean ldxlo = ldxhi && density < 1.1f; 
			if (ldxlo) {
				for (int i = 0; i < rIDs[0].length; i++) {
					try { 
						tpBar.findViewById(rIDs[0][i]).setMinimumWidth(70);
						tpBar.findViewById(rIDs[0][i]).setMinimumHeight(37);
					} catch (Exception ex) {}
				}
			} else if (density >= 4.0f && !wideScreen) {
				for (int i = 0; i < rIDs[0].length; i++) {
					try { 
						View b = tpBar.findViewById(rIDs[0][i]);	
						b.getLayoutParams().width = (int)(density * 64.0f);
						b.getLayoutParams().height = (int)(density * 42.0f);
					} catch (Exception ex) {}
				}
			} else if (wideScreen) {
				for (int i = 0; i < rIDs[0].length; i++) {
					try { 
						tpBar.findViewById(rIDs[0][i]).getLayoutParams().width = (int)((density >= 4.0f ? 63 : 58) * density);
					} catch (Exception ex) {}
				}
			}
			
			for (int i = 0; i < rIDs[0].length; i++) {
				View v = tpBar.findViewById(rIDs[0][i]);
				if (v instanceof Button) ((Button)v).setOnTouchListener(this);
				else if (v instanceof de.rennotro.android.widget.ImageButton) {
					de.rennotro.android.widget.ImageButton button = (de.rennotro.android.widget.ImageButton)v;
					buttons[i] = button;
					// Button 2 shows the record bitmap for sequencer 1, the loop image for
					// sequencer 5, and otherwise the image and colour the mapper selects through
					// touchFlags.
					if (i == 2 && sequencer != 1) {
						try {
							if (sequencer == 5) button.setImageResource(Drawables.loop_0);
							else {
								button.setImageResource(functionHandler.faderIds[functionHandler.touchFlags]); 
								button.applyState(1, colors[functionHandler.knobIds[functionHandler.touchFlags]]);
							}
						} catch (Exception ex) {ex.printStackTrace();}
					}
					button.setOnTouchListener(this);
					if (i == 2 && sequencer == 1) ((de.rennotro.android.widget.ImageButton)buttons[2]).setImageBitmap(ObjectTunnel.recordBitmap);
				}
			}
			
			applySkinView(vg);
			vg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height = vg.getMeasuredHeight();
		}

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (ev.getAction() != MotionEvent.ACTION_DOWN && ev.getAction() != MotionEvent.ACTION_UP) return true;
			MIDISubActivity.this.handleButtonClick(v.getId(), ev.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0, 0);
			return true;
		}

		@Override
		public void onKeyState(int key, int state) {
			// Key 504 drives button 2 as the record button; any other key is treated as a view id
			// looked up in the activity.
			if (key != 504) {
				try {
					((de.rennotro.android.widget.ImageButton)findViewById(key)).applyState(1, state > 0 ? colors[9] : colors[8]);
				} catch (Exception ex) {ex.printStackTrace();}
			} else {
				((de.rennotro.android.widget.ImageButton)buttons[2]).applyState(state, state == 1 ? colors[9] : colors[8]);
				if (state == 1) ((de.rennotro.android.widget.ImageButton)buttons[2]).setImageResource(Drawables.record_1);
				else ((de.rennotro.android.widget.ImageButton)buttons[2]).setImageBitmap(ObjectTunnel.recordBitmap);
			}
		}
	}

	/**
	 * Transport panel with an optional cc bar; the first ctrlCount buttons belong to the cc bar
	 * and the transport buttons follow them.
	 */
	private class FloatingPanel extends TouchPanel implements View.OnTouchListener {
		private View ccBar;
		private View tpBar;
		private boolean playing;
		private int ctrlCount = 6;
		private boolean hideTarget;
		private boolean showCcBar;
		
		public FloatingPanel(View anchor, boolean hideTarget, boolean showCcBar) {
			super(anchor);   
			this.hideTarget = hideTarget;
			this.showCcBar = showCcBar;
			// With the cc bar shown, its measured height is added to the panel height.
			if (this.showCcBar) try {
				ccBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				height += ccBar.getMeasuredHeight();
			} catch (Exception ex) {} 
		}

		@Override
		public void onKeyState(int key, int state) {
			// 502 and 503 switch playing (sequencer 7 also stops on a 503 release) and swap the
			// play/pause image; 504 shows record; 505 shows loop unless the target is hidden;
			// other keys below ctrlCount colour cc buttons (except index 2), and the rest light
			// transport buttons.
			switch (key) {
				case 502:
				case 503: {
					de.rennotro.android.widget.ImageButton c = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft2);
					if (key == 503 && state == 1) playing = true;
					else if (key == 502 && state == 1) playing = false;
					else if (sequencer == 7 && key == 503 && state == 0) playing = false;  
					c.applyState(playing ? 1 : 0, playing ? colors[9] : colors[8]);
					c.setImageResource(playing ? Drawables.pause : Drawables.play);
					break;
				}
				case 504: {
					de.rennotro.android.widget.ImageButton c = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft3);
					c.applyState(state, -1);
					if (state == 1) c.setImageResource(Drawables.record_1);
					else c.setImageResource(-2);
					break;
				}
				case 505: {
					if (hideTarget) break;
					de.rennotro.android.widget.ImageButton b = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft4);
					b.applyState(state, state == 1 ? colors[9] : colors[8]);
					b.setImageResource(state == 1 ? Drawables.loop_1 : Drawables.loop_0);
					break;
				}
				default:
					try {
						if (key < ctrlCount) {
							if (key != 2) {
								buttons[key].setBackgroundColor(state > 0 ? colors[9] : colors[8]);
								if (Build.VERSION.SDK_INT >= 22) {
									// On API 22+ the bar background is reset to tp_bar_bg and then
									// solid_bg, and the skin restyles the bar.
									getView().findViewById(ViewIds.ft_top).setBackgroundResource(Drawables.tp_bar_bg);
									getView().findViewById(ViewIds.ft_top).setBackgroundResource(Drawables.solid_bg);
									if (skin != null) skin.styleGroup((ViewGroup)getView().findViewById(ViewIds.ft_top));
								}
							}
						} else if (key < buttons.length) {
							((de.rennotro.android.widget.ImageButton)buttons[key]).applyState(1, state > 0 ? colors[9] : colors[8]);
						}
					} catch (Exception ex) {ex.printStackTrace();}
					break;
			}
		}

		@Override
		protected void build() {
			try {
				LayoutInflater inflater = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ViewGroup vg = (ViewGroup)inflater.inflate(R.layout.floating, null);
				
				try { ccBar = vg.findViewById(ViewIds.ft_ccbar); } catch (Exception ex) {}
				
				int[][] rIDs = DebugLog.findIdGroups(vg);
				buttons = new View[rIDs[0].length];
				tpBar = vg.findViewById(ViewIds.ft_tpbar);
				View ccView = vg.findViewById(ViewIds.ft_ccbar);
				boolean ldxhi = screenHeight > 1024 || screenWidth > 1024;
				boolean ldxlo = ldxhi && density < 1.1f; 
				
				if (ldxlo) {
					for (int i = 0; i < rIDs[0].length; i++) {
						try { 
							tpBar.findViewById(rIDs[0][i]).setMinimumWidth(70);
							tpBar.findViewById(rIDs[0][i]).setMinimumHeight(37);
						} catch (Exception ex) {}
					}
				} else if (density >= 4.0f && !wideScreen) {
					for (int i = 0; i < rIDs[0].length; i++) {
						try {
							View o = tpBar.findViewById(rIDs[0][i]);
							o.getLayoutParams().width = (int)(density * 60.0f);
							o.getLayoutParams().height = (int)(density * 40.0f);
						} catch (Exception ex) {}
					}
				} else if (wideScreen) {
					for (int i = 0; i < rIDs[0].length; i++) {
						try {
							View o = tpBar.findViewById(rIDs[0][i]);
							if (portrait && activityMode == 3) {
								o.getLayoutParams().width = (int)(density * 56.0f);
								compactMode = true;
							} else o.getLayoutParams().width = (int)((density >= 4.0f ? 63 : activityMode == 4 ? 48 : 58) * density);
						} catch (Exception ex) {}
					}
				}
				
				ctrlCount = 6;
				for (int i = 0; i < rIDs[0].length; i++) {
					View v = ccView.findViewById(rIDs[0][i]);
					if (v == null) v = tpBar.findViewById(rIDs[0][i]);
					if (wideScreen) new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					if (v instanceof Button) {
						((Button)v).setOnTouchListener(this);
					} else if (v instanceof de.rennotro.android.widget.ImageButton) {
						de.rennotro.android.widget.ImageButton button = (de.rennotro.android.widget.ImageButton)v;
						buttons[i] = button;
						// transport buttons follow the control buttons when both bars are present
						int offset = buttons.length > 5 ? ctrlCount : 0;
						// transportStates index 3 sets the play/pause button, 4 record and 5 loop,
						// so a new panel starts in the current transport state.
						if (i == offset + 1) { 
							button.applyState(ObjectTunnel.transportStates[3] == 1 ? 1 : 0, -1);
							button.setImageResource(ObjectTunnel.transportStates[3] == 0 ? Drawables.play : Drawables.pause);
						} else if (i == offset + 2) {
							if (ObjectTunnel.transportStates[4] > 0) button.setImageResource(Drawables.record_1);
							else button.setImageResource(-2);
							button.applyState(ObjectTunnel.transportStates[4] == 1 ? 1 : 0, -1);
						} else if (i == offset + 3) {
							button.applyState(ObjectTunnel.transportStates[5] == 1 ? 1 : 0, -1);
							button.setImageResource(ObjectTunnel.transportStates[5] == 1 ? Drawables.loop_1 : Drawables.loop_0);
						} 
						button.setOnTouchListener(this);
					} else if (v instanceof ImageButton) {
						buttons[i] = (ImageButton)v;
						((ImageButton)v).setOnTouchListener(this);
					}
				}
				
				try {
					vg.findViewById(ViewIds.xy_oltl).setOnTouchListener(this);
				} catch (Exception ex) {}
				try {
					vg.findViewById(ViewIds.xy_oltr).setOnTouchListener(this);
				} catch (Exception ex) {}
				
				applySkinView(vg);
				vg.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				height = vg.getMeasuredHeight();
				
				if (showCcBar) { 
					ccBar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					height += ccBar.getMeasuredHeight();
				} 
			} catch (Exception ex) {ex.printStackTrace();}
		}

		@Override
		protected void onShow() {
			// When the target is hidden, the parent of buttons[9] (both bars present) or
			// buttons[3] is removed from the layout.
			if (showCcBar) try { ccBar.setVisibility(View.VISIBLE); } catch (Exception ex) {ex.printStackTrace();}
			if (hideTarget) try {
				((ViewGroup)buttons[buttons.length > 5 ? 9 : 3].getParent()).setVisibility(View.GONE);
			} catch (Exception ex) {}
		}

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			if (ev.getAction() != MotionEvent.ACTION_DOWN && ev.getAction() != MotionEvent.ACTION_UP) return true;
			MIDISubActivity.this.handleButtonClick(v.getId(), ev.getAction() == MotionEvent.ACTION_DOWN ? 1 : 0, 0);
			return true;
		}

		@Override
		public void onLed(int id, int state, int resId) {
			// Same colour rules as AutoPanel.onLed, applied to the loop button ft4.
			if (id == ViewIds.ft4) { 
				de.rennotro.android.widget.ImageButton b = (de.rennotro.android.widget.ImageButton)tpBar.findViewById(ViewIds.ft4);
				if (resId != -1) b.setImageResource(resId);
				if (state == 0) b.applyState(0, colors[8]);
				else if (state == 1) b.applyState(1, colors[9]);
				else if (state != -1) b.applyState(state != colors[8] ? 1 : 0, state);
			}
		} 
	}

	/**
	 * Codes 8192 and 128 carry a "display" string. 8448 and 8452–8459 are demo nags and cutoffs.
	 * 8704 (on the surface) and 8707 (the port picker) then continue like any other code to the
	 * status and onUiMessage handling.
	 */
	protected class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what != 8192 && what != 128) {
				if (what == 8452) {
					disableMidiRelay();
					return;
				}
				if (what == 8454) {
					disableProgramBankChange();
					return;
				}
				if (what == 8458) {
					disableMpeMode();
					return;
				}
				if (what == 8459) {
					disableComputerKeys();
					return;
				}
				if (what == 8455) {
					disableMtcDisplay();
					return;
				}
				if (what == 8456) {
					disableMidiFeedback();
					return;
				}
				if (what == 8457) {
					disableTimecodeShrink();
					return;
				}
				if (what == 8448) {
					showNagDialog();
					return;
				}
				if (what == 8704) {
					ObjectTunnel.getInstance().openSetupScreen();
				} else if (what == 8707) {
					openMidiPicker();
				}
				try { 
					// Codes below 10 other than 3 and 5 also go to ObjectTunnel as status changes
					// unless the status is locked.
					if (!ObjectTunnel.statusLocked && msg.what < 10 && msg.what != 3 && msg.what != 5) ObjectTunnel.getInstance().onStatusMessage(msg.what); 
				} catch (Exception ex) {}
				onUiMessage(msg);
				return;
			}
			String dispMsg = msg.getData().getString("display"); 
			if (dispMsg != null) {
				// The prefix "nagDialog_" is 10 characters, so the rest of the string is the
				// message.
				if (dispMsg.indexOf("nagDialog_") != -1 && dispMsg.length() > 10) {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext); 
					builder.setMessage(dispMsg.substring(10));
					builder.setTitle("Demo mode");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							try { applyImmersiveMode(); } catch (Exception ex) {}
					}	});
					builder.show();
				}
				// connectionDialogShown keeps a second connection error from stacking while one is
				// open. It is cleared when the dialog is closed.
				if (dispMsg.indexOf("alertDialog_") != -1 && dispMsg.length() > 12 && !connectionDialogShown) {
					AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
					final CheckBox dontTell = new CheckBox(appContext);
					// "connection closed" and "last client" messages get a checkbox to stay ready
					// and reconnect; other texts show as a plain message after the 12-character
					// prefix.
					if (dispMsg.indexOf("connection closed") == -1 && dispMsg.indexOf("last client") == -1) builder.setMessage(dispMsg.substring(12));
					else {
						LinearLayout ll = new LinearLayout(appContext);
						ll.setOrientation(LinearLayout.VERTICAL);
						ll.setPadding(15, 20, 15, 10);
						TextView tv = new TextView(appContext);
						tv.setTextAppearance(appContext, android.R.style.TextAppearance_Medium);
						tv.setText(dispMsg.substring(12));
						tv.setPadding(0, 0, 0, 10);
						ll.addView(tv);
						dontTell.setText(" Don't tell me again. Just stay ready / try to reconnect");
						ll.addView(dontTell);
						builder.setView(ll);
					}
					builder.setTitle("Connection error");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							connectionDialogShown = false;
							// The checkbox has a parent only when it was added, so plain error
							// dialogs leave the reconnect setting alone; a checked box sets the
							// preference and global bit 0x10000.
							if (dontTell.getParent() != null) {
								reconnect = dontTell.isChecked(); 
								if (prefsEditor == null) prefsEditor = prefs.edit();
								prefsEditor.putBoolean("reconnect", dontTell.isChecked());
								prefsEditor.commit();
								StateFlags.setFlags(-1, dontTell.isChecked() ? StateFlags.getFlags(-1) | 0x10000 
																				  : StateFlags.getFlags(-1) & ~0x10000);
							}
					}	});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							connectionDialogShown = false;
					}	});
					builder.show(); 
					connectionDialogShown = true;
				}
			}
		}
	}
}
