/*
 * Robolectric tests of downloading a token in New token and activating it in Activate token
 * against the test TDS server started once for the class. The helpers chain: newToken opens the
 * screen, submit fills it in, clears the server's output and waits for the download's progress
 * dialog to end, and activated reads the confirmation code the server printed and confirms it. The
 * tests cover a right and a wrong code, HTTPS, unknown codes, replacing a token already held, a
 * token with no system id, the input and network errors, and removing a token before activation.
 */
package com.mideno.atpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mideno.atpass.activities.ActivateTokenActivity;
import com.mideno.atpass.activities.NewTokenActivity;
import com.mideno.atpass.activities.TokensSelectionActivity;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.token.TokensManager;

import org.holoeverywhere.app.ProgressDialog;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Downloading and activating tokens from the TDS stand-in.
 */
public class TokenTest extends AppTest {

	static final String BANK = "0007224941";
	static final String UNION = "0007224963";
	/** Issued with no system id. */
	static final String TRAVEL = "0007224939";

	@BeforeClass
	public static void startTds() throws Exception {
		// Shares the one server with StartTest, since Tds.start launches it only once.
		Tds.start();
	}

	static NewTokenActivity newToken(TokensSelectionActivity list) {
		// Selects New token from the list's menu and expects NewTokenActivity to be the screen
		// opened.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.nav_new_token));
		return opened(list, NewTokenActivity.class);
	}

	static NewTokenActivity submit(TokensSelectionActivity list, String endpoint, String code) throws Exception {
		return submit(newToken(list), endpoint, code);
	}

	/** Fills in New token and submits it; returns once the download has ended. */
	static NewTokenActivity submit(NewTokenActivity newToken, String endpoint, String code) throws Exception {
		type(newToken, R.id.newtoken_endpoint, endpoint);
		type(newToken, R.id.newtoken_retrieval_code, code);
		// Clearing the server's output first means Tds.confirmationCode can only find a code
		// printed for this download.
		Tds.lines.clear();
		newToken.onOptionsItemSelected(new RoboMenuItem(R.id.nav_btn_submit));
		// Waits until the latest dialog is no longer a HoloEverywhere ProgressDialog or has
		// stopped showing, which marks the end of the download with either result.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		return newToken;
	}

	/** Downloads a token and activates it with the confirmation code the TDS printed. */
	static Token activated(TokensSelectionActivity list, String code) throws Exception {
		ActivateTokenActivity activate = opened(submit(list, Tds.endpoint, code), ActivateTokenActivity.class);
		type(activate, R.id.activate_confirm_code, Tds.confirmationCode(code));
		activate.onOptionsItemSelected(new RoboMenuItem(R.id.nav_activate_confirm));
		// The positive button closes the success dialog, after which the activity must be
		// finishing. The token is then looked up by the uuid extra of the activation screen.
		press(dialog(), android.R.id.button1);
		assertTrue(activate.isFinishing());
		return TokensManager.getInstance().getToken(activate.getIntent().getStringExtra(ActivateTokenActivity.EXT_TOKEN_UUID));
	}

	@Test
	public void downloadedTokenIsActivatedByItsConfirmationCode() throws Exception {
		ActivateTokenActivity activate = opened(submit(tokenList(), Tds.endpoint, BANK), ActivateTokenActivity.class);
		String uuid = activate.getIntent().getStringExtra(ActivateTokenActivity.EXT_TOKEN_UUID);
		Token token = TokensManager.getInstance().getToken(uuid);
		// The activation screen shows the system id, the token's own activation key and the
		// display name sent by the server.
		assertEquals("EXB0001", text(activate, R.id.activate_sys_id));
		assertEquals(token.getActivationKey(), text(activate, R.id.activate_key));
		assertEquals("Example Bank", text(activate, R.id.activate_token_title));
		String code = Tds.confirmationCode(BANK);

		// The wrong code is "0000" unless the real one happens to be "0000", in which case it is
		// "0001", so it always differs.
		type(activate, R.id.activate_confirm_code, code.equals("0000") ? "0001" : "0000");
		activate.onOptionsItemSelected(new RoboMenuItem(R.id.nav_activate_confirm));
		// A wrong code shows the failure message and leaves the token inactive.
		assertEquals(string(R.string.activate_dialog_token_fail_msg), message(dialog()));
		assertFalse(token.isActivated());

		type(activate, R.id.activate_confirm_code, code);
		activate.onOptionsItemSelected(new RoboMenuItem(R.id.nav_activate_confirm));
		assertEquals(string(R.string.activate_dialog_token_success_message), message(dialog()));
		assertTrue(token.isActivated());
	}

	@Test
	public void useSslDownloadsOverHttps() throws Exception {
		// The HTTPS server starts only for this test. The Use SSL box is checked before submitting
		// to its endpoint.
		Tds.startHttps();
		NewTokenActivity newToken = newToken(tokenList());
		((CheckBox) newToken.findViewById(R.id.newtoken_ssl_chk)).setChecked(true);
		ActivateTokenActivity activate = opened(submit(newToken, Tds.httpsEndpoint, BANK), ActivateTokenActivity.class);
		assertEquals("EXB0001", text(activate, R.id.activate_sys_id));
	}

	@Test
	public void unknownCodeEndsInDownloadFailed() throws Exception {
		submit(tokenList(), Tds.endpoint, "0000000001");
		// An unknown retrieval code gives the download-failed message. The list of tokens is
		// expected to be null rather than empty when none is stored.
		assertEquals(string(R.string.new_token_dialog_dl_fail), message(dialog()));
		assertNull(TokensManager.getInstance().getTokenList());
	}

	@Test
	public void sameTokenAgainAsksToReplaceIt() throws Exception {
		TokensSelectionActivity list = tokenList();
		Token first = activated(list, BANK);
		// Downloading BANK a second time asks whether to replace the token, naming it by display
		// name.
		submit(list, Tds.endpoint, BANK);
		Dialog replace = dialog();
		assertEquals(string(R.string.new_token_dialog_replace_token_msg).replace("{0}", "Example Bank"), message(replace));
		press(replace, android.R.id.button1);
		// Accepting reopens activation for the same uuid. There is still one token, it is inactive
		// again and the key shown is the replaced token's new key.
		ActivateTokenActivity activate = opened(list, ActivateTokenActivity.class);
		assertEquals(first.getUuid(), activate.getIntent().getStringExtra(ActivateTokenActivity.EXT_TOKEN_UUID));
		Token replaced = TokensManager.getInstance().getToken(first.getUuid());
		assertEquals(1, TokensManager.getInstance().getTokenList().length);
		assertFalse(replaced.isActivated());
		assertEquals(replaced.getActivationKey(), text(activate, R.id.activate_key));
	}

	@Test
	public void eachReplacePromptNamesItsOwnToken() throws Exception {
		TokensSelectionActivity list = tokenList();
		Token bank = activated(list, BANK);
		Token union = activated(list, UNION);
		NewTokenActivity newToken = newToken(list);
		submit(newToken, Tds.endpoint, BANK);
		// The first prompt is declined with the negative button. The second prompt must then name
		// the credit union, not the bank from the earlier prompt.
		press(dialog(), android.R.id.button2);
		submit(newToken, Tds.endpoint, UNION);
		Dialog replace = dialog();
		assertEquals(string(R.string.new_token_dialog_replace_token_msg).replace("{0}", "Sample Credit Union"), message(replace));
		press(replace, android.R.id.button1);
		// Accepting replaces only the union token, so the bank token stays activated.
		assertTrue(TokensManager.getInstance().getToken(bank.getUuid()).isActivated());
		assertFalse(TokensManager.getInstance().getToken(union.getUuid()).isActivated());
	}

	@Test
	public void tokenWithNoSystemIdIsAddedBesideAnother() throws Exception {
		TokensSelectionActivity list = tokenList();
		submit(list, Tds.endpoint, BANK);
		// TRAVEL has no system id, so it is added beside the BANK token with no replace prompt,
		// leaving two tokens.
		ActivateTokenActivity activate = opened(submit(list, Tds.endpoint, TRAVEL), ActivateTokenActivity.class);
		assertEquals("Test Insurance Travel", text(activate, R.id.activate_token_title));
		assertEquals(2, TokensManager.getInstance().getTokenList().length);
	}

	@Test
	public void newTokenShowsWhatStopsADownload() throws Exception {
		TokensSelectionActivity list = tokenList();
		((TextView) view(newToken(list), R.id.newtoken_retrieval_code)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
		// "host:" fails the endpoint check before any download. An empty code gives its own
		// message, and port 1 on localhost gives the I/O failure.
		submit(list, "host:", BANK);
		assertEquals(string(R.string.new_token_dialog_validTds), message(dialog()));
		submit(list, Tds.endpoint, "");
		assertEquals(string(R.string.new_token_dialog_retrieval_empty), message(dialog()));
		submit(list, "localhost:1", BANK);
		assertEquals(string(R.string.new_token_dialog_dl_fail_io), message(dialog()));
		// With no active network the submit stops at the connection message. None of these
		// attempts stores a token.
		shadowOf(list.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		submit(list, Tds.endpoint, BANK);
		assertEquals(string(R.string.new_token_dialog_conn), message(dialog()));
		assertNull(TokensManager.getInstance().getTokenList());
	}

	@Test
	public void activationWarnsOnAnEmptyCodeAndRemovesTheToken() throws Exception {
		TokensSelectionActivity list = tokenList();
		ActivateTokenActivity activate = opened(submit(list, Tds.endpoint, BANK), ActivateTokenActivity.class);
		// Confirming with no code typed only warns. Removing then confirms with the positive
		// button, finishes the screen and leaves no token, so the list shows its status panel
		// again.
		activate.onOptionsItemSelected(new RoboMenuItem(R.id.nav_activate_confirm));
		assertEquals(string(R.string.activate_dialog_confirm_code_empty), message(dialog()));
		activate.onOptionsItemSelected(new RoboMenuItem(R.id.nav_activate_remove));
		press(dialog(), android.R.id.button1);
		assertTrue(activate.isFinishing());
		assertNull(TokensManager.getInstance().getTokenList());
		assertEquals(View.VISIBLE, list.findViewById(R.id.panel_token_status).getVisibility());
	}
}
