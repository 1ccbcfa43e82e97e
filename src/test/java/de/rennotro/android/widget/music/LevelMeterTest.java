/*
 * Places a TabletLevelMeter with the default skin, sets levels, and reads back the first 12
 * rectangles of each new draw to see which are painted opaque.
 */
package de.rennotro.android.widget.music;

import static de.rennotro.android.widget.WidgetHost.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class LevelMeterTest {

    /** The strip's meter lights as many of its 12 segments as the level: 14 is full, 15 keeps it. */
    @Test
    public void levelLightsSegmentsFromTheBottom() {
        Activity a = activity();
        TabletLevelMeter meter = new TabletLevelMeter(a, attrs());
        meter.setRenderer(defaultSkin().createRenderer(meter));
        place(a, meter, 10, 240);

        meter.setLevel(6);
        // Level 6 lights six segments; lit reads from the top, so the lit ones come at the end of
        // the string.
        assertEquals("000000111111", lit(meter));
        meter.setLevel(14);
        assertEquals("111111111111", lit(meter));
        meter.setLevel(15);
        assertEquals("111111111111", lit(meter));
        // The level is taken from index 1 of the array, here 1, so only the bottom segment lights;
        // index 0 would have given 3.
        meter.setLevelFromArray(new int[] {3, 1}, 1);
        assertEquals("000000000001", lit(meter));
        meter.setLevel(-1);
        assertEquals("000000000000", lit(meter));
    }

    /** The segments from the top, 1 where drawn opaque. */
    private static String lit(LevelMeter meter) {
        ShadowLegacyCanvas c = draw(meter);
        StringBuilder s = new StringBuilder();
        // Only the top byte of each paint colour, its alpha, decides whether a segment counts as
        // lit.
        for (int i = 0; i < 12; i++) s.append(c.getDrawnRect(i).paint.getColor() >>> 24 == 0xff ? 1 : 0);
        return s.toString();
    }
}
