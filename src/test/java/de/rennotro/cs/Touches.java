package de.rennotro.cs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** A finger on a screen: events go through the activity's dispatchTouchEvent, as Android hands them. */
final class Touches {
    private Touches() {}

    /** One frame drawn, as the screen shows it: controls that size themselves on drawing get their size. */
    static void draw(Activity activity) {
        draw(activity.getWindow().getDecorView());
    }

    /** The view alone drawn at its size: a control that sizes its track to the canvas gets its own size. */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void tap(Activity activity, View view) {
        int[] at = centre(view);
        touch(activity, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(activity, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** Down at the view's centre, moves by dx, dy in steps, up. */
    static void drag(Activity activity, View view, float fromX, float fromY, float dx, float dy, int steps) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + fromX, y = at[1] + fromY;
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) touch(activity, MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        touch(activity, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        dispatch(activity, MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Two fingers, ids 0 and 1. */
    static void touch(Activity activity, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 0;
        ids[1].id = 1;
        at[0].x = x0;
        at[0].y = y0;
        at[1].x = x1;
        at[1].y = y1;
        at[0].pressure = at[1].pressure = 1;
        long now = SystemClock.uptimeMillis();
        dispatch(activity, MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void dispatch(Activity activity, MotionEvent e) {
        activity.dispatchTouchEvent(e);
        e.recycle();
        // a frame passes: what the event changed is laid out
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }
}
