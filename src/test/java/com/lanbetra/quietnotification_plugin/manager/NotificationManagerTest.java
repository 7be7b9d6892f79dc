/*
 * Drives the NotificationManager singleton through adding, listing and removing kept entries, and
 * checks the static sIconPkgList of package names that it builds from the list. Stored entries are
 * read through NotificationDbDao, polling with idleUntil until the expected count shows. One test
 * clears the sInstance field so that the next getInstance starts again from storage.
 */
package com.lanbetra.quietnotification_plugin.manager;

import com.lanbetra.quietnotification_plugin.AppTestSupport;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest extends AppTestSupport {

    @Test
    public void keepsAHundredNewestFirstAndDropsTheOldest() throws Exception {
        NotificationManager nm = NotificationManager.getInstance(app());
        // 101 adds with rising times, k0 to k100; with room for 100, the one dropped is the
        // oldest, k0, so k100 leads and k1 ends the list.
        for (int i = 0; i <= 100; i++) {
            nm.addNotification(kept("k" + i, "com.example.p" + (i % 7), "T" + i, 1_000_000L + i));
        }
        List<NotificationBean> list = nm.getNotificationList();
        assertEquals(100, list.size());
        assertEquals("k100", list.get(0).getKey());
        assertEquals("k1", list.get(99).getKey());
        assertFalse(nm.isNotificationContain("k0"));
        idleUntil(() -> NotificationDbDao.getInstance().loadNotificationList().size() == 100);

        // Five distinct packages, in the order of the newest entries: k100 gives p2 (100 % 7 = 2),
        // k99 gives p1, k98 gives p0, k97 gives p6 and k96 gives p5.
        assertEquals(Arrays.asList("com.example.p2", "com.example.p1", "com.example.p0",
                "com.example.p6", "com.example.p5"), NotificationManager.sIconPkgList);
    }

    @Test
    public void storedEntriesComeBackNewestFirst() throws Exception {
        NotificationManager nm = NotificationManager.getInstance(app());
        // These are added out of time order, so the reloaded order below can only come from the
        // timestamps.
        nm.addNotification(kept("mid", "com.example.a", "Mid", 2_000_000L));
        nm.addNotification(kept("old", "com.example.b", "Old", 1_000_000L));
        nm.addNotification(kept("new", "com.example.a", "New", 3_000_000L));
        idleUntil(() -> NotificationDbDao.getInstance().loadNotificationList().size() == 3);

        // With the singleton field cleared, the next getInstance builds a new manager, so the list
        // is read back from storage rather than from the first instance's memory.
        clear(NotificationManager.class, "sInstance");
        List<NotificationBean> reloaded = NotificationManager.getInstance(app()).getNotificationList();
        assertEquals("new", reloaded.get(0).getKey());
        assertEquals("mid", reloaded.get(1).getKey());
        assertEquals("old", reloaded.get(2).getKey());
        // Two entries share com.example.a, yet it appears once, and ahead of com.example.b because
        // "new" is the newest entry.
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), NotificationManager.sIconPkgList);
        assertTrue(NotificationManager.getInstance(app()).isIconListContain("com.example.b"));
    }

    @Test
    public void iconsAreRebuiltWhileAnotherThreadChangesTheList() throws Exception {
        final NotificationManager nm = NotificationManager.getInstance(app());
        final NotificationBean absent = kept("absent", "com.example.x", "X", 1L);
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        for (int round = 0; round < 5; round++) {
            List<NotificationBean> beans = new ArrayList<>();
            for (int i = 0; i < 100; i++) {
                beans.add(kept(round + "k" + i, "com.example.p" + (i % 7), "T" + i, 1_000_000L + i));
                nm.addNotification(beans.get(i));
            }
            final CountDownLatch started = new CountDownLatch(1);
            final AtomicBoolean done = new AtomicBoolean();
            // This loop keeps removing an entry that was never added while this thread removes
            // real ones, so both threads work on the list and the icon list at once; any throwable
            // from either side lands in failures.
            Thread rebuilder = new Thread(() -> {
                try {
                    started.countDown();
                    while (!done.get()) {
                        nm.removeNotificationItem(absent);
                    }
                } catch (Throwable t) {
                    failures.add(t);
                }
            });
            rebuilder.start();
            started.await();
            try {
                for (NotificationBean bean : beans) {
                    nm.removeNotificationItem(bean);
                }
            } catch (Throwable t) {
                failures.add(t);
            }
            done.set(true);
            // Each round ends with the rebuilder stopped and joined, so rounds never overlap.
            rebuilder.join();
        }
        // Comparing with an empty list makes a failure print the collected throwables.
        assertEquals(Collections.emptyList(), failures);
        // After all 500 added entries are removed, no package is left for icons.
        assertEquals(Collections.emptyList(), NotificationManager.sIconPkgList);
    }
}
