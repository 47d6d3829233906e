/*
 * Stores web link records in the WebUrls table of the shared app database, each matched by its
 * online id, and serves them as id lists, the latest modification value and priority-ordered maps.
 * open() must be called before any other method because it sets the database handle they all use,
 * and close() releases it. createEntry, updateEntry and deleteEntry change rows; the three getters
 * only read.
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

@SuppressWarnings("unused")
public class WebURLsDataManipulator {
    public static final String DATABASE_TABLE = "WebUrls";
    public static final String ONLINEID = "onlineid";
    public static final String MODIFIEDAT = "modifiedat";
    public static final String WEBLINK = "weblink";
    public static final String PRIORITY = "priority";
    public static final String NAME = "name";
    public static final String OPENINAPP = "openinapp";
    
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private final Context mCtx;
	    
	

    /**
     * Points at the database file and version from DBAdapter. Its callbacks are empty, so the
     * WebUrls table is neither created nor upgraded here.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
		    super(context, DBAdapter.DATABASE_NAME, null, DBAdapter.DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
		                      int newVersion) {
		}
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public WebURLsDataManipulator(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public WebURLsDataManipulator open() throws SQLException {
	    mDbHelper = new DatabaseHelper(mCtx);
	    mDb = mDbHelper.getWritableDatabase();
	    return this;
	}

	public void close() {
	    mDbHelper.close();
	}
	
	/**
	 * Adds a row without checking for an existing onlineid, so calling it twice with the same id
	 * stores two rows. Returns the row id, or -1 on failure.
	 */
	public long createEntry(String onlineid, String modifiedat, String weblink, 
						String priority, String name, String openinapp) {
		
	    ContentValues initialValues = new ContentValues();
        initialValues.put(ONLINEID, onlineid);
        initialValues.put(MODIFIEDAT, modifiedat);
        initialValues.put(WEBLINK, weblink);
        initialValues.put(PRIORITY, priority);
        initialValues.put(NAME, name);
        initialValues.put(OPENINAPP, openinapp);
        
        return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Deletes every row whose onlineid equals the argument and returns true when at least one row
	 * was removed.
	 */
	public boolean deleteEntry(String onlineid) {
        return mDb.delete(DATABASE_TABLE, ONLINEID + "=?",
                new String[] { String.valueOf(onlineid) }) > 0;
    }
	
	/**
	 * Rewrites all six columns, onlineid included, on every row matching the id. Returns false
	 * when no row matched, and it never inserts.
	 */
	public boolean updateEntry(String onlineid, String modifiedat, String weblink, 
			String priority, String name, String openinapp) {
		ContentValues args = new ContentValues();
        args.put(ONLINEID, onlineid);
        args.put(MODIFIEDAT, modifiedat);
        args.put(WEBLINK, weblink);
        args.put(PRIORITY, priority);
        args.put(NAME, name);
        args.put(OPENINAPP, openinapp);
		
		return mDb.update(DATABASE_TABLE, args, 
				ONLINEID + "=?", new String[] { String.valueOf(onlineid) }) > 0;
	}
	
	/**
	 * Sorts modifiedat descending and keeps one row, so the result is the largest stored value
	 * under the column's ordering; with rows "5" and "9" it returns "9".
	 */
	public String getEntryDate() throws SQLException {
		Cursor mCursor =
	            mDb.query(true, DATABASE_TABLE, new String[] {
		    				MODIFIEDAT}, null, 
		    			null, null, null, 
		    			MODIFIEDAT + " DESC", "1");
		
		
		if(mCursor!=null&&mCursor.moveToFirst()) {
			String modifiedat = mCursor.getString(mCursor.getColumnIndex("modifiedat"));
			mCursor.close();
			
			return modifiedat; 
		}
		mCursor.close();
		
		// An empty table falls through to this default.
		return "0";
	}
	
	/**
	 * Collects each distinct onlineid in the order the cursor returns them; an empty table gives
	 * an empty list, never null.
	 */
	public ArrayList<String> getWebURLsIds() {
		ArrayList<String> IdsList = new ArrayList<>();
		
		Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] {
				ONLINEID}, null, 
				null, null, null, 
				null, null);
		
		 
		 
		if(cursor.moveToFirst()){
			int	x = 0;
			do { 
			    String tmpId = cursor.getString(0);
			    
			    IdsList.add(tmpId);
			    x++;  
			} while(cursor.moveToNext());
		}
		cursor.close();
		
		return IdsList;
	}
	
	public ArrayList<HashMap<String, String>> getWebUrlsInfo() {
		ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
		
		// Distinct over weblink, name and openinapp, so rows sharing all three collapse into one
		// map. Results come highest priority first.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[] {
				WEBLINK, NAME, OPENINAPP}, null, 
				null, null, null, 
				PRIORITY + " DESC", null);
		
		 
		if(cursor.moveToFirst()) {
			do { 
			    HashMap<String, String> tmpMap = new HashMap<>();
			    
			    // Indexes 0, 1 and 2 follow the projection order above, and each map's keys repeat
			    // the column names.
			    tmpMap.put("weblink", cursor.getString(0));
			    tmpMap.put("name", cursor.getString(1));
			    tmpMap.put("openinapp", cursor.getString(2));
			    
					
			    mylist.add(tmpMap);
			} while(cursor.moveToNext());
		}
		cursor.close();
		
		return mylist;
	}
}
