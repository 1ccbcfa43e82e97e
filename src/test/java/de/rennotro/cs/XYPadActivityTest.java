/*
 * Touches the launch pad and the XY pad of the XY pad screen and reads, in order, the MIDI that
 * reaches a loopback peer on channel 3. The XY pad test checks which controllers change and in
 * which direction. The launch pad test checks a note-on and a note-off. The editor test changes
 * the first pad through its dialog, then checks the saved default map and the pad's new message.
 * Touches land at fractions of a view's size, with the view drawn first, so positions do not
 * depend on pixel sizes.
 */
package de.rennotro.cs;

import static de.rennotro.cs.LoopbackPeer.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The XY pad screen over the running surface (launch pad left, XY pad right, as on a fresh install),
 * with a peer on the screen's MIDI channel (control channel 3, its UDP ports set to free ones).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class XYPadActivityTest {
    private LoopbackPeer peer;
    /**
     * Set by start(), which each test calls first.
     */
    private XYPadActivity screen;

    @Before
    public void listen() throws Exception {
        TestHost.resetTransport();
        // The peer on the screen's channel 3 is in place before the screen opens.
        peer = new LoopbackPeer(3);
        // the surface's DAW ports, away from the fixed ones
        new LoopbackPeer(2).close();
    }

    @After
    public void close() {
        TestHost.resetTransport();
        peer.close();
    }

    @Test
    public void xyPadSendsItsControllersAsTheFingerMoves() throws Exception {
        start();
        View pad = screen.findViewById(ViewIds.pad_right);
        touchAt(pad, MotionEvent.ACTION_DOWN, 0.125f, 0.125f);
        // x on controller 71, y (bottom up) on 74, the finger's position on 75
        byte[] x = peer.expect(0xB0);
        assertEquals(71, x[1]);
        byte[] y = peer.receive();
        assertEquals(74, y[1]);
        assertEquals(75, peer.receive()[1]);
        touchAt(pad, MotionEvent.ACTION_MOVE, 0.25f, 0.25f);
        byte[] x1 = peer.receive(), y1 = peer.receive();
        assertEquals(71, x1[1]);
        // The finger moved right and down: x grows, and y, counted from the bottom, falls.
        assertTrue(x1[2] > x[2]);
        assertEquals(74, y1[1]);
        assertTrue(y1[2] < y[2]);
        touchAt(pad, MotionEvent.ACTION_UP, 0.25f, 0.25f);
    }

    @Test
    public void launchPadPlaysNotes() throws Exception {
        start();
        View pads = screen.findViewById(ViewIds.launchpad_left);
        touchAt(pads, MotionEvent.ACTION_DOWN, 0.125f, 0.125f);
        // Note-on 0x90 for note 48 at velocity 100.
        assertArrayEquals(bytes(0x90, 48, 100), peer.receive());
        touchAt(pads, MotionEvent.ACTION_UP, 0.125f, 0.125f);
        // Release is note-off 0x80 for the same note, velocity 0.
        assertArrayEquals(bytes(0x80, 48, 0), peer.receive());
    }

    @Test
    public void padEditorChangesAPadWhichThenSendsItsNewMessage() throws Exception {
        start();
        View pads = screen.findViewById(ViewIds.launchpad_left);
        // Pad editing is turned on, so the tap that follows is expected to open the pad editor
        // dialog rather than play.
        screen.onContextItemSelected(new RoboMenuItem(ViewIds.editPadsItem));
        touchAt(pads, MotionEvent.ACTION_DOWN, 0.125f, 0.125f);
        touchAt(pads, MotionEvent.ACTION_UP, 0.125f, 0.125f);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View editor = dialog.findViewById(ViewIds.pad_title);
        assertNotNull("pad editor", editor);
        // Lets the dialog run what it posted before its spinners are set.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Control Change 20, value 99, titled Kick
        select(dialog, ViewIds.pe_sp_type, 3);
        // 20 and 99 appear in hex in the saved map: 0x14 and 0x63.
        select(dialog, ViewIds.pe_sp_done, 20);
        select(dialog, ViewIds.pe_sp_dtwo, 99);
        ((TextView) editor).setText("Kick");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The same item is selected again before the pad is played.
        screen.onContextItemSelected(new RoboMenuItem(ViewIds.editPadsItem));

        String map = new String(Files.readAllBytes(new File(screen.getExternalFilesDir(null), "midi_maps/default.xml").toPath()), "UTF-8");
        assertTrue(map, map.contains("<pad id=\"0\" midi=\"0xB0,0x14,0x63\" title=\"Kick\"/>"));
        touchAt(pads, MotionEvent.ACTION_DOWN, 0.125f, 0.125f);
        assertArrayEquals(bytes(0xB0, 20, 99), peer.receive());
        touchAt(pads, MotionEvent.ACTION_UP, 0.125f, 0.125f);
        // Release keeps the status and controller of the new message and sends value 0.
        assertArrayEquals(bytes(0xB0, 20, 0), peer.receive());
    }

    // --- helpers ---

    private void start() {
        screen = TestHost.startScreen(XYPadActivity.class);
        // Runs what the screen posted while starting.
        ShadowLooper.idleMainLooper();
    }

    /** A touch at the fractions fx, fy of the view; the view is drawn first, which lays out its cells. */
    private void touchAt(View view, int action, float fx, float fy) {
        Touches.draw(view);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen coordinates are the view's origin plus the fractions: fx = 0.125 on a
        // 400-pixel-wide view lands 50 pixels in.
        Touches.touch(screen, action, at[0] + view.getWidth() * fx, at[1] + view.getHeight() * fy);
    }

    private static void select(AlertDialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // A spinner reports its selection through a posted callback, so the looper runs for 100 ms
        // to let the dialog react.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
