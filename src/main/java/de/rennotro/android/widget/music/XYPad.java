/*
 * XYPad is a touch-driven two-axis controller view. Its primary pointer moves a knob, and it
 * reports normalized X, Y (Y inverted so the bottom is 0) and a derived Z value to registered
 * GestureListeners. The first onDraw measures the clip area and computes the offsets, ranges, dot
 * sizes and bounds that onTouch2, snapBack and setPosition depend on, and bounds stays null until
 * then. A second pointer starts a pinch in handlePinch, which rescales the grid or, in locked
 * mode, the parent's padding, and a quick re-tap in locked mode unlocks the pad. On release,
 * snapBack returns the knob to the center, either at once or on a background thread that steps
 * toward it and notifies listeners each frame.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Draws either through a ComponentRenderer, when one is set, or through its own style 0
 * (concentric rings) or style 1 (flat background with a cross of dots). It exposes position, Z,
 * flags and label to the preference layer.
 */
public class XYPad extends MultitouchComponent implements PreferenceNode,
		SkinHost {

	/**
	 * Property ids answered by getInt (position, Z, flags) and getObject (label); any other id
	 * yields -1 or null.
	 */
	protected static final int A_POS_X = 0x90;
	protected static final int A_POS_Y = 0x91;
	protected static final int A_VALUE_Z = 0x92;
	protected static final int A_FLAGS = 0x93;
	protected static final int A_LAB = 0x94;

	// states
	private static final int FS_SHOW_HATCH = 1 << 0; // show a coordinate
														// hatch

	private static final int S_LOCKED_MODE = 1 << 2; // locked mode

	/**
	 * A padId of 0 makes every derived Z value -1 instead of the X/Y average.
	 */
	private int padId;
	/**
	 * -1 until the first onDraw, where the style sets the offset to 0 (style 1) or 3*scale (style
	 * 0).
	 */
	private int offsetX = -1; // keep offset for non-full-screen XYPads
	private int offsetY = -1;
	private int centerX; // center of the pad
	private int centerY;
	/**
	 * -1 means unknown. The first draw fills it from the parent's left padding, setLockedMode may
	 * set it, and locked-mode pinches move it by one pixel per event.
	 */
	private int paddingInset = -1;
	/**
	 * 0 draws rings, 1 draws the dot cross; any other value draws nothing unless a renderer is
	 * set.
	 */
	private int styleMode = 1;
	/**
	 * Pointer ids are -1 when no such pointer is tracked.
	 */
	private int primaryPointer = -1; // id for primary pointer
	private int secondaryPointer = -1; // id for secondary pointer
	private int gridColumns = 4; // horizontal resolution (when working
	// quantized)
	private int gridRows = 4; // vertical resolution (when working
	// quantized)

	private int savedColumns = 4, savedRows = 4; // saved grid settings - base
													// for pinch scaling
	private int screenOrientation; // 0 = landscape screen, 1 = portrait
	/**
	 * Pixel position relative to the view, including the style offset.
	 */
	private int posX, posY; // current touch position (pixels)
	/**
	 * Pinches are only honoured when the secondary down follows this primary down within 1000 ms.
	 */
	private long touchDownTime; // time of primary pointer down
	private long lastEventTime; // time of secondary pointer down for
	// gesture identification
	private int lastPointer = -1; // id of last pointer for synchronizing
									// lock-toggle detection
	private int ringCount; // hatched ring count
	private int ringStep; // custom style ring size increment
	private int gridStrokeWidth; // custom style line stroke width
	/**
	 * Bits from this field are merged into the A_FLAGS value.
	 */
	private int stateFlags = 0; // state flags (see S_*)

	private Element xmlNode; // DOM node of this component or null
	private String label;
	private ComponentRenderer renderer; // alternative display engine (e.g. image
										// based)

	private Rect bounds; // bounding rectangle for calculations, absolute
							// screen position

	private int sensorId; // accelerometer reference, 0 or less for no
							// accelerometer use
	private float rangeX = 1, rangeY = 1; // range values after clipping
											// boundaries have been subtracted

	private float normX, normY; // last externally set normalized position
	/**
	 * -1 means unset. In style 1 the sensor circle is drawn only when it is 0 or more, with radius
	 * min(clipRight, clipBottom) times this fraction.
	 */
	private float ringFraction = -1; // for use as circle radius (pref)
	/**
	 * Average of normalized X and inverted Y, or -1 when padId is 0. getInt returns it as float
	 * bits.
	 */
	private float valueZ = .5f; // synthetic Z position (pref)
	/**
	 * Set by setPadState. A value of 0 or less makes the first draw place that axis at the center.
	 */
	private float stateX, stateY; // restored pad state (normalized)

	private int knobRadius;

	private boolean showGrid; // show a coordinate grid
	private boolean positionEnabled = true;
	private boolean lockedMode;
	/**
	 * Each locked-mode pinch event compares its scale with this value to decide between growing
	 * and shrinking the pad.
	 */
	private float lastScale; // for locked mode - size adjustment method
	private boolean touchscreenTakeover; // external touchscreen
											// takes over after pad
											// interaction has been
											// invoked
	private boolean managedDevice; // ARC (Chrome OS) device
	/**
	 * Upper limit for the parent's padding while shrinking by pinch: a quarter of the smaller
	 * screen side.
	 */
	private int edgeSize; // max padding in locked mode

	// snap-back mode members
	private int snapBackMode; // snap back behaviour -
	// 0 = none, 1..3 = animated (1 slowest), 4 =
	// immediately
	private int snapBackAxes; // snap back axis - 0 = both,
	// 1 = X, 2 = Y
	private float animX, animY; // animated position
	/**
	 * Computed once per run as the initial distance to the center divided by the speed divisor.
	 */
	private float velX, velY; // animation step per frame
	/**
	 * Incremented by each new snap-back run and by each primary touch-down; a running animation
	 * thread sees the mismatch and stops. Volatile because the animation thread reads it.
	 */
	private volatile int snapBackRun; // current snap-back run, older runs stop
	/**
	 * Indexed by snapBackMode - 1. Example: a 360 px offset in mode 1 moves 10 px per frame, in
	 * mode 3 it moves 36 px.
	 */
	float[] scaleLevels = new float[] { 36, 18, 10 }; // snap back
														// speed
														// divisors
	private int animDelay = 12; // rendering delay for
								// transitions
	private boolean outsideBounds; // touchscreen pointer active while sensor
									// is in use

	private int[] baseRadii = { 5, 4, 3, 2 };
	/**
	 * Scaled copies of baseRadii: index 0 is the center dot, 1 to 3 the shrinking outer dots of
	 * the cross.
	 */
	private int[] radii = { 5, 4, 3, 2 };
	private int[] baseRingOffsets = { 32, 60, 88 };
	/**
	 * Distances from the knob to the three dots on each arm of the cross, scaled from
	 * baseRingOffsets.
	 */
	private int[] ringOffsets = { 32, 60, 88 };

	/**
	 * Where the secondary pointer went down; together with point it gives the starting span of a
	 * pinch.
	 */
	private Point lastTouch = new Point();

	/**
	 * Iterated on the UI thread and on the snap-back animation thread.
	 */
	private Vector<GestureListener> gestureListeners = new Vector<GestureListener>(); // listener
																				// list

	public XYPad(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		new Point();

		initFromAttributes(attrs);

		// Checks for the ARC device-management feature. On any exception managedDevice stays
		// false, which disables the clip-height workaround in onDraw.
		try {
			managedDevice = context.getPackageManager().hasSystemFeature(
					"org.chromium.arc.device_management");
		} catch (Exception e) {
		}
	}

	public XYPad(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
		initFromAttributes(attrs);
	}

	/** Constructor for instantiation in code. */
	public XYPad(final Context context) {
		// Passes null attributes through the two-argument constructor, then runs initialize().
		this(context, null);
		initialize();
	}

	/**
	 * Get current grid settings. Only relevant/set if XYPad is in grid/snap
	 * mode.
	 * 
	 * @return int (2) columns and rows
	 */
	public int[] getGrid() {
		// Returns a fresh array each call, so callers may modify it.
		return new int[] { gridColumns, gridRows };
	}

	public int getPadID() {
		return padId;
	}

	public String getPadState() {
		// Only the first 8 bytes are written: normalized X as a float at offset 0 and Y at offset
		// 4, the layout setPadState reads back.
		byte[] state = new byte[8 * 8];

		// Once the pad has been measured, it normalizes by the measured clip size, otherwise by
		// the view size. Example: posX 150 with clipRight 300 stores 0.5.
		if (clipRight > 0 && clipBottom > 0) {
			DebugLog.writeFloat((float) posX / clipRight, state, 0); // x
			DebugLog.writeFloat((float) posY / clipBottom, state, 4); // y
		} else {
			DebugLog.writeFloat((float) posX / getWidth(), state, 0); // x
			DebugLog.writeFloat((float) posY / getHeight(), state, 4); // y
		}

		return DebugLog.formatBytes(state, null, false);
	}

	@Override
	public Element getXMLNode() {
		return xmlNode;
	}

	/** Snap the pad to the center... */
	private void snapBack() {
		// Snap-back is skipped while an accelerometer drives the pad.
		if (sensorId > 0)
			return;
		try {

			// The animation starts from the current knob position, with the initial 12 ms frame
			// delay.
			animX = posX;
			animY = posY;
			animDelay = 12;

			// Modes 1 to 3 animate on a new thread, mode 4 jumps at once, and any other mode does
			// nothing.
			switch (snapBackMode) {
			case 1:
			case 2:
			case 3:
				// Captures this run's id; a later run or touch-down changes snapBackRun and ends
				// this loop at the check below.
				final int runId = ++snapBackRun;
				Runnable snapBackRunnable = new Runnable() {
					public void run() {
						// The center is half the clip size with integer division; the style offset
						// is not added here.
						final float centerX = clipRight / 2;
						final float centerY = clipBottom / 2;

						final float dx = animX - centerX; // compensate...
						final float dy = animY - centerY;

						velX = dx / scaleLevels[snapBackMode - 1];
						velY = dy / scaleLevels[snapBackMode - 1];

						// Bit 1 marks X done and bit 2 marks Y done. Axes 1 (X only) pre-marks Y,
						// axes 2 pre-marks X, and the loop ends when both bits are set (3).
						int stopFlag = snapBackAxes == 1 ? 2 : snapBackAxes == 2 ? 1 : 0;

						// Caps the frames at (4 - mode) * 20 + 1: 61 frames for mode 1, 21 for
						// mode 3.
						for (int i = 0; i <= (4 - snapBackMode) * 20
								&& stopFlag < 3; i++) {

							// Axes 0 (both) or 1 (X only) animate X.
							if (snapBackAxes <= 1)
								if (Math.abs(animX - centerX) < .05)
									stopFlag = stopFlag | 1;
								else {
									if (animX > centerX)
										animX -= Math.abs(velX);
									else
										animX += Math.abs(velX);

									// When X is the dominant offset (signed comparison of dx and
									// dy) and the knob is within dx / (4 / mode) of the center,
									// each frame shortens the delay by 1 ms, down to 5 ms.
									if (dx > dy
											&& Math.abs(animX - centerX) < dx
													/ (4f / snapBackMode)
											&& animDelay > 5)
										animDelay--;
								}

							// Axes 0 (both) or 2 (Y only) animate Y.
							if (snapBackAxes % 2 == 0)
								if (Math.abs(animY - centerY) < .05)
									stopFlag = stopFlag | 2;
								else {
									if (animY > centerY)
										animY -= Math.abs(velY);
									else
										animY += Math.abs(velY);

									if (dy > dx
											&& Math.abs(animY - centerY) < dy
													/ (4f / snapBackMode)
											&& animDelay > 5)
										animDelay--;
								}

							// Stops before writing the position, so a superseded run never
							// overwrites a newer touch.
							if (runId != snapBackRun)
								break;
							posX = (int) animX;
							posY = (int) animY;

							// Y is inverted so the bottom of the pad reports 0.
							final float normX = posX / rangeX;
							final float normY = 1 - posY / rangeY;

							float ndx = padId != 0 ? (normX + normY) / 2 : -1;

							valueZ = ndx;

							for (GestureListener l : gestureListeners)
								l.onPointerMove(padId, normX, normY, ndx);

							// postInvalidate because this runs off the UI thread.
							postInvalidate();

							try {
								// One frame per animDelay milliseconds; an interrupt just shortens
								// that frame.
								Thread.sleep(animDelay);
							} catch (InterruptedException e) {
							}
						}
					}
				};

				Thread snapBackThread = new Thread(snapBackRunnable);
				snapBackThread.start();

				break;
			case 4:
				// Immediate mode puts the knob at the center plus the style offset and notifies
				// listeners once.
				posX = clipRight / 2 + offsetX;
				posY = clipBottom / 2 + offsetY;

				final float normX = posX / rangeX;
				final float normY = 1 - posY / rangeY;
				final float ndx = this.padId != 0 ? (normX + normY) / 2 : -1;

				for (GestureListener l : gestureListeners)
					l.onPointerMove(this.padId, normX, normY, ndx);

				this.postInvalidate();

			}

		} catch (Exception e) {
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			// Fills clipRect with the canvas clip bounds.
			canvas.getClipBounds(this.clipRect);

			// Read lazily because the parent may not be attached when the view is constructed.
			if (paddingInset < 0) {
				try {
					paddingInset = ((ViewGroup) getParent()).getPaddingLeft();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// On ARC devices the clip height may change on touch/release,
			// which leads to incorrect values.
			// Workaround therefore: Reset position, size and offset...
			if (managedDevice && clipBottom != -1) {
				// A height drift of more than 16 px resets the clip size and dataOffset to -1. The
				// one-time setup below then runs again, and the touch code re-reads the screen
				// location.
				canvas.getClipBounds(this.clipRect);
				if (Math.abs((clipRect.bottom - clipRect.top) - clipBottom) > 16) {
					clipBottom = clipRight = this.dataOffset[0] = this.dataOffset[1] = -1;
				}
			}

			// Runs on the first draw and again after resetSize or the ARC reset.
			if (clipRight < 0 && clipBottom < 0) { // do this only once, at
													// start...
				canvas.getClipBounds(this.clipRect);
				clipRight = clipRect.right;
				clipBottom = clipRect.bottom;

				centerX = (clipRight / 2);
				centerY = (clipBottom / 2);

				// These ranges use the offsets from before the style is chosen; they are
				// recomputed after the style sets its offsets.
				rangeX = clipRight - offsetX * 2; // compensate for offset
				rangeY = clipBottom - offsetY * 2;

				if (styleMode == 0) {
					offsetX = (int) (3 * scale);
					offsetY = (int) (3 * scaleCopy);
					knobRadius = (int) (20 * scale);
					double l = (clipRight / 28) * scale;
					l *= screenOrientation + 1.2;
					ringStep = (int) l;
				} else if (styleMode == 1) {
					offsetX = 0;
					offsetY = 0;
					this.strokePaint.setColor(colors[0]);

					int sizedp = (int) (density * 11 + .5f) / 2;
					this.strokePaint.setStrokeWidth(3);

					// calculate size diffs, taking into
					// consideration screen resolution and xypad size in
					// comparison
					float s = Math.max(rangeX, rangeY)
							/ Math.min(screenWidth, screenHeight);
					if (Math.max(screenWidth, screenHeight) > 1000
							&& density <= 2)
						s = Math.min(1, s * 1.5f);

					// cap ...
					if (s > 1.5f)
						s = 1.5f;
					// Example: base radius 5 at density 2 with s = 1 gives (10 + 0.5) * 1,
					// truncated to 10 px.
					for (int i = 0; i < radii.length; i++)
						radii[i] = (int) ((this.baseRadii[i] * density + .5f) * s);
					for (int i = 0; i < ringOffsets.length; i++)
						ringOffsets[i] = (int) ((this.baseRingOffsets[i]
								* density + .5f) * s);
					fillPaint.setTextSize(s * density * 16);

					knobRadius = (int) ((9 * density + .5f) * s);
					// The ring spacing is a quarter of the knob radius.
					ringStep = knobRadius / 4;

					fillPaint.setAntiAlias(true);
					fillPaint.setTextSize(16 * density);
				}

				rangeX = clipRight - offsetX * 2; // compensate for offset
				rangeY = clipBottom - offsetY * 2;

				// In view-local coordinates until the touch code or setPosition adds the screen
				// location.
				bounds = new Rect(offsetX, offsetX, clipRight, clipBottom);

				// Restores a saved position. Example: stateX 0.25 with clipRight 400 and offset 0
				// gives posX 100.
				if (stateX > 0)
					posX = (int) ((clipRight * stateX) + offsetX);
				else
					posX = ((clipRight / 2) + offsetX);

				if (stateY > 0)
					posY = (int) ((clipBottom * stateY) + offsetY);
				else
					posY = ((clipBottom / 2) + offsetY);

				// Z is restored only when both axes were saved; Y is inverted as in the touch
				// path.
				if (stateX > 0 && stateY > 0)
					valueZ = padId == 0 ? -1 : (stateX + (1 - stateY)) / 2;

				// The ring count grows with pad width and is larger in portrait (orientation 1).
				double l = (clipRight / 16) * scale;
				l *= screenOrientation + 1.5;
				ringCount = (int) l;
				gridStrokeWidth = (int) (12 * scale);

				if (renderer != null)
					renderer.setSize(clipRight, clipBottom, density);
			}

			if (renderer != null) {
				// A renderer state of 0 triggers a resize before it draws.
				if (this.renderer.state == 0) // invalid images...
					renderer.setSize(clipRight, clipBottom, density);
				renderer.draw(canvas);
			} else {
				canvas.save();
				if (styleMode == 0) {
					// Concentric rings around the knob, each ringStep wider than the previous.
					for (int i = 0; i < ringCount; i++)
						canvas.drawCircle(posX, posY, knobRadius + (ringStep * i), strokePaint);

					strokePaint.setStrokeWidth(gridStrokeWidth);
					strokePaint.setColor(0xff000000);
					canvas.drawRect(offsetX / 2, offsetY / 2, clipRight, clipBottom, strokePaint);
					strokePaint.setStrokeWidth(strokeWidth);
					strokePaint.setARGB(255, 60, 60, 60);
					canvas.drawRect(offsetX, offsetY, clipRight - offsetX, clipBottom - offsetY, strokePaint);
				} else if (styleMode == 1) {
					fillPaint.setColor(this.colors[1]);
					canvas.drawRect(0, 0, clipRight, clipBottom, fillPaint);

					if (this.sensorId > 0 && this.ringFraction >= 0) {
						fillPaint.setColor(this.colors[0]);
						canvas.drawCircle(centerX, centerY, Math.min(clipRight, clipBottom) * this.ringFraction, fillPaint);
					}

					if (showGrid) {
						// Grid lines use colors[0]'s RGB with alpha 0x55.
						this.strokePaint.setColor(0x55000000 | (this.colors[0] & 0x00ffffff));
						this.strokePaint.setStrokeWidth(density > 2 ? density : 2);
						// Integer cell width. Example: clipRight 400 with 3 columns puts lines at
						// 133 and 266.
						for (int i = 1; i < gridColumns; i++)
							canvas.drawLine(clipRight / gridColumns * i, 0, clipRight / gridColumns * i, clipBottom, strokePaint);
						for (int i = 1; i < gridRows; i++)
							canvas.drawLine(0, (clipBottom / gridRows) * i, clipRight, (clipBottom / gridRows) * i, strokePaint);

					}

					// The knob is a center dot plus three shrinking dots along each of the four
					// directions, using colors[3].
					fillPaint.setColor(this.colors[3]);
					canvas.drawCircle(posX, posY, radii[0], fillPaint);
					canvas.drawCircle(posX - ringOffsets[0], posY, radii[1], fillPaint);
					canvas.drawCircle(posX - ringOffsets[1], posY, radii[2], fillPaint);
					canvas.drawCircle(posX - ringOffsets[2], posY, radii[3], fillPaint);
					canvas.drawCircle(posX + ringOffsets[0], posY, radii[1], fillPaint);
					canvas.drawCircle(posX + ringOffsets[1], posY, radii[2], fillPaint);
					canvas.drawCircle(posX + ringOffsets[2], posY, radii[3], fillPaint);
					canvas.drawCircle(posX, posY - ringOffsets[0], radii[1], fillPaint);
					canvas.drawCircle(posX, posY - ringOffsets[1], radii[2], fillPaint);
					canvas.drawCircle(posX, posY - ringOffsets[2], radii[3], fillPaint);
					canvas.drawCircle(posX, posY + ringOffsets[0], radii[1], fillPaint);
					canvas.drawCircle(posX, posY + ringOffsets[1], radii[2], fillPaint);
					canvas.drawCircle(posX, posY + ringOffsets[2], radii[3], fillPaint);
					// The border uses strokePaint's current color and width, which the grid branch
					// may have changed.
					canvas.drawRect(0, 0, clipRight, clipBottom, strokePaint);

					if (this.label != null)
						canvas.drawText(label, 10 * density, 20 * density, fillPaint);
				}
				canvas.restore();
			}

		} catch (Exception e) {
		}
	}

	/** Counts the pointers inside the pad bounds. */
	private int countInsidePointers(MotionEvent event) {
		// Used to ignore moves while several fingers rest on a gridded pad.
		int inside = 0;
		for (int i = 0; i < event.getPointerCount(); i++)
			if (bounds.contains((int) event.getX(i), (int) event.getY(i)))
				inside++;
		return inside;
	}

	/**
	 * Handle pinches - unified for grid definition AND locked mode.
	 */
	private boolean handlePinch(MotionEvent event) {
		// Needs both pointers, with the secondary down within 1000 ms of the primary down.
		if (primaryPointer < 0 || secondaryPointer < 0 || lastEventTime - touchDownTime > 1000)
			return false;

		// The starting span between the primary down point and the secondary down point, per axis.
		final int dx = Math.abs(point.x - lastTouch.x);
		final int dy = Math.abs(point.y - lastTouch.y);
		float yDiff = 0, xDiff = 0, x1 = 0, x2 = 0, y1 = 0, y2 = 0;
		boolean changed = false;

		for (int i = 0; i < event.getPointerCount(); i++) {
			if (event.getPointerId(i) == primaryPointer) {
				x1 = event.getX(i);
				y1 = event.getY(i);
			} else if (event.getPointerId(i) == secondaryPointer) {
				x2 = event.getX(i);
				y2 = event.getY(i);
			}
		}

		yDiff = Math.abs(y1 - y2);
		xDiff = Math.abs(x1 - x2);

		// Ratio of current to starting span. Example: dx 200 with a current span of 300 gives 1.5,
		// turning 4 saved columns into 6.
		float xScale = xDiff / dx;
		float yScale = yDiff / dy;

		// Spans or span changes below 10 px (small screens) or 20 px count as no scaling on that
		// axis. This also covers a zero starting span.
		final int minDelta = Math.min(screenWidth, screenHeight) <= 480 ? 10 : 20;

		if (dx < minDelta || Math.abs(xDiff - dx) < minDelta) // avoid horizontal
			xScale = 1; // minor movements
		if (dy < minDelta || Math.abs(yDiff - dy) < minDelta) // avoid vertical
			yScale = 1; // minor movements

		if (!lockedMode) { // GRID DEFINITION MODE...
			// Grid resolution stays within 2 to 8. Changes are measured from the values saved at
			// the secondary touch-down, not accumulated.
			if (savedColumns * xScale >= 2 && savedColumns * xScale < 9) {
				changed = xScale == 1 ? false : true;
				gridColumns = (int) (savedColumns * xScale);
			}

			if (savedRows * yScale >= 2 && savedRows * yScale < 9) {
				changed = changed == true ? changed : yScale == 1 ? false
						: true;
				gridRows = (int) (savedRows * yScale);
			}
		} else { // LOCKED MODE...
			// Whichever axis scaled more decides whether the pinch grows or shrinks the pad.
			float scale = Math.max(xScale, yScale);
			boolean inc = scale > lastScale ? true : false;
			lastScale = scale;

			ViewGroup p = (ViewGroup) getParent();
			int padding = p.getPaddingLeft();
			// Narrowing the pinch adds one pixel of parent padding per event, up to edgeSize; the
			// clip loses 2 px per axis, one on each side.
			if (!inc && padding < edgeSize) { // decrease only to a certain
												// level
				p.setPadding(
						padding + 1,
						padding + 1,
						padding + 1,
						padding + 1);
				clipRight -= 2;
				clipBottom -= 2;
				paddingInset = padding + 1;
				changed = true;
			} else if (inc && padding > density * 3) {
				p.setPadding(
						padding - 1,
						padding - 1,
						padding - 1,
						padding - 1);
				clipRight += 2;
				clipBottom += 2;
				paddingInset = padding - 1;
				changed = true;
			}
		}

		if (changed) {
			invalidate();
		}
		// The result is false in every path, so onTouch2 returns false for pinch moves.
		return false;
	}

	/** Set accelerometer sensor (0 or less for none) */
	public void setSensor(int sensorID) {
		// A value above 0 makes the sensor drive the pad and blocks touch and snap-back unless
		// touchscreen takeover is on.
		this.sensorId = sensorID;
	}

	/** Set snap back mode (0 for none) */
	public void setSnapBack(int snapBackTime) {
		// 0 disables snap-back; 1 to 3 animate (1 slowest) and 4 jumps at once.
		snapBackMode = snapBackTime;
	}

	public void setSnapBackAxes(int mode) {
		// 0 snaps both axes, 1 only X, 2 only Y.
		snapBackAxes = mode;
	}

	// PREFERENCEABLE IMPLEMENTATIONS
	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public String getNodeName() {
		return "control";
	}

	@Override
	public int getPreferenceFlags() {
		return 0;
	}

	@Override
	public void removeAt(int index) {
	}

	@Override
	public int getInt(int propId) {
		switch (propId) {
		case A_POS_X:
			return posX;
		case A_POS_Y:
			return posY;
		case A_VALUE_Z:
			// A float returned as its int bits: the sensor ring fraction while the sensor drives
			// the pad, otherwise Z.
			return padId == 0 ? -1
					: (sensorId > 0 && !outsideBounds) ? Float
							.floatToIntBits(ringFraction) : Float
							.floatToIntBits(valueZ);
		case A_FLAGS:
			// Bit 0 is the grid, bit 1 an active sensor, bit 2 locked mode, then columns from bit
			// 8 and rows from bit 12. Example: grid on, 4 columns, 3 rows gives 1 + 1024 + 12288 =
			// 13313.
			int flags = 0
					| (showGrid ? FS_SHOW_HATCH : 0)
					| ((sensorId > 0 && !outsideBounds) ? (1 << 1) : 0) | stateFlags
					| (gridColumns << 8) | (gridRows << 12);
			return flags;
		}
		return -1;
	}

	@Override
	public Object getObject(int propId) {
		switch (propId) {

		case A_LAB:
			return label;
		default:
			return null;
		}
	}

	/**
	 * Set initial coordinate hatch display and grid settings (pref).
	 * 
	 * @param showHatch
	 *            boolean whether to draw hatch or not
	 * @param x
	 *            int horizontal resolution
	 * @param y
	 *            int vertical resolution
	 */
	public void setGridSize(boolean showHatch, int x, int y) {
		showGrid = showHatch;
		// Also sets the saved values, the baseline a pinch scales from.
		gridColumns = savedColumns = x;
		gridRows = savedRows = y;

	}

	public void setPadID(int id) {
		this.padId = id;
	}

	public void setPadState(byte[] state) {
		// Reads floats from the offsets getPadState writes; they take effect on the next full
		// measurement in onDraw.
		this.stateX = DebugLog.readFloat(state, 0);
		this.stateY = DebugLog.readFloat(state, 4);
	}

	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
	}

	public void setTouchscreenTakeover(boolean takeover) {
		touchscreenTakeover = takeover;
	}

	@Override
	public void setXMLNode(Element node) {
		xmlNode = node;
	}

	public void addListener(GestureListener l) {
		if (!gestureListeners.contains(l))
			gestureListeners.add(l);
	}

	/** Set initial locked mode state and edge clip size. */
	public void setLockedMode(boolean on, int edge) {
		lockedMode = on;
		// Keeps the S_LOCKED_MODE bit in sync so A_FLAGS reports it.
		if (lockedMode)
			stateFlags = stateFlags | S_LOCKED_MODE;
		else
			stateFlags = stateFlags & ~S_LOCKED_MODE;
		// An edge of -1 leaves the padding alone. Otherwise the edge is applied to all four sides
		// of the parent, and a missing or non-ViewGroup parent is ignored.
		if (edge != -1) {
			paddingInset = edge;
			try {
				ViewGroup pp = (ViewGroup) getParent();
				pp.setPadding(
						paddingInset,
						paddingInset,
						paddingInset,
						paddingInset);
			} catch (Exception e) {
			}
		}
	}

	/** Set position from normalized values. */
	public void setPosition(final float normX, final float normY,
			final float radius) {
		// Ignored while a touchscreen pointer has taken over from the sensor.
		if (outsideBounds)
			return;

		// Translate bounds to screen coordinates once; dataOffset[0] < 0 marks not yet done.
		// Only the axis along the long screen side is shifted.
		if (this.dataOffset[0] < 0 && this.bounds != null) {
			getLocationOnScreen(this.dataOffset);
			if (screenOrientation == 0) {
				this.bounds.left += this.dataOffset[0];
				this.bounds.right += this.dataOffset[0];
			} else {
				this.bounds.top += this.dataOffset[1];
				this.bounds.bottom += this.dataOffset[1];
			}
		}

		// Changes of 0.015 or less are ignored, so small sensor jitter keeps the stored value.
		if (normX != -1)
			if (Math.abs(normX - this.normX) > .015)
				this.normX = normX;

		if (normY != -1)
			if (Math.abs(normY - this.normY) > .015)
				this.normY = normY;

		if (radius != -1)
			if (Math.abs(radius - this.ringFraction) > .02)
				this.ringFraction = radius;

		// Moves the knob only when both axes are given, using Y as passed without inverting it.
		// Listeners receive the range-normalized, inverted position and the raw radius.
		if (normX != -1 && normY != -1) {
			if (screenOrientation == 0) {
				this.posX = (int) (getWidth() * this.normX);
				this.posY = (int) (getHeight() * this.normY);
			} else {
				this.posX = (int) (getWidth() * this.normX);
				this.posY = (int) (getHeight() * this.normY);
			}

			for (GestureListener l : this.gestureListeners)
				l.onPointerMove(this.padId, this.posX / this.rangeX,
						1 - this.posY / this.rangeY, radius);
		}

		invalidate();
	}

	/**
	 * Set position, circle size and label.
	 */
	public void setPositionWithLabel(final float normX, final float normY, final float radius, final String label) {

		// Uses a finer 0.005 threshold and inverts Y for the knob. Example: normY 0.25 on a 400 px
		// view gives posY 300.
		if (normX != -1)
			if (Math.abs(normX - this.normX) > .005) {
				this.normX = normX;
				this.posX = (int) (getWidth() * this.normX);
			}

		if (normY != -1)
			if (Math.abs(normY - this.normY) > .005) {
				this.normY = normY;
				this.posY = (int) (getHeight() * (1 - this.normY));
			}

		if (radius != -1)
			if (Math.abs(radius - ringFraction) > .005)
				ringFraction = radius;

		// A label also sets the locked-mode flag bit, though the lockedMode field is left
		// unchanged.
		if (label != null) {
			stateFlags = stateFlags | S_LOCKED_MODE;
			this.label = label;
		}
		invalidate();
	}

	public void setPositionNormalized(final float val, final float val2) {
		// positionEnabled is false during touch moves and true again once the last pointer lifts,
		// so external updates do not fight the finger.
		if (!positionEnabled)
			return;

		if (val != -1)
			this.posX = (int) (getWidth() * val);
		if (val2 != -1)
			this.posY = (int) (getHeight() * val2);

		// Z is the average of X and inverted Y. Example: 0.5 and 0.5 gives 0.5.
		valueZ = (this.posX / (float) getWidth() + (1 - (this.posY / (float) getHeight()))) / 2;

		postInvalidate();
	}

	@Override
	public void setColors(int[] colors) {

		// Indexes used here: 0 for rings and grid, 1 for background, 3 for the dots.
		this.colors = colors;

	}

	@Override
	public boolean onTouch2(MotionEvent event, int idx) {
		try {
			// Shifts bounds into screen coordinates once, matching the raw event coordinates.
			if (this.dataOffset[0] < 0) {
				getLocationOnScreen(this.dataOffset);
				this.bounds.left += this.dataOffset[0];
				this.bounds.right += this.dataOffset[0];
				this.bounds.top += this.dataOffset[1];
				this.bounds.bottom += this.dataOffset[1];
			}

			// forward if not concerned, allow takeover after valid pointer
			// interaction is over...
			if (sensorId > 0 && !this.touchscreenTakeover)
				return false;

			event.getAction();

			if (this.sensorId > 0 && this.touchscreenTakeover) {
				// While the sensor is in use, any touch other than a lift marks the pad as
				// touch-driven, which blocks setPosition and the sensor values in getInt.
				outsideBounds = !TouchHelper.isPointerUp(event, idx);

				// A down outside bounds may mean they were never shifted; they are shifted along
				// the long screen axis if still below the view's screen location.
				if (TouchHelper.isPointerDown(event, idx)
						&& !bounds.contains((int) event.getX(idx),
								(int) event.getY(idx))) {
					getLocationOnScreen(this.dataOffset);
					if (screenHeight > screenWidth && bounds.top < dataOffset[1]) {
						bounds.top += dataOffset[1];
						bounds.bottom += dataOffset[1];
					} else if (screenHeight < screenWidth && bounds.left < dataOffset[0]) {
						bounds.left += dataOffset[0];
						bounds.right += dataOffset[0];
					}
				}
			}

			if (bounds.contains((int) event.getX(idx), (int) event.getY(idx))) {

				if (TouchHelper.isPointerUp(event, idx)) {
					// The sole or primary pointer lifting ends the drag and may snap back;
					// positionEnabled returns only if no other pointer remains.
					if (event.getPointerCount() == 1
							|| primaryPointer == event.getPointerId(idx)) {
						primaryPointer = -1;
						if (snapBackMode > 0 && !this.lockedMode)
							snapBack();
						positionEnabled = event.getPointerCount() == 1;

					} else if (secondaryPointer == event.getPointerId(idx)) {
						secondaryPointer = -1;
						// Lifting the second finger on an unlocked grid whose size the pinch left
						// unchanged sends onSelect with -1.
						if (showGrid && !lockedMode && gridColumns == savedColumns
								&& gridRows == savedRows)
							for (GestureListener l : gestureListeners)
								l.onSelect(padId, -1);
					}
					return true;
				}

				if (TouchHelper.isPointerDown(event, idx)) {
					// A down while another primary is tracked becomes the pinch partner; any third
					// pointer is ignored.
					if (primaryPointer != -1
							&& primaryPointer != event.getPointerId(idx)) { // track
																			// a second
																			// pointer
																			// for pinch
						if (secondaryPointer == -1) {
							lastTouch.set((int) event.getX(idx), (int) event.getY(idx));
							secondaryPointer = event.getPointerId(idx);
							lastEventTime = System.currentTimeMillis();

							if (!lockedMode) {
								// Grid baseline for handlePinch's scaling.
								savedColumns = this.gridColumns;
								savedRows = this.gridRows;
							}

							if (!showGrid) // deactivate only if no grid is
											// shown
												// (otherwise it's harmless)
								for (GestureListener l : gestureListeners)
									l.onSelect(padId, -1);
						}
						return true;
					}
					// The primary down location is one end of the pinch's starting span.
					point.set((int) event.getX(idx), (int) event.getY(idx));

					// A down by the same pointer id within 500 ms of the previous primary down, in
					// locked mode, counts as a double tap and unlocks.
					if (System.currentTimeMillis() - touchDownTime < 500 &&
							event.getPointerId(idx) == lastPointer && lockedMode) { 
						
						// double tap unlocks
						lockedMode = false;
						label = null;
						stateFlags = stateFlags & ~S_LOCKED_MODE;
						getLocationOnScreen(this.dataOffset);
						// The bounds become the whole view in screen coordinates, and listeners
						// receive the current padding inset.
						this.bounds.set(
								this.dataOffset[0],
								this.dataOffset[1],
								this.dataOffset[0] + getWidth(),
								this.dataOffset[1] + getHeight());

						for (GestureListener l : gestureListeners)
							l.onSelect(padId, paddingInset);

						rangeX = getWidth() - offsetX * 2; // compensate for
															// offset
						rangeY = getHeight() - offsetY * 2;

						// Fresh arrays that are then rescaled from the base values for the new,
						// larger size.
						radii = new int[] { 5, 4, 3, 2 };
						ringOffsets = new int[] { 32, 60, 88 };

						float s = Math.max(rangeX, rangeY)
								/ Math.min(screenWidth, screenHeight);
						if (Math.max(screenWidth, screenHeight) > 1000
								&& density <= 2)
							s = Math.min(1, s * 1.5f);

						for (int i = 0; i < radii.length; i++)
							radii[i] = (int) ((this.baseRadii[i] * density + .5f) * s);
						for (int i = 0; i < ringOffsets.length; i++)
							ringOffsets[i] = (int) ((this.baseRingOffsets[i]
									* density + .5f) * s);
						fillPaint.setTextSize(s * density * 16);

						invalidate();

						return true;
					}

					touchDownTime = System.currentTimeMillis();
					// Bumping the run id stops any snap-back animation still moving the knob.
					snapBackRun++;
					primaryPointer = event.getPointerId(idx);
					lastPointer = primaryPointer;
				}

				if (primaryPointer >= 0) {
					if (primaryPointer
							!= event.getPointerId(idx)) {
						// Other pointers only feed handlePinch, and only when a grid is shown or
						// the pad is locked.
						return (showGrid || lockedMode) // secondary pointer
														// handling...
								&& secondaryPointer == event.getPointerId(idx) ? handlePinch(
								event) : true;
					}
					positionEnabled = false;

					if (showGrid) {
						int inside = countInsidePointers(event);
						// While several fingers rest inside bounds shortly after a pinch began,
						// moves are ignored so the knob does not jump.
						if (inside > 1 && lastEventTime > touchDownTime
								&& lastEventTime - touchDownTime < 1000)
							return true;
					}

					// Converts to view-local pixels using the cached screen location.
					if (screenOrientation == 0) {
						this.posX = (int) event.getX(idx) - this.dataOffset[0];
						this.posY = (int) event.getY(idx) - this.dataOffset[1];
					} else {

						this.posX = (int) event.getX(idx) - this.dataOffset[0];
						this.posY = (int) event.getY(idx) - this.dataOffset[1];

						// In portrait the parent padding is also removed when the view's screen X
						// differs from the inset.
						if (this.dataOffset[0] != paddingInset)
							this.posY -= this.paddingInset;
					}

					// In locked mode the knob moves but listeners are not notified.
					if (!lockedMode) {
						float normX = this.posX / rangeX;
						float normY = 1 - this.posY / rangeY;

						// Values above 0.995 snap to 1 so the top and right edges are reachable.
						// Example: 0.997 becomes 1.
						if (normY > .995)
							normY = 1;
						if (normX > .995)
							normX = 1;

						float ndx = this.padId != 0 ? (normX + normY) / 2
								: -1;
						valueZ = ndx;
						for (GestureListener l : gestureListeners)
							l.onPointerMove(this.padId, normX, normY, ndx);
					}

					invalidate();
					return true;
				}
				return true;
			} else if (TouchHelper.isPointerUp(event, idx))
				if (event.getPointerCount() == 1
						|| primaryPointer == event.getPointerId(idx)) {

					if (snapBackMode > 0 && !lockedMode)
						snapBack();
					positionEnabled = event.getPointerCount() == 1;
					primaryPointer = -1;
					secondaryPointer = -1;
					return true;
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// False lets other components handle events this pad does not consume.
		return false;
	}

	@Override
	public void setEditMode(boolean on) {
	}

	public void resetSize() {
		// Forces a new measurement on the next draw and a new screen-location lookup on the next
		// touch.
		this.dataOffset[0] = this.clipRight = this.clipBottom = -1;
	}

	@Override
	public void setPreferenceFlags(int mask) {
	}

	@Override
	public void setValueAt(int index, byte value) {
		
	}

	@Override
	public void initFromAttributes(AttributeSet attrs) {
		super.initFromAttributes(attrs);
		// Orientation 0 is landscape, 1 is portrait. edgeSize is a quarter of the smaller screen
		// side.
		screenOrientation = screenWidth > screenHeight ? 0 : 1;
		edgeSize = Math.min(screenWidth, screenHeight) / 4;
	}

}
