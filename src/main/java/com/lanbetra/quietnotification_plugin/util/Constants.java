/*
 * Holds shared string constants, among them this app's own package name.
 */
package com.lanbetra.quietnotification_plugin.util;

public class Constants {
    /**
     * Compared with each posted notification's package in NotificationMonitor so the app never
     * intercepts its own notifications.
     */
    public static final String SELF_PKG = "com.lanbetra.quietnotification_plugin";

    public static final String QN_NOTIFICATION = "qn_notification";
    public static final String QN_MESSAGES = "qn_messages";
    public static final String QN_INTRODUCTION = "qn_introduction";
    public static final String QN_SETTINGS = "qn_settings";

    public static final String CONTENT_TYPE_ACTIVITY = "activity";

    /* 从url 中解析出 package name 的前缀*/
    public static final String PREFIX_PACKAGE = "package://";

}
