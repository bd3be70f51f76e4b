/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.widget.EditText (see
 * org.holoeverywhere.app.Dialog): the framework's android.widget.EditText.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class EditText extends android.widget.EditText {

	public EditText(Context context) {
		super(context);
	}
}
