/*
 * Runs the surface against a loopback peer on the DAW channel, 2, with sequencer preference 0 set
 * before the surface starts. Each test gets a freshly started surface and a new peer, and the
 * transport is reset before and after. The peer either sends DAW messages and the test polls the
 * views until they show them, or the test touches views and the peer expects the exact bytes. One
 * test closes and reopens everything mid-run through stop(), to check that DAW mode survives a new
 * surface.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.music.Fader;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The surface against a Mackie Control DAW (Cubase, sequencer 0) on the DAW channel, 2: what the
 * DAW sends shows on the surface, what the user touches reaches the DAW.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ControlSurfaceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackPeer daw;
    private TabletView surface;

    @Before
    public void startSurface() throws Exception {
        TestHost.resetTransport();
        daw = new LoopbackPeer(2);
        // The sequencer is chosen before the surface starts, so it already applies when the
        // surface comes up.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sequencer", "0").commit();
        surface = TestHost.startSurface();
    }

    @After
    public void stop() {
        TestHost.resetTransport();
        daw.close();
    }

    @Test
    public void dawFeedbackShowsOnTheSurface() throws Exception {
        final View strip = surface.findViewById(ViewIds.channel0);
        // Pitch bend on the first strip: 0x57 × 128 + 0x40 = 11200, and 11200 >> 4 is the 700 the
        // fader is expected to show.
        daw.send(0xE0, 0x40, 0x57);
        // Note 0x10 lights channel 0's mute; the same numbering makes channel 2's mute 0x12 in the
        // test below.
        daw.send(0x90, 0x10, 0x7F);
        daw.send(0x90, 0x5E, 0x7F);
        // LCD text from offset 0 in cells of seven characters: "Kick" fills the first strip's
        // upper label and "Snare" the second.
        daw.send(0xF0, 0, 0, 0x66, 0x14, 0x12, 0, 'K', 'i', 'c', 'k', ' ', ' ', ' ', 'S', 'n', 'a', 'r', 'e', ' ', ' ', 0xF7);
        // Digits go out as ASCII on controllers 0x42, 0x41 and 0x40, and the display is expected
        // to end in "321", so controller 0x40 holds the rightmost digit.
        daw.send(0xB0, 0x42, 0x33);
        daw.send(0xB0, 0x41, 0x32);
        daw.send(0xB0, 0x40, 0x31);
        assertTrue("fader", LoopbackPeer.await(() -> ((Fader) strip.findViewById(ViewIds.ch_slider)).getValue() == 700));
        assertTrue("mute LED", LoopbackPeer.await(() -> ((Button) strip.findViewById(ViewIds.ch_mute)).getState() == 1));
        assertTrue("play LED", LoopbackPeer.await(() -> ((Button) surface.findViewById(ViewIds.csf_play)).getState() == 1));
        assertTrue("strip labels", LoopbackPeer.await(() -> text(strip, ViewIds.ch_text_upper).equals("Kick")
                && text(surface.findViewById(ViewIds.channel1), ViewIds.ch_text_upper).equals("Snare")));
        assertTrue("timecode", LoopbackPeer.await(() -> ((TextView) surface.findViewById(ViewIds.csf_tc)).getText().toString().endsWith("321")));
    }

    @Test
    public void touchedControlsReachTheDaw() throws Exception {
        Touches.tap(surface, surface.findViewById(ViewIds.csf_play));
        // A tap sends the press with 0x7F and then the release with 0x00.
        daw.expect(0x90, 0x5E, 0x7F);
        daw.expect(0x90, 0x5E, 0x00);

        // the knob stands at the bottom; pulled up half way
        final Fader fader = (Fader) surface.findViewById(ViewIds.channel0).findViewById(ViewIds.ch_slider);
        // The fader is set to 0 first, so the drag starts from a known bottom position.
        daw.send(0xE0, 0, 0);
        assertTrue(LoopbackPeer.await(() -> fader.getValue() == 0));
        // Drawing lays out the views, so the fader's width and height used for the drag are not
        // zero.
        Touches.draw(surface);
        // The drag starts at 93% of the fader's height and moves up by 45% of it in five steps.
        Touches.drag(surface, fader, fader.getWidth() / 2f, fader.getHeight() * 0.93f, 0, -fader.getHeight() * 0.45f, 5);
        // Touching the fader first sends note 0x68 on; the move follows, then the release of the
        // same note.
        daw.expect(0x90, 0x68, 0x7F);
        byte[] move = daw.expect(0xE0);
        // The same decoding as the fader feedback: 14-bit bend value shifted right by 4, so any
        // positive result means the knob went up.
        int value = ((move[2] << 7) | move[1]) >> 4;
        assertTrue("fader moved up: " + value, value > 0);
        daw.expect(0x90, 0x68, 0x00);

        Touches.tap(surface, surface.findViewById(ViewIds.channel2).findViewById(ViewIds.ch_mute));
        daw.expect(0x90, 0x12, 0x7F);
    }

    @Test
    public void bankAndPageKeysStepTheDaw() throws Exception {
        // the strips step one channel (Mackie channel right), a page eight (bank left)
        Touches.tap(surface, surface.findViewById(ViewIds.csf_b_up));
        daw.expect(0x90, 0x31, 0x7F);
        Touches.tap(surface, surface.findViewById(ViewIds.csf_p_down));
        daw.expect(0x90, 0x2E, 0x7F);
        Touches.tap(surface, surface.findViewById(ViewIds.csf_pan));
        daw.expect(0x90, 0x2A, 0x7F);
        // The pan key's LED lights only after the DAW sends the same note back.
        daw.send(0x90, 0x2A, 0x7F);
        assertTrue("pan page LED", LoopbackPeer.await(() -> ((Button) surface.findViewById(ViewIds.csf_pan)).getState() == 1));
    }

    /** A DAW that has answered once leaves the next surface in DAW mode, not in MIDI mode. */
    @Test
    public void aSurfaceOpenedAgainKeepsDrivingTheDaw() throws Exception {
        final View strip = surface.findViewById(ViewIds.channel0);
        daw.send(0xE0, 0x40, 0x57);
        assertTrue(LoopbackPeer.await(() -> ((Fader) strip.findViewById(ViewIds.ch_slider)).getValue() == 700));
        surface.finish();
        // stop() resets the transport and closes the peer; a new peer and surface follow, and the
        // DAW does not answer again before the bank key is tapped.
        stop();
        daw = new LoopbackPeer(2);
        surface = TestHost.startSurface();
        Touches.tap(surface, surface.findViewById(ViewIds.csf_b_up));
        daw.expect(0x90, 0x31, 0x7F);
    }

    /** The free version records for its first 15 minutes only. */
    @Test
    public void recordIsRefusedOnceTheDemoTimeIsOver() throws Exception {
        Touches.tap(surface, surface.findViewById(ViewIds.csf_rec));
        daw.expect(0x90, 0x5F, 0x7F);
        daw.expect(0x90, 0x5F, 0x00);

        // Moving the start time back 16 minutes puts the surface past the 15 demo minutes without
        // waiting.
        surface.demoStartTime -= 16 * 60 * 1000;
        Touches.tap(surface, surface.findViewById(ViewIds.csf_rec));
        // The refused press must not reach the DAW; instead a dialog carries the message.
        assertTrue(daw.silent(0x90, 0x5F, 0x7F));
        assertEquals("Recording no longer available in free version.",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }
}
