/*
 * Keeps text messages in the Messages table of the shared application database, each row holding
 * an online id, a modification stamp and the message text. Callers construct it with a Context and
 * call open(), so mDb is set before any data method runs, and call close() at the end. Rows are
 * created, updated and deleted by onlineid. The readers return the distinct ids, the latest stamp,
 * or every message newest first, as plain lists and maps.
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

public class MessagesDataManipulator { 

public static final String DATABASE_TABLE = "Messages";
	
	public static final String ONLINEID = "onlineid";
	public static final String MODIFIEDAT = "modifiedat";
	public static final String MESSAGE = "message";
		
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;
	
	/**
	 * Opens the database file named by DBAdapter without creating any table, since onCreate and
	 * onUpgrade are empty.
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
	
	public MessagesDataManipulator(Context ctx) {
		this.mCtx = ctx;
	}
	
	public MessagesDataManipulator open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		mDbHelper.close();
	}
	
	/**
	 * Returns the new row id, or -1 if the insert fails; nothing here prevents a second row with
	 * the same id.
	 */
	public long createEntry(String onlineid, String modifiedat, String message) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(ONLINEID, onlineid);
		initialValues.put(MODIFIEDAT, modifiedat);
   		initialValues.put(MESSAGE, message);
		
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	   
	public boolean deleteEntry(String onlineid) {
        // a null id matches no row
        if (onlineid == null) {
            return false;
        }
        // True when at least one row with this id was removed.
        return mDb.delete(DATABASE_TABLE, ONLINEID + "=?", new String[] {onlineid}) > 0;
    }
	
	   /**
	    * Replaces the id, stamp and text of every row with this id, writing null wherever an
	    * argument is null.
	    */
	   public boolean updateEntry(String onlineid, String modifiedat, String message) {
		   
		  	ContentValues args = new ContentValues();
		  	args.put(ONLINEID, onlineid);
		  	args.put(MODIFIEDAT, modifiedat);
		  	args.put(MESSAGE, message);
		 
		  	// a null id matches no row
		  	if (onlineid == null) {
		  		return false;
		  	}
		 	return mDb.update(DATABASE_TABLE, args, ONLINEID + "=?", new String[] {onlineid}) > 0;
	   }	
	
	   /**
	    * Newest stamp by a descending sort of modifiedat limited to one row; an empty table gives
	    * "0".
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

   public ArrayList<String> getMessagesIds() {
	
		ArrayList<String> messagesIds = new ArrayList<String>();
		// DISTINCT returns each stored id once, even if several rows share it.
		Cursor constMessagesIds = mDb.query(true, DATABASE_TABLE, new String[] {
				ONLINEID}, null,null, null, null, null, null);

	    int x = 0;
	    if (constMessagesIds.moveToFirst()) {
	        do {
	            String value = constMessagesIds.getString(0);
				  messagesIds.add(value);
	            x++;
	        } while (constMessagesIds.moveToNext());
	    }   	
	   
	    constMessagesIds.close();
		
		return messagesIds;
		
		}
   
   public ArrayList<HashMap<String, String>> getMessagesInfo() {
		
		ArrayList<HashMap<String, String>> allmessage = new ArrayList<HashMap<String, String>>();
		// Not distinct, so every message row is listed, newest modifiedat first.
		Cursor constallmessage = mDb.query(DATABASE_TABLE, new String[] {
				MODIFIEDAT, MESSAGE}, null, null, null, null, MODIFIEDAT + " DESC" );

			if (constallmessage.moveToFirst()) {
				do {
					HashMap<String, String> hMap = new HashMap<String, String>();
					// modifiedat is returned under the key date, and the message text under title.
					hMap.put("date", constallmessage.getString(0));
					hMap.put("title", constallmessage.getString(1));
				   	allmessage.add(hMap);
			    } while (constallmessage.moveToNext());
			}
			constallmessage.close();
			return allmessage;
	}
}
