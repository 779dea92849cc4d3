/*
 * Two request handlers print a greeting with the remote user; the filter test uses them to check
 * that LoginRequired(false) lets a page through without login while an unmarked page demands it.
 */
package com.dm.cas.example;

import com.dm.cas.client.annotation.LoginRequired;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The example web app's controller: /demo/hello_METHOD.do is bean demoHelloController, method METHOD.
 */
@Controller("demoHelloController")
public class DemoHelloController {

	@LoginRequired(false)
	@RequestMapping("/demo/hello_open.do")
	public void open(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// With no login, getRemoteUser is null and the word null is printed.
		response.getWriter().println("Hello, " + request.getRemoteUser() + ": this page is public.");
	}

	@RequestMapping("/demo/hello_show.do")
	public void show(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.getWriter().println("Hello, " + request.getRemoteUser() + ": you are logged in.");
	}
}
