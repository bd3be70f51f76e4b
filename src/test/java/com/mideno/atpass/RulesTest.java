/*
 * Unit checks of rules that run without any Android screen: hex encoding and decoding, the
 * PIN-retry penalty, endpoint syntax, picking the app id from a retrieval code, OTP generation and
 * the ApplicationInfo JSON round trip. Each test calls the static helpers or fresh objects
 * directly and shares no state with the others.
 */
package com.mideno.atpass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mideno.atpass.entity.ApplicationInfo;
import com.mideno.atpass.entity.OTP;
import com.mideno.atpass.util.CommonUtil;
import com.mideno.atpass.util.HexStringConverter;
import com.mideno.atpass.util.TokensUtil;
import com.mideno.atpass.util.crypto.OTPCryptoUtil;

import org.junit.Test;

/**
 * The rules the jobs rest on, without the Android screens.
 */
public class RulesTest {

	@Test
	public void hexReadsBothCasesAndRefusesOddOrForeignDigits() {
		// Lower- and upper-case digits decode alike: "12abCD" gives the bytes 0x12, 0xab and 0xcd.
		assertArrayEquals(new byte[] { 0x12, (byte) 0xab, (byte) 0xCD }, HexStringConverter.decodeHex("12abCD".toCharArray()));
		// Two lower-case digits per byte, with negative bytes written as their unsigned value: -1
		// gives "ff" and -128 gives "80".
		assertEquals("00ff7f80", new String(HexStringConverter.encodeHex(new byte[] { 0, -1, 127, -128 })));
		// "123" has an odd length and "1g" holds a non-hex digit. Each must throw
		// IllegalArgumentException, otherwise fail names the input that got through.
		for (String bad : new String[] { "123", "1g" }) {
			try {
				HexStringConverter.decodeHex(bad.toCharArray());
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void pinPenaltyStartsAtTheFourthTryAndDoublesUpToTheTwentyFourth() {
		// 900000 ms, the unit of every penalty below.
		long fifteenMinutes = 15 * 60 * 1000L;
		assertEquals(0, CommonUtil.calculatePenalty(3));
		assertEquals(fifteenMinutes, CommonUtil.calculatePenalty(4));
		assertEquals(2 * fifteenMinutes, CommonUtil.calculatePenalty(5));
		assertEquals((1L << 20) * fifteenMinutes, CommonUtil.calculatePenalty(24));
		assertEquals(CommonUtil.calculatePenalty(24), CommonUtil.calculatePenalty(40));
	}

	@Test
	public void endpointIsAHostWithAnOptionalPortOfUpToFiveDigits() {
		// isEndpointValid is called on a new instance, not the shared one from getInstance.
		ApplicationManager manager = new ApplicationManager();
		assertTrue(manager.isEndpointValid("tds.example"));
		assertTrue(manager.isEndpointValid("tds.example:65535"));
		// A colon with no port, a six-digit port and a non-numeric host and port are all refused.
		assertFalse(manager.isEndpointValid("tds.example:"));
		assertFalse(manager.isEndpointValid("tds.example:123456"));
		assertFalse(manager.isEndpointValid("a:b"));
	}

	@Test
	public void retrievalCodeEndsInItsAppIdElseAppOne() {
		// The final character "9" selects app 9. A non-digit final character, an empty code and
		// null all fall back to app 1.
		assertEquals(9, TokensUtil.determineApp("0007224949"));
		assertEquals(1, TokensUtil.determineApp("000722494x"));
		assertEquals(1, TokensUtil.determineApp(""));
		assertEquals(1, TokensUtil.determineApp(null));
	}

	@Test
	public void otpUsesTheNextSequenceAndTheChallengeOnlyWhenAsked() throws Exception {
		// Sixteen zero bytes serve for all four key arguments.
		byte[] code = new byte[16];
		byte[] challenge = "123456".getBytes();
		// Called with sequence 41, worker returns sequence 42 and an 8-character OTP. With the
		// flag false, the challenge is not used, so passing null instead gives the same OTP. With
		// the flag true the challenge changes the OTP, and so does starting from 42.
		OTP plain = OTPCryptoUtil.worker("8888".getBytes(), code, code, code, code, challenge, 8, 2, false, 41);
		assertEquals(42, plain.getSeq());
		assertEquals(8, plain.getOtp().length());
		assertEquals(plain.getOtp(), OTPCryptoUtil.worker("8888".getBytes(), code, code, code, code, null, 8, 2, false, 41).getOtp());
		assertNotEquals(plain.getOtp(), OTPCryptoUtil.worker("8888".getBytes(), code, code, code, code, challenge, 8, 2, true, 41).getOtp());
		assertNotEquals(plain.getOtp(), OTPCryptoUtil.worker("8888".getBytes(), code, code, code, code, null, 8, 2, false, 42).getOtp());
	}

	@Test
	public void applicationInfoReadsBackWhatItSaves() {
		ApplicationInfo info = new ApplicationInfo();
		info.setDisplayName("Example Bank");
		info.setVersion("v1.0");
		info.setDownloadDateTime(1780000000000L);
		info.setApp(4);
		info.setLogoData(new byte[] { 1 });
		ApplicationInfo read = new ApplicationInfo();
		// The object is rebuilt only from toJSON's output. The test expects the unset description
		// to stay null and the logo bytes not to come back.
		read.fromJSON(info.toJSON());
		assertEquals("Example Bank", read.getDisplayName());
		assertNull(read.getDescription());
		assertEquals(1780000000000L, read.getDownloadDateTime());
		assertEquals(4, read.getApp());
		assertNull(read.getLogoData());
	}
}
