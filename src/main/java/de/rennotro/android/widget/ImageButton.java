/*
 * Draws a button with a title, an icon or both, and turns touches into press and release states
 * for its listeners. It paints either through an attached ComponentRenderer or with its own
 * shadow, fill, text and icon drawing. setting clipRight and clipBottom to -1 makes the next
 * onDraw recompute text sizes, the title width, icon bounds and the face rectangles. applyState
 * colors the button for a state and, for states above 1, posts message 2048; handleMessage2
 * answers it by toggling colors and bitmaps and posting it again until repeating is cleared.
 * setState and notifyListeners add a toggle mode and a silent mode on top of the superclass.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.ObjectTunnel;

/**
 * A button showing a title and/or an icon, with selection groups and a blinking repeat state.
 */
public class ImageButton extends Button implements SkinHost {

	/**
	 * Text to draw, after setTitle has replaced arrow markers and shortened it; null means no
	 * text, and onDraw then draws only the icon.
	 */
	private String title;
	/**
	 * Set once setTitle has switched to the BOLD_ITALIC symbol typeface, so that a later ordinary
	 * title switches back to NORMAL.
	 */
	private boolean symbolFont;
	/**
	 * -1 means unset; applyState then uses colors[9] for active states.
	 */
	int fillColor = -1;
	/**
	 * When false, setImageBitmap and setImageResource keep an image that is already set.
	 */
	private boolean allowReplace = true;
	/**
	 * Sum of the per-character widths of title at the current text size; used to center the text
	 * and to decide on shortening.
	 */
	int textWidth;
	int imageWidth;
	int imageHeight;
	int group;
	int buttonMode;
	/**
	 * Size used to place an icon from the src attribute before any layout; baseScale is
	 * defaultWidth/60, so the defaults give 1.0.
	 */
	int defaultWidth = 60;
	int defaultHeight = 40;

	/**
	 * Icon bounds centered in the face; pressedIconRect is this rect inset by 2 px on each side,
	 * so a pressed icon draws smaller.
	 */
	private Rect iconRect;
	private Rect pressedIconRect;
	/**
	 * Face rectangles; the pressed one starts at (2,2) and ends 2*density earlier, so the face
	 * appears pushed in.
	 */
	private Rect normalRect;
	private Rect pressedRect;

	public ComponentRenderer renderer;
	
	private float[] sizeBuffer = new float[3];

	/**
	 * Reused buffer for getTextWidths, grown when a title is longer than it and never shrunk.
	 */
	private float[] charWidths = new float[12];

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(attrs);
	}

	public ImageButton(Context context, int w, int h) {
		super(context);
	
		// Set before initFromAttributes, which first calls the superclass version.
		percentWidth = w;
		percentHeight = h;
		initFromAttributes(null);
	}	
	
	public ImageButton(Context context) {
		super(context);
		initFromAttributes(null);
	}
	
	@Override
	public void initFromAttributes(AttributeSet attrs) {
		
		super.initFromAttributes(attrs);
		
		// Attribute names are matched ignoring case; "title" and "text" both set the title.
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if (attrs.getAttributeName(i).equalsIgnoreCase("title") || attrs.getAttributeName(i).equalsIgnoreCase("text")) {
					try {
						title = attrs.getAttributeValue(i);
					} catch (Exception e) {
						
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("isVisible")) {
					try {
							// Boolean.valueOf gives false for any text other than "true" (ignoring
							// case).
							visible = Boolean.valueOf(attrs.getAttributeValue(i)).booleanValue();
					} catch (Exception e) {
							visible = false;
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("enabled")) {
					try {
						enabled = Boolean.valueOf(attrs.getAttributeValue(i)).booleanValue();
					} catch (Exception e) {
						enabled = false;
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("lockable")) {
					try {
						lockable = Boolean.valueOf(attrs.getAttributeValue(i)).booleanValue();
						// A lockable button gets its handler here; otherwise applyState creates
						// one only when blinking starts.
						if (lockable) handler = new MultitouchComponent.MessageHandler();
					} catch (Exception e) {
						lockable = false;
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("button_bg")) {
					try {
						// The value is parsed as a long and then narrowed so that eight-digit ARGB
						// hex like ff202020 still fits. A bad value leaves buttonColor
						// unchanged.
						buttonColor = (int)Long.parseLong(attrs.getAttributeValue(i), 16);
					} catch (Exception e) {

					}				
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("group")) {
					try {
						// Parsed as decimal; applied through setGroup at the end of this method
						// when positive.
						group = Integer.parseInt(attrs.getAttributeValue(i), 10);
					} catch (Exception e) {

					}				
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("changeIcon")) {
					try {
						Boolean.valueOf(attrs.getAttributeValue(i)).booleanValue();
					} catch (Exception e) {

					}				
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("src")) {
					try {
						// -1 means the attribute is not a resource; image then keeps any earlier
						// bitmap. With the 60x40 defaults, a 24x24 icon gets iconRect (18, 8, 42,
						// 32).
						imageResId = attrs.getAttributeResourceValue(i,-1);
						if (imageResId != -1) image = BitmapFactory.decodeResource(getResources(), imageResId);
						imageWidth = image.getWidth();
						imageHeight = image.getHeight();
						iconRect = new Rect((defaultWidth-imageWidth)/2, (defaultHeight-imageHeight)/2,
								(defaultWidth-imageWidth)/2+imageWidth, (defaultHeight-imageHeight)/2+imageHeight);
					} catch (Exception e) {
						e.printStackTrace();
					}	
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("icon_high")) {
					try {
						// Becomes activeBitmap, shown while the state is above 0 or while a blink
						// is in its on phase.
						activeBitmap = BitmapFactory.decodeResource(getResources(), attrs.getAttributeResourceValue(i,-1));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
			}

			if (defaultWidth < 0) {
				defaultWidth = 60;
				defaultHeight = 40;
			}
			baseScale = defaultWidth/60f;
		}
		

		try {
			textPaint = new Paint();
			textPaint.setAntiAlias(true);
			Typeface fnt = ObjectTunnel.getTypeface(getContext(),Typeface.NORMAL);
			textPaint.setTypeface(fnt); 
			// Text sizes are 49% and 37% of the height, so 40 gives 19.6 and 14.8; a one-character
			// title uses the larger size.
			largeTextSize = defaultHeight*.49f;
			smallTextSize = defaultHeight*.37f;
			int i;
			if (title != null) {				
				if (textSize <=0) textPaint.setTextSize(title.length() > 1 ? smallTextSize : largeTextSize);
				else textPaint.setTextSize(textSize);

				
				// Grows the shared buffer so getTextWidths has room for every character.
				if (charWidths == null || title.length() > charWidths.length) charWidths = new float[title.length()];
				textWidth = 0;
				textPaint.getTextWidths(title, charWidths);
				for (i = 0; i < title.length(); i++) textWidth += charWidths[i];
				// setTitle measures again after replacing markers, so the width computed here is
				// overwritten.
				setTitle(title);
			}
			// Group 0 keeps the color from button_bg; a positive group applies its group color.
			if (group > 0) setGroup(group);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	
	}

	@Override
	public Object getObject(int action) {
		// Only action 69 yields a value, the title; every other action gives null.
		if (action == 69) return title;
		return null;
	}
	
	@Override
	public void refreshState(int oldState, int state) {
		super.refreshState(oldState, state);
		// Passing -1 lets applyState pick the default active color.
		applyState(this.state, -1);
	}

	@Override
	public void applyState(int st, int col) { 
	
		// A disabled button ignores state changes entirely, so it neither stores the state nor
		// starts or stops a blink.
		if (!enabled) return;
		state = st;
		// onDraw draws the foreground text only while remoteState is 0.
		remoteState = st;
		
		if (st > 0L) {
			// An explicit col wins; otherwise fillColor, or colors[9] when fillColor is -1.
			if (col == -1) col = fillColor == -1 ? colors[9] : fillColor;
			setButtonColor(col);
			if (activeBitmap != null) setImageBitmap(activeBitmap);
			refresh();
		}
		else {
			setGroup(group); // resets buttonColor
				
			if (buttonMode > 0) setButtonMode(buttonMode);
			if (inactiveBitmap != null) setImageBitmap(inactiveBitmap);
		}
		
		// States 0 and 1 cancel a pending blink and clear pressed; the try covers a handler that
		// was never created.
		if (st <= 1)  {
			try {
				handler.removeMessages(2048);
			} catch (Exception e) {

			} 			
			pressed = false;
		}
		try {
				// States above 1 start blinking: the first toggle comes after 750 ms, and
				// handleMessage2 repeats it every 500 ms.
				repeating = (st > 1);

				if (repeating) {
					toggled = true;
					if (handler == null) handler = new MultitouchComponent.MessageHandler();
					Message m = Message.obtain();
					m.what = 2048;
					// The hasMessages check keeps repeated applyState calls from starting more
					// than one blink chain.
					if (!handler.hasMessages(2048)) handler.sendMessageDelayed(m, 750); // longer initial delay
				}
		} 
		catch (Exception e) {

		} 
	}
	
	public int getFillColor() {
		return fillColor;
	}
	
	@Override
	public float[] getPreferredSize() {
		// Portrait screens at least 1400 px wide or landscape screens over 2400 px get larger
		// sizes for density 3 and above; at density 3 the result is 261 by 174 px.
		boolean portrait = screenWidth < screenHeight;
		// larger buttons on high resolution screens
		if ((portrait && screenWidth >= 1400) || (!portrait && screenWidth > 2400)) {
		
				if (density == 3f) {
					return new float[] {87*density, 58*density, .8f};
				} else if (density > 3f) {
					return new float[] {77*density, 52*density, .8f};
				}			
		}
		return new float[] {60*density, 40*density, .8f};
	}
	
	private float largeTextSize;
	private float smallTextSize;
	
	@Override
	protected void onDraw(Canvas canvas) {
		// An invisible button draws nothing, not even the edit frame.
		if (!visible) return;
			
		resetSizeIfChanged(marginX, marginY);
		
		
		// A non-positive clip size, which setRenderer and setTextSize force with -1, makes this
		// block rebuild text sizes, the title, icon bounds and face rects after updateClip.
		if (clipRight <= 0 || clipBottom <= 0) {

			updateClip(canvas);

			baseScale = clipRight/60f;
			
			largeTextSize = clipBottom*.49f;
			smallTextSize = clipBottom*.37f;

			int i;
			if (title != null) {				
				if (textSize <=0) textPaint.setTextSize(title.length() > 1 ? smallTextSize : largeTextSize);
				else textPaint.setTextSize(textSize);

				// A fresh array sized to the title, so this measurement does not depend on the
				// size of charWidths.
				float[] widths = new float[title.length()];
				textWidth = 0;
				textPaint.getTextWidths(title, widths);
				for (i = 0; i < title.length(); i++) textWidth += widths[i];
				setTitle(title);
			}
					
			getLocationOnScreen(dataOffset);
			
			if (image != null) {
				updateIconBounds();
				pressedIconRect = new Rect(iconRect);
				pressedIconRect.inset(2,2);
			}
			
			// With clipRight 180, clipBottom 120 and density 3, normalRect is (0,0,168,108) and
			// pressedRect is (2,2,162,102).
			normalRect = new Rect(0, 0, (int)(clipRight-4*density), (int)(clipBottom-4*density));
			pressedRect = new Rect(2, 2, (int)(clipRight-6*density), (int)(clipBottom-6*density));
			
			// A title wider than the clip goes through setTitle again, which shortens it.
			if (textWidth > clipRight) {
				if (title != null) setTitle(title);
			}
			
			if (renderer != null) renderer.setSize(clipRight, clipBottom, density);
		}
		
		// A renderer replaces all built-in drawing; only the edit frame is added on top.
		if (renderer != null) {
			renderer.draw(canvas);
			drawEditFrame(canvas);
			return;
		}
		
		canvas.save();
		try {
			fillPaint.setShader(null);
			// simple shadow
			int step = (int)(Math.min(3, density)*4);
			Rect r = new Rect();

			final int n = step;
			int c = 0;
			int delta = (255/n);
			while (step > 0) {
				r.set(pressed ? pressedRect : normalRect);
				r.left = (int)density;
				r.top = (int)density;
				r.right += step;
				r.bottom += step;				
				fillPaint.setColor((c << 24) | 0x80808);
				canvas.drawRect(r, fillPaint);
				step--;
				c += delta;
			}
			
			
			// A buttonColor of -1 means none and falls back to colors[8]; any other value is
			// forced opaque.
			if (buttonColor != -1) fillPaint.setColor(0xff000000 | buttonColor);
			else fillPaint.setColor(colors[8]);
			canvas.drawRect(pressed ? pressedRect : normalRect, fillPaint);

			if (title != null && title.trim().length() > 0) {
				// With a title the icon always uses iconRect, even when pressed; updateIconBounds
				// has already moved it up by half the text size.
				if (image != null) {
					canvas.drawBitmap(image, null, iconRect, null);
				} 				
				
				textPaint.setColor(colors[0]);
				// A pressed button draws its text 2 px smaller; the size is restored below, so the
				// two steps must stay paired.
				if (pressed) textPaint.setTextSize(textPaint.getTextSize()-2.0f);
				// Baseline roughly centered: with clipBottom 120 and text size 44, y is (120-4)/2
				// + 44/3, about 72.7.
				float y = (clipBottom-4)/2+textPaint.getTextSize()/3.0f; 
				if (clipRect != null && clipRect.top > 0) y += clipRect.top/2;
				// Shadow text is drawn offset by 1 px. The foreground text is drawn only when
				// enabled and remoteState is 0.
				canvas.drawText(title, (clipRight-4)/2-textWidth/2+1, y+1, textPaint);
				
				textPaint.setColor(colors[6]);
				if (enabled && remoteState == 0) canvas.drawText(title, (clipRight-4)/2-textWidth/2, y, textPaint);
				if (pressed) textPaint.setTextSize(textPaint.getTextSize()+2.0f);
			}
			else if (image != null) {
				canvas.drawBitmap(image, null, pressed ? pressedIconRect : iconRect, null);
			}
 
		} catch (Exception e) {

		}		
		
		drawEditFrame(canvas);
		canvas.restore();
	}

	@Override
	public void setBackgroundColor(int color) {
		// The color is stored as buttonColor and backupColor instead of being passed on to the
		// view.
		setButtonColor(color);
	}
	
	@Override
	public void setButtonColor(int c) {
		float scale = sizeBuffer[2];
		buttonColor = c;
		// backupColor is the color the blink's on phase shows in handleMessage2.
		backupColor  = c;
	}
	
	@Override
	public void setButtonMode(int mode) {
		buttonMode = mode;
		refresh();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		try {
			// colors[6] for enabled text, colors[1] for disabled.
			textPaint.setColor(enabled ? colors[6] : colors[1]);
		} 
		catch (Exception e) {

		} 
		
		invalidate();
	}

	@Override
	public void setFillColor(int color) {
		fillColor = color;
	}
	
	/**
	 * Sets the selection group. The low four bits select the background color.
	 * 
	 * @param selGroup flag specifying the selection group 
	 */
	@Override
	public void setGroup(int selGroup) {
		group = selGroup;
		// Only the low four bits choose a color, and types 3 to 15 leave buttonColor
		// unchanged. For example, 0x12 is type 2, giving 0xa0a0a0.
		final int gType = selGroup & 0x0f;
		switch (gType) {
			case 0: buttonColor = -1;
				break;
			case 1: buttonColor = 0x737373;
				break;
			case 2: buttonColor = 0xa0a0a0;
				break;
		}
		
		refresh();
	}
	
	@Override
	public void setImageBitmap(Bitmap b) {
		// With allowReplace false, only the first image is kept.
		if (image != null && !allowReplace) return;
		image = b;
		updateIconBounds();
	}

	@Override
	public void setImageResource(int id) {
		try {
			imageResId  = id;
			// A disabled button records the id but keeps its current image.
			if (!enabled) return;
			if (image != null && !allowReplace) return;
			
			// -1 clears the image, -2 takes ObjectTunnel.recordBitmap, and any other id is decoded
			// as a resource.
			if (imageResId  == -1) image = null;
			else if (imageResId  == -2) image = ObjectTunnel.recordBitmap; 
			else image = BitmapFactory.decodeResource(getResources(), id); 
			updateIconBounds();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void setParentID(int id) {
		channel = id;
	}	
	
	@Override
	public void setRenderer(ComponentRenderer r) {
		renderer = r;
		// -1 makes the next onDraw rebuild the layout and size the renderer.
		clipRight = clipBottom = -1; // force reset
	}
	
	@Override
	public void setTextSize(float s) {
		try {
			// Stored as an int; 0 or below means the size follows the height.
			textSize = (int)s;
		} catch (Exception e) {

		} 
		
		// force reset
		clipRight = clipBottom = -1;
	}

	/*
	 * Replaces the arrow markers L_, _R, D_ and _U by arrow glyphs, switches to the
	 * symbol font for symbol titles and shortens the title to fit the width.
	 */
	@Override
	public void setTitle(String t) {
		// A null or empty title clears the text; the icon then draws alone.
		if (t == null || t.length() == 0) {
			title = null; 
			return;
		}
		
		
		if (textSize > 0) textPaint.setTextSize(textSize);
		else textPaint.setTextSize(t.length() > 1 ? smallTextSize : largeTextSize);
		
		if (charWidths == null || t.length() > charWidths.length) charWidths = new float[t.length()];

		int i;
		// A single character skips marker replacement and shortening and only picks the typeface.
		if (t.length() == 1) {
			try {
				byte c = t.getBytes()[0];
				if ((c & 0xff) == 239) {
					textPaint.setTypeface(ObjectTunnel.getTypeface(context,Typeface.BOLD_ITALIC));
					symbolFont = true;
				} else if (symbolFont) textPaint.setTypeface(ObjectTunnel.getTypeface(context,Typeface.NORMAL));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			title = t;
			textWidth = 0;
			textPaint.getTextWidths(title, charWidths);
			for (i=0; i < title.length(); i++) textWidth += charWidths[i];
			refresh();
			return;
		}
		
		if (t.indexOf("L_") != -1 || t.indexOf("_R") != -1) {
			// A title of exactly "L_" becomes the small pointer U+25C4, longer titles get the
			// triangle U+25C0, each followed by U+FE0E for text presentation; "Play_R" becomes
			// "Play" plus U+25B6.
			if (t.indexOf("L_")>=0) t = t.replace("L_", t.length() == 2 ? "\u25c4\ufe0e" : "\u25c0\ufe0e");
			if (t.length() >= 2 && t.indexOf("_R")!=-1) t = t.replace("_R", t.length()==2 ? "\u25ba\ufe0e" : "\u25b6\ufe0e");
		} 
		if (t.indexOf("_U") != -1 || t.indexOf("D_") != -1) {
			if (t.indexOf("D_") >=0) t = t.replace("D_", t.length()== 2 ? "\u25be\ufe0e" : "\u25bc\ufe0e");
			if (t.length()>= 2 && t.indexOf("_U")!=-1) t = t.replace("_U", t.length()== 2 ? "\u25b4\ufe0e" : "\u25b2\ufe0e");			
		}
		try {		
			if (t.length() > 0) {
				byte c = t.getBytes()[0];
				if ((c & 0xff) == 239) {
					textPaint.setTypeface(ObjectTunnel.getTypeface(context,Typeface.BOLD_ITALIC));
					// Symbol titles use 40% of clipBottom, except one specific two-symbol title,
					// which uses 29%.
					if (!t.equals("\uf04b \uf04c")) textPaint.setTextSize(clipBottom*.40f);
					else textPaint.setTextSize(clipBottom*.29f);
					symbolFont = true;
				} else if (symbolFont) textPaint.setTypeface(ObjectTunnel.getTypeface(context,Typeface.NORMAL));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		title = t;
		
		try {
			textWidth = 0;
			textPaint.getTextWidths(title, charWidths);
			for (i=0; i < title.length(); i++) textWidth += charWidths[i];
	
				// Drops trailing characters until the width fits, then calls setTitle again with
				// that prefix; with 11 characters of 10 px and 96 px available, it stops at 9
				// characters (90 px).
				if (clipRight > 0 && textWidth > Math.max(clipRight, getWidth())-4) {
					for (i = title.length()-1; i > 0; i--) {
						textWidth -= charWidths[i];
						if (textWidth < Math.max(clipRight, getWidth())-4) {							
							setTitle(t.substring(0, i));
							return;
						}
					}
				}
		} catch (Exception e) {

		}			
		
		refresh();
	}
	
	/**
	 * Current state of component.
	 */
	@Override
	public int getInt(int stType) {
		// Codes 64, 65 and 66 return state, remoteState and buttonMode; 0 returns enabled as 1 or
		// 0; 1 returns imageResId.
		if (stType == 66) return buttonMode;
		if (stType == 64) return state;
		if (stType == 65) return remoteState;
		// Code 68 packs flags: lockable 1, selected 2, pressed 4, and 0x10 while remoteState is 2
		// and the blink is in its on phase.
		if (stType == 68) {
			int s = 0;
			if (lockable) s |= 1;
			if (selected) s |= 0x2;
			if (pressed) s |= 0x4;
			if (remoteState == 2 && toggled) s |= 0x10;
			return s;
		}
		if (stType == 0) return enabled ? 1 : 0;
		if (stType == 1) return imageResId;
		// Unknown codes give -1.
		return -1;
	}
	
	private void updateIconBounds() {
		if (image == null) return;
		try {
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			
			// Shrinks to fit the height and keeps the aspect ratio: 100x50 with clipBottom 44
			// becomes 80x40.
			if (clipBottom > 0 && imageHeight > clipBottom-4) {
				float r = (float)imageWidth/(float)imageHeight;
				imageHeight = clipBottom-4;
				imageWidth = (int)(imageHeight*r);			
			}
			
			// The limit tested is clipRight-4*density, but the icon shrinks to
			// clipRight-8*density, which leaves an extra margin.
			if (clipRight > 0 && imageWidth > clipRight-4*density) {
				float r = (float)imageWidth/(float)imageHeight;
				imageWidth = (int)(clipRight-8*density);
				imageHeight = (int) (imageWidth/r);
			}
			
			iconRect = new Rect(0, 0, imageWidth, imageHeight);
			iconRect.left = (int)(clipRight-4*density)/2-imageWidth/2;
			iconRect.right = iconRect.left+imageWidth;
			iconRect.top = (int)(clipBottom-4*density)/2-imageHeight/2;
			if (clipRect != null && clipRect.top > 0) iconRect.top += clipRect.top/2;
			iconRect.bottom = iconRect.top+imageHeight;
			// With a title the icon moves up by half the text size to make room for the text below
			// it.
			if (title != null && title.length() > 0) {
				iconRect.top -= textPaint.getTextSize()/2.0f;
				iconRect.bottom -= textPaint.getTextSize()/2.0f;
			}
			refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** The send mode as TitledButton keeps it: a toggle ignores releases and flips on each press. */
	@Override
	public void setState(int value) {
		// In toggle mode a release is ignored and each press flips toggleOn; a press that switches
		// it off is sent as state 0.
		if (toggleMode && value == 0) return;
		if (toggleMode && value == 1) toggleOn = !toggleOn;
		super.setState(toggleMode && !toggleOn ? 0 : value);
	}

	/** A toggle or silent button reports no release; a toggle switched off reports 0. */
	@Override
	protected void notifyListeners(int value) {
		// A toggle or silent button reports no release; a toggle switched off reports 0.
		if ((toggleMode || silent) && value == 0) return;
		super.notifyListeners(toggleMode && !toggleOn ? 0 : value);
	}
	
	@Override
	public boolean onTouch2(MotionEvent ev, int action) {
		final int acType = ev.getAction() & MotionEvent.ACTION_MASK;
		
		if (!enabled || !visible) return false;
		
		// Moves are consumed without changing the state.
		if (acType == MotionEvent.ACTION_MOVE) {
			return true;
		}
		
		// A pointer down gives state 1; anything else, such as an up event, gives 0.
		int s = TouchHelper.isPointerDown(ev, action) ? 1 : 0;
		setState(s);
		notifyListeners(s);
		return true;
	}

	/**
	 * Handles delayed state changes and the blinking of a repeating button.
	 * 
	 * @param msg handler message object
	 */
	@Override
	protected void handleMessage2(Message msg) {
		try {
			// Messages 0 and 1 are delayed state changes and are skipped when the button is
			// already in that state.
			if (msg.what <= 1) {
				if (msg.what == getState()) return;
				setState(msg.what);
				notifyListeners(msg.what);
			} else if (msg.what == 2048) { 
				// Once repeating is cleared, the blink ends: the group color comes back and no
				// further message is posted.
				if (!repeating) {
					toggled = false;
					setGroup(group);
					return;
				}
				
				toggled = !toggled;
					
				if (toggled) {
					// A backupColor whose RGB part is zero falls back to colors[3].
					buttonColor = (backupColor & 0xffffff) == 0 ? colors[3] : backupColor;
					if (activeBitmap != null) setImageBitmap(activeBitmap);
				} else {
					if (activeBitmap != null && inactiveBitmap != null) setImageBitmap(inactiveBitmap);
					setGroup(group); // resets buttonColor
						
					if (buttonMode > 0) setButtonMode(buttonMode);
				}
				refresh();
				Message m = Message.obtain();
				m.what = 2048;
				// Each toggle posts the next one 500 ms later, so the chain runs until repeating
				// is false.
				handler.sendMessageDelayed(m, 500);
			}
		} catch (Exception e) {

		} 
	}
}
