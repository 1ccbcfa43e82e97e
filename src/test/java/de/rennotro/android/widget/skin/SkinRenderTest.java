/*
 * Makes each skin the current one through ObjectTunnel and builds every listed control type by
 * reflection. It checks the simple name of the renderer the skin creates and that a draw at the
 * given size paints at least one shape, text or bitmap. WidgetHost.draw also fails when the
 * control prints a trace from the widget package. The skin is a shared static setting, so the
 * classic skin is restored after each test.
 */
package de.rennotro.android.widget.skin;

import static de.rennotro.android.widget.WidgetHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.rennotro.android.widget.ImageButton;
import de.rennotro.android.widget.TextDisplay;
import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.music.Drawbar;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.JogShuttle;
import de.rennotro.android.widget.music.KaossControls;
import de.rennotro.android.widget.music.KaossPad;
import de.rennotro.android.widget.music.Keyboard;
import de.rennotro.android.widget.music.LaunchPad;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.music.NavCross;
import de.rennotro.android.widget.music.PitchWheel;
import de.rennotro.android.widget.music.SmallFader;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.android.widget.music.XYPad;
import de.rennotro.android.widget.skin.cs.ClassicSkin;
import de.rennotro.android.widget.skin.slider.PseudoHardwareSkin;
import de.rennotro.cs.FaderView;
import de.rennotro.cs.ObjectTunnel;
import de.rennotro.cs.StateIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each skin hands every control type its renderer, and the control, drawn at its size, paints
 * through it without an exception.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinRenderTest {

    /**
     * Runs even when an assertion fails, so a test's skin never carries over into the next test.
     */
    @After
    public void classicSkinAgain() {
        ObjectTunnel.setSkin(ClassicSkin.class.getName());
    }

    private static SkinTheme skin(Class<? extends SkinTheme> type) {
        ObjectTunnel.setSkin(type.getName());
        return ObjectTunnel.getSkin();
    }

    private static void drawsWith(SkinTheme skin, Class<? extends View> type, String renderer, int w, int h) throws Exception {
        Activity a = activity();
        // Every type needs a public (Context, AttributeSet) constructor, as layout inflation uses.
        // An empty attrs() leaves each control on its defaults.
        View v = type.getConstructor(Context.class, AttributeSet.class).newInstance(a, attrs());
        // A type that is not a SkinHost fails here with a ClassCastException.
        ComponentRenderer r = skin.createRenderer((SkinHost) v);
        // Comparing simple names pins the renderer choice; the control type's name is the failure
        // message.
        assertEquals(type.getSimpleName(), renderer, r.getClass().getSimpleName());
        ((SkinHost) v).setRenderer(r);
        place(a, v, w, h);
        // place has already drawn once; this second draw is the one whose painting is counted.
        assertTrue(type.getSimpleName() + " not drawn", painted(draw(v)) > 0);
    }

    @Test
    public void classicSkinDrawsFadersButtonsMetersAndEncoders() throws Exception {
        SkinTheme s = skin(ClassicSkin.class);
        drawsWith(s, Fader.class, "FaderRenderer", 80, 300);
        drawsWith(s, Drawbar.class, "FaderRenderer", 80, 300);
        drawsWith(s, TitledButton.class, "CsSkinRenderer", 80, 60);
        drawsWith(s, ImageButton.class, "CsSkinRenderer", 80, 60);
        drawsWith(s, LevelMeter.class, "CsSkinRenderer", 10, 240);
        drawsWith(s, Encoder.class, "CsSkinRenderer", 100, 100);
    }

    @Test
    public void pseudoHardwareSkinDrawsEveryControl() throws Exception {
        SkinTheme s = skin(PseudoHardwareSkin.class);
        // In this skin, Fader and SmallFader, and Drawbar and FaderView, each get a different
        // renderer, so each pair is checked apart.
        drawsWith(s, SmallFader.class, "SliderSkin", 80, 300);
        drawsWith(s, Fader.class, "SliderDrawable", 80, 300);
        drawsWith(s, Drawbar.class, "ValueScaleSkin", 80, 300);
        drawsWith(s, PitchWheel.class, "PitchWheelRenderer", 80, 300);
        drawsWith(s, FaderView.class, "SegmentBarSkin", 80, 300);
        drawsWith(s, LevelMeter.class, "BarMeterSkin", 10, 240);
        drawsWith(s, Encoder.class, "DialSkin", 100, 100);
        drawsWith(s, NavCross.class, "NavCrossRenderer", 200, 200);
        drawsWith(s, JogShuttle.class, "KnobSkin", 200, 200);
        drawsWith(s, ImageButton.class, "ButtonSkin", 80, 60);
        drawsWith(s, TitledButton.class, "ButtonSkin2", 80, 60);
        drawsWith(s, TransportButton.class, "TransportButtonSkin", 80, 60);
        drawsWith(s, StateIndicator.class, "RadialButtonSkin", 80, 60);
        drawsWith(s, TextDisplay.class, "TextDisplayRenderer", 200, 60);
        drawsWith(s, XYPad.class, "GridBackgroundSkin", 300, 300);
        drawsWith(s, LaunchPad.class, "TileGridSkin", 300, 300);
        drawsWith(s, KaossPad.class, "KaossPadRenderer", 300, 300);
        drawsWith(s, KaossControls.class, "KaossControlsRenderer", 300, 100);
        drawsWith(s, Keyboard.class, "KeyboardRenderer", 600, 200);
    }
}
