/*
 * A text view that also serves as a skin host. applyAttributes reads custom layout attributes into
 * style, border and grid-position fields, and getInt and getObject hand them back under numeric
 * codes. When a renderer is set, onDraw sizes and draws it first and then lets the text view draw
 * its text over it. A selection change is flagged in a field that stays set until code 100 is
 * read.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;

public class TextDisplay extends TextView implements SkinHost {
	
	public ComponentRenderer renderer;
	private int border, style, column, row;
	private boolean selected, selectionChanged;
	private int borderWidth = 1, borderColor = 0xff343434;
	/**
	 * Last size passed to the renderer; -1 marks it as unknown so the next draw calls setSize.
	 */
	int lastWidth, lastHeight;
	
	
	/**
	 * Unlike the other two constructors, this one reads no attributes, so style, border and
	 * position keep their defaults.
	 */
	public TextDisplay(Context c) {
		super(c);
		new Rect();
		lastWidth = lastHeight = -1;
	}
	
	public TextDisplay(Context c, AttributeSet as) {
		super(c, as);
		new Rect();
		lastWidth = lastHeight = -1;
		applyAttributes(as);
	}
	
	public TextDisplay(Context c, AttributeSet as, int i) {
		super(c, as, i);
		new Rect();
		lastWidth = lastHeight = -1;
		applyAttributes(as);
	}
	
	public void applyAttributes(AttributeSet attrs) {
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		float density = getContext().getResources().getDisplayMetrics().density;
		
		Paint fillPaint = new Paint(), strokePaint = new Paint();

		
		// Names are matched ignoring case, and a value that fails to parse is dropped, leaving the
		// field as it was.
		if (attrs != null) {
			for (int ix = 0; ix < attrs.getAttributeCount(); ix++) {
				if (attrs.getAttributeName(ix).equalsIgnoreCase("textSize")) {
					try {
						int stw = DebugLog.parseIntValue(attrs.getAttributeValue(ix));
					} catch (Exception e) {
					}
				} else if (attrs.getAttributeName(ix).equalsIgnoreCase("style")) {
					try {
						style = Integer.parseInt(attrs.getAttributeValue(ix));
					} catch (Exception e) {
					}

				} else if (attrs.getAttributeName(ix).equalsIgnoreCase("border")) {
					try {
						border = DebugLog.parseIntValue(attrs.getAttributeValue(ix));
						// A nonzero value in bits 16 to 23 sets the border width, so 0x030000
						// gives width 3; otherwise the width stays 1.
						if (((border >> 16) & 0xff) > 0)
							borderWidth = (border >> 16) & 0xff;
					} catch (Exception e) {
					}
				}  else if (attrs.getAttributeName(ix).equalsIgnoreCase("borderColor")) {
					try {
						borderColor = (int) DebugLog.parseColor(attrs.getAttributeValue(ix));
						DebugLog.scaleColor(borderColor, 0.75f);
					} catch (Exception e) {
					}
				}  else if (attrs.getAttributeName(ix).equalsIgnoreCase("light")) {
					try {
						String[] parts = attrs.getAttributeValue(ix).split(",");
						
						if (parts.length == 1)
							continue;
						
						int c0 = Integer.parseInt(parts[0].trim());
						int c1 = Integer.parseInt(parts[1].trim());
						int c2 = Integer.parseInt(parts[2].trim());
						int c3 = Integer.parseInt(parts[3].trim());
						
					} catch (Exception e) {}
				} else if (attrs.getAttributeName(ix).equalsIgnoreCase("row_col")) {
					try {
						int rc = DebugLog.parseIntValue(attrs.getAttributeValue(ix));
						// The row sits above the low byte and the column in the low byte, so
						// 0x0203 gives row 2, column 3. getInt(99) packs them back the same
						// way.
						row = rc >> 8; column = rc & 0xff;
					} catch (Exception e) {}
				}
			}
		}
	}
	
	@Override
	public Object getObject(int what) {
		// text content
		if (what == 39) 
			return getText();
		return null;
	}

	@Override
	public int getInt(int what) {
		// border: width in the second byte
		if (what == 97)
			return (border | (borderWidth << 8));
		// enabled state
		else if (what == 0)
			return isEnabled() ? 1 : 0;
		// row / column position
		else if (what == 99)
			return (row << 8) | column;
		// style with selection flags
		if (what == 100) {
			// Selected adds 16 and a pending change adds 32, so style 3, selected just after a
			// change, gives 51, and the next call, with the flag cleared, gives 19.
			int out = style | (selected ? 16 : 0) | 
					(selectionChanged ? 32 : 0);  
			selectionChanged = false;
			return out;
		}
		// Codes other than 0, 97, 99 and 100 return -1.
		return -1;
	}

	@Override
	public void setColors(int[] colors) {
	}
	
	@Override
	protected void onDraw(Canvas c) {
		if (renderer != null) {
			// A width or height change, or a reset, triggers setSize.
			if (lastHeight < 0 || lastWidth < 0 || getWidth() != lastWidth || getHeight() != lastHeight) {
				renderer.setSize(getWidth(), getHeight(), getContext().getResources().getDisplayMetrics().density);
				lastWidth = getWidth();
				lastHeight = getHeight();
			}
			// The renderer paints before super.onDraw, so the text ends up on top of it.
			renderer.draw(c);
		}
		
		super.onDraw(c);
	}
	
	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
		// Resetting the cached size makes the new renderer receive setSize on its next draw.
		lastHeight = lastWidth = -1;
	}
	
	public void setTextSafe(final String text) {
		// Off the UI thread the text is posted to the view's queue, and any exception in the
		// posted call is swallowed.
		if (DebugLog.isUiThread())
			setText(text);
		else
			post(new Runnable() {
				@Override
				public void run() {
					try {setText(text);} catch (Exception e) {}
				}
			});
	}
	
	@Override
	public void setSelected(boolean sel) {
		// Computed before assigning. A pending change stays flagged until getInt(100) reads it.
		selectionChanged |= (selected != sel);
		selected = sel;
		invalidate();
	}
}
