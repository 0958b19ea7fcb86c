// Stand-in for the FMPro database server that also serves the page's files, on localhost.
// A database is a tab-separated text file of that name whose header row names the fields; it is read
// on each request. Start: java -cp target/FMBanner.jar FMProServer [port], from the project's root.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class FMProServer {

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("web"), new File("target"));
	}

	// serves the files found in the first of the folders that has them
	public static HttpServer start(int port, File... folders) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, folders);
			} catch (RuntimeException e) {
				send(exchange, 400, "bad request: " + e);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File[] folders) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", UTF_8));
		}
		String database = query.get("db");
		String name = query.getOrDefault("picture", database != null ? database : exchange.getRequestURI().getPath());
		File file = null;
		for (File folder : folders) {
			File candidate = new File(folder, name);
			if (candidate.isFile()) {
				file = candidate;
				break;
			}
		}

		if (file == null) {
			send(exchange, 404, "no such database or file: " + name);
		} else if (database == null || query.containsKey("picture")) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else if (!"1".equals(query.get("action"))) {
			send(exchange, 400, "unknown action: " + query.get("action"));
		} else {
			List<String> rows = Files.readAllLines(file.toPath(), UTF_8);
			rows.removeIf(String::isBlank);
			int first = 1 + Integer.parseInt(query.get("skip"));
			int end = Math.min(rows.size(), first + Integer.parseInt(query.get("max")));
			StringBuilder answer = new StringBuilder((rows.size() - 1) + "\n" + rows.get(0) + "\n");
			for (String row : rows.subList(Math.min(first, end), end)) {
				answer.append(row).append('\n');
			}
			send(exchange, 200, answer.toString());
		}
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, text.getBytes(UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
