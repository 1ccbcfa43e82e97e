/*
 * Draws a vertical meter of 12 segments from top to bottom, lighting them from the bottom up to
 * the current level. The top segments, up to the index warningLevel, use the warning color pair.
 * setLevel maps the codes -1, 14 and 15, and each change redraws. onMeasure derives the bar width
 * from the display height and density and fixes the segment geometry that onDraw uses. A renderer,
 * when set, replaces the built-in drawing.
 */
package de.rennotro.android.widget.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import de.rennotro.android.widget.MultitouchComponent;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.cs.DebugLog;

public class LevelMeter extends MultitouchComponent implements SkinHost
{
	private ComponentRenderer renderer;
	
	protected Paint paint;
	
	protected int level;
	protected int warningLevel = 2;
	protected boolean atMaxLevel;
	protected boolean overflowing;
	
	protected float segmentHeight;
	protected float segmentWidth;
	protected int segmentSpacing;
	
	protected int baseColor = 0xffc78f00;
	protected int[] levelColors = new int[]{0xff500e00, 0xffc78f00, 0xff500e00, 0xffcc121c, 0xff2b2b2b};
	
	public void setLevelFromArray(int[] levelsArray, int channel)
	{
		// A channel past the end of the array is ignored, while a null array resets the level to
		// 0.
		if(levelsArray != null && channel > levelsArray.length - 1) return;
		
		setLevel(levelsArray == null ? -1 : levelsArray[channel]);	
	}
	
	@Override
	public void setColorAt(int id, int col) 
	{
		// Only color id 14 affects the meter. A color equal to baseColor is passed through
		// DebugLog.scaleColor with 1.1f before use as the lit color.
		if(id != 14) return;
		if(levelColors[1] != col)
		{
			levelColors[1] = col == baseColor ? DebugLog.scaleColor(col, 1.1f) : col;
			invalidate();
		}
	}
	
	/**
	 * Set one of the segment colors (0/1 = unlit/lit normal segments, 2/3 = unlit/lit warning segments).
	 * @param level
	 * @param color
	 */
	
	public void setLevelColor(int level, int color)
	{
		if(level == 1) levelColors[1] = color == baseColor ? DebugLog.scaleColor(color, 1.1f) : color;
		else levelColors[level] = color;
		invalidate();
	}	
	
	public int getLevel()
	{
		return level;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
    {   
		super.onDraw(canvas);
		
		if(clipRight <= 0 || clipBottom <= 0)
    	{
			if(clipRect == null) clipRect = new Rect();
			canvas.getClipBounds(clipRect);
			clipRight = clipRect.right;
			clipBottom = clipRect.bottom;
			if(clipRight <= 0) return;
			if(clipBottom <= 0) return;
			if(renderer != null) renderer.setSize(clipRight, clipBottom, density);
    	}
		
		if(renderer != null)
		{
			renderer.draw(canvas);
			return;
		}

		canvas.save();
		
		int curY = 0;
		// Segment i is lit when level >= 12 - i, so level 3 lights i = 9 to 11, the bottom three.
		// Each segment moves down by segmentSpacing more than the one above it.
		for(int i = 0; i < 12; i++)
		{
			
			
			// With warningLevel 2, segments 0 to 2 at the top use warning colors 2 and 3.
			if(i > warningLevel)
				paint.setColor(level >= 12 - i ? levelColors[1] : levelColors[0]);
			else
				paint.setColor(level >= 12 - i ? levelColors[3] : levelColors[2]);
			canvas.drawRect(0, (int)(i * segmentHeight + curY), segmentWidth, (int)(i * segmentHeight + segmentHeight + curY), paint);
			
			curY += segmentSpacing;
		}
		
		canvas.restore();
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		density = getResources().getDisplayMetrics().density;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		int factor;
		// factor is 3 on displays at least 800 px tall at density 1.5 or below, otherwise 4.
		if(display.getHeight() >= 800 && density <= 1.5f) factor = 3; else factor = 4;
		
		int w;
		// Tall views get 3*factor dp, medium ones 2*factor dp, and others 4 dp. For example,
		// density 2, factor 4 and h = 2200 px is 1100 dp, which gives 12 dp or 24 px. A spec width
		// under 15 dp is kept if it is wider than the computed one.
		if((h / density) > 1000)
        {
        	w = (int)(3 * factor);
        	w = width < 15 * density ? Math.max((int)(w * density), width) : (int)(w * density);
        }
        else if(((h / density) > 800) || (h > screenHeight / 2 && density <= 2 && screenHeight > (density < 1.5 ? 1000 : 1280)))
        {
        	w = (int)(2 * factor);
        	w = width < 15 * density ? Math.max((int)(w * density), width) : (int)(w * density);
        } else 
        	w = width < 15 * density ? Math.max((int)(4 * density), width) : (int)(4 * density); 
        
        
        setMeasuredDimension(w, h);
        
		// 54 dp of the height is held back and the rest is split into 12 segment heights.
		segmentHeight= (h - 54 * density) / 12f;
		segmentWidth = w;
		segmentSpacing = (int)Math.ceil(density * 5);
		
		// A height change of more than 10 px clears the clip size, so the next draw re-reads its
		// bounds and resizes the renderer.
		if(clipBottom > 0 && Math.abs(clipBottom - getMeasuredHeight()) > 10) clipRight = clipBottom = -1;
	}
	
	/**
	 * 
	 * @param level 0 to 12, -1 resets the level to 0 (does not reset warning level threshold)
	 */
	
	public void setLevel(int level2)
	{
		if(level2 == -1)
		{
			level = 0;
			refresh();
			return;
		}
		
		// An unchanged level returns before the max and overflow flags are updated.
		if(level2 == level) return;
		atMaxLevel = level2 == 14;
		overflowing = level2 == 15;
		// Code 15 only sets the overflow flag and keeps the current level.
		if(overflowing) return;
		if(atMaxLevel) level = 12; else level = level2;
		refresh();
	}
	
	@Override
	public void setRenderer(ComponentRenderer renderer)
	{
		this.renderer = renderer;
		clipRight = clipBottom = -1;
	}
	
	
	
	public void setCaps(int status)
	{
		if((status & 0x20) == 0x20)
		{
			
		}
	}
	
	public LevelMeter(Context context)
	{
		super(context);
		paint = new Paint();
		paint.setColor(0xffff8800);
		// The lit color comes from colors[14], or from the brightened base color when the two are
		// equal.
		if(colors[14] != baseColor) levelColors[1] = colors[14];
		else levelColors[1] = DebugLog.scaleColor(baseColor, 1.1f);
	}
	
	/**
	 * Set warning level on a scale between 0 and 1.
	 * @param level
	 */
	
	public void setWarningLevel(float level, boolean on)
	{
		// Maps 0 to 1 onto a segment index: 0.5 gives 10 - 5 = 5, and 1 gives max(0, -1) = 0. A
		// negative level or off gives the default of 2.
		if(!on) warningLevel = 2;
		else warningLevel = level < 0 ? 2 : Math.max(0, 10 - (int)(level * 11));
	}

	public LevelMeter(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		paint = new Paint();
		paint.setColor(0xffff8800);
		if(colors[14] != baseColor) levelColors[1] = colors[14];
		else levelColors[1] = DebugLog.scaleColor(baseColor, 1.1f);
	}

	public LevelMeter(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		paint = new Paint();
		paint.setColor(0xffff8800);
		if(colors[14] != baseColor) levelColors[1] = colors[14];
		else levelColors[1] = DebugLog.scaleColor(baseColor, 1.1f);
	}


	@Override
	public int getInt(int id) 
	{
		// Id 113 returns the level, 114 the warning index, 0 the enabled flag, and unknown ids -1.
		if(id == 113) return level;
		if(id == 114) return warningLevel;
		if(id == 82) return 0;
		if(id == 0) return enabled?1:0;
		
		return -1;
	}



	@Override
	public Object getObject(int id) 
	{
		return null;
	}

}
