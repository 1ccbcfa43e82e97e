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
public class FaderTest {

    /** A vertical fader in the default skin, dragged by its cap from the bottom to the middle. */
    @Test
    public void draggingTheCapReportsTheValueAndTheTouch() {
        Activity a = activity();
        Fader fader = new Fader(a, attrs());
        fader.setRenderer(defaultSkin().createRenderer(fader));
        fader.setMaximum(1023); // the range DeviceController.getMaxChannel gives
        place(a, fader, 80, 400);
        List<String> got = record(fader);

        // The classic cap is 48 px high at 400 px, so it travels 352 px and rests on the bottom.
        assertTrue(touch(fader, MotionEvent.ACTION_DOWN, 40, 376));
        touch(fader, MotionEvent.ACTION_MOVE, 40, 200);
        touch(fader, MotionEvent.ACTION_UP, 40, 200);

        assertEquals("[touch true 0, value 512, touch false 1]", got.toString());
        assertEquals(512, fader.getValue());
        // A second press at once is a double tap.
        touch(fader, MotionEvent.ACTION_DOWN, 40, 200);
        assertEquals("event 16 0", got.get(got.size() - 1));
    }
}
