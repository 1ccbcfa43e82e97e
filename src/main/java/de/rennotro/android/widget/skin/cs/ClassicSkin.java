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
		// 0 dark, 1 off grey, 2 track grey, 3 track colour (accent), 4 alternate track colour,
		// 5 panel, 6 text, 7 key text, 8 idle button, 9 lit button, 10 warning, 11 frame,
		// 12 pad glow, 13 green, 14 lit meter, 15 meter overload
		colorTable = defaultColors = new int[][]{{0xFF2B2B2B, 0xFF474747, 0xFF595959, 0xFFC78F00,
				0xFF7683A3, 0xFF2B2B2B, 0xFFB3B3B3, 0xFFB3B3B3, 0xFF595959, 0xFFC78F00, 0xFFA6401E,
				0xFF474747, 0xFFC78F00, 0xFF33C733, 0xFF33C733, 0xFFA6401E}};
	}

	@Override
	public ComponentRenderer createRenderer(SkinHost host) {
		if (host instanceof Fader || host instanceof Drawbar) return new FaderRenderer(host, this);
		if (host instanceof StateIndicator) return null;
		if (host instanceof Button || host instanceof LevelMeter || host instanceof Encoder) return new CsSkinRenderer(host, this);
		return null;
	}

	/** The table's colours, which become the app palette. */
	@Override
	public int[] getColors() {
		return defaultColors[0].clone();
	}

	/** The app palette by index, with the user's track colours; 0 outside it. */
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
