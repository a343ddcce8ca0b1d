/*
 * Finds the shortest lowercase prefix of a track name that matches the start of just one name in a
 * track list. Matching uses a primary-strength Collator, so case and accents are ignored. The
 * prefix grows one character at a time and the candidates are filtered each round. A result made
 * of anything but spaces, letters and digits, or no match at all, gives null.
 */
package com.ralteto.android.spotimote;

import java.text.Collator;
import java.util.ArrayList;

public class MinTrackName {
	static public String GetMinTrackName(String trackName, ArrayList<String> tracks)
	{
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		
		ArrayList<String> matchingTracks = new ArrayList<String>();
		
		// An empty trackName or an empty string in tracks makes substring throw
		// StringIndexOutOfBoundsException.
		String minTrack = trackName.substring(0, 1).toLowerCase();
		
		// Save tracks starting with the same letter
		for (String track : tracks)
		{
			String trackBeginning = track.substring(0, 1).toLowerCase();
			
			if (collator.compare(minTrack, trackBeginning) == 0)
			{
				matchingTracks.add(track);
			}
		}
		
		if (matchingTracks.size() == 1)
		{
			return checkMinimumTrackNameIsSupported(minTrack);
		}
		else if (matchingTracks.size() == 0)
		{
			return null;
		}
		
		// If there are tracks starting with the same letter and we do not have a min track name yet
		// look for the shortest names
		ArrayList<String> tmpMatchingTracks = new ArrayList<String>();
				
		// Example: "Bad" against ["Bad", "Ball", "Cat"] keeps both b-names, still both at "ba",
		// and only "Bad" at "bad", which is returned. The loop also stops once the prefix is the
		// whole name, even with several or zero candidates left.
		while (matchingTracks.size() != 1)
		{
			if (minTrack.length() == trackName.length())
			{
				break;
			}
			
			minTrack = trackName.substring(0, minTrack.length() + 1).toLowerCase();
			tmpMatchingTracks = matchingTracks;
			matchingTracks = new ArrayList<String>();
			
			for (int i = 0 ; i < tmpMatchingTracks.size() ; ++i)
			{
				// Names shorter than the prefix cannot share it and drop out.
				if (tmpMatchingTracks.get(i).length() < minTrack.length())
				{
					continue;
				}
				
				String tmpMinTrack = tmpMatchingTracks.get(i).substring(0, minTrack.length()).toLowerCase();
			
				if (collator.compare(minTrack, tmpMinTrack) == 0)
				{
					matchingTracks.add(tmpMatchingTracks.get(i));
				}
			}	
		}
		
		return checkMinimumTrackNameIsSupported(minTrack);
	}
	
	private static String checkMinimumTrackNameIsSupported(String minTrackName)
	{
		for (int i = 0 ; i < minTrackName.length() ; ++i)
		{
			if (minTrackName.charAt(i) == ' ')
			{
				continue;
			}
			
			// Callers pass lowercased text, so each non-space character must be a to z or 0 to 9;
			// an accented letter such as 'é' yields null.
			if ((minTrackName.charAt(i) < 'a' || minTrackName.charAt(i) > 'z') && (minTrackName.charAt(i) < 'Z' || minTrackName.charAt(i) > 'Z')
				&& (minTrackName.charAt(i) < '0' || minTrackName.charAt(i) > '9'))
			{
				return null;
			}
		}
		
		return minTrackName;
	}
}
