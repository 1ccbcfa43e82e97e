package de.rennotro.cs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.nmj.MidiOutput;
import de.rennotro.nmj.MidiPort;
import de.rennotro.nmj.StateFlags;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The DAW control surface screen (TabletView). It keeps the page and selection state that the DAW
 * mappers drive, the label rows cut from the DAW's 56-character LCD lines and the surface flags,
 * and shows page LEDs, texts and encoder highlights on its views. The mapper is functionHandler and
 * the device controller keyboardSurface, both held by MIDISubActivity. Texts go through handler
 * as message 2162 so that mappers may set them from their own threads. The abstract members are
 * the hooks TabletView implements.
 */
public abstract class ControlSurface extends MIDISubActivity {

	/** Message code of a display text: int "displayID" and CharSequence "txt". */
	static final int MSG_DISPLAY_TEXT = 2162;

	/** TabletView's message handler; it shows the texts this class posts. */
	protected Handler handler;
	protected ControlSurfaceChannel[] channels = new ControlSurfaceChannel[8];
	/** The strips' encoders, index-aligned with channels. */
	protected Encoder[] encoders = new Encoder[8];
	/** Start of the demo time that canUseFeature measures. */
	protected long demoStartTime = System.currentTimeMillis();
	protected int selectedChannel = -1;
	protected boolean displayLocked, joined, flipped, flipBypassed;
	/** Bit mask of the strips whose controls are held, see updateStateFlags. */
	int touchState;
	/** A calibration run: the master fader sets the meter scale until it is confirmed. */
	boolean calibrating;
	/** The power_management mode applied, -1 for none. */
	protected int powerMode = -1;

	/** Titles of the strip buttons' functions, by the low nibble of the button mode (33 to 42). */
	static final String[] functionLabels = {"", "Select", "V-Sel", "Insert", "V-Sel", "Auto", "Group", "Locator",
			"Down", "Up", "Cmd"};
	/** Titles of the screen switch codes 0 to -7, by the code's absolute value. */
	static final String[] buttonIcons = {"", "DAW", "Mixer", "Transport", "Keys", "XY Pads", "BigTime", "Setup"};

	private int shownPage, targetPage, previousPage;
	private int selectedPort = -1;
	private int surfaceFlags;
	/** True while no page change is pending. */
	private boolean selecting = true;
	private final String[][] labelRows = new String[8][8];
	/** Time (uptime ms) at which the last text posted to each display is due. */
	private final java.util.HashMap<Integer, Long> displayDue = new java.util.HashMap<Integer, Long>();

	protected ControlSurface() {
		for (String[] row : labelRows) java.util.Arrays.fill(row, "");
	}

	// ---- hooks TabletView implements ----

	protected abstract void onSessionStarted();
	/** The DAW ended the session. */
	protected abstract void onSessionStopped();
	protected abstract void onDeviceConfigured(int inPort);
	protected abstract void onDeviceChanged(int devId, int what);
	public abstract void updateStripLevel(int id, int level);
	protected abstract void onSystemStatus(int status, int flags);
	/** Sets LED led of the LED panel on (on above 0) or off. */
	protected abstract void setPanelLed(int led, int on);
	/** Returns false if the wanted DAW's mapper is already active, otherwise creates it. */
	protected abstract boolean isDeviceReachable(int devId);
	protected abstract void onDeviceUpdated(int channel, int value, int type);
	public abstract void setEditLevel(int level);
	protected abstract void setTouchEnabled(boolean enabled);
	/** The text a display view shows. */
	protected abstract String getViewText(int viewId);
	abstract void sendRawBytes(byte[] data);
	protected abstract void setConnectionState(boolean connected, boolean found);
	/** Sets (set) or clears flag of strip channel, -1 for all; see ControlSurfaceChannel.setModeFlag. */
	protected abstract void setChannelState(int channel, int flag, boolean set);
	/** Shows text on display id after delay ms; see postDisplayText. */
	abstract void setDisplayTextDelayed(int id, CharSequence text, int delay);
	protected abstract boolean handleTouch(int channel, MultitouchComponent component);
	public abstract void onDeviceStatus(int status, int count);
	/** Lights mode lamp value while on; value -1 turns it off. */
	protected abstract void setShiftMode(boolean on, int value);
	/** Switches the encoders to the effect layout layoutId, or back to the mixer layout. */
	protected abstract void setEncoderLayout(boolean effect, int layoutId);
	/** Redraws the edit field of the assignment display. */
	protected abstract void refreshEditDisplay(int field);

	/**
	 * The MIDI service is bound: names the network ports and opens the DAW connection, the relay
	 * on the main ports MIDI_in and MIDI_out, for the sequencer of the preferences.
	 */
	@Override
	protected void openControls() {
		try {
			midiService.assignPortNames(this, false, false, connectivityHelper);
			keyboardSurface = midiService.createRelay(sequencer, sequencer == 2 ? 16 : 20, midiInPort, midiOutPort);
			refreshUi();
		} catch (Exception e) {
			DebugLog.log(-1, "CS - openControls " + e.toString());
			if (e.toString().indexOf("no connectivity") != -1) ObjectTunnel.noConnectivity = true;
		}
	}

	/** The output MIDI mode sends on: the control output. */
	MidiOutput getOutputDevice() {
		return controlOutput;
	}

	/** Stores the calibration scale a calibration run reaches. */
	void setScale(float scale) {
		ObjectTunnel.scale = scale;
	}

	/** Starts a calibration run; a press on csf_tdaw_alt confirms it. */
	void calibrate() {
		calibrating = true;
		setButton(ViewIds.csf_tdaw_alt, null, -1, 2);
	}

	/** Keeps the screen on in every power mode but 0. */
	void setPowerMode(int mode) {
		if (mode == powerMode) return;
		powerMode = mode;
		if (mode > 0) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** A message from the DAW arrived (codes below 10): the DAW is there. */
	void onStatusMessage(int what) {
		ObjectTunnel.connected = true;
	}

	// ---- screens: each opens with the id of its menu item, which it hides ----

	boolean openTouchDaw() { return showScreen(getClass(), -1); }

	boolean openMixer() { return showScreen(Mixer.class, ViewIds.mixerItem); }

	boolean openKeyboard() { return showScreen(KeyboardActivity.class, ViewIds.keyboardItem); }

	boolean openXyPad() { return showScreen(XYPadActivity.class, ViewIds.padItem); }

	boolean openTransport() { return showScreen(TransportActivity.class, ViewIds.transportItem); }

	boolean openBigTime() { return showScreen(BigTime.class, ViewIds.bigtimeItem); }

	boolean openSetupScreen() {
		startActivityForResult(new Intent(this, SettingsActivity.class), 1638);
		return true;
	}

	private boolean showScreen(Class<?> screen, int itemId) {
		try {
			Intent intent = new Intent(this, screen);
			intent.putExtra("ACTIVITY_ID", itemId);
			intent.putExtra("SCREENCHANGE", 1);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Runs the DAW mapper's handshake, off the UI thread. */
	class DawInitTask implements Runnable {
		@Override
		public void run() {
			try {
				if (functionHandler != null) functionHandler.isConnected();
			} catch (Exception e) {}
		}
	}

	// ---- pages: current (set from DAW feedback), target (page key pressed) and previous ----

	int getPage() { return shownPage; }

	void setMode(int page) { shownPage = page; }

	int getTargetPage() { return targetPage; }

	void setTargetPage(int page) { targetPage = page; }

	int getPreviousPage() { return previousPage; }

	void setLastPage(int page) { previousPage = page; }

	/** Marks whether no page change is pending. */
	void setSelecting(boolean selecting) { this.selecting = selecting; }

	/** Page ids of the six page keys in the order pan, eq, send, plugin, instr, track. */
	int[] getPageIds() {
		return new int[] { ViewIds.page_pan, ViewIds.page_eq, ViewIds.page_send, ViewIds.page_plugin,
				ViewIds.page_instr, ViewIds.page_track };
	}

	/**
	 * Demo gate of the page keys: the pan page is always open, the others need the editor, as
	 * canUseFeature grants it.
	 */
	boolean checkDemoLimit(int page, int state) {
		return page == 202 || canUseFeature("Editor", state);
	}

	// ---- LEDs and buttons ----

	/**
	 * LED value of state code: the palette colour code (8 off, 9 on, 3 and 10 the accents).
	 */
	int getLedValue(int code) {
		return colors != null && code >= 0 && code < colors.length ? colors[code] : code;
	}

	/**
	 * Sets the icon (resId, -1 keeps it) and the state of button id. value -1 keeps the state,
	 * 0 to 2 are states, anything else is a colour from getLedValue: the off colour shows the
	 * button off, any other lit.
	 */
	@Override
	protected void setLed(final int id, final int resId, final int value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					View v = findViewById(id);
					if (!(v instanceof Button)) return;
					Button b = (Button)v;
					if (resId != -1) b.setImageResource(resId);
					if (value == -1) return;
					if (value >= 0 && value <= 2) b.applyState(value, -1);
					else b.applyState(value == getLedValue(8) ? 0 : 1, value);
				} catch (Exception e) {}
			}
		});
	}

	/** Sets title (null keeps it), icon (-1 keeps it) and state (-1 keeps it) of button id. */
	void setButton(final int id, final String title, final int resId, final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Button b = (Button)findViewById(id);
					if (title != null) b.setTitle(title);
					if (resId != -1) b.setImageResource(resId);
					if (state != -1) b.applyState(state, -1);
				} catch (Exception e) {}
			}
		});
	}

	/** A latched button keeps its state until it is released. */
	void setLatched(int id, boolean latched) {
		try { ((Button)findViewById(id)).setLockable(latched); } catch (Exception e) {}
	}

	void setViewBackground(final int id, final int color) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try { findViewById(id).setBackgroundColor(color); } catch (Exception e) {}
			}
		});
	}

	// ---- strips ----

	/** Sets the function mode of button (0 arm, 1 solo, 2 mute, 3 edit) of strip channel, -1 all. */
	void setStripIcon(int channel, int button, int mode) {
		for (int i = 0; i < channels.length; i++) {
			if (channel != -1 && channel != i) continue;
			try { channels[i].setButtonMode(button, mode); } catch (Exception e) {}
		}
	}

	/** Sets parameter param of every strip, see ControlSurfaceChannel.setChannelParam. */
	void setStripMode(int param, int value) {
		for (ControlSurfaceChannel c : channels) {
			try { c.setChannelParam(param, value); } catch (Exception e) {}
		}
	}

	/**
	 * Shows a list on the strip encoders: encoder i gets entry base+i of lower, or of upper where
	 * lower is null, and the encoder of selected is highlighted. Two null lists clear the labels.
	 */
	void handleDeviceList(final int base, final String[] upper, final String[] lower, final int selected) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] list = lower != null ? lower : upper;
				for (int i = 0; i < encoders.length; i++) {
					try {
						int idx = base + i;
						encoders[i].setText(list != null && idx < list.length && list[idx] != null ? list[idx].trim() : "");
						encoders[i].setSelected(idx == selected);
					} catch (Exception e) {}
				}
			}
		});
	}

	/** Labels the strip encoders with names. */
	void showNames(String[] names) {
		handleDeviceList(0, names, null, -1);
	}

	/** Selects strip channel. */
	void setSelectedIndex(int channel) {
		selectedChannel = channel;
		ObjectTunnel.selectedChannel = channel;
		for (int i = 0; i < channels.length; i++) {
			try { channels[i].setTextState(-1, i == channel ? 1 : 0); } catch (Exception e) {}
		}
	}

	/** Presses (on) or touches (off) the select button of channel on the DAW. */
	void sendButtonState(int channel, boolean on) {
		int bit = on ? 0x20 : 0x8;
		try {
			keyboardSurface.setChannelState(channel, bit, 1);
			keyboardSurface.setChannelState(channel, bit, 0);
		} catch (Exception e) {}
	}

	void setButtonFlag(int channel, int bit, int state) {
		try { keyboardSurface.setChannelState(channel, bit, state); } catch (Exception e) {}
	}

	/** Moves the DAW's channel selection by one, left for a negative delta. */
	void stepChannel(int delta) {
		try {
			keyboardSurface.setInput(delta < 0 ? 300 : 301, 1);
			keyboardSurface.setInput(delta < 0 ? 300 : 301, 0);
		} catch (Exception e) {}
	}

	/**
	 * A strip fader was touched (down) or released; the strip itself tells the mapper and the DAW.
	 * Subclasses mark the fader.
	 */
	protected void setChannelDown(int channel, boolean down, int value) {}

	/** Sets (or clears) the held mask of the strips. */
	void updateStateFlags(int mask, boolean set, int which) {
		if (set) touchState |= mask;
		else touchState &= ~mask;
	}

	// ---- encoders ----

	Encoder getEncoder(int index) { return encoders[index]; }

	/** Index of the selected encoder, -1 for none. */
	int getSelectedPort() { return selectedPort; }

	/** Selects (on) or deselects encoder index. */
	void pressButton(int index, boolean on) {
		onDeviceEvent(on ? index : -1);
	}

	/** Makes port the selected encoder, -1 for none. */
	void onDeviceEvent(final int port) {
		selectedPort = port;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < encoders.length; i++) {
					try { encoders[i].setSelected(i == port); } catch (Exception e) {}
				}
			}
		});
	}

	void clearSelection() { onDeviceEvent(-1); }

	/** Sets the selection mode of encoder slot, -1 for all (0 none, 1 highlight, 2 ring). */
	void onDeviceMoved(final int slot, final int mode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < encoders.length; i++) {
					if (slot != -1 && slot != i) continue;
					try { encoders[i].setSelectionMode(mode); } catch (Exception e) {}
				}
			}
		});
	}

	// ---- label rows ----

	/** Label row: eight labels of up to seven characters. The array is the stored row. */
	String[] getLabelRow(int row) { return labelRows[row]; }

	/** Cuts a 56-character LCD line into the eight cells of row; index -1 takes all of them. */
	void parseLabels(int row, String text, int index) {
		for (int i = 0; i < 8; i++) {
			if (index != -1 && index != i) continue;
			int start = Math.min(i * 7, text.length());
			labelRows[row][i] = text.substring(start, Math.min(start + 7, text.length())).trim();
		}
	}

	/** Stores labels as row; index -1 takes all of them. */
	void setRowLabels(int row, String[] labels, int index) {
		for (int i = 0; i < 8 && i < labels.length; i++) {
			if (index == -1 || index == i) labelRows[row][i] = labels[i] == null ? "" : labels[i];
		}
	}

	// ---- texts ----

	/** Shows text on display view id. */
	void setDisplayText(int id, String text) {
		postDisplayText(id, text, 0, false);
	}

	/**
	 * Shows text on display id after delay ms (now for 0 or less). A text never overwrites one
	 * posted after it: an earlier text still pending is dropped. restore is the caller's note that
	 * the text puts back an earlier one.
	 */
	void postDisplayText(int id, CharSequence text, int delay, boolean restore) {
		if (handler == null) return;
		Message msg = Message.obtain();
		msg.what = MSG_DISPLAY_TEXT;
		Bundle b = new Bundle();
		b.putInt("displayID", id);
		b.putCharSequence("txt", text);
		msg.setData(b);
		Long when = SystemClock.uptimeMillis() + Math.max(0, delay);
		synchronized (displayDue) {
			// An earlier text still due after this one would overwrite it, so it is dropped.
			Long due = displayDue.get(id);
			if (due != null && due > when) handler.removeMessages(MSG_DISPLAY_TEXT, due);
			displayDue.put(id, when);
			msg.obj = when;
			handler.sendMessageAtTime(msg, when);
		}
	}

	/** Clears display id after ms. */
	void setDisplayTimeout(int id, int ms) {
		postDisplayText(id, "", ms, false);
	}

	void setParamText(String text) { setDisplayText(ViewIds.pNameDisplay, text); }

	void setValueText(String text) { setDisplayText(ViewIds.valueDisplay, text); }

	boolean isDisplayLocked() { return displayLocked; }

	/**
	 * Shows message. A prefix up to "_" picks the target: "value", "assign" and "pName" set those
	 * displays, "progressDialog" shows a progress dialog (an empty text closes it), "alertDialog"
	 * goes to the connection error dialog of MIDISubActivity, and any other prefix
	 * ("warningDialog") or none opens an alert.
	 */
	void showAlert(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int cut = message.indexOf('_');
				String kind = cut < 0 ? "" : message.substring(0, cut);
				String text = message.substring(cut + 1);
				try {
					if (kind.equals("value")) setDisplayText(ViewIds.valueDisplay, text);
					else if (kind.equals("assign")) setDisplayText(ViewIds.assignmentDisplay, text);
					else if (kind.equals("pName")) setDisplayText(ViewIds.pNameDisplay, text);
					else if (kind.equals("alertDialog")) sendStringMessage(128, "display", message);
					else if (kind.equals("progressDialog")) {
						if (alertDialog instanceof ProgressDialog) {
							alertDialog.dismiss();
							alertDialog = null;
						}
						if (text.length() > 0) alertDialog = ProgressDialog.show(ControlSurface.this, null, text, true);
					} else {
						new AlertDialog.Builder(ControlSurface.this).setMessage(text)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try { applyImmersiveMode(); } catch (Exception e) {}
									}
								}).show();
					}
				} catch (Exception e) {}
			}
		});
	}

	void onDialogDismissed() {
		try { applyImmersiveMode(); } catch (Exception e) {}
	}

	/** Runs task on the UI thread after ms. */
	void schedule(Runnable task, int ms) {
		(handler != null ? handler : uiHandler).postDelayed(task, ms);
	}

	// ---- flags ----

	/** Surface flag n, set by setDeviceFlag. */
	boolean isPortEnabled(int n) { return (surfaceFlags & (1 << n)) != 0; }

	void setDeviceFlag(int n, boolean on) {
		if (on) surfaceFlags |= 1 << n;
		else surfaceFlags &= ~(1 << n);
	}

	/** True while the surface is flipped (faders on the V-pots). */
	boolean hasSpecialMode() { return flipped; }

	/** The DAW connection's MIDI port. */
	int getDefaultMode() { return midiInPort; }

	// ---- the app's hub: connection, MIDI map, keys, colours ----

	/** The Android MIDI devices, which the connection chooser lists and opens. */
	DeviceRegistry connectivityHelper;
	/** Connection state the settings result and the connection chooser record. */
	boolean settingsChanging, channelSwitching, portsReady, portsValid;
	int connectivity, midiMode = -1;
	long connectivityCheckTime;
	/** Computer key (0) and gamepad button (1) assignments of the MIDI map: key code to function. */
	private SparseIntArray[] keyMaps;
	private String keyMapFile;
	private long keyMapTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A surface that starts after an exit starts the app again.
		ObjectTunnel.exiting = false;
		connectivityHelper = new DeviceRegistry(this);
	}

	/** Ends the app: the ports close, the service stops and each screen finishes as it comes up. */
	void exitApp() {
		ObjectTunnel.exiting = true;
		try { midiService.closePorts(); } catch (Exception e) {}
		stopService(new Intent(this, MIDIService.class));
		finish();
	}

	/** Shows the state of the DAW connection's input (slot 0) and output (1) on its indicator. */
	void refreshUi() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					MidiPort[] ports = {midiService.getMidiInput(), midiService.getMidiOutput()};
					for (int i = 0; i < 2; i++) ((StateIndicator)findViewById(ViewIds.csi)).setIndicatorState(i, ports[i] == null ? 0 : StateFlags.toIndicatorState(ports[i].getStatus()));
				} catch (Exception e) {}
			}
		});
	}

	/**
	 * Port no longer names a channel: the ports stored as port get the channel that now carries the
	 * name the connection chooser saved for them, for the next binding; where that name is gone
	 * the port picker opens on the next resume.
	 */
	void recheckIndices(int port) {
		String[][] keys = {{"MIDI_in", "midiInName", "2"}, {"MIDI_out", "midiOutName", "2"}, {"C_MIDI_in", "cMidiInName", "3"}, {"C_MIDI_out", "cMidiOutName", "3"}};
		for (String[] key : keys) {
			if (!prefs.getString(key[0], key[2]).equals(String.valueOf(port))) continue;
			String name = prefs.getString(key[1], null);
			int found = -1;
			for (int ch = 0; name != null && ch < StateFlags.getNumChannels(); ch++) if (name.equals(StateFlags.getName(ch))) found = ch;
			if (found == -1) ObjectTunnel.needsPortSelection = true;
			else prefsEditor.putString(key[0], String.valueOf(found));
		}
		prefsEditor.commit();
	}

	/** Nothing to prepare: the transport notification drives this surface's own connection. */
	void prepareWtp() {}

	/** The wear section of the map goes to a paired wearable; this build pairs none. */
	void refreshWearMap() {}

	/**
	 * Puts the track colours (palette slots 3 and 4, with accent also 9) and the meter colour
	 * (15) into the shared palette and recolours the controls of this surface with them.
	 */
	void applyColors(int trackColor, int trackColorAlt, int meterColor, boolean accent) {
		ObjectTunnel.applyColors(trackColor, trackColorAlt, meterColor, accent);
		for (View v : DebugLog.findViews((ViewGroup)getWindow().getDecorView(), null)) {
			if (v instanceof MultitouchComponent) {
				((MultitouchComponent)v).setColorAt(3, trackColor);
				((MultitouchComponent)v).setColorAt(4, trackColorAlt);
			} else if (v instanceof LevelMeter) ((LevelMeter)v).setLevelColor(1, meterColor);
			else if (v instanceof ControlSurfaceChannel) ((ControlSurfaceChannel)v).setMeterValue(1, meterColor);
		}
	}

	/** A DAW fader was moved on another screen: the fader of channel (8 the master) follows. */
	void setFaderLevel(int channel, int value) {
		ObjectTunnel.setEncoderValue(channel, value, false);
		if (handler == null) return;
		Message msg = Message.obtain();
		msg.what = 2;
		Bundle b = new Bundle();
		b.putIntArray("fader", new int[]{channel, value});
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * The nodes at path ("section/tag") of MIDI map file, which becomes midiMapDoc unless it is
	 * loaded already; with fresh, null if it was.
	 */
	NodeList queryMidiMap(String file, String path, boolean fresh) throws IOException, SAXException {
		if (file == null) file = "default.xml";
		if (file.indexOf(".xml") < 0) file += ".xml";
		File f = new File(new File(getExternalFilesDir(null), "midi_maps"), file);
		if (midiMapDoc != null && currentMapPath.equals(f.getAbsolutePath())) {
			if (fresh) return null;
		} else {
			midiMapDoc = XmlUtils.loadDocumentFromFile(f);
			currentMapPath = f.getAbsolutePath();
		}
		String[] p = path.split("/");
		return XmlUtils.getChildElements(midiMapDoc, p[0], p[1]);
	}

	/** The map file was written anew: the next query reads it again. */
	@Override
	protected void onMidiMapChanged(boolean changed) {
		if (changed) currentMapPath = "";
	}

	/**
	 * A computer key went down (state 1) or up (0): the function the keys section of the MIDI map
	 * assigns to it runs.
	 */
	void handleKey(int keyCode, int state) {
		runFunction(getKeyMap(0).get(keyCode), state);
	}

	/**
	 * A gamepad button assigned in the gamepad section of the MIDI map runs its function and is
	 * consumed; other buttons and stick or trigger motion have no assignment.
	 */
	boolean handleGamepadInput(MotionEvent motion, KeyEvent key) {
		if (key == null) return false;
		int code = getKeyMap(1).get(key.getKeyCode());
		if (key.getRepeatCount() == 0 && key.getAction() != KeyEvent.ACTION_MULTIPLE) runFunction(code, key.getAction() == KeyEvent.ACTION_DOWN ? 1 : 0);
		return code != 0;
	}

	/**
	 * Runs function code as an F-key runs it: -1 to -7 open the screens on press, a DAW control
	 * code (DawMapper.CONTROL_CODES) goes to the mapper and, where it passes, to the DAW. 0 is none.
	 */
	private void runFunction(int code, int state) {
		try {
			if (code < 0 && code > -8) {
				if (state != 0) openScreen(code);
			} else if (code != 0 && functionHandler != null) {
				int id = functionHandler.getViewIdFor(code);
				if (!functionHandler.handleKey(id, state, false, false)) routeCsfKey(id, state);
			}
		} catch (Exception e) {}
	}

	/** The assignments of the MIDI map, read again whenever the map file has changed. */
	private SparseIntArray getKeyMap(int which) {
		File f = new File(new File(getExternalFilesDir(null), "midi_maps"), prefs.getString("midi_map", "default.xml"));
		if (keyMaps == null || !f.getPath().equals(keyMapFile) || f.lastModified() != keyMapTime) {
			keyMaps = new SparseIntArray[]{new SparseIntArray(), new SparseIntArray()};
			keyMapFile = f.getPath();
			keyMapTime = f.lastModified();
			String[] sections = {"keys", "gamepad"};
			try {
				Document map = XmlUtils.loadDocumentFromFile(f);
				for (int i = 0; i < sections.length; i++) {
					Element section = XmlUtils.findElement(map.getDocumentElement(), sections[i], -1);
					if (section == null || section.getAttribute("active").equals("false")) continue;
					NodeList keys = section.getElementsByTagName("key");
					for (int k = 0; k < keys.getLength(); k++) {
						keyMaps[i].put(XmlUtils.getIntAttribute((Element)keys.item(k), "id"), XmlUtils.getIntAttribute((Element)keys.item(k), "code"));
					}
				}
			} catch (Exception e) {}
		}
		return keyMaps[which];
	}
}
