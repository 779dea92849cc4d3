/*
 * Fetches a URL with the given HTTP method and returns the body as trimmed UTF-8 text, or logs and
 * returns null when anything fails.
 */
package com.dm.cas.client.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * HTTP请求
 */
public class HttpUtil {
	private static Logger logger = Logger.getLogger(HttpUtil.class);

	public static String doConnect(String url, String method) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			// For a status of 400 or above this throws, so error responses also end in the null
			// return.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8").trim();
		} catch (Exception e) {
			logger.error("connect error!url:" + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
