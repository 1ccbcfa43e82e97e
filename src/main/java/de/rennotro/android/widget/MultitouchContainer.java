/*
 * LinearLayout base that gives layouts of touch controls shared helpers: reading a child's tag as
 * an integer, checking that no parent up to this container hides a child, hit-testing a pointer
 * against a child's screen rectangle, and reading and writing int values in the default shared
 * preferences. The constructor caches the preferences, the orientation at creation and the display
 * density.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

public class MultitouchContainer extends LinearLayout  implements TouchListener {

    protected float density = 2.0F;
    protected boolean portrait;
    protected int[] location = new int[2];
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public MultitouchContainer(Context context) {
        this(context, null);
    }

    public MultitouchContainer(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public MultitouchContainer(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        Thread.currentThread().getId();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses a strict comparison, so a square display counts as landscape.
        portrait = context.getResources().getDisplayMetrics().widthPixels < context.getResources().getDisplayMetrics().heightPixels;
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch2(MotionEvent event, int actionType) {
        return false;
    }

    public int tagOf(View view) {
        try {
            // A missing tag or a non-numeric one ends in the catch and gives -1.
            return Integer.parseInt(view.getTag().toString());
        } catch (Exception e) {

        }
        return -1;
    }

    public boolean isVisibleInHierarchy(View view) {
        try {
            View parent = (View)view.getParent();
            // The walk stops at this container or at the top of the tree; if a parent is not a
            // View, the cast throws and the method returns true.
            while (parent != null && !parent.equals(this)) {
                if (parent.getVisibility() == View.GONE || parent.getVisibility() == View.INVISIBLE) return false;
                parent = (View)parent.getParent();
            }
        } catch (Exception e) {

        }
        return true;
    }

    public boolean isTouchOnView(View view, int id, MotionEvent event, int index) {
        // The id is used only when no view is given; -1 means do not look one up.
        if (view == null && id != -1) view = findViewById(id);
        if (view != null && view.getVisibility() != View.GONE) {
            // The bounds are strict, so a pointer on the child's edge is outside; a GONE child
            // never matches, but an INVISIBLE one still can.
            view.getLocationOnScreen(location);
            return event.getX(index) > location[0]
                    && event.getX(index) < location[0] + view.getWidth()
                    && event.getY(index) > location[1]
                    && event.getY(index) < location[1] + view.getHeight();
        }
        return false;
    }

    public int getPref(String key, int defVal) {
        return prefs.getInt(key, defVal);
    }

    public void putPref(String key, int val) {
        // A single editor is created and reused; commit writes each value at once.
        if (editor == null) editor = prefs.edit();
        editor.putInt(key, val);
        editor.commit();
    }

}
