package com.ralteto.android.spotimote;

/**
 * Data holder for an artist; it prints and compares by artist name only.
 */
public class Artist {
	public String m_artist;
	public String m_artistUri;
	
	public String toString() {
		return m_artist;
	}
	
	public int compareTo(Artist to) {
		return m_artist.compareTo(to.m_artist);
	}
}
