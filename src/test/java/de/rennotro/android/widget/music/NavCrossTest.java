/*
 * Drives a NavCross with the default skin in two modes and records its ChangeListener output. In
 * mode 0, presses on the top, the right and the centre each give an event pair: the index with 1,
 * then with 0. In mode 1, the ring reports its first touch and then one step per move along a 60
 * px circle.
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
public class NavCrossTest {

    /** Mode 0 reports the arrow or centre pressed; mode 1 reports the ring's first touch and turns it in steps. */
    @Test
    public void arrowsReportTheirIndexAndTheRingSteps() throws Exception {
        Activity a = activity();
        NavCross nav = new NavCross(a, attrs());
        nav.setRenderer(defaultSkin().createRenderer(nav));
        place(a, nav, 200, 200);
        List<String> got = record(nav);

        touch(nav, MotionEvent.ACTION_DOWN, 99, 20);
        touch(nav, MotionEvent.ACTION_UP, 99, 20);
        touch(nav, MotionEvent.ACTION_DOWN, 180, 99);
        touch(nav, MotionEvent.ACTION_UP, 180, 99);
        touch(nav, MotionEvent.ACTION_DOWN, 99, 99);
        touch(nav, MotionEvent.ACTION_UP, 99, 99);
        // the centre released over an arrow
        touch(nav, MotionEvent.ACTION_DOWN, 99, 99);
        touch(nav, MotionEvent.ACTION_UP, 180, 99);
        // Top is index 2, right is 1 and centre is 4. A centre press released over the right arrow
        // still ends with event 4 0, not with the arrow's index.
        assertEquals("[event 2 1, event 2 0, event 1 1, event 1 0, event 4 1, event 4 0, event 4 1, event 4 0]", got.toString());

        nav.setMode(1);
        // Drawn again after the mode change, because controls lay out their touch areas while
        // drawing.
        draw(nav);
        Thread.sleep(310); // a press within 300 ms of the last one is a double tap in mode 1
        got.clear();
        touchOnCircle(nav, MotionEvent.ACTION_DOWN, 99, 60, 90);
        assertTrue(got.toString(), got.toString().startsWith("[touch true"));
        got.clear();
        for (int deg : new int[] {100, 110, 120}) touchOnCircle(nav, MotionEvent.ACTION_MOVE, 99, 60, deg);
        touchOnCircle(nav, MotionEvent.ACTION_MOVE, 99, 60, 110);
        touchOnCircle(nav, MotionEvent.ACTION_UP, 99, 60, 110);
        assertEquals("[value 1, value 1, value 1, value -1, touch false 0]", got.toString());
    }
}
