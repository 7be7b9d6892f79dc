/*
 * Runs NotificationMonitor as a Robolectric service and feeds it StatusBarNotifications. The tests
 * check which notifications are kept in NotificationManager, which are cancelled from the active
 * set, when the summary is posted and a sound plays, how a repost with the same key replaces its
 * entry, and how the lock screen flag and LockScreenActivity follow the screen state.
 */
package com.lanbetra.quietnotification_plugin.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.lanbetra.quietnotification_plugin.AppTestSupport;
import com.lanbetra.quietnotification_plugin.R;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.lockscreen.LockScreenActivity;
import com.lanbetra.quietnotification_plugin.lockscreen.LockScreenServices;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;
import com.lanbetra.quietnotification_plugin.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationMonitorTest extends AppTestSupport {

    private NotificationMonitor mMonitor;
    private final List<MediaPlayer> mPlayers = new ArrayList<>();

    @Before
    public void setUp() {
        installApp("com.example.news", "News", false, 0xFFFF0000);
        installApp("com.whatsapp", "WhatsApp", false, 0xFF00FF00);
        // Every media source reports a 300 ms duration and no preparation delay, so the shadow
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Each MediaPlayer created during a test is recorded, so the tests can count sounds and
        // check that one is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        mMonitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        setMuting(true);
    }

    private StatusBarNotification post(String pkg, int id, String title, String text) {
        Notification n = new Notification.Builder(app(), "c").setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app(), id, new Intent("open." + id),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Tag and override group key are null and uid and pid are 0; the key is built from user,
        // package, id, tag and uid, so posting the same package and id again gives the same key.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 0, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        // The notification is made active in the shadow before it is posted, so a cancel by the
        // monitor removes it and active() can tell whether that happened.
        shadowOf(mMonitor).addActiveNotification(sbn);
        mMonitor.onNotificationPosted(sbn);
        return sbn;
    }

    private List<NotificationBean> kept() {
        return NotificationManager.getInstance(app()).getNotificationList();
    }

    private boolean active(StatusBarNotification sbn) {
        for (StatusBarNotification a : mMonitor.getActiveNotifications()) {
            if (a.getKey().equals(sbn.getKey())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mutedAppsNotificationIsKeptCancelledSummarisedAndRung() {
        prefs().putKeyBoolean(app().getString(R.string.spk_setting_sound_switch), true);
        StatusBarNotification sbn = post("com.example.news", 1, "Headline", "Story");

        assertEquals(1, kept().size());
        assertEquals("Headline", kept().get(0).getTitle());
        assertEquals("Story", kept().get(0).getContent());
        assertNotNull(kept().get(0).getContentIntent());
        // The kept notification is expected to be gone from the active set, with the summary
        // posted under id 1000 and, because the sound switch is on, one player created and
        // playing.
        assertFalse(active(sbn));
        android.app.NotificationManager system = (android.app.NotificationManager)
                app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(system).getNotification(1000));
        assertEquals(1, mPlayers.size());
        assertTrue(mPlayers.get(0).isPlaying());
    }

    @Test
    public void otherNotificationsAreNotKept() {
        StatusBarNotification unmuted = post("com.whatsapp", 1, "Message", "Hello");
        // Notifications from the app's own package and one with an empty title and text are not
        // kept. The empty one is still expected to be cancelled, while com.whatsapp's stays
        // active, and with the sound switch off no player is made.
        post(Constants.SELF_PKG, 2, "Self", "Own alert");
        StatusBarNotification empty = post("com.example.news", 3, null, null);
        assertTrue(kept().isEmpty());
        assertTrue(active(unmuted));
        assertFalse(active(empty));
        assertTrue(mPlayers.isEmpty());

        // With muting off, even a muted app's notification is left active and is not kept.
        setMuting(false);
        StatusBarNotification whileOff = post("com.example.news", 4, "Headline", "Story");
        assertTrue(kept().isEmpty());
        assertTrue(active(whileOff));
    }

    @Test
    public void repostWithTheSameKeyReplacesTheEntry() {
        post("com.example.news", 1, "First", "Version");
        post("com.example.news", 2, "Other", "Entry");
        // Same package and id 1 give the same key as the first post, so this replaces "First" and,
        // being newest, moves ahead of "Other", leaving two entries.
        post("com.example.news", 1, "Second", "Version");
        assertEquals(2, kept().size());
        assertEquals("Second", kept().get(0).getTitle());
        assertEquals("Other", kept().get(1).getTitle());
    }

    @Test
    public void screenOffSetsTheLockScreenFlagAndShowsIt() {
        prefs().putKeyBoolean(app().getString(R.string.spk_setting_lockscren_switch), true);
        post("com.example.news", 1, "Screen on", "Story");
        // This is posted while the screen is on, so the lock screen flag stays off.
        assertFalse(prefs().isShowLockScreenMessage());

        // Creating LockScreenServices and idling the main looper delivers the screen-off
        // broadcast; turnScreenOn(false) makes PowerManager report the screen as off, and no
        // activity has been started yet.
        Robolectric.buildService(LockScreenServices.class).create();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Posted with the screen off, this entry sets the flag and launches LockScreenActivity.
        post("com.example.news", 2, "Screen off", "Story");
        assertTrue(prefs().isShowLockScreenMessage());
        assertEquals(LockScreenActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
