package de.rennotro.android.widget.skin;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A look for the app's controls, chosen by class name in the "laf_skin" preference, so every
 * skin has a public no-argument constructor. It hands each {@link SkinHost} its renderer, styles
 * plain views and groups, gives the colours by index and keeps the bitmaps its renderers share,
 * stored by key and size.
 */
public abstract class SkinTheme {
	public String skinName;
	/** One row per theme index. */
	public int[][] colorTable, defaultColors;
	public float scale = 1;
	public DisplayMetrics displayMetrics;
	public SharedPreferences prefs;
	public int displayFlags, themeIndex;
	public boolean darkTheme, portrait, legacy, altLayout;

	private final HashMap<String, Object[]> cache = new HashMap<String, Object[]>();

	public abstract ComponentRenderer createRenderer(SkinHost host);

	public void setScale(float f) {
		scale = f;
	}

	public int getThemeIndex() {
		return themeIndex;
	}

	/** The colour of the table, without user colours or scaling; 0 outside it. */
	public int getColor(int which) {
		if (defaultColors == null || which < 0 || which >= defaultColors[getThemeIndex()].length) return 0;
		return defaultColors[getThemeIndex()][which];
	}

	public int getDefaultColor(int which) {
		return getColor(which);
	}

	public int getColorPreferred(int which, boolean preferInstalled) {
		return getColor(which);
	}

	/** The palette handed to the hosts: every colour of the table by index. */
	public int[] getColors() {
		int[] c = new int[colorTable == null ? 0 : colorTable[0].length];
		for (int i = 0; i < c.length; i++) c[i] = getColor(i);
		return c;
	}

	public void styleGroup(ViewGroup vg) {
	}

	public void styleView(View v) {
	}

	public LinearGradient createBackgroundGradient(int xOffset, int yOffset) {
		return null;
	}

	public boolean isDarkTheme() {
		return darkTheme;
	}

	public float getDimFactor() {
		return 1f;
	}

	public float getTextScale() {
		return 1f;
	}

	/** True for the default skin, which draws with the app's own palette. */
	public boolean isDefault() {
		return false;
	}

	/** Colourable skins take the track colours the user sets. */
	public boolean isColorable() {
		return false;
	}

	private static String cacheKey(int key, int w, int h) {
		return key + ":" + w + ":" + h;
	}

	/** The bitmap stored under key at this size, or null. */
	public Bitmap getCachedBitmap(int key, int w, int h) {
		Object[] e = cache.get(cacheKey(key, w, h));
		if (e == null || ((Bitmap) e[0]).isRecycled()) return null;
		return (Bitmap) e[0];
	}

	/** Stores b under key at its size, with objects that belong to it. */
	public void cacheBitmap(Bitmap b, int key, Object... objects) {
		if (b == null) return;
		Object[] e = new Object[objects.length + 1];
		e[0] = b;
		System.arraycopy(objects, 0, e, 1, objects.length);
		cache.put(cacheKey(key, b.getWidth(), b.getHeight()), e);
	}

	/** Object index stored with the bitmap under key at this size, or null. */
	public Object getCachedObject(int key, int w, int h, int index) {
		Object[] e = cache.get(cacheKey(key, w, h));
		if (e == null || index < 0 || index + 1 >= e.length) return null;
		return e[index + 1];
	}

	/** Drops the entries under key; a size of -1 matches every size. */
	public void invalidate(int key, int w, int h) {
		Iterator<String> it = cache.keySet().iterator();
		while (it.hasNext()) {
			String[] k = it.next().split(":");
			if (Integer.parseInt(k[0]) == key && (w == -1 || Integer.parseInt(k[1]) == w)
					&& (h == -1 || Integer.parseInt(k[2]) == h)) it.remove();
		}
	}
}
