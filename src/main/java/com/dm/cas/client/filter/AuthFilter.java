/*
 * Servlet filter that resolves the user behind each request and decides whether the request may go
 * on. Paths under the except prefixes pass untouched; otherwise the user comes from the ticket
 * cookie via the CAS server, falling back to an IP-based lookup that may issue new cookies.
 * Requests still without a user proceed only when public, by prefix or through a
 * LoginRequired(false) controller method, and the rest get a JSON, JSONP or login-page reply.
 * Passing requests are wrapped in CasHttpServletRequest with the resolved name, which is null for
 * anonymous ones.
 */
package com.dm.cas.client.filter;

import com.dm.cas.client.annotation.LoginRequired;
import com.dm.cas.client.config.CASConf;
import com.dm.cas.client.http.CasHttpServletRequest;
import com.dm.cas.client.util.CookieUtil;
import com.dm.cas.client.util.HttpUtil;
import com.dm.cas.client.util.IPUtil;
import com.dm.cas.client.util.RequestUtil;
import com.dm.cas.client.util.StringUtil;
import com.dm.cas.client.util.URLUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AuthFilter implements Filter {
	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * configMethod is matched case-insensitively to file or db, and any other value loads nothing.
	 * configFilePath is resolved against the web application root; load errors are only logged, so
	 * the filter still runs on whatever CASConf holds.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		String configMethod = filterConfig.getInitParameter("configMethod");
		String configFilePath = filterConfig.getInitParameter("configFilePath");
		if ("file".equalsIgnoreCase(configMethod)) {
			try {
				String filePath = filterConfig.getServletContext().getRealPath(
						configFilePath);
				CASConf.init(filePath);
			} catch (Exception e) {
				logger.error("init AuthFilter from file error!", e);
			}
		} else if ("db".equalsIgnoreCase(configMethod)) {
			try {
				String filePath = filterConfig.getServletContext().getRealPath(
						configFilePath);
				CASConf.initFromDB(filePath);
			} catch (Exception e) {
				logger.error("init AuthFilter from database error!", e);
			}
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hrequest = (HttpServletRequest) request;
		HttpServletResponse hresponse = (HttpServletResponse) response;
		// Servlet path plus path info, e.g. /api and /user/list.do give /api/user/list.do; both
		// the prefix lists and the controller lookup test this value.
		String path = hrequest.getServletPath();
		if (StringUtil.isNotEmpty(hrequest.getPathInfo())) {
			path = path + hrequest.getPathInfo();
		}
		if (isExceptRequest(path)) {
			// Excepted paths skip all lookups and go on unwrapped.
			chain.doFilter(request, response);
			return;
		}
		String username = null;
		String authid = CookieUtil.getCookie(hrequest,
				CASConf.getCasTicketName());
		if (StringUtil.isNotEmpty(authid)) {
			username = getAuthUser(authid);
		}

		// Fallback when there is no cookie or the server returned no user for it.
		if (!(StringUtil.isNotEmpty(authid) && StringUtil
				.isNotEmpty(username))) {
			String clientIp = IPUtil.getClientIpAddr(hrequest);
			if (StringUtil.isNotEmpty(clientIp)) {
				String authInfo = getAuthInfo(clientIp,
						hrequest.getRequestURL().toString());
				if (StringUtil.isNotEmpty(authInfo)) {
					// Expected as ticket&name: T1&u1 gives ticket T1 and user u1, fields past the
					// second are ignored, and a reply without & is logged and dropped.
					String[] authInfoArr = authInfo.split("&");
					if (authInfoArr.length >= 2) {
						authid = authInfoArr[0];
						username = authInfoArr[1];
						setCookie(hresponse, authid, username);
					} else {
						logger.error("invalid auth info:" + authInfo);
					}
				}
			}
		}

		// Computed even when a user was found, so a .do path still goes through the controller
		// lookup.
		boolean isPublicRequest = isPublicRequest(hrequest, path);
		if (StringUtil.isEmpty(username)) {
			if (!isPublicRequest) {
				redirectView(hrequest, hresponse);
				return;
			}
		}

		chain.doFilter(new CasHttpServletRequest(hrequest, username), response);
	}

	/**
	 * Nothing to release; the CASConf settings are static and outlive the filter.
	 */
	@Override
	public void destroy() {

	}

	/**
	 * A .do path whose controller method is marked LoginRequired(false) is public at once;
	 * otherwise the path must start with one of the trimmed, non-empty public prefixes.
	 */
	public boolean isPublicRequest(HttpServletRequest request, String path) {
		if (path.contains(".do")) {
			// 为.do请求，判断是否需要登录
			if (!isLoginRequired(request, path)) {
				return true;
			}
		}
		if (StringUtil.isNotEmpty(CASConf.getPublicPathPrefix())) {
			for (String item : CASConf.getPublicPathPrefix().split(";")) {
				if (StringUtil.isEmpty(item)) {
					continue;
				}
				item = item.trim();
				if (path.startsWith(item)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns null when the last segment has no underscore. Example: /admin/user/userInfo_list.do
	 * splits into an empty first item, admin, user and the last segment; the middle items give
	 * adminUser, then the capitalised part before the last underscore and Controller are added,
	 * giving adminUserUserInfoController.
	 */
	private String getControllerBeanName(String url) {
		int beginIndex = url.lastIndexOf("/");
		String relativeUri = url.substring(beginIndex + 1);
		int splitIndex = relativeUri.lastIndexOf("_");
		if (splitIndex < 0) {
			return null;
		}
		String[] tempArray = url.split("/");
		String controllerId = "";
		for (int i = 1; i < tempArray.length - 1; i++) {
			if (i == 1) {
				controllerId += tempArray[i];
			} else {
				controllerId += upFirstChar(tempArray[i]);
			}
		}
		controllerId += upFirstChar(relativeUri.substring(0, splitIndex))
				+ "Controller";
		return controllerId;
	}

	public boolean isExceptRequest(String path) {
		if (StringUtil.isNotEmpty(CASConf.getExceptPathPrefix())) {
			for (String item : CASConf.getExceptPathPrefix().split(";")) {
				if (StringUtil.isEmpty(item)) {
					continue;
				}
				item = item.trim();
				if (path.startsWith(item)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Returns false only when the bean exists and its public method of the derived name taking
	 * (HttpServletRequest, HttpServletResponse) carries LoginRequired(false). A missing bean or
	 * method, or any reflection error, counts as login required. getSession(true) creates a
	 * session if none exists, just to reach the ServletContext.
	 */
	private boolean isLoginRequired(HttpServletRequest request, String path) {
		String beanName = getControllerBeanName(path);
		String methodName = getDynamicMethodName(path);
		ServletContext context = request.getSession(true).getServletContext();
		WebApplicationContext beanCtx = WebApplicationContextUtils
				.getWebApplicationContext(context);
		Object controller = beanName != null && beanCtx.containsBean(beanName) ? beanCtx
				.getBean(beanName) : null;
		if (controller != null) {
			Class<?>[] types = { HttpServletRequest.class,
					HttpServletResponse.class };
			try {
				Method method = controller.getClass().getMethod(methodName,
						types);
				LoginRequired required = method
						.getAnnotation(LoginRequired.class);
				if (required == null || required.value()) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Needs a non-empty string; an empty one makes substring(0, 1) throw
	 * StringIndexOutOfBoundsException.
	 */
	public String upFirstChar(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * Takes the text between the last underscore and the last dot of the final segment, so
	 * userInfo_list.do gives list. With no underscore the whole name before the dot is used, and
	 * with no dot the result is null.
	 */
	private String getDynamicMethodName(String url) {
		int beginIndex = url.lastIndexOf("/");
		String relativeUri = url.substring(beginIndex + 1);
		int splitIndex = relativeUri.lastIndexOf("_");
		int dotIndex = relativeUri.lastIndexOf(".");
		if (dotIndex < 0) {
			return null;
		}
		return relativeUri.substring(splitIndex + 1, dotIndex);
	}

	private void redirectView(HttpServletRequest request,
			HttpServletResponse response) {
		// AJAX calls get JSON carrying login_url, JSONP calls get the same object inside the
		// sanitised callback, and other requests are sent to the login page.
		String requestedWith = request.getHeader("X-Requested-With");
		String jsonpCallback = request.getParameter("jsonpCallback");
		if (requestedWith != null
				&& requestedWith.equals("XMLHttpRequest")) {
			Map result = new HashMap();
			result.put("status", "failed");
			result.put("data", "您尚未登录，或登录已超时！");
			result.put("login_url", CASConf.getLoginURL());
			result.put("retcode", "200000001");
			result.put("retmsg", "用户未登录！");
			String json_result = JSONObject.fromObject(result).toString();
			try {
				response.getWriter().write(json_result);
			} catch (IOException e) {
				logger.error("write json_result error!", e);
			}
			return;
		} else if (StringUtil.isNotEmpty(jsonpCallback)) {
			Map result = new HashMap();
			result.put("status", "failed");
			result.put("data", "您尚未登录，或登录已超时！");
			result.put("login_url", CASConf.getLoginURL());
			String json = JSONObject.fromObject(result).toString();
			// keep only identifier characters in the callback name
			String jsonp_result = jsonpCallback.replaceAll("[^\\w.$]", "")
					+ "(" + json + ")";
			try {
				response.getWriter().write(jsonp_result);
			} catch (IOException e) {
				logger.error("write jsonp_result error!" + jsonp_result, e);
			}
			return;
		} else {
			// Rebuilds the requested URL with its parameters minus the ticket, then passes it to
			// the login URL as service so the user can be sent back.
			String system_url = RequestUtil.getApplicationURL(request);
			String service = system_url + request.getServletPath()
					+ (request.getPathInfo() == null ? "" : request.getPathInfo());
			Map params = RequestUtil.getParameterMap(request);
			params.remove(CASConf.getCasTicketName());
			service = URLUtil.addParameter(service, params);
			Map authParam = new HashMap();
			authParam.put("service", service);
			String auth_url = URLUtil.addParameter(CASConf.getLoginURL(),
					authParam);
			// With an encoding set, a script page opens the login URL in the top window, leaving
			// any enclosing frame; otherwise a plain HTTP redirect is sent.
			if (StringUtil.isNotEmpty(CASConf.getEncoding())) {
				String CONTENT_TYPE = "text/html; charset="
						+ CASConf.getEncoding();
				response.setContentType(CONTENT_TYPE);
				try {
					PrintWriter out = response.getWriter();
					out.println("<html>");
					out.println("<script>");
					out.println("window.open ('" + auth_url
							+ "','_top')");
					out.println("</script>");
					out.println("</html>");
					out.flush();
				} catch (IOException e) {
					logger.error("Redirect to loginUrl error!", e);
				}
			} else {
				try {
					response.sendRedirect(auth_url);
				} catch (IOException e) {
					logger.error("Redirect to loginUrl error!", e);
				}
			}
		}
	}

	/**
	 * The ticket is URL-encoded under the ticket name; doFilter treats an empty reply as no user.
	 */
	public String getAuthUser(String authid)
			throws UnsupportedEncodingException {
		if (!StringUtil.isNotEmpty(authid)) {
			return null;
		}
		String urlString = CASConf.getCasURL()
				+ CASConf.getGetAuthUserPath() + "?"
				+ CASConf.getCasTicketName() + "="
				+ URLEncoder.encode(authid, "UTF-8");
		return HttpUtil.doConnect(urlString, "GET");
	}

	/**
	 * Sends the client address and the full request URL, both URL-encoded; doFilter parses the
	 * reply as ticket&name.
	 */
	private String getAuthInfo(String clientIp, String requestPath)
			throws UnsupportedEncodingException {
		if (StringUtil.isNotEmpty(clientIp)) {
			String url = CASConf.getCasURL()
					+ CASConf.getGetAuthInfoPath() + "?"
					+ CASConf.getIpName() + "=" + URLEncoder.encode(clientIp, "UTF-8")
					+ "&requestPath=" + URLEncoder.encode(requestPath, "UTF-8");
			return HttpUtil.doConnect(url, "GET");
		}
		return null;
	}

	/**
	 * Adds a P3P compact policy header, then the ticket and username cookies with path /, so every
	 * page of the application receives them.
	 */
	private void setCookie(HttpServletResponse response, String authid,
			String user_code) {
		response.addHeader("P3P", "CP=CAO PSA OUR");
		CookieUtil.setCookie(response, CASConf.getCasTicketName(), authid, "/");
		CookieUtil.setCookie(response, "username", user_code, "/");
	}
}
