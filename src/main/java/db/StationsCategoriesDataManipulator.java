/*
 * Keeps the StationsCategories table in the shared radio3dsdb SQLite database, where each category
 * row has an onlineid, a name, a parent id and an ordering. After open stores a writable handle,
 * callers can insert rows, wipe the table with deleteFrom, and list the children of one parent as
 * id and name maps. Those results are sorted by the numeric value of ordering.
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

public class StationsCategoriesDataManipulator {
	
	/**
	 * These fields are null until open, so any other method called earlier throws
	 * NullPointerException.
	 */
	private DatabaseHelper mDbHelper;	
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
    public static final String ONLINEID = "onlineid";
    public static final String NAME = "name";    
    public static final String PARENT = "parent";
    public static final String ORDERING = "ordering";

    public static final String DATABASE_TABLE = "StationsCategories";   
	
	public StationsCategoriesDataManipulator(Context ctx){
		this.mCtx = ctx;
	}
	
	
	public StationsCategoriesDataManipulator open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		mDbHelper.close();
	}
	
	
    /**
     * Inserts a single category row and returns its row ID, or -1 if SQLite refuses it.
     */
    public long createEntry(String onlineid, String name, String parent,String ordering) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ONLINEID, onlineid);
        initialValues.put(NAME, name);
        initialValues.put(PARENT, parent);
        initialValues.put(ORDERING, ordering);
        
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

   
    /**
     * Removes every row of the table. This is the only delete the class offers, so callers replace
     * categories by clearing and reinserting.
     */
    public void deleteFrom() {       
    	mDb.execSQL("DELETE FROM StationsCategories");
    }
	
	
	
    /**
     * String.valueOf turns a null parentId into the text "null", which only matches rows storing
     * that text. The integer cast sorts ordering "2" before "10". Result maps use the keys "id"
     * and "name", not the column constants.
     */
    public ArrayList<HashMap<String,String>>  getParentCategory(String parentId) { 
        ArrayList<HashMap<String, String>> stationFilerArrayList = new ArrayList<HashMap<String, String>>();
        Cursor cursor = mDb.query(true, DATABASE_TABLE, new String[]{ONLINEID, NAME},  PARENT + "=?",new String[]{String.valueOf(parentId)},null,null,"CAST(" + ORDERING + " AS INTEGER) ASC",null);

        if (cursor.moveToFirst()) {
            do {
                 HashMap<String, String> tmpMap = new HashMap<String, String>();

                 tmpMap.put("id", cursor.getString(0));
                 tmpMap.put("name", cursor.getString(1));
                 
                 stationFilerArrayList.add(tmpMap);

            } while (cursor.moveToNext());
        }
        
        cursor.close();
        
        return stationFilerArrayList;
    }

	
	
	
	
	/**
	 * Opens radio3dsdb at version 1 and creates no tables, so StationsCategories must already
	 * exist in the file.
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
