/*
 * Runs paged keyword searches for tracks, artists or albums against the web search service at
 * m_spotifyURI, and turns the XML replies into Track, Artist and Album objects. performSearch
 * picks the next page on a PerformSearchInfo and posts it to a background
 * AsynchronousCallbackThread, whose callback runs launchSearch. launchSearch builds the request
 * URI, reads the reply and passes the parser to one of three pull-parser loops, chosen by the
 * search type. The parsers fill the info's item list and record totalResults and itemsPerPage,
 * which later calls use to decide whether another page exists. The info's finish callback runs on
 * the worker thread, or straight from performSearch when no pages remain.
 */
package com.ralteto.android.spotimote.Search;

import android.util.Xml;

import com.ralteto.NetworkMgr.tools.InterruptibleHttpClient;
import com.ralteto.android.spotimote.Album;
import com.ralteto.android.spotimote.Artist;
import com.ralteto.android.spotimote.AsynchronousCallbackThread;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.android.spotimote.Track;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;

public class SearchMgr {

	/**
	 * Base of every request; launchSearch appends the search type, then "?page=" and "&q=" with
	 * the encoded keywords.
	 */
	private static final String 			m_spotifyURI = "http://ws.spotify.com/search/1/";
	/**
	 * State of one paged search, shared between the calling thread and the worker thread: the
	 * caller supplies keywords, search type and finish callback, while performSearch and
	 * launchSearch update the page, totals, items and failed flag.
	 */
	public static class PerformSearchInfo
	{
		String 								m_keywords;
		/**
		 * Page last requested, counted from 1; 0 before the first search.
		 */
		int									m_page = 0;
		/**
		 * Read from the reply; while this or m_totalResults is 0, the next performSearch restarts
		 * at page 1.
		 */
		int									m_itemsPerPage = 0;
		int									m_totalResults = 0;
		String 								m_searchType;
		/**
		 * Checked after the request completes; when set, the items are dropped and the page rolled
		 * back as for a failure.
		 */
		boolean								m_cancelled = false;
		boolean								m_failed = false;
		/**
		 * Replaced with a new list by each launchSearch; null until the first one runs.
		 */
		ArrayList<Object>					m_items;
		IAsynchronousCallback				m_onFinishCallback;
		boolean								m_inProgress = false;
	}
	private PerformSearchInfo				m_performTrackSearchInfo;
	private PerformSearchInfo				m_performArtistSearchInfo;
	private PerformSearchInfo				m_performAlbumSearchInfo;
	private ArrayAdapterTrack				m_tracksAdapter;
	private ArrayAdapterArtist				m_artistsAdapter;
	private ArrayAdapterAlbum				m_albumsAdapter;
	private Spotimote						m_application;
	/**
	 * Worker thread on which launchSearch runs, reached through m_searchCallback.
	 */
	private AsynchronousCallbackThread		m_asyncThread;
	private String							m_countryIso;
	private String							m_lastSearchType;
	
	/**
	 * Posted with every search; receives the PerformSearchInfo as its parameter and runs on the
	 * worker thread.
	 */
	IAsynchronousCallback m_searchCallback = new IAsynchronousCallback() {
		@Override
		public void callback(Object param) 
		{
			launchSearch((PerformSearchInfo)param);
		}};
	

	public SearchMgr(Spotimote app)
	{
		m_application = app;
		m_tracksAdapter = new ArrayAdapterTrack(app, app);
		m_artistsAdapter = new ArrayAdapterArtist(app, app);
		m_albumsAdapter = new ArrayAdapterAlbum(app,app);
		m_performTrackSearchInfo = null;
		m_performArtistSearchInfo = null;
		m_performAlbumSearchInfo = null;
		m_lastSearchType = null;
		m_asyncThread = new AsynchronousCallbackThread();
		m_asyncThread.start();
		// Blocks until the worker thread is running, before any search can be posted to it.
		m_asyncThread.waitThreadStart();
	}		
	
	public void setTrackSearchInfo(PerformSearchInfo searchInfo)
	{
		m_performTrackSearchInfo = searchInfo;
	}
	public PerformSearchInfo getTrackSearchInfo() { return m_performTrackSearchInfo; }
	public void setArtistSearchInfo(PerformSearchInfo searchInfo) { m_performArtistSearchInfo = searchInfo; }
	public PerformSearchInfo getArtistSearchInfo() { return m_performArtistSearchInfo; }
	public void setAlbumSearchInfo(PerformSearchInfo searchInfo) { m_performAlbumSearchInfo = searchInfo; }
	public PerformSearchInfo getAlbumSearchInfo() { return m_performAlbumSearchInfo; }	
	public String getLastSearchType() { return m_lastSearchType; }
	public void setLastSearchType(String searchType)
	{
		m_lastSearchType = searchType;
	}
	
	/**
	 * True while paging data is unknown (either value 0) or pages remain. Example: 100 per page
	 * and 250 results gives true on pages 1 and 2 (100 and 200 are below 250) and false on page 3
	 * (300).
	 */
	public boolean shouldPerformSearch(PerformSearchInfo info)
	{
		return (info.m_itemsPerPage == 0 || info.m_totalResults == 0 || 
				info.m_page * info.m_itemsPerPage < info.m_totalResults);
	}
	/**
	 * Starting a search with stale totals continues the old paging, so a new keyword search needs
	 * m_itemsPerPage or m_totalResults reset to 0 first.
	 */
	public void performSearch(PerformSearchInfo info)
	{
		// Clear previous items list if needed
		if (info.m_items != null)
			info.m_items.clear();
		info.m_failed = false;
		
		if (info.m_itemsPerPage != 0 && info.m_totalResults != 0)
		{
			int page = info.m_page;
			// Example: page 3, 100 per page, 250 results gives 300 >= 250, so no request is made
			// and the finish callback runs at once on the caller's thread.
			if (page * info.m_itemsPerPage >= info.m_totalResults)
			{
				if (info.m_onFinishCallback != null)
					info.m_onFinishCallback.callback(info);
				return;
			}
			page++;
			info.m_page = page;
		}
		else
			info.m_page = 1;
		// No request happens here; the work continues in launchSearch on the worker thread.
		m_asyncThread.postMessage(m_searchCallback, info);
	}
	
	
	public SearchAdapter getTracksAdapter() { return m_tracksAdapter; }
	public SearchAdapter getArtistsAdapter() { return m_artistsAdapter; }
	public SearchAdapter getAlbumsAdapter() { return m_albumsAdapter; }

	
	/**
	 * Runs on the worker thread. Any failure (network, URI, number parsing) marks the search as
	 * failed, and the finish callback runs with no items.
	 */
	private void launchSearch(PerformSearchInfo info)
	{
		InterruptibleHttpClient httpClient = new InterruptibleHttpClient();
		HttpGet get = new HttpGet();
		
		try
		{
			// Prepare result list
			info.m_items = new ArrayList<Object>();
			// Rewrites the stored keywords in place, turning spaces into '+' word separators.
			info.m_keywords = info.m_keywords.replace(' ', '+');
			
			// Build the uri
			String uri = m_spotifyURI;
			uri += info.m_searchType;
			uri += "?page=";
			uri += info.m_page;
			uri += "&q=";
			// Encode the keywords, keeping '+' as word separator
			uri += URLEncoder.encode(info.m_keywords, "UTF-8").replace("%2B", "+");
			URI getURI = new URI(uri);
			get.setURI(getURI);
			
			// Perform search
			HttpResponse response = httpClient.execute(get);
			InputStream is = response.getEntity().getContent();
			
			// Parse results
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take the encoding from the XML stream itself.
			parser.setInput(is, null);
			// A search type matching none of the three resource strings leaves the list empty
			// without marking the search as failed.
			if (info.m_searchType.compareTo(m_application.getString(R.string.extra_search_track)) == 0)
				parseTracks(info, parser);
			else if (info.m_searchType.compareTo(m_application.getString(R.string.extra_search_artist)) == 0)
				parseArtists(info,parser);
			else if (info.m_searchType.compareTo(m_application.getString(R.string.extra_search_album)) == 0)
				parseAlbums(info,parser);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			info.m_failed = true;
		}
		// Closes the connection and its response stream.
		httpClient.getConnectionManager().shutdown();
		
		// Search cancelled or failed during process ?
		if (info.m_cancelled || info.m_failed)
		{
			// A cancelled or failed search reports no items and rolls the page back, so the next
			// performSearch asks for the same page again.
			info.m_items.clear();
			// Example: if page 2 fails, the page drops back to 1, and the next performSearch with
			// known totals asks for page 2 again.
			info.m_page--;
		}
		// Search finished
		if (info.m_onFinishCallback != null)
			info.m_onFinishCallback.callback(info);
	}
	
	/**
	 * Walks the reply's events once. A "track" start tag opens a Track holding its href, nested
	 * "artist" and "album" tags decide which field a "name" text goes to, and the matching end tag
	 * adds the Track to the list. totalResults and itemsPerPage are read wherever they appear; a
	 * non-numeric value throws and fails the whole search.
	 */
	private void parseTracks(PerformSearchInfo info, XmlPullParser parser) throws Exception
	{
		int eventType = parser.getEventType();
		Track currentTrack = null;
		boolean inArtist = false;
		boolean inAlbum = false;

		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			switch(eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
				{
					String name = parser.getName();
					if (name.equalsIgnoreCase("totalResults"))
						info.m_totalResults = Integer.parseInt(parser.nextText());
					else if (name.equalsIgnoreCase("itemsPerPage"))
						info.m_itemsPerPage = Integer.parseInt(parser.nextText());
					else if (name.equalsIgnoreCase("track"))
					{
						currentTrack = new Track();
						currentTrack.m_uri = parser.getAttributeValue(null, "href");
					}
					else if (currentTrack != null)
					{
						// Tags before the first track, or between tracks, other than the two
						// paging tags are ignored.
						if (name.equalsIgnoreCase("name"))
						{
							// Artist takes priority, so a name inside an artist nested in an album
							// is stored as the track's artist.
							if (inArtist)
								currentTrack.m_artist = parser.nextText();
							else if (inAlbum)
								currentTrack.m_album = parser.nextText();
							else
								currentTrack.m_name = parser.nextText();
						}
						else if (name.equalsIgnoreCase("artist"))
						{
							inArtist = true;
							currentTrack.m_artistUri = parser.getAttributeValue(null, "href");
						}
						else if (name.equalsIgnoreCase("album"))
						{
							inAlbum = true;
							currentTrack.m_albumUri = parser.getAttributeValue(null, "href");
						}
						else if (name.equalsIgnoreCase("territories"))
						{
							// Only territories listed under the album are kept; a territories tag
							// directly under the track is skipped.
							if (inAlbum)
								currentTrack.m_territories = parser.nextText();
						}
					}
					break;
				}
				case XmlPullParser.END_TAG:
				{
					String name = parser.getName();
					if (name.equalsIgnoreCase("track") && currentTrack != null)
					{
						info.m_items.add(currentTrack);
						currentTrack = null;
					}
					else if (name.equalsIgnoreCase("artist"))
						inArtist = false;
					else if (name.equalsIgnoreCase("album"))
						inAlbum = false;
					break;
				}
				case XmlPullParser.END_DOCUMENT:
					break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Same event loop as parseTracks, with one Artist per "artist" element, taking its href and
	 * name.
	 */
	private void parseArtists(PerformSearchInfo info, XmlPullParser parser) throws Exception
	{
		int eventType = parser.getEventType();
		Artist currentArtist = null;

		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			switch(eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
				{
					String name = parser.getName();
					if (name.equalsIgnoreCase("totalResults"))
						info.m_totalResults = Integer.parseInt(parser.nextText());
					else if (name.equalsIgnoreCase("itemsPerPage"))
						info.m_itemsPerPage = Integer.parseInt(parser.nextText());
					else if (name.equalsIgnoreCase("artist"))
					{
						currentArtist = new Artist();
						currentArtist.m_artistUri = parser.getAttributeValue(null, "href");
					}
					else if (currentArtist != null)
					{
						if (name.equalsIgnoreCase("name"))
							currentArtist.m_artist = parser.nextText();
					}
					break;
				}
				case XmlPullParser.END_TAG:
				{
					String name = parser.getName();
					if (name.equalsIgnoreCase("artist") && currentArtist != null)
					{
						info.m_items.add(currentArtist);
						currentArtist = null;
					}
					break;
				}
				case XmlPullParser.END_DOCUMENT:
					break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Same event loop as parseTracks for albums. A "name" goes to the album unless it sits inside
	 * an "artist" element, and territories are taken anywhere inside the album.
	 */
	private void parseAlbums(PerformSearchInfo info, XmlPullParser parser) throws Exception
	{
		int eventType = parser.getEventType();
		Album currentAlbum = null;
		boolean inArtist = false;

		while(eventType != XmlPullParser.END_DOCUMENT)
		{
			switch(eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
				{
					String name = parser.getName();
					if (name.equalsIgnoreCase("totalResults"))
						info.m_totalResults = Integer.parseInt(parser.nextText());
					else if (name.equalsIgnoreCase("itemsPerPage"))
						info.m_itemsPerPage = Integer.parseInt(parser.nextText());
					else if (name.equalsIgnoreCase("album"))
					{
						currentAlbum = new Album();
						currentAlbum.m_albumUri = parser.getAttributeValue(null, "href");
					}
					else if (currentAlbum != null)
					{
						if (name.equalsIgnoreCase("name"))
						{
							if (inArtist)
								currentAlbum.m_artist = parser.nextText();
							else
								currentAlbum.m_album = parser.nextText();
						}
						else if (name.equalsIgnoreCase("artist"))
						{
							inArtist = true;
							currentAlbum.m_artistUri = parser.getAttributeValue(null, "href");
						}
						else if (name.equalsIgnoreCase("territories"))
							currentAlbum.m_territories = parser.nextText();
					}
					break;
				}
				case XmlPullParser.END_TAG:
				{
					String name = parser.getName();
					// The null check skips a stray album end tag that has no open Album.
					if (name.equalsIgnoreCase("album") && currentAlbum != null)
					{
						info.m_items.add(currentAlbum);
						currentAlbum = null;
					}
					else if (name.equalsIgnoreCase("artist"))
						inArtist = false;
					break;
				}
				case XmlPullParser.END_DOCUMENT:
					break;
			}
			eventType = parser.next();
		}
	}
	
	
}
