/*
 * Reads and writes chart entries in the Charts table of the shared application database. Each row
 * ties a song, artist and video link to a station, along with an online id, a modification stamp
 * and a priority. Callers build the object with a Context and call open(), which stores a writable
 * handle in mDb; every data method uses that handle, so open() must come first and close() comes
 * last. Writes find rows by onlineid. Reads return plain lists and string maps, and each cursor is
 * closed before the method returns.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class ChartsDataManipulator { 

	public static final String DATABASE_TABLE = "Charts";
	
	public static final String ONLINEID = "onlineid";
	public static final String MODIFIEDAT = "modifiedat";
	public static final String ARTIST = "artist";
	public static final String STATION = "station";
	public static final String SONG = "song";
    public static final String VIDEOLINK = "videolink";
    public static final String PRIORITY = "priority";
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
	/**
	 * Used only to open the database file named by DBAdapter; its onCreate and onUpgrade do
	 * nothing, so the Charts table must already exist in that file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DBAdapter.DATABASE_NAME, null, DBAdapter.DATABASE_VERSION);
		 
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
		}
		
		@Override
    	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
	
	public ChartsDataManipulator(Context ctx) {
		this.mCtx = ctx;
	}
	
	/**
	 * Returns this so construction and opening can be chained; getWritableDatabase throws if the
	 * file cannot be opened.
	 */
	public ChartsDataManipulator open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		mDbHelper.close();
	}
	
	/**
	 * Every column is stored as a string, priority included; returns the new row id, or -1 when
	 * the insert fails.
	 */
	public long createEntry(String onlineid, String modifiedat, String priority, String artist, String song, String videolink, String station) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ONLINEID, onlineid);
		initialValues.put(MODIFIEDAT, modifiedat);
		initialValues.put(ARTIST, artist);
    	initialValues.put(SONG, song);
    	initialValues.put(PRIORITY, priority);
    	initialValues.put(VIDEOLINK, videolink);
    	initialValues.put(STATION, station);
 
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	public boolean deleteEntry(String onlineid) {
        // a null id matches no row
        if (onlineid == null) {
            return false;
        }
        // Removes every row carrying this id and reports true when at least one row was deleted.
        return mDb.delete(DATABASE_TABLE, ONLINEID + "=?", new String[] {onlineid}) > 0;
    }

/**
 * Overwrites all seven columns of each row with the given id, storing null for any null argument,
 * and returns true when any row matched.
 */
public boolean updateEntry(String onlineid, String modifiedat, String priority, String artist, String song, String videolink, String station) {
    	
    	ContentValues args = new ContentValues();
    	args.put(ONLINEID, onlineid);
    	args.put(MODIFIEDAT, modifiedat);
    	args.put(ARTIST, artist);
    	args.put(SONG, song);
    	args.put(PRIORITY, priority);
    	args.put(VIDEOLINK, videolink);
    	args.put(STATION, station);
    	
    	// a null id matches no row
    	if (onlineid == null) {
    		return false;
    	}
    	return mDb.update(DATABASE_TABLE, args, ONLINEID + "=?", new String[] {onlineid}) > 0;
	}
	

	/**
	 * Returns the largest modifiedat value by the column's descending sort, taking one row, or "0"
	 * when the table is empty.
	 */
	public String getEntryDate() throws SQLException {
    	 Cursor mCursor =
   	         mDb.query(true, DATABASE_TABLE, new String[] {
   	        		 MODIFIEDAT}, null,null, null, null, MODIFIEDAT + " DESC", "1");
   	        if (mCursor != null && mCursor.moveToFirst()) {
   	            String modifiedat = mCursor.getString(mCursor.getColumnIndex(MODIFIEDAT));
   	            mCursor.close();
   	            return modifiedat;
   	        }
   	        mCursor.close();
   	        return "0";
   	    }

public ArrayList<String> getChartsIds() {

	ArrayList<String> chartsIds = new ArrayList<String>();
	// The distinct query collapses duplicates, so an id stored twice appears once in the result.
	Cursor constchartsIds = mDb.query(true, DATABASE_TABLE, new String[] {
			ONLINEID}, null,null, null, null, null, null);

    int x = 0;
    if (constchartsIds.moveToFirst()) {
        do {
            String value = constchartsIds.getString(0);
			  chartsIds.add(value);
            x++;
        } while (constchartsIds.moveToNext());
    }   	
   
    constchartsIds.close();
	
	return chartsIds;
	
	}

public ArrayList<HashMap<String, String>> getChartsInfo(String Station) {

	ArrayList<HashMap<String, String>> chartsIds = new ArrayList<HashMap<String, String>>();
	// a null station matches no row
	if (Station == null) {
		return chartsIds;
	}
	Cursor constchartsIds = mDb.query(true, DATABASE_TABLE, new String[] {
			SONG,ARTIST,VIDEOLINK}, STATION + "=?", new String[] {Station}, null, null, "CAST(" + PRIORITY + " AS INTEGER) DESC", null);

    if (constchartsIds.moveToFirst()) {
        do {
        	// Each row becomes a map keyed song, artist and videolink, added in the cursor's
        	// priority order.
        	HashMap<String, String> tmpMap = new HashMap<String, String>();
        	tmpMap.put("song", constchartsIds.getString(0));
        	tmpMap.put("artist", constchartsIds.getString(1));
        	tmpMap.put("videolink", constchartsIds.getString(2));
		    chartsIds.add(tmpMap);

        } while (constchartsIds.moveToNext());
    }   	
   
    constchartsIds.close();
	
	return chartsIds;
	
	}
}
