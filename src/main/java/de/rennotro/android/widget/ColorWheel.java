/*
 * A custom view for picking an ARGB color from a hue ring, a central preview swatch and three
 * sliders for saturation, value and alpha. init must run before the view is touched or drawn,
 * because it creates the paints, reads the display density to size everything, and decides whether
 * the sliders sit to the right of the ring or below it. Touches update hsv and alpha.
 * notifyColorChanged then turns them into selectedColor, tells each listener with finished false,
 * and redraws. A press that starts and ends on the swatch reports the color again with finished
 * true. onDraw renders the ring, the checkered swatch, the gradient sliders and the triangle
 * markers from these same fields.
 */
package de.rennotro.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Vector;

/**
 * onDraw creates a RectF and new gradient shaders on every frame, and this annotation silences the
 * lint check for allocating during drawing.
 */
@SuppressLint("DrawAllocation") 
public class ColorWheel extends View {
	private Paint wheelPaint, fillPaint, textPaint;
	private int[] gradientColors;
	/**
	 * wheelRadius is the radius of the central swatch, not of the ring. centerX and halfHeight are
	 * half the ring's extent. The three *SliderPos fields are the cross-axis coordinates of the
	 * marker tips.
	 */
	private int wheelRadius, centerX, currentColor, selectedColor, saturationSliderPos, halfHeight;
	/**
	 * init overwrites all of these, and it sets centerY to 0, so centerY drops out of every later
	 * sum.
	 */
	private int centerY = 60, valueSliderPos = 10, alphaSliderPos = 130, margin = 10;
	/**
	 * ringRadius is the radius of the ring stroke's center line. alpha runs from 0 to 1 and scales
	 * the alpha byte in notifyColorChanged.
	 */
	private float ringRadius, alpha = 1.0f, density = 1.0f;
	/**
	 * hsv holds the picked hue, saturation and value. Only baseHsv[0] is ever assigned, so its
	 * saturation and value stay 1 and it always describes the pure, fully bright hue that the
	 * slider gradients start from.
	 */
	private float[] hsv = new float[3], baseHsv = new float[] {120, 1.0f, 1.0f};
	/**
	 * touching is set when a press starts in the ring band, and it gates hue changes on move.
	 * dragging is set when a press starts on the swatch, and it makes the release report a
	 * finished color.
	 */
	private boolean touching, dragging;
	private Path path = new Path();
	/**
	 * A Vector allows duplicates, so a listener added twice is notified twice.
	 */
	private Vector<ColorChangeListener> listeners = new Vector<ColorChangeListener>();
	
	/**
	 * Set in init: when true the sliders lie to the right of the ring, otherwise below it.
	 */
	private boolean horizontal = false;
	/**
	 * An extra shift of the sliders along the layout axis, used only in horizontal mode.
	 */
	private int layoutOffset = 0;

	// density is still 1 here, init() recomputes all sizes
	@SuppressLint("NewApi")
	public ColorWheel(Context context) {
		super(context);
		centerX = (int)(100 * density);
		halfHeight = (int)(100 * density);
		wheelRadius = (int)(32 * density);
	}

	public ColorWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		centerX = (int)(100 * density);
		halfHeight = (int)(100 * density);
		wheelRadius = (int)(32 * density);
	}
	
	/**
	 * Sets up paints and sizes.
	 * @param listener may be null
	 * @param initCol initial ARGB color
	 */
	@SuppressLint("NewApi")
	public void init(ColorChangeListener listener, int initCol) {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		density = dm.density;
        // Horizontal means a landscape screen narrower than 1024 dp. For example, a screen 1280 px
        // wide at density 2 is 640 dp wide and qualifies.
        horizontal = dm.widthPixels > dm.heightPixels && dm.widthPixels / density < 1024;
		
		if (listener != null) listeners.add(listener);
		
		// The first and last stops are equal, so the sweep closes without a seam where the angle
		// wraps around.
		gradientColors = new int[] {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
	              0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
		
    	// The gradient is centered at the origin, which onDraw moves to the ring center with
    	// translate.
    	Shader s = new SweepGradient(0, 0, gradientColors, null);
        wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        wheelPaint.setShader(s);
        wheelPaint.setStyle(Paint.Style.STROKE);
        wheelPaint.setStrokeWidth(32 * density);
		
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(initCol);
        fillPaint.setStrokeWidth(5 * density);
        

		currentColor = initCol;
		selectedColor = initCol;
		Color.colorToHSV(initCol, hsv);
		baseHsv[0] = hsv[0];
		// Alpha comes from the top byte. For example, 0x80 gives 128/255 ≈ 0.50.
		alpha = ((currentColor >> 24) & 0xFF) / 255.0f;

		textPaint = new Paint();
		textPaint.setTextSize((int)(19 * density));
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xFFEEEEEE);

		centerX = (int)(100 * density);
		halfHeight = (int)(100 * density);
		wheelRadius = (int)(32 * density);
		margin = (int)(10 * density);
		centerY = 0;

		// This keeps the stroke's outer edge exactly centerX from the center. At density 2:
		// centerX is 200 and the stroke is 64, so ringRadius is 168.
		ringRadius = centerX - wheelPaint.getStrokeWidth() * 0.5f;
		// At density 2 these give 20 - 168 = -148, 20 - 30 = -10 and 168 - 40 = 128. These are the
		// left edges of the saturation, value and alpha columns that onDraw draws in vertical
		// mode.
		saturationSliderPos = (int)(margin - ringRadius); 
		valueSliderPos = (int)(margin - 15 * density);
		alphaSliderPos = (int)(ringRadius - margin * 2);

		layoutOffset = (int)(10 * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored and a fixed size is reported. At density 2 that is 440 by
		// 680 px in vertical mode and 700 by 440 px in horizontal mode.
		if (horizontal) 
			setMeasuredDimension((int)(centerX * 2 + 150 * density), (int)(halfHeight * 2 + 20 * density));
		else 
			setMeasuredDimension((int)(centerX * 2 + 20 * density), (int)(halfHeight * 2 + 140 * density));
	}

	/**
	 * handle ontouch events
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are made relative to the ring center: x is offset by centerX, and y by
		// halfHeight, since centerY is 0 after init.
		float x = event.getX() - centerX;
			float y = event.getY() - centerY - halfHeight;

			boolean outer = false;
			boolean inner = false;
			boolean bt = false, st = false,vt = false, at = false;
			double d = Math.sqrt(x * x + y * y);
			// outer is true when the touch lies within wheelRadius, that is, on the central
			// swatch.
			outer = (d <= wheelRadius) ;
			int sliderWidth = (int)(30 * density), p1 = (int)(35 * density), p2 = (int)(115 * density);
			float p3 = 80 * density;
			
			if (y < -ringRadius) 
				bt = (x > ringRadius - 10) ;
			
			// inner is the horizontal band reaching from the ring's top stroke edge to its bottom
			// one. In horizontal mode it is also cut off at the ring's right edge, so touches on
			// the sliders do not count as ring touches.
			inner = (y > -ringRadius - wheelPaint.getStrokeWidth() * 0.5f) &&
					(y < ringRadius + wheelPaint.getStrokeWidth() * 0.5f);
				if (horizontal)  inner = inner && (x < ringRadius + wheelPaint.getStrokeWidth() * 0.5f);
				
			// The slider zones lie past the ring along the layout axis and are split across it
			// into three bands at ±30 dp: saturation, value and alpha.
			if (horizontal) {
				st = (x > ringRadius ) && (y < -sliderWidth );
				vt = (x > ringRadius ) && (y >= -sliderWidth ) && (y <= sliderWidth );
				at = (x > ringRadius ) && (y > sliderWidth );
			} else {
				st = (y > ringRadius ) && (x < -sliderWidth );
				vt = (y > ringRadius ) && (x >= -sliderWidth ) && (x <= sliderWidth );
				at = (y > ringRadius ) && (x > sliderWidth );
			}

			int action = event.getAction();
			
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Both flags are decided once per gesture here and are only cleared on
					// release.
					touching = inner;
					dragging = inner && outer;
					if (!outer && inner) {
						// atan2 gives -π..π. Dividing by 2π and wrapping negatives gives 0..1, and
						// the hue is 360 - unit*360. A touch straight right gives unit 0 and hue
						// 360. A touch straight down (screen y grows downward) gives unit 0.25 and
						// hue 270.
						float angle = (float) Math.atan2(y, x);
						float unit = angle / 6.283185f;
						if (unit < 0) {
							unit += 1;
						}
						hsv[0] = baseHsv[0] = 360 - (unit * 360);
						notifyColorChanged();
					} 
					break;
				case MotionEvent.ACTION_MOVE:
					
					if (inner && touching) {
						// A break here leaves the whole switch, so no notification is sent for
						// this move.
						if ((y > centerY + ringRadius) ||  (outer)) break;
						float angle = (float) Math.atan2(y, x);
						float unit = angle / 6.283185f;
						if (unit < 0) {
							unit += 1;
						}
						hsv[0] = baseHsv[0] = 360 - (unit * 360);
					} else if (st) {
						if (horizontal) {
							// Positions outside [ringRadius+p1, ringRadius+p2] are ignored.
							// Inside, the value falls linearly from 1 at the start to 0 at the end
							// over p3 = p2 - p1 = 80 dp.
							if ((x < ringRadius + p1 + layoutOffset ) || (x > ringRadius + p2 + layoutOffset)) break;
							hsv[1] = 1 - (x - (ringRadius + p1 + layoutOffset)) / p3;
						} else {
							if ((y < ringRadius + p1) || (y > ringRadius + p2)) break;
							// At density 1 with ringRadius 84: y 119 gives 1, y 159 gives 0.5, and
							// y 199 gives 0.
							hsv[1] = 1 - (y - (ringRadius + p1)) / p3;
						}
					} else if (vt) {
						 if (horizontal) {
							if ((x < ringRadius + p1 + layoutOffset) || (x > ringRadius + p2 + layoutOffset)) break;
							hsv[2] = 1 - (x - (ringRadius + p1 + layoutOffset)) / p3;
						} else {
							if ((y < ringRadius + p1) || (y > ringRadius + p2)) break;
							hsv[2] = 1 - (y - (ringRadius + p1)) / p3;
						}
					} else if (at) {
						if (horizontal) {
							if ((x < ringRadius + p1 + layoutOffset) || (x > ringRadius + p2 + layoutOffset)) break;
							alpha = 1 - (x - (ringRadius + p1 + layoutOffset)) / p3;
						} else {
							if ((y < ringRadius + p1) || (y > ringRadius + p2)) break;
							alpha = 1 - (y - (ringRadius + p1)) / p3;
						}
					}
					
					// This is reached by every move that no break cut short, including moves
					// outside all zones, where hsv and alpha are unchanged.
					notifyColorChanged();
					break;
				case MotionEvent.ACTION_UP:
					touching = false;
					// Only a press that began on the swatch and is released on it is reported with
					// finished true.
					if (dragging) {
						if (outer) {
							for (ColorChangeListener c : listeners) {
								c.onColorChanged(selectedColor, true);
							}
							// The soft keyboard is hidden after such a pick, and any failure is
							// ignored.
							try {
								InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(getWindowToken(), 0);
							} catch (Exception e) {
							}
						}
						dragging = false;
						invalidate();
					}
					break;
			}
			// Consuming every event keeps the following move and up events coming to this view.
			return true;
	}
	
	@SuppressLint("NewApi") 
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// Because baseHsv's saturation and value stay 1, baseCol is the pure hue at full
			// brightness.
			int baseCol = Color.HSVToColor(255, baseHsv);
			// Moves the origin to the ring center, which lies centerX in from both the left and
			// top edges.
			canvas.translate(centerX, centerX);
			canvas.drawOval(new RectF(-ringRadius + margin, -ringRadius + centerY, 
					ringRadius + margin, ringRadius + centerY), wheelPaint);

			canvas.save();
			// The clip limits the checkerboard to the swatch circle. path is reset after restore
			// so it can be reused for the markers.
			path.addCircle(margin, centerY, wheelRadius - 0, Path.Direction.CCW);
			canvas.clipPath(path, Region.Op.INTERSECT);
			boolean d = false;

			// Squares of 10 dp alternate between two greys. The int loop variables truncate each
			// float step.
			for (int i = margin - wheelRadius; i < margin + wheelRadius; i += 10 * density) {
				for (int j = centerY - wheelRadius; j < centerY + wheelRadius; j += 10 * density) {
					d = !d;
					fillPaint.setColor(d ? 0xFF666666 : 0xFF999999);
					canvas.drawRect(i, j, i + 10 * density, j + 10 * density, fillPaint);
				}
			}
			canvas.restore();
			path.reset();
			
			// The selected color, including its alpha, is drawn over the checkerboard, so
			// transparency shows through as the pattern.
			fillPaint.setColor(selectedColor);
			canvas.drawCircle(margin, centerY, wheelRadius , fillPaint);

			textPaint.setColor(0xFF888888);
			textPaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(margin, centerY, wheelRadius , textPaint);

			Shader s;
			
			fillPaint.setColor(baseCol | 0xFF000000);
			int sliderStart = (int)(35 * density), sliderEnd = (int)(115 * density);
			
			// Saturation slider: the pure hue at the start and white at the end, matching the
			// touch mapping of 1 at the start and 0 at the end.
			if (horizontal)
				s = new LinearGradient(ringRadius + centerY + sliderStart + layoutOffset, 0, 
						ringRadius + centerY + sliderEnd + layoutOffset, 0, baseCol | 0xFF000000, 0xFFFFFFFF, Shader.TileMode.CLAMP);
			else
				s = new LinearGradient(0, ringRadius + centerY + sliderStart, 
						0, ringRadius + centerY + sliderEnd, baseCol | 0xFF000000, 0xFFFFFFFF, Shader.TileMode.CLAMP);
			fillPaint.setShader(s);
				if (!horizontal)
					canvas.drawRect(-ringRadius + margin,ringRadius + centerY + sliderStart, 
							-ringRadius + margin + 30 * density, ringRadius + centerY + sliderEnd, fillPaint);				
				else
					canvas.drawRect(ringRadius + centerY + sliderStart + layoutOffset,-ringRadius + margin ,
							ringRadius + centerY + sliderEnd + layoutOffset, -ringRadius + margin + 30 * density, fillPaint);
			
			// Value slider: the pure hue fading to black.
			if (horizontal)
				s = new LinearGradient(ringRadius + centerY + sliderStart + layoutOffset, 0, 
						ringRadius + centerY + sliderEnd + layoutOffset, 0, baseCol | 0xFF000000, 0xFF000000, Shader.TileMode.CLAMP);
			else
				s = new LinearGradient(0, ringRadius + centerY + sliderStart, 
						0, ringRadius + centerY + sliderEnd, baseCol | 0xFF000000, 0xFF000000, Shader.TileMode.CLAMP);
			fillPaint.setShader(s);
		
				if (horizontal)
					canvas.drawRect(ringRadius + centerY + sliderStart + layoutOffset, margin - 15 * density, 
						ringRadius + centerY + sliderEnd + layoutOffset, margin + 15 * density, fillPaint);
				else
					canvas.drawRect(margin - 15 * density, ringRadius + centerY + sliderStart, 
						margin + 15 * density, ringRadius + centerY + sliderEnd, fillPaint);

			fillPaint.setShader(null);
			fillPaint.setColor(0xFF999999);

				// Alpha slider background: a light grey fill, with darker squares drawn on
				// alternate cells below.
				if (horizontal)
					canvas.drawRect(ringRadius + centerY + sliderStart + layoutOffset,ringRadius - margin * 2, 
						ringRadius + centerY + sliderEnd + layoutOffset, ringRadius + margin, fillPaint);
				else
					canvas.drawRect(ringRadius - margin * 2,ringRadius + centerY + sliderStart ,
							ringRadius + margin, ringRadius + centerY + sliderEnd, fillPaint);

			fillPaint.setColor(0xFF666666);
			// the alpha slider's checkerboard starts its own pattern
			d = false;
			if (horizontal)
				for (int i = (int)(ringRadius + centerY + sliderStart + layoutOffset); i < ringRadius + centerY + sliderEnd + layoutOffset; i += 10 * density) {
					for (int j = (int)(ringRadius - margin * 2); j < ringRadius + margin; j += 10 * density) {
						d = !d;
						if (d) canvas.drawRect(i, j, Math.min(i + 10 * density, ringRadius + centerY + sliderEnd + layoutOffset), j + 10 * density, fillPaint);
					}
				}
			else
				for (int i = (int)(ringRadius - 20 * density); i < ringRadius + 10 * density; i += 10 * density) {
					for (int j = (int)ringRadius + centerY + sliderStart; j < ringRadius + centerY + sliderEnd; j += 10 * density) {
						d = !d;
						if (d) canvas.drawRect(i, j, Math.min(i + 10 * density, ringRadius + margin), j + 10 * density, fillPaint);
					}
					// An extra flip per column: with an even cell count per column (80 dp / 10 dp
					// = 8), the cells would otherwise line up in stripes instead of a
					// checkerboard.
					d = !d;
				}

			// The gradient runs from the opaque hue to the same hue with alpha 0 and is drawn over
			// the checkerboard.
			if (horizontal)
				s = new LinearGradient(ringRadius + centerY + sliderStart + layoutOffset, 0, 
						ringRadius + centerY + sliderEnd + layoutOffset, 0, baseCol | 0xFF000000, baseCol & 0x00FFFFFF, Shader.TileMode.CLAMP);
			else
				s = new LinearGradient(0, ringRadius + centerY + sliderStart, 
						0, ringRadius + centerY + sliderEnd, baseCol | 0xFF000000, baseCol & 0x00FFFFFF, Shader.TileMode.CLAMP);
			
			fillPaint.setShader(s);
			if (horizontal)
				canvas.drawRect(ringRadius + centerY + sliderStart + layoutOffset, ringRadius - 20 * density, 
						ringRadius + centerY + sliderEnd + layoutOffset, ringRadius + 10 * density, fillPaint);
			else
				canvas.drawRect(ringRadius - 20 * density, ringRadius + centerY + sliderStart, 
						ringRadius + 10 * density, ringRadius + centerY + sliderEnd, fillPaint);

			
			fillPaint.setShader(null);
			fillPaint.setColor(0xFF999999);
			// The marker position mirrors the touch mapping: 1 puts it at sliderStart and 0 at
			// sliderEnd. In vertical mode at density 1 with ringRadius 84, hsv[1] = 0.5 gives 84 +
			// 115 - 40 = 159.
			int sPos = horizontal ? (int)(ringRadius + margin + sliderEnd - hsv[1] * (sliderEnd - sliderStart)) :
					(int)(ringRadius + centerY + sliderEnd - hsv[1] * (sliderEnd - sliderStart));
			if (horizontal) {
				path.moveTo(sPos, saturationSliderPos);
				// The triangle's base corners are clamped to the slider ends, so the marker never
				// reaches past them.
				path.lineTo(Math.max(sPos - 6 * density, (int)(ringRadius + centerY + sliderStart + layoutOffset)), saturationSliderPos + 10 * density);
				path.lineTo(Math.min(sPos + 6 * density, (int)(ringRadius + centerY + sliderEnd + layoutOffset)), saturationSliderPos + 10 * density);
				path.lineTo(sPos, saturationSliderPos);
			} else {
				path.moveTo(saturationSliderPos, sPos);
				path.lineTo(saturationSliderPos + 10* density, Math.max(sPos - 6 * density, (int)(ringRadius + centerY + sliderStart)));
				path.lineTo(saturationSliderPos + 10* density, Math.min(sPos + 6 * density, (int)(ringRadius + centerY + sliderEnd)));
				path.lineTo(saturationSliderPos, sPos);
			}
			path.close();
			canvas.drawPath(path, fillPaint);
			// rewind empties the path so the next marker starts fresh.
			path.rewind();

			sPos = horizontal ? 
					(int)(ringRadius + margin + sliderEnd - hsv[2] * (sliderEnd - sliderStart)) :
					(int)(ringRadius + centerY + sliderEnd - hsv[2] * (sliderEnd - sliderStart));
			if (horizontal) {
				path.moveTo(sPos, valueSliderPos);
				path.lineTo(Math.max(sPos - 6 * density, (int)(ringRadius + centerY + sliderStart + layoutOffset)), valueSliderPos + 10 * density);
				path.lineTo(Math.min(sPos + 6 * density, (int)(ringRadius + centerY + sliderEnd + layoutOffset)), valueSliderPos + 10 * density);
				path.lineTo(sPos, valueSliderPos);
			} else {
				path.moveTo(valueSliderPos , sPos);
				path.lineTo(valueSliderPos + 10 * density, Math.max(sPos - 6 * density, (int)(ringRadius + centerY + sliderStart)));
				path.lineTo(valueSliderPos + 10 * density, Math.min(sPos + 6 * density, (int)(ringRadius + centerY + sliderEnd)));
				path.lineTo(valueSliderPos, sPos);
			}
			path.close();
			canvas.drawPath(path, fillPaint);
			path.rewind();

			sPos = horizontal ? 
					(int)(ringRadius + margin + sliderEnd - alpha * (sliderEnd - sliderStart)) :
					(int)(ringRadius + centerY + sliderEnd - alpha * (sliderEnd - sliderStart));
			if (horizontal) {
				path.moveTo(sPos, alphaSliderPos);
				path.lineTo(Math.max(sPos - 6 * density, (int)(ringRadius + centerY + sliderStart + layoutOffset)), alphaSliderPos +  10 * density);
				path.lineTo(Math.min(sPos + 6 * density, (int)(ringRadius + centerY + sliderEnd + layoutOffset)), alphaSliderPos +  10 * density);
				path.lineTo(sPos, alphaSliderPos);
			} else {
				path.moveTo(alphaSliderPos, sPos);
				path.lineTo(alphaSliderPos + 10 * density, Math.max(sPos - 6 * density, (int)(ringRadius + centerY + sliderStart)));
				path.lineTo(alphaSliderPos + 10 * density, Math.min(sPos + 6 * density, (int)(ringRadius + centerY + sliderEnd)));
				path.lineTo(alphaSliderPos, sPos);
			}

			path.close();
			canvas.drawPath(path, fillPaint);
			path.rewind();

			fillPaint.setColor(currentColor);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Recomputes the selected color from hsv and alpha and notifies the listeners.
	 */
	private void notifyColorChanged() {
		// Keeps the hue used by the slider gradients in step with the picked hue.
		baseHsv[0] = hsv[0];
		// The alpha byte is truncated, so alpha 0.5 gives 127.
		selectedColor = Color.HSVToColor((int)(255 * alpha), hsv);
		fillPaint.setColor(selectedColor);
		for (ColorChangeListener c : listeners) {
			// finished is false for every intermediate change. Only a release on the swatch sends
			// true.
			c.onColorChanged(selectedColor, false);
		}
		invalidate();
	}
	
	/**
	 * color is an ARGB int. finished tells whether the user confirmed the pick.
	 */
	public interface ColorChangeListener {
		public void onColorChanged(int color, boolean finished);
	}
	
	public void addListener(ColorChangeListener l) {
		listeners.add(l);
	}
	
	/**
	 * This needs init first, because notifyColorChanged sets fillPaint. Listeners are told with
	 * finished false, and selectedColor is rebuilt from the derived hsv and alpha.
	 */
	public void setColor(int color) {
		currentColor = color;
		selectedColor = color;
		alpha = ((currentColor >> 24) & 0xFF) / 255.0f;
		Color.colorToHSV(color, hsv);
		baseHsv[0] = hsv[0];
		notifyColorChanged();
	}
}
