/*
 * Shows the stored tokens in a grid and sends the user on to activation, one-time-password
 * generation, new-token creation or preferences. On creation it requests permissions, may launch a
 * Google account picker, wires the grid to a TokenSelectionAdapter, and registers both that
 * adapter and itself as token-list listeners on the shared TokensManager. If the last used token
 * is activated, it then goes straight to the OTP screen. The fields isInit, isStartNewActivity and
 * exitTime together decide in onResume whether a return from the background must pass through the
 * PIN screen. Remove and rename come from a long-press context menu and report failures through
 * one managed error dialog.
 */
package com.mideno.atpass.activities;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.text.HtmlCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;
import com.mideno.atpass.R;
import com.mideno.atpass.adapter.TokenSelectionAdapter;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.token.TokenListLoadedListener;
import com.mideno.atpass.token.TokensManager;
import com.mideno.atpass.util.CheckPermissionsUtil;
import com.mideno.atpass.util.UniqueIDUtil;
import com.mideno.atpass.util.crypto.CryptoUtil;

import java.text.MessageFormat;
import java.util.Date;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.EditText;

public class TokensSelectionActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, TokenListLoadedListener
{
	/**
	 * Id of the managed error dialog; showDialog with this id makes onCreateDialog build it.
	 */
	private static final int DIALOG_EXCEPTION = 4;
	private GridView gridView;
	private TokenSelectionAdapter listAdapter;
	private LinearLayout statusPanel;
	/**
	 * Milliseconds recorded in onStop when the app left without this activity starting another
	 * screen; 0 means there is no pending record.
	 */
	private long exitTime;
	/**
	 * Set by the overridden startActivity so onStop and onResume can tell a move to one of this
	 * app's screens from a trip to the background.
	 */
	boolean isStartNewActivity = false;
	/**
	 * True only between init and the first onResume, so the launch itself never triggers the PIN
	 * check.
	 */
	boolean isInit = false;

	/**
	 * Created with no looper argument, so it binds to the looper of the thread that first loads
	 * this class; execute posts through it.
	 */
	private static Handler handler = new Handler();
	
	//=========================================================================================================
	// allow user to pick a Google account
	//=========================================================================================================
	int PICK_ACCOUNT_REQUEST = 10;

	//=========================================================================================================
	// Android lifecycle method
	//=========================================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tokens_selection);
		// Permission answers arrive in onRequestPermissionsResult under
		// Constant.REQUEST_PERMISSIONS.
		CheckPermissionsUtil.checkAndRequestPermissions(this);
		//=========================================================================================================
		// * prompt user for account picker
		//=========================================================================================================
		doAccountPicker();
		// init must run after setContentView, because it looks up the grid and the status panel in
		// that layout.
		init();
	}

	private void init()
	{
		// Marks the coming first resume as part of launch; onResume clears it.
		isInit = true;
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setTitle(R.string.app_name);
			ab.setDisplayShowHomeEnabled(false);
		}
		statusPanel = (LinearLayout) findViewById(R.id.panel_token_status);
		statusPanel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startNewTokenActivity();
			}
		});
		gridView = (GridView) findViewById(R.id.grid_tokens_selection);
		gridView.setOnItemClickListener(this);
		listAdapter = new TokenSelectionAdapter(this);
		gridView.setAdapter(listAdapter);

		// A long press on a grid cell opens token_screen_menu, which onContextItemSelected
		// handles.
		registerForContextMenu(gridView);
		// Sets visibility from the current list before the listeners exist; later list changes
		// arrive through execute.
		determineLayout();

		// The matching removals are in onDestroy, so registration and removal stay paired over the
		// activity's life.
		TokensManager.getInstance().addTokenListLoadedListener(listAdapter);
		TokensManager.getInstance().addTokenListLoadedListener(this);
		// Runs last, so a jump to the OTP screen happens with the grid already built underneath
		// it.
		determineWhichScreenToShow();
	}

	private void determineWhichScreenToShow()
	{
		String uuid = TokensManager.getInstance().getLastUsedTokenUUID();
		// A null or empty uuid means no token was used before. A known token that is not activated
		// also leaves the grid showing.
		if (uuid != null && !"".equals(uuid))
		{
			Token t = TokensManager.getInstance().getToken(uuid);
			if (t != null && t.isActivated())
			{
				Intent intent = new Intent();
				intent.setClass(this, GenerateOtpActivity.class);
				intent.putExtra(GenerateOtpActivity.EXT_TOKEN_UUID, t.getUuid());
				setResult(RESULT_OK, intent);
				startActivity(intent);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Any id other than DIALOG_EXCEPTION returns null.
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_EXCEPTION:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_error)
					.setMessage(R.string.msg_general_exception)
					.setPositiveButton(R.string.btn_confirm, null)
					.create();
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.nav_tokens_selection, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.nav_new_token:
				startNewTokenActivity();
				break;
			case R.id.nav_preference:
				startPreferenceActivity();
				break;
			default:
				break;
		}
		// Returns the superclass answer even for items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (v == gridView)
		{
			getMenuInflater().inflate(R.menu.token_screen_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.position indexes the grid's adapter, so this is the token under the long-pressed
		// cell.
		final Token t = (Token) gridView.getItemAtPosition(info.position);
		switch (item.getItemId())
		{
			case R.id.menu_remove:
				// The display name is looked up again in TokensManager by uuid instead of being
				// read from t directly.
				String msg = MessageFormat.format(getString(R.string.activate_dialog_remove_token_message), TokensManager.getInstance()
					.getToken(t.getUuid()).getAppInfo().getDisplayName());
				new AlertDialog.Builder(this)
					.setMessage(msg)
					.setTitle(R.string.activate_dialog_remove_token_title)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Removal runs only on Yes; No just closes the dialog.
							doRemoveToken(t.getUuid());
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.btn_no, null)
					.show();
				break;
			case R.id.memu_rename:
				//Getting the Prompt's user input.
				final EditText input = new EditText(this);
				input.setText(t.getAppInfo().getDisplayName());
				input.setHint(R.string.dialog_hint_rename_token);
				// Dialog with PositiveButton and NegativeButton
				new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_rename_token)
					.setView(input)
					.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							String value = input.getText().toString();
							// Empty input and an unchanged name are ignored, so renameToken is
							// called only for a real change. For example, renaming "Work" to
							// "Work" does nothing.
							if (value != null && !"".equals(value) && !t.getAppInfo().getDisplayName().equals(value))
							{
								doRenameToken(t.getUuid(), value);
							}
						}
					})
					.setNegativeButton(R.string.btn_cancel, null)
					.show();
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	private void startPreferenceActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, TokenPreferenceActivity.class);
		setResult(RESULT_OK, intent);
		startActivity(intent);
	}

	private void startNewTokenActivity()
	{
		// A null list counts as zero tokens and opens the new-token screen.
		Token[] list = TokensManager.getInstance().getTokenList();
		// At most Constant.MAX_TOKENS_LIMIT tokens. At the limit, the new-token screen is not
		// opened and a warning is shown instead.
		if (list != null && list.length >= Constant.MAX_TOKENS_LIMIT)
		{
			AlertDialog dialog = exceedDialog();
			dialog.show();
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(this, NewTokenActivity.class);
			setResult(RESULT_OK, intent);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		GridView gridView = (GridView) parent;
		Token token = (Token) gridView.getItemAtPosition(position);
		// Activated tokens open GenerateOtpActivity and the others open ActivateTokenActivity,
		// both keyed by the token uuid.
		boolean token_activated = token.isActivated();

		if (token_activated)
		{
			Intent intent = new Intent();
			intent.setClass(this, GenerateOtpActivity.class);
			intent.putExtra(GenerateOtpActivity.EXT_TOKEN_UUID, token.getUuid());
			setResult(RESULT_OK, intent);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(this, ActivateTokenActivity.class);
			intent.putExtra(ActivateTokenActivity.EXT_TOKEN_UUID, token.getUuid());
			setResult(RESULT_OK, intent);
			startActivity(intent);
		}
	}

	@Override
	public void execute()
	{
		// Posting hands determineLayout to the handler's looper instead of running it on whatever
		// thread calls execute.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				determineLayout();
			}
		});
	}

	private void determineLayout()
	{
		boolean isEmpty = false;
		Token[] list = TokensManager.getInstance().getTokenList();
		// Null and zero-length lists are both treated as empty.
		if (list == null || (list != null && list.length <= 0))
		{
			isEmpty = true;
		}
		if (isEmpty)
		{
			// With no tokens the status panel replaces the grid, and clicking it opens the
			// new-token screen.
			gridView.setVisibility(View.GONE);
			statusPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			gridView.setVisibility(View.VISIBLE);
			statusPanel.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(Constant.APP_LOG_TAG, "TokensSelectionActivity#onStop");
		// Leaving through this activity's own startActivity does not count as going to the
		// background, so exitTime is not stamped.
		if (!isStartNewActivity)
		{
			exitTime = new Date().getTime();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(Constant.APP_LOG_TAG, "TokensSelectionActivity#onResume");
		// check to see whether user has already set the pin or not, if no, no need to do the following check
		if (isStartNewActivity & !isInit)
		{
			// Coming back from one of this app's screens: clear the flag and skip the PIN check.
			isStartNewActivity = false;
		}
		else if (!isInit)
		{
			Log.d(Constant.APP_LOG_TAG, "TokensSelectionActivity#Relaunch from home");
			// No stamp means onStop saw only a move to one of this app's screens, so there is
			// nothing to time.
			if (exitTime == 0l)
			{
				return;
			}
			// Asks for the PIN only when it is enabled and the app was away for more than
			// Constant.MAX_IDLE_TIME_B4_LOCK (10 seconds). For example, an exitTime 12000 ms old
			// triggers the prompt and one 9000 ms old does not.
			if (ApplicationManager.getInstance().isPinEnabled() && (new Date().getTime() - exitTime > Constant.MAX_IDLE_TIME_B4_LOCK))
			{
				// Started through the overridden startActivity, which sets isStartNewActivity
				// again, so coming back from the PIN screen does not prompt a second time.
				Intent intent = new Intent();
				intent.putExtra(PINInputActivity.EXT_PROMPT_IMMEDIATE, true);
				intent.setClass(this, PINInputActivity.class);
				// if in here, set this flag to true
				isStartNewActivity = true;
				startActivity(intent);
			}
			// The stamp is used up whether or not the PIN screen was shown, so the next check
			// needs a fresh onStop.
			exitTime = 0l;
		}
		// The early return above skips this line, but isInit is already false on that path.
		isInit = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		isStartNewActivity = false;
		isInit = false;
		if (listAdapter != null)
		{
			// listAdapter is null only if init never ran, and then it was never registered.
			TokensManager.getInstance().removeTokenListLoadedListener(listAdapter);
		}
		TokensManager.getInstance().removeTokenListLoadedListener(this);
	}

	private AlertDialog exceedDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_warn)
			.setMessage(R.string.token_max_limit)
			.setPositiveButton(R.string.btn_confirm, null);
		return builder.create();
	}

	private void doRemoveToken(final String uuid)
	{
		try
		{
			TokensManager.getInstance().removeToken(uuid);
		}
		catch (TokenException e)
		{
			// The managed dialog is built by onCreateDialog on first use and reused on later
			// failures.
			showDialog(DIALOG_EXCEPTION, null);
		}
	}

	private void doRenameToken(final String uuid, String newName)
	{
		try
		{
			TokensManager.getInstance().renameToken(uuid, newName);
		}
		catch (TokenException e)
		{
			showDialog(DIALOG_EXCEPTION, null);
		}
	}

	//To avoid go into pin activity after close out app. 
	@Override
	public void startActivity(Intent intent)
	{
		// Set before delegating, so onStop, which runs once the new screen covers this one,
		// already sees it.
		isStartNewActivity = true;
		super.startActivity(intent);
	}

	public void doAccountPicker()
	{
		// AccountManager.newChooseAccountIntent needs API 23, so older devices never pick an
		// account here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			Log.i(Constant.APP_LOG_TAG, getLocalClassName() + "->doAccountPicker() below Marshmallow. No picker available.");
			return;
		}
		else if (UniqueIDUtil.isAccountNameRetrieved())
		{
			// Once an account name has been stored, the picker is not shown again.
			Log.i(Constant.APP_LOG_TAG, getLocalClassName() + "->doAccountPicker() accountName set already. ");
			return;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Check SDK before using Marshmallow features.
		{
			// Limits the choice to Google accounts; the answer returns to onActivityResult under
			// PICK_ACCOUNT_REQUEST.
			Intent accountPicker = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" },
				null, null, null, null);
			startActivityForResult(accountPicker, PICK_ACCOUNT_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PICK_ACCOUNT_REQUEST && resultCode == RESULT_OK)
		{
			// A cancelled pick fails the RESULT_OK check above, so no account name is stored and
			// nothing is reloaded.
			String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			UniqueIDUtil.setAccountName(accountName);
			// Crypto is initialised again only after the account name is stored, and the token
			// list is reloaded after that; a failed reload is only printed.
			CryptoUtil.initialize(true);

			try
			{
				TokensManager.getInstance().reloadTokenList();
			}
			catch (TokenException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case Constant.REQUEST_PERMISSIONS:
		{
			boolean showWarning = false;
			// One denial is enough to warn. For example, two granted permissions and one denied
			// still give a single warning. If the request is cancelled, both arrays are empty and
			// no warning appears.
			for (int i = 0, len = permissions.length; i < len; i++)
			{
				String permission = permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_DENIED)
				{
					Log.i(Constant.APP_LOG_TAG, getLocalClassName() + "->onRequestPermissionsResult() "
						+ permission.toString() + " DENIED");
					showWarning = true;
				}
			}
			if (showWarning)
			{
				final AlertDialog dialog = warnMissingPermissionDialog();
				dialog.show();
			}
		}
		break;
		default:
			break;
		}
	}

	private AlertDialog warnMissingPermissionDialog()
	{
		Log.i(Constant.APP_LOG_TAG, getLocalClassName() + "->warnMissingPermissionDialog() #start");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle(R.string.dialog_title_warn)
			.setMessage(HtmlCompat.fromHtml(getString(R.string.missing_permissions), HtmlCompat.FROM_HTML_MODE_LEGACY))
			.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
			{
				// OK only closes the dialog and leaves the user on the grid without the denied
				// permissions.
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
				}
			})
			.setNegativeButton(R.string.dialog_btn_exit, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Exit finishes only this activity.
					finish();
				}
			});
		AlertDialog dialog = builder.create();
		return dialog;
	}
}
