/*
 * Sets "sequencer" to 0, "sendMMC" to 1 and "mmcTarget" to 5 before starting the surface. It then
 * taps play and stop and checks both outputs. The DAW peer on channel 2 gets the play note-on, and
 * the peer on channel 3 gets MMC SysEx addressed to device 5.
 */
package de.rennotro.cs;

import android.content.Context;
import android.preference.PreferenceManager;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** With "sendMMC" on, the transport keys also send MIDI Machine Control on the control output. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MmcSenderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackPeer daw, machine;

    @After
    public void stop() {
        TestHost.resetTransport();
        daw.close();
        machine.close();
    }

    @Test
    public void transportKeysSendMmcToTheTargetDevice() throws Exception {
        TestHost.resetTransport();
        daw = new LoopbackPeer(2);
        machine = new LoopbackPeer(3);
        // Committed before startSurface so the surface reads these values when it starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("sequencer", "0").putString("sendMMC", "1").putString("mmcTarget", "5").commit();
        TabletView surface = TestHost.startSurface();

        Touches.tap(surface, surface.findViewById(ViewIds.csf_play));
        daw.expect(0x90, 0x5E, 0x7F);
        // SysEx F0 7F, device id 05 taken from mmcTarget, 06 for an MMC command, command 02 for
        // play, F7 to end.
        machine.expect(0xF0, 0x7F, 0x05, 0x06, 0x02, 0xF7);
        Touches.tap(surface, surface.findViewById(ViewIds.csf_stop));
        // The stop key must send the same frame with command 09.
        machine.expect(0xF0, 0x7F, 0x05, 0x06, 0x09, 0xF7);
    }
}
