/*
 * Places a JogShuttle with no renderer set and touches it on a 60 px circle round its middle. It
 * checks that the first touch reports touch-on, that each move reports a step of +1 or −1 by
 * direction, and that the release reports touch-off.
 */
package de.rennotro.android.widget.music;

import static de.rennotro.android.widget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JogShuttleTest {

    /** The first touch reports touch-on; turned clockwise and back, one step a move, then the release. */
    @Test
    public void turningTheWheelReportsStepsAndRelease() {
        Activity a = activity();
        JogShuttle jog = place(a, new JogShuttle(a, attrs()), 200, 200);
        List<String> got = record(jog);

        touchOnCircle(jog, MotionEvent.ACTION_DOWN, 99, 60, 90);
        assertTrue(got.toString(), got.toString().startsWith("[touch true"));
        got.clear();
        // The angle rises 10° a move for three moves, giving +1 each, then falls once, giving −1.
        for (int deg : new int[] {100, 110, 120, 110}) touchOnCircle(jog, MotionEvent.ACTION_MOVE, 99, 60, deg);
        touchOnCircle(jog, MotionEvent.ACTION_UP, 99, 60, 110);
        assertEquals("[value 1, value 1, value 1, value -1, touch false 0]", got.toString());
    }
}
