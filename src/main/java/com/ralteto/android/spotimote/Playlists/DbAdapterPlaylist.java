/*
 * Stores sort settings for each playlist in an SQLite table keyed by an autoincrement id, with the
 * playlist URI held unique. open() must run before any query, because every query and write uses
 * the database handle it stores. A reentrant lock serializes each read and write. insertPlaylist
 * and updatePlaylist call getPlaylist(String) while already holding that lock, which works only
 * because the lock is reentrant. Rows become PlaylistSettings objects through cursorToPlaylist or
 * cursorToPlaylistArray, which read columns by fixed index.
 */
package com.ralteto.android.spotimote.Playlists;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralteto.android.spotimote.SortType;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DbAdapterPlaylist {
	
	public final static String DB_NAME = "playlist.db";
	public final static int DB_VERSION = 1;
	
	/* Playlist DB constants */
	private final static String PLAYLIST_TABLE = "playlist";
	private final static String PLAYLIST_ID_COLUMN = "id";
	/**
	 * Each *_COLUMN_ID index is the column's place in the projection arrays below and must follow
	 * their order.
	 */
	private final static int PLAYLIST_ID_COLUMN_ID = 0;
	private final static String PLAYLIST_URI_COLUMN = "uri";
	private final static int PLAYLIST_URI_COLUMN_ID = 1;
	private final static String PLAYLIST_SORT_TYPE_COLUMN = "sort_type";
	private final static int PLAYLIST_SORT_TYPE_COLUMN_ID = 2;
	private final static String PLAYLIST_ASCENDING_COLUMN = "ascending";
	private final static int PLAYLIST_ASCENDING_COLUMN_ID = 3;
	
	private final static String PLAYLIST_CREATE_REQUEST = 
		"create table " 
		+ PLAYLIST_TABLE 
		+ " ("
		+ PLAYLIST_ID_COLUMN
		+ " integer primary key autoincrement, "	
		+ PLAYLIST_URI_COLUMN
		+ " text UNIQUE, "
		+ PLAYLIST_SORT_TYPE_COLUMN
		+ " integer,"
		+ PLAYLIST_ASCENDING_COLUMN
		+ " integer"
		+ ");";
	
    /**
     * Builds the table on first open. onUpgrade is empty, so a higher DB_VERSION would leave the
     * existing table unchanged.
     */
    public class PlaylistDbOpenHelper extends SQLiteOpenHelper {
		
		public PlaylistDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			
			super(context, name, factory, version);
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(PLAYLIST_CREATE_REQUEST);

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
		
	}
    
	private PlaylistDbOpenHelper	playlistDbOpenHelper;
	private SQLiteDatabase			playlistDb;
	private Lock					playlistDbLock;
	
	public DbAdapterPlaylist(Context ctx) {
		
		playlistDbOpenHelper = new PlaylistDbOpenHelper(ctx, DB_NAME, null, DB_VERSION);
		
		playlistDbLock = new ReentrantLock();
	
	}
	
	public SQLiteDatabase open() {

		// Until this runs, playlistDb is null and every other method would fail on it.
		playlistDb = this.playlistDbOpenHelper.getWritableDatabase();
		return playlistDb;
	
	}
	
	public void close() {
		
		playlistDb.close();

	}
	
	public SQLiteDatabase getDb() {
		
		return playlistDb;
	
	}
	
	public PlaylistSettings getPlaylist(long id) {
		Cursor playlistCursor;
		PlaylistSettings playlist;
		
		playlistDbLock.lock();
		
		playlistCursor = playlistDb.query(PLAYLIST_TABLE, 
				  new String[] {PLAYLIST_ID_COLUMN, 
								PLAYLIST_URI_COLUMN, 
								PLAYLIST_SORT_TYPE_COLUMN,
								PLAYLIST_ASCENDING_COLUMN
				  }, 
				  
				  PLAYLIST_ID_COLUMN + " = " + id, null, null, null, null);

		playlist = cursorToPlaylist(playlistCursor);
		
		playlistCursor.close();
		
		playlistDbLock.unlock();
		
		return playlist;
			
	}
	
	public PlaylistSettings getPlaylist(String uri) {
		Cursor playlistCursor;
		PlaylistSettings playlist;
		
		playlistDbLock.lock();
		
		playlistCursor = playlistDb.query(PLAYLIST_TABLE, 
				  new String[] {PLAYLIST_ID_COLUMN, 
								PLAYLIST_URI_COLUMN, 
								PLAYLIST_SORT_TYPE_COLUMN, 
								PLAYLIST_ASCENDING_COLUMN
				  }, 
				  
				  PLAYLIST_URI_COLUMN + " = ?", new String[] {String.valueOf(uri)}, null, null, null);

		playlist = cursorToPlaylist(playlistCursor);
		
		playlistCursor.close();
		
		playlistDbLock.unlock();
		
		return playlist;
			
	}
	
	public ArrayList<PlaylistSettings> getAllPlaylists() {
		Cursor playlistCursor;
		ArrayList<PlaylistSettings> playlistsArray;
		
		playlistDbLock.lock();
		
		playlistCursor = playlistDb.query(PLAYLIST_TABLE, 
				  new String[] {PLAYLIST_ID_COLUMN, 
								PLAYLIST_URI_COLUMN, 
								PLAYLIST_SORT_TYPE_COLUMN,
								PLAYLIST_ASCENDING_COLUMN
				  }, 
				  
				  null, null, null, null, null);

		
		playlistsArray = cursorToPlaylistArray(playlistCursor);
		
		playlistCursor.close();
		
		playlistDbLock.unlock();
		
		return playlistsArray;
		
	}
	
	public boolean insertPlaylist(PlaylistSettings playlist) {
		ContentValues values;
		PlaylistSettings alreadyExists;
		long ret;
		
		playlistDbLock.lock();
		
		values = new ContentValues();

		// Duplicate URIs are rejected here with false, before the table's UNIQUE constraint would
		// make insert fail.
		alreadyExists = getPlaylist(playlist.getUri());
		
		if (alreadyExists != null) {
			
			playlistDbLock.unlock();
			
			return false;
			
		}

		values.put(PLAYLIST_URI_COLUMN, playlist.getUri());
		values.put(PLAYLIST_SORT_TYPE_COLUMN, playlist.getPlaylistSortType().ordinal());
		values.put(PLAYLIST_ASCENDING_COLUMN, playlist.sortAscending() ? 1 : 0);
		
		ret = playlistDb.insert(PLAYLIST_TABLE, null, values);
		
		// insert returns -1 on failure, and otherwise the new row id, which is written back so
		// later updates and deletes can find the row.
		if (ret == -1) {
			
			playlistDbLock.unlock();
			
			return false;
			
		}
		
		playlist.setId(ret);
		
		playlistDbLock.unlock();
		
		return true;
		
	}
	
	public boolean updatePlaylist(PlaylistSettings playlist) {
		ContentValues values;
		PlaylistSettings alreadyExists;
		int ret;
		
		playlistDbLock.lock();
		
		values = new ContentValues();

		alreadyExists = getPlaylist(playlist.getUri());
		
		if (alreadyExists != null) {
			
			// The URI may stay on the row being updated, but it may not move onto a URI owned by
			// another row.
			if (alreadyExists.getId() != playlist.getId()) {
			
				playlistDbLock.unlock();
				
				return false;
			
			}
			
		}

		values.put(PLAYLIST_URI_COLUMN, playlist.getUri());
		values.put(PLAYLIST_SORT_TYPE_COLUMN, playlist.getPlaylistSortType().ordinal());
		values.put(PLAYLIST_ASCENDING_COLUMN, playlist.sortAscending() ? 1 : 0);
		
		ret = playlistDb.update(PLAYLIST_TABLE, values, PLAYLIST_ID_COLUMN + " = " + playlist.getId(), null);
		
		// Zero rows changed means no row has this id. A playlist that was never inserted, with id
		// -1, ends up here and returns false.
		if (ret == 0) {
			
			playlistDbLock.unlock();
			
			return false;

			
		}
		
		playlistDbLock.unlock();
		
		return true;
		
	}
	
	public boolean removePlaylist(PlaylistSettings playlist) {
		
		playlistDbLock.lock();
		
		if (playlistDb.delete(PLAYLIST_TABLE, PLAYLIST_ID_COLUMN + " = " + playlist.getId(), null) == 0) {
			
			playlistDbLock.unlock();
			
			return false;
			
		}
		
		// The row is gone, so the settings count as not stored: the next save inserts them again.
		playlist.setId(-1);
		
		playlistDbLock.unlock();
		
		return true;
	
	}
	
	/**
	 * Returns null when there is no match. Otherwise only the first row is read, which is enough
	 * because both lookups hit a unique column.
	 */
	private PlaylistSettings cursorToPlaylist(Cursor cursor) {

		PlaylistSettings playlist;
		
		if (cursor.getCount() == 0) {
			
			return null;
		
		}
		
		playlist = new PlaylistSettings("");
		cursor.moveToFirst();

		playlist.setId(cursor.getLong(PLAYLIST_ID_COLUMN_ID));
		playlist.setUri(cursor.getString(PLAYLIST_URI_COLUMN_ID));
		playlist.setPlaylistSortType(SortType.fromOrdinal(cursor.getInt(PLAYLIST_SORT_TYPE_COLUMN_ID)));
		// Ascending is stored as 1 or 0, and any other value reads as descending.
		playlist.setSortAscending(cursor.getInt(PLAYLIST_ASCENDING_COLUMN_ID) == 1 ? true : false);

		return playlist;
	
	}
	
	private ArrayList<PlaylistSettings> cursorToPlaylistArray(Cursor cursor) {

		PlaylistSettings playlist;
		ArrayList<PlaylistSettings> playlistArray;
		
		
		// An empty result yields an empty list, never null, so callers can iterate without a
		// check.
		if (cursor.getCount() == 0) {

			return new ArrayList<PlaylistSettings>(0);

		}
		
		playlistArray = new ArrayList<PlaylistSettings>(cursor.getCount());
		
		cursor.moveToFirst();
		
		do {

			playlist = new PlaylistSettings("");
		
			playlist.setId(cursor.getLong(PLAYLIST_ID_COLUMN_ID));
			playlist.setUri(cursor.getString(PLAYLIST_URI_COLUMN_ID));
			playlist.setPlaylistSortType(SortType.fromOrdinal(cursor.getInt(PLAYLIST_SORT_TYPE_COLUMN_ID)));
			playlist.setSortAscending(cursor.getInt(PLAYLIST_ASCENDING_COLUMN_ID) == 1 ? true : false);

			playlistArray.add(playlist);
			
		} while (cursor.moveToNext());

		return playlistArray;

	}
}
