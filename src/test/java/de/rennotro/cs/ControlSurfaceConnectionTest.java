package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import de.rennotro.nmj.StateFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ports that can't be opened: the surface comes up and says so, and its keys don't crash it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ControlSurfaceConnectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void resetTransport() {
        TestHost.resetTransport();
    }

    private void prefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /** A network session without ports (created, never set up) as the control output. */
    @Test
    public void controlPortWithoutSetupShowsTheConnectionError() throws Exception {
        prefs("C_MIDI_out", String.valueOf(StateFlags.createChannel()));
        TabletView surface = TestHost.startSurface();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection Error", Shadows.shadowOf(error).getTitle().toString());
        assertTrue(Shadows.shadowOf(error).getMessage().toString().contains("Channel not configured for output"));
        Touches.tap(surface, surface.findViewById(ViewIds.csf_play));
    }

    /** The DAW pair on Bluetooth, which this device can't reach: no DAW, "NC" on the display. */
    @Test
    public void dawPortWithoutConnectivityLeavesTheSurfaceUnconnected() throws Exception {
        prefs("MIDI_in", "6");
        prefs("MIDI_out", "6");
        TabletView surface = TestHost.startSurface();
        assertNull(surface.keyboardSurface);
        TextView assignment = (TextView) surface.findViewById(ViewIds.csf_assign);
        assertEquals("NC", assignment.getText().toString());
        Touches.tap(surface, surface.findViewById(ViewIds.csf_play));
        Touches.tap(surface, assignment);
        Touches.tap(surface, surface.findViewById(ViewIds.channel0).findViewById(ViewIds.ch_mute));
    }
}
