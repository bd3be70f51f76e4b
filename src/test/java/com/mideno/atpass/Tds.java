package com.mideno.atpass;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the TDS stand-in of stubs/tds on a free loopback port and reads what it prints.
 */
final class Tds {

	private static Process process;
	static final List<String> lines = new CopyOnWriteArrayList<String>();
	static String endpoint;

	/** Started once for all test classes, and stopped when the tests end. */
	static synchronized void start() throws Exception {
		if (process != null) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/tds/TdsServer.java", "0").redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String first = out.readLine();
		endpoint = "localhost:" + first.substring(first.lastIndexOf(':') + 1);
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
