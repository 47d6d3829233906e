/*
 * Stores image entries in the InApp table of the shared application database, each with an online
 * id, a modification stamp, an image type, an image link, a name and a target link. Rows of type
 * inappads feed a list of ads, and a row of type startupadv feeds a single startup ad. open() must
 * run before any other method, since all of them use the mDb handle it sets, and close() releases
 * the handle. createEntryFirst replaces the table's contents with one row, while createEntry
 * appends a row.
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

public class InAppDataManipulator { 

public static final String DATABASE_TABLE = "InApp";
	
	public static final String ONLINEID = "onlineid";
	public static final String MODIFIEDAT = "modifiedat";
	public static final String IMAGETYPE = "imagetype";
	public static final String IMAGELINK = "imagelink";
	public static final String IMAGENAME = "imagename";
	public static final String LINKTOADV = "linktoadv";
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
	/**
	 * Only opens the database file named by DBAdapter; the empty onCreate and onUpgrade create or
	 * change no table.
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
	
	public InAppDataManipulator(Context ctx) {
		this.mCtx = ctx;
	}
	
	public InAppDataManipulator open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		mDbHelper.close();
	}
    
	/**
	 * Looks the name up in sqlite_master, the SQLite schema table, using bound parameters; a null
	 * name, a null database or a closed database gives false without running a query.
	 */
	boolean isTableExists(SQLiteDatabase db, String tableName) {
		boolean result = false;
		if (tableName == null || db == null || !db.isOpen()) {
			return false;
		}
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
			new String[] {"table", tableName});
		if (!cursor.moveToFirst()) {
			return false;
		}
		int count = cursor.getInt(0);
		
		cursor.close();
		result = count > 0;
		return result;
	}
	    
	public long createEntry(String onlineid, String modifiedat, String imagetype, String imagelink, String imagename, String linktoadv) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ONLINEID, onlineid);
		initialValues.put(MODIFIEDAT, modifiedat);
		initialValues.put(IMAGETYPE, imagetype);
   		initialValues.put(IMAGELINK, imagelink);
   		initialValues.put(IMAGENAME, imagename);
   		initialValues.put(LINKTOADV, linktoadv);
 
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	   
	/**
	 * Empties the table without first checking that it exists, unlike createEntryFirst.
	 */
	public void deleteFrom() {
		mDb.execSQL("DELETE FROM " + DATABASE_TABLE);
	}
	   
	/**
	 * Clears all existing rows, when the table exists, before inserting, so after success the
	 * table holds only this entry; the delete and the insert are separate statements, so if the
	 * insert returns -1 the table is left empty.
	 */
	public long createEntryFirst(String onlineid, String modifiedat, String imagetype, String imagelink, String imagename, String linktoadv) {
		
		if(isTableExists(mDb,DATABASE_TABLE)){
		
		mDb.execSQL("DELETE FROM " + DATABASE_TABLE);
		
		}
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(ONLINEID, onlineid);
		initialValues.put(MODIFIEDAT, modifiedat);
		initialValues.put(IMAGETYPE, imagetype);
   		initialValues.put(IMAGELINK, imagelink);
   		initialValues.put(IMAGENAME, imagename);
   		initialValues.put(LINKTOADV, linktoadv);
 
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	   
	public ArrayList<HashMap<String, String>> getInAppAds() {
		
		ArrayList<HashMap<String, String>> inAppDetails = new ArrayList<HashMap<String, String>>();
		// Not distinct and without an ORDER BY, so duplicate rows are kept and rows come in
		// whatever order SQLite returns them.
		Cursor constInAppDetails = mDb.query(DATABASE_TABLE, new String[] {
				IMAGELINK, IMAGENAME,LINKTOADV}, IMAGETYPE + "='inappads'",null, null, null, null);
	
		if (constInAppDetails.moveToFirst()) {
			do {
				HashMap<String, String> hMap = new HashMap<String, String>();
				// Map keys are the column-name constants, so callers read imagelink, imagename and
				// linktoadv.
				hMap.put(IMAGELINK, constInAppDetails.getString(0));
				hMap.put(IMAGENAME, constInAppDetails.getString(1));
				hMap.put(LINKTOADV, constInAppDetails.getString(2));
				inAppDetails.add(hMap);
				} while (constInAppDetails.moveToNext());
		}		
		constInAppDetails.close();
		return inAppDetails;
	}
	
	public HashMap<String, String> getStartUpAdv() throws SQLException {
       	 // Takes at most one startupadv row; since no order is given, which one is returned when
       	 // several exist is not fixed.
       	 Cursor mCursor =
       			mDb.query(true, DATABASE_TABLE, new String[] {
       					IMAGELINK, LINKTOADV}, IMAGETYPE + "='startupadv'",null, null, null, null, "1");
       	        if (mCursor != null && mCursor.moveToFirst()) {
       	      String adv = mCursor.getString(mCursor.getColumnIndex(IMAGELINK));
       				String link = mCursor.getString(mCursor.getColumnIndex(LINKTOADV));
       				// The ad is returned under the keys adv and link, not under the column names.
       				HashMap<String, String> startUpInfo = new HashMap<String, String>();
       				startUpInfo.put("adv", adv);
       				startUpInfo.put("link", link);
       				mCursor.close();
       	            return startUpInfo;
       	        }
       	        mCursor.close();
       	     
       	    	// With no startupadv row the result is an empty map rather than null, so callers
       	    	// test it with isEmpty.
       	    	HashMap<String, String> startUpInfo = new HashMap<String, String>();
   				return startUpInfo;
       	    }
	
    /**
     * Returns the largest modifiedat across all image types, taking one row in descending order,
     * or "0" for an empty table.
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

}
