/*
 * Stores connection targets ("associates") in a local SQLite table and maps each row to and from
 * an Associate object. A nested SQLiteOpenHelper creates the table or upgrades it from version 1,
 * and open() must run before any query, because every query uses the handle it stores. Every query
 * and change goes through one ReentrantLock per adapter instance. insertAssociate and
 * updateAssociate call getAssociate by name while already holding that lock, so the lock must be
 * reentrant. Booleans are stored as 1 or 0, and reading any nonzero value gives true.
 */
package com.ralteto.android.spotimote.Associate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DbAdapterAssociates
{
	/**
	 * Opening a file created at version 1 makes the helper call onUpgrade with 1 and 2.
	 */
	public static final int DB_VERSION = 2;
	public static final String DB_NAME = "associates.db";

	/**
	 * These are positions in the column lists passed to query() and in the table's own column
	 * order. Both cursor readers rely on them, so the projections, the create statement and these
	 * values must keep the same order.
	 */
	private static final int ASSOCIATES_ID_COLUMN_ID =            0;
	private static final int ASSOCIATES_NAME_COLUMN_ID =          1;
	private static final int ASSOCIATES_UNIQUE_ID_COLUMN_ID =     2;
	private static final int ASSOCIATES_ADDRESS_COLUMN_ID =       3;
	private static final int ASSOCIATES_PORT_COLUMN_ID =          4;
	private static final int ASSOCIATES_AUTO_CONNECT_COLUMN_ID =  5;
	private static final int ASSOCIATES_TRACK_INFO_COLUMN_ID =    6;
	private static final int ASSOCIATES_FORCE_CONNECT_COLUMN_ID =    7;

	private static final String ASSOCIATES_ID_COLUMN =           "id";
	private static final String ASSOCIATES_NAME_COLUMN =         "name";
	private static final String ASSOCIATES_UNIQUE_ID_COLUMN =    "unique_id";
	private static final String ASSOCIATES_ADDRESS_COLUMN =      "address";
	private static final String ASSOCIATES_PORT_COLUMN =         "port";
	private static final String ASSOCIATES_AUTO_CONNECT_COLUMN = "auto_connect";
	private static final String ASSOCIATES_TRACK_INFO_COLUMN =   "track_info";
	private static final String ASSOCIATES_FORCE_CONNECT_COLUMN = "force_connect";

	private static final String ASSOCIATES_TABLE = "associates";

	/**
	 * Both name and unique_id are UNIQUE, so an insert or update that repeats either one is
	 * refused by SQLite as well as by the name checks below.
	 */
	private static final String ASSOCIATES_CREATE_REQUEST =	"create table " + ASSOCIATES_TABLE + " (" +
			ASSOCIATES_ID_COLUMN + " integer primary key autoincrement, " +
			ASSOCIATES_NAME_COLUMN + " text not null UNIQUE, " +
			ASSOCIATES_UNIQUE_ID_COLUMN + " text not null UNIQUE," +
			ASSOCIATES_ADDRESS_COLUMN + " text," +
			ASSOCIATES_PORT_COLUMN + " integer," +
			ASSOCIATES_AUTO_CONNECT_COLUMN + " integer," +
			ASSOCIATES_TRACK_INFO_COLUMN + " integer," +
			ASSOCIATES_FORCE_CONNECT_COLUMN + " integer" +
			");";

	/**
	 * ALTER TABLE ADD COLUMN appends force_connect as the last column, so an upgraded table keeps
	 * the same column positions as a freshly created one, and index 7 still matches.
	 */
	private static final String ASSOCIATES_UPDATE_REQUEST = "alter table " + ASSOCIATES_TABLE + " ADD COLUMN " +
															ASSOCIATES_FORCE_CONNECT_COLUMN + " integer;";
	
	private AssociatesDbOpenHelper associatesDbOpenHelper;
	private SQLiteDatabase associatesDb;
	/**
	 * This lock serialises access through this adapter instance only; a second adapter on the same
	 * file has its own lock.
	 */
	private Lock associatesDbLock;

	public DbAdapterAssociates(Context ctx)
	{
		// Building the helper does not open the file; that happens in open() through
		// getWritableDatabase().
		associatesDbOpenHelper = new AssociatesDbOpenHelper(ctx, DB_NAME, null, DB_VERSION);
	    associatesDbLock = new ReentrantLock();
	}
	
	public class AssociatesDbOpenHelper extends SQLiteOpenHelper
	{
		public AssociatesDbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorfactory, int version)
		{			 
			super(context, name, cursorfactory, version);			 
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(ASSOCIATES_CREATE_REQUEST);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only the step from 1 to 2 changes the schema; any other pair of versions leaves the
			// table as it is.
			if (oldVersion == 1 && newVersion == 2)
			{
				db.execSQL(ASSOCIATES_UPDATE_REQUEST);
			}
		}
	}
	
	/**
	 * The returned handle is also kept in associatesDb, which every query, close() and getDb()
	 * use.
	 */
	public SQLiteDatabase open()
	{
		associatesDb = associatesDbOpenHelper.getWritableDatabase();
		return associatesDb;
	}
	
	public void close()
	{
		associatesDb.close();
	}
	
	public SQLiteDatabase getDb()
	{
		return associatesDb;
	}
	
	/**
	 * The numeric id is written straight into the WHERE clause. The method returns null when no
	 * row has that id.
	 */
	public Associate getAssociate(long associateId)
	{
		Cursor cursor;
		Associate a;
		
		associatesDbLock.lock();
		cursor = associatesDb.query(	ASSOCIATES_TABLE, 
											new String[] {	ASSOCIATES_ID_COLUMN, 
															ASSOCIATES_NAME_COLUMN,
															ASSOCIATES_UNIQUE_ID_COLUMN,
															ASSOCIATES_ADDRESS_COLUMN,
															ASSOCIATES_PORT_COLUMN,
															ASSOCIATES_AUTO_CONNECT_COLUMN,
															ASSOCIATES_TRACK_INFO_COLUMN,
															ASSOCIATES_FORCE_CONNECT_COLUMN }, 
													ASSOCIATES_ID_COLUMN + " = " + associateId, 
													null, 
													null, 
													null, 
													null);
		a = cursorToAssociate(cursor);
		cursor.close();
		associatesDbLock.unlock();

	
		return a;
	}
	
	public Associate getAssociate(String associateName)
	{
		Cursor cursor;
		Associate a;
		
		associatesDbLock.lock();
		// The name is passed as a bound parameter. SELECT * returns columns in table order, which
		// matches the index constants, so cursorToAssociate can read this cursor too.
		cursor = associatesDb.rawQuery("SELECT * FROM " + ASSOCIATES_TABLE + " WHERE " + ASSOCIATES_NAME_COLUMN + " = ?", 
										new String[] { associateName });
		a = cursorToAssociate(cursor);
		cursor.close();
		associatesDbLock.unlock();
		
		return a;
	}

	/**
	 * No ORDER BY is given, so the row order is whatever SQLite returns. An empty table gives an
	 * empty list, not null.
	 */
	public ArrayList<Associate> getAllAssociates()
	{
		Cursor cursor;
		ArrayList<Associate> associatesArray;
		
		associatesDbLock.lock();
		cursor = associatesDb.query(	ASSOCIATES_TABLE, 
											new String[] {	ASSOCIATES_ID_COLUMN, 
															ASSOCIATES_NAME_COLUMN,
															ASSOCIATES_UNIQUE_ID_COLUMN,
															ASSOCIATES_ADDRESS_COLUMN,
															ASSOCIATES_PORT_COLUMN,
															ASSOCIATES_AUTO_CONNECT_COLUMN,
															ASSOCIATES_TRACK_INFO_COLUMN,
															ASSOCIATES_FORCE_CONNECT_COLUMN}, 
													null, 
													null, 
													null, 
													null, 
													null);
		associatesArray = cursorToAssociatesArray(cursor);
		cursor.close();					
		associatesDbLock.unlock();

		return associatesArray;
	}
	
	public boolean insertAssociate(Associate associate)
	{
		ContentValues values;
		Associate a;
		long ret;
		
		associatesDbLock.lock();

		values = new ContentValues();

		// This nested call takes associatesDbLock again while it is already held, which works only
		// because the lock is reentrant. Any existing row with the same name rejects the insert.
		a = getAssociate(associate.getName());
		
		if (a != null)
		{
			associatesDbLock.unlock();
			return false;
		}
		
		values.put(ASSOCIATES_NAME_COLUMN, associate.getName());
		values.put(ASSOCIATES_UNIQUE_ID_COLUMN, associate.getAssociateUniqueId());
		values.put(ASSOCIATES_ADDRESS_COLUMN, associate.getAddress());
		values.put(ASSOCIATES_PORT_COLUMN, associate.getPort());
		values.put(ASSOCIATES_AUTO_CONNECT_COLUMN, associate.getAutoConnect() ? 1 : 0);	
		values.put(ASSOCIATES_TRACK_INFO_COLUMN, associate.getTrackInfo() ? 1 : 0);
		values.put(ASSOCIATES_FORCE_CONNECT_COLUMN, associate.getConnectWhenUnavailable() ? 1 : 0);
		
		// insert returns -1 on failure, for example when unique_id clashes with an existing row.
		// Otherwise it returns the new row id.
		ret = associatesDb.insert(ASSOCIATES_TABLE, null, values);

		if (ret == -1)
		{
			associatesDbLock.unlock();
			return false;
		}
		
		// The generated row id is written back into the caller's object, so later update or remove
		// calls can target that row.
		associate.setId(ret);
		associatesDbLock.unlock();

		
		return true;
	}
	
	public boolean updateAssociate(Associate associate)
	{
		ContentValues values;
		int rowsAffected;
		Associate a;

		associatesDbLock.lock();
		values = new ContentValues();
				
		a = getAssociate(associate.getName());
		
		// A row with the same name is allowed only when it is this same record. A rename to
		// another associate's name returns false before anything is written.
		if (a != null && a.getId() != associate.getId())
		{
			associatesDbLock.unlock();
			return false;
		}
				
		values.put(ASSOCIATES_NAME_COLUMN, associate.getName());
		values.put(ASSOCIATES_UNIQUE_ID_COLUMN, associate.getAssociateUniqueId());
		values.put(ASSOCIATES_ADDRESS_COLUMN, associate.getAddress());
		values.put(ASSOCIATES_PORT_COLUMN, associate.getPort());
		values.put(ASSOCIATES_AUTO_CONNECT_COLUMN, associate.getAutoConnect() ? 1 : 0);	
		values.put(ASSOCIATES_TRACK_INFO_COLUMN, associate.getTrackInfo() ? 1 : 0);
		values.put(ASSOCIATES_FORCE_CONNECT_COLUMN, associate.getConnectWhenUnavailable() ? 1 : 0);

		// All columns are rewritten. When no row has the id, zero rows change and the method
		// returns false.
		rowsAffected = associatesDb.update(ASSOCIATES_TABLE, values, ASSOCIATES_ID_COLUMN + " = " + associate.getId(), null);
		
		if (rowsAffected == 0)
		{
			associatesDbLock.unlock();
			return false;
		}
		
		associatesDbLock.unlock();

		return true;
	}
	
	public boolean removeAssociate(Associate associate)
	{
		int rowsAffected;

		associatesDbLock.lock();

		
		// The delete matches only on id, so an Associate whose id was never set by insert or a
		// read matches nothing and returns false.
		rowsAffected = associatesDb.delete(ASSOCIATES_TABLE, ASSOCIATES_ID_COLUMN + " = " + associate.getId(), null);
		
		if (rowsAffected == 0)
		{
			associatesDbLock.unlock();
			return false;
		}
		
		associatesDbLock.unlock();

		return true;
	}
	
	private Associate cursorToAssociate(Cursor cursor)
	{
		// An empty cursor gives null. Otherwise only the first row is read, which is enough for
		// the id and name lookups because both columns are unique.
		if (cursor.getCount() == 0)
		{
			return null;
		}

		Associate associate = new Associate();
		
		cursor.moveToFirst();
		associate.setId(cursor.getLong(ASSOCIATES_ID_COLUMN_ID));
		associate.setName(cursor.getString(ASSOCIATES_NAME_COLUMN_ID));
		associate.setAssociateUniqueId(cursor.getString(ASSOCIATES_UNIQUE_ID_COLUMN_ID));
		associate.setAddress(cursor.getString(ASSOCIATES_ADDRESS_COLUMN_ID));
		associate.setPort(cursor.getInt(ASSOCIATES_PORT_COLUMN_ID));
		// Zero becomes false and any other stored integer becomes true.
		associate.setAutoConnect(cursor.getInt(ASSOCIATES_AUTO_CONNECT_COLUMN_ID) == 0 ? false: true);
		associate.setTrackInfo(cursor.getInt(ASSOCIATES_TRACK_INFO_COLUMN_ID) == 0 ? false : true);
		// If reading force_connect throws, the flag falls back to false and the rest of the record
		// is still returned.
		try
		{
			associate.setConnectWhenUnavailable(cursor.getInt(ASSOCIATES_FORCE_CONNECT_COLUMN_ID) == 0 ? false : true);
		} //If ASSOCIATES_FORCE arg is invalid, just ignore it.
		catch (Exception e)
		{
			associate.setConnectWhenUnavailable(false);
			e.printStackTrace();
		}
		
		return associate;
	}
	
	private ArrayList<Associate> cursorToAssociatesArray(Cursor cursor)
	{
		ArrayList<Associate> associates;
		
		if (cursor.getCount() == 0)
		{
			associates = new ArrayList<Associate>(0);
			return associates;
		}
		
		// The list is sized to the row count. With 3 rows, the do-while reads rows 0, 1 and 2, and
		// the loop ends when the third moveToNext returns false.
		associates = new ArrayList<Associate>(cursor.getCount());

		cursor.moveToFirst();
		
		do 
		{
			Associate associate = new Associate();
			associate.setId(cursor.getLong(ASSOCIATES_ID_COLUMN_ID));
			associate.setName(cursor.getString(ASSOCIATES_NAME_COLUMN_ID));
			associate.setAssociateUniqueId(cursor.getString(ASSOCIATES_UNIQUE_ID_COLUMN_ID));
			associate.setAddress(cursor.getString(ASSOCIATES_ADDRESS_COLUMN_ID));
			associate.setPort(cursor.getInt(ASSOCIATES_PORT_COLUMN_ID));
			associate.setAutoConnect(cursor.getInt(ASSOCIATES_AUTO_CONNECT_COLUMN_ID) == 0 ? false: true);
			associate.setTrackInfo(cursor.getInt(ASSOCIATES_TRACK_INFO_COLUMN_ID) == 0 ? false : true);
			try 
			{
				associate.setConnectWhenUnavailable(cursor.getInt(ASSOCIATES_FORCE_CONNECT_COLUMN_ID) == 0 ? false : true);
			} //If ASSOCIATES_FORCE arg is invalid, just ignore it.
			catch (Exception e) 
			{
				associate.setConnectWhenUnavailable(false);
				e.printStackTrace();
			}

			associates.add(associate);
			
		} while (cursor.moveToNext());
		
		return associates;
	}
}
