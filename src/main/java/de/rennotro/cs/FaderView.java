package de.rennotro.cs;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;

/**
 * The fader levels of the eight channels as bars, drawn by the skin's renderer (SegmentBarSkin
 * in the hardware skin): keys 128 to 135 give the levels ObjectTunnel holds, 136 their maximum,
 * 137 the selected channel and 138 a highlighted bar, -1 for none.
 */
public class FaderView extends View implements SkinHost {

	private ComponentRenderer renderer;

	public FaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
		if (renderer != null && getWidth() > 0) renderer.setSize(getWidth(), getHeight(), getResources().getDisplayMetrics().density);
		invalidate();
	}

	@Override
	public void setColors(int[] colors) {}

	@Override
	public int getInt(int key) {
		if (key >= 128 && key < 136) return ObjectTunnel.getChannelValue(key - 128, false);
		if (key == 136) return 1023;
		if (key == 137) return ObjectTunnel.selectedChannel;
		if (key == 138) return -1;
		return 0;
	}

	@Override
	public Object getObject(int key) {
		return null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (renderer != null) renderer.setSize(w, h, getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer != null) renderer.draw(canvas);
	}
}
