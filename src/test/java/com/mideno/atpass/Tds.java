package com.mideno.atpass;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the TDS stand-in of stubs/tds on a free loopback port, over HTTP and if asked over HTTPS,
 * and reads what it prints.
 */
final class Tds {

	static final List<String> lines = new CopyOnWriteArrayList<String>();
	static String endpoint;
	static String httpsEndpoint;

	/** Each server is started once for all test classes, and stopped when the tests end. */
	static synchronized void start() throws Exception {
		if (endpoint == null) {
			endpoint = launch("0");
		}
	}

	static synchronized void startHttps() throws Exception {
		if (httpsEndpoint == null) {
			httpsEndpoint = launch("https", "0");
		}
	}

	private static String launch(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> command = new ArrayList<String>(Arrays.asList(java, "stubs/tds/TdsServer.java"));
		command.addAll(Arrays.asList(args));
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String first = out.readLine();
		Thread reader = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						lines.add(line);
					}
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				process.destroy();
			}
		});
		return "localhost:" + first.substring(first.lastIndexOf(':') + 1);
	}

	/** The confirmation code printed for the last token issued under this retrieval code. */
	static String confirmationCode(String retrievalCode) throws Exception {
		Pattern issued = Pattern.compile("Issued " + retrievalCode + ":.* confirmation code (\\d{4})");
		for (int i = 0; i < 100; i++) {
			for (int l = lines.size() - 1; l >= 0; l--) {
				Matcher m = issued.matcher(lines.get(l));
				if (m.matches()) {
					return m.group(1);
				}
			}
			Thread.sleep(50);
		}
		fail("no token issued for " + retrievalCode);
		return null;
	}
}
