/*
 * Listens for posted notifications and, while the "is_muted_enable" preference is on, captures
 * those from packages marked muted in the mute-state database. Captured notifications go to the
 * app's notification manager and are then cancelled in the status bar. The first handled
 * notification seeds that database from the launcher's apps. Each stored notification is announced
 * with an AddNotificationEvent on EventBus, and may bring up the lock-screen activity and a
 * doorbell sound depending on preferences. Notifications posted by this app's own package are
 * ignored.
 */
package com.lanbetra.quietnotification_plugin.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.BoolRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.Log;

import com.lanbetra.quietnotification_plugin.R;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.config.NotificationPreference;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.db.PackageMuteStateDbHelper;
import com.lanbetra.quietnotification_plugin.lockscreen.LockScreenActivity;
import com.lanbetra.quietnotification_plugin.lockscreen.LockScreenServices;
import com.lanbetra.quietnotification_plugin.lockscreen.SoundPlayer;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;
import com.lanbetra.quietnotification_plugin.notification.NotificationBuilder;
import com.lanbetra.quietnotification_plugin.util.Constants;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NotificationMonitor extends NotificationListenerService {
    private static final String TAG = "NotificationMonitor";

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The master switch defaults to false, so nothing is intercepted until the preference has
        // been written as true.
        if (NotificationPreference.getInstanse(getAppContext()).getKeyBoolean("is_muted_enable",
                false)) {
            String pkg = sbn.getPackageName();
            // Skipping the app's own package means it never captures or cancels notifications it
            // posted itself.
            if (TextUtils.isEmpty(pkg) || pkg.equals(Constants.SELF_PKG)) return;
            handleMuted(sbn, pkg);
        }
    }

    private void handleMuted(StatusBarNotification sbn, String pkg) {
        // Seeding runs before the query so the very first check already sees a filled mute-state
        // table.
        initPackageMuteStateDb();

        // Only packages stored with STATE_MUTE are handled; a null or empty list means nothing is
        // muted and the notification is left alone.
        List<String> mutedApps = PackageMuteStateDbHelper.get(getAppContext()).queryPackage(PackageMuteStateDbHelper.STATE_MUTE);
        if (mutedApps == null || mutedApps.size() <= 0 || !mutedApps.contains(pkg))
            return;
        NotificationBuilder nb = new NotificationBuilder();
        NotificationBean bean = nb.buildNotification(getAppContext(), sbn);
        // When the builder returns null the original notification stays in the status bar, and
        // nothing is stored.
        if (bean != null) {
            addNotification(bean);
            // Cancelling comes after storing. A bean with empty title and content is dropped
            // inside addNotification but is still cancelled here, so it disappears without being
            // kept.
            cancelNotification(sbn);
        }
    }

    private void initPackageMuteStateDb() {
        // The flag is written before seeding, so seeding runs at most once per preference store,
        // even if initMutedApp then fails.
        if (!NotificationPreference.getInstanse(getAppContext()).getKeyBoolean("is_package_mute_state_db_initialized", false)) {
            NotificationPreference.getInstanse(getAppContext()).putKeyBoolean("is_package_mute_state_db_initialized", true);
            // A MAIN intent with the LAUNCHER category resolves to every activity shown in the
            // launcher, which is the list handed to initMutedApp.
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = getAppContext().getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
            NotificationDbDao.getInstance().initMutedApp(getAppContext(), list);
        }
    }

    private void addNotification(NotificationBean bean) {
        Log.i(TAG, "NN::addNotification ===========================================");
        if (TextUtils.isEmpty(bean.getContent()) && TextUtils.isEmpty(bean.getTitle())) return;
        NotificationManager nm = NotificationManager.getInstance(getAppContext());
        // An entry with the same key is deleted first, so a re-posted or updated notification
        // replaces the stored one instead of duplicating it.
        if (nm.isNotificationContain(bean.getKey())) { //Avoid join repeated
            nm.deleteNotificationByKey(bean.getKey());
        }
        nm.addNotification(bean);
        // Subscribers get the empty event as a signal that the stored list changed.
        EventBus.getDefault().post(new AddNotificationEvent());
        handleLockScreenMessage();
        handleSound();
    }


    private void handleLockScreenMessage() {
        NotificationPreference pref = NotificationPreference.getInstanse(getAppContext());
        // The lock-screen activity is shown only when its switch is on and the screen is off, and
        // the show flag is set before the activity starts.
        if (pref.isLockScreenSwitchOn()) {
            if (LockScreenServices.isScreenOff(getAppContext())) {
                pref.setShowLockScreenMessage(true);
                LockScreenActivity.show(getAppContext());
            }
        }
    }

    private void handleSound() {
        NotificationPreference np = NotificationPreference.getInstanse(getAppContext());
        // Both the preference key and its default come from resources, so the default is set in
        // the resource files, not here.
        boolean isSoundOn = np.getKeyBoolean(string(R.string.spk_setting_sound_switch),
                bool(R.bool.spv_setting_sound_switch_default));

        if (isSoundOn) {
            SoundPlayer.get(getAppContext()).play(R.raw.door_bell);
        }
    }

    /**
     * 清除当前操作的通知
     *
     * @param sbn
     */
    private void cancelNotification(StatusBarNotification sbn) {
        Log.i(TAG, "NN::cancelNotification");
        // The package/tag/id form of cancelNotification is the one available before Lollipop; from
        // API 21 on, the notification key is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(sbn.getPackageName(),
                    sbn.getTag(),
                    sbn.getId());
        } else {
            cancelNotification(sbn.getKey());
        }
    }

    /**
     * 添加通知后发给EventBus的事件
     */
    public static class AddNotificationEvent {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private String string(@StringRes int stringRes) {
        return getString(stringRes);
    }

    private boolean bool(@BoolRes int boolRes) {
        return getResources().getBoolean(boolRes);
    }

    private Context getAppContext() {
        return getApplicationContext();
    }
}
