package de.rennotro.android.widget.skin.cs;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.music.Drawbar;
import de.rennotro.android.widget.music.Encoder;
import de.rennotro.android.widget.music.Fader;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.ObjectTunnel;
import de.rennotro.cs.StateIndicator;

/**
 * The default skin: plain controls in the app's own palette, which the user's track colours
 * change. Faders and drawbars get a {@link FaderRenderer}, buttons, meters and encoders a
 * {@link CsSkinRenderer}; every other control draws itself.
 */
public class ClassicSkin extends SkinTheme {

	public ClassicSkin() {
		skinName = "classic";
	}

	@Override
	public ComponentRenderer createRenderer(SkinHost host) {
		if (host instanceof Fader || host instanceof Drawbar) return new FaderRenderer(host, this);
		if (host instanceof StateIndicator) return null;
		if (host instanceof Button || host instanceof LevelMeter || host instanceof Encoder) return new CsSkinRenderer(host, this);
		return null;
	}

	/** The app palette by index; 0 outside it. */
	@Override
	public int getColor(int which) {
		int[] c = ObjectTunnel.getColors();
		return c != null && which >= 0 && which < c.length ? c[which] : 0;
	}

	@Override
	public boolean isDefault() {
		return true;
	}

	@Override
	public boolean isColorable() {
		return true;
	}
}
