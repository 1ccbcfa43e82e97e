package de.rennotro.cs;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The app's static helper: logging gated by a debug level, colour arithmetic, the screen
 * classification flags, view-tree lookups by class name, alert dialogs, hex text of MIDI bytes,
 * and the network interfaces that name the RTP sessions. It uses Android and JDK types only.
 */
public final class DebugLog {

	private static final String TAG = "DebugLog";

	// Screen flags: the low nibble is the shorter screen side in steps of 120 dp (5 for 600 to
	// 719 dp, so a 7" tablet gives 0x15). LARGE marks a tablet (600 dp and more), SMALL a phone.
	private static final int LARGE = 0x10, SMALL = 0x20;

	// Network adapter types, the bits that getIPAddress and hasAdapterFlag take (-1 is any).
	private static final int WIFI = 1, USB = 2, BT = 4, ETH = 8, P2P = 256;

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	private static final Pattern NUMBER = Pattern.compile("^[-+]?[0-9]*\\.?[0-9]+");

	// 0 is off. "adb shell setprop log.tag.DebugLog DEBUG" gives level 3, VERBOSE level 5.
	private static final int debugLevel = Log.isLoggable(TAG, Log.VERBOSE) ? 5 : Log.isLoggable(TAG, Log.DEBUG) ? 3 : 0;

	private DebugLog() {
	}

	// ---------------------------------------------------------------- logging

	/**
	 * Logs a message. Negative levels are errors and always logged; levels 1 to 5 only up to the
	 * debug level.
	 */
	public static void log(int level, String msg) {
		if (level < 0) Log.e(TAG, String.valueOf(msg));
		else if (isEnabled(level)) Log.d(TAG, String.valueOf(msg));
	}

	/** Logs a message whatever the debug level. */
	public static void log(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	/** Logs the bytes as hex, like log(level, ...). */
	public static void logBytes(int level, byte[] data) {
		logBytes(level, "", data);
	}

	/** Logs a label followed by the bytes as hex, like log(level, ...). */
	public static void logBytes(int level, String label, byte[] data) {
		if (isEnabled(level)) log(level, label + " [" + (data == null ? "null" : formatBytes(data, " ", false)) + "]");
	}

	/** With debugging on, logs the caller's stack. */
	public static void trace() {
		if (debugLevel > 0) Log.d(TAG, "trace", new Throwable());
	}

	public static int getDebugLevel() {
		return debugLevel;
	}

	/** True if messages of this level are logged: errors (below 0) always, 1 and up to the debug level. */
	public static boolean isEnabled(int level) {
		return level < 0 || (level > 0 && level <= debugLevel);
	}

	// ---------------------------------------------------------------- colours

	/** Multiplies the red, green and blue of an ARGB colour by factor (clamped to 255); alpha stays. */
	public static int scaleColor(int color, float factor) {
		return (color & 0xff000000) | (scaleChannel(color >> 16, factor) << 16) | (scaleChannel(color >> 8, factor) << 8)
				| scaleChannel(color, factor);
	}

	private static int scaleChannel(int channel, float factor) {
		return Math.max(0, Math.min(255, Math.round((channel & 0xff) * factor)));
	}

	/** Multiplies saturation and value (HSV) of a colour; a negative factor leaves that part as it is. */
	public static int adjustColor(int color, float saturation, float value) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		if (saturation >= 0) hsv[1] = Math.min(1f, hsv[1] * saturation);
		if (value >= 0) hsv[2] = Math.min(1f, hsv[2] * value);
		return Color.HSVToColor(Color.alpha(color), hsv);
	}

	/** Multiplies the alpha of a colour by factor (clamped to 0..255). */
	public static int withAlpha(int color, float factor) {
		int alpha = Math.max(0, Math.min(255, Math.round((color >>> 24) * factor)));
		return (alpha << 24) | (color & 0xffffff);
	}

	/** Perceived brightness of a colour, 0 to 255. */
	public static double brightness(int color) {
		return 0.299 * ((color >> 16) & 0xff) + 0.587 * ((color >> 8) & 0xff) + 0.114 * (color & 0xff);
	}

	/** steps colours from one colour to the other, both included. */
	public static int[] createGradient(int from, int to, int steps) {
		int[] colors = new int[steps];
		for (int i = 0; i < steps; i++) {
			float t = steps > 1 ? i / (float) (steps - 1) : 0f;
			int c = 0;
			for (int shift = 0; shift < 32; shift += 8) {
				int a = (from >>> shift) & 0xff, b = (to >>> shift) & 0xff;
				c |= Math.round(a + (b - a) * t) << shift;
			}
			colors[i] = c;
		}
		return colors;
	}

	/**
	 * Loads a drawable resource as a bitmap in the given colour (the shape keeps its alpha). Large
	 * low-density screens (over 1024 px at a density below 1.1) get it 1.5 times as large, like
	 * their larger buttons. Null if the resource is no bitmap.
	 */
	public static Bitmap tintedDrawable(Resources res, int resId, int color, int screenWidth, float density) {
		Bitmap src = BitmapFactory.decodeResource(res, resId);
		if (src == null) return null;
		float scale = screenWidth > 1024 && density < 1.1f ? 1.5f : 1f;
		int w = Math.round(src.getWidth() * scale), h = Math.round(src.getHeight() * scale);
		Bitmap icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		new Canvas(icon).drawBitmap(src, null, new Rect(0, 0, w, h), paint);
		return icon;
	}

	// ---------------------------------------------------------------- touch, threads, text

	/** True if x, y lies in the circle of this radius whose bounding square starts at 0, 0. */
	public static boolean isWithinRadius(int x, int y, int radius) {
		long dx = x - radius, dy = y - radius;
		return dx * dx + dy * dy <= (long) radius * radius;
	}

	public static boolean isGamepad(MotionEvent event) {
		return isGamepadSource(event.getSource());
	}

	public static boolean isGamepad(KeyEvent event) {
		return isGamepadSource(event.getSource()) || KeyEvent.isGamepadButton(event.getKeyCode());
	}

	private static boolean isGamepadSource(int source) {
		return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
				|| (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
	}

	public static boolean isUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static int measureTextWidth(String text, Paint paint) {
		return Math.round(paint.measureText(text));
	}

	// ---------------------------------------------------------------- screen

	/** The screen flags of a screen this size: 0 if unknown, else the size step plus LARGE or SMALL. */
	public static int computeFlags(int width, int height, float density) {
		if (width <= 0 || height <= 0 || density <= 0) return 0;
		int shortSide = (int) (Math.min(width, height) / density);
		return Math.min(15, shortSide / 120) | (shortSide >= 600 ? LARGE : SMALL);
	}

	public static int computeFlags(Display display, float density) {
		Point size = new Point();
		display.getSize(size);
		return computeFlags(size.x, size.y, density);
	}

	/**
	 * True for screens between phone and tablet (shorter side 480 to 719 dp), where the
	 * preferences "ptl" and "ppl" choose the layout.
	 */
	public static boolean isDisplay(int flags) {
		int step = flags & 0x0f;
		return flags > 0 && (step == 4 || step == 5);
	}

	public static String describeFlags(int flags) {
		if (flags == 0) return "unknown";
		return String.format(Locale.US, "0x%02x (%s, shorter side %d+ dp%s)", flags, (flags & LARGE) != 0 ? "tablet" : "phone",
				(flags & 0x0f) * 120, isDisplay(flags) ? ", either layout" : "");
	}

	/** True if the long side is at least 1.7 times the short one (16:9 and wider). */
	public static boolean isWideDisplay(Display display) {
		Point size = new Point();
		display.getSize(size);
		return Math.max(size.x, size.y) >= 1.7f * Math.min(size.x, size.y);
	}

	/** True if the system counts the screen as large or extra large. */
	public static boolean isLargeDisplay() {
		return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** True if the device lacks hardware back and home keys. */
	public static boolean hasSoftKeys() {
		return !(KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK) && KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME));
	}

	/** The screen diagonal in inches. */
	public static double getScreenInches(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		double x = dm.widthPixels / dm.xdpi, y = dm.heightPixels / dm.ydpi;
		return Math.sqrt(x * x + y * y);
	}

	/** Width and height of the screen in pixels. */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * Scales a text size meant for a phone (360 dp wide in portrait, 640 dp in landscape) to this
	 * screen's width in that orientation, by 1 to 2 times.
	 */
	public static int scaledTextSize(int size, Context context, boolean portrait) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float side = portrait ? Math.min(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels, dm.heightPixels);
		float ratio = side / dm.density / (portrait ? 360f : 640f);
		return Math.round(size * Math.max(1f, Math.min(2f, ratio)));
	}

	/** The number a layout attribute starts with, "12.5%" gives 12.5. */
	public static float parsePercent(String value) {
		return Float.parseFloat(leadingNumber(value));
	}

	/** The whole number a layout attribute starts with, "10.0dip" gives 10; "0x" marks hex, "0x0203" gives 515. */
	public static int parseIntValue(String value) {
		String v = value.trim();
		if (v.startsWith("0x") || v.startsWith("0X")) return (int) Long.parseLong(v.substring(2), 16);
		return (int) Float.parseFloat(leadingNumber(v));
	}

	/** An ARGB colour written in hex ("#", "0x" or no prefix); six digits are opaque. */
	public static long parseColor(String value) {
		String v = value.trim();
		if (v.startsWith("#")) v = v.substring(1);
		else if (v.startsWith("0x") || v.startsWith("0X")) v = v.substring(2);
		long color = Long.parseLong(v, 16);
		return v.length() <= 6 ? color | 0xff000000L : color;
	}

	private static String leadingNumber(String value) {
		Matcher m = NUMBER.matcher(value.trim());
		if (!m.find()) throw new NumberFormatException(value);
		return m.group();
	}

	// ---------------------------------------------------------------- view tree

	/**
	 * The views below root (root not included, depth first) whose class is one of the
	 * '/'-separated class names; null takes every view.
	 */
	public static ArrayList<View> findViews(ViewGroup root, String classNames) {
		ArrayList<View> views = new ArrayList<View>();
		if (root != null) collectViews(root, classNames == null ? null : classNames.split("/"), views);
		return views;
	}

	private static void collectViews(ViewGroup group, String[] classNames, ArrayList<View> views) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (classNames == null) views.add(child);
			else for (String name : classNames) {
				if (child.getClass().getName().equals(name.trim())) {
					views.add(child);
					break;
				}
			}
			if (child instanceof ViewGroup) collectViews((ViewGroup) child, classNames, views);
		}
	}

	/** The ids of the views findViews returns, leaving out views without an id. */
	public static int[] collectViewIds(ViewGroup root, String classNames) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (View v : findViews(root, classNames)) {
			if (v.getId() != View.NO_ID) ids.add(v.getId());
		}
		return toArray(ids);
	}

	/**
	 * The ids below root in two groups: [0] the buttons (a class or superclass named "...Button"),
	 * [1] every other view with an id. Both in layout order.
	 */
	public static int[][] findIdGroups(ViewGroup root) {
		ArrayList<Integer> buttons = new ArrayList<Integer>(), others = new ArrayList<Integer>();
		for (View v : findViews(root, null)) {
			if (v.getId() == View.NO_ID) continue;
			boolean button = false;
			for (Class<?> c = v.getClass(); c != null && !button; c = c.getSuperclass()) button = c.getSimpleName().endsWith("Button");
			(button ? buttons : others).add(v.getId());
		}
		return new int[][] { toArray(buttons), toArray(others) };
	}

	private static int[] toArray(ArrayList<Integer> list) {
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) array[i] = list.get(i);
		return array;
	}

	/**
	 * Replaces each view of this class below root by a plain view that shows its image (or its
	 * background) as background, with the same id, layout parameters, padding and visibility.
	 */
	public static void replaceViews(ViewGroup root, String className) {
		for (View v : findViews(root, className)) {
			ViewGroup parent = (ViewGroup) v.getParent();
			View plain = new View(v.getContext());
			plain.setId(v.getId());
			plain.setVisibility(v.getVisibility());
			plain.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
			plain.setBackground(v instanceof ImageView && ((ImageView) v).getDrawable() != null ? ((ImageView) v).getDrawable() : v.getBackground());
			int index = parent.indexOfChild(v);
			parent.removeViewAt(index);
			parent.addView(plain, index, v.getLayoutParams());
		}
	}

	/** Lets touches up to dp around child (a child of parent) reach child. */
	public static void expandTouchArea(final View parent, final View child, final int dp) {
		if (parent == null || child == null) return;
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect area = new Rect();
				child.getHitRect(area);
				int px = Math.round(dp * parent.getResources().getDisplayMetrics().density);
				area.inset(-px, -px);
				parent.setTouchDelegate(new TouchDelegate(area, child));
			}
		});
	}

	// ---------------------------------------------------------------- dialogs

	/** Shows a message with an OK button. */
	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/** Shows a message with an action button and a button that only closes it. */
	public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener action,
			String actionLabel, String cancelLabel) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(actionLabel, action)
				.setNegativeButton(cancelLabel, null).show();
	}

	/** Shows a view with OK and Cancel, both reported to listener (Cancel as -2). */
	public static Dialog showDialog(Context context, String title, View content, DialogInterface.OnClickListener listener) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(content)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create();
		dialog.show();
		return dialog;
	}

	/** Shows a list with one item checked; a click reports the item's index to listener. */
	public static void showSingleChoice(Context context, String title, String[] items, int selected, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(items, selected, listener).show();
	}

	// ---------------------------------------------------------------- hex and MIDI bytes

	/** The value in hex digits, without prefix. */
	public static String hex(int value) {
		return Integer.toHexString(value);
	}

	/** Two hex digits per byte, each after "0x" if prefix, between them sep (none if null). */
	public static String formatBytes(byte[] data, String sep, boolean prefix) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0 && sep != null) sb.append(sep);
			if (prefix) sb.append("0x");
			sb.append(HEX_DIGITS[(data[i] >> 4) & 0xf]).append(HEX_DIGITS[data[i] & 0xf]);
		}
		return sb.toString();
	}

	/** The bytes in decimal, 0 to 255 if unsigned, else -128 to 127, between them sep (none if null). */
	public static String formatBytesRaw(byte[] data, String sep, boolean unsigned) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0 && sep != null) sb.append(sep);
			sb.append(unsigned ? data[i] & 0xff : data[i]);
		}
		return sb.toString();
	}

	/**
	 * Reads bytes written as hex: separated by commas, blanks or "0x", longer runs of digits two per
	 * byte ("90,0x3C 7f", "0x90,0x3c,0x7f" and "903C7F" give the same). Null for empty text;
	 * NumberFormatException for anything else.
	 */
	public static byte[] parseBytes(String text) {
		if (text == null || text.trim().length() == 0) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String token : text.replaceAll("0[xX]", " ").trim().split("[\\s,;]+")) {
			if (token.length() <= 2 || token.startsWith("-")) {
				out.write(Integer.parseInt(token, 16));
				continue;
			}
			if (token.length() % 2 != 0) token = "0" + token;
			for (int i = 0; i < token.length(); i += 2) out.write(Integer.parseInt(token.substring(i, i + 2), 16));
		}
		return out.toByteArray();
	}

	/** A copy of the message at least three bytes long (zeros added); null gives three zeros. */
	public static byte[] expandMidi(byte[] midi) {
		int length = midi == null ? 0 : midi.length;
		byte[] full = new byte[Math.max(3, length)];
		if (length > 0) System.arraycopy(midi, 0, full, 0, length);
		return full;
	}

	/** Reads a float stored big-endian at offset. */
	public static float readFloat(byte[] data, int offset) {
		return Float.intBitsToFloat(((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8)
				| (data[offset + 3] & 0xff));
	}

	/** Stores a float big-endian at offset. */
	public static void writeFloat(float value, byte[] data, int offset) {
		int bits = Float.floatToIntBits(value);
		for (int i = 0; i < 4; i++) data[offset + i] = (byte) (bits >> (24 - 8 * i));
	}

	/** Keeps value within min..max; with wrap, past max gives min and below min gives max. */
	public static int clamp(int value, int min, int max, boolean wrap) {
		if (value > max) return wrap ? min : max;
		if (value < min) return wrap ? max : min;
		return value;
	}

	// ---------------------------------------------------------------- network adapters and ports

	private static int adapterType(String name) {
		if (name.startsWith("wlan")) return WIFI;
		if (name.startsWith("p2p")) return P2P;
		if (name.startsWith("rndis") || name.startsWith("usb")) return USB;
		if (name.startsWith("bt-pan") || name.startsWith("bnep")) return BT;
		if (name.startsWith("eth")) return ETH;
		return 0;
	}

	private static String adapterLabel(NetworkInterface ni) {
		switch (adapterType(ni.getName())) {
		case WIFI: return "WIFI";
		case P2P: return "P2P";
		case USB: return "USB";
		case BT: return "BT";
		case ETH: return "ETH";
		default: return ni.getName().toUpperCase(Locale.US);
		}
	}

	/** The interfaces that are up, loopback left out; none if they can't be read. */
	private static ArrayList<NetworkInterface> activeInterfaces() {
		ArrayList<NetworkInterface> list = new ArrayList<NetworkInterface>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback()) list.add(ni);
			}
		} catch (Exception e) {
			log(2, "no network interfaces: " + e);
		}
		return list;
	}

	/** The first IPv4 address of the interface (or any address with ipv6), without scope; null if none. */
	private static String addressOf(NetworkInterface ni, boolean ipv6) {
		for (InetAddress a : Collections.list(ni.getInetAddresses())) {
			if (a instanceof Inet4Address || ipv6) return hostAddress(a);
		}
		return null;
	}

	private static String hostAddress(InetAddress a) {
		String host = a.getHostAddress();
		return host.indexOf('%') < 0 ? host : host.substring(0, host.indexOf('%'));
	}

	private static NetworkInterface adapter(int index) {
		try {
			return index > 0 ? NetworkInterface.getByIndex(index) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The index of the first active adapter of this kind ("wifi", "usb"; otherwise a name prefix
	 * such as "p2p", "p2p-" or "bt-pan"), -1 if there is none.
	 */
	public static int getAdapterIndex(String kind) {
		String key = kind.toLowerCase(Locale.US);
		for (NetworkInterface ni : activeInterfaces()) {
			int type = adapterType(ni.getName());
			if ((key.equals("wifi") && type == WIFI) || (key.equals("usb") && type == USB) || ni.getName().startsWith(key)) return ni.getIndex();
		}
		return -1;
	}

	public static String getAdapterName(int index) {
		NetworkInterface ni = adapter(index);
		return ni == null ? "unknown" : ni.getName();
	}

	/** The IPv4 address of the adapter with this index, "unknown" if none. */
	public static String getAdapterAddress(int index) {
		NetworkInterface ni = adapter(index);
		String address = ni == null ? null : addressOf(ni, false);
		return address == null ? "unknown" : address;
	}

	/** True if the adapter with this index is of a type in mask (WIFI 1, USB 2, BT 4, ETH 8, P2P 256). */
	public static boolean hasAdapterFlag(int index, int mask) {
		NetworkInterface ni = adapter(index);
		return ni != null && (adapterType(ni.getName()) & mask) != 0;
	}

	/** The first address on an active adapter of a type in mask (-1 any), "unknown" if none. */
	public static String getIPAddress(int mask, boolean ipv6) {
		for (NetworkInterface ni : activeInterfaces()) {
			if (mask != -1 && (adapterType(ni.getName()) & mask) == 0) continue;
			String address = addressOf(ni, ipv6);
			if (address != null) return address;
		}
		return "unknown";
	}

	/** Every address of the active adapters as "TYPE: address" (WIFI, USB, BT, P2P, ETH or the name); null if none. */
	public static String[] getInterfaceAddresses() {
		ArrayList<String> list = new ArrayList<String>();
		for (NetworkInterface ni : activeInterfaces()) {
			for (InetAddress a : Collections.list(ni.getInetAddresses())) list.add(adapterLabel(ni) + ": " + hostAddress(a));
		}
		return list.isEmpty() ? null : list.toArray(new String[list.size()]);
	}

	/** The last part of the WiFi address, the one session names carry; "???" if unknown. */
	public static String getAddressSuffix() {
		return lastOctet(getIPAddress(WIFI, false));
	}

	private static String lastOctet(String address) {
		return address.indexOf('.') < 0 ? "???" : address.substring(address.lastIndexOf('.') + 1);
	}

	/**
	 * A session name: prefix, the last part of the address, suffix and number + 1, so
	 * ("tdaw (and_", ") RTP ", 0) gives "tdaw (and_42) RTP 1". A negative which takes the address
	 * of adapter -which, any other the first address found. "???" stands for an unknown address.
	 */
	public static String getSessionName(int which, String prefix, String suffix, int number) {
		return prefix + lastOctet(which < 0 ? getAdapterAddress(-which) : getIPAddress(-1, false)) + suffix + (number + 1);
	}

	/** True for the port of Android's USB peripheral mode. */
	public static boolean isPeripheralPort(String name) {
		return name != null && name.toLowerCase(Locale.US).indexOf("peripheral") != -1;
	}

	/** True for the channel modes the network choice lists at their own position: 0 multicast, 1 RTP. */
	public static boolean isSupportedMode(int mode) {
		return mode == 0 || mode == 1;
	}

	/**
	 * Stand-in: the maker's desktop hub can't be looked for here, so it is never reported as
	 * found, probe or not.
	 */
	public static boolean checkMidiHub(boolean probe) {
		return false;
	}
}
