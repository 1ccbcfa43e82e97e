package de.rennotro.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.AttributeSet;

import de.rennotro.android.widget.skin.SkinHost;

/**
 * Base of the app's push buttons: state, colours, icon, title and the listener that gets their
 * values. state is the value the button shows, remoteState the value last set from outside.
 * Values above 1 make a button blink.
 */
public abstract class Button extends MultitouchComponent implements SkinHost {
	public String title, text;
	public boolean visible = true, pressed, selected, lockable, toggled, repeating, silent, toggleMode, toggleOn;
	/** buttonColor -1 means the palette colour; imageResId -1 means no image. */
	public int state, remoteState, buttonColor = -1, backupColor, imageResId = -1, parentId, style, textSize;
	public Bitmap image, activeBitmap, inactiveBitmap;
	public Paint gradientPaint;
	public long lastClickTime;
	protected Context context;
	protected ControlListener controlListener;

	public Button(Context context) {
		super(context);
		this.context = context;
	}

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/** Shows value with the given colour; a colour of -1 takes the button's own. */
	public abstract void applyState(int value, int color);

	public abstract float[] getPreferredSize();

	public abstract void setButtonColor(int color);

	public abstract void setButtonMode(int mode);

	public abstract void setFillColor(int color);

	public abstract void setGroup(int group);

	public abstract void setImageBitmap(Bitmap b);

	public abstract void setImageResource(int id);

	public abstract void setParentID(int id);

	public abstract void setTitle(String title);

	/**
	 * An exact size stays; otherwise the button takes its preferred size (at least its minimum),
	 * within the room it is given, as the other controls do.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float[] size = getPreferredSize();
		setMeasuredDimension(fit(widthMeasureSpec, Math.max((int)size[0], getSuggestedMinimumWidth())),
				fit(heightMeasureSpec, Math.max((int)size[1], getSuggestedMinimumHeight())));
	}

	private static int fit(int spec, int preferred) {
		if (MeasureSpec.getMode(spec) == MeasureSpec.EXACTLY) return MeasureSpec.getSize(spec);
		if (MeasureSpec.getMode(spec) == MeasureSpec.AT_MOST) return Math.min(preferred, MeasureSpec.getSize(spec));
		return preferred;
	}

	public void refreshState(int state, int color) {
		this.state = state;
		refresh();
	}

	public void setState(int value) {
		if (!enabled) return;
		pressed = value == 1;
		state = value;
		refresh();
	}

	public int getState() {
		return state;
	}

	public int getRemoteState() {
		return remoteState;
	}

	public void setLockable(boolean lockable) {
		this.lockable = lockable;
	}

	public void setTextSize(float size) {
		textSize = (int) size;
		refresh();
	}

	/** Bit 0 makes the button toggle, bit 1 keeps releases (value 0) from being reported. */
	public void setSendMode(int mode) {
		toggleMode = (mode & 1) != 0;
		silent = (mode & 2) != 0;
	}

	public void setControlListener(ControlListener l) {
		controlListener = l;
	}

	protected void notifyListeners(int value) {
		if (controlListener != null) controlListener.onControlChanged(getId(), value);
	}
}
