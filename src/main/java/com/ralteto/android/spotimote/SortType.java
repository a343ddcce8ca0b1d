/*
 * Sort orders understood by Track.compareTo; fromOrdinal maps a stored int back to its constant
 * and returns null for any ordinal outside 0 to 6.
 */
package com.ralteto.android.spotimote;

public enum SortType 
{
	SortByNone,
	SortByTitle,
	SortByArtist,
	SortByAlbum,
	SortByLength,
	SortByCreator,
	SortByCreateTime;
	
	public static SortType fromOrdinal(int ordinal)
    {
    	for (SortType sortType : SortType.values())
    	{
    		if (sortType.ordinal() == ordinal)
    		{
    			return sortType;
    		}
    	}
    	
    	return null;
    }
}
