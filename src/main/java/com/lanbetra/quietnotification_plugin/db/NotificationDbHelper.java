/*
 * Defines and opens the SQLite file behind NotificationDbDao: a notifications table keyed by
 * notification key, and a muted_app table of package names. onCreate creates both tables with
 * CREATE TABLE IF NOT EXISTS. onUpgrade is empty, so raising VERSION alone leaves existing tables
 * unchanged. getWritableDatabase is overridden so that a database that fails to open is deleted
 * and recreated empty.
 */
package com.lanbetra.quietnotification_plugin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper {

    // 数据库名
    public static final String DB_NAME = "notification_db.db";
    public static final int VERSION = 1;

    public static final String TABLE_NAME_NOTIFICATION = "notifications";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String APP_PKGNAME = "pkg_name";
    /**
     * Primary key of the notifications table; the DAO's delete by key relies on it to match a
     * single row.
     */
    public static final String NOTIFICATION_KEY = "key";
    public static final String APP_NAME = "app_name";
    public static final String NOTIFICATION_TAG = "tag";
    public static final String NOTIFICATION_TICKER = "ticker";
    public static final String NOTIFICATION_TITLE = "title";
    public static final String NOTIFICATION_CONTENT = "content";
    public static final String TIME = "time";

    public static final String TABLE_NAME_MUTED_APP = "muted_app";

    private Context mContext;

    /**
     * Holds the database most recently returned by getWritableDatabase.
     */
    private SQLiteDatabase mDataBase;

    public NotificationDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        mContext = context;


    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createNotificationTable(db);
        createMutedAppTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            mDataBase = super.getWritableDatabase();
        } catch (Exception e) {
            mContext.deleteDatabase(DB_NAME);
            mDataBase = super.getWritableDatabase();
        }

        return mDataBase;
    }

    public void createNotificationTable(SQLiteDatabase db) {
        StringBuffer sqlBuilder = new StringBuffer();
        // key is TEXT PRIMARY KEY, so there is at most one row per notification key, while
        // notification_id is a plain INTEGER and may repeat.
        sqlBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME_NOTIFICATION)
                .append("(");
        sqlBuilder.append(NOTIFICATION_ID + " INTEGER,");
        sqlBuilder.append(APP_PKGNAME + " TEXT,");
        sqlBuilder.append(NOTIFICATION_KEY + " TEXT PRIMARY KEY,");
        sqlBuilder.append(APP_NAME + " TEXT,");
        sqlBuilder.append(NOTIFICATION_TAG + " TEXT,");
        sqlBuilder.append(NOTIFICATION_TICKER + " TEXT,");
        sqlBuilder.append(NOTIFICATION_TITLE + " TEXT,");
        sqlBuilder.append(NOTIFICATION_CONTENT + " TEXT,");
        sqlBuilder.append(TIME + " INTEGER");
        sqlBuilder.append(")");
        db.execSQL(sqlBuilder.toString());
    }

    public void createMutedAppTable(SQLiteDatabase db) {
        StringBuffer sqlBuilder = new StringBuffer();
        // _id is the only key; pkg_name has no unique constraint, so the same package can be
        // stored more than once.
        sqlBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME_MUTED_APP)
                .append("(_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        sqlBuilder.append(APP_PKGNAME + " TEXT,");
        sqlBuilder.append(APP_NAME + " TEXT,");
        sqlBuilder.append(TIME + " INTEGER");
        sqlBuilder.append(")");
        db.execSQL(sqlBuilder.toString());
    }
}
