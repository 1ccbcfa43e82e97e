package de.rennotro.cs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * The "Show XML" action of an invalid-XML alert: opens the XML in XMLEditor at the parser's error.
 */
class XmlViewAction implements DialogInterface.OnClickListener {

	private final Context context;
	private final String error;

	XmlViewAction(Context context, String error) {
		this.context = context;
		this.error = error;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			Intent intent = new Intent(context, XMLEditor.class);
			intent.putExtra("error", error);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {}
	}
}
