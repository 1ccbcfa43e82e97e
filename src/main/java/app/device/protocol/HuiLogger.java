package app.device.protocol;

import android.util.Log;

/**
 * Debug log of the protocol layer, written to the Android log under the tag "HUI". The level is a
 * category: 3 connection, 0x100 to 0x600 the kinds of Mackie key messages.
 */
class HuiLogger {
	private static final String TAG = "HUI";

	static void log(int level, String message) {
		Log.d(TAG, level + " " + message);
	}

	static void log(String message) {
		Log.d(TAG, message);
	}

	static void log(String message, byte[] data) {
		Log.d(TAG, message + hex(data));
	}

	void logPacket(int level, byte[] data) {
		log(level, hex(data));
	}

	void logFailure(byte[] data) {
		Log.w(TAG, "could not decode" + hex(data));
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; data != null && i < data.length; i++) sb.append(String.format(" %02X", data[i] & 0xFF));
		return sb.toString();
	}
}
