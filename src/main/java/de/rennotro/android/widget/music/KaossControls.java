/*
 * Draws and handles a 4x4 pad panel. In mode 1 it edits five settings (scale, base note, notes,
 * pad count, MIDI channel); in mode 0 it hands touch, and drawing when no renderer is set, to
 * LaunchPad. onDraw measures the layout once after clipRight and clipBottom are reset to -1, and
 * onTouch2 maps each touch to a pad index through the cellWidth and cellHeight from that layout.
 * The Edit, minus and plus pads change selectedParam and paramValues and report each change to the
 * attached ValueListener; arrow pads send fixed codes. editTimeout, counted down by
 * CountdownHandler, drives the fading parameter text, while getInt and getObject expose state,
 * labels and paths through encoded ids.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;

public class KaossControls extends LaunchPad {

	/**
	 * Labels for the 16 pads in row-major order (index row*cols+col); only pads 8, 9 and 10, the
	 * first three of the third row, carry text, and onTouch2 treats those pads as Edit, minus and
	 * plus.
	 */
	private final String[] padLabels = {"", "", "", "", "", "", "", "", "Edit", "-", "+", "", "", "", "", ""};
	/**
	 * Parallel to paramValues and paramMaxValues, all indexed by selectedParam; each name is shown
	 * with a trailing colon.
	 */
	private String[] paramNames = {"Scale", "Basenote", "Notes", "Pad count", "MIDI channel"};
	/**
	 * Display text for the Notes parameter, whose value 0..2 indexes this array.
	 */
	private final String[] onOffLabels = {"On", "1 - On, 2 - Off", "Off"};
	/**
	 * Display text for the Pad count parameter; value 0..4 maps to 4..12 pads in steps of two.
	 */
	private final String[] padCountLabels = {"4", "6", "8", "10", "12"};
	/**
	 * Indexed by the Scale value; the default maximum of 30 matches these 31 names, and setScales
	 * keeps the maximum in step when the list is replaced.
	 */
	private String[] scaleNames = {"Chromatic", "Ionian", "Dorian", "Phyrgian", "Lydian", "Mixolydian", "Aeolian", "Locrian",
			"Major Blues", "Minor Blues", "Diminish", "Comb. Diminish", "Major Pentatonic", "Minor Pentatonic",
			"Raga Bhairav", "Raga Gamanasrama", "Raga Todi", "Spanish", "Gypsy", "Arabian", "Egyptian", "Hawaiian",
			"Bali Island", "Japanese Miyakobushi", "Ryukyu", "Wholetone", "Minor 3rd Interval", "3rd Interval",
			"4th Interval", "5th Interval", "Octave Interval"};
	
	/**
	 * 1 runs the parameter editor drawn and handled here; 0 hands touch to LaunchPad, and drawing
	 * too when no renderer is set.
	 */
	private int mode = 1;
	private ValueListener controller;
	private boolean showLabels = true;
	private KaossControls.CountdownHandler handler2;
	
	private ComponentRenderer renderer;
	private int selectedParam;
	/**
	 * Set to 40 by each Edit, minus or plus press and counted down by handler2; at or below 0 the
	 * editor is idle and the next press only wakes it.
	 */
	private int editTimeout;
	/**
	 * Defaults: scale 0, base note 36, notes 0, pad count index 4, channel index 0 (shown as
	 * channel 1).
	 */
	private int[] paramValues = {0, 36, 0, 4, 0};
	/**
	 * Inclusive upper bounds used for wraparound in getPadColor.
	 */
	private int[] paramMaxValues = {30, 115, 2, 4, 15};
	/**
	 * Ten text colours for the last ten countdown steps; replaced by a gradient from colors[3] in
	 * initFromAttributes and setColorAt.
	 */
	private int[] fadeColors = {-3698944, -4159488, -4751360, -5804032, -6855424, -7905536, -8955872, -10005712, -11055552, -12105913};
	
	private int textWidth;
	/**
	 * getTextWidths needs one slot per character, so every measured label must stay within 60
	 * characters.
	 */
	private float[] charWidths = new float[60];
	/**
	 * Last down time per pointer id, used to rate-limit move events; pointer ids must stay below
	 * 10.
	 */
	private long[] touchTimes = new long[10];	
	private float usableWidth = 1f, usableHeight = 1f;
	/**
	 * Reused for every arrow icon; getObject returns this same instance, so a returned path is
	 * overwritten by the next call.
	 */
	private Path scratchPath = new Path();
	private Path cursorPath;
	
	public KaossControls(Context context, AttributeSet attr) {
		super(context, attr);
		try {initFromAttributes(attr);} catch (RuntimeException e) {throw(e);}	
	}
	
	public KaossControls(Context context) {
		super(context);
		initialize();
	}
	
	public KaossControls(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initFromAttributes(attr);
	}
	

	@Override
	public void initFromAttributes(AttributeSet attr) {
		super.initFromAttributes(attr);
		rows = 4;
		cols = 4;
		handler2 = new CountdownHandler();
		noteMap = notesGrid4Mode0;
		try {
			Typeface tf = ObjectTunnel.getTypeface(getContext(), 0);
			textPaint.setTypeface(tf);	
			fadeColors = DebugLog.createGradient(colors[3], -12105913, 10);
		} catch (Exception e) {}
	}
	
	@Override
	public void setColors(int[] c) {
		colors = c;
	}
	
	
	@Override
	public void setColorAt(int id, int color) {
		try {
			colors[id] = color;
			// Only the pressed-pad colour feeds the fade gradient, so it is rebuilt just for index
			// 3; an out-of-range id lands in the catch and skips the redraw.
			if (id == 3) fadeColors = DebugLog.createGradient(colors[3], -12105913, 10);
			invalidate();
		} catch (Exception e) {return ;}
	}
	
	
	/**
	 * A non-null vals must hold at least five entries in paramNames order; a shorter array makes
	 * System.arraycopy throw before the redraw.
	 */
	public void attachController(ValueListener l, int[] vals) {
		controller = l;
		if (vals != null) System.arraycopy(vals, 0, paramValues, 0, 5);
		try {
			invalidate();
		} catch (Exception e) {;}
	}
	
	@Override
	public void setRenderer(ComponentRenderer r) {
		renderer = r;
	}
	
	/**
	 * Keeps the Scale maximum at the last index so plus wraps from the final name back to 0.
	 */
	public void setScales(String[] sc) {
		scaleNames = sc;
		this.paramMaxValues[0] = scaleNames.length-1;
	}
	
	/**
	 * The -1 markers make the next onDraw remeasure and the next touch relocate the view on
	 * screen; text size follows mode and density, e.g. mode 1 at density 1.5 gives (int)(20*1.5) =
	 * 30.
	 */
	void setMode(int m) {
		rows = 4;
		cols = 4;
		clipBottom = -1;
		clipRight = -1;
		dataOffset[0] = -1;
		mode = m;
		if (mode == 0) {
			try {
				textPaint.setTextSize((int)((density < 1 ? 12 : 14)*density));
			} catch (Exception e1) {e1.printStackTrace();}
		} else {
			try {
				textPaint.setTextSize((int)((density < 1 ? 18 : (density > 2) ? 17 : 20)*density));
			} catch (Exception e) {;}
		}
		invalidate();
	}
	
	
	@Override
	public int getInt(int id) {
		int sub = id & 0xFF;
		// Low byte 192 is tested first, so it returns mode whatever the high byte, e.g. 0x3C0
		// yields mode rather than a colour.
		if (sub == 192) return mode;     
		else if ((id & 0xFF00) != 0)   {
			if ((id & 0xFF00) == 512) {
				return (colorCodeMap != null && sub < colorCodeMap.length && colorCodeMap[sub] != -1) ? colorCodeMap[sub] : 0;
			} else if ((id & 0xFF00) == 768) {
				if (sub == 255) return editTimeout;
				return sub < colors.length ? colors[sub] : 0;
			} else if ((id & 0xFF00) == 1024) {   
				return padStates[sub];
			}
		} else if (id == 160) return (showLabels) ? cols | 0x100 : cols;
		return super.getInt(id);
	}	
	
	
	@Override
	public void setPadID(int id) {
		this.currentPadId = id; 
		if (id != 0 && noteMap[0] >= 9) {}
	}
	
	 /**
	  * Drops any pending tick and schedules the first one 2500 ms out; callers use it only when
	  * editTimeout was at or below 0, so presses during a running countdown just reset editTimeout
	  * to 40.
	  */
	 private void startEditTimeout() {
		try {
			Message m = Message.obtain();
			m.what = 1;
			handler2.removeMessages(1);
			handler2.sendMessageDelayed(m, 2500);
			invalidate();
		} catch (Exception e) {}
	}
	
	
	/**
	 * Steps the selected parameter by dir with wraparound and reports it as 0x300|selectedParam,
	 * e.g. Basenote as 0x301; the first press after the editor went idle only wakes it. Example:
	 * Pad count at its maximum 4 with dir 1 becomes 0, and Scale 0 with dir -1 becomes
	 * paramMaxValues[0].
	 */
	private void getPadColor(int dir) {
		try {
			boolean firstTouch = (editTimeout <= 0);
			editTimeout = 40;
			if (firstTouch) {
				startEditTimeout();
				return;
			}
			if (dir < 0) {
				if (paramValues[selectedParam] > 0) paramValues[selectedParam]--;
				else paramValues[selectedParam] = paramMaxValues[selectedParam];
			} else if (dir > 0) {
				if (paramValues[selectedParam] < paramMaxValues[selectedParam]) paramValues[selectedParam]++;
				else paramValues[selectedParam] = 0;
			}
			controller.onValueChanged(0x300 | selectedParam, paramValues[selectedParam]);
		} catch (Exception e) { return ;}
	}
	
	
	@Override
	protected void onDraw(Canvas gp)  {
		try {
			// Layout is measured only after clipRight and clipBottom are set to -1, as setMode and
			// the mode switch do.
			if (clipRight < 0 && clipBottom < 0)  {
				gp.getClipBounds(clipRect);
				clipRight = clipRect.right;
				clipBottom = clipRect.bottom;
				// layoutStyle 0 keeps a scaled margin and no gap; other styles use the full clip
				// with gaps. Example at density 2, width 1000, 4 columns: padGap = ceil(8.5) = 9,
				// padWidth = (1000-27)/4 = 243.
				if (layoutStyle == 0) {
					padMarginX = (int)(scale * 3);
					padMarginY = (int)(scaleCopy * 3);
					usableWidth = clipRight-padMarginX*2;
					usableHeight =  clipBottom-padMarginY*2;
					padWidth = (clipRight-padMarginX*2)/cols;
					padHeight = (clipBottom-padMarginY*2)/rows;
				} else {
					padMarginX = 0;
					padMarginY = 0;
					usableWidth = clipRight - padMarginX*2 - (8*density);
					usableHeight = clipBottom - padMarginY*2 - (8*density);
					padGap = (int)Math.ceil(density*4f + 0.5f);
					padWidth = (int)((float)(clipRight-padGap*(cols-1))/(float)cols);
					padHeight = (int)((float)(clipBottom-padGap*(rows-1))/(float)rows);
				}
					// cellWidth and cellHeight, not padWidth, drive the pad hit test in onTouch2.
					cellWidth = (int)(usableWidth/cols);
					cellHeight = (int)(usableHeight/rows);	
					padBounds = new Rect(padMarginX, padMarginX, clipRight-padMarginX, clipBottom-padMarginY);
				// Screens under 800 px in both dimensions get a smaller corner triangle.
				int lim2 = screenWidth < 800 && screenHeight < 800 ? 27 : 31;
				int lim = screenWidth < 800 && screenHeight < 800 ? 25 : 29;
				// Both corner paths are built only while null, so they keep their first geometry;
				// orientation 0 puts the triangle top left, otherwise top right.
				if (kaossPath == null) {
					kaossPath = new Path();
					kaossPath.setFillType(Path.FillType.EVEN_ODD);
					if (orientation == 0) {
						kaossPath.moveTo(padBounds.left+6, padBounds.top+6);
						kaossPath.lineTo(padBounds.left+lim2*density, padBounds.top+6);
						kaossPath.lineTo(padBounds.left+6, padBounds.top+lim*density);
						kaossPath.lineTo(padBounds.left+6, padBounds.top+6);
					} else {
						kaossPath.moveTo(padBounds.right-density*lim2, padBounds.top+6);
						kaossPath.lineTo(padBounds.right-6, padBounds.top+6);
						kaossPath.lineTo(padBounds.right-6, padBounds.top+lim*density);
						kaossPath.lineTo(padBounds.right-lim2*density, padBounds.top+6);
					}
					kaossPath.close();
				}
				if (cursorPath == null) {
					cursorPath = new Path();
					cursorPath.setFillType(Path.FillType.EVEN_ODD);
					if (orientation == 0) {
						cursorPath.moveTo(padBounds.left+6, padBounds.top+6);
						cursorPath.lineTo(padBounds.left+lim2*density, padBounds.top+6);
						cursorPath.lineTo(padBounds.left+6, padBounds.top+lim*density);
						cursorPath.lineTo(padBounds.left+6, padBounds.top+6);
					} else {
						cursorPath.moveTo(padBounds.right-density*lim2, padBounds.top+6);
						cursorPath.lineTo(padBounds.right-6, padBounds.top+6);
						cursorPath.lineTo(padBounds.right-6, padBounds.top+lim*density);
						cursorPath.lineTo(padBounds.right-lim2*density, padBounds.top+6);
					}
					cursorPath.close();
				}
				touchX = padMarginX;
				touchY = padMarginY;
				strokePaint.setColor(colors[6]);
				strokePaint.setStrokeWidth(3);
				fillPaint.setARGB(255, 60, 60, 60);
				
				float d = getResources().getDisplayMetrics().density;
				
				if (d < 1) strokePaint.setTextSize((int)(strokePaint.getTextSize()*d));;
				try {
					// Example: density 0.75 in mode 1 gives (int)(18*0.75) = 13.
					if (d < 1) textPaint.setTextSize((int)((mode == 0 ? 12 : 18)*d));
					else textPaint.setTextSize((int)((mode == 0 ? 14 : (d > 2) ? 17 : 20)*d));
				} catch (Exception e1) {}
				if (renderer != null) renderer.setSize(clipRight, clipBottom, d);	
			}
			// A renderer, when present, draws every mode; the manual grid below serves mode 1
			// without one.
			if (mode == 0 && renderer == null) super.onDraw(gp);  
			else {
				if (renderer != null) {
					// A renderer that was never sized first gets the measured clip.
					if (renderer.width == 0) renderer.setSize(clipRight, clipBottom, density); 
					renderer.draw(gp);
				} else {
					gp.save();
					int y = 0;
					for (int row = 0; row < rows; row++) {
						int x = 0;
						for (int col = 0; col < cols; col++) {
							// Row 1 draws no pads; its first column writes the selected parameter
							// name and value across the row.
							if (row == 1) {
								x += (padWidth+padGap);
								if (col == 0) {
									// editTimeout above 10 keeps fadeColors[0], then the last ten
									// steps walk the gradient, e.g. editTimeout 3 uses
									// fadeColors[7]; idle text uses colors[1].
									if (editTimeout <= 0) textPaint.setColor(colors[1]); 
									else textPaint.setColor((editTimeout > 10) ? fadeColors[0] : fadeColors[10-editTimeout]);
									String l = paramNames[selectedParam]+":";
									textPaint.getTextWidths(l, charWidths);
									int lenL = 9;
									for (int i = 0; i < l.length(); i++) lenL += charWidths[i];
									// lenL is the name width plus 9; a name nearly as wide as a
									// pad is centred over the first two pads instead of one.
									int startX = lenL >= (padWidth-5) ? ((padWidth*2+padGap)/2)-(lenL/2) : padWidth/2-(lenL/2);
									gp.drawText(l, startX+7, y+(padHeight/2)+(textPaint.getTextSize()/2f), textPaint);
									// The MIDI channel is shown one-based, so stored 0..15 reads
									// as 1..16.
									if (selectedParam == 0) l = scaleNames[paramValues[selectedParam]];
									else if (selectedParam == 1) l = String.valueOf(paramValues[selectedParam]);
									else if (selectedParam == 2) l = onOffLabels[paramValues[selectedParam]];
									else if (selectedParam == 3) l = padCountLabels[paramValues[selectedParam]];
									else if (selectedParam == 4) l = String.valueOf(paramValues[selectedParam]+1);
									textPaint.getTextWidths(l, charWidths);
									textWidth = 0;
									for (int i = 0; i < l.length(); i++) textWidth += charWidths[i];
									gp.drawText(l, startX+7+lenL+((clipRight-lenL)/2)-textWidth/2, y+(padHeight/2)+(textPaint.getTextSize()/2f), textPaint);
								}
							} else {
								try {
									// Pressed pads (padStates above 0) use colors[3], others
									// colors[1].
									fillPaint.setColor(padStates[row*cols+col] > 0 ? colors[3] : colors[1]);
								} catch (Exception e) { }
								gp.drawRect((float)x, (float)y, padWidth+x, padHeight+y, fillPaint);
								if (showLabels) {
									textPaint.setColor(colors[0]);
									String l = padLabels[(col+row*cols)];
									if (l.length() > 0) {
										textPaint.getTextWidths(l, charWidths);
										textWidth = 0;
										for (int i = 0; i < l.length(); i++) textWidth += charWidths[i];
										gp.drawText(l, x+((padWidth/2)-textWidth/2), y+(padHeight/2)+(textPaint.getTextSize()/2f), textPaint);
									}
								}
								// Row 3 holds the arrows: column 0 points up, 1 down, 2 left, 3
								// right, with columns 1 to 3 nudged 2 px in their direction.
								if (row == 3) {
									int by = y+(padHeight/2);
									int xx = x+(padWidth/2);
									int dim = (int) ((compactLayout ? 8 : 6)*density);
									int dim2 = (int) ((compactLayout ? 7.0f : 4.5f)*density);
									int dim3 = (int) ((compactLayout ? 8 : 6)*density);
									scratchPath.setFillType(Path.FillType.EVEN_ODD);
									switch (col) {
									default: break;
									case 0:
										scratchPath.moveTo(xx, by-dim2);
										scratchPath.lineTo(xx+dim, by+dim2);
										scratchPath.lineTo(xx-dim, by+dim2);
										scratchPath.lineTo(xx, by-dim2);
										break;
									case 1:
										by += 2;
										scratchPath.moveTo(xx, by+dim2);
										scratchPath.lineTo(xx+dim, by-dim2);
										scratchPath.lineTo(xx-dim, by-dim2);
										scratchPath.lineTo(xx, by+dim2);
										break;
									case 2:
										xx -= 2;
										scratchPath.moveTo(xx+dim, by-dim3);
										scratchPath.lineTo(xx-dim, by);
										scratchPath.lineTo(xx+dim, by+dim3);
										scratchPath.lineTo(xx+dim, by-dim3);
										break;
									case 3:
										xx += 2;
										scratchPath.moveTo(xx-dim, by-dim3);
										scratchPath.lineTo(xx+dim, by);
										scratchPath.lineTo(xx-dim, by+dim3);
										scratchPath.lineTo(xx-dim, by-dim3);
										break;
									}
									scratchPath.close();
									fillPaint.setColor(colors[0]);
									gp.drawPath(scratchPath, fillPaint);
									// Cleared so the next arrow starts from an empty path.
									scratchPath.reset();
									fillPaint.setColor(colors[1]);
								}
								x += (padWidth+padGap);
							}
						}
						y += (padHeight+padGap);
					}
					if (cursorPath != null) {
						fillPaint.setColor(colors[0]);
						gp.drawPath(cursorPath, fillPaint);
					}
					gp.drawRect(0, 0, clipRight, clipBottom, strokePaint);
					gp.restore();
				}
			}
		} catch (Exception e) {}
	}	
	

	@Override
	public boolean onTouch2(MotionEvent me, int id) {
		if (mode == 0) return super.onTouch2(me, id);
		try {			
			// padBounds is moved into screen coordinates and inset only once per layout. onDraw
			// rebuilds it, and a layout reset sets dataOffset[0] back to -1.
			if (dataOffset[0] < 0) {
				getLocationOnScreen(dataOffset);
				padBounds.left += dataOffset[0];
				padBounds.right += dataOffset[0];
				padBounds.top += dataOffset[1];
				padBounds.bottom += dataOffset[1];
				padBounds.left += 8;
				padBounds.right -= 16;
				padBounds.top += 8;
				padBounds.bottom -= 16;
			}
			int action = me.getAction();
			int masked = action & MotionEvent.ACTION_MASK; 
			if (mode == 0) super.onTouch2(me, id);
			else {
				// Position relative to the pad area. Example: cellWidth 246, cellHeight 200, touch
				// at (500, 450) gives row 2, col 2, pad 10, the plus pad.
				touchX = (int)me.getX(id)-dataOffset[0]-padMarginX;
				touchY = (int)me.getY(id)-dataOffset[1]-padMarginY;
				int pad = (touchY/cellHeight)*cols+(touchX/cellWidth);
				// Every event but an up counts as a press; an up clears padStates at the current
				// position.
				if (!(masked == MotionEvent.ACTION_UP || (masked & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP)) {
					if (masked == MotionEvent.ACTION_DOWN || (masked & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
						touchTimes[id] = System.currentTimeMillis();
						padStates[pad] = 1;
					}
					// Move events never change settings; once a second has passed, touchTimes is
					// set 800 ms back, and either way the event ends here.
					if (masked == MotionEvent.ACTION_MOVE) {
						if (System.currentTimeMillis()-touchTimes[id] < 1000) return true;
						touchTimes[id] = System.currentTimeMillis()-800;
						return true;
					} else if ((pad == 0 || pad == 3)) {
						if (!((pad == 0 && orientation != 0) || (pad == 3 && orientation == 0))
								&& ((masked == MotionEvent.ACTION_DOWN 
								|| (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN))) {
							// Screens up to 1000 px in both dimensions get a 3x3 grid in mode 0,
							// larger ones 4x4.
							rows = (screenWidth <= 1000 && screenHeight <= 1000) ? 3 : 4;
							cols = rows;
							clipBottom = -1;
							clipRight = -1;
							dataOffset[0] = -1;
							mode = 0;
							setPadID(0);
							invalidate();
						}
					} else  {
						// The first Edit press only wakes the editor; later presses cycle
						// selectedParam, wrapping from MIDI channel (4) back to Scale (0). Pads 12
						// to 15, the up, down, left and right arrows, each send a fixed code under
						// id 776; other pads return without a redraw.
						if (pad == 8) {
							boolean firstTouch = (editTimeout <= 0);
							if (firstTouch) startEditTimeout();
							editTimeout = 40;
							if (!firstTouch) {
								if (selectedParam < paramNames.length-1) selectedParam++;
								else selectedParam = 0;
							}
						} else if (pad == 9) getPadColor(-1);
						else if (pad == 10) getPadColor(1);
						else if (pad == 12) controller.onValueChanged(776, 302);
						else if (pad == 13) controller.onValueChanged(776, 303);
						else if (pad == 14) controller.onValueChanged(776, 300);
						else if (pad == 15) controller.onValueChanged(776, 301);
						else return true;
					}
					invalidate();
				} else  {
					padStates[pad] = 0;
					invalidate();
				}
			}
		} catch (Exception e) {}
		return true;
	}
	
	@Override
	public Object getObject(int id) {
		int sub = id & 0xFF;
		if ((id & 0x0F00) == 256) {
			if (mode == 1) {
				if (sub == 0xFF) return paramNames[selectedParam]+":";
				else if (sub == 0xFE) {
					if (selectedParam == 0) return scaleNames[paramValues[selectedParam]];
					else if (selectedParam == 1) return String.valueOf(paramValues[selectedParam]);
					else if (selectedParam == 2) return onOffLabels[paramValues[selectedParam]];
					else if (selectedParam == 3) return padCountLabels[paramValues[selectedParam]];
					else if (selectedParam == 4) return String.valueOf(paramValues[selectedParam]+1);
				} else if (sub < padLabels.length) return padLabels[sub];	
			} else return super.getObject(id);
			return "";
		} else if ((id & 0xF0) == 176) {
			int plID = id & 0x0F;
			if (plID == 0xF) return cursorPath;
			// arrow icons sit in the fourth pad row
			int by = (padHeight+padGap)*3+padHeight/2;
			// Example with padWidth 243 and padGap 9: plID 2 gives xx = 252*2 + 121 = 625.
			int xx = (padGap+padWidth)*plID+padWidth/2;
			int dim = (int) ((compactLayout ? 8 : 6)*density);
			int dim3 = (int) ((compactLayout ? 8 : 6)*density);
			scratchPath.reset();
			scratchPath.setFillType(Path.FillType.EVEN_ODD);
			switch (plID) {
			default: break;
			case 0:
				scratchPath.moveTo(xx, by-dim3);
				scratchPath.lineTo(xx+dim, by+dim3);
				scratchPath.lineTo(xx-dim, by+dim3);
				scratchPath.lineTo(xx, by-dim3);
				break;
			case 1:
				by += 2;
				scratchPath.moveTo(xx, by+dim3);
				scratchPath.lineTo(xx+dim, by-dim3);
				scratchPath.lineTo(xx-dim, by-dim3);
				scratchPath.lineTo(xx, by+dim3);

				break;
			case 2:
				xx -= 2;
				scratchPath.moveTo(xx+dim, by-dim3);
				scratchPath.lineTo(xx-dim, by);
				scratchPath.lineTo(xx+dim, by+dim3);
				scratchPath.lineTo(xx+dim, by-dim3);
				break;
			case 3:
				xx += 2;
				scratchPath.moveTo(xx-dim, by-dim3);
				scratchPath.lineTo(xx+dim, by);
				scratchPath.lineTo(xx-dim, by+dim3);
				scratchPath.lineTo(xx-dim, by-dim3);
				break;
			}
			scratchPath.close();
			return scratchPath;
		}
		return super.getObject(id);
	}
	
	
	/**
	 * Ticks editTimeout down by one per message and redraws, reposting every 80 ms until a tick
	 * finds editTimeout already at or below 0, which leaves it at -1 and stops. From 40 that is 41
	 * ticks, ending about 3.2 s after the first tick.
	 */
	private class CountdownHandler extends Handler {	
		protected CountdownHandler() {}
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
			boolean exec = editTimeout <= 0;;
			editTimeout--;
			invalidate();
			if (!exec) {
				Message m = Message.obtain();
				m.what = 1;
				sendMessageDelayed(m, 80);
			}
			}
		}
	}
}
