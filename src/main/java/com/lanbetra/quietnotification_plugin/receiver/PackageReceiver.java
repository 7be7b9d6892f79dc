package com.lanbetra.quietnotification_plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanbetra.quietnotification_plugin.manager.AppManager;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;

/**
 * Hands package events on: a new app gets its mute state, a removed app's kept notifications go.
 */
public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry "package:<name>", so the scheme-specific part is the package
        // name. pkg is null when there is no data.
        String pkg = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        // Actions other than added and removed are ignored.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            AppManager.getIns(context).addApp(pkg);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            NotificationManager.getInstance(context).deleteNotificationByPkg(pkg);
        }
    }
}
