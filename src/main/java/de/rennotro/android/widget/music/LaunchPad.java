/*
 * Draws a grid of touch pads and turns touches into note events for the registered GestureListener
 * objects. setGrid picks a note map for the current padLayout and reallocates every per-pad array.
 * onDraw measures the clip once after each geometry reset, then draws either through a
 * ComponentRenderer or directly as rectangles and labels. onTouch2 maps each pointer id to a pad
 * through pointerPads, updates padStates and the long bit masks, and reports presses (with a
 * velocity) and releases (with 0) through onReleased. Layouts 3 and 4 color pads from padValues
 * and run a 200 ms blink loop with message 2048 in handleMessage2.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;
import de.rennotro.cs.XmlUtils;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Pad indexes run row by row from the top-left, index = row * cols + col, and most per-pad tables
 * and the long masks hold at most 64 pads.
 */
public class LaunchPad  extends MultitouchComponent implements SkinHost, PreferenceNode, TickListener {
	
	protected int labelSize = 16;
	/**
	 * noteBase is stored by setNoteOffset only while currentPadId is 1; sliderStartX is the x
	 * where the side slider area begins, set while drawing or in sendKaossPosition.
	 */
	protected int padLayout, noteBase, pairSide, sliderStartX; //padLayout: 0-3 predefined note maps, 4 color code grid, 5 scaled notes
	/**
	 * Added to noteMap entries when labels and note names are drawn, so layout 0 pad note 0 shows
	 * as 36.
	 */
	protected int noteOffset = 36;
    
    private boolean monoMode;
    private boolean kaossMode;
    private boolean retainTouch;
    private boolean showNoteNames;
	/** pointer id - pad index map (-1 = none) */
    protected int[] pointerPads = new int[12];

    /**
     * Per-pad values 0 to 127 that drive computePadColor; setPadValue clamps them, setPadState
     * copies raw bytes.
     */
    private byte[] padValues;
    /** Highlight (outline) state per pad */
    private byte[] padHighlight;
    /** Blink state per pad for flashing colors */
    private byte[] padFlashState;

    /**
     * Index into colorCodes per pad, created lazily with 64 entries all set to -1, meaning no
     * color code.
     */
    protected int[] colorCodeMap;
    /** Pad display states (0 off, 1 pressed, 2 retained) */
    protected int[] padStates = new int[9];

    private Typeface typeface;
    /** Note number per pad */
    protected int[] noteMap;
    /** Group assignments for pads */
    protected int[] groupIds;
    /** Pad operating modes */
    protected int[] padModes;
	/**  Currently active pad */
	protected int currentPadId;

	/**
	 * Velocities used by pressureMode 3 and 4; onTick replaces them when its value argument is 3
	 * or 4.
	 */
	protected int fixedPressure = 100, fixedVelocity = 100;

    /**
     * Set in the constructor from a system feature check; when true, onDraw remeasures if the clip
     * height drifts.
     */
    private boolean arcDevice;
    
    protected int pressureMode; //0 constant, 1 y position, 2 pressure, 3 fixed pressure, 4 fixed velocity, 5 touch size
    /**
     * curve / 100 from setPressureCurve, a multiplier for pressure and touch-size velocities.
     */
    private float pressureScale = 1f;
    /**
     * Vertical position of the touch inside its cell, 0 at the top, used by pressureMode 1.
     */
    private float pressureFraction;
    
    protected int layoutStyle = 1; //0 plain grid, 1 tiled with gaps

    /**
     * When above 0, pads without a positive group in layout 4 act as one mutually exclusive group.
     */
    protected int exclusiveGroup = 0;
    /** Main container bounds */
    protected Rect padBounds;
    /**
     * Duplicates are kept out by addPadListener.
     */
    protected Vector<GestureListener> padListeners = new Vector<>();
    private String[] padTitles;
    /** Label anchor and size flags per pad */
    protected int[] labelFlags = new int[64];
    
	/**
	 * A 0 entry means unset and falls back to the skin colors array.
	 */
	protected int[] baseColors = new int[64], labelColors = new int[64], onColors = new int[64];
    /**
     * Per pad: [0] is the raw y at press time, [1] the last relative value sent by setSliderValue.
     */
    private int[][] sliderValues = new int[9][2];

    /**
     * padWidth/padHeight are the drawn pad sizes, cellWidth/cellHeight the sizes used for hit
     * testing; padMarginX stays -1 until the first measured draw.
     */
    protected int cols = 3, rows = 3, padWidth, padHeight, cellWidth, cellHeight, padMarginX = -1, padMarginY = -1,
    	touchX, touchY, padGap, sliderWidth = 1, sliderHeight = 1;

    private Element xmlNode;
	/**
	 * Filled with colors[0] on top of the grid, only in kaossMode.
	 */
	protected Path kaossPath;

    /**
     * Crosshair positions for the upper and lower slider, null until the first move in that half.
     */
    private Point touchPoint, touchPointB;
    private Vector<ColorCode> colorCodes;
    private ComponentRenderer renderer;
	
	private String[] noteNames = new String[]{"C","C#","D","D#","E","F","F#","G","G#","A","A#","B"};
	/**
	 * Indexed by row for the label column of the layout 3 side control.
	 */
	private String[] sideLabels = new String[]{"  \u25B2", "  \u25BC", "  \u25C0", "  \u25B6", "Session", "User 1", "User 2", "Mixer"};

	private boolean inEditMode;
	/**
	 * Usable width and height in pixels after margins or gaps, not scale factors.
	 */
	private float scaleX = 1, scaleY = 1;
	/**
	 * Two per-pad byte arrays, allocated only when setGrid runs with layout 3; setPadValue writes
	 * into them.
	 */
	private byte[][] pairedValues = new byte[2][];
	private Rect textBounds = new Rect();
	/** 1 pad per bit in long mask */
	private long activeMask, toggledMask, releasedMask = 0L;

	/**
	 * sideControlEnabled is true only for layout 3, currentPadId 1, extendedFlag, noteOffset 1 and
	 * at least 6 columns, and is recomputed by several setters.
	 */
	private boolean extendedFlag, sideControlEnabled;

	/** Layout 0 note maps: consecutive notes per row, lowest row at the bottom. */
	protected int[] notesGrid3Mode0 = new int[] {0x6,	0x7,	0x8,	0x3,	0x4,	0x5,	0x0,	0x1,	0x2};
	/**
	 * Example for the 4x4 map: pad 0 at the top-left holds note 0xc, pad 12 at the bottom-left
	 * holds 0.
	 */
	protected int[] notesGrid4Mode0 = new int[] {0xc, 	0xd,	0xe,	0xf,	0x8,	0x9, 	0xa,	0xb,	0x4,	0x5, 	0x6, 	0x7, 	0x0, 	0x1,	0x2,	0x3};
	protected int[] notesGrid6Mode0 = new int[] {0x1e,	0x1f, 	0x20, 	0x21,	0x22,	0x23,	0x18,	0x19,	0x1a,	0x1b,	0x1c,	0x1d,	0x12,	0x13,	0x14,	0x15,	0x16,	0x17,	0xc, 	0xd,	0xe,	0xf,	0x10,	0x11,	0x6,	0x7,	0x8,	0x9,	0xa,	0xb, 	0x0,	0x1,	0x2,	0x3,	0x4,	0x5};	
	protected int[] notesGrid8Mode0 = new int[] {0x38,	0x39,	0x3a,	0x3b,	0x3c,	0x3d,	0x3e,	0x3f, 	0x30,	0x31,	0x32,	0x33,	0x34,	0x35,	0x36,	0x37,	0x28,	0x29,	0x2a,	0x2b,	0x2c,	0x2d,	0x2e,	0x2f,	0x20,	0x21,	0x22,	0x23,	0x24,	0x25,	0x26,	0x27,	0x18,	0x19,	0x1a,	0x1b,	0x1c,	0x1d,	0x1e,	0x1f,	0x10,	0x11, 	0x12,	0x13,	0x14,	0x15,	0x16,	0x17,	0x8,	0x9,	0xa,	0xb,	0xc,	0xd,	0xe,	0xf,	0x0,	0x1,	0x2,	0x3,	0x4,	0x5,	0x6,	0x7	};
	/** Layout 1 note maps: rows an octave apart, lowest row at the top. */
	protected int[] notesGrid3Mode1 = new int[] {0x0,		0x1,	0x2,	0xc,	0xd,	0xe,	0x18,	0x19,	0x1a};
	protected int[] notesGrid4Mode1 = new int[] {0x0,  	  	0x1, 	0x2,	0x3,	0xc, 	0xd,	0xe,	0xf,	0x18,	0x19, 	0x1a,	0x1b,	0x24,	0x25,	0x26,	0x27};
	protected int[] notesGrid6Mode1 = new int[] {0x0, 0x1, 0x2,	0x3,	0x4,	0x5,	0xc,	0xd,	0xe, 	0xf,	0x10,	0x11,	0x18, 	0x19,	0x1a,	0x1b,	0x1c,	0x1d,	0x24,	0x25,	0x26,	0x27,	0x28,	0x29,	0x30,	0x31,	0x32,	0x33,	0x34,	0x35,	0x3c,	0x3d,	0x3e,	0x3f,	0x40, 	0x41};	
	protected int[] notesGrid8Mode1 = new int[] {0x0,	0x1,	0x2,	0x3,	0x4,	0x5,	0x6,	0x7, 	0xc,	0xd,	0xe,	0xf,	0x10,	0x11,	0x12,	0x13,	0x18,	0x19,	0x1a,	0x1b,	0x1c,	0x1d,	0x1e,	0x1f,	0x24,	0x25,	0x26,	0x27,	0x28,	0x29,	0x2a,	0x2b,	0x30,	0x31,	0x32,	0x33,	0x34,	0x35,	0x36,	0x37,	0x3c,	0x3d,	0x3e, 	0x3f,	0x40,	0x41,	0x42,	0x43,	0x48,	0x49,	0x4a,	0x4b,	0x4c,	0x4d,	0x4e,	0x4f,	0x54,	0x55,	0x56,	0x57,	0x58,	0x59,	0x5a,	0x5b	};

	/** Layout 2 note maps: rows an octave apart, lowest row at the bottom. */
	protected int[] notesGrid3Mode2 = new int[] {0x18,	0x19, 0x1a,	0xc,	0xd,	0xe,	0x0,	0x1,	0x2};
	protected int[] notesGrid4Mode2 = new int[] {0x24,	0x25,	0x26,	0x27,	0x18, 	0x19,	0x1a,	0x1b,	0xc,	0xd, 	0xe, 	0xf, 	0x0, 	0x1,	0x2,	0x3};
	protected int[] notesGrid6Mode2 = new int[] {0x3c,	0x3d,	0x3e,	0x3f,	0x40,	0x41,	0x30,	0x31,	0x32,	0x33,	0x34,	0x35,	0x24, 	0x25,	0x26,	0x27,	0x28,	0x29,	0x18,	0x19,	0x1a,	0x1b,	0x1c,	0x1d,	0xc, 	0xd,	0xe,	0xf,	0x10,	0x11,	0x0,	0x1,	0x2,	0x3,	0x4,	0x5};	
	protected int[] notesGrid8Mode2 = new int[] {0x54,	0x55,	0x56,	0x57,	0x58,	0x59,	0x5a,	0x5b, 	0x48,	0x49,	0x4a,	0x4b,	0x4c,	0x4d,	0x4e,	0x4f,	0x3c,	0x3d,	0x3e,	0x3f,	0x40,	0x41,	0x42,	0x43,	0x30,	0x31,	0x32,	0x33,	0x34,	0x35,	0x36,	0x37,	0x24,	0x25,	0x26,	0x27,	0x28,	0x29,	0x2a,	0x2b,	0x18,	0x19, 	0x1a,	0x1b,	0x1c,	0x1d,	0x1e,	0x1f,	0xc,	0xd,	0xe,	0xf,	0x10,	0x11,	0x12,	0x13,	0x0,	0x1,	0x2,	0x3,	0x4,	0x5,	0x6,	0x7	};

	/** Layout 3 note maps: rows 16 notes apart, lowest row at the top. */
	protected int[] notesGrid3Mode3 = new int[] {0x0,		0x1,	0x2,	0x10,	0x11,	0x12,	0x20,	0x21,	0x22};
	protected int[] notesGrid4Mode3 = new int[] {0x0,  	  	0x1, 	0x2,	0x3,	0x10, 	0x11,	0x12,	0x13,	0x20,	0x21, 	0x22,	0x23,	0x30,	0x31,	0x32,	0x33};
	protected int[] notesGrid6Mode3 = new int[] {0x0, 0x1, 0x2,	0x3,	0x4,	0x5,	0x10,	0x11,	0x12, 	0x13,	0x14,	0x15,	0x20, 	0x21,	0x22,	0x23,	0x24,	0x25,	0x30,	0x31,	0x32,	0x33,	0x34,	0x35,	0x40,	0x41,	0x42,	0x43,	0x44,	0x45,	0x50,	0x51,	0x52,	0x53,	0x54, 	0x55};	
	protected int[] notesGrid8Mode3 = new int[] {0x0,	0x1,	0x2,	0x3,	0x4,	0x5,	0x6,	0x7, 	0x10,	0x11,	0x12,	0x13,	0x14,	0x15,	0x16,	0x17,	0x20,	0x21,	0x22,	0x23,	0x24,	0x25,	0x26,	0x27,	0x30,	0x31,	0x32,	0x33,	0x34,	0x35,	0x36,	0x37,	0x40,	0x41,	0x42,	0x43,	0x44,	0x45,	0x46,	0x47,	0x50,	0x51, 	0x52,	0x53,	0x54,	0x55,	0x56,	0x57,	0x60,	0x61,	0x62,	0x63,	0x64,	0x65,	0x66,	0x67,	0x70,	0x71,	0x72,	0x73,	0x74,	0x75,	0x76,	0x77	};

	/**
	 * With a null attribute set, initFromAttributes falls back to setNumPads(6), so this gives a
	 * 6x6 grid using the layout 0 map.
	 */
	public LaunchPad(Context ctx) {
		this(ctx, null);
        initialize();
	}

    /**
     * Reads cellWidth and cellHeight, which onDraw sets, so the result is 0 before the first
     * measured draw.
     */
    private int getDefaultTextSize() {
        float baseSize = Math.min(cellWidth, cellHeight);
        // Larger cells use a larger divisor, so text grows more slowly than the cell. Example at
        // density 1: min side 100 gives 100/6.7, about 15; 40 gives 10.
        float baseDivisor = baseSize > 30 * density && baseSize <= 50 * density ? 4 : baseSize > 50 * density && baseSize <= 90 * density ? 5.2f : baseSize > 90 * density ? 6.7f : 3.5f;

        return Math.round(baseSize / baseDivisor);
    }

    /**
     * The value is relative to the y at press time: y - pressY + 64, clamped to 0..127. Press at y
     * 300 and move to 340 gives 104, since y grows downward. Nothing is sent when the value equals
     * the last one sent, and any exception is dropped.
     */
    private void setSliderValue(int pad, int value) {
		try{
			int relValue = value - sliderValues[pad][0] + 64;
			if(relValue > 127) relValue = 127;
			else if(relValue < 0) relValue = 0;
			if(relValue == sliderValues[pad][1]) return;
			
			// Reported through onPressed with the pad's note from noteMap, unlike press and
			// release, which use onReleased.
			for(GestureListener l : padListeners) 
				l.onPressed(currentPadId, noteMap[pad], relValue);
			
			// Stored after notifying, so the duplicate check uses the value just sent.
			sliderValues[pad][1] = relValue;
			
		}catch(Exception e) {
		}
	}

    /**
     * computePadColor uses element 0 as the pad color and bit 0 of element 1 as the blink flag.
     */
    private int[] getColorCodeValues(int id, int padValue) {
		return colorCodes.get(id).colorsFor(padValue);
	}

    /**
     * Reads pads_x, pads_y and pad_layout case-insensitively, and ignores values that do not
     * parse. padLayout is set before setGrid runs, so the grid gets the matching note map. A
     * square 6x6 grid is used unless both counts are positive.
     */
    @Override
    public void initFromAttributes(AttributeSet set) {
        super.initFromAttributes(set);
        int cols = -1, rows = -1;
        if(set != null) {
            for(int i=0; i<set.getAttributeCount(); i++) {
                if(set.getAttributeName(i).equalsIgnoreCase("pads_x")) {
                    try {
                        cols = Integer.valueOf(set.getAttributeValue(i));
                    } catch (Exception e) {
                    }
                }else if(set.getAttributeName(i).equalsIgnoreCase("pads_y")) {
                    try {
                        rows = Integer.valueOf(set.getAttributeValue(i));
                    } catch (Exception e) {
                    }
                }else if(set.getAttributeName(i).equalsIgnoreCase("pad_layout")) {
                    try {
                        padLayout = Integer.valueOf(set.getAttributeValue(i));
                    } catch (Exception e) {
                    }
                }
            }
        }
        if(cols> 0 && rows>0) setGrid(cols, rows);
        else setNumPads(6);

        // Derived from the runtime type, so only KaossControls instances draw kaossPath and use
        // the Kaoss line spacing.
        kaossMode = this instanceof KaossControls;
        // Provisional size; onDraw replaces it with getDefaultTextSize once the cells are
        // measured.
        labelSize = (int)(16*density);
        typeface = textPaint.getTypeface();
    }

    /**
	 * Set color for pads to either base state, label or activated state.
	 * 
	 * @param state 0 - base state; 1 - label; 2 - active state.
	 * @param pad pad to adjust. 
	 * @param color ARGB color
	 */
	public void setPadColor(int state, int pad, int color) {
		// Pads above 63 are ignored because each color table has 64 entries.
		if(pad<0 || pad>63) return;
		switch(state) {
		case 0: if(baseColors==null) baseColors = new int[64];
			baseColors[pad] = color; 
		break;
		case 1: if(labelColors==null) labelColors = new int[64];
			labelColors[pad] = color;
		break;
		case 2: if(onColors == null) onColors = new int[64];
			 onColors[pad] = color;	
		break;
		}
	}

	/**
	 * -1 clears every disabled pad and 0 or more disables one pad. -2 first clears through the
	 * recursive call, then sets getNumPads()/4 random bits; repeated draws can hit the same pad,
	 * so an 8x8 grid gets at most 16 disabled pads.
	 */
	@Override
	public void removeAt(int index) {
		if(index == -2)removeAt(-1);
		if(index == -1) activeMask = 0;
		else if(index >= 0) activeMask |= 1l<<index;
		else if(index == -2)
			for(int i=0; i<(getNumPads()/4); i++) activeMask |= 1l<<(int)(Math.random()*getNumPads()); 
		refresh();
	}

    /** Returns the predefined note map for a layout and column count. */
    public int[] getNoteTable(int index, int cols) {

        if(index==0) {
            if(cols==3) return notesGrid3Mode0;
            if(cols==4) return notesGrid4Mode0;
            if(cols==6) return notesGrid6Mode0;
            if(cols==8) return notesGrid8Mode0;
        }else if(index==1) {
            if(cols==3) return notesGrid3Mode1;
            if(cols==4) return notesGrid4Mode1;
            if(cols==6) return notesGrid6Mode1;
            if(cols==8) return notesGrid8Mode1;
        }else if(index==2) {

            if(cols==3) return notesGrid3Mode2;
            if(cols==4) return notesGrid4Mode2;
            if(cols==6) return notesGrid6Mode2;
            if(cols==8) return notesGrid8Mode2;
        }else if(index==3) {

            if(cols==3) return notesGrid3Mode3;
            if(cols==4) return notesGrid4Mode3;
            if(cols==6) return notesGrid6Mode3;
            if(cols==8) return notesGrid8Mode3;
        }
		else if(index==5) return noteMap;

        return null;
    }

    /**
     * Pads 0 and 3 take off and any other pad id takes off2; pad 1 also keeps off as noteBase.
     * Example: currentPadId 1, off 1, off2 5 gives noteOffset 5 and noteBase 1.
     */
    public void setNoteOffset(int off, int off2) {

        noteOffset = currentPadId==0 || currentPadId==3 ? off : off2;
        if(currentPadId==1) noteBase = off;
        sideControlEnabled = padLayout==3 && currentPadId==1 && extendedFlag && noteOffset==1 && cols>=6;
    }

	/**
	 * Mode 1 in layout 4 latches: a second press releases the pad, and lifting the finger keeps it
	 * on. Mode 2 clears the pad on lift without a release event.
	 */
	public void setPadMode(int pad, int mode) {
		if(pad<0 || pad>63) return;
		if(padModes==null) padModes = new int[64];
		padModes[pad] = mode;
	}

	@Override
	public int getCount() {
		return getNumPads();
	}

	public int getNumPads() {
		return cols*rows;
	}
	
	/**
	 * Copied into a fixed 64-byte buffer so the formatted string always has the same length.
	 */
	public String getPadState() {
		byte[] string = new byte[64];
		System.arraycopy(padValues, 0, string, 0, padValues.length);
		return DebugLog.formatBytes(string, null, false);
	}
    public long getToggled() {
        return toggledMask;
    }

	@Override
	public Element getXMLNode() {
		return xmlNode;
	}

	/**
	 * The map is created on first use with all -1. A negative id is stored and returns early;
	 * otherwise that color code parses its colors now, and failures are printed, not thrown.
	 */
	public void setPadColorCode(int pad, int id) {
		if(pad<0 || pad>63) return;
		
		if(this.colorCodeMap == null) {
			colorCodeMap = new int[64];
			for(int i=0; i<colorCodeMap.length; i++) colorCodeMap[i] = -1;
		}
		colorCodeMap[pad] = id;
		if(id<0) return;
		try{
			colorCodes.get(id).parseColors();
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pads sharing a positive group in layout 4 turn each other off when one is pressed.
	 */
	public void setPadGroup(int pad, int group) {
		if(pad<0 || pad>63) return;
		if(groupIds==null) groupIds = new int[64];
		groupIds[pad] = group;
	}

	/**
	 * A negative second argument makes a square grid. The note map is chosen from the first
	 * argument (the column count), and for sizes other than 3, 4, 6 or 8 the previous noteMap
	 * stays. All per-pad arrays are reallocated, so states, values and highlights reset.
	 * Exceptions are dropped.
	 */
	public void setGrid(int grid, int grid2) {

        try {
            if (grid2 < 0) this.cols = this.rows = grid;
            else {
                this.cols = grid;
                this.rows = grid2;
            }

            if (padLayout == 0) {
                if (grid == 3) this.noteMap = notesGrid3Mode0;
                else if (grid == 4) this.noteMap = notesGrid4Mode0;
                else if (grid == 6) this.noteMap = notesGrid6Mode0;
                else if (grid == 8) this.noteMap = notesGrid8Mode0;
            } else if (padLayout == 1) {
                if (grid == 3) this.noteMap = notesGrid3Mode1;
                else if (grid == 4) this.noteMap = notesGrid4Mode1;
                else if (grid == 6) this.noteMap = notesGrid6Mode1;
                else if (grid == 8) this.noteMap = notesGrid8Mode1;
            } else if (padLayout == 2) {

                if (grid == 3) this.noteMap = notesGrid3Mode2;
                else if (grid == 4) this.noteMap = notesGrid4Mode2;
                else if (grid == 6) this.noteMap = notesGrid6Mode2;
                else if (grid == 8) this.noteMap = notesGrid8Mode2;
            } else if (padLayout == 3) {

                if (grid == 3) this.noteMap = notesGrid3Mode3;
                else if (grid == 4) this.noteMap = notesGrid4Mode3;
                else if (grid == 6) this.noteMap = notesGrid6Mode3;
                else if (grid == 8) this.noteMap = notesGrid8Mode3;
                // Blink and paired-value arrays exist only for layout 3 here and for layout 4
                // below, because computePadColor and setPadValue use them only in those layouts.
                this.padFlashState = new byte[this.cols * this.rows];
                this.pairedValues[0] = new byte[this.cols * this.rows];
                this.pairedValues[1] = new byte[this.cols * this.rows];
            } else if (padLayout == 4) {
                // Layout 4 maps each pad to its own index, so pad 5 sends note 5.
                this.noteMap = new int[this.cols * this.rows];
                for (int i = 0; i < this.noteMap.length; i++) noteMap[i] = i;
                this.padFlashState = new byte[this.cols * this.rows];
            } else if (padLayout == 5) {
                // Left as zeros until setScaledNotes fills it.
                this.noteMap = new int[this.cols * this.rows];
            }

            this.padStates = new int[this.cols * this.rows];
            this.pointerPads = new int[this.cols * this.rows];
            this.padValues = new byte[this.cols * this.rows];
            this.padHighlight = new byte[this.cols * this.rows];
            // These -1 markers make onDraw remeasure the clip and onTouch2 shift padBounds to
            // screen coordinates again on the next touch.
            clipBottom = clipRight = -1;
            dataOffset[0] = -1;
            this.sliderValues = new int[this.cols * this.rows][2];

            // Dense, small screens with 6 or more columns get text at three quarters of the stroke
            // text size.
            if (density >= 2 && screenWidth < 1300 && screenHeight < 1300 && grid >= 6) {
                textPaint.setTextSize((int) (0.75 * strokePaint.getTextSize()));
            }
            int onColor = colors[3];
            int offColor = colors[1];
            this.sideControlEnabled = padLayout == 3 && currentPadId == 1 && extendedFlag && noteOffset == 1 && this.cols >= 6;
        }catch(Exception e) {
        }
	}

	public void setPadValue(int pad, int value) {
		// Out-of-range pads are ignored; the value is clamped to 0..127 before the flag bits are
		// read.
		if(pad<0 || pad>padValues.length-1) return;
		value = DebugLog.clamp(value, 0, 127, false);
		padValues[pad] = (byte)value;
		
		if(padLayout == 3) {
			// Bit 0x04 copies the value into both paired arrays; bit 0x08 clears the entry of the
			// side opposite pairSide.
			int flags = (padValues[pad] & 0x0c);
			boolean touch = (flags & 0x04) != 0, side = (flags & 0x08) != 0;
			if(side) pairedValues[pairSide==0 ? 1 : 0][pad] = 0;
			if(touch) pairedValues[0][pad] = pairedValues[1][pad] = (byte)value;
		}
		
		refresh();
	}

	/**
	 * No range check here, so pad must already lie in 0..63, the size of labelFlags.
	 */
	public void setPadFlags(int pad, int flags) {
		this.labelFlags[pad] = (flags);
	}
    /** Setup alternative to MIDI pressure curve definition. */
    public void setPressureCurve(int mode, int curve) {
        pressureMode = mode;
        pressureScale = curve/100f;
    }

	/**
	 * For type 0, returns the first pad whose note equals value. If no pad matches, or for any
	 * other type, value itself is returned.
	 */
	public int findPadIndex(int value, int type) {
		for(int i=0; i<cols*rows; i++) {
			if(type==0 && noteMap[i]==value) return i;
		}
		return value;
	}

    @Override
    protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// Before the clip check below, the inherited resizing logic gets a chance to reset
		// geometry.
		resetSizeIfChanged(10,2);

        // On these devices the view can be resized without a new measurement; a clip height change
        // over 16 px resets the cached geometry and the touch offset.
        if(arcDevice && clipBottom != -1) {
            canvas.getClipBounds(clipRect);
            if(Math.abs(clipRect.bottom-clipRect.top-clipBottom) >16) {
                clipRight = clipBottom = -1;
                dataOffset[1] = dataOffset[0] = -1;
            }
        }

		// Geometry is recalculated only while the clip markers are unset, that is after setGrid or
		// a reset above.
		if(clipRight<=0 && clipBottom<=0) {
			sideControlEnabled = padLayout == 3 && currentPadId == 1 && extendedFlag && noteOffset == 1 && this.cols >= 6;
			canvas.getClipBounds(clipRect);
			clipRight = clipRect.right;
			clipBottom = clipRect.bottom;

            // Plain style keeps a margin of 3 scaled pixels on each side and draws pads edge to
            // edge.
            if(layoutStyle == 0) {
                padMarginX = (int)(3*scale);
                padMarginY = (int)(3*scaleCopy);

                scaleX = clipRight - padMarginX*2;
                scaleY = clipBottom - padMarginY*2;

                padWidth = (clipRight - padMarginX*2)/cols;
                padHeight =  (clipBottom - padMarginY*2)/rows;
            }else {
                padMarginX = 0;
                padMarginY = 0;
                // At density 2 the gap is ceil(8.5) = 9. For width 1000 and 8 columns: scaleX
                // 937, padWidth 117.
                padGap = (int)Math.ceil(density*4 + .5f);
                scaleX = clipRight - (cols-1)*padGap;
                scaleY = clipBottom - (rows-1)*padGap;
                padWidth = (int)scaleX/cols;
                padHeight =  (int)scaleY/rows;
            }
            
            // Hit testing in onTouch2 divides by cellWidth + padGap, so these values must be
            // computed in the same pass as padGap.
            cellWidth = (int)(scaleX/(float)cols);
			cellHeight = (int)(scaleY/(float)rows);
			// Spreads pixels lost to integer division as a margin. Example: 937 - 936 = 1, times
			// density 2, halved, gives 1.
			if(cellWidth*cols<scaleX) padMarginX = ((int)((scaleX-(cellWidth*cols))*density))/2;
			
			// Kept in view coordinates here; onTouch2 moves it into screen coordinates on the next
			// touch.
			padBounds = new Rect(padMarginX, 0, clipRight-padMarginX, clipBottom-padMarginY);
			touchX = padMarginX;
			touchY = padMarginY;
			
			strokePaint.setColor(colors[6]);
		
			strokePaint.setStrokeWidth(3);
		
			fillPaint.setARGB(255, 60, 60, 60);
			
			// Later text sizes use the real display density, not the density field. Example: D 3
			// with 8 columns in portrait gives 33.
			float D = getResources().getDisplayMetrics().density;
			if(D<1) strokePaint.setTextSize((int)(strokePaint.getTextSize()*D));
			
			try{
                boolean landscape = clipBottom>clipRight;
				textPaint.setTextSize((int)(14*D));
                if(D==1.5f &&Math.max(screenWidth,screenHeight)<1024) {
                    if((cols==8 && !landscape) || cols==6 && landscape) textPaint.setTextSize((int)(11*D));
                    else if(cols==8 && landscape) textPaint.setTextSize((int)(9*D));
                }

                // Density 2 on screens below 1300 px with 6 or more columns uses fixed sizes: 20
                // for 6 columns, 17 for 8.
                if(D >=2 && screenWidth < 1300 && screenHeight < 1300 && cols >= 6) textPaint.setTextSize(cols==6 ? 20 : 17);
                if(D >= 3) {
                    if((cols==8 && !landscape) || cols==6 && landscape) textPaint.setTextSize((int)(11*D));
                    else if(cols==8 && landscape) textPaint.setTextSize((int)(9*D));
                }
                labelSize = getDefaultTextSize();
            }catch(Exception e) { }
            // The renderer is resized only when a real clip was measured.
            if(renderer!=null && clipRight>0 && clipBottom >0) {
                renderer.setSize(clipRight, clipBottom, D);
            }
		}

        // With a renderer, the skin draws everything and the built-in drawing below is skipped.
        if(renderer!=null) {
            if(renderer.width==0) {
                renderer.setSize(clipRight, clipBottom, density);
            }
            renderer.draw(canvas);

            return;
        }
		
		canvas.save();
		int xStart = padMarginX, yStart = 0;
		
		if(this.layoutStyle == 0) {
			for(int i=0; i<rows; i++) {
				for(int j=0; j<cols; j++) {
					canvas.drawRect(xStart, yStart, xStart+padWidth, yStart+padHeight, 
							padStates[i*cols+j]==1 ? fillPaint : strokePaint);
					// Plain style labels each pad with noteOffset plus its noteMap entry.
					canvas.drawText(String.valueOf(noteOffset+noteMap[i*cols+j]), xStart+3, yStart+padHeight-3, strokePaint);
					xStart += padWidth;
					
				}
				yStart += padHeight;
				xStart = padMarginX;
			}
		}else if(this.layoutStyle == 1) {
		
			for(int i=0; i<rows; i++) {
				for(int j=0; j<cols; j++) {
					
					// Highlighted pads get a 6 px outline before the fill; the stroke is then
					// reset for the border drawn later.
					if(padHighlight[i*cols+j]!=0){
						strokePaint.setColor(-65536);
						strokePaint.setStrokeWidth(6);
						canvas.drawRect(
								xStart, yStart, xStart+padWidth, yStart+padHeight, strokePaint);
						strokePaint.setStrokeWidth(1);     
						strokePaint.setColor(-16777216);
					}
					
					// The base color is painted first, so a translucent pad color from
					// computePadColor blends over it.
					try{
						fillPaint.setColor(colors[1]);//base color
						canvas.drawRect(
								xStart, yStart, xStart+padWidth, yStart+padHeight, fillPaint);

						fillPaint.setColor(getPadColor(i*cols+j));
					}catch(Exception e) {
						
					}
					canvas.drawRect(
							xStart, yStart, xStart+padWidth, yStart+padHeight, fillPaint);
					
					
					// A per-pad label color wins; 0 means none and falls back to a fixed dark text
					// color.
					if(labelColors[i*cols+j] != 0) textPaint.setColor(labelColors[i*cols+j]);
					else textPaint.setColor(-14737633);

					if (padTitles != null && (i * cols + j) < padTitles.length && padTitles[i * cols + j] != null) {
						textPaint.setTextSize(labelSize);
						// Size comes from the low nibble of labelFlags, and is reset to labelSize
						// after each title.
						if((labelFlags[i*cols+j]&0x0f)> 0) textPaint.setTextSize(labelSize*(
								(labelFlags[i*cols+j]&0x0f)==1 ? .75f : 1.4f));
						// Titles of up to four characters whose first encoded byte is 128 or
						// higher are enlarged: twice the size, or 1.75 times when that byte is
						// 0xEF, or 1.25 times for one specific two-symbol title.
						if(padTitles[i*cols+j].length()>0 && padTitles[i*cols+j].length() <=4 && 
								(int)(padTitles[i*cols+j].getBytes()[0]&0xFF)>=128) 
								textPaint.setTextSize(textPaint.getTextSize()*( (padTitles[i*cols+j].getBytes()[0]&0xFF)!=0xEF  ? 2: padTitles[i*cols+j].equals("\uF04B \uF04C") ? 1.25f: 1.75f));
						else if(padTitles[i*cols+j].equals("|||||") || padTitles[i*cols+j].equals("00:00")) textPaint.setTextSize(textPaint.getTextSize()*1.4f);
						
						// Margin for text: 6 density pixels for 4 rows or fewer (8 in kaossMode),
						// otherwise 4; screens wider or taller than 1000 px add 2.
						int lineSpace = (int)((rows<=4 ? kaossMode ? 8 : 6 : 4)*density);
						if(screenWidth > 1000 || screenHeight > 1000) lineSpace = (int)((rows<=4 ? kaossMode ? 10 : 8 : 6)*density);
						drawMultilineText(padTitles[i*cols+j], canvas, 
								labelFlags[i*cols+j], lineSpace,
								xStart, yStart);
						textPaint.setTextSize(labelSize);
					}else if(showNoteNames && padLayout != 4) {
						String label = null;
						int noteVal = 0;
						// The same note choice as getObject offset 0x100. Layout 3 with 6 or 8
						// columns shows an arrow and side label columns; 255 marks pads under the
						// slider, which get no label.
						if(padLayout == 0 || currentPadId == 0 || !extendedFlag || noteOffset>1) noteVal = noteOffset+noteMap[i*cols+j];
						else if(padLayout == 3 && noteOffset != 0) {
                        if(cols>=6){
							if(cols == 6) {
								if(j<2) noteVal = noteBase + noteMap[i*cols+j]+cols;
								else if(j == 2) label = "  \u25B6";
								else if(j == 3) label = sideLabels[i];
								else noteVal = 255;
							}else if(cols == 8){
								if(j == 0) label = "  \u25B6";
								else if(j == 1) label = sideLabels[i];
								else noteVal = 255;
							}
						}else noteVal = noteBase + noteMap[i*cols+j]+cols;
						}
						else noteVal = noteBase+noteMap[i*cols+j]+cols;
						
						
							// Any note of 128 or more, including the 255 marker, draws no note
							// name.
							if(noteVal<128) {
								// Octave numbering starts at -2: note 60 gives 60 % 12 = 0, "C",
								// and 60 / 12 - 2 = 3, so "C3".
								if(label==null) label = noteNames[noteVal%12]+String.valueOf((noteVal/12)-2);
								if(screenWidth <=1000 && screenHeight<=1000) {
									if(screenWidth <= 320) canvas.drawText(label, 
															xStart + 3, 
															yStart + padHeight - ((i==2 ? 7 : 4)*density),
															textPaint);
									else canvas.drawText(label, 
													xStart+5, 
													yStart+padHeight - (i==2 ? 8 : 6), 
													textPaint);
								}else canvas.drawText(label, 
															xStart + 5*density, 
															yStart + padHeight - (rows<=4 && i == rows-1 ? (kaossMode ? 10 : 8) : 6)*density, 
															textPaint);
							}
						
					}
							

					// Pads disabled through removeAt get a translucent dark overlay.
					if( (activeMask & (1l<<(i*cols+j))) != 0) {
						fillPaint.setColor(0x66202020);
						canvas.drawRect(
								xStart, yStart, xStart+padWidth, yStart+padHeight, fillPaint);
					}
					
					xStart+=padWidth+padGap;
                    // The slider area replaces the rest of the row. Each break leaves the column
                    // loop, so pads to the right of the slider start are never drawn.
                    if(sideControlEnabled) {
                        // the slider area replaces the remaining pads of the row
                        if(cols == 6 && j==3) {
                            sliderStartX = xStart;
                            // Only the first row of each slider half (rows 0 and 3 for 6 columns)
                            // paints the panel, which spans 3 rows.
                            if(i != 0 && i != 3) break;
                            fillPaint.setColor(colors[1]);
                            sliderWidth = 2*padWidth + padGap*3;
                            sliderHeight = 3*padHeight+padGap*2;
                            canvas.drawRect(xStart, yStart, xStart+sliderWidth, yStart+sliderHeight, fillPaint);
                            fillPaint.setColor(colors[0]);
                            fillPaint.setStrokeWidth(padGap);
                            if(touchPoint != null) {
                                // Crosshair lines mark the last position sent by sendKaossPosition
                                // for the upper slider; lines below use touchPointB for the lower
                                // one.
                                canvas.drawLine(touchPoint.x, 0, touchPoint.x, sliderHeight+padGap, fillPaint);
                                canvas.drawLine(sliderStartX, touchPoint.y, sliderStartX+sliderWidth, touchPoint.y, fillPaint);
                            }
                            if(touchPointB != null) {
                                canvas.drawLine(touchPointB.x, padGap+sliderHeight, touchPointB.x, padGap*4+sliderHeight*2, fillPaint);
                                canvas.drawLine(sliderStartX, touchPointB.y, sliderStartX+sliderWidth, touchPointB.y, fillPaint);
                            }
                            break;
                        }
                        if(cols == 8 && j==1) {

                            sliderStartX = xStart;
                            // With 8 columns each slider half spans 4 rows and covers 6 pads plus
                            // 7 gaps in width.
                            if(i != 0 && i != 4) break;
                            fillPaint.setColor(colors[1]);
                            sliderWidth = 6*padWidth + padGap*7;
                            sliderHeight = 4*padHeight+padGap*3;
                            canvas.drawRect(xStart, yStart, xStart+sliderWidth, yStart+sliderHeight, fillPaint);
                            fillPaint.setColor(colors[0]);
                            fillPaint.setStrokeWidth(padGap);
                            if(touchPoint != null) {
                                canvas.drawLine(touchPoint.x, 0, touchPoint.x, sliderHeight+padGap, fillPaint);
                                canvas.drawLine(sliderStartX, touchPoint.y, sliderStartX+sliderWidth, touchPoint.y, fillPaint);
                            }
                            if(touchPointB != null) {
                                canvas.drawLine(touchPointB.x, padGap+sliderHeight, touchPointB.x, padGap*4+sliderHeight*2, fillPaint);
                                canvas.drawLine(sliderStartX, touchPointB.y, sliderStartX+sliderWidth, touchPointB.y, fillPaint);
                            }
                            break;
                        }
                    }
				}
				
				yStart += padHeight+padGap;
				xStart = padMarginX;
			}
			
			// Drawn after the grid so the path appears on top of the pads.
			if(kaossMode && kaossPath != null){
				fillPaint.setColor(colors[0]);
				canvas.drawPath(kaossPath, fillPaint);
			}
			
			textPaint.setColor(-14737633);
			// Outlines the whole component with the current stroke paint.
			canvas.drawRect(0, 0, clipRight, clipBottom, strokePaint);
			
		}
		
		canvas.restore();
		
	}
	
	/**
	 * Must be set before setPadColorCode with an id of 0 or more, or the lookup fails and is only
	 * printed.
	 */
	public void setColorCodes(Vector<ColorCode> codes) {
		this.colorCodes = codes;
	}
	
	@Override
	public void setColors(int[] colors) {
		// Skin colors indexed elsewhere: 0 slider lines, 1 base, 3 default on color, 4 value
		// overlay, 6 stroke.
		this.colors = colors;
	}
	/**
	 * Switches edit mode. Entering edit mode clears all pad states.
	 * @param flag
	 */
	@Override
	public void setEditMode(boolean flag) {
		inEditMode = flag;
		 if(inEditMode) {
			// Masks and states are cleared so edit-mode touches start from a blank grid; leaving
			// edit mode restores nothing.
			releasedMask = toggledMask = 0;
			for(int i=0; i<padStates.length; i++) {
				padStates[i] = 0;
			}
			refresh();
		}
	}

	public void setExclusive(int group) {
		this.exclusiveGroup = group;
	}
	
	public void setFlags(int state) {
		// Bit 0x01 sets mono mode, a clear bit 0x02 enables retainTouch, and bit 0x04 sets
		// extendedFlag. Example: 0x05 gives mono, retaining and extended.
		monoMode = (state & 0x01) != 0;
        retainTouch = (state & 0x02) == 0;
		
		extendedFlag = (state & 0x04) != 0;
		sideControlEnabled = padLayout == 3 && currentPadId == 1 && extendedFlag && this.noteOffset==1 && this.cols>=6;
	}

	public void setNumPads(int numPads2) {
		// Builds a square grid of numPads2 pads per side, not numPads2 pads in total.
		setGrid(numPads2, -1);
	}
	/**
	 * Set up currently addressed pad and context specific attributes.
	 * @param id
	 */
	public void setPadID(int id) {
		currentPadId = id;
		// The side control flag is recomputed only for a non-zero id when the first note entry is
		// below the pad count; otherwise the previous flag stays.
		if(currentPadId != 0 && noteMap[0]<rows*cols) 
				sideControlEnabled = padLayout == 3 && currentPadId == 1 && extendedFlag && this.noteOffset==1 && this.cols>=6;
	}
	
	/**
	 * Select the pad layout.
	 * @param mode 0-3 predefined note maps, 4 color code grid, anything else falls back to 0
	 */
	public void setPadLayout(int mode) {
		// Only updates the stored layout; noteMap and the per-pad arrays follow the new layout
		// after the next setGrid.
		if(mode>=0 && mode<=3) {
			padLayout = mode;
			sideControlEnabled = padLayout == 3 && currentPadId == 1 && extendedFlag && this.noteOffset==1 && this.cols>=6;
		}
		else if(mode == 4) padLayout = 4;
		else padLayout =0;
	}
	
	public void setPadState(byte[] state) {
		// Only the color-coded layouts accept raw state. state must hold at least as many bytes as
		// there are pads, and postInvalidate allows calls off the UI thread.
		if(padLayout != 3 && padLayout != 4) return;
		System.arraycopy(state, 0, padValues, 0, padValues.length);
		postInvalidate();
	}

	@Override
	public void setRenderer(ComponentRenderer renderer) {
		this.renderer = renderer;
	}

    /**
	 * Define notemap for continuous controller map derived from imported scale.
	 * @param array scale notes, repeated an octave higher when exhausted
	 */
	public void setScaledNotes(int[] array) {
		// Fills from the bottom row upward, left to right, moving up an octave when the scale runs
		// out, and caps notes at 127. Example: scale {0, 2, 4} on 3x3 gives bottom row 0, 2, 4,
		// middle 12, 14, 16, top 24, 26, 28.
		if(noteMap== null || noteMap.length != cols*rows) noteMap = new int[cols*rows];
		int root = 0;
		int cc = -1;
		for(int i=rows-1; i>=0; i--) {
			for(int j=0; j<cols; j++) {
				cc++;
				if(cc>=array.length){ 
					cc = 0;
					root+=12;
				}
				
				int note = array[cc]+root; 
				noteMap[i*cols + j] = note>127 ? 127 : note;
			}
		}
	}
	public void setShowNoteNames(boolean flag) {
		showNoteNames = flag;
	}


    public void setToggled(long mask) {
        // Only grouped or exclusive pads and mode 1 pads keep their bit and are set on; other bits
        // are cleared from toggledMask but their padStates stay. Every pad left in state 1 then
        // reports onReleased with 127.
        toggledMask = mask;
        for(int i=0; padStates != null && i<cols*rows; i++) {
            if(((groupIds!=null && groupIds[i]>0) || exclusiveGroup>0) && ((1l<<i) & mask) != 0) {
                padStates[i] = 1;
            }else if(padModes != null && padModes[i] == 1 && ((1l<<i) & mask) != 0) {
                padStates[i] = 1;
            }
            else toggledMask &= ~(1l<<i);
            if(padStates[i] == 1) {
                for(GestureListener l : padListeners) l.onReleased(currentPadId, noteMap[i], 127);
            }
        }
        invalidate();
    }

	@Override
	public void setXMLNode(Element node) {
		// The grp attribute sets the exclusive group; a missing node or attribute turns it off.
		if(node !=null && node.hasAttribute("grp")) setExclusive(Integer.parseInt(node.getAttribute("grp")));
		else exclusiveGroup = 0;
		
		// True when a previous node existed; only then are the per-pad tables cleared for a null
		// node.
		boolean changed = xmlNode != null;
		this.xmlNode = node;
		// Masks reset on every node change, so toggles from the previous node do not carry over.
		toggledMask = releasedMask = 0;
		if(xmlNode == null) {
			exclusiveGroup = 0;
			padTitles = null;

			for(int i=0; changed && i< 64; i++) {
				if(baseColors != null) baseColors[i] = 0;
				if(onColors != null) onColors[i] = 0;
				if(labelColors != null) labelColors[i] = 0;
				if(labelFlags != null) labelFlags[i] = 0;
				if(groupIds != null) groupIds[i] = 0;
				if(padModes != null) padModes[i] = 0;
			}
		}
        postInvalidate();
	}

	@Override
	public String getNodeName() {
		return "pad";
	}

	@Override
	public int getPreferenceFlags() {
		return 0;
	}

	@Override
    public void setPreferenceFlags(int flags) {
	}

    private int getPadColor(int p) {
		// Pressed or retained pads use their on color or colors[3]; idle pads get the value-based
		// color.
		if(padStates[p] > 0) {
			if(onColors[p] == 0) return colors[3];
			return onColors[p];
		}
		return computePadColor(p);
		
	}
    public int getGridSize(int digit) {
        return digit == 0 ? cols : rows;
    }

    private int computePadColor(int p) {
		// A zero value also stops that pad blinking, and shows its base color or colors[1].
		if(padValues[p] == 0) {
			if(padFlashState!=null && p<padFlashState.length) padFlashState[p] = 0;
			return baseColors[p] == 0 ? colors[1] : baseColors[p];
		}

		if(padLayout == 3) {
		
			// Two bits each for green (bits 4 and 5) and red (bits 0 and 1), each step worth 0x33.
			// Example: value 0x33 gives red 3 and green 3, so 0xFF999900.
			int green = (padValues[p]>>4) & 0x03, 
		red = padValues[p] & 0x03;
			
			// Flags exactly 0x08 (side set, touch clear) make the pad blink. The first blinking
			// pad starts the message 2048 loop, and the hasMessages check keeps only one pending.
			if((padValues[p] & 0x0c) == 0x08) {
				if(handler==null) handler = new MessageHandler();

				if(padFlashState[p] == 0) padFlashState[p] = 1;
				if(!handler.hasMessages(2048)) {
					Message msg = Message.obtain();
						msg.what = 2048;
						handler.sendMessage(msg);
				}
			}else padFlashState[p] = 0;
			// In blink phase 2, or with both color parts 0, the pad shows the base color, which
			// makes it flash.
			if((red==0 && green==0) || padFlashState[p] == 2) return colors[1];
			else return 0xFF<<24 | red*0x33 << 16 | green*0x33 << 8;
		}
		
		if(padLayout == 4) {
			if(colorCodes==null || colorCodes.size() ==0 || colorCodeMap == null || colorCodeMap[p]<0) {
				// Without a color code, brightness scales with the value: factor value/250 + 0.6,
				// so 127 gives about 1.11. Color source priority is onColors, baseColors, skin
				// color 12, then colors[3].
				if(onColors[p] != 0) return DebugLog.scaleColor(onColors[p], padValues[p]/250f+0.6f);
				else if(baseColors[p] != 0) return DebugLog.scaleColor(baseColors[p], padValues[p]/250f+0.6f);
				else if(renderer != null) return DebugLog.scaleColor(renderer.theme.getColor(12), padValues[p]/250f+0.6f);
				else return DebugLog.scaleColor(colors[3], padValues[p]/250f+0.6f);
			}
			// This local array shadows the colors field, which is why the blink fallback below
			// uses this.colors.
			int[] colors = getColorCodeValues(colorCodeMap[p], padValues[p]);

			if((colors[1] & 0x01) != 0) {
				if(handler==null) handler = new MessageHandler();

				if(padFlashState[p] == 0) padFlashState[p] = 1;
				if(!handler.hasMessages(2048)) {
					Message msg = Message.obtain();
						msg.what = 2048;
						handler.sendMessage(msg);
				}
			}else padFlashState[p] = 0;
			// Blink phase 2 shows the pad's base color instead of the color-code color.
			if(padFlashState[p] == 2) return baseColors[p] != 0 ? baseColors[p] : this.colors[1];
			
			return colors[0];
		}
		// Default layouts show the value as alpha over colors[4]: 127 gives alpha 197, 64 gives
		// 99.
		return (int)((padValues[p]/164f)*255f)<<24 | (colors[4] & 0x00ffffff);
	}

	@Override
	public Object getObject(int offset) {
		// The low 7 bits select the pad, and bits 8 to 11 select what is returned.
		int pad = offset & 0x7f;
		switch(offset & 0xf00) {
		case 0x000:
			// The disabled-pad mask as a decimal string.
			return String.valueOf(activeMask);
		case 0x100:
			// Once any title is set, the title slot is returned for pads within the array, even
			// when that slot is null.
			if(padTitles != null && pad< padTitles.length) return padTitles[pad];
			int note = 0;
			String label = null;
			if(padLayout == 0 || currentPadId == 0 || !extendedFlag || noteOffset>1) note = noteOffset+noteMap[pad];
			else if(padLayout == 3 && noteOffset != 0) {
				if(cols>=6){
					int row = pad/cols, col = pad%cols;
					if(cols == 6) {
						if(col<2) note = noteBase + noteMap[pad]+cols;
						else if(col == 2) label = "  \u25B6";
						else if(col == 3) label = sideLabels[row];
						else note = 255;
					}else if(cols == 8){
						if(col == 0) label = "  \u25B6";
						else if(col == 1) label = sideLabels[row];
						else note = 255;
					}
				}else note = noteBase + noteMap[pad]+cols;
			}
			else note = noteBase+noteMap[pad]+cols;


			// Notes of 128 or more, such as the 255 slider marker, return null.
			if(note<128) return label==null ? noteNames[note%12]+String.valueOf((note/12)-2) : label;
			else return null;

		case 0x500:
			// Pad 0 selects the upper slider position and any other value the lower one; either
			// can be null.
			return pad==0 ? touchPoint : touchPointB;
		default:
			break;
		}
		return null;
	}

	public void addPadListener(GestureListener l) {
		if(!padListeners.contains(l)) padListeners.add(l);
	}
	/** 0x000 - grid & layout */
    @Override
    public int getInt(int offset) {
        int pad = offset & 0x7f;
        switch(offset & 0xFF00) {
            case 0x000:
                if(offset == 0xa0) {
                    int value = (cols<<5) |rows;
                    if(showNoteNames || (padTitles != null && pad< padTitles.length)) value |= 0x400;
                    if(sideControlEnabled) value |= 0x800;
                    return value;
                }
                return 0;
            case 0x200:
                if(colorCodeMap != null && pad<colorCodeMap.length && colorCodeMap[pad] != -1) return colorCodeMap[pad];
            return 0;
            case 0x400:
                // Packs the pad state in bits 0 to 7, the value in bits 8 to 14 and the highlight
                // from bit 16.
                return padStates[pad] | (padValues[pad]&0x7f)<<8 | padHighlight[pad]<<16;
            case 0x300:
                return getPadColor(pad);
            case 0x600:
                return baseColors[pad];
            case 0x700:
                return labelColors[pad];
            case 0x800:
                return onColors[pad];
            case 0x900:
                return labelFlags[pad];
            default:
                return 0;
        }
    }

    public void setPadTitle(int pad, String title) {
		// Titles are stored lazily in a 64-entry array; a null title lets the pad fall back to
		// note names.
		if(pad<0 || pad>63) return;
		if(padTitles==null) padTitles = new String[64];
		padTitles[pad] = title;
		refresh();
	}

	/**
	 * Load pad values from persist file entry. Loaded pads may include color / title information.
	 * @param id pad id
	 * @param container XML node containing pad entries
	 * @param padListener pad listener to add
	 * @return MIDI content per pad, or null on error
	 */
	public byte[][] loadPads(int id, Element container, GestureListener padListener) {
		// currentPadId is set before the pads are read, so later events carry the new id.
		byte[][] padContent = null;
		try {
			currentPadId = id;
			NodeList pads = container.getElementsByTagName("pad");
			// Resets groups and masks from the container before the pads are read.
			setXMLNode(container);
			
			// Indexed by each pad's id attribute, so the array has room for every pad even when
			// there are fewer elements than pads.
			padContent = new byte[Math.max(cols*rows, pads.getLength())][];

			int defColorCode = XmlUtils.getIntAttributeWithFallback(container, "vc", "colorcode", -1);
			// At most cols*rows pad elements are read; any failure, such as a missing id, prints
			// the error and returns null.
			for(int i=0; i<Math.min(cols*rows, pads.getLength()); i++) {
				Element pad = (Element)pads.item(i);
				int pId = Integer.parseInt(pad.getAttribute("id"));
				
				padContent[pId] = DebugLog.parseBytes(pad.getAttribute("midi"));
	
				if(pad.hasAttribute("title")) setPadTitle(pId, pad.getAttribute("title"));
				else setPadTitle(pId, null);

				String[] colors = null;
				// The parent's color attribute is the default and the pad's own attribute replaces
				// it.
				if(((Element)pad.getParentNode()).hasAttribute("color")) colors = ((Element)pad.getParentNode()).getAttribute("color").split(",");
				if(pad.hasAttribute("color")) colors = pad.getAttribute("color").split(",");
				
				
				if(colors != null && colors.length > 0) {
					// Hex is parsed as a long and cast, so colors with the top bit set, above
					// Integer.MAX_VALUE, still parse; entries without "0x" leave that color
					// unchanged.
					if(colors.length > 0 && colors[0].indexOf("0x") != -1) 
						setPadColor(0, pId, (int)Long.parseLong(
								colors[0].substring(colors[0].indexOf("x")+1), 16));
					if(colors.length > 1 && colors[1].indexOf("0x") != -1) 
						setPadColor(1, pId, (int)Long.parseLong(colors[1].substring(
								colors[1].indexOf("x")+1), 16));
					if(colors.length > 2 && colors[2].indexOf("0x") != -1) 
						setPadColor(2, pId, (int)Long.parseLong(colors[2].substring(
								colors[2].indexOf("x")+1), 16));
				}else for(int j=0; j<3; j++) {
					setPadColor(j, pId, 0);
				}	
				// The container's vc or colorcode attribute is the default when the pad has none;
				// -1 means no color code.
				setPadColorCode(pId, XmlUtils.getIntAttributeWithFallback(pad, "vc", "colorcode", defColorCode));
				
				if(pad.hasAttribute("grp")) setPadGroup(pId, Integer.parseInt(pad.getAttribute("grp")));
				else setPadGroup(pId, 0);
				
				if(pad.hasAttribute("mode")) setPadMode(pId, Integer.parseInt(pad.getAttribute("mode")));
				else setPadMode(pId, 0);

				if(pad.hasAttribute("tf")) setPadFlags(pId, Integer.parseInt(pad.getAttribute("tf")));
				else setPadFlags(pId, 0);
			}
			// Added once, through addPadListener, and only after every pad element has loaded.
			addPadListener(padListener);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return padContent;
	}

    @Override
    public void setValueAt(int pad, byte value) {
        // A negative pad clears every highlight.
        if(pad<0) {
            for(int i=0; i<padHighlight.length; i++) padHighlight[i] = 0;
        }else padHighlight[pad] = value;
        postInvalidate();
    }
	
	private boolean drawMultilineText(String text, Canvas canvas, int anchor, float lineSpace, int xStart , int yStart) {
		// The high nibble of the flags picks the anchor: 0 to 3 top, 4 to 6 middle, 7 to 9 bottom;
		// 1, 4 and 7 left, 2, 5 and 8 centered, 3, 6 and 9 right, with 0 acting as top-left.
		int hAnchor = anchor>>4;
		
		int lIndex;
		int index = 0;
		int numLines = 1;
		
		// count lines separated by literal "\n" or newline characters
		while(true){
			// The two-character sequence backslash-n is looked for before a real newline, and each
			// match adds a line. Example: "A\\nB" counts two lines.
			lIndex = text.indexOf("\\n", index);
			int ln = 2;
			if(lIndex<0) {
				lIndex = text.indexOf("\n", index);
				ln = 1;
			}
		
			if(lIndex<0){
				// Titles whose first encoded byte is 0xEF are drawn with typeface 3 from
				// ObjectTunnel; the default typeface is restored after drawing.
				if(text.length()>0 && ((int)(text.getBytes()[0]&0xFF)) ==0xEF) textPaint.setTypeface(ObjectTunnel.getTypeface(getContext(), 3));
				
				
				textPaint.getTextBounds("M", 0, 1, textBounds);
				// Line height is 1.5 times the height of "M". Example: "M" 20 px tall gives
				// lineHeight 30 and pad 5.
				int lineHeight = (int)(1.5f*textBounds.height());
				int pad = (lineHeight-textBounds.height())/2;
				int blockHeight = numLines*lineHeight;
				
				int start = 0, lineStart = 0, line = 0;
				float xPos = 0, yPos = 0; 
				// Ends after the last line, where no separator is found and start becomes -1.
				while(start >= 0) {
					start = text.indexOf("\\n", lineStart);
					int sepLen = 2;
					if(start<0) {
						start = text.indexOf("\n", lineStart);
						sepLen = 1;
					}
					
					String lineText = text.substring(lineStart, start<0 ? text.length() : start);
					
					if(start>=0) lineStart = start + sepLen;
					textPaint.getTextBounds(lineText, 0, lineText.length(), textBounds);

					switch(hAnchor) {
					case 0:
					case 1:
					case 4: 
					case 7:
						xPos = lineSpace-density*2.5f;
						break;
					case 2: 
					case 5:
					case 8:
						xPos = padWidth/2-textBounds.width()/2;
						break;
					case 3:
					case 6:
					case 9:
						xPos = padWidth-lineSpace-textBounds.width();
						break;
					default:
						break;
					}
					
					switch(hAnchor) {
					case 0:
					case 1:
					case 2:
					case 3:
						yPos = lineSpace + (line+1)*lineHeight-(2*pad);
						break;
					case 4:
					case 5:
					case 6:
						// Centers the whole block of numLines lines vertically in the pad.
						yPos = padHeight/2 - blockHeight/2 + ((line+1)*lineHeight)-pad;
						break;
					case 7:
					case 8:
					case 9:
						// The last line sits lineSpace above the pad bottom, and earlier lines
						// stack upward from it.
						yPos = padHeight - lineSpace - (((numLines-1)-line)*lineHeight);
						break;
					default:
						break;
					} 
					
					canvas.drawText(lineText, xStart + xPos, yStart + yPos, textPaint);
					line++;
				}
				if(text.length()>0 && ((int)(text.getBytes()[0]&0xFF)) ==0xEF) textPaint.setTypeface(typeface);
				// Always returns true once the text has been drawn.
				return true;
			}
			else {
				numLines++;
				index = lIndex + ln;
			}
		}
	}
	
 	
	/**
	 * Consumes every event. Event coordinates are compared with padBounds in screen space and
	 * turned into view-local touchX/touchY by subtracting dataOffset and the margins.
	 */
	@Override
	public boolean onTouch2(MotionEvent event, int pointerIndex) {
		
		try {
			// Runs on the first touch after a geometry reset. padBounds is moved into screen
			// coordinates once, then shrunk by 8 px at left/top and 16 px at right/bottom.
			// dataOffset[0] and padBounds must be reset together, or the shift is applied twice
			// or not at all.
			if(dataOffset[0]<0) {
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
			// pointerPads is indexed by this id, so it must be smaller than the pad count.
			int ptrId = event.getPointerId(pointerIndex);
			
			// Touches outside padBounds matter only while retainTouch is on. In mono mode a
			// pressed pad clears without a release event if another pad is retained. Otherwise a
			// press held over 100 ms becomes retained and a quicker one is released.
			if(!padBounds.contains((int)event.getX(pointerIndex), (int)event.getY(pointerIndex)) && retainTouch){
				if(monoMode) {
					if(pointerPads[ptrId] >=0 && pointerPads[ptrId]<padStates.length && 
							padStates[pointerPads[ptrId]] == 1) {
						for(int i=0; i<padStates.length; i++)
							if(padStates[i]==2 && i!=pointerPads[ptrId]) {
								padStates[pointerPads[ptrId]] = 0;
								invalidate();
								return true;
							}
					}
				}else {
					if(pointerPads[ptrId] >=0 && pointerPads[ptrId]<padStates.length && padStates[pointerPads[ptrId]] == 1) {

						if(event.getEventTime()-event.getDownTime() >100){
							padStates[pointerPads[ptrId]] = 2;
							pointerPads[ptrId] = -1;
						}else{
							for(GestureListener l : padListeners) 
								l.onReleased(currentPadId, noteMap[pointerPads[ptrId]], 0);
							padStates[pointerPads[ptrId]] = 0;
							pointerPads[ptrId] = -1;
							invalidate();
						}	
					}

					
				}
				return true;
			}
			
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			
			// Converts screen coordinates to view coordinates inside the margins.
			touchX = ((int)event.getX(pointerIndex) - dataOffset[0] - padMarginX);
			touchY = ((int)event.getY(pointerIndex) - dataOffset[1] - padMarginY);

			// Right of the slider start, touches drive the side sliders instead of pads.
			if(sideControlEnabled && touchX > sliderStartX){
				sendKaossPosition(touchX, touchY, action);
				return true;
			}

			// Example: cellWidth and cellHeight 117, gap 9, touch at (300, 130) gives column 2,
			// row 1, so pad 10 on 8 columns.
			int padId = ((touchY)/(cellHeight+padGap))*cols + (touchX)/(cellWidth+padGap);
			
			// Without retaining, a finger leaving the grid below releases the pad it held.
			if(padId>=padStates.length && !retainTouch && pointerPads[ptrId]>=0 && pointerPads[ptrId]<padStates.length) {
				if(padStates[pointerPads[ptrId]]==0) return true;
				for(GestureListener l : padListeners) l.onReleased(currentPadId, noteMap[pointerPads[ptrId]], 0);
				padStates[pointerPads[ptrId]] = 0;
				invalidate();
				return true;
			}
			
			// A touch-down within 40 density pixels of the top corner (right for orientation 1,
			// left for 0) on pad 0 or the last pad of the top row switches KaossControls to mode
			// 1.
			if((padId == 0 || padId == cols-1) && kaossMode && (action == MotionEvent.ACTION_DOWN || (action & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN )) {
				if(((orientation==1 && event.getX(pointerIndex) > padBounds.right-(40*density) && event.getY(pointerIndex) < padBounds.top + (40*density)) || (orientation==0 && event.getX(pointerIndex) < padBounds.left+(40*density) && event.getY(pointerIndex) < padBounds.top + (40*density)))) {
						((KaossControls)this).setMode(1);
						setPadID(0);
						return true;
				}
				
			}

			long padBit = 1l<<padId;
			// Disabled pads swallow all events, including lifts.
			if((activeMask & padBit) != 0) return true;
			// Sliding to another pad leaves it unpressed. Without retaining, or in mono mode with
			// a retained pad, the slide is ignored. Within 100 ms of touch-down the old pad is
			// released and the new one is not claimed; later the old pad becomes retained.
			if(action == MotionEvent.ACTION_MOVE) {
				if(padId != pointerPads[ptrId]) {
					if(pointerPads[ptrId]>=0 && pointerPads[ptrId]<padStates.length && padStates[pointerPads[ptrId]]>0) {
						if(!retainTouch) return true;
						if(monoMode) for(int i=0; i<padStates.length; i++) if(padStates[i] == 2) return true;
						if(event.getEventTime()-event.getDownTime() <=100){
							for(GestureListener l : padListeners) 
								l.onReleased(currentPadId, noteMap[pointerPads[ptrId]], 0);
							padStates[pointerPads[ptrId]] = 0;
							invalidate();
							return true;
						}
						padStates[pointerPads[ptrId]] = 2;
					}
					
					pointerPads[ptrId] = padId;
				}
				// Every move also updates the slider value from the raw y, even when the pad did
				// not change.
				setSliderValue(padId, (int)event.getY(pointerIndex));
				
				return true;
			}
			
			
			// Example: cellHeight 117, gap 9, touchY 189 gives 63 / 126 = 0.5, so mode 1 yields
			// velocity 63.
			if(pressureMode == 0x01) pressureFraction = (touchY%(cellHeight+padGap))/((cellHeight+padGap)*1f);
			if(padId > cols*rows-1) return true;
			
			if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
				// A retained pad ignores a new touch-down.
				if(padStates[padId] == 2 && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) return true;
				
				// Any action other than a down, such as a cancel, requests state 0.
				int padState=0;
				if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) padState = 1;

				if(padLayout == 4 && !inEditMode) {
					
					// Pressing a grouped pad turns off the other pads of its group, reporting
					// release only for latching mode 1 pads and marking all of them released.
					if(groupIds != null && groupIds[padId]>0) {
						for(int i=0; i<cols*rows; i++) {
							if(i!=padId && (groupIds[i] == groupIds[padId]) && padStates[i]!=0) {
								if(padModes!=null && padModes[i]==1)
									for(GestureListener l : padListeners) 
										l.onReleased(currentPadId, noteMap[i], 0);
								toggledMask &= ~(1l<<i);
								padStates[i] = 0;
								releasedMask = releasedMask | (1l<<i);
							}		
						}
					}else if(exclusiveGroup>0) {
						for(int i=0; i<cols*rows; i++) {
							if(i!=padId && (groupIds == null || groupIds[i] <=0 ) && padStates[i]!=0) {
								if(padModes!=null && padModes[i]==1)
									for(GestureListener l : padListeners) 
										l.onReleased(currentPadId, noteMap[i], 0);
								padStates[i] = 0;
								releasedMask = releasedMask | (1l<<i);
								toggledMask &= ~(1l<<i);
							}
						}
					}else if(padModes!=null && padModes[padId]==1 && padStates[padId]>0){
							for(GestureListener l : padListeners) l.onReleased(currentPadId, noteMap[padId], 0);
							padStates[padId] = 0;
							releasedMask = releasedMask | padBit;
							toggledMask &= ~padBit;
							invalidate();
							return true;
						}
				}
				
				if(padState==padStates[padId]) return true;
				if(padState>0  && !inEditMode){
					// A press clears the pad's released bit and sets its toggled bit, except in
					// edit mode.
					releasedMask = releasedMask & ~padBit;
					toggledMask = toggledMask | padBit;
				}
				
				padStates[padId] = padState;
				pointerPads[ptrId] = padId;
			
				int val = padStates[padId];
				if(padStates[padId]>0) {
					 
					sliderValues[padId][0] = (int)event.getY(pointerIndex);
					// Velocity for a press: 0 gives 100, 1 the vertical position, 2 pressure times
					// scale, 3 and 4 fixed values, 5 touch size times scale. Mode 2 falls back to
					// 100 after more than 5 identical readings in a row.
					switch(pressureMode) {
					case 0: val = 100;
						break;
					case 1: val = (int)(127f*(1f-pressureFraction));
						break;
					case 2: if(event.getPressure(pointerIndex)==lastValue) {
								cellSize++;
								if(cellSize>5) val = 100;
								else val = (int)(Math.min(127f,  127f*event.getPressure(pointerIndex)*pressureScale)); 
							} else  {
								cellSize = 0;
								val = (int)(Math.min(127f,  127f*event.getPressure(pointerIndex)*pressureScale)); 
							}
							lastValue = event.getPressure(pointerIndex);
						break;
					case 3: val = fixedPressure;
						break;
					case 4: val = fixedVelocity;
						break;
                    case 5: if(event.getSize(pointerIndex) == 0) val = 100;
                            else val = (int)(Math.min(127f,  127f*event.getSize(pointerIndex)*pressureScale));
                }
				}
				
				// Presses and state changes go out through onReleased; a value of 0 means release.
				for(GestureListener l : padListeners) {
					l.onReleased(currentPadId, noteMap[padId], val);
				}
				
			}
			else {
				// In layout 4, lifting a grouped or exclusive pad leaves it on. Mode 0 pads report
				// one release, blocked by releasedMask.
				if(padLayout == 4 && !inEditMode){
					
					if((groupIds != null && groupIds[padId]>0) || exclusiveGroup>0){

						if(padModes!=null && padModes[padId]==0)
							for(GestureListener l : padListeners) if((releasedMask & (1l<<padId)) == 0) l.onReleased(currentPadId, noteMap[padId], 0);
						releasedMask = releasedMask | (1l<<padId);
						pointerPads[ptrId] = -1;
						invalidate();
						return true;
					}
					// Lifting the same latching pad keeps it on, while a mode 2 pad turns off
					// without a release event.
					if(padId == pointerPads[ptrId] && padModes != null) {
						if(padModes[padId]==0x01) {
								pointerPads[ptrId] = -1;
								return true;
						}
						if(padModes[padId] == 0x02) {
								padStates[padId] = 0;
								pointerPads[ptrId] = -1;
								invalidate();
								return true;
						}
					}
				}
				// Lifting within a thin strip at the left or top edge retains the pointer's pad
				// instead of releasing it. The strip is maxDimension/30 wide, or maxDimension/80 above
				// 1280: 1920 gives 24 px, 1280 gives about 42.7 px.
				if(retainTouch && (event.getX(pointerIndex) < maxDimension/(maxDimension>1280 ? 80f: 30f) || event.getY(pointerIndex) < maxDimension/(maxDimension>1280 ? 80f: 30f))
						&& pointerPads[ptrId]>=0 && pointerPads[ptrId]<padStates.length) {
					padStates[pointerPads[ptrId]]=2;
					return true;
				}
				// Releases the pad under the finger if it was pressed or retained.
				if(padStates[padId]==1 || padStates[padId]==2) {
					for(GestureListener l : padListeners) {
						l.onReleased(currentPadId, noteMap[padId], 0);
					}
					releasedMask = releasedMask | (1l<<padId);
					padStates[padId]=0;
				}
				// Also releases the pad the pointer started on, unless in layout 4 it belongs to
				// another group or latches.
				if(pointerPads[ptrId]>=0 && padStates[pointerPads[ptrId]] == 1) {
					if(padLayout == 4 && groupIds!=null && groupIds[padId]!=groupIds[pointerPads[ptrId]] && !inEditMode) {
						pointerPads[ptrId] = -1;
						invalidate();
						return true;
					}
					if(padLayout == 4 && padModes != null && padModes[pointerPads[ptrId]]==1 && !inEditMode) {
						pointerPads[ptrId] = -1;
						return true;
					}
					for(GestureListener l : padListeners)
						l.onReleased(currentPadId, noteMap[pointerPads[ptrId]], 0);
					padStates[pointerPads[ptrId]] = 0;
				}
				// The pointer no longer holds a pad after any lift.
				pointerPads[ptrId] = -1;
			}

			invalidate();
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * With a default name, it comes first. Example: "None" plus two codes gives three entries;
	 * null when no codes are set.
	 */
	public String[] getColorCodeNames(String defVal) {
		if(colorCodes == null) return null;
		String[] names = new String[colorCodes.size() + (defVal != null ? 1 : 0)];
		if(defVal != null) names[0] = defVal;
		int ctr = defVal == null ? 0 : 1;
		for(int i=0; i< colorCodes.size(); i++) {
			names[i+ctr] = colorCodes.get(i).getName();
		}
		return names;
	}

    @Override
    public void onTick(int value, int param) {
        if(value == 3 ) fixedPressure = param;
        else if(value == 4) fixedVelocity = param;
        if(fixedPressure == 0) DebugLog.trace();
    }
	private void sendKaossPosition(float x, float y, int action) {
		// Only moves are sent; downs and lifts within the slider area change nothing.
		if(action != MotionEvent.ACTION_MOVE) return;
		
		// Touches above half the clip height drive slider 0 and those below drive slider 1.
		int id = y < (clipBottom/2) ? 0 : 1;

        // Falls back to the start used by onDraw: after 4 pads for 6 columns, after 2 for 8.
        if(sliderStartX <=0) sliderStartX = (cols==6 ? 4 : 2)*padWidth + (cols==6 ? 4 : 2)*padGap;
        // Example for 8 columns with padWidth 117, padHeight 117 and gap 9: xRange 765, yRange
        // 495.
        float xRange = cols == 8 ? 6*padWidth + padGap*7 : 2*padWidth + padGap*3;
        float yRange = cols == 8 ? 4*padHeight+padGap*3 : 3*padHeight+padGap*2;

        if(id == 1) {
			if(touchPointB==null) touchPointB = new Point();
			touchPointB.set((int)Math.max(x, sliderStartX), (int)(y));
			sliderHeight = (cols/2)*padHeight+(cols/2 -1)*padGap;
			// Lower slider y is made relative to the bottom half, 495 px down in the example
			// above.
			y -= sliderHeight;
		}else {
			if(touchPoint==null) touchPoint = new Point();
			touchPoint.set((int)Math.max(x, sliderStartX), (int)(y));
		}
		
		// x and y are normalized to 0..1, with y flipped so the top of each slider gives 1.
		x = (x-sliderStartX)/xRange;
		x = x<0 ? 0 : x>1 ?  1f:x;
		y = 1-(y/yRange);
		y = y<0 ? 0 : y>1 ?  1f: y;
		
		for(GestureListener l : padListeners) {
			// The pointer index argument is always -1 here.
			l.onPointerMove(id, x, y, -1);
		}
		invalidate();
	}

	@Override
	protected void handleMessage2(Message m) {
		try {
			// Flips each blinking pad between phases 1 and 2 and reschedules every 200 ms while
			// any pad blinks; when none remain, the loop stops after one last redraw.
			if(m.what==2048) {
				int check = 0;
				for(int i=0; i<padFlashState.length; i++) {
					if(padFlashState[i] != 0) {
						padFlashState[i] = (byte)(padFlashState[i] == 1 ? 2 : 1);
						check++;
					}
				}
				if(check==0) invalidate();
				else {
					Message msg = Message.obtain();
					msg.what = 2048;
					handler.sendMessageDelayed(msg, 200);
					invalidate();
				}
			}
		}catch(Exception e) {
		}
	}

	public LaunchPad(Context ctx, AttributeSet attr) {
		this(ctx, attr, 0);
        // Attributes are read again after the three-argument constructor, which already read them.
        initFromAttributes(attr);
	}

    public LaunchPad(Context ctx, AttributeSet attr, int defStyle) {
        super(ctx, attr, defStyle);

        initFromAttributes(attr);
        // The system feature check turns on clip-height tracking in onDraw; if the check fails,
        // the flag stays false.
        try{ arcDevice = ctx.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");} catch (Exception ign) { }
    }

}
