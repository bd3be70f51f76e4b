/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.widget.Toast (see org.holoeverywhere.app.Dialog):
 * makeText and LENGTH_LONG come from the framework's android.widget.Toast.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

	private Toast(Context context) {
		super(context);
	}
}
