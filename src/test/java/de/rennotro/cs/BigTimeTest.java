/*
 * Checks the big time screen against two loopback peers: one stands for the DAW on channel 2 and
 * one for a time code source on channel 3. The tests compare the timecode the screen shows with
 * what the peers send, and check the MIDI its buttons send back. Every test starts from a reset
 * transport with fresh peers and ends by resetting and closing them, so no open socket or port
 * setting carries into the next test.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Big time with the DAW on channel 2 and a MIDI time code source on the control channel 3. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class BigTimeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackPeer daw, clock;

    @Before
    public void connect() throws Exception {
        TestHost.resetTransport();
        daw = new LoopbackPeer(2);
        clock = new LoopbackPeer(3);
    }

    @After
    public void disconnect() {
        TestHost.resetTransport();
        daw.close();
        clock.close();
    }

    @Test
    public void showsTheDawsTimecodeAndItsButtonsDriveTheDaw() throws Exception {
        final BigTime screen = TestHost.startScreen(BigTime.class);

        // Controller 0x40 with value 0x37, the ASCII code of '7', so the shown timecode is
        // expected to end with that character.
        daw.send(0xB0, 0x40, 0x37);
        assertTrue(LoopbackPeer.await(() -> timecode(screen).endsWith("7")));

        // a tap above the timecode shows the button rows
        Touches.touch(screen, MotionEvent.ACTION_DOWN, 640, 5);
        // Only after the button rows are shown can the taps below reach bt_play and bt_arm2.
        Touches.touch(screen, MotionEvent.ACTION_UP, 640, 5);
        Touches.tap(screen, screen.findViewById(ViewIds.bt_play));
        daw.expect(0x90, 0x5E, 0x7F);
        Touches.tap(screen, screen.findViewById(ViewIds.bt_arm2));
        daw.expect(0x90, 0x02, 0x7F);
    }

    @Test
    public void mtcModeShowsFullFramesAndQuarterFrames() throws Exception {
        // The bt_mtc preference is written before the screen starts, so the screen comes up in MTC
        // mode rather than reading the DAW's timecode.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("bt_mtc", true).commit();
        final BigTime screen = TestHost.startScreen(BigTime.class);

        // full frame: 24 fps (type 0), 01:02:03, frame 4
        clock.send(0xF0, 0x7F, 0x7F, 0x01, 0x01, 0x01, 0x02, 0x03, 0x04, 0xF7);
        assertTrue(LoopbackPeer.await(() -> timecode(screen).equals("01.02.03.04")));

        // quarter frames 0..7 of 10:20:30, frame 6, then the next round's first pieces
        int[] pieces = {0x06, 0x10, 0x2E, 0x31, 0x44, 0x51, 0x6A, 0x70};
        // Each quarter frame has its piece number in the high nibble and four bits in the low one:
        // frame 6 and 0, seconds 0xE and 1 (30), minutes 4 and 1 (20), hours 0xA and 0 (10).
        for (int p : pieces) clock.send(0xF1, p);
        assertTrue(LoopbackPeer.await(() -> timecode(screen).startsWith("10.20.30.")));
        // The exact value shows frame 07, one above the 6 that the pieces carry.
        assertEquals("10.20.30.07", timecode(screen));
    }

    private static String timecode(BigTime screen) {
        return ((TextView) screen.findViewById(ViewIds.bt_tc)).getText().toString();
    }
}
