package de.rennotro.android.widget;

import static de.rennotro.android.widget.WidgetHost.activity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import de.rennotro.cs.R;
import de.rennotro.cs.ViewIds;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDialogTest {

    /**
     * Opened as the pad editor opens it: a touch on the ring picks the hue (shown in the hex
     * field), a tap on the centre swatch hands the colour over and closes the dialog.
     */
    @Test
    public void tapOnTheSwatchHandsOverTheColourPickedOnTheRing() {
        Activity a = activity();
        ColorPickerDialog dialog = new ColorPickerDialog(a, R.style.ColorWheelDialog);
        dialog.setContentView(R.layout.colorwheel_dialog);
        final List<String> got = new ArrayList<String>();
        dialog.setInitialColor(new ColorWheel.ColorChangeListener() {
            @Override public void onColorChanged(int c, boolean fromWheel) { got.add(Integer.toHexString(c) + " " + fromWheel); }
        }, 0xFF00FF00);
        dialog.show();
        ShadowLooper.idleMainLooper();
        ColorWheel wheel = (ColorWheel) dialog.findViewById(ViewIds.color_wheel);
        EditText entry = (EditText) dialog.findViewById(ViewIds.cw_textentry);
        assertEquals("FF00FF00", entry.getText().toString());

        // The ring's centre is (100 dp, 100 dp); at its right edge the hue is 0, red.
        float d = a.getResources().getDisplayMetrics().density, c = 100 * d, ring = 84 * d;
        touch(wheel, MotionEvent.ACTION_DOWN, c + ring, c);
        touch(wheel, MotionEvent.ACTION_UP, c + ring, c);
        assertEquals("FFFF0000", entry.getText().toString());
        touch(wheel, MotionEvent.ACTION_DOWN, c, c);
        touch(wheel, MotionEvent.ACTION_UP, c, c);

        assertEquals("[ffff0000 true]", got.toString());
        assertFalse(dialog.isShowing());
    }

    private static void touch(ColorWheel w, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        w.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
