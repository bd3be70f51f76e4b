/*
 * Stand-in for android.support.v4.text.HtmlCompat of the support library: only
 * com.android.support:support-compat 28.0.0 holds it, and that version breaks appcompat-v7 25.3.1,
 * which this app builds on. It hands on to the framework's android.text.Html.
 */
package android.support.v4.text;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public final class HtmlCompat {

	public static final int FROM_HTML_MODE_LEGACY = 0;

	private HtmlCompat() {
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String source, int flags) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(source, flags) : Html.fromHtml(source);
	}
}
