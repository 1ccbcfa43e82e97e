/*
 * A strip of keyboard keys on which the user moves a highlighted window, the base note, to pick
 * the range shown by one or more attached keyboards. addKeyboard creates a BaseNote per keyboard
 * and registers that keyboard as a NoteListener. onTouch2 drags the target window, jumps to a
 * tapped octave through trySetOctave, or starts ScrollHandler on a fast swipe, which steps every
 * 10 ms and then notifies listeners. onDraw lazily measures the clip, caches a bitmap of the keys,
 * derives noteWidth and repositions every BaseNote before painting. Positions count in units of
 * noteWidth, seven per octave.
 */
package de.rennotro.android.widget.music;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;

import java.util.Iterator;
import java.util.Vector;

public class OctaveSelector extends MultitouchComponent implements DragListener, SkinHost{

	/**
	 * Callback for position changes. This view passes channel 4 while dragging or scrolling and
	 * channel 0 when a scroll ends, with val in tenths of a step. onAction receives 1 on pointer
	 * down, 2 on release, 8 on a release without movement and 4 when a scroll finishes.
	 */
	public interface NoteListener {
		boolean onNoteChanged(int channel, int val, int note);
		
		void onAction(int state);
	}

	// -------------------------------------------------------------

	private class BaseNote {
		private int index;
		private Keyboard keyboard;
		private int note, octaveShift, sustained;
		private Rect bounds;

		private BaseNote(int index, Keyboard keyboard, int note, int octaveShift) {
			this.index = index;
			this.keyboard = keyboard;
			this.note = note;
			this.octaveShift = octaveShift;
			this.bounds = new Rect();
		}


		/**
		 * Rebuilds bounds from the note: left = note * (int)noteWidth + keyboardRect.left, width
		 * keyWidth, height keyHeight below borderTop. Example: noteWidth 20.6 truncates to 20, so
		 * note 14 with keyboardRect.left 12 gives left 292. Whenever keyboardRect, noteWidth or
		 * keyWidth change, callers must run setNote(base.note) on every base, or the windows stay
		 * at stale positions.
		 */
		private void setNote(int note) {
			this.note = note;
			bounds.left = this.note * ((int) noteWidth) + keyboardRect.left;
			bounds.top = borderTop;
			bounds.right = bounds.left + keyWidth;
			bounds.bottom = borderTop + keyHeight;
		}
	}

	/**
	 * Animates a swipe or a one-octave snap. Each message moves by msg.what steps and reposts
	 * itself after 10 ms until the next step would pass pendingNote; it then sets pendingNote to
	 * -1. Example: what 2 from currentNote 21 toward 35 visits 23, 25 … 35, stops when 37 would
	 * overshoot, and takes about 70 ms.
	 */
	private class ScrollHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
					
			// A negative step moves left. Without snapping, currentNote is clamped at minOctave *
			// 7, and reaching that bound ends the animation.
			if (msg.what < 0) {
				if (!snapToOctave) {
					if (currentNote + msg.what < minOctave * 7) {
						pendingNote = -1; 
						currentNote = minOctave * 7;
					} else if ((currentNote + msg.what) >= pendingNote) {
						currentNote += msg.what;
					} else pendingNote = -1;
				} else {
					// In snap mode only animNote moves; currentNote is left unchanged here.
					if ((animNote + msg.what) >= pendingNote) {
						animNote += msg.what;
					} else pendingNote = -1;
				}

			} else {
				if (!snapToOctave) {
					if (currentNote + msg.what > maxOctave * 7) {
						pendingNote = -1; 
						currentNote = maxOctave * 7;
					} else if ((currentNote + msg.what) <= pendingNote) {
						currentNote += msg.what;
					} else pendingNote = -1;
				} else {
					if ((animNote + msg.what) <= pendingNote) {
						animNote += msg.what;
					} else pendingNote = -1;
				}
			}

			// pendingNote below zero marks the end. Every listener gets onAction(4) and the final
			// value on channel 0, and scrolling is cleared so trySetOctave can start another snap.
			if (pendingNote < 0) {
				Iterator<NoteListener> it = noteListeners.iterator();
				while (it.hasNext()) {
					NoteListener list = it.next();
					list.onAction(4);
					list.onNoteChanged(0, currentNote * 10 + noteOffset, currentNote);
				}
				scrolling = false;
			} else {
				// Only the free-scrolling mode reports intermediate positions, on channel 4.
				if (!snapToOctave) {
					Iterator<NoteListener> it = noteListeners.iterator(); 
					while (it.hasNext()) {
						it.next().onNoteChanged(4, currentNote * 10 + noteOffset, currentNote);
					}
				}
				invalidate();

				// The delivered message cannot be re-sent, so a fresh one carries the same step to
				// the next tick.
				Message newmsg = Message.obtain();
				newmsg.what = msg.what;

				sendMessageDelayed(newmsg, 10);
			}

		}

	}

	// -------------------------------------------------------------

	private Keyboard keyboard;

	/**
	 * Kept in insertion order. getMinBaseNote and getMaxBaseNote compare only the first and last
	 * entries.
	 */
	private Vector<BaseNote> baseNotes = new Vector<BaseNote>();
	private Vector<NoteListener> noteListeners = new Vector<NoteListener>();
	
	/**
	 * currentOctave starts at -1 so that the first trySetOctave never matches it as unchanged.
	 * noteOffset is added to every value reported from the scroll handler.
	 */
	private int octaveCount, currentNote = 21, noteOffset = 0, currentOctave = -1, touchSlop, borderTop, borderBottom;
	private int keyHeight, marginLeft, marginRight;
	/**
	 * A value of zero or less makes onDraw fetch the width from the keyboard again and reposition
	 * all bases.
	 */
	private float noteWidth;
	/**
	 * scrollState is 0, 2 or 4 in the narrow layout. It is the page of the oversized key bitmap
	 * being shown, and values 2 and 4 shift keyboardRect left.
	 */
	private int octaveWidth, keyWidth, viewWidth, scrollState, totalHeight;
	private int minOctave, maxOctave = 10, targetIndex;

	/**
	 * At 75 the whole key bitmap fits the view. At 42 (see setNumWhiteKeys) the bitmap is 75/42
	 * times the visible width and is paged with scrollView.
	 */
	private float keyWidthScale = 75f;

	private boolean scrolling, sliderEnabled = true, landscape, snapToOctave;
	private boolean demoMode, demoWarningShown = true, linkedMode, largeArrow;

	private Point touchPoint = new Point();
	
	/**
	 * Target and animated position of a running scroll. pendingNote of -1 means no scroll is in
	 * progress.
	 */
	private int animNote, pendingNote;
	
	private ScrollHandler scrollHandler;
	private Bitmap keyBitmap;
	/**
	 * Where keyBitmap is drawn. left can be negative when the narrow layout is paged right.
	 */
	private Rect keyboardRect = new Rect();

	/**
	 * Sizes remembered from EXACTLY measure specs, used to keep the preferred aspect ratio when
	 * the other axis is only AT_MOST.
	 */
	private int fixedWidth = 0, fixedHeight = 0;

	private int edgeWidth, baseEdgeWidth, swipeOffset, moveThreshold, arrowSize, arrowInset, styleId;
	private boolean showGradient;
	private Path arrowPath;
	
	
	
	public OctaveSelector(Context context) {
	    super(context);
	    initialize();
	}

	public OctaveSelector(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
		initFromAttributes(attrs);
	}

 	public OctaveSelector(Context context, AttributeSet attrs) {
 		super(context, attrs);
 		// onDraw recomputes landscape from the display metrics when it resets its sizes, so this
 		// value mainly feeds the sizing in initFromAttributes.
 		landscape = context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels ? true : false;
 		initFromAttributes(attrs);
	}
	
	/**
	 * Passing null detaches everything: all base notes and all listeners, including ones added
	 * with addListener. A new base gets no bounds until setNote runs, which happens the next time
	 * onDraw recomputes noteWidth or on setTarget or scrollView.
	 */
	public void addKeyboard(Keyboard keyboard, int index, int octaveShift) {
		
		if(keyboard == null) {
			baseNotes.removeAllElements();
			noteListeners.removeAllElements();
			return;
		}
		
		// A negative start index falls back to 14, two octaves in.
		if (index < 0) index = 14;
		
		BaseNote base;
		
		baseNotes.add((base = new BaseNote(baseNotes.size(), keyboard, index < 0 ? 21 : index, octaveShift)));
		// Syncs the keyboard to its starting position right away, using the same tenths convention
		// as drags.
		keyboard.onNoteChanged(4, index * 10, index);
		addListener(keyboard);
	}

		
	/**
	 * Sets the number of octaves to render
	 */
	
	public void setNumOctaves(int octcount) {		
		// Clearing the clip sizes makes the next onDraw recompute keyWidth, which depends on
		// octaveCount, and rebuild the bitmap.
		octaveCount = octcount;
		clipRight = -1;
		clipBottom = -1;
		invalidate();
	}
	
	/**
	 * Takes the octave from the leftmost window and forces the next touch to reread the screen
	 * location and the next draw to rebuild the bitmap. With no bases, get throws and the
	 * exception is swallowed.
	 */
	public void reset() {
		
		try {
			currentOctave = (getMinBaseNote().note) / 7;
			dataOffset[0] = -1;
			if (baseNotes.size() == 1) targetIndex = 0;
			clipRight = -1;
			keyBitmap = null;
		} catch (Exception e) {
			
		}
	}

	
	public void setTarget(int baseIndex) {
		
		// An index at or past the end selects base 0.
		targetIndex = baseIndex >= baseNotes.size() ? 0 : baseIndex;
		
		// In the narrow layout, pages the keyboard so the target is visible: octave ≤ 5 shows page
		// 0, 6–7 page 2, higher ones page 4. Example: note 49 is octave 7, so keyboardRect.left
		// becomes edgeWidth - 2 * octaveWidth.
		if(keyWidthScale < 75 && keyBitmap != null) {
			try {
				int noteBase = (int)(((baseNotes.get(targetIndex).note) / 7));
									
				if(noteBase <= 5) { //0
					scrollState = 0;
					keyboardRect.left = edgeWidth;
					keyboardRect.right = keyboardRect.left + keyBitmap.getWidth();
				} else if(noteBase <= 7) { //2
					scrollState = 2;
					keyboardRect.left = (octaveWidth * -2 +  edgeWidth);
					keyboardRect.right = keyboardRect.left + keyBitmap.getWidth() ;
				} else { //last
					scrollState = 4;
					// Page 4 aligns the bitmap's right edge with the right margin instead of using
					// a fixed offset.
					keyboardRect.right = (int)(clipRight - edgeWidth); 
					keyboardRect.left = keyboardRect.right - keyBitmap.getWidth();
				}
		 		

				for (BaseNote base : baseNotes) base.setNote(base.note); //reset note positions
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}					
		postInvalidate();
	}
	
	/**
	 * Marks the key for a note as held. Any failure, for example no key for that note, is ignored.
	 */
	public void setKeyPressed(int note, boolean pressed) {
		
		try {
			keyboard.findKeyByNote(note).setStanding(pressed);
			invalidate();
		} catch (Exception e) {
			;
		}

	}		

	public int getNote(int listenerIndex) {
		// Returns -1 for any index outside baseNotes.
		return (listenerIndex < 0 || listenerIndex > baseNotes.size() - 1) ? -1 : baseNotes.get(listenerIndex).note;
	}
	
	
	public void addListener(NoteListener l) {
		// Duplicate registrations are ignored, so each listener is notified once per event.
		if(!noteListeners.contains(l)) noteListeners.add(l);
	}
	
	
	public void removeListener(NoteListener l) {
		 if(noteListeners.contains(l)) noteListeners.remove(l);
	}

	private int computeEdgeWidth(int w) {
		// Margin width on each side. Example: 1080 px, not landscape, gives 1080 / 55 = 19 px; in
		// landscape it would be 1080 / 40 = 27.
		return (int)(w / (landscape ? 40f : (w > 540 ? 55f : 53f)));
	}
	
	private BaseNote getMaxBaseNote() {
		// Returns the right of the first and last windows. On equal left edges, both this and
		// getMinBaseNote return element 0.
		return baseNotes.get(baseNotes.size() - 1).bounds.left > baseNotes.get(0).bounds.left ? baseNotes.get(baseNotes.size() - 1) : baseNotes.get(0);
	}

	private BaseNote getMinBaseNote() {
		return baseNotes.get(baseNotes.size() - 1).bounds.left < baseNotes.get(0).bounds.left ? baseNotes.get(baseNotes.size() - 1): baseNotes.get(0);
	}

	private BaseNote getTouchTarget() {
		// In linked mode, drags always move the leftmost window and the other one follows.
		return linkedMode ? getMinBaseNote() : baseNotes.get(targetIndex);
	}
	
	
	private void setNumWhiteKeys(int width) {
		// Chooses the narrow 42 layout in landscape or when the width is under 520 dp. Example:
		// 1000 px at density 2.0 is 500 dp, giving 42.
		keyWidthScale = landscape || (!landscape && width/density < 520) ? 42f : 75f;
	}
	

	/**
	 * MultitouchComponent overrides
	 */
	
	@Override
	public void initFromAttributes(AttributeSet attrs) {
		
		try {
			
			int val;
			super.initFromAttributes(attrs);
			
			// Reads the borders (scaled by density) and the margins (raw pixels). Unparseable
			// values are skipped and stay 0.
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				
				if (attrs.getAttributeName(i).equalsIgnoreCase("borderTop")) {
					try {
						this.borderTop = Integer.valueOf(attrs.getAttributeValue(i));
						this.borderTop *= this.density;
					} catch (Exception e) {
						;
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("borderBottom")) {
					try {																				
						this.borderBottom = DebugLog.parseIntValue(attrs.getAttributeValue(i));
						this.borderBottom *= this.density;
					} catch (Exception e) {
						;
					}
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("layout_marginLeft")) {
					try {	
						this.marginLeft = DebugLog.parseIntValue(attrs.getAttributeValue(i));
					} catch (Exception e) {
						;
					}					
				} else if (attrs.getAttributeName(i).equalsIgnoreCase("layout_marginRight")) {
					try {	
						this.marginRight = DebugLog.parseIntValue(attrs.getAttributeValue(i));
					} catch (Exception e) {
						;
					}					
				}
			}
			
			clipRect = new Rect();
			
			// A provisional key height of one seventh of the screen (one ninth in landscape) minus
			// the borders. onDraw replaces it with the clip height minus the borders.
			keyHeight = (int)(screenHeight/(landscape ? 9f : 7f)) - (borderTop + borderBottom);
			totalHeight = keyHeight + borderTop + borderBottom;

			keyboard = new Keyboard(this.getContext());
			
			// Wide screens get one extra octave in the selector window.
			if (	(this.density >= 1.5f && (screenWidth > 1000 || (screenWidth > 950 && DebugLog.isLargeDisplay()))) 
				|| (this.density <= 1.0f && screenWidth >= 800))  octaveCount++;
	
			moveThreshold = 15;
	
			fillPaint = new Paint();
	
			strokePaint = new Paint();
			strokePaint.setStrokeWidth(2f);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(DebugLog.scaleColor(colors[3], 0.65f));
	
			textPaint = new Paint();
			textPaint.setTextSize((val = DebugLog.scaledTextSize(32, getContext(), landscape)));
			textPaint.setColor(0x55aaaaaa);
	
			// A negative x forces onTouch2 to read the view's screen location on the first touch.
			dataOffset[0] = -1;
			initialized = true;
			
			double ssiz = DebugLog.getScreenInches(((Activity)getContext()));
			// && binds tighter than ||: the large pointer triangles are used for screens of at
			// least 6.75 inches below density 2.5, or any screen of 8 inches or more.
			largeArrow = ssiz >= 6.75 && this.density < 2.5f || ssiz >= 8? true : false;
			
			// demoMode depends only on the package name and limits the range with toasts in the
			// move branch.
			demoMode = getContext().getPackageName().indexOf("tdaw") < 0;
		
		} catch(Exception e) {
			e.printStackTrace();
		}
	
	}


	/**
	 * Handles one pointer of a multitouch event. Down either grabs the selector, pages the view or
	 * jumps to a tapped octave. Up either finishes a tap, starts a swipe scroll or sends release
	 * callbacks. Move drags the target window.
	 */
	@Override
	public boolean onTouch2(MotionEvent ev, int index) {
		
		// The view's horizontal screen position is cached once, then subtracted from every raw x.
		if (dataOffset[0] < 0) {
			getLocationOnScreen(dataOffset);
			screenOffsetX = dataOffset[0];
		}
 		
		// The target window's bounds before this event changes anything. The up branch uses them
		// for its tap tests.
		Rect rect = getTouchTarget().bounds;
		
		if (TouchHelper.isPointerDown(ev, index)) {
			getLocationOnScreen(dataOffset);
			// Presses in the top border or below the key area are consumed but not recorded in
			// pointerMask, so later events for that pointer return false.
			if (ev.getY(index) - dataOffset[1] <= borderTop || (ev.getY(index) - dataOffset[1] >= borderTop + keyHeight - borderBottom)) return true;
			
			// One bit per pointer index marks pointers that began a valid press.
			pointerMask |= 1 << index;
			point.x = (int)ev.getX(index) - screenOffsetX;
			
			startTime = System.currentTimeMillis();
			
			// In the narrow full-range layout, presses within two edge widths of either side page
			// the keyboard instead of selecting.
			if (keyWidthScale < 75 && minOctave == 0 && maxOctave > 6) {
				if (point.x < edgeWidth * 2 || point.x > viewWidth - edgeWidth * 2) {
					boolean isLeft = (point.x < edgeWidth * 2);
					scrollView(isLeft);
					return true;
				}
			} else if (point.x < keyboardRect.left || point.x > keyboardRect.right) return true;
			
			if (sliderEnabled) {
	
				getTouchTarget().keyboard.onAction(1);

				// A press on the window, widened by touchSlop, starts a drag. dragOffset keeps the
				// grab point so the window does not jump to the finger.
				if (point.x >= rect.left - touchSlop && point.x <= rect.right + touchSlop) {

					dragOffset = rect.left - point.x;

					touchMoved = false;
					noteTriggered = false;
					lastTime = System.currentTimeMillis();
					getTouchTarget().keyboard.setPressedState(true, 0);
					invalidate();
					return true;
				} else touchMoved = true;
	
				// A press elsewhere jumps to that octave. Example: x 500, keyboardRect.left 12,
				// noteWidth 20 gives round(24.4) = 24, then 24 / 7 = octave 3, note 21.
				int octave =  Math.round((point.x + (-keyboardRect.left)) / noteWidth) / 7;

				if (trySetOctave(octave, true, 1)) {
					// One base moves alone. Unlinked, only the target moves. Linked, the left
					// window takes the octave and the right one sits 7 * |octaveShift of base 1|
					// steps higher.
					if(baseNotes.size() == 1) {
						baseNotes.get(0).setNote(currentOctave * 7);						
						baseNotes.get(0).sustained = 0;
					} else 
						if(!linkedMode)	baseNotes.get(targetIndex).setNote(currentOctave * 7);
						else {
							getMinBaseNote().setNote(currentOctave * 7);
							getMaxBaseNote().setNote(currentOctave * 7 + Math.abs(7 * baseNotes.get(1).octaveShift));
						}
					
					
					noteTriggered = true;
					invalidate();
				}
				
				noteOffset = dragOffset = 0;
			}
		} else if (TouchHelper.isPointerUp(ev, index)) {
			
			if (!sliderEnabled) { return true;} //no enabled slider 

			// A pointer that never registered a valid press is not consumed.
			if ((pointerMask & (1 << index)) == 0) return false;
			else pointerMask &= ~(1 << index);

			dragOffset = 0;
			// touchPoint holds the release position, while point still holds the press position.
			touchPoint.x = (int) ev.getX(index) - screenOffsetX;
			
			if (touchPoint.x < keyboardRect.left || touchPoint.x > keyboardRect.right ) return true;
			
			// Releases in the paging margins only send release callbacks; the selection is left
			// unchanged.
			if (keyWidthScale < 75 && minOctave == 0 && maxOctave > 6 && (touchPoint.x < (edgeWidth * 2) || touchPoint.x > viewWidth - (edgeWidth * 2))) {
				for(BaseNote base : baseNotes) {
					if (linkedMode || base.index == targetIndex) {
						base.keyboard.onAction(2);
						if (touchMoved) base.keyboard.setPressedState(false, 1);
					}
				}
				return true;
			}			
			
			// On wide screens, a release that moved less than 30 px from a press on the right half
			// of the window jumps to the octave under the release point.
			if (screenWidth > 1000 
				&& 	point.x > (rect.left + (rect.right - rect.left) / 2) 
				&& 	point.x < rect.right 
				&& 	Math.abs(point.x - touchPoint.x) < 30) { //short swipe -> octave up

				if (trySetOctave(Math.round( (touchPoint.x + dragOffset + (-keyboardRect.left) ) / noteWidth) / 7, true, 1)) {
					if(baseNotes.size() == 1) {
						baseNotes.get(0).setNote(currentOctave * 7);
						baseNotes.get(0).sustained = 0;						
					} else 
						if(!linkedMode) baseNotes.get(targetIndex).setNote(currentOctave * 7);
						else {
							getMinBaseNote().setNote(currentOctave * 7);
							getMaxBaseNote().setNote(currentOctave * 7 + Math.abs(7 * baseNotes.get(1).octaveShift));
						}
					noteTriggered = true;
					invalidate();
				}
				
				touchMoved = false;
				
				// A press and release within 5 dp of each other on the window (10 px at density 2)
				// is consumed without any callbacks.
				return true;
			} else if (Math.abs(touchPoint.x - point.x) < 5f * density && point.x >= rect.left && point.x <= rect.right) {
				return true;
			}

			//large swipe -> octave scroll
			final int note = getSwipeSteps(ev, index);
			  
			// A fast swipe scrolls by whole octaves. Example with snapping: currentNote 23 and +1
			// give 30, rounded up to 35; with -1 they give 16, rounded down to 14.
			if(note != 0) {
				swipeOffset = note * 7;
				pendingNote = currentNote + swipeOffset;
				
				if (snapToOctave) {
					if (note > 0) pendingNote += (7 - pendingNote % 7);
					else pendingNote -= (pendingNote % 7);
				}
				
				scrolling = true;
				Message msg = Message.obtain();
				msg.what = note;
				
				// The handler is created on first use and bound to the thread that delivers touch
				// events.
				if (scrollHandler == null) scrollHandler = new ScrollHandler();
				scrollHandler.sendMessage(msg);
				
				touchMoved = false;

				return true;
			}
			
			// For the target, or for every base in linked mode, sends the release action. A press
			// without movement also sends 8, and keyboards of type 2 round the target to the
			// nearest octave, for example 23 to round(3.29) * 7 = 21.
			for (BaseNote base : baseNotes) {

				if (!linkedMode && base.index != targetIndex) continue;
				
				base.keyboard.onAction(2);
				
				if (touchMoved) {
					base.keyboard.setPressedState(false, 1);
				} else {
					base.keyboard.onAction(8);
					if(base.keyboard.getType() == 2) {
						int newNote = baseNotes.get(targetIndex).note;			 
						if(newNote % 7 != 0) {
							baseNotes.get(targetIndex).setNote(Math.round(newNote / 7f) * 7);
							invalidate();
						}
					}
				}
			}

			touchMoved = false;

		} else if (TouchHelper.isMove(ev, index)) {
			
			if ((pointerMask & (1 << index)) == 0) return false;

			if (sliderEnabled) {
				
				// Moves are ignored once a tap has set an octave, or while the finger is within 5
				// px of the press.
				if (noteTriggered || Math.abs(point.x - (ev.getX(index) - screenOffsetX)) < 5) return true;
				
				float atX = ev.getX(index) - screenOffsetX;

				if (atX + dragOffset < 0) return true;
				
				// The fractional step under the grab point, measured from the bitmap's left edge.
				float newNoteFloat = (atX + dragOffset - keyboardRect.left) / noteWidth;
				int newNote = Math.round(newNoteFloat);
				
				// In the full layout, keeps the window (octaveCount * 7 + 1 steps) inside 75
				// steps. Example: 2 octaves allow at most step 60.
				if(keyWidthScale == 75 && newNote > keyWidthScale - (octaveCount * 7 + 1)) return true;

				// The narrow-layout cap depends on the current page. While a demo warning is still
				// pending the cap is skipped, so the range clamp and toast below run instead.
				if(keyWidthScale < 75 && (newNote > (scrollState == 4 ? (octaveCount == 1 ? 67 : 60) : (scrollState * 7 + keyWidthScale) - (octaveCount * 7 + 1)) ) && (!demoMode || !demoWarningShown)) {
					return true;
				}

				// Keeps the keyboards' octave in step with the drag. The call returns false
				// without effect when the octave is out of range or unchanged.
				trySetOctave(newNote / 7, false, 2);
				
				BaseNote super1 = getTouchTarget();
					
				// Clamps to the allowed range. In demo mode the toast shows once, and
				// demoWarningShown is set again only after the window returns strictly inside the
				// range.
				if (super1.note != newNote) {
					super1.setNote(newNote);

					if (super1.note < minOctave * 7) {
						super1.setNote(minOctave * 7);
						
						if(demoMode && demoWarningShown) Toast.makeText(getContext(), "Demo mode - Keyrange ends here...", Toast.LENGTH_SHORT).show(); 
						demoWarningShown = false;
						return true;
					} else if (super1.note >= maxOctave * 7 + 1){
						super1.setNote(maxOctave * 7);
						
						if(demoMode && demoWarningShown) Toast.makeText(getContext(), "Demo mode - Keyrange ends here...", Toast.LENGTH_SHORT).show();   
						demoWarningShown = false;
						return true;
					}
					
					if (demoMode && !demoWarningShown) demoWarningShown = super1.note >= minOctave * 7 + 1 && super1.note <= maxOctave * 7 - 1;
				}

				// Reports the position in tenths. Example: 23.46 is sent as 235 together with note
				// 23.
				super1.keyboard.onNoteChanged(4, Math.round(newNoteFloat * 10f), super1.note);
				
				// In linked mode the right window follows at the fixed offset and reports its own
				// position.
				if(baseNotes.size() > 1 && linkedMode) {
					super1 =  !linkedMode ? baseNotes.get(targetIndex == 0 ? 1 : 0) : getMaxBaseNote();
					newNoteFloat += Math.abs(7 * baseNotes.get(1).octaveShift) ;
					super1.setNote(Math.round(newNoteFloat));	
					super1.keyboard.onNoteChanged(4, Math.round(newNoteFloat * 10f), super1.note);
				}
				
				invalidate();

			} else return true;
		}

		return true;
	}
	  
	/**
	 * Turns a release into a scroll of 1 to 3 octaves, negative when the finger moved left.
	 * Movement must reach moveThreshold (15 px). Over 500 ms gives 0, over 200 ms gives ±1, over
	 * 100 ms ±2, anything faster ±3. Example: 150 ms to the right returns 2.
	 */
	private int getSwipeSteps(MotionEvent ev, int index) {
		
	    int result = 0;
	    
	    if(TouchHelper.isPointerUp(ev, index)) {
	    	    	
		    if(Math.abs(point.x - (int)(ev.getX(index) - screenOffsetX)) >= moveThreshold) {
	
		      long timeDelta = System.currentTimeMillis() - startTime;
		      
		      if(timeDelta > 500) return result;//slower than 500 -> no scrolling
		      else if(timeDelta > 200) result = point.x > (int)(ev.getX(index) - screenOffsetX) ? -1 : 1;
		      else if(timeDelta > 100) result = point.x > (int)(ev.getX(index) - screenOffsetX) ? -2 : 2;
		      else result = point.x > (int)(ev.getX(index) - screenOffsetX) ? -3 : 3;
		      
		    }
	    }
	    
	    return result;
	}
	
	private int pointerMask;
	private boolean noteTriggered, touchMoved;
	private int screenOffsetX, dragOffset;

	/**
	 * Each branch clears clipRight and clipBottom so that the next onDraw recomputes sizes and the
	 * bitmap. An AT_MOST axis follows the preferred aspect ratio scaled by the other axis's exact
	 * size, if one was seen. If both results are zero, the superclass measures instead.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int width;
		int height;
		
		//Measure Width
		
		if (widthMode == MeasureSpec.EXACTLY) {
		    //Must be this size
			width = widthSize;
			fixedWidth = width;
		    
			clipRight = -1;
		} else if (widthMode == MeasureSpec.AT_MOST) {
		    //Can't be bigger than...
		    width = fixedHeight != 0 ? Math.min((int)(fixedHeight * (getPreferredSize()[0] / getPreferredSize()[1]) ), widthSize ) 
		    						 : (int)Math.min(getPreferredSize()[0], widthSize);
		    
			clipRight = -1;
		} else {
		    //Be whatever you want
			width = (int)getPreferredSize()[0];
			clipRight = -1;
		}

		//Measure Height
		
		if (heightMode == MeasureSpec.EXACTLY) {
		    //Must be this size
			height = heightSize;
			fixedHeight = height;
			clipBottom = -1;
		} else if (heightMode == MeasureSpec.AT_MOST) {
		    //Can't be bigger than...
		    height = fixedWidth != 0 ? Math.min((int)(fixedWidth * (getPreferredSize()[1] / getPreferredSize()[0])), heightSize)
		    						 : (int)Math.min(getPreferredSize()[1], heightSize);
			clipBottom = -1;
		} else {
		    //Be whatever you want
			height = (int)getPreferredSize()[1];
			clipBottom = -1;
		}
		


		if(width != 0 || height != 0) {
			setMeasuredDimension(width, height);
			
			clipBottom = clipRight = -1;
			
			// The measured size replaces viewWidth and totalHeight, which drive the paging hit
			// test and the bottom gradient.
			viewWidth = width;
			totalHeight = height;

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}
	
	protected float[] getPreferredSize() {
		// As a side effect this resets viewWidth to the display width minus the margins.
		viewWidth = getContext().getResources().getDisplayMetrics().widthPixels - (marginLeft + marginRight);
		return new float[] {viewWidth, totalHeight};
	}

	/**
	 * Draw order: recompute sizes when the clip was cleared, rebuild the key bitmap when needed,
	 * derive noteWidth and base positions, then paint keys, the shading outside the windows, the
	 * windows, the edge arrows and the gradient borders.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
			
		try {
			
			resetSizeIfChanged(0, 0);

			canvas.save();
			
			// A cleared clip size resets the derived state. noteWidth -1 and a null bitmap force
			// the later steps to run again.
			if (clipRight <= 0 || clipBottom <= 0) { 
				  
				canvas.getClipBounds(clipRect);
				
				clipRight = clipRect.right - clipRect.left;
				clipBottom = clipRect.bottom - clipRect.top;
													  
				arrowPath = new Path();
				arrowPath.setFillType(Path.FillType.EVEN_ODD);
				noteWidth = -1;
			
				keyBitmap = null;

	 		    keyHeight = clipBottom - (borderTop + borderBottom);
 		    	landscape =  (int)((getContext().getResources().getDisplayMetrics().heightPixels)) > ((int)(getContext().getResources().getDisplayMetrics().widthPixels)) ? true : false; 
	 			setNumWhiteKeys(clipRight);		
	 			edgeWidth = baseEdgeWidth = computeEdgeWidth(clipRight);
	 			// In the narrow layout the drag grab tolerance equals the edge width.
	 			if(keyWidthScale < 75) touchSlop = edgeWidth;
			}
			
			boolean create = false;
			// Rebuilds when there is no bitmap, when the height changed, or, in the full layout,
			// when the width differs by more than two edge widths.
			if (keyBitmap == null || (keyWidthScale == 75 && Math.abs(clipRight - keyBitmap.getWidth()) > edgeWidth  * 2) || keyBitmap.getHeight() != clipBottom) create = true;			
			
			if(create) { //remembers keyboard bitmap for motion events - features key width scaling
				int  w; 		
				// The narrow layout draws a wider bitmap. Example: clip 1080 with edge 19 leaves
				// 1042 visible, and 1042 / 42 * 75 gives 1860 px.
				keyBitmap = Bitmap.createBitmap((w = (keyWidthScale < 75) ? (int)((this.clipRight - edgeWidth * 2) / keyWidthScale * 75f) : (this.clipRight - edgeWidth * 2)), 
												  this.clipBottom, 
												  Bitmap.Config.ARGB_8888);
				
				Canvas kbcanvas = new Canvas(keyBitmap);
				kbcanvas.clipRect(0, borderTop, w, clipBottom - borderBottom);

				keyboard.resetLayoutCache();
				keyboard.drawKeys(kbcanvas); //whites		

				// A single keyboard with a center offset trims that offset from both sides of the
				// bitmap and widens the left margin by it.
				if(baseNotes.size() == 1 && keyboard.getCenterOffset(0) > 0) {
					
					edgeWidth = baseEdgeWidth + keyboard.getCenterOffset(0);
					keyBitmap = Bitmap.createBitmap(keyBitmap, 0, 0, w - keyboard.getCenterOffset(0) * 2, clipBottom);
				} 					
					
				keyboardRect.set(edgeWidth, 0,  keyBitmap.getWidth() + edgeWidth, clipBottom);	
				
				if(keyWidthScale < 75) { 
					arrowSize = (int)Math.min(10 * density, 0.8f * edgeWidth);
		 			arrowInset = (edgeWidth - arrowSize) / 2;
			
		 			try {currentNote = baseNotes.get(targetIndex).note;} catch (Exception e) {}
		 			
		 			// If the target starts at or beyond step keyWidthScale, the bitmap is anchored
		 			// to the right margin and the page is derived from the first visible step.
		 			if(currentNote>=keyWidthScale) { //if default note (lead) is > offset - shift viewport right
		 				keyboardRect.right = clipRight - edgeWidth;
		 				keyboardRect.left = keyboardRect.right - keyBitmap.getWidth();
		 				int firstVisibleNote = 75 - (keyboardRect.right - edgeWidth) / keyboard.getNoteWidth();
		 				scrollState = firstVisibleNote / 7;
		 			}
				}		
			}
	
			
			if(noteWidth <= 0) {
				noteWidth = keyboard.getNoteWidth_float();
				octaveWidth = (int)(noteWidth * 7f);			
				// The window spans octaveCount octaves plus one extra step, except below density
				// 1. Example: noteWidth 24.8 and 2 octaves give 372 px.
				keyWidth = (int)((noteWidth * 7f) * octaveCount + (density < 1 ? 0 : noteWidth));				
				
				for (BaseNote base : baseNotes) base.setNote(base.note);
				
				if(keyWidthScale < 75) {
					if(scrollState == 2)  {
						keyboardRect.left = (octaveWidth * -2 +  edgeWidth);
						keyboardRect.right = keyboardRect.left + keyBitmap.getWidth() ;
					} else if(scrollState == 4) {
						keyboardRect.right = (int)(clipRight - edgeWidth); 
						keyboardRect.left = keyboardRect.right - keyBitmap.getWidth();
					}
				}
			} 
			
			if(keyBitmap != null) {
									
				canvas.drawBitmap(keyBitmap, null, keyboardRect, null);
				// Held keys are drawn over the cached bitmap at the bitmap's current x offset.
				keyboard.drawStandingKeys(canvas, keyboardRect.left);
			}			
						 						
			drawSelectorBounds : { 
								
				fillPaint.setShader(null);				
				// The alpha is masked to 0x88, so the keys outside the windows stay visible but
				// dimmed.
				fillPaint.setColor(colors[1] & 0x88ffffff);
				strokePaint.setColor(colors[0]);
								
				fillPaint.setColor(colors[1] & 0x88ffffff);
				canvas.drawRect(0, borderTop, getMinBaseNote().bounds.left,  borderTop + keyHeight, fillPaint);
				
				if(baseNotes.size() > 1 && getMaxBaseNote().bounds.left > getMinBaseNote().bounds.right) canvas.drawRect(getMinBaseNote().bounds.right, borderTop, getMaxBaseNote().bounds.left,  borderTop + keyHeight, fillPaint);
				
				canvas.drawRect(getMaxBaseNote().bounds.right, borderTop, screenWidth,  borderTop + keyHeight, fillPaint);
																				
				for(int i = 0; i < baseNotes.size(); i++) drawBaseNote(canvas, baseNotes.get(i).bounds, i);
			}
							
			screenScrollArrows : {

				fillPaint.setShader(null);
				fillPaint.setColor(colors[8]);				

				canvas.drawRect(0, borderTop, edgeWidth, borderTop + keyHeight, fillPaint);//left
				canvas.drawRect(screenWidth - edgeWidth, borderTop, screenWidth, borderTop + keyHeight, fillPaint); //right
								
				// Arrows appear only in the narrow layout starting at octave 0: left when past
				// page 0, right before page 4. Both triangles go into one path, drawn once and
				// then reset.
				if(keyWidthScale < 75 && minOctave == 0) {
					fillPaint.setColor(colors[6]);	
					if(scrollState > 0) { //left
						arrowPath.moveTo(arrowInset, clipBottom / 2);
						arrowPath.lineTo(arrowInset + arrowSize * 0.6f, clipBottom / 2 - arrowSize / 2);
						arrowPath.lineTo(arrowInset + arrowSize * 0.6f , clipBottom / 2 + arrowSize / 2);				
						arrowPath.close();
					}
					
					if(scrollState < 4){ //right							
						arrowPath.moveTo(clipRight - arrowInset, clipBottom / 2);
						arrowPath.lineTo(clipRight - (arrowInset + arrowSize * 0.6f), clipBottom / 2 - arrowSize / 2);
						arrowPath.lineTo(clipRight - (arrowInset + arrowSize * 0.6f), clipBottom / 2 + arrowSize / 2);
						arrowPath.close();
					}
					
					arrowPath.close();
	                
	                // Draw triangle
	                canvas.drawPath(arrowPath, fillPaint);
					
	                // Clear path
	                arrowPath.reset();
				}

			}
		
			gradientBorders : {
				
				if (borderTop > 0 && showGradient) {
					
					// styleId 1 selects the lighter gradient palette; any other value uses the
					// darker one.
					if(styleId == 1) fillPaint.setShader(new LinearGradient(0, 0, 0, borderTop + (density * 2), 0x8858585C, 0xff18181C, Shader.TileMode.CLAMP));//style 1
					else fillPaint.setShader(new LinearGradient(0, 0, 0, borderTop+density, 0x441B1B1B, 0xff000000, Shader.TileMode.CLAMP));
									
					canvas.drawRect(0, 0, viewWidth, borderTop, fillPaint);
				}
				
				if (borderBottom > 0 && showGradient) {
					
					if(styleId == 1) fillPaint.setShader(new LinearGradient(0, totalHeight - borderBottom, 0, totalHeight + density, 0xff38383C, 0xff08080C, Shader.TileMode.CLAMP));
					else fillPaint.setShader(new LinearGradient(0, totalHeight - borderBottom, 0,  totalHeight + density, 0xff2B2B2B, 0xff000000, Shader.TileMode.CLAMP));
					
					canvas.drawRect(0, totalHeight - borderBottom, viewWidth, totalHeight, fillPaint);
					
					// On a landscape-shaped screen where the view is narrower than the screen, a
					// vertical gradient strip is also drawn at the left.
					if(screenWidth > screenHeight && viewWidth < screenWidth) {

						if(styleId == 1) fillPaint.setShader(new LinearGradient(0, 0, borderTop / 2 + density, 0, 0xff38383C, 0xff08080C, Shader.TileMode.CLAMP));
						else fillPaint.setShader(new LinearGradient(0, 0, borderTop / 2 + density, 0, 0xff1B1B1B, 0xff000000, Shader.TileMode.CLAMP));
							
						canvas.drawRect(0, density * 2, borderTop / 2, clipBottom, fillPaint);
					}
				}
			}
			
			canvas.restore();
		
		} catch(Exception e) {
			;
		}
	}


	/**
	 * Draws a solid bar on each side of a window (4 px below density 1, otherwise 7) and four
	 * shrinking stroked lines for a bevel. Windows other than the target are grey when several
	 * exist. With several bases, a triangle points from the middle toward the top for index 0 and
	 * toward the bottom for the others.
	 */
	private void drawBaseNote(Canvas canvas, Rect rect, int baseIndex) {
		
		fillPaint.setShader(null);
		fillPaint.setColor(colors[0]);
		
		canvas.drawRect(rect.left - (density<1?4:7), borderTop, rect.left, borderTop + keyHeight, fillPaint);
		if(rect.right <= clipRight) canvas.drawRect(rect.right, borderTop, rect.right + (density<1?4:7), borderTop + keyHeight, fillPaint);
		
		
		int color = colors[snapToOctave ? 4 : 9];
		
		if(baseNotes.size() > 1 && baseIndex != targetIndex) color = 0xff444444;
		strokePaint.setColor(DebugLog.scaleColor(color, 0.6f));
		canvas.drawLine(rect.left - 1, borderTop + 3, rect.left - 1, borderTop + keyHeight - 3, strokePaint);
		canvas.drawLine(rect.left - 2, borderTop + 5, rect.left - 2, borderTop + keyHeight - 5, strokePaint);
		canvas.drawLine(rect.left - 3, borderTop + 7, rect.left - 3, borderTop + keyHeight - 7, strokePaint);
		canvas.drawLine(rect.left - 4, borderTop + 9, rect.left - 4, borderTop + keyHeight - 9, strokePaint);
		
		canvas.drawLine(rect.right + 1, borderTop + 3, rect.right + 1, borderTop + keyHeight - 3, strokePaint);
		canvas.drawLine(rect.right + 2, borderTop + 5, rect.right + 2, borderTop + keyHeight - 5, strokePaint);
		canvas.drawLine(rect.right + 3, borderTop + 7, rect.right + 3, borderTop + keyHeight - 7, strokePaint);
		canvas.drawLine(rect.right + 4, borderTop + 9, rect.right + 4, borderTop + keyHeight - 9, strokePaint);
		
		
		if(baseNotes.size() > 1 && baseIndex >= 0) {
			
			int hMiddle = rect.left + (rect.right - rect.left) / 2;
				
			arrowPath.moveTo(hMiddle, clipBottom * (baseIndex == 0 ? 0.32f : 0.68f));
			arrowPath.lineTo(hMiddle - density  * (largeArrow ? 11 : 7), clipBottom * 0.5f);
			arrowPath.lineTo(hMiddle + density * (!largeArrow ? 7 : 11), clipBottom * 0.5f);
				
			arrowPath.close();
			
			textPaint.setColor(baseIndex == targetIndex ? 0xffaaaaaa : 0xff777777);
			canvas.drawPath(arrowPath, textPaint);
			arrowPath.reset();
		}
	}
	
	/**
	 * Pages the narrow layout one step, between pages 0, 2 and 4; a step past either end does
	 * nothing. Afterwards every window is repositioned against the moved keyboardRect.
	 */
	private void scrollView(boolean backwards) {
		
		if(keyWidthScale >= 75) return;
		
				
		if(backwards) { 
			if(scrollState == 2) {
  				keyboardRect.left = edgeWidth;
  				keyboardRect.right = keyboardRect.left + keyBitmap.getWidth() ;
				scrollState = 0;
			} else if(scrollState == 4) {
  				keyboardRect.left = (octaveWidth * -2 +  edgeWidth);
  				keyboardRect.right = keyboardRect.left + keyBitmap.getWidth() ;
				scrollState = 2;
			}
		} else { 
			if(scrollState == 0) {
  				keyboardRect.left = (octaveWidth * -2 +  edgeWidth);
  				keyboardRect.right = keyboardRect.left + keyBitmap.getWidth() ;
				scrollState = 2;
			} else if(scrollState == 2) {
  				keyboardRect.right = (int)(clipRight - edgeWidth); 
  				keyboardRect.left = keyboardRect.right - keyBitmap.getWidth();
				scrollState = 4;
			}
		}

		Iterator<BaseNote> bIt = baseNotes.iterator();
		
		while(bIt.hasNext()) {
			BaseNote base = bIt.next();		
			base.setNote(base.note);
		}
		invalidate();
	}
	
	/**
	 * Rejects an octave below minOctave or above maxOctave, or above maxOctave - 1 when maxOctave
	 * is 9 or more (example: 10 allows up to 9). It also rejects the current octave when the
	 * target already starts there. On wide screens with snapping, a one-octave change also starts
	 * an animation. Otherwise it stores the octave and tells the keyboards; in linked mode the
	 * right keyboard is |octaveShift| octaves higher.
	 */
	private boolean trySetOctave(int octave, boolean redraw, int state) {

		if (octave < minOctave || octave > maxOctave - (maxOctave < 9 ? 0 : 1)) return false;

		if (currentOctave == octave && baseNotes.get(targetIndex).note == octave * 7) return false;

		if (screenWidth > 1000 && snapToOctave && !scrolling && Math.abs(currentOctave - octave) == 1) {
			scrolling = true;
			pendingNote = octave * 7;
			animNote = currentOctave * 7;

			Message msg = Message.obtain();
			msg.what = octave > currentOctave ? 1 : -1;
			if (scrollHandler == null) scrollHandler = new ScrollHandler();
			scrollHandler.sendMessage(msg);
		}
		
		currentOctave = octave;
		
		if (baseNotes.size() == 1 || !linkedMode)  baseNotes.get(targetIndex).keyboard.setOctave(currentOctave, snapToOctave, state);
		else {
			getMinBaseNote().keyboard.setOctave(currentOctave,  snapToOctave, state);
			getMaxBaseNote().keyboard.setOctave(currentOctave + Math.abs(baseNotes.get(1).octaveShift),  snapToOctave, state);
		}
		
		return true;
	}

	/**
	 * The first argument becomes styleId, which onDraw compares with 1 to pick the gradient
	 * palette. gradient turns the border bands on or off.
	 */
	public void setStyle(int layoutId, boolean gradient, int styleId) {
		this.styleId = layoutId;
		this.showGradient = gradient;
	}
		
	/**
	 * Sets the range and start position only. Nothing is redrawn or repositioned until a later
	 * draw or touch.
	 */
	public void setKeyRange(int startOctave, int octaveCount, int lowestOctave, int highestOctave) {
		this.octaveCount = octaveCount;
		this.currentOctave = startOctave;
		this.currentNote = currentOctave * 7;
		this.minOctave = lowestOctave;
		this.maxOctave = highestOctave;
	}
	
	/**
	 * SkinHost hooks that return fixed values.
	 */
	@Override
	public int getInt(int arg0) {
				return 0;
	}

	@Override
	public Object getObject(int arg0) {
				return null;
	}

	@Override
	public void setRenderer(ComponentRenderer arg0) {}

	@Override
	public void onDrag(int arg0, int arg1, int arg2) {
		// The slider reacts to touches only while the third drag argument is -1.
		sliderEnabled = arg2 == -1;
		invalidate();
	}

	@Override
	public void onDragStart(int arg0, int arg1, int arg2, int arg3) {}

	@Override
	public void onDragEnd(int arg0, int arg1, int arg2, int arg3) {
		sliderEnabled = false;
	}
}
