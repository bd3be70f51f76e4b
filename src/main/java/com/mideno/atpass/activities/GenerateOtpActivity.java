package com.mideno.atpass.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.Constant;
import com.mideno.atpass.R;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.token.TokensManager;

import java.util.Date;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

/**
 * Gives the next OTP of an activated token on each press. The token UUID comes in the
 * EXT_TOKEN_UUID extra; the challenge code field shows only for a token with challenge enabled.
 */
public class GenerateOtpActivity extends ActionBarActivity implements View.OnClickListener {

	private static final int DIALOG_EXCEPTION = 1;

	public static final String EXT_TOKEN_UUID = "com.mideno.atpass.activities.GenerateOtpActivity_tokenUuid";

	private static Handler handler = new Handler();

	private String tokenUuid;

	private EditText challenge_code;

	private TextView otp_value;

	/**
	 * Elapsed real time of the last OTP given, 0 before the first.
	 */
	private long lastGenerateTime;

	private long exitTime;

	boolean isStartNewActivity = false;
	boolean isInit = false;

	/**
	 * Clears the OTP once it has been shown for Constant.OTP_DISPLAY_TIME.
	 */
	private Runnable clearOtp = new Runnable() {
		public void run() {
			otp_value.setText("");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generate_otp);
		init();
	}

	private void init() {
		isInit = true;
		tokenUuid = getIntent().getStringExtra(EXT_TOKEN_UUID);
		Token token = TokensManager.getInstance().getToken(tokenUuid);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(token.getAppInfo().getDisplayName());
		}

		ImageView token_logo = (ImageView) findViewById(R.id.otp_token_logo);
		byte[] logo_data = token.getAppInfo().getLogoData();
		if (logo_data != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(logo_data, 0, logo_data.length, new BitmapFactory.Options());
			token_logo.setImageBitmap(bitmap);
		} else {
			token_logo.setImageResource(R.drawable.default_app_icon);
		}
		((TextView) findViewById(R.id.otp_token_name)).setText(token.getAppInfo().getDisplayName());

		challenge_code = (EditText) findViewById(R.id.otp_challenge_code);
		challenge_code.setVisibility(token.isChEnabled() ? View.VISIBLE : View.GONE);
		otp_value = (TextView) findViewById(R.id.otp_value);
		findViewById(R.id.otp_generate).setOnClickListener(this);
	}

	/**
	 * A press within Constant.OTP_GEN_SEPERATION of the last OTP gives no new one.
	 */
	public void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (lastGenerateTime != 0 && now - lastGenerateTime < Constant.OTP_GEN_SEPERATION) {
			return;
		}
		try {
			String otp = TokensManager.getInstance().generateNextOTP(tokenUuid, challenge_code.getText().toString());
			lastGenerateTime = now;
			otp_value.setText(otp);
			handler.removeCallbacks(clearOtp);
			handler.postDelayed(clearOtp, Constant.OTP_DISPLAY_TIME);
		} catch (TokenException e) {
			showDialog(DIALOG_EXCEPTION);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_EXCEPTION:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_error)
					.setMessage(R.string.msg_general_exception).setPositiveButton(R.string.btn_confirm, null).create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nav_generate_otp, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case android.R.id.home:
			intent.setClass(this, TokensSelectionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.nav_about:
			intent.setClass(this, AboutActivity.class);
			intent.putExtra(ActivateTokenActivity.EXT_TOKEN_UUID, tokenUuid);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(clearOtp);
		isStartNewActivity = false;
		isInit = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isStartNewActivity) {
			exitTime = new Date().getTime();
		}
	}

	// Ask for the PIN again when returning after being idle too long
	@Override
	protected void onResume() {
		super.onResume();
		boolean startedNewActivity = isStartNewActivity;
		// Coming back from an activity launched here clears the flag without an idle check.
		if (!isInit & startedNewActivity) {
			isStartNewActivity = false;
		} else if (!isInit) {
			if (exitTime == 0) {
				return;
			}
			if (ApplicationManager.getInstance().isPinEnabled()) {
				long currentTime = new Date().getTime();
				if (currentTime - exitTime > Constant.MAX_IDLE_TIME_B4_LOCK) {
					Intent intent = new Intent();
					intent.putExtra(PINInputActivity.EXT_PROMPT_IMMEDIATE, true);
					intent.setClass(this, PINInputActivity.class);
					isStartNewActivity = true;
					startActivity(intent);
				}
			}
			exitTime = 0;
		}
		isInit = false;
	}

	/**
	 * Every launch from this activity goes through here and sets the flag.
	 */
	@Override
	public void startActivity(Intent intent) {
		this.isStartNewActivity = true;
		super.startActivity(intent);
	}
}
