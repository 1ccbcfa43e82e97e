/*
 * Holds a root settings screen and nested preference fragments. Each fragment inflates its own XML
 * resource and then shows, hides, fills or summarizes preferences from values in the default
 * SharedPreferences. Each change listener works from the incoming value, because it runs before
 * that value is stored, and returns true so the value is still saved. The map fragment fills its
 * list from the files in the midi_maps folder. When MapSelectionListener flags an edit, onResume
 * fills that list again. Activity and context are force-unwrapped throughout, so this code only
 * runs while the fragment is attached.
 */
package de.rennotro.cs

import android.content.SharedPreferences
import de.rennotro.android.widget.ControlListener
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import java.io.File
import org.w3c.dom.Element
import org.w3c.dom.NodeList

class MIDIUtilitiesPreferencesFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: android.os.Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_midiutilities, rootKey)
    }

    class KeyboardPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: android.os.Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_keyboard, rootKey)
            // Each of these keys is handed to PrefHelper.bindPref with this fragment.
            PrefHelper.bindPref(this, "kb_two_oct")
            PrefHelper.bindPref(this, "kb_wipe_dir")
            PrefHelper.bindPref(this, "kb_snap_0")

            // kb_tps is shown when either stored velocity setting equals 2. With the default of 1
            // for both, it stays hidden. Visibility is set only here, so it reflects the values at
            // the time the screen opens.
            findPreference<Preference>("kb_tps")?.let { tps ->
                tps.isVisible = tps.sharedPreferences!!.getInt("kb_vel_0", 1) == 2 ||
                                tps.sharedPreferences!!.getInt("kb_vel_1", 1) == 2
            }
        }
    }

    class XYPreferencesFragment : PreferenceFragmentCompat() {

        /**
         * The default for sensor2 is parsed from the stored xy_sensor2 on every call that omits
         * it, defaulting to "0". Layout values map as follows: xy_pads for 1 or 2, xy_xy for 0, 1
         * or 3. The two sensor options need both sensor2 > 0 and a layout that shows xy_xy.
         * Example: layout 2 with sensor 1 shows xy_pads only and hides both sensor options.
         */
        private fun updateXyPrefs(layout: Int, sensor2: Int = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(context!!).getString("xy_sensor2", "0")!!)) {
            findPreference<Preference>("xy_pads")?.isVisible = layout == 1 || layout == 2
            findPreference<Preference>("xy_xy")?.isVisible = layout <= 1 || layout == 3
            val tilt = sensor2 > 0
            findPreference<Preference>("swap_sensor_xy")?.isVisible = tilt && (layout <= 1 || layout == 3)
            findPreference<Preference>("xy_tsto")?.isVisible = tilt && (layout <= 1 || layout == 3)
        }

        override fun onCreatePreferences(savedInstanceState: android.os.Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_xy, rootKey)
            // A stored value that is not a number makes parseInt throw. Nothing here catches it.
            val layout = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(context!!).getString("kb_xylayout", "1")!!
            )
            updateXyPrefs(layout)

            // The layout comes from the incoming value, while the sensor is still read from
            // storage through the default argument.
            findPreference<Preference>("kb_xylayout")?.onPreferenceChangeListener =
                object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(pref: Preference, newVal: Any): Boolean {
                        updateXyPrefs(Integer.parseInt(newVal.toString()))
                        return true
                    }
                }

            findPreference<Preference>("xy_sensor2")?.onPreferenceChangeListener =
                object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(pref: Preference, newVal: Any): Boolean {
                        // The new sensor is not stored yet, so it is handed over.
                        updateXyPrefs(Integer.parseInt(
                            PreferenceManager.getDefaultSharedPreferences(context!!).getString("kb_xylayout", "1")!!
                        ), Integer.parseInt(newVal.toString()))
                        return true
                    }
                }

            // The click passes an XY_RESIZE command to the hosting SettingsActivity and then
            // closes that activity. The cast fails if the host is a different activity.
            findPreference<Preference>("xy_resize")?.onPreferenceClickListener =
                object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(pref: Preference): Boolean {
                        (activity!! as SettingsActivity).sendCommand(16,
                            "XY_RESIZE", null, 1)
                        activity!!.finish()
                        // Returning false reports the click as not handled.
                        return false
                    }
                }
        }
    }

    class XYMAPreferencesFragment : PreferenceFragmentCompat() {

        /**
         * Every input is read from SharedPreferences, so this only reflects stored values. It runs
         * once at creation; after that, the change listeners keep the individual parts current.
         */
        private fun updateMaVisibility() {
            val layout = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(context!!).getString("kb_xylayout", "1")!!
            )

            // Layouts 0 to 2 have a left side with its own options. For layout 3 and above the
            // whole left block is skipped, so those preferences keep the visibility they had from
            // inflation.
            findPreference<Preference>("xy_midi_tl")?.isVisible = layout < 3
            if (layout < 3) {
                // The XY controls on the left belong to layout 0 only. The pad options on the left
                // belong to layouts 1 and 2.
                findPreference<Preference>("xy_ctrl1")?.isVisible = layout == 0
                findPreference<Preference>("xy_ctrl2")?.isVisible = layout == 0
                findPreference<Preference>("xy_snap_0")?.isVisible = layout == 0
                // The snap axes only matter when snapping is on. Example: layout 0 with xy_snap_0
                // = "2" shows them; snap "0" hides them.
                findPreference<Preference>("xy_snapaxes_0")?.let { pref ->
                    val snap = Integer.parseInt(pref.sharedPreferences!!.getString("xy_snap_0", "0")!!)
                    pref.isVisible = layout == 0 && snap > 0
                }
                findPreference<Preference>("xy1_inversion")?.isVisible = layout == 0
                findPreference<Preference>("lp1_padlayout")?.isVisible = layout == 1 || layout == 2
                // Pad layout 4 hides the base note. Pad layout 5 is the only one that shows a
                // scale.
                findPreference<Preference>("lp1_basenote")?.let { pref ->
                    pref.isVisible =
                        Integer.parseInt(
                            pref.sharedPreferences!!.getString("lp1_padlayout", "0")!!
                        ) != 4 && (layout == 1 || layout == 2)
                }
                findPreference<Preference>("lp1_scale")?.let { pref ->
                    pref.isVisible =
                        Integer.parseInt(
                            pref.sharedPreferences!!.getString("lp1_padlayout", "0")!!
                        ) == 5 && (layout == 1 || layout == 2)
                }
            }

            // Only layout 2 has pads on the right. Every other layout keeps XY controls there.
            findPreference<Preference>("xy_ctrl3")?.isVisible = layout != 2
            findPreference<Preference>("xy_ctrl4")?.isVisible = layout != 2
            findPreference<Preference>("xy_ctrl5")?.isVisible = layout != 2
            // Example: layout 3 shows xy_snap_1 and xy2_inversion and hides every lp2_*
            // preference.
            findPreference<Preference>("xy_snap_1")?.isVisible = layout <= 1 || layout == 3
            findPreference<Preference>("xy_snapaxes_1")?.let { pref ->
                val snap = Integer.parseInt(pref.sharedPreferences!!.getString("xy_snap_1", "0")!!)
                pref.isVisible = (layout <= 1 || layout == 3) && snap > 0
            }
            findPreference<Preference>("xy2_inversion")?.isVisible = layout <= 1 || layout == 3
            findPreference<Preference>("lp2_padlayout")?.isVisible = layout == 2
            findPreference<Preference>("lp2_basenote")?.let { pref ->
                pref.isVisible =
                    Integer.parseInt(
                        pref.sharedPreferences!!.getString("lp2_padlayout", "0")!!
                    ) != 4 && layout == 2
            }
            findPreference<Preference>("lp2_scale")?.let { pref ->
                pref.isVisible =
                    Integer.parseInt(
                        pref.sharedPreferences!!.getString("lp2_padlayout", "0")!!
                    ) == 5 && layout == 2
            }
            findPreference<Preference>("xy_global")?.isVisible = layout == 1 || layout == 2

            // The pad-wide options belong only to layouts 1 and 2.
            if (layout == 1 || layout == 2) {
                val velocity = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(context!!).getString("xy_velocity", "0")!!
                )
                // xy_tps is shown only for velocity mode 2.
                findPreference<Preference>("xy_tps")?.isVisible = velocity == 2

                val padLayoutL = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(context!!).getString("lp1_padlayout", "0")!!
                )
                // The left MIDI channel is hidden for left pad layout 4, the same case that hides
                // the left base note.
                findPreference<Preference>("xy_midi_channel")?.isVisible = padLayoutL != 4

                val padLayoutR = Integer.parseInt(
                    PreferenceManager.getDefaultSharedPreferences(context!!).getString("lp2_padlayout", "0")!!
                )
                // Layout 1 has no right pad layout, so its right channel is always shown. Layout 2
                // hides it for right pad layout 4.
                findPreference<Preference>("xy_midi_channel_r")?.isVisible = (layout == 1) || (padLayoutR != 4)
            } else if (layout == 4) {
                // Layout 4 hides the right channel. Layouts 0 and 3 leave it as inflated.
                findPreference<Preference>("xy_midi_channel_r")?.isVisible = false
            }
        }

        override fun onCreatePreferences(savedInstanceState: android.os.Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_xy_ma, rootKey)
            updateMaVisibility()

            // This listener only toggles xy_tps from the new value, without recomputing the rest.
            findPreference<Preference>("xy_velocity")?.onPreferenceChangeListener =
                object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(pref: Preference, newVal: Any): Boolean {
                        findPreference<Preference>("xy_tps")?.isVisible =
                            Integer.parseInt(newVal.toString()) == 2
                        return true
                    }
                }

            // Each snap key is handed to PrefHelper.bindPref with this fragment.
            PrefHelper.bindPref(this, "xy_snap_0")
            PrefHelper.bindPref(this, "xy_snapaxes_0")
            PrefHelper.bindPref(this, "xy_snap_1")
            PrefHelper.bindPref(this, "xy_snapaxes_1")

            // Only the visible entries are replaced, using built-in names followed by the user
            // scales of the selected map. The entry values stay as inflated.
            findPreference<ListPreference>("lp1_scale")?.let { it.entries = buildScaleEntries(it.sharedPreferences!!) }
            findPreference<ListPreference>("lp2_scale")?.let { it.entries = buildScaleEntries(it.sharedPreferences!!) }

            // A new left pad layout resets the left base note to index 36 for layouts 0 and 5, and
            // to index 0 for any other layout. For layout 2, when both channel lists show the same
            // entry, the right side also mirrors the left.
            findPreference<Preference>("lp1_padlayout")?.onPreferenceChangeListener =
                object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(pref: Preference, newVal: Any): Boolean {
                        try {
                            val chosen = Integer.valueOf(newVal.toString())
                            var newBase = 0
                            if (chosen == 0 || chosen == 5) {
                                newBase = 36
                            }
                            findPreference<ListPreference>("lp1_basenote")?.let { it.setValueIndex(newBase) }

                            val layout = Integer.parseInt(
                                PreferenceManager.getDefaultSharedPreferences(context!!).getString("kb_xylayout", "1")!!
                            )
                            if (layout == 2) {
                                val midiL = findPreference<ListPreference>("xy_midi_channel")
                                val midiR = findPreference<ListPreference>("xy_midi_channel_r")
                                // The entries are compared, not the stored values. If either
                                // channel preference is missing, no mirroring happens.
                                if (midiL != null && midiR != null && midiL.entry == midiR.entry) {
                                    findPreference<ListPreference>("lp2_padlayout")?.let { it.setValueIndex(chosen) }
                                    findPreference<Preference>("xy_midi_channel_r")?.isVisible = (chosen != 4)
                                    findPreference<Preference>("lp2_basenote")?.isVisible = (chosen != 4)
                                    // This reads the stored left base note after the reset above.
                                    val baseL = Integer.parseInt(pref.sharedPreferences!!.getString("lp1_basenote", "36")!!)
                                    val numPads = Integer.parseInt(pref.sharedPreferences!!.getString("lp_numpads", "1")!!)
                                    // The offset placing the right base above the left is chosen
                                    // from these tables by lp_numpads. Example: chosen 0, baseL 36
                                    // and numPads 1 give 36 + 16 = 52. Chosen 5 with numPads 2
                                    // gives 36 + 36 = 72.
                                    val offsets = intArrayOf(9, 16, 36, 64, 64)
                                    val offsets345 = intArrayOf(12, 24, 36, 60, 60)
                                    // For any chosen value other than 0 or 5, the right base note
                                    // index falls back to 0.
                                    var newBase2 = 0
                                    when {
                                        chosen == 0 -> newBase2 = baseL + offsets[numPads]
                                        chosen == 5 -> newBase2 = baseL + offsets345[numPads]
                                    }
                                    findPreference<ListPreference>("lp2_basenote")?.let { it.setValueIndex(newBase2) }

                                    val s2 = findPreference<ListPreference>("lp2_scale")
                                    if (s2 != null) {
                                        s2.isVisible = chosen == 5
                                        if (chosen == 5) {
                                            // For the scale layout, the right scale index copies
                                            // the stored left scale value.
                                            s2.setValueIndex(Integer.parseInt(pref.sharedPreferences!!.getString("lp1_scale", "0")!!))
                                        }
                                    }
                                }
                            }
                            // These run for every layout. An exception above, for example numPads
                            // beyond the tables or an index outside a list, skips them, and the
                            // change is still accepted.
                            findPreference<Preference>("xy_midi_channel")?.isVisible = (chosen != 4)
                            findPreference<Preference>("lp1_basenote")?.isVisible = (chosen != 4)
                            findPreference<Preference>("lp1_scale")?.isVisible = (chosen == 5)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return true
                    }
                }

            // Only visibility changes for the right side. Nothing is mirrored back to the left.
            findPreference<Preference>("lp2_padlayout")?.onPreferenceChangeListener =
                object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(pref: Preference, newVal: Any): Boolean {
                        try {
                            val chosen = Integer.valueOf(newVal.toString())
                            findPreference<Preference>("xy_midi_channel_r")?.isVisible = (chosen != 4)
                            findPreference<Preference>("lp2_basenote")?.isVisible = (chosen != 4)
                            findPreference<Preference>("lp2_scale")?.isVisible = (chosen == 5)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return true
                    }
                }

            // The snap axes are shown only while snapping is above 0, matching the rule in
            // updateMaVisibility.
            findPreference<Preference>("xy_snap_0")?.onPreferenceChangeListener =
                object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(pref: Preference, newVal: Any): Boolean {
                        try {
                            val chosen = Integer.valueOf(newVal.toString())
                            findPreference<Preference>("xy_snapaxes_0")?.isVisible = chosen > 0
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return true
                    }
                }

            findPreference<Preference>("xy_snap_1")?.onPreferenceChangeListener =
                object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(pref: Preference, newVal: Any): Boolean {
                        try {
                            val chosen = Integer.valueOf(newVal.toString())
                            findPreference<Preference>("xy_snapaxes_1")?.isVisible = chosen > 0
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        return true
                    }
                }
        }

        // built-in scales followed by the user scales of the selected MIDI map
        fun buildScaleEntries(prefs: SharedPreferences): Array<String?> {
            // If the map can't be read, userScales stays null and total stays at the built-in
            // count. The result then holds only the built-in names.
            var userScales: NodeList? = null
            var total = ControlListener.scaleNames.size
            try {
                val dir = context!!.getExternalFilesDir(null)
                // The map file is named by the stored midi_map inside midi_maps under the app's
                // external files folder. Without a stored name, default.xml is used.
                val midiMapFile = File(dir, "midi_maps/" + prefs.getString("midi_map", "default.xml")!!)
                val src = XmlUtils.loadDocumentFromFile(midiMapFile)
                userScales = XmlUtils.getChildElements(src, "userscales", "scale")
                if (userScales != null) total += userScales.getLength()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Example: 10 built-in names and 3 user scales give 13 slots, with the user names at
            // indices 10 to 12.
            val out = arrayOfNulls<String>(total)
            System.arraycopy(ControlListener.scaleNames, 0, out, 0, ControlListener.scaleNames.size)
            if (userScales != null) {
                for (i in 0 until userScales.getLength()) {
                    // Percent signs in user scale names are replaced with underscores, the same
                    // treatment the summaries below give to map names.
                    out[ControlListener.scaleNames.size + i] = (userScales.item(i) as Element).getAttribute("name")
                                                                .replace("%", "_")
                }
            }
            return out
        }
    }

    class MixerPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: android.os.Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_mixer, rootKey)
            // The checkbox is shown only when PrefHelper.hasSfk returns false for this context.
            findPreference<CheckBoxPreference>("mixer_sfk")?.let { it.isVisible = !PrefHelper.hasSfk(it.context!!) }
        }
    }

    class BigtimePreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: android.os.Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_bt, rootKey)
            // The font list, its fixed names and its import entry are passed to the host's
            // populateFileList. Any failure, including a host that isn't a SettingsActivity, is
            // swallowed so the screen still opens.
            try {
                (activity!! as SettingsActivity).populateFileList("bt_tc_font",
                    "/Android/data/de.rennotro." + PrefHelper.packageSuffix() + "/files/fonts",
                    arrayOf("Default", "Monospace"), "Import Font (.otf, .ttf)", null)
            } catch (e: Exception) { }

            // The listener is attached in the same try as the summary, so a failure there leaves
            // the list without the import handler.
            findPreference<ListPreference>("bt_tc_font")?.let { lp ->
                try {
                    lp.summary = lp.entry.toString()
                    lp.onPreferenceChangeListener = BigtimeFontPickerListener(lp, this)
                } catch (e: Exception) { /* ignore */ }
            }
        }
    }

    class MMCPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: android.os.Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_mmc, rootKey)
        }
    }

    class XMLMapsPreferencesFragment : PreferenceFragmentCompat() {
        /**
         * Set through setReloadPending before the map editor opens. onResume clears it and
         * rebuilds the list once.
         */
        private var reloadPending = false

        override fun onResume() {
            super.onResume()
            if (!reloadPending) return
            reloadPending = false
            findPreference<ListPreference>("midi_map")?.let { lp ->
                try {
                    // This repeats the list building done in onCreatePreferences. The listener
                    // installed there stays attached and keeps the prefix it captured.
                    val dir = File(context!!.getExternalFilesDir(null), "midi_maps")
                    // The array holds the names of every file in midi_maps plus one trailing "Edit
                    // selected" entry. Example: two files give three entries. A missing folder
                    // makes list() null, the exception is swallowed, and the list is left
                    // unchanged.
                    val files = arrayOfNulls<CharSequence>(dir.list()!!.size + 1)
                    System.arraycopy(dir.list()!!, 0, files, 0, files.size - 1)
                    files[files.size - 1] = "Edit selected"
                    lp.entries = files
                    // Entries and values are the same strings, so a stored value is a file name.
                    lp.entryValues = files

                    if (lp.sharedPreferences!!.contains("midi_map")) {
                        var current = lp.sharedPreferences!!.getString("midi_map", "default")!!
                        // A stored name without ".xml" is completed. Example: "live" becomes
                        // "live.xml" before matching.
                        if (current.lowercase().indexOf(".xml") < 0) current = "$current.xml"
                        // The entry equal to the name wins, ignoring case. With no match,
                        // the value index stays as it was.
                        for (k in 0 until lp.entries.size) {
                            if (lp.entries[k].toString().equals(current, ignoreCase = true)) {
                                lp.setValueIndex(k)
                                break
                            }
                        }
                    } else {
                        // With nothing stored yet, the selection starts at default.xml.
                        lp.value = "default.xml"
                    }

                    // The prefix keeps the summary up to its last colon plus the following
                    // character. Example: "Map: live" has its colon at 3, so the prefix is "Map:
                    // ". A summary ending in a colon is kept whole.
                    val summary = lp.summary.toString()
                    var prefixEnd = if (summary.lastIndexOf(":") == summary.length - 1) summary.length
                                    else summary.lastIndexOf(":") + 2
                    val prefix = summary.substring(0, prefixEnd).replace("%", "_")
                    var value = lp.entry.toString()
                    // Everything from ".xml" on is dropped from the shown name. Example:
                    // "live.xml" becomes "live".
                    if (value.indexOf(".xml") != -1) value = value.substring(0, value.indexOf(".xml"))
                    value = value.replace("%", "_")
                    lp.summary = prefix + value
                } catch (e: Exception) { }
            }
        }

        /**
         * If inflating fails, the fragment stays empty and no preference is bound.
         */
        override fun onCreatePreferences(savedInstanceState: android.os.Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.pref_xml_maps, rootKey)
            } catch (e: Exception) {
                return
            }

            // Each key is handed to PrefHelper.bindActivityPref together with an activity class
            // name.
            PrefHelper.bindActivityPref(this, "keymap", "de.rennotro.cs.KeyboardMapper")
            PrefHelper.bindActivityPref(this, "gamepadmap", "de.rennotro.cs.GamepadMapper")

            // This list setup matches onResume, except that it also installs the selection
            // listener at the end.
            findPreference<ListPreference>("midi_map")?.let { lp ->
                try {
                    val dir = File(context!!.getExternalFilesDir(null), "midi_maps")
                    val files = arrayOfNulls<CharSequence>(dir.list()!!.size + 1)
                    System.arraycopy(dir.list()!!, 0, files, 0, files.size - 1)
                    files[files.size - 1] = "Edit selected"
                    lp.entries = files
                    lp.entryValues = files

                    if (lp.sharedPreferences!!.contains("midi_map")) {
                        var current = lp.sharedPreferences!!.getString("midi_map", "default")!!
                        if (current.lowercase().indexOf(".xml") < 0) current = "$current.xml"
                        for (k in 0 until lp.entries.size) {
                            if (lp.entries[k].toString().equals(current, ignoreCase = true)) {
                                lp.setValueIndex(k)
                                break
                            }
                        }
                    } else {
                        lp.value = "default.xml"
                    }

                    val summary = lp.summary.toString()
                    var prefixEnd = if (summary.lastIndexOf(":") == summary.length - 1) summary.length
                                    else summary.lastIndexOf(":") + 2
                    var prefix = summary.substring(0, prefixEnd).replace("%", "_")
                    var value = lp.entry.toString()
                    if (value.indexOf(".xml") != -1) value = value.substring(0, value.indexOf(".xml"))
                    value = value.replace("%", "_")
                    lp.summary = prefix + value
                    // The listener gets the computed prefix so it can rebuild the summary whenever
                    // the selection changes.
                    lp.onPreferenceChangeListener = MapSelectionListener(lp, prefix, this)
                } catch (e: Exception) { }
            }
        }

        /**
         * Called by MapSelectionListener right before it starts the map editor.
         */
        fun setReloadPending(pending: Boolean) { reloadPending = pending }
    }

}
