/*
 * Runs the round trip from the surface to settings and back. The request from openSetupScreen is
 * taken from the surface's shadow, and settings is built from that intent. A header is opened with
 * open, and the sequencer list is set to the Reaper entry. Finishing settings yields a result that
 * is handed back to the surface by hand, after which the current DAW mapper must be a
 * ReaperSurface in mode 7.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Settings opened from the surface for result 1638; the surface applies what comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsActivityTest {

    @After
    public void closePorts() {
        TestHost.resetTransport();
    }

    @Test
    public void aNewSequencerComesBackAndTheSurfaceTakesItsMapper() throws Exception {
        TabletView surface = TestHost.startSurface();
        surface.openSetupScreen();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(surface).getNextStartedActivityForResult();
        assertEquals(1638, request.requestCode);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();

        PreferenceFragmentCompat screen = open(settings, "header_dawcontroller");
        ListPreference sequencer = screen.findPreference("sequencer");
        // what the list dialog does when "Reaper" is picked
        String reaper = sequencer.getEntryValues()[Arrays.asList(sequencer.getEntries()).indexOf("Reaper")].toString();
        // The value is stored only if the change listener accepts it, so whatever the listener
        // does on a change runs as it would from the dialog.
        if (sequencer.callChangeListener(reaper)) sequencer.setValue(reaper);
        settings.finish();

        ShadowActivity result = Shadows.shadowOf(settings);
        assertEquals(16, result.getResultCode());
        // The two activities are built separately, so settings' result is handed to the surface
        // with the original request intent.
        Shadows.shadowOf(surface).receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        assertTrue(ObjectTunnel.currentDaw() instanceof ReaperSurface);
        assertEquals(7, ObjectTunnel.currentDaw().getMode());
    }

    /** A tap on a header of the settings root: its screen comes to the front. */
    static PreferenceFragmentCompat open(SettingsActivity settings, String header) {
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) front(settings);
        root.findPreference(header).performClick();
        // Runs the transaction the click queued, so front sees the new screen.
        settings.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) front(settings);
    }

    private static Fragment front(SettingsActivity settings) {
        java.util.List<Fragment> all = settings.getSupportFragmentManager().getFragments();
        // The newest fragment is taken as the one on show; an empty list would make get(-1) throw.
        return all.get(all.size() - 1);
    }
}
