/*
 * A ListPreference whose dialog lets the user check several entries and stores the checked entry
 * values as one string joined by "|". restoreChecked splits the stored value to set checkedItems
 * before the dialog is built, item clicks update that array, and onDialogClosed joins the checked
 * values back into the stored value. Setting an empty title saves the old title and summary, and a
 * click while the title is empty restores them instead of opening the dialog.
 */
package de.rennotro.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;

public class MultiChoicePreference extends ListPreference {
	private boolean checkedItems[];
	private CharSequence savedTitle;
	private CharSequence savedSummary;

	public MultiChoicePreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// One checked flag per entry; setEntries reallocates it when the entries change.
		checkedItems = new boolean[getEntries().length];
	}
	
	/**
	 *	With an empty title no dialog is shown; the saved title and summary are restored instead.
	 */
	@Override
	public void onClick() {
		if (getTitle().toString().trim().length() == 0) {
			setTitle(savedTitle);
			setSummary(savedSummary);
		}
		else super.onClick();
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] entryValues = getEntryValues();
		
		if (positiveResult && entryValues != null) {
			StringBuffer value = new StringBuffer();
			
			// With values a, b and c and only a and c checked, this builds "a|c|".
			for (int i = 0; i < Math.min(getEntries().length, entryValues.length); i++) {
				if (checkedItems[i]) {
					value.append(entryValues[i]);
					value.append("|");
				}
			}
			
			// The listener gets the buffer with its trailing "|"; if it returns false, the stored
			// value stays unchanged.
			if (callChangeListener(value)) {
				String val = value.toString();
			
				// Drops the trailing separator; with nothing checked, an empty string is stored.
				if (val.length() > 0) val = val.substring(0, val.length()-1);

				setValue(val);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();
		
		// Each entry needs a value at the same index, which is why the values may outnumber the
		// entries but not the other way round.
		if (entries == null || entryValues == null || entries.length > entryValues.length) {
			throw new IllegalStateException("MultiChoicePreference - entries can not be larger than values");
		}
	
		restoreChecked();
		
		builder.setMultiChoiceItems(entries, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checkedItems[which] = isChecked;
			}
		});
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		checkedItems = new boolean[entries.length];
	}

	@Override
	public void setTitle(CharSequence title) {
		// Saves the title and summary only when a non-empty title is cleared, so onClick can
		// restore them.
		if (title.length() == 0 && getTitle().length() > 0) {
			savedTitle = getTitle();
			savedSummary = getSummary();
		}
		super.setTitle(title);
	}

	public static String[] splitValues(CharSequence value) {
	       if (value == null || "".equals(value)) return null;
	       // Splits on a literal pipe, so "a|c" gives ["a", "c"]; null or "" gives null. The cast
	       // requires the value to be a String.
	       return ((String)value).split("\\|");
	}

	private void restoreChecked() {
		CharSequence[] values = getEntryValues();
		String[] saved = splitValues(getValue());
		Arrays.fill(checkedItems, false);
		
		if (saved != null) {
			// Saved values are trimmed and matched to the first equal entry value; all flags are
			// cleared first, then set for the saved values.
			for (int i = 0; i < saved.length; i++) {
				String val = saved[i].trim();
		        	
				for (int j=0; j < values.length; j++) {
					CharSequence entry = values[j];
				            
					// A saved value with no equal entry value is ignored.
					if (entry.equals(val)) {
				                checkedItems[j] = true;
				                break;
				        }
				}
			}
		}
	}
}
