/*
 * Finds the client's address, preferring the first X-Forwarded-For entry over the socket peer
 * address.
 */
package com.dm.cas.client.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 客户端IP
 */
public class IPUtil {

	public static String getClientIpAddr(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtil.isNotEmpty(forwarded)) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}
}
