/*
 * Base view for touch controls, drawing its own edit frame and doing its own scaling and timed
 * messages; most getters and setters are empty defaults for subclasses to override.
 * initFromAttributes runs once: it records the creating thread, screen size, scale and paints, and
 * reads the baseNote and percent attributes. On each draw, updateClip saves the view's screen
 * position and clip size, which isTouchInside and drawEditFrame then use. Timed events go through
 * postMessage, which tracks posted codes in the pendingMessages bitmask; MessageHandler hands each
 * message to handleMessage2. refresh picks invalidate or postInvalidate by comparing the current
 * thread with the one seen at initialization.
 */
package de.rennotro.android.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import de.rennotro.android.widget.skin.ComponentRenderer;
import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ObjectTunnel;

import java.util.Vector;

/**
 * MT Foundation class
 *
 */
public class MultitouchComponent extends View implements TouchListener {
    public int channel;
    public int baseNote;

    /**
     * Holds 16 entries until replaced; the two-argument constructor and initFromAttributes both
     * overwrite it with ObjectTunnel.getColors(), and setColors stores the given array reference.
     */
    public int[] colors = new int[16];
    public int[] defaultPalette = {0xFF595959, 0xFF474747, 0xFFC78F00, 0xFF7683A3, 0xFFB3B3B3, 0xFFA6401E, 0xFF2B2B2B};

    public float baseScale = 1;
    /**
     * Both scale and scaleCopy start at baseScale and are overwritten in initFromAttributes with
     * the longer screen side divided by 320.
     */
    public float scale = baseScale;
    public float scaleCopy = baseScale;

    public Paint fillPaint, textPaint, strokePaint, highlightPaint;
    public Rect clipRect, touchRect;

    public int maxDimension;
    public int strokeWidth = 1;
    /**
     * A value of -1 means no clip size is recorded; updateClip fills these and resetSizeIfChanged
     * sets them back to -1.
     */
    public int clipRight = -1, clipBottom = -1;
    public int marginX, marginY;
    public int cellSize;
    public int strokeColor = 0xFF3C3C3C;
    public float lastValue = -1;
    /**
     * pendingMessages is a bitmask of the message codes sent through postMessage; delivery does
     * not clear a bit, only cancelMessages does.
     */
    public int screenWidth, screenHeight, modeFlags, orientation, pendingMessages;
    /**
     * A value below zero means no edit frame is drawn; 0 to 5 each select a frame color in
     * getEditColor.
     */
    public int editMode = -1;
    public int editSlot = -1;
    public int rows, columns;
    public float percentWidth, percentHeight;
    public float density = 1;

    public boolean editActive;
    public long startTime = System.currentTimeMillis(), lastTime = startTime;
    public boolean enabled = true;

    public boolean showValue = true;
    public int channelMinor;
    public long ownerThreadId;
    /**
     * dataOffset gets the view's screen position in updateClip and is read by isTouchInside;
     * displayOffset is filled and returned by getDisplayOffset.
     */
    public int[] dataOffset = {-1, -1}, displayOffset = {-1, -1};
    public boolean initialized, compactLayout, pendingRedraw;
    public MeasureHelper renderState;
    public Point point = new Point();
    public MessageHandler handler;

    public Vector<ChangeListener> changeListener = new Vector<ChangeListener>();

    public MultitouchComponent(Context context) {
        super(context);
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    }

    public MultitouchComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // Only this constructor loads the palette at construction; the other two keep the 16-entry
        // array until initFromAttributes runs.
        colors = ObjectTunnel.getColors();

    }

    public MultitouchComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    }

    /**
     * Passing null skips attribute parsing; once this runs, a later initFromAttributes call with
     * real attributes returns at once.
     */
    public void initialize() { initFromAttributes(null); }

    @Override
    public boolean onTouch2(MotionEvent event, int actionType) {
        return false;
    }

    public boolean isTouchInside(MotionEvent event, int index) {
        // The pointer is tested against the view's screen rectangle saved by updateClip, with
        // strict comparisons, so the edges count as outside; before the first updateClip the
        // rectangle starts at -1,-1.
        return (event.getX(index) > dataOffset[0]
                && event.getY(index) > dataOffset[1]
                && event.getX(index) < getWidth() + dataOffset[0]
                && event.getY(index) < getHeight() + dataOffset[1]);
    }

    public void setColorAt(int colIndex, int color) {
        // An index outside the array throws, and the catch then leaves the palette unchanged and
        // skips invalidate.
        try {
            colors[colIndex] = color;
            invalidate();
        } catch (Exception e) {

        }
    }

    public int getChannel() {
        return channel;
    }

    public int[] getDisplayOffset() {
        try {
            // If the context is not an Activity, the cast fails and the catch path returns a fresh
            // {0, 0}; on success the shared displayOffset array itself is returned, so a caller
            // keeping it sees later updates.
            View view = (((Activity)getContext()).getWindow().getDecorView());
            if (view != null && view.getVisibility() == View.VISIBLE) {
                view.getLocationOnScreen(displayOffset);
                return displayOffset;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[] {0 , 0};
    }

    public int getEditColor() {
        // Modes 1 and 5 take palette entry 3 and mode 0 takes entry 4; mode 4 returns 0, a fully
        // transparent frame, while editActive is false; any mode above 5 falls back to the
        // default.
        if (editMode < 0) return 0x44FFFFFF;
        else  if (editMode == 1) return colors[3];
        else if (editMode == 0) return colors[4];
        else if (editMode == 2) return 0x33EEEEEE;
        else if (editMode == 3) return 0xAAFF0909;
        else if (editMode == 4) return editActive ? 0x6600FF00 : 0;
        else if (editMode == 5) return colors[3];

        return 0x44FFFFFF;
    }

    public int getMaximum() {
        return 127;
    }

    public int getModeFlags() {
        return modeFlags;
    }

    public int getValue() {
        return 0;
    }

    /**
     * Replaces all registered listeners with the given one.
     */
    public void setChangeListener(ChangeListener changeListener) {
        try {
            // Empties the list one element at a time, so afterwards only the given listener is
            // registered.
            while (this.changeListener.size() >  0)
                this.changeListener.remove(0);
        } catch (Exception e) {

        }
        this.changeListener.add(changeListener);
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * setColors - set palette
     *
     * @param colors
     */
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setEditMode(int editMode) {
        this.editMode = editMode;
        // Modes 3 and 4 queue codes 2049 after 500 ms and 2050 after 1000 ms straight on the
        // handler, without touching pendingMessages; any other mode cancels both codes and clears
        // editActive.
        if (this.editMode == 3) {
            if (handler == null) handler = new MessageHandler();
            Message m = Message.obtain();
            m.what = 2049;
            editActive = false;
            handler.sendMessageDelayed(m, 500);
        } else if (this.editMode == 4) {
            if (handler == null) handler = new MessageHandler();
            Message m = Message.obtain();
            m.what = 2050;
            editActive = true;
            handler.sendMessageDelayed(m, 1000);
        } else {
            editActive = false;
            if (handler != null) {
                handler.removeMessages(2049);
                handler.removeMessages(2050);
            }
        }
        refresh();
    }

    public void setEditable(int mode) {
        setEditMode(mode);
    }

    public void setEditSlot(int note) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        refresh();
    }

    public void setMaximum(int val) {
    }

    public void setModeFlags(int flags) {
        modeFlags = flags;
    }

    public void setRenderer(ComponentRenderer rend) {
    }

    public void setTypeface(Typeface typeface) {
        // The paint is created here so a typeface can be set before initialization, but
        // initFromAttributes then builds a new textPaint, and a typeface set earlier does not
        // carry over.
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
        }
        try {
            textPaint.setTypeface(typeface);
        } catch (Exception e) {

        }
    }

    public void setValue(int val) {
    }

    /**
     * Sets up screen metrics, paints and size attributes; runs only once.
     *
     * @param attributeSet
     */
    public void initFromAttributes(AttributeSet attributeSet) {
        // Guards the one-time setup; initialized is only set at the end, so an exception thrown
        // earlier allows a later retry.
        if (initialized) return;

        ownerThreadId = Thread.currentThread().getId();
        clipRect = new Rect();

        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                // The "immersive" preference is stored as a string; a missing or non-numeric value
                // lands in the catch and keeps the default display size, while a positive value
                // widens it to the real size, which can include system bars.
                if (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("immersive", "0")) > 0) {
                    Point p = new Point();
                    display.getRealSize(p);
                    screenWidth = Math.max(screenWidth, p.x);
                    screenHeight = Math.max(screenHeight, p.y);
                }
            } catch (Exception e) {

            }
        }
        maxDimension = Math.max(screenWidth, screenHeight);

        // 0 marks landscape; a portrait or square screen gives 1.
        orientation = (screenWidth > screenHeight ? 0 : 1);

        // The longer side divided by 320: a 1920x1080 screen gives 1920 / 320 = 6.0.
        scaleCopy = scale = (((screenHeight > screenWidth) ? screenHeight : screenWidth) / 320f);
        // Uses the height in the current orientation, so a 1024x600 landscape screen keeps width 1
        // while the same screen in portrait gets 2.
        if (screenHeight > 600) strokeWidth = 2;
        density = this.getContext().getResources().getDisplayMetrics().density;

        int layoutFlags = DebugLog.computeFlags(screenWidth, screenHeight, density);
        // Compact only when the computed flags are positive and bit 0x20 is clear; for example
        // 0x21 is not compact and 0x01 is.
        compactLayout = layoutFlags > 0 && (layoutFlags & 0x20) == 0;

        fillPaint = new Paint();
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        if (attributeSet != null) {
            // Attribute names match without regard to case; a value that fails to parse leaves the
            // field at its previous value.
            for (int i=0; i<attributeSet.getAttributeCount(); i++) {
                if (attributeSet.getAttributeName(i).equalsIgnoreCase("baseNote")) {
                    try {
                        baseNote = Integer.valueOf(attributeSet.getAttributeValue(i));
                    } catch (Exception e) {

                    }
                } else if (attributeSet.getAttributeName(i).equalsIgnoreCase("percentWidth")) {
                    try {
                        percentWidth = DebugLog.parsePercent(attributeSet.getAttributeValue(i));
                    } catch (Exception e) {

                    }
                } else if (attributeSet.getAttributeName(i).equalsIgnoreCase("percentHeight")) {
                    try {
                        percentHeight = DebugLog.parsePercent(attributeSet.getAttributeValue(i));
                    } catch (Exception e) {

                    }
                }
            }
        }

        initialized = true;
        // Overwrites any palette given earlier through setColors.
        colors = ObjectTunnel.getColors();
    }

    protected void postMessage(int what, int delay) {
        postMessage(what, null, 0, delay);
    }

    protected void cancelMessages(int what) {
        // Bits 0 to 7 of what are handled one by one: what = 5 removes queued messages 1 and 4 and
        // clears those bits; codes above 255, such as 2049, are not affected.
        if (handler == null || pendingMessages == 0) return;
        for (int i=0; i<8; i++) {
            int mask = (1<<i);
            if ((what & mask) != 0) {
                handler.removeMessages(mask);
                pendingMessages &= ~mask;
            }
        }
    }

    public void drawEditFrame(Canvas canvas) {
        if (editMode > -1) {
            try {
                float temp = strokePaint.getStrokeWidth();
                // Only the stroke width is saved and restored; strokePaint keeps the edit color
                // after this call.
                strokePaint.setStrokeWidth(3 * density);
                strokePaint.setColor(getEditColor());
                Rect editRect = getEditRect();
                // Without an edit rectangle, the frame sits 2 px inside the clip size recorded by
                // updateClip, so that must have run at least once before.
                if (editRect == null) canvas.drawRect(2, 2, clipRight - 2, clipBottom - 2, strokePaint);
                else canvas.drawRect(editRect, strokePaint);
                strokePaint.setStrokeWidth(temp);
            } catch (Exception e) {

            }
        }
    }

    /**
     * The float widths are summed as floats and rounded up once at the end. Widths 3.6 and 3.6
     * give 8. textPaint must exist.
     */
    protected int measureText(String str) {
        float[] widths = new float[str.length()];
        textPaint.getTextWidths(str, widths);
        float acc = 0;
        for (int i=0; i<str.length(); i++) acc += widths[i];
        return (int) Math.ceil(acc);
    }

    protected void postMessage(int what, String bundleString, int bundleVal, int delay) {
        if (handler == null) handler = new MessageHandler();
        // A code that is already pending has its queued message removed first, so only the latest
        // one with that code stays queued.
        if ((pendingMessages & what) != 0) handler.removeMessages(what);
        Message msg = Message.obtain();
        msg.what = what;
        pendingMessages |= what;
        // The optional bundle carries a single int under the given key.
        if (bundleString != null) {
            Bundle b = new Bundle();
            b.putInt(bundleString, bundleVal);
            msg.setData(b);
        }
        // A delay of zero or below sends the message at once.
        if (delay > 0) handler.sendMessageDelayed(msg, delay);
        else handler.sendMessage(msg);
    }

    //overwrite this in extending classes
    protected void handleMessage2(Message m) {

    }

    /**
     * Invalidates directly on the owner thread, posts otherwise.
     */
    public void refresh() {
        if (Thread.currentThread().getId() == ownerThreadId) invalidate();
        else postInvalidate();
    }

    public Rect getEditRect() {
        return null;
    }

    /**
     * Resets the stored clip size when the view size differs by more than the given tolerances.
     *
     * @param vWidth
     * @param vHeight
     */
    public void resetSizeIfChanged(int vWidth, int vHeight) {
        try {
            // touchRect starts as null, so the first call throws here, creates the Rect in the
            // catch and goes on to the size check; later calls return when the view is not locally
            // visible or its visible right edge is more than twice vWidth short of its width.
            if (!getLocalVisibleRect(touchRect)) return;
            if (touchRect.right < getWidth() - vWidth*2) return;
        } catch (NullPointerException e) {
            touchRect = new Rect();
        }
        // Example: a recorded clipRight of 400, a current width of 300 and vWidth 50 differ by 100
        // > 50, so the stored size is cleared.
        if (clipRight > 0 && clipBottom > 0 && (Math.abs(clipRight - this.getWidth()) > vWidth || Math.abs(clipBottom - this.getHeight()) > vHeight)) {
            try {
                String className = getClass().getName();
                className.substring(className.lastIndexOf(".") + 1);
                try {
                    String sid = getContext().getResources().getResourceName(getId());
                    sid.substring(sid.lastIndexOf("/") + 1);
                } catch (Exception e) {

                }
                // Setting -1 marks the size as unknown until the next updateClip.
                clipRight = clipBottom = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addChangeListener(ChangeListener cL) {
        // Unlike setChangeListener, this keeps existing listeners and skips one that is already
        // registered.
        if (changeListener.contains(cL)) return;
        changeListener.add(cL);
    }

    public void setOptionFlag(int type, boolean val) {
        if (type == 1) showValue = val;
    }

    /**
     * Stores the screen location and clip bounds and derives the margins from them.
     *
     * @param canvas
     */
    public void updateClip(Canvas canvas) {
        getLocationOnScreen(dataOffset);
        if (clipRect == null) clipRect = new Rect();
        // Needs the canvas passed to the draw, since its clip bounds become the recorded size.
        canvas.getClipBounds(clipRect);
        clipRight = clipRect.right;
        clipBottom = clipRect.bottom;
        // Before API 16 the clip can be smaller than the view, so the measured size is used as a
        // lower bound.
        if (Build.VERSION.SDK_INT < 16) {
            if (clipRight < this.getMeasuredWidth()) clipRight = this.getMeasuredWidth();
            if (clipBottom < this.getMeasuredHeight()) clipBottom = this.getMeasuredHeight();
        }
        // The margins are 10 percent of the clip size, truncated: a clip width of 485 gives
        // marginX = 48.
        marginX = (int) (clipRight * 0.1f);
        marginY = (int) (clipBottom * 0.1f);
    }

    /**
     * Created lazily by postMessage or setEditMode on the calling thread, so that thread's Looper
     * delivers the messages; any exception from handleMessage2 is caught and dropped.
     */
    public class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message m) {
            try {
                handleMessage2(m);
            } catch (Exception e) {

            }
        }
    }

}
