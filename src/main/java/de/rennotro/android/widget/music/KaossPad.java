/*
 * Draws a grid of pads and turns touch points or sensor positions into a lit cell plus column
 * events for the registered GestureListeners. Layout is computed lazily in onDraw whenever
 * clipRight and clipBottom are negative, and that pass also creates padBounds, paint and
 * padHandler, which onTouch2 relies on. Each touch or sensor step sets the hit cell's state to 10
 * and its four neighbours to 9, and then PadHandler posts itself every 30 ms, decreasing each
 * state by one until all are zero. A column change fires onReleased for the old column with 0 and
 * for the new column with a velocity, and every move fires onPointerMove with normalized
 * coordinates.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.TouchHelper;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;

import java.util.Vector;

/**
 * Grid of touch pads that reports touched cells and the normalized touch position to registered listeners.
 */
public class KaossPad extends MultitouchComponent  implements SkinHost, TickListener
{
	private ComponentRenderer renderer;
	
	private Paint paint;
	
	private Rect padBounds;
	
	private int gap;
	private int inset;
	
	private int gridRows = 8;
	private int gridColumns = 12;
	private int paddingX = -1;
	private int paddingY = -1;
	private int touchX;
	private int touchY;

	private int cellWidth;
	private int cellHeight;

	/**
	 * Per-index grid sizes used by setPadCount; both arrays have five entries, so valid pad counts
	 * are 0 to 4.
	 */
	private int[] longSideCounts = {4, 6, 8, 10, 12};
	private int[] shortSideCounts = {3, 4, 5, 7, 8};
	private int screenOrientation; //0 = horizontal, 1 = vertical

	/**
	 * Both arrays are indexed by pointer index, so only indices 0 to 9 fit. previousCells holds
	 * the cell from the last event, and -1 means no cell is held.
	 */
	private int[] currentCells = new int[10];
	private int[] previousCells = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	
	/**
	 * Glow state per cell in row-major order: 10 is the hit cell, 9 its neighbours, and 0 is
	 * unlit.
	 */
	private int[] padStates = new int[gridColumns * gridRows];
	
	private int[] glowColors = {0xffc78f00, 0xffc08800, 0xffb78000, 0xffa77000, 0xff976500, 0xff875f00, 0xff775820, 0xff675330, 
			0xff574e40, 0xff474747};

	private int noteMode;
	private int velocityMode;
	
	private int sensorMode;
	private boolean touchscreenTakeover;
	
	private float scaleX = 1;
	private float scaleY = 1;
	
	/**
	 * Pointer ids of the at most two fingers being tracked, with -1 for a free slot.
	 */
	private int primaryPointer = -1;
	private int secondaryPointer  = -1;
	
	private int displayMode = 1;

	private float glowRadius = 1;
	
	private float normX;
	private float normY;
	private float normPressure = -1;
	private int fixedVelocity;
	private int fixedPressure;
	private boolean ignoreTouches;

	private int padID;
	
	private KaossPad.PadHandler padHandler; 
	
	private Vector<GestureListener> gestureListeners = new Vector<GestureListener>();


	
	/**
	 * Runs the fade-out on the thread it was created on, which is the thread that first draws the
	 * view.
	 */
	private class PadHandler extends Handler
    {
    	protected PadHandler()
    	{
    	
    	}
    	
    	@Override
    	public void handleMessage (Message msg)
        {
            // What 1 is the only decay message; each one lowers every lit cell by one, so a fully
            // lit cell fades from 10 to 0 in ten steps, about 300 ms.
            int b = msg.what;
            
            if(b == 1)
            {
				boolean allOff = true;
				
				for(int i = 0; i < padStates.length; i++)
				{
					if(padStates[i] > 0)
					{
						padStates[i]--;
						allOff = false;
					}
				}
				
				invalidate();
				
				if(!allOff)
				{
    				Message msg2 = Message.obtain();
    				msg2.what = 1;
    				// The message posts itself again only while some cell is still lit, so the
    				// chain stops on its own.
    				sendMessageDelayed(msg2, 30);
				}
            }
        }    
    }
	

	
	public KaossPad(Context context) 
	{
		super(context);
		initialize();
	}

	
	
	@Override
	protected void onDraw(Canvas canvas)
    {
		try
		{
			super.onDraw(canvas);
			// Both clip values at -1 mean the layout is stale, either before the first draw or
			// after setPadCount or a size change.
			if(clipRight < 0 && clipBottom < 0)
			{
				canvas.getClipBounds(clipRect);
				clipRight = clipRect.right;
				clipBottom = clipRect.bottom;
				scaleX = clipRight - paddingX * 2;
				scaleY = clipBottom - paddingY * 2;
				// Gap between cells in pixels: 3 below density 1, otherwise 4 dp, for example 8 at
				// density 2.
				gap = (int)(density < 1 ? 3 : 4 * density);
				// Cell size is what remains after the gaps, split evenly. For example, with a
				// width of 710, 12 columns and a gap of 8: (710 - 88) / 12 = 51.
				cellWidth = (int)((clipRight - ((gridColumns - 1) * gap)) / (float)gridColumns);
				cellHeight = (int)((clipBottom - ((gridRows - 1) * gap)) / (float)gridRows);
				touchX = clipRight / 2 + paddingX;
				touchY = clipBottom / 2 + paddingY;
				glowRadius = (cellWidth * 2.5f);
				paint = new Paint();
				padHandler = new PadHandler();
				// Centers the grid by splitting the rounding remainder. With the example above,
				// 12*51 + 88 = 700, so paddingX is (710 - 700) / 2 = 5.
				paddingX = (clipRight - (gridColumns * cellWidth + (gridColumns - 1) * gap)) / 2;
        		paddingY = (clipBottom - (gridRows * cellHeight + (gridRows - 1) * gap)) / 2;
				// Hit area for onTouch2. It is shifted by the view's screen offset on the first
				// touch.
				padBounds = new Rect(paddingX, paddingY, clipRight - inset, clipBottom - inset);
        		if(renderer != null)
        			renderer.setSize(clipRight, clipBottom, density);
			}	
			
			if(renderer != null)
			{
				renderer.draw(canvas);
				return;
			}
			
			canvas.save();
			
			int posX = paddingX;
			int posY = paddingY;
			if(displayMode == 1)
			{
				
			for (int y = 0; y < gridRows; y++)
			{
				for(int x = 0; x < gridColumns; x++)
				{
					// States below 10 pick glowColors[10 - state], so state 9 uses entry 1 and
					// state 1 uses entry 9. State 10 uses the lit color colors[3].
					if(padStates[y*gridColumns+x] > 0)
					{
						int theColor = colors[3];
						if(padStates[y*gridColumns+x] < 10) theColor = glowColors[10-padStates[y*gridColumns+x]];
						
						// The gradient is centered just past the cell's lower-right corner with a
						// radius of about 2.25 cell widths, fading to the background color
						// colors[1].
						paint.setShader(new RadialGradient(posX + cellWidth + 6, posY + cellHeight + 6, 0.9f * glowRadius, theColor, colors[1], Shader.TileMode.CLAMP));
						canvas.drawRect(posX, posY, posX + cellWidth + 0, posY + cellHeight, paint);
					} else {
						fillPaint.setColor(colors[1]);
						canvas.drawRect(posX, posY, posX + cellWidth + 0, posY + cellHeight, fillPaint);
					}
					posX += cellWidth + gap;
				}
				posY += cellHeight + gap;
				posX = paddingX;
			}
			
			}

		}catch(Exception e){}
		canvas.restore();
    }

	@Override
	public void setColors(int[] colors2)
	{
		colors = colors2;
	}
	
	public void setNoteMode(int mode)
	{
		noteMode = mode;
	}
	
	/**
	 * Selects the pad grid size by index.
	 */

	public void setPadCount(int padCount)
	{
		// Wide landscape screens use the long count for both sides. Other landscape screens use
		// short columns and long rows, and portrait is the reverse: for example, padCount 2 in
		// portrait gives 8 columns by 5 rows.
		if(screenOrientation == 0 && screenWidth > 1000) { gridColumns = longSideCounts[padCount]; gridRows = longSideCounts[padCount];}
		else if(screenOrientation == 0) { gridColumns = shortSideCounts[padCount]; gridRows = longSideCounts[padCount];}
		else { gridColumns = longSideCounts[padCount]; gridRows = shortSideCounts[padCount];}
			
		// A new padStates array and cleared cell memory drop any lit or held cell of the old grid.
		// dataOffset and the clip size are reset so the touch bounds and layout are rebuilt for
		// the new size.
		padStates = new int[gridColumns * gridRows];
		for(int i = 0; i < currentCells.length; i++)
		{
			previousCells[i] = -1;
			currentCells[i] = -1;
		}
		
		dataOffset[0] = -1;
		clipRight = clipBottom = -1;
		invalidate();
	}

	public void setPadID(int padID)
	{
		this.padID = padID;
	}
	
	@Override
	public void setRenderer(ComponentRenderer renderer)
	{
		this.renderer = renderer;
	}
	
	public void setSensor(int mode)
	{
		sensorMode = mode;
	}
	

	/**
	 * Decide who gives priority if both touchscreen and sensor are used at the same time.
	 * @param value {@code false} ignores the touchscreen while a sensor is active, {@code true} lets sensor and touchscreen work together
	 */
	
	public void setTouchscreenTakeover(boolean value)
	{
		touchscreenTakeover = value;
	}
	
	/**
	 * Set velocity assignment mode. 
	 * @param mode 0 or 1 fixed velocity 100, 2 touch pressure, 3 and 4 the values last received through {@link #onTick(int, int)}
	 */
	
	public void setVelocityMode(int mode)
	{
		velocityMode = mode;
	}

	/**
	 * Add a listener to react on value changes of a component.
	 * @param listener The listener to be notified.
	 */
	
	public void addListener(GestureListener listener)
	{
		// A listener that is already registered is not added twice, so it gets each event once.
		if(!gestureListeners.contains(listener)) gestureListeners.add(listener);
	}
	
	@Override
	public void initFromAttributes(AttributeSet as)
	{
		super.initFromAttributes(as);
		try
		{
			// Portrait keeps the 12 by 8 default. Landscape uses 12 columns when the width is over
			// 1000 px, otherwise 8, always with 12 rows.
			screenOrientation = screenWidth > screenHeight ? 0 : 1;
			if(screenOrientation == 0)
			{
				gridColumns = screenWidth > 1000 ? 12 : 8;
				gridRows = 12;
			}
			padStates = new int[gridColumns * gridRows];
			// Rebuilds the ten-entry glow table from the lit color colors[3].
			glowColors = DebugLog.createGradient(colors[3], 0xff474747, 10);
		}catch(Exception e){}
	}
	
	

	public KaossPad(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initFromAttributes(attrs);
	}



	public KaossPad(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initFromAttributes(attrs);
	}



	@Override
	public Object getObject(int param) 
	{
		return null;
	}



	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int INSET = (int)(8 * density + 0.5f);
		
		// Takes half the screen along its long side and ignores the measure specs. For example,
		// density 2 gives an INSET of 16, so 8 px is trimmed from each side.
		int w = screenOrientation == 0 ? screenWidth / 2 : screenWidth;
		int h = screenOrientation == 0 ? screenHeight : screenHeight / 2;
		
		if(screenOrientation == 0) setMeasuredDimension(w - INSET / 2, h - INSET / 2);
		else setMeasuredDimension(w - INSET / 2, h - INSET / 2);
	}



	@Override
	public boolean onTouch2(MotionEvent event, int pointerIndex) 
	{
		try
		{
			// On the first touch after a reset, the view's screen position is read once. In
			// landscape, x is offset and in portrait, y, so padBounds moves by that offset and
			// later touch coordinates have it subtracted.
			if(dataOffset[0] < 0)
			{
				getLocationOnScreen(dataOffset);
				if(screenOrientation == 0)
				{
					padBounds.left += dataOffset[0];
					padBounds.right += dataOffset[0];
				} 
				else
				{
					padBounds.top += dataOffset[1];
					padBounds.bottom += dataOffset[1];
				}	
			}
			// While a sensor drives the pad and takeover is off, touches are left unhandled.
			if(sensorMode > 0 && !touchscreenTakeover) return false;
			
			int action = event.getAction();
			// With takeover on, sensor updates are blocked from the first down until the pointer
			// lifts.
			if(sensorMode > 0 && touchscreenTakeover) ignoreTouches = !TouchHelper.isPointerUp(event, pointerIndex);
			
			if(padBounds.contains((int)(event.getX(pointerIndex)), (int)(event.getY(pointerIndex))))
			{
				if(TouchHelper.isPointerDown(event, pointerIndex))
				{
					// Only two fingers are tracked; a down event while both slots are taken is
					// consumed and ignored.
					if(primaryPointer == -1 || secondaryPointer == -1) 
					{
						
					}
					else return true;
					
					if(primaryPointer == -1) primaryPointer = event.getPointerId(pointerIndex);
					else if(secondaryPointer == -1) secondaryPointer = event.getPointerId(pointerIndex);	
					
				}
				// Moves and lifts of untracked pointers, such as ones that went down outside the
				// pad, are skipped.
				if(primaryPointer != event.getPointerId(pointerIndex) && secondaryPointer != event.getPointerId(pointerIndex)) 
					return true;
				
				// The slot is freed before the lift is processed below, so a new finger can take
				// it at once.
				if(TouchHelper.isPointerUp(event, pointerIndex))
				{
					if(primaryPointer == event.getPointerId(pointerIndex)) primaryPointer = -1;
					if(secondaryPointer == event.getPointerId(pointerIndex)) secondaryPointer = -1;
				}
				if(screenOrientation == 0)
				{
					touchX = (int)(event.getX(pointerIndex)) - dataOffset[0];
					touchY = (int)(event.getY(pointerIndex));
				}
				else
				{
					touchX = (int)(event.getX(pointerIndex));
					touchY = (int)(event.getY(pointerIndex)) -dataOffset[1];
				}
				
				// The row times the column count plus the column gives the cell. With paddings of
				// 10, a cell of 50x40, a gap of 4 and 12 columns, the touch (120, 100) gives row
				// 90/44 = 2 and column 110/54 = 2, so the cell is 26. The column is clamped so the
				// right edge cannot wrap into the next row.
				currentCells[pointerIndex] = ((touchY - paddingY) / (cellHeight + gap)) * gridColumns + 
						Math.min((touchX - paddingX) / (cellWidth + gap), gridColumns - 1);
				
				
				// Touches below the last row give an index past the grid and are consumed without
				// effect.
				if(currentCells[pointerIndex] > padStates.length - 1){ return true;}
				// Any action that is not a lift counts as press or move; lifts go to the else
				// branch.
				if(action != MotionEvent.ACTION_UP && (action & MotionEvent.ACTION_POINTER_UP) != MotionEvent.ACTION_POINTER_UP)
				{
					for(int i = 0; i < padStates.length; i++)
						if(padStates[i] > 0) padStates[i]--;
	
					padStates[currentCells[pointerIndex]] = 10;
					// Cells above and below that fall off the grid throw
					// ArrayIndexOutOfBoundsException, which is swallowed. The left and right cells
					// are guarded by the column test so they do not light cells on the adjoining
					// row.
					try{padStates[currentCells[pointerIndex]-gridColumns] = 9;}catch(Exception e){}
					try{if(currentCells[pointerIndex] % gridColumns != 0) padStates[currentCells[pointerIndex]-1] = 9;}catch(Exception e){}
					try{if(currentCells[pointerIndex] % gridColumns != gridColumns - 1) padStates[currentCells[pointerIndex]+1] = 9;}catch(Exception e){}
					try{padStates[currentCells[pointerIndex]+gridColumns] = 9;}catch(Exception e){}
					
					// noteMode 0 lets every pointer send notes, 1 only the first pointer, and 2 or
					// more none.
					if((pointerIndex == 0 && noteMode < 2) || (pointerIndex > 0 && noteMode < 1))
					{
						int val = 0;
						
						if(padStates[currentCells[pointerIndex]] > 0)
						{
							switch(velocityMode)
							{
								case 0 : 
								case 1 : val = 100; break;
								// Pressure is scaled by 384 and capped at 127, so a pressure of
								// 0.25 gives 96. Modes above 4 leave the velocity at 0.
								case 2 : val = (int)( Math.min(127,  event.getPressure(pointerIndex) * 384.f)); break; 
								case 3 : val = fixedVelocity; break;
								case 4 : val = fixedPressure; break;
							}
						}
	
						// Notes follow the column only, so moving within a column sends nothing.
						// After a release previousCells holds -1, and -1 % gridColumns is -1 in Java,
						// so the first touched cell always reports.
						if(currentCells[pointerIndex] % gridColumns != previousCells[pointerIndex] % gridColumns)
						{	
							if(previousCells[pointerIndex] != -1) for(GestureListener listener : gestureListeners) listener.onReleased(padID, previousCells[pointerIndex] % gridColumns, 0);
							if(currentCells[pointerIndex] != -1) for(GestureListener listener : gestureListeners) listener.onReleased(padID, currentCells[pointerIndex] % gridColumns, val);
						}
					}
					
					previousCells[pointerIndex] = currentCells[pointerIndex];
					
					// The y axis is flipped so the bottom is 0. The third value is the mean of x
					// and y, not the touch pressure: x 0.4 and y 0.8 give 0.6.
					float nX = touchX / scaleX;
					float nY = 1f - (touchY / scaleY);
					float nPressure = (nX + nY) / 2;
					
					// The first pointer reports under padID and any other under padID + 1.
					for(GestureListener listener : gestureListeners) listener.onPointerMove(pointerIndex == 0 ? padID : padID + 1, nX, nY, nPressure);
					invalidate();
				} 
				else
				{
					// On lift, the held column is released with velocity 0, the cells are cleared
					// so the next touch reports afresh, and the fade starts after 50 ms.
					if((pointerIndex == 0 && noteMode < 2) || (pointerIndex > 0 && noteMode < 1))
						for(GestureListener listener : gestureListeners) listener.onReleased(padID, currentCells[pointerIndex] % gridColumns, 0);
					
					currentCells[pointerIndex] = -1;
					previousCells[pointerIndex] = -1;
					
					Message msg = Message.obtain();
    				msg.what = 1;
    				// Removing pending decay messages first keeps a single fade chain running.
    				padHandler.removeMessages(1);
    				padHandler.sendMessageDelayed(msg, 50);
				}
				
				return true;
				
			} else
			{			
				// A pointer outside the pad decays the grid one step and restarts the fade chain.
				boolean allOff = true;
				
				for(int i = 0; i < padStates.length; i++)
				{
					if(padStates[i] > 0)
					{
						padStates[i]--;
						allOff = false;
					}
				}
				
				invalidate();
				
				if(!allOff)
				{
    				Message msg = Message.obtain();
    				msg.what = 1;
    				padHandler.removeMessages(1);
    				padHandler.sendMessageDelayed(msg, 30);
				}
			}
			
		} catch (Exception e1) 
		{		
			e1.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Moves the touch position from normalized sensor input; ignored while the touchscreen is in use.
	 */
	public void updatePosition(float posX, float posY, float pressure)
	{
		// Set by onTouch2 while a finger is down with touchscreen takeover on.
		if(ignoreTouches) return;
		
		if(dataOffset[0] < 0 && padBounds != null)
		{
			getLocationOnScreen(dataOffset);
			if(screenOrientation == 0)
			{
				padBounds.left += dataOffset[0];
				padBounds.right += dataOffset[0];
			} 
			else 
			{
				padBounds.top += dataOffset[1];
				padBounds.bottom += dataOffset[1];
			}
		}
		
		// Dead bands of 0.015 on position and 0.02 on pressure keep sensor jitter from moving the
		// cell.
		if(Math.abs(posX - normX) > 0.015) normX = posX;
		if(Math.abs(posY - normY) > 0.015) normY = posY;
		if(Math.abs(pressure - normPressure) > 0.02) normPressure = pressure;
		
		if(screenOrientation == 0)
		{
			touchX = (int)(getWidth() * normX);
			touchY = (int)(getHeight() * normY);
		}
		else
		{
			touchX = (int)(getWidth() * normX);
			touchY = (int)(getHeight() * normY);
		}
		
		// The cell size is still zero until the first draw lays out the grid.
		if(cellHeight == 0 || cellWidth == 0) return;
		
		currentCells[0] = ((touchY - paddingY) / (cellHeight + gap)) * gridColumns + 
			Math.min((touchX - paddingX) / (cellWidth + gap), gridColumns - 1);
	
		if(currentCells[0] > padStates.length - 1){ return;}
	
		for(int i = 0; i < padStates.length; i++)
			if(padStates[i] > 0) padStates[i]--;

		padStates[currentCells[0]] = 10;
		try{padStates[currentCells[0]-gridColumns] = 9;}catch(Exception e){}
		try{if(currentCells[0] % gridColumns != 0) padStates[currentCells[0]-1] = 9;}catch(Exception e){}
		try{if(currentCells[0] % gridColumns != gridColumns - 1) padStates[currentCells[0]+1] = 9;}catch(Exception e){}
		try{padStates[currentCells[0]+gridColumns] = 9;}catch(Exception e){}
		
		// The hit cell was just set to 10, so sensor notes always use velocity 100. Only slot 0 is
		// used.
		int val = padStates[currentCells[0]] > 0 ? 100 : 0;
		if(currentCells[0] % gridColumns != previousCells[0] % gridColumns)
		{	
			if(previousCells[0] != -1) for(GestureListener listener : gestureListeners) listener.onReleased(padID, previousCells[0] % gridColumns, 0);
			if(currentCells[0] != -1) for(GestureListener listener : gestureListeners) listener.onReleased(padID, currentCells[0] % gridColumns, val);
		}
		previousCells[0] = currentCells[0];

		// Unlike onPointerMove in onTouch2, this passes the raw pressure argument rather than the
		// filtered one.
		for(GestureListener listener : gestureListeners) listener.onPointerMove(padID, touchX / scaleX, 1f - (touchY / scaleY), pressure);
		invalidate();
	}

	@Override
	public void onTick(int id, int value)
	{
		// Ids 3 and 4 feed velocity modes 3 and 4; other ids are ignored.
		if(id == 3)
			fixedVelocity = value;
		else if (id == 4) {
			fixedPressure = value;
		}
	}



	@Override
	public int getInt(int key)
	{
		// Packs the grid size with columns in the low 4 bits and rows above them: 12 columns by 8
		// rows gives 12 | 128 = 140.
		if(key == 160) return gridColumns | (gridRows << 4);
			
		switch(key & 0xff00)
		{
			case 1024:
				// Keys 1024 + n return the glow state of cell n; only the low byte is used, so
				// cells up to 255 can be read.
				if((key & 0xff) < padStates.length) return padStates[key & 0xff];
		}
	
		return 0;
	}



	@Override
	public void setColorAt(int id, int col) {
		try{
			colors[id] = col;
			// Changing the lit color also rebuilds the glow table. An id outside colors is
			// swallowed.
			if(id == 3) glowColors = DebugLog.createGradient(colors[3], 0xff474747, 10);
			invalidate();
		} catch(Exception e){}
	}



	public int getPadID() 
	{
		return padID;
	}
}
