package com.mideno.atpass.util;

import com.mideno.atpass.Constant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Utility class for HTTP connections.
 */
public class HttpConnectionUtil {
	/**
	 * Retrieve the date from the remote resource with URL provided
	 *
	 * @param url
	 *            the URL to be connected to
	 * @return the raw data with byte array form
	 * @throws IOException
	 *             the input is cant not be found in that url
	 */
	public static byte[] retrieveDataFromRemoteURL(String url)
			throws IOException {
		byte[] data;
		InputStream is = null;
		try {

			URL _url = new URL(url);
			URLConnection conn = _url.openConnection();
			conn.setConnectTimeout((int) Constant.CONNECTION_TIMEOUT);
			is = conn.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			CommonUtil.streamCopy(is, buffer);
			data = buffer.toByteArray();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {

			}
		}

		return data;
	}


	/**
	 * Method to encode space, colon, slash, less than, greater than and dash in url
	 * @param sUrl
	 *            url to encode
	 * @return an encoded URL
	 */
	public static String urlEncode(String sUrl) {
		StringBuffer urlOK = new StringBuffer();

		for (int i = 0; i < sUrl.length(); i++) {
			char ch = sUrl.charAt(i);
			switch (ch) {
			case ':':
				urlOK.append("%3A");
				break;

			case '<':
				urlOK.append("%3C");
				break;

			case '>':
				urlOK.append("%3E");
				break;
			case '-':
				urlOK.append("%2D");
				break;
			case ' ':
				urlOK.append("%20");
				break;
			case '/':
				urlOK.append("%2F");
				break;
			default:
				urlOK.append(ch);
				break;
			}
		}
		return urlOK.toString();
	}
}
