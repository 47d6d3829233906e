package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/* database connector for News table */
public class NewsDataManipulator {
	
	public static final String MODIFIEDAT = "modifiedat";
	public static final String ONLINEID = "onlineid";

	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String IMAGE = "image";
	public static final String PRIORITY = "priority";
	// Database table
	public static final String DATABASE_TABLE = "News";
	private final Context mCtx;
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	/**
	 * Opens the same database file and version as DBAdapter but creates and migrates nothing, so
	 * the News table must already exist when open() runs.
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
	 * @param ctx the Context within which to work
	 */
	public NewsDataManipulator(Context ctx) {
		this.mCtx = ctx;
	}
	/**
	 * Open the database for reading and writing.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could not be opened
	 */
	public NewsDataManipulator open() throws SQLException {
		// Every query and write below goes through mDb, so open() must be called before any of
		// them and close() after.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	public void close() {
		mDbHelper.close();
	}
	/**
	 * Create a new news entry using the parameters provided. If the entry is
	 * successfully created return the new rowId, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createEntry(String onlineid,String modifiedat,String title,
							String description,String image,String priority){
		ContentValues initialValues = new ContentValues();
		initialValues.put(ONLINEID,onlineid);
		initialValues.put(MODIFIEDAT,modifiedat);
		initialValues.put(TITLE,title);
		initialValues.put(DESCRIPTION,description);
		initialValues.put(IMAGE,image);
		initialValues.put(PRIORITY,priority);
		// Returns -1 on failure rather than throwing. No check for an existing onlineid is made
		// here.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	/**
	 * Delete the entry with the given online id
	 * 
	 * @param onlineid online id of entry to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteEntry(String onlineid) {
		// Removes every row with this onlineid. The id is bound as an argument rather than spliced
		// into the SQL.
		return mDb.delete(DATABASE_TABLE, ONLINEID + "=?", new String[] { onlineid }) > 0;
	}
	
	/**
	 * Update the entry with the given online id using the details provided.
	 * 
	 * @return true if the entry was successfully updated, false otherwise
	 */
	public boolean updateEntry(String onlineid,String modifiedat,String title,
			String description,String image,String priority) {
		ContentValues args = new ContentValues();
		args.put(ONLINEID,onlineid);
		args.put(MODIFIEDAT,modifiedat);
		args.put(TITLE,title);
		args.put(DESCRIPTION,description);
		args.put(IMAGE,image);
		args.put(PRIORITY,priority);
		return mDb.update(DATABASE_TABLE, args, ONLINEID + "=?", new String[] { onlineid }) > 0;
	}
	/**
	 * Return the most recent modification date
	 * 
	 * @return latest modifiedat value, or "0" if there are no entries
	 * @throws SQLException on database error
	 */
	public String getEntryDate() throws SQLException {
		String modifiedat = "0";
		// Distinct, highest modifiedat first, at most one row. An empty table leaves the "0"
		// default.
		Cursor mCursor =mDb.query(true, DATABASE_TABLE,new String[] {MODIFIEDAT},null,
						null, null, null,MODIFIEDAT + " DESC","1");
		if (mCursor != null && mCursor.moveToFirst()) {
			modifiedat=mCursor.getString(mCursor.getColumnIndex(MODIFIEDAT));
		}
		mCursor.close();
		return modifiedat;
	}
	
	/**
	 * Return news ids
	 * 
	 * @return Arraylist ids
	 * 
	 */
	public ArrayList<String> getNewsIds() {
		ArrayList<String> ids=new ArrayList<String>();
		Cursor mCursor =
				mDb.query(true, DATABASE_TABLE, new String[] { ONLINEID}, 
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
	 * Return ArrayList<HashMap<String, String>> of all news
	 * 
	 * @return arraylist containing hashmap with newsItem details
	 */
	public ArrayList<HashMap<String, String>> getNewsInfo() {
		ArrayList<HashMap<String, String>> newsItem = new ArrayList<HashMap<String, String>>();
		Cursor mCursor =
				mDb.query(DATABASE_TABLE, new String[] { TITLE,DESCRIPTION,IMAGE,MODIFIEDAT}, 
					null,null, null, null, "CAST(" + PRIORITY + " AS INTEGER) DESC");
		if (mCursor.moveToFirst()) {
			do {
				HashMap<String, String> hMap = new HashMap<String, String>();
				// Map keys are fixed literals that callers read back. Note that modifiedat is
				// exposed under "date", not its column name.
				hMap.put("title", mCursor.getString(0));
				hMap.put("description", mCursor.getString(1));
				hMap.put("image", mCursor.getString(2));
				hMap.put("date", mCursor.getString(3));
				newsItem.add(hMap);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return newsItem;
	}
}
