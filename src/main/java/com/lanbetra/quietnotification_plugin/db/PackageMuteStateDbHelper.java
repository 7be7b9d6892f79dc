/*
 * Keeps a mute flag per package name in its own SQLite file, with one row per package because the
 * package column is the primary key. Callers get the shared instance through get and call set,
 * which checks whether the package has a row and then inserts or updates it; queryPackage lists
 * the packages in a given state. Each read or write opens the database, runs one statement and
 * closes it again, all while holding the helper's monitor. Failures are printed and reported as
 * false or an empty list, not thrown.
 */
package com.lanbetra.quietnotification_plugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the mute state of each package.
 *
 */
public class PackageMuteStateDbHelper extends SQLiteOpenHelper {
    private final static String TAG = PackageMuteStateDbHelper.class.getSimpleName();
    private static final String DB_NAME = "package_mute_state.db";
    private static final int DB_VERSION = 1;
    private static final String TB_NAME = "package_mute_state_table";
    private static final String KEY_PACKAGE = "key_package";
    private static final String KEY_MUTE_STATE = "key_mute_state";
    /**
     * key_mute_state holds whatever state set was given; the shown callers pass STATE_MUTE or
     * STATE_UNMUTE.
     */
    private static final String SQL_CREATE = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s TEXT PRIMARY KEY, %3$s INTEGER);",
            TB_NAME, KEY_PACKAGE, KEY_MUTE_STATE);
    private static final String SQL_DROP = String.format("DROP TABLE IF EXISTS %1$s", TB_NAME);
    public static final int STATE_MUTE = 1;
    public static final int STATE_UNMUTE = 0;

    private static PackageMuteStateDbHelper sInstance;

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "DB::onCreate " + db);
        db.execSQL(SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops the table before recreating it, so any version change discards every stored mute
        // state.
        db.execSQL(SQL_DROP);
        db.execSQL(SQL_CREATE);
    }

    PackageMuteStateDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates the instance with the Context of the first call and returns that same instance
     * afterwards, whatever context later calls pass.
     */
    public static PackageMuteStateDbHelper get(Context context) {
        if (sInstance == null) {
            sInstance = new PackageMuteStateDbHelper(context);
        }
        return sInstance;
    }

    /**
     * Returns false both when the package is absent and when the query throws. Queries and writes
     * lock the helper, so one thread's close never lands in another thread's query.
     */
    public synchronized boolean queryPackageExist(String pkg) {
        SQLiteDatabase dbReader = null;
        Cursor c = null;
        boolean res = false;
        try {
            dbReader = getReadableDatabase();
            String[] columns = new String[]{KEY_PACKAGE};
            String selection = KEY_PACKAGE + "=?";
            String[] selectionArgs = new String[]{pkg};

            c = dbReader.query(TB_NAME, columns, selection, selectionArgs, null, null, null);

            // Only the row count matters; with the primary key there is at most one match.
            res = c.getCount() > 0 ? true : false;
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (dbReader != null) {
                // Closing after each call means the next call reopens the database.
                dbReader.close();
            }
        }

        Log.i(TAG, "MUTE::queryPackageExist " + pkg + ", " + res);

        return res;
    }

    /**
     * Returns the packages whose stored state equals muteState; for example,
     * queryPackage(STATE_UNMUTE) lists those stored as 0. The state is bound as text, and SQLite
     * converts it to a number against the INTEGER column. No match or a failed query gives an
     * empty list.
     */
    public synchronized List<String> queryPackage(int muteState) {
        Log.i(TAG, "MUTE::queryPackage " + muteState);
        SQLiteDatabase dbReader = null;
        Cursor c = null;
        List<String> res = new ArrayList<String>();

        try {
            dbReader = getReadableDatabase();
            String[] columns = new String[]{KEY_PACKAGE};
            String selection = KEY_MUTE_STATE + "=?";
            String[] selectionArgs = new String[]{muteState + ""};

            c = dbReader.query(TB_NAME, columns, selection, selectionArgs, null, null, null);
            while(c.moveToNext()) {
                String pkg = c.getString(c.getColumnIndex(KEY_PACKAGE));
                res.add(pkg);
                Log.i(TAG, "MUTE::queryPackage " + pkg);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (dbReader != null) {
                dbReader.close();
            }



        }

        return res;
    }

    private boolean insert(String pkg, int muteState) {
        Log.i(TAG, "MUTE::insert " + pkg);
        boolean res = false;
        // When this helper came from get, sInstance is this same object, so this lock is the one
        // the synchronized query methods take.
        synchronized(sInstance) {
            SQLiteDatabase dbWriter = null;
            try {
                dbWriter = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(KEY_PACKAGE, pkg);
                cv.put(KEY_MUTE_STATE, muteState);
                // insert reports -1 instead of throwing, for example when the package already has
                // a row, since key_package is the primary key.
                long id = dbWriter.insert(TB_NAME, null, cv);
                res = (id == -1) ? false : true;
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            } finally {
                if (dbWriter != null) {
                    dbWriter.close();
                }
            }
        }
        return res;
    }

    /**
     * Changes the state of an existing row and returns true when at least one row changed; for a
     * package with no row it stores nothing and returns false.
     */
    private boolean update(String pkg, int muteState) {
        Log.i(TAG, "MUTE::update " +  pkg);
        boolean res = false;
        synchronized(sInstance) {
            SQLiteDatabase dbWriter = null;
            try {
                dbWriter = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put(KEY_MUTE_STATE, muteState);
                String whereClause = KEY_PACKAGE + "=?";
                String[] whereArgs = new String[]{pkg};
                int updatedRows = dbWriter.update(TB_NAME, cv, whereClause, whereArgs);
                res = updatedRows > 0 ? true : false;
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            } finally {
                if (dbWriter != null) {
                    dbWriter.close();
                }
            }
        }
        return res;
    }

    public boolean set(String pkg, int muteState) {
        // For a new package, set(pkg, STATE_MUTE) inserts (pkg, 1), and a later set(pkg,
        // STATE_UNMUTE) updates that row to 0. A failed existence query reads as absent, so set
        // then tries an insert.
        return !queryPackageExist(pkg) ? insert(pkg, muteState) : update(pkg, muteState);
    }
}
