/*
 * Looks up a request cookie by name and adds a path-scoped cookie to a response.
 */
package com.dm.cas.client.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cookie处理
 */
public class CookieUtil {

	/**
	 * Gives the first exact name match, or null when the request has no cookies or none match.
	 */
	public static String getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * No max age is set, so the cookie lasts only for the browser session.
	 */
	public static void setCookie(HttpServletResponse response, String name,
			String value, String path) {
		Cookie cookie = new Cookie(name, value);
		cookie.setPath(path);
		response.addCookie(cookie);
	}
}
