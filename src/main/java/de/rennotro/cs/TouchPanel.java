package de.rennotro.cs;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.rennotro.android.widget.skin.SkinHost;
import de.rennotro.android.widget.skin.SkinTheme;

/**
 * A popup panel of buttons shown over a screen. The constructor runs build, which inflates the
 * content, fills buttons and height and hands the root to applySkinView. setPosition shows the
 * panel; a touch outside it or dismiss closes it and notifies the DismissListener. onKeyState and
 * onLed light the panel's buttons.
 */
public abstract class TouchPanel {

	protected View anchor;
	protected View[] buttons;
	protected int height;
	/**
	 * When set, a touch beside the panel's buttons closes it (see XYPadActivity).
	 */
	boolean autoDismiss;
	private View view;
	private SkinTheme skin;
	private PopupWindow popup;
	private DismissListener dismissListener;

	public TouchPanel(View anchor) {
		this.anchor = anchor;
		build();
	}

	/**
	 * Inflates the content and sets buttons and height.
	 */
	protected abstract void build();

	/**
	 * Called once the panel is on screen.
	 */
	protected void onShow() {}

	public void onKeyState(int key, int state) {}

	public void onLed(int id, int state, int resId) {}

	/**
	 * The panel's content, as handed to applySkinView.
	 */
	View getView() {
		return view;
	}

	/**
	 * Takes vg as the panel's content and styles it with the current skin, if there is one.
	 */
	protected void applySkinView(ViewGroup vg) {
		view = vg;
		if (skin != null) applySkin(vg);
	}

	void setSkin(SkinTheme skin) {
		this.skin = skin;
		if (skin != null && view instanceof ViewGroup) applySkin((ViewGroup)view);
	}

	private void applySkin(ViewGroup vg) {
		try { skin.styleGroup(vg); } catch (Exception ex) {}
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			try {
				if (v instanceof ViewGroup) applySkin((ViewGroup)v);
				else if (v instanceof SkinHost) ((SkinHost)v).setRenderer(skin.createRenderer((SkinHost)v));
				else skin.styleView(v);
			} catch (Exception ex) {}
		}
	}

	/**
	 * Shows the panel over the anchor's window: anchorAlign 0 at the bottom, any other value at
	 * the top. offset 0 centres it horizontally; otherwise it is the distance from the left edge
	 * in pixels.
	 */
	void setPosition(int anchorAlign, int offset) {
		if (view == null) return;
		if (popup == null) {
			popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setBackgroundDrawable(new ColorDrawable(0));
			popup.setOutsideTouchable(true);
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					if (dismissListener != null) dismissListener.onDismiss();
				}
			});
		}
		int gravity = (anchorAlign == 0 ? Gravity.BOTTOM : Gravity.TOP) | (offset == 0 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
		if (popup.isShowing()) popup.update(offset, 0, -1, -1);
		else popup.showAtLocation(anchor, gravity, offset, 0);
		onShow();
	}

	void setDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * Enables or disables the button id. A label, when given, replaces its text.
	 */
	void setButton(int id, boolean enabled, String label) {
		View v = view.findViewById(id);
		v.setEnabled(enabled);
		if (label != null) ((TextView)v).setText(label);
	}

	void dismiss() {
		if (popup != null) popup.dismiss();
	}

	public interface DismissListener {
		void onDismiss();
	}
}
