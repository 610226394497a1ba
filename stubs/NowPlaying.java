// Stand-in for the now-playing service that ClubFM asks (http://www.appmaker.example/ClubFM.php?url=...),
// which can't be had here. Run: java stubs/NowPlaying.java <port>; it listens on 127.0.0.1, and the app
// reaches it through the JVM's http.proxyHost and http.proxyPort settings, its URL left as written.
// GET /ClubFM.php?url=U answers "Artist - Title", the song now on air at station U by playlist.txt beside
// this file; each song lasts SONG_SECONDS, then the next one plays. An unknown station gets an empty body,
// any other path 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NowPlaying {
	static final int SONG_SECONDS = 60;

	// playlist.txt: a station address on a line of its own, then its songs, one "Artist - Title" a line.
	static Map<String, List<String>> readPlaylist(Path file) throws IOException {
		Map<String, List<String>> playlist = new HashMap<>();
		List<String> songs = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty()) continue;
			if (line.contains(" - ")) {
				songs.add(line);
			} else {
				songs = new ArrayList<>();
				playlist.put(line, songs);
			}
		}
		return playlist;
	}

	static String onAir(List<String> songs) {
		if (songs == null || songs.isEmpty()) return "";
		long slot = System.currentTimeMillis() / 1000 / SONG_SECONDS;
		return songs.get((int) (slot % songs.size()));
	}

	static String station(String query) {
		if (query == null) return null;
		for (String pair : query.split("&")) {
			if (pair.startsWith("url=")) return URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Map<String, List<String>> playlist = readPlaylist(Path.of(args.length > 1 ? args[1] : "stubs/playlist.txt"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			// Through a proxy the request line carries the absolute URL; its path is the same.
			byte[] body = new byte[0];
			int status = 404;
			if ("/ClubFM.php".equals(exchange.getRequestURI().getPath())) {
				status = 200;
				body = onAir(playlist.get(station(exchange.getRequestURI().getRawQuery()))).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Now-playing stand-in on 127.0.0.1:" + port);
	}
}
