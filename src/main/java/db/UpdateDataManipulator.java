/*
 * Keeps one stored pair of update id and application type in the UpdateTable table of the shared
 * app database, and reads each value back with a default when none is stored. open() must run
 * first because it sets the database handle that every other method uses, and close() releases it
 * through the helper. createEntry empties the table before each insert, so the two getters read
 * the latest pair.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UpdateDataManipulator {
    private static final String DATABASE_TABLE = "UpdateTable";

    public static final String UPDATEID = "updateid";
    public static final String APPLICATIONTYPE = "applicationtype";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private final Context mCtx;

    /**
     * Opens the database file and version named by DBAdapter. Both callbacks are empty, so this
     * helper creates and migrates no tables, and UpdateTable must already exist for inserts and
     * queries to succeed.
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
    public UpdateDataManipulator(Context ctx) {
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
    public UpdateDataManipulator open() throws SQLException {
        // A new helper is built on every call, so calling open() twice replaces the earlier helper
        // and handle without closing them.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        mDbHelper.close();
    }

    /**
     * Counts sqlite_master rows of type "table" with the given name. A null name, a null database
     * or a closed database returns false without querying, and a count of zero also gives false.
     */
    boolean isTableExists(SQLiteDatabase db, String tableName) {
        boolean isExist = true;
        if (tableName == null || db == null || !db.isOpen()) {
            isExist = false;
        } else {
            Cursor cursor = db.rawQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                    new String[] { "table", tableName });
            if (!cursor.moveToFirst()) {
                isExist = false;
            } else {
                int count = cursor.getInt(0);
                cursor.close();
                if (count <= 0) {
                    isExist = false;
                }
            }
        }
        return isExist;
    }

    public long createEntry(String updateid,
                            String applicationtype) {

        // Removes every existing row before inserting, which keeps the table at one row when
        // writes come only through here. With no table present the delete is skipped and the
        // insert below reports the failure.
        if (isTableExists(this.mDb, DATABASE_TABLE)) {
            this.mDb.execSQL("DELETE FROM "+DATABASE_TABLE);
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(UPDATEID, updateid);
        initialValues.put(APPLICATIONTYPE, applicationtype);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    public String getUpdateId() throws SQLException {
        // Distinct query with a limit of "1" and no ordering, so if several rows exist, which
        // update id comes back is up to SQLite.
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{
                        UPDATEID}, null, null,
                        null, null, null, "1");

        // Returned unchanged when the table has no rows, so an empty table yields "0".
        String updateid = "0";

        if (mCursor != null && mCursor.moveToFirst()) {
            updateid = mCursor.getString(mCursor.getColumnIndex("updateid"));
        }
        mCursor.close();
        return updateid;

    }

    public String getApplicationType() throws SQLException {
        Cursor mCursor =
                mDb.query(true, DATABASE_TABLE, new String[]{
                        APPLICATIONTYPE}, null, null,
                        null, null, null, "1");

        // Fallback when no row exists: an empty table makes this return "Starter" rather than
        // null.
        String applicationtype = "Starter";

        if (mCursor != null && mCursor.moveToFirst()) {
            applicationtype =
                  mCursor.getString(mCursor.getColumnIndex("applicationtype"));
        }
        mCursor.close();
        return applicationtype;

    }

}
