package de.rennotro.cs;

import android.content.Context;
import android.content.Intent;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Helpers of the preference fragments shown by SettingsActivity.
 */
public class PrefHelper {
	/**
	 * Application id, set by SettingsActivity; the part after "de.rennotro." names the build.
	 */
	static String packageName;

	/**
	 * Keeps the summary of a list or text preference on its current entry, also after changes made
	 * by other listeners of the same preference.
	 */
	public static void bindPref(PreferenceFragmentCompat fragment, String key) {
		Preference p = fragment.findPreference(key);
		if (p instanceof ListPreference) p.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
		else if (p instanceof EditTextPreference) p.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
	}

	/**
	 * A click on the preference starts the activity of the given class in this package.
	 */
	public static void bindActivityPref(PreferenceFragmentCompat fragment, String key, String activityClassName) {
		Preference p = fragment.findPreference(key);
		if (p != null) p.setIntent(new Intent().setClassName(fragment.requireContext(), activityClassName));
	}

	/**
	 * True where the mixer keeps its function keys on screen anyway (screens of 600 dp and more), so
	 * the option to show them in landscape has nothing to do.
	 */
	public static boolean hasSfk(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static String packageSuffix() {
		return packageName.substring("de.rennotro.".length());
	}
}
