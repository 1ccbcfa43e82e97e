/*
 * Walks the connection chooser that the settings' MIDI ports screen opens, with a network peer on
 * channel 2 as the DAW and a multicast peer for the new connection. The surface opens the settings
 * for a result. The test then picks the transport and its kind, confirms, and hands the settings'
 * result back to the surface. The test then checks the stored port preferences and that a surface
 * key reaches the multicast peer and not the old DAW. The two dialog helpers find their dialog
 * among all the shown ones by title or button text, because other dialogs may be open too.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;

import de.rennotro.nmj.StateFlags;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The connection chooser, run from the settings' MIDI ports screen: transport, then its kind,
 * then the confirmation; the surface moves its DAW connection to the chosen ports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ConnectionManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackPeer rtpDaw, multicastDaw;

    @Before
    public void connect() throws Exception {
        TestHost.resetTransport();
        // The peer on channel 2 is the DAW the surface connects to first; the test later expects
        // it to stay silent.
        rtpDaw = new LoopbackPeer(2);
        new LoopbackPeer(3).close();
        // multicast: the app sends on channel 0 and listens on channel 1
        multicastDaw = new LoopbackPeer(1);
        // Following the comment above, channel 0 takes channel 1's port and channel 1 its local
        // port, so the app's sends on 0 reach the multicast peer and the peer's sends arrive on 1.
        StateFlags.setPort(0, StateFlags.getPort(1));
        StateFlags.setPort(1, StateFlags.getLocalPort(1));
    }

    @After
    public void disconnect() {
        TestHost.resetTransport();
        rtpDaw.close();
        multicastDaw.close();
    }

    @Test
    public void multicastChosenForTheDawMovesTheSurfacesDawConnection() throws Exception {
        TabletView surface = TestHost.startSurface();
        surface.openSetupScreen();
        // The setup screen is started for a result; that request's intent is used both to build
        // the settings activity and to return its result.
        ShadowActivity.IntentForResult request = Shadows.shadowOf(surface).getNextStartedActivityForResult();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        PreferenceFragmentCompat ports = SettingsActivityTest.open(settings, "header_midiports");

        // The chooser runs as three dialogs in a row: the connection's transport, then the kind of
        // WiFi transport, then a confirmation.
        ports.findPreference("midi_ports_0").performClick();
        choose("DAW Controller Connection:", "WiFi");
        choose("Select WiFi transport", "Multicast");
        confirm();
        settings.finish();

        ShadowActivity result = Shadows.shadowOf(settings);
        // Only the low two bits of the result code are checked; the test expects them to be 1.
        assertEquals(1, result.getResultCode() & 3);
        // Delivering the result by hand lets the surface apply the new ports, which are then read
        // from the preferences.
        Shadows.shadowOf(surface).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(context).getString("MIDI_in", null));
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(context).getString("MIDI_out", null));

        // Earlier traffic to the old DAW is discarded first, so the silence check below sees only
        // what the play tap sends.
        rtpDaw.drain();
        Touches.tap(surface, surface.findViewById(ViewIds.csf_play));
        multicastDaw.expect(0x90, 0x5E, 0x7F);
        assertEquals(true, rtpDaw.silent(0x90, 0x5E));
    }

    /** In the chooser dialog with this title, checks the entry with this text and presses OK. */
    private static void choose(String title, String entry) {
        // Idling first lets a dialog opened by the previous click be shown before the search.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = null;
        // the demo nag may be open too
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()).startsWith(title)) dialog = (AlertDialog) d;
        ShadowAlertDialog shadow = Shadows.shadowOf(dialog);
        CharSequence[] items = shadow.getItems();
        // Every item whose text equals the entry is clicked, not just the first.
        for (int i = 0; i < items.length; i++) if (items[i].toString().equals(entry)) shadow.clickOnItem(i);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Presses Ok in the confirmation that the chooser opened last. */
    private static void confirm() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = null;
        // The confirmation is told apart from the choosers by its positive button's text, "Ok";
        // the last such dialog shown is taken.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("Ok")) dialog = (AlertDialog) d;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the chosen connection be applied before the test goes on.
        ShadowLooper.idleMainLooper();
    }
}
