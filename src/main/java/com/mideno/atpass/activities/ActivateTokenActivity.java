/*
 * Activates a downloaded token: it shows the token's logo, name, system id and activation key,
 * then sends the confirmation code the user types to TokensManager. Success and failure are
 * reported through managed dialogs whose ids are the DIALOG_ constants, and the token can be
 * removed after a confirm dialog. On create it may launch the Google account picker. The chosen
 * account name then reinitializes the crypto layer and reloads the token list. It also requests
 * permissions and warns about any denied ones. Idle locking follows the same onStop/onResume
 * timing as AboutActivity.
 */
package com.mideno.atpass.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.text.HtmlCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;
import com.mideno.atpass.R;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.token.TokensManager;
import com.mideno.atpass.util.CheckPermissionsUtil;
import com.mideno.atpass.util.UniqueIDUtil;
import com.mideno.atpass.util.crypto.CryptoUtil;

import java.text.MessageFormat;
import java.util.Date;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class ActivateTokenActivity extends ActionBarActivity {

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_REMOVE_CONFIRM = 1;

	private static final int DIALOG_ACTIVATE_SUCCESS = 2;

	private static final int DIALOG_ACTIVATE_FAIL = 3;

	private static final int DIALOG_EXCEPTION = 4;
	
	private static final int DIALOG_CONFIRM_CODE_EMPTY = 5;

	/**
	 * Intent extra key for the token UUID; AboutActivity reads the same key.
	 */
	public static final String EXT_TOKEN_UUID = "com.mideno.atpass.activities.ActivateTokenActivity_uuid";

	private EditText confirm_code;

	private String tokenUuid;

	/**
	 * Milliseconds when the user left the app from this screen; 0 means no idle check is pending.
	 */
	private long exitTime;

	boolean isStartNewActivity=false;
	boolean isInit=false;

    /**
     * Request code for the account picker. It is kept apart from Constant.REQUEST_PERMISSIONS.
     */
    int PICK_ACCOUNT_REQUEST = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Launched before the layout is set; on Marshmallow and above, with no account name
        // retrieved yet, this opens the account chooser, whose result arrives in onActivityResult.
        doAccountPicker();

        CheckPermissionsUtil.checkAndRequestPermissions(this);

		setContentView(R.layout.activate_token);

		init();
	}

	private void init() {
        isInit=true;

        ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.activate_token);
		}

		ImageView act_logo = (ImageView) findViewById(R.id.activate_token_icon);

		TextView act_title = (TextView) findViewById(R.id.activate_token_title);

		TextView act_sys_id = (TextView) findViewById(R.id.activate_sys_id);

		EditText act_key = (EditText) findViewById(R.id.activate_key);

		confirm_code = (EditText) findViewById(R.id.activate_confirm_code);

		confirm_code.setFocusable(true);

		

		confirm_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

				boolean handled = false;

				// Either the keyboard's Done action or a hardware Enter key-down submits the code;
				// other keys fall through to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					doActivateToken();

					handled = true;
				}

				return handled;
			}
		});

		tokenUuid = getIntent().getStringExtra(EXT_TOKEN_UUID);

		// The token is dereferenced at once, so the UUID extra must name a token that
		// TokensManager holds.
		Token token = TokensManager.getInstance().getToken(tokenUuid);

		byte[] logo_data = token.getAppInfo().getLogoData();

		if (logo_data != null) {

			BitmapFactory.Options opt = new BitmapFactory.Options();

			Bitmap bitmap = BitmapFactory.decodeByteArray(logo_data, 0, logo_data.length, opt);

			act_logo.setImageBitmap(bitmap);

		} else {

			act_logo.setImageResource(R.drawable.default_app_icon);
		}

		act_title.setText(token.getAppInfo().getDisplayName());

		act_sys_id.setText(token.getSystemId());

		act_key.setText(token.getActivationKey());

		confirm_code.requestFocus();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nav_activate_token, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {

		case R.id.nav_activate_confirm:

			doActivateToken();

			break;

		case R.id.nav_activate_remove:

			showDialog(DIALOG_REMOVE_CONFIRM);

			// Returning false here, after the confirm dialog has been shown, still leaves the
			// removal to the dialog's Yes button.
			result = false;

			break;

		case android.R.id.home:

			Intent intent = new Intent();

			intent.setClass(ActivateTokenActivity.this, TokensSelectionActivity.class);

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);

			break;

		// Unknown items report not handled.
		default:
			result = false;
		}

		return result;
	}

	/**
	 * Managed dialogs are built once per id and reused, so the remove message keeps the display
	 * name read the first time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {

		case DIALOG_REMOVE_CONFIRM: {

			String msg = MessageFormat.format(getString(R.string.activate_dialog_remove_token_message),
					TokensManager.getInstance().getToken(tokenUuid).getAppInfo().getDisplayName());

			dialog = new AlertDialog.Builder(this).setMessage(msg)

					.setTitle(R.string.activate_dialog_remove_token_title)

					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							doRemoveToken();
							
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.btn_no, null)
					
					.create();

			break;
		}
		case DIALOG_ACTIVATE_SUCCESS: {

			dialog = new AlertDialog.Builder(this)

			.setTitle(R.string.activate_dialog_token_success_title)

			.setMessage(R.string.activate_dialog_token_success_message)

			.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					// Closing the screen after success returns the user to whatever started it.
					ActivateTokenActivity.this.finish();

				}
			})

			.create();

			break;
		}
		case DIALOG_ACTIVATE_FAIL: {

			dialog = new AlertDialog.Builder(this)

			.setTitle(R.string.activate_dialog_token_fail_title)

			.setMessage(R.string.activate_dialog_token_fail_msg)

			.setPositiveButton(R.string.btn_confirm, null)

			.create();

			break;
		}
		case DIALOG_EXCEPTION: {

			dialog = new AlertDialog.Builder(this)
			
			.setTitle(R.string.dialog_title_error)

			.setMessage(R.string.msg_general_exception)

			.setPositiveButton(R.string.btn_confirm, null)
			
			.create();
			

			break;
		}
		case DIALOG_CONFIRM_CODE_EMPTY: {
			dialog = new AlertDialog.Builder(this)

					.setTitle(R.string.dialog_title_warn)

					.setMessage(R.string.activate_dialog_confirm_code_empty)

					.setPositiveButton(R.string.btn_confirm, null)

					.create();
			break;
		}
		default:
			break;
		}

		return dialog;
	}



	/**
	 * On success the screen closes because the token is gone; a TokenException shows the general
	 * error dialog and keeps the screen.
	 */
	private void doRemoveToken() {
		try {

			TokensManager.getInstance().removeToken(tokenUuid);

			finish();

		} catch (TokenException e) {

			showDialog(DIALOG_EXCEPTION, null);
		}
	}

	private void doActivateToken() {
		
		
		String confirmationCode = confirm_code.getText().toString();
		
		// An empty field only shows the warning and never contacts TokensManager.
		if(confirmationCode != null && !"".equals(confirmationCode)) {
			
			try {
				TokensManager.getInstance().activateToken(tokenUuid, confirmationCode);
			} catch (TokenException e) {
				showDialog(DIALOG_ACTIVATE_FAIL);

			}

			// The token's activated flag, read after the attempt, decides which result dialog is
			// shown.
			if (TokensManager.getInstance().getToken(tokenUuid).isActivated()) {
				showDialog(DIALOG_ACTIVATE_SUCCESS);
			} else {
				showDialog(DIALOG_ACTIVATE_FAIL);
			}
		}
		else {
			
			showDialog(DIALOG_CONFIRM_CODE_EMPTY);
		}

	}
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isStartNewActivity=false;
        isInit=false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Leaving for a screen this activity started does not count as going idle.
        if (!isStartNewActivity) {
            exitTime = new Date().getTime();
        }
    }

    // Ask for the PIN again when returning after being idle too long
    @Override
    protected void onResume() {
        super.onResume();
        boolean startedNewActivity=isStartNewActivity;
        // Coming back from a screen this activity started only clears the flag; the first resume
        // after onCreate skips the check because isInit is still true.
        if(!isInit & startedNewActivity){
            isStartNewActivity=false;
        }else if(!isInit){
            if(exitTime==0){
                return;
            }
            if (ApplicationManager.getInstance().isPinEnabled()) {
                long currentTime = new Date().getTime();
                // Example: left at 1000 ms and resumed at 12500 ms gives 11500, above 10000, so
                // the PIN screen opens with EXT_PROMPT_IMMEDIATE.
                if(currentTime-exitTime>Constant.MAX_IDLE_TIME_B4_LOCK){
                    Intent intent = new Intent();
                    intent.putExtra(PINInputActivity.EXT_PROMPT_IMMEDIATE,true);
                    intent.setClass(this, PINInputActivity.class);
                    isStartNewActivity=true;
                    startActivity(intent);
                }
            }
            // The exit time is used once and reset, whether or not the PIN screen was opened.
            exitTime=0;
        }
        isInit=false;
    }
    @Override
    public void startActivity(Intent intent) {
        // Every launch from this activity, including the account picker path through the base
        // class and the PIN screen, marks it as not idle.
        this.isStartNewActivity=true;
        super.startActivity(intent);
    }

    public void doAccountPicker() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.d(Constant.APP_LOG_TAG,"PINInputActivity.doAccountPicker() below Marshmallow. No picker available.");
            return;
        }
        // Once an account name is known the picker is skipped, so it appears at most until one is
        // chosen.
        if(UniqueIDUtil.isAccountNameRetrieved()) {
            Log.d(Constant.APP_LOG_TAG, "PINInputActivity.doAccountPicker() accountName set already: "+UniqueIDUtil.retrieveAccountName());
            return;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Marshmallow
            // Offers only accounts of type com.google; the result comes back under
            // PICK_ACCOUNT_REQUEST.
            Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    null, null, null, null);
            startActivityForResult(intent, PICK_ACCOUNT_REQUEST);
            Log.d(Constant.APP_LOG_TAG,"PINInputActivity.doAccountPicker()"
                    +UniqueIDUtil.retrieveAccountName());
        }
    }

    /**
     * From the accountPicker
     * @param requestCode int
     * @param resultCode int
     * @param data Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled pick or any other request code leaves the stored account name and crypto
        // state unchanged.
        if(requestCode == PICK_ACCOUNT_REQUEST && resultCode == Activity.RESULT_OK) {

            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            UniqueIDUtil.setAccountName(accountName);
            // The crypto layer is reinitialized after the account name is set, and the token list
            // is reloaded after that; a reload failure is only logged.
            CryptoUtil.initialize(true);
            try {
               TokensManager.getInstance().reloadTokenList();
            } catch (TokenException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case Constant.REQUEST_PERMISSIONS: {
                boolean showMissingPermissions = false;
                // grantResults is parallel to permissions, so a denial at any index triggers the
                // warning.
                for (int i=0, len=permissions.length; i<len; i++) {
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        showMissingPermissions=true;
                    }
                }
                // The warning is shown at most once per result, however many permissions were
                // denied.
                if(showMissingPermissions) {
                    warnMissingPermissionDialog().show();
                }
            }
        }
    }
    /**
     * The missing permission dialog. Referring to the request permission dialog.
     * @return dialogCls an alert
     */
    private AlertDialog warnMissingPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_warn)
                .setMessage(HtmlCompat.fromHtml(getString(R.string.missing_permissions), HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(this.getString(R.string.dialog_btn_ok),
                        new DialogInterface.OnClickListener() {
                            // OK just closes the dialog and keeps the screen open.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .setNegativeButton(this.getString(R.string.dialog_btn_exit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Exit closes this activity.
                                finish();
                            }
                        });
        // Create the AlertDialog object and return it
        AlertDialog dialogCls = builder.create();
        return dialogCls;
    }


}
