/*
 * Checks both stores: NotificationDbDao, whose writes land off the main thread, and
 * PackageMuteStateDbHelper, which keeps a 0/1 muted state for each package. The tests cover a full
 * field round trip, the dropping of entries without a package, refusing a second insert, deletion
 * by package, updating an existing state, writes queued before closeDB, and reads made while
 * another thread writes.
 */
package com.lanbetra.quietnotification_plugin.db;

import com.lanbetra.quietnotification_plugin.AppTestSupport;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends AppTestSupport {

    @Test
    public void notificationsRoundTripAndRowsWithoutAPackageAreDropped() throws Exception {
        NotificationDbDao dao = NotificationDbDao.getInstance();
        NotificationBean bean = kept("0|com.example.news|7|t|0", "com.example.news", "Title", 1234L);
        bean.setId(7);
        bean.setTag("t");
        bean.setTicker("Ticker");
        dao.addNotification(bean);
        // A null package and an empty package are both dropped, so only the first entry is stored
        // and the wait ends at one.
        dao.addNotification(kept("no-package", null, "Lost", 1L));
        dao.addNotification(kept("empty-package", "", "Lost", 1L));
        idleUntil(() -> dao.loadNotificationList().size() == 1);

        NotificationBean stored = dao.loadNotificationList().get(0);
        assertEquals(Arrays.asList(7, "0|com.example.news|7|t|0", "com.example.news", "t", "Ticker", "Title",
                        "Title text", 1234L),
                Arrays.asList(stored.getId(), stored.getKey(), stored.getPkg(), stored.getTag(), stored.getTicker(),
                        stored.getTitle(), stored.getContent(), stored.getPostTime()));
        // Inserting the same bean a second time returns false, so a stored entry is not inserted
        // twice.
        assertFalse(dao.execInsert(bean));

        dao.deleteNotificationByPkg("com.example.news");
        idleUntil(() -> dao.loadNotificationList().isEmpty());
        // queryMuted reads back empty in this fresh database.
        assertEquals(Collections.emptyList(), dao.queryMuted());
    }

    @Test
    public void muteStateIsInsertedThenUpdated() {
        PackageMuteStateDbHelper states = PackageMuteStateDbHelper.get(app());
        assertFalse(states.queryPackageExist("com.example.a"));
        // set returns true both for the first insert and for the later update of the same package,
        // and afterwards the package is listed only under state 0.
        assertTrue(states.set("com.example.a", 1));
        assertTrue(states.set("com.example.a", 0));
        assertTrue(states.queryPackageExist("com.example.a"));
        List<String> unmuted = states.queryPackage(0);
        assertEquals(Arrays.asList("com.example.a"), unmuted);
        assertTrue(states.queryPackage(1).isEmpty());
    }

    @Test
    public void writesQueuedBeforeTheDatabaseClosesStillLand() throws Exception {
        NotificationDbDao dao = NotificationDbDao.getInstance();
        for (int i = 0; i < 100; i++) {
            dao.addNotification(kept("k" + i, "com.example.news", "T" + i, i));
        }
        // closeDB runs right after 100 writes are queued. The test expects every one of them
        // stored, and getInstance to give a working dao again.
        dao.closeDB();
        idleUntil(() -> NotificationDbDao.getInstance().loadNotificationList().size() == 100);
    }

    @Test
    public void muteStatesHoldWhileAnotherThreadWrites() throws Exception {
        final PackageMuteStateDbHelper states = PackageMuteStateDbHelper.get(app());
        states.set("com.example.kept", 1);
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                states.set("com.example.p" + i, 1);
            }
        });
        writer.start();
        // The main thread keeps reading while the writer adds 200 packages; at the end the count
        // is 201, including the kept one.
        while (writer.isAlive()) {
            assertTrue(states.queryPackageExist("com.example.kept"));
        }
        assertEquals(201, states.queryPackage(1).size());
    }
}
