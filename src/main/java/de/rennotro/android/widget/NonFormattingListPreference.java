/*
 * ListPreference whose summary stays as plain text: the summary attribute from XML is kept, and
 * any later summary has % and $ replaced with spaces. getSummary returns the stored text as it is,
 * without the entry substitution the base class applies.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class NonFormattingListPreference extends ListPreference {
    private CharSequence summaryText = "";

    public NonFormattingListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            for (int i=0; i<attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeName(i).equalsIgnoreCase("summary")) {
                    summaryText = attrs.getAttributeValue(i);
                    break;
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public CharSequence getSummary() {
        return summaryText;
    }

    @Override
    public void setSummary(CharSequence summary) {
        try {
            String tempSummary = summary.toString();
            // Example: "50% $5" becomes "50   5"; a null summary throws, is caught, and leaves the
            // previous text.
            if (summary.toString().indexOf("%") != -1) tempSummary = tempSummary.replace("%", " ");
            if (summary.toString().indexOf("$") != -1) tempSummary = tempSummary.replace("$", " ");
            summaryText = tempSummary;
            super.setSummary(summaryText);
        } catch (Exception e) {

        }
    }
}
