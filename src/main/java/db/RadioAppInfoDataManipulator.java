/*
 * Reads and writes one table of app settings in the shared database, one row per online id, with
 * every setting (contact details, links, feature flags, coordinates, time zone) stored as a
 * string. A caller constructs it with a Context, must call open() before any other method because
 * mDb stays null until then, and calls close() when done. createEntry and updateEntry copy each
 * parameter into the column of the same name. getEntryDate and getRadioAppInfoId report what is
 * stored. getInfo and getInterstitial return open cursors that the caller owns and must close.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/* database connector for radio station table*/
public class RadioAppInfoDataManipulator {

	/**
	 * Each constant is the exact column name, used both as a ContentValues key and in query
	 * projections, so changing a value changes which column is read or written; note
	 * ENABLEINTERSTITIAL and INTERSTITIALANDROID are mixed case.
	 */
	public static final String MODIFIEDAT = "modifiedat";
	public static final String ONLINEID = "onlineid";
	public static final String PHONE = "phone";
	public static final String EMAIL = "email";
	public static final String WEBSITE = "website";
	public static final String ABOUT = "about";
	public static final String ENABLEADMOB = "enableadmob";
	public static final String ADMOBPUBLISHERIDANDROID = "admobpublisheridandroid";
	public static final String ENABLEWEATHER = "enableweather";
	public static final String WEATHERAPIID = "weatherapiid";
	public static final String ENABLESHOUTBOX = "enableshoutbox";
	public static final String SHOUTBOXLINK = "shoutboxlink";
	public static final String ENABLEPROGRAM = "enableprogram";
	public static final String TIMEZONE = "timezone";
	public static final String ENABLEALARM = "enablealarm";
	public static final String BACKGROUNDLINK = "backgroundlink";
	public static final String ENABLESHARE = "enableshare";
	public static final String ENABLERECENTLYPLAYED = "enablerecentlyplayed";
	public static final String ENABLEPHOTOGALLERY = "enablephotogallery";
	public static final String BLURREDBACKGROUND = "blurredbackground";
	public static final String NOSTATIONIMAGE = "nostationimage";
	public static final String ENABLEMETADATA = "enablemetadata";
	public static final String ENABLEMETADATACOVER = "enablemetadatacover";
	public static final String LOGOLINK = "logolink";
	public static final String CONTACT = "contact";
	public static final String MAPSLINK = "mapslink";
	public static final String ENABLEINTERSTITIAL = "enableInterstitial";
	public static final String INTERSTITIALANDROID = "interstitialAndroid";
	public static final String METAALBUM_LINK = "metaalbum_link";
	public static final String ENABLERSS = "enablerss";
	public static final String RSSLINK = "rsslink";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String ENABLERECORD = "enablerecord";
	public static final String ENABLERATING = "enablerating";
	// Database table
	public static final String DATABASE_TABLE = "RadioAppInfo";

	/**
	 * Kept only so that open() can build the helper.
	 */
	private final Context mCtx;

	/**
	 * Both stay null until open() runs; calling close() or any query before open() throws
	 * NullPointerException.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Opens the database file named by DBAdapter.DATABASE_NAME at DBAdapter.DATABASE_VERSION;
	 * because onCreate and onUpgrade are empty, this class creates and migrates no tables, so the
	 * RadioAppInfo table must already exist when queries run.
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
	 * @param ctx
	 *            the Context within which to work
	 */
	public RadioAppInfoDataManipulator(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the database for reading and writing.
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could not be opened
	 */
	public RadioAppInfoDataManipulator open() throws SQLException {
		// getWritableDatabase creates or opens the file and throws if it cannot be opened for
		// writing, so a failed open() leaves mDb unset.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing the helper closes the database it handed out, so mDb must not be used after this
		// call until open() runs again.
		mDbHelper.close();
	}

	/**
	 * Create a new app info entry using the parameters provided. If the entry
	 * is successfully created return the new rowId, otherwise return
	 * a -1 to indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createEntry(String onlineid, String modifiedat, String phone,
			String email, String website, String about, String enableadmob,
			String admobpublisheridandroid, String enableweather,
			String weatherapiid, String enableshoutbox, String shoutboxlink,
			String enableInterstitial, String interstitialAndroid,
			String enablerecord, String metaalbum_link, String enablemetadata,
			String enablemetadatacover, String enableprogram,
			String enablealarm, String enablerss, String rsslink,
			String logolink, String backgroundlink, String enableshare,
			String enablerecentlyplayed, String enablephotogallery,
			String nostationimage, String blurredbackground,
			String enablerating, String longitude, String latitude,
			String mapslink, String contact, String timezone) {

		// Flags, coordinates and links all go in as text, exactly as the caller passes them; a
		// null argument stores SQL NULL in that column.
		ContentValues initialValues = new ContentValues();
		initialValues.put(ONLINEID, onlineid);
		initialValues.put(MODIFIEDAT, modifiedat);
		initialValues.put(PHONE, phone);
		initialValues.put(EMAIL, email);
		initialValues.put(WEBSITE, website);
		initialValues.put(ABOUT, about);
		initialValues.put(ENABLEADMOB, enableadmob);
		initialValues.put(ADMOBPUBLISHERIDANDROID, admobpublisheridandroid);
		initialValues.put(ENABLEWEATHER, enableweather);
		initialValues.put(WEATHERAPIID, weatherapiid);
		initialValues.put(ENABLESHOUTBOX, enableshoutbox);
		initialValues.put(SHOUTBOXLINK, shoutboxlink);
		initialValues.put(ENABLEINTERSTITIAL, enableInterstitial);
		initialValues.put(INTERSTITIALANDROID, interstitialAndroid);
		initialValues.put(ENABLERECORD, enablerecord);
		initialValues.put(METAALBUM_LINK, metaalbum_link);
		initialValues.put(ENABLEMETADATA, enablemetadata);
		initialValues.put(ENABLEMETADATACOVER, enablemetadatacover);
		initialValues.put(ENABLEPROGRAM, enableprogram);
		initialValues.put(ENABLEALARM, enablealarm);
		initialValues.put(ENABLERSS, enablerss);
		initialValues.put(RSSLINK, rsslink);
		initialValues.put(LOGOLINK, logolink);
		initialValues.put(BACKGROUNDLINK, backgroundlink);
		initialValues.put(ENABLESHARE, enableshare);
		initialValues.put(ENABLERECENTLYPLAYED, enablerecentlyplayed);
		initialValues.put(ENABLEPHOTOGALLERY, enablephotogallery);
		initialValues.put(NOSTATIONIMAGE, nostationimage);
		initialValues.put(BLURREDBACKGROUND, blurredbackground);
		initialValues.put(ENABLERATING, enablerating);
		initialValues.put(LONGITUDE, longitude);
		initialValues.put(LATITUDE, latitude);
		initialValues.put(MAPSLINK, mapslink);
		initialValues.put(CONTACT, contact);
		initialValues.put(TIMEZONE, timezone);

		// insert reports failure by returning -1 rather than throwing; nothing here checks whether
		// onlineid is already present, so a repeated id becomes a second row unless a table
		// constraint makes the insert fail.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the entry with the given online id
	 * 
	 * @param onlineid
	 *            online id of entry to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteEntry(String onlineid) {
		// The id is bound through the ? placeholder rather than joined into the SQL text; every
		// row with that id is removed, and the result is true if at least one was.
		return mDb.delete(DATABASE_TABLE, ONLINEID + "=?", new String[] { onlineid }) > 0;
	}

	/**
	 * Update the entry with the given online id using the details provided.
	 * 
	 * @return true if the entry was successfully updated, false otherwise
	 */
	public boolean updateEntry(String onlineid, String modifiedat,
			String phone, String email, String website, String about,
			String enableadmob, String admobpublisheridandroid,
			String enableweather, String weatherapiid, String enableshoutbox,
			String shoutboxlink, String enableInterstitial,
			String interstitialAndroid, String enablerecord,
			String metaalbum_link, String enablemetadata,
			String enablemetadatacover, String enableprogram,
			String enablealarm, String enablerss, String rsslink,
			String logolink, String backgroundlink, String enableshare,
			String enablerecentlyplayed, String enablephotogallery,
			String nostationimage, String blurredbackground,
			String enablerating, String longitude, String latitude,
			String mapslink, String contact, String timezone) {

		// Every column is overwritten, onlineid included (with the same value), so a partial
		// update is not possible; pass the current value for anything that should stay.
		ContentValues args = new ContentValues();
		args.put(ONLINEID, onlineid);
		args.put(MODIFIEDAT, modifiedat);
		args.put(PHONE, phone);
		args.put(EMAIL, email);
		args.put(WEBSITE, website);
		args.put(ABOUT, about);
		args.put(ENABLEADMOB, enableadmob);
		args.put(ADMOBPUBLISHERIDANDROID, admobpublisheridandroid);
		args.put(ENABLEWEATHER, enableweather);
		args.put(WEATHERAPIID, weatherapiid);
		args.put(ENABLESHOUTBOX, enableshoutbox);
		args.put(SHOUTBOXLINK, shoutboxlink);
		args.put(ENABLEINTERSTITIAL, enableInterstitial);
		args.put(INTERSTITIALANDROID, interstitialAndroid);
		args.put(ENABLERECORD, enablerecord);
		args.put(METAALBUM_LINK, metaalbum_link);
		args.put(ENABLEMETADATA, enablemetadata);
		args.put(ENABLEMETADATACOVER, enablemetadatacover);
		args.put(ENABLEPROGRAM, enableprogram);
		args.put(ENABLEALARM, enablealarm);
		args.put(ENABLERSS, enablerss);
		args.put(RSSLINK, rsslink);
		args.put(LOGOLINK, logolink);
		args.put(BACKGROUNDLINK, backgroundlink);
		args.put(ENABLESHARE, enableshare);
		args.put(ENABLERECENTLYPLAYED, enablerecentlyplayed);
		args.put(ENABLEPHOTOGALLERY, enablephotogallery);
		args.put(NOSTATIONIMAGE, nostationimage);
		args.put(BLURREDBACKGROUND, blurredbackground);
		args.put(ENABLERATING, enablerating);
		args.put(LONGITUDE, longitude);
		args.put(LATITUDE, latitude);
		args.put(MAPSLINK, mapslink);
		args.put(CONTACT, contact);
		args.put(TIMEZONE, timezone);
		// Returns false when no row has this id, for example one never inserted; if several rows
		// share the id, all receive the same values.
		return mDb.update(DATABASE_TABLE, args, ONLINEID + "=?",
				new String[] { onlineid }) > 0;
	}

	/**
	 * Return the most recent modification date
	 * 
	 * @return latest modifiedat value, or "0" if there are no entries
	 * @throws SQLException
	 *             on database error
	 */
	public String getEntryDate() throws SQLException {
		// Returned unchanged when the table has no rows.
		String modifiedat = "0";
		// Sorts the stored modifiedat values descending and keeps one, so the result is the
		// largest value by SQLite's comparison of what was stored.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE,
				new String[] { MODIFIEDAT }, null, null, null, null, MODIFIEDAT
						+ " DESC", "1");
		// moveToFirst is false on an empty result, which keeps the default "0".
		if (mCursor != null && mCursor.moveToFirst()) {
			modifiedat = mCursor
					.getString(mCursor.getColumnIndex(MODIFIEDAT));
		}
		mCursor.close();
		return modifiedat;
	}

	/**
	 * Return app info ids
	 * 
	 * @return Arraylist ids
	 * 
	 */
	public ArrayList<String> getRadioAppInfoId() {
		ArrayList<String> ids = new ArrayList<String>();
		// DISTINCT lists an id held by several rows only once; with no ORDER BY the order of ids
		// is unspecified.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE,
				new String[] { ONLINEID }, null, null, null, null, null, null);
		int x = 0;
		String onlineID;
		// On an empty table moveToFirst returns false, so the do-while body never runs and an
		// empty list is returned.
		if (mCursor.moveToFirst()) {
			do {
				onlineID = mCursor.getString(0);
				ids.add(onlineID);
				x = x + 1;
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		return ids;
	}

	/**
	 * Return the app info details
	 * 
	 * @return Cursor positioned to the first entry, if any
	 * @throws SQLException
	 *             on database error
	 */
	public Cursor getInfo() throws SQLException {

		// Projects 31 columns in a fixed order; the inline numbers are each column's cursor index,
		// e.g. ENABLEADMOB is 4, ENABLERSS 16 and TIMEZONE 30, so inserting a column here shifts
		// every later index that callers read by position. The interstitial columns are left out
		// and come from getInterstitial. With no ORDER BY and limit "1", which row is returned
		// when several exist is unspecified.
		Cursor mCursor = mDb
				.query(true,
						DATABASE_TABLE,
						new String[] { PHONE, EMAIL/* 0,1 */, WEBSITE, ABOUT/*
																			 * 2,
																			 * 3
																			 */,
								ENABLEADMOB/* 4 */, ADMOBPUBLISHERIDANDROID,/*
																			 * 5
																			 */
								ENABLEWEATHER,/* 6 */
								WEATHERAPIID,/* 7 */
								ENABLESHOUTBOX, SHOUTBOXLINK,/* 8,9 */
								ENABLERECORD, METAALBUM_LINK, ENABLEMETADATA,/*
																			 * 10
																			 * ,
																			 * 11
																			 * ,
																			 * 12
																			 */
								ENABLEMETADATACOVER, ENABLEPROGRAM,/*
																	 * 13 , 14
																	 */
								ENABLEALARM,/* 15 */
								ENABLERSS, RSSLINK, LOGOLINK, BACKGROUNDLINK,/*
																			 * 16
																			 * ,
																			 * 17
																			 * ,
																			 * 18
																			 * ,
																			 * 19
																			 */
								ENABLESHARE,/* 20 */
								ENABLERECENTLYPLAYED,/* 21 */
								ENABLEPHOTOGALLERY,
								NOSTATIONIMAGE,
								BLURREDBACKGROUND,/* 22,23,24 */
								ENABLERATING,/* 25 */
								LONGITUDE,
								LATITUDE,
								MAPSLINK,
								CONTACT, TIMEZONE/* 26,27,28,29,30 */}, null,
						null, null, null, null, "1");
		// Positions on the first row so callers can read at once; on an empty table moveToFirst
		// returns false and reads fail, so callers should check the cursor before reading and
		// close it afterwards.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return interstitial details for the app
	 * 
	 * @throws SQLException
	 */
	public Cursor getInterstitial() throws SQLException {
		// Unlike getInfo, this query orders by modifiedat descending, so with several rows the
		// interstitial settings of the newest one are returned, at indexes 0 and 1.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
				ENABLEINTERSTITIAL, INTERSTITIALANDROID }, null, null, null,
				null, MODIFIEDAT + " DESC", "1");
		// Same positioning rule as getInfo: an empty table leaves no row to read, and the caller
		// must close the returned cursor.
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
}
