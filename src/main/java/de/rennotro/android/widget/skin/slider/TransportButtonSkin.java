/*
 * A button's look depends on its size and glyph type. setSize therefore computes the shared
 * geometry (centre, glyph size, corner radius, three body rectangles, gradient) and builds a
 * normal glyph path, a slightly smaller pressed path and an accent colour for most types. draw
 * layers a dark frame, the gradient body and the glyph, taking the inset rectangle and the smaller
 * path while pressed so the button looks pushed in. draw relies on the rectangles and paths from
 * setSize, so setSize must run before the first draw and again when slot 66 changes.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.DebugLog;

/**
 * Draws a transport-style button whose glyph is picked by control slot 66. setSize builds
 * the glyph paths and draw colours them from the value in slot 65 and the flags in slot 68.
 */
public class TransportButtonSkin extends LabeledRenderer {
	private int
		centerX,
		centerY,
		buttonSize,
		textX,
		textY,
		textSize;
	/**
	 * imageIndex holds the last image index decoded in draw.
	 */
	private int
		imageIndex,
		rectWidth;
	private int cornerRadius = 6; 
	private RectF innerBounds,
		highlightBounds,
		outerBounds;
	private Path 
		basePath,
		shadowPath,
		arrowPath,
		arrowShadowPath,
		rightPath,
		leftPath;

	public TransportButtonSkin(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}

	@Override
	public void setSize(int w, int h, float d) {
		super.setSize(w, h, d);
		Rect fullRect = new Rect(0, 0, width, height);
		
		int sType = host.getInt(66);
		//rounded corners
		cornerRadius = (int) (height / 13f); 
		
		// scale is 2 at density 2 or more and 1 below. It sets the margin of innerBounds and, in
		// type 5, the arrow size.
		scale = d >= 2.0f ? 2.0f : 1.0f;
		innerBounds = new RectF(scale * 2.0f, scale * 2.0f, width - 2 * scale, height - 2 * scale);

		centerX = (int) ((innerBounds.left + innerBounds.right) / (2f));
		centerY = (int) ((innerBounds.top + innerBounds.bottom) / (2f));
		// A third of the height: 120 px gives 40, so a type 0 glyph is 80 wide and 40 tall.
		buttonSize = (int) (height / 3f);
		float iIn = 4 * d;
		// Inset 4d, deeper than innerBounds at any density above 0.5; draw uses it for the body
		// while pressed.
		highlightBounds = new RectF(iIn, iIn, width - 4 * d, height - 4 * d);
		outerBounds = new RectF(0, 0, width, height);

		shader = new LinearGradient(-2.0f * scale, -10 * scale, 0, height, 0xffb3b3b3, 0xff474747, Shader.TileMode.CLAMP);
		if (density > 1.5) shader = new LinearGradient(-2.0f * scale, -10 * scale, 0, height, 0xffcccccc, 0xff555555, Shader.TileMode.CLAMP);
		
		if (bounds != null) {
			bounds.left = width / 2 - rectWidth / 2;
			bounds.right = bounds.left + rectWidth;
			bounds.top = height / 2 - buttonSize / 2;
			bounds.bottom = bounds.top + buttonSize;
			if (label != null && label.length() > 0) {
				// With a label, the glyph area moves up by 0.7 times density times the text size.
				bounds.top -= (int) (textPaint.getTextSize() * (d * 0.7f));
				bounds.bottom -= (int) (textPaint.getTextSize() * (d * 0.7f));
			}
		}
		
		basePath = new Path();
		shadowPath = new Path();
		// Each case builds basePath for the normal state and shadowPath, about one unit smaller,
		// for the pressed state. Types without a case keep both paths empty.
		switch (sType) {
		case 0:
			// Two left-pointing triangles meeting at centerX - 2d: the first has its tip
			// buttonSize further left, the second has its tip at that point and its base
			// buttonSize to the right.
			basePath.moveTo(centerX - 2 * d, centerY);
			basePath.lineTo(centerX - 2 * d, centerY + buttonSize / 2);
			basePath.lineTo(centerX - buttonSize - 2 * d, centerY);
			basePath.lineTo(centerX - 2 * d, centerY - buttonSize / 2);
			basePath.lineTo(centerX - 2 * d, centerY);
			basePath.lineTo(centerX + buttonSize - 2 * d, centerY - buttonSize / 2);
			basePath.lineTo(centerX + buttonSize - 2 * d, centerY + buttonSize / 2);
			basePath.lineTo(centerX - 2 * d, centerY);
			basePath.close();

			shadowPath.moveTo(centerX - 2 * d, centerY);
			shadowPath.lineTo(centerX - 2 * d, centerY + buttonSize / 2 - 1 * d);
			shadowPath.lineTo(centerX - 2 * d - buttonSize + 1 * d, centerY);
			shadowPath.lineTo(centerX - 2 * d, centerY - buttonSize / 2 + 1 * d);
			shadowPath.lineTo(centerX - 2 * d, centerY);
			shadowPath.lineTo(centerX - 2 * d + buttonSize - 1 * d, centerY - buttonSize / 2 + 1 * d);
			shadowPath.lineTo(centerX - 2 * d + buttonSize - 1 * d, centerY + buttonSize / 2 - 1 * d);
			shadowPath.lineTo(centerX - 2 * d, centerY);
			shadowPath.close();
			if (highlightColor <= 0) highlightColor = 0xffc78f00;
			break;
		case 1:
			// The mirror of type 0: two right-pointing triangles, the second reaching buttonSize
			// right of the first one's tip.
			basePath.moveTo(centerX + 2 * d, centerY);
			basePath.lineTo(centerX - buttonSize + 2 * d, centerY + buttonSize / 2);
			basePath.lineTo(centerX - buttonSize + 2 * d, centerY - buttonSize / 2);
			basePath.lineTo(centerX + 2 * d, centerY);
			basePath.lineTo(centerX + 2 * d, centerY - buttonSize / 2);
			basePath.lineTo(centerX + buttonSize + 2 * d, centerY);
			basePath.lineTo(centerX + 2 * d, centerY + buttonSize / 2);
			basePath.lineTo(centerX + 2 * d, centerY);
			basePath.close();

			shadowPath.moveTo(centerX + 2 * d, centerY);
			shadowPath.lineTo(centerX + 2 * d - buttonSize + 1, centerY + buttonSize / 2 - 1);
			shadowPath.lineTo(centerX + 2 * d - buttonSize + 1, centerY - buttonSize / 2 + 1);
			shadowPath.lineTo(centerX + 2 * d, centerY);
			shadowPath.lineTo(centerX + 2 * d, centerY - buttonSize / 2 + 1);
			shadowPath.lineTo(centerX + 2 * d + buttonSize - 1, centerY);
			shadowPath.lineTo(centerX + 2 * d, centerY + buttonSize / 2 - 1);
			shadowPath.lineTo(centerX + 2 * d, centerY);
			shadowPath.close();
			
			highlightColor = 0xffc78f00;
			break;
		case 2:
			basePath.addRect(centerX - buttonSize / 2, centerY - buttonSize / 2,
							centerX + buttonSize / 2, centerY + buttonSize / 2, Direction.CCW);
			shadowPath.addRect(centerX - buttonSize / 2 + 1 * d, centerY - buttonSize / 2 + 1, 
							centerX + buttonSize / 2 - 1 * d, centerY + buttonSize / 2 - 1, Direction.CCW);
			basePath.close();
			shadowPath.close();
			highlightColor = 0xffa76f00;
			break;
		case 3:
			// A right-pointing triangle moved 2d right: buttonSize 40 gives bSize 22, so it is 44
			// tall and 44 wide.
			float bSize = buttonSize * 0.55f;
			basePath.moveTo(centerX - bSize + 2 * d, centerY - bSize);
			basePath.lineTo(centerX + bSize + 2 * d, centerY);
			basePath.lineTo(centerX - bSize + 2 * d, centerY + bSize);
			basePath.lineTo(centerX - bSize + 2 * d, centerY - bSize);
			basePath.close();

			shadowPath.moveTo(centerX - bSize + 3 * d, centerY - bSize + 1 * d);
			shadowPath.lineTo(centerX + bSize + 1 * d, centerY);
			shadowPath.lineTo(centerX - bSize + 3 * d, centerY + bSize - 1 * d);
			shadowPath.lineTo(centerX - bSize + 3 * d, centerY - bSize + 1 * d);
			shadowPath.close();

			highlightColor = 0xff1a9009;
			break;
		case 4:
		    basePath.addCircle(centerX, centerY, buttonSize * 0.5f, Direction.CCW);
		    shadowPath.addCircle(centerX, centerY, (buttonSize * 0.5f) - 1, Direction.CCW);
		    
		    basePath.close();
		    shadowPath.close();
		    highlightColor = 0xffcccccc;
			break;
		    
		case 5:
			// A rounded outline twice as wide as buttonSize and buttonSize tall; draw strokes it
			// but never fills it.
			RectF bodyF = new RectF(
					centerX - buttonSize,
					centerY - buttonSize / 2,
					centerX + buttonSize,
					centerY + buttonSize / 2);
			basePath.addRoundRect(bodyF, iIn, iIn, Direction.CCW);
			basePath.close();
			RectF shadowF = new RectF(
					centerX - (buttonSize - 2),
					centerY - (buttonSize / 2 - 2),
					centerX + (buttonSize - 2),
					centerY + (buttonSize / 2 - 2));
			shadowPath.addRoundRect(shadowF, iIn, iIn, Direction.CCW);
			shadowPath.close();
			// On a screen at density 1 or below whose longer side is at most 480 px, the arrow
			// shrinks to 0.6 scale.
			if (d <= 1.0f && Math.max(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels) <= 480) scale = 0.6f;
			
			arrowPath = new Path();
			// The arrow is a left-pointing triangle on the outline's bottom edge, with its tip at
			// centerX - aS*scale and a base at centerX + 4*scale spanning 20*scale; aS is 12 at
			// density 1.5 or below and 6 above.
			int aS = d <= 1.5f ? 12 : 6;
			arrowPath.moveTo(centerX - aS * scale, centerY + buttonSize / 2);
			arrowPath.lineTo(centerX + 4 * scale, centerY + buttonSize / 2 - 10 * scale);
			arrowPath.lineTo(centerX + 4 * scale, centerY + buttonSize / 2 + 10 * scale);
			arrowPath.lineTo(centerX - aS * scale, centerY + buttonSize / 2);
			arrowPath.close();
			
			// One unit larger on each side and drawn under the arrow in grey, giving it a rim.
			arrowShadowPath = new Path();
			aS ++;
			arrowShadowPath.moveTo(centerX - aS * scale, centerY + buttonSize / 2);
			arrowShadowPath.lineTo(centerX + 5 * scale, centerY + buttonSize / 2 - 11 * scale);
			arrowShadowPath.lineTo(centerX + 5 * scale, centerY + buttonSize / 2 + 11 * scale);
			arrowShadowPath.lineTo(centerX - aS * scale, centerY + buttonSize / 2);
			arrowShadowPath.close();
			highlightColor = 0xffa76f00;
			break;
		case 6:
			// A bar from -0.7 to -0.2 buttonSize. draw draws it a second time 0.8*buttonSize to
			// the right, at +0.1 to +0.6, giving two bars.
			basePath.addRect(centerX - buttonSize * 0.7f, centerY - buttonSize / 2,
					centerX - buttonSize * 0.2f, centerY + buttonSize / 2, Direction.CCW);
			shadowPath.addRect(centerX - buttonSize * 0.7f + 1 * d, centerY - buttonSize / 2 + 1 * d, 
					centerX - buttonSize * 0.2f - 1 * d, centerY + buttonSize / 2 - 1 * d, Direction.CCW);
			basePath.close();
			shadowPath.close();
			if (highlightColor <= 0) highlightColor = 0xffa67e14;
			break;
		default:
		}
		// Types 9 to 13 draw a word, centred on the button and as tall as the glyphs.
		textSize = buttonSize;
		textX = centerX;
		// The baseline sits a third of buttonSize below the centre: buttonSize 40 with centerY 60
		// gives 73.
		textY = centerY + buttonSize / 3;
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas) {
		host.getInt(0);
		int aValue = host.getInt(65);
		int aFlags = host.getInt(68);
		boolean hasFocus = (aFlags & 0x01) != 0,
		 		xor = (aFlags & 0x02) != 0,
		 		pressed = (aFlags & 0x04) != 0;
		
		// Slot 1 holds an image index, with -1 meaning none; a new resource is decoded only when
		// the index differs from the last one.
		int iIndex = host.getInt(1);
		if (iIndex != -1 && imageIndex != iIndex) {
			imageIndex = iIndex;
			bitmap = BitmapFactory.decodeResource(context.getResources(), getDrawableId(imageIndex));
			if (bitmap != null) layoutBitmap();
		}
		int sType = host.getInt(66);

		// Frame colour, darker for theme index 0. While pressed the frame shrinks to innerBounds;
		// otherwise it fills the whole view.
		int iColor = 0xcc363636;
		if (theme.getThemeIndex() == 0) iColor = 0xcc060606;
		fillPaint.setColor(iColor);
		if (pressed) canvas.drawRoundRect(innerBounds, cornerRadius, cornerRadius, fillPaint);
		else canvas.drawRoundRect(outerBounds, cornerRadius, cornerRadius, fillPaint);
		
		fillPaint.setShader(shader);
	    RectF bodyF = pressed ? highlightBounds : innerBounds;
	    canvas.drawRoundRect(bodyF, cornerRadius, cornerRadius, fillPaint);
		fillPaint.setShader(null);

		// Glyph colour from slot 65: zero or below gives a dark per-type colour, also kept in
		// labelColor for type 5; 1 gives customColor unless it is -1, else the accent (theme
		// colour 10 for type 4); 2 shows the accent only with the xor flag. Values above 2 leave
		// the frame colour in fillPaint.
		if (aValue <= 0) {
			if (sType == 2) labelColor = DebugLog.scaleColor(theme.getColor(3), 0.35f);
			else if (sType == 3 || sType == 12) labelColor = 0xff042204;
			else if (sType == 4) labelColor = 0xff220303;
			else labelColor = 0xff282828;
			fillPaint.setColor(labelColor);
		} 
		else if (aValue == 1) {
			if (customColor != -1)  {
				fillPaint.setColor(customColor);
			} else {
				fillPaint.setColor(sType == 4 ? theme.getColor(10) : highlightColor);
			}	
		}
		else if (aValue == 2) { 
			if (xor) fillPaint.setColor(sType == 4 ? theme.getColor(10) : highlightColor);
			else {
				int iC = theme.getColor(0);
				if (sType == 2) iC = DebugLog.scaleColor(theme.getColor(3), 0.3f);
				else if (sType == 3 || sType == 5) iC = 0xff041a04;
				else if (sType == 4) iC = 0xff220303;
				fillPaint.setColor(iC);
			}
		}

		Path shape = pressed ? shadowPath : basePath;

		// Types 5 and 6 have their own branches; the remaining types below 9 are filled and then
		// outlined in grey.
		if (sType < 9 && sType != 5 && sType != 6) {
		 	canvas.drawPath(shape, fillPaint);
		 	strokePaint.setColor(0xff5f5f5f);
			strokePaint.setStrokeWidth(density * 1);
			canvas.drawPath(shape, strokePaint);
		}
		else if (sType == 5) {
			// A 6-density grey stroke under a 4-density coloured one leaves a one-density grey rim
			// on each side of the outline.
			strokePaint.setColor(0xff5f5f5f);
			strokePaint.setStrokeWidth(density * 6);
			canvas.drawPath(shape, strokePaint);
			fillPaint.setColor(0xff5f5f5f);
			canvas.drawPath(arrowShadowPath, fillPaint);
			strokePaint.setColor(aValue > 0 ? highlightColor : labelColor);
			strokePaint.setStrokeWidth(density * 4);
			canvas.drawPath(shape, strokePaint);
			fillPaint.setColor(aValue > 0 ? highlightColor : labelColor);
			canvas.drawPath(arrowPath, fillPaint);
		}
		else if (sType == 6) {
			canvas.drawPath(shape, fillPaint);
			strokePaint.setColor(0xff5f5f5f);
			strokePaint.setStrokeWidth(1f);
			canvas.drawPath(shape, strokePaint);
			// offset moves the stored path itself, so it is moved back afterwards; without that,
			// each draw would shift the glyph further right.
			shape.offset(buttonSize * 0.8f, 0);
			canvas.drawPath(shape, fillPaint);
			strokePaint.setColor(0xff5f5f5f);
			strokePaint.setStrokeWidth(1f);
			canvas.drawPath(shape, strokePaint);
			shape.offset(-(buttonSize * 0.8f), 0);
		}
		else if (sType == 12) {
		 	// Fixed colours regardless of the accent: 0 gives dark blue, and any other value gives
		 	// light blue.
		 	fillPaint.setColor(aValue == 0 ? 0xff0a0a33 : 0xff33b5e5);
		 	canvas.drawPath(shape, fillPaint);
			strokePaint.setColor(0xff5f5f5f);
			strokePaint.setStrokeWidth(1f);
			canvas.drawPath(shape, strokePaint);
			// A second copy width/7 to the left, moved back for the same reason as in type 6.
			shape.offset(-width / 7f, 0);
			canvas.drawPath(shape, fillPaint);
			strokePaint.setColor(0xff5f5f5f);
			strokePaint.setStrokeWidth(1f);
			canvas.drawPath(shape, strokePaint);
			shape.offset(width / 7f, 0);
			canvas.drawPath(pressed ? rightPath : leftPath, fillPaint);
			strokePaint.setColor(0xff5f5f5f);
			strokePaint.setStrokeWidth(1f);
			canvas.drawPath(pressed ? rightPath : leftPath, strokePaint);
		} 
		else if (sType >= 9 && sType <= 11) {
			textPaint.setTextSize(pressed ? textSize - 2 : textSize);
			textPaint.setColor(aValue == 0 ? 0xff0a0a33 : 0xff33b5e5);
			if (sType == 9) canvas.drawText("CUE", textX, textY, textPaint);
			if (sType == 10) canvas.drawText("CUP", textX, textY, textPaint);
			if (sType == 11) canvas.drawText("SYNC", textX, textY, textPaint);
		}
		else if (sType == 13) {
			textPaint.setTextSize(pressed ? textSize - 2 : textSize);
			textPaint.setColor(aValue == 0 ? 0xff0a0a33 : 0xff33b5e5);
			canvas.drawText("CUE", textX, textY, textPaint);
		 	canvas.drawPath(shape, fillPaint);
			strokePaint.setColor(0xff5f5f5f);
			strokePaint.setStrokeWidth(1f);
			canvas.drawPath(shape, strokePaint);
			// The second copy, half a buttonSize to the right, is always drawn in the dark colour.
			shape.offset(buttonSize * 0.5f, 0);
			fillPaint.setColor(0xff0a0a33);
			canvas.drawPath(shape, fillPaint);
			strokePaint.setColor(0xff5f5f5f);
			strokePaint.setStrokeWidth(1f);
			canvas.drawPath(shape, strokePaint);
			shape.offset(-buttonSize * 0.5f, 0);
		}
	}
}
