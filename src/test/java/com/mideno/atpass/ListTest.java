package com.mideno.atpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.mideno.atpass.activities.ActivateTokenActivity;
import com.mideno.atpass.activities.GenerateOtpActivity;
import com.mideno.atpass.activities.NewTokenActivity;
import com.mideno.atpass.activities.TokensSelectionActivity;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.token.TokensManager;
import com.mideno.atpass.util.UniqueIDUtil;
import com.mideno.atpass.util.crypto.CryptoUtil;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * The token list, its menus, and the permissions and account every screen asks for.
 */
public class ListTest extends AppTest {

	@BeforeClass
	public static void startTds() throws Exception {
		Tds.start();
	}

	@After
	public void forgetAccount() {
		ReflectionHelpers.setStaticField(UniqueIDUtil.class, "accountName", "");
		ReflectionHelpers.callStaticMethod(UniqueIDUtil.class, "locateUniqueIDv2");
		CryptoUtil.initialize(true);
	}

	private static GridView grid(TokensSelectionActivity list) {
		idle();
		return (GridView) list.findViewById(R.id.grid_tokens_selection);
	}

	/** A long-press menu item on the token at this grid position. */
	private static RoboMenuItem onToken(int id, final int position) {
		return new RoboMenuItem(id) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void tokensShowSortedByNameAndATapOpensActivationOrTheOtp() throws Exception {
		TokensSelectionActivity list = tokenList();
		assertEquals(View.VISIBLE, list.findViewById(R.id.panel_token_status).getVisibility());
		list.findViewById(R.id.panel_token_status).performClick();
		opened(list, NewTokenActivity.class);

		TokenTest.submit(list, Tds.endpoint, "0007224963");
		Token bank = TokenTest.activated(list, TokenTest.BANK);
		GridView grid = grid(list);
		assertEquals(View.GONE, list.findViewById(R.id.panel_token_status).getVisibility());
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals("Example Bank", text(grid.getAdapter().getView(0, null, grid), R.id.grid_tokens_title));
		assertEquals("Sample Credit Union", text(grid.getAdapter().getView(1, null, grid), R.id.grid_tokens_title));

		grid.performItemClick(null, 1, 1);
		opened(list, ActivateTokenActivity.class);
		grid.performItemClick(null, 0, 0);
		assertEquals(bank.getUuid(), opened(list, GenerateOtpActivity.class).getIntent().getStringExtra(GenerateOtpActivity.EXT_TOKEN_UUID));

		// At the next start the token used last opens by itself.
		freshProcess();
		start(TokensSelectionActivity.class);
		assertEquals(bank.getUuid(), started(GenerateOtpActivity.class).getStringExtra(GenerateOtpActivity.EXT_TOKEN_UUID));
	}

	@Test
	public void longPressRenamesOrRemovesAToken() throws Exception {
		TokensSelectionActivity list = tokenList();
		Token token = TokenTest.activated(list, TokenTest.BANK);
		grid(list);

		list.onContextItemSelected(onToken(R.id.memu_rename, 0));
		Dialog rename = dialog();
		((EditText) ((ViewGroup) view(rename, android.R.id.custom)).getChildAt(0)).setText("");
		press(rename, android.R.id.button1);
		assertEquals("Example Bank", token.getAppInfo().getDisplayName());
		list.onContextItemSelected(onToken(R.id.memu_rename, 0));
		rename = dialog();
		((EditText) ((ViewGroup) view(rename, android.R.id.custom)).getChildAt(0)).setText("My Bank");
		press(rename, android.R.id.button1);
		TokensManager.getInstance().reloadToken(token.getUuid());
		assertEquals("My Bank", TokensManager.getInstance().getToken(token.getUuid()).getAppInfo().getDisplayName());
		assertEquals("My Bank", text(grid(list).getAdapter().getView(0, null, grid(list)), R.id.grid_tokens_title));

		list.onContextItemSelected(onToken(R.id.menu_remove, 0));
		Dialog remove = dialog();
		assertEquals(string(R.string.activate_dialog_remove_token_message).replace("{0}", "My Bank"), message(remove));
		press(remove, android.R.id.button2);
		assertEquals(1, TokensManager.getInstance().getTokenList().length);
		list.onContextItemSelected(onToken(R.id.menu_remove, 0));
		press(dialog(), android.R.id.button1);
		assertNull(TokensManager.getInstance().getTokenList());
		grid(list);
		assertEquals(View.VISIBLE, list.findViewById(R.id.panel_token_status).getVisibility());
	}

	@Test
	public void newTokenIsRefusedAtEightTokens() throws Exception {
		TokensSelectionActivity list = tokenList();
		for (String code : new String[] { "0007224941", "0007224952", "0007224963", "0007224974", "0007224985",
				"0007224996", "0007224917" }) {
			TokenTest.submit(list, Tds.endpoint, code);
		}
		list.onOptionsItemSelected(new RoboMenuItem(R.id.nav_new_token));
		opened(list, NewTokenActivity.class);
		TokenTest.submit(list, Tds.endpoint, "0007224928");
		assertEquals(8, TokensManager.getInstance().getTokenList().length);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.nav_new_token));
		assertEquals(string(R.string.token_max_limit), message(dialog()));
		assertNull(started(NewTokenActivity.class));
	}

	@Test
	public void deniedPermissionWarnsAndExitClosesTheScreen() {
		TokensSelectionActivity list = tokenList();
		String[] asked = shadowOf(list).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS)));

		list.onRequestPermissionsResult(0, new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		Dialog warning = dialog();
		assertEquals(Html.fromHtml(string(R.string.missing_permissions)).toString(), message(warning));
		press(warning, android.R.id.button2);
		assertTrue(list.isFinishing());
	}

	@Test
	public void pickedAccountRekeysTheStoreAndReloadsTheTokens() throws Exception {
		TokensSelectionActivity list = tokenList();
		pick(list, "user@example.com");
		Token token = TokenTest.activated(list, TokenTest.BANK);

		// A new process knows no account: the tokens stored under it stay unreadable until it is picked.
		freshProcess();
		forgetAccount();
		list = start(TokensSelectionActivity.class);
		Token unread = TokensManager.getInstance().getToken(token.getUuid());
		assertTrue(unread == null || !token.getActivationKey().equals(unread.getActivationKey()));
		pick(list, "user@example.com");
		assertEquals("user@example.com", UniqueIDUtil.retrieveAccountName());
		assertEquals(token.getActivationKey(), TokensManager.getInstance().getToken(token.getUuid()).getActivationKey());
	}

	private static void pick(Activity screen, String account) {
		Intent picker = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
	}
}
