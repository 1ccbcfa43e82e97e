/*
 * Shows a MultiChoicePreference's dialog on a real AlertDialog and checks that the stored value
 * pre-checks its entry. It then clicks one more entry and checks the joined value stored when the
 * dialog closes with a positive result.
 */
package de.rennotro.android.widget;

import static de.rennotro.android.widget.WidgetHost.activity;
import static de.rennotro.android.widget.WidgetHost.attrs;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MultiChoicePreferenceTest {

    /** The dialog checks the stored values; the checked ones are stored joined by "|". */
    @Test
    public void checkedEntriesAreStoredJoined() {
        MultiChoicePreference pref = new MultiChoicePreference(activity(), attrs(
                android.R.attr.entries, "@array/pref_orientations", android.R.attr.entryValues, "@array/pref_values_3"));
        pref.setValue("2");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity());
        pref.onPrepareDialogBuilder(builder);
        AlertDialog dialog = builder.show();
        ShadowLooper.idleMainLooper();
        ListView list = dialog.getListView();
        assertEquals(true, list.isItemChecked(2));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Passing true is the positive close. The clicked position 0 and the already stored 2 are
        // saved together as "0|2".
        pref.onDialogClosed(true);
        assertEquals("0|2", pref.getValue());
    }
}
