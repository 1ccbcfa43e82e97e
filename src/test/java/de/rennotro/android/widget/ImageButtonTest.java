/*
 * Drives an ImageButton with the default skin through the same onTouch2 path the screens use. It
 * checks that a press and a release reach its ControlListener as id:value. It then checks that a
 * state 2 applied from outside makes the 0x10 bit of getInt(68) switch on and off on a timer until
 * state 0 is applied.
 */
package de.rennotro.android.widget;

import static de.rennotro.android.widget.WidgetHost.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImageButtonTest {

    /** A press and release reach the listener; state 2 from outside blinks until state 0. */
    @Test
    public void pressReachesTheListenerAndStateTwoBlinks() {
        Activity a = activity();
        ImageButton b = new ImageButton(a, attrs(android.R.attr.text, "PLAY"));
        b.setId(7);
        // The renderer is set before place, because place draws the button once and that draw
        // needs a renderer.
        b.setRenderer(defaultSkin().createRenderer(b));
        final List<String> got = new ArrayList<String>();
        b.setControlListener(new ControlListener() {
            @Override public boolean onControlChanged(int id, int value) { got.add(id + ":" + value); return true; }
        });
        place(a, b, 60, 40);

        touch(b, MotionEvent.ACTION_DOWN, 30, 20);
        // This is checked between the press and the release: bit 4 of getInt(68) is set while the
        // finger is down.
        assertEquals(4, b.getInt(68) & 4);
        touch(b, MotionEvent.ACTION_UP, 30, 20);
        assertEquals("[7:1, 7:0]", got.toString());

        b.applyState(2, -1);
        assertEquals(0x10, b.getInt(68) & 0x10);
        // The blink is timed on the main looper's clock. The bit is off 760 ms after the state
        // change and on again 500 ms later, so no real sleeping is needed.
        ShadowLooper.idleMainLooper(760, TimeUnit.MILLISECONDS);
        assertEquals(0, b.getInt(68) & 0x10);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0x10, b.getInt(68) & 0x10);
        b.applyState(0, -1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, b.getInt(68) & 0x10);
        // After state 0 and two more seconds of queued work, the bit stays off and getInt(64)
        // reads 0.
        assertEquals(0, b.getInt(64));
    }
}
