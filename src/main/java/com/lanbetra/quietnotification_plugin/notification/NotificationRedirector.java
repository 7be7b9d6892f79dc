/*
 * An invisible trampoline activity that runs when the user taps the summary notification built by
 * NotificationUtils. In onResume it reads the package name and the original PendingIntent from the
 * launching intent's extras, replays that intent or switches to the package, then drops the first
 * collected notification from both the manager's list and its database. It refreshes the list
 * screen and finishes at once, so each launch handles exactly one tap.
 */
package com.lanbetra.quietnotification_plugin.notification;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import com.lanbetra.quietnotification_plugin.NotificationListActivity;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;
import com.lanbetra.quietnotification_plugin.service.NotificationMonitor;

import java.util.ArrayList;

import util.android.content.pm.PackageUtil;

public class NotificationRedirector extends Activity {

    /**
     * The log tag is the monitor service's simple name, so this activity logs under the same tag
     * as that service.
     */
    public static final String TAG = NotificationMonitor.class.getSimpleName();
    /**
     * NotificationUtils.getClickPending fills both extras when it builds the redirect intent.
     */
    public static final String EXTRA_PACKAGE = "extra_package";
    public static final String EXTRA_INTENT = "extra_intent";

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        Log.i(TAG, "NN::onCreate ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "NN::onResume ");
        // The work runs on resume and the activity then finishes right away, so it never stays on
        // screen.
        handleIntent();
        finish();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String pkg = intent.getStringExtra(EXTRA_PACKAGE);
            PendingIntent pending = intent.getParcelableExtra(EXTRA_INTENT);
            // The stored PendingIntent takes priority; the package name is used only when no
            // PendingIntent was passed.
            if (pending != null) {
                openPendingIntent(getContext(), pending);
            } else if (pkg != null) {
                PackageUtil.switchApp(getContext(), pkg);
            }
            Log.i(TAG, "NN::INTENT::- " + pkg + ", " + pending);
            // The first list entry is removed whichever notification was tapped, matching the
            // entry that NotificationUtils treats as the latest.
            removeLatestNotification(getContext());
            PackageUtil.loadAppName(getContext(), pkg);
        }
    }

    public static void openPendingIntent(Context context, PendingIntent pending) {
        if (pending != null) {
            try {
                pending.send();
            } catch (Throwable throwable) {
                // If sending fails, for example because the intent was cancelled, the creator
                // package's app is brought forward instead.
                PackageUtil.switchApp(context, pending.getCreatorPackage());
            }
        }
    }

    /**
     * remove the latest notification
     */
    private static void removeLatestNotification(Context context) {
        ArrayList<NotificationBean> notificationList = NotificationManager.getInstance(context).getNotificationList();
        if (notificationList != null && notificationList.size() > 0) {
            NotificationBean bean = notificationList.get(0);
            Log.i(TAG, "NN::removeLatestNotification " + notificationList.size());
            // The entry is removed from persistent storage and from the in-memory list, so it does
            // not come back on reload.
            NotificationManager.getInstance(context).removeNotificationDb(bean);
            NotificationManager.getInstance(context).removeNotificationItem(bean);
            NotificationListActivity.updateNotification(context);
            Log.i(TAG, "NN::removeLatestNotification " + notificationList.size());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "NN::onDestroy ");
    }

    /**
     * Returns the application context, which outlives this short-lived activity.
     */
    public Context getContext() {
        return getApplicationContext();
    }

}
