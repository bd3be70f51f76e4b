package com.mideno.atpass.util;

import com.mideno.atpass.entity.Token;
import com.mideno.atpass.util.crypto.CryptoUtil;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA1Digest;

/**
 * This is the class containing miscellaneous methods for tokens i.e(Token, List<Token>)
 * 
 */
public class TokensUtil {
	/**
	 * This method verifies that the given confirmation code for the given
	 * Token is correct
	 *
	 * @param token
	 * @param confirmationCode
	 * @return
	 */
	public static boolean verifyConfirmationCode(final Token token, final String confirmationCode) 
	{
		try 
		{	
			// verify confirmation code
			String sInput = token.getSystemId() + token.getActivationKey();
			byte[] baInput = sInput.getBytes();
			Digest sha = new SHA1Digest();
			byte[] md = CryptoUtil.digestDoFinal(sha, baInput);

			long result = Math.abs(CommonUtil.bytes2int(md)) % 10000;
			String sConCode = "0000" + result;

			int iLen = sConCode.length();
			String sConCode4 = sConCode.substring(iLen - 4, iLen);
			return sConCode4.equals(confirmationCode);
		}
		catch (DataLengthException e) 
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (IllegalStateException e) 
		{
			throw new RuntimeException(e.getMessage());
		}
		catch (InvalidCipherTextException e) 
		{
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Determines which application a retrieval code belongs to. The APP_ID
	 * is the last digit of the retrieval code (0-9), e.g. retrieval code
	 * 0007224949 belongs to APP_ID 9. If the retrieval code is null, empty
	 * or does not end with a digit, APP_ID 1 is returned.
	 *
	 * @param retrievalCode
	 * @return
	 */
	public static int determineApp(String retrievalCode) {
		if (retrievalCode != null && !retrievalCode.equals("")) {
			try {
				return Integer.parseInt("" + retrievalCode.charAt(retrievalCode.length() - 1));
			} catch (NumberFormatException e) {
			}
		}
		return 1;
	}
}
