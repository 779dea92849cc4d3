/*
 * Runs the authentication filter against a local CAS server and checks how it loads settings and
 * answers each kind of request. Before each test the filter is set up from a temporary properties
 * file, and each init changes what CASConf's static getters return. A request that reaches the
 * mock chain has passed, and its remote user shows who logged in. A null chain request means login
 * was demanded, and the response shows how.
 */
package com.dm.cas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dm.cas.client.config.CASConf;
import com.dm.cas.client.filter.AuthFilter;
import com.dm.cas.client.servlet.LoginClientServlet;
import com.dm.cas.example.DemoHelloController;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

import stubs.CasServer;

public class AuthFilterTest {

	private static HttpServer cas;
	private static String casURL;

	private MockServletContext servletContext;
	private AuthFilter filter = new AuthFilter();
	private MockHttpServletResponse response = new MockHttpServletResponse();
	/**
	 * JUnit makes a new instance per test, so these fields start fresh, but a MockFilterChain
	 * takes only one call, so a second request in a test needs a new chain.
	 */
	private MockFilterChain chain = new MockFilterChain();

	@BeforeClass
	public static void startCas() throws Exception {
		// Port 0 takes a free port, which is read back to build the server URL.
		cas = CasServer.start(0, "stubs/cas-users.properties");
		casURL = "http://localhost:" + cas.getAddress().getPort();
	}

	@AfterClass
	public static void stopCas() {
		cas.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		// Sets the base settings for every test; a test that needs more calls init again with
		// extra lines.
		init("");
	}

	/** Starts the filter as the container does, from a settings file with these extra lines. */
	private void init(String settings) throws Exception {
		File dir = Files.createTempDirectory("cas").toFile();
		// The directory is registered first because deleteOnExit deletes in reverse order, and a
		// directory can be deleted only once it is empty.
		dir.deleteOnExit();
		File file = new File(dir, "cas.properties");
		file.deleteOnExit();
		Files.write(file.toPath(), ("casURL=" + casURL + "\nexceptPathPrefix=/loginClient;/static\n"
				+ "publicPathPrefix=/public\n" + settings).getBytes(StandardCharsets.ISO_8859_1));
		// The file: base path makes resource paths, such as configFilePath, resolve inside the
		// temporary directory.
		servletContext = new MockServletContext("file:" + dir.getAbsolutePath(), null);
		MockFilterConfig config = new MockFilterConfig(servletContext);
		config.addInitParameter("configMethod", "file");
		config.addInitParameter("configFilePath", "/cas.properties");
		filter.init(config);
	}

	private MockHttpServletRequest request(String path) {
		// The constructor sets only the request URI, so the servlet path is set to match; the
		// context path stays empty.
		MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", path);
		request.setServletPath(path);
		return request;
	}

	/**
	 * Gives the request the chain received: null if the filter stopped it, otherwise possibly a
	 * wrapper that carries the remote user.
	 */
	private HttpServletRequest passed(MockHttpServletRequest request) throws Exception {
		filter.doFilter(request, response, chain);
		return (HttpServletRequest) chain.getRequest();
	}

	private void assertSentToLogin() {
		assertNull(chain.getRequest());
		assertTrue(response.getRedirectedUrl(), response.getRedirectedUrl().startsWith(CASConf.getLoginURL()));
	}

	@Test
	public void settingsFromFile() {
		assertEquals(casURL, CASConf.getCasURL());
		assertEquals(casURL + "/auth/login0.do", CASConf.getLoginURL());
		assertEquals("/loginClient;/static", CASConf.getExceptPathPrefix());
		assertEquals("/public", CASConf.getPublicPathPrefix());
		// With no encoding line this is null, while the db settings below give an empty string.
		assertNull(CASConf.getEncoding());
	}

	@Test
	public void settingsFromDatabase() throws Exception {
		// Uses db mode with the example app's jdbc.properties, so these values differ from the
		// temporary file's.
		MockFilterConfig config = new MockFilterConfig(new MockServletContext("file:example", null));
		config.addInitParameter("configMethod", "db");
		config.addInitParameter("configFilePath", "/WEB-INF/jdbc.properties");
		filter.init(config);
		assertEquals("http://localhost:8090", CASConf.getCasURL());
		assertEquals("http://localhost:8090/auth/login0.do", CASConf.getLoginURL());
		assertEquals("/loginClient", CASConf.getExceptPathPrefix());
		assertEquals("/public", CASConf.getPublicPathPrefix());
		assertEquals("", CASConf.getEncoding());
	}

	@Test
	public void exceptPathPassesAsItCame() throws Exception {
		MockHttpServletRequest request = request("/static/app.js");
		assertSame(request, passed(request));
	}

	@Test
	public void ticketCookieLogsIn() throws Exception {
		MockHttpServletRequest request = request("/private/page");
		request.setCookies(new Cookie("CASAuthID", "TICKET-ALICE"));
		assertEquals("alice", passed(request).getRemoteUser());

		request = request("/private/page");
		// The ticket's plus must arrive unchanged: the server URL-decodes query values, so an
		// unencoded plus would become a space.
		request.setCookies(new Cookie("CASAuthID", "TICKET+CAROL"));
		chain = new MockFilterChain();
		assertEquals("carol", passed(request).getRemoteUser());
	}

	@Test
	public void unknownTicketIsSentToLogin() throws Exception {
		MockHttpServletRequest request = request("/private/page");
		// The server gives an empty answer for an unknown ticket, and the filter then redirects to
		// login.
		request.setCookies(new Cookie("CASAuthID", "TICKET-NOBODY"));
		passed(request);
		assertSentToLogin();
	}

	@Test
	public void clientIpLogsIn() throws Exception {
		MockHttpServletRequest request = request("/private/page");
		// The first X-Forwarded-For entry is the client IP sent to the server; a known IP yields a
		// ticket and a user, and both are set as cookies.
		request.addHeader("X-Forwarded-For", "192.0.2.10, 198.51.100.1");
		assertEquals("bob", passed(request).getRemoteUser());
		assertEquals("TICKET-BOB", response.getCookie("CASAuthID").getValue());
		assertEquals("bob", response.getCookie("username").getValue());

		request = request("/private/page");
		// Without the header the remote address is used, here an IPv6 address with a zone suffix.
		request.setRemoteAddr("fe80:0:0:0:0:0:0:1%eth0");
		chain = new MockFilterChain();
		assertEquals("alice", passed(request).getRemoteUser());
	}

	@Test
	public void publicPathPassesWithNoUser() throws Exception {
		assertNull(passed(request("/public/index.html")).getRemoteUser());
	}

	@Test
	public void loginRequiredAnnotationOfController() throws Exception {
		// The example controller is published as the root web application context, so the filter
		// can find the bean behind a .do path.
		StaticWebApplicationContext context = new StaticWebApplicationContext();
		context.setServletContext(servletContext);
		context.registerSingleton("demoHelloController", DemoHelloController.class);
		context.refresh();
		servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);

		// hello_open is marked LoginRequired(false) and passes with no user; hello_show has no
		// marker and is sent to login.
		assertNull(passed(request("/demo/hello_open.do")).getRemoteUser());
		chain = new MockFilterChain();
		passed(request("/demo/hello_show.do"));
		assertSentToLogin();

		// a public .do path with no underscore or dot at its end, or naming no bean, needs no controller
		chain = new MockFilterChain();
		assertNull(passed(request("/public/index.do")).getRemoteUser());
		chain = new MockFilterChain();
		assertNull(passed(request("/public/report_view.do")).getRemoteUser());
		chain = new MockFilterChain();
		assertNull(passed(request("/public/index.do/intro")).getRemoteUser());
	}

	@Test
	public void noLoginIsRedirectedWithService() throws Exception {
		MockHttpServletRequest request = request("/private/page");
		// The old ticket parameter is dropped from the service URL and the other parameters are
		// kept; the mock request defaults to localhost on port 80.
		request.setParameter("CASAuthID", "TICKET-OLD");
		request.setParameter("id", "7");
		passed(request);
		assertEquals(302, response.getStatus());
		assertEquals(CASConf.getLoginURL() + "?service=http://localhost:80/private/page?id=7",
				response.getRedirectedUrl());
	}

	@Test
	public void noLoginWithEncodingGetsWindowOpenPage() throws Exception {
		// Setting an encoding turns the no-login answer into an HTML page that opens the login URL
		// in the top window, with the service URL percent-encoded.
		init("encoding=UTF-8");
		passed(request("/private/page"));
		assertEquals("text/html; charset=UTF-8", response.getContentType());
		assertTrue(response.getContentAsString().contains("window.open ('" + CASConf.getLoginURL()
				+ "?service=http%3A%2F%2Flocalhost%3A80%2Fprivate%2Fpage%3F','_top')"));
	}

	@Test
	public void noLoginByAjaxGetsJson() throws Exception {
		MockHttpServletRequest request = request("/private/page");
		request.addHeader("X-Requested-With", "XMLHttpRequest");
		passed(request);
		String json = response.getContentAsString();
		assertTrue(json, json.contains("\"login_url\":\"" + CASConf.getLoginURL() + "\""));
		assertTrue(json, json.contains("\"retcode\":\"200000001\""));
	}

	@Test
	public void noLoginByJsonpGetsCallback() throws Exception {
		MockHttpServletRequest request = request("/private/page");
		// Angle brackets are dropped from the callback name, so the JSON is wrapped as
		// cbscript(...).
		request.setParameter("jsonpCallback", "cb<script>");
		passed(request);
		String jsonp = response.getContentAsString();
		assertTrue(jsonp, jsonp.startsWith("cbscript({"));
		assertTrue(jsonp, jsonp.contains("\"login_url\":\"" + CASConf.getLoginURL() + "\""));
	}

	@Test
	public void loginClientPostSetsTicketCookie() throws Exception {
		// The login servlet is called directly with a POST carrying a ticket and a callback;
		// success answers retcode 0 and sets both cookies.
		MockHttpServletRequest request = request("/loginClient");
		request.setMethod("POST");
		request.setParameter("CASAuthID", "TICKET-ALICE");
		request.setParameter("callback", "cb");
		new LoginClientServlet().service(request, response);
		String jsonp = response.getContentAsString();
		assertTrue(jsonp, jsonp.startsWith("cb({") && jsonp.contains("\"retcode\":\"0\""));
		assertEquals("TICKET-ALICE", response.getCookie("CASAuthID").getValue());
		assertEquals("alice", response.getCookie("username").getValue());

		// setParameter replaces the ticket on the same request, and a fresh response shows that an
		// unknown ticket gets an error code and no cookies.
		request.setParameter("CASAuthID", "TICKET-NOBODY");
		response = new MockHttpServletResponse();
		new LoginClientServlet().service(request, response);
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("\"retcode\":\"201001002\""));
		assertEquals(0, response.getCookies().length);
	}
}
