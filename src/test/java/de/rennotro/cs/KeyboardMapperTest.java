/*
 * Checks that a key learned in the keyboard or gamepad mapper activity is acted on later by the
 * surface. Each test starts the surface and builds a mapper activity. It presses a key there so
 * the mapper opens its function list, and picks an entry with pick. It then presses the same key
 * on the surface and checks the effect: a note-on at the DAW peer, or the next started activity.
 * press and pick both idle the main looper, so dialogs and sends have run before the next step.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A key assigned in the key or gamepad mapper runs its function when it is pressed on the
 * surface, with the DAW on channel 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class KeyboardMapperTest {
    private LoopbackPeer daw;

    @Before
    public void connect() throws Exception {
        TestHost.resetTransport();
        daw = new LoopbackPeer(2);
        // Channel 3 gets ports too, but its peer is closed at once because only channel 2 is
        // listened to.
        new LoopbackPeer(3).close();
    }

    @After
    public void disconnect() {
        TestHost.resetTransport();
        daw.close();
    }

    @Test
    public void aComputerKeyAssignedToPlayStartsTheDaw() throws Exception {
        TabletView surface = TestHost.startSurface();
        KeyboardMapper mapper = Robolectric.buildActivity(KeyboardMapper.class).setup().get();
        press(mapper, KeyEvent.KEYCODE_P, 0);
        int play = 0;
        // Finds the play entry: scans DawMapper.CONTROL_CODES for the code the current DAW maps to
        // csf_play and offsets that index by 8, so play at index 2 picks list item 10; if nothing
        // matches, play stays 0.
        for (int i = 0; i < DawMapper.CONTROL_CODES.length; i++) if (ObjectTunnel.currentDaw().getViewIdFor(DawMapper.CONTROL_CODES[i]) == ViewIds.csf_play) play = 8 + i;
        pick(play);

        // Drops what the DAW got while the surface and mapper started, so an earlier play message
        // cannot satisfy the expect below.
        daw.drain();
        press(surface, KeyEvent.KEYCODE_P, 0);
        // Note-on on MIDI channel 1, note 0x5E, velocity 127.
        daw.expect(0x90, 0x5E, 0x7F);
    }

    @Test
    public void aGamepadButtonAssignedToTheTransportOpensIt() throws Exception {
        TabletView surface = TestHost.startSurface();
        GamepadMapper mapper = Robolectric.buildActivity(GamepadMapper.class).setup().get();
        press(mapper, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        pick(3); // (none), TouchDAW, Mixer, Transport

        press(surface, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD);
        assertEquals(TransportActivity.class.getName(), Shadows.shadowOf(surface).getNextStartedActivity().getComponent().getClassName());
    }

    private static void press(Activity activity, int code, int source) {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            // Repeat count 0, no meta state, device id -1; a source of 0 becomes SOURCE_KEYBOARD,
            // so callers pass 0 for computer keys and SOURCE_GAMEPAD for buttons.
            activity.dispatchKeyEvent(new KeyEvent(now, now, action, code, 0, 0, -1, 0, 0, source == 0 ? InputDevice.SOURCE_KEYBOARD : source));
            // Idles after both the down and the up event, so each is handled before the next is
            // dispatched.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Picks the function at this index in the mapper's list. */
    private static void pick(int index) {
        // Uses the latest alert dialog, so it must follow the press that opened the function list.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(dialog).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }
}
