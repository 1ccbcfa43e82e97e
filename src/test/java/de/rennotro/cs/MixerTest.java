/*
 * Drives the MIDI mixer screen against a device peer on control channel 3 and checks both
 * directions. Taps and drags on the strips must send the map's messages, and control changes from
 * the device must move the matching fader. connect binds both channels before the screen starts,
 * and disconnect resets the transport before closing the socket.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import de.rennotro.android.widget.music.Fader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The MIDI mixer bound to midi_maps/default.xml, with a MIDI device on the control channel 3. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MixerTest {
    private LoopbackPeer device;

    @Before
    public void connect() throws Exception {
        TestHost.resetTransport();
        new LoopbackPeer(2).close();
        device = new LoopbackPeer(3);
    }

    @After
    public void disconnect() {
        TestHost.resetTransport();
        device.close();
    }

    @Test
    public void stripsSendTheMapsMessagesAndFollowIncomingMidi() throws Exception {
        Mixer screen = TestHost.startScreen(Mixer.class);
        Touches.draw(screen);
        ViewGroup strips = (ViewGroup) screen.findViewById(ViewIds.mixer_channels);

        Touches.tap(screen, strips.getChildAt(0).findViewById(ViewIds.ch_solo));
        device.expect(0x90, 0x22, 0x7F);

        // the knob is grabbed where the map's value (100) put it, and pulled down
        Fader fader = (Fader) strips.getChildAt(2).findViewById(ViewIds.ch_slider);
        // Knob position from the top: with value 100 of maximum 127 and height h, it is
        // h*(1-100/127), about 0.21h, so the drag starts on the knob.
        float knob = fader.getHeight() * (1f - fader.getValue() / (float) fader.getMaximum());
        // Pulls down by 0.3 of the height in 10 steps, which must yield control change 7 on MIDI
        // channel 3 (0xB2).
        Touches.drag(screen, fader, fader.getWidth() / 2f, knob, 0, fader.getHeight() * 0.3f, 10);
        device.expect(0xB2, 0x07);

        final Fader second = (Fader) strips.getChildAt(1).findViewById(ViewIds.ch_slider);
        final int before = second.getValue();
        // a note-off with the fader's number leaves the fader where it is
        device.send(0x81, 0x07, 0x40);
        // CC 7 on MIDI channel 3 targets the third strip; waiting for it to reach 0 also ensures
        // the earlier note-off was handled before the second fader is compared.
        device.send(0xB2, 0x07, 0x00);
        assertTrue(LoopbackPeer.await(() -> fader.getValue() == 0));
        assertEquals(before, second.getValue());
        // CC 7 on MIDI channel 2 (0xB1) targets the second strip, so now its value must change.
        device.send(0xB1, 0x07, 0x00);
        assertTrue(LoopbackPeer.await(() -> second.getValue() != before));
    }
}
