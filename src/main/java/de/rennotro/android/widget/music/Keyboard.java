/*
 * Draws a scrollable piano keybed of 75 white and 53 black keys that covers MIDI notes 0 to 127,
 * and turns multitouch input into note-on, note-off, latch and aftertouch callbacks on the
 * registered DragListeners, each tagged with keybedId and midiChannel. Layout is lazy: after the
 * cached clip size is reset, the next drawKeys measures the clip, derives the key sizes, builds
 * every Key through createKeys and replays a deferred scroll. setScrollAbsolute later moves those
 * same Key objects. Label fades and animated scrolls run as messages in handleMessage2. With an
 * MPEGenerator attached, touches go to it instead of pressing keys, and the rectangles it returns
 * are drawn over the keys.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.cs.ClassicSkin;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.SurfaceHost;
import de.rennotro.mpe.MPE;
import de.rennotro.mpe.MPEGenerator;

import java.util.Iterator;
import java.util.Vector;

public class Keyboard extends MultitouchComponent implements OctaveSelector.NoteListener, TickListener, SkinHost {

	/**
	 * Offsets above scaleRoot that setScale leaves playable. The default lists all twelve pitch
	 * classes, so with root 0 every key starts in state 0.
	 */
	protected int[] scaleIntervals = new int[]{0, 1, 2, 3, 4, 5, 6,
													7, 8, 9, 10, 11};

	/**
	 * Both lists are filled left to right by createKeys. keyAt and findKeyByMidi search blackKeys
	 * first because black keys lie over the upper part of the white keys.
	 */
	protected Vector<Key> blackKeys = new Vector<Key>();
	protected Vector<Key> whiteKeys = new Vector<Key>();
	/**
	 * Holds the black keys followed by the white keys, so every scan of allKeys reaches a black
	 * key before the white key beneath it. The move handling in onTouch2 depends on this order.
	 */
	protected Vector<Key> allKeys = new Vector<Key>();
	/**
	 * MIDI note of each white key by index. The steps 2, 2, 1, 2, 2, 2, 1 repeat per octave, so
	 * index 7 is note 12 and index 21 is note 36. The 75 entries match visibleKeyCount and end at
	 * 127.
	 */
	protected int[] midiNoteTable = {0,2,4,5,7,9,11,12,14,16,17,19,21,23,24,
											26,28,29,31,33,35,36,38,40,41,43,45,47,48,50,52,53,55,
											57,59,60,62,64,65,67,69,71,72,74,76,77,79,81,83,84,86,88,89,
											91,93,95,96,98,100,101,103,105,107,108,110,112,113,115,117,119,
											120,122,124,125,127};

	/**
	 * Pixel sizes set in the layout block of drawKeys. noteWidth is the white-key width truncated
	 * from noteWidthFloat. The black-key sizes are 60 percent of the white-key sizes, and
	 * totalWidth spans all white keys.
	 */
	protected int keyHeight;
	protected int blackKeyHeight;
	protected int noteWidth;
	protected int blackKeyWidth;
	protected int totalWidth;

	protected int midiChannel, keybedId;

	private float noteWidthFloat;
	protected int firstVisibleNote;
	/**
	 * Number of octaves that createKeys shifts off the left edge. setOctave clamps it to 0..9. The
	 * default 3 puts white index 21 (note 36) at x 0, which is also the default of firstWhiteKey.
	 */
	protected int octaveShift = 3;
	/**
	 * Index of the leftmost white key that overlaps the screen. Each non-preview draw recomputes
	 * it, and it stays -1 until a draw finds such a key.
	 */
	protected int firstVisibleIndex = -1;
	protected int octaveCount = 1;
	protected int visibleKeyCount;
	/**
	 * Holds an onNoteChanged type 4 value that arrived before layout. 210 marks that nothing is
	 * pending; drawKeys replays any other value once the keys exist.
	 */
	protected int pendingScrollValue = 210;
	protected int firstWhiteKey = 21;
	/**
	 * Optional skin renderer. createKeys passes it the view size after each layout.
	 */
	ComponentRenderer renderer;
	/**
	 * Disabled-key textures, built lazily in Key.draw. Each is rebuilt only when a key of a
	 * different size needs one, so keys of equal size share one bitmap.
	 */
	private Bitmap blackKeyTexture, whiteKeyTexture;
	/**
	 * createKeys recreates these on every layout, because their end points depend on keyHeight and
	 * blackKeyHeight.
	 */
	private Shader whiteGradient, whitePressedGradient, blackGradient, blackPressedGradient;

	/**
	 * Returns the shared clipRect that drawKeys fills from the canvas clip and relocateKeys
	 * replaces. These are not the bounds of any single key.
	 */
	protected Rect getBounds() {
		return clipRect;
	}

	protected int getNoteWidth() {
		return noteWidth;
	}

	protected float getNoteWidth_float() {
		return noteWidthFloat;
	}

	/**
	 * Seven white keys make one octave. buildMpeData sends this width with each touch.
	 */
	public int getOctaveWidth() {
		return noteWidth * 7;
	}

	public int getBaseNote() {
		return firstVisibleNote;
	}

	public int getFirstWhite() {
		return firstWhiteKey;
	}

	public Vector<Key> getKeys() {
		return allKeys;
	}

	public int getMIDIChannel() {
		return midiChannel;
	}

	protected float[] getPreferredSize() {
		return new float[]{320, 200};
	}

	/**
	 * The MPE overlays are drawn after the keys so they stay on top, and only while an
	 * MPEGenerator is attached.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawKeys(canvas);
		if(mode == 1) drawMpeRects(canvas);
	}

	/**
	 * The array is stored first. The try block absorbs the failure when c has fewer than four
	 * entries or textPaint does not exist yet, and the text colour then stays unchanged.
	 */
	@Override
	public void setColors(int[] c) {
		colors = c;
		try {
			textPaint.setColor(colors[3]);
		} catch(Exception e) {}
	}

	/**
	 * Bit 0 selects full-width mode. In a preview layout that mode measures clipRight from the
	 * clip's left edge instead of from 0.
	 */
	void setFlags(int flags) {
		fullWidthMode = (flags & 1) != 0;
	}

	/**
	 * Under the classic skin the label colour still comes from colors[3]; any other skin supplies
	 * its colour 7. Exceptions are printed, and the colour is left as it was.
	 */
	@Override
	public void setRenderer(ComponentRenderer cr) {
		renderer = cr;
		if(cr == null) return;
		try {
			if(cr.getSkin() instanceof ClassicSkin) textPaint.setColor(colors[3]);
			else textPaint.setColor(cr.getSkin().getColor(7));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/* the second argument is not used, the target is derived from the first visible key */
	private int getScrollTarget(boolean onOff, int lastScroll) {
		// With onOff false the target comes from lastScrollValue. For type 0 that value counts
		// white keys, so 14 keys at noteWidth 40 gives -560. Type 1 first turns the count into
		// semitones (10 keys gives 10/7*12 + 3/7*12 = 17) and passes that through mapNoteToOffset.
		// With onOff true the first visible key snaps to an octave start: remainders 0..4 round
		// down and higher ones round up. For type 0, index 19 becomes 21 and index 16 becomes 14.
		if(onOff == false) {
			if(this.getType() == 0)
				return -(lastScrollValue * noteWidth);
			else if(this.getType() == 1) {
				int last = lastScrollValue;
				return -(mapNoteToOffset((int)(last/7*12 + (float)(last%7)/7f*12f))*noteWidth);
			}
			else return 0;
		}
		else {
			int offset = 0;

			if(this.getType() == 0) {
				int up = firstVisibleIndex % 7 <= 4 ? 0 : 1;
				offset = firstVisibleIndex - firstVisibleIndex % 7 + up*7;
			}
			else if(this.getType() == 1) {
				int up = firstVisibleIndex % 12 <= 4 ? 0 : 1;
				offset = firstVisibleIndex - firstVisibleIndex % 12 + up*12;
			}

			return -(offset*noteWidth);
		}
	}

	/**
	 * Coordinates are in key space, meaning the touch position minus dataOffset. Null means the
	 * point is on no key, for example below the keys.
	 */
	protected Key keyAt(int x, int y) {
		Iterator<Key> it = blackKeys.iterator();
		while(it.hasNext()) {
			Key k = it.next();
			if(k.getBounds().contains(x, y)) return k;
		}

		it = whiteKeys.iterator();
		while(it.hasNext()) {
			Key k = it.next();
			if(k.getBounds().contains(x, y)) return k;
		}

		return null;
	}

	protected Key findKeyByNote(int n) {
		Iterator<Key> it = allKeys.iterator();
		while(it.hasNext()) {
			Key k = it.next();
			if(k.currentNote == n) return k;
		}

		return null;
	}

	/**
	 * Reduces n to its pitch class. d is the octave start, and for n of 12 or more n % d equals n
	 * - d (37 % 36 = 1). Classes 1, 3, 6, 8 and 10 return 1 and all others return 0.
	 */
	protected int noteColorCode(int n) {
		int d = n/12 * 12;
		if(d != 0) n %= d;
		if((n < 5 && n % 2 == 1)
		   || (n > 5 && n % 2 == 0)) return 1;
		else return 0;
	}

	/**
	 * Expects a pitch class 0..11, because n is not reduced here. It is true for 1, 3, 6, 8 and
	 * 10.
	 */
	protected boolean isBlackKey(int n) {
		return (n < 5 && n % 2 == 1)
									 || (n >= 5 && n % 2 == 0);
	}

	/**
	 * Latched (standing) keys do not count. So when only latched keys remain, the pointer-up
	 * branch of onTouch2 still sends onDrag with -2.
	 */
	protected boolean isAnyKeyOn() {
		Iterator<Key> it = allKeys.iterator();
		while(it.hasNext()) {
			Key k = it.next();
			if(k.isOn() && !k.standing) return true;
		}

		return false;
	}

	/**
	 * Region.getBounds returns a new Rect, so shifting r by x moves only the drawn outline, not
	 * the key. The fill is colors[4] while pressedState is set and colors[3] otherwise. Black keys
	 * leave a 2 px gap at the top.
	 */
	protected void drawStandingKeys(Canvas g, int x) {
		int i;
		Key k;
		Rect r;

		for(i = 0; i < whiteKeys.size(); i++) {
			k = whiteKeys.get(i);
			if(k.standing) {
				r = k.getBounds();
				r.left = r.left + x;
				r.right = r.right + x;
				fillPaint.setColor(colors[pressedState ? 4 : 3]);
				g.drawRect(r, fillPaint);
				strokePaint.setStrokeWidth(density >= 2 ? density : 1.5f);
				g.drawRect(r, strokePaint);
			}
		}

		for(i = 0; i < blackKeys.size(); i++) {
			k = blackKeys.get(i);
			if(k.standing) {
				r = k.getBounds();
				r.left = r.left + x;
				r.right = r.right + x;
				fillPaint.setColor(colors[pressedState ? 4 : 3]);
				g.drawRect(r.left, r.top + 2, r.right, r.bottom, fillPaint);
				strokePaint.setStrokeWidth(density >= 2 ? density : 1.5f);
				g.drawRect(r, strokePaint);
			}
		}
	}

	/**
	 * The inverse of isAnyKeyOn. onTouch2 checks it before telling listeners that a finger slid
	 * off a key vertically.
	 */
	protected boolean getScrollable() {
		Iterator<Key> it = allKeys.iterator();
		while(it.hasNext()) {
			Key k = it.next();
			if(k.isOn() && !k.standing) return false;
		}

		return true;
	}

	/**
	 * With null items every key becomes playable (state 0). Otherwise a key is playable only when
	 * (note - rootNote) % 12 is in items. For notes below the root, Java's remainder is negative
	 * and never matches, so those keys are disabled (state 3). Example with root 2 and items {0,
	 * 2, 4}: note 4 gives 2 and stays playable, while note 3 gives 1 and note 1 gives -1, so both
	 * are disabled.
	 */
	public void setScale(int[] items, int rootNote) {
		scaleIntervals = items;
		scaleRoot = rootNote;
		try {
			Iterator<Key> it = allKeys.iterator();
			while(it.hasNext()) {
				Key k = it.next();
				if(items == null) {
					k.setState(0);
				}
				else {
					if(k.note < rootNote) k.setState(3);

					boolean inc = false;
					for(int i = 0; i < scaleIntervals.length; i++) {
						if((k.note-rootNote)%12 == scaleIntervals[i]) {
							inc = true;
							break;
						}
					}

					k.setState(inc ? 0 : 3);
				}
			}
			invalidate();
		} catch(Exception e) {

		}
	}

	/**
	 * The index is clamped to 0..9, so 12 becomes 9. For type 0 the first white key of that octave
	 * moves to x 0: index 4 at noteWidth 30 scrolls to -840. Labels are shown, and unless type is
	 * 2 their fade starts three seconds later.
	 */
	public boolean setOctave(int index, boolean abs, int type) {
		octaveShift = Math.max(0, Math.min(9, index));
		if(this.getType() == 0) setScrollAbsolute(-(octaveShift*7*noteWidth));
		else if(this.getType() == 1) setScrollAbsolute(-(mapNoteToOffset(octaveShift*12)*noteWidth));
		else if(this.getType() == 2) onNoteChanged(4, index*70, index*7);

		labelsVisible = true;
		if(type != 2) postMessage(1, 3000);
		return true;
	}

	/**
	 * At least one octave is kept. Clearing the cached clip size makes the next drawKeys redo the
	 * layout with noteWidth = clipRight / (octaveCount*7+1). For example, 1200 px and two octaves
	 * give 80 px.
	 */
	public void setNumOctaves(int num) {
		octaveCount = Math.max(1, num);
		clipRight = -1;
		clipBottom = -1;
		invalidate();
	}

	/**
	 * totalSize is ignored. centerOffset is set only by a preview layout whose keys are narrower
	 * than the clip.
	 */
	protected int getCenterOffset(int totalSize) {
		return centerOffset;
	}

    private float labelTextSize = 36;
    /**
     * Turning the mode on saves velocityMode and forces mode 1, so velocity follows touch height.
     * Turning it off restores the saved value, which is 0 if the mode was never on. Both calls
     * reset the number to "000".
     */
    public void setPrgChangeMode(boolean on) {
    	if(on) {
    		savedPrgMode = velocityMode;
    		velocityMode = 1;
    	}
    	else velocityMode = savedPrgMode;


    	prgChangeMode = on;
    	if(prgNumberBuffer == null) prgNumberBuffer = new StringBuffer("000");

    	prgNumberBuffer.delete(0, prgNumberBuffer.length());
		prgNumberBuffer.append("000");
		try {
			// With no white keys yet, get(0) throws, the exception is ignored and labelTextSize
			// keeps its previous value.
			Key k = whiteKeys.get(0);
			int keyWidth = k.getBounds().right - k.getBounds().left;
			float mod = 1.8f;
			textPaint.setTextSize(baseTextSize*1.8f);
			// shrink the text until the program number fits on a white key
			while(measureText("000") >= keyWidth) {
				mod = mod-0.1f;
				textPaint.setTextSize(baseTextSize*mod);
			}
			labelTextSize = baseTextSize*mod;
		}
		catch(Exception e){}
    	invalidate();
    }

    /**
     * Pads to three digits for drawing: 7 becomes "007", 42 becomes "042" and 120 stays "120". No
     * clamping happens here.
     */
    public void setPrgChangeNumber(int index) {
		if(prgNumberBuffer == null) prgNumberBuffer = new StringBuffer();

		prgNumberBuffer.delete(0, prgNumberBuffer.length());
		if(index < 10) prgNumberBuffer.append("00");
		else if(index < 100) prgNumberBuffer.append("0");
		prgNumberBuffer.append(String.valueOf(index));

		invalidate();
    }

    /**
     * Parses the buffer and clamps it to 0..127. The buffer must already exist, so one of the
     * other program-number methods has to run first.
     */
    public byte getPrgChangeNumber() {
    	int val = Integer.parseInt(prgNumberBuffer.toString());
    	if(val < 0) val = 0;
    	else if(val > 127) val = 127;
    	return (byte)val;
    }

    /**
     * Answers three property codes with the preview flag as 1 or 0, the scale root and alphaValue.
     * Every other code returns 0.
     */
    @Override
    public int getInt(int property) {
		if(property == 115) return previewMode ? 1 : 0;
		else if(property == 118) {
			return scaleRoot;
    	}
		else if(property == 120) return alphaValue;
		return 0;
	}

    @Override
	public Object getObject(int property) {
		return null;
	}

    /**
     * Fixed velocities that computeVelocity uses in velocity modes 3 and 4. onTick ids 3 and 4
     * replace them; other ids are ignored.
     */
    protected int pressureScaleOne = 100, pressureScaleTwo = 100;

    @Override
   	public void onTick(int id, int value) {
    	if(id == 3) pressureScaleOne = value;
    	else if(id == 4) pressureScaleTwo = value;
    }

    /**
     * x is stored first because type 0 reads it back through getScrollTarget, as do onAction 8 and
     * setPressedState. Type 2 takes val as pixels. Type 4 takes val in tenths of a white key: 35
     * at noteWidth 40 gives 3*40 + (int)(5*4.0) = 140, so the keys move to -140.
     */
    @Override
    public boolean onNoteChanged(int type, int val, int x) {
    	lastScrollValue = x;
    	if(type == 1) setScrollAbsolute(this.getScrollTarget(true, val));
    	else if(type == 0) setScrollAbsolute(this.getScrollTarget(false, val));
    	else if(type == 2) setScrollAbsolute(val);
    	else if(type == 4) {
    		if(noteWidth == 0) {
    			// not laid out yet, applied once the keys exist
    			pendingScrollValue = val;
    			return true;
    		}
    		setScrollAbsolute(-(val/10*noteWidth + (int)(val%10*(noteWidth/10f))));
    	}
    	return true;
	}

    /**
     * Event 1 stops the animated scroll and the label fade. Event 2 only clears the suppression.
     * Event 4 clears it and reschedules the fade. Event 8 sets scrollTarget from lastScrollValue
     * and posts message 2 at once, which starts the stepping in handleMessage2. Other events are
     * ignored.
     */
    @Override
    public void onAction(int event) {
    	if(event == 1) {
    		scrollSuppressed = true;
    		cancelMessages(1);
    	}
    	else if(event == 2) {
    		scrollSuppressed = false;
    	}
    	else if(event == 4) {
    		scrollSuppressed = false;
    		postMessage(1, 3000);
    	}
    	else if(event == 8) {
    		int target = getScrollTarget(false, scrollPercent);
    		int left = getBounds().left;
    		scrollTarget = getScrollTarget(false, target);
    		postMessage(2, 0);
    	}
    }

	/**
	 * Read by the move handling in onTouch2. 1 latches a key when the finger leaves it above or
	 * below, 2 latches only when it leaves above, and 0 or any other value never latches.
	 */
	public void setWipeDir(int dir) {
		wipeDirection = dir;
	}

	public void setMIDIChannel(int midiCh) {
		midiChannel = midiCh;
	}

	public void setKeybedId(int id) {
		keybedId = id;
	}

	/**
	 * Data is dropped unless an MPEGenerator is attached, because mode is 1 only then.
	 */
	public void sendMpeData(byte[] data){
		if(mode == 1) mpeSource.processData(data);
	}

	/**
	 * While set, latched keys and labels use colors[4] instead of colors[3].
	 */
	private boolean pressedState;
	/**
	 * type acts as bit flags. A release with type 0 scrolls back to lastScrollValue; with type 1
	 * it snaps to the nearest octave and schedules a fade. Otherwise, when bit 2 is set,
	 * pressedState follows on, and a press shows the labels for three seconds. Last, with bit 0
	 * clear, a press makes the labels opaque and a release schedules their fade. Example: on with
	 * type 5 sets pressedState and skips the last step.
	 */
	public void setPressedState(boolean on, int type) {
		try {
			if(!on && type == 1) postMessage(1, 3000);
			if(!on && (type & ~3) == 0) {
				if(type == 0) setScrollAbsolute(getScrollTarget(false, scrollPercent));
				else if(type == 1) setScrollAbsolute(getScrollTarget(true, scrollPercent));
			}
			else if((type & 4) != 0) {
				pressedState = on;
				try {textPaint.setColor(pressedState ? colors[4] : colors[3]); } catch(Exception e) {}
				if(pressedState) {
					labelsVisible = true;
					postMessage(1, 3000);
				}
			}

			if((type & 1) == 0) {
				if(on) {
					textPaint.setColor(textPaint.getColor() | 0xff000000);
					labelsVisible = true;
				}
				else postMessage(1, 3000);
			}

			invalidate();
		} catch(Exception e) {e.printStackTrace(); }
	}

	/**
	 * Mode 0 keeps the default velocity 100. Mode 1 uses touch height, mode 2 uses touch pressure,
	 * and modes 3 and 4 use the tick-supplied scales.
	 */
	private int velocityMode;
	protected int mode = 0;
    /**
     * scaling is a percentage, so 150 becomes 1.5. Only velocity mode 2 applies it.
     */
    public void setVelocityMode(int mode, int scaling) {
		velocityMode = mode;
		velocityScale = (float)scaling / 100f;
	}

    protected int scrollPercent;
    /**
     * d is the new x of the first white key, so negative values bring higher notes into view.
     * White keys are laid edge to edge from d, all starting at y 0. Nothing moves until createKeys
     * has filled the lists.
     */
    public void setScrollAbsolute(int d) {
    	try {
    		Key k;
    		int o;
    		int i = 0;
    		Rect r = new Rect();
    		Iterator<Key> it = whiteKeys.iterator();
    		o = d;
    		while(it.hasNext()) {
    			k = it.next();
    			r.left = o;
    			r.right = o + noteWidth;
    			r.bottom = keyHeight;
    			k.set(r);
    			o += noteWidth;
    		}

    		// Each black key is centred on a white-key boundary. The boundaries after the second
    		// and fifth black key of an octave are skipped, so the centres fall at d plus 1, 2, 4,
    		// 5 and 6 times noteWidth, then 8 in the next octave.
    		o = d;
    		it = blackKeys.iterator();
    		while(it.hasNext()) {
    			k = it.next();
    			o += noteWidth;
    			r.left = o - blackKeyWidth/2;
    			// The ceiling keeps odd widths whole: width 25 spans o-12 to o+13.
    			r.right = o + (int)Math.ceil(blackKeyWidth/2f);
    			r.bottom = blackKeyHeight;
    			k.set(r);
    			i++;
    			// skip the gaps between E/F and B/C
    			if(i == 2) o += noteWidth;
    			if(i == 5) {
    				i = 0;
    				o += noteWidth;
    			}
    		}


    		invalidate();
    	} catch(Exception e) {e.printStackTrace();}
    }

    /**
     * val counts tenths of a white key, offset by one key. 35 at noteWidth 40 gives i = 2 and -(80
     * + 4*5) = -100. noteWidth/10 is integer division.
     */
    public void setScrollPercentage(int val) {
    	scrollPercent = val;
    	int i = val/10 - 1;
    	setScrollAbsolute(-(i*noteWidth + noteWidth/10*(val%10)));
    }

    protected int wipeDirection, lastScrollValue;

    public int getMode(){
    	return mode;
    }

    public MPEGenerator getMPEGenerator() {
    	return mpeSource;
    }

    /**
     * A null generator returns to plain key mode 0. Any other value enables mode 1, in which
     * onTouch2 forwards touches instead of pressing keys.
     */
    public void setMPEGenerator(MPEGenerator mpeG){
    	mpeSource = mpeG;
    	mode = mpeG == null ? 0 : 1;
    }

	/**
	 * Only this constructor enables previewMode. In that mode onTouch2 ignores touches, labels are
	 * not drawn and drawKeys spreads all 75 white keys over the clip.
	 */
	public Keyboard(Context context) {
		super(context);
		new Matrix();
		String[] sharpNames = {"C#", "D#", "F#", "G#", "A#"};
		previewMode = true;
		initialize();
	}

	/**
	 * initFromAttributes sets up the paints, the text size and the first label fade.
	 */
	public Keyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		new Matrix();
		String[] sharpNames = {"C#", "D#", "F#", "G#", "A#"};
		initFromAttributes(attrs);
	}

	public Keyboard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new Matrix();
		String[] sharpNames = {"C#", "D#", "F#", "G#", "A#"};
		initFromAttributes(attrs);
	}

	/**
	 * setState gives released keys pointer id -1, so only held keys can match. The first match in
	 * allKeys order wins.
	 */
	private Key findKeyByPointer(int id) {
		Iterator<Key> it = allKeys.iterator();
		while(it.hasNext()) {
			Key k = it.next();
			if(k.pointerId == id) return k;
		}

		return null;
	}

	/**
	 * With blackKeysOnly true a white note gives null. The MPE move handling uses this to tell
	 * whether a neighbour is black.
	 */
	private Key findKeyByMidi(int midiNote, boolean blackKeysOnly) {
		Key k;
		Iterator<Key> it = blackKeys.iterator();
		while(it.hasNext()) {
			k = it.next();
			if(k.note == midiNote) return k;
		}

		if(blackKeysOnly) return null;

		it = whiteKeys.iterator();
		while(it.hasNext()) {
			k = it.next();
			if(k.note == midiNote) return k;
		}

		return null;
	}

	/*
	 * negative values step the number down (-2) or up (-1),
	 * 0..10 shift in a digit from the right (10 stands for 0)
	 */
	public void adjustPrgChangeNumber(int diff) {
    	// Example: from "042", digit 5 shifts in to give "425". That exceeds 127, so the leading
    	// digit becomes 0 and the result is "025". Step -1 leaves "127" unchanged, and diff values
    	// above 10 change nothing.
    	if(prgNumberBuffer == null) prgNumberBuffer = new StringBuffer("000");
		if(diff < 0) {
			int i = Integer.parseInt(prgNumberBuffer.toString());
			if(i > 0 && diff == -2) i--;
			else if(i < 127 && diff == -1) i++;
			prgNumberBuffer.delete(0, prgNumberBuffer.length());
			if(i < 10) prgNumberBuffer.append("00");
			else if(i < 100) prgNumberBuffer.append("0");
			prgNumberBuffer.append(String.valueOf(i));
    	}
    	else {
    		if(diff <= 10) {
    			prgNumberBuffer.delete(0, 1);
    			prgNumberBuffer.append(String.valueOf(diff == 10 ? 0 : diff));
    			if(Integer.parseInt(prgNumberBuffer.toString()) > 127) {
    				prgNumberBuffer.delete(0, 1);
    				prgNumberBuffer.insert(0, "0");
    			}
    		}

    	}
    	invalidate();
	}

	/**
	 * A listener registered twice is still added only once.
	 */
	public void addListener(DragListener l) {
		if(!dragListeners.contains(l)) dragListeners.add(l);
	}

	public void removeListener(DragListener l) {
		if(dragListeners.contains(l)) dragListeners.remove(l);
	}

	/**
	 * Draws only rectangles owned by this view whose right and bottom are non-zero. Circles mark
	 * (left, top) and (right, bottom), joined by lines through (left, bottom), and a non-zero
	 * status changes the outline colour. The shared paints are then reset to stroke width 1, black
	 * stroke and opaque white fill, because key drawing reuses them.
	 */
	private void drawMpeRects(Canvas g) {
		try {
			for(Iterator<MPE.MPERect> it = mpeRects.iterator(); it.hasNext();) {
				MPE.MPERect r = it.next();

				if(r.right != 0 && r.bottom != 0 && r.ownerId == this.getId()) {
					int color = colors[3];
					strokePaint.setStrokeWidth(2);
					fillPaint.setColor(color);
					fillPaint.setAlpha(80);
					g.drawCircle(r.left, r.top, 30*density, fillPaint);
					g.drawCircle(r.right, r.bottom, 40*density, fillPaint);
					fillPaint.setAlpha(192);
					g.drawCircle(r.left, r.top, 3*density, fillPaint);
					g.drawCircle(r.left, r.bottom, 3*density, fillPaint);
					g.drawCircle(r.right, r.bottom, 4*density, fillPaint);

					strokePaint.setColor(color);
					if(r.status != 0) {
						strokePaint.setStrokeWidth(3);
						strokePaint.setColor(0xddaa1100);
					}
					g.drawCircle(r.left, r.top, 30*density, strokePaint);
					g.drawCircle(r.right, r.bottom, 40*density, strokePaint);
					strokePaint.setColor(color);
					strokePaint.setStrokeWidth(6);
					strokePaint.setAlpha(128);
					g.drawLine(r.left, r.top, r.left, r.bottom, strokePaint);
					g.drawLine(r.right, r.bottom, r.left, r.bottom, strokePaint);
				}
			}
			strokePaint.setStrokeWidth(1);
			strokePaint.setColor(0xff000000);

			fillPaint.setColor(0xffffffff);
			fillPaint.setAlpha(255);
			strokePaint.setAlpha(255);
		} catch(Exception e) {}

	}

	/* horizontal line texture for disabled white keys */
	private Bitmap createStripeBitmap(int w, int h) {
		// Returns null for empty sizes. The shader is cleared and the style set back to FILL
		// because fillPaint is shared with key drawing. Lines run every 4 px inside a 4 px margin.
		if(w <= 0 || h <= 0) return null;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas bitmapGraphics = new Canvas(b);

		fillPaint.setShader(null);
		fillPaint.setColor(0xff333333);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(2);
		for(int i = 4; i < h-4; i += 4) {
			bitmapGraphics.drawLine(4, i, w-4, i, fillPaint);
		}
		fillPaint.setStyle(Paint.Style.FILL);

		return b;
	}

	/* horizontal line texture for disabled black keys */
	private Bitmap createGridBitmap(int w, int h) {
		// Same scheme as the stripe texture, with lighter lines, an 8 px margin and more space
		// left free at the bottom.
		if(w <= 0 || h <= 0) return null;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas bitmapGraphics = new Canvas(b);

		fillPaint.setShader(null);
		fillPaint.setColor(0xff666666);
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStrokeWidth(2);
		for(int i = 8; i < h-12; i += 4) {
			bitmapGraphics.drawLine(8, i, w-8, i, fillPaint);
		}
		fillPaint.setStyle(Paint.Style.FILL);

		return b;
	}

	/**
	 * index counts white keys. index % 7 picks the letter, and (index/7*12 + 1)/12 equals index/7.
	 * So index 21 is labelled C1 and index 0 is C-2.
	 */
	private String keyLabel(boolean firstVisible, int index) {
		int octave = (index/7*12 + 1)/12;
		return noteNames[index % 7] + String.valueOf(octave - 2);
	}

	/**
	 * Creates the paints used for drawing and labels. The text size is chosen by density and
	 * screen width (density 2 on a 1440 px wide screen gives 28). It is kept as baseTextSize, the
	 * base for every later size change. Outside preview the first label fade starts after five
	 * seconds. Any exception ends the setup silently.
	 */
	@Override
	public void initFromAttributes(AttributeSet attrs) {
		super.initFromAttributes(attrs);
		try {
			clipRect = new Rect();
			fillPaint = new Paint();
			strokePaint = new Paint();
			strokePaint.setStrokeWidth(1);
			strokePaint.setStyle(Paint.Style.STROKE);
			textPaint = new Paint();

			// label text size by screen density and width
			if(density < 1) { textPaint.setTextSize(12); }
			else if(density == 1) { textPaint.setTextSize(20); }
			else if(density == 1 && Math.max(screenWidth, screenHeight) < 1000) { textPaint.setTextSize(18); }
			else if(density > 1 && density < 1.5f) { textPaint.setTextSize(22); }
			else if(density == 1.5f) {
				if(screenWidth > 1900)textPaint.setTextSize(28);
				else if(screenWidth > 1000)textPaint.setTextSize(20);
				else textPaint.setTextSize(28);
			}
			else if(density >= 2 && density < 3) {
				if(screenWidth > 1920) textPaint.setTextSize(40);
				else textPaint.setTextSize(28);
			}
			else if(density >= 3) {
				if(screenWidth > 1920)textPaint.setTextSize(44);
				else textPaint.setTextSize(40);
			}
			baseTextSize = textPaint.getTextSize();

			textPaint.setColor(colors[3]);
			if(screenWidth > screenHeight) {
				int displayOffsetX = getDisplayOffset()[0];
			}
			initialized = true;
			if(previewMode) return;
			postMessage(1, 5000);
		} catch(Exception e) {}
	}

	/**
	 * Negative clip values make the next drawKeys redo the layout and rebuild all keys.
	 */
	protected void resetLayoutCache() {
		clipBottom = -1;
		clipRight = -1;
	}

	/**
	 * Also clears dataOffset, so the next touch asks getLocationOnScreen again for the view's
	 * position.
	 */
	public void invalidateLayout() {
		clipBottom = -1;
		clipRight = -1;
		dataOffset[1] = -1;
		dataOffset[0] = -1;
		refresh();
	}

	/**
	 * The label fade calls this with each new alpha. Here it does nothing.
	 */
	protected void setTextAlpha(int alpha) {
	}

	/**
	 * Draws the white keys with labels, then the black keys, then an end bar, all between one save
	 * and restore. Exceptions are printed.
	 */
	protected void drawKeys(Canvas g) {
		try {
			Key k;
			int i, o;
			g.save();

			resetSizeIfChanged(0, 0);

			// Layout runs only after the cached size was reset. Outside preview the width is split
			// among octaveCount octaves plus one extra white key; in preview, all 75 white keys
			// share it. All 75 are always created, so keys past the width lie off screen.
			if(clipRight < 0 || clipBottom < 0) {
				g.getClipBounds(clipRect);
				if(!previewMode) {
					clipRight = clipRect.right;
					clipBottom = clipRect.bottom - clipRect.top;
				}
				else {
					topOffset = clipRect.top;
					if(fullWidthMode) {
						clipRight = clipRect.right - clipRect.left;
						clipBottom = clipRect.bottom - clipRect.top;
					}
					else {
						clipRight = clipRect.right;
						clipBottom = clipRect.bottom - clipRect.top;
					}

					// Gradient and skin drawing of black keys depend on this flag. Only a preview
					// layout sets it, and only for a clip wider than 640 px; otherwise it keeps
					// its default true.
					gradientsEnabled = clipRight > 640;
				}

				visibleKeyCount = 75;
				screenWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;

				o = octaveCount;

				if(!previewMode) noteWidthFloat = clipRight / (octaveCount*7+1);
				else noteWidthFloat = clipRight / 75f;

				noteWidth = (int)noteWidthFloat;
				keyHeight = clipBottom;

				blackKeyWidth = (int)(noteWidth*0.60f);
				blackKeyHeight = (int)((float)keyHeight*0.60f);
				totalWidth = noteWidth*visibleKeyCount;
				if(previewMode && totalWidth < clipRight) centerOffset = (clipRight - totalWidth) / 2;
				// Keys must exist before relocateKeys and the replayed scroll, since both move
				// existing Key objects.
				createKeys();


				if(topOffset > 0) relocateKeys(0, topOffset, totalWidth, topOffset + clipBottom);
				if(pendingScrollValue != 210) onNoteChanged(4, pendingScrollValue, pendingScrollValue);
			}

			// Recomputed every frame. It is the first white key overlapping the screen, and
			// firstVisibleNote follows it.
			firstVisibleIndex = -1;
			Rect r2;
			for(i = 0; i < whiteKeys.size(); i++) {
				k = whiteKeys.get(i);
				r2 = k.getBounds();
				if(!previewMode) {
					// Keys wholly left of 0 or starting beyond screenWidth are skipped as
					// candidates. The first remaining key sets firstVisibleIndex and
					// firstVisibleNote, which drive the labels and the program-change overlay.
					if(r2.right <= 0 || r2.left > screenWidth) continue;
					else if(firstVisibleIndex < 0) {
						firstVisibleIndex = i;
						firstVisibleNote = k.note;
						firstWhiteKey = i;
					}
				}

				k.draw(g);

				// A label goes on the leftmost visible key and on every C, meaning an index
				// divisible by 7. It is measured in preview mode too, but drawn only outside it.
				if(labelsVisible && (i == firstVisibleIndex || i % 7 == 0)) {
					textPaint.setTextSize(baseTextSize);
					String s = keyLabel(true, i);
					int sw = measureText(s);
					if(!previewMode) g.drawText(s, r2.left + (noteWidth/2 - sw/2), r2.bottom  - 10*density, textPaint);
				}

				// Program-change labels come from keyLabels, indexed by semitones above
				// firstVisibleNote: starting on C at 36, E at 40 gets "5". The white key three
				// places right of the first visible one shows the program number, and the one six
				// places right shows minus and plus marks. py moves the labels lower on taller
				// screens.
				if(!previewMode && prgChangeMode && firstVisibleNote >= 0) {
					int py = 40;
					if(screenHeight >= 720) py = 50;
					if(screenHeight <= 240) py = 20;
					else if(screenHeight <= 320) py = 30;

					if((k.note-firstVisibleNote) < keyLabels.length) {
						textPaint.setTextSize(baseTextSize);
						int colour = textPaint.getColor();
						textPaint.setColor(0xbb080808);
						String s = keyLabels[k.note-firstVisibleNote];
						int sw = measureText(s);
						g.drawText(s, r2.left + (noteWidth/2 - sw/2), blackKeyHeight + py, textPaint);
						if(i-firstVisibleIndex == 3) {
							textPaint.setTextSize(labelTextSize);
							textPaint.setColor(0xdd080808);
							s = prgNumberBuffer.toString();
							sw = measureText(s);

							// The number sits py*3-10 below the black keys, but never lower than
							// keyHeight minus labelTextSize/density.
							g.drawText(s, r2.left + (noteWidth/2 - sw/2), Math.min((keyHeight-labelTextSize/density), blackKeyHeight + (py*3 - 10)), textPaint);
							textPaint.setTextSize(baseTextSize);
						}
						else if((i-firstVisibleIndex) == 6 || (i-firstVisibleIndex) == 7) {
							textPaint.setTextSize(baseTextSize*1.1f);
							textPaint.setColor(0xbb080808);
							sw = measureText("+");
							g.drawText("-", r2.left + (noteWidth/2f - sw/2), blackKeyHeight/5, textPaint);
							g.drawText("+", r2.left + (noteWidth/2f - sw/2), blackKeyHeight/1.8f, textPaint);
							textPaint.setTextSize(baseTextSize);
						}

						textPaint.setColor(colour);
					}
				}
			}


			for(i = 0; i < blackKeys.size(); i++) {
				k = blackKeys.get(i);
				r2 = k.getBounds();
				// Black keys overlapping 0..screenWidth, or every black key in preview, are first
				// filled black so the body is opaque. The styled drawing on top happens only with
				// gradients enabled.
				if(previewMode || (r2.right >= 0 && r2.left <= screenWidth)) {
					if(previewMode && k.standing) {
						fillPaint.setColor(colors[pressedState ? 4 : 3]);
						g.drawRect(r2.left, r2.top + 2, r2.right, r2.bottom, fillPaint);
					}
					else {
						fillPaint.setColor(0xff000000);
						g.drawRect(r2, fillPaint);
					}
					if((!previewMode || !k.standing) && gradientsEnabled) {
						k.draw(g);

						// Black keys strictly above the first visible note and within its octave
						// get labels: 1, 3 and 6 semitones up give "2", "4" and "7". The key 10 up
						// ("Bank") also gets minus and plus marks.
						if(!previewMode && prgChangeMode && firstVisibleNote >= 0 && k.note > firstVisibleNote && (k.note-firstVisibleNote) < keyLabels.length) {
							int colour = textPaint.getColor();
							textPaint.setColor(0xaadddddd);
							textPaint.setTextSize(baseTextSize*0.9f);
							String s = keyLabels[k.note-firstVisibleNote];
							int sw = measureText(s);
							g.drawText(s, r2.left + ((r2.right-r2.left)/2 - sw/2), blackKeyHeight  - 18*density, textPaint);
							if((k.note-firstVisibleNote) == 10 || (k.note-firstVisibleNote) == 11) {
								textPaint.setTextSize(baseTextSize*1.3f);
								textPaint.setColor(0xaadddddd);
								sw = measureText("+");
								g.drawText("-", r2.left + (blackKeyWidth/2 - sw/2), blackKeyHeight/5, textPaint);
								g.drawText("+", r2.left + (blackKeyWidth/2 - sw/2), blackKeyHeight/1.8f, textPaint);
								textPaint.setTextSize(baseTextSize);
							}

							textPaint.setTextSize(baseTextSize);
							textPaint.setColor(colour);
						}
					}
				}

			}


			if(!previewMode) {
				// A 10 px bar in colors[0] starts right after the octaveCount*7+1 white-key slots
				// the width was divided into.
				o = (octaveCount*7+1)*noteWidth;
				fillPaint.setColor(colors[0]);
				g.drawRect(o, 0, o + 10, keyHeight, fillPaint);
			}



			g.restore();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected int activePointers = 0;

    /**
     * Rebuilds all 128 keys at the current sizes. Outside preview the first white key starts
     * octaveShift octaves left of 0, for example -840 for shift 3 and noteWidth 40. After filling
     * the lists, the renderer gets the new size and setScale reapplies the scale, so new keys
     * start enabled or disabled.
     */
    protected void createKeys() {
	   	int i, k = 0, x = 0, b = 0;

	   	try {
		   	allKeys.removeAllElements();
		   	blackKeys.removeAllElements();
		   	whiteKeys.removeAllElements();
	   	} catch(Exception e) {}

	   	try {
		 	whiteGradient = new LinearGradient(0, 20, 0, keyHeight, 0xff737373, 0xff393939, Shader.TileMode.CLAMP);
		 	whitePressedGradient = new LinearGradient(0, -20, 0, keyHeight, 0xffb3b3b3, 0xff595959, Shader.TileMode.CLAMP);
		 	if(Build.MANUFACTURER.toLowerCase().indexOf("htc") != -1) blackGradient = new LinearGradient(0, -20, 0, blackKeyHeight/2, 0xff363636, 0xff101010, Shader.TileMode.CLAMP);
		 	else blackGradient = new LinearGradient(0, -20, 0, blackKeyHeight/2, 0xff474747, 0xff181818, Shader.TileMode.CLAMP);
		 	blackPressedGradient = new LinearGradient(0, -20, 0, blackKeyHeight/2, 0xff444444, 0xff333333, Shader.TileMode.CLAMP);

	        new LinearGradient(0, (int)(blackKeyHeight*0.25f), 0, blackKeyHeight, 0xff000000, 0xff2b2b2b, Shader.TileMode.CLAMP);
	        new LinearGradient(0, 0, 0, 12, 0xff000000, 0x00383838, Shader.TileMode.CLAMP);

	    	// white keys
	    	if(previewMode) x = 0;
	    	else x = -(octaveShift*7*noteWidth);

	    	for(i = 0; i < visibleKeyCount; i++) {
	    		Key k2 = new Key(x, 0, noteWidth, keyHeight, midiNoteTable[i], false, getId());
	    		whiteKeys.add(k2);

				x += noteWidth;
	    	}

	    	// black keys, five per octave
	    	if(previewMode) x = 0;
	    	else x = -(octaveShift*7*noteWidth);
	    	b = 0;
	    	// Five black keys per octave, placed like in setScrollAbsolute. The loop breaks after
	    	// the third key of the eleventh octave, so notes 121, 123 and 126 come last.
	    	for(i = 0; i < 11; i++) {
	    		x += noteWidth;

	    		k = x - blackKeyWidth/2;
	    		blackKeys.add(new Key(k, 0, blackKeyWidth, blackKeyHeight, b+1, true, getId()));
	    		x += noteWidth;

	    		k = x - blackKeyWidth/2;
	    		blackKeys.add(new Key(k, 0, blackKeyWidth, blackKeyHeight, b + 3, true, getId()));
	    		x += 2*noteWidth;

	    		k = x - blackKeyWidth/2;
	    		blackKeys.add(new Key(k, 0, blackKeyWidth, blackKeyHeight, b + 6, true, getId()));
	    		x += noteWidth;

	    		if(i >= 10) break;

	    		k = x - blackKeyWidth/2;
	    		blackKeys.add(new Key(k, 0, blackKeyWidth, blackKeyHeight, b + 8, true, getId()));
	    		x += noteWidth;

	    		k = x - blackKeyWidth/2;
	    		blackKeys.add(new Key(k, 0, blackKeyWidth, blackKeyHeight, b + 10, true, getId()));
	    		x += noteWidth;
	    		b += 12;
	    	}


			allKeys.addAll(blackKeys);
			allKeys.addAll(whiteKeys);

			if(renderer != null)
				renderer.setSize(clipRight, clipBottom, density);
			setScale(scaleIntervals, scaleRoot);
    	} catch(Exception e) {}
    }

    /**
     * Replaces clipRect. When the first white key is not already at (x, y), every key moves right
     * by the same diff with its top set to y, so the spacing is kept. Black-key widths are rebuilt
     * from blackKeyWidth.
     */
    protected void relocateKeys(int x, int y, int w, int h){
    	clipRect = new Rect(x, y, w, h);
    	if(whiteKeys.size() <= 0) return;
    	Key k;
    	int diff;
    	Rect r2 = new Rect();
    	if(x != whiteKeys.get(0).getBounds().left || y != whiteKeys.get(0).getBounds().top) {
    		diff = x - whiteKeys.get(0).getBounds().left;

    		Iterator<Key> it = whiteKeys.iterator();
    		while(it.hasNext()) {
    			k = it.next();
    			Rect r = k.getBounds();
    			r2.top = y;
    			r2.left = r.left + diff;
    			r2.right = r2.left + noteWidth;
    			r2.bottom = keyHeight + y;

    			k.set(r2);
    		}
    		it = blackKeys.iterator();
    		while(it.hasNext()) {
    			k = it.next();
    			Rect r = k.getBounds();
    			r2.top = y;
    			r2.left = r.left + diff;
    			r2.right = r.left + diff + blackKeyWidth;
    			r2.bottom = blackKeyHeight + y;
    			k.set(r2);
    		}
    	}

    }

    /**
     * Message 1 starts a label fade, so the text is first made opaque and the fade always counts
     * down from 255.
     */
    @Override
	protected void postMessage(int msg, int time) {
		super.postMessage(msg, time);
		if(msg == 1) {
			try {
				textPaint.setColor(textPaint.getColor() | 0xff000000);
			} catch(Exception e) {e.printStackTrace();}
		}
	}

    protected int lastVelocity;

    /**
     * A negative state toggles, zero disables and anything else enables; the new value is
     * returned. Disabling cancels the fade and leaves the labels opaque and visible. Enabling
     * fades visible labels after 100 ms.
     */
    public boolean setKeyboardEnabled(int state) {
    	if(state < 0) enabledFlag = !enabledFlag;
    	else enabledFlag = state != 0;

    	if(!enabledFlag) {
    		cancelMessages(1);
			textPaint.setColor(textPaint.getColor() | 0xff000000);
			labelsVisible = true;
			this.refresh();
    	}
    	else {
    		if(labelsVisible) postMessage(1, 100);
    	}

    	return enabledFlag;
    }

    @Override
    public void handleMessage2(Message message) {
    	try {
    		// fade out the octave labels
    		if((pendingMessages & 1) != 0) {
    			int rgb = textPaint.getColor() & 0xffffff;
    			if((textPaint.getColor() >> 24 & 0xff) > 0 && enabledFlag) {
    				// Alpha drops by 17 every 200 ms, so 255 reaches 0 after 15 steps, or three
    				// seconds. The signed shift gives -1 for alpha 255, but -1 - 17 = -18 shifted
    				// left by 24 leaves 0xee, which is 255 - 17.
    				int alpha = (textPaint.getColor() >> 24) - 17;
    				setTextAlpha(alpha);
    				textPaint.setColor(rgb | alpha << 24);
    				invalidate();
    				Message next = Message.obtain();
    				next.what = 1;
    				handler.sendMessageDelayed(next, 200L);
    			}
    			else {
    				// The fade ends at alpha 0 or while the keybed is disabled. Labels are hidden
    				// only if the keybed is enabled, and the colour returns to opaque for the next
    				// showing.
    				handler.removeMessages(1);
    				pendingMessages &= ~1;
    				labelsVisible = !enabledFlag;
    				textPaint.setColor(rgb | 0xff000000);
    				setTextAlpha(255);
    			}
    		}
    		// animated scroll towards scrollTarget
    		if((pendingMessages & 2) != 0) {
    			// While suppressed, no next step is posted, so the animation stays stopped until
    			// onAction 8 starts it again.
    			if(scrollSuppressed) return;
    			int left = whiteKeys.get(0).getBounds().left;
    			if(left != scrollTarget) {
    				// Moves the first white key toward scrollTarget by up to 3 px per step: from
    				// -100 toward -121 the next position is -103. The delay of 10 divided by the
    				// remaining gap is 0 ms for gaps above 10. On arrival the label fade is
    				// rescheduled.
    				int step = Math.min(3, Math.abs(Math.abs(left) - Math.abs(scrollTarget)));
    				setScrollAbsolute(left < scrollTarget ? step + left : left - step);
    				Message next = Message.obtain();
    				next.what = 2;
    				handler.sendMessageDelayed(next, 10 / Math.abs(Math.abs(left) - Math.abs(scrollTarget)));
    			}
    			else {
    				handler.removeMessages(2);
    				pendingMessages &= ~2;
    				postMessage(1, 3000);
    			}
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Velocity mode saved while program-change mode forces mode 1.
     */
    int savedPrgMode;
    protected int centerOffset;
    protected int scaleRoot;
    private boolean fullWidthMode;
    protected int topOffset;
    protected int alphaValue = 255;
    private boolean prgChangeMode;
    private String[] noteNames = {"C", "D", "E", "F", "G", "A", "B"};
    /**
     * Indexed by semitone distance from firstVisibleNote in program-change mode.
     */
    private String[] keyLabels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "Bank", "Prg"};
    private float velocityScale = 1f;
    private Rect textBounds = new Rect();
    private float baseTextSize;
    private boolean labelsVisible = true, previewMode, gradientsEnabled = true;
    private boolean enabledFlag = true;
    private boolean scrollSuppressed;
    private int scrollTarget;
    /**
     * Every note event goes to these listeners. The Key methods iterate over them on each press,
     * release, latch and aftertouch.
     */
    Vector<DragListener> dragListeners = new Vector<DragListener>();
    private Path pathCache;
    /**
     * Replaced by each mpeSource.update call in onTouch2 and read by drawMpeRects.
     */
    private Vector<MPE.MPERect> mpeRects;
    private MPEGenerator mpeSource;
    /**
     * Three-digit program number, created on first use.
     */
    private StringBuffer prgNumberBuffer;

    /**
     * A key is a Region whose rectangle is both hit area and draw bounds. state 0 is off, 1 is on
     * and 3 is disabled by setScale. pointerId is the holding pointer or -1, and standing marks a
     * latched key that stays on after the finger leaves.
     */
    public class Key extends Region implements SkinHost {
    	private int[] cachedMpeData;
        private Rect cachedBounds;
    	ComponentRenderer keyRenderer;
    	int unusedCount, onVelocity, lastAftertouch, touchOffset, drawMode;
    	int height;
    	int state = 0;
    	float pressure;
    	int pointerId = -1;
    	int note, originalNote, currentNote;
    	boolean isBlack, standing;

    	/**
    	 * The name index is note % 12 and the octave is note/12 - 2, so note 60 uses index 0 and
    	 * "3".
    	 */
    	@Override
    	public Object getObject(int property) {
    		if(property == 116){
    			return SurfaceHost.noteNames[note%12] + String.valueOf(note/12 - 2);
    		}
    		return null;
    	}

    	/**
    	 * Packs flags as bit 0 black, bit 1 on, bit 2 latched, bit 3 disabled and bit 4 keybed
    	 * enabled. A pressed white key on an enabled keybed gives 2 | 16 = 18.
    	 */
    	@Override
    	public int getInt(int property) {
    		if(property == 115) {
    			int res = 0;
    			if(isBlack) res = 1;
    			if(isOn()) res |= 1<<1;
    			if(standing) res |= 1<<2;
    			if(state == 3) res |= 1<<3;
    			return enabledFlag ? res | 1<<4 : res;
    		}
    		else if(property == 117) return note;
    		else if(property == 119) return onVelocity;
    		return 0;
    	}

    	@Override
    	public void setRenderer(ComponentRenderer cr) {
    		keyRenderer = cr;
    	}

    	public Key(int x, int y, int w, int h, int note,  boolean isBlack, int colorBase) {
    		super(x, y, x + w, y + h);
    		height = h;
    		this.note = note;
    		originalNote = currentNote = this.note;
    		this.isBlack = isBlack;
    	}

    	protected int getNote() {
    		return note;
    	}

    	protected void setDrawMode(int mode) {
    		drawMode = mode;
    	}

    	protected void setPointerId(int pId) {
    		pointerId = pId;
    	}

    	int getPointerId() {
    		return pointerId;
    	}

    	/**
    	 * Any state of 0 or below also frees the pointer. Disabling with 3 keeps it.
    	 */
    	void setState(int st) {
    		state = st;
    		if(state <= 0) {
    			pointerId = -1;
    		}
    	}

    	boolean isOn() {
    		return state == 1;
    	}

        /**
         * Nothing happens for a key already on or disabled. Listeners get onDragEnd with the
         * velocity; the same method carries -1 for a latch and -2 for an unlatch.
         */
        void press(int velocity) {
        	if(!isOn() && state != 3) {
        		try {
					onVelocity = velocity;
					setState(1);
					Iterator<DragListener> it = dragListeners.iterator();
					while(it.hasNext()) {
						it.next().onDragEnd(keybedId, midiChannel, getNote(), onVelocity);
					}
				} catch(Exception e) {e.printStackTrace(); }
        	}
		}

		/**
		 * Only an on key is released. A latched key first reports onDragEnd with -2, then every
		 * release reports onDrag with the note. pressure and pointerId are cleared.
		 */
		void release() {
			try {
				if(!isOn() || state == 3) return;
				setState(0);
        		pressure = -1;
        		pointerId = -1;
        		if(standing) {
        			Iterator<DragListener> it = dragListeners.iterator();
					while(it.hasNext()) {
						it.next().onDragEnd(keybedId, midiChannel, getNote(), -2);
					}
        		}
        		standing = false;
				Iterator<DragListener> it = dragListeners.iterator();
				while(it.hasNext()) {
					it.next().onDrag(keybedId, midiChannel, getNote());
				}
			} catch(Exception e) {e.printStackTrace(); }
 		}

    	/**
    	 * Listeners receive onDragEnd with -1 whether stand is true or false.
    	 */
    	protected void setStanding(boolean stand) {
			standing = stand;
			Iterator<DragListener> it = dragListeners.iterator();
			while(it.hasNext()) {
				it.next().onDragEnd(keybedId, midiChannel, getNote(), -1);
			}
		}

		/**
		 * One array per key is reused while state stays the same, so the returned contents change
		 * on the next call. The slots hold note, state, x, y, velocity, octave width, key width,
		 * key height and touchOffset.
		 */
		protected int[] buildMpeData(int xPos, int yPos, int state, int velocity) {
			if(cachedMpeData == null || cachedMpeData[1] != state || cachedMpeData.length < 9) cachedMpeData = new int[9];

			cachedMpeData[0] = getNote();
			cachedMpeData[1] = state;
			cachedMpeData[2] = xPos;
			cachedMpeData[3] = yPos;
			cachedMpeData[4] = velocity;

			cachedMpeData[5] = getOctaveWidth();
			cachedMpeData[6] = getBounds().right - getBounds().left;
			cachedMpeData[7] = getBounds().bottom - getBounds().top;
			cachedMpeData[8] = touchOffset;

			return cachedMpeData;
		}

		/**
		 * Returns 0 for disabled keys. pos_y is saved in pressure as the baseline for
		 * sendAftertouch. In mode 1 with drawMode below 2, velocity scales y by height (200 of 400
		 * gives 63). With drawMode 2 or above it peaks mid-key with a floor of 48 (100 px down
		 * gives 63, 300 px gives 64), and slides (state 2) repeat lastVelocity. Mode 2 uses
		 * pressure times velocityScale, capped at 127, and keeps 100 when pressure is unchanged.
		 */
		int computeVelocity(float pos_y, float pressureVal, float fingerSize, int state) {
			if(this.state == 3) return 0;
			int vel = 100;
			try {
				pressure = pos_y;
				switch(velocityMode) {
					case 1:
						if(drawMode < 2) {
							vel = (int)(pressure / height * 127f);
						}
						else {
							if(state == 2) return lastVelocity;
							float dist = pos_y-getBounds().top;
							// loudest in the middle of the key
							if(dist < height/2) vel = Math.max(48, (int)(dist/(height/2) * 127f));
							else  vel = Math.max(48, (127 - (int)((dist-height/2)/(height/2) * 127f)));
						}

    					break;
    				case 2:
    					if(pressureVal == lastValue) {
    						cellSize++;
    					}
    					else {
    						cellSize = 0;
	    					vel = (int)Math.min(127f, pressureVal * 127f * velocityScale);
    					}
    					lastValue = pressureVal;
    					break;
    				case 3:
    					vel = pressureScaleOne;
    					break;
    				case 4:
    					vel = pressureScaleTwo;
    					break;
    			}
			} catch(Exception e) {e.printStackTrace(); }

			// Only first presses (state 1) update lastVelocity, so slides keep the velocity of the
			// initial touch.
			if(state == 1) lastVelocity = vel;
			return vel;
		}

		@Override
		public void setColors(int[] c) {
			colors = c;
		}

		@Override
		public String toString() {
			return "Key " + (isBlack ? "#" : "") + note + "/" + getNote() + ", " + getBounds()
				 + ", on: " + isOn() + ", standing " + standing;
		}

		/**
		 * The value is 64 plus the vertical movement since the press, clamped to 0..127: pressed
		 * at 200 and moved to 230 gives 94. It is sent through onDragStart only when it changed.
		 */
		void sendAftertouch(float pos_y) {
			if(state == 3) return;
			try {
				int trackValue = (int)(pos_y-pressure) + 64;
           		if(trackValue > 127) trackValue = 127;
           		else if(trackValue < 0) trackValue = 0;
           		if(trackValue == lastAftertouch) return;

           		Iterator<DragListener> it = dragListeners.iterator();
				while(it.hasNext()) {
					it.next().onDragStart(keybedId, midiChannel, getNote(), trackValue);
				}
				lastAftertouch = trackValue;
			} catch(Exception e) {}
		}

		/**
		 * A skin renderer replaces all built-in drawing. drawMode 0 draws classic keys and 1 a
		 * flat style; other values draw nothing.
		 */
		void draw(Canvas g) {
			if(keyRenderer != null) {
				keyRenderer.draw(g);
				return;
			}

            cachedBounds = getBounds();

			switch(drawMode) {
				case(0):
					if(!isBlack) {
						if(previewMode && standing) {
							fillPaint.setColor(colors[pressedState ? 4 : 3]);
						}
						else {
							// A pressed white key gets whiteGradient, whose colours are darker
							// than the whitePressedGradient used when released. Without gradients,
							// plain greys make the same distinction.
							if(gradientsEnabled) {
								if(isOn()) fillPaint.setShader(whiteGradient);
								else fillPaint.setShader(whitePressedGradient);
							}
							else fillPaint.setColor(isOn() ? 0xff707070 : 0xffaaaaaa);
						}



						g.drawRect(cachedBounds, fillPaint);
						// Outside preview, disabled keys get the striped texture over their fill.
						if(state == 3 && !previewMode) {
							if(whiteKeyTexture == null || whiteKeyTexture.getWidth() != cachedBounds.right - cachedBounds.left
							   || whiteKeyTexture.getHeight() != cachedBounds.bottom - cachedBounds.top) {
								whiteKeyTexture = createStripeBitmap(cachedBounds.right - cachedBounds.left, cachedBounds.bottom - cachedBounds.top);
							}
							g.drawBitmap(whiteKeyTexture, null, cachedBounds, fillPaint);
						}

						fillPaint.setShader(null);
						fillPaint.setColor(0xff000000);

						if(isOn() || state == 3) {
							// The width is state*3, so the outline is 3 px for a pressed key and 9
							// px for a disabled one.
							strokePaint.setStrokeWidth(state*3);
							strokePaint.setColor(0xff333333);
							g.drawRect(cachedBounds, strokePaint);
							strokePaint.setStrokeWidth(1);
							strokePaint.setColor(0xff000000);
						}
						if(density == 2 && screenWidth > (screenWidth < screenHeight ? 1400 : 2000)) strokePaint.setStrokeWidth(3);
						else strokePaint.setStrokeWidth((density >= 2) ? density : 1.5f);


						g.drawRect(cachedBounds, strokePaint);
						if(!previewMode) {
							if(pathCache == null)pathCache = new Path();
							else pathCache.reset();
							pathCache.moveTo(cachedBounds.left, cachedBounds.top + cachedBounds.bottom - 3*density);
							pathCache.lineTo(cachedBounds.left + 3*density, cachedBounds.top + cachedBounds.bottom);
							pathCache.lineTo(cachedBounds.left - 3*density, cachedBounds.top + cachedBounds.bottom);
							pathCache.close();
							g.drawPath(pathCache, fillPaint);
						}
						else {
							if(screenWidth > 800) {
								fillPaint.setColor(0xff000000);
								g.drawRect(cachedBounds.left, cachedBounds.bottom - density, cachedBounds.left + density, cachedBounds.bottom, fillPaint);
								g.drawRect(cachedBounds.right - density, cachedBounds.bottom - density, cachedBounds.right, cachedBounds.bottom, fillPaint);
							}
						}
					}
					else {
						Rect r = getBounds();

						 if(!isOn()) {
								 // Released black keys narrower than 8 px, or any in preview, keep
								 // only the black fill from drawKeys. Others get a front edge,
								 // side lines and a gradient body, with greys in place of the
								 // gradient when disabled.
								 if(!(r.right-r.left < 8 || previewMode)) {
									 fillPaint.setShader(null);
									 fillPaint.setColor(0xff282828);
									 if(state == 3) fillPaint.setColor(0xff555555);
									 if(density >= 1) {
										g.drawRect(r.left + 7, (r.bottom - (int)((float)r.bottom*0.07f)), r.right-7, r.bottom-4, fillPaint);
									 }
									 else g.drawRect(r.left + 5, (r.bottom - (int)((float)r.bottom*0.03f)), r.right-5, r.bottom-6, fillPaint);

									 if(density >= 1) {
										 g.drawRect(r.left+3, r.top + 1, r.left + 3, r.bottom-7, fillPaint);
				    		 			 g.drawRect(r.left+5, r.top + 1, r.left + 5, r.bottom-10, fillPaint);
				    		 			 g.drawRect(r.left+7, r.top + 1, r.left + 7, r.bottom-13, fillPaint);
				    		 			 g.drawRect(r.right-7, r.top + 1, r.right - 7, r.bottom-13, fillPaint);
				    		 			 g.drawRect(r.right-5, r.top + 1, r.right - 5, r.bottom-10, fillPaint);
				    		 			 g.drawRect(r.right-3, r.top + 1, r.right - 3, r.bottom-7, fillPaint);

				    		 			 if(state == 3) fillPaint.setColor(0xff555555);
				    		 			 else fillPaint.setShader(blackGradient);


				    		 			 g.drawRect(r.left + 6, r.top + 1, r.right - 6, r.bottom-8*density, fillPaint);

									 }
									 else {
										 g.drawRect(r.left + 1, r.top + 1, r.left + 1, r.top + r.bottom - 4, fillPaint);
										 g.drawRect(r.left + 3, r.top + 1, r.left + 3, r.top + r.bottom - 7, fillPaint);
										 g.drawRect(r.left + 4, r.top + 1, r.left + 4, r.top + r.bottom - 10, fillPaint);
										 g.drawRect(r.right-4, r.top + 1, r.right - 4, r.top + r.bottom - 10, fillPaint);
										 g.drawRect(r.right-3, r.top + 1, r.right - 3, r.top + r.bottom - 7, fillPaint);
										 g.drawRect(r.right-1, r.top + 1, r.right - 1, r.top + r.bottom - 4, fillPaint);

										 if(state == 3) fillPaint.setColor(0xff444444);
										 else fillPaint.setShader(blackGradient);

										 g.drawRect(r.left + 5, r.top + 1, r.right - 5, r.top + r.bottom - 8, fillPaint);

									 }
									 if(state == 3) {
										 if(blackKeyTexture == null || blackKeyTexture.getWidth() != r.right - r.left
											|| blackKeyTexture.getHeight() != r.bottom - r.top) {
											 blackKeyTexture = createGridBitmap(r.right - r.left, r.bottom - r.top);
										 }
										 g.drawBitmap(blackKeyTexture, null, r, fillPaint);
									 }

								 }
								 fillPaint.setShader(null);
						 }
						 else {
							 // A pressed black key shows a shorter body with a strip in colors[0]
							 // along its front. A latched key in preview uses colors[3].
							 if(previewMode && standing) fillPaint.setColor(colors[3]);
							 else fillPaint.setShader(blackPressedGradient);

							 g.drawRect(r.left + 5, r.top + 1, r.right - 5, r.top + r.bottom - (density < 1 ? 4 : 8), fillPaint);

							 fillPaint.setShader(null);
							 fillPaint.setColor(colors[0]);
							 g.drawRect(r.left + 5, r.top + r.bottom - (density < 1 ? 4 : 8), r.right - 5, r.top + r.bottom, fillPaint);
						 }

				    }
					break;
				case(1):
					fillPaint.setShader(null);
		 			fillPaint.setColor(isOn() ? 0xff2d2d2c : 0xff232322);
		 			// The root is matched by pitch class, so every octave's copy of scaleRoot goes
		 			// through DebugLog.scaleColor and gets a circle marker.
		 			boolean isRoot = note%12 == scaleRoot%12;
		 			if(isRoot) fillPaint.setColor(DebugLog.scaleColor(fillPaint.getColor(), 1.6f));
		 			g.drawRect(cachedBounds, fillPaint);

		 			// divider line
		 			strokePaint.setStrokeWidth(density*1);
		 			strokePaint.setColor(0xff040404);
		 			g.drawLine(cachedBounds.right-1, cachedBounds.top, cachedBounds.right-1, cachedBounds.bottom, strokePaint);
		 			strokePaint.setColor(0xff2e2e2e);
		 			if(firstVisibleIndex >= 0 && note == firstVisibleNote) g.drawLine(cachedBounds.left+1, cachedBounds.top, cachedBounds.left + 1, cachedBounds.bottom, strokePaint);
		 			else {
		 				g.drawLine(cachedBounds.left+1, cachedBounds.top + 3*density, cachedBounds.left + 1, cachedBounds.bottom - 3*density, strokePaint);
		 			}
		 			// marker for the scale root
		 			if(isRoot) {
		 				if(isBlack) fillPaint.setColor(isOn() ? 0xdd222222 : 0xaa000000);
		 				else fillPaint.setColor(isOn() ? 0xdd666666 : 0xaa555555);
			 			g.drawCircle(cachedBounds.left + cachedBounds.width() / 2, cachedBounds.bottom - cachedBounds.width()/2, cachedBounds.width()/(6), fillPaint);
			 		}

		 			// Four nested outlines fall from alpha factor 0.5 to 0.2, each scaled by
		 			// velocity/127. A press at 64 glows about half as strongly as one at 127.
		 			if(isOn()) {
		 				float in2 = (float)onVelocity/127f;
		 				for(int i =  0; i < 4; i++) {
		 					strokePaint.setColor(DebugLog.withAlpha(colors[19], (0.5f - 0.1f*i)*in2));
		 					g.drawRect(cachedBounds.left + i*density, cachedBounds.top + i*density, cachedBounds.right - i*density, cachedBounds.bottom - i*density, strokePaint);
		 				}
		 				fillPaint.setColor(DebugLog.withAlpha(colors[19], 0.05f*in2));
		 				g.drawRect(cachedBounds.left + 5*density, cachedBounds.top + 5*density, cachedBounds.right - 5*density, cachedBounds.bottom - 5*density, fillPaint);
		 			}

		 			// While the keybed is disabled, each key shows its note name on a rounded
		 			// badge. The smaller layout applies when the height is under 200
		 			// density-independent pixels.
		 			if(!enabledFlag) {
		 				boolean spinner = clipBottom/density < 200;
		 				fillPaint.setColor(isBlack ? 0x88111111 : 0x88666666);
		 				float inset = spinner ? 8 : 14;
		 				RectF ovr = new RectF(cachedBounds.left + density*4, inset*density, cachedBounds.right - density*4, inset*density + clipBottom/12f);
		 				g.drawRoundRect(ovr, density*3, density*3, fillPaint);
		 				String s = SurfaceHost.noteNames[note%12] + String.valueOf(note/12 - 2);
		 				textPaint.setTextSize(spinner ? baseTextSize*0.6f : baseTextSize);
		 				textPaint.getTextBounds(s, 0, s.length(), textBounds);
		 				textPaint.setColor((alphaValue<<24) | 0x00aaaaaa);

		 				if(isOn()) textPaint.setColor(DebugLog.scaleColor(textPaint.getColor(), 1.5f));
		 				g.drawText(s, cachedBounds.left + cachedBounds.width()/2 - textBounds.width()/2 - ((isRoot ? 2 : 1)*density), ovr.top + ovr.height()/2f + textBounds.height()/2, textPaint);
		 			}
		 			else {
		 				fillPaint.setColor(isBlack ? 0xaa000000 : 0xaa555555);
		 				g.drawCircle(cachedBounds.left + cachedBounds.width() / 2, cachedBounds.top + cachedBounds.width()/2, cachedBounds.width()/(6), fillPaint);
		 			}

		 			fillPaint.setColor(isOn() ? 0xff2d2d2c : 0xff232322);
		 			strokePaint.setColor(0xff111111);
		 			g.drawLine(cachedBounds.left, cachedBounds.top, cachedBounds.right, cachedBounds.top, strokePaint);
		 			if(firstVisibleIndex >= 0 && note == firstVisibleNote) g.drawLine(cachedBounds.left + density, cachedBounds.top, density + cachedBounds.left, cachedBounds.bottom, strokePaint);
		 			strokePaint.setColor(0xff000000);
		 			g.drawLine(cachedBounds.left, cachedBounds.bottom, cachedBounds.right, cachedBounds.bottom, strokePaint);
		 			fillPaint.setShader(null);

		 			break;
			}
		}

		public void drawAt(Canvas g, int x, int y) {}

    }

    /**
     * Returns 0, which selects the white-key arithmetic in getScrollTarget and setOctave.
     */
    public int getType() {
    	return 0;
    }

    /**
     * Only the type 1 branches use this, and here it returns -1.
     */
    protected int mapNoteToOffset(int n) {
   		return -1;
   	}

/**
 * Touch positions enter key space by subtracting dataOffset, fetched on the first touch and again
 * after invalidateLayout. activePointers keeps one bit per pointer id that went down here, and
 * moves of other pointers are ignored. A preview keybed consumes touches without acting on them.
 */
@Override
public boolean onTouch2(MotionEvent ev, int index) {
	if(dataOffset[0] < 0) {
		getLocationOnScreen(dataOffset);
	}
	if(previewMode) return true;
	Key k;
	boolean blackHit = false;
	int act = ev.getAction() & MotionEvent.ACTION_MASK;

	// Last finger up or gesture cancelled. In MPE mode every key except disabled ones is reset.
	// Otherwise keys are released, but a latched key is kept unless the finger lifts on it.
	if(act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
		activePointers = 0;
		if(mode == 1) {
			mpeRects = mpeSource.update(null, null, -1);
			Iterator<Key> it = allKeys.iterator();
			while(it.hasNext()) {
				k = it.next();
				k.setState(k.state == 3 ? 3 : 0);
			}
			this.invalidate();
			return true;
		}
		Iterator<Key> it = allKeys.iterator();
		while(it.hasNext()) {
			k = it.next();
			// Only the primary pointer's position is tested. A latched key under it is unlatched
			// and released, while other latched keys stay on.
			boolean inside = k.contains((int)ev.getX() - dataOffset[0], (int)ev.getY() - dataOffset[1]);
			if(k.standing && !inside) continue;
			if(inside) {
				k.release();
				continue;
			}
			if(k.isOn()) k.release();
		}
		// Listeners get onDrag with -1 once the last finger lifts.
		Iterator<DragListener> lit = dragListeners.iterator();
		while(lit.hasNext()) {
			lit.next().onDrag(keybedId, midiChannel, -1);
		}
		this.invalidate();
	}
	else if((act & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
		// The action is already masked, so this matches ACTION_POINTER_UP; ACTION_UP and
		// ACTION_CANCEL were handled above.
		activePointers &= ~(1 << ev.getPointerId(index));

		if(mode == 1) {
			mpeRects = mpeSource.update(null, null, ev.getPointerId(index));
			k = findKeyByPointer(ev.getPointerId(index));
			if(k != null) k.setState(0);
			this.invalidate();
			return true;
		}
		// The key is found by the lifted pointer's position, not by its id. When no unlatched key
		// is left on, listeners get onDrag with -2.
		k = keyAt((int)ev.getX(index) - dataOffset[0], (int)ev.getY(index) - dataOffset[1]);
		if(k == null) return true;

		k.release();

		if(!isAnyKeyOn()) {
			Iterator<DragListener> it = dragListeners.iterator();
			while(it.hasNext()) {
				it.next().onDrag(keybedId, midiChannel, -2);
			}
		}

		this.invalidate();

	}
	else if(act == MotionEvent.ACTION_DOWN) {
		activePointers |= 1 << ev.getPointerId(index);

		k = keyAt((int)ev.getX() - dataOffset[0], (int)ev.getY() - dataOffset[1]);

		// gap between keys or disabled key
		if(k == null || k.state == 3) return true;

		// The first pointer is recorded as id 0. Touching a latched key unlatches and releases it
		// rather than pressing it again.
		k.setPointerId(0);
		int vel = k.computeVelocity(ev.getY() - dataOffset[1], ev.getPressure(0), ev.getSize(index), 1);

		if(mode == 1) {
			// MPE data uses state 2 for a first touch, 3 for a further pointer and 4 for a move,
			// and getTouchPoint gets 75 times density. The key is set on without listener
			// callbacks.
			int[] xyvw = k.buildMpeData((int)ev.getX() - dataOffset[0], (int)ev.getY() - dataOffset[1], 2, vel);
			mpeRects = mpeSource.update(xyvw, mpeSource.getTouchPoint(ev, index, dataOffset, (int)(density*75), getId()), 0);
			k.setState(1);
			this.invalidate();
			return true;
		}

		if(k.standing) {
			k.release();
			this.invalidate();
			return true;
		}

		k.press(vel);
		this.invalidate();
	}
	else if((act & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
		activePointers |= 1 << ev.getPointerId(index);

		k = keyAt((int)ev.getX(index) - dataOffset[0], (int)ev.getY(index) - dataOffset[1]);
		// gap between keys or disabled key
		if(k == null || k.state == 3) return true;

		k.setPointerId(ev.getPointerId(index));
		int vel = k.computeVelocity(ev.getY(index) - dataOffset[1], ev.getPressure(index), ev.getSize(index), 1);
		if(mode == 1) {
			int[] xyvw = k.buildMpeData((int)ev.getX(index) - dataOffset[0], (int)ev.getY(index) - dataOffset[1], 3, vel);
			mpeRects = mpeSource.update(xyvw, mpeSource.getTouchPoint(ev, index, dataOffset, (int)(density*75), getId()), 0);
			k.setState(1);
			this.invalidate();
			return true;
		}
		else if(k.standing) {
			k.release();
			this.invalidate();
			return true;
		}

		k.press(vel);
		this.invalidate();
	}
	else if((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
		if((activePointers & (1 << ev.getPointerId(index))) == 0) return true;
		boolean fire = false;

		Iterator<Key> it = allKeys.iterator();
		while(it.hasNext()) {
			k = it.next();

			if(!k.contains((int)ev.getX(index) - dataOffset[0], (int)ev.getY(index) - dataOffset[1])) {
				// Keys outside the point matter only to the pointer holding them. When the finger
				// left through the top or bottom edge, the key stays on and may latch according to
				// wipeDirection, and listeners get onDrag -1 if no unlatched key is on. Leaving
				// sideways releases the key unless it is latched.
				if(mode == 1 || k.getPointerId() != ev.getPointerId(index)) continue;
				if(ev.getX(index) - dataOffset[0] > k.getBounds().left && ev.getX(index)-dataOffset[0] < k.getBounds().right
					&& (ev.getY(index)-dataOffset[1] > k.getBounds().bottom || ev.getY(index)-dataOffset[1] < k.getBounds().top)) {
					// finger left the key above or below
					int dir = 0;
					if(ev.getY(index)-dataOffset[1] > k.getBounds().bottom) dir = 1;
					else if(ev.getY(index)-dataOffset[1] < k.getBounds().top) dir = 2;
					if(wipeDirection > 0 && dir > 0 && (wipeDirection == 1
						|| (wipeDirection == 2 && dir == 2))) k.setStanding(true);
					if(getScrollable()) {
						Iterator<DragListener> it2 = dragListeners.iterator();
						while(it2.hasNext()) {
							it2.next().onDrag(keybedId, midiChannel, -1);
						}
					}
				}
				else {
					if(k.standing) continue;
					k.release();
				}
			}
			else {
				if(mode == 1) {
					try {
						// A white key hit near the top (probed at y 20) is handed to an
						// overlapping black neighbour. If the neighbour is white, findKeyByMidi
						// returns null and that side is skipped.
						Key lower = k.note > 1 ? findKeyByMidi(k.note-1, true) : null;
						Key upper = k.note < 126 ? findKeyByMidi(k.note+1, true) : null;
						if(!k.isBlack && lower != null && lower.contains((int)ev.getX(index) - dataOffset[0], 20)) {
							k = lower;
						}
						else if(!k.isBlack && upper != null && upper.contains((int)ev.getX(index) - dataOffset[0], 20)) {
							k = upper;
						}
					} catch(NullPointerException e) {}

					int[] xyvw = k.buildMpeData((int)ev.getX(index) - dataOffset[0], (int)ev.getY(index) - dataOffset[1], 4, -1);
					mpeRects = mpeSource.update(xyvw, mpeSource.getTouchPoint(ev, index, dataOffset, (int)(density*75), getId()), ev.getPointerId(index));
					this.invalidate();
					return true;
				}

				// An off key under the finger is pressed, except that a white key whose point is
				// also on a black key sends aftertouch to that black key instead. Either way the
				// scan stops here.
				if(!k.isOn()) {
					if(!k.isBlack) {
						Iterator<Key> bit = blackKeys.iterator();
						while(bit.hasNext()) {
							Key k2 = bit.next();
							if(k2.contains((int)ev.getX(index) - dataOffset[0], (int)ev.getY(index) - dataOffset[1])) {
		                     	k2.sendAftertouch(ev.getY(index) - dataOffset[1]);
		                     	blackHit = true;
		                     	break;
							}
						}
						if(blackHit) break;
					}
					// State 2 lets position-based velocity repeat the first press's value when
					// sliding onto a new key.
					k.press(k.computeVelocity(ev.getY(index) - dataOffset[1], ev.getPressure(index), ev.getSize(index), 2));
					k.setPointerId(ev.getPointerId(index));
					fire = true;
					break;
				}

				// A held white key is released once the point is also on a black key. Otherwise
				// the held key gets aftertouch and the scan continues.
				if(!k.standing) {
					if(!k.isBlack) {
						Iterator<Key> bit = blackKeys.iterator();
						while(bit.hasNext()) {
							Key k2 = bit.next();
							if(k2.contains((int)ev.getX(index) - dataOffset[0], (int)ev.getY(index) - dataOffset[1])) {
								k.release();
								this.invalidate();
		                     	return true;
							}
						}
					}

					k.sendAftertouch(ev.getY(index) - dataOffset[1]);
					continue;
				}
				// Sliding over a latched key unlatches and releases it, unless the point lies on a
				// black key covering a white one.
				if(!k.isBlack) {
					Iterator<Key> blit = blackKeys.iterator();
					while(blit.hasNext()) {
						if(blit.next().contains((int)ev.getX(index) - dataOffset[0], (int)ev.getY(index) - dataOffset[1])) {
							return true;
						}
					}
				}
				k.release();
			}
			fire = true;
		}

		if(fire) {
			this.invalidate();
		}
		return true;
	}

    return true;
}

}
