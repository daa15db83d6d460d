/*
 * Server stand-in (stubs/server): the provisioning host's sign-up page, which lo_create_account opens
 * in its WebView (GET /member/join_en.html). The page names the company of the data file and how an
 * account is had there; its close link uses the cfxclose: scheme that the screen intercepts to end.
 * Served on the HTTP port; stubs/hosts maps the provisioning host to this machine.
 */
package com.sydedex.smartie.stub.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class SignUp implements HttpHandler {
	static final String PAGE = "/member/join_en.html";
	static final String CLOSE = "cfxclose:close";

	private final Server s;

	SignUp(Server s) {
		this.s = s;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		try {
			boolean found = x.getRequestMethod().equals("GET") && x.getRequestURI().getPath().equals(PAGE);
			byte[] b = (found ? page() : "not found").getBytes(StandardCharsets.UTF_8);
			x.getResponseHeaders().set("Content-Type", found ? "text/html; charset=utf-8" : "text/plain");
			x.sendResponseHeaders(found ? 200 : 404, b.length);
			OutputStream o = x.getResponseBody();
			o.write(b);
			o.close();
		} finally {
			x.close();
		}
	}

	private String page() {
		String name = Xml.esc(s.data.company.getOrDefault("name", ""));
		String code = Xml.esc(s.data.company.getOrDefault("code", ""));
		String auth = "PIN".equalsIgnoreCase(s.data.company.get("authType"))
				? "a PIN sent by SMS to your registered mobile number" : "your account and password";
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Join " + name + "</title></head><body>\n"
				+ "<h1>Join " + name + "</h1>\n"
				+ "<p>Accounts of " + name + " are created by its administrator from the staff directory"
				+ " (" + s.data.accounts.size() + " accounts so far). Ask for yours with your name and mobile number.</p>\n"
				+ "<p>Then sign in with the company code <b>" + code + "</b> and " + auth + ".</p>\n"
				+ "<p><a href=\"" + CLOSE + "\">Close</a></p>\n</body></html>\n";
	}
}
