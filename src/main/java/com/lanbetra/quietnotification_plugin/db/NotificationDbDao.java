/*
 * Stores posted notifications in a SQLite table through one process-wide instance that owns a
 * writable database and its own write thread. Add, delete, delete-by-package and clear never touch
 * the database on the caller's thread. They wait until the write thread has published its Handler,
 * then queue a message, and WriteDbHandler runs the matching exec method there in the order the
 * messages were sent. Reads such as loadNotificationList run on the caller's thread. getInstance,
 * the reads and the writes all share sLock, so a read never overlaps a write or the close.
 * initMutedApp stands apart and only seeds per-package mute states in PackageMuteStateDbHelper.
 */
package com.lanbetra.quietnotification_plugin.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lanbetra.quietnotification_plugin.NotificationApplication;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.manager.AppManager;
import com.lanbetra.quietnotification_plugin.util.Logger;
import com.lanbetra.quietnotification_plugin.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;

public class NotificationDbDao {
    private static final String TAG = "NotificationDbDao";

    /**
     * Message codes the write thread dispatches on; each public write method sends exactly one of
     * them.
     */
    private static final int MSG_ID_ADD_NOTIFICATION = 1;
    private static final int MSG_ID_DELETE_NOTIFICATION = 2;
    private static final int MSG_ID_CLEAR_NOTIFICATION = 3;
    private static final int MSG_ID_DELETE_NOTIFICATION_BY_PKG = 4;

    private SQLiteDatabase mDatabase;
    private static NotificationDbDao sInstance;
    /**
     * Guards sInstance and every use of mDatabase, both on callers' threads and on the write
     * thread.
     */
    private static Object sLock = new Object();

    /**
     * Assigned from the write thread once its Looper is prepared, and null until then; volatile so
     * the polling loops in the public methods see the assignment.
     */
    private volatile WriteDbHandler mHandler;

    /**
     * Builds the DAO lazily from the application context; after closeDB has cleared sInstance, the
     * next call builds a new one.
     */
    public static NotificationDbDao getInstance() {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new NotificationDbDao(NotificationApplication.getContext());
            }
            return sInstance;
        }
    }

    /**
     * Runs inside getInstance's sLock block, so no caller can hold this DAO before mDatabase is
     * assigned, even though the write thread may already be running.
     */
    private NotificationDbDao(Context context) {
        initThread();
        NotificationDbHelper db = new NotificationDbHelper(context
                .getApplicationContext());
        mDatabase = db.getWritableDatabase();
    }

    /**
     * For each package in resolveInfos, stores STATE_MUTE unless the package is already recorded
     * as unmuted, is in AppManager.DEFAULT_UNMUTED_PACKAGES, is a system app, or is reported by
     * isProtectPackages. A package with a stored unmute state keeps it on every later call, and a
     * package listed twice is simply set to mute twice.
     */
    public void initMutedApp(Context context, List<ResolveInfo> resolveInfos){
        Log.i("App", "MUTE::initMutedApp");
        // Read once before the loop, so mute states written inside the loop do not change which
        // packages are skipped.
        List<String> unmuteList = PackageMuteStateDbHelper.get(context).queryPackage(PackageMuteStateDbHelper.STATE_UNMUTE);
        for (ResolveInfo info : resolveInfos) {
            String pkg = info.activityInfo.packageName;
            if (!unmuteList.contains(pkg)
                    && !AppManager.DEFAULT_UNMUTED_PACKAGES.contains(pkg)
                    && !SystemUtil.isSystemApp(context, pkg)
                    && !AppManager.getIns(context).isProtectPackages(pkg)) {
                PackageMuteStateDbHelper.get(context).set(pkg, PackageMuteStateDbHelper.STATE_MUTE);
            }
        }
    }

    /**
     * Looper.prepare must come before the Handler is built so the Handler binds to this thread;
     * loop() then blocks, running queued messages one at a time until closeDB's runnable quits the
     * Looper.
     */
    private void initThread() {
        Thread writeThread = new Thread() {
            public void run() {
                Looper.prepare();
                mHandler = new WriteDbHandler();
                Looper.loop();
            }
        };
        writeThread.start();
    }

    public void addNotification(NotificationBean notificationBean) {
        // mHandler is null only in the short window before the write thread first runs; polling
        // every 50 ms waits it out, and an interrupt only ends one sleep early while the loop
        // keeps waiting. Every method that sends to the handler starts with this same wait.
        while (mHandler == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_ID_ADD_NOTIFICATION;
        // The message holds a reference to the bean, so the fields it has when the write thread
        // runs the message are what get stored.
        msg.obj = notificationBean;
        mHandler.sendMessage(msg);
    }

    public void deleteNotification(String key) {
        while (mHandler == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_ID_DELETE_NOTIFICATION;
        // The key column is the notifications table's primary key, so at most one row matches.
        msg.obj = key;
        mHandler.sendMessage(msg);
    }

    public void deleteNotificationByPkg(String pkg) {
        while (mHandler == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_ID_DELETE_NOTIFICATION_BY_PKG;
        // Removes every stored notification of the package, however many rows that is.
        msg.obj = pkg;
        mHandler.sendMessage(msg);
    }

    public void clearNotification() {
        while (mHandler == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_ID_CLEAR_NOTIFICATION;
        // No payload; the handler empties the whole notifications table.
        mHandler.sendMessage(msg);
    }

    /**
     * Returns every stored row with a non-empty package name, in whatever order the query yields
     * since no ORDER BY is given; an empty table gives an empty list.
     */
    public ArrayList<NotificationBean> loadNotificationList() {
        ArrayList<NotificationBean> notificationList = new ArrayList<NotificationBean>();

        Cursor cursor;
        // Held for the whole read, so a write on the write thread cannot run between the query and
        // the last moveToNext.
        synchronized (sLock) {
            cursor = mDatabase.query(NotificationDbHelper.TABLE_NAME_NOTIFICATION,
                    null, null, null, null, null, null);
            if (cursor != null) {
                // An empty result closes the cursor and leaves the list empty.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else if (cursor.moveToFirst()) {
                    do {
                        NotificationBean notificationBean = new NotificationBean();

                        int notificationId = cursor.getInt(cursor
                                .getColumnIndex(NotificationDbHelper.NOTIFICATION_ID));
                        long postTime = cursor
                                .getLong(cursor.getColumnIndex(NotificationDbHelper.TIME));
                        String pkgName = cursor.getString(cursor
                                .getColumnIndex(NotificationDbHelper.APP_PKGNAME));
                        String tag = cursor
                                .getString(cursor.getColumnIndex(NotificationDbHelper.NOTIFICATION_TAG));
                        String ticker = cursor.getString(cursor
                                .getColumnIndex(NotificationDbHelper.NOTIFICATION_TICKER));
                        String title = cursor.getString(cursor
                                .getColumnIndex(NotificationDbHelper.NOTIFICATION_TITLE));
                        String content = cursor
                                .getString(cursor
                                        .getColumnIndex(NotificationDbHelper.NOTIFICATION_CONTENT));
                        String key = cursor
                                .getString(cursor
                                        .getColumnIndex(NotificationDbHelper.NOTIFICATION_KEY));

                        notificationBean.setId(notificationId);
                        notificationBean.setKey(key);
                        notificationBean.setPkg(pkgName);
                        notificationBean.setTicker(ticker);
                        notificationBean.setTitle(title);
                        notificationBean.setPostTime(postTime);
                        notificationBean.setTag(tag);
                        notificationBean.setContent(content);

                        // Rows whose package name is null or empty are read but dropped.
                        if (!TextUtils.isEmpty(pkgName)) {
                            notificationList.add(notificationBean);
                        }
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }
        }

        if (notificationList != null) {
            Logger.d(TAG, notificationList.size() + "");
        } else {
            Logger.d(TAG,"pkgNames.size() == 0");
        }

        return notificationList;
    }

    /**
     * Clearing sInstance makes the next getInstance() build a new DAO with a fresh database and
     * another write thread. The old write thread closes its database after the writes already
     * queued, then ends.
     */
    public void closeDB() {
        while (mHandler == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        synchronized (sLock) {
            // When the database is already closed, nothing is posted and sInstance is left as it
            // is.
            if (mDatabase != null && mDatabase.isOpen()) {
                // The close takes sLock, so it waits for any read still running on another thread;
                // quitting this thread's Looper afterwards lets run() return.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sLock) {
                            mDatabase.close();
                        }
                        Looper.myLooper().quit();
                    }
                });
                sInstance = null;
            }
        }
    }

    /**
     * Built on the write thread with no Looper argument, so it binds to that thread's Looper and
     * every handleMessage runs there, one message at a time.
     */
    private class WriteDbHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_ADD_NOTIFICATION:
                    execInsert((NotificationBean) msg.obj);
                    break;
                case MSG_ID_DELETE_NOTIFICATION:
                    execDelete(NotificationDbHelper.TABLE_NAME_NOTIFICATION,
                            NotificationDbHelper.NOTIFICATION_KEY, (String) msg.obj);
                    break;
                case MSG_ID_DELETE_NOTIFICATION_BY_PKG:
                    execDelete(NotificationDbHelper.TABLE_NAME_NOTIFICATION,
                            NotificationDbHelper.APP_PKGNAME,
                            (String) msg.obj);
                    break;
                case MSG_ID_CLEAR_NOTIFICATION:
                    cleanTable(NotificationDbHelper.TABLE_NAME_NOTIFICATION);
                default:
                    break;
            }
        }
    }

    /**
     * Writes one row from the bean's fields and returns true when insert gives a row id. insert
     * returns -1 rather than throwing, for instance when a row with the same key already exists,
     * so re-adding a notification with an existing key leaves the old row and returns false. A
     * null bean returns false without touching the database.
     */
    public boolean execInsert(NotificationBean notificationBean) {
        long rtn = -1;
        if (notificationBean != null) {
            ContentValues values = new ContentValues();
            values.put(NotificationDbHelper.NOTIFICATION_ID,
                    notificationBean.getId());
            values.put(NotificationDbHelper.NOTIFICATION_KEY,
                    notificationBean.getKey());
            values.put(NotificationDbHelper.APP_PKGNAME,
                    notificationBean.getPkg());
            values.put(NotificationDbHelper.NOTIFICATION_TICKER,
                    notificationBean.getTicker());
            values.put(NotificationDbHelper.NOTIFICATION_TITLE,
                    notificationBean.getTitle());
            values.put(NotificationDbHelper.NOTIFICATION_CONTENT,
                    notificationBean.getContent());
            values.put(NotificationDbHelper.NOTIFICATION_TAG,
                    notificationBean.getTag());
            values.put(NotificationDbHelper.TIME,
                    notificationBean.getPostTime());
            synchronized (sLock) {
                rtn = mDatabase.insert(NotificationDbHelper.TABLE_NAME_NOTIFICATION, null, values);
            }
        }

        return rtn != -1;
    }

    /**
     * Deletes the rows where deleteColumn equals value, with the value bound as an argument rather
     * than spliced into the SQL. Returns true only when exactly one row went: a package delete
     * that removes three rows returns false, as does an exception, which is swallowed with rtn
     * left at 0.
     */
    private boolean execDelete(String tableName, String deleteColumn, String value) {
        int rtn = 0;
        synchronized (sLock) {
            // 删除条件
            String whereClause = deleteColumn + "=?";
            // 删除条件参数
            String[] whereArgs = {value};
            // 执行删除
            try {
                rtn = mDatabase.delete(tableName, whereClause, whereArgs);
            } catch (Exception e) {
            }
        }
        return rtn == 1;
    }

    private void cleanTable(String tableName) {
        synchronized (sLock) {
            // tableName is concatenated into the SQL, so only a table-name constant such as
            // TABLE_NAME_NOTIFICATION belongs here.
            String sql = "delete from " + tableName;
            mDatabase.execSQL(sql);
        }
    }


    /**
     * @return package names of all muted apps in
     * {@link NotificationDbHelper#TABLE_NAME_MUTED_APP}
     */
    public List<String> queryMuted() {
        // Reads the muted_app table of this DAO's own database, not PackageMuteStateDbHelper's
        // file, and does so without sLock. Any error is printed, and the packages collected before
        // it are returned.
        Cursor cs = null;
        List<String> res = new ArrayList<String>();

        try {
            // 查询并获得游标
            cs = mDatabase.query(NotificationDbHelper.TABLE_NAME_MUTED_APP,
                    null, null, null, null, // group by
                    null, // having
                    null);// order by
            while (cs.moveToNext()) {
                // pkg_name has no unique constraint in muted_app, so a package stored twice
                // appears twice in the result.
                String pkgName = cs.getString(cs.getColumnIndex(NotificationDbHelper.APP_PKGNAME));
                res.add(pkgName);
            }
        } catch(Throwable ignore) {
            ignore.printStackTrace();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }

        return res;
    }
}
