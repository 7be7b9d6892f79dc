/*
 * Small system checks built on PackageManager and secure settings. They tell whether this app's
 * listener service is enabled and whether a package is installed or system-owned, and they launch
 * an app by package.
 */
package com.lanbetra.quietnotification_plugin.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanbetra.quietnotification_plugin.NotificationApplication;
import com.lanbetra.quietnotification_plugin.manager.AppManager;
import com.lanbetra.quietnotification_plugin.service.NotificationMonitor;

import util.android.content.pm.PackageUtil;

public class SystemUtil {
    /**
     * Secure settings key that holds the enabled listeners as flattened component names joined by
     * colons.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Whether this app's notification listener is among the enabled ones.
     */
    public static boolean isNotificationPermissionEnabled(Context context) {
        String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            ComponentName self = new ComponentName(context, NotificationMonitor.class);
            // Names are compared after parsing rather than as strings, so the short and long
            // flattened forms of the same component both match.
            for (String name : flat.split(":")) {
                // A malformed entry parses to null, which never equals this component and is
                // skipped.
                if (self.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAppInstalled(String pkg) {
        try {
            NotificationApplication.getContext().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startActivity(Context context, String pkg) {
        PackageUtil.switchApp(context, pkg);
    }

    public static boolean isSystemApp(Context context, String pkg) {
        try {
            return !AppManager.isThirdPartyApp(context.getPackageManager().getApplicationInfo(pkg, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // A package that isn't installed is reported as not a system app.
            return false;
        }
    }
}
