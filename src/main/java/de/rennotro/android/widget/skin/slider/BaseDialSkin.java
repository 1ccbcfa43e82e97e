package de.rennotro.android.widget.skin.slider;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.View;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * Base of the skin renderers: the paints, the host's context and screen size, and the geometry
 * every size change sets (bounds, centre, radius). frameShader is the theme's background
 * gradient placed at the host's screen position, so neighbouring controls share one sheen.
 */
public abstract class BaseDialSkin extends ComponentRenderer {
	protected Context context;
	protected Paint fillPaint, strokePaint, textPaint, labelPaint;
	protected int centerX, centerY, radius, minDim, screenWidth, screenHeight;
	protected float unit = 1, scale = 1, strokeScale, cornerInset;
	protected Rect bounds;
	protected Shader frameShader, mainGradient, knobShader, shader;
	protected LinearGradient borderGradient;
	/** customColor -1 means none. */
	protected int customColor = -1, customColorLevel;
	protected String label;
	protected int labelWidth;
	protected float[] widths;
	protected float[][] rimCoords, markerOffsets;
	protected boolean shadowEnabled;

	public BaseDialSkin(SkinHost host, SkinTheme theme) {
		super(host, theme);
		// Only Views have a context; for other hosts the skin's own display metrics serve.
		if (host instanceof View) context = ((View) host).getContext();
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
	}

	@Override
	public void setSize(int w, int h, float density) {
		super.setSize(w, h, density);
		unit = density;
		bounds = new Rect(0, 0, w, h);
		centerX = w / 2;
		centerY = h / 2;
		minDim = Math.min(w, h);
		radius = Math.min(centerX, centerY);
		DisplayMetrics dm = context != null ? context.getResources().getDisplayMetrics() : theme.displayMetrics;
		if (dm != null) {
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}
		int[] location = new int[2];
		if (host instanceof View) ((View) host).getLocationOnScreen(location);
		frameShader = theme.createBackgroundGradient(location[0], location[1]);
	}

	/**
	 * count points on a circle of the given radius around the centre, as offsets: [0] x, [1] y.
	 * Point 0 is on the left and they run clockwise, so three quarters round is at the bottom.
	 */
	protected float[][] buildTicks(int radius, int count) {
		float[][] p = new float[2][count];
		for (int i = 0; i < count; i++) {
			double a = Math.PI + 2 * Math.PI * i / count;
			p[0][i] = (float) (radius * Math.cos(a));
			p[1][i] = (float) (radius * Math.sin(a));
		}
		return p;
	}

	/** The drawable for the image a host reports under key 1: its resource id. */
	protected int getDrawableId(int image) {
		return image;
	}
}
