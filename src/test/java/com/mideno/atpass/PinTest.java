package com.mideno.atpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.hamcrest.CoreMatchers.anyOf;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import android.app.Dialog;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mideno.atpass.activities.AboutActivity;
import com.mideno.atpass.activities.ActivateTokenActivity;
import com.mideno.atpass.activities.MainActivity;
import com.mideno.atpass.activities.PINInputActivity;
import com.mideno.atpass.activities.PINSetupActivity;
import com.mideno.atpass.activities.TokenPreferenceActivity;
import com.mideno.atpass.activities.TokensSelectionActivity;
import com.mideno.atpass.datasource.AndroidCompositeDataSource;
import com.mideno.atpass.datasource.IDataSource;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.exception.DataAccessException;
import com.mideno.atpass.security.PinManager;
import com.mideno.atpass.token.TokensManager;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Setting up the PIN, unlocking with it, the idle lock and the PIN setting.
 */
public class PinTest extends AppTest {

	@BeforeClass
	public static void startTds() throws Exception {
		Tds.start();
	}

	private static void setUp(PINSetupActivity setup, String pin, String again) {
		type(setup, R.id.txt_input_pin, pin);
		type(setup, R.id.txt_retype_pin, again);
		setup.onOptionsItemSelected(new RoboMenuItem(R.id.nav_id_confirm));
	}

	private static void unlock(PINInputActivity input, String pin) {
		type(input, R.id.enter_pin1, pin.substring(0, 1));
		type(input, R.id.enter_pin2, pin.substring(1, 2));
		type(input, R.id.enter_pin3, pin.substring(2, 3));
		type(input, R.id.enter_pin4, pin.substring(3, 4));
		input.findViewById(R.id.btn_enter_pin).performClick();
	}

	/** The PIN entry screen of the app started again after its PIN was set to 1234. */
	private static PINInputActivity pinEntry() throws Exception {
		PinManager.getInstance().savePin("1234");
		ApplicationManager.getInstance().setPinEnabled(true);
		freshProcess();
		return start(PINInputActivity.class);
	}

	@Test
	public void pinTypedTwiceIsSavedAndUnlocksTheApp() {
		PINSetupActivity setup = start(PINSetupActivity.class);
		setUp(setup, "1234", "1234");
		assertTrue(ApplicationManager.getInstance().isPinEnabled());
		opened(setup, TokensSelectionActivity.class);

		freshProcess();
		PINInputActivity input = start(PINInputActivity.class);
		unlock(input, "1234");
		assertTrue(input.isFinishing());
		opened(input, TokensSelectionActivity.class);
	}

	@Test
	public void pinSetupRefusesAMismatchOrABadPinAndSkipTurnsThePinOff() {
		PINSetupActivity setup = start(PINSetupActivity.class);
		setUp(setup, "1234", "4321");
		assertEquals(string(R.string.pin_not_match), message(dialog()));
		setUp(setup, "12a4", "12a4");
		assertEquals(string(R.string.dialog_msg_pin_numeric), message(dialog()));
		assertFalse(setup.isFinishing());

		setup.onOptionsItemSelected(new RoboMenuItem(R.id.nav_id_skip));
		assertFalse(ApplicationManager.getInstance().isPinEnabled());
		assertFalse(ApplicationManager.getInstance().isFirstApplicationStart());
		opened(setup, TokensSelectionActivity.class);
	}

	@Test
	public void pinScreensTakeOtherKeyboardActionsAndAClosedEntryStopsListening() {
		PINSetupActivity setup = start(PINSetupActivity.class);
		((TextView) view(setup, R.id.txt_retype_pin)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(setup.isFinishing());
		setUp(setup, "1234", "1234");

		freshProcess();
		Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<PINInputActivity> entry = Robolectric.buildActivity(PINInputActivity.class, started(PINInputActivity.class)).setup();
		type(entry.get(), R.id.enter_pin4, "4");
		((TextView) view(entry.get(), R.id.enter_pin4)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(entry.get().isFinishing());
		entry.pause().stop().destroy();
		assertFalse(((List<?>) ReflectionHelpers.getField(PinManager.getInstance(), "challengeTimerListener")).contains(entry.get()));
		assertFalse(((List<?>) ReflectionHelpers.getField(PinManager.getInstance(), "challengeCountdownListener")).contains(entry.get()));
	}

	@Test
	public void pinThatCannotBeStoredIsNotTurnedOn() {
		PINSetupActivity setup = start(PINSetupActivity.class);
		final IDataSource store = AndroidCompositeDataSource.getInstance();
		PinManager.getInstance().setDataSource((IDataSource) Proxy.newProxyInstance(IDataSource.class.getClassLoader(),
				new Class<?>[] { IDataSource.class }, (proxy, method, args) -> {
					if (method.getName().equals("savePinHash")) {
						throw new DataAccessException("storage full", null);
					}
					return method.invoke(store, args);
				}));
		setUp(setup, "1234", "1234");
		assertFalse(ApplicationManager.getInstance().isPinEnabled());
		assertFalse(setup.isFinishing());
		assertEquals(string(R.string.msg_general_exception), ShadowToast.getTextOfLatestToast());

		setup.onOptionsItemSelected(new RoboMenuItem(R.id.nav_id_skip));
		TokenPreferenceActivity settings = SettingsTest.settings(opened(setup, TokensSelectionActivity.class));
		settings.getListView().performItemClick(null, 2, 2);
		Dialog pinSetup = dialog();
		type(pinSetup, R.id.prefs_pin_enter, "5678");
		type(pinSetup, R.id.prefs_pin_enterAgain, "5678");
		press(pinSetup, android.R.id.button1);
		assertFalse(ApplicationManager.getInstance().isPinEnabled());
		assertFalse(((CheckBoxPreference) settings.findPreference("prefs_pin_enable")).isChecked());
	}

	@Test
	public void fourthWrongPinLocksTheFieldsAndOffersAWipe() throws Exception {
		TokenTest.activated(tokenList(), TokenTest.BANK);
		PINInputActivity input = pinEntry();
		for (int i = 0; i < 3; i++) {
			unlock(input, "9999");
			assertEquals(string(R.string.dialog_msg_pin_varfiy_fail), message(dialog()));
		}
		unlock(input, "9999");
		String minutes = " " + string(R.string.minutes);
		String penalty = string(R.string.next_attempt);
		assertThat(text(input, R.id.count_down), anyOf(equalTo(MessageFormat.format(penalty, 15 + minutes)),
				equalTo(MessageFormat.format(penalty, 14 + minutes))));
		assertEquals(View.VISIBLE, input.findViewById(R.id.count_down).getVisibility());
		assertFalse(input.findViewById(R.id.enter_pin1).isEnabled());
		assertFalse(input.findViewById(R.id.btn_enter_pin).isEnabled());

		Dialog wipe = dialog();
		assertEquals(string(R.string.dialog_msg_confirm_wiped_data), message(wipe));
		press(wipe, android.R.id.button1);
		press(dialog(), android.R.id.button1);
		opened(input, TokensSelectionActivity.class);
		assertNull(TokensManager.getInstance().getTokenList());
		assertFalse(ApplicationManager.getInstance().isPinEnabled());
		assertEquals(0, PinManager.getInstance().getCurrentChallenge().getRetryCount());
		assertNull(PinManager.getInstance().getCurrentChallenge().getNextRetryTime());
	}

	@Test
	public void screenLeftOverTenSecondsAsksForThePin() throws Exception {
		Token token = TokenTest.activated(tokenList(), TokenTest.BANK);
		unlock(pinEntry(), "1234");
		ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class,
				new android.content.Intent().putExtra(ActivateTokenActivity.EXT_TOKEN_UUID, token.getUuid())).setup();
		started(AboutActivity.class);

		about.pause().stop();
		ReflectionHelpers.setField(about.get(), "exitTime", new Date().getTime() - 9000);
		about.restart().start().resume();
		assertNull(started(PINInputActivity.class));

		about.pause().stop();
		ReflectionHelpers.setField(about.get(), "exitTime", new Date().getTime() - 11000);
		about.restart().start().resume();
		PINInputActivity input = opened(about.get(), PINInputActivity.class);
		assertTrue(input.getIntent().getBooleanExtra(PINInputActivity.EXT_PROMPT_IMMEDIATE, false));
		about.pause().stop();
		unlock(input, "1234");
		assertTrue(input.isFinishing());
		assertNull(started(TokensSelectionActivity.class));
		about.restart().start().resume();
		assertNull(started(PINInputActivity.class));

		// Back leaves the PIN screen only through MainActivity, which asks for the PIN again.
		about.pause().stop();
		ReflectionHelpers.setField(about.get(), "exitTime", new Date().getTime() - 11000);
		about.restart().start().resume();
		input = opened(about.get(), PINInputActivity.class);
		input.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		opened(opened(input, MainActivity.class), PINInputActivity.class);
	}

	@Test
	public void pinSettingTurnsThePinOffAndOnThroughItsSetupDialog() throws Exception {
		tokenList();
		unlock(pinEntry(), "1234");
		TokenPreferenceActivity settings = SettingsTest.settings(start(TokensSelectionActivity.class));
		CheckBoxPreference pin = (CheckBoxPreference) settings.findPreference("prefs_pin_enable");
		assertTrue(pin.isChecked());

		settings.getListView().performItemClick(null, 2, 2);
		assertFalse(ApplicationManager.getInstance().isPinEnabled());
		assertFalse(pin.isChecked());

		settings.getListView().performItemClick(null, 2, 2);
		Dialog setup = dialog();
		type(setup, R.id.prefs_pin_enter, "5678");
		type(setup, R.id.prefs_pin_enterAgain, "5679");
		assertEquals(string(R.string.dialog_msg_pin_not_match), text(setup, R.id.prefs_pin_setup_status));
		press(setup, android.R.id.button1);
		assertEquals(string(R.string.pin_not_match), message(dialog()));
		assertFalse(ApplicationManager.getInstance().isPinEnabled());
		assertFalse(pin.isChecked());

		settings.getListView().performItemClick(null, 2, 2);
		setup = dialog();
		type(setup, R.id.prefs_pin_enter, "5678");
		type(setup, R.id.prefs_pin_enterAgain, "5678");
		press(setup, android.R.id.button1);
		assertTrue(ApplicationManager.getInstance().isPinEnabled());
		assertTrue(pin.isChecked());
		freshProcess();
		unlock(start(PINInputActivity.class), "5678");
	}
}
