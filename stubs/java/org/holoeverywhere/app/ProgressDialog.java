/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.ProgressDialog (see Dialog): an AlertDialog
 * with a spinning progress bar under its message.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.widget.ProgressBar;

public class ProgressDialog extends AlertDialog {

	private ProgressDialog(Context context, CharSequence title, CharSequence message) {
		super(context, title, message);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context, title, message);
		ProgressBar bar = new ProgressBar(context);
		bar.setIndeterminate(indeterminate);
		dialog.addView(bar);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
