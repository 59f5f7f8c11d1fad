package com.example.community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Stand-in for the community back end's REST part, which does not exist here: the notification
 * service (server.example:8282) and the picture service (community.example:8181). The app reaches it
 * through the JVM's proxy settings (http.proxyHost, http.proxyPort), so requests come with the full
 * URL and are routed by path alone.
 *
 * Data folder: notifications/<device id>.json holds the notes queued for a device (a JSON array),
 * answered once and then removed; uploaded pictures are stored as pictures/<kind>/<ids...>.
 */
public class CommunityServer {

	private static final String NOTIFICATIONS = "/WBEB/ws/rest/notifications/";
	private static final String PICTURES = "/WBEB/ws/pictureservice/";
	/** Upload kinds and the number of ids that follow each. */
	private static final Map<String, Integer> KINDS = Map.of("profile", 1, "question", 2, "personal", 2, "market", 2);

	private final Path data;
	private final HttpServer server;

	public CommunityServer(Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(NOTIFICATIONS, this::notifications);
		server.createContext(PICTURES, this::picture);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Queues notes (a JSON array) for a device; they replace any not yet fetched. */
	public void queueNotes(String deviceId, String notes) throws IOException {
		Files.createDirectories(data.resolve("notifications"));
		Files.writeString(data.resolve("notifications").resolve(deviceId + ".json"), notes);
	}

	public void stop() {
		server.stop(0);
	}

	private void notifications(HttpExchange ex) throws IOException {
		String deviceId = ex.getRequestURI().getPath().substring(NOTIFICATIONS.length());
		if (!"GET".equals(ex.getRequestMethod()) || !deviceId.matches("[\\w-]+")) {
			answer(ex, 404, "");
			return;
		}
		Path queued = data.resolve("notifications").resolve(deviceId + ".json");
		String notes = "[]";
		if (Files.exists(queued)) {
			notes = Files.readString(queued);
			Files.delete(queued);
		}
		answer(ex, 200, notes);
	}

	private void picture(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().substring(PICTURES.length()).split("/");
		Integer ids = KINDS.get(parts[0]);
		if (!"POST".equals(ex.getRequestMethod()) || ids == null || parts.length != ids + 1
				|| !String.join("", parts).substring(parts[0].length()).matches("\\d+")) {
			answer(ex, 404, "");
			return;
		}
		byte[] picture;
		try (InputStream in = ex.getRequestBody()) {
			picture = in.readAllBytes();
		}
		if (picture.length == 0) {
			answer(ex, 400, "");
			return;
		}
		Path file = data.resolve("pictures").resolve(String.join("/", parts));
		Files.createDirectories(file.getParent());
		Files.write(file, picture);
		answer(ex, 200, "");
	}

	private static void answer(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

}
