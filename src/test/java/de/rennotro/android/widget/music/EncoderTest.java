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
public class EncoderTest {

    /**
     * A finger turning the knob clockwise through its lower half steps it up once per move from
     * the third move on, as in the upper half; a double tap is the push.
     */
    @Test
    public void turningClockwiseStepsUpAndADoubleTapPushes() throws Exception {
        Activity a = activity();
        Encoder enc = new Encoder(a, attrs());
        enc.setRenderer(defaultSkin().createRenderer(enc));
        place(a, enc, 100, 100);
        List<String> got = record(enc);

        // Points on a circle of 40 px round the centre, in degrees clockwise from the left.
        touchOnCircle(enc, MotionEvent.ACTION_DOWN, 50, 40, 210);
        Thread.sleep(250); // moves within 200 ms of the press are taken for a tap
        for (int deg : new int[] {225, 240, 255, 285, 300}) touchOnCircle(enc, MotionEvent.ACTION_MOVE, 50, 40, deg);
        touchOnCircle(enc, MotionEvent.ACTION_UP, 50, 40, 300);
        assertEquals("[touch true 0, value 1, value 1, value 1, touch false 1]", got.toString());

        got.clear();
        for (int i = 0; i < 2; i++) {
            touch(enc, MotionEvent.ACTION_DOWN, 50, 50);
            touch(enc, MotionEvent.ACTION_UP, 50, 50);
        }
        assertEquals("event 0 1", got.get(got.size() - 1));
    }
}
