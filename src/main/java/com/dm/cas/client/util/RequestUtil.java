/*
 * Builds the application's base URL and flattens request parameters to the first value of each.
 */
package com.dm.cas.client.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求处理
 */
public class RequestUtil {

	public static String getApplicationURL(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":"
				+ request.getServerPort() + request.getContextPath();
	}

	public static Map<String, String> getParameterMap(HttpServletRequest request) {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			params.put(entry.getKey(), entry.getValue()[0]);
		}
		return params;
	}
}
