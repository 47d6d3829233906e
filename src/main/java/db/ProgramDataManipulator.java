package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/* database connector for program table*/
public class ProgramDataManipulator {
	public static final String MODIFIEDAT = "modifiedat";
	public static final String ONLINEID = "onlineid";
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String TIMESTART = "timestart";
	public static final String TIMEEND = "timeend";
	public static final String DAY = "day";
	public static final String IMAGE = "image";
	public static final String STATION= "station";
	// Database table
	public static final String DATABASE_TABLE = "Program";
	
	private final Context mCtx;
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	/**
	 * Uses the same database file and version as DBAdapter. Nothing is created here, so the
	 * Program table must already exist.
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
	
	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public ProgramDataManipulator(Context ctx) {
		this.mCtx = ctx;
	}
	/**
	 * Open the database for reading and writing.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could not be opened
	 */
	public ProgramDataManipulator open() throws SQLException {
		// open() must precede every other method, since they all use mDb.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	public void close() {
		mDbHelper.close();
	}
	/**
	 * Create a new program entry using the parameters provided. If the entry is
	 * successfully created return the new rowId, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createEntry(
			String onlineid,String modifiedat,String title,String description,
			int timestart,int timeend,String day,String image,String station){
		ContentValues initialValues = new ContentValues();
		initialValues.put(ONLINEID,onlineid);
		initialValues.put(MODIFIEDAT,modifiedat);
		initialValues.put(TITLE,title);
		initialValues.put(DESCRIPTION,description);
		// Start and end are stored as integers. This lets getProgramInfo order by TIMESTART
		// numerically and lets the BETWEEN test in getByLocalTimeZone compare numbers.
		initialValues.put(TIMESTART,timestart);
		initialValues.put(TIMEEND,timeend);
		initialValues.put(DAY,day);
		initialValues.put(IMAGE,image);
		initialValues.put(STATION,station);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	/**
	 * Delete the entry with the given online id
	 * 
	 * @param onlineid online id of entry to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteEntry(String onlineid) {
		return mDb.delete(DATABASE_TABLE, ONLINEID + "=?", new String[] { onlineid }) > 0;
	}
	
	/**
	 * Update the entry with the given online id using the details provided.
	 * 
	 * @return true if the entry was successfully updated, false otherwise
	 */
	public boolean updateEntry(
			String onlineid,String modifiedat,String title,String description,
			int timestart,int timeend,String day,String image,String station){
		ContentValues args = new ContentValues();
		args.put(ONLINEID,onlineid);
		args.put(MODIFIEDAT,modifiedat);
		args.put(TITLE,title);
		args.put(DESCRIPTION,description);
		args.put(TIMESTART,timestart);
		args.put(TIMEEND,timeend);
		args.put(DAY,day);
		args.put(IMAGE,image);
		args.put(STATION,station);
		// Returns true if at least one row with this onlineid changed.
		return mDb.update(DATABASE_TABLE, args, ONLINEID + "=?", new String[] { onlineid }) > 0;
	}
	/**
	 * Return the most recent modification date
	 * @return latest modifiedat value, or "0" if there are no entries
	 * @throws SQLException on database error
	 */
	public String getEntryDate() throws SQLException {
		String modifiedat = "0";
		Cursor mCursor =mDb.query(true, DATABASE_TABLE,new String[] {MODIFIEDAT},null,
						null, null, null,MODIFIEDAT + " DESC","1");
		if (mCursor != null && mCursor.moveToFirst()) {
			modifiedat=mCursor.getString(mCursor.getColumnIndex(MODIFIEDAT));
		}
		mCursor.close();
		return modifiedat;
	}
	
	/**
	 * Return program ids
	 * @return Arraylist ids
	 */
	public ArrayList<String> getProgramIds() {
		ArrayList<String> ids=new ArrayList<String>();
		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE, new String[] { 
						ONLINEID}, 
						null, null, null, null, null, null);
		int x=0;
		String onlineID;
		if (mCursor.moveToFirst()) {
			do {
				onlineID=mCursor.getString(0);
				ids.add(onlineID);
				x=x+1;
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return ids;
	}
	/**
	 * Return ArrayList<HashMap<String, String>> of program sorted by time
	 * 
	 * @return arraylist containing hashmap with program details
	 */
	public ArrayList<HashMap<String, String>> getProgramInfo(String station) {
		ArrayList<HashMap<String, String>> arrayRow = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> tmpMap;
		// Distinct over all six columns, so identical rows collapse. Ordering is by start time
		// only, so rows with equal starts on different days come in no defined order.
		Cursor mCursor =mDb.query(true, DATABASE_TABLE,new String[] {TITLE,DESCRIPTION,TIMESTART,TIMEEND,DAY,IMAGE}, 
				STATION+"=?", new String[] { station }, null, null, TIMESTART+" ASC", null);
		if (mCursor.moveToFirst()) {
			do {
				tmpMap= new HashMap<String, String>();
				tmpMap.put("title",mCursor.getString(0));
				tmpMap.put("description",mCursor.getString(1));
				// getString returns the stored integer as text, so 600 becomes "600".
				tmpMap.put("timestart",mCursor.getString(2));
				tmpMap.put("timeend",mCursor.getString(3));
				tmpMap.put("day",mCursor.getString(4));
				tmpMap.put("image",mCursor.getString(5));
				arrayRow.add(tmpMap);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return arrayRow;
	}
	
	/**
	 * 
	 * @param localDay
	 * @param localTimeInMin
	 * @param stationId
	 * @return program details for given day and time
	 */
	public HashMap<String, String> getByLocalTimeZone(int localDay, int localTimeInMin,
			String stationId) {
		HashMap<String, String> tmpMap = new HashMap<String, String>();
		// localDay and localTimeInMin are ints placed straight into the SQL, and only the station
		// is bound. LIKE '%n%' matches any day value containing those digits, so 1 also matches
		// "12". BETWEEN is inclusive at both ends, so minute 660 matches both a row 600–660 and a
		// row 660–720. A row whose timeend is below its timestart matches no minute.
		String query = STATION + "=? AND " + 
				DAY + " LIKE '%" + localDay + "%' AND ( "+ localTimeInMin +" BETWEEN " 
				+ TIMESTART+" AND "+TIMEEND+")";
		  
		Cursor c = mDb.query(true, this.DATABASE_TABLE , new String[] {TITLE/*0*/,
						DESCRIPTION/*1*/,IMAGE/*2*/,TIMESTART/*3*/,TIMEEND/*4*/}, 
						query , new String[] { String.valueOf(stationId) }, null, null, null, null);
		// With no ORDER BY, only the first matching row is read, in no defined order. No match
		// returns an empty map, so callers must test for it.
		if (c != null && c.moveToFirst()) {   
			tmpMap.put(IMAGE,c.getString(c.getColumnIndex(IMAGE)));
			tmpMap.put(TITLE,c.getString(c.getColumnIndex(TITLE)));
			tmpMap.put(DESCRIPTION,c.getString(c.getColumnIndex(DESCRIPTION)));
			tmpMap.put(TIMESTART,c.getString(c.getColumnIndex(TIMESTART)));
			tmpMap.put(TIMEEND,c.getString(c.getColumnIndex(TIMEEND)));
		}
		c.close();
		return tmpMap;
	}
}
