package de.rennotro.android.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import de.rennotro.android.widget.skin.SkinTheme;
import de.rennotro.android.widget.skin.cs.ClassicSkin;
import de.rennotro.cs.ObjectTunnel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * What the screens do for a control under Robolectric: place it in a plain Activity at a size,
 * draw it (the controls lay out their touch areas while drawing), and hand it MotionEvents in
 * screen coordinates through onTouch2, as MIDISubActivity's dispatchTouchEvent does.
 */
public final class WidgetHost {
    private WidgetHost() {}

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The skin of a fresh install ("laf_skin" unset), as the screens load it on resume. */
    public static SkinTheme defaultSkin() {
        ObjectTunnel.setSkin(ClassicSkin.class.getName());
        return ObjectTunnel.getSkin();
    }

    /** Inflation's attributes: android attribute ids with their values, as in a layout. */
    public static AttributeSet attrs(Object... idsAndValues) {
        org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        for (int i = 0; i < idsAndValues.length; i += 2) b.addAttribute((Integer) idsAndValues[i], (String) idsAndValues[i + 1]);
        return b.build();
    }

    /** Puts v into the activity at w x h pixels, lays it out and draws it once. */
    public static <V extends View> V place(Activity a, V v, int w, int h) {
        FrameLayout root = new FrameLayout(a);
        root.addView(v, new FrameLayout.LayoutParams(w, h));
        a.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        draw(v);
        return v;
    }

    /**
     * Draws v as its screen does and hands back the canvas, which keeps what was painted (the
     * default graphics mode, which runs on every machine). A control that catches and prints an
     * exception of its drawing code fails here.
     */
    public static ShadowLegacyCanvas draw(View v) {
        Canvas c = new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed));
        try {
            v.draw(c);
        } finally {
            System.setErr(err);
        }
        if (printed.toString().contains("at de.rennotro.android.widget.")) throw new AssertionError(printed.toString());
        return Shadow.extract(c);
    }

    /** An event of one pointer at (x, y) inside v, in screen coordinates. */
    public static MotionEvent event(View v, int action, float x, float y) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
    }

    /** Hands the event to the control as the screens do. */
    public static boolean touch(MultitouchComponent c, int action, float x, float y) {
        return c.onTouch2(event(c, action, x, y), 0);
    }

    /** Touches the control at the point deg degrees clockwise from the left on a circle of radius r round (centre, centre). */
    public static boolean touchOnCircle(MultitouchComponent c, int action, float centre, float r, int deg) {
        double a = Math.toRadians(180 + deg);
        return touch(c, action, (float) (centre + r * Math.cos(a)), (float) (centre + r * Math.sin(a)));
    }

    /** What the control reports to a ChangeListener, one line an event. */
    public static List<String> record(MultitouchComponent c) {
        final List<String> got = new ArrayList<String>();
        c.addChangeListener(new ChangeListener() {
            @Override public void onValueChanged(int value) { got.add("value " + value); }
            @Override public void onTouchStateChanged(boolean pressed, int flags) { got.add("touch " + pressed + " " + flags); }
            @Override public void onEvent(int event, int value) { got.add("event " + event + " " + value); }
        });
        return got;
    }

    /** How many shapes, texts and bitmaps were painted on the canvas. */
    public static int painted(ShadowLegacyCanvas c) {
        return c.getRectPaintHistoryCount() + c.getRoundRectPaintHistoryCount() + c.getCirclePaintHistoryCount()
                + c.getArcPaintHistoryCount() + c.getOvalPaintHistoryCount() + c.getPathPaintHistoryCount()
                + c.getLinePaintHistoryCount() + c.getTextHistoryCount() + c.getDescription().split(" at \\(", -1).length - 1;
    }
}
