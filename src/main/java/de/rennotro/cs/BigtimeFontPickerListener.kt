/*
 * Reacts to a new choice in the Bigtime font list. Picking the import entry opens the system
 * document picker for font files and rejects the change. Any other choice becomes the list's
 * summary and is accepted.
 */
package de.rennotro.cs

import android.content.Intent
import android.os.Build
import androidx.preference.ListPreference
import androidx.preference.Preference

internal class BigtimeFontPickerListener(
    private val listPreference: ListPreference,
    private val fragment: MIDIUtilitiesPreferencesFragment.BigtimePreferencesFragment
) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        return try {
            val newVal = newValue.toString()
            // ACTION_OPEN_DOCUMENT only exists from API 19. On older devices the import entry
            // falls through to the else branch and is stored like any other name.
            if (Build.VERSION.SDK_INT >= 19 && newVal.contains("Import Font (.otf, .ttf)", ignoreCase = true)) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // The wildcard type together with EXTRA_MIME_TYPES lets the picker offer any of
                // the listed font types.
                intent.setType("*/*")
                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
                    "application/x-font-otf",
                    "application/x-font-ttf",
                    "application/font-sfnt",
                    "application/font-woff",
                    "application/x-font-truetype",
                    "application/x-font-opentype"
                ))
                fragment.activity!!.startActivityForResult(intent, 16432)
                // Returning false keeps the previously stored font. The import entry itself is
                // never saved.
                false
            } else {
                listPreference.summary = newVal
                true
            }
        } catch (e: Exception) {
            true
        }
    }
}
