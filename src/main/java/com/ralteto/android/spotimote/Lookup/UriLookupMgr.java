/*
 * Resolves Spotify track, artist and album URIs into metadata by querying the Spotify lookup web
 * service on a background thread. The public lookupUri wraps the URI in a UriLookup and posts it
 * to m_asyncThread. The private lookupUri overload then fetches the XML, hands the pull parser to
 * parseTrack, parseArtist or parseAlbum according to the URI prefix, and passes the filled
 * UriLookup to the caller's callback. Separately, it stores the name and URI of the last track,
 * artist and album that callers set.
 */
package com.ralteto.android.spotimote.Lookup;

import android.util.Xml;

import com.ralteto.NetworkMgr.tools.InterruptibleHttpClient;
import com.ralteto.android.spotimote.AsynchronousCallbackThread;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Spotimote;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;

public class UriLookupMgr {
	public class TrackLookup {
		public String m_uri;
		public int m_length;
		public String m_name;
		public String m_artist;
		public String m_artistUri;
		public String m_album;
		public String m_albumUri;
	}
	
	public class ArtistLookup {
		public String m_uri;
		public String m_name;
		public ArrayList<AlbumLookup> m_albums;
		
		public ArtistLookup() {
			m_albums = new ArrayList<AlbumLookup>();
		}
	}
	
	public class AlbumLookup {
		public String m_uri;
		public String m_name;
		public String m_artist;
		public String m_artistUri;
		public int m_releaseYear;
		public ArrayList<TrackLookup> m_tracks;

		public AlbumLookup() {
			m_tracks = new ArrayList<TrackLookup>();
		}
	}
	
	/**
	 * One request and its result. All three result objects are created up front, but only the one
	 * matching the URI prefix gets filled. The other two stay empty, and with an unrecognised
	 * prefix none is filled.
	 */
	public class UriLookup {
		public String m_uri;
		public TrackLookup m_trackLookup;
		public ArtistLookup m_artistLookup;
		public AlbumLookup m_albumLookup;
		
		/**
		 * Held weakly, so a caller that has been garbage collected is simply not notified.
		 */
		WeakReference<IAsynchronousCallback> m_callback;
		
		public UriLookup() {
			m_trackLookup = new TrackLookup();
			m_artistLookup = new ArtistLookup();
			m_albumLookup = new AlbumLookup();
		}
	}
	Spotimote m_application;
	AsynchronousCallbackThread m_asyncThread;
	/**
	 * Plain holders set and read by callers; no lock guards them.
	 */
	private String m_lastTrackName;
	private String m_lastTrackUri;
	private String m_lastArtistName;
	private String m_lastArtistUri;
	private String m_lastAlbumName;
	private String m_lastAlbumUri;
	
	/**
	 * Posted with each UriLookup so that the worker thread calls the private lookupUri overload
	 * with it.
	 */
	private IAsynchronousCallback m_lookupUriCallback = new IAsynchronousCallback() {
		@Override
		public void callback(Object object) {
			lookupUri((UriLookup)object);
		}
	};
	
	public UriLookupMgr(Spotimote application) {
		m_application = application;
		// The thread is started and waited on here, so it exists before lookupUri can post to it.
		m_asyncThread = new AsynchronousCallbackThread();
		m_asyncThread.start();
		m_asyncThread.waitThreadStart();
	}
	
	public void setLastTrack(String name, String uri) {
		m_lastTrackName = name;
		m_lastTrackUri = uri;
	}
	
	public String getLastTrackName() {
		return m_lastTrackName;
	}
	
	public String getLastTrackUri() {
		return m_lastTrackUri;
	}
	
	
	public void setLastArtist(String name, String uri) {
		m_lastArtistName = name;
		m_lastArtistUri = uri;
	}
	
	public String getLastArtistName() {
		return m_lastArtistName;
	}
	
	public String getLastArtistUri() {
		return m_lastArtistUri;
	}

	
	public void setLastAlbum(String name, String uri) {
		m_lastAlbumName = name;
		m_lastAlbumUri = uri;
	}
	
	public String getLastAlbumName() {
		return m_lastAlbumName;
	}
	
	public String getLastAlbumUri() {
		return m_lastAlbumUri;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns 0 or -1; for example, reads of
	 * 1024, 1024 and 452 give a 2500-byte array.
	 */
	private byte[] obtainByteData(InputStream inputStream) throws IOException {
		byte [] m_bytes = new byte[1024];
		ByteArrayOutputStream outputStream  = new ByteArrayOutputStream(1024);
		while (true) {
			int readCount = inputStream.read(m_bytes);
			if (readCount <= 0)
				break;
			outputStream.write(m_bytes, 0, readCount);
		}
		byte []returnArray = outputStream.toByteArray();
		outputStream.close();
		return returnArray;
	}
	
	/**
	 * An interrupt ends the sleep early and is swallowed, so the caller cannot tell.
	 */
	public void doSleep(int duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Runs on m_asyncThread. Any failure in the request or the parsing is printed and swallowed,
	 * so the callback still fires with whatever was filled before the error.
	 */
	private void lookupUri(UriLookup lookup) {
		InterruptibleHttpClient httpClient = new InterruptibleHttpClient();
		HttpGet getRequest = new HttpGet();
		
		doSleep(100);
		String uri = "http://ws.spotify.com/lookup/1/?uri=";
		uri += lookup.m_uri;
		
		// Album lookups ask for track detail and artist lookups for album detail, which feed the
		// track and album lists built by parseAlbum and parseArtist.
		if (lookup.m_uri.startsWith("spotify:album"))
			uri += "&extras=trackdetail";
		else if (lookup.m_uri.startsWith("spotify:artist"))
			uri += "&extras=albumdetail";
		
		try {
			URI getURI =new URI(uri);
			getRequest.setURI(getURI);
			
			HttpResponse httpResponse = httpClient.execute(getRequest);
			
			InputStream inputStream = httpResponse.getEntity().getContent();
			XmlPullParser xmlParser = Xml.newPullParser();
			// A null encoding lets the parser detect the encoding from the document.
			xmlParser.setInput(inputStream, null);

			if (lookup.m_uri.startsWith("spotify:track")) {
				parseTrack(lookup, xmlParser);
			} else if (lookup.m_uri.startsWith("spotify:artist")) {
				parseArtist(lookup, xmlParser);
			} else if (lookup.m_uri.startsWith("spotify:album")) {
				parseAlbum(lookup, xmlParser);
			}
		} catch (Exception e) {e.printStackTrace();}
		// Closes the connection and its response stream.
		httpClient.getConnectionManager().shutdown();
		
		IAsynchronousCallback callback = lookup.m_callback.get();
		if (callback != null)
			callback.callback(lookup);
	}

	/**
	 * Fills m_trackLookup from parser events. A name element is routed by its enclosing element:
	 * inside artist it is the artist name, inside album the album name, and otherwise the track
	 * name.
	 */
	private void parseTrack(UriLookup lookup, XmlPullParser parser) throws Exception {
		int eventType = parser.getEventType();
		String name;
		
		boolean inArtist = false;
		boolean inAlbum = false;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase("track")) {
					lookup.m_trackLookup.m_uri = lookup.m_uri;
				} else if (name.equalsIgnoreCase("name")) {
					if (inArtist)
						lookup.m_trackLookup.m_artist = parser.nextText();
					else if (inAlbum)
						lookup.m_trackLookup.m_album = parser.nextText();
					else
						lookup.m_trackLookup.m_name = parser.nextText();
				} else if (name.equalsIgnoreCase("length")) {
					try {
						// The cast truncates any fraction, so "245.73" becomes 245; unparseable
						// text leaves 0.
						lookup.m_trackLookup.m_length = (int)Float.parseFloat(parser.nextText());
					} catch (Exception e) {
						lookup.m_trackLookup.m_length = 0;
						e.printStackTrace();
					}
				} else if (name.equalsIgnoreCase("artist")) {
					inArtist = true;
					lookup.m_trackLookup.m_artistUri = parser.getAttributeValue(null, "href");
				} else if (name.equalsIgnoreCase("album")) {
					inAlbum = true;
					lookup.m_trackLookup.m_albumUri = parser.getAttributeValue(null, "href");
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase("artist"))
					inArtist = false;
				else if (name.equalsIgnoreCase("album"))
					inAlbum = false;
				break;
			}
			
			eventType = parser.next();
		}
	}
	
	/**
	 * Fills m_artistLookup and its album list. Only an artist start tag outside any album marks
	 * the looked-up artist. An artist inside an album sets inArtist, so that nested name is
	 * skipped.
	 */
	private void parseArtist(UriLookup lookup, XmlPullParser parser) throws Exception {
		int eventType = parser.getEventType();
		String name;
		
		boolean inArtist = false;
		boolean inAlbum = false;
		
		AlbumLookup album = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase("artist") && !inAlbum) {
					lookup.m_artistLookup.m_uri = lookup.m_uri;
				} else if (name.equalsIgnoreCase("name")) {
					if (!inArtist) {
						if (inAlbum)
							album.m_name = parser.nextText();
						else
							lookup.m_artistLookup.m_name = parser.nextText();
					}
				} else if (name.equalsIgnoreCase("artist")) {
					inArtist = true;
				} else if (name.equalsIgnoreCase("album")) {
					inAlbum = true;
					// Each album start tag begins a fresh AlbumLookup, which is appended to
					// m_albums at the matching end tag.
					album = new AlbumLookup();
					album.m_uri = parser.getAttributeValue(null, "href");
				} else if (name.equalsIgnoreCase("released")) {
					// Release years are only recorded inside albums; a non-numeric value gives 0.
					if (inAlbum)
						try {
							album.m_releaseYear = Integer.parseInt(parser.nextText());
						}  catch (Exception e) {
							album.m_releaseYear = 0;
						}
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase("album")) {
					if (album != null)
						lookup.m_artistLookup.m_albums.add(album);
					album = null;
					inAlbum = false;
				} else if (name.equalsIgnoreCase("artist")) {
					// inArtist is only set inside albums, so it is only cleared there.
					if (inAlbum)
						inArtist = false;
				}
				break;
			}
			
			eventType = parser.next();
		}		
	}
	
	/**
	 * Fills m_albumLookup and its track list. inArtist and inTrack together decide whether a name
	 * is a track's artist, the album's artist, a track name or the album name. An artist href
	 * likewise goes to the current track or to the album.
	 */
	private void parseAlbum(UriLookup lookup, XmlPullParser parser) throws Exception {
		int eventType = parser.getEventType();
		String name;
		
		boolean inArtist = false;
		boolean inTrack = false;
		
		TrackLookup track = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase("album")) {
					lookup.m_albumLookup.m_uri = lookup.m_uri;
				} else if (name.equalsIgnoreCase("name")) {
					if (inArtist) {
						if (inTrack)
							track.m_artist = parser.nextText();
						else
							lookup.m_albumLookup.m_artist = parser.nextText();
					} else {
						if (inTrack)
							track.m_name = parser.nextText();
						else
							lookup.m_albumLookup.m_name = parser.nextText();
					}
				} else if (name.equalsIgnoreCase("track")) {
					inTrack = true;
					// Tracks are appended at their end tag, so their order follows the document.
					track = new TrackLookup();
					track.m_uri = parser.getAttributeValue(null, "href");
				} else if (name.equalsIgnoreCase("artist")) {
					inArtist = true;
					if (inTrack)
						track.m_artistUri = parser.getAttributeValue(null, "href");
					else
						lookup.m_albumLookup.m_artistUri = parser.getAttributeValue(null, "href");
				} else if (name.equalsIgnoreCase("released")) {
					try {
						lookup.m_albumLookup.m_releaseYear = Integer.parseInt(parser.nextText());
					}  catch (Exception e) {
						lookup.m_albumLookup.m_releaseYear = 0;
					}
				} else if (name.equalsIgnoreCase("length")) {
					try {
						// Truncated as in parseTrack, so "187.2" becomes 187.
						track.m_length = (int)Float.parseFloat(parser.nextText());
					} catch (Exception e) {
						track.m_length = 0;
						e.printStackTrace();
					}
				}
				break;
			case XmlPullParser.END_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase("track")) {
					if (track != null)
						lookup.m_albumLookup.m_tracks.add(track);
					track = null;
					inTrack = false;
				} else if (name.equalsIgnoreCase("artist")) {
					inArtist = false;
				}
				break;
			}
			
			eventType = parser.next();
		}
		
	}

	/**
	 * Queues a lookup and returns at once, and the result arrives through callback on the worker
	 * thread. A null uri is ignored with no callback. With now set, the request is posted with
	 * postMessageFront instead of postMessage.
	 */
	public void lookupUri(String uri, IAsynchronousCallback callback, boolean now) {
		if (uri == null)
			return;
		
		UriLookup lookup = new UriLookup();
		lookup.m_uri = uri;
		lookup.m_callback = new WeakReference<IAsynchronousCallback>(callback);
		
		if (now)
			m_asyncThread.postMessageFront(m_lookupUriCallback, lookup);
		else
			m_asyncThread.postMessage(m_lookupUriCallback, lookup);
	}

}
