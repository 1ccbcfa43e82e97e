/*
 * Builds the DAW controller settings screen. onCreatePreferences decides once whether a DAW counts
 * as loaded, using DebugLog display flags and stored booleans, and enables or disables dependent
 * preferences by the stored sequencer mode. When a DAW is loaded, the sequencer list gets extra
 * entries: the names of files in the external files "daw_profiles" folder that don't match
 * DawMapper.DAW_NAMES, followed by an "Edit selected" entry. SequencerChangeListener either opens
 * XMLEditor, recording a pending index through setEditSequencerIndex, or sends a SEQUENCER command
 * and updates the summary. When the editor returns, onResume rebuilds the list and reselects an
 * entry.
 */
package de.rennotro.cs

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.io.File

class DAWControllerPreferencesFragment : PreferenceFragmentCompat() {
    /**
     * Set only in onCreatePreferences and read by onResume and the listener, so it stays false
     * until the preferences have been built.
     */
    private var dawLoaded = false
    /**
     * A value of -1 means no edit is pending. The listener sets it to the entry count just before
     * starting the editor, and onResume resets it to -1 only after a reselect succeeds.
     */
    private var editSequencerIndex = -1
    /**
     * The first 17 labels of the resource list are always kept, and any labels after them are
     * rebuilt from the profile folder.
     */
    private val builtInSequencerCount = 17 // Number of built-in profiles at the beginning of the list

    override fun onResume() {
        super.onResume()
        // Runs only after an edit request was recorded, so an ordinary resume leaves the list
        // alone.
        if (editSequencerIndex >= 0 && dawLoaded) {
            val seqPref = findPreference<ListPreference>("sequencer") ?: return
            try {
                // Takes a snapshot of the current labels before they are replaced; the search
                // below uses it to find the first label it did not hold.
                val baseLabels = arrayOfNulls<String>(seqPref.entries.size)
                System.arraycopy(seqPref.entries, 0, baseLabels, 0, seqPref.entries.size)

                // Custom profiles from working directory
                val workDir = File(context!!.getExternalFilesDir(null), "daw_profiles")
                // If the folder is missing, list() returns null and the !! throws. The catch below
                // then logs it and editSequencerIndex stays pending.
                if (workDir.list()!!.isNotEmpty()) {
                    val files = workDir.list()!!
                    // Counts the files whose base name (text before the last dot) matches a DAW
                    // name, ignoring case, so they can be left out. For example, if DAW_NAMES held
                    // "Alpha", the files "alpha.xml", "mine.xml" and "x.y.z" give b = 1 and the
                    // names "mine" and "x.y".
                    var b = files.count { file ->
                        val fname = if (file.contains(".")) file.substring(0, file.lastIndexOf(".")) else file
                        DawMapper.DAW_NAMES.any { it.equals(fname, ignoreCase = true) }
                    }

                    // The size is 17 built-ins, plus the custom names, plus one slot for the edit
                    // entry; the example above gives 17 + 3 - 1 + 1 = 20.
                    val entride = Array<CharSequence?>(builtInSequencerCount + files.size - b + 1) { null }

                    // Copy the original list
                    System.arraycopy(seqPref.entries, 0, entride, 0, builtInSequencerCount)

                    // Then list custom sequences found in the working dir
                    b = 0
                    // Uses the same filter as the count, so the custom names fill exactly the
                    // slots between the built-ins and the last slot.
                    for (file in files) {
                        val fname = if (file.contains(".")) file.substring(0, file.lastIndexOf(".")) else file
                        if (DawMapper.DAW_NAMES.none { it.equals(fname, ignoreCase = true) }) {
                            entride[builtInSequencerCount + b] = fname
                            b++
                        }
                    }

                    // Finally, add "Edit DAW profile" option to the list
                    entride[entride.size - 1] = "Edit selected"
                    // Only the labels are replaced. entryValues keeps its resource contents, so
                    // values are still looked up by position.
                    seqPref.entries = entride
                }

                // Select the DAW sequence in the list
                if (editSequencerIndex == seqPref.entries.size) return

                // Moves i past every label that is also in the snapshot and stops at the first
                // label that is not, or at the entry count if every label matches.
                var i = 0
                outer@ while (i < seqPref.entries.size) {
                    for (s in baseLabels) if (seqPref.entries[i] == s) {
                        ++i
                        continue@outer
                    }
                    break
                }
                // Both the stored value and the SEQUENCER command (code 16) use position i.
                seqPref.value = seqPref.entryValues[i] as String
                (activity as SettingsActivity?)!!.sendCommand(
                    16,
                    "SEQUENCER",
                    null,
                    i
                )
                // Cleared only after the command has been sent, so a failure above leaves the edit
                // pending for the next resume.
                editSequencerIndex = -1
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        try {
            // If inflation fails, the method returns early: dawLoaded stays false and no listener
            // is attached.
            setPreferencesFromResource(R.xml.pref_dawcontroller, rootKey)
        } catch (e: Exception) {
            return
        }

        val chk = findPreference<CheckBoxPreference>("show_pt_dialogs")
        if (chk != null) {
            // Only enable the PT dialogs checkbox for sequencer modes 3 and 11 while no DAW is loaded
            val dm = context!!.resources.displayMetrics
            val density = dm.density
            val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // A positive flags value counts as a loaded DAW.
            val flags = DebugLog.computeFlags(wm.defaultDisplay, density)
            dawLoaded = flags > 0
            // When isDisplay also accepts the flags, a stored boolean decides instead: "ptl" if
            // bit 0x20 is set, otherwise the inverse of "ppl".
            if (dawLoaded && DebugLog.isDisplay(flags)) {
                dawLoaded =
                    if ((flags and 0x20) != 0) chk.sharedPreferences!!.getBoolean(
                        "ptl",
                        false
                    ) else !chk.sharedPreferences!!.getBoolean("ppl", false)
            }

            // The stored sequencer string is parsed as an int, with "0" used when nothing is
            // stored.
            val seqMode = chk.sharedPreferences!!.getString("sequencer", "0")!!.toInt()
            val wait_for_click = seqMode == 3 || seqMode == 11
            // The checkbox is never re-enabled here. It stays enabled only when no DAW is loaded
            // and the mode is 3 or 11.
            if (dawLoaded || !wait_for_click) chk.isEnabled =
                false
        }

        val sequencerPref = findPreference<ListPreference>("sequencer")
        if (sequencerPref != null) {
            try {
                val sequencerIndex = sequencerPref.value!!.toInt()
                val n = sequencerPref.entryValues.size
                var i = 0
                while (i < n) {
                    if (sequencerPref.entryValues[i].toString().toInt() == sequencerIndex) break
                    ++i
                }

                // Collect built-in sequencers
                val entries = arrayOfNulls<CharSequence>(builtInSequencerCount)
                // The resource list must hold at least 17 entries. Otherwise arraycopy throws, and
                // the outer catch skips attaching the listener.
                System.arraycopy(sequencerPref.entries, 0, entries, 0, builtInSequencerCount)

                // If DAW is loaded, collect custom sequencer from working dir
                if (dawLoaded) {
                    try {
                        val workDir = File(context!!.getExternalFilesDir(null), "daw_profiles")
                        // If the folder is empty, the full resource list is kept unchanged. In the
                        // branch where no DAW is loaded, the list is cut to the 17 built-ins.
                        if (workDir.list()!!.isNotEmpty()) {
                            val files = workDir.list()!!
                            val b = files.count { file ->
                                val fname = if (file.contains(".")) file.substring(0, file.lastIndexOf(".")) else file
                                DawMapper.DAW_NAMES.any { it.equals(fname, ignoreCase = true) }
                            }

                            // The size is the built-ins, plus the files that are not DAW names,
                            // plus the edit slot, matching the calculation in onResume.
                            val size = entries.size + files.size - b + 1
                            val entride = arrayOfNulls<CharSequence>(size)
                            System.arraycopy(entries, 0, entride, 0, entries.size)

                            var addIndex = entries.size  // 17
                            for (file in files) {
                                val fname = if (file.contains(".")) file.substring(0, file.lastIndexOf(".")) else file
                                if (DawMapper.DAW_NAMES.none { it.equals(fname, ignoreCase = true) }) {
                                    entride[addIndex] = fname
                                    addIndex++
                                }
                            }

                            // Add "Edit DAW profile" option at the end
                            entride[size - 1] = "Edit selected"
                            sequencerPref.entries = entride
                        }
                    } catch (e: Exception) {
                        // Keep the current entries if the profiles can't be listed
                    }
                } else {
                    // DAW not loaded, just use built-in
                    sequencerPref.entries = entries
                }
                // The listener is attached only when nothing above threw.
                sequencerPref.onPreferenceChangeListener =
                    SequencerChangeListener(sequencerPref, this)
            } catch (e: Exception) {
            }
        }

        // Disable automatic MCU detection if not needed for current sequencer mode
        val ch = findPreference<Preference>("mcu_auto_detect")
        if (ch != null) try {
            // Only sequencer 3 disables auto detection. The default "14" keeps it enabled.
            ch.isEnabled = ch.sharedPreferences!!.getString("sequencer", "14") != "3"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setEditSequencerIndex(index: Int) {
        this.editSequencerIndex = index
    }

    fun isDawLoaded(): Boolean = dawLoaded

    /**
     * Reacts to a new sequencer choice. Returning false stops the new value from being stored;
     * returning true lets it persist.
     */
    internal class SequencerChangeListener(private val seqPref: ListPreference, private val parent: DAWControllerPreferencesFragment) :
        Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, o: Any): Boolean {
            // The edit branch below is taken when this value equals the position of the last
            // entry.
            val sequencerIndex = o.toString().toInt()

            // Disable the PT click dialog checkbox where the expected DAW is already loaded
            parent.setPreferenceEnabled(
                "show_pt_dialogs",
                !parent.isDawLoaded() && (sequencerIndex == 3 || sequencerIndex == 11)
            )

            // This mirrors the startup rule in onCreatePreferences.
            parent.setPreferenceEnabled("mcu_auto_detect", sequencerIndex != 3)

            if (parent.isDawLoaded()) {
                try {
                    // User selected to edit the DAW profile for current DAW/sequencer
                    if (sequencerIndex == seqPref.entries.size - 1) {
                        // Reads the value stored before this change, because the listener runs
                        // before the preference is updated.
                        val previousIndex = seqPref.value!!.toInt()
                        val i_daw = ObjectTunnel.currentDaw().getMode()
                        // Only mode 17 is cast to CustomMapper to read its version; any other mode
                        // uses -1.
                        val i_version = if (i_daw == 17) (ObjectTunnel.currentDaw() as CustomMapper).getVersion() else -1
                        DebugLog.log(-1,"Edit DAW profile ${seqPref.value} ${ObjectTunnel.currentDaw().getMode()} $i_version")
                        // Editing is allowed when the stored value equals the current DAW mode,
                        // or, for mode 17, when the stored value minus 17 equals the version. For
                        // example, with version 2 a stored value of 19 passes.
                        if (previousIndex != i_daw && !(i_daw == 17 && (previousIndex - i_daw==i_version)))  {
                            // The DAW must be loaded before its profile can be edited
                            AlertDialog.Builder(parent.context!!)
                                .setTitle("TouchDAW")
                                .setMessage("The new DAW must have been loaded before its profile can be edited. ")
                                .setPositiveButton("Exit setup & load DAW") { dialog: DialogInterface, i: Int ->
                                    try {
                                        dialog.dismiss()
                                    } catch (e: Exception) {
                                    }
                                    try {parent.activity!!.finish()} catch (e: Exception) {}
                                }
                                .create()
                                .show()
                            // Returning false keeps the previous selection while the dialog is
                            // shown.
                            return false
                        }
                        val intent = Intent(parent.context!!, XMLEditor::class.java)
                        intent.putExtra("XML", ObjectTunnel.currentDaw().getDawLabel() + ".xml")
                        // Records the entry count so that onResume reselects a real sequencer when
                        // the editor returns.
                        parent.setEditSequencerIndex(seqPref.entries.size)

                        parent.context!!.startActivity(intent)
                        // Returning false means the edit entry is never stored as the sequencer
                        // value.
                        return false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
            }

            (parent.activity as SettingsActivity?)!!.sendCommand(
                16,
                "SEQUENCER", null, sequencerIndex
            )

            // Try to change "MCU auto detect" and click action to reflect the selected sequencer mode
            try {
                (parent.findPreference<Preference>("mcu_auto_detect") as CheckBoxPreference?)!!.isChecked =
                    (sequencerIndex == 2 || sequencerIndex == 16)
                // Mode 10 selects click action 0. Every other mode selects 1. The setting lives
                // on the encoder screen, so it is stored directly.
                preference.sharedPreferences!!.edit().putString("enc_click_action", if (sequencerIndex == 10) "0" else "1").apply()
            } catch (ee: Exception) {
            }

            // Show the selected entry's label as summary
            try {
                // Finds the position of the chosen value in entryValues and falls back to position
                // 0 if it is not found. The summary shows the label at that position.
                val idx = o.toString().toInt()
                var i = 0
                while (i < seqPref.entryValues.size) {
                    if (seqPref.entryValues[i].toString().toInt() == idx) break
                    ++i
                }
                if (i >= seqPref.entryValues.size) i = 0

                val v = seqPref.entries[i].toString()
                seqPref.summary = v
                return true
            } catch (e: Exception) {
                // Returns true even when the summary could not be set, so the new value is still
                // stored.
                return true
            }
        }
    }

    // Enable or disable a given preference
    fun setPreferenceEnabled(key: String, i_enabled: Boolean) {
        // An unknown key does nothing.
        val preference = findPreference<Preference>(key)
        if (preference != null) preference.isEnabled = i_enabled
    }

    /**
     * Loads the fader screen. Clicking "fader_calibrate" sends a CALIBRATE command with argument 1
     * and then closes the hosting activity.
     */
    class FaderPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_dawc_faders, rootKey)
            val pp = findPreference<Preference>("fader_calibrate")
            if (pp != null) pp.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(p: Preference): Boolean {
                    (activity as SettingsActivity?)!!.sendCommand(
                        16,
                        "CALIBRATE",
                        null,
                        1
                    )
                    activity!!.finish()
                    return false
                }
            })
        }
    }

    /**
     * Loads the encoder screen and disables the click action list when a DAW counts as loaded. The
     * test is worked out here in the same way as onCreatePreferences, rather than read from the
     * parent fragment.
     */
    class EncoderPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.pref_dawc_encoders, rootKey)

            val enc = findPreference<ListPreference>("enc_click_action")
            if (enc != null) {
                // Disable the encoder click option where the expected DAW is already loaded
                val dm = context!!.resources.displayMetrics
                val density = dm.density
                val wm = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val flags = DebugLog.computeFlags(wm.defaultDisplay, density)
                var dawLoaded = flags > 0
                if (dawLoaded && DebugLog.isDisplay(flags)) {
                    dawLoaded =
                        if ((flags and 0x20) != 0) enc.sharedPreferences!!.getBoolean(
                            "ptl",
                            false
                        ) else !enc.sharedPreferences!!.getBoolean("ppl", false)
                }
                // This only changes whether the list can be used; any value the sequencer listener
                // stored for "enc_click_action" is kept.
                enc.isEnabled = !dawLoaded
            }
        }
    }
}
