/*
 * Server stand-in (stubs/server): the HTTP endpoint named by the login reply. POST /upload/file and
 * /upload/image take the app's multipart form (one part "uploadfile", boundary from the
 * Content-Type) and answer "#UPLOAD:success:" + the stored file's URL + CRLF, or "#UPLOAD:fail...\r\n"
 * (the two bodies lo_chatting / lo_person_detail read: a 16-character prefix, then the link).
 * GET /files/NAME serves a stored file. A profile photo named after an account (kim.jpg) becomes
 * that account's image link. Files are kept in memory; image links of the data file that name no
 * stored file get a small generated picture.
 */
package com.sydedex.smartie.stub.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class Uploads implements HttpHandler {
	static final String FAIL = "#UPLOAD:fail...\r\n";
	static final String OK = "#UPLOAD:success:";

	private final Server s;
	final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final AtomicInteger seq = new AtomicInteger();

	Uploads(Server s) {
		this.s = s;
		int hue = 0;
		for (Data.Account a : s.data.accounts.values()) {
			String link = a.get("imagelink");
			if (link.length() == 0 || link.contains("://") || files.containsKey(link)) continue;
			BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((hue++ % 6) / 6f, 0.5f, 0.9f);
			for (int y = 0; y < 80; y++) {
				for (int x = 0; x < 80; x++) img.setRGB(x, y, rgb);
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, link.endsWith(".png") ? "png" : "jpg", bo);
				files.put(link, bo.toByteArray());
			} catch (IOException e) {
				// no picture then
			}
		}
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		try {
			if (x.getRequestMethod().equals("GET") && path.startsWith("/files/")) {
				byte[] b = files.get(path.substring(7));
				if (b == null) send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(x, 200, type(path), b);
			} else if (x.getRequestMethod().equals("POST") && (path.equals("/upload/file") || path.equals("/upload/image"))) {
				String url = store(x, path.endsWith("image"));
				byte[] body = (url == null ? FAIL : OK + url + "\r\n").getBytes(StandardCharsets.UTF_8);
				send(x, 200, "text/plain", body);
			} else {
				send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			x.close();
		}
	}

	/** Stores the file of the form's first part; returns its URL, or null when the form holds none. */
	private String store(HttpExchange x, boolean profile) throws IOException {
		String ct = x.getRequestHeaders().getFirst("Content-Type");
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct == null ? "" : ct);
		byte[] body = readAll(x.getRequestBody());
		if (!bm.find()) return null;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delim, 0);
		int head = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
		if (head < 0) return null;
		String headers = new String(body, start, head - start, StandardCharsets.ISO_8859_1);
		Matcher fm = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
		int end = lastIndexOf(body, ("\r\n--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1));
		if (!fm.find() || end <= head + 4) return null;
		String fname = fm.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (fname.length() == 0) fname = "file";
		String name = seq.incrementAndGet() + "-" + fname;
		byte[] data = new byte[end - head - 4];
		System.arraycopy(body, head + 4, data, 0, data.length);
		files.put(name, data);
		String url = s.fileUrl(name);
		int dot = fname.lastIndexOf('.');
		Data.Account a = s.data.accounts.get(dot > 0 ? fname.substring(0, dot) : fname);
		if (profile && a != null) a.f.put("imagelink", url);
		return url;
	}

	private static String type(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
		if (p.endsWith(".png")) return "image/png";
		if (p.endsWith(".mp4")) return "video/mp4";
		if (p.endsWith(".3gp")) return "video/3gpp";
		return "application/octet-stream";
	}

	private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length);
		OutputStream o = x.getResponseBody();
		o.write(b);
		o.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	private static boolean at(byte[] hay, byte[] needle, int i) {
		for (int j = 0; j < needle.length; j++) {
			if (hay[i + j] != needle[j]) return false;
		}
		return true;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		for (int i = from; i <= hay.length - needle.length; i++) {
			if (at(hay, needle, i)) return i;
		}
		return -1;
	}

	private static int lastIndexOf(byte[] hay, byte[] needle) {
		for (int i = hay.length - needle.length; i >= 0; i--) {
			if (at(hay, needle, i)) return i;
		}
		return -1;
	}
}
