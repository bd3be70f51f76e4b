/*
 * Derives a numeric one-time passcode from a PIN, salt, user, application and instance codes, a
 * sequence number and an optional challenge. The public worker passes straight to internalWorker,
 * which hashes the PIN and salt with SHA-1 and then hashes that digest together with the other
 * fields. It takes digits from the second digest, appends the sequence digits, and rewrites the
 * result with transformOTP and shiftOTP. It returns an OTP holding the code and the sequence it
 * used.
 */
package com.mideno.atpass.util.crypto;

import com.mideno.atpass.entity.OTP;
import com.mideno.atpass.util.CommonUtil;

import java.util.Arrays;

import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.SHA1Digest;

public final class OTPCryptoUtil {

    /**
     * Its first byte is hashed after every field, so field boundaries affect the digest.
     */
    private static final String delim = "_";

    public static OTP worker (final byte[] pinBytes,
                              final byte[] saltBytes, final byte[] userCode,
                              final byte[] applCode, final byte[] instCode,
                              final byte[] chBytes, final int passCodeLen, final int seqDigitLen,
                              final boolean bNeedCh, final long seq) throws Exception {

        return internalWorker(pinBytes, saltBytes, userCode,
                applCode, instCode, chBytes, passCodeLen, seqDigitLen, bNeedCh, seq);
    }

    private static OTP internalWorker(final byte[] pinBytes,
                                      final byte[] saltBytes, final byte[] userCode,
                                      final byte[] applCode, final byte[] instCode,
                                      final byte[] chBytes, final int passCodeLen, final int seqDigitLen,
                                      final boolean bNeedCh, final long seq) throws Exception {

        Digest sha1Digest = new SHA1Digest();

        sha1Digest.update(pinBytes, 0, pinBytes.length);

        sha1Digest.update(saltBytes, 0, saltBytes.length);

        byte[] pinDigest = new byte[sha1Digest.getDigestSize()];
        sha1Digest.doFinal(pinDigest, 0);
        sha1Digest.reset();
        // The code is built for the next sequence, and that value is stored in the result, so the
        // caller passes the last one used.
        long usedSeq = seq + 1;
        byte[] seqBytes = CommonUtil.long2Bytes(usedSeq);
        final byte delimByte = delim.getBytes()[0];

        sha1Digest.update(pinDigest, 0, pinDigest.length);
        sha1Digest.update(delimByte);

        sha1Digest.update(userCode, 0, userCode.length);
        sha1Digest.update(delimByte);

        sha1Digest.update(applCode, 0, applCode.length);
        sha1Digest.update(delimByte);

        sha1Digest.update(instCode, 0, instCode.length);
        sha1Digest.update(delimByte);

        sha1Digest.update(seqBytes, 0, seqBytes.length);
        sha1Digest.update(delimByte);

        // When bNeedCh is false, chBytes is never read.
        if (bNeedCh) {
            sha1Digest.update(chBytes, 0, chBytes.length);
            sha1Digest.update(delimByte);
        }

        byte[] retByte = new byte[sha1Digest.getDigestSize()];
        sha1Digest.doFinal(retByte, 0);

        sha1Digest.reset();

        long retval = 0;

        // the shift is done on int before widening, as the OTP format expects
        for (int i = 0; i < 8; i++) {
            // Bytes are sign-extended, and an int shift uses only the low five bits of its
            // distance, so bytes 4 to 7 are added again at shifts of 0, 8, 16 and 24.
            retval += retByte[i] << (i * 8);
        }

        // A sum of eight ints fits in a long, so negating it cannot overflow.
        if (retval < 0) {
            retval = -1 * retval;
        }

        retval = retval % 100000000;
        String theAnswer = "";
        // This takes the low passCodeLen minus seqDigitLen digits, zero-padded on the left. For
        // example, 12345678 with lengths 8 and 2 gives "345678", and usedSeq 7 gives "07".
        for (int i = 0; i < (passCodeLen - seqDigitLen); ++i) {
            theAnswer = "" + retval % 10 + theAnswer;
            retval /= 10;
        }
        String seqStr = "";
        retval = usedSeq;
        for (int i = 0; i < (seqDigitLen); ++i) {
            seqStr = "" + retval % 10 + seqStr;
            retval /= 10;
        }
        String theOTP = theAnswer + seqStr;
        theOTP = transformOTP(theOTP);
        theOTP = shiftOTP(theOTP);

        OTP otp = new OTP();

        otp.setOtp(theOTP);

        otp.setSeq(usedSeq);

        Arrays.fill(pinDigest, (byte) 0);
        Arrays.fill(retByte, (byte) 0);

        return otp;

    }

    /**
     * Replaces the last two digits with their value plus ten times the floor average of digits 1,
     * 3 and 5, plus the floor average of digits 2, 4 and 6, mod 100. For example, "34567807"
     * becomes "34567863". The input needs at least six characters.
     */
    private static String transformOTP(String otp){

        int firstDigit = Integer.parseInt(otp.substring(0, 1));
        int secondDigit = Integer.parseInt(otp.substring(1, 2));
        int thirdDigit = Integer.parseInt(otp.substring(2, 3));

        int fourthDigit = Integer.parseInt(otp.substring(3, 4));
        int fifthDigit = Integer.parseInt(otp.substring(4, 5));
        int sixthDigit = Integer.parseInt(otp.substring(5, 6));

        int sequence = Integer.parseInt(otp.substring(otp.length() - 2));

        int averageFirst = (firstDigit + thirdDigit + fifthDigit) / 3;
        int averageSecond = (secondDigit + fourthDigit + sixthDigit)/3;

        int checkSum = (averageFirst * 10) + averageSecond;

        int total = ((sequence + checkSum) % 100);

        String checkSumStr;

        if (total < 10) {
            checkSumStr = "0" + total;
        }else{
            checkSumStr = "" + total ;
        }

        String transformedOTP = otp.substring(0, otp.length() - 2) + checkSumStr;

        return transformedOTP;

    }

    /**
     * Moves the last two digits to the front and transforms again, so "34567863" becomes
     * "63345678" and then "63345622".
     */
    private static String shiftOTP(String otp){

        String beforeSequence =  otp.substring(0, otp.length() - 2);

        String theSequence = otp.substring(otp.length() - 2);

       String theOTP = theSequence + beforeSequence;

        return (transformOTP(theOTP));

    }

}
