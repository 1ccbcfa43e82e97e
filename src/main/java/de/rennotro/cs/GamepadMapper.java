package de.rennotro.cs;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Gamepad input. The screen, started by the "gamepadmap" preference, assigns gamepad buttons to
 * functions in the &lt;gamepad&gt; section of the current MIDI map, where the surface's
 * handleGamepadInput looks them up (format as in KeyboardMapper). getChangedHats tells which hat
 * axes moved since the last motion event, so MIDISubActivity can turn hat moves into D-pad keys.
 */
public class GamepadMapper extends KeyboardMapper {

	{
		section = "gamepad";
		views = new int[]{R.layout.gamepadmapper, ViewIds.gamepad_file, ViewIds.gamepad_active, ViewIds.gamepad, ViewIds.gamepad_more, 0};
	}

	@Override
	protected boolean accepts(KeyEvent event) {
		return DebugLog.isGamepad(event);
	}

	private static float hatX, hatY;

	/**
	 * Bit 1 is set when the X hat changed, bit 2 when the Y hat changed. The new positions are
	 * kept for the next call.
	 */
	public static int getChangedHats(MotionEvent event) {
		int changed = 0;
		float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		if (x != hatX) changed |= 1;
		if (y != hatY) changed |= 2;
		hatX = x;
		hatY = y;
		return changed;
	}
}
