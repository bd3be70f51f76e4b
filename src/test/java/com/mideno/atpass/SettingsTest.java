/*
 * Robolectric tests of the Settings screen, which is opened from the token list's menu through the
 * settings helper. Setting the language preference to a new value is expected to finish Settings
 * and restart through MainActivity into a token list in that language, and the choice must last
 * across freshProcess even when the system locale differs. The endpoint tests drive the preference
 * dialog through enter, check that a valid value becomes the default TDS used by New token, that
 * an invalid one is refused with a toast, and that the reset entry brings back
 * Constant.DEFAULT_TDS_ENDPOINT.
 */
package com.mideno.atpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.mideno.atpass.activities.MainActivity;
import com.mideno.atpass.activities.NewTokenActivity;
import com.mideno.atpass.activities.TokenPreferenceActivity;
import com.mideno.atpass.activities.TokensSelectionActivity;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The Settings screen: default TDS, reset, language.
 */
public class SettingsTest extends AppTest {

	/**
	 * Selects the Preferences menu item, expects TokenPreferenceActivity to be the next screen
	 * opened and calls idle before handing it back.
	 */
	static TokenPreferenceActivity settings(TokensSelectionActivity list) {
		list.onOptionsItemSelected(new RoboMenuItem(R.id.nav_preference));
		TokenPreferenceActivity settings = opened(list, TokenPreferenceActivity.class);
		idle();
		return settings;
	}

	@Test
	public void choosingChineseBringsTheAppBackInChinese() {
		TokenPreferenceActivity settings = settings(tokenList());
		((ListPreference) settings.findPreference("prefs_language")).setValue("zh_CN");
		// Only setting the value, with no click, is expected to start MainActivity with
		// EXTRA_RESTART true and to finish Settings.
		MainActivity main = opened(settings, MainActivity.class);
		assertTrue(main.getIntent().getBooleanExtra(MainActivity.EXTRA_RESTART, false));
		assertTrue(settings.isFinishing());
		TokensSelectionActivity list = opened(main, TokensSelectionActivity.class);
		// The list now resolves its strings from the Chinese resources.
		assertEquals("尚无令牌。点击此处添加。", list.getString(R.string.label_no_token));
		assertEquals("安全", list.getSupportActionBar().getTitle());
		// The restarted list carries FLAG_ACTIVITY_CLEAR_TASK, so the screens opened before the
		// change are dropped.
		assertTrue((list.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

		// A later start, in a new process on an English system, keeps the choice.
		freshProcess();
		// The system locale and qualifiers go back to US English after the new process starts, so
		// a Chinese title can only come from the stored preference.
		Locale.setDefault(Locale.US);
		RuntimeEnvironment.setQualifiers("en-rUS");
		list = start(TokensSelectionActivity.class);
		assertEquals("安全", list.getSupportActionBar().getTitle());
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void onAnotherSystemLanguageTheChoiceSurvivesANewStart() {
		TokenPreferenceActivity settings = settings(tokenList());
		((ListPreference) settings.findPreference("prefs_language")).setValue("zh_CN");
		freshProcess();
		Locale.setDefault(Locale.FRANCE);
		RuntimeEnvironment.setQualifiers("fr-rFR");
		assertEquals("安全", start(TokensSelectionActivity.class).getSupportActionBar().getTitle());
	}

	@Test
	public void choosingTheLanguageAlreadySetDoesNotRestart() {
		TokenPreferenceActivity settings = settings(tokenList());
		((ListPreference) settings.findPreference("prefs_language")).setValue("en_US");
		// en_US is already the current language, so Settings stays open and starts nothing.
		assertFalse(settings.isFinishing());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void aValidEndpointBecomesTheDefaultAndResetBringsBackTheFirst() {
		TokensSelectionActivity list = tokenList();
		TokenPreferenceActivity settings = settings(list);
		EditTextPreference endpoint = (EditTextPreference) settings.findPreference("prefs_endpoint");
		// Before any edit, the summary shows the built-in endpoint.
		assertEquals(Constant.DEFAULT_TDS_ENDPOINT, endpoint.getSummary());

		enter(settings, endpoint, "tds.bank.example:8443");
		assertEquals("tds.bank.example:8443", endpoint.getSummary());
		list.onOptionsItemSelected(new RoboMenuItem(R.id.nav_new_token));
		// The new default is expected to prefill New token's endpoint field.
		assertEquals("tds.bank.example:8443", text(opened(list, NewTokenActivity.class), R.id.newtoken_endpoint));

		// A trailing colon with no port fails isEndpointValid. It shows the validTds toast and
		// leaves the previous default in place.
		enter(settings, endpoint, "tds.bank.example:");
		assertEquals(string(R.string.new_token_dialog_validTds), ShadowToast.getTextOfLatestToast());
		assertEquals("tds.bank.example:8443", ApplicationManager.getInstance().getDefaultTDS());

		// Item 1 is the reset entry. Its confirmation dialog's positive button restores the
		// default in ApplicationManager and in the preference summary.
		settings.getListView().performItemClick(null, 1, 1);
		press(dialog(), android.R.id.button1);
		assertEquals(Constant.DEFAULT_TDS_ENDPOINT, ApplicationManager.getInstance().getDefaultTDS());
		assertEquals(Constant.DEFAULT_TDS_ENDPOINT, endpoint.getSummary());
	}

	/** Types a value into the endpoint's dialog and presses OK. */
	private static void enter(TokenPreferenceActivity settings, EditTextPreference endpoint, String value) {
		// Item 0 is the endpoint preference. Its click opens the edit dialog whose positive button
		// is pressed below.
		settings.getListView().performItemClick(null, 0, 0);
		endpoint.getEditText().setText(value);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
