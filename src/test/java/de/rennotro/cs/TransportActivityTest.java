/*
 * Drives the transport screen by touch and checks the MIDI that reaches two loopback peers: the
 * DAW peer on channel 2 and the MMC peer on channel 3. It also checks a reply from the DAW that
 * the screen shows. Each test turns on MMC sending through the "sendMMC" preference before
 * TestHost opens the screen over the running surface, so the setting is in place when the screen
 * starts.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The transport screen with the DAW on channel 2 and an MMC device on the control channel 3. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TransportActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Made fresh before each test and closed after it.
     */
    private LoopbackPeer daw, mmc;

    @Before
    public void connect() throws Exception {
        // The port provider and channel table outlive a test in this JVM, so they are reset before
        // the peers open and again after each test.
        TestHost.resetTransport();
        daw = new LoopbackPeer(2);
        mmc = new LoopbackPeer(3);
    }

    @After
    public void disconnect() {
        TestHost.resetTransport();
        daw.close();
        mmc.close();
    }

    @Test
    public void playGoesToTheDawAndAsMmcAndTheDawsTimecodeShows() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sendMMC", "1").commit();
        final TransportActivity screen = TestHost.startScreen(TransportActivity.class);

        Touches.tap(screen, screen.findViewById(ViewIds.tp_play));
        // 0x90 is a MIDI note-on on the first channel: the DAW must get note 0x5E at velocity
        // 0x7F.
        daw.expect(0x90, 0x5E, 0x7F);
        // The same tap also goes out as MMC Play, command 0x02, between the universal real-time
        // SysEx header and 0xF7.
        mmc.expect(0xF0, 0x7F, 0x7F, 0x06, 0x02, 0xF7);

        // 0x35 is ASCII '5': this control change from the DAW should put that character at the end
        // of the timecode text.
        daw.send(0xB0, 0x40, 0x35);
        assertTrue(LoopbackPeer.await(() -> ((TextView) screen.findViewById(ViewIds.tp_timecode)).getText().toString().endsWith("5")));
    }

    @Test
    public void jogWheelScrubsTheDawAndShuttlesOverMmcUntilReleased() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sendMMC", "1").commit();
        TransportActivity screen = TestHost.startScreen(TransportActivity.class);
        // Drawn first so the wheel has its size before its centre and radius are taken.
        Touches.draw(screen);
        View wheel = screen.findViewById(ViewIds.tp_scrubWheel);
        int[] c = Touches.centre(wheel);
        // A radius of 0.3 of the smaller side keeps the finger's circle inside the wheel.
        float r = Math.min(wheel.getWidth(), wheel.getHeight()) * 0.3f;

        // three quarters of a turn clockwise, from the top
        Touches.touch(screen, MotionEvent.ACTION_DOWN, c[0], c[1] - r);
        for (int i = 1; i <= 60; i++) {
            // The angle a climbs to 1.5π over 60 steps. At i = 20, a = π/2, which puts the finger
            // at (c0 + r, c1), right of centre. With y growing downward, top then right is
            // clockwise.
            double a = Math.PI * 1.5 * i / 60;
            Touches.touch(screen, MotionEvent.ACTION_MOVE, c[0] + (float) (r * Math.sin(a)), c[1] - (float) (r * Math.cos(a)));
        }
        // The scrub reaches the DAW as control change 0x3C with value 0x01, and it reaches MMC as
        // shuttle command 0x47.
        daw.expect(0xB0, 0x3C, 0x01);
        mmc.expect(0xF0, 0x7F, 0x7F, 0x06, 0x47, 0x03, 0x01);
        // Lifts where the last move ended: a = 1.5π gives (c0 − r, c1).
        Touches.touch(screen, MotionEvent.ACTION_UP, c[0] - r, c[1]);
        // Lifting the finger must send MMC command 0x09.
        mmc.expect(0xF0, 0x7F, 0x7F, 0x06, 0x09, 0xF7);
    }

    @Test
    public void locateGoesOutAsMmcLocateToTheFirstRegister() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sendMMC", "1").commit();
        TransportActivity screen = TestHost.startScreen(TransportActivity.class);

        Touches.tap(screen, screen.findViewById(ViewIds.tp_locl));
        // A locate must go out as MMC command 0x44 with exactly these bytes.
        mmc.expect(0xF0, 0x7F, 0x7F, 0x06, 0x44, 0x02, 0x00, 0x08, 0xF7);
    }
}
