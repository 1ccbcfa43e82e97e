package de.rennotro.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import de.rennotro.nmj.MidiPortProvider;
import de.rennotro.nmj.StateFlags;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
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
    private final Context context = RuntimeEnvironment.getApplication();
    private DatagramSocket peer;
    private int appPort;
    private XYPadActivity screen;
    private long downTime;

    @Before
    public void listen() throws Exception {
        MidiPortProvider.getInstance(context).close();
        StateFlags.init(context, true);
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        appPort = freePort();
        StateFlags.setLocalPort(3, appPort);
        StateFlags.setPort(3, peer.getLocalPort());
        // the surface's DAW ports, away from the fixed ones
        StateFlags.setLocalPort(2, freePort());
        StateFlags.setPort(2, freePort());
    }

    private static int freePort() throws Exception {
        DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    @After
    public void close() {
        MidiPortProvider.getInstance(context).close();
        StateFlags.init(context, true);
        peer.close();
    }

    @Test
    public void xyPadSendsItsControllersAsTheFingerMoves() throws Exception {
        start();
        View pad = screen.findViewById(ViewIds.pad_right);
        touchAt(pad, MotionEvent.ACTION_DOWN, 0.125f, 0.125f);
        // x on controller 71, y (bottom up) on 74, the finger's position on 75
        byte[] x = receiveUntilStatus(0xB0);
        assertEquals(71, x[1]);
        byte[] y = receive();
        assertEquals(74, y[1]);
        assertEquals(75, receive()[1]);
        touchAt(pad, MotionEvent.ACTION_MOVE, 0.25f, 0.25f);
        byte[] x1 = receive(), y1 = receive();
        assertEquals(71, x1[1]);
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
        expect(0x90, 48, 100);
        touchAt(pads, MotionEvent.ACTION_UP, 0.125f, 0.125f);
        expect(0x80, 48, 0);
    }

    @Test
    public void padEditorChangesAPadWhichThenSendsItsNewMessage() throws Exception {
        start();
        View pads = screen.findViewById(ViewIds.launchpad_left);
        screen.onContextItemSelected(new RoboMenuItem(ViewIds.editPadsItem));
        touchAt(pads, MotionEvent.ACTION_DOWN, 0.125f, 0.125f);
        touchAt(pads, MotionEvent.ACTION_UP, 0.125f, 0.125f);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        View editor = dialog.findViewById(ViewIds.pad_title);
        assertNotNull("pad editor", editor);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Control Change 20, value 99, titled Kick
        select(dialog, ViewIds.pe_sp_type, 3);
        select(dialog, ViewIds.pe_sp_done, 20);
        select(dialog, ViewIds.pe_sp_dtwo, 99);
        ((TextView) editor).setText("Kick");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screen.onContextItemSelected(new RoboMenuItem(ViewIds.editPadsItem));

        String map = new String(Files.readAllBytes(new File(screen.getExternalFilesDir(null), "midi_maps/default.xml").toPath()), "UTF-8");
        assertTrue(map, map.contains("<pad id=\"0\" midi=\"0xB0,0x14,0x63\" title=\"Kick\"/>"));
        touchAt(pads, MotionEvent.ACTION_DOWN, 0.125f, 0.125f);
        expect(0xB0, 20, 99);
        touchAt(pads, MotionEvent.ACTION_UP, 0.125f, 0.125f);
        expect(0xB0, 20, 0);
    }

    // --- helpers ---

    private void start() {
        screen = TestHost.startScreen(XYPadActivity.class);
        idle();
    }

    /** A touch at the fractions fx, fy of the view; the view is drawn first, which lays out its cells. */
    private void touchAt(View view, int action, float fx, float fy) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        touch(action, at[0] + view.getWidth() * fx, at[1] + view.getHeight() * fy);
    }

    private static void select(AlertDialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    private byte[] receiveUntilStatus(int status) throws Exception {
        byte[] got;
        while ((got = receive()) != null) {
            if ((got[0] & 0xFF) == status) return got;
        }
        throw new AssertionError("no message " + Integer.toHexString(status));
    }

    private void expect(int... message) throws Exception {
        byte[] want = new byte[message.length];
        for (int i = 0; i < message.length; i++) want[i] = (byte) message[i];
        assertArrayEquals(want, receive());
    }

    /** The next message to the peer, or null after two seconds; the screen's looper runs meanwhile. */
    private byte[] receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        peer.setSoTimeout(20);
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
            try {
                peer.receive(p);
                return Arrays.copyOf(p.getData(), p.getLength());
            } catch (SocketTimeoutException e) {
                idle();
            }
        }
        return null;
    }
}
