/*
 * Builds a circular shortcut menu inside a ConstraintLayout. On its first changed layout it finds
 * every Button beneath it and gives each the icon font and a click handler that opens the matching
 * screen through ObjectTunnel and then dismisses the dialog. It then arranges the buttons. arrange
 * spreads the visible buttons evenly on a circle around the center button, hiding the selected one
 * and, unless extras are shown, the extras button.
 */
package de.rennotro.cs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;

public class MenuDialog extends ConstraintLayout {
	private Dialog dialog;
	/**
	 * Fallback scale factor until onLayout reads the display density.
	 */
	private float density = 2.0f;
	private boolean initialized;
	private ArrayList<View> buttons;
	private int selectedId;
	private boolean showExtras;

	public MenuDialog(Context context) {
		this(context, null);
	}

	public MenuDialog(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MenuDialog(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// initialized is set only inside the posted task, after the buttons have been wired.
		if (changed && !initialized) {
			try {
				final Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
				density = getContext().getResources().getDisplayMetrics().density;
				final WindowManager wm = (WindowManager) ((Activity) getContext()).getSystemService(Context.WINDOW_SERVICE);
				final int rot = DebugLog.computeFlags(wm.getDefaultDisplay(), density) & 0x10;
				final ConstraintLayout menu = this;

				// Button setup runs 10 ms later on the view's message queue instead of inside the
				// layout pass.
				postDelayed(new Runnable() {
					public void run() {
						try {
							buttons = DebugLog.findViews(menu, "android.widget.Button");
							for (View v : buttons) {
								Button button = (Button) v;
								try {
									button.setTypeface(typeface);

									button.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											try {
												if (v.getId() == ViewIds.sc_mixer) ObjectTunnel.getInstance().openMixer();
												else if (v.getId() == ViewIds.sc_transport) ObjectTunnel.getInstance().openTransport();
												else if (v.getId() == ViewIds.sc_keys) ObjectTunnel.getInstance().openKeyboard();
												else if (v.getId() == ViewIds.sc_xy) ObjectTunnel.getInstance().openXyPad();
												else if (v.getId() == ViewIds.sc_tdaw) ObjectTunnel.getInstance().openTouchDaw();
												else if (v.getId() == ViewIds.sc_bigtime) ObjectTunnel.getInstance().openBigTime();
												else if (v.getId() == ViewIds.sc_settings) ObjectTunnel.getInstance().openSetupScreen();
												// A button whose id matches none of the shortcuts
												// only dismisses the dialog.
												dialog.dismiss();
											}catch (Exception e){e.printStackTrace();}
										}
									});
								} catch (Exception ex) {ex.printStackTrace();}
							}
							initialized = true;
							arrange(selectedId, showExtras);
						} catch (Exception ex) {ex.printStackTrace();}
					}
				}, 10);
			} catch (Exception ex) {
			}
		}
	}

	// places the visible buttons on a circle around the menu center
	private void arrange(int selectedId, boolean showExtras){
		System.out.println("=== arrange ===");
		// count is the number of slots, 7 with extras and 6 without; with 6, positions 0 to 5 land
		// at 0, 60, 120, 180, 240 and 300 degrees.
		float count = showExtras ? 7f : 6f;
		try {
			int pos = 0;
			for (View v : buttons) {
				// The center button keeps its place and visibility.
				if (v.getId() == ViewIds.menu_center) continue;
				if (v.getId() != selectedId && (showExtras || v.getId() != ViewIds.sc_extras)) {
					LayoutParams lp = (LayoutParams) v.getLayoutParams();
					lp.circleAngle = (((float) (pos))* 360f)/count;
					// 90 dp converted to pixels, for example 180 px at density 2.
					lp.circleRadius = Math.round(90f * density);
					v.setLayoutParams(lp);
					v.setVisibility(View.VISIBLE);
					pos++;
				}else{
					v.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
		}
	}
}
