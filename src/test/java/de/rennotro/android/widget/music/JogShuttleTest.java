package de.rennotro.android.widget.music;

import static de.rennotro.android.widget.WidgetHost.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JogShuttleTest {

    /** The wheel turned clockwise and back reports one step a move, then its release. */
    @Test
    public void turningTheWheelReportsStepsAndRelease() {
        Activity a = activity();
        JogShuttle jog = place(a, new JogShuttle(a, attrs()), 200, 200);
        List<String> got = record(jog);

        touch(jog, MotionEvent.ACTION_DOWN, x(90), y(90));
        got.clear();
        for (int deg : new int[] {100, 110, 120, 110}) touch(jog, MotionEvent.ACTION_MOVE, x(deg), y(deg));
        touch(jog, MotionEvent.ACTION_UP, x(110), y(110));
        assertEquals("[value 1, value 1, value 1, value -1, touch false 0]", got.toString());
    }

    /** Points on a circle of 60 px round the centre, in degrees clockwise from the left. */
    private static float x(int deg) {
        return (float) (99 + 60 * Math.cos(Math.toRadians(180 + deg)));
    }

    private static float y(int deg) {
        return (float) (99 + 60 * Math.sin(Math.toRadians(180 + deg)));
    }
}
