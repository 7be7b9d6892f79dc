/*
 * Checks the summary notification posted under NotificationUtils.NOTIFICATION_ID_QUIET by
 * inflating its RemoteViews into real views and reading their texts and icon visibility. It also
 * checks that the summary is cancelled once nothing is kept, and that NotificationRedirector opens
 * a kept entry's target and drops an entry. The three packages are installed before each test.
 */
package com.lanbetra.quietnotification_plugin.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lanbetra.quietnotification_plugin.AppTestSupport;
import com.lanbetra.quietnotification_plugin.R;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SummaryNotificationTest extends AppTestSupport {

    private static final String[] PKGS = {"com.example.a", "com.example.b", "com.example.c"};

    @Before
    public void setUp() {
        for (String pkg : PKGS) {
            installApp(pkg, pkg, false, 0xFF336699);
        }
    }

    private Notification summary() {
        android.app.NotificationManager nm = (android.app.NotificationManager)
                app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives the notification currently posted under that id, or null once it has been
        // cancelled, which the cancellation test relies on.
        return shadowOf(nm).getNotification(NotificationUtils.NOTIFICATION_ID_QUIET);
    }

    private View apply(RemoteViews views) {
        // RemoteViews hold no views of their own; applying them with a context and a parent
        // inflates the layout so that findViewById can read the values that were set.
        return views.apply(app(), new FrameLayout(app()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void normalAndDetailLayoutsCarryTheLatestEntryCountAndIcons() {
        NotificationManager nm = NotificationManager.getInstance(app());
        for (int i = 0; i < PKGS.length; i++) {
            nm.addNotification(kept("k" + i, PKGS[i], "Title " + i, 1000L + i));
        }
        // Three entries, the newest being "Title 2" at time 1002; the expected icons show slots 2
        // and 3 and hide slots 1 and 4.
        View normal = apply(summary().contentView);
        assertEquals("Title 2", text(normal, R.id.title_tv));
        assertEquals("3", text(normal, R.id.collection_count_tv));
        assertEquals(View.GONE, normal.findViewById(R.id.iv_app_icon_1).getVisibility());
        assertEquals(View.VISIBLE, normal.findViewById(R.id.iv_app_icon_2).getVisibility());
        assertEquals(View.VISIBLE, normal.findViewById(R.id.iv_app_icon_3).getVisibility());
        assertEquals(View.GONE, normal.findViewById(R.id.iv_app_icon_4).getVisibility());

        // The detail switch is turned on before the next adds, so the summary they post is
        // expected to carry a bigContentView.
        prefs().putKeyBoolean(app().getString(R.string.spk_setting_detail_switch), true);
        // 97 more entries bring the total to 100; above 99 the counter is expected to read "99+"
        // in both layouts, and k99, at time 1099, is the newest entry.
        for (int i = 3; i < 100; i++) {
            nm.addNotification(kept("k" + i, PKGS[0], "Title " + i, 1000L + i));
        }
        Notification detail = summary();
        assertNotNull(detail.bigContentView);
        View big = apply(detail.bigContentView);
        assertEquals("Title 99", text(big, R.id.title_tv));
        assertEquals("Title 99 text", text(big, R.id.content_tv));
        assertEquals("99+", text(big, R.id.collection_count_tv));
        assertEquals("99+", text(apply(detail.contentView), R.id.collection_count_tv));
    }

    @Test
    public void summaryIsCancelledOnceNothingIsKept() {
        NotificationManager nm = NotificationManager.getInstance(app());
        NotificationBean only = kept("k", PKGS[0], "Only", 1L);
        nm.addNotification(only);
        assertNotNull(summary());

        // The removal is followed by an explicit updateNotification call, and after that call the
        // summary is expected to be gone.
        nm.removeNotificationItem(only);
        com.lanbetra.quietnotification_plugin.NotificationListActivity.updateNotification(app());
        assertNull(summary());
    }

    @Test
    public void redirectSendsTheKeptIntentAndDropsTheLatestEntry() throws Exception {
        NotificationManager nm = NotificationManager.getInstance(app());
        nm.addNotification(kept("old", PKGS[0], "Old", 1L));
        nm.addNotification(kept("new", PKGS[1], "New", 2L));
        Intent target = new Intent("com.example.b.OPEN");
        Intent click = new Intent(app(), NotificationRedirector.class)
                .putExtra(NotificationRedirector.EXTRA_PACKAGE, PKGS[1])
                .putExtra(NotificationRedirector.EXTRA_INTENT,
                        PendingIntent.getActivity(app(), 0, target, PendingIntent.FLAG_IMMUTABLE));

        // setup() runs the activity through its start-up; the activity is expected to finish
        // itself at once, and the action of the next started activity shows that the PendingIntent
        // was sent.
        NotificationRedirector redirector = Robolectric.buildActivity(NotificationRedirector.class, click).setup().get();
        assertEquals(true, redirector.isFinishing());
        assertEquals("com.example.b.OPEN",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // Only "old" is left: the latest entry, "new", was dropped, both in memory and, after
        // polling, in storage.
        assertEquals(1, nm.getNotificationList().size());
        assertEquals("old", nm.getNotificationList().get(0).getKey());
        idleUntil(() -> NotificationDbDao.getInstance().loadNotificationList().size() == 1);

        // With no EXTRA_INTENT, the next started activity belongs to the named package, and the
        // last remaining entry is dropped as well.
        Intent noPending = new Intent(app(), NotificationRedirector.class)
                .putExtra(NotificationRedirector.EXTRA_PACKAGE, PKGS[0]);
        Robolectric.buildActivity(NotificationRedirector.class, noPending).setup();
        assertEquals(PKGS[0], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getComponent().getPackageName());
        assertEquals(0, nm.getNotificationList().size());
    }
}
