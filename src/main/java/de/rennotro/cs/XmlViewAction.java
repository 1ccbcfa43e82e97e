package de.rennotro.cs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The "Show XML" action of an invalid-XML alert: opens the XML in XMLEditor at the parser's error,
 * the DAW profile fileName when one is given, else the current MIDI map.
 */
class XmlViewAction implements DialogInterface.OnClickListener {

	private final Context context;
	private final String error;
	private final String fileName;

	XmlViewAction(Context context, String error) {
		this(context, error, null);
	}

	XmlViewAction(Context context, String error, String fileName) {
		this.context = context;
		this.error = error;
		this.fileName = fileName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			Intent intent = new Intent(context, XMLEditor.class);
			intent.putExtra("error", error);
			if (fileName != null) intent.putExtra("XML", fileName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {}
	}
}
