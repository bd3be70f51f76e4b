package com.mideno.atpass.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.mideno.atpass.ApplicationManager;
import com.mideno.atpass.ApplicationUpgradeManager;
import com.mideno.atpass.datasource.AndroidCompositeDataSource;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.security.PinManager;
import com.mideno.atpass.token.TokensManager;
import com.mideno.atpass.util.CommonUtil;

/**
 * Launcher: sets the managers going, migrates old data, applies the stored language, loads the
 * tokens and opens PIN setup, PIN entry or the token list.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Set when the app is brought up again, e.g. after a language change; the screens opened
	 * before are closed.
	 */
	public static final String EXTRA_RESTART = "com.mideno.atpass.activities.MainActivity_EXTRA_RESTART";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationManager manager = ApplicationManager.getInstance();
		manager.initialized(getApplicationContext());

		AndroidCompositeDataSource dataSource = AndroidCompositeDataSource.getInstance();
		TokensManager.getInstance().setDataSource(dataSource);
		PinManager.getInstance().setDataSource(dataSource);
		// Also initializes the data source, which the upgrade and the token list read.
		PinManager.getInstance().initialize();

		ApplicationUpgradeManager.getInstance().tryVersionDataUpgrade();

		// Read before setCurrentLocale, which marks the first start as done.
		boolean isFirstStart = manager.isFirstApplicationStart();
		manager.setCurrentLocale(CommonUtil.getLocaleFromString(manager.getCurrentLocale()));

		try {
			TokensManager.getInstance().reloadTokenList();
		} catch (TokenException e) {
			e.printStackTrace();
		}

		Intent intent = new Intent();
		if (isFirstStart) {
			intent.setClass(this, PINSetupActivity.class);
		} else if (manager.isPinEnabled()) {
			intent.setClass(this, PINInputActivity.class);
		} else {
			intent.setClass(this, TokensSelectionActivity.class);
		}
		if (getIntent().getBooleanExtra(EXTRA_RESTART, false)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
		finish();
	}
}
