package de.rennotro.cs;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.rennotro.nmj.MidiPortProvider;
import de.rennotro.nmj.StateFlags;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A MixerChannel button the MIDI map marks toggle="true" latches instead of sending its release. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MixerChannelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackPeer device;

    @After
    public void stop() {
        MidiPortProvider.getInstance(context).close();
        device.close();
        StateFlags.init(context, true);
    }

    @Test
    public void toggleButtonSwitchesOnAndOffOnPresses() throws Exception {
        MidiPortProvider.getInstance(context).close();
        StateFlags.init(context, true);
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
