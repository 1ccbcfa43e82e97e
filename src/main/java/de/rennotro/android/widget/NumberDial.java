/*
 * Horizontal number picker built as a decrement button, a value label and an increment button. The
 * constructor reads defaultValue, min and max attributes and passes them to configure, which
 * builds the three children and attaches their touch handlers. Pressing a button moves the value
 * one step and notifies listeners of the touch start and the new value; while held, move events
 * repeat the step after a delay, and release notifies the touch end. onTouch2 is a second input
 * path for events handed on from elsewhere, which hit-tests only the x coordinate against button
 * positions read once.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * NumberDial
 *
 */
public class NumberDial extends LinearLayout {
    private int minimum, maximum, step;
    private int value;
    private long lastPressTime;
    private Button incButton, decButton;
    private TextView valueView;
    /**
     * -1 marks the locations as not yet read. onTouch2 reads both once and keeps them
     * afterwards.
     */
    private int[] decButtonLocation = {-1, -1}, incButtonLocation = new int[2];
    /**
     * Holds the last string built for the label; only the decrement path pads it with two leading
     * spaces.
     */
    private String text = "  ";
    private Vector<ChangeListener> listeners = new Vector();

    /**
     *
     * @param context
     * @param attribs
     */
    public NumberDial(Context context, AttributeSet attribs) {
        super(context, attribs);
        // Defaults are 64 within 0..127; empty attributes are skipped, but a non-numeric value
        // throws NumberFormatException from the constructor.
        int defaultValue = 64, min = 0, max = 127;
        for (int i=0; i<attribs.getAttributeCount(); i++) {
            if (attribs.getAttributeName(i).equalsIgnoreCase("defaultValue")) {
                String intVal = attribs.getAttributeValue(i);
                if (intVal != null && intVal.length() > 0) defaultValue = Integer.valueOf(intVal);
            } else if (attribs.getAttributeName(i).equalsIgnoreCase("max")) {
                String intVal = attribs.getAttributeValue(i);
                if (intVal != null && intVal.length() > 0) max = Integer.valueOf(intVal);
            } else if (attribs.getAttributeName(i).equalsIgnoreCase("min")) {
                String intVal = attribs.getAttributeValue(i);
                if (intVal != null && intVal.length() > 0) min = Integer.valueOf(intVal);
            }
        }
        configure(context, min, max, defaultValue, 1, 1);
    }

    public void addChangeListener(ChangeListener cL) {
        // Duplicates are allowed, and a listener added twice is notified twice for each change.
        listeners.add(cL);
    }

    public void setMaximum(int val) {
        // Neither this nor setMinimum clamps the current value or updates the label.
        maximum = val;
    }

    public void setMinimum(int val) {
        minimum = val;
    }

    public void setText(String text) {
        // The label shows the text unchanged, but the value changes only if the trimmed text
        // parses: " 12 " sets 12, while "abc" is shown and the previous value is kept.
        valueView.setText(text);
        try {
            value = Integer.valueOf(text.trim());
        } catch (Exception e) {

        }
    }

    /**
     *
     * @param context
     * @param min
     * @param max
     * @param defaultValue
     * @param step
     * @param maxTextLength
     */
    private void configure(Context context, int min, int max, int defaultValue, int step, int maxTextLength) {
        setOrientation(HORIZONTAL);
        this.minimum = min;
        this.maximum = max;
        this.value = defaultValue;
        // A step of zero or below becomes 1, so a press always moves the value.
        this.step = step <= 0 ? 1 : step;
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Counts as large when either side is over 1024 px and density is below 1.1, which makes
        // the buttons and label at least 50 px and the label text bigger.
        boolean largeScreen = (d.getWidth() > 1024 || d.getHeight() > 1024) && (context.getResources().getDisplayMetrics().density < 1.1f);

        decButton = new Button(context);
        if (largeScreen) {
            decButton.setGravity(Gravity.BOTTOM);
            decButton.setMinimumWidth(50);
            decButton.setMinimumHeight(50);
        }

        decButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The event is left unconsumed only when the value is already a full step or more
                // below the minimum; with min 0 and step 1 that means a value of -1 or less.
                if (value <= minimum - step) return false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    lastPressTime = System.currentTimeMillis();
                    value -= step;
                    if (value < minimum) value = minimum;
                    text = "  " + String.valueOf(value);
                    // The padded text keeps its last three characters, so the label is three wide:
                    // 5 shows "  5", 64 shows " 64", 127 shows "127".
                    valueView.setText(String.valueOf(text.substring(text.length() - 3)));
                    for (ChangeListener l : listeners) {
                        l.onTouchStateChanged(true, 0);
                        l.onValueChanged(value);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // lastPressTime is not reset here, so once 600 ms have passed, every further
                    // move event while held steps again.
                    if (System.currentTimeMillis() - lastPressTime > 600) {
                        value -= step;
                        if (value < minimum) value = minimum;
                        text = "  " + String.valueOf(value);
                        valueView.setText(String.valueOf(text.substring(text.length() - 3)));
                        for (ChangeListener l : listeners) {
                            l.onValueChanged(value);
                        }
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    for (ChangeListener l : listeners) {
                        l.onTouchStateChanged(false, 0);
                    }
                }
                return true;
            }
        });

        addView(decButton);
        valueView = new TextView(context);
        text = String.valueOf(defaultValue);
        valueView.setText(text);
        valueView.setTextColor(0xFFBBBBBB);
        valueView.setCursorVisible(false);
        valueView.setTextSize(largeScreen ? 22 : 16);
        // The second argument is the style flag 1, which is bold.
        valueView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), 1);
        valueView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        if (largeScreen) {
            valueView.setMinimumWidth(50);
            valueView.setMinimumHeight(50);
            // On large screens the label fills the row height, is centered at the top and is
            // pushed down 7 px.
            LayoutParams lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
            lps.setMargins(0, 7, 0, 0);
            valueView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            addView(valueView, lps);
        } else {
            valueView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            addView(valueView);
        }
        incButton = new Button(context);
        if (largeScreen) {
            incButton.setGravity(Gravity.BOTTOM);
            incButton.setMinimumWidth(50);
            incButton.setMinimumHeight(50);
        }
        incButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The event is left unconsumed only when the value is more than a full step above
                // the maximum.
                if (value > maximum + step) return false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    lastPressTime = System.currentTimeMillis();
                    value += step;
                    if (value > maximum) value = maximum;
                    text = String.valueOf(value);
                    valueView.setText(text);
                    for (ChangeListener l : listeners) {
                        l.onTouchStateChanged(true, 0);
                        l.onValueChanged(value);
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // The increment button waits 1000 ms before repeating, longer than the 600 ms
                    // on the decrement side.
                    if (System.currentTimeMillis() - lastPressTime > 1000) {
                        value += step;
                        if (value > maximum) value = maximum;
                        text = String.valueOf(value);
                        valueView.setText(text);
                        for (ChangeListener l : listeners) {
                            l.onValueChanged(value);
                        }
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    for (ChangeListener l : listeners) {
                        l.onTouchStateChanged(false, 0);
                    }
                }
                return true;
            }
        });
        addView(incButton);
    }

    public boolean onTouch2(MotionEvent event, int index) {
        // The -1 marker is checked only on decButtonLocation, so both button positions are read on
        // the first call and not again, even if the layout moves.
        if (decButtonLocation[0] < 0) {
            decButton.getLocationOnScreen(decButtonLocation);
            incButton.getLocationOnScreen(incButtonLocation);
        }
        int aT = event.getAction()&MotionEvent.ACTION_MASK, pid = aT&MotionEvent.ACTION_POINTER_ID_MASK;
        // Events whose masked action shares no bit with ACTION_POINTER_DOWN, such as ACTION_DOWN
        // (0) or ACTION_MOVE (2), are consumed without changing the value.
        if (pid == 0 && (aT&MotionEvent.ACTION_POINTER_DOWN) == 0) return true;
        float xpos = pid != 0 ? event.getX() : event.getX(index);
        // Only the x coordinate is compared, so a pointer anywhere in a button's column hits it.
        if (xpos > decButtonLocation[0] && xpos < decButtonLocation[0] + decButton.getWidth()) {
            // Steps only when a full step fits inside the range, so no clamping is needed: with
            // min 0 and step 1, a value of 0 returns false; this path reports only value changes,
            // never touch state.
            if (value < minimum + step) return false;
            value -= step;
            text = String.valueOf(value);
            valueView.setText(text);
            for (ChangeListener l : listeners) {
                l.onValueChanged(value);
            }
        } else if (xpos > incButtonLocation[0] && xpos < incButtonLocation[0] + incButton.getWidth()) {
            if (value > maximum - step) return false;
            value += step;
            text = String.valueOf(value);
            valueView.setText(text);
            for (ChangeListener l : listeners) {
                l.onValueChanged(value);
            }
        }
        return true;
    }
}
