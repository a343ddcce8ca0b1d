package com.ralteto.android.spotimote.Search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.ActivityActionBar;
import com.ralteto.android.spotimote.Album;
import com.ralteto.android.spotimote.Artist;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Lookup.ActivityInfoAlbum;
import com.ralteto.android.spotimote.Lookup.ActivityInfoArtist;
import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.android.spotimote.Track;

public class SearchFragment extends Fragment
{
	private	ActivityActionBar	m_activity;
	private	Spotimote		m_application;
	private SearchMgr       m_searchMgr;
	
	private View			m_view;
	private ProgressDialog	m_progressDialog;
	private	PopupMenu		m_trackMenu;
	private	Object			m_currentItem;
	private EditText		m_keywordsEditText;
	/**
	 * Must equal one of the three search type strings; any other value makes getAdapter() and
	 * getSearchInfo() return null.
	 */
	private	String			m_searchType;
	
	@Override public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// The host activity must be an ActivityActionBar and its application a Spotimote, or these
		// casts throw.
		m_activity = (ActivityActionBar) activity;
		m_application = (Spotimote) activity.getApplication();
		m_searchMgr		= m_application.getSearchMgr();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
		m_view = inflater.inflate(R.layout.search_fragment, container, false);
		
	    m_keywordsEditText = (EditText)m_view.findViewById(R.id.EditTextKeywords);
	    m_keywordsEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
	    {
			@Override public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) 
			{
			    launchNewSearch();
			    // Returning false leaves the editor action unconsumed, so its default handling
			    // still runs.
			    return(false);
			}
	    });

	    // on s'occuppe du bouton pour lancer la recherche
	    Button button = (Button)(m_view.findViewById(R.id.ButtonSearch));
	    button.setOnClickListener(new View.OnClickListener()
	    {
			@Override public void onClick(View arg0) 
			{
    			launchNewSearch();
			}
	    });
	    
	    // Est ce qu'on a recu le type d'article recherche via l'intent ?
	    // le type d'intent doit etre du type EXTRA_SEARCH_TYPE
	    m_searchType = m_activity.getIntent().getStringExtra(getString(R.string.extra_search_type));
	    if (m_searchType == null)
	    {
	    	// On cache le clavier, puis on reprend le type de la derniere recherche
	    	// ou, a defaut, la recherche de morceaux
	    	m_activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    	
	    	m_searchType = m_searchMgr.getLastSearchType();
	    	if (m_searchType == null)
	    		m_searchType = getString(R.string.extra_search_track);
	    }

	    // Est ce qu'on a recu des mots clef via l'intent ?
	    // le type d'intent doit etre du type EXTRA_SEARCH_STRING
	    String searchString = m_activity.getIntent().getStringExtra(getString(R.string.extra_search_string)); 
	    // Stored so that a later opening without a search type extra reuses this type.
	    m_searchMgr.setLastSearchType(m_searchType);
	    if (searchString != null)
	    {
	    	// Keywords passed in the intent are searched at once, with the keyboard kept hidden.
	    	m_activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    	m_keywordsEditText.setText(searchString);
	    	launchNewSearch();
	    }
	    
	    // Mise en place du click sur les items de la liste
        initializeListInteractions();
	    
		return(m_view);
    }
    
    
    @Override public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    }
  
    /**
     * Lorsque le fragment est detruit, on retire l'ecouteur de click de la liste
     * Note: cela ne provoque pas la destruction de la liste qui continue d'exister
     * meme lorsque la fragment est detruit
     * 
     * L'adapteur des articles continue a exister de meme via l'objet SearchMgr
     */
    @Override public void onDestroy() 
    {
        super.onDestroy();
    	
        // The adapter kept by SearchMgr outlives this fragment, so it drops the listener.
        getAdapter().setOnClickListener(null);
    }

    private SearchMgr.PerformSearchInfo getSearchInfo()
    {
    	SearchMgr.PerformSearchInfo	searchInfo = null;
    	
    	if (m_searchType.compareTo(getString(R.string.extra_search_track)) == 0)
    	{
    		searchInfo = m_searchMgr.getTrackSearchInfo();
    	} else
    	if (m_searchType.compareTo(getString(R.string.extra_search_artist)) == 0)
    	{
    		searchInfo = m_searchMgr.getArtistSearchInfo();
    	} else
    	if (m_searchType.compareTo(getString(R.string.extra_search_album)) == 0)
    	{
    		searchInfo = m_searchMgr.getAlbumSearchInfo();
    	}
    	
    	return(searchInfo);
    }
  
    private void setSearchInfo(SearchMgr.PerformSearchInfo searchInfo)
    {
    	if (m_searchType.compareTo(getString(R.string.extra_search_track)) == 0)
    	{
    		m_searchMgr.setTrackSearchInfo(searchInfo);
    	} else
    	if (m_searchType.compareTo(getString(R.string.extra_search_artist)) == 0)
    	{
    		m_searchMgr.setArtistSearchInfo(searchInfo);
    	} else
    	if (m_searchType.compareTo(getString(R.string.extra_search_album)) == 0)
    	{
    		m_searchMgr.setAlbumSearchInfo(searchInfo);
    	}
    }

    private 	SearchAdapter	getAdapter()
    {
    	SearchAdapter   adapter = null;
    	
    	// The application's strings, as a search result may arrive after this fragment is detached.
    	if (m_searchType.compareTo(m_application.getString(R.string.extra_search_track)) == 0)
    		adapter = m_searchMgr.getTracksAdapter();
    	else 
    	if (m_searchType.compareTo(m_application.getString(R.string.extra_search_artist)) == 0)
    		adapter = m_searchMgr.getArtistsAdapter();
    	else 
        if (m_searchType.compareTo(m_application.getString(R.string.extra_search_album)) == 0)
        	adapter = m_searchMgr.getAlbumsAdapter();
    	
    	return(adapter);
    }
    
    private void preparePopupMenu()
    {
    	// Built once on the first list click and reused afterwards.
    	m_trackMenu = new PopupMenu(m_activity);
    	m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_play), getString(R.string.play), R.drawable.action_play);
    	m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_info), getString(R.string.info), R.drawable.action_info);
		m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_queue),getString(R.string.queue), R.drawable.queue);
		
		m_trackMenu.setOnItemClickListener(mTracksActionListener);
    }

    private AdapterView.OnItemClickListener mTracksActionListener=new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			// m_currentItem is set by the list click before the menu is shown. The casts below
			// rely on its class matching m_searchType.
			if (m_currentItem != null)
			{
				String uri;
				String name;
				
				if (m_searchType.compareTo(getString(R.string.extra_search_track)) == 0)
				{
					uri = ((Track) m_currentItem).m_uri;
					name = ((Track) m_currentItem).m_name;
				} else 
				if (m_searchType.compareTo(getString(R.string.extra_search_artist)) == 0)
				{
					uri = ((Artist) m_currentItem).m_artistUri;
					name = ((Artist) m_currentItem).m_artist;
				} else
				if (m_searchType.compareTo(getString(R.string.extra_search_album)) == 0)
				{
					uri = ((Album) m_currentItem).m_albumUri;
					name = ((Album) m_currentItem).m_album;
				} else
					return;
					
				if (id==getResources().getInteger(R.integer.action_play))
				{
					// Playing and queueing need a connection. The URI is handed to the
					// application's async callback rather than sent here.
					if (m_application.getNetworkLayer().isConnected() == false)
						m_activity.showToast(R.string.require_connection_search);
					else
						m_application.callAsyncCallback(m_playUriAction, uri);
				} else
				if (id==getResources().getInteger(R.integer.action_info))
				{
					Intent intent = new Intent();
					intent.putExtra(getString(R.string.extra_favorite_name), name);
					intent.putExtra(getString(R.string.extra_favorite_uri), uri);
					
					// The info screen is chosen by URI prefix. Any other prefix only shows a
					// toast.
					if (uri.startsWith("spotify:track"))
						intent.setClass(m_activity.getApplicationContext(), ActivityInfoTrack.class);
					else
					if (uri.startsWith("spotify:artist"))
						intent.setClass(m_activity.getApplicationContext(), ActivityInfoArtist.class);
					else
					if (uri.startsWith("spotify:album"))
						intent.setClass(m_activity.getApplicationContext(), ActivityInfoAlbum.class);
					else
					{
						m_activity.showToast(R.string.no_favorite_info);
						return;
					}
					
					startActivity(intent);
				} else
				if (id==getResources().getInteger(R.integer.action_queue))
				{
					if (m_application.getNetworkLayer().isConnected() == false)
						m_activity.showToast(R.string.require_connection_search);
					else
						m_application.callAsyncCallback(m_queueUriAction, uri);
				}
			}
		}
	};
	
	DialogInterface.OnCancelListener  m_progressCancelListener = new DialogInterface.OnCancelListener() 
    {
		@Override
		public void onCancel(DialogInterface arg0) 
		{
			// Only reachable after launchNewSearch has stored search info for the current type.
			getSearchInfo().m_cancelled = true;
		}
    };
    
    /**
     * Plays the tapped row's item at once, without the action menu. It is shared by the tap and
     * press gestures.
     */
    View.OnClickListener m_onItemClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View view) 
		{
			Object 	currentItem;
			String  uri;
			 
			// On provoque un leger click (non persistant)
	    	view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	    	
    		// The row view's tag must hold its position as an Integer.
    		int position = ((Integer)view.getTag()).intValue();
    		currentItem = getAdapter().getItem(position);
    		
			if (m_searchType.compareTo(getString(R.string.extra_search_track)) == 0)
				uri = ((Track) currentItem).m_uri;
			else 
			if (m_searchType.compareTo(getString(R.string.extra_search_artist)) == 0)
				uri = ((Artist) currentItem).m_artistUri;
			else 
			if (m_searchType.compareTo(getString(R.string.extra_search_album)) == 0)
				uri = ((Album) currentItem).m_albumUri;
			else
				return;
			
			if (m_application.getNetworkLayer().isConnected() == false)
				m_activity.showToast(R.string.require_connection_search);
			else
				m_application.callAsyncCallback(m_playUriAction, uri);
		}
    };
    
    private void	launchNewSearch()
    {

		// Nettoyage de la liste d'articles precedente
		getAdapter().clear();
		
		// Est ce que l'on a entre des mots clef ?
		if ((m_keywordsEditText.getText() == null) || (m_keywordsEditText.getText().toString().length() == 0))
			return;
		
		// A fresh info object replaces the stored one, which drops the paging state of the
		// previous keywords. It must be stored before the getSearchInfo() calls below, since they
		// read it back from SearchMgr.
		setSearchInfo(new SearchMgr.PerformSearchInfo());
		
		// On attribue le callback lorsque la recherche est terminee
		getSearchInfo().m_onFinishCallback = m_searchFinished;

		// On recupere les mots clef
		getSearchInfo().m_keywords = m_keywordsEditText.getText().toString();
		// Stays true until m_searchFinished clears it on the UI thread, and blocks the scroll
		// listener from starting another page meanwhile.
		getSearchInfo().m_inProgress = true;
		getSearchInfo().m_searchType = m_searchType;
		
		InputMethodManager imm = (InputMethodManager) m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_keywordsEditText.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		
		// On affiche la progression, le callback de fin de recherche la fera disparaitre
		m_progressDialog = ProgressDialog.show(m_activity,
											   getString(R.string.searching),
											   getSearchInfo().m_keywords, true, true, 
											   m_progressCancelListener);
		// Et on lance la recherche
		m_searchMgr.performSearch(getSearchInfo());
    }
        
    /**
     * On initialise les callback de la liste
     * 1) clik sur un item de la liste, on affiche le menu actions (up)
     * 2) clik presse sur un item de la liste, on lance directement la lecture
     * 3) scroll down, on relance la recherche pour lister les autres items
     * 
     */
    private void initializeListInteractions()
    {
    	// Callback commun pour deux choses:
    	// 1) clik sur un item en particulier
    	// 2) clik presse sur un item en particulier
        getAdapter().setOnClickListener(m_onItemClickListener);
        
        // On recupere la liste
		ListView list = (ListView)m_view.findViewById(R.id.listViewSearch);
		
		// On attribue l'adapteur
		list.setAdapter((BaseAdapter) getAdapter());
		
		// FastScroll enabled
        list.setFastScrollEnabled(true);
        
        // Si la liste contient deja des articles, on cache le clavier
        if (getAdapter().getCount() != 0)
        	m_activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Ainsi que le callback de quand le scroll arrive en bas de la liste
        list.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) 
			{
				// An empty list still reports scroll events, and 0 + 0 >= 0 would pass the
				// end-of-list test below, so without this guard an empty list would keep
				// requesting pages.
				if (totalItemCount == 0)
					return;
				
				// Si on est en bas alors on recharch une nouvelle page d'articles
				if (((firstVisibleItem + visibleItemCount) >= totalItemCount) && 
                    (getSearchInfo() != null) &&
					(getSearchInfo().m_inProgress == false))
				{
					if (m_searchMgr.shouldPerformSearch(getSearchInfo()) == true)
					{					
						
						m_progressDialog = ProgressDialog.show(m_activity, 
												  			   getString(R.string.searching), 
												  			   getSearchInfo().m_keywords, true, true, 
												  			   m_progressCancelListener);
						
						// Cleared so that cancelling an earlier page does not also cancel this
						// one.
						getSearchInfo().m_cancelled = false;
						getSearchInfo().m_inProgress = true;
						m_searchMgr.performSearch(getSearchInfo());
					}
				}
			}
		});
		
        // Click sur un item de la liste
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// On recupere les info sur cet item (la musique sur
				// laquelle on vient de cliquer par exemple :)
				m_currentItem = getAdapter().getItem(position);
				
				
				// Si c'est la premiere fois que l'on affiche le menu up track
				if (m_trackMenu == null)
					preparePopupMenu();
				
				// on affiche sous l'icone sur laquelle on vient de cliquer
				m_trackMenu.show(view, m_activity.getContentView());
			}
		});
    }
    
    /**
     * The result may arrive off the UI thread, so dismissing the dialog, clearing m_inProgress and
     * adding to the adapter are all posted to the UI thread. Tracks and albums not playable in the
     * user's country are skipped; artists are always added.
     */
    IAsynchronousCallback	m_searchFinished = new IAsynchronousCallback()
    {
		@Override
		public void callback(final Object objInfo) 
		{
			final	SearchMgr.PerformSearchInfo performSearchInfo = (SearchMgr.PerformSearchInfo) objInfo;
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// On fait disparaitre le feed back de la recherche
					if (m_progressDialog != null)
						m_progressDialog.dismiss();
					m_progressDialog = null;
					
					// On indique que plus aucune recherche ne se fait depuis tout a l'heure
					performSearchInfo.m_inProgress = false;
					if (performSearchInfo.m_failed)
						m_activity.showToast(R.string.error);
					
					//
					// on actualise l'adapteur lorsqu'on vient de terminer une recherche
					//
				    for (final Object currentTrack : performSearchInfo.m_items)
				    {
				    	if (currentTrack instanceof Track)
				    	{
				    		final Track track = (Track) currentTrack;
				    		if (canPlayIt(track.m_territories) == false)
				    			continue;
				    	}  else if (currentTrack instanceof Album)
				    	{
				    		final Album album = (Album) currentTrack;
				    		if (canPlayIt(album.m_territories) == false)
				    			continue;
				    	}
				    	getAdapter().addItem(currentTrack);
				    }
				}
		    });
		}
    };
    
    /**
     * Returns true when the country is unknown or empty, when territories is null, or when it says
     * "worldwide" in any case. Otherwise it is a plain substring test, e.g. country "FR" with
     * territories "DE FR GB" gives true. That test is case-sensitive.
     */
    private boolean canPlayIt(String territories)
    {
    	String country = m_application.getCountry();
    	
    	/* Si on ne connait pas le pays ou qu'on le connait mais que le morceau comprend tout le
    	 * monde alors on retourne tout le temps que l'on peut jouer le morceau
    	 */
    	if (country == null || country.length() == 0 || 
    		territories == null || territories.equalsIgnoreCase("worldwide") || territories.contains(country)) 
    	{
    		return true;
    	}
    	return false;
    }
    
	private void	playUriAction(String uri)
	{
		Spotify.PlayUriMsg.Builder	play_uri_msg = Spotify.PlayUriMsg.newBuilder();
		play_uri_msg.setUri(uri);
		try 
		{
			// Send failures are only printed, so the user gets no feedback.
			m_application.getNetworkLayer().sendMessage("playUri", play_uri_msg.build().toByteArray(), true);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * objInfo is the URI. Spotify is brought forward on the UI thread while the message is sent on
	 * the calling thread. A null URI does nothing.
	 */
	IAsynchronousCallback m_playUriAction = new IAsynchronousCallback() 
	{

		@Override public void callback(Object objInfo)
		{
			if (objInfo != null)
			{
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_activity.launchSpotify();
					}
				});
				playUriAction((String) objInfo);
			}
	    }
	};
	
	private	void queueUriAction(String uri)
	{
        String username = m_application.getIdentityMgr().getUsername();
        
        // The username must not be null. When it is empty nothing is queued, though
        // m_queueUriAction still brings Spotify forward.
        if (username.length() != 0)
        {
            String  starredUri;
            
            // For username "u1" this builds "spotify:user:u1:starred".
            starredUri = "spotify:user:";
            starredUri += username;
            starredUri += ":starred";
            
			Spotify.QueueUriMsg.Builder queue_uri_msg = Spotify.QueueUriMsg.newBuilder();
			queue_uri_msg.setUri(uri);
            queue_uri_msg.setStarredUri(starredUri);
			try 
			{
				m_application.getNetworkLayer().sendMessage("queueUri", 
															queue_uri_msg.build().toByteArray(), 
															true);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
        }
	}
	
	IAsynchronousCallback m_queueUriAction = new IAsynchronousCallback() 
	{

		@Override public void callback(Object objInfo)
		{
			if (objInfo != null)
			{
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_activity.launchSpotify();
					}
				});
				queueUriAction((String) objInfo);
			}
	    }
	};	
}
