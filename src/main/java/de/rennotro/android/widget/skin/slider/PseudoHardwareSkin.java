/*
 * Skin theme that holds two colour palettes chosen by theme index and hands each control host a
 * renderer picked by the host's type. The first createRenderer or styleGroup call fills the shared
 * display metrics, preferences, display flags and dark-theme flag. Later calls reuse these values.
 * styleGroup and styleView style containers and views by matching substrings of their resource
 * entry names, with the first match in each chain taking effect. Colours come from stored
 * preferences when present, otherwise from the palette, and may be brightened by scale.
 */
package de.rennotro.android.widget.skin.slider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import de.rennotro.android.widget.music.OctaveSelector;
import de.rennotro.android.widget.music.PitchWheel;
import de.rennotro.android.widget.music.SmallFader;
import de.rennotro.android.widget.music.TransportButton;
import de.rennotro.android.widget.music.XYPad;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.Drawables;
import de.rennotro.cs.FaderView;
import de.rennotro.cs.ObjectTunnel;
import de.rennotro.cs.StateIndicator;

/**
 * {@link SkinTheme SkinTheme} with appearance based on physical hardware
 * controls.
 */

public class PseudoHardwareSkin extends SkinTheme {

    /**
     * skinName prefixes the preference keys read in getColorPreferred. colorTable and
     * defaultColors are built as separate arrays with identical rows, one row per theme index. Two
     * entries in each row are computed through DebugLog.adjustColor.
     */
    public PseudoHardwareSkin() {
        skinName = "phs";
        colorTable = new int[][]{{-14737633, -12105913, -10921639, -3698944, -7838208, -11065087, -6052957, -5592406, -10921639,
                -3698944, -7862264, -10012415, -11200512, -13383885, -5804288, -7862264, -7862264, -13669336, -7707639,
                -3698944, -6052957, 0, 0, -7707639, -10080224, -8355712, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336,
                -8092540, -6250336, -6250336, DebugLog.adjustColor(-11065087, 0.4F, 1.2F), -9211021, -4473925, -4473925,
                DebugLog.adjustColor(-11065087, 0.4F, 1.2F)},
                {-12040116, -12105913, -10921639, -11507043, -7838208, -15717811, -5592406, -7829368, -10921639,
                -11507043, -3698944, -15717811, -14665123, -13383885, -14531976, -10090745, -7862264, -13612435,
                -7707639, -6970687, -8976633, 0, 0, -7707639, -13612435, -8355712, 0, 0, 0, 0, 0, 0, -5000269, -5000269,
                -6250336, -8092540, -6250336, -6250336, DebugLog.adjustColor(-11065087, 0.4F, 1.2F), -9211021, -4473925,
                -4473925, DebugLog.adjustColor(-11065087, 0.4F, 1.2F)}};
        defaultColors = new int[][]{{-14737633, -12105913, -10921639, -3698944, -7838208, -11065087, -6052957, -5592406, -10921639,
                -3698944, -7862264, -10012415, -11200512, -13383885, -5804288, -7862264, -7862264, -13669336, -7707639,
                -3698944, -6052957, 0, 0, -7707639, -10080224, -8355712, 0, 0, 0, 0, 0, 0, -5000269, -5000269, -6250336,
                -8092540, -6250336, -6250336, DebugLog.adjustColor(-11065087, 0.4F, 1.2F), -9211021, -4473925, -4473925,
                DebugLog.adjustColor(-11065087, 0.4F, 1.2F)},
                {-12040116, -12105913, -10921639, -11507043, -7838208, -15717811, -5592406, -7829368, -10921639,
                -11507043, -3698944, -15717811, -14665123, -13383885, -14531976, -10090745, -7862264, -13612435,
                -7707639, -6970687, -8976633, 0, 0, -7707639, -13612435, -8355712, 0, 0, 0, 0, 0, 0, -5000269, -5000269,
                -6250336, -8092540, -6250336, -6250336, DebugLog.adjustColor(-11065087, 0.4F, 1.2F), -9211021, -4473925,
                -4473925, DebugLog.adjustColor(-11065087, 0.4F, 1.2F)}};
    }

    @Override
    public void setScale(float f) {
        // In getColorPreferred, a scale above 1 passes most colours through DebugLog.scaleColor.
        scale = f;
    }

    @Override
    public int getDefaultColor(int which) {
        // Calls the superclass getColor directly rather than this class's override, which goes
        // through getColorPreferred.
        return super.getColor(which);
    }

    // skinning
    @Override
    public ComponentRenderer createRenderer(final SkinHost host) {
        // Setup runs while displayMetrics is still null. If a later step throws after
        // displayMetrics has been assigned, the remaining steps are not retried on later calls.
        if (displayMetrics == null) {
            try {
                Resources res = ((View) host).getContext().getResources();
                prefs = PreferenceManager.getDefaultSharedPreferences(((View) host).getContext());
                displayMetrics = res.getDisplayMetrics();
                displayFlags = DebugLog.computeFlags(displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density);
                // Dark only when the flags are positive and bit 0x20 is clear: flags 0x01 give
                // true, 0x21 and 0 give false.
                darkTheme = displayFlags > 0 && (displayFlags & 0x20) == 0;
                DebugLog.trace();
                ObjectTunnel.recordBitmap = DebugLog.tintedDrawable(res, Drawables.record_0, 0xFFCC0000, displayMetrics.widthPixels, displayMetrics.density);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Colours are pushed before the type checks, so hosts that get no renderer still receive
        // them.
        host.setColors(getColors());
        // Tests run top to bottom and the first match wins, so a host matching several types gets
        // the earliest renderer; SmallFader is tested before Fader.
        if (host instanceof SmallFader) {
            return new SliderSkin(host, this);
        } else if (host instanceof Fader) {
            return new SliderDrawable(host, this);
        } else if (host instanceof Drawbar) {
            return new ValueScaleSkin(host, this);
        } else if (host instanceof Encoder) {
            return new DialSkin(host, this);
        } else if (host instanceof NavCross) {
            return new NavCrossRenderer(host, this);
        } else if (host instanceof JogShuttle) {
            return new KnobSkin(host, this);
        } else if (host instanceof TransportButton) {
            return new TransportButtonSkin(host, this);
        } else if (host instanceof LevelMeter) {
            return new BarMeterSkin(host, this);
        } else if (host instanceof PitchWheel) {
            return new PitchWheelRenderer(host, this);
        } else if (host instanceof Keyboard) {
            return new KeyboardRenderer(host, this);
        } else if (host instanceof XYPad) {
            return new GridBackgroundSkin(host, this);
        } else if (host instanceof KaossPad) {
            return new KaossPadRenderer(host, this);
        } else if (host instanceof KaossControls) {
            return new KaossControlsRenderer(host, this);
        } else if (host instanceof LaunchPad) {
            return new TileGridSkin(host, this);
        } else if (host instanceof StateIndicator) {
            return new RadialButtonSkin(host, this);
        } else if (host instanceof TitledButton) {
            return new ButtonSkin2(host, this);
        } else if (host instanceof ImageButton) {
            return new ButtonSkin(host, this);
        } else if (host instanceof TextDisplay) {
            return new TextDisplayRenderer(host, this);
        } else if (host instanceof FaderView) {
            return new SegmentBarSkin(host, this);
        } else if (host instanceof OctaveSelector) {
            ((OctaveSelector) host).setStyle(getThemeIndex(), true, -1);
        }
        // Reached for OctaveSelector, which is styled directly through setStyle, and for any
        // unmatched host, so callers must accept null.
        return null;
    }

    @Override
    public void styleGroup(ViewGroup vg) {
        try {
            // Groups without an id are skipped, since getResourceName throws for an id it cannot
            // resolve.
            if (vg.getId() == -1 || vg.getId() == -1)
                return;
        } catch (Exception ex) {
        }
        Context context = vg.getContext();
        // The name has the form package:type/entry, so patterns such as "/top" match entry names
        // that begin with that text.
        String name = context.getResources().getResourceName(vg.getId());
        // This is the same one-time setup as in createRenderer, except that failures are ignored
        // silently and ObjectTunnel.recordBitmap is not set.
        if (displayMetrics == null) {
            try {
                displayMetrics = context.getResources().getDisplayMetrics();
                prefs = PreferenceManager.getDefaultSharedPreferences(vg.getContext());
                displayFlags = DebugLog.computeFlags(displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density);
                darkTheme = displayFlags > 0 && (displayFlags & 0x20) == 0;
                DebugLog.trace();
            } catch (Exception ex) {
            }
        }
        // Metrics are refreshed on each call so that portrait follows the current orientation.
        try {
            displayMetrics = context.getResources().getDisplayMetrics();
        } catch (Exception ex) {
        }
        float density = displayMetrics.density;
        portrait = displayMetrics.heightPixels > displayMetrics.widthPixels;
        // Order matters because some patterns contain others: "/kb_light_p" also contains
        // "/kb_light", so with darkTheme set such a group gets the kb_light branch. Only with
        // darkTheme false does it reach the dim branch.
        if (name.indexOf("/top") != -1 || name.indexOf("tablet_bank_switches") != -1) {
            // Theme index 0 always uses one colour; other indices choose between two colours by
            // darkTheme.
            vg.setBackgroundColor(getThemeIndex() == 0 ? 0xFF151515 : (darkTheme ? 0xFF48484C : 0xFF545458));
        } else if ((name.indexOf("/channel") != -1 || name.indexOf("/csf_master_ch") != -1) && name.indexOf("Buttons") < 0) {
            vg.setBackgroundColor(0);
            vg.setBackgroundResource(Drawables.ch_bg);
        } else if (name.indexOf("csf_p") != -1) {
            vg.setBackgroundColor(getThemeIndex() == 0 ? 0xFF080808 : 0xFF424246);
        } else if (name.indexOf("/light") != -1) {
            // A group with any ancestor whose resource name contains "light" is left as it is, so
            // nested matches do not receive the drawable again.
            if (hasAncestorNamed(vg, "light"))
                return;
            vg.setBackgroundColor(0);
            // Screens at most 480 px wide get the bright drawable; wider screens use the dim one
            // at density 4 or more.
            if (displayMetrics.widthPixels <= 480)
                vg.setBackgroundResource(Drawables.light_bright);
            else
                vg.setBackgroundResource(density >= 4 ? Drawables.light_dim : Drawables.light);
        } else if (name.indexOf("/kb_light") != -1 && darkTheme) {
            vg.setBackgroundColor(0);
            vg.setBackgroundResource(Drawables.light);
        } else if (name.indexOf("/kb_light_p") != -1) {
            vg.setBackgroundColor(0);
            vg.setBackgroundResource(Drawables.light_dim);
        } else if (name.indexOf("/xy_dark") != -1) {
            vg.setBackgroundColor(getThemeIndex() == 0 ? 0xFF0E0E0E : 0xFF222222);
        } else if (name.indexOf("bottomRow") != -1) {
            // Portrait uses the bottom-row bevel and landscape the left bevel, each in a dark or
            // bright variant by theme index.
            if (portrait)
                vg.setBackgroundResource(getThemeIndex() == 0 ? Drawables.bottom_row_bevel : Drawables.bottom_row_bevel_bright);
            else
                vg.setBackgroundResource(getThemeIndex() == 0 ? Drawables.bevel_left : Drawables.bevel_left_bright);
        } else if (name.indexOf("empty") != -1) {
            vg.setBackgroundResource(getThemeIndex() == 0 ? Drawables.top_row_bevel : Drawables.top_row_bevel_bright);
        } else if (name.indexOf("mixer_transport") != -1) {
            if (portrait)
                vg.setBackgroundResource(getThemeIndex() == 0 ? Drawables.bevel_up : Drawables.bevel_up_bright);
            else
                vg.setBackgroundResource(getThemeIndex() == 0 ? Drawables.bevel_left : Drawables.bevel_left_bright);
        } else if (name.indexOf("mixer_fbar") != -1) {
            if (portrait)
                vg.setBackgroundResource(getThemeIndex() == 0 ? Drawables.bevel_down : Drawables.bevel_down_bright);
            else
                vg.setBackgroundResource(getThemeIndex() == 0 ? Drawables.bevel_right : Drawables.bevel_right_bright);
        } else if (name.indexOf("ft_top") != -1 || name.indexOf("fa_top") != -1 || name.indexOf("ff_top") != -1) {
            vg.setBackgroundResource(Drawables.floating_bg);
        } else if (name.indexOf("csf_ledCont") != -1) {
            vg.setBackgroundColor(0xFF000000);
            vg.setBackgroundResource(Drawables.ledpanel_bg);
        } else if (name.indexOf("tp_tcrow") != -1) {
            vg.setBackgroundResource(getThemeIndex() == 0 ? Drawables.bevel_down : Drawables.bevel_down_bright);
        } else if (name.indexOf("tp_fbar") != -1) {
            // Only portrait is styled; in landscape this group keeps its existing background and
            // padding.
            if (portrait) {
                vg.setBackgroundResource(getThemeIndex() == 0 ? Drawables.bottom_row_bevel : Drawables.bottom_row_bevel_bright);
                vg.setPadding(0, (int) (10 * density), 0, (int) (4 * density));
            }
        } else if (name.indexOf("tp_tc") != -1) {
            vg.setBackgroundColor(0);
        } else if (name.indexOf("ctrlStripTop") != -1) {
            vg.setPadding(0, 0, 0, 0);
        } else if (name.indexOf("csfp_bank_") != -1) {
            boolean hd = darkTheme;
            // Densities strictly between 1 and 1.5 use 6 dp, all others 8 dp: density 1.33 gives
            // (int) 7.98 = 7 px, density 2 gives 16 px.
            float density2 = density > 1 && density < 1.5 ? 6 : 8;
            int padding = (int) (density2 * density);
            vg.setPadding(0, padding, 0, padding);
        } else if (name.indexOf("csfp_t1") != -1) {
            vg.setPadding(0, (int) (2 * density), 0, 0);
        } else if (name.indexOf("tcs_flip") != -1) {
            vg.setPadding(0, 0, 0, 0);
        } else if (name.indexOf("tcs_menu_pad_top") != -1) {
            // Zero height with a weight sizes the group by weight, which requires a vertical
            // LinearLayout parent.
            vg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.063f));
        } else if (name.indexOf("tcs_menu_pad_bottom") != -1) {
            vg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.037f));
        } else if (name.indexOf("mc_sm") != -1 || name.indexOf("mc_ae") != -1) {
            ((LinearLayout.LayoutParams) vg.getLayoutParams()).setMargins(0, (int) (4 * density), 0, 0);
        } else if (name.indexOf("cs_meterContainer") != -1) {
            if (portrait)
                vg.setPadding((int) (2 * density), 0, (int) (4 * density), 0);
            else
                vg.setPadding((int) (6 * density), 0, (int) (4 * density), 0);
        } else if (name.indexOf("kb_prgchangecontainer") != -1 || name.indexOf("kb_shortcutcontainer") != -1) {
            // Theme index 0 leaves the group transparent; other indices use a portrait or
            // landscape colour.
            vg.setBackgroundColor(getThemeIndex() != 0 ? (portrait ? 0xFF282828 : 0xFF1F1F1F) : 0);
        }
    }

    @Override
    public void styleView(View v) {
        if (v instanceof ImageView) {
            // Unlike styleGroup, there is no id check here, so v must have an id with a resource
            // name.
            String name = v.getContext().getResources().getResourceName(v.getId());

            // Each branch sets the image and clears the background colour. "csf_context_left" is
            // tested before "csf_context", which it contains.
            if (name.indexOf("kb_sc") != -1 || name.indexOf("m_sc") != -1 || name.indexOf("tp_sc") != -1) {
                ((ImageView) v).setImageResource(getThemeIndex() == 0 ? Drawables.special_corner_phs : Drawables.special_corner_phs_bright);
                v.setBackgroundColor(0);
            } else if (name.indexOf("msa_context") != -1) {
                ((ImageView) v).setImageResource(getThemeIndex() == 0 ? Drawables.t_contextmenu : Drawables.t_contextmenu_bright);
                v.setBackgroundColor(0);
            } else if (name.indexOf("csf_context_left") != -1) {
                ((ImageView) v).setImageResource(getThemeIndex() == 0 ? Drawables.csf_contextmenu_left : Drawables.csf_contextmenu_left_bright);
                v.setBackgroundColor(0);
            } else if (name.indexOf("csf_context") != -1) {
                ((ImageView) v).setImageResource(getThemeIndex() == 0 ? Drawables.csf_contextmenu : Drawables.t_contextmenu_bright);
                v.setBackgroundColor(0);
            }
        } else if (v instanceof TextView) {
            String name = v.getContext().getResources().getResourceName(v.getId());

            // Only the colour of these text views changes with theme index.
            if (name.indexOf("kb_draghandle") != -1 || name.indexOf("kb_dr_settings") != -1 || name.indexOf("kb_sr_settings") != -1 || name.indexOf("kb_openclose") != -1) {
                ((TextView) v).setTextColor(getThemeIndex() == 0 ? 0xFF555555 : 0xFF333333);
            }
        }
    }

    @Override
    public int getColor(int which) {
        // Preferences are always consulted first when they are loaded.
        return getColorPreferred(which, true);
    }

    @Override
    public int getColorPreferred(int which, boolean preferInstalled) {
        int col;
        // Bounds are checked against row 0, which has the same length as row 1. An out-of-range
        // index yields 0.
        if (which >= 0 && which < colorTable[0].length) {
            if (preferInstalled && prefs != null) {
                // a stored value of FFFFFFFF means no user color has been set
                col = (int) Long.parseLong(prefs.getString(skinName + "_col_" + getThemeIndex() + "_" + which, "FFFFFFFF"), 16);
                if (col == 0xFFFFFFFF)
                    col = colorTable[getThemeIndex()][which];
            } else {
                // This path is used when preferences are not loaded yet or the caller passes
                // false.
                col = colorTable[getThemeIndex()][which];
            }
            // Indices 0, 1, 2 and 5 are never scaled; all others are scaled only when scale
            // exceeds 1.
            if (scale > 1 && which > 2 && which != 5) {
                return DebugLog.scaleColor(col, scale);
            } else {
                return col;
            }
        }
        return 0;
    }

    @Override
    public LinearGradient createBackgroundGradient(int xOffset, int yOffset) {
        // Null until setup has filled displayMetrics.
        if (displayMetrics == null)
            return null;
        else
            return new LinearGradient(-xOffset, -yOffset, displayMetrics.widthPixels, displayMetrics.heightPixels, 0x18888888, 0x02444444, Shader.TileMode.CLAMP);
    }

    /**
     * Walks up the parent chain and reports whether any parent's resource name contains name. It
     * returns false at the root, at the first parent without an id, and on any exception,
     * including a parent that is not a ViewGroup. For example, a group inside "light_panel" inside
     * the root returns true at the first step.
     */
    private boolean hasAncestorNamed(View v, String name) {
        try {
            ViewParent vp = v.getParent();
            if (vp == null) {
                return false;
            } else {
                ViewGroup vg = (ViewGroup) vp;
                try {
                    if (vg.getId() == -1 || vg.getId() == -1)
                        return false;
                } catch (Exception ex) {
                }
                if (vg.getContext().getResources().getResourceName(vg.getId()).indexOf(name) != -1) {
                    return true;
                } else {
                    return hasAncestorNamed(vg, name);
                }
            }
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean isDarkTheme() {
        // Returns false whatever value the darkTheme field computed during setup holds.
        return false;
    }

    @Override
    public float getDimFactor() {
        // A fixed factor that does not depend on theme index or darkTheme.
        return 0.9f;
    }

}
