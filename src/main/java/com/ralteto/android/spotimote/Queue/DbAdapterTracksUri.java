package com.ralteto.android.spotimote.Queue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralteto.android.spotimote.Track;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stores tracks keyed by URI in a local SQLite database. open() must be called before any query,
 * and the lock serialises getTrack and insertTrack.
 */
public class DbAdapterTracksUri {

	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "tracks_uri.db";

	// TRACKS_URI table ID and column
	private static final String TRACKS_URI_TABLE = "tracks";
	private static final String TRACKS_URI_ID_COLUMN = "id";
	private static final String TRACKS_URI_URI_COLUMN = "uri";
	private static final String TRACKS_URI_NAME_COLUMN = "name";
	private static final String TRACKS_URI_ARTIST_COLUMN = "artist";
	private static final String TRACKS_URI_ARTIST_URI_COLUMN = "artist_uri";
	private static final String TRACKS_URI_ALBUM_COLUMN = "album";
	private static final String TRACKS_URI_ALBUM_URI_COLUMN = "album_uri";
	private static final String TRACKS_URI_LENGTH_COLUMN = "length";

	/**
	 * These indices follow the projection order used in both getTrack queries. Reordering either
	 * the projection or these values breaks cursorToTrack.
	 */
	private static final int TRACKS_URI_ID_COLUMN_ID = 0;
	private static final int TRACKS_URI_URI_COLUMN_ID = 1;
	private static final int TRACKS_URI_NAME_COLUMN_ID = 2;
	private static final int TRACKS_URI_ARTIST_COLUMN_ID = 3;
	private static final int TRACKS_URI_ARTIST_URI_COLUMN_ID = 4;
	private static final int TRACKS_URI_ALBUM_COLUMN_ID = 5;
	private static final int TRACKS_URI_ALBUM_URI_COLUMN_ID = 6;
	private static final int TRACKS_URI_LENGTH_COLUMN_ID = 7;

	// TRACKS_URI DB request
	private static final String TRACKS_URI_CREATE_REQUEST = "create table "
			+ TRACKS_URI_TABLE
			+ " ("
			+ TRACKS_URI_ID_COLUMN
			+ " integer primary key autoincrement, "
			+ TRACKS_URI_URI_COLUMN
			+ " text not null UNIQUE, "
			+ TRACKS_URI_NAME_COLUMN
			+ " text not null,"
			+ TRACKS_URI_ARTIST_COLUMN
			+ " text,"
			+ TRACKS_URI_ARTIST_URI_COLUMN
			+ " text,"
			+ TRACKS_URI_ALBUM_COLUMN
			+ " text,"
			+ TRACKS_URI_ALBUM_URI_COLUMN
			+ " text,"
			+ TRACKS_URI_LENGTH_COLUMN
			+ " integer);";

	// Index for TRACKS_URI table
	private static final String TRACKS_URI_INDEX_REQUEST = "CREATE INDEX uri_idx ON "
			+ TRACKS_URI_TABLE
			+ "("
			+ TRACKS_URI_URI_COLUMN
			+ ");";
	// TRACKS_URI DB
	private SQLiteDatabase tracksUriDb;
	private tracksUriDbOpenHelper tracksUriDbOpenHelper;
	private Lock tracksUriDbLock;

	/**
	 * Constructor of this class.
	 * 
	 * @param ctx
	 *            The application context.
	 */
	public DbAdapterTracksUri(Context ctx) {
		tracksUriDbOpenHelper = new tracksUriDbOpenHelper(ctx, DB_NAME, null,
				DB_VERSION);
		// Reentrant because insertTrack holds the lock while calling getTrack, which locks again
		// on the same thread.
		tracksUriDbLock = new ReentrantLock();
	}

	/**
	 * Open the database to allow read/write from/into it.
	 */
	public SQLiteDatabase open() {

		// Open the database.
		tracksUriDb = tracksUriDbOpenHelper.getWritableDatabase();

		return tracksUriDb;
	}

	/**
	 * Close database
	 */
	public void close() {

		// Close it.
		tracksUriDb.close();
	}

	/**
	 * Get the database. Allows raw SQL requests.
	 * 
	 * @return Database.
	 */
	public SQLiteDatabase getDb() {
		return tracksUriDb;
	}

	/**
	 * Retrieve a track object from TRACKS_URI based on its DB ID.
	 * 
	 * @param id
	 *            ID to query the DB for.
	 * @return Track object (if found) or null (if not).
	 */
	public Track getTrack(long id) {

		// Condition how to fetch the cursor.
		String condition = TRACKS_URI_ID_COLUMN + " = " + id;

		tracksUriDbLock.lock();

		// Fetch the data and construct new map cursor with it.
		Cursor cursor = tracksUriDb.query(TRACKS_URI_TABLE, new String[] {
				TRACKS_URI_ID_COLUMN, TRACKS_URI_URI_COLUMN,
				TRACKS_URI_NAME_COLUMN, TRACKS_URI_ARTIST_COLUMN,
				TRACKS_URI_ARTIST_URI_COLUMN, TRACKS_URI_ALBUM_COLUMN,
				TRACKS_URI_ALBUM_URI_COLUMN, TRACKS_URI_LENGTH_COLUMN },
				condition, null, null, null, null);

		// Determine the Track object based on cursor.
		Track track = cursorToTrack(cursor);

		// Close cursor
		cursor.close();

		tracksUriDbLock.unlock();

		return track;
	}

	/**
	 * Retrieve a track object from TRACKS_URI based on its URI.
	 * 
	 * @param uri
	 *            URI to query the DB for.
	 * @return Track object (if found) or null (if not).
	 */
	public Track getTrack(String uri) {

		// Condition how to fetch the cursor, the URI is bound as argument.
		String condition = TRACKS_URI_URI_COLUMN + " = ?";

		tracksUriDbLock.lock();

		//Execute SQL request
		Cursor cursor = tracksUriDb.query(TRACKS_URI_TABLE, new String[] {
				TRACKS_URI_ID_COLUMN, TRACKS_URI_URI_COLUMN,
				TRACKS_URI_NAME_COLUMN, TRACKS_URI_ARTIST_COLUMN,
				TRACKS_URI_ARTIST_URI_COLUMN, TRACKS_URI_ALBUM_COLUMN,
				TRACKS_URI_ALBUM_URI_COLUMN, TRACKS_URI_LENGTH_COLUMN },
				condition, new String[] { String.valueOf(uri) }, null, null, null);

		// Determine the Track object based on cursor.
		Track track = cursorToTrack(cursor);

		//Close cursor
		cursor.close();
		
		tracksUriDbLock.unlock();
		
		return track;
	}

	/**
	 * Insert track into TRACKS_URI.
	 * 
	 * @param track
	 *            The track to insert
	 * @return true if the track was inserted, false if it already existed or
	 *         the insert failed.
	 */
	public boolean insertTrack(Track track) {

		boolean success = false;
		
		tracksUriDbLock.lock();
		
		// Content values will hold all columns of new entry.
		ContentValues values = new ContentValues();

		// Check wether track is already in SQLite DB
		Track find = getTrack(track.m_uri);
		if (find != null) {
			// The lock is held here, so it must be released before the early return.
			tracksUriDbLock.unlock();
			return false;
		}

		// Fill values for each column
		values.put(TRACKS_URI_URI_COLUMN, track.m_uri);
		values.put(TRACKS_URI_NAME_COLUMN, track.m_name);
		values.put(TRACKS_URI_ARTIST_COLUMN, track.m_artist);
		values.put(TRACKS_URI_ARTIST_URI_COLUMN, track.m_artistUri);
		values.put(TRACKS_URI_ALBUM_COLUMN, track.m_album);
		values.put(TRACKS_URI_ALBUM_URI_COLUMN, track.m_albumUri);
		values.put(TRACKS_URI_LENGTH_COLUMN, track.m_length);

		// Insert row within TRACKS_URI
		long ret = tracksUriDb.insert(TRACKS_URI_TABLE, null, values);
		// insert returns -1 on failure, for example a UNIQUE conflict. On success the new row id
		// is written back to the track.
		if (ret != -1) {
			track.m_id = ret;
			success = true;
		}
		
		tracksUriDbLock.unlock();
		return success;
	}

	/**
	 * Use cursor to construct a Track of it.
	 * 
	 * @param cursor
	 *            The cursor holding all data about the desired track.
	 * @return Track object built from {@code cursor}.
	 */
	private Track cursorToTrack(Cursor cursor) {

		Track track = null;

		// If cursor empty, return null
		if (cursor.getCount() == 0) {
			return null;
		}
		// Else construct
		else {

			// Create new Track and fill it's fields
			track = new Track();
			// Only the first row is read. At most one row can match, since id is the primary key
			// and uri is unique.
			cursor.moveToFirst();
			track.m_id = cursor.getLong(TRACKS_URI_ID_COLUMN_ID);
			track.m_name = cursor.getString(TRACKS_URI_NAME_COLUMN_ID);
			track.m_uri = cursor.getString(TRACKS_URI_URI_COLUMN_ID);
			track.m_artist = cursor.getString(TRACKS_URI_ARTIST_COLUMN_ID);
			track.m_artistUri = cursor
					.getString(TRACKS_URI_ARTIST_URI_COLUMN_ID);
			track.m_album = cursor.getString(TRACKS_URI_ALBUM_COLUMN_ID);
			track.m_albumUri = cursor.getString(TRACKS_URI_ALBUM_URI_COLUMN_ID);
			// length is stored as an integer column and read back as an int.
			track.m_length = cursor.getInt(TRACKS_URI_LENGTH_COLUMN_ID);
		}

		return track;
	}

	/**
	 * Creates new DB helper
	 */
	public class tracksUriDbOpenHelper extends SQLiteOpenHelper {

		/**
		 * Constructor of this subclass.
		 * 
		 * @param context
		 *            Application context.
		 * @param name
		 *            Name of DB we want to use.
		 * @param factory
		 *            The CursorFactory
		 * @param version
		 *            DB version number.
		 */
		public tracksUriDbOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// Execute SQLite commands
			db.execSQL(TRACKS_URI_CREATE_REQUEST);
			db.execSQL(TRACKS_URI_INDEX_REQUEST);
		}

		/**
		 * Runs only when DB_VERSION exceeds the stored version. It changes nothing, so the
		 * existing table stays as it was created.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			return;
		}
	}
}
