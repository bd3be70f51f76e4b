/*
 * Encrypts and decrypts app data with AES in CBC mode under a key derived from the device
 * identifier, and also provides MD5 and SHA-1 hex digests. The static initializer hashes
 * UniqueIDUtil.uniqueID with MD5, XORs the result with salt and builds one encrypting and one
 * decrypting cipher from it, so loading this class also loads UniqueIDUtil. The ciphers and
 * digests are static and shared. encryptData, decryptData and the stream methods all run through
 * CryptoController.generalDoFinal, while decryptRawDat passes raw data to CryptoController.doWork
 * instead.
 */
package com.mideno.atpass.util.crypto;

import android.util.Log;

import com.mideno.atpass.Constant;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.util.CommonUtil;
import com.mideno.atpass.util.HexStringConverter;
import com.mideno.atpass.util.UniqueIDUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.CipherParameters;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.MD5Digest;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;

public class CryptoUtil {

	private static BufferedBlockCipher symmetricEncryptCipher;
	private static BufferedBlockCipher symmetricDecryptCipher;
	private static byte[] symmetricKey;
	// XORed into the MD5 of the unique ID to form the AES key
	private static final byte[] salt = new byte[] { 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00 };

	private static Digest md5;
	private static Digest sha1;
	
	static {
		initialize();
	}
	
	private static void initialize() {
		md5 = new MD5Digest();
		sha1 = new SHA1Digest();
		try {
			Log.d(Constant.APP_LOG_TAG,"CryptoUtil initialize");
			// MD5 yields 16 bytes and byteXor works on that same array, so the cipher gets a
			// 128-bit AES key; the ID's bytes use the platform default charset.
			symmetricKey = digestDoFinal(md5,
					UniqueIDUtil.uniqueID.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		CommonUtil.byteXor(symmetricKey, salt);
		CipherParameters cp = new KeyParameter(symmetricKey);
		symmetricEncryptCipher = new PaddedBufferedBlockCipher(
				new CBCBlockCipher(new AESFastEngine()));
		// Both ciphers share one key parameter with no IV and are initialised only here.
		// PaddedBufferedBlockCipher resets after each doFinal, so each call starts from the same
		// state and equal input gives equal output.
		symmetricEncryptCipher.init(true, cp);
		symmetricDecryptCipher = new PaddedBufferedBlockCipher(
				new CBCBlockCipher(new AESFastEngine()));
		symmetricDecryptCipher.init(false, cp);
	}
	
	/**
	 * Passing true rebuilds the key and both ciphers from the current uniqueID, for example after
	 * UniqueIDUtil.setAccountName has changed it; false does nothing.
	 */
	public static void initialize(boolean init) {
		if (init) {
			initialize();
		}
	}

	public static byte[] decryptRawDat(InputStream is) throws TokenException {
		return CryptoController.doWork(is);
	}

	public static String getMD5DigestString(byte[] data)
			throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		// This digest is also used for the key derivation, so it is reset first to drop any partly
		// fed input.
		md5.reset();
		return new String(HexStringConverter.encodeHex(digestDoFinal(md5, data)));
	}

	public static String getSha1DigestString(byte[] data)
			throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		sha1.reset();
		return new String(HexStringConverter
				.encodeHex(digestDoFinal(sha1, data)));
	}

	public static void copyAndEncryptStream(InputStream source,
			OutputStream dest) throws IOException, DataLengthException,
			IllegalStateException, InvalidCipherTextException {
		// The whole source is buffered in memory and encrypted in one pass before anything is
		// written to dest.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		CommonUtil.streamCopy(source, bout);
		byte[] encryptedData = encryptData(bout.toByteArray());
		ByteArrayInputStream bin = new ByteArrayInputStream(encryptedData);
		CommonUtil.streamCopy(bin, dest);
	}

	public static void copyAndDecryptStream(InputStream source,
			OutputStream dest) throws IOException, DataLengthException,
			IllegalStateException, InvalidCipherTextException {
		// Decryption needs the complete padded ciphertext, so the source is read fully before any
		// output is written.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		CommonUtil.streamCopy(source, bout);
		byte[] encryptedData = decryptData(bout.toByteArray());
		ByteArrayInputStream bin = new ByteArrayInputStream(encryptedData);
		CommonUtil.streamCopy(bin, dest);
	}

	public static byte[] decryptData(byte[] data) throws DataLengthException,
			IllegalStateException, InvalidCipherTextException {
		return CryptoController.generalDoFinal(symmetricDecryptCipher, data);
	}

	public static byte[] encryptData(byte[] data) throws DataLengthException,
			IllegalStateException, InvalidCipherTextException {
		return CryptoController.generalDoFinal(symmetricEncryptCipher, data);
	}

	public static byte[] digestDoFinal(Digest digest, byte[] input)
			throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		int maxOutputLength = digest.getDigestSize();
		// doFinal writes the full digest, 16 bytes for MD5 and 20 for SHA-1, and leaves the digest
		// reset for its next use.
		byte[] output = new byte[maxOutputLength];
		digest.update(input, 0, input.length);
		digest.doFinal(output, 0);
		return output;
	}
	
}
