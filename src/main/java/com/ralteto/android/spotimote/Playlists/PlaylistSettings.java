/*
 * Holds the per-playlist sort settings, its sort type and direction, that DbAdapterPlaylist saves
 * and loads, keyed by the playlist URI.
 */
package com.ralteto.android.spotimote.Playlists;

import com.ralteto.android.spotimote.SortType;

public class PlaylistSettings {
	private long 		m_id;
	private String		m_uri;
	private SortType	m_playlistSortType;
	private boolean		m_sortAscending;
	
	public PlaylistSettings(String uri) {
		
		// -1 marks settings not yet stored. insertPlaylist replaces it with the row id, and
		// removePlaylist sets it back to -1.
		m_id = -1;
		m_uri = uri;
		m_playlistSortType = SortType.SortByNone;
		m_sortAscending = true;
		
	}
	
	public void setId(long id) {
		
		m_id = id;
	
	}
	
	public void setUri(String uri) {

		m_uri = uri;
	
	}
	
	public void setPlaylistSortType(SortType playlistSortType) {

		m_playlistSortType = playlistSortType;
	
	}
	
	public void setSortAscending(boolean sortAscending) {

		m_sortAscending = sortAscending;
	
	}
	
	public long getId() {

		return m_id;
	
	}
	
	public String getUri() {

		return m_uri;
	
	}
	
	public SortType getPlaylistSortType() {

		return m_playlistSortType;
	
	}
	
	public boolean sortAscending() {

		return m_sortAscending;
	
	}
}
