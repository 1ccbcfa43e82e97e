package de.rennotro.cs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;

import de.rennotro.nmj.MidiPortProvider;
import de.rennotro.nmj.StateFlags;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** What the host does for the app under Robolectric: binds MIDIService and starts screens. */
final class TestHost {
    private TestHost() {}

    /**
     * Closes the channels of the MIDI transport and restores its default ports: the provider and
     * the channel table are shared by every test in this JVM.
     */
    static void resetTransport() {
        MidiPortProvider.getInstance(RuntimeEnvironment.getApplication()).close();
        StateFlags.init(RuntimeEnvironment.getApplication(), true);
    }

    /** The service the screens bind, as Android would hand it to them. */
    static MIDIService bindMidiService() {
        MIDIService service = Robolectric.buildService(MIDIService.class).create().get();
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, MIDIService.class), service.onBind(null));
        return service;
    }

    /** The launcher, through create, start and resume. */
    static TabletView startSurface() {
        return surfaceController().get();
    }

    /** The launcher's controller, for tests that leave and resume it. */
    static ActivityController<TabletView> surfaceController() {
        bindMidiService();
        ActivityController<TabletView> surface = Robolectric.buildActivity(TabletView.class).setup();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return surface;
    }

    /** Another screen, opened over the running surface as in the app. */
    static <T extends Activity> T startScreen(Class<T> screen) {
        startSurface();
        T activity = Robolectric.buildActivity(screen).setup().get();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }
}
