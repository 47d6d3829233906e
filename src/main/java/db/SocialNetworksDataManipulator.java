/*
 * Stores and reads rows of the SocialNetworks table in the shared radio3dsdb SQLite database, each
 * row tagged with a station value and every column held as a string. A caller constructs it with a
 * Context, calls open to get a writable handle in mDb, then uses the entry methods keyed by
 * onlineid and finally calls close. getSocialInfo returns the link, image and name of one
 * station's rows as maps, sorted by numeric priority.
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

public class SocialNetworksDataManipulator {
	
	/**
	 * These fields are null until open runs, so any other call made before it, close included,
	 * throws NullPointerException.
	 */
	private DatabaseHelper mDbHelper;	
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
    public static final String ONLINEID = "onlineid";
    public static final String MODIFIEDAT = "modifiedat";    
    public static final String IMAGELINK = "imagelink";
    public static final String SOCIALLINK = "sociallink";
    public static final String PRIORITY = "priority";
    public static final String NAME = "name";
    /**
     * The station column scopes rows for getSocialInfo.
     */
    public static final String STATION = "station";
    public static final String DATABASE_TABLE = "SocialNetworks";   
	
	public SocialNetworksDataManipulator(Context ctx){
		this.mCtx = ctx;
	}
	
	
	public SocialNetworksDataManipulator open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		mDbHelper.close();
	}
	
	
    /**
     * Inserts one row with all seven values and returns the row ID, or -1 on failure. No existing
     * row with the same onlineid is checked for.
     */
    public long createEntry(String onlineid, String modifiedat, String imagelink, String sociallink, String priority, String name, String station) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ONLINEID, onlineid);
        initialValues.put(MODIFIEDAT, modifiedat);
        initialValues.put(IMAGELINK, imagelink);
        initialValues.put(SOCIALLINK, sociallink);
        initialValues.put(PRIORITY, priority);
        initialValues.put(NAME, name);
        initialValues.put(STATION, station);
        
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
	
	
	/**
	 * Returns false for a null id without querying. Otherwise it deletes all rows with this
	 * onlineid and reports whether any were removed.
	 */
	public boolean deleteEntry(String onlineid) {
		if (onlineid == null) {
			return false;
		}
		return mDb.delete(DATABASE_TABLE, ONLINEID + "=?", new String[]{onlineid}) > 0;
	}
	
	
	/**
	 * Replaces all seven columns of every row matching onlineid, storing NULL for null arguments.
	 * Returns false for a null id or when no row matched.
	 */
	public boolean updateEntry(String onlineid, String modifiedat, String imagelink, String sociallink, String priority, String name, String station) {
		if (onlineid == null) {
			return false;
		}
        ContentValues args = new ContentValues();
        args.put(ONLINEID, onlineid);
        args.put(MODIFIEDAT, modifiedat);
        args.put(IMAGELINK, imagelink);
        args.put(SOCIALLINK, sociallink);
        args.put(PRIORITY, priority);
        args.put(NAME, name);
        args.put(STATION, station);
        
        return mDb.update(DATABASE_TABLE, args, ONLINEID + "=?", new String[]{onlineid}) > 0;
	}

	
	/**
	 * Returns the greatest modifiedat through a descending sort with limit 1, or "0" when the
	 * table is empty. Text values compare character by character, so "9" ranks above "10".
	 */
	public String getEntryDate() throws SQLException{
		Cursor mCursor =
         mDb.query(true, DATABASE_TABLE, new String[] {MODIFIEDAT}, null,
                   null, null, null, MODIFIEDAT +" DESC", "1");

		String entryDate = "0";
		if (mCursor != null && mCursor.moveToFirst()){
			entryDate = mCursor.getString(mCursor.getColumnIndex(MODIFIEDAT));
		}
		mCursor.close();
		return entryDate;
	}
	
    /**
     * Collects distinct onlineids in unspecified order. An empty table gives an empty list.
     */
    public ArrayList<String> getSocialIds() { 
        ArrayList<String> listIds = new ArrayList<String>();
        Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[]{ONLINEID},  null,null,null,null,null,null);
        int x = 0;
        if (cursor.moveToFirst()) {
            do {                
                String id = cursor.getString(0);
               
                listIds.add(id);
                 
                x++;
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        
        return listIds;
    }    
	   
    /**
     * A null station returns an empty list before any query runs.
     */
    public ArrayList<HashMap<String,String>> getSocialInfo(String station) { 
    	ArrayList<HashMap<String, String>> onlineFavArrayList = new ArrayList<HashMap<String, String>>();
    	if (station == null) {
    		return onlineFavArrayList;
    	}
        // CAST makes priority sort as a number, so "10" comes before "9". Without the cast, text
        // order would reverse them. DISTINCT merges rows equal in link, image and name.
        Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[]{SOCIALLINK, IMAGELINK, NAME},  STATION+"=?",new String[]{station},null,null,"CAST(" + PRIORITY + " AS INTEGER) DESC",null);

        if (cursor.moveToFirst()) {
            do {
            	 String socialLink = cursor.getString(0);
            	 // Rows with a null link, or whose link equals this one literal, are left out of
            	 // the result.
            	 if (socialLink!=null && !socialLink.equals("take3dsenglish")){
            		 HashMap<String, String> tmpMap = new HashMap<String, String>();

            		 tmpMap.put(SOCIALLINK, cursor.getString(0));
            		 tmpMap.put(IMAGELINK, cursor.getString(1));
            		 tmpMap.put(NAME, cursor.getString(2));
                 
            		 onlineFavArrayList.add(tmpMap);
            	 }

            } while (cursor.moveToNext());
        }
        
        cursor.close();
        
        return onlineFavArrayList;
    }
	   
	
	
	
	/**
	 * Opens radio3dsdb at version 1 like the other classes in this package. The empty onCreate and
	 * onUpgrade build nothing, so the SocialNetworks table must already exist in the file.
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
