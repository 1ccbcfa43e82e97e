package de.rennotro.cs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import app.device.protocol.DeviceController;

import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.nmj.MidiOutput;

import java.util.ArrayList;

import org.w3c.dom.NodeList;

/**
 * The app's shared state, held statically so that every screen, mapper and widget sees the same
 * values: the licence and demo state, the main surface and its DAW mapper, transport and channel
 * state reported by the DAW, the display texts, cached control values, the skin with its palette,
 * the typefaces and a few flags of the connection set-up.
 */
public class ObjectTunnel {

	// Licence and demo state

	/**
	 * The free variant. MIDISubActivity.onResume derives it again from the launching intent; it
	 * starts out true, so the demo limits hold until then.
	 */
	public static boolean isFree = true;
	/**
	 * Demo cut-offs, one bit per feature; a set bit means the feature is disabled: 0x1 keyboard
	 * multitouch, 0x2 XY pad multitouch, 0x10 MIDI mode, 0x40 MIDI relay, 0x100 program and bank
	 * changes, 0x200 MTC display, 0x400 MIDI feedback, 0x800 timecode shrinking, 0x1000 WTP
	 * switching, 0x2000 MPE, 0x4000 keys, 0x8000 demo time expired. 0x80 marks the XY pad's
	 * colour codes as loaded.
	 */
	public static int disabledFeatures;
	/** When the last nag dialog was shown, shared so switching screens keeps the spacing. */
	public static long lastNagTime;
	/** When MIDI feedback first arrived; starts the auto-off timer of the free variant. */
	public static long firstMidiTime;

	// Screens

	/** The screen in front; MIDISubActivity.onResume sets it. */
	public static MIDISubActivity currentActivity;
	/** Component names of the open screens, the top one last. */
	public static ArrayList<String> activityStack = new ArrayList<String>();
	private static ControlSurface surface;
	private static DawMapper functionHandler;

	// DAW state

	/** Transport states indexed by code - 500: 2 stop, 3 play, 4 record, 5 loop. */
	public static int[] transportStates = new int[7];
	/** Button bits per channel: 1 arm, 2 solo, 4 mute, 8 select. */
	public static int[] channelStates = new int[16];
	/** The channel last touched on the mixer, -1 for none. */
	public static int selectedChannel = -1;
	public static int[][] stripStates = new int[1][9];
	public static int[] channelValues = new int[16];
	public static int[] config = new int[16];
	/** Set once the DAW has answered; the mappers' handshake loops wait for it. */
	public static boolean connected;
	/** A dialog of the DAW is open and being answered on the device. */
	public static boolean dialogPending;
	/** Pref "show_pt_dialogs": DAW dialogs are mirrored as alerts. */
	public static boolean dialogAlertsEnabled = true;
	/** The focused window from codes 435/436: -1 none, 0 FX, 1 mix. */
	public static int focusedSide = -1;
	public static int modifierState;

	/** Fader (index 0) and V-pot (index 1) values per channel, 0 to 1023; channel 8 is master. */
	private static final int[][] channelLevels = new int[2][16];
	/** DAW display lines 0 and 1 (56 characters each) and the send lines 2 and 3. */
	private static final String[] lines = new String[]{"", "", "", ""};
	/** Upper and lower label per channel strip in MIDI mode. */
	private static final String[][] channelTexts = new String[2][9];

	// Cached values of the MIDI screens

	/** Controller values per MIDI channel for the keyboard's three assignable controls. */
	public static byte[][] ccValues = new byte[16][3];
	public static int modWheelValue;
	/** Slider values per bank (XY pad slot), 0 to 1 of each control's maximum. */
	public static float[][] sliderValues = new float[4][];
	/** Label ([0]) and value ([1]) texts per bank. */
	private static final String[][][] sliderTexts = new String[4][][];
	public static NodeList midiNodes;
	public static NodeList launchpadNodes;

	// Look

	/** The idle record button image, tinted with the track colour. */
	public static Bitmap recordBitmap;
	public static String learnLabel;
	public static boolean hasCutout;
	public static boolean layoutPending;
	/** MIDI mode of the surface (TabletView.setTouchEnabled); off at start. */
	public static boolean touchEnabled;
	public static int scrollMode;
	/** The calibration scale of the surface; the surface's setScale stores it here. */
	static float scale = 1f;
	private static final String DEFAULT_SKIN = "de.rennotro.android.widget.skin.cs.ClassicSkin";
	private static SkinTheme skin;
	private static int[] colors;
	private static final Typeface[] typefaces = new Typeface[4];

	// Connection set-up

	public static boolean needsPortSelection;
	public static boolean portSelectionActive;
	public static boolean skipConnect;
	public static boolean exiting;
	public static boolean statusLocked;
	public static boolean noConnectivity;
	public static boolean inputLocked;
	public static boolean outputLocked;
	public static boolean suppressErrors;
	public static boolean initialized;
	public static boolean stateRestored;
	public static boolean controlOutputClosed;
	public static boolean controlInputClosed;
	public static boolean midiInputOpen;
	public static boolean cMidiInOpen;
	public static boolean cMidiOutOpen;

	/**
	 * The main surface: the ControlSurface that came to the front last. It stays the main
	 * surface while the other screens are in front.
	 */
	public static ControlSurface getInstance() {
		if (currentActivity instanceof ControlSurface) surface = (ControlSurface)currentActivity;
		return surface;
	}

	public static DawMapper currentDaw() {
		return functionHandler;
	}

	public static void setFunctionHandler(DawMapper mapper) {
		functionHandler = mapper;
	}

	/** The DAW control relay of the MIDI service, or null before the main surface has bound it. */
	public static DeviceController getDeviceController() {
		ControlSurface s = getInstance();
		if (s == null || s.midiService == null) return null;
		return s.midiService.getRelay();
	}

	/** The DAW control data output ("Out 1"), or null while it is closed. */
	public static MidiOutput getMainOutput() {
		ControlSurface s = getInstance();
		if (s == null || s.midiService == null) return null;
		return s.midiService.getMidiOutput();
	}

	/** alt false gives the fader value of the channel, true its V-pot value. */
	public static int getChannelValue(int channel, boolean alt) {
		return channelLevels[alt ? 1 : 0][channel];
	}

	public static void setEncoderValue(int channel, int value, boolean alt) {
		channelLevels[alt ? 1 : 0][channel] = value;
	}

	public static String getLine(int line) {
		return lines[line];
	}

	public static void setLine(int line, String text) {
		lines[line] = text == null ? "" : text;
	}

	/**
	 * The seven-character slices of display line 0 (upper) or 1, one per channel strip, as the
	 * DAW shows its track names and values there.
	 */
	public static String[] getTrackNames(boolean upper) {
		String line = lines[upper ? 0 : 1];
		String[] names = new String[8];
		for (int i = 0; i < 8; i++) names[i] = i * 7 < line.length() ? line.substring(i * 7, Math.min(i * 7 + 7, line.length())) : "";
		return names;
	}

	/** The MIDI mode label of one channel, or with channel -1 the whole row of eight. */
	public static String getMidiDisplayText(int row, int channel) {
		if (channel >= 0) return channelTexts[row][channel];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 8; i++) sb.append(channelTexts[row][i] == null ? "       " : channelTexts[row][i]);
		return sb.toString();
	}

	public static void setChannelText(int row, int channel, String text) {
		channelTexts[row][channel] = text;
	}

	public static String[][] getSliderTexts(int bank) {
		return sliderTexts[bank];
	}

	/** null drops the texts of the bank, so they are built again. */
	public static void setSliderTexts(int bank, String[][] texts) {
		sliderTexts[bank] = texts;
	}

	/**
	 * Loads the skin of that class unless it is already loaded. A class that cannot be loaded
	 * leaves the current skin. A new skin brings its own palette.
	 */
	public static void setSkin(String className) {
		if (skin != null && skin.getClass().getName().equals(className)) return;
		try {
			skin = (SkinTheme)Class.forName(className).newInstance();
			colors = null;
		} catch (Exception e) {
			DebugLog.log(-1, "ObjectTunnel, setSkin " + e.toString());
		}
	}

	/** The current skin; the default skin is loaded on first use. */
	public static SkinTheme getSkin() {
		if (skin == null) setSkin(DEFAULT_SKIN);
		return skin;
	}

	/**
	 * The palette all screens and controls share; changes to its entries show everywhere.
	 * Indices 3 and 9 hold the track colour, 4 the alternate track colour, 15 the meter colour.
	 */
	public static int[] getColors() {
		if (colors == null) {
			SkinTheme sk = getSkin();
			colors = sk != null ? sk.getColors() : null;
			if (colors == null || colors.length < 20) {
				int[] c = new int[20];
				if (colors != null) System.arraycopy(colors, 0, c, 0, colors.length);
				colors = c;
			}
		}
		return colors;
	}

	/** Puts the track colours into the palette; accent also makes the track colour the accent 9. */
	public static void applyColors(int trackColor, int trackColorAlt, int meterColor, boolean accent) {
		int[] c = getColors();
		c[3] = trackColor;
		if (accent) c[9] = trackColor;
		c[4] = trackColorAlt;
		c[15] = meterColor;
	}

	public static float getScale() {
		return scale;
	}

	/**
	 * Slot 0 is the text font, 2 the monospaced display font and 3 the symbol font, whose glyphs
	 * start with byte 0xEF in UTF-8. A font asset that cannot be loaded gives a system font.
	 */
	public static Typeface getTypeface(Context context, int slot) {
		if (slot < 0 || slot >= typefaces.length) slot = 0;
		if (typefaces[slot] != null) return typefaces[slot];
		Typeface tf;
		try {
			switch (slot) {
				case 1: tf = Typeface.DEFAULT_BOLD; break;
				case 2: tf = Typeface.MONOSPACE; break;
				case 3: tf = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf"); break;
				default: tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Black.ttf");
			}
		} catch (Exception e) {
			tf = slot == 3 ? Typeface.DEFAULT : Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		}
		typefaces[slot] = tf;
		return tf;
	}
}
