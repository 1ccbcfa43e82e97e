/*
 * Keeps a color wheel and a hex text field in step and hands a final color to a caller's listener.
 * The dialog's content, holding the wheel, text field and close button, must be set before
 * setInitialColor runs, because it looks them up by id. Handed-over wheel colors go to the
 * listener and close the dialog.
 */
package de.rennotro.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.rennotro.cs.DebugLog;
import de.rennotro.cs.ViewIds;

public class ColorPickerDialog extends Dialog {

	public ColorPickerDialog(Context context, int theme) {
		super(context, theme);
		// Window features must be requested before content is added, so the title bar is dropped
		// here in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	
	public void setInitialColor(final ColorWheel.ColorChangeListener listener, int initialColor) {
		final ColorWheel wheel = (ColorWheel) findViewById(ViewIds.color_wheel);
		wheel.init(null, initialColor);
		final EditText entry = (EditText) findViewById(ViewIds.cw_textentry);
		
		entry.setText(DebugLog.hex(initialColor).toUpperCase());
		entry.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable editable) {
				// When the wheel listener calls setText, the field is normally unfocused, so this
				// skips those edits and only typed text moves the wheel.
				if (!entry.hasFocus())
					return;
				try {
					// Only a full eight-digit value is applied; parsing through long lets a value
					// like FF0000FF, above the int range, wrap into the int 0xFF0000FF.
					if (editable.toString().length() == 8)
						wheel.setColor((int) Long.parseLong(editable.toString(), 16));
					} catch (Exception e) {}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int id, KeyEvent arg2) {
				if (id == EditorInfo.IME_ACTION_DONE) {
					try {
						wheel.setColor((int) Long.parseLong(entry.getText().toString(), 16));
					} catch (NumberFormatException e) {}
				}
				// Returning false leaves the default handling of the done action in place.
				return false;
			}
		});
		
		wheel.addListener(new ColorWheel.ColorChangeListener() {
			
			@Override
			public void onColorChanged(int color, boolean handedOver) {
				try {
					if (!entry.getText().toString().equalsIgnoreCase(DebugLog.hex(color).toUpperCase()))
						entry.setText(DebugLog.hex(color).toUpperCase());
					if (!handedOver)
						return;
					if (listener != null)
						listener.onColorChanged(color, handedOver);
					dismiss();
				} catch (Exception e) {e.printStackTrace();}
			}
		});
		
		findViewById(ViewIds.cw_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					dismiss();
				} catch (Exception e) {}
			}
		});
	}
}
