/*
 * Shows a four-box PIN entry screen in front of the token list, and mirrors the retry penalty kept
 * by the PinManager singleton. On creation it requests permissions, may open a Google account
 * chooser, and wires the boxes so that typing moves focus forward and Delete in an empty box
 * restarts entry. Confirming joins the boxes and asks PinManager to validate and then verify the
 * PIN. Success opens TokensSelectionActivity, or just finishes in immediate-prompt mode. Failure
 * can show a lockout countdown or, past a retry limit, offer to wipe all tokens and PIN data.
 * PinManager timer callbacks are posted through a static Handler before they touch views.
 */
package com.mideno.atpass.activities;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.text.HtmlCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;
import com.mideno.atpass.R;
import com.mideno.atpass.entity.PinInputChallenge;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.security.ChallengeTimeCountDownListener;
import com.mideno.atpass.security.ChallengeTimerListener;
import com.mideno.atpass.security.PinManager;
import com.mideno.atpass.token.TokensManager;
import com.mideno.atpass.util.CheckPermissionsUtil;
import com.mideno.atpass.util.UniqueIDUtil;
import com.mideno.atpass.util.crypto.CryptoUtil;

import java.text.MessageFormat;
import java.util.Calendar;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class PINInputActivity extends ActionBarActivity implements View.OnClickListener, ChallengeTimeCountDownListener,
		ChallengeTimerListener, View.OnFocusChangeListener {

	/**
	 * Dialog ids are passed to showDialog and resolved in onCreateDialog, so each value must stay
	 * distinct from the others.
	 */
	private static final int DIALOG_EXCEPTION = 7;

	private static final int DIALOG_PIN_WIPE_SUCCESS = 4;

	private static final int DIALOG_PIN_CONFIRM_WIPE = 3;

	private static final int DIALOG_PIN_VERFIY_FAIL = 2;

	/**
	 * Intent extra flag: when true, a correct PIN only finishes this screen, and Back goes to
	 * MainActivity instead of leaving.
	 */
	public static final String EXT_PROMPT_IMMEDIATE = "com.mideno.atpass.activities.PINInputActivity.EXT_PROMPT_IMMEDIATE";

	private static final int DIALOG_PIN_VALIDFAIL = 1;

	private EditText pin1;

	private EditText pin2;

	private EditText pin3;

	private EditText pin4;

	private Button confirm;

	private TextView countDown;

	/**
	 * Created when the class loads and shared by all instances; timer callbacks post through it so
	 * their view updates run on its Looper's thread, not on the caller's thread.
	 */
	private static Handler handler = new Handler();

	/**
	 * Copied from EXT_PROMPT_IMMEDIATE in init.
	 */
	private boolean isIntermediateShow;

	/**
	 * Request code for the account chooser, matched again in onActivityResult.
	 */
	int PICK_ACCOUNT_REQUEST = 10;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_input);

		// Permissions are requested first; the chooser's result arrives later in onActivityResult.
		CheckPermissionsUtil.checkAndRequestPermissions(this);
		doAccountPicker();

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.hide();
		}
		init();
	}

	private void init() {
		isIntermediateShow = getIntent()
				.getBooleanExtra(EXT_PROMPT_IMMEDIATE, false);

		// These listeners are removed again in onDestroy, so the singleton stops calling this
		// activity once it is gone.
		PinManager pinManager = PinManager.getInstance();
		pinManager.addChallengeTimerCountDownListener(this);
		pinManager.addChallengeTimerListener(this);

		TextView version = (TextView) findViewById(R.id.version);
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (version != null) {
			// Shows the package versionName, or an empty string when it is null.
			version.setText(pInfo.versionName == null ? "" : pInfo.versionName);
		}

		pin1 = (EditText) this.findViewById(R.id.enter_pin1);

		pin2 = (EditText) this.findViewById(R.id.enter_pin2);
		pin3 = (EditText) this.findViewById(R.id.enter_pin3);
		pin4 = (EditText) this.findViewById(R.id.enter_pin4);
		// Each box masks its input at once with a filled circle.
		pin1.setTransformationMethod(new MyPasswordTransform());
		pin2.setTransformationMethod(new MyPasswordTransform());
		pin3.setTransformationMethod(new MyPasswordTransform());
		pin4.setTransformationMethod(new MyPasswordTransform());
		// A box empties when it gains focus, so going back to a box overwrites its digit.
		pin1.setOnFocusChangeListener(this);
		pin2.setOnFocusChangeListener(this);
		pin3.setOnFocusChangeListener(this);
		pin4.setOnFocusChangeListener(this);

		confirm = (Button) this.findViewById(R.id.btn_enter_pin);
		countDown = (TextView) this.findViewById(R.id.count_down);

		confirm.setOnClickListener(this);

		// Focus moves 1→2→3→4 as each box gets a character; pin4 has no forward target.
		textChangedListener(pin1, pin2);
		textChangedListener(pin2, pin3);
		textChangedListener(pin3, pin4);
		// Delete in an empty box 2–4 restarts the whole entry; pin1 has no such listener.
		pin2.setOnKeyListener(editorKeyListener(pin2));
		pin3.setOnKeyListener(editorKeyListener(pin3));
		pin4.setOnKeyListener(editorKeyListener(pin4));
		pin4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isConsume = false;
				// Done, or an Enter key-down, in pin4 submits only if pin4 is non-empty; otherwise
				// the event is left unconsumed.
				if (pin4.getText().toString().length() > 0
						&& (actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					PINInputActivity.this.onClick(confirm);
					isConsume = true;
				}
				return isConsume;
			}
		});

		// Restores the countdown if a penalty is still pending when the screen opens.
		this.doInitializePenaltyTimeIfNeeded();

		pin1.requestFocus();
		PINInputActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for an unknown id; each id's dialog is built once here and then reused by
		// showDialog.
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_PIN_VALIDFAIL:
			dialog = new AlertDialog.Builder(PINInputActivity.this).setTitle(R.string.dialog_title_error)
					.setMessage(R.string.dialog_msg_pin_numeric).setPositiveButton(R.string.dialog_btn_ok, null)
					.create();
			break;
		case DIALOG_PIN_VERFIY_FAIL:
			dialog = new AlertDialog.Builder(PINInputActivity.this).setTitle(R.string.dialog_title_error)
					.setMessage(R.string.dialog_msg_pin_varfiy_fail).setPositiveButton(R.string.dialog_btn_ok, null)
					.create();
			break;
		case DIALOG_PIN_CONFIRM_WIPE:
			dialog = new AlertDialog.Builder(PINInputActivity.this).setTitle(R.string.dialog_title_info)
					.setMessage(R.string.dialog_msg_confirm_wiped_data)
					.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							// Data is wiped before the success dialog appears; that dialog's OK
							// button then restarts at the token list.
							wipeData();
							dialog.dismiss();
							showDialog(DIALOG_PIN_WIPE_SUCCESS);
						}
					}).setNegativeButton(R.string.btn_cancel, null).create();
			break;
		case DIALOG_PIN_WIPE_SUCCESS:
			dialog = new AlertDialog.Builder(PINInputActivity.this).setTitle(R.string.dialog_title_info)
					.setMessage(R.string.dialog_msg_data_wiped_success)
					.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							Intent intent = new Intent(PINInputActivity.this, TokensSelectionActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}).create();
			break;

		case DIALOG_EXCEPTION:
			dialog = new AlertDialog.Builder(PINInputActivity.this).setTitle(R.string.dialog_title_error)
					.setMessage(R.string.msg_general_exception).setPositiveButton(R.string.btn_confirm, null).create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The PinManager timer runs only while this screen is in the foreground.
		PinManager.getInstance().tryStopTimmer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PinManager.getInstance().tryStartTimmer();
		// Re-enables input if no penalty is running, so a lockout that ended while the screen was
		// paused does not leave the boxes disabled.
		if (!PinManager.getInstance().isPenaltyRunning())
			dismissPenalty();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PinManager.getInstance().removeCallengeTimerCountDownListener(this);
		PinManager.getInstance().removeCallengeTimerListener(this);
	}

	public void onClick(View v) {

		PinManager pinManager = PinManager.getInstance();

		// Boxes holding "1", "2", "3", "4" give "1234"; an empty box simply makes the string
		// shorter.
		String pin = pin1.getText().toString() + pin2.getText().toString() + pin3.getText().toString()
				+ pin4.getText().toString();

		if (!pinManager.validatePinInput(pin)) {
			showDialog(DIALOG_PIN_VALIDFAIL);
		} else {
			try {
				boolean verifyResult = pinManager.verifyPin(pin);

				if (verifyResult) {
					// In immediate mode, finishing returns to whatever screen launched this
					// prompt.
					if (!isIntermediateShow) {
						Intent intent = new Intent(PINInputActivity.this, TokensSelectionActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
					finish();

				} else {
					// A failed verify may have started a penalty, so the countdown is refreshed
					// from the current challenge.
					if (pinManager.isPenaltyRunning())
						doInitializePenaltyTimeIfNeeded();

					// Once the challenge's retry count exceeds
					// Constant.MAX_RETRY_COUNT_B4_PROMT_WIPE, each further failure offers a wipe
					// instead of the plain error.
					if (pinManager.getCurrentChallenge() != null && pinManager.getCurrentChallenge().getRetryCount() > Constant.MAX_RETRY_COUNT_B4_PROMT_WIPE)
						showDialog(DIALOG_PIN_CONFIRM_WIPE);
					else
						showDialog(DIALOG_PIN_VERFIY_FAIL);
					clearPin();
				}
			} catch (TokenException e) {
				// Any TokenException from verifyPin shows the general error dialog.
				showDialog(DIALOG_EXCEPTION);
			}
		}
	}

	/**
	 * Removes each token by its uuid and ignores single failures, so one bad token does not stop
	 * the rest; then disables PIN and clears PIN data.
	 */
	private void wipeData() {

		Token[] list = TokensManager.getInstance().getTokenList();
		if (list != null && list.length > 0) {
			for (int i = 0; i < list.length; i++) {
				try {
					TokensManager.getInstance().removeToken(list[i].getUuid());
				} catch (TokenException e) {

				}

			}
		}
		ApplicationManager.getInstance().setPinEnabled(false);
		PinManager.getInstance().wipePinData();
	}

	/**
	 * Replaces every character with a filled circle while keeping the length, so no digit is ever
	 * shown unmasked.
	 */
	protected class MyPasswordTransform extends PasswordTransformationMethod {

		public CharSequence getTransformation(CharSequence source, View view) {
			return new PasswordCharSequence(source);
		}

		private class PasswordCharSequence implements CharSequence {
			private CharSequence mSource;

			public PasswordCharSequence(CharSequence source) {
				mSource = source; // Store char sequence
			}

			public char charAt(int index) {
				return '\u25CF';
			}

			public int length() {
				return mSource.length(); // Return default
			}

			public CharSequence subSequence(int start, int end) {
				return mSource.subSequence(start, end); // Return default
			}
		}
	}

	/**
	 * Boxes 2–4 are cleared here; pin1 is emptied by the focus listener when it gains focus.
	 */
	private void clearPin() {

		pin2.setText("");
		pin3.setText("");
		pin4.setText("");
		pin1.requestFocus();
	}

	private void textChangedListener(final EditText editText1, final EditText editText2) {
		editText1.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Moves on as soon as the box holds exactly one character.
				if (s.length() == 1) {
					editText2.requestFocus();
				}

			}

			public void afterTextChanged(Editable s) {

			}
		});
	}

	private View.OnKeyListener editorKeyListener(final EditText editText) {
		return new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key-down, so one key press does not trigger a reset twice;
				// returning true consumes the Delete.
				if (editText.getText().length() == 0 && keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					clearPin();
					return true;
				}
				return false;

			}

		};
	}

	/**
	 * Called by PinManager when the penalty ends.
	 */
	public void onChallengeTimeEplased() {
		handler.post(new Runnable() {
			public void run() {
				dismissPenalty();
			}
		});
	}

	/**
	 * Called by PinManager on each timer tick while a penalty runs.
	 */
	public void onTimeTickChange(final int month, final int days, final int hours, final int mintues, final int seconds) {
		handler.post(new Runnable() {
			public void run() {

				showPenalty(month, days, hours, mintues, seconds);
			}
		});

	}

	private void showPenalty(int month, int day, int hour, int min, int second) {
		// Inputs are disabled only when the countdown first becomes visible; later ticks just
		// update the label.
		if (!countDown.isShown()) {
			pin1.setEnabled(false);
			pin2.setEnabled(false);
			pin3.setEnabled(false);
			pin4.setEnabled(false);
			confirm.setEnabled(false);
			countDown.setVisibility(View.VISIBLE);

		}

		showPenaltyLabel(month, day, hour, min, second);
	}

	private void dismissPenalty() {
		// INVISIBLE keeps the label's layout space, so the boxes do not shift.
		countDown.setVisibility(View.INVISIBLE);
		pin1.setEnabled(true);
		pin2.setEnabled(true);
		pin3.setEnabled(true);
		pin4.setEnabled(true);

		confirm.setEnabled(true);
	}

	/**
	 * Labels only the coarsest non-zero unit; with 0 months, 0 days and 2 hours it shows "2" with
	 * the hours string, and minutes never show below 1.
	 */
	private void showPenaltyLabel(int month, int day, int hour, int min, int second) {
		String value = "";
		if (month > 0)
			value = month + " " + this.getString(R.string.months);
		else if (day > 0)
			value = day + " " + this.getString(R.string.days);
		else if (hour > 0)
			value = hour + " " + this.getString(R.string.hours);
		else
			value = Math.max(1, min) + " " + this.getString(R.string.minutes);
		String penalty = MessageFormat.format(this.getString(R.string.next_attempt), value);
		countDown.setText(penalty);
	}

	private void doInitializePenaltyTimeIfNeeded() {
		// Runs only while a PIN challenge is current and its next retry time is still in the
		// future.
		if (PinManager.getInstance().isPinChallengeCurrent()) {
			PinInputChallenge ch = PinManager.getInstance().getCurrentChallenge();
			Calendar now = Calendar.getInstance();
			if (ch != null && ch.getNextRetryTime() != null && ch.getNextRetryTime().after(now)) {
				Calendar c = ch.getNextRetryTime();
				long diff = c.getTimeInMillis() - now.getTimeInMillis();
				// divide in long arithmetic so long penalties do not overflow int
				int monthDiff = (int) (diff / (1000L * 60 * 60 * 24 * 30));
				int dayDiff = (int) (diff / (1000L * 60 * 60 * 24));
				int hourDiff = (int) (diff / (1000L * 60 * 60));
				int minuteDiff = (int) (diff / (1000L * 60));
				int secondDiff = (int) (diff / (1000L));

				showPenalty(monthDiff, dayDiff, hourDiff, minuteDiff, secondDiff);
			}
		}
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
			((TextView) v).setText("");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in immediate mode opens MainActivity with CLEAR_TOP and is consumed.
		if (isIntermediateShow) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(this, MainActivity.class);
				startActivity(intent);
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void doAccountPicker() {
		// The chooser is only used from Android M up; older versions skip it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Log.d(Constant.APP_LOG_TAG, this.getLocalClassName() + "->" + "doAccountPicker()" + " below Marshmallow. No picker available.");
			return;
		}
		// Skips the chooser once an account name has been stored.
		if (UniqueIDUtil.isAccountNameRetrieved()) {
			Log.d(Constant.APP_LOG_TAG, this.getLocalClassName() + "->" + "doAccountPicker()" + " accountName set already: " + UniqueIDUtil.retrieveAccountName());
			return;
		}
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The chooser lists only accounts of type "com.google".
			intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
			startActivityForResult(intent, PICK_ACCOUNT_REQUEST);
			Log.d(Constant.APP_LOG_TAG, this.getLocalClassName() + "->" + "doAccountPicker()" + UniqueIDUtil.retrieveAccountName());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the chooser request is handled; any other result is ignored.
		if (requestCode == PICK_ACCOUNT_REQUEST && resultCode == RESULT_OK) {
			String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			UniqueIDUtil.setAccountName(accountName);

			// With the account name stored, crypto is initialized and the token list reloaded in
			// that order; a reload failure is only logged.
			CryptoUtil.initialize(true);
			try {
				TokensManager.getInstance().reloadTokenList();
			} catch (TokenException e) {
				e.printStackTrace();
			}
			return;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Only the permission request code is handled. If any permission is denied the warning
		// shows; empty result arrays show nothing.
		case Constant.REQUEST_PERMISSIONS: {
			boolean denied = false;
			// Any single denied permission is enough to show the warning.
			for (int permissionCount = 0, len = permissions.length; permissionCount < len; permissionCount++) {
				if (grantResults[permissionCount] == PackageManager.PERMISSION_DENIED) {
					denied = true;
				}
			}
			if (denied) {
				warnMissingPermissionDialog().show();
			}
		}
			break;
		}
	}

	/**
	 * OK only closes the warning and Exit finishes the activity; the message string is rendered as
	 * HTML.
	 */
	private AlertDialog warnMissingPermissionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PINInputActivity.this);
		builder.setTitle(R.string.dialog_title_warn).setMessage(HtmlCompat.fromHtml(getString(R.string.missing_permissions), HtmlCompat.FROM_HTML_MODE_LEGACY)).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).setNegativeButton(R.string.dialog_btn_exit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		return builder.create();
	}
}
