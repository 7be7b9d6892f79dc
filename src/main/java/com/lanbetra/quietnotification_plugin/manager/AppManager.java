/*
 * Builds the list of launchable apps split into muted and unmuted groups, and decides whether a
 * newly seen package should be stored as muted. loadAppInfo asks the package manager for launcher
 * activities and seeds the mute-state database on first run, guarded by a preference flag. It then
 * reads the muted package names, fills the two member lists and sorts each by label. addApp writes
 * the mute state only for packages that pass every exclusion check. A volatile cancel flag lets
 * another thread stop loadAppInfo between apps, which leaves the lists partly filled and unsorted.
 */
package com.lanbetra.quietnotification_plugin.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.lanbetra.quietnotification_plugin.bean.AppBean;
import com.lanbetra.quietnotification_plugin.config.NotificationPreference;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.db.PackageMuteStateDbHelper;
import com.lanbetra.quietnotification_plugin.util.SystemUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppManager {
    public final static Object sLOCK = new Object();
    /**
     * Filled once by the static block at class load; addApp never mutes a package found here.
     */
    public static final List<String> DEFAULT_UNMUTED_PACKAGES = new ArrayList<>();


    private Context mContext;
    private static AppManager sAppManager;
    private ArrayList<AppBean> mMutedApps;
    private ArrayList<AppBean> mUnmutedApps;

    /**
     * Volatile so a write from setCancel on one thread is seen by the loop in loadAppInfo running
     * on another.
     */
    private volatile boolean mCancel;

    /**
     * Synchronized lazy creation of one instance bound to the application context; the Context
     * passed on later calls is ignored.
     */
    public static synchronized AppManager getIns(Context context) {
        if (sAppManager == null) {
            sAppManager = new AppManager(context.getApplicationContext());
        }

        return sAppManager;
    }

    /**
     * Orders apps by display label with the default-locale Collator, giving locale-aware
     * alphabetical order rather than raw char order.
     */
    Comparator<AppBean> comparator = new Comparator<AppBean>() {
        @Override
        public int compare(AppBean object1, AppBean object2) {
            return Collator.getInstance().compare(object1.getName(), object2.getName());
        }
    };

    private AppManager(Context context) {
        mContext = context.getApplicationContext();
        mMutedApps = new ArrayList<>();
        mUnmutedApps = new ArrayList<>();
    }

    public void loadAppInfo() {
        PackageManager pmManager = mContext.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // One ResolveInfo per launcher activity, so a package with two launcher activities yields
        // two beans below.
        List<ResolveInfo> resolveInfos = pmManager.queryIntentActivities(mainIntent, 0);//获取所有应用

        // Runs once per install: the flag is set before seeding, so later calls go straight to
        // reading the stored mute states.
        if (!NotificationPreference.getInstanse(mContext).getKeyBoolean("is_package_mute_state_db_initialized", false)) {
            NotificationPreference.getInstanse(mContext).putKeyBoolean("is_package_mute_state_db_initialized", true);

            NotificationDbDao.getInstance().initMutedApp(mContext, resolveInfos);
        }

        List<String> mutedPkgList = PackageMuteStateDbHelper.get(mContext).queryPackage(PackageMuteStateDbHelper.STATE_MUTE);

        Log.i("App", "MUTE::SIZE::loadAppInfo muted.size " + mutedPkgList.size());
        // With no muted packages, every app takes the unmuted branch without a contains lookup.
        boolean hasMutedApp = mutedPkgList != null && mutedPkgList.size() > 0;

        // Clearing first makes a repeat call rebuild both lists instead of appending duplicates.
        mMutedApps.clear();
        mUnmutedApps.clear();

        for (ResolveInfo info : resolveInfos) {
            // Checked once per app; returning here also skips the sort at the end.
            if (isCancel()) {
                return;
            }

            String packagename = info.activityInfo.packageName;

            // skip this app itself
            if (packagename.equals("com.lanbetra.quietnotification_plugin")) {
                continue;
            }

            String lable = info.loadLabel(pmManager).toString();

            AppBean bean = new AppBean();
            bean.setName(lable);
            bean.setPkgName(packagename);

            // Example: mutedPkgList = [x.y]; an app with package x.y goes to mMutedApps with muted
            // true, every other app to mUnmutedApps.
            if (hasMutedApp) {
                if (mutedPkgList.contains(packagename)) {
                    bean.setMuted(true);
                    mMutedApps.add(bean);
                } else {
                    mUnmutedApps.add(bean);
                    bean.setMuted(false);
                }
            } else {
                mUnmutedApps.add(bean);
                bean.setMuted(false);
            }
        }

        Collections.sort(mMutedApps, comparator);
        Collections.sort(mUnmutedApps, comparator);
    }

    /**
     * Only ever writes STATE_MUTE, never unmute; a null or empty name does nothing.
     */
    public void addApp(String pkgName) {
        Log.i("App", "MUTE::addApp " + pkgName);

        if (!TextUtils.isEmpty(pkgName)) {
            List<String> unmutedPkgList = PackageMuteStateDbHelper.get(mContext).queryPackage(PackageMuteStateDbHelper.STATE_UNMUTE);

            // Any match leaves the stored state untouched, e.g. a package whose state is already
            // unmute, or one containing "deskclock".
            if (unmutedPkgList.contains(pkgName) || DEFAULT_UNMUTED_PACKAGES.contains(pkgName)
                    || isProtectPackages(pkgName) || SystemUtil.isSystemApp(mContext.getApplicationContext(), pkgName)) {
            } else {
                PackageMuteStateDbHelper.get(mContext).set(pkgName, PackageMuteStateDbHelper.STATE_MUTE);
            }
        }
    }

    public static boolean isThirdPartyApp(ApplicationInfo info) {
        // The masked value is either zero or the FLAG_SYSTEM bit; zero means the app is not
        // flagged as system, so it counts as third-party.
        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
            return true; // thirdparty app
        } else {
            return false; // system app
        }
    }

    /**
     * Returns the member list itself, so a later loadAppInfo clears and refills what the caller
     * holds.
     */
    public ArrayList<AppBean> getMutedApps() {
        return mMutedApps;
    }

    public ArrayList<AppBean> getUnMutedApps() {
        return mUnmutedApps;
    }

    /**
     * 是否属于特殊保持不干扰的list
     */
    public boolean isProtectPackages(String pkgName) {
        // Case-sensitive substring match anywhere in the name: "com.example.calendar2" matches,
        // "com.example.Calendar" does not.
        String subStr1 = "alarmclock";
        String subStr2 = "deskclock";
        String subStr3 = "calendar";

        return !TextUtils.isEmpty(pkgName)
                && (pkgName.indexOf(subStr1) >= 0
                || pkgName.indexOf(subStr2) >= 0
                || pkgName.indexOf(subStr3) >= 0);
    }

    public boolean isCancel() {
        return mCancel;
    }

    /**
     * Nothing else resets the flag, so after setCancel(true) every loadAppInfo clears the lists
     * and returns before the first app until setCancel(false) is called.
     */
    public void setCancel(boolean cancel) {
        this.mCancel = cancel;
    }

    static {
        DEFAULT_UNMUTED_PACKAGES.add("lanbetra.toolbox.full");
        DEFAULT_UNMUTED_PACKAGES.add("com.android.phone");
        DEFAULT_UNMUTED_PACKAGES.add("com.android.alarmclock");
        DEFAULT_UNMUTED_PACKAGES.add("com.android.mms");
        DEFAULT_UNMUTED_PACKAGES.add("com.tencent.mm");
        DEFAULT_UNMUTED_PACKAGES.add("com.tencent.mobileqq");
        DEFAULT_UNMUTED_PACKAGES.add("com.google.android.talk");
        DEFAULT_UNMUTED_PACKAGES.add("com.android.email");
        DEFAULT_UNMUTED_PACKAGES.add("com.google.android.gms");

        DEFAULT_UNMUTED_PACKAGES.add("com.facebook.katana");
        DEFAULT_UNMUTED_PACKAGES.add("com.android.dialer");
        DEFAULT_UNMUTED_PACKAGES.add("com.whatsapp");
        DEFAULT_UNMUTED_PACKAGES.add("com.viber.voip");
        DEFAULT_UNMUTED_PACKAGES.add("com.instagram.android");
        DEFAULT_UNMUTED_PACKAGES.add("com.snapchat.android");
        DEFAULT_UNMUTED_PACKAGES.add("com.twitter.android");
        DEFAULT_UNMUTED_PACKAGES.add("com.google.android.apps.messaging");
        DEFAULT_UNMUTED_PACKAGES.add("jp.naver.line.android");
        DEFAULT_UNMUTED_PACKAGES.add("com.skype.raider");

    }
}
