/*
 * Node in a playlist tree holding a name, URI, folder flag, its tracks and child playlists, with a
 * link back to its parent. The gotTracks flag and trackCount are set by callers and are not tied
 * to the size of the track list.
 */
package com.ralteto.android.spotimote;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Playlist 
{
	private String m_name;
	private String m_URI;
	private boolean m_gotTracks = false;
	private boolean m_isFolder = false;
	
	private ArrayList<Track> m_tracks = new ArrayList<Track>();
	private ArrayList<Playlist> m_children = new ArrayList<Playlist>();
	/**
	 * Weak so a child never keeps its parent alive; getParent returns null once the parent is
	 * collected or if null was passed in.
	 */
	private WeakReference<Playlist> m_parent;
	private int m_trackCount;

	public Playlist(Playlist parent)
	{
		m_parent = new WeakReference<Playlist>(parent);
		m_trackCount = 0;
	}
	
	public Playlist getParent()
	{
		return m_parent.get();
	}
	
	public String getName() 
	{
		return m_name;
	}
	
	public void setName(String name) 
	{
		m_name = name;
	}
	
	public String getURI()
	{
		return m_URI;
	}
	
	public void setURI(String URI)
	{
		m_URI = URI;
	}
	
	public boolean isFolder()
	{
		return m_isFolder;
	}
	
	public void setIsFolder(boolean isFolder)
	{
		m_isFolder = isFolder;
	}
	
	public boolean gotTracks() {
		return m_gotTracks;
	}

	public void setGotTracks(boolean m_gotTracks) {
		this.m_gotTracks = m_gotTracks;
	}
	
	public int getTrackCount()
	{
		return m_trackCount;
	}
	
	public void setTrackCount(int trackCount)
	{
		m_trackCount = trackCount;
	}
	
	/**
	 * Returns the live list, so changes made through it alter this playlist.
	 */
	public ArrayList<Track> getTracks()
	{
		return m_tracks;
	}
	
	public ArrayList<Playlist> getChildren()
	{
		return m_children;
	}
	
	@Override
	public String toString()
	{
		return m_name;
	}
	
	public int compareTo(Playlist other) 
	{
		return m_name.compareTo(other.m_name);
	}
}
