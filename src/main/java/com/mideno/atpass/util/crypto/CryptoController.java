/*
 * Decrypts a protected data stream in two layers. An RSA-OAEP private key, held as hex in this
 * class, first recovers a Triple-DES key from the stored encrypted key, and that key then decrypts
 * the stream's hex text in CBC mode. The generalDoFinal overloads run a buffered block cipher, a
 * raw block cipher or an asymmetric cipher over a whole array and return only the bytes produced.
 * The encryption and decryption ciphers are static, created on first use and re-initialised with
 * the caller's key and IV on each call, so every call shares them. CryptoUtil uses generalDoFinal
 * for its AES ciphers and doWork for raw data.
 */
package com.mideno.atpass.util.crypto;

import com.mideno.atpass.exception.CodeConstant;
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

	/**
	 * Sixteen hex characters decode to 8 bytes, the DESede block size that the CBC IV must match.
	 */
	private static String myIVString = new String("1234567890abcdef");

	private static String priKey = "30820276020100300D06092A864886F70D0101010500048202603082025C02010002818100B228D1C84335A2CC2C31EDB2828E68A9270A003D4F438B143A452126EB9CFCA3013C0DBD9D80B1B9AE9CFADD523230365C44EC25269C5EA6C74DE6F31C1E358B5CBE3412DA03D1FF25F58884A4940B8C326DAEE92892B97B892C5D17FD35E8DCB21D1E5C15E6C4F8D1B6FCC7A3951F141842136C6D189DFA890DDC9C94FA090B020301000102818004314F2B6AED7CD074E52174B725EF5A4344187C1FFCCA6DB47D1F34A8A8E8D55414F152F312A6BF9D494A8DD35AFA3A41B6662DD16A2EBFD33BE35DF9247ADA64A7945D27B24D94AE332A6B69D79452598E71644BE25423F9555113AE2122E432113D511B01FB5AF8D1AEEE3A717765F595F757EA8B136C83C47D81EED701C9024100F3A436F3B03258FA236CECA6C941719FE70B0684DB179921974CEC9FC254BC9F38CB183B9030D9947C305D6895BC546E217E45789FE0DEF5B758A102073191C9024100BB324B32DE79CB4C122267A1B9BD282FCC53FEAF35B49752EC1DCD20E5289E3A6B507C16614A13D86C52CFAB8CACF8268FB52E7E79D8CC0FC078D4FD57990E3302402495C70EA6A998C4CEE6FF4E383054908F500F8589A4AC80E7C84C4BDD117E556660D0DDB8D42D07E7F21744AA1F628A3B0B4C0145F8AD62364ADFBA7F3C0949024100A5AD3E96D8066D62774E51EFF5E6AF3196A2E46F07963CB3DC5C07D7CC59A5A8C89FE4231E9A24745072FE6FB342C721C1E0B634A3FCB7A65D4FD41A20B44AB702407191CA3D38797058135679C943B05AA426DF573EF86CE2B39EC56D6D36252A5791F922190F5CEDF2F26BD13A19C727385C3F5CFB69887F310357997580483C59";
	private static String pubKey = "30819F300D06092A864886F70D010101050003818D0030818902818100B228D1C84335A2CC2C31EDB2828E68A9270A003D4F438B143A452126EB9CFCA3013C0DBD9D80B1B9AE9CFADD523230365C44EC25269C5EA6C74DE6F31C1E358B5CBE3412DA03D1FF25F58884A4940B8C326DAEE92892B97B892C5D17FD35E8DCB21D1E5C15E6C4F8D1B6FCC7A3951F141842136C6D189DFA890DDC9C94FA090B0203010001";

	private static String encSymKey = new String(
			"A856D2F4D445482B54C122EF0642693627533D586CB4570AC601C0EDAE5FB54BC259A1141FDED17B309BB236898988067FA20ABF6900F238EF5F63DF56F60B3D39D95827B19133DAF2A1116D1E969E09CD3325865FEC3569DFB2D1BF53D2954F8BE8EC018C5213AD5836C425AF3A10E034370CBE3CF7F4040C259290E393E803");

	public static byte[] encrypt(byte[] text, byte[] key, byte[] iv)
			throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		if (encryptionCipher == null) {
			encryptionCipher = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(new DESedeEngine()));
		}
		// Re-initialising on every call resets the CBC chain, so the previous call's key and IV do
		// not carry over.
		encryptionCipher.init(true, new ParametersWithIV(new KeyParameter(key),
				iv));
		byte[] ciphertext = generalDoFinal(encryptionCipher, text);
		return ciphertext;
	}

	public static byte[] decrypt(byte[] text, byte[] key, byte[] iv)
			throws DataLengthException, IllegalStateException,
			InvalidCipherTextException {
		if (decryptionCipher == null) {
			// Built without padding, so the input must be a whole number of 8-byte blocks, and any
			// padding in the plaintext is left for the caller to strip.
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
			// The stream holds ASCII hex text, which is decoded into the ciphertext bytes further
			// down.
			String text = new String(boas.toByteArray(), "US-ASCII");
			byte[] rawPriKey = HexStringConverter.decodeHex(priKey
					.toCharArray());
			AsymmetricKeyParameter privateKey = PrivateKeyFactory
					.createKey(rawPriKey);
			// OAEP uses SHA-1 for both the hash and the mask generation, with an empty label;
			// these settings must match the ones used when the symmetric key was encrypted.
			AsymmetricBlockCipher cipher = new OAEPEncoding(new RSAEngine(),
					new SHA1Digest(), new SHA1Digest(), "".getBytes());
			cipher.init(false, privateKey);
			// Decrypts the stored encrypted key as one RSA block to get the raw Triple-DES key
			// bytes.
			byte[] symKeyBytes = generalDoFinal(cipher,
					HexStringConverter.decodeHex(encSymKey.toCharArray()));
			// Encoding to hex and decoding again yields the same bytes as symKeyBytes.
			byte[] key = HexStringConverter
					.decodeHex(new String(HexStringConverter
							.encodeHex(symKeyBytes)).toCharArray());
			byte[] iv = HexStringConverter.decodeHex(myIVString.toCharArray());
			byte[] decryptedText = decrypt(
					HexStringConverter.decodeHex(text.toCharArray()), key, iv);
			// Because decryption adds no unpadding, trim strips leading and trailing whitespace,
			// such as spaces that fill the last block, before the remaining hex text is decoded
			// into the returned bytes.
			return HexStringConverter.decodeHex(new String(decryptedText,
					"US-ASCII").trim().toCharArray());
		} catch (IOException ioe) {
			throw new TokenException(CodeConstant.EXCEPTION_IO_ERROR, ioe);
		} catch (InvalidCipherTextException icte) {
			throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM, icte);
		} catch (DataLengthException de) {
			throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM, de);
		} catch (IllegalStateException ise) {
			throw new TokenException(CodeConstant.EXCEPTION_UNCLASSIFIED_PROBLEM, ise);
		} catch (Exception e) {
			throw new TokenException(CodeConstant.EXCEPTION_UNCLASSIFIED_PROBLEM, e);
		}
	}

	public static String padString(String text, int size) throws Exception {
		String myText = new String(text);
		// Pads with spaces up to the next multiple of size. For a text length of 10 and a size of
		// 8, padSize is 6, giving 16. A length that is already a multiple, such as 16, gives
		// padSize equal to size and is left unchanged.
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
		// getOutputSize is only an upper bound; when decryption removes padding the real length
		// can be shorter, so 32 AES ciphertext bytes may give 27 plaintext bytes.
		int maxOutputLength = cipher.getOutputSize(input.length);
		byte[] output = new byte[maxOutputLength];

		int bytesProcessed = cipher.processBytes(input, 0, input.length, output,
				0);
		outputOffset += bytesProcessed;
		outputLength += bytesProcessed;

		// doFinal writes the last block, with padding added or removed, after the bytes that
		// processBytes already produced, and resets the cipher for the next call.
		bytesProcessed = cipher.doFinal(output, outputOffset);
		outputOffset += bytesProcessed;
		outputLength += bytesProcessed;

		byte[] truncatedOutput = output;
		// Copies into an exact-size array only when fewer bytes were produced than were allocated.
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
				// Processes one block of input from offset 0; a DataLengthException is handled as
				// an output buffer that is too small.
				res = cipher.processBlock(input, 0, buffer, 0);
				break;
			} catch (DataLengthException e) {
				retry++;
				if (retry <= 10) {
					// Retry 1 allocates 128 bytes again, retry 2 allocates 256, and so on up to
					// 1280 at retry 10; an eleventh failure returns null.
					outLen = retry * 128;
					buffer = new byte[outLen];
					continue;
				}
				buffer = null;
				break;
			}
		}
		if (buffer != null) {
			// Trims the buffer to the res bytes that the block produced.
			buffer = copyOfRange(buffer, 0, res);
		}

		return buffer;
	}

	public static byte[] generalDoFinal(AsymmetricBlockCipher cipher,
			byte[] input) throws InvalidCipherTextException {
		// The whole input is passed as a single block, so it must fit within the key's block size.
		return cipher.processBlock(input, 0, input.length);
	}

	public static byte[] copyOfRange(byte[] data, int from, int to) {
		// A from greater than to throws IllegalArgumentException.
		int newLength = getLength(from, to);
		byte[] tmp = new byte[newLength];
		// When data holds fewer than newLength bytes after from, only those are copied and the
		// rest of tmp stays zero; for example, data of 5 bytes with from 2 and to 6 copies 3 bytes
		// and leaves 1 zero byte.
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
