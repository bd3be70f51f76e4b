/*
 * Lets the user choose a PIN by typing it twice, or skip PIN protection, and then opens
 * TokensSelectionActivity. The Done key in the retype box and the confirm menu item both call
 * doPinEnable. doPinEnable validates each entry with PinManager, checks that they match, saves the
 * PIN, and only then marks PIN protection enabled. Skip turns PIN protection off. Errors are shown
 * as managed dialogs or a toast.
 */
package com.mideno.atpass.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.R;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.security.PinManager;
import com.mideno.atpass.util.CheckPermissionsUtil;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.Toast;

public class PINSetupActivity extends ActionBarActivity {

	private EditText txtInputPIN;
	private EditText txtRetypePIN;

	/**
	 * Dialog ids are passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_PIN_VALIDFAIL = 1;
	private static final int DIALOG_PIN_NOT_MATCH = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_setup);
		CheckPermissionsUtil.checkAndRequestPermissions(this);
		init();
	}

	private void init() {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setTitle(R.string.label_screen_pin_setup);
		}

		txtInputPIN = (EditText) this.findViewById(R.id.txt_input_pin);
		txtRetypePIN = (EditText) this.findViewById(R.id.txt_retype_pin);

		txtInputPIN.setFocusable(true);

		txtInputPIN.setTransformationMethod(new PasswordTransformationMethod());
		txtRetypePIN.setTransformationMethod(new PasswordTransformationMethod());

		txtRetypePIN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isConsume = false;
				// Done, or an Enter key-down, in the retype box submits and is consumed; other
				// editor actions fall through.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					PINSetupActivity.this.doPinEnable();
					isConsume = true;
				}
				return isConsume;
			}
		});

	}

	/**
	 * An exact, case-sensitive string comparison.
	 */
	private boolean isPinMatch(String pin, String retypePin) {
		return pin.equals(retypePin);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_PIN_VALIDFAIL:
			dialog = new AlertDialog.Builder(PINSetupActivity.this).setTitle(R.string.dialog_title_error)
					.setMessage(R.string.dialog_msg_pin_numeric).setPositiveButton(R.string.dialog_btn_ok, null)
					.create();
			break;
		case DIALOG_PIN_NOT_MATCH:
			dialog = new AlertDialog.Builder(PINSetupActivity.this).setTitle(R.string.dialog_title_error)
					.setMessage(R.string.pin_not_match).setPositiveButton(R.string.dialog_btn_ok, null).create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nav_pinsetup, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Built up front but used only by the skip branch; the confirm branch builds its own in
		// doPinEnable.
		Intent intent = new Intent();
		intent.setClass(this, TokensSelectionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		switch (item.getItemId()) {
		case R.id.nav_id_skip:
			ApplicationManager.getInstance().setPinEnabled(false);
			startActivity(intent);
			finish();
			break;
		case R.id.nav_id_confirm:
			doPinEnable();
			break;
		}
		// Handled items still fall through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private void doPinEnable() {
		Intent intent = new Intent();
		intent.setClass(this, TokensSelectionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String input_pin = txtInputPIN.getText().toString();
		String retype_pin = txtRetypePIN.getText().toString();

		// Both entries must pass validation before they are compared, so an invalid entry shows
		// the validation dialog rather than the mismatch one.
		if (PinManager.getInstance().validatePinInput(input_pin)
				&& PinManager.getInstance().validatePinInput(retype_pin)) {
			// Check two pin are matched
			if (!isPinMatch(input_pin, retype_pin)) {
				showDialog(DIALOG_PIN_NOT_MATCH);

			} else {
				try {
					// On a save failure the user gets a toast and stays here, and PIN protection
					// is not enabled.
					PinManager.getInstance().savePin(input_pin);
				} catch (TokenException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.msg_general_exception, Toast.LENGTH_LONG).show();
					return;
				}
				// The PIN is marked enabled only once savePin has stored it.
				ApplicationManager.getInstance().setPinEnabled(true);
				// CLEAR_TOP brings TokensSelectionActivity to the top of the task before this
				// screen finishes.
				setResult(RESULT_OK, intent);
				startActivity(intent);
				finish();
			}
		} else {
			showDialog(DIALOG_PIN_VALIDFAIL);
		}
	}
}
