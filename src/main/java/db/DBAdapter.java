/*
 * Defines and creates the local SQLite schema for a radio app: fourteen tables for settings,
 * stations, schedules, news, social links, charts and play history. Each CREATE TABLE IF NOT
 * EXISTS statement is a constant string. The nested helper runs all of them every time it is
 * built, and the DBAdapter constructor builds it. Callers construct the adapter, call open() to
 * store a writable handle in the db field, and call close() to release the helper's connection.
 */
package db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {
	
    /**
     * Passed to SQLiteOpenHelper as the database file name, so changing it makes the app start
     * with a new, empty database file.
     */
    public static final String DATABASE_NAME = "radio3dsdb";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
	 * this value is higher.
	 */
	public static final int DATABASE_VERSION = 1;
	
	/**
	 * Table names are package-private so other classes in package db can use them in queries; they
	 * are also concatenated into the CREATE strings below.
	 */
	static final String TABLE_NAME_UPDATE = "UpdateTable";
	static final String TABLE_NAME_RADIOAPPINFO = "RadioAppInfo";
	static final String TABLE_NAME_SOCIALNETWORKS = "SocialNetworks";
	static final String TABLE_NAME_SOCIALNETWORKSAPP = "SocialNetworksApp";
	static final String TABLE_NAME_PROGRAM = "Program";
	static final String TABLE_NAME_NEWS = "News";
	static final String TABLE_NAME_STATIONS = "Stations";
	static final String TABLE_NAME_MESSAGES = "Messages";
	static final String TABLE_NAME_INAPP = "InApp";
	static final String TABLE_NAME_STATIONSCATEGORIES = "StationsCategories";
	static final String TABLE_NAME_PRODUCERS = "Producers";
    static final String TABLE_NAME_RECENTLYPLAYED = "RecentlyPlayed"; 
    static final String TABLE_NAME_WEBURLS = "WebUrls"; 
    static final String TABLE_NAME_CHARTS = "Charts"; 
	
	/**
	 * Each fragment must end with ", " or a closing parenthesis, because the pieces are joined
	 * with no separator; a missing comma would merge two column definitions into one.
	 */
	private static final String CREATE_TABLE_UPDATE =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_UPDATE + " " + 
        "(id INTEGER PRIMARY KEY autoincrement, " +
        "updateid TEXT, " + "applicationtype TEXT);";
        
        /**
         * Because of IF NOT EXISTS, a column added here reaches only databases where this table
         * does not exist yet; an existing table keeps its old columns.
         */
        private static final String CREATE_TABLE_RADIOAPPINFO =
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_RADIOAPPINFO + " " + 
    		"(id INTEGER PRIMARY KEY autoincrement, " + 
    		"onlineid TEXT, " + "modifiedat TEXT, " + "phone TEXT, " + 
    		"email TEXT, " + "website TEXT, " + "about TEXT, " +
    		"enableadmob TEXT, " + "admobpublisheridandroid TEXT, " +
    		"enableweather TEXT, " + "weatherapiid TEXT, " + 
    		"enableshoutbox TEXT, " + "shoutboxlink TEXT, " +
    		"enableInterstitial TEXT, " + "interstitialAndroid TEXT, " +
    		"enablerecord TEXT, " +  "metaalbum_link TEXT, " + 
    		"enablemetadata TEXT, " + "enablemetadatacover TEXT, " + 
    		"enableprogram TEXT, " + "enablealarm TEXT, " + 
    		"enablerss TEXT, " + "rsslink TEXT, " + "logolink TEXT, " +
    		"backgroundlink TEXT, " + "enableshare TEXT, " + 
    		"enablerecentlyplayed TEXT, " + "enablephotogallery TEXT, " +
    		"nostationimage TEXT, " + "blurredbackground TEXT, " +
    		"enablerating TEXT, " + "longitude TEXT, " + "latitude TEXT, " +
    		"mapslink TEXT, " + "contact TEXT, " + "timezone TEXT)";
    
    
  
    /**
     * Same columns as SocialNetworksApp plus a station column, so links can be stored per station
     * as well as for the whole app.
     */
    private static final String CREATE_TABLE_SOCIALNETWORKS =
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SOCIALNETWORKS + " " +
    		"(id INTEGER PRIMARY KEY autoincrement, " +
    		"onlineid TEXT, " + "modifiedat TEXT, " + "imagelink TEXT, " +
    		"sociallink TEXT, " + "priority TEXT, " + "name TEXT, " +
    		"station TEXT)";
    
    private static final String CREATE_TABLE_SOCIALNETWORKSAPP =
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SOCIALNETWORKSAPP + " " +
    		"(id INTEGER PRIMARY KEY autoincrement, " +
    		"onlineid TEXT, " + "modifiedat TEXT, " + "imagelink TEXT, " +
    		"sociallink TEXT, " + "priority TEXT, " + "name TEXT)";
        
    /**
     * timestart and timeend are the only INTEGER data columns in the schema, so SQLite compares
     * and sorts them as numbers rather than as text.
     */
    private static final String CREATE_TABLE_PROGRAM =
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PROGRAM + " " +
    		"(id INTEGER PRIMARY KEY autoincrement, " +
    		"onlineid TEXT, " + "modifiedat TEXT, " + "title TEXT, " +
    		"description TEXT, " + "timestart INTEGER, " + "timeend INTEGER, " +
    		"day TEXT, " + "image TEXT, " + "station TEXT)";
    
    private static final String CREATE_TABLE_NEWS = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_NEWS + " " + 
    		"(id INTEGER PRIMARY KEY autoincrement, " + 
    		"onlineid TEXT, " + "modifiedat TEXT, " + "title TEXT, " + 
    		"description TEXT, "  + "image TEXT, " + "priority TEXT)";
    
    private static final String CREATE_TABLE_STATIONS = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_STATIONS + " " + 
    		"(id INTEGER PRIMARY KEY autoincrement, " + 
    		"onlineid TEXT, " + "modifiedat TEXT, " + "name TEXT, " + 
    		"moto TEXT, "  + "streaminglink TEXT, " + "codec TEXT, " + 
    		"logo TEXT, " + "priority TEXT, "+ "rsslink TEXT, "+
    		"photogallery TEXT, " + "categoryfiltering TEXT)";
        
        private static final String CREATE_TABLE_MESSAGES = 
        		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_MESSAGES + " " + 
        		"(id INTEGER PRIMARY KEY autoincrement, " + 
        		"onlineid TEXT, " + "modifiedat TEXT, " + "message TEXT)";
        
        private static final String CREATE_TABLE_INAPP = 
        		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_INAPP + " " + 
        		"(id INTEGER PRIMARY KEY autoincrement, " + 
        		"onlineid TEXT, " + "modifiedat TEXT, " + 
        		"imagetype TEXT, " + "imagelink TEXT, " + "imagename TEXT, " +
        		"linktoadv TEXT" +")";
    
    /**
     * Unlike most tables, this one has no modifiedat column.
     */
    private static final String CREATE_TABLE_STATIONSCATEGORIES = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_STATIONSCATEGORIES + " " + 
    		"(id INTEGER PRIMARY KEY autoincrement, " + 
    		"onlineid TEXT, " + "name TEXT, " + 
    		"parent TEXT, " + "ordering TEXT" + ")";
    
    private static final String CREATE_TABLE_PRODUCERS = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_PRODUCERS + " " + 
    		"(id INTEGER PRIMARY KEY autoincrement, " + 
    		"onlineid TEXT, " + "modifiedat TEXT, " + "title TEXT, " + 
    		"description TEXT, "  + "image TEXT, " + "station TEXT, " + 
    		"priority TEXT)";
    
    /**
     * Has no onlineid, so rows are told apart only by the local autoincrement id; the timestamp
     * column is named datemodified here, not modifiedat.
     */
    private static final String CREATE_TABLE_RECENTLYPLAYED = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_RECENTLYPLAYED + " " + 
    		"(id INTEGER PRIMARY KEY autoincrement, " + 
    		"artist TEXT, " + "song TEXT, " + 
    		"station TEXT, " + "datemodified TEXT, "  +
    		"time TEXT)";
    
    private static final String CREATE_TABLE_WEBURLS = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_WEBURLS + " " + 
    		"(id INTEGER PRIMARY KEY autoincrement, " + 
    		"onlineid TEXT, " + "modifiedat TEXT, " + 
    		"weblink TEXT, " + "priority TEXT, "  +
    		"name TEXT, " + "openinapp TEXT)";
    
    private static final String CREATE_TABLE_CHARTS = 
    		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CHARTS + " " + 
    		"(id INTEGER PRIMARY KEY autoincrement, " + 
    		"onlineid TEXT, " + "modifiedat TEXT, " +
    		"priority TEXT, "+
    		"artist TEXT, " + "song TEXT, "  +
    		"videolink TEXT, " + "station TEXT)";
    

    /**
     * Kept only to build the helper in the constructor.
     */
    private final Context context; 
    
    private DatabaseHelper DBHelper;
    /**
     * Set by open(); it stays null until open() has been called.
     */
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        // Building the helper opens the database and creates any missing tables at once, so this
        // constructor does disk I/O and fails if the database cannot be opened.
        DBHelper = new DatabaseHelper(context);
    }
        
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            // A null cursor factory makes queries use the default cursor class.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            
            // tables are created with IF NOT EXISTS, so this runs on every construction
            SQLiteDatabase db = getWritableDatabase();
            // On a brand-new file, getWritableDatabase has already called onCreate itself, so on a
            // first run every statement executes twice; IF NOT EXISTS turns the second pass into a
            // no-op.
            onCreate(db);
            
        }

        /**
         * No table references another, so the order of these statements does not matter.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	
        	db.execSQL(CREATE_TABLE_UPDATE);
        	db.execSQL(CREATE_TABLE_RADIOAPPINFO);
        	db.execSQL(CREATE_TABLE_SOCIALNETWORKS);
        	db.execSQL(CREATE_TABLE_SOCIALNETWORKSAPP); 
        	db.execSQL(CREATE_TABLE_PROGRAM);
        	db.execSQL(CREATE_TABLE_NEWS);
        	db.execSQL(CREATE_TABLE_STATIONS);
        	db.execSQL(CREATE_TABLE_MESSAGES); 
        	db.execSQL(CREATE_TABLE_INAPP); 
        	db.execSQL(CREATE_TABLE_STATIONSCATEGORIES); 
        	db.execSQL(CREATE_TABLE_PRODUCERS); 
        	db.execSQL(CREATE_TABLE_RECENTLYPLAYED);
        	db.execSQL(CREATE_TABLE_WEBURLS);
        	db.execSQL(CREATE_TABLE_CHARTS);
        }

        /**
         * With an empty body, raising DATABASE_VERSION leaves existing tables and rows unchanged;
         * only tables that are missing entirely get created, through the constructor's onCreate
         * call.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            
        }
    }    
    
    /**
     * Returns this so construction and opening can be chained, as in new DBAdapter(ctx).open();
     * the helper returns the connection it already opened in its constructor.
     */
    public DBAdapter open() throws SQLException 
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }
   
    /**
     * Closes the helper's connection, which the db field also points to, so open() must be called
     * again before that handle is used.
     */
    public void close() 
    {
        DBHelper.close();
    }
}
