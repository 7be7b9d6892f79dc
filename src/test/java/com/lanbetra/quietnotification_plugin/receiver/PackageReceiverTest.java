/*
 * Sends package-added and package-removed events straight to the manifest's receivers and checks
 * their effect. A newly added app is expected to be muted unless it is com.whatsapp, and a removed
 * app's kept entries are expected to leave memory at once and storage after polling.
 */
package com.lanbetra.quietnotification_plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;

import com.lanbetra.quietnotification_plugin.AppTestSupport;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.db.PackageMuteStateDbHelper;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest extends AppTestSupport {

    /**
     * Robolectric registers the manifest's receivers by action alone, so an event with its
     * "package:" data goes straight to the receiver that the manifest registers for the action.
     */
    private void broadcast(String action, String pkg) {
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(action));
        // Exactly one receiver per action, so the test can neither call the wrong one nor miss
        // one.
        assertEquals(1, receivers.size());
        // The data Uri is "package:" plus the package name, the form the system uses for these
        // events.
        receivers.get(0).onReceive(app(), new Intent(action, Uri.parse("package:" + pkg)));
    }

    @Test
    public void addedAppIsMutedUnlessOnTheDefaultList() {
        installApp("com.example.news", "News", false, 0xFFFF0000);
        installApp("com.whatsapp", "WhatsApp", false, 0xFF00FF00);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.news");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.whatsapp");

        // queryPackage(1) lists the packages stored with state 1, which this test reads as muted.
        List<String> muted = PackageMuteStateDbHelper.get(app()).queryPackage(1);
        assertTrue(muted.contains("com.example.news"));
        assertFalse(muted.contains("com.whatsapp"));
    }

    @Test
    public void removedAppLosesItsKeptNotifications() throws Exception {
        NotificationManager nm = NotificationManager.getInstance(app());
        nm.addNotification(kept("a", "com.example.news", "One", 1000L));
        nm.addNotification(kept("b", "com.example.shop", "Two", 2000L));
        nm.addNotification(kept("c", "com.example.news", "Three", 3000L));

        // Entries a and c belong to the removed app, so only b, from com.example.shop, should
        // remain.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.news");

        assertEquals(1, nm.getNotificationList().size());
        assertEquals("com.example.shop", nm.getNotificationList().get(0).getPkg());
        idleUntil(() -> {
            List<NotificationBean> stored = NotificationDbDao.getInstance().loadNotificationList();
            return stored.size() == 1 && stored.get(0).getKey().equals("b");
        });
    }
}
