/*
 * Exercises NotificationListActivity against three kept entries of one installed app. The tests
 * cover their order and relative times, a tap that opens the app and drops the entry, a left swipe
 * that removes one row, the clean-all button, and the title icon that leads to settings. Every
 * test starts from the same set-up, which waits until both the adapter and the laid-out rows count
 * three, because the list is filled by work posted back to the main looper.
 */
package com.lanbetra.quietnotification_plugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationListActivityTest extends AppTestSupport {

    private NotificationListActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        grantNotificationAccess();
        setMuting(true);
        installApp("com.example.news", "News", false, 0xFFFF0000);
        NotificationManager nm = NotificationManager.getInstance(app());
        // Entry a is five minutes old, while b and c share the current time. The list shows
        // Newest, Newer, Older, so when times are equal the entry added later comes first.
        long now = System.currentTimeMillis();
        nm.addNotification(kept("a", "com.example.news", "Older", now - 5 * 60 * 1000));
        nm.addNotification(kept("b", "com.example.news", "Newer", now));
        nm.addNotification(kept("c", "com.example.news", "Newest", now));
        mActivity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        mList = (ListView) mActivity.findViewById(R.id.lv_notification);
        // Waiting on getChildCount as well makes sure the rows are laid out, which text() and the
        // swipe depend on.
        idleUntil(() -> mList.getAdapter().getCount() == 3 && mList.getChildCount() == 3);
    }

    private String text(int row, int id) {
        return ((TextView) mList.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheKeptEntriesAndATapOpensAndRemovesOne() throws Exception {
        assertEquals("Newest", text(0, R.id.tv_title));
        assertEquals("Newest text", text(0, R.id.tv_content));
        assertEquals(app().getString(R.string.just_now), text(0, R.id.tv_time));
        // Row 2 holds the entry posted five minutes back and shows "5" plus the minutes string;
        // row 0, at the current time, shows just_now.
        assertEquals("5 " + app().getString(R.string.minutes), text(2, R.id.tv_time));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tv_clean).getVisibility());

        // The tap starts the app's launch activity and takes the entry out of the adapter at once.
        // The database delete comes later off the main thread, hence the wait.
        mList.performItemClick(mList.getChildAt(0), 0, 0);
        assertEquals("com.example.news",
                shadowOf(mActivity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(2, mList.getAdapter().getCount());
        idleUntil(() -> NotificationDbDao.getInstance().loadNotificationList().size() == 2);
    }

    @Test
    public void aLeftSwipeRemovesTheEntry() throws Exception {
        View row = mList.getChildAt(1);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The swipe runs across the vertical middle of row 1 and starts 10 px inside its right
        // edge.
        float y = at[1] + row.getHeight() / 2f;
        float startX = at[0] + row.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, startX, y, 0));
        // Ten moves of width/12 each carry the finger left by 10/12 of the row width, then an up
        // lands at the same point; for a 480 px row that is 40 px a step and 400 px in all.
        for (int step = 1; step <= 10; step++) {
            mList.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
                    startX - step * row.getWidth() / 12f, y, 0));
        }
        mList.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP,
                startX - 10 * row.getWidth() / 12f, y, 0));
        // Two seconds of looper time let the dismiss animation and the removal run before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Row 1 (Newer) is gone, and the other two keep their order.
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals("Newest", ((com.lanbetra.quietnotification_plugin.bean.NotificationBean)
                mList.getAdapter().getItem(0)).getTitle());
        assertEquals("Older", ((com.lanbetra.quietnotification_plugin.bean.NotificationBean)
                mList.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void cleanAllEmptiesTheListAndTheDatabase() throws Exception {
        mActivity.findViewById(R.id.tv_clean).performClick();
        // The rows' dismiss animation runs as frames are drawn, which Robolectric leaves to the test.
        Canvas canvas = new Canvas(Bitmap.createBitmap(mList.getWidth(), mList.getHeight(), Bitmap.Config.ARGB_8888));
        // The ListView's attach info holds the drawing time that view animations read; setting it
        // to the current uptime before each draw moves the animation forward one frame.
        Object attachInfo = ReflectionHelpers.getField(mList, "mAttachInfo");
        // The loop draws at most 40 frames, each followed by 50 ms of looper time. It stops once
        // the adapter is empty or after about 2 s of simulated time.
        for (int frame = 0; frame < 40 && mList.getAdapter().getCount() > 0; frame++) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            mList.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(0, mList.getAdapter().getCount());
        // With the list empty, the clean button turns INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.tv_clean).getVisibility());
        idleUntil(() -> NotificationDbDao.getInstance().loadNotificationList().isEmpty());
    }

    @Test
    public void titleSettingsIconOpensTheSettings() {
        mActivity.findViewById(R.id.title_right_iv).performClick();
        assertEquals(AppSettingActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // The title's back arrow is visible on this screen as well.
        assertTrue(mActivity.findViewById(R.id.title_back_iv).getVisibility() == View.VISIBLE);
    }
}
