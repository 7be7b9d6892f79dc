/*
 * Keeps an in-memory, newest-first list of captured notifications capped at one hundred, mirrors
 * changes into the notification database, and derives up to five distinct package names for the
 * icons of a summary notification. Both lists are static fields guarded by sLock; the constructor
 * loads and sorts the stored entries, then builds the icon list. An add inserts at the front,
 * trims the tail in memory and in the database, informs listeners, rebuilds the icons and reposts
 * the summary. Deletes hit the database first, then the memory list, then notify listeners with a
 * null bean.
 */
package com.lanbetra.quietnotification_plugin.manager;

import android.content.Context;
import android.text.TextUtils;

import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.config.NotificationPreference;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.notification.NotificationUtils;
import com.lanbetra.quietnotification_plugin.util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NotificationManager {
    /**
     * Rebuilt in place by initIconPkgList, so anyone holding this reference sees the refreshed
     * names.
     */
    public static ArrayList<String> sIconPkgList;
    public static final int ICON_MAX_COUNT = 5;

    private static final String TAG = "NotificationManager";

    public interface OnNotificationChangeListener {
        void onAdd(NotificationBean bean);

        void onRemove(NotificationBean bean);
    }

    /**
     * After an add makes the size 101, the last entry is dropped to bring it back to 100.
     */
    private static final int NOTIFICATION_COUNT_MAX = 100;
    private static NotificationManager sInstance;
    private static ArrayList<NotificationBean> sNotificationList;
    /**
     * Zero-length array used purely as a monitor for instance creation and for both static lists.
     */
    private static final byte[] sLock = new byte[0];

    private Context mContext;

    private ArrayList<OnNotificationChangeListener> mListener;

    public static NotificationManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new NotificationManager(context);
            }
        }

        return sInstance;
    }

    /**
     * Compares post times converted to text, with object2 first, so the larger text sorts earlier.
     */
    Comparator<NotificationBean> comparator = new Comparator<NotificationBean>() {
        @Override
        public int compare(NotificationBean object1, NotificationBean object2) {
            return Collator.getInstance().compare("" + object2.getPostTime(), "" + object1
                    .getPostTime());
        }
    };

    private NotificationManager(Context context) {
        mContext = context.getApplicationContext();
        sNotificationList = NotificationDbDao.getInstance().loadNotificationList();

        // Sorting puts the newest entry at index 0, matching addNotification's insert at the
        // front.
        Collections.sort(sNotificationList, comparator);

        initIconPkgList();
    }

    /**
     * Lazily created; duplicates are allowed, so a listener added twice receives each event twice.
     */
    public void registertListener(OnNotificationChangeListener listener) {
        if (mListener == null) {
            mListener = new ArrayList<>();
        }

        mListener.add(listener);
    }

    public void unregisterListener(OnNotificationChangeListener listener) {
        if (mListener != null && mListener.size() > 0) {
            mListener.remove(listener);
        }
    }

    private void onNotificationRemove(NotificationBean bean) {
        if (mListener != null && mListener.size() > 0) {
            int size = mListener.size();
            // Calls listeners from the last registered to the first.
            for (int i = size - 1; i >= 0; i--) {
                mListener.get(i).onRemove(bean);
            }
        }

    }

    private void onNotificationAdd(NotificationBean bean) {
        if (mListener != null && mListener.size() > 0) {
            int size = mListener.size();
            for (int i = size - 1; i >= 0; i--) {
                Logger.d(TAG, "onNotificationAdd");

                mListener.get(i).onAdd(bean);
            }
        }
    }

    public void addNotification(NotificationBean bean) {
        // Stays empty unless the list overflows; the database delete below runs only when it was
        // set.
        String deletedKey = "";

        synchronized (sLock) {
            if (sNotificationList == null) {
                sNotificationList = new ArrayList<>();
            }

            sNotificationList.add(0, bean);

            // drop the oldest entry once the list exceeds its limit
            if (sNotificationList.size() > NOTIFICATION_COUNT_MAX) {
                // The tail holds the oldest entry, so with 101 entries index 100 is removed from
                // memory and its key is deleted from the database after the lock is released.
                NotificationBean oldestBean = sNotificationList.get(sNotificationList.size() - 1);
                deletedKey = oldestBean.getKey();
                sNotificationList.remove(oldestBean);
            }

            Logger.d(TAG, "time: " + bean.getKey() + "--- addNotification" + System.currentTimeMillis());
        }

        // New row is written before the trimmed row is deleted, both outside the lock.
        NotificationDbDao.getInstance().addNotification(bean);
        if (!TextUtils.isEmpty(deletedKey)) {
            NotificationDbDao.getInstance().deleteNotification(deletedKey);
        }


        onNotificationAdd(bean);

        // Icons are rebuilt before posting so the summary shows the new package and the current
        // count.
        initIconPkgList();
        NotificationUtils.postNotification(mContext, sIconPkgList, sNotificationList.size());
    }

    /**
     * Touches only the database; pair with removeNotificationItem to drop the in-memory copy too.
     */
    public void removeNotificationDb(NotificationBean bean) {
        NotificationDbDao.getInstance().deleteNotification(bean.getKey());
    }

    /**
     * Removes by equals from memory and refreshes icons, without a database write or listener
     * call.
     */
    public void removeNotificationItem(NotificationBean bean) {
        synchronized (sLock) {
            if (sNotificationList != null) {
                sNotificationList.remove(bean);
            }
        }

        initIconPkgList();
    }

    /**
     * Clears the database, cancels the summary notification and empties the icon names.
     */
    public void clearNotificationList() {
        NotificationDbDao.getInstance().clearNotification();
        NotificationUtils.clearNotification(mContext, NotificationUtils.NOTIFICATION_ID_QUIET);
        sIconPkgList.clear();
    }

    public void deleteNotificationByPkg(String pkg) {
        NotificationDbDao.getInstance().deleteNotificationByPkg(pkg);

        synchronized (sLock) {
            int size = sNotificationList.size();

            // Walking backwards keeps unvisited indexes valid when an entry is removed, e.g.
            // matches at 3 and 1 are both removed.
            for (int i = size - 1; i >= 0; i--) {
                if (sNotificationList.get(i).getPkg().equals(pkg)) {
                    sNotificationList.remove(i);
                }
            }
        }

        // A null bean marks a bulk removal, so listeners must accept null.
        onNotificationRemove(null);
        initIconPkgList();
        // The summary is reposted only while the "is_muted_enable" preference is true.
        if (NotificationPreference.getInstanse(mContext.getApplicationContext()).getKeyBoolean("is_muted_enable", false)) {
            NotificationUtils.postNotification(mContext.getApplicationContext(),
                    sIconPkgList, sNotificationList.size());
        }
    }

    /**
     * Unlike deleteNotificationByPkg, neither the icon list nor the summary notification is
     * refreshed here.
     */
    public void deleteNotificationByKey(String key) {
        NotificationDbDao.getInstance().deleteNotification(key);

        synchronized (sLock) {
            int size = sNotificationList.size();

            for (int i = size - 1; i >= 0; i--) {
                if (sNotificationList.get(i).getKey().equals(key)) {
                    sNotificationList.remove(i);
                }
            }
        }

        onNotificationRemove(null);
    }

    public boolean isNotificationContain(String key) {
        synchronized (sLock) {
            for (NotificationBean bean : sNotificationList) {
                if (bean.getKey().equals(key)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scans the full notification list rather than sIconPkgList, so a package beyond the five icon
     * slots still returns true.
     */
    public boolean isIconListContain(String pkg) {
        synchronized (sLock) {
            for (NotificationBean bean : sNotificationList) {
                if (bean.getPkg().equals(pkg)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the shared list itself, not a copy; the lock covers only the read of the reference.
     */
    public ArrayList<NotificationBean> getNotificationList() {
        synchronized (sLock) {
            return sNotificationList;
        }

    }

    /**
     * Walks newest-first keeping the first five distinct packages, e.g. a,b,a,c,d,e,f gives
     * a,b,c,d,e.
     */
    private void initIconPkgList() {
        synchronized (sLock) {
            if (sIconPkgList == null) {
                sIconPkgList = new ArrayList<>();
            } else {
                sIconPkgList.clear();
            }

            for (NotificationBean bean : sNotificationList) {
                String pkg = bean.getPkg();
                if (!sIconPkgList.contains(pkg) && sIconPkgList.size() < ICON_MAX_COUNT) {
                    sIconPkgList.add(pkg);
                }
            }
        }
    }
}
