package de.rennotro.cs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import de.rennotro.android.widget.TitledButton;
import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.android.widget.skin.SkinHost;

/**
 * A two-slot indicator in which each slot holds a state of 0, 1 or 2 and a color taken from the
 * inherited palette. setIndicatorState maps command codes to states and colors, and getInt returns
 * both states packed into one value. onDraw either hands off to a skin renderer or draws two
 * squares on an 18-cell grid, placed side by side in a wide view and stacked in a tall one. The
 * clip size and cell size are cached between draws and measured again after a resize or a renderer
 * change.
 */
public class StateIndicator extends TitledButton implements SkinHost  {

    public StateIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public StateIndicator(Context context) {
        super(context);
    }

    @Override
    public Object getObject(int id) {
        return null;
    }


    @Override
    public int getInt(int id) {
        // states[0] fills the high byte, so states {2,1} give 0x201, or 513.
        if(id == 114) return  (states[0]<<8)|states[1];
        return 0;
    }

    @Override
    public void refreshState(int cmd, int parm) {
        super.refreshState(cmd, parm);
        // After cmd 3, slots in state 2 are recolored with super.colors[3].
        if(cmd == 3) {
            if(states[0]==2) colors[0] = super.colors[3];
            if(states[1]==2) colors[1] = super.colors[3];
            refresh();
        }
    }

    /**
     * id must be 0 or 1. Codes that are not listed leave the slot unchanged, and each branch
     * redraws only when the stored state actually changes.
     */
    public void setIndicatorState(int id, int cmd) {
        switch(cmd) {
            case 32 :
            case 64 :
            	if(states[id] != 2) {colors[id] = super.colors[3]; states[id]=2; refresh();}
                break;
            case 16 :
                // cmd 16 does not override a slot already showing super.colors[3].
                if(colors[id]==super.colors[3]) return;
                // falls through
            case 4 :
            case 128 :
	            if(states[id] != 1) {colors[id] = super.colors[1]; states[id]=1; refresh();}			
	            break;
            case 0 :
            case 2 :
            case 512 :
            case 1024 :
                // The reset keeps super.colors[1] as the color but sets the state to 0. A later 4
                // or 128 therefore still redraws, because only the state is compared.
                if(colors[id]!=0){
                	colors[id] = super.colors[1];
                	states[id]=0;
                	refresh();
                }
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The cached clip is dropped when the view's width or height has drifted from it by more
        // than the margin, which forces the measuring block below to run.
        if (clipRight > 0 && clipBottom > 0 && (Math.abs(clipBottom - getHeight()) > marginY || Math.abs(clipRight - getWidth()) > marginX)) clipBottom = clipRight = -1;
        if (clipRight < 0 || clipBottom < 0) {

            getLocationOnScreen(dataOffset);

            Rect r = new Rect();
            canvas.getClipBounds(r);
            clipRight = r.right;
            clipBottom = r.bottom;
            // The cell is one eighteenth of the larger side, so a 360 by 200 clip gives 20.
            if(clipRight >= clipBottom)cellSize = clipRight/18; else cellSize = clipBottom/18;

            if (renderer2 != null) renderer2.setSize(clipRight, clipBottom, density);
        }

        if (renderer2 != null) {
            renderer2.draw(canvas);
            return;
        }
        canvas.save();

        if(clipRight >= clipBottom) {
            paint.setColor(colors[0]);
            canvas.drawRect(cellSize*4, cellSize*5, cellSize*6, cellSize*7, paint);
            paint.setColor(colors[1]);
            canvas.drawRect(cellSize*12, cellSize*5, cellSize*14, cellSize*7, paint);
        } else {
            paint.setColor(colors[0]);
            canvas.drawRect(0, cellSize*5, cellSize*3, cellSize*8, paint);
            paint.setColor(colors[1]);
            canvas.drawRect(0, cellSize*13, cellSize*3, cellSize*16, paint);
        }

        canvas.restore();
    }

    @Override
    public void setRenderer(ComponentRenderer cc) {
        renderer2 = cc;
        // Setting -1 makes the next draw measure again and size the new renderer. The delayed
        // invalidate triggers that draw.
        clipRight = -1;
        try {
            postInvalidateDelayed(200);
        } catch (Exception e) {
        }
    }


    private float cellSize;

    private Paint paint;

    private ComponentRenderer renderer2;

    /**
     * Both slots use this grey until their first command.
     */
    private int[] colors = {0xFF474747, 0xFF474747};
    private byte[] states = new byte[]{0,0};

    {
        paint = new Paint();
    }




 }
