/*
 * Collects a retrieval code and a server endpoint from the user, checks them, and downloads a new
 * token off the main thread through RetrieveTokensTask. On success the token's UUID is passed to
 * ActivateTokenActivity. On failure, one of the numbered dialogs built in onCreateDialog explains
 * why. When the token manager reports that the token already exists, a yes/no dialog passes the
 * answer to performReplaceToken, which confirms or declines the replacement held by TokensManager.
 * onCreate also requests runtime permissions and, on Android M and later, asks for an account name
 * unless one is stored; the chosen name resets the crypto keys and reloads the token list.
 */
package com.mideno.atpass.activities;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.text.HtmlCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;
import com.mideno.atpass.R;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.exception.CodeConstant;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.token.TokensManager;
import com.mideno.atpass.util.CheckPermissionsUtil;
import com.mideno.atpass.util.UniqueIDUtil;
import com.mideno.atpass.util.crypto.CryptoUtil;

import java.text.MessageFormat;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.app.ProgressDialog;

public class NewTokenActivity extends ActionBarActivity implements
		View.OnClickListener {
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each must stay distinct, because the
	 * framework caches one dialog per id after it is first created.
	 */
	private static final int DIALOG_TDS_NOT_MATCH 	= 1;
	private static final int DIALOG_RETRIEVAL_EMPTY = 2;
	private static final int DIALOG_CONN 			= 3;
	private static final int DIALOG_DL_TOKEN_FAIL 	= 4;
	private static final int DIALOG_REPLACE_TOKEN	= 5;
	private static final int DIALOG_DL_TOKEN_FAIL_TDS_IO 	= 6;
	
	/**
	 * Input views bound in init; their current values are read only when a request is submitted.
	 */
	private EditText retrieval_code;
	private EditText tds_endpoint;
	private Button default_btn;
	/**
	 * If checked when a download succeeds, the entered endpoint is saved as the new default.
	 */
	private CheckBox default_tds_endpoint;
	/**
	 * Sent to the task as the string "true" or "false" and parsed back there with Boolean.valueOf.
	 */
	private CheckBox enable_ssl;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_token);
		// The permission request and the account picker both answer later through callbacks
		// (onRequestPermissionsResult and onActivityResult), so init runs without waiting for
		// either.
		CheckPermissionsUtil.checkAndRequestPermissions(this);
		doAccountPicker();
		init();
	}
	
	/**
	 * Binds the views, wires the keyboard action and the default button, and pre-fills the
	 * endpoint; the save-as-default box always starts unchecked.
	 */
	private void init() {
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(R.string.new_token_title);
		}
		
		tds_endpoint = (EditText) findViewById(R.id.newtoken_endpoint);
		default_btn = (Button) findViewById(R.id.newtoken_default_btn);
		default_tds_endpoint = (CheckBox) findViewById(R.id.newtoken_default_chk);
		enable_ssl = (CheckBox) findViewById(R.id.newtoken_ssl_chk);
		
		
		retrieval_code = (EditText) findViewById(R.id.newtoken_retrieval_code);
		retrieval_code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				boolean result = false;
				// IME_ACTION_DONE is tested first, so the event is not read when that action
				// matches; other actions may come with no event. Returning true consumes the key.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					submitNewTokenRequest();
					result = true;
				}
				return result;
			}
	    });
		
		// A user who only types a code therefore submits against the stored default endpoint.
		tds_endpoint.setText(ApplicationManager.getInstance().getDefaultTDS());
		default_btn.setOnClickListener(this);
		default_tds_endpoint.setChecked(false);
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null for any id not listed below, so no dialog is produced for it.
		AlertDialog dialog = null;

		switch (id) {
		case DIALOG_TDS_NOT_MATCH:

			// A null button listener means OK just closes the dialog.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_title_error)
					.setMessage(R.string.new_token_dialog_validTds)
					.setPositiveButton(R.string.dialog_btn_ok, null).create();
			
			break;
			
		case DIALOG_RETRIEVAL_EMPTY:
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_title_warn)
			.setMessage(R.string.new_token_dialog_retrieval_empty)
			.setPositiveButton(R.string.dialog_btn_ok, null).create();
			
			break;
			
		case DIALOG_CONN:
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_title_info)
			.setMessage(R.string.new_token_dialog_conn)
			.setPositiveButton(R.string.dialog_btn_ok, null).create();
			
			break;
			
		case DIALOG_DL_TOKEN_FAIL:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.new_token_dialog_dl_fail_title)
			.setMessage(R.string.new_token_dialog_dl_fail)
			.setPositiveButton(R.string.dialog_btn_ok, null).create();
			
			break;
			
		case DIALOG_DL_TOKEN_FAIL_TDS_IO:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.new_token_dialog_dl_fail_title)
			.setMessage(R.string.new_token_dialog_dl_fail_io)
			.setPositiveButton(R.string.dialog_btn_ok, null).create();
			
			break;
		
		// This builds its message from the last retrieved token, so it should only be shown after
		// the task has hit the "already exists" path. The task removes it before each showing, so
		// that it names each duplicate.
		case DIALOG_REPLACE_TOKEN:
			
			String msg = MessageFormat.format(getString(R.string.new_token_dialog_replace_token_msg),
					TokensManager.getInstance().getLastRetrievedToken().getAppInfo().getDisplayName());
			
			// Returned directly, bypassing the shared variable, because both buttons need their
			// own listeners.
			return new AlertDialog.Builder(this)
			.setMessage(msg)
			.setTitle(R.string.new_token_dialog_replace_token_title)
			.setPositiveButton(R.string.btn_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							// Confirm replacing the existing token.
							performReplaceToken(true);
							dialog.dismiss();
							
						}
					})
			.setNegativeButton(R.string.btn_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							// Tell TokenManager to abort.
							performReplaceToken(false);
							dialog.dismiss();
						}
					}).create();
		}

		return dialog;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nav_submit, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		switch (item.getItemId()) {
		
		// CLEAR_TOP brings up an existing TokensSelectionActivity in the task and finishes the
		// activities above it, this one included, instead of stacking a new copy.
		case android.R.id.home:
	
			Intent intent = new Intent();
			intent.setClass(this, TokensSelectionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			result = true;
			break;
			
		// The menu submit does the same as the keyboard Done or Enter action.
		case R.id.nav_btn_submit:
			submitNewTokenRequest();
			result = true;
			break;
			
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void onClick(View v) {
		// Puts back the stored default endpoint, discarding whatever was typed.
		if (v == default_btn) {
			tds_endpoint.setText(ApplicationManager.getInstance().getDefaultTDS());
		}
	}
	
	private void submitNewTokenRequest() {
		// The code is not trimmed, so a code made only of spaces passes the empty check.
		String retrieveCode = retrieval_code.getText().toString();
		boolean hasConnectivity = isNetworkAvailable();
		String tdsEndpoint = tds_endpoint.getText().toString();
		// Passed as a string because all of the task's parameters are strings.
		String useSSL = 
				enable_ssl.isChecked() ? 
						Boolean.TRUE.toString() : Boolean.FALSE.toString();

		// Checks run in a fixed order and only the first problem is reported: an invalid endpoint
		// wins over an empty code, which wins over no network. For example, an empty code with no
		// network shows only the empty-code warning.
		if (!ApplicationManager.getInstance().isEndpointValid(tdsEndpoint)) {
			showDialog(DIALOG_TDS_NOT_MATCH);
		} else if (retrieveCode == null || "".equals(retrieveCode)) {
			showDialog(DIALOG_RETRIEVAL_EMPTY);
		} else if (!hasConnectivity) {
			showDialog(DIALOG_CONN);
		} else {
			
			// Start background task to perform the connection.
			new RetrieveTokensTask(this).execute(tdsEndpoint, retrieveCode, useSSL);
		}
	}
	
	///////////////////////////
	protected class RetrieveTokensTask extends AsyncTask<String,Integer,Token> {
		
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute, both on the main thread, so it
		 * covers the screen while the download runs.
		 */
		private ProgressDialog  progressDialog;
        private NewTokenActivity activity  = null;
        /**
         * Set in doInBackground from the exception code and read in onPostExecute. A failure whose
         * code matches neither leaves both flags false, which gives the generic failure dialog.
         */
        private boolean isReplace = false;
        private boolean isConnectionError = false;
    
        /**
         * A new instance is created for each submit, since an AsyncTask can run only once.
         */
        public RetrieveTokensTask(NewTokenActivity activity) {
        	this.activity = activity;
        }
          
        @Override
        protected void onPreExecute() {
                      
        	// Initialize the progress dialog.
            String msg = activity.getApplicationContext().getString
            		(R.string.new_token_progress_msg);
            String title = activity.getApplicationContext().getString
            		(R.string.new_token_progress_title);
			
			// The last two arguments make it indeterminate and not cancelable, so the user waits
			// until the task finishes.
			progressDialog = 
	                ProgressDialog.show
	                    (activity,title,msg,true,false);

        }
        
        @Override
        protected Token doInBackground(String... params) {

        	// The order must match the execute call in submitNewTokenRequest: endpoint, code, then
        	// SSL flag.
        	String tdsEndpoint = params[0];
            String retrieveCode = params[1];
            boolean isSSL = Boolean.valueOf(params[2]);
            Token t = null;

			try {
				t = TokensManager.getInstance().addNewToken(tdsEndpoint,
						retrieveCode, isSSL);
				
				// Saved only after addNewToken returns without throwing, so a failed download
				// never changes the default.
				if (default_tds_endpoint.isChecked()) {
					ApplicationManager.getInstance().setDefaultTDS(tdsEndpoint);
				}

			} catch (TokenException e) {
				
				// Each code sets at most one flag, and t stays null either way, which sends
				// onPostExecute to its failure branch.
				if (CodeConstant.ERROR_TOKEN_ALREADY_EXISTS.equals(e.getCode())) {
					this.isReplace = true;
				} else if (CodeConstant.EXCEPTION_IO_ERROR.equals(e.getCode())) {
					this.isConnectionError = true;
				}
			}
			
			return t;
        }
            
        @Override
        protected void onPostExecute(final Token t) {

			// Dismissed before any dialog is shown, whatever the outcome.
			progressDialog.dismiss();

        	if (t == null) {
        		
				if (isReplace) { 
					// Exception tells us the token exists.
					// ask if user wants to replace:
					removeDialog(DIALOG_REPLACE_TOKEN);
					showDialog(DIALOG_REPLACE_TOKEN);
					
				} else if (this.isConnectionError) {
					showDialog(DIALOG_DL_TOKEN_FAIL_TDS_IO);
				} else {
					// NO specific exception reported, just show fail.
					showDialog(DIALOG_DL_TOKEN_FAIL);
				}
			} else {
				//pass retrieved token UUID to ActivateTokenActivity:
				onDownloadTokenSuccess(t);
			}
        }
	}
    //////////////////////////
	
	private void performReplaceToken(final boolean isReplace) {
		
		// With false, the pending replacement is declined and any TokenException is ignored, so
		// nothing more is shown. With true, the replacing token goes on to activation, and a
		// TokenException shows the generic failure dialog instead.
		if (!isReplace) {
			try {
				TokensManager.getInstance().confirmReplaceToken(isReplace);
			} catch (TokenException e) {
			}
		} else {
			try {
				Token t = TokensManager.getInstance().confirmReplaceToken(isReplace);
				
				onDownloadTokenSuccess(t);

			} catch (TokenException e) {
				showDialog(DIALOG_DL_TOKEN_FAIL);
			}
		}
	}
	
	/**
	 * This activity is not finished, so it stays on the back stack beneath the activation screen.
	 */
	private void onDownloadTokenSuccess(Token t) {
		
		// Launch the activate screen for new token.
		Intent intent = new Intent(getApplicationContext(), ActivateTokenActivity.class);
		// The UUID is the only data handed over.
		intent.putExtra(ActivateTokenActivity.EXT_TOKEN_UUID, t.getUuid());
		startActivity(intent);
	}
	
	// Checks the internet connectivity
	private boolean isNetworkAvailable() {

	    ConnectivityManager connectivityManager =  (ConnectivityManager) this.getSystemService
	    			(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns true whenever a default network is reported, so a null NetworkInfo is the only
	    // offline case.
	    return activeNetworkInfo != null;
	}

	//----------------------
	// Marshmallow Permissions Code
	//-----------------------

	int PICK_ACCOUNT_REQUEST = 10;

	/**
	 * Returns early below Android M. From M on, a stored account name is only logged; otherwise
	 * the system chooser opens, limited to the "com.google" account type, and the choice arrives
	 * in onActivityResult under PICK_ACCOUNT_REQUEST.
	 */
	public void doAccountPicker() {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.i(Constant.APP_LOG_TAG,"TokensSelectionActivity.doAccountPicker() below Marshmallow. No picker available.");
			return;
		}

		if (UniqueIDUtil.isAccountNameRetrieved()) {
			Log.i(Constant.APP_LOG_TAG,"TokensSelectionActivity.doAccountPicker() accountName set already. "+UniqueIDUtil.retrieveAccountName());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			Intent pickAccount = AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google" }, null, null, null, null);
			startActivityForResult(pickAccount, PICK_ACCOUNT_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

		switch (requestCode) {

			// Only the permission request code is handled. A single denied permission is enough to
			// show the warning.
			case Constant.REQUEST_PERMISSIONS: {

				boolean missing = false;
				// grantResults is indexed alongside permissions, so the two arrays must be the
				// same length. Empty arrays leave missing false and show nothing.
				for (int i=0; i < permissions.length; i++) {
					if (grantResults[i]==PackageManager.PERMISSION_DENIED) {
						missing =true;
					}
				}

				if (missing) {
					// A fresh dialog is built each time; OK just closes it and Exit finishes this
					// activity.
					warnMissingPermissionDialog().show();
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == PICK_ACCOUNT_REQUEST) {
			// A cancelled pick changes nothing here.
			if (resultCode == RESULT_OK) {
				final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				// The name is stored before the crypto layer is re-initialized, and the list is
				// reloaded last so that it is read with the new key.
				UniqueIDUtil.setAccountName(accountName);
				CryptoUtil.initialize(true); //re-initialize the key infrastructure

				//Reload the token list with new key:
				try {
					TokensManager.getInstance().reloadTokenList();

				} catch (TokenException e) {
					// A reload failure is only printed, and the activity carries on.
					e.printStackTrace();
				}

			}
		}
	}

	private AlertDialog warnMissingPermissionDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_title_warn)
				.setMessage(HtmlCompat.fromHtml(getString(R.string.missing_permissions), HtmlCompat.FROM_HTML_MODE_LEGACY))
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setNegativeButton(R.string.dialog_btn_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});

		//Create the dialog from the builder and return it. Note that it is not shown here.
		AlertDialog alertDialog = builder.create();

		return alertDialog;
	}

	
}
