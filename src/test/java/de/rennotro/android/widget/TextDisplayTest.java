/*
 * Places a TextDisplay and calls setTextSafe from two threads. On the main thread the text is
 * stored at once; from another thread it shows only after the main looper runs its queued work.
 */
package de.rennotro.android.widget;

import static de.rennotro.android.widget.WidgetHost.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TextDisplayTest {

    /** Text set from the MIDI thread shows once the UI thread runs; from the UI thread at once. */
    @Test
    public void textFromAnotherThreadShowsOnTheUiThread() throws Exception {
        Activity a = activity();
        final TextDisplay display = place(a, new TextDisplay(a, attrs()), 200, 60);
        display.setTextSafe("Vol 64");
        // getObject(39) already holds the new text straight after the call, with no looper run in
        // between.
        assertEquals("Vol 64", display.getObject(39).toString());

        Thread midi = new Thread(new Runnable() {
            @Override public void run() { display.setTextSafe("Pan 12"); }
        });
        midi.start();
        midi.join();
        // join guarantees the call has returned, so the old text still showing means the change
        // was queued, not applied.
        assertEquals("Vol 64", display.getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals("Pan 12", display.getText().toString());
    }
}
