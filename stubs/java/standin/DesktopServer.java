/*
 * Runs an HTTP endpoint, a UDP discovery listener and a one-second clock, all over one shared
 * player state guarded by the object's lock. Each POST is parsed and routed by answer(): connect
 * issues a session token, wait long-polls that session's queue, and every other keyword goes
 * through handle(), which changes the state and then calls publish() to queue globalState or
 * trackPos pushes for subscribed sessions only when a snapshot differs. tick() advances the
 * position, moves to the next track at a track's end and drops sessions idle past the limit. The
 * constructor needs a catalogue with at least one album and a "starred" collection, and start()
 * must come before stop().
 */
package standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.ralteto.NetworkMgr.Protobuf.Broadcast;
import com.ralteto.NetworkMgr.Protobuf.Msgs;
import com.ralteto.android.spotimote.Protobuf.Favorites;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the desktop server the app remote-controls: the program beside the desktop music
 * player, with the player itself (track, play/pause, shuffle, repeat, volumes, position), the play
 * queue, playlists, collections, starred flags, favourites and the account, all over the catalogue.
 * It speaks the app's protocol: POST /clear with Msgs.Msg in and Msgs.Reply
 * out, connect tokens, the wait long-poll carrying pushes and async answers, and the UDP discovery
 * answer on port 5116. Loopback only.
 */
public class DesktopServer {
	public static final int DISCOVERY_PORT = 5116;
	/** The SeekBar max in the app's layout: the scale of volumes and track positions. */
	public static final int SCALE = 100;
	private static final int VOLUME_STEP = SCALE / 10;
	private static final int WAIT_SECONDS = 25;
	private static final long SESSION_IDLE_MILLIS = 90000;
	/** create_time of the first starred and playlist entries: 2010-01-01, then a day apart. */
	private static final int FIRST_ADDED = 1262304000;

	private Catalogue m_catalogue;
	private int m_port;
	private String m_name;
	private HttpServer m_server;
	private ExecutorService m_pool;
	private DatagramSocket m_discovery;
	private ScheduledExecutorService m_clock;

	private Map<String, Session> m_sessions = new ConcurrentHashMap<>();
	private AtomicLong m_pushId = new AtomicLong();
	private AtomicInteger m_broadcasts = new AtomicInteger();
	private Spotify.GetGlobalStateReply m_lastState;
	private Spotify.GetTrackPosMsg m_lastTrackPos;

	private String m_userName = "";
	private boolean m_premium = false;
	private int m_version = 6;

	private boolean m_launched = true;
	private boolean m_playing;
	private boolean m_shuffle;
	private boolean m_repeat;
	private int m_volume = SCALE / 2;
	private int m_computerVolume = SCALE / 2;
	/** What the player plays from (album, playlist, collection), and where in it. */
	private List<String> m_context;
	private int m_contextIndex;
	private String m_current;
	private int m_position;
	/** Play queues keyed by the starred URI, and the key last used. */
	private Map<String, List<String>> m_queues = new HashMap<>();
	private String m_queueKey = "";
	/** Starred track URIs and when they were starred. */
	private Map<String, Integer> m_starred = new LinkedHashMap<>();
	private List<Favorites.FavoriteInfo> m_favorites = new ArrayList<>();
	/** Cover requests answered "pending" while the player was closed, pushed when it starts. */
	private List<PendingCover> m_pendingCovers = new ArrayList<>();
	private Random m_random = new Random();

	private class Session {
		LinkedBlockingQueue<Msgs.WaitReply> m_queue = new LinkedBlockingQueue<>();
		volatile long m_lastSeen = System.currentTimeMillis();
		boolean m_trackInfo = true;
		boolean m_globalState;
		boolean m_trackPos;
		boolean m_premiumState;
		boolean m_metadata;
		boolean m_clipboard;

		void push(String keyword, MessageLite payload) {
			Msgs.Msg.Builder msg = Msgs.Msg.newBuilder().setKeyword(keyword).setId(m_pushId.incrementAndGet());
			if (payload != null)
				msg.setData(payload.toByteString());
			m_queue.add(Msgs.WaitReply.newBuilder().setMessage(msg).build());
		}
	}

	private record PendingCover(Session session, String keyword, String uri, Catalogue.Album album) {
	}

	public DesktopServer(Catalogue catalogue, int port, String name) {
		m_catalogue = catalogue;
		m_port = port;
		m_name = name;
		Catalogue.Album first = catalogue.m_albums.values().iterator().next();
		m_context = playable(catalogue.tracksOf(first.m_uri));
		m_current = m_context.get(0);
		int added = FIRST_ADDED;
		for (String uri : catalogue.m_collections.get("starred")) {
			m_starred.put(uri, added);
			added += 86400;
		}
		m_lastState = globalState(true);
		m_lastTrackPos = trackPos();
	}

	public void start() throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_port), 0);
		m_server.createContext("/clear", this::exchange);
		m_pool = Executors.newCachedThreadPool();
		m_server.setExecutor(m_pool);
		m_server.start();

		m_discovery = new DatagramSocket(null);
		m_discovery.setReuseAddress(true);
		m_discovery.bind(new InetSocketAddress(loopbackBroadcast(), DISCOVERY_PORT));
		m_pool.execute(this::discovery);

		m_clock = Executors.newSingleThreadScheduledExecutor();
		m_clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
	}

	public void stop() {
		m_server.stop(0);
		m_discovery.close();
		m_clock.shutdownNow();
		m_pool.shutdownNow();
	}

	// Desktop-side events (the console and the tests), and state inspection for the tests.

	public synchronized void copyToClipboard(String uri) {
		for (Session session : m_sessions.values())
			if (session.m_clipboard)
				session.push("clipboardNotification", Favorites.ClipboardMsg.newBuilder().setUri(uri).build());
	}

	public synchronized void nextTrack() {
		next();
		publish();
	}

	public synchronized void previousTrack() {
		previous();
		publish();
	}

	public synchronized void playPause() {
		m_playing = !m_playing;
		m_launched |= m_playing;
		publish();
	}

	/** The person at the desktop closes the music player. */
	public synchronized void closePlayer() {
		m_launched = false;
		m_playing = false;
		publish();
	}

	public synchronized void launchPlayer() {
		launch();
		publish();
	}

	public synchronized void setPremiumForTest(boolean premium) {
		m_premium = premium;
		for (Session session : m_sessions.values())
			if (session.m_premiumState)
				session.push("premiumState", premiumState());
	}

	public synchronized void setVersionForTest(int version) {
		m_version = version;
	}

	public synchronized String currentTrack() {
		return m_current;
	}

	public synchronized boolean isPlaying() {
		return m_playing;
	}

	public synchronized boolean isLaunched() {
		return m_launched;
	}

	public synchronized boolean isShuffle() {
		return m_shuffle;
	}

	public synchronized boolean isRepeat() {
		return m_repeat;
	}

	public synchronized int volume() {
		return m_volume;
	}

	public synchronized int computerVolume() {
		return m_computerVolume;
	}

	/** Seconds into the current track. */
	public synchronized int position() {
		return m_position;
	}

	/** What getQueuedTracks answers for that starred URI: the current track, then the queue. */
	public synchronized List<String> queue(String starredUri) {
		return queueView(starredUri);
	}

	/** Favourites by name, in order. */
	public synchronized Map<String, String> favorites() {
		Map<String, String> favorites = new LinkedHashMap<>();
		for (Favorites.FavoriteInfo favorite : m_favorites)
			favorites.put(favorite.getName(), favorite.getUri());
		return favorites;
	}

	public synchronized boolean isStarred(String uri) {
		return m_starred.containsKey(uri);
	}

	public synchronized String userName() {
		return m_userName;
	}

	/** How many discovery broadcasts from the phone have arrived. */
	public int broadcasts() {
		return m_broadcasts.get();
	}

	/** Whether some phone still asks for globalState pushes (notifyGlobalState, not yet stopped). */
	public synchronized boolean notifiesGlobalState() {
		for (Session session : m_sessions.values())
			if (session.m_globalState)
				return true;
		return false;
	}

	// Transport

	private void exchange(HttpExchange exchange) throws IOException {
		Msgs.Reply reply;
		try {
			reply = answer(Msgs.Msg.parseFrom(exchange.getRequestBody().readAllBytes()));
		} catch (InvalidProtocolBufferException e) {
			reply = Msgs.Reply.newBuilder().setId(0).setStatus(Msgs.ReplyStatus.ReplyInvalidMsg).build();
		} catch (InterruptedException e) {
			exchange.close();
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Msgs.Reply.newBuilder().setId(0).setStatus(Msgs.ReplyStatus.ReplyUnknownError).build();
		}
		byte[] bytes = reply.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", "application/binary");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * connect and wait are answered in the HTTP reply. An async request is acked there, after its
	 * change is applied; a query's answer follows through wait.
	 */
	private Msgs.Reply answer(Msgs.Msg msg) throws InvalidProtocolBufferException, InterruptedException {
		Msgs.Reply.Builder reply = Msgs.Reply.newBuilder().setId(msg.getId()).setStatus(Msgs.ReplyStatus.ReplySuccess);
		if (msg.getKeyword().equals("connect"))
			return connect(msg, reply);
		Session session = m_sessions.get(msg.getToken());
		if (session == null) {
			boolean noToken = msg.getAsync() && !msg.hasToken();
			return reply.setStatus(noToken ? Msgs.ReplyStatus.ReplyNeedTokenForAsync : Msgs.ReplyStatus.ReplyInvalidToken).build();
		}
		session.m_lastSeen = System.currentTimeMillis();
		if (msg.getKeyword().equals("wait")) {
			Msgs.WaitReply item = session.m_queue.poll(WAIT_SECONDS, TimeUnit.SECONDS);
			if (item == null)
				return reply.setStatus(Msgs.ReplyStatus.ReplyTimeout).build();
			return reply.setData(item.toByteString()).build();
		}
		Msgs.Reply.Builder result;
		try {
			result = handle(session, msg.getKeyword(), msg.getData());
		} catch (InvalidProtocolBufferException e) {
			return reply.setStatus(Msgs.ReplyStatus.ReplyInvalidMsg).setStatusInfo(e.getMessage()).build();
		} catch (UnsupportedOperationException e) {
			return reply.setStatus(Msgs.ReplyStatus.ReplyKeywordNotHandled).build();
		}
		if (result == null)
			return reply.build();
		result.setId(msg.getId());
		if (!msg.getAsync())
			return result.build();
		session.m_queue.add(Msgs.WaitReply.newBuilder().setReply(result).build());
		return reply.build();
	}

	/** The first connect opens a session; the two after it present its token and get it back. */
	private Msgs.Reply connect(Msgs.Msg msg, Msgs.Reply.Builder reply) throws InvalidProtocolBufferException {
		Msgs.Connect connect = Msgs.Connect.parseFrom(msg.getData());
		String token = connect.getToken();
		if (!connect.hasToken()) {
			token = UUID.randomUUID().toString();
			m_sessions.put(token, new Session());
		} else if (!m_sessions.containsKey(token)) {
			return reply.setStatus(Msgs.ReplyStatus.ReplyInvalidToken).build();
		}
		return reply.setData(Msgs.ConnectReply.newBuilder().setToken(token).build().toByteString()).build();
	}

	private static Msgs.Reply.Builder ok(MessageLite data) {
		return Msgs.Reply.newBuilder().setStatus(Msgs.ReplyStatus.ReplySuccess)
			.setData(data == null ? ByteString.EMPTY : data.toByteString());
	}

	private static Msgs.Reply.Builder failed(String info) {
		return Msgs.Reply.newBuilder().setStatus(Msgs.ReplyStatus.ReplyMsgFailed).setStatusInfo(info);
	}

	// Keywords

	/** Returns the answer of a query, null for a command; pushes what the change causes. */
	private synchronized Msgs.Reply.Builder handle(Session s, String keyword, ByteString data) throws InvalidProtocolBufferException {
		Msgs.Reply.Builder answer = null;
		switch (keyword) {
		case "reply":
			break;
		case "serverVersion":
			answer = ok(Msgs.ServerVersionReply.newBuilder().setVersion(m_version).build());
			break;
		case "retrieveTrackInfo":
			s.m_trackInfo = Spotify.RetrieveTrackInfoMsg.parseFrom(data).getRetrieveTrackInfo();
			break;
		case "notifyGlobalState":
			s.m_globalState = true;
			s.push("globalState", globalState(s.m_trackInfo));
			break;
		case "stopNotifyGlobalState":
			s.m_globalState = false;
			break;
		case "notifyTrackPos":
			s.m_trackPos = true;
			s.push("trackPos", trackPos());
			break;
		case "stopNotifyTrackPos":
			s.m_trackPos = false;
			break;
		case "notifyPremiumState":
			s.m_premiumState = true;
			s.push("premiumState", premiumState());
			break;
		case "notifyMetadataUpdated":
			s.m_metadata = true;
			s.push("metadataUpdated", null);
			break;
		case "startClipboardNotifications":
			s.m_clipboard = true;
			break;
		case "stopClipboardNotifications":
			s.m_clipboard = false;
			break;
		case "setUserData":
			m_userName = Spotify.SetUserDataMsg.parseFrom(data).getUserName();
			for (Session session : m_sessions.values()) {
				if (session.m_premiumState)
					session.push("premiumState", premiumState());
				if (session.m_metadata)
					session.push("metadataUpdated", null);
				session.push("starredUpdated", null);
			}
			break;
		case "setVolumeLevel":
			m_volume = scaled(Spotify.SetVolumeLevelMsg.parseFrom(data).getVolumeLevel());
			break;
		case "setComputerVolume":
			m_computerVolume = scaled(Spotify.SetVolumeLevelMsg.parseFrom(data).getVolumeLevel());
			break;
		case "volumeUp":
			m_volume = scaled(m_volume + VOLUME_STEP);
			break;
		case "volumeDown":
			m_volume = scaled(m_volume - VOLUME_STEP);
			break;
		case "pcVolumeUp":
			m_computerVolume = scaled(m_computerVolume + VOLUME_STEP);
			break;
		case "pcVolumeDown":
			m_computerVolume = scaled(m_computerVolume - VOLUME_STEP);
			break;
		case "actionPlayPause":
			m_playing = !m_playing;
			m_launched |= m_playing;
			break;
		case "actionNext":
			next();
			break;
		case "actionPrev":
			previous();
			break;
		case "actionShuffle":
			m_shuffle = !m_shuffle;
			break;
		case "actionRepeat":
			m_repeat = !m_repeat;
			break;
		case "launchSpotify":
			launch();
			break;
		case "setTrackPos":
			m_position = (scaled(Spotify.SetTrackPosMsg.parseFrom(data).getTrackPos()) * m_catalogue.track(m_current).m_length + SCALE / 2) / SCALE;
			break;
		case "setStarred": {
			Spotify.SetStarredMsg msg = Spotify.SetStarredMsg.parseFrom(data);
			setStarred(msg.getUri(), msg.getStarred());
			break;
		}
		case "getTrackCover": {
			String uri = Spotify.GetTrackCoverMsg.parseFrom(data).getTrackUri();
			Catalogue.Track track = m_catalogue.m_tracks.get(uri);
			answer = cover(s, "trackCover", uri, track == null ? null : track.m_album);
			break;
		}
		case "getAlbumCover": {
			String uri = Spotify.GetTrackCoverMsg.parseFrom(data).getTrackUri();
			answer = cover(s, "albumCover", uri, m_catalogue.m_albums.get(uri));
			break;
		}
		case "playUri": {
			Spotify.PlayUriMsg msg = Spotify.PlayUriMsg.parseFrom(data);
			List<String> tracks = m_catalogue.tracksOf(msg.getUri());
			if (tracks != null)
				play(tracks, msg.getPos(), msg.getTargetUri());
			break;
		}
		case "playStarred":
		case "playPersonal":
		case "playLibrary":
		case "playInbox":
		case "playDownloads": {
			Spotify.PlayStarredMsg msg = Spotify.PlayStarredMsg.parseFrom(data);
			play(collection(keyword.substring("play".length()).toLowerCase()), msg.getPos(), msg.getTargetUri());
			break;
		}
		case "playQueued": {
			Spotify.PlayUriMsg msg = Spotify.PlayUriMsg.parseFrom(data);
			playQueued(msg.getUri(), msg.getPos(), msg.getTargetUri());
			break;
		}
		case "getQueuedTracks":
			answer = ok(tracksReply(queueView(Spotify.TracksUriMsg.parseFrom(data).getStarredUri())));
			break;
		case "queueUri": {
			Spotify.QueueUriMsg msg = Spotify.QueueUriMsg.parseFrom(data);
			List<String> tracks = m_catalogue.tracksOf(msg.getUri());
			if (tracks != null)
				userQueue(msg.getStarredUri()).addAll(playable(tracks));
			break;
		}
		case "cleanQueue":
			userQueue(Spotify.QueueUriMsg.parseFrom(data).getStarredUri()).clear();
			break;
		case "removeQueuedTrack": {
			Spotify.QueuedTrackMsg msg = Spotify.QueuedTrackMsg.parseFrom(data);
			int row = row(queueView(msg.getStarredUri()), msg.getPos(), msg.getUri());
			if (row == 0)
				next();
			else if (row > 0)
				userQueue(msg.getStarredUri()).remove(row - 1);
			break;
		}
		case "queueStarred":
		case "queuePersonal":
		case "queueLibrary":
		case "queueInbox":
		case "queueDownloads":
			userQueue(Spotify.PlayUriMsg.parseFrom(data).getUri()).addAll(playable(collection(keyword.substring("queue".length()).toLowerCase())));
			break;
		case "getPlaylists": {
			Spotify.GetPlaylistsMsg.Builder reply = Spotify.GetPlaylistsMsg.newBuilder();
			for (Catalogue.Playlist playlist : m_catalogue.m_playlists)
				reply.addPlaylists(spotifyPlaylist(playlist));
			answer = ok(reply.build());
			break;
		}
		case "getPlaylistTracks": {
			String uri = Spotify.GetPlaylistsTracksMsg.parseFrom(data).getPlaylistUri();
			Catalogue.Playlist playlist = m_catalogue.m_playlistsByUri.get(uri);
			if (playlist == null || playlist.m_folder) {
				answer = failed("no such playlist");
				break;
			}
			Spotify.GetPlaylistsTracksReply.Builder reply = Spotify.GetPlaylistsTracksReply.newBuilder().setPlaylistUri(uri);
			for (int i = 0; i < playlist.m_tracks.size(); i++)
				reply.addTracks(spotifyTrack(playlist.m_tracks.get(i), i, FIRST_ADDED + i * 86400).setCreator(playlist.m_owner));
			answer = ok(reply.build());
			break;
		}
		case "getStarred": {
			Spotify.GetStarredReply.Builder reply = Spotify.GetStarredReply.newBuilder();
			int index = 0;
			for (Map.Entry<String, Integer> starred : m_starred.entrySet())
				reply.addTracks(spotifyTrack(starred.getKey(), index++, starred.getValue()));
			answer = ok(reply.build());
			break;
		}
		case "getStarredTracks":
			answer = ok(tracksReply(collection("starred")));
			break;
		case "getPersonalTracks":
			answer = ok(tracksReply(collection("personal")));
			break;
		case "getLibraryTracks":
			answer = ok(tracksReply(collection("library")));
			break;
		case "getInboxTracksUi":
			answer = ok(tracksReply(collection("inbox")));
			break;
		case "getDownloadedTracks":
			answer = ok(tracksReply(collection("downloads")));
			break;
		case "getPlaylistTracksUi": {
			List<String> tracks = m_catalogue.tracksOf(Spotify.TracksUriMsg.parseFrom(data).getStarredUri());
			answer = tracks == null ? failed("unknown URI") : ok(tracksReply(tracks));
			break;
		}
		case "getFavorites":
			answer = ok(Favorites.GetFavoritesReply.newBuilder().addAllFavorites(m_favorites).build());
			break;
		case "addFavorite": {
			Favorites.FavoriteInfo favorite = Favorites.AddFavoriteMsg.parseFrom(data).getFavorite();
			if (favorite.getName().isEmpty() || favorite(favorite.getName()) >= 0) {
				answer = failed("a favourite has that name");
				break;
			}
			m_favorites.add(favorite);
			answer = ok(null);
			break;
		}
		case "deleteFavorite": {
			int index = favorite(Favorites.DeleteFavoriteMsg.parseFrom(data).getName());
			if (index < 0) {
				answer = failed("no such favourite");
				break;
			}
			m_favorites.remove(index);
			answer = ok(null);
			break;
		}
		case "updateFavorite": {
			Favorites.UpdateFavoriteMsg msg = Favorites.UpdateFavoriteMsg.parseFrom(data);
			int index = favorite(msg.getCurrentName());
			int other = favorite(msg.getNewName());
			if (index < 0 || msg.getNewName().isEmpty() || (other >= 0 && other != index)) {
				answer = failed("no such favourite, or the new name is taken");
				break;
			}
			m_favorites.set(index, Favorites.FavoriteInfo.newBuilder().setName(msg.getNewName()).setUri(msg.getUri()).build());
			answer = ok(null);
			break;
		}
		default:
			throw new UnsupportedOperationException(keyword);
		}
		publish();
		return answer;
	}

	// The player

	private void tick() {
		synchronized (this) {
			if (m_playing && ++m_position >= m_catalogue.track(m_current).m_length)
				next();
			publish();
		}
		long now = System.currentTimeMillis();
		m_sessions.values().removeIf(session -> now - session.m_lastSeen > SESSION_IDLE_MILLIS);
	}

	/** The queue first, then the context; past its end the player stops on its first track. */
	private void next() {
		List<String> queue = m_queues.get(m_queueKey);
		if (queue != null && !queue.isEmpty()) {
			setCurrent(queue.remove(0));
			return;
		}
		int index = m_contextIndex + 1;
		if (m_shuffle && m_context.size() > 1) {
			do {
				index = m_random.nextInt(m_context.size());
			} while (index == m_contextIndex);
		}
		if (index >= m_context.size()) {
			index = 0;
			m_playing &= m_repeat;
		}
		m_contextIndex = index;
		setCurrent(m_context.get(index));
	}

	/** Back to the context track after a queued one, else the one before it. */
	private void previous() {
		int index = m_contextIndex;
		if (m_context.get(index).equals(m_current))
			index = index > 0 ? index - 1 : m_repeat ? m_context.size() - 1 : 0;
		m_contextIndex = index;
		setCurrent(m_context.get(index));
	}

	private void setCurrent(String uri) {
		m_current = uri;
		m_position = 0;
	}

	/** Plays the tracks from target (pos is where the app showed it; see row()). */
	private void play(List<String> tracks, int pos, String target) {
		List<String> playable = playable(tracks);
		int index = row(playable, pos, target);
		if (index < 0)
			return;
		m_context = playable;
		m_contextIndex = index;
		setCurrent(playable.get(index));
		m_playing = true;
		m_launched = true;
	}

	/** Jumps to that entry of the queue view; the queued tracks before it are dropped. */
	private void playQueued(String starredUri, int pos, String target) {
		int row = row(queueView(starredUri), pos, target);
		if (row < 0)
			return;
		m_queueKey = starredUri;
		List<String> queue = userQueue(starredUri);
		String uri = row == 0 ? m_current : queue.get(row - 1);
		queue.subList(0, Math.max(0, row)).clear();
		setCurrent(uri);
		m_playing = true;
		m_launched = true;
	}

	/**
	 * The row in a list as the app showed it: pos counts from the end when negative, and target (if
	 * any) wins when pos does not point at it. -1 when there is no such row.
	 */
	private static int row(List<String> list, int pos, String target) {
		int row = pos < 0 ? list.size() + pos : pos;
		boolean inList = row >= 0 && row < list.size();
		if (!target.isEmpty() && !(inList && list.get(row).equals(target)))
			return list.indexOf(target);
		return inList ? row : -1;
	}

	private void launch() {
		m_launched = true;
		for (PendingCover pending : m_pendingCovers) {
			Spotify.GetTrackCoverReply.Builder cover = Spotify.GetTrackCoverReply.newBuilder().setTrackUri(pending.uri());
			byte[] image = image(pending.album());
			if (image == null)
				cover.setFailed(true);
			else
				cover.setTrackCover(ByteString.copyFrom(image));
			pending.session().push(pending.keyword(), cover.build());
		}
		m_pendingCovers.clear();
	}

	/** Covers need a premium account; while the player is closed they are pending. */
	private Msgs.Reply.Builder cover(Session s, String pushKeyword, String uri, Catalogue.Album album) {
		Spotify.GetTrackCoverReply.Builder reply = Spotify.GetTrackCoverReply.newBuilder().setTrackUri(uri);
		byte[] image = album == null ? null : image(album);
		if (!m_premium || image == null) {
			reply.setFailed(true);
		} else if (!m_launched) {
			reply.setFailed(false);
			m_pendingCovers.add(new PendingCover(s, pushKeyword, uri, album));
		} else {
			reply.setTrackCover(ByteString.copyFrom(image));
		}
		return ok(reply.build());
	}

	private byte[] image(Catalogue.Album album) {
		try {
			return Files.readAllBytes(m_catalogue.cover(album));
		} catch (IOException e) {
			return null;
		}
	}

	private void setStarred(String uri, boolean starred) {
		if (m_catalogue.track(uri) == null || starred == m_starred.containsKey(uri))
			return;
		if (starred)
			m_starred.put(uri, (int) (System.currentTimeMillis() / 1000));
		else
			m_starred.remove(uri);
		for (Session session : m_sessions.values())
			session.push("starredUpdated", null);
	}

	private static int scaled(int value) {
		return Math.max(0, Math.min(SCALE, value));
	}

	// State, lists and replies

	/** Pushes globalState and trackPos to the sessions that asked, when they changed. */
	private void publish() {
		Spotify.GetGlobalStateReply state = globalState(true);
		if (!state.equals(m_lastState)) {
			m_lastState = state;
			for (Session session : m_sessions.values())
				if (session.m_globalState)
					session.push("globalState", globalState(session.m_trackInfo));
		}
		Spotify.GetTrackPosMsg trackPos = trackPos();
		if (!trackPos.equals(m_lastTrackPos)) {
			m_lastTrackPos = trackPos;
			for (Session session : m_sessions.values())
				if (session.m_trackPos)
					session.push("trackPos", trackPos);
		}
	}

	private Spotify.GetGlobalStateReply globalState(boolean trackInfo) {
		Spotify.GetGlobalStateReply.Builder state = Spotify.GetGlobalStateReply.newBuilder()
			.setStatus(Spotify.GetGlobalStateStatus.GetGlobalStateSuccess)
			.setVolumeLevel(m_volume).setComputerVolumeLevel(m_computerVolume)
			.setShuffleActive(m_shuffle).setRepeatActive(m_repeat).setIsPlaying(m_playing)
			.setSpotifyLaunched(m_launched).setTrackStarred(m_starred.containsKey(m_current));
		if (trackInfo) {
			Catalogue.Track track = m_catalogue.track(m_current);
			state.setCurrentTrack(track.m_name).setCurrentArtist(track.m_artist).setCurrentTrackUri(m_current);
		}
		return state.build();
	}

	private Spotify.GetTrackPosMsg trackPos() {
		int length = m_catalogue.track(m_current).m_length;
		return Spotify.GetTrackPosMsg.newBuilder().setTrackPos((m_position * SCALE + length / 2) / length).setGotTrackPos(true).build();
	}

	private Spotify.GetPremiumStateReply premiumState() {
		String state = m_userName.isEmpty() ? "Not logged in"
			: "Logged in as " + m_userName + (m_premium ? " (Premium)" : ": not a Premium account");
		return Spotify.GetPremiumStateReply.newBuilder().setPremiumUser(m_premium).setState(state).build();
	}

	private List<String> userQueue(String starredUri) {
		m_queueKey = starredUri;
		return m_queues.computeIfAbsent(starredUri, key -> new ArrayList<>());
	}

	private List<String> queueView(String starredUri) {
		List<String> view = new ArrayList<>();
		view.add(m_current);
		view.addAll(m_queues.getOrDefault(starredUri, List.of()));
		return view;
	}

	/** The starred collection follows the starred flags. */
	private List<String> collection(String name) {
		return name.equals("starred") ? new ArrayList<>(m_starred.keySet()) : m_catalogue.m_collections.get(name);
	}

	private List<String> playable(List<String> tracks) {
		List<String> playable = new ArrayList<>();
		for (String uri : tracks) {
			Catalogue.Track track = m_catalogue.track(uri);
			if (track != null && track.m_available)
				playable.add(uri);
		}
		return playable;
	}

	private int favorite(String name) {
		for (int i = 0; i < m_favorites.size(); i++)
			if (m_favorites.get(i).getName().equals(name))
				return i;
		return -1;
	}

	private static Spotify.TracksUriReply tracksReply(List<String> tracks) {
		return Spotify.TracksUriReply.newBuilder().addAllTracks(tracks).build();
	}

	private Spotify.SpotifyTrack.Builder spotifyTrack(String uri, int index, int createTime) {
		Catalogue.Track track = m_catalogue.track(uri);
		Spotify.SpotifyTrack.Builder result = Spotify.SpotifyTrack.newBuilder().setUri(uri).setName(track.m_name)
			.setArtist(track.m_artist).setAlbum(track.m_albumName).setLength(track.m_length)
			.setIndex(index).setCreateTime(createTime).setIsAvailable(track.m_available);
		if (track.m_album != null)
			result.setArtistUri(track.m_artistUri).setAlbumUri(track.m_album.m_uri);
		return result;
	}

	private static Spotify.SpotifyPlaylist spotifyPlaylist(Catalogue.Playlist playlist) {
		Spotify.SpotifyPlaylist.Builder result = Spotify.SpotifyPlaylist.newBuilder().setName(playlist.m_name)
			.setUri(playlist.m_uri).setFolder(playlist.m_folder);
		if (!playlist.m_folder)
			result.setTrackCount(playlist.m_tracks.size());
		for (Catalogue.Playlist child : playlist.m_children)
			result.addChildren(spotifyPlaylist(child));
		return result.build();
	}

	// Discovery

	/** The phone's MsgBroadcast in, a TCP connection back to it with our MsgBroadcastReply. */
	private void discovery() {
		byte[] buffer = new byte[1024];
		while (!m_discovery.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				m_discovery.receive(packet);
				Broadcast.MsgBroadcast msg = Broadcast.MsgBroadcast.parseFrom(Arrays.copyOf(packet.getData(), packet.getLength()));
				m_broadcasts.incrementAndGet();
				InetAddress phone = InetAddress.getByName(msg.getIp());
				if (!phone.isLoopbackAddress())
					continue;
				try (Socket socket = connectBack(new InetSocketAddress(phone, msg.getPort()))) {
					Broadcast.MsgBroadcastReply.newBuilder().setIp(InetAddress.getLoopbackAddress().getHostAddress())
						.setPort(m_port).setId(UUID.nameUUIDFromBytes((m_name + ":" + m_port).getBytes()).toString())
						.setName(m_name).build().writeTo(socket.getOutputStream());
				}
			} catch (IOException e) {
				if (!m_discovery.isClosed())
					System.err.println("stand-in discovery: " + e);
			}
		}
	}

	/** The phone may send before its listener is up: try for a second before giving up. */
	private static Socket connectBack(InetSocketAddress phone) throws IOException {
		for (int attempt = 1; ; attempt++) {
			Socket socket = new Socket();
			try {
				socket.connect(phone, 3000);
				return socket;
			} catch (IOException e) {
				socket.close();
				if (attempt == 10)
					throw e;
				try {
					Thread.sleep(100);
				} catch (InterruptedException interrupted) {
					throw e;
				}
			}
		}
	}

	/** The broadcast address of the loopback network (127.255.255.255 for 127.0.0.1/8). */
	private static InetAddress loopbackBroadcast() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		for (InterfaceAddress address : NetworkInterface.getByInetAddress(loopback).getInterfaceAddresses()) {
			if (address.getAddress() instanceof Inet4Address) {
				int mask = -1 << (32 - address.getNetworkPrefixLength());
				int ip = ByteBuffer.wrap(address.getAddress().getAddress()).getInt();
				return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt((ip & mask) | ~mask).array());
			}
		}
		return loopback;
	}
}
