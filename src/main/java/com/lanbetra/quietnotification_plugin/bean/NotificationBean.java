/*
 * Plain holder for one kept notification, filled field by field from a posted
 * StatusBarNotification by NotificationBuilder. It does no checking, so any text field may be null
 * when the source had none.
 */
package com.lanbetra.quietnotification_plugin.bean;

import android.app.PendingIntent;

/**
 * A kept notification of a muted app.
 */
public class NotificationBean {
    private int id;
    /**
     * The system's unique key for the notification record, copied from
     * StatusBarNotification.getKey.
     */
    private String key;
    private String pkg;
    private String ticker;
    private String title;
    private String content;
    private String tag;
    /**
     * Milliseconds since the epoch, as StatusBarNotification.getPostTime reports them.
     */
    private long postTime;
    /**
     * The intent that opens the notification's target; null when the notification set none.
     */
    private PendingIntent contentIntent;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }
}
