/*
 * Mutable record of one track's metadata, plus a compareTo that orders two tracks by a chosen
 * SortType in ascending or descending direction.
 */
package com.ralteto.android.spotimote;

import java.text.Collator;

public class Track {
	public String m_name;
	public String m_artist;
	public String m_artistUri;
	public String m_album;
	public String m_albumUri;
	public String m_creator;
	public String m_uri;
	public String m_territories;
	public long m_id;
	public int m_length;
	public int m_index;
	public int m_createTime;
	
	@Override
	public String toString()
	{
		return m_name;
	}
	
	/**
	 * Returns a negative, zero or positive value, and ascSort false multiplies the result by -1.
	 * Text is compared with a primary-strength Collator, so case and accents are ignored, and any
	 * exception is printed and treated as equal.
	 */
	public int compareTo(Track other, SortType sortBy, boolean ascSort) 
	{
		try
		{

			Collator collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);

			String thisOne; 
			String otherOne;
			int ret;

			switch (sortBy)
			{
				case SortByNone:
					return ((m_index - other.m_index) * (ascSort ? 1 : -1));

				case SortByTitle:
					// If either title is null the switch breaks to the name comparison below,
					// which then also returns 0.
					if (m_name != null && other.m_name != null)
					{
						return (collator.compare(m_name, other.m_name) * (ascSort ? 1 : -1));
					}

					break;

				case SortByArtist:

					if (m_artist != null && other.m_artist != null)
					{

						thisOne = m_artist.toLowerCase();
						otherOne = other.m_artist.toLowerCase();

						// A leading "the " and then a leading "a " are dropped before comparing,
						// so "The A Team" sorts as "team".
						if (thisOne.startsWith("the ")) {
							thisOne = thisOne.substring(4);
						}

						if (otherOne.startsWith("the ")) {
							otherOne = otherOne.substring(4);
						}

						if (thisOne.startsWith("a ")) {
							thisOne = thisOne.substring(2);
						}

						if (otherOne.startsWith("a ")) {
							otherOne = otherOne.substring(2);
						}

						return (collator.compare(thisOne, otherOne) * (ascSort ? 1 : -1));
					}

					// A missing artist on either side counts as equal.
					return 0;

				case SortByAlbum:

					if (m_album != null && other.m_album != null)
					{

						thisOne = m_album.toLowerCase();
						otherOne = other.m_album.toLowerCase();

						if (thisOne.startsWith("the ")) {
							thisOne = thisOne.substring(4);
						}

						if (otherOne.startsWith("the ")) {
							otherOne = otherOne.substring(4);
						}

						if (thisOne.startsWith("a ")) {
							thisOne = thisOne.substring(2);
						}

						if (otherOne.startsWith("a ")) {
							otherOne = otherOne.substring(2);
						}

						return (collator.compare(thisOne, otherOne) * (ascSort ? 1 : -1));
					}

					return 0;

				case SortByLength:

					ret = ((m_length - other.m_length) * (ascSort ? 1 : -1));

					// Equal lengths fall through to the creator comparison and, if that ties too,
					// to the name.
					if (ret != 0) {
						return ret;
					}

					// Same length: fall through to compare by creator, then by name

				case SortByCreator:

					if (m_creator != null && other.m_creator != null)
					{
						ret = (collator.compare(m_creator,other.m_creator) * (ascSort ? 1 : -1));					
					}
					else
					{
						ret = 0;
					}

					if (ret != 0) {
						return ret;
					}

					// Breaks to the name comparison shared with SortByTitle.
					break;

				case SortByCreateTime:
					// Operands are reversed, so ascending puts the larger createTime first: times
					// 10 and 20 give 10, placing 20 before 10.
					return ((other.m_createTime - m_createTime) * (ascSort ? 1 : -1));	

				default:
					return 0;
			}

			if (m_name != null && other.m_name != null)
			{
				return (collator.compare(m_name,other.m_name) * (ascSort ? 1 : -1));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return 0;
	
	}
}
