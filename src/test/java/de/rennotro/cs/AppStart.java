package de.rennotro.cs;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric, its host here (README: "Start"): the activity that the property
 * start.activity names (TabletView by default) goes through create, start and resume at a
 * landscape tablet size (another screen starts over the running TabletView, as the app opens it),
 * the main looper runs for start.seconds, then the window is written to
 * target/screens/<Activity>.png and the views that show are printed. Not a test: surefire's
 * default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "TabletView");
        Class<? extends Activity> cls = Class.forName(name.contains(".") ? name : "de.rennotro.cs." + name)
                .asSubclass(Activity.class);
        // The host binds MIDIService; other screens are opened over the running surface, as in the app.
        if (cls == TabletView.class) TestHost.bindMidiService();
        else TestHost.startSurface();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        long seconds = Long.getLong("start.seconds", 2);
        for (long ms = 0; ms < seconds * 1000; ms += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + cls.getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        print(root, "");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                id = "0x" + Integer.toHexString(v.getId());
            }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + id + " " + v.getClass().getName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
