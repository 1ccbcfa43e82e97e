/*
 * Runs the keyboard screen over the running surface and checks the bytes it sends to a peer on
 * control channel 3, with a second peer standing for the surface's DAW on channel 2. start() opens
 * the screen and draws it once so the keys have bounds. keyBounds turns a note into screen
 * coordinates that Touches can hit. The tests send or receive through the peer in the order the
 * screen produces the messages, so each receive or expect takes the next message. openPanel is
 * needed before the program change and sysex tests, whose views live in the side panel. The
 * transport is reset before and after each test.
 */
package de.rennotro.cs;

import static de.rennotro.cs.LoopbackPeer.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.sysex.SysexDatabase;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    private LoopbackPeer peer, daw;
    private KeyboardActivity screen;

    @Before
    public void listen() throws Exception {
        TestHost.resetTransport();
        // Created before any screen starts, so the keyboard's channel 3 output already has a
        // listener.
        peer = new LoopbackPeer(3);
        // the surface's DAW, away from the fixed ports
        daw = new LoopbackPeer(2);
    }

    @After
    public void close() {
        TestHost.resetTransport();
        peer.close();
        daw.close();
    }

    @Test
    public void keysPlayNotesOnTheChannelChosenInTheDialog() throws Exception {
        start();
        // The settings key and then the parameter display open the channel dialog.
        Touches.tap(screen, screen.findViewById(R.id.kb_sr_settings));
        Touches.tap(screen, screen.findViewById(R.id.kb_parameter_display));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 in the list is the third channel, so notes go out with status 0x92 and release
        // with 0x82.
        dialog.getListView().setItemChecked(2, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Rect key = keyBounds(screen.findViewById(R.id.keyboard), 60);
        // Touching 5 pixels above the key's bottom edge hits the key itself, also for white keys
        // that lie under black ones higher up.
        Touches.touch(screen, MotionEvent.ACTION_DOWN, key.centerX(), key.bottom - 5);
        assertArrayEquals(bytes(0x92, 60, 100), peer.receive());
        Touches.touch(screen, MotionEvent.ACTION_UP, key.centerX(), key.bottom - 5);
        assertArrayEquals(bytes(0x82, 60, 0), peer.receive());
        // The choice is kept in the preferences as the list index, 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("kb_midi_channel_0", 0));
    }

    @Test
    public void wheelsAndFadersSendPitchBendModulationAndTheirController() throws Exception {
        start();
        // The pitch wheel's thumb rests in the middle: drag it up, let go, it springs back.
        View pitch = screen.findViewById(R.id.kb_ctrl1);
        Touches.draw(pitch);
        // The drag goes from the middle to 5 pixels below the top, so the bend must be above the
        // center, 0x40 in the high byte.
        Touches.drag(screen, pitch, pitch.getWidth() / 2f, pitch.getHeight() / 2f, 0, 5 - pitch.getHeight() / 2f, 2);
        byte[] bend = peer.receive();
        assertEquals(0xE0, bend[0] & 0xFF);
        assertTrue(bend[2] > 0x40);
        // After release the wheel returns to the center, sent as 0x00 0x40, which is 8192.
        peer.expect(0xE0, 0x00, 0x40);

        View modulation = screen.findViewById(R.id.kb_ctrl2);
        Touches.draw(modulation);
        // Dragged 20 pixels past the top, so the modulation wheel reaches full value, controller 1
        // at 127.
        Touches.drag(screen, modulation, modulation.getWidth() / 2f, modulation.getHeight() / 2f, 0, -20 - modulation.getHeight() / 2f, 2);
        peer.expect(0xB0, 1, 127);

        // The fader's knob starts at the bottom; controller 7 unless another is chosen, also
        // after its controller dialog is left with OK and no choice.
        Touches.tap(screen, screen.findViewById(R.id.cname3));
        // OK with nothing chosen keeps controller 7 on the fader.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        View fader = screen.findViewById(R.id.kb_ctrl3);
        Touches.draw(fader);
        // From 5 pixels above the bottom to 15 pixels past the top, so the value tops out at 127.
        Touches.drag(screen, fader, fader.getWidth() / 2f, fader.getHeight() - 5, 0, -15 - fader.getHeight(), 2);
        peer.expect(0xB0, 7, 127);
    }

    @Test
    public void mpeGivesEachHeldNoteAChannelOfItsOwnWithBendSlideAndPressure() throws Exception {
        // MIDI channel 16 in the channel list is MPE.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("kb_midi_channel_0", 16).commit();
        start();
        Keyboard keyboard = screen.findViewById(R.id.keyboard);
        Rect c = keyBounds(keyboard, 48), e = keyBounds(keyboard, 52);
        float y = c.bottom - 5;

        Touches.touch(screen, MotionEvent.ACTION_DOWN, c.centerX(), y);
        // Before its note-on, each MPE voice gets a centered bend, controller 74 and channel
        // pressure on its own channel, here channel index 1.
        byte[] bend = peer.expect(0xE1);
        assertArrayEquals(new byte[] {(byte) 0xE1, 0, 0x40}, bend);
        assertEquals(74, peer.expect(0xB1)[1]);
        // Channel pressure has one data byte, so the message is two bytes long.
        assertEquals(2, peer.expect(0xD1).length);
        assertEquals(48, peer.expect(0x91)[1]);

        // A second pointer with index 1 goes down on the E key while the first stays on C; it gets
        // channel index 2.
        Touches.touch(screen, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c.centerX(), y, e.centerX(), y);
        assertArrayEquals(new byte[] {(byte) 0xE2, 0, 0x40}, peer.expect(0xE2));
        assertEquals(52, peer.expect(0x92)[1]);

        // Sliding the first finger sideways bends its note only.
        Touches.touch(screen, MotionEvent.ACTION_MOVE, c.centerX() + c.width() / 4f, y, e.centerX(), y);
        bend = peer.receive();
        assertEquals(0xE1, bend[0] & 0xFF);
        // The 14-bit value is compared with 8192, the center.
        assertTrue((bend[2] << 7 | bend[1]) > 8192);

        Touches.touch(screen, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c.centerX(), y, e.centerX(), y);
        // Each finger's note-off goes out on its own channel: 0x82 for the second note, 0x81 for
        // the first.
        assertArrayEquals(bytes(0x82, 52, 0), peer.receive());
        Touches.touch(screen, MotionEvent.ACTION_UP, c.centerX(), y);
        assertArrayEquals(bytes(0x81, 48, 0), peer.receive());
    }

    @Test
    public void programChangePanelSendsBankSelectAndProgram() throws Exception {
        start();
        openPanel();
        View entry = screen.findViewById(R.id.kb_prgchanger);
        // The step buttons are found by their exact label strings; the program and bank buttons
        // differ only in their padding.
        View programUp = withText(entry, "   \uf0d8   ");
        Touches.tap(screen, programUp);
        Touches.tap(screen, programUp);
        Touches.tap(screen, withText(entry, " \uf0d8 "));
        // After two program steps and one bank step, Send is expected to give bank select MSB 0
        // and program 1.
        Touches.tap(screen, withText(entry, " Send "));
        // the unset LSB ("---") is left out
        assertArrayEquals(bytes(0xB0, 0, 0), peer.receive());
        assertArrayEquals(bytes(0xC0, 1), peer.receive());
    }

    /** In program change mode the keyboard's lowest octave is a keypad and the keys above it still play. */
    @Test
    public void programChangeModeKeypadAndTheKeysAboveIt() throws Exception {
        start();
        // Program change mode is switched on directly, not through the panel.
        screen.setPrgChangeMode2(true);
        Keyboard keyboard = screen.findViewById(R.id.keyboard);
        // One octave above the base note is the first key that still plays; the one below it is
        // the keypad's top key.
        int note = keyboard.getBaseNote() + 12;
        Rect send = keyBounds(keyboard, note - 1), key = keyBounds(keyboard, note);
        Touches.touch(screen, MotionEvent.ACTION_DOWN, send.centerX(), send.bottom - 5);
        // The keypad key sends a program change at once, on channel index 0.
        assertEquals(0xC0, peer.receive()[0] & 0xFF);
        Touches.touch(screen, MotionEvent.ACTION_UP, send.centerX(), send.bottom - 5);
        Touches.touch(screen, MotionEvent.ACTION_DOWN, key.centerX(), key.bottom - 5);
        // Only status and note are compared; the velocity depends on where the key is touched.
        assertArrayEquals(bytes(0x90, note), Arrays.copyOf(peer.receive(), 2));
        Touches.touch(screen, MotionEvent.ACTION_UP, key.centerX(), key.bottom - 5);
        assertArrayEquals(bytes(0x80, note, 0), peer.receive());
    }

    @Test
    public void sysexLibraryRecordsIncomingDumpsStoresThemAndPlaysThemBack() throws Exception {
        start();
        openPanel();
        View page = screen.findViewById(ViewIds.pc_page);
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        // A tap at 90% of the page's width, in screen coordinates, moves the panel on to the sysex
        // library.
        Touches.touch(screen, MotionEvent.ACTION_DOWN, at[0] + page.getWidth() * 0.9f, at[1] + page.getHeight() / 2f);
        Touches.touch(screen, MotionEvent.ACTION_UP, at[0] + page.getWidth() * 0.9f, at[1] + page.getHeight() / 2f);
        // The entry count before recording, so the test does not depend on entries from earlier
        // runs.
        int stored = count();

        Touches.tap(screen, screen.findViewById(ViewIds.syx_record));
        byte[] first = bytes(0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7E, 0x00, 0xF7);
        byte[] second = bytes(0xF0, 0x41, 0x10, 0x42, 0x12, 0x40, 0x00, 0x7F, 0x00, 0x41, 0xF7);
        peer.send(first);
        // A note between the two dumps, to check that recording keeps only sysex.
        peer.send(0x90, 0x3C, 0x40);
        peer.send(second);
        TextView status = screen.findViewById(ViewIds.syx_entry);
        // Polls for up to two seconds until the status shows two recorded dumps.
        for (long end = System.currentTimeMillis() + 2000; !status.getText().toString().startsWith("Recording: 2") && System.currentTimeMillis() < end; ) ShadowLooper.idleMainLooper();
        Touches.tap(screen, screen.findViewById(ViewIds.syx_record));

        assertEquals(stored + 1, count());
        Cursor c = SysexDatabase.getInstance(context).getEntries();
        c.moveToLast();
        byte[] dump = c.getBlob(c.getColumnIndexOrThrow("data"));
        c.close();
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        // One stored entry holds both dumps back to back, without the note.
        assertArrayEquals(both, dump);

        Touches.tap(screen, screen.findViewById(ViewIds.syx_play));
        // Playback sends the dumps one at a time, in recorded order.
        assertArrayEquals(first, peer.receive());
        assertArrayEquals(second, peer.receive());
    }

    /** The relay switched on in the settings links both connections once the keyboard opens its input. */
    @Test
    public void relayForwardsOnceTheControlInputOpens() throws Exception {
        // The surface is started through its controller so it can be paused and resumed after the
        // preference changes.
        ActivityController<TabletView> surface = TestHost.surfaceController();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("midi_relay", true).commit();
        // back from the settings screen, where the relay was switched on
        surface.pause().resume();
        // The keyboard is built directly, not through startScreen; opening its input starts the
        // relay.
        screen = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        peer.send(0x92, 0x40, 0x63);
        // The message goes from the keyboard's peer to the DAW unchanged, and the reply below goes
        // the other way.
        daw.expect(0x92, 0x40, 0x63);
        daw.send(0xB3, 0x07, 0x37);
        peer.expect(0xB3, 0x07, 0x37);
    }

    // --- helpers ---

    private void start() {
        // The screen is opened over the running surface.
        screen = TestHost.startScreen(KeyboardActivity.class);
        // The keys are laid out on the first draw.
        Touches.draw(screen);
        ShadowLooper.idleMainLooper();
    }

    /** The landscape panel with the program change entry, pads and sliders. */
    private void openPanel() {
        Touches.tap(screen, screen.findViewById(R.id.kb_openclose));
        // 100 ms of looper time lets the panel open before its entry is checked for visibility.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(screen.findViewById(R.id.kb_prgchanger).isShown());
    }

    private static View withText(View root, String text) {
        // Depth first, returning the first view whose text matches exactly; null if none does.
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
        // The cursor is closed after counting so no database cursor stays open between calls.
        Cursor c = SysexDatabase.getInstance(context).getEntries();
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Screen bounds of the key of this note. */
    private static Rect keyBounds(Keyboard keyboard, int note) {
        // Drawing first gives the keys their bounds.
        Touches.draw(keyboard);
        int[] at = new int[2];
        keyboard.getLocationOnScreen(at);
        for (Keyboard.Key k : keyboard.getKeys()) {
            if (k.getInt(117) == note) {
                Rect r = new Rect(k.getBounds());
                // Key bounds are relative to the keyboard, so they are shifted by its screen
                // position for Touches.
                r.offset(at[0], at[1]);
                return r;
            }
        }
        // No key for the note means it lies outside the shown range.
        throw new AssertionError("no key " + note);
    }
}
