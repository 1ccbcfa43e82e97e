package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;

import de.rennotro.cs.DebugLog;

/**
 * A keyboard that lays out one equally wide key per note of a scale.
 */
public class ScalePad extends Keyboard {
	/**
	 * Divides the clip width into keysPerOctave * octaveCount + 1 slots. A width of 1000 with 2
	 * octaves gives round(1000 / 21) = 48 px per key.
	 */
	private int keysPerOctave = 10;
	
	public ScalePad(Context context) {
		this(context, null);
	}
	
	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @see View
	 */
	public ScalePad(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	/**
	 * Constructor for inflation via xml layout file.
	 * @param context the context this is running in, through which it can access the current theme, resources, etc.
	 * @param attrs a collection of attributes read from the xml layout file.
	 * @see View
	 * @see AttributeSet
	 */
	public ScalePad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setScale(int[] scale, int root){ 
		scaleIntervals = scale;
		scaleRoot = root;
				
		// Before the first draw there are no keys yet, so the scale is only stored; drawKeys
		// builds the keys later.
		if(allKeys.size() == 0) return;
		
		createKeys();
		totalWidth = noteWidth * allKeys.size();
		if(topOffset > 0) relocateKeys(0, topOffset, totalWidth, topOffset + clipBottom);
		onNoteChanged(4, pendingScrollValue, lastScrollValue);
		
		invalidate();
	}

	/**
	 * Rebuilds the key list with one key per scale note, starting at the root, up to MIDI note 127.
	 */
	@Override
	protected void createKeys(){
		try{
			allKeys.removeAllElements();
			blackKeys.removeAllElements();
			whiteKeys.removeAllElements();
			
			int note, size = -1, offset = 0;
			
			
			// Walks the scale offsets from the root and adds 12 after the last entry of each pass.
			// It stops at the first note of 128 or more. An empty scale throws here, and the catch
			// leaves the key lists empty.
			while ((note = (scaleRoot + (offset)) + scaleIntervals[++size]) < 128 ){
				if( size >= (scaleIntervals.length - 1)){
					offset += 12;
					size = -1;
				}
				Key key;

				// Every note gets a key of the same width, placed left to right by index, whatever
				// its colour.
				key = new Key(allKeys.size() * noteWidth, 0, noteWidth, keyHeight, note, (noteColorCode(note) == 1), getId());
				
				key.setDrawMode(1);
				
				if(key.isBlack) blackKeys.add(key);
				else whiteKeys.add(key);
				
				allKeys.add(key);
				
			}
			if(renderer != null) renderer.setSize(clipRight, clipBottom, density);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets the width in pixels of twelve note slots.
	 * 
	 * @return Width of one octave in pixels.
	 */
	@Override
	public int getOctaveWidth(){
		// Always twelve slots, however many notes the scale has per octave.
		return (int)(noteWidth * 12);
	}
	
	/**
	 * Gets the index of the key at or below the specified (MIDI) note.
	 * <br>Starting index is zero.
	 * @param note the midi note.
	 */
	@Override
	protected int mapNoteToOffset(int note){
		int i = 0;
		
		for(Key k : allKeys){
			// Gives the exact match, or the index before the first higher key. A note below the
			// first key gives 0, and a note above every key gives the last index.
			if(k.note >= note) return (k.note > note) ? Math.max(i - 1, 0) : i;
			++i;
		}
		
		return Math.max(allKeys.size() - 1, 0);
	}
	
	/**
	 * Sets scroll offset on keyboard.
	 * @param offset New offset in pixels.
	 */
	@Override
	public void setScrollAbsolute(int offset){
		Rect wr = new Rect(); 
		
		for (Key k : allKeys) {
			wr.left = offset;
			wr.right = offset + noteWidth;
			wr.bottom = keyHeight;
			
			k.set(wr);
			
			offset += noteWidth;
		}
		invalidate();
	}
	
	@Override
	public boolean onNoteChanged(int flag, int val, int cursor) {
		lastScrollValue = cursor;
		
		if(flag == 1){
			DebugLog.trace();
		}else if(flag == 0){
			DebugLog.trace();
		}else if(flag == 2){
			DebugLog.trace();
		}else if(flag == 4){
			pendingScrollValue = (int)(val);
			
			// Until the first draw noteWidth is 0, so only pendingScrollValue is kept. drawKeys
			// replays it later.
			if(noteWidth == 0) return true;
			 
			// cursor counts in sevens. For cursor 9: 1 * 12 + (2 / 7) * 12 = 15.43, stored as 15.
			int note = (int)(((cursor / 7) * 12) + (((cursor % 7)/ 7f) * 12));
			
			int offset = mapNoteToOffset(note);
			
			setScrollAbsolute(-(offset * noteWidth));
			
		}
		return true;
	}

	@Override
	protected void relocateKeys(int newX, int newY, int width, int height){
		clipRect = new Rect(newX, newY, width, height);
		if(allKeys.size() <= 0) return;
		// Every key is shifted by the first key's horizontal change and moved to the new top.
		if(newX != allKeys.get(0).getBounds().left || newY != allKeys.get(0).getBounds().top){
			int newIndexX = newX - allKeys.get(0).getBounds().left;
			
			Rect wr;
			for(Region r: allKeys){
				wr = r.getBounds();
				wr.top = newY;
				wr.left+=newIndexX;
				wr.right = wr.left + noteWidth;
				wr.bottom = keyHeight + newY;
				r.set(wr);
			}
		}
	}
	
	@Override
	protected void drawKeys(Canvas can){
		try{ 
			can.save();
			resetSizeIfChanged(0, 0);
			// On the first draw the clip is measured, the keys are sized and built, and the
			// pending scroll is applied.
			if(clipRight < 0 || clipBottom < 0){
				can.getClipBounds(clipRect);
				clipRight = clipRect.width();
				clipBottom = clipRect.height();
				screenWidth = DebugLog.getScreenSize(getContext())[0];
				noteWidth = Math.round(clipRight / ((keysPerOctave * octaveCount)+ 1f));
				keyHeight = clipBottom;
				createKeys();
				totalWidth = noteWidth * allKeys.size();
				if(topOffset > 0) relocateKeys(0, topOffset, totalWidth, topOffset + clipBottom);
				onNoteChanged(4, pendingScrollValue, pendingScrollValue / 10);
			}
			
			firstVisibleIndex = -1;
			
			for (Key k : allKeys) {
				k.draw(can);
				// firstVisibleIndex holds a note number, taken from the first key whose right edge
				// is at or past 0.
				if(firstVisibleIndex < 0 && k.getBounds().right >= 0) firstVisibleIndex = k.note;
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public int getType() {
		return 1;
	}
	
}
