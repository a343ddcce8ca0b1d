package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the two web services the app calls itself, answered from the catalogue: the music
 * metadata service (ws.spotify.com: /search/1/{track|artist|album}?page=&q= and
 * /lookup/1/?uri=&extras=) and the cover-info service (ws.audioscrobbler.com:
 * /2.0/?method=album.getinfo|track.getinfo) with the cover images it links to (/images/). Both host
 * names reach it through stubs/hosts.
 */
public class WebServices {
	public static final int ITEMS_PER_PAGE = 10;

	private Catalogue m_catalogue;
	private int m_port;
	private HttpServer m_server;
	private ExecutorService m_pool;

	public WebServices(Catalogue catalogue, int port) {
		m_catalogue = catalogue;
		m_port = port;
	}

	public void start() throws IOException {
		// Binds to the loopback address only, unlike the public services it imitates, and serves
		// both of them from this one port and server.
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_port), 0);
		m_server.createContext("/search/1/", this::search);
		m_server.createContext("/lookup/1/", this::lookup);
		m_server.createContext("/2.0/", this::coverInfo);
		m_server.createContext("/images/", this::image);
		m_pool = Executors.newCachedThreadPool();
		m_server.setExecutor(m_pool);
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
		m_pool.shutdownNow();
	}

	/** Every query word must occur in the item's names; ITEMS_PER_PAGE results a page. */
	private void search(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String type = exchange.getRequestURI().getPath().substring("/search/1/".length());
		String[] words = query.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		List<String> items = new ArrayList<>();
		if (type.equals("track")) {
			for (Catalogue.Track t : m_catalogue.m_tracks.values())
				if (matches(words, t.m_name, t.m_artist, t.m_albumName))
					items.add(trackXml(t, true));
		} else if (type.equals("album")) {
			for (Catalogue.Album a : m_catalogue.m_albums.values())
				if (matches(words, a.m_name, a.m_artist.m_name))
					items.add(albumXml(a, "<availability><territories>" + a.m_territories + "</territories></availability>"));
		} else if (type.equals("artist")) {
			for (Catalogue.Artist a : m_catalogue.m_artists.values())
				if (matches(words, a.m_name))
					items.add(artistXml(a, ""));
		} else {
			send(exchange, 404, "");
			return;
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + type + "s>");
		xml.append("<totalResults>").append(items.size()).append("</totalResults>");
		xml.append("<itemsPerPage>").append(ITEMS_PER_PAGE).append("</itemsPerPage>");
		int from = Math.min(items.size(), Math.max(0, (page - 1) * ITEMS_PER_PAGE));
		for (String item : items.subList(from, Math.min(items.size(), from + ITEMS_PER_PAGE)))
			xml.append(item);
		send(exchange, 200, xml.append("</").append(type).append("s>").toString());
	}

	private static boolean matches(String[] words, String... names) {
		String text = String.join(" ", names).toLowerCase();
		for (String word : words)
			if (!text.contains(word))
				return false;
		return true;
	}

	/** A track, an album with its tracks (trackdetail), an artist with its albums (albumdetail). */
	private void lookup(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String uri = query.getOrDefault("uri", "");
		String extras = query.getOrDefault("extras", "");
		String xml = null;
		Catalogue.Track track = m_catalogue.m_tracks.get(uri);
		Catalogue.Album album = m_catalogue.m_albums.get(uri);
		Catalogue.Artist artist = m_catalogue.m_artists.get(uri);
		if (track != null) {
			xml = trackXml(track, false);
		} else if (album != null) {
			StringBuilder tracks = new StringBuilder();
			if (extras.equals("trackdetail")) {
				tracks.append("<tracks>");
				for (Catalogue.Track t : album.m_tracks)
					tracks.append("<track href=\"").append(t.m_uri).append("\"><name>").append(esc(t.m_name))
						.append("</name>").append(artistXml(album.m_artist, "")).append("<length>")
						.append(t.m_length).append(".0</length></track>");
				tracks.append("</tracks>");
			}
			xml = albumXml(album, tracks.toString());
		} else if (artist != null) {
			StringBuilder albums = new StringBuilder();
			if (extras.equals("albumdetail")) {
				albums.append("<albums>");
				for (Catalogue.Album a : artist.m_albums)
					albums.append(albumXml(a, ""));
				albums.append("</albums>");
			}
			xml = artistXml(artist, albums.toString());
		}
		if (xml == null)
			send(exchange, 404, "");
		else
			send(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml);
	}

	private String trackXml(Catalogue.Track t, boolean territories) {
		Catalogue.Album a = t.m_album;
		return "<track href=\"" + t.m_uri + "\"><name>" + esc(t.m_name) + "</name>" + artistXml(a.m_artist, "")
			+ "<album href=\"" + a.m_uri + "\"><name>" + esc(a.m_name) + "</name><released>" + a.m_year + "</released>"
			+ (territories ? "<availability><territories>" + a.m_territories + "</territories></availability>" : "")
			+ "</album><length>" + t.m_length + ".0</length></track>";
	}

	private static String albumXml(Catalogue.Album a, String inner) {
		return "<album href=\"" + a.m_uri + "\"><name>" + esc(a.m_name) + "</name>" + artistXml(a.m_artist, "")
			+ "<released>" + a.m_year + "</released>" + inner + "</album>";
	}

	private static String artistXml(Catalogue.Artist a, String inner) {
		return "<artist href=\"" + a.m_uri + "\"><name>" + esc(a.m_name) + "</name>" + inner + "</artist>";
	}

	/** album.getinfo (artist, album) and track.getinfo (artist, track): the album's cover URLs. */
	private void coverInfo(HttpExchange exchange) throws IOException {
		// No api_key is read or checked, whereas the real audioscrobbler API refuses calls without
		// a valid key; the answer also carries only name, artist and images, not the other details
		// the real getinfo methods return.
		Map<String, String> query = query(exchange);
		String method = query.getOrDefault("method", "");
		String artist = query.getOrDefault("artist", "");
		String name = query.getOrDefault(method.equals("album.getinfo") ? "album" : "track", "");
		Catalogue.Album album = null;
		if (method.equals("album.getinfo")) {
			for (Catalogue.Album a : m_catalogue.m_albums.values())
				if (a.m_name.equalsIgnoreCase(name) && a.m_artist.m_name.equalsIgnoreCase(artist))
					album = a;
			name = album == null ? name : album.m_name;
		} else if (method.equals("track.getinfo")) {
			for (Catalogue.Track t : m_catalogue.m_tracks.values())
				if (t.m_name.equalsIgnoreCase(name) && t.m_artist.equalsIgnoreCase(artist)) {
					album = t.m_album;
					name = t.m_name;
				}
		} else {
			send(exchange, 400, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\"3\">Invalid Method</error></lfm>");
			return;
		}
		if (album == null) {
			send(exchange, 404, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"failed\"><error code=\"6\">Not found</error></lfm>");
			return;
		}
		String url = "http://ws.audioscrobbler.com" + (m_port == 80 ? "" : ":" + m_port) + "/images/"
			+ m_catalogue.cover(album).getFileName();
		StringBuilder images = new StringBuilder();
		// Every size points to the same single image file, where the real service links a
		// separately scaled picture for each size.
		for (String size : new String[] { "small", "medium", "large", "extralarge" })
			images.append("<image size=\"").append(size).append("\">").append(url).append("</image>");
		String element = method.equals("album.getinfo") ? "album" : "track";
		send(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"ok\"><" + element + "><name>" + esc(name)
			+ "</name><artist>" + esc(album.m_artist.m_name) + "</artist>" + images + "</" + element + "></lfm>");
	}

	private void image(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/images/".length());
		Path file = m_catalogue.m_images.resolve(name);
		if (name.contains("/") || !Files.isRegularFile(file)) {
			send(exchange, 404, "");
			return;
		}
		byte[] bytes = Files.readAllBytes(file);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (!body.isEmpty())
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
