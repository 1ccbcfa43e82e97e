package de.rennotro.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.skin.cs.ClassicSkin;
import de.rennotro.android.widget.skin.slider.PseudoHardwareSkin;
import de.rennotro.android.widget.skin.slider.SliderDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Checks that the skin class named in "laf_skin" is loaded when the surface starts. After start,
 * ObjectTunnel's skin must be a PseudoHardwareSkin and the master fader's renderer a
 * SliderDrawable. The first strip's background must come from Drawables.ch_bg. The skin is set
 * through a static ObjectTunnel call, so the After method sets it back to ClassicSkin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SkinChoiceTest {

    @After
    public void classicSkinAgain() {
        // Without this, later tests in the same process would start with the pseudo-hardware skin.
        ObjectTunnel.setSkin(ClassicSkin.class.getName());
    }

    /** The skin the "laf_skin" setting names by class styles the surface's strips and draws its controls. */
    @Test
    public void skinNamedInTheSettingsStylesTheSurface() {
        // The setting holds the skin's full class name.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("laf_skin", PseudoHardwareSkin.class.getName()).commit();
        TabletView surface = TestHost.startSurface();

        assertTrue(ObjectTunnel.getSkin() instanceof PseudoHardwareSkin);
        assertTrue(((Fader) surface.findViewById(ViewIds.csf_master)).renderer instanceof SliderDrawable);
        assertEquals(Drawables.ch_bg, Shadows.shadowOf(surface.findViewById(ViewIds.channel0).getBackground()).getCreatedFromResId());
    }
}
