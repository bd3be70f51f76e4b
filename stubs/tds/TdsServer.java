/*
 * Stand-in for the token distribution server (TDS) that the app downloads its tokens from, which
 * can't be had here. It serves on a loopback port:
 *   GET /tds/dlphonedata.action?rcode=CODE  a fresh token record, encrypted in the form that
 *                                           CryptoController.doWork undoes
 *   GET /tds/dlappinfo.action?rcode=CODE    the token's application info as XML
 * An unknown retrieval code gets {"errorcode":"1208"} or {"errorcode":"1209"}. The tokens it issues
 * are listed in tokens.txt beside it, with logo.png as their logo. For each token it issues it
 * prints the confirmation code that activates it, as a bank would send it to its customer. With
 * "https" first on its command line it serves HTTPS instead, as localhost, under the self-signed
 * certificate in tds.p12 beside it; trust.p12 holds that certificate alone, for clients to trust.
 *
 * Start: java stubs/tds/TdsServer.java [https] [port, 8080 if left out, 0 for a free one] [data folder, stubs/tds if left out]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TdsServer {

	/** The DESede key that CryptoController.encSymKey holds wrapped under the app's RSA key. */
	private static final String KEY = "7A6A01EADE5539EC192B6D8F9BA4BA468E4F595ACFAF5413";

	private static final String IV = "1234567890abcdef";

	/** The password of tds.p12 and trust.p12. */
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final Map<String, String[]> TOKENS = new HashMap<>();

	private static byte[] logo;

	private interface Answer {
		String make(String code, String[] token) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		boolean https = args.length > 0 && args[0].equals("https");
		if (https) {
			args = Arrays.copyOfRange(args, 1, args.length);
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/tds");
		for (String line : Files.readAllLines(dir.resolve("tokens.txt"), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				String[] token = line.split("\\|");
				TOKENS.put(token[0], token);
			}
		}
		logo = Files.readAllBytes(dir.resolve("logo.png"));

		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server = https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
		if (https) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(dir.resolve("tds.p12"))) {
				store.load(in, STORE_PASSWORD);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, STORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		}
		// Each exchange on its own thread, so that a client that stalls holds up no other.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/tds/dlphonedata.action", exchange -> answer(exchange, "1208", TdsServer::phoneData));
		server.createContext("/tds/dlappinfo.action", exchange -> answer(exchange, "1209", TdsServer::appInfo));
		server.start();
		System.out.println("TDS listening" + (https ? " over HTTPS" : "") + " on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void answer(HttpExchange exchange, String errorCode, Answer answer) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String code = query != null && query.startsWith("rcode=") ? query.substring(6) : "";
		String[] token = TOKENS.get(code);
		byte[] body;
		try {
			body = (token == null ? "{\"errorcode\":\"" + errorCode + "\"}" : answer.make(code, token))
					.getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * The token record in the layout TokensManager.internalInitTokenData reads; every download
	 * gets fresh codes, salt and activation key.
	 */
	private static String phoneData(String code, String[] token) throws Exception {
		String systemId = token[2];
		String activationKey = digits(8);
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		record.write(1); // version
		field(record, token[1].getBytes(StandardCharsets.UTF_8)); // institution name
		record.write(random(16)); // institution code
		field(record, new byte[0]); // sub name
		record.write(random(16)); // application code
		record.write(Integer.parseInt(token[5])); // challenge on or off
		record.write(Integer.parseInt(token[6])); // pass-code length
		record.write(Integer.parseInt(token[7])); // sequence digits
		record.write(0); // initial sequence
		record.write(random(16)); // user code
		field(record, random(16)); // salt
		field(record, digits(10).getBytes(StandardCharsets.US_ASCII)); // serial
		field(record, LocalDate.now().toString().getBytes(StandardCharsets.US_ASCII)); // issue date
		record.write(0); // no expiry
		field(record, digits(8).getBytes(StandardCharsets.US_ASCII)); // activation code
		field(record, systemId.getBytes(StandardCharsets.UTF_8));
		field(record, activationKey.getBytes(StandardCharsets.US_ASCII));
		System.out.println("Issued " + code + ": system id " + systemId + ", activation key " + activationKey
				+ ", confirmation code " + confirmationCode(systemId + activationKey));

		// The record's hex, padded with spaces to whole DESede blocks, encrypted and sent as hex.
		StringBuilder text = new StringBuilder(hex(record.toByteArray()));
		while (text.length() % 8 != 0) {
			text.append(' ');
		}
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(KEY), "DESede"), new IvParameterSpec(unhex(IV)));
		return hex(cipher.doFinal(text.toString().getBytes(StandardCharsets.US_ASCII)));
	}

	/** One element a line, indented, as an XML writer would lay it out. */
	private static String appInfo(String code, String[] token) {
		return "<appinfo>\n  <displayname>" + token[3] + "</displayname>\n  <description>" + token[4]
				+ "</description>\n  <version>v1.0</version>\n  <logo>" + Base64.getEncoder().encodeToString(logo)
				+ "</logo>\n</appinfo>\n";
	}

	/** The four digits of SHA-1(system id + activation key) that TokensUtil.verifyConfirmationCode accepts. */
	private static String confirmationCode(String systemIdAndKey) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(systemIdAndKey.getBytes(StandardCharsets.UTF_8));
		String code = "0000" + Math.abs(ByteBuffer.wrap(digest).getInt()) % 10000;
		return code.substring(code.length() - 4);
	}

	private static void field(ByteArrayOutputStream record, byte[] value) throws IOException {
		record.write(value.length);
		record.write(value);
	}

	private static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	private static String digits(int length) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < length; i++) {
			digits.append(RANDOM.nextInt(10));
		}
		return digits.toString();
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	private static byte[] unhex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
