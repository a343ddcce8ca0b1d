/*
 * Plain data holder for an album's name, artist, URIs and territories; toString and compareTo both
 * use only the album name.
 */
package com.ralteto.android.spotimote;

public class Album {
	public String m_album;
	public String m_artist;
	public String m_albumUri;
	public String m_artistUri;
	public String m_territories;
	
	public String toString() {
		return m_album;
	}
	
	public int compareTo(Album to) {
		return m_album.compareTo(to.m_album);
	}
}
