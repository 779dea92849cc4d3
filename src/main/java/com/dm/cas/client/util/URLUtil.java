/*
 * Builds query strings by appending key=value pairs to a URL, and cuts a URL down to its scheme,
 * host and first path segment.
 */
package com.dm.cas.client.util;

import com.dm.cas.client.config.CASConf;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * URL处理
 * 
 * 
 */
public class URLUtil {
	private static Logger logger = Logger.getLogger(URLUtil.class);

	/**
	 * url参数拼装
	 * 
	 * @param url
	 * @param key
	 * @param value
	 * @return urlstring
	 */
	public static String addParameter(String url, String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		return addParameter(url, params);
	}

	/**
	 * url参数拼装
	 * 
	 * @param url
	 * @param params
	 * @return urlstring
	 */
	public static String addParameter(String url, Map<String, String> params) {
		String parameter = "";
		// HashMap iteration order decides the order of the pairs, and keys are never encoded.
		for (Object key : params.keySet()) {
			if (StringUtil.isNotEmpty(parameter)) {
				parameter += "&";
			}
			parameter += key;
			parameter += "=";
			try {
				// A null value, or an encoding failure logged below, leaves a bare "key=" in the
				// query.
				if (params.get(key) != null) {
					// Values are URL-encoded only when a charset is configured; otherwise they are
					// appended raw.
					if (StringUtil.isNotEmpty(CASConf.getEncoding())) {
						parameter += URLEncoder.encode(params.get(key), CASConf.getEncoding());
					} else {
						parameter += params.get(key);
					}
				}

			} catch (Exception e) {
				logger.error("add parameter error!key:" + key, e);
			}
		}
		if (StringUtil.contains(url, "?")) {
			if (url.endsWith("?")) {
				return url + parameter;
			} else {
				return url + "&" + parameter;
			}
		} else {
			return url + "?" + parameter;
		}
	}
	
	public static String getApplicationPath(String url) {
		String[] urlParts=url.split("//");
		String[] pathParts=urlParts[1].split("/");
		String appUrl=urlParts[0]+"//";
		if(pathParts.length>0){
			appUrl+=pathParts[0];
		}
		if(pathParts.length>1){
			appUrl+="/"+pathParts[1];
		}
		
		return appUrl;
	}
}
