/*
 * Stores and reads rows of the Stations table in the shared radio3dsdb SQLite database, with every
 * column held as a string. A caller constructs it with a Context, calls open to keep a writable
 * handle in mDb, then uses the methods and closes it. Entries are created, updated and deleted by
 * onlineid. The list queries read nine columns, sort by numeric priority and turn each row into a
 * map keyed by the column constants. getFavoriteStationsInfo then filters that list against the
 * caller's ids in Java. getStationsByFilter parses each row's categoryfiltering JSON and keeps the
 * rows that list a given category id.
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

import org.json.JSONException;
import org.json.JSONObject;

public class StationsDataManipulator {
	
	/**
	 * Both fields are set only by open. Calling any other method before it, close included, throws
	 * NullPointerException.
	 */
	private DatabaseHelper mDbHelper;	
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
    public static final String ONLINEID = "onlineid";
    public static final String MODIFIEDAT = "modifiedat";    
    public static final String NAME = "name";
    public static final String MOTO = "moto";
    public static final String STREAMINGLINK = "streaminglink";
    public static final String CODEC = "codec";
    public static final String LOGO = "logo";
    public static final String PRIORITY = "priority";
    public static final String RSSLINK = "rsslink";
    public static final String PHOTOGALLERY = "photogallery";
    /**
     * Holds the station's category ids as JSON text, which getStationsByFilter parses.
     */
    public static final String CATEGORYFILTERING = "categoryfiltering";
    public static final String DATABASE_TABLE = "Stations";   
	
	public StationsDataManipulator(Context ctx){
		this.mCtx = ctx;
	}
	
	
	public StationsDataManipulator open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		mDbHelper.close();
	}
	
	
    /**
     * Inserts one station row with all eleven values and returns the row ID, or -1 when SQLite
     * rejects it. No check for an existing onlineid is made here.
     */
    public long createEntry(String onlineid, String modifiedat, String name, String moto, String streaminglink, String codec, String logo, String priority, String rsslink, String photogallery, String categoryfiltering) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ONLINEID, onlineid);
        initialValues.put(MODIFIEDAT, modifiedat);
        initialValues.put(NAME, name);
        initialValues.put(MOTO, moto);
        initialValues.put(STREAMINGLINK, streaminglink);
        initialValues.put(CODEC, codec);
        initialValues.put(LOGO, logo);
        initialValues.put(PRIORITY, priority);
        initialValues.put(RSSLINK, rsslink);
        initialValues.put(PHOTOGALLERY, photogallery);
        initialValues.put(CATEGORYFILTERING, categoryfiltering);        
        
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
	
	
	/**
	 * A null id returns false at once. Otherwise all rows with the id are removed, and the result
	 * is true if any were.
	 */
	public boolean deleteEntry(String onlineid) {
		if (onlineid == null) {
			return false;
		}
		return mDb.delete(DATABASE_TABLE, ONLINEID + "=?", new String[]{onlineid}) > 0;
	}
	
	
	/**
	 * Rewrites all eleven columns of every row with this onlineid and stores NULL for null
	 * arguments. The result is false for a null id or when nothing matched.
	 */
	public boolean updateEntry(String onlineid, String modifiedat, String name, String moto, String streaminglink, String codec, String logo, String priority, String rsslink, String photogallery, String categoryfiltering) {
		if (onlineid == null) {
			return false;
		}
        ContentValues args = new ContentValues();
        args.put(ONLINEID, onlineid);
        args.put(MODIFIEDAT, modifiedat);
        args.put(NAME, name);
        args.put(MOTO, moto);
        args.put(STREAMINGLINK, streaminglink);
        args.put(CODEC, codec);
        args.put(LOGO, logo);
        args.put(PRIORITY, priority);
        args.put(RSSLINK, rsslink);
        args.put(PHOTOGALLERY, photogallery);
        args.put(CATEGORYFILTERING, categoryfiltering);        
        
        return mDb.update(DATABASE_TABLE, args, ONLINEID + "=?", new String[]{onlineid}) > 0;
	}

	
	/**
	 * Sorting modifiedat descending with limit 1 gives the newest value, or "0" for an empty
	 * table. Text values compare character by character, so "9" sorts above "10".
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
	 * With no ORDER BY, the single onlineid returned is whichever row SQLite yields first, so it
	 * is not tied to priority or date. An empty table gives "0".
	 */
	public String getUniqueStationId() throws SQLException{
		Cursor mCursor =
         mDb.query(true, DATABASE_TABLE, new String[] {ONLINEID}, null,
                   null, null, null, null, "1");

		String stationId = "0";
		if (mCursor != null && mCursor.moveToFirst()){
			stationId = mCursor.getString(mCursor.getColumnIndex(ONLINEID));
		}
		mCursor.close();
		return stationId;
	}
	
    /**
     * Lists every distinct onlineid in unspecified order. The list is empty when the table has no
     * rows.
     */
    public ArrayList<String> getStationIds() { 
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
     * The integer cast sorts priority "10" ahead of "9". Priority itself is not returned. DISTINCT
     * applies to all nine selected columns, so only rows identical in every one are merged.
     */
    public ArrayList<HashMap<String,String>> getStationsInfo() { 
    	ArrayList<HashMap<String, String>> onlineFilerArrayList = new ArrayList<HashMap<String, String>>();
        Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[]{ONLINEID, NAME, MOTO, STREAMINGLINK, CODEC, LOGO, RSSLINK, PHOTOGALLERY, CATEGORYFILTERING},  null,null,null,null,"CAST(" + PRIORITY + " AS INTEGER) DESC",null);

        if (cursor.moveToFirst()) {
            do {
                 HashMap<String, String> tmpMap = new HashMap<String, String>();

                 tmpMap.put(ONLINEID, cursor.getString(0));
                 tmpMap.put(NAME, cursor.getString(1));
                 tmpMap.put(MOTO, cursor.getString(2));
                 tmpMap.put(STREAMINGLINK, cursor.getString(3));
                 tmpMap.put(CODEC, cursor.getString(4));
                 tmpMap.put(LOGO, cursor.getString(5));
                 tmpMap.put(RSSLINK, cursor.getString(6));
                 tmpMap.put(PHOTOGALLERY, cursor.getString(7));
                 tmpMap.put(CATEGORYFILTERING, cursor.getString(8));
                 
                 onlineFilerArrayList.add(tmpMap);

            } while (cursor.moveToNext());
        }
        
        cursor.close();
        
        return onlineFilerArrayList;
    }

    /**
     * The table is read in full and filtered in Java, so results keep priority order rather than
     * favList's order. With favList ["3","8"], only the rows whose onlineid is "3" or "8" are
     * kept. An empty favList yields an empty list, and a null one throws once any row exists.
     */
    public ArrayList<HashMap<String,String>> getFavoriteStationsInfo(ArrayList<String> favList) { 
    	ArrayList<HashMap<String, String>> onlineFilerArrayList = new ArrayList<HashMap<String, String>>();
        Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[]{ONLINEID, NAME, MOTO, STREAMINGLINK, CODEC, LOGO, RSSLINK, PHOTOGALLERY, CATEGORYFILTERING},  null,null,null,null,"CAST(" + PRIORITY + " AS INTEGER) DESC",null);

        if (cursor.moveToFirst()) {
            do {
            	// contains compares with equals, so ids must match the stored text exactly.
            	if (favList.contains(cursor.getString(0))){
            		 HashMap<String, String> tmpMap = new HashMap<String, String>();

                     tmpMap.put(ONLINEID, cursor.getString(0));
                     tmpMap.put(NAME, cursor.getString(1));
                     tmpMap.put(MOTO, cursor.getString(2));
                     tmpMap.put(STREAMINGLINK, cursor.getString(3));
                     tmpMap.put(CODEC, cursor.getString(4));
                     tmpMap.put(LOGO, cursor.getString(5));
                     tmpMap.put(RSSLINK, cursor.getString(6));
                     tmpMap.put(PHOTOGALLERY, cursor.getString(7));
                     tmpMap.put(CATEGORYFILTERING, cursor.getString(8));
                     
                     onlineFilerArrayList.add(tmpMap);
            	}

            } while (cursor.moveToNext());
        }
        
        cursor.close();
        
        return onlineFilerArrayList;
    }
    
	   
    /**
     * Every row is scanned, and a row is added once for each position in its JSON that equals
     * parentId. For example, {"0":"5","1":"7"} with parentId "7" fails at i=0 and matches at i=1,
     * adding the row once. A null parentId never matches.
     */
    public ArrayList<HashMap<String,String>>  getStationsByFilter(String parentId) { 
        ArrayList<HashMap<String, String>> onlineFilerArrayList = new ArrayList<HashMap<String, String>>();
       
        Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[]{ONLINEID, NAME, MOTO, STREAMINGLINK, CODEC, LOGO, RSSLINK, PHOTOGALLERY, CATEGORYFILTERING},  null,null,null,null,"CAST(" + PRIORITY + " AS INTEGER) DESC",null);

        if (cursor.moveToFirst()) {
            do {
            	
            	// category ids are stored as a JSON object keyed "0", "1", ...
            	String categ = cursor.getString(8);
            	
            	JSONObject jsonObject;
				try {
					// A value that is not a JSON object throws JSONException, which the catch
					// below takes.
					jsonObject = new JSONObject(categ);
					
					
					for (int i = 0; i < jsonObject.length(); i++) {
						
						// Throws JSONException when a key from "0" up to length minus one is
						// missing. Rows already added for earlier keys stay in the list.
						String categId = jsonObject.getString(String.valueOf(i));
				
						if (categId.equals(parentId)){
							 HashMap<String, String> tmpMap = new HashMap<String, String>();

			                 tmpMap.put(ONLINEID, cursor.getString(0));
			                 tmpMap.put(NAME, cursor.getString(1));
			                 tmpMap.put(MOTO, cursor.getString(2));
			                 tmpMap.put(STREAMINGLINK, cursor.getString(3));
			                 tmpMap.put(CODEC, cursor.getString(4));
			                 tmpMap.put(LOGO, cursor.getString(5));
			                 tmpMap.put(RSSLINK, cursor.getString(6));
			                 tmpMap.put(PHOTOGALLERY, cursor.getString(7));
			                 tmpMap.put(CATEGORYFILTERING, cursor.getString(8));
			                 
			                 onlineFilerArrayList.add(tmpMap);
						}
					}
				} catch (JSONException e) {
					// The catch sits inside the row loop, so a bad row prints a trace and the scan
					// moves on to the next row.
					e.printStackTrace();
				}
            	
                
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        
        return onlineFilerArrayList;
    }
    
	/**
	 * Opens radio3dsdb at version 1 with empty onCreate and onUpgrade, so the Stations table must
	 * already be present in that file.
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
