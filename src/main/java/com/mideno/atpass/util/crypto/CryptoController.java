package com.mideno.atpass.util.crypto;

import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.util.CommonUtil;
import com.mideno.atpass.util.HexStringConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.spongycastle.crypto.AsymmetricBlockCipher;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.encodings.OAEPEncoding;
import org.spongycastle.crypto.engines.DESedeEngine;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.params.DESedeParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;
import org.spongycastle.crypto.util.PrivateKeyFactory;

final class CryptoController {
	private static BufferedBlockCipher encryptionCipher;
	private static BufferedBlockCipher decryptionCipher;

	private static String myIVString = new String("1234567890abcdef");

	private static String priKey = "YOUR_PRIVATE_KEY_HEX";
	private static String pubKey = "30819F300D06092A864886F70D010101050003818D0030818902818100B0EE2C94FFCA75942C672627DDAB13583B5713560DF9041B6C710B2BB6E83D06BDD581EFE4357F4A0B9C4E1A175C2B52038E5DDDD421AC46D9DBE1D105AAD923296435CF9599C575A855F92AC0FDC0260F32D740618A20EA3CF6E7DC8238A3C35CF9BBF3B439B7D876CD5DCC9758B479684271D4588961D0E60DB45B806ADC6B0203010001";

	private static String encSymKey = new String(
			"25E43ACAD9F2BCDE852759BA50B953F5C5713EBC9E47D81335D19B9E3ECB8DE15902F2087A7B9C0B077736FA12ADB4337CA68C9C5F4ECE6317C0DA785998B30B881561216A75445BEB70F9DC9FBD1F29F90866488E0D1BB181186004BB251ED725F199F4421AA934631B73701F75F070B7160FCE7A9EFE8176F0297B40286868");

	public static byte[] encrypt(byte[] text, byte[] key, byte[] iv)
			throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		if (encryptionCipher == null) {
			encryptionCipher = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(new DESedeEngine()));
		}
		encryptionCipher.init(true, new ParametersWithIV(new KeyParameter(key),
				iv));
		byte[] ciphertext = generalDoFinal(encryptionCipher, text);
		return ciphertext;
	}

	public static byte[] decrypt(byte[] text, byte[] key, byte[] iv)
			throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		if (decryptionCipher == null) {
			decryptionCipher = new BufferedBlockCipher(new CBCBlockCipher(
					new DESedeEngine()));
		}
		decryptionCipher.init(false,
				new ParametersWithIV(new DESedeParameters(key), iv));
		byte[] decryptedText = generalDoFinal(decryptionCipher, text);
		return decryptedText;
	}

	public static byte[] doWork(InputStream is) throws TokenException {
		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		try {
			CommonUtil.streamCopy(is, boas);
			String text = new String(boas.toByteArray(), "US-ASCII");
			byte[] rawPriKey = HexStringConverter.decodeHex(priKey
					.toCharArray());
			AsymmetricKeyParameter privateKey = PrivateKeyFactory
					.createKey(rawPriKey);
			AsymmetricBlockCipher cipher = new OAEPEncoding(new RSAEngine(),
					new SHA1Digest(), new SHA1Digest(), "".getBytes());
			cipher.init(false, privateKey);
			byte[] symKeyBytes = generalDoFinal(cipher,
					HexStringConverter.decodeHex(encSymKey.toCharArray()));
			byte[] key = HexStringConverter
					.decodeHex(new String(HexStringConverter
							.encodeHex(symKeyBytes)).toCharArray());
			byte[] iv = HexStringConverter.decodeHex(myIVString.toCharArray());
			byte[] decryptedText = decrypt(
					HexStringConverter.decodeHex(text.toCharArray()), key, iv);
			return HexStringConverter.decodeHex(new String(decryptedText,
					"US-ASCII").trim().toCharArray());
		} catch (IOException ioe) {
			throw new TokenException("980008", ioe);
		} catch (InvalidCipherTextException icte) {
			throw new TokenException("980002", icte);
		} catch (DataLengthException de) {
			throw new TokenException("980002", de);
		} catch (IllegalStateException ise) {
			throw new TokenException("909901", ise);
		} catch (Exception e) {
			throw new TokenException("909901", e);
		}
	}

	public static String padString(String text, int size) throws Exception {
		String myText = new String(text);
		int padSize = size - text.length() % size;
		if (padSize < size) {
			for (int i = 0; i < padSize; i++) {
				myText += " ";
			}
		}
		return myText;
	}

	public static byte[] generalDoFinal(BufferedBlockCipher cipher,
			byte[] input) throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		int outputOffset = 0;
		int outputLength = 0;
		int maxOutputLength = cipher.getOutputSize(input.length);
		byte[] output = new byte[maxOutputLength];

		int bytesProcessed = cipher.processBytes(input, 0, input.length, output,
				0);
		outputOffset += bytesProcessed;
		outputLength += bytesProcessed;

		bytesProcessed = cipher.doFinal(output, outputOffset);
		int i = outputOffset += bytesProcessed;
		outputLength += bytesProcessed;

		byte[] truncatedOutput = output;
		if (outputLength != output.length) {

			truncatedOutput = new byte[outputLength];
			System.arraycopy(output, 0, truncatedOutput, 0, outputLength);
		}

		output = truncatedOutput;
		return output;
	}

	// Grows the output buffer by 128 bytes per retry, giving up after ten retries
	public static byte[] generalDoFinal(BlockCipher cipher, byte[] input) {
		int outLen = 128;
		int retry = 0;
		byte[] buffer = new byte[outLen];
		int res = 0;
		while (true) {
			try {
				res = cipher.processBlock(input, 0, buffer, 0);
				break;
			} catch (DataLengthException e) {
				retry++;
				if (retry <= 10) {
					outLen = retry * 128;
					buffer = new byte[outLen];
					continue;
				}
				buffer = null;
				break;
			}
		}
		if (buffer != null) {
			buffer = copyOfRange(buffer, 0, res);
		}

		return buffer;
	}

	public static byte[] generalDoFinal(AsymmetricBlockCipher cipher,
			byte[] input) throws InvalidCipherTextException {
		return cipher.processBlock(input, 0, input.length);
	}

	public static byte[] copyOfRange(byte[] data, int from, int to) {
		int newLength = getLength(from, to);
		byte[] tmp = new byte[newLength];
		if (data.length - from < newLength) {
			System.arraycopy(data, from, tmp, 0, data.length - from);
		} else {
			System.arraycopy(data, from, tmp, 0, newLength);
		}
		return tmp;
	}

	private static int getLength(int from, int to) {
		int newLength = to - from;
		if (newLength < 0) {
			throw new IllegalArgumentException(from + " > " + to);
		}
		return newLength;
	}

}
