/*
 * In portrait with "portrait_layout" 1, the big strip under selectedChannel is checked against a
 * DAW peer on channel 2. The DAW selects a channel with a note-on and sets faders with pitch bend,
 * and the strip must follow both. A drag and a mute tap on the strip must then reach the DAW as
 * pitch bend and note-on for the selected channel.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import de.rennotro.android.widget.music.Fader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The portrait layout tcs_left (portrait_layout 1): its large strip shows the channel the DAW
 * selects and drives that channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
public class TabletChannelStripTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackPeer daw;

    @After
    public void stop() {
        TestHost.resetTransport();
        daw.close();
    }

    @Test
    public void stripFollowsTheSelectedChannel() throws Exception {
        TestHost.resetTransport();
        daw = new LoopbackPeer(2);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sequencer", "0").putString("portrait_layout", "1").commit();
        TabletView surface = TestHost.startSurface();
        final TabletChannelStrip strip = (TabletChannelStrip) surface.findViewById(ViewIds.selectedChannel);
        final Fader fader = (Fader) strip.findViewById(ViewIds.ch_slider);

        // 0x1A gives channel index 2 and 0x18 below gives index 0, so select notes count up from
        // 0x18 per channel.
        daw.send(0x90, 0x1A, 0x7F);
        assertTrue("strip on channel 3", LoopbackPeer.await(() -> strip.getTCSChannel() == 2));
        // Pitch bend on MIDI channel 3, data LSB first: (0x57 << 7) | 0x40 = 11200, shown as 700;
        // below, (0x20 << 7) = 4096 shows as 256, both a division by 16.
        daw.send(0xE2, 0x40, 0x57);
        assertTrue("strip fader follows the DAW", LoopbackPeer.await(() -> fader.getValue() == 700));
        daw.send(0xE2, 0, 0);
        assertTrue(LoopbackPeer.await(() -> fader.getValue() == 0));
        // the fader the DAW set for another channel comes onto the strip with that channel
        daw.send(0xE0, 0x00, 0x20);
        daw.send(0x90, 0x18, 0x7F);
        assertTrue(LoopbackPeer.await(() -> strip.getTCSChannel() == 0 && fader.getValue() == 256));
        daw.send(0x90, 0x1A, 0x7F);
        assertTrue(LoopbackPeer.await(() -> strip.getTCSChannel() == 2 && fader.getValue() == 0));

        Touches.draw(surface);
        // Starts near the bottom, at 0.95 of the height, and drags up by 0.45 of it.
        Touches.drag(surface, fader, fader.getWidth() / 2f, fader.getHeight() * 0.95f, 0, -fader.getHeight() * 0.45f, 5);
        byte[] move = daw.expect(0xE2);
        // Rebuilds the 14-bit value from LSB and MSB; after an upward drag from near the bottom it
        // must be above 0.
        assertTrue("moved up", ((move[2] << 7) | move[1]) > 0);
        Touches.tap(surface, strip.findViewById(ViewIds.ch_mute));
        // Note 0x12 is the mute for the strip's channel index 2.
        daw.expect(0x90, 0x12, 0x7F);
    }
}
