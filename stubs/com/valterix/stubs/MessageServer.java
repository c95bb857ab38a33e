/*
 * Stand-in for the message server behind ServerRequestCallback.ARS_LISTENER_URL, which can't be had
 * here. A small HTTP server on this machine that keeps messages in memory and answers the form POSTs
 * of ServerRequestCallback with the XML that ServerRequestCallback and Parser read. The messages it
 * publishes at start come from a data file (see stubs/messages.xml); their ids are 1, 2, ... in file order.
 * Start: java com.valterix.stubs.MessageServer <port> <data file>, then run the app with
 * -Dars.listener.url=http://localhost:<port>/ars/listener (a test: MessageServer.start(0, file).url()).
 */
package com.valterix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageServer {

	static final String PATH = "/ars/listener";
	static final int POST_EXPIRES_DAYS = 30;
	static final DateTimeFormatter YY_MM_DD = DateTimeFormatter.ofPattern("yy-MM-dd");

	static class Msg {
		long id;
		int app;
		boolean post; // sent by a user, so not given back to its sender
		String type, date, expired, sender, to, body, html, multichoice, dropdown;
		List<String> answers = new ArrayList<String>();
	}

	private final List<Msg> messages = new ArrayList<Msg>();
	private HttpServer http;

	public static void main(String[] args) throws Exception {
		MessageServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Message server stand-in at " + server.url());
	}

	/** Port 0 takes a free port; url() tells which. */
	public static MessageServer start(int port, String dataFile) throws Exception {
		MessageServer server = new MessageServer();
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(dataFile)).getElementsByTagName("message");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			server.add(Integer.parseInt(e.getAttribute("app")), e.getAttribute("type"), e.getAttribute("sender"),
					null, text(e, "body"), text(e, "html"), text(e, "multichoice"), text(e, "dropdown"),
					Integer.parseInt(e.getAttribute("expires")));
		}
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext(PATH, server::handle);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://localhost:" + port() + PATH;
	}

	public void stop() {
		http.stop(0);
	}

	/** The poll or feedback answers kept with message messid, each "sender|multiChoice|dropdown|dropMessage". */
	public synchronized List<String> answers(long messid) {
		for (Msg m : messages)
			if (m.id == messid)
				return new ArrayList<String>(m.answers);
		return new ArrayList<String>();
	}

	private static String text(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	private Msg add(int app, String type, String sender, String to, String body, String html,
			String multichoice, String dropdown, int expiresDays) {
		Msg m = new Msg();
		m.id = messages.size() + 1;
		m.app = app;
		m.type = type;
		m.sender = sender;
		m.to = to;
		m.body = body;
		m.html = html;
		m.multichoice = multichoice;
		m.dropdown = dropdown;
		m.date = LocalDate.now().format(YY_MM_DD);
		m.expired = LocalDate.now().plusDays(expiresDays).format(YY_MM_DD);
		messages.add(m);
		return m;
	}

	private void handle(HttpExchange ex) throws IOException {
		// The app's form names its charset (UTF-8); UrlEncodedFormEntity without one encodes ISO-8859-1
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		String charset = contentType != null && contentType.contains("charset=")
				? contentType.substring(contentType.indexOf("charset=") + 8).trim() : "ISO-8859-1";
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], charset), URLDecoder.decode(kv[1], charset));
		}
		String answer;
		synchronized (this) {
			answer = answer(form);
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(answer.startsWith("<error>") ? 400 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String answer(Map<String, String> form) {
		int app;
		try {
			app = Integer.parseInt(form.getOrDefault("applicationId", ""));
		} catch (NumberFormatException e) {
			app = -1;
		}
		if (app < 0)
			return "<error>No application id</error>";
		long last;
		try {
			last = Long.parseLong(form.getOrDefault("lastMessage", "0"));
		} catch (NumberFormatException e) {
			last = 0;
		}
		String type = form.getOrDefault("type", "");
		String sender = form.getOrDefault("sender", "");
		if (type.equals("request"))
			return data(app, newFor(app, sender, last));
		if (sender.isEmpty())
			return "<error>No sender</error>";
		String body = form.getOrDefault("body", "");
		switch (type) {
		case "world":
		case "group":
			add(app, type, sender, null, body, "", "", "", POST_EXPIRES_DAYS).post = true;
			break;
		case "friends":
			String receiver = form.getOrDefault("receiver", "");
			if (receiver.isEmpty())
				return "<error>No receiver</error>";
			add(app, type, sender, receiver, body, "", "", "", POST_EXPIRES_DAYS).post = true;
			break;
		case "poll":
		case "feedback":
			// The app names no message: it answers the newest one of the type it has (id <= lastMessage).
			Msg answered = null;
			for (Msg m : messages)
				if (m.app == app && m.type.equals(type) && m.id <= last)
					answered = m;
			if (answered == null)
				return "<error>No " + type + " to answer</error>";
			answered.answers.add(sender + "|" + form.getOrDefault("multiChoice", "") + "|"
					+ form.getOrDefault("dropdown", "") + "|" + form.getOrDefault("dropMessage", ""));
			System.out.println("Answer to message " + answered.id + ": " + answered.answers);
			break;
		default:
			return "<error>Unknown type</error>";
		}
		return data(app, new ArrayList<Msg>());
	}

	private List<Msg> newFor(int app, String sender, long last) {
		List<Msg> found = new ArrayList<Msg>();
		for (Msg m : messages)
			if (m.app == app && m.id > last
					&& (m.type.equals("friends") ? sender.equals(m.to) : !(m.post && m.sender.equals(sender))))
				found.add(m);
		return found;
	}

	// <data tabs="the application's types"> with a <tab type="..."> per type among found
	private String data(int app, List<Msg> found) {
		Set<String> tabs = new LinkedHashSet<String>();
		for (Msg m : messages)
			if (m.app == app)
				tabs.add(m.type);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data tabs=\"")
				.append(esc(String.join(",", tabs))).append("\">\n");
		Set<String> types = new LinkedHashSet<String>();
		for (Msg m : found)
			types.add(m.type);
		for (String type : types) {
			sb.append("<tab type=\"").append(esc(type)).append("\">\n");
			for (Msg m : found)
				if (m.type.equals(type))
					sb.append("<message><messid>").append(m.id).append("</messid><date>").append(m.date)
							.append("</date><expired>").append(m.expired).append("</expired><sender>")
							.append(esc(m.sender)).append("</sender><body>").append(esc(m.body))
							.append("</body><html>").append(esc(m.html)).append("</html><multichoice>")
							.append(esc(m.multichoice)).append("</multichoice><dropdown>")
							.append(esc(m.dropdown)).append("</dropdown></message>\n");
			sb.append("</tab>\n");
		}
		return sb.append("</data>\n").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
