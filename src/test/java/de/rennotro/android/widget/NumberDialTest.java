/*
 * Places a NumberDial with range 0 to 2 and start 1. It presses its buttons directly and through
 * onTouch2, then checks that the shown value stops at both ends and what a ChangeListener hears.
 * The children are taken by index: 0 is the − button, 1 the TextView showing the value, 2 the +
 * button.
 */
package de.rennotro.android.widget;

import static de.rennotro.android.widget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberDialTest {

    /** − and + step the shown value within min and max, pressed or released over by the screen. */
    @Test
    public void buttonsStepTheValueWithinItsRange() {
        Activity a = activity();
        NumberDial dial = place(a, new NumberDial(a, attrs(android.R.attr.min, "0", android.R.attr.max, "2",
                android.R.attr.defaultValue, "1")), 300, 60);
        View dec = dial.getChildAt(0), inc = dial.getChildAt(2);
        TextView shown = (TextView) dial.getChildAt(1);
        final StringBuilder told = new StringBuilder();
        dial.addChangeListener(new ChangeListener() {
            public void onValueChanged(int value) { told.append(value); }
            public void onTouchStateChanged(boolean pressed, int flags) { told.append(pressed ? '[' : ']'); }
            public void onEvent(int event, int value) {}
        });

        press(dec);
        assertEquals("0", shown.getText().toString().trim());
        press(dec);
        assertEquals("0", shown.getText().toString().trim());
        press(inc);
        press(inc);
        press(inc);
        assertEquals("2", shown.getText().toString());
        // Each press is bracketed by touch-on and touch-off, with the value told in between. That
        // gives 0, then 0 again at the floor, then 1, 2, and 2 again at the ceiling, so a press at
        // a limit still reports the clamped value.
        assertEquals("[0][0][1][2][2]", told.toString());

        // The keyboard screen hands a release over the − button to onTouch2.
        MotionEvent up = event(dec, MotionEvent.ACTION_UP, dec.getWidth() / 2f, 5);
        // Starting from 2, the first two releases over − step the value down to 0 and return true.
        // The third, already at the floor, returns false and leaves 0 shown.
        assertTrue(dial.onTouch2(up, 0));
        assertTrue(dial.onTouch2(up, 0));
        assertEquals("0", shown.getText().toString());
        assertFalse(dial.onTouch2(up, 0));
        assertEquals("0", shown.getText().toString());
    }

    private static void press(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
