/*
 * On the first layout pass that reports a change, it loads a text typeface and an icon typeface
 * and posts a task that walks every Button below this bar. The task gives each button one of the
 * two typefaces based on the first byte of its trimmed label, and enlarges the text when a display
 * flag is set. fontsApplied is set only after the whole walk finishes, so a failed walk is retried
 * on the next changed layout.
 */
package de.rennotro.cs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class ShortcutBar extends LinearLayout
{


    public ShortcutBar(Context context) {
        super(context);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);
        // Unchanged layouts are skipped, and so is every layout after a successful pass.
        if(!changed || fontsApplied) return;
        final Typeface textTypeface = ObjectTunnel.getTypeface(getContext(), 0);
        final Typeface iconTypeface = Typeface.createFromAsset(getContext().getAssets(),"fonts/fontawesome-webfont.ttf");

        final float density = getContext().getResources().getDisplayMetrics().density;
        // The context must be an Activity, or the cast throws out of onLayout. Only bit 0x10 of
        // the computed flags is tested.
        final boolean largeText = (DebugLog.computeFlags(((WindowManager)((Activity)getContext()).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), density) & 0x10) != 0;

        // The button walk runs later on the UI thread, after the current layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    Button b;
                    for(View v : DebugLog.findViews((ViewGroup)ShortcutBar.this, "android.widget.Button")) {
                        b = (Button)v;
                        try {
                            // labels starting with byte 0xEF are icon glyphs
                            if((b.getText().toString().trim().getBytes()[0]&0xff)==239) {b.setTypeface(iconTypeface); }
                            else b.setTypeface(textTypeface);
                        } catch (Exception e) {e.printStackTrace();}
                        // setTextSize(float) takes scaled pixels, so a density of 2 gives 24.
                        if(largeText) b.setTextSize(density*12);
                    }
                    fontsApplied = true;
                } catch(Exception e) {}
            }
        });

    }

    public ShortcutBar(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public ShortcutBar(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    /**
     * This stays false until the posted walk has visited every button.
     */
    private boolean fontsApplied;
}
