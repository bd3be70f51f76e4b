package com.mideno.atpass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.mideno.atpass.activities.AboutActivity;
import com.mideno.atpass.activities.GenerateOtpActivity;
import com.mideno.atpass.activities.TokensSelectionActivity;
import com.mideno.atpass.entity.Token;
import com.mideno.atpass.token.TokensManager;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * One-time passwords and the About screen of an activated token.
 */
public class OtpTest extends AppTest {

	@BeforeClass
	public static void startTds() throws Exception {
		Tds.start();
	}

	private static GenerateOtpActivity otpScreen(TokensSelectionActivity list) {
		idle();
		((GridView) list.findViewById(R.id.grid_tokens_selection)).performItemClick(null, 0, 0);
		return opened(list, GenerateOtpActivity.class);
	}

	@Test
	public void eachPressGivesTheNextOtp() throws Exception {
		TokensSelectionActivity list = tokenList();
		Token token = TokenTest.activated(list, TokenTest.BANK);
		GenerateOtpActivity otp = otpScreen(list);
		long seq = token.getSeq();

		otp.findViewById(R.id.otp_generate).performClick();
		String first = text(otp, R.id.otp_value);
		assertTrue(first, first.matches("\\d{" + token.getPassCodeLen() + "}"));
		TokensManager.getInstance().reloadToken(token.getUuid());
		assertEquals(seq + 1, TokensManager.getInstance().getToken(token.getUuid()).getSeq());

		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		otp.findViewById(R.id.otp_generate).performClick();
		assertNotEquals(first, text(otp, R.id.otp_value));
		assertEquals(seq + 2, TokensManager.getInstance().getToken(token.getUuid()).getSeq());
	}

	@Test
	public void otpIsNotRenewedWithinFiveSecondsClearsAfterAMinuteAndFailsForAGoneToken() throws Exception {
		TokensSelectionActivity list = tokenList();
		Token token = TokenTest.activated(list, TokenTest.BANK);
		GenerateOtpActivity otp = otpScreen(list);
		otp.findViewById(R.id.otp_generate).performClick();
		String first = text(otp, R.id.otp_value);
		long seq = token.getSeq();

		ShadowSystemClock.advanceBy(Duration.ofMillis(4900));
		otp.findViewById(R.id.otp_generate).performClick();
		assertEquals(first, text(otp, R.id.otp_value));
		assertEquals(seq, token.getSeq());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
		assertEquals(first, text(otp, R.id.otp_value));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", text(otp, R.id.otp_value));

		TokensManager.getInstance().removeToken(token.getUuid());
		otp.findViewById(R.id.otp_generate).performClick();
		assertEquals(string(R.string.msg_general_exception), message(dialog()));
	}

	@Test
	public void challengeFieldShowsOnlyForAChallengeToken() throws Exception {
		TokensSelectionActivity list = tokenList();
		TokenTest.activated(list, TokenTest.BANK);
		assertEquals(View.GONE, otpScreen(list).findViewById(R.id.otp_challenge_code).getVisibility());
		TokensManager.getInstance().removeToken(TokensManager.getInstance().getTokenList()[0].getUuid());
		TokenTest.activated(list, "0007224952");
		assertEquals(View.VISIBLE, otpScreen(list).findViewById(R.id.otp_challenge_code).getVisibility());
	}

	@Test
	public void aboutShowsTheTokensNameAndDescription() throws Exception {
		TokensSelectionActivity list = tokenList();
		TokenTest.activated(list, TokenTest.BANK);
		GenerateOtpActivity otp = otpScreen(list);
		otp.onOptionsItemSelected(new RoboMenuItem(R.id.nav_about));
		AboutActivity about = opened(otp, AboutActivity.class);
		assertEquals("Example Bank", text(about, R.id.about_token_name));
		assertEquals("Online banking sign-in", text(about, R.id.about_token_description));
	}
}
