/*
 * Exercises a TitledButton with the default skin through onTouch2 and records what its
 * ControlListener receives as id:value strings. One test covers the plain and toggle send modes.
 * The other covers lockable mode, where a single tap, a double tap and sliding out each give
 * different values and timing. JUnit makes a new instance for each test, so the shared list got
 * starts empty in both.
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
public class TitledButtonTest {

    private final List<String> got = new ArrayList<String>();

    private TitledButton button() {
        Activity a = activity();
        TitledButton b = new TitledButton(a, attrs(android.R.attr.text, "MUTE"));
        b.setId(42);
        b.setRenderer(defaultSkin().createRenderer(b));
        b.setControlListener(new ControlListener() {
            @Override public boolean onControlChanged(int id, int value) { got.add(id + ":" + value); return true; }
        });
        return place(a, b, 80, 60);
    }

    private void tap(TitledButton b) {
        touch(b, MotionEvent.ACTION_DOWN, 40, 20);
        touch(b, MotionEvent.ACTION_UP, 40, 20);
    }

    /** A plain button reports press and release; in toggle mode only every press, on then off. */
    @Test
    public void pressAndReleaseReachTheListenerWithTheId() {
        TitledButton b = button();
        touch(b, MotionEvent.ACTION_DOWN, 40, 20);
        assertEquals(1, b.getInt(64));
        touch(b, MotionEvent.ACTION_UP, 40, 20);
        // In send mode 1, the first tap sends 1 and leaves the state at 1, and the second sends 0
        // and clears it. So each tap adds only one entry.
        b.setSendMode(1);
        tap(b);
        assertEquals(1, b.getState());
        tap(b);
        assertEquals("[42:1, 42:0, 42:1, 42:0]", got.toString());
        assertEquals(0, b.getState());
    }

    /**
     * A lockable button sends a single tap late, locks on a double tap (17) or by sliding out
     * (273), and a tap while locked unlocks it (16).
     */
    @Test
    public void lockableButtonLatchesOnDoubleTapOrSlideOut() throws Exception {
        TitledButton b = button();
        b.setLockable(true);
        tap(b);
        // A single tap is held back: its 1 and 0 arrive only after 300 ms of looper time.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("[42:1, 42:0]", got.toString());

        got.clear();
        // A wall-clock pause keeps the next tap from pairing with the previous one as a double
        // tap.
        Thread.sleep(260);
        tap(b);
        tap(b);
        assertEquals(2, b.getInt(68) & 2);
        tap(b);
        assertEquals("[42:17, 42:16]", got.toString());

        got.clear();
        Thread.sleep(260);
        touch(b, MotionEvent.ACTION_DOWN, 40, 20);
        // Moving to x 100 leaves the 80 px wide button. Once the looper runs, this sends 273 and
        // the lock bit 2 of getInt(68) is set.
        touch(b, MotionEvent.ACTION_MOVE, 100, 20);
        touch(b, MotionEvent.ACTION_UP, 100, 20);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("[42:273]", got.toString());
        assertEquals(2, b.getInt(68) & 2);
    }
}
