/*
 * Wraps a servlet request so getRemoteUser returns the username saved as a request attribute at
 * construction, instead of the container's own value.
 */
package com.dm.cas.client.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class CasHttpServletRequest extends HttpServletRequestWrapper implements HttpServletRequest {

	private String remoteUserAttr="cas_login_user";
	
	public CasHttpServletRequest(HttpServletRequest request,String username) {
		super(request);
		this.setAttribute(remoteUserAttr, username);
	}

	@Override
	public String getRemoteUser() {
		return (String) this.getAttribute(remoteUserAttr);
	}
	
	

}
