/*
 * Checks that a mute button mapped as a toggle latches on the Mixer screen. The first tap on the
 * second strip's mute must send 0x91 0x23 0x7F with no 0x00 release to the peer on channel 3. A
 * second tap sends the 0x00 that switches it off.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A MixerChannel button the MIDI map marks toggle="true" latches instead of sending its release. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MixerChannelTest {
    private LoopbackPeer device;

    @After
    public void stop() {
        TestHost.resetTransport();
        device.close();
    }

    @Test
    public void toggleButtonSwitchesOnAndOffOnPresses() throws Exception {
        TestHost.resetTransport();
        // Channel 2 gets ports with its peer closed at once, since only the control output is
        // checked.
        new LoopbackPeer(2).close();
        device = new LoopbackPeer(3);
        Mixer mixer = TestHost.startScreen(Mixer.class);
        View mute = ((ViewGroup) mixer.findViewById(ViewIds.mixer_channels)).getChildAt(1).findViewById(ViewIds.ch_mute);

        Touches.tap(mixer, mute);
        device.expect(0x91, 0x23, 0x7F);
        assertTrue(device.silent(0x91, 0x23, 0x00));
        Touches.tap(mixer, mute);
        device.expect(0x91, 0x23, 0x00);
    }
}
