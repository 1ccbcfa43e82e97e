package de.rennotro.android.widget.skin;

import android.graphics.Canvas;

/**
 * Draws one {@link SkinHost} in the look of a {@link SkinTheme}. The host passes its size with
 * setSize before the first draw and after each size change; state stays 0 until then.
 */
public abstract class ComponentRenderer {
	public SkinHost host;
	public SkinTheme theme;
	public int width, height, state;
	public float density = 1;

	public ComponentRenderer(SkinHost host, SkinTheme theme) {
		this.host = host;
		this.theme = theme;
	}

	public void setSize(int w, int h, float density) {
		width = w;
		height = h;
		this.density = density;
		state = 1;
	}

	public abstract void draw(Canvas canvas);

	/** Layout values by key, for example 17 the track length. */
	public int getInt(int key) {
		return 0;
	}

	/** Layout objects by key, for example 16 the thumb rectangle. */
	public Object getObject(int key) {
		return null;
	}

	public SkinTheme getSkin() {
		return theme;
	}
}
