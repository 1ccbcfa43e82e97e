package de.rennotro.cs;

import android.app.Activity;
import android.content.Intent;

public class MIDIActivity extends Activity {

	/** FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_LAUNCH_ADJACENT */
	static final int FLAG_NEW_TASK_LAUNCH_ADJACENT = 268439552;

	boolean hasDisplayMask() {
		try {
			return getPackageManager().hasSystemFeature("com.microsoft.device.display.displaymask");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the display state that the helper reports; 0 without the display-mask feature or
	 * when the call throws.
	 */
	int getDisplayState() {
		if(!hasDisplayMask())
			return 0;

		try {
			return c.a.a.a.a.a(this);
		} catch (Exception e) {
			return 0;
		}
	}

	void applyDisplayFlags(Intent intent) {
		if(!hasDisplayMask())
			return;

		final int displayState = getDisplayState();

		// State 2 leaves the intent untouched.
		if(displayState == 2)
			return;

		// Failures while finishing are ignored, so the flags are still added.
		try {
			ObjectTunnel.currentActivity.finish();
		} catch (Exception e) {}

		intent.addFlags(FLAG_NEW_TASK_LAUNCH_ADJACENT);
	}
}
