package de.rennotro.cs;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class XmlUtilsTest {

    @Test
    public void mapDocumentSavedInFilesDirLoadsBack() throws Exception {
        Document doc = XmlUtils.parseDocument("<midimap><controls/></midimap>");
        Element control = XmlUtils.findOrCreateElement(doc.getDocumentElement().getFirstChild(), "control", 7, true);
        control.setAttribute("cc", "0x4A");
        control.setAttribute("bytes", "F0,7E,F7");

        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        XmlUtils.saveDocumentByName(doc, new File(dir, "midi_maps/user").getPath());

        Document loaded = XmlUtils.loadDocumentFromFile(new File(dir, "midi_maps/user.xml"));
        Element back = XmlUtils.findElement(loaded.getDocumentElement().getFirstChild(), "control", 7);
        assertEquals(0x4A, XmlUtils.getIntAttribute(back, "cc"));
        assertEquals(-1, XmlUtils.getIntAttribute(back, "missing"));
    }
}
