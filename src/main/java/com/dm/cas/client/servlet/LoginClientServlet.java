/*
 * Answers a login check as JSON, or as JSONP when a callback is given. The ticket parameter named
 * by the configuration is resolved to a user by AuthFilter. On success, the ticket and the
 * username are written as root-path cookies whenever the stored ticket cookie differs.
 */
package com.dm.cas.client.servlet;

import com.dm.cas.client.config.CASConf;
import com.dm.cas.client.filter.AuthFilter;
import com.dm.cas.client.util.CookieUtil;
import com.dm.cas.client.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

public class LoginClientServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String jsonpCallback = request.getParameter("callback");
		//回调函数名只保留合法标识符字符，防止脚本注入
		if (jsonpCallback != null) {
			// Keeps only word characters, dots and dollar signs, so "cb<x>()" becomes "cbx".
			jsonpCallback = jsonpCallback.replaceAll("[^\\w.$]", "");
		}
		Map<String, Object> result = new HashMap<String, Object>();
		
		String authid = request.getParameter(CASConf.getCasTicketName());
		AuthFilter authFilter = new AuthFilter();
		String user_code = authFilter.getAuthUser(authid);
		if (StringUtil.isNotEmpty(user_code)) {
			//判断cookies 中的值是否和传来的值相等，相等不做处理，不相等设置cookies
			String authid_local = CookieUtil.getCookie(request, CASConf.getCasTicketName());
			// Cookies are rewritten only when the stored ticket differs, so a repeat call with the
			// same ticket changes nothing on the client.
			if(!authid.equals(authid_local)){
				response.addHeader("P3P", "CP=CAO PSA OUR");
				CookieUtil.setCookie(response, CASConf.getCasTicketName(), authid,"/");
				CookieUtil.setCookie(response, "username", user_code,"/");
			}
			result.put("retcode", "0");
			result.put("retmsg", "登录成功！");
			result.put("cookieName", CASConf.getCasTicketName());
			result.put("cookieValue", authid);
		}else{
			//验证失败，未登陆
			result.put("retcode", "201001002");
			result.put("retmsg", "登录出现异常！");
		}
		String json = JSONObject.fromObject(result).toString();
		// With callback "cb" the body is cb({...}); a missing callback, or one the filter above
		// emptied, yields bare JSON.
		String jsonp_result = StringUtil.isNotEmpty(jsonpCallback) ? jsonpCallback + "(" + json + ")" : json;
		
		try {
			response.getWriter().write(jsonp_result);
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
}
