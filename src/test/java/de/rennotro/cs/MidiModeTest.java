package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import de.rennotro.android.widget.music.Fader;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * MIDI mode of the surface (the MIDI mode key, csf_tdaw_shift): the strips send the bytes of the
 * MIDI map, midi_maps/default.xml, on the control ports (channel 3) instead of talking to the DAW
 * on channel 2.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MidiModeTest {
    private LoopbackPeer daw, controller;
    private TabletView surface;

    @Before
    public void startSurfaceInMidiMode() throws Exception {
        TestHost.resetTransport();
        daw = new LoopbackPeer(2);
        controller = new LoopbackPeer(3);
        surface = TestHost.startSurface();
        Touches.tap(surface, surface.findViewById(ViewIds.csf_tdaw_shift));
    }

    /** MIDI mode and its demo expiry are app-wide: a new run starts without them. */
    @After
    public void stop() {
        TestHost.resetTransport();
        daw.close();
        controller.close();
        ObjectTunnel.touchEnabled = false;
        ObjectTunnel.disabledFeatures = 0;
    }

    @Test
    public void stripsSendTheBytesOfTheMidiMap() throws Exception {
        assertEquals("Ch 1", label(ViewIds.channel0));

        // the knob stands at the map's curr="100" of 127, and is pulled down
        Touches.draw(surface);
        Fader fader = (Fader) surface.findViewById(ViewIds.channel0).findViewById(ViewIds.ch_slider);
        float knob = fader.getHeight() * (1f - fader.getValue() / (float) fader.getMaximum());
        Touches.drag(surface, fader, fader.getWidth() / 2f, knob, 0, fader.getHeight() * 0.3f, 5);
        controller.expect(0xB0, 0x07);

        Touches.tap(surface, surface.findViewById(ViewIds.channel1).findViewById(ViewIds.ch_mute));
        controller.expect(0x91, 0x23, 0x7F);

        Fader master = (Fader) surface.findViewById(ViewIds.csf_master);
        Touches.drag(surface, master, master.getWidth() / 2f, master.getHeight() * 0.93f, 0, -master.getHeight() * 0.5f, 5);
        controller.expect(0xB8, 0x07);

        // what the controller sends back moves the strip the map binds it to
        controller.send(0xB2, 0x07, 0x40);
        final Fader third = (Fader) surface.findViewById(ViewIds.channel2).findViewById(ViewIds.ch_slider);
        assertTrue(LoopbackPeer.await(() -> third.getValue() == 64));
        assertTrue(daw.silent(0xE0));
    }

    /** Saving the map writes a strip's title as it was typed, accents included. */
    @Test
    public void savedMapKeepsNonAsciiTitles() throws Exception {
        ((ControllerChannel) surface.findViewById(ViewIds.channel0)).setControlTitle(8, "B\u00e4sse");
        surface.showSaveMapDialog("default.xml");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File map = new File(surface.getExternalFilesDir(null), "midi_maps/default.xml");
        assertTrue(new String(Files.readAllBytes(map.toPath()), "UTF-8").contains("title=\"B\u00e4sse\""));
    }

    /** The free version ends MIDI mode after 15 minutes and refuses it from then on. */
    @Test
    public void freeVersionEndsMidiModeAfterItsDemoTime() throws Exception {
        assertEquals("Ch 1", label(ViewIds.channel0));
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertTrue("MIDI mode ended", LoopbackPeer.await(() -> !label(ViewIds.channel0).equals("Ch 1")));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MIDI Mode is now disabled!", Shadows.shadowOf(notice).getMessage().toString());

        Touches.tap(surface, surface.findViewById(ViewIds.csf_tdaw_shift));
        Touches.tap(surface, surface.findViewById(ViewIds.channel1).findViewById(ViewIds.ch_mute));
        daw.expect(0x90, 0x11, 0x7F);
        assertTrue(controller.silent(0x91, 0x23));
        assertTrue(!label(ViewIds.channel0).equals("Ch 1"));
    }

    private String label(int strip) {
        return ((TextView) surface.findViewById(strip).findViewById(ViewIds.ch_text_upper)).getText().toString().trim();
    }
}
