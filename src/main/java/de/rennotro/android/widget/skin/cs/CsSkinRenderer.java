package de.rennotro.android.widget.skin.cs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import de.rennotro.android.widget.Button;
import de.rennotro.android.widget.music.LevelMeter;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.android.widget.skin.slider.BaseDialSkin;
import de.rennotro.cs.ObjectTunnel;

/**
 * Classic look, drawn flat in the skin's palette from what the host reports: a button's box in
 * its state colour (64 state, 68 flags) with its image (1) or title (69), a meter's 12 segments
 * up to its level (113, warning from 114), an encoder's arc (34 mode, 35 step, 37 sweep, 38
 * flags) with its label (39). Key 0 off dims the control.
 */
public class CsSkinRenderer extends BaseDialSkin {
	private RectF box = new RectF(), arcRect = new RectF();
	private Bitmap image;
	private int imageId = -1;
	private Rect imageRect;

	public CsSkinRenderer(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void setSize(int w, int h, float density) {
		super.setSize(w, h, density);
		box.set(2 * density, 2 * density, w - 2 * density, h - 2 * density);
		float ring = Math.max(2, minDim / 10f);
		arcRect.set(centerX - radius + ring, centerY - radius + ring, centerX + radius - ring, centerY + radius - ring);
		imageId = -1;
	}

	@Override
	public void draw(Canvas canvas) {
		if (host instanceof Button) drawButton(canvas);
		else if (host instanceof LevelMeter) drawMeter(canvas);
		else drawKnob(canvas);
		if (host.getInt(0) <= 0) {
			fillPaint.setColor(0x66383838);
			canvas.drawRect(bounds, fillPaint);
		}
	}

	private void drawButton(Canvas canvas) {
		int state = host.getInt(64), flags = host.getInt(68);
		// Lit while pressed, on, or in the lit phase of a blink (state 2, flag 0x10).
		boolean lit = (flags & 4) != 0 || state == 1 || (state > 1 && (flags & 0x10) != 0);
		fillPaint.setColor(theme.getColor(lit ? 9 : 8) | 0xff000000);
		canvas.drawRoundRect(box, 2 * density, 2 * density, fillPaint);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(theme.getColor(1) | 0xff000000);
		canvas.drawRoundRect(box, 2 * density, 2 * density, strokePaint);
		if ((flags & 1) != 0) {
			// lockable: a small square, in the accent colour while locked
			fillPaint.setColor(theme.getColor((flags & 2) != 0 ? 3 : 1) | 0xff000000);
			canvas.drawRect(box.left + 3 * density, box.top + 3 * density, box.left + 7 * density, box.top + 7 * density, fillPaint);
		}
		int id = host.getInt(1);
		// -2 is the record placeholder, the tinted bitmap the screens keep in ObjectTunnel and
		// remake when the colours change
		if (id != imageId || id == -2 && image != ObjectTunnel.recordBitmap) {
			imageId = id;
			image = id == -2 ? ObjectTunnel.recordBitmap : id > 0 && context != null ? BitmapFactory.decodeResource(context.getResources(), getDrawableId(id)) : null;
			if (image != null) {
				// fitted into 70 % of the box, aspect kept
				float f = Math.min(box.width() * 0.7f / image.getWidth(), box.height() * 0.7f / image.getHeight());
				f = Math.min(f, 1f);
				int iw = (int) (image.getWidth() * f), ih = (int) (image.getHeight() * f);
				imageRect = new Rect(centerX - iw / 2, centerY - ih / 2, centerX - iw / 2 + iw, centerY - ih / 2 + ih);
			}
		}
		if (image != null) {
			canvas.drawBitmap(image, null, imageRect, null);
			return;
		}
		Object o = host.getObject(69);
		if (o != null) drawCentered(canvas, o.toString(), centerY, box.width() - 4 * density, height * 0.33f,
				theme.getColor(host.getInt(0) > 0 ? 6 : 1));
	}

	private void drawMeter(Canvas canvas) {
		int level = host.getInt(113), warning = host.getInt(114);
		float gap = Math.max(1, 2 * density), seg = (height - 11 * gap) / 12f;
		// Segment i counts from the top; it is lit at level 12 - i or more. Segments up to the
		// warning index take the warning colour.
		for (int i = 0; i < 12; i++) {
			boolean on = level >= 12 - i;
			int c = theme.getColor(i > warning ? 14 : 3);
			fillPaint.setColor(on ? c | 0xff000000 : (c & 0x00ffffff) | 0x33000000);
			float top = i * (seg + gap);
			canvas.drawRect(0, top, width, top + seg, fillPaint);
		}
	}

	private void drawKnob(Canvas canvas) {
		int mode = host.getInt(34), flags = host.getInt(38), step = host.getInt(35);
		// While dragging the step sits above the angle in the low 16 bits.
		if ((flags & 1) != 0) step >>= 16;
		fillPaint.setColor(theme.getColor(1) | 0xff000000);
		canvas.drawCircle(centerX, centerY, radius, fillPaint);
		float ring = Math.max(2, minDim / 10f);
		strokePaint.setStrokeWidth(ring);
		strokePaint.setColor(theme.getColor(0) | 0xff000000);
		canvas.drawArc(arcRect, 135, 270, false, strokePaint);
		strokePaint.setColor(theme.getColor((flags & 4) != 0 ? 9 : 3) | 0xff000000);
		// The arc covers 270 degrees from 135 in 10 steps of 27.
		if (mode == 2) {
			int sweep = host.getInt(37);
			if (sweep > 0) canvas.drawArc(arcRect, 135, Math.min(sweep, 270), false, strokePaint);
		} else if (step >= 0 && step <= 10) {
			if (mode == 0) canvas.drawArc(arcRect, 135 + step * 27 - 13, 26, false, strokePaint);
			else if (mode == 1) canvas.drawArc(arcRect, 135, Math.max(step * 27, 4), false, strokePaint);
			else if (mode == 3) {
				float half = Math.abs(step - 5) * 27 + 13;
				canvas.drawArc(arcRect, 270 - half, 2 * half, false, strokePaint);
			}
		}
		if ((flags & 0x20) != 0) {
			strokePaint.setStrokeWidth(density);
			strokePaint.setColor(theme.getColor(3) | 0xff000000);
			canvas.drawCircle(centerX, centerY, radius - density, strokePaint);
		}
		Object o = host.getObject(39);
		if (o != null) drawCentered(canvas, o.toString(), centerY, 2 * radius - 2 * ring, minDim / 6f, theme.getColor(6));
	}

	/** Draws text centred at (centerX, y), shrunk until it fits maxWidth. */
	private void drawCentered(Canvas canvas, String text, float y, float maxWidth, float size, int color) {
		if (text.length() == 0) return;
		textPaint.setTextSize(size);
		while (textPaint.measureText(text) > maxWidth && textPaint.getTextSize() > 6 * density)
			textPaint.setTextSize(textPaint.getTextSize() - density);
		textPaint.setColor(color | 0xff000000);
		textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, centerX, y + textPaint.getTextSize() / 3, textPaint);
	}
}
