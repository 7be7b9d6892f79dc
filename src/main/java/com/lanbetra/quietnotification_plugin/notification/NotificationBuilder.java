/*
 * Copies the identity, timing, text and tap intent of a posted StatusBarNotification into a new
 * NotificationBean, turning CharSequence text into plain strings.
 */
package com.lanbetra.quietnotification_plugin.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.lanbetra.quietnotification_plugin.bean.NotificationBean;

/**
 * Makes the kept entry of a posted notification.
 */
public class NotificationBuilder {

    /**
     * @return the entry, or null when there is no notification
     */
    public NotificationBean buildNotification(Context context, StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null) {
            return null;
        }
        Notification n = sbn.getNotification();
        NotificationBean bean = new NotificationBean();
        bean.setId(sbn.getId());
        bean.setKey(sbn.getKey());
        bean.setPkg(sbn.getPackageName());
        bean.setTag(sbn.getTag());
        bean.setPostTime(sbn.getPostTime());
        // Styled text loses its spans here, and a missing ticker stays null rather than becoming
        // an empty string.
        bean.setTicker(toString(n.tickerText));
        Bundle extras = n.extras;
        // Without extras, title and content stay null while the other fields are still filled.
        if (extras != null) {
            bean.setTitle(toString(extras.getCharSequence(Notification.EXTRA_TITLE)));
            bean.setContent(toString(extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        bean.setContentIntent(n.contentIntent);
        return bean;
    }

    private static String toString(CharSequence s) {
        // Keeps null as null, since calling toString on it would throw.
        return s == null ? null : s.toString();
    }
}
