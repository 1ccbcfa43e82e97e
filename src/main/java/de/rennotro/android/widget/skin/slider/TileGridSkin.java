/*
 * Draws a grid of rounded tiles whose size, per-cell colours, states, labels and highlight are
 * read from the host on each draw. setSize anchors a background gradient to the view's screen
 * position and clears the cached grid size. The next draw then rebuilds gaps, cell sizes, frame
 * bitmaps and text size. Each cell is painted, clipped to itself, as background, fill, frame
 * bitmap, label and highlight. With group frames on, six- and eight-column grids give part of
 * certain rows to a glowing group area, and the later cells of every row are not drawn.
 */
package de.rennotro.android.widget.skin.slider;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;

/**
 * Skin drawing a grid of tiles.<br/>
 * Host value 160 packs the number of columns (bits 5-9) and rows (bits 0-4),
 * bit 0x400 enables labels and bit 0x800 group frames.<br/>
 * Per cell values are requested with the cell index or'ed with 0x100 (label), 0x200 - 0x900.
 */
public class TileGridSkin extends BaseDialSkin {

	public TileGridSkin(SkinHost host, SkinTheme theme) {
		super(host, theme);
	}
	
	/**
	 * Given in dp; every rounded rect multiplies it by density.
	 */
	protected int cornerRadius = 4;
	protected int textSize = 16;
	protected int textY = 200;
	protected RectF bounds = new RectF();
	protected float[] textWidths = new float[24];
	
	/**
	 * Recomputed only on a grid rebuild in draw; slot and cell sizes both come out as the integer
	 * share of the space left after the gaps.
	 */
	protected int cellGap;
	protected int cellWidth;
	protected int cellHeight;
	protected int slotWidth;
	protected int slotHeight;
	/**
	 * The grid size the buffers were built for; zero forces a rebuild on the next draw.
	 */
	protected int cachedColumns, cachedRows;
	/**
	 * lastX is the x where the group area starts, and groupWidth and groupHeight are its size.
	 */
	protected int lastX, groupWidth, groupHeight;
	
	/**
	 * Set per cell in draw and read by applyCellFill and the label colour; accentTextColor is
	 * recomputed only for cells with a fill colour and a positive state.
	 */
	protected int accentColor, accentTextColor;
	protected float totalWidth, totalHeight;
	/**
	 * Frame overlays shared through the theme cache under keys 113 and 114; the first goes on
	 * cells whose low state byte is zero, the second on the others.
	 */
	protected Bitmap bitmapOn, bitmapOff;
	protected LinearGradient bgGradient;
	private Typeface savedTypeface;
	private boolean hasLabels;
	/**
	 * Group gradients are nulled on every rebuild and created lazily at the group position found
	 * on the next draw.
	 */
	private RadialGradient topGlow, bottomGlow, topShade, bottomShade;
	/**
	 * Optional crosshair positions, read from host objects 1280 and 1281 on every draw.
	 */
	private Point topAnchor, bottomAnchor;
	private Rect textBounds = new Rect();
	/**
	 * Divides the smaller slot side by 4 up to 50dp, by 7 above 90dp and by 5.5 in between; for
	 * example, density 2 and an 80 px side give 80 <= 100, so 80/4 = 20.
	 */
	private int computeTextSize() {
		float flex = 5.5f;
		float minDim = Math.min(slotWidth, slotHeight);
		if(minDim <= 50*density) flex = 4;
		else if(minDim > 90*density) flex = 7;
		
		return Math.round(minDim/flex);
	}
	
	@Override
	public void setSize(int w, int h, float dens) {
		super.setSize(w, h, dens);
		try {
			// If host is not a View, the cast throws and the catch skips the rest, leaving the
			// cached grid size unchanged.
			View v = (View)host;
			int[] local = new int[2];
			v.getLocationOnScreen(local);
			// Starting at minus the view's screen position makes the gradient span the whole
			// screen, so tiles in neighbouring views share one continuous shade.
			bgGradient = new LinearGradient(-local[0], -local[1], screenWidth, screenHeight, 0xff555555, 0xff3a3a3a, Shader.TileMode.CLAMP);
			// Zeroing the cached size makes the next draw rebuild all size-dependent buffers.
			cachedColumns = 0;
			cachedRows = 0;
			savedTypeface = textPaint.getTypeface();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		try {
			int left, top, cellState=0, cellColor, fillColor=0, labelFlags=0;
			if(width > 0 && height > 0) {
				
				int size = host.getInt(160);
				int nouse_columns = size >> 5 & 31;
				int nouse_rows = size & 31;
				hasLabels = (size & 1024) != 0;
				boolean hasGroups = (size & 2048) != 0;
				// Host object 0 holds the highlight bit mask as decimal text; a non-numeric value
				// throws, and the outer catch ends this draw.
				long highlight = Long.parseLong(host.getObject(0).toString());
				
				// - rebuild buffers if rows or columns have changed -
				if(nouse_columns != cachedColumns || nouse_rows != cachedRows) {
					topGlow = bottomGlow = topShade = bottomShade = null;
					// The gap is 4dp from four columns up; below that it is 5dp at density 1 or
					// less, and otherwise 6dp on a dark theme or 3dp. The result is rounded up
					// after adding 0.5, so 8 columns at density 2 give ceil(8.5) = 9 px.
					cellGap = (int)Math.ceil((nouse_columns < 4 ? (density > 1 ? theme.darkTheme ? 6 : 3 : 5) : 4)*density+0.5f);
					totalWidth  = width-(nouse_columns-1)*cellGap;
					totalHeight = height-(nouse_rows-1)*cellGap;
					// For example, width 720 with 8 columns and a 9 px gap leaves 720 - 63 = 657,
					// so cells are 657/8 = 82 px wide.
					slotWidth = (int)(totalWidth/nouse_columns);
					slotHeight = (int)(totalHeight/nouse_rows);
					cellWidth  = (int)totalWidth/nouse_columns;
					cellHeight = (int)totalHeight/nouse_rows;
					// Both frames come from the theme cache when one exists for key 113 at this
					// cell size; otherwise both are drawn and stored under 113 and 114.
					bitmapOn = theme.getCachedBitmap(113, cellWidth, cellHeight);
					if(bitmapOn == null) {
						bitmapOn = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(bitmapOn);
						LinearGradient lg = new LinearGradient(0, 0, cellWidth, cellHeight*0.9f, 0x3a777777, 0x77333333, Shader.TileMode.CLAMP);
						fillPaint.setShader(lg);
						
						bitmapOff = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.ARGB_8888);
						Canvas f = new Canvas(bitmapOff);
						LinearGradient lh = new LinearGradient(0, 0, cellWidth, cellHeight*0.9f, 0x38555555, 0x77222222, Shader.TileMode.CLAMP);
						fillPaint.setShader(lg);
						
						bounds.set(0, 0, cellWidth, cellHeight);
						// Each bitmap is a gradient rounded rect whose inside is then cleared,
						// leaving only a frame.
						c.drawRoundRect(bounds, cornerRadius*density, cornerRadius*density, fillPaint);
						fillPaint.setShader(lh);
						f.drawRoundRect(bounds, cornerRadius*density, cornerRadius*density, fillPaint);
						
						// The frame is inset dp wide on the first bitmap and one dp thinner on the
						// second; grids with more than six columns use the smaller inset.
						int inset = (nouse_columns > 6) ? 2 : 3 ;
						bounds.set(inset*density, inset*density, cellWidth-inset*density, cellHeight-inset*density);
					
						// CLEAR makes the drawn area transparent; the mode is removed right after
						// so that later fills paint normally.
						fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						c.drawRoundRect(bounds, cornerRadius*density, cornerRadius*density, fillPaint);
						bounds.set((inset-1)*density, (inset-1)*density, cellWidth-(inset-1)*density, cellHeight-(inset-1)*density);
						f.drawRoundRect(bounds, cornerRadius*density, cornerRadius*density, fillPaint);
						fillPaint.setXfermode(null);
						theme.cacheBitmap(bitmapOn, 113);
						theme.cacheBitmap(bitmapOff, 114);
						fillPaint.setShader(null);
					} else
						bitmapOff = theme.getCachedBitmap(114, cellWidth, cellHeight);
					
					textPaint.setAntiAlias(true);
					Typeface tf;
					try {
						// Falls back to the default bold face when the asset font cannot be
						// loaded.
						tf = Typeface.createFromAsset(((View)host).getContext().getAssets(), "fonts/Lato-Black.ttf");
					} catch (Exception e) {
						tf = Typeface.DEFAULT_BOLD;
					}
					textPaint.setTypeface(tf);
					// ANDing the alpha with 0x66 turns an opaque colour into alpha 0x66.
					textPaint.setColor(theme.getColor(6) & 0x66ffffff);
					textSize = computeTextSize();
					textPaint.setTextSize(textSize);
					
					textY = (int) (slotHeight-(slotHeight-textPaint.getTextSize())/2f);
					textPaint.getTextWidths("D#-2", textWidths);
					float xOfs = slotWidth/2f-(textWidths[0]+textWidths[1])/2;
					xOfs = slotWidth/2f-(textWidths[0]+textWidths[1]+textWidths[2])/2;
					xOfs = slotWidth/2f-(textWidths[0]+textWidths[1]+textWidths[2]+textWidths[3])/2;
					// The size is stored last, so a failure above repeats the rebuild on the next
					// draw.
					cachedColumns = nouse_columns;
					cachedRows = nouse_rows;
				}
					
				// - start drawing cells -
				int b_off = Math.min((int)density, 2);
				top = 0;
				int altFill;
				for(int j = 0; j < nouse_rows; j++) {
					left = 0;
					for(int i = 0; i < nouse_columns; i++) {
						// Cells are numbered row by row; the per-cell host keys OR this index with
						// 0x100 to 0x900, which keeps them apart only while the index stays below
						// 0x100.
						int cellIndex = j*nouse_columns+i;
						cellColor = 0;
						try {							
							bounds.set(left, top, left+cellWidth, top+cellHeight);
							
							fillPaint.setShader(bgGradient);
							// The screen-anchored background goes under every cell first,
							// including cells whose later fill fails.
							canvas.drawRoundRect(bounds, cornerRadius*density, cornerRadius*density, fillPaint);
							fillPaint.setShader(null);
							
							altFill = host.getInt(cellIndex | 0x200);
							int baseColor = host.getInt(cellIndex | 0x300);
							cellColor = host.getInt(cellIndex | 0x600);
							fillColor = host.getInt(cellIndex | 0x700);
							labelFlags = host.getInt(cellIndex | 0x900);
							accentColor = host.getInt(cellIndex | 0x800);
							cellState = host.getInt(cellIndex | 0x400);
							// Text for active filled cells is dark when the accent (or base)
							// brightness exceeds 30% of 255, for example 100/255 ≈ 0.39, and light
							// grey otherwise.
							if(fillColor != 0 && cellState > 0) {
								float bLevel = (float)DebugLog.brightness(accentColor != 0 ? accentColor : baseColor);
								if((bLevel/255f) > 0.3) {
									accentTextColor = 0xcc111111;
								} else {
									accentTextColor = 0xaa999999;
								}
							}
							// Only the low 16 state bits select the fill; bits 16 to 23 request
							// the outline below.
							applyCellFill(cellState & 0xffff, altFill, baseColor, left, top, cellColor);
							
							if((cellState>>16 & 0xff) > 0) {
								strokePaint.setColor(theme.getColor(3));
								strokePaint.setStrokeWidth(6f);
								// The outline width is 6 px regardless of density and is reset to
								// 1 px for later strokes.
								canvas.drawRoundRect(bounds, cornerRadius*density, cornerRadius*density, strokePaint);
								strokePaint.setStrokeWidth(1f);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// - plain cell colour when the cell is off -
						if((cellState & 0xffff) == 0 && cellColor != 0) {
							// Idle cells with a colour of their own replace the fill set by
							// applyCellFill: theme colour 1 is drawn flat, and any other colour as
							// a radial gradient to near black.
							if(cellColor == theme.getColor(1)) {
								fillPaint.setShader(null);
								fillPaint.setColor(cellColor);
							} else
								fillPaint.setShader(new RadialGradient(left+cellWidth/2-density*4, cellHeight/2+top-cornerRadius*density, Math.max(cellWidth, cellHeight)*3f, cellColor, 0xff101010, Shader.TileMode.CLAMP));
						}
						// From here on, only the low 8 state bits decide the frame, text size and
						// text colour.
						cellState &= 0xff;
						canvas.drawRoundRect(bounds, cornerRadius*density, cornerRadius*density, fillPaint);
						canvas.save();
						// Clipping keeps the frame, label and highlight inside the cell until the
						// restore after the highlight.
						canvas.clipRect(bounds);
						fillPaint.setShader(null);
						
						if(bitmapOn != null && cellState == 0)
							canvas.drawBitmap(bitmapOn, null, bounds, null);
						else if(bitmapOff != null && cellState > 0)
							canvas.drawBitmap(bitmapOff, null, bounds, null);
	
						// - draw text -
						if(hasLabels) {
							Object label = host.getObject(cellIndex | 0x100);
							if(label != null) {
								int fSize = labelFlags & 15;
								// Size code 1 scales text by 0.7, any other non-zero code by 1.4,
								// and active cells by a further 0.9; for example, base 20 with
								// code 1 on an active cell gives 20 × 0.7 × 0.9 = 12.6.
								if(fSize > 0) textPaint.setTextSize(textSize*(fSize == 1 ? 0.7f : 1.4f)*(cellState > 0 ? 0.9f : 1f));
								else textPaint.setTextSize(textSize*(cellState > 0 ? 0.9f : 1f));
								String text = label.toString();
								// Texts of up to four characters whose first byte in the platform
								// charset is 128 or more are enlarged. The factor is 1.75 when
								// that byte is 239 (1.25 for the one string compared there), and
								// 2.5 otherwise.
								if(text.length() > 0 && text.length() <= 4 && (text.getBytes()[0] & 0xff) >= 128) {
									if((text.getBytes()[0] & 0xff) == 239) textPaint.setTextSize(textPaint.getTextSize()*(text.equals("\uf04b \uf04c") ? 1.25f : 1.75f));
									else textPaint.setTextSize(textPaint.getTextSize()*2.5f);
								} else if(text.equals("|||||") || text.equals("00:00")) textPaint.setTextSize(textPaint.getTextSize()*1.4f);
								if(text.length() > 0){
									textPaint.setShader(null);
									float padding = 9*density;
									// Labels sit on a baseline 8dp above the cell bottom with 9dp
									// padding; both are tightened on dense six- and eight-column
									// grids.
									textY = (int)(cellHeight-8*density);
									if(nouse_columns == 6 && density > 2.5f) {
										textY = (int)(cellHeight-6*density);
										padding = 6*density;
									} else if(nouse_columns == 8 && density > 2.5f) {
										textY = (int)(cellHeight-6*density);
										padding = 5*density;
									}
									// Cells narrower than a ninth of the smaller screen side get
									// two thirds of the padding, so 27 px becomes 18.
									if(cellWidth < Math.min(screenWidth, screenHeight)/9) padding /= 1.5f;
									if(fillColor == 0) textPaint.setColor(cellState == 0 ? 0xff222222 : 0xff555555);
									else textPaint.setColor(cellState == 0 ? fillColor : accentTextColor);
									drawMultilineText(text, canvas, labelFlags, padding, left, top);
								}
							}
						}
						// - highlight selected -
						if((1L << cellIndex & highlight) != 0) {
							// Cells whose bit is set in the mask get a translucent dark overlay;
							// the shift distance is taken mod 64, so cell 64 tests the same bit as
							// cell 0.
							fillPaint.setColor(0x66282828);
							canvas.drawRect(bounds, fillPaint);
						}
						canvas.restore();
						// left advances before the group check, so in group mode it already holds
						// the x of the next column.
						left = left+cellWidth+cellGap;
						
						if(hasGroups == false) continue;
						// A host object that is not a Point throws here, outside the per-cell
						// catch, which ends the draw.
						topAnchor = (Point) host.getObject(1280);
						bottomAnchor = (Point) host.getObject(1281);
						// With six columns, after column 3, rows 0 and 3 draw a group two cells
						// wide and three rows high; 100 px cells with 9 px gaps give 218 × 318.
						if(nouse_columns == 6 && i == 3) {
							lastX = left;
							if(j == 0 || j == 3) {
								groupWidth = 2*cellWidth+3*cellGap;
								groupHeight = 3*cellHeight+2*cellGap;
								if(j == 0) {
									// Group gradients are created on first use after a grid rebuild
									// and reused on later draws.
									if(topGlow == null)
										topGlow = new RadialGradient(left+groupWidth/2, groupHeight/2, groupHeight*1.5f, theme.getColor(12), 0x88000000, Shader.TileMode.CLAMP);
									if(topShade == null)
										topShade = new RadialGradient(left+groupWidth/2, groupHeight/2, groupHeight*1f, theme.getColor(3), 0x88000000, Shader.TileMode.CLAMP);
									fillPaint.setShader(topGlow);
								} else if(j == 3) {
									if(bottomGlow == null)
										bottomGlow = new RadialGradient(left+groupWidth/2, top+groupHeight/2, groupHeight*1.5f, theme.getColor(12), 0x88000000, Shader.TileMode.CLAMP);
									if(bottomShade == null)
										bottomShade = new RadialGradient(left+groupWidth/2, top+groupHeight/2, groupHeight*1f, theme.getColor(3), 0x88000000, Shader.TileMode.CLAMP);
									fillPaint.setShader(bottomGlow);
								}
								// The glow gradient fills the group area, and the shade gradient
								// then paints the crosshair at the anchor if one is given, or
								// through the centre otherwise.
								canvas.drawRect(left, top, left+groupWidth, top+groupHeight, fillPaint);
								
								fillPaint.setShader(null);
								fillPaint.setShader((j == 0) ? topShade : bottomShade);
								fillPaint.setStrokeWidth(2*density);
								if(j == 0) {
									if(topAnchor != null) {
										canvas.drawLine(topAnchor.x, 0, topAnchor.x, groupHeight, fillPaint);
										canvas.drawLine(lastX, topAnchor.y, lastX + groupWidth, topAnchor.y, fillPaint);
									} else {
										canvas.drawLine(left+groupWidth/2, 0, left+groupWidth/2, groupHeight, fillPaint);
										canvas.drawLine(left, groupHeight/2, left + groupWidth, groupHeight/2, fillPaint);
									}
								} else if(j == 3) {
									if(bottomAnchor != null) {
										// The bottom group starts at groupHeight + cellGap, the
										// top of row 3 here or of row 4 with eight columns, so
										// this line spans it.
										canvas.drawLine(bottomAnchor.x, groupHeight+cellGap, bottomAnchor.x, 2*groupHeight+2*cellGap, fillPaint);
										canvas.drawLine(lastX, bottomAnchor.y, lastX + groupWidth, bottomAnchor.y, fillPaint);
									} else {
										canvas.drawLine(left+groupWidth/2, top, left+groupWidth/2, top+groupHeight, fillPaint);
										canvas.drawLine(left, top + groupHeight/2, left + groupWidth, top + groupHeight/2, fillPaint);
									}
								}
								fillPaint.setShader(null);
							}
							// - the group area takes the rest of the row -
							break;
						} else if(nouse_columns == 8 && i == 1) {
							// With eight columns, after column 1, rows 0 and 4 draw a group six
							// cells wide and four rows high with smaller gradient radii.
							lastX = left;
							if(j == 0 || j == 4) {
								groupWidth = 6*cellWidth+7*cellGap;
								groupHeight = 4*cellHeight+3*cellGap;
								if(j == 0) {
									if(topGlow == null)
										topGlow = new RadialGradient(left+groupWidth/2, groupHeight/2, groupHeight*0.8f, theme.getColor(12), 0x88000000, Shader.TileMode.CLAMP);
									if(topShade == null)
										topShade = new RadialGradient(left+groupWidth/2, groupHeight/2, groupHeight*0.7f, theme.getColor(3), 0x88000000, Shader.TileMode.CLAMP);
									fillPaint.setShader(topGlow);
								} else if(j == 4) {
									if(bottomGlow == null) 
										bottomGlow = new RadialGradient(left+groupWidth/2, top+groupHeight/2, groupHeight*0.8f, theme.getColor(12), 0x88000000, Shader.TileMode.CLAMP);
									if(bottomShade == null)
										bottomShade = new RadialGradient(left+groupWidth/2, top+groupHeight/2, groupHeight*0.7f, theme.getColor(3), 0x88000000, Shader.TileMode.CLAMP);
									fillPaint.setShader(bottomGlow);
								}
								canvas.drawRect(left, top, left+groupWidth, top+groupHeight, fillPaint);
								
								fillPaint.setShader(null);
								fillPaint.setShader((j == 0) ? topShade : bottomShade);
								fillPaint.setStrokeWidth(density*2);
								if(j == 0) {
									if(topAnchor != null) {
										canvas.drawLine(topAnchor.x, 0, topAnchor.x, groupHeight, fillPaint);
										canvas.drawLine(lastX, topAnchor.y, lastX + groupWidth, topAnchor.y, fillPaint);
									} else {
										canvas.drawLine(left+groupWidth/2, 0, left+groupWidth/2, groupHeight, fillPaint);
										canvas.drawLine(left, groupHeight/2, left + groupWidth, groupHeight/2, fillPaint);
									}
								} else if(j == 4) {
									if(bottomAnchor != null) {
										canvas.drawLine(bottomAnchor.x, groupHeight+cellGap, bottomAnchor.x, 2*groupHeight+2*cellGap, fillPaint);
										canvas.drawLine(lastX, bottomAnchor.y, lastX + groupWidth, bottomAnchor.y, fillPaint);
									} else {
										canvas.drawLine(left+groupWidth/2, top, left+groupWidth/2, top+groupHeight, fillPaint);
										canvas.drawLine(left, top + groupHeight/2, left + groupWidth, top + groupHeight/2, fillPaint);
									}
								}
								fillPaint.setShader(null);
							}
							break;
						}
					}
					top = top+cellHeight+cellGap;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits a label at the two-character sequence backslash-n, or at real newlines once none
	 * remains, and places the lines by the grid code in labelFlags bits 4 and up. Codes 1 to 3 are
	 * top, 4 to 6 middle and 7 to 9 bottom, each run going left, centre, right, and 0 is
	 * bottom-left. The outer loop only counts lines, and the inner loop draws them.
	 */
	private boolean drawMultilineText(String text, Canvas canvas, int labelFlags, float padding, int left, int top) {
		int gridPosition = labelFlags >> 4;
		int lastIndex = 0, numLines = 1, nextIndex = 0;
		while(true) {
			lastIndex = text.indexOf("\\n", nextIndex);
			int len = 2;
			if(lastIndex < 0){ lastIndex = text.indexOf("\n", nextIndex); len = 1;}
			
			if(lastIndex < 0) {
				nextIndex = 0;
				int nextClose = 0;
				int curLine = 0;
				float lx = 0, ly = 0;
			
				// Text with a first byte of 239 is drawn in another typeface, and the typeface
				// in use before is put back afterwards.
				if(text.length() > 0 && (text.getBytes()[0] & 0xff) == 239) { savedTypeface = textPaint.getTypeface(); textPaint.setTypeface(ObjectTunnel.getTypeface(context, 3)); }
				textPaint.getTextBounds("M", 0, 1, textBounds);
				// Line height is 1.5 times the height of "M"; 20 px gives 30 px lines and a diff
				// of 5.
				int lineHeight = (int)(textBounds.height()*1.5f);
				int diff = (lineHeight-textBounds.height())/2;
				int baseline = numLines*lineHeight;
				while(nextClose >= 0) {
					nextClose = text.indexOf("\\n", nextIndex);
					int len2 = 2;
					if(nextClose < 0){ nextClose = text.indexOf("\n", nextIndex); len2 = 1;}
					String line = text.substring(nextIndex, nextClose < 0 ? text.length() : nextClose);
					if(nextClose >= 0) nextIndex = nextClose+len2;
					textPaint.getTextBounds(line, 0, line.length(), textBounds);
					switch(gridPosition) {
						case 0: case 1: case 4: case 7: lx = padding; break;
						case 2: case 5: case 8: lx = cellWidth/2-textBounds.width()/2; break;
						case 3: case 6: case 9: lx = cellWidth-padding-textBounds.width(); break;
					}
					switch(gridPosition) {
						// Bottom codes put the last line at cellHeight - padding, with each
						// earlier line one line height above.
						case 0: case 7: case 8: case 9:	ly = cellHeight-padding-lineHeight*(numLines-1-curLine);
							break;
						case 1: case 2: case 3: ly = padding+lineHeight*(1+curLine)-diff*2;
							break;
						// Middle codes centre the block of numLines × lineHeight; cellHeight 100
						// with two 30 px lines and diff 5 gives baselines 45 and 75.
						case 4: case 5: case 6: ly = (cellHeight/2-baseline/2)+lineHeight*(1+curLine)-diff;
							break;
					}
					// Text is shifted one dp left; codes outside 0 to 9 leave lx and ly at 0.
					canvas.drawText(line, left+lx-density, top+ly, textPaint);
					curLine++;
				}
				if(text.length() > 0 && (text.getBytes()[0] & 0xff) == 239) textPaint.setTypeface(savedTypeface);
				return true;
			} else numLines++;
			nextIndex = lastIndex+len;
		}
	}
	
	/**
	 * Positive states get a radial gradient from the base colour to near black, centred 4dp left
	 * of and cornerRadius dp above the cell centre, with a radius three times the longer side.
	 * State zero gets a flat backgroundColor, or theme colour 1 when that is zero.
	 */
	private void applyCellFill(int fillState, int altFill, int baseColor, int left, int top, int backgroundColor) {
		if(fillState > 0) {
			// Theme colour 3 is replaced by theme colour 12 scaled by 1.15; theme colour 1 reuses
			// the background gradient and returns early.
			if(baseColor == theme.getColor(3)) baseColor = DebugLog.scaleColor(theme.getColor(12), 1.15f);
			else if(baseColor == theme.getColor(1)) {
				fillPaint.setShader(bgGradient);
				fillPaint.setColor(theme.getColor(1));
				return;
			}
			// The per-cell accent replaces the base colour only when bits 8 to 15 of the state are
			// zero.
			if(accentColor != 0 && fillState>>8 == 0) baseColor = accentColor;
			fillPaint.setShader(new RadialGradient(left+cellWidth/2-4*density, top+cellHeight/2-cornerRadius*density, Math.max(cellWidth, cellHeight)*3f, baseColor, 0xff101010, Shader.TileMode.CLAMP));
		} else {
			fillPaint.setColor(backgroundColor == 0 ? theme.getColor(1) : backgroundColor);
		}
	}
	
}
