/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.Dialog: HoloEverywhere is served only as an
 * apklib that needs ActionBarSherlock and the Android SDK's apklib build. It is the framework's
 * android.app.Dialog, which the activities' onCreateDialog hands back.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.app.Dialog {

	public Dialog(Context context) {
		super(context);
	}
}
