/*
 * Keeps a history of played tracks in the RecentlyPlayed table of an SQLite database, capped at
 * about 100 rows. Call open() first, since addTransaction and getRecentlyPlayedList both use the
 * mDb handle it sets, and call close() afterwards. addTransaction removes the row with the
 * smallest id before inserting, and getRecentlyPlayedList reads rows largest-id first into maps
 * keyed by column name.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class RecentlyPlayedDataManipulator {
	
	private DatabaseHelper mDbHelper;	
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
    public static final String ONLINEID = "id";
    public static final String ARTIST = "artist";
    public static final String SONG = "song";
    public static final String STATION = "station";
    public static final String DATEMODIFIED = "datemodified";
    public static final String TIME = "time";
    public static final String DATABASE_TABLE = "RecentlyPlayed";   
	
	public RecentlyPlayedDataManipulator(Context ctx){
		this.mCtx = ctx;
	}
	
	
	public RecentlyPlayedDataManipulator open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		// mDbHelper is set only by open(), so calling close() before open() throws a
		// NullPointerException.
		mDbHelper.close();
	}
	
	
    public void addTransaction(String artist, String song, String station, String datemodified, String time) {
    	long count = DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE);

    	// once the history is full, drop the oldest entry
    	if (count>99){
    		String maxid = ONLINEID +"= (SELECT MIN(id) FROM RecentlyPlayed)";
    		mDb.delete(DATABASE_TABLE, maxid, null);
    	}
    	ContentValues initialValues = new ContentValues();
        initialValues.put(ARTIST, artist);
        initialValues.put(SONG, song);
        initialValues.put(STATION, station);
        initialValues.put(DATEMODIFIED, datemodified);
        initialValues.put(TIME, time);
        
        mDb.insert(DATABASE_TABLE, null, initialValues);
    }
	   
    public ArrayList<HashMap<String,String>> getRecentlyPlayedList() { 
    	ArrayList<HashMap<String, String>> onlineFavArrayList = new ArrayList<HashMap<String, String>>();
        // Sorting by id descending puts rows with larger ids first.
        Cursor cursor = mDb.query(DATABASE_TABLE, new String[]{ARTIST, SONG, STATION, DATEMODIFIED, TIME}, null, null, null,null,ONLINEID +" DESC");

        if (cursor.moveToFirst()) {
            do {
                 HashMap<String, String> hMap = new HashMap<String, String>();

                 // The getString indexes follow the projection order above, so the two must change
                 // together.
                 hMap.put(ARTIST, cursor.getString(0));
                 hMap.put(SONG, cursor.getString(1));
                 hMap.put(STATION, cursor.getString(2));
                 // The date column is stored under the key "date", not DATEMODIFIED, and callers
                 // must read it by that key.
                 hMap.put("date", cursor.getString(3));
                 hMap.put(TIME, cursor.getString(4));
                 
                 onlineFavArrayList.add(hMap);
            } while (cursor.moveToNext());
        }
      
        cursor.close();       
      
        return onlineFavArrayList;
    }
	   
	
	
	
	/**
	 * Opens the database file radio3dsdb at schema version 1 for open().
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{

		private static final String DATABASE_NAME = "radio3dsdb";
		private static final int DATABASE_VERSION = 1;

		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	
}
