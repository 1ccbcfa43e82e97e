/*
 * Sets a value and a summary holding two % signs, then reads the summary back: each % becomes a
 * space and no entry text is inserted, so "50% of %s" reads "50  of  s".
 */
package de.rennotro.android.widget;

import static de.rennotro.android.widget.WidgetHost.activity;
import static de.rennotro.android.widget.WidgetHost.attrs;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NonFormattingListPreferenceTest {

    /** A % in a summary is blanked, where ListPreference would format it with the entry. */
    @Test
    public void summaryIsShownWithoutFormatting() {
        NonFormattingListPreference pref = new NonFormattingListPreference(activity(), attrs(
                android.R.attr.entries, "@array/pref_orientations", android.R.attr.entryValues, "@array/pref_values_3"));
        // A value is chosen first, so there is an entry that formatting could have put into the
        // summary.
        pref.setValue("1");
        pref.setSummary("50% of %s");
        assertEquals("50  of  s", pref.getSummary().toString());
    }
}
