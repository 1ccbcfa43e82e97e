/*
 * Paints a push button in two stages: setSize builds the frame, face and key rectangles with their
 * inset variants, the gradients and the image or label layout, and draw, which relies on those
 * fields, reads host state on each call. draw then layers the frame, face and key, an optional
 * indicator square, the label or bitmap, and an outline. Host int slot 1 and object slot 69 decide
 * between bitmap and text, which setSize and draw share through the bitmap, overlayColor and label
 * fields.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.Drawables;
import de.rennotro.cs.ViewIds;

public class ButtonSkin extends LabeledRenderer {

	/**
	 * Set in setSize to 2*unit and used for both the face and the key rounded rectangles.
	 */
	private float cornerRadius;
	/**
	 * 0 means never a record button, 1 always, 2 only when the view tag allows it (see isRecord);
	 * the constructor sets it from the view id.
	 */
	private int buttonKind = 0;
	private LinearGradient highlightGradient, shadeGradient, pressedGradient, pressedTintGradient;
	private RectF frameRect;
	private RectF faceInnerRect;
	private RectF keyInnerRect;
	private RectF faceRect;
	private RectF keyRect;
	
	/**
	 * If host is not a View, the cast throws, the exception is swallowed and buttonKind stays 0.
	 */
	public ButtonSkin(SkinHost sh, SkinTheme st) {
		super(sh, st);
		try {
			int vid = ((View) host).getId();
			if (vid == ViewIds.rec) buttonKind = 2;
			else if (vid == ViewIds.bt_rec || vid == ViewIds.ft3) buttonKind = 1;
		} catch (Exception ex) {}
	}
	
	/**
	 * Kind 2 counts as record when the tag is null, -2 or one of the four record drawable ids; a
	 * tag that does not parse as an int throws and yields false.
	 */
	private boolean isRecord() {
		if (buttonKind <= 0) return false;
		if (buttonKind < 2) return true;
		
		try {
			Object o = ((View) host).getTag();
			if (o == null || Integer.parseInt(o.toString()) == -2 || 
				Integer.parseInt(o.toString()) == Drawables.record_0 ||
				Integer.parseInt(o.toString()) == Drawables.record_1 ||
				Integer.parseInt(o.toString()) == Drawables.record_red ||
				Integer.parseInt(o.toString()) == Drawables.record_white) return true;
		} catch (Exception ej) {}
		return false;
	}
	
	@Override
	public void setSize(int w, int h, float pxd) {
		super.setSize(w, h, pxd);
		// Reset to the full size so the image layout at the end of setSize starts from a non-null
		// rectangle.
		bounds = new Rect(0, 0, width, height);
		
		// The smaller of 2*pxd and width/30, e.g. width 90 and pxd 2 give min(4, 3) = 3.
		unit = Math.min(pxd*2, width/30f);
		float tTop = 0;
		
		frameRect = new RectF(bounds);
		
		// Inset 1+2*unit on the left and top, 2+2*unit on the right and bottom; with unit 3 and
		// width 90 it spans 7 to 82.
		keyRect = new RectF(1f+2f*unit ,tTop+1f+2f*unit, width-(2f+2f*unit), tTop+height-(2f+2*unit));
		new RectF(1f+3*unit, tTop+1f+3f*unit, width-(1f+3f*unit), tTop+height/2);
		new RectF(1f+2f*unit ,tTop + height/2, width-(1f+3f*unit), tTop+height-(1f+3*unit));
		// Inner variants shrink by 2*pxd per side and replace the plain rects when bit 4 of host
		// int 68 is set.
		keyInnerRect = new RectF(keyRect.left+pxd*2, keyRect.top+pxd*2, keyRect.right-pxd*2, keyRect.bottom-pxd*2);
		faceRect = new RectF(unit*1+tTop, unit*1+tTop, width-unit*1, height-unit*1);
		faceInnerRect = new RectF(faceRect.left+pxd*2, faceRect.top+pxd*2, 
				faceRect.right-pxd*2, faceRect.bottom-pxd*2);
		// Base colour falls back to dark gray when theme colour 1 is 0.
		int cc = theme.getColor(1) == 0 ? Color.DKGRAY : theme.getColor(1);
		
		textPaint.setColor(0xDDC3C3C3);
		int cn = customColor;
		// The custom colour is used only when it is not -1 and its level is positive; otherwise cc
		// is scaled by 1.15+0.7*(scale-1), e.g. 1.29 at scale 1.2.
		if (cn == -1 || customColorLevel <= 0) cn = DebugLog.scaleColor(cc, 1.15f+(0.7f*(theme.scale-1.0f)));
		// The ramp ends at 1.5*width, 1.7*height, beyond the view, so the darker end colour is
		// never fully reached inside it.
		mainGradient = new LinearGradient(0, 0, width*1.5f, height*1.7f, cn, DebugLog.scaleColor(cc, 0.25f), Shader.TileMode.CLAMP);
		pressedGradient = new LinearGradient(0, 0, width*1.7f, height*1.9f, theme.getColor(9), DebugLog.scaleColor(cc, 0.35f), Shader.TileMode.CLAMP);
		pressedTintGradient = new LinearGradient(0, 0, width*1.7f, height*1.9f, DebugLog.scaleColor(theme.getColor(16), 1.1f), DebugLog.scaleColor(cc, 0.35f), Shader.TileMode.CLAMP);
		// ORing forces alpha bits: the highlight becomes opaque, the shade gets at least 0x99
		// alpha.
		highlightGradient = new LinearGradient(0, 0, 7f*pxd, height, shadowColor | 0xFF000000, 0xFF161616, Shader.TileMode.CLAMP);
		shadeGradient = new LinearGradient(0, 0, 7f*pxd, height, shadowColor | 0x99000000, 0xCC060606, Shader.TileMode.CLAMP);

		cornerRadius = 2*unit;
		textPaint.setTextSize(height*0.37f);
		
		// -1 means no overlay image; other values are turned into a resource id by getDrawableId.
		overlayColor = host.getInt(1);
		if (overlayColor != -1) {
			bitmap = BitmapFactory.decodeResource(context.getResources(), getDrawableId(overlayColor));
			if (bitmap != null) layoutBitmap();
		}
		
		Object o = host.getObject(69);
		if (o != null) setLabel(o.toString());
		
		new Rect(0, 0, width, height);
		// only an image larger in both directions is squeezed into the bounds, otherwise it is centered
		if (bitmapWidth > width && bitmapHeight > height) bounds = new Rect(0, 0, width, height);
		else if (bounds != null) {
			// Centers the image at its own size, e.g. width 100 and bitmap 40 give left 30, right
			// 70.
			bounds.left = width/2 - bitmapWidth/2;
			bounds.right = bounds.left+bitmapWidth;
			bounds.top = height/2 -bitmapHeight/2;
			bounds.bottom = bounds.top+bitmapHeight;
		} else bounds = new Rect((width-bitmapWidth)/2, (height-bitmapHeight)/2, (width-bitmapWidth)/2+bitmapWidth, (height-bitmapHeight)/2 +bitmapHeight);
	}
	
	@Override
	public void draw(Canvas c) {

		host.getInt(0);
		int as = host.getInt(65);
		// Bit flags: 1 active, 2 checked, 4 inset (cs = 1), 16 flat.
		int cd = host.getInt(68);
		int cs = 0;
		boolean active = false, checked = false, flat = false;
		RectF cb;
		
		if ((cd&1) != 0) active = true;
		if ((cd&2) != 0) checked = true;
		if ((cd&4) != 0) cs = 1;
		if ((cd&16) != 0) flat = true;

		int nmp = host.getInt(1);
		
		// Reloads the image only when the host reports a new id; clearing label makes the bitmap
		// win in the text/image choice below.
		if (nmp != -1 && overlayColor != nmp) {
			overlayColor = nmp;
			bitmap = BitmapFactory.decodeResource(context.getResources(), getDrawableId(overlayColor));
			if (bitmap != null) {
				label = null;
				layoutBitmap();
			}
		}
		
		// Entered only when nmp is -1, since the step above otherwise makes overlayColor equal
		// nmp; then setLabel runs on every draw while the host supplies text.
		if (overlayColor == -1 || nmp == -1) {
			bitmap = null;
			overlayColor = -1;
			Object o = host.getObject(69);
			if (o != null && (label == null || !label.equalsIgnoreCase(o.toString()) || nmp == -1)) setLabel(o.toString());
		}
		
		fillPaint.setShader(frameShader);
		// Frame corners scale with width, e.g. 8 px at width 100.
		c.drawRoundRect(frameRect, width/12.5f, width/12.5f, fillPaint);
		
		// The normal gradient unless host int 65 is 1 or the flat bit is set; then record buttons
		// get the tinted variant.
		fillPaint.setShader(as != 1 && !flat ? mainGradient : isRecord() ? pressedTintGradient : pressedGradient);
		cb = cs == 1 ? faceInnerRect : faceRect;
		c.drawRoundRect(cb, cornerRadius, cornerRadius, fillPaint);
		
		fillPaint.setShader(as != 1 && !flat ? highlightGradient : shadeGradient);
		cb = cs == 1 ? keyInnerRect : keyRect;
		c.drawRoundRect(cb, cornerRadius, cornerRadius, fillPaint);
		
		if (active) {
			fillPaint.setShader(null);
			// Compares RGB only; checked uses theme colour 0 when activeColor matches default
			// colour 3, else colour 3; unchecked darkens activeColor to 60%; the result is forced
			// opaque.
			boolean sameColor = (activeColor & 0xFFFFFF) == (theme.getDefaultColor(3) & 0xFFFFFF);
			fillPaint.setColor((checked ? theme.getColor(sameColor ? 0 : 3) : DebugLog.scaleColor(activeColor, 0.6f)) | 0xFF000000);
			// A small square near the key's top left: 3*density wide on the inset key, 4*density
			// otherwise.
			if (cs == 1) c.drawRect(keyInnerRect.left+8f*density, keyInnerRect.top+3f*density, keyInnerRect.left+11f*density, keyInnerRect.top+6f*density, fillPaint);
			else c.drawRect(keyRect.left+8f*density, keyRect.top+3f*density, keyRect.left+12f*density, keyRect.top+7f*density, fillPaint);
		}
		
		if (bitmap == null && label != null && label.length() > 0) {
			if ((label.getBytes()[0]&0xff) >= 220 && (label.getBytes()[0]&0xff)!= 239 && 
					!label.startsWith("◀") && !label.startsWith("◄") && !label.startsWith("▶")) 	textPaint.setTextSize(height*0.5f);
			else if ((label.getBytes()[0]&0xff)== 239) {
				if (!label.equals("\uF04B \uF04C")) textPaint.setTextSize(height*0.4f);
				else textPaint.setTextSize(height*0.29f);
			}
			else textPaint.setTextSize(height*0.33f);
			// Centers horizontally by labelWidth and shifts by cs, so inset buttons move text 1
			// px; with height 40 and size 13.2 the baseline is 18.8+6.6-2 = 23.4.
			c.drawText(label, width/2-labelWidth/2+cs, height*0.47f+textPaint.getTextSize()/2f-2+cs, textPaint);
		} else if (bitmap != null) c.drawBitmap(bitmap, null, cs == 1 ? insetBounds : bounds, null);
		// A 1 px black outline around the face in the same cases that use the pressed gradients.
		if (as == 1 || flat) {
			strokePaint.setStrokeWidth(1);
			strokePaint.setColor((int) 0xFF000000);
			c.drawRoundRect(faceRect, cornerRadius, cornerRadius, strokePaint);			
		}
	}

}
