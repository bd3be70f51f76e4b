/*
 * Tests of what happens when the app starts. They check which screen comes first, that stored
 * tokens come back after freshProcess but are not readable as plain text in their files, and that
 * data in the older ATPassPrefsFile and DAT form is moved into the current store. A token is
 * fetched from the test TDS server, which the class starts once before any test runs.
 */
package com.mideno.atpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mideno.atpass.activities.PINInputActivity;
import com.mideno.atpass.activities.PINSetupActivity;
import com.mideno.atpass.activities.TokensSelectionActivity;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.token.TokensManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Starting the app: the first screen, the stored tokens and the v1.0.2 data.
 */
public class StartTest extends AppTest {

	@BeforeClass
	public static void startTds() throws Exception {
		// Tds.start is synchronized and launches the server only while its endpoint is unset, so
		// TokenTest and this class share one server.
		Tds.start();
	}

	@Test
	public void firstStartOpensPinSetupThenPinEntryOrTheTokenList() {
		// Skipping PIN setup goes to the token list. After a new process the list opens directly,
		// and once a PIN is enabled PIN entry comes first.
		PINSetupActivity setup = start(PINSetupActivity.class);
		setup.onOptionsItemSelected(new RoboMenuItem(R.id.nav_id_skip));
		opened(setup, TokensSelectionActivity.class);

		freshProcess();
		start(TokensSelectionActivity.class);

		ApplicationManager.getInstance().setPinEnabled(true);
		freshProcess();
		start(PINInputActivity.class);
	}

	@Test
	public void tokensSurviveARestartEncrypted() throws Exception {
		Token token = TokenTest.activated(tokenList(), TokenTest.BANK);
		// Generating one OTP moves the sequence on, so the comparison after the restart checks a
		// changed value rather than the initial one.
		TokensManager.getInstance().generateNextOTP(token.getUuid(), null);

		freshProcess();
		start(TokensSelectionActivity.class);
		Token stored = TokensManager.getInstance().getToken(token.getUuid());
		assertEquals("Example Bank", stored.getAppInfo().getDisplayName());
		assertTrue(stored.isActivated());
		assertEquals(token.getSeq(), stored.getSeq());
		assertEquals(token.getActivationKey(), stored.getActivationKey());
		// The raw UUID.DAT file is read as ISO-8859-1, so each byte becomes one char. Neither the
		// system id nor the activation key may appear in it as plain text.
		String data = new String(Files.readAllBytes(context().getFileStreamPath(token.getUuid() + ".DAT").toPath()), "ISO-8859-1");
		assertFalse(data.contains("EXB0001"));
		assertFalse(data.contains(token.getActivationKey()));
	}

	@Test
	public void startMigratesTheV102ServerAndToken() throws Exception {
		// commit rather than apply, so the old preference is on disk before the app starts.
		context().getSharedPreferences("ATPassPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("tdsDomainName", "old.tds.example").commit();
		// The token data for BANK is downloaded from the test server and written byte by byte into
		// the old file "DAT".
		InputStream in = new URL("http://" + Tds.endpoint + "/tds/dlphonedata.action?rcode=" + TokenTest.BANK).openStream();
		FileOutputStream dat = context().openFileOutput("DAT", Context.MODE_PRIVATE);
		for (int b; (b = in.read()) != -1;) {
			dat.write(b);
		}
		dat.close();

		// Starting PIN setup is expected to take the server name from the old key, to delete both
		// old files and to leave exactly one token. Its display name is expected to be the system
		// id "EXB0001".
		start(PINSetupActivity.class);
		assertEquals("old.tds.example", ApplicationManager.getInstance().getDefaultTDS());
		assertFalse(new File(context().getFilesDir().getParent(), "shared_prefs/ATPassPrefsFile.xml").exists());
		assertFalse(context().getFileStreamPath("DAT").exists());
		Token[] tokens = TokensManager.getInstance().getTokenList();
		assertEquals(1, tokens.length);
		assertEquals("EXB0001", tokens[0].getAppInfo().getDisplayName());
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
