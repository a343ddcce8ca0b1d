/*
 * Holds one row of the playlists list: a playlist, a folder or a track, together with display
 * fields such as name, artist, album, length, creator, creation time, position and track count.
 * The owning Playlist is held through a weak reference, so getPlaylist returns null once that
 * object has been collected. All string fields start empty rather than null, so the comparisons
 * can call toLowerCase and Collator on them directly. compareTo orders two entries under a
 * SortType and a direction, and callers build the comparator for ArrayAdapterPlaylist.sort from
 * it.
 */
package com.ralteto.android.spotimote.Playlists;

import com.ralteto.android.spotimote.Playlist;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.SortType;

import java.lang.ref.WeakReference;
import java.text.Collator;

public class PlaylistEntry {
	private WeakReference<Playlist>	 m_playlist;
	private String			 m_name;
	private String			 m_URI;
	private PlaylistEntryType m_type;
	private String			 m_artist;
	private String			 m_artistUri;
	private String			 m_album;
	private String			 m_albumUri;
	private int				 m_length;
	private String			 m_creator;
	private int				 m_createTime;
	private int				 m_index;
	private int				 m_trackCount;
	
	/**
	 * value is separate from the ordinal. Unknown has value 4 but ordinal 3, and the adapter's
	 * view types use the ordinal.
	 */
	enum PlaylistEntryType {
		
		Playlist(0, R.string.playlist),
		Folder(1, R.string.folder), 
		Track(2, R.string.track), 
		Unknown(4, R.string.unknown); 
		
		private final int value; 
		private final int res;
		
		PlaylistEntryType(int value, int res) {

			this.value = value;
			this.res = res;
	
		}
		
		public int getValue() {

			return value;
	
		}
		
		public int getRes() {

			return res;
	
		}
		
		/**
		 * Matches on value, not on ordinal. Any unmatched number, 3 for instance, returns Unknown.
		 */
		public static PlaylistEntryType getPlaylistEntryType(int value) { 
			
			for ( PlaylistEntryType t : values() ) { 
				
				if ( t.getValue() == value ) { 
					
					return t; 
			
				}
		
			}
		
			return Unknown;
	
		}
	}
	
	public PlaylistEntry(Playlist playlist) {
		
		m_playlist = new WeakReference<Playlist>(playlist);
		m_name = "";
		m_URI = "";
		m_artist = "";
		m_artistUri = "";
		m_album = "";
		m_albumUri = "";
		m_creator = "";
		m_length =  0;
		m_createTime = 0;
		m_index = 0;
		m_trackCount = 0;
		
	}
	
	public Playlist getPlaylist() {
		
		return m_playlist.get();
	
	}
	
	public String getName() {

		return m_name;
	
	}
	
	public void setName(String name) {

		m_name = name;
	
	}
	
	public String getURI() {

		return m_URI;
	
	}
	
	public void setURI(String URI) {
	
		m_URI = URI;
	
	}
	
	public PlaylistEntryType getType() {

		// Null until setType is called, and the adapter's switch on the type needs it set.
		return m_type;
	
	}
	
	public void setType(PlaylistEntryType type) {

		m_type = type;
	
	}
	
	public String getArtist() {

		return m_artist;
	
	}
	
	public void setArtist(String artist) {

		m_artist = artist;
	
	}
	
	public String getArtistUri() {

		return m_artistUri;
	
	}
	
	public void setArtistUri(String artistUri) {

		m_artistUri = artistUri;
	
	}
	
	public String getAlbum() {

		return m_album;
	
	}
	
	public void setAlbum(String album) {

		m_album = album;
	
	}
	
	public String getAlbumUri() {

		return m_albumUri;
	
	}
	
	public void setAlbumUri(String albumUri) {

		m_albumUri = albumUri;
	
	}
	
	public int getLength() {

		return m_length;
	
	}
	
	public void setLength(int length) {

		m_length = length;
	
	}
	
	public String getCreator() {

		return m_creator;
	
	}
	
	public void setCreator(String creator) {

		m_creator = creator;
	
	}
	
	public int getCreateTime() {

		return m_createTime;
	
	}
	
	public void setCreateTime(int createTime) {

		m_createTime = createTime;
	
	}
	
	public int getIndex() {

		return m_index;
	
	}
	
	public void setIndex(int index) {

		m_index = index;
	
	}
	
	public int getTrackCount() {

		return m_trackCount;
	
	}
	
	public void setTrackCount(int trackCount) {

		m_trackCount = trackCount;
	
	}
	
	@Override
	public String toString() {

		return m_name;
	
	}
	
	/*
	 * CompareTo - Compare this playlist to "to" in a particular sort type based on 
	 * 			   ascending or descending direction
	 * ENTRY:
	 * 		- to - to compare
	 *		- playlistSortType - type of sort to use
	 *		- ascending - if set, sort in ascending order
	 * EXIT:
	 * 		- comparison result
	 */
	public int compareTo(PlaylistEntry to, SortType playlistSortType, boolean ascending) {
		int result = 0;
		String thisOne;
		String thatOne;
		Collator collator;
		collator = Collator.getInstance();

		
		// Primary strength ignores case and accents, so "Abba" and "abba" compare as equal.
		collator.setStrength(Collator.PRIMARY);

		
		switch (playlistSortType) {
		
			case SortByNone:
	
				// Sorting by none falls back to the stored index. For example, indexes 2 and 5
				// give -3, so this entry comes first when ascending.
				result = (m_index - to.m_index) * (ascending ? 1 : -1);
				break;
	
			case SortByTitle:
	
				result = collator.compare(m_name, to.m_name) * (ascending ? 1 : -1);
				break;
	
			case SortByArtist:
	
				thisOne = m_artist.toLowerCase();
				thatOne = to.m_artist.toLowerCase();
	
				// A leading "the " is dropped, so "The Beatles" sorts as "beatles".
				if (thisOne.startsWith("the ")) {
					
					thisOne = thisOne.substring(4);
				
				}
	
				if (thatOne.startsWith("the ")) {
					
					thatOne = thatOne.substring(4);
				
				}
	
				result = collator.compare(thisOne, thatOne) * (ascending ? 1 : -1);
				break;
	
			case SortByAlbum:
	
				thisOne = m_album.toLowerCase();
				thatOne = to.m_album.toLowerCase();
	
				if (thisOne.startsWith("the ")) {
					
					thisOne = thisOne.substring(4);
				
				}
	
				if (thatOne.startsWith("the ")) {
					
					thatOne = thatOne.substring(4);
				
				}
	
				result = collator.compare(thisOne, thatOne) * (ascending ? 1 : -1);
				break;
	
			case SortByLength:
	
				// Equal lengths fall back to creator, then to name, both in the same direction.
				result = (m_length - to.m_length) * (ascending ? 1 : -1);
				if (result == 0) {
					
					result = collator.compare(m_creator, to.m_creator) * (ascending ? 1 : -1);
					if (result == 0) {
						
						result = collator.compare(m_name, to.m_name) * (ascending ? 1 : -1);
					
					}
				
				}
				break;
	
			case SortByCreator:
	
				result = collator.compare(m_creator, to.m_creator) * (ascending ? 1 : -1);
				if (result == 0) {
					
					result = collator.compare(m_name, to.m_name) * (ascending ? 1 : -1);
				
				}
				break;
	
			case SortByCreateTime:
	
				// The operands are reversed compared with the other numeric cases. With ascending
				// set, createTime 20 against 10 gives -10, so the newer entry comes first.
				result = (to.m_createTime - m_createTime) * (ascending ? 1 : -1);
				break;
	
			// Any other sort type leaves result at 0, so it keeps whatever order the sort is
			// given.
			default:
				break;
		
		}
		
		return result;
	
	}
	
}
