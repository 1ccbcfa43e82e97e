package de.rennotro.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.sysex.SysexDatabase;
import de.rennotro.nmj.MidiPortProvider;
import de.rennotro.nmj.StateFlags;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The keyboard screen over the running surface, with a peer on the screen's MIDI channel (control
 * channel 3 of the transport replacement, its UDP ports set to free ones on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class KeyboardActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private DatagramSocket peer;
    private int appPort;
    private KeyboardActivity screen;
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
    public void keysPlayNotesOnTheChannelChosenInTheDialog() throws Exception {
        start();
        tap(screen.findViewById(R.id.kb_sr_settings));
        tap(screen.findViewById(R.id.kb_parameter_display));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().setItemChecked(2, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Rect key = keyBounds(screen.findViewById(R.id.keyboard), 60);
        touch(MotionEvent.ACTION_DOWN, key.centerX(), key.bottom - 5);
        expect(0x92, 60, 100);
        touch(MotionEvent.ACTION_UP, key.centerX(), key.bottom - 5);
        expect(0x82, 60, 0);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("kb_midi_channel_0", 0));
    }

    @Test
    public void wheelsAndFadersSendPitchBendModulationAndTheirController() throws Exception {
        start();
        // The pitch wheel's thumb rests in the middle: drag it up, let go, it springs back.
        View pitch = screen.findViewById(R.id.kb_ctrl1);
        drag(pitch, pitch.getHeight() / 2f, 5);
        byte[] bend = receive();
        assertEquals(0xE0, bend[0] & 0xFF);
        assertTrue(bend[2] > 0x40);
        touch(MotionEvent.ACTION_UP, center(pitch)[0], center(pitch)[1]);
        receiveUntil(0xE0, 0x00, 0x40);

        View modulation = screen.findViewById(R.id.kb_ctrl2);
        drag(modulation, modulation.getHeight() / 2f, -20);
        touch(MotionEvent.ACTION_UP, center(modulation)[0], center(modulation)[1]);
        receiveUntil(0xB0, 1, 127);

        // The fader's knob starts at the bottom; controller 7 unless another is chosen.
        View fader = screen.findViewById(R.id.kb_ctrl3);
        drag(fader, fader.getHeight() - 5, -20);
        touch(MotionEvent.ACTION_UP, center(fader)[0], center(fader)[1]);
        receiveUntil(0xB0, 7, 127);
    }

    @Test
    public void mpeGivesEachHeldNoteAChannelOfItsOwnWithBendSlideAndPressure() throws Exception {
        // MIDI channel 16 in the channel list is MPE.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("kb_midi_channel_0", 16).commit();
        start();
        Keyboard keyboard = screen.findViewById(R.id.keyboard);
        Rect c = keyBounds(keyboard, 48), e = keyBounds(keyboard, 52);
        float y = c.bottom - 5;

        touch(MotionEvent.ACTION_DOWN, c.centerX(), y);
        byte[] bend = receiveUntilStatus(0xE1);
        assertArrayEquals(new byte[] {(byte) 0xE1, 0, 0x40}, bend);
        assertEquals(74, receiveUntilStatus(0xB1)[1]);
        assertEquals(2, receiveUntilStatus(0xD1).length);
        assertEquals(48, receiveUntilStatus(0x91)[1]);

        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c.centerX(), y, e.centerX(), y);
        assertArrayEquals(new byte[] {(byte) 0xE2, 0, 0x40}, receiveUntilStatus(0xE2));
        assertEquals(52, receiveUntilStatus(0x92)[1]);

        // Sliding the first finger sideways bends its note only.
        touch(MotionEvent.ACTION_MOVE, c.centerX() + c.width() / 4f, y, e.centerX(), y);
        bend = receive();
        assertEquals(0xE1, bend[0] & 0xFF);
        assertTrue((bend[2] << 7 | bend[1]) > 8192);

        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c.centerX(), y, e.centerX(), y);
        expect(0x82, 52, 0);
        touch(MotionEvent.ACTION_UP, c.centerX(), y);
        expect(0x81, 48, 0);
    }

    @Test
    public void programChangePanelSendsBankSelectAndProgram() throws Exception {
        start();
        openPanel();
        View entry = screen.findViewById(R.id.kb_prgchanger);
        View programUp = withText(entry, "   \uf0d8   ");
        tap(programUp);
        tap(programUp);
        tap(withText(entry, " \uf0d8 "));
        tap(withText(entry, " Send "));
        // the unset LSB ("---") is left out
        expect(0xB0, 0, 0);
        expect(0xC0, 1);
    }

    @Test
    public void sysexLibraryRecordsIncomingDumpsStoresThemAndPlaysThemBack() throws Exception {
        start();
        openPanel();
        View page = screen.findViewById(ViewIds.pc_page);
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        touch(MotionEvent.ACTION_DOWN, at[0] + page.getWidth() * 0.9f, at[1] + page.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, at[0] + page.getWidth() * 0.9f, at[1] + page.getHeight() / 2f);
        int stored = count();

        tap(screen.findViewById(ViewIds.syx_record));
        byte[] first = bytes(0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7E, 0x00, 0xF7);
        byte[] second = bytes(0xF0, 0x41, 0x10, 0x42, 0x12, 0x40, 0x00, 0x7F, 0x00, 0x41, 0xF7);
        peerSends(first);
        peerSends(bytes(0x90, 0x3C, 0x40));
        peerSends(second);
        TextView status = screen.findViewById(ViewIds.syx_entry);
        for (long end = System.currentTimeMillis() + 2000; !status.getText().toString().startsWith("Recording: 2") && System.currentTimeMillis() < end; ) idle();
        tap(screen.findViewById(ViewIds.syx_record));

        assertEquals(stored + 1, count());
        Cursor c = SysexDatabase.getInstance(context).getEntries();
        c.moveToLast();
        byte[] dump = c.getBlob(c.getColumnIndexOrThrow("data"));
        c.close();
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        assertArrayEquals(both, dump);

        tap(screen.findViewById(ViewIds.syx_play));
        assertArrayEquals(first, receive());
        assertArrayEquals(second, receive());
    }

    // --- helpers ---

    private void start() {
        screen = TestHost.startScreen(KeyboardActivity.class);
        // The keys are laid out on the first draw.
        View root = screen.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    /** The landscape panel with the program change entry, pads and sliders. */
    private void openPanel() {
        tap(screen.findViewById(R.id.kb_openclose));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(screen.findViewById(R.id.kb_prgchanger).isShown());
    }

    private static View withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private int count() {
        Cursor c = SysexDatabase.getInstance(context).getEntries();
        int n = c.getCount();
        c.close();
        return n;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private void peerSends(byte[] message) throws Exception {
        peer.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), appPort));
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screen bounds of the key of this note. */
    private static Rect keyBounds(Keyboard keyboard, int note) {
        keyboard.draw(new Canvas(Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        keyboard.getLocationOnScreen(at);
        for (Keyboard.Key k : keyboard.getKeys()) {
            if (k.getInt(117) == note) {
                Rect r = new Rect(k.getBounds());
                r.offset(at[0], at[1]);
                return r;
            }
        }
        throw new AssertionError("no key " + note);
    }

    /** Touches the view at y (from its top), then moves to y1, still down. */
    private void drag(View view, float y, float y1) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, at[1] + y);
        touch(MotionEvent.ACTION_MOVE, x, at[1] + (y + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x, at[1] + y1);
    }

    private static float[] center(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private void tap(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        idle();
    }

    /** Two fingers, ids 0 and 1. */
    private void touch(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 0;
        ids[1].id = 1;
        at[0].x = x0;
        at[0].y = y0;
        at[1].x = x1;
        at[1].y = y1;
        at[0].pressure = at[1].pressure = 1;
        screen.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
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

    /** Skips messages until this one, which must come within the peer's time-out. */
    private void receiveUntil(int... message) throws Exception {
        byte[] want = new byte[message.length];
        for (int i = 0; i < message.length; i++) want[i] = (byte) message[i];
        byte[] got;
        while ((got = receive()) != null) {
            if (Arrays.equals(want, got)) return;
        }
        fail("no " + Arrays.toString(want));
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
