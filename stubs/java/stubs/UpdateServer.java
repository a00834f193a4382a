// Stand-in for the app's update server: serves the files of a folder over HTTP on a
// free loopback port, with Last-Modified (the file's time) and Content-Length, as the
// update list, the updates' files and the recovery image are served.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class UpdateServer {

	protected final File folder;
	private final HttpServer server;

	public UpdateServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public void stop() {
		server.stop(0);
	}

	protected void handle(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream os = exchange.getResponseBody()) {
				Files.copy(file.toPath(), os);
			}
		}
		exchange.close();
	}
}
