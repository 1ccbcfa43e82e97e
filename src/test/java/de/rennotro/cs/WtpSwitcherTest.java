/*
 * Turns on the transport notification through the "daw_wtp" preference and starts the surface. It
 * then fires the notification's action intents directly, checking that the Play action sends the
 * DAW a note-on and that the action at index 5 removes the notification.
 */
package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The transport notification ("daw_wtp"), with the DAW on channel 2. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WtpSwitcherTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LoopbackPeer daw;

    @Before
    public void connect() throws Exception {
        // The shared provider and channel table are reset before and after, as other tests in this
        // JVM use them.
        TestHost.resetTransport();
        daw = new LoopbackPeer(2);
        // Channel 3 gets a peer only long enough to set its ports, as XYPadActivityTest does for
        // channel 2; nothing listens there afterwards.
        new LoopbackPeer(3).close();
    }

    @After
    public void disconnect() {
        TestHost.resetTransport();
        daw.close();
    }

    @Test
    public void itsPlayButtonPlaysTheDawAndItsCloseButtonRemovesIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("daw_wtp", "1").commit();
        TestHost.startSurface();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification wtp = Shadows.shadowOf(nm).getNotification(666);
        assertNotNull(wtp);
        assertEquals("Play", wtp.actions[2].title.toString());

        // Drops what reached the DAW while the surface started, so the expectation below sees only
        // the Play action's message.
        daw.drain();
        wtp.actions[2].actionIntent.send();
        daw.expect(0x90, 0x5E, 0x7F);

        wtp.actions[5].actionIntent.send();
        // Runs what the close action posted before the notification is looked up again.
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(nm).getNotification(666));
    }
}
