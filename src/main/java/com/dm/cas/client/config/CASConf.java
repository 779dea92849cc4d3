/*
 * Holds the single sign-on client settings as static state shared by all callers, filled by init
 * from a properties file or by initFromDB from a parameter table. The fixed service paths are
 * appended to casURL to form the server lookup URLs. The configured fields stay null until a
 * loader has run, and a later load replaces them.
 */
package com.dm.cas.client.config;

import com.dm.cas.client.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CASConf {

	private static Logger logger = Logger.getLogger(CASConf.class);

	/**
	 * Used both as the ticket cookie name and as the query parameter that carries the ticket to
	 * the server.
	 */
	private static String casTicketName = "CASAuthID";
	/**
	 * Relative to casURL; init falls back to casURL plus this path when loginURL is blank.
	 */
	private static String casLoginPagePath = "/auth/login0.do";
	private static String getAuthTicketPath = "/server/getAuthTicket.do";
	private static String getAuthUserPath = "/authinfo/getAuthUser.do";
	private static String getUserInfoPath = "/authinfo/getUserInfo.do";
	private static String getAuthInfoPath = "/authinfo/getAuthInfo.do";

	private static String ipName = "clientIp";

	private static String casURL;
	private static String loginURL;

	/**
	 * Both prefix settings are semicolon-separated lists matched against the start of the request
	 * path.
	 */
	private static String exceptPathPrefix;

	private static String publicPathPrefix;

	private static String encoding;

	public static String getCasTicketName() {
		return casTicketName;
	}

	public static String getCasLoginPagePath() {
		return casLoginPagePath;
	}

	public static String getGetAuthTicketPath() {
		return getAuthTicketPath;
	}

	public static String getGetAuthUserPath() {
		return getAuthUserPath;
	}

	public static String getCasURL() {
		return casURL;
	}

	public static String getLoginURL() {
		return loginURL;
	}

	public static String getExceptPathPrefix() {
		return exceptPathPrefix;
	}

	public static String getPublicPathPrefix() {
		return publicPathPrefix;
	}

	public static String getGetUserInfoPath() {
		return getUserInfoPath;
	}

	public static String getIpName() {
		return ipName;
	}

	public static String getGetAuthInfoPath() {
		return getAuthInfoPath;
	}

	public static String getEncoding() {
		return encoding;
	}

	/**
	 * A missing file loads nothing and keeps earlier values; only the log runs. A key absent from
	 * the file yields null, except loginURL, which then becomes casURL followed by
	 * /auth/login0.do.
	 */
	public static void init(String casConfigFilePath) throws IOException,
			URISyntaxException {
		logger.info("从配置文件" + casConfigFilePath + "加载单点登录配置");
		File file = new File(casConfigFilePath);
		if (file.exists()) {
			InputStream in = new BufferedInputStream(
					new FileInputStream(file));
			Properties props = new Properties();
			props.load(in);
			in.close();
			casURL = props.getProperty("casURL");
			loginURL = props.getProperty("loginURL");
			if (StringUtil.isEmpty(loginURL)) {
				loginURL = casURL + casLoginPagePath;
			}
			exceptPathPrefix = props.getProperty("exceptPathPrefix");
			publicPathPrefix = props.getProperty("publicPathPrefix");
			encoding = props.getProperty("encoding");
		}

		printCASConf();
	}

	/**
	 * This file holds only JDBC connection settings; the CAS settings come from every row of
	 * wmf_param. Unlike init, a missing file throws here.
	 */
	public static void initFromDB(String jdbcConfigFilePath) throws IOException,
			URISyntaxException {
		logger.info("从数据库加载单点登录配置");

		File file = new File(jdbcConfigFilePath);
		InputStream in = new BufferedInputStream(
				new FileInputStream(file));
		Properties props = new Properties();
		props.load(in);
		in.close();

		Map<String, String> parameter = new HashMap<String, String>();

		Connection conn = null;
		try {
			String driverClassName = props.getProperty("driverClassName");
			String url = props.getProperty("url");
			String username = props.getProperty("username");
			String password = props.getProperty("password");
			Class.forName(driverClassName);
			conn = DriverManager.getConnection(url, username, password);

			String sql = "select param_key, param_value from wmf_param";
			PreparedStatement ps = conn.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// Upper-casing makes the lookups below independent of the stored key case; keys
				// differing only in case collapse, and the later row wins.
				parameter.put(rs.getString(1).toUpperCase(), rs.getString(2));
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		casURL = parameter.get("URL_CAS");
		// There is no login-page fallback here, unlike init: an absent URL_LOGIN leaves loginURL
		// null.
		loginURL = parameter.get("URL_LOGIN");
		publicPathPrefix = parameter.get("CAS_PUBLIC_PATH_PREFIX");
		exceptPathPrefix = parameter.get("CAS_EXCEPT_PATH_PREFIX");
		encoding = parameter.get("CAS_ENCODING");

		printCASConf();
	}

	private static void printCASConf() {
		logger.info("CAS_URL:" + casURL);
		logger.info("URL_LOGIN:" + loginURL);
		logger.info("CAS_PUBLIC_PATH_PREFIX:" + publicPathPrefix);
		logger.info("CAS_EXCEPT_PATH_PREFIX:" + exceptPathPrefix);
		logger.info("CAS_ENCODING:" + encoding);
	}
}
