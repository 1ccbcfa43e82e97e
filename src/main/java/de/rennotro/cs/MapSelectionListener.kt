/*
 * Handles a new selection in the MIDI map list. The "Edit selected" entry opens the map editor and
 * asks the fragment to rebuild the list when it resumes. In the free build, any other name is
 * forced back to default.xml. The summary then shows the fixed prefix followed by the name without
 * ".xml".
 */
package de.rennotro.cs

import android.content.Intent
import android.widget.Toast
import androidx.preference.ListPreference
import androidx.preference.Preference

internal class MapSelectionListener(
    private val listPreference: ListPreference,
    private val prefix: String,
    private val fragment: MIDIUtilitiesPreferencesFragment.XMLMapsPreferencesFragment
) : Preference.OnPreferenceChangeListener {

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // The result is the inverse of isFree, read once here. When not free, the chosen value is
        // stored normally. When free, the change is rejected, and only the direct value assignment
        // below writes anything.
        val free = !ObjectTunnel.isFree
        try {
            var newVal = newValue.toString()
            // Returning false stops "Edit selected" from being stored as the map name. The
            // fragment's onResume then refreshes the list.
            if (newVal.contains("Edit selected", ignoreCase = true)) {
                fragment.setReloadPending(true)
                fragment.context!!.apply {
                    val mapEditor = Intent(fragment.context!!, XMLEditor::class.java)
                    startActivity(mapEditor)
                }
                return false
            }

            if (ObjectTunnel.isFree && !newVal.contains("default.xml", ignoreCase = true)) {
                // In the free build, any map other than default.xml is reset to default.xml.
                listPreference.value = "default.xml"
                Toast.makeText(fragment.context!!, "Free version only loads default.xml", Toast.LENGTH_LONG).show()
                newVal = "default.xml"
            }

            var trimmed = newVal
            // Example: "live.xml" becomes "live".
            if (trimmed.indexOf(".xml") != -1) {
                trimmed = trimmed.substring(0, trimmed.indexOf(".xml"))
            }
            listPreference.summary = prefix + trimmed
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return free
    }
}
