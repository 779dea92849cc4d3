/*
 * Stand-in for the CAS server, a sign-in service that can't be had here.
 * It answers only the two calls that the client makes, from the tickets and
 * IP logins of a properties file:
 *   ticket.TICKET=USER   a ticket and the user it belongs to
 *   ip.ADDRESS=TICKET    a client address that has logged in with that ticket
 * Start: java stubs/CasServer.java PORT stubs/cas-users.properties
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasServer {

	public static HttpServer start(int port, String usersFile) throws IOException {
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(usersFile)) {
			users.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/authinfo/getAuthUser.do", exchange -> {
			String ticket = query(exchange).get("CASAuthID");
			answer(exchange, users.getProperty("ticket." + ticket, ""));
		});
		server.createContext("/authinfo/getAuthInfo.do", exchange -> {
			String ticket = users.getProperty("ip." + query(exchange).get("clientIp"));
			String user = users.getProperty("ticket." + ticket);
			answer(exchange, user == null ? "" : ticket + "&" + user);
		});
		server.start();
		return server;
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("CAS stand-in on http://localhost:" + args[0]);
	}
}
