package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Checks the surface activity on a fresh start and across a trip to the transport screen. At
 * start, the bundled MIDI map and DAW profile files must exist under the external files directory.
 * The eight strips, time code, assign display and play key must be shown, the current mapper must
 * be a CubaseMapper, and ObjectTunnel must point at the surface. The second test keeps the
 * surface's controller so it can stop and restart the surface around a TransportActivity built
 * from the started intent. It then requires the very same mapper object.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TabletViewTest {

    @Test
    public void freshInstallCopiesItsMapsAndShowsTheSurfaceWithTheDefaultMapper() {
        TabletView surface = TestHost.startSurface();

        assertTrue(new File(surface.getExternalFilesDir(null), "midi_maps/default.xml").isFile());
        assertTrue(new File(surface.getExternalFilesDir(null), "daw_profiles/Generic.xml").isFile());

        int[] strips = {ViewIds.channel0, ViewIds.channel1, ViewIds.channel2, ViewIds.channel3,
                ViewIds.channel4, ViewIds.channel5, ViewIds.channel6, ViewIds.channel7};
        for (int id : strips) assertShown(surface.findViewById(id), ControlSurfaceChannel.class);
        assertShown(surface.findViewById(ViewIds.csf_tc), TextView.class);
        assertShown(surface.findViewById(ViewIds.csf_assign), TextView.class);
        assertShown(surface.findViewById(ViewIds.csf_play), View.class);

        // The "sequencer" preference defaults to 0, the plain Mackie Control mapping.
        assertEquals(CubaseMapper.class, ObjectTunnel.currentDaw().getClass());
        assertEquals(surface, ObjectTunnel.getInstance());
    }

    /** The menu key opens the transport screen; back on the surface, its mapper is the same. */
    @Test
    public void menuKeyOpensTheTransportScreenAndTheSurfaceKeepsItsMapper() {
        // The controller, not just the activity, is needed to drive the surface's lifecycle by
        // hand below.
        ActivityController<TabletView> controller = TestHost.surfaceController();
        TabletView surface = controller.get();
        DawMapper mapper = ObjectTunnel.currentDaw();

        Touches.tap(surface, surface.findViewById(ViewIds.csf_context));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the item whose text is "Transport"; if none matches, no activity is started and
        // the check below fails.
        for (int i = 0; i < menu.getCount(); i++)
            if ("Transport".equals(menu.getItemAtPosition(i).toString())) menu.performItemClick(null, i, i);
        Intent next = Shadows.shadowOf(surface).getNextStartedActivity();
        assertEquals(TransportActivity.class.getName(), next.getComponent().getClassName());

        // The surface is stopped and restarted rather than recreated, while the transport screen
        // runs from create to stop, so the mapper must survive that.
        controller.pause().stop();
        Robolectric.buildActivity(TransportActivity.class, next).setup().pause().stop();
        controller.restart().resume();
        assertSame(mapper, ObjectTunnel.currentDaw());
    }

    private static void assertShown(View view, Class<?> type) {
        // isInstance is false for null, so a missing view id is reported with the type's name.
        assertTrue(type.getSimpleName() + " missing", type.isInstance(view));
        assertTrue(view.isShown());
    }
}
