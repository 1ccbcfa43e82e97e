/*
 * Checks where the DAW families differ by starting the surface with a given sequencer preference
 * and talking to it through a loopback peer on channel 2. startFor writes the preference and then
 * starts the surface, so the chosen mapping is in place from the start. The transport is reset
 * before and after each test so the peer's channel and ports start clean. The HUI test checks
 * pings, two-controller faders and zone-and-port switches. The Tracktion test checks that LCD text
 * goes to the encoders. The custom profile test writes a profile file first and checks the
 * latching key it defines.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The rules of the DAW families where they differ, each with the DAW on the DAW channel, 2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DawMapperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackPeer daw;

    @Before
    public void openDawChannel() throws Exception {
        TestHost.resetTransport();
        daw = new LoopbackPeer(2);
    }

    @After
    public void closeDawChannel() {
        TestHost.resetTransport();
        daw.close();
    }

    private TabletView startFor(String sequencer) {
        // commit() writes at once, so the surface started on the next line reads the new
        // sequencer.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sequencer", sequencer).commit();
        return TestHost.startSurface();
    }

    /** Pro Tools (3) speaks HUI: pings answered, faders as two CCs, switches as zone and port. */
    @Test
    public void proToolsTalksHui() throws Exception {
        TabletView surface = startFor("3");
        assertTrue(ObjectTunnel.currentDaw() instanceof ProToolsSurface);
        // A ping from the DAW is answered with the same note at velocity 0x7F.
        daw.send(0x90, 0x00, 0x00);
        daw.expect(0x90, 0x00, 0x7F);

        final Fader fader = (Fader) surface.findViewById(ViewIds.channel0).findViewById(ViewIds.ch_slider);
        // The fader arrives as two controllers, high part 100 then low part 0x60; 100 × 128 + 0x60
        // = 12896, and the expected 403 is 12896 / 32.
        daw.send(0xB0, 0x00, 100);
        daw.send(0xB0, 0x20, 0x60);
        assertTrue("HUI fader", LoopbackPeer.await(() -> fader.getValue() == 403));

        Touches.tap(surface, surface.findViewById(ViewIds.csf_play));
        // Each switch is a pair of controllers, zone first (0x0F) then port (0x2F); the port byte
        // has bit 0x40 set for the press, with port 4 here and port 2 for the mute.
        daw.expect(0xB0, 0x0F, 0x0E);
        daw.expect(0xB0, 0x2F, 0x44);
        Touches.tap(surface, surface.findViewById(ViewIds.channel1).findViewById(ViewIds.ch_mute));
        // Zone 0x01 is the second strip, which is channel1 in the views.
        daw.expect(0xB0, 0x0F, 0x01);
        daw.expect(0xB0, 0x2F, 0x42);
    }

    /** Tracktion (14) puts the upper LCD line on the encoders instead of the strip texts. */
    @Test
    public void tracktionLabelsTheEncoders() throws Exception {
        TabletView surface = startFor("14");
        // Seven characters a strip from offset 0, so "Snare  " falls on the second strip.
        daw.send(0xF0, 0, 0, 0x66, 0x14, 0x12, 0, 'K', 'i', 'c', 'k', ' ', ' ', ' ', 'S', 'n', 'a', 'r', 'e', ' ', ' ', 0xF7);
        final Encoder encoder = (Encoder) surface.findViewById(ViewIds.channel1).findViewById(ViewIds.ch_enc);
        // The encoder shows the text upper-cased and trimmed, and the strip's own upper text stays
        // empty.
        assertTrue("encoder label", LoopbackPeer.await(() -> "SNARE".equals(encoder.getText())));
        assertEquals("", ((TextView) surface.findViewById(ViewIds.channel1).findViewById(ViewIds.ch_text_upper)).getText().toString().trim());
    }

    /**
     * A DAW without a built-in mapping (17 on) runs on its daw_profiles XML: the key shows its
     * title, latches on a double tap as the profile marks it lockable and stays pressed on the DAW.
     */
    @Test
    public void customDawProfileLatchesItsLockableKey() throws Exception {
        // The profile is written under the app's external files directory before the surface
        // starts, so it is there when the mapper loads; the file name, without ".xml", becomes the
        // DAW name.
        File profiles = new File(context.getExternalFilesDir(null), "daw_profiles");
        profiles.mkdirs();
        try (FileWriter w = new FileWriter(new File(profiles, "Generic.xml"))) {
            w.write("<daw_profile><master_section><control id=\"10\" title=\"Mix\" group=\"1\" lockable=\"true\"/>"
                    + "</master_section></daw_profile>");
        }
        TabletView surface = startFor("17");
        assertTrue(ObjectTunnel.currentDaw() instanceof CustomMapper);
        assertEquals("Generic", ObjectTunnel.currentDaw().getDawName());

        View f1 = surface.findViewById(ViewIds.csf_f1);
        // The profile's title is expected upper-cased on the F1 key.
        assertEquals("MIX", ((TitledButton) f1).getObject(69));
        Touches.tap(surface, f1);
        Touches.tap(surface, f1);
        // Idling 300 ms lets the double tap be settled before the MIDI is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        daw.expect(0x90, 0x36, 0x7F);
        // A latched key sends its press once and no release, and stays in state 1.
        assertTrue(daw.silent(0x90, 0x36, 0x00));
        assertEquals(1, ((Button) f1).getState());
    }
}
