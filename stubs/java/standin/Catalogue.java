/*
 * Parses a line-based text file into linked in-memory maps. Each line that is neither blank nor
 * starting with # holds a kind word, a space, then fields split on |, trimmed and kept even when
 * empty. Lines apply in file order, so an album's artist, a track's album and a playlist's parent
 * folder must come earlier in the file. track and tracksOf resolve URIs against these maps, and
 * tracksOf expands albums, artists, playlists and newline-separated lists into track URIs.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the music service's catalogue and the desktop user's account (artists, albums,
 * tracks, playlists and the five collections), read from stubs/catalogue.txt. The stand-in desktop
 * server and web services answer from it.
 */
public class Catalogue {
	public static class Artist {
		public String m_uri;
		public String m_name;
		public List<Album> m_albums = new ArrayList<>();
	}

	public static class Album {
		public String m_uri;
		public String m_name;
		public Artist m_artist;
		public int m_year;
		public String m_territories;
		public List<Track> m_tracks = new ArrayList<>();
	}

	/** A catalogue track, or a local file (no album or artist URI, m_album null). */
	public static class Track {
		public String m_uri;
		public String m_name;
		public String m_artist;
		public String m_artistUri;
		public Album m_album;
		public String m_albumName;
		public int m_length;
		public boolean m_available = true;
	}

	/** A playlist, or a folder of playlists. m_owner is the user named in a playlist URI. */
	public static class Playlist {
		public String m_uri;
		public String m_name;
		public String m_owner;
		public boolean m_folder;
		public List<String> m_tracks = new ArrayList<>();
		public List<Playlist> m_children = new ArrayList<>();
	}

	public Map<String, Artist> m_artists = new LinkedHashMap<>();
	public Map<String, Album> m_albums = new LinkedHashMap<>();
	public Map<String, Track> m_tracks = new LinkedHashMap<>();
	/** Top-level playlists and folders, in file order. */
	public List<Playlist> m_playlists = new ArrayList<>();
	public Map<String, Playlist> m_playlistsByUri = new LinkedHashMap<>();
	/** starred, personal, library, inbox, downloads: track URIs. */
	public Map<String, List<String>> m_collections = new LinkedHashMap<>();
	/** The folder of the cover images, images/ beside the catalogue file. */
	public Path m_images;

	public static Catalogue load(Path file) throws IOException {
		Catalogue catalogue = new Catalogue();
		catalogue.m_images = file.toAbsolutePath().getParent().resolve("images");
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int space = line.indexOf(' ');
			String kind = line.substring(0, space);
			String[] f = line.substring(space + 1).split("\\s*\\|\\s*", -1);
			catalogue.add(kind, f);
		}
		return catalogue;
	}

	private void add(String kind, String[] f) {
		switch (kind) {
		case "artist": {
			Artist artist = new Artist();
			artist.m_uri = f[0];
			artist.m_name = f[1];
			m_artists.put(artist.m_uri, artist);
			break;
		}
		case "album": {
			Album album = new Album();
			album.m_uri = f[0];
			album.m_name = f[1];
			album.m_artist = m_artists.get(f[2]);
			album.m_year = Integer.parseInt(f[3]);
			album.m_territories = f[4];
			album.m_artist.m_albums.add(album);
			m_albums.put(album.m_uri, album);
			break;
		}
		case "track": {
			Track track = new Track();
			track.m_uri = f[0];
			track.m_name = f[1];
			track.m_album = m_albums.get(f[2]);
			track.m_albumName = track.m_album.m_name;
			track.m_artist = track.m_album.m_artist.m_name;
			track.m_artistUri = track.m_album.m_artist.m_uri;
			track.m_length = Integer.parseInt(f[3]);
			track.m_available = f.length < 5 || !f[4].equals("unavailable");
			track.m_album.m_tracks.add(track);
			m_tracks.put(track.m_uri, track);
			break;
		}
		case "folder":
		case "playlist": {
			Playlist playlist = new Playlist();
			playlist.m_uri = f[0];
			playlist.m_name = f[1];
			playlist.m_folder = kind.equals("folder");
			playlist.m_owner = f[0].split(":")[2];
			if (!playlist.m_folder)
				playlist.m_tracks = uris(f[3]);
			if (f[2].equals("-"))
				m_playlists.add(playlist);
			else
				m_playlistsByUri.get(f[2]).m_children.add(playlist);
			m_playlistsByUri.put(playlist.m_uri, playlist);
			break;
		}
		case "collection":
			m_collections.put(f[0], uris(f[1]));
			break;
		default:
			throw new IllegalArgumentException("unknown catalogue entry: " + kind);
		}
	}

	private static List<String> uris(String field) {
		return field.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(field.split("\\s+")));
	}

	/** The album's cover image: images/<album id>.png. */
	public Path cover(Album album) {
		return m_images.resolve(album.m_uri.substring(album.m_uri.lastIndexOf(':') + 1) + ".png");
	}

	/**
	 * The catalogue track, or for spotify:local:artist:album:title:seconds a local file track; null
	 * for anything else.
	 */
	public Track track(String uri) {
		Track track = m_tracks.get(uri);
		String[] parts = uri.split(":");
		if (track == null && uri.startsWith("spotify:local:") && parts.length == 6) {
			track = new Track();
			track.m_uri = uri;
			track.m_artist = URLDecoder.decode(parts[2], StandardCharsets.UTF_8);
			track.m_albumName = URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
			track.m_name = URLDecoder.decode(parts[4], StandardCharsets.UTF_8);
			track.m_length = Integer.parseInt(parts[5]);
		}
		return track;
	}

	/**
	 * The track URIs behind a track, album, artist or playlist URI, or behind a list of URIs each
	 * followed by "\n"; null when the URI is unknown.
	 */
	public List<String> tracksOf(String uri) {
		List<String> result = new ArrayList<>();
		if (uri.contains("\n")) {
			for (String line : uri.split("\n")) {
				List<String> tracks = line.isBlank() ? null : tracksOf(line.trim());
				if (tracks != null)
					result.addAll(tracks);
			}
		} else if (track(uri) != null) {
			result.add(uri);
		} else if (m_albums.containsKey(uri)) {
			for (Track track : m_albums.get(uri).m_tracks)
				result.add(track.m_uri);
		} else if (m_artists.containsKey(uri)) {
			for (Album album : m_artists.get(uri).m_albums)
				for (Track track : album.m_tracks)
					result.add(track.m_uri);
		} else if (m_playlistsByUri.containsKey(uri) && !m_playlistsByUri.get(uri).m_folder) {
			result.addAll(m_playlistsByUri.get(uri).m_tracks);
		} else {
			return null;
		}
		return result;
	}
}
