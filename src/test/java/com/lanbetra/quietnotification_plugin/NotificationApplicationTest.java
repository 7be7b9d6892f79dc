/*
 * Checks the application's start-up: the lock-screen service starts, the image loader is set up,
 * and onCreate copies the old muted-app table into PackageMuteStateDbHelper just once.
 */
package com.lanbetra.quietnotification_plugin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.lanbetra.quietnotification_plugin.db.NotificationDbHelper;
import com.lanbetra.quietnotification_plugin.db.PackageMuteStateDbHelper;
import com.lanbetra.quietnotification_plugin.lockscreen.LockScreenServices;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationApplicationTest extends AppTestSupport {

    @Test
    public void startUpMovesTheOldMutedTableOnce() {
        assertEquals(LockScreenServices.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertTrue(ImageLoader.getInstance().isInited());

        installApp("com.example.news", "News", false, 0xFFFF0000);
        installApp("com.example.shop", "Shop", false, 0xFF00FF00);
        // A row goes into the old muted table and the spk_transfer_database flag is cleared, so
        // the next onCreate treats the transfer as not yet done.
        SQLiteDatabase db = new NotificationDbHelper(app()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(NotificationDbHelper.APP_PKGNAME, "com.example.news");
        db.insert(NotificationDbHelper.TABLE_NAME_MUTED_APP, null, row);
        prefs().putKeyBoolean("spk_transfer_database", false);

        NotificationApplication application = (NotificationApplication) app();
        application.onCreate();
        PackageMuteStateDbHelper states = PackageMuteStateDbHelper.get(app());
        // News comes from the old table and is muted (state 1); shop is installed but missing from
        // that table, so it is stored as unmuted (state 0).
        assertEquals(Arrays.asList("com.example.news"), states.queryPackage(1));
        assertTrue(states.queryPackage(0).contains("com.example.shop"));

        states.set("com.example.shop", 1);
        // A second start-up leaves stored states alone: shop's change to muted survives, which
        // gives two muted packages.
        application.onCreate();
        assertEquals(2, states.queryPackage(1).size());
    }
}
