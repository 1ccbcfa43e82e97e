/*
 * Edits XML in the editor screen while the surface runs, then checks the outcome in the surface
 * and mapper. A changed channel title in the default MIDI map is written to its file and read
 * again by the surface. An edited DAW profile renames the mapper's control. A malformed profile
 * raises a dialog whose confirmation starts the editor again with an "error" extra. Ports are
 * reset after each test because the transport state is shared in this JVM.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;

/** The XML editor over the running surface: the MIDI map and the DAW profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class XMLEditorTest {

    @After
    public void closePorts() {
        TestHost.resetTransport();
    }

    @Test
    public void anEditInTheMixerSectionIsSavedAndTheSurfaceReadsTheMapAgain() throws Exception {
        TabletView surface = TestHost.startSurface();
        // Before the edit, the first mixer channel of the default map is titled "Ch 1".
        assertEquals("Ch 1", ((Element) surface.queryMidiMap("default.xml", "mixer/channel", false).item(0)).getAttribute("title"));
        XMLEditor editor = Robolectric.buildActivity(XMLEditor.class).setup().get();
        EditText text = (EditText) editor.findViewById(ViewIds.xmledit);

        // The first "Ch 1" in the text; its four characters are replaced with "Vox".
        int at = text.getText().toString().indexOf("Ch 1");
        text.getText().replace(at, at + 4, "Vox");
        Shadows.shadowOf(editor).clickMenuItem(ViewIds.xm_update);

        // The saved map on disk, below the app's external files directory.
        File map = new File(surface.getExternalFilesDir(null), "midi_maps/default.xml");
        assertTrue(new String(Files.readAllBytes(map.toPath()), StandardCharsets.UTF_8).contains("title=\"Vox\""));
        // The surface must see the new title without being restarted.
        assertEquals("Vox", ((Element) surface.queryMidiMap("default.xml", "mixer/channel", false).item(0)).getAttribute("title"));
    }

    @Test
    public void aSavedDawProfileRelabelsTheMapperAndFaultyXmlIsShownInTheEditor() throws Exception {
        TabletView surface = TestHost.startSurface();
        DawMapper daw = ObjectTunnel.currentDaw();
        // The "XML" extra names the file to open: the DAW's label plus ".xml".
        Intent open = new Intent(surface, XMLEditor.class).putExtra("XML", daw.getDawLabel() + ".xml");
        XMLEditor editor = Robolectric.buildActivity(XMLEditor.class, open).setup().get();
        EditText text = (EditText) editor.findViewById(ViewIds.xmledit);

        // the profile did not exist: the editor wrote the mapper's own labels into it
        String profile = text.getText().toString();
        // 7 is the length of title=", so title indexes the first character of the value of the
        // first title after id="0".
        int title = profile.indexOf("title=\"", profile.indexOf("id=\"0\"")) + 7;
        text.getText().replace(title, profile.indexOf('"', title), "Beats");
        Shadows.shadowOf(editor).clickMenuItem(ViewIds.xm_save);
        assertEquals("Beats", daw.getControlName(ViewIds.csf_smpte_beats));

        // Starts from the profile as first read and leaves a control element unclosed before
        // </master_section>, so the XML no longer parses.
        text.setText(profile.replace("</master_section>", "<control id=\"1\"></master_section>"));
        Shadows.shadowOf(editor).clickMenuItem(ViewIds.xm_save);
        // Runs what the save posted, so the error dialog is showing.
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        // Confirming the dialog should start the editor again carrying the error.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent show = Shadows.shadowOf(surface).getNextStartedActivity();
        assertEquals(XMLEditor.class.getName(), show.getComponent().getClassName());
        assertTrue(show.hasExtra("error"));
    }
}
