package de.rennotro.android.widget.skin;

/**
 * A control drawn by a {@link ComponentRenderer}. The renderer asks its host for its state by
 * key: getInt for numbers (for example 0 enabled, 1 image, 16 value as float bits, 64 state,
 * 68 flag bits) and getObject for labels and other objects (for example 69 title). Keys a host
 * does not know give -1, 0 or null. Keyboard keys are hosts too, so nothing here needs a View.
 */
public interface SkinHost {

	void setRenderer(ComponentRenderer renderer);

	void setColors(int[] colors);

	int getInt(int key);

	Object getObject(int key);
}
