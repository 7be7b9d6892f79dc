/*
 * Shared base for the app's Robolectric tests. Its helpers grant notification-listener access,
 * switch muting on or off, install fake apps with a launcher activity and an icon, build
 * NotificationBean entries, and pump the main looper until background work shows up. Before each
 * test the image loader is torn down and set up again for the current application. After each test
 * every listed static singleton is reflected back to null and the screen-off flag back to false,
 * so the next test builds fresh instances against its own application. The reset runs only in
 * @After, so a singleton created during a test lives until that test ends.
 */
package com.lanbetra.quietnotification_plugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;

import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.bitmaploader.BitmapLoader;
import com.lanbetra.quietnotification_plugin.config.NotificationPreference;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.db.PackageMuteStateDbHelper;
import com.lanbetra.quietnotification_plugin.lockscreen.LockScreenServices;
import com.lanbetra.quietnotification_plugin.lockscreen.SoundPlayer;
import com.lanbetra.quietnotification_plugin.manager.AppManager;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;
import com.lanbetra.quietnotification_plugin.service.NotificationMonitor;
import com.lanbetra.quietnotification_plugin.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app's singletons outlive a test in Robolectric, so each test drops them.
 */
public abstract class AppTestSupport {

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected NotificationPreference prefs() {
        // Every call goes through NotificationPreference.getInstanse, whose cached instance
        // resetSingletons clears after each test.
        return NotificationPreference.getInstanse(app());
    }

    protected void grantNotificationAccess() {
        // The listener's flattened component name is written into the secure setting that lists
        // enabled notification listeners; the new value replaces any earlier one, so
        // NotificationMonitor is the only listener listed.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), NotificationMonitor.class).flattenToString());
    }

    protected void setMuting(boolean on) {
        prefs().putKeyBoolean(NotificationPreference.IS_MUTED_ENABLE, on);
    }

    /** Installs an app with a launcher activity and an icon of one colour. */
    protected void installApp(String pkg, String label, boolean system, int iconColor) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // FLAG_SYSTEM marks an app as a system app; tests use this to check that system packages
        // are handled apart from third-party ones.
        ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager spm = shadowOf(app().getPackageManager());
        spm.installPackage(pi);
        // The launcher activity is named pkg + ".Main" and gets a MAIN/LAUNCHER filter, so the
        // package answers launcher queries; for example, com.example.news gets
        // com.example.news.Main.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(launcher, filter);
        // An 8x8 bitmap filled with one colour is enough to give each app its own non-null icon.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(iconColor);
        spm.setApplicationIcon(pkg, new BitmapDrawable(app().getResources(), icon));
    }

    /**
     * Builds an entry the way the app keeps one; its content is always the title plus " text", so
     * title "Older" gives "Older text", which the list tests assert on.
     */
    protected NotificationBean kept(String key, String pkg, String title, long postTime) {
        NotificationBean bean = new NotificationBean();
        bean.setKey(key);
        bean.setPkg(pkg);
        bean.setTitle(title);
        bean.setContent(title + " text");
        bean.setPostTime(postTime);
        return bean;
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Background work gets ten seconds. Each pass first runs the tasks posted to the main
        // looper, then checks the condition, then sleeps 10 ms so worker threads can make
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }

    /** The image loader keeps the first application's set-up; this test's application gets its own. */
    @Before
    public void initImageLoader() {
        // ImageLoader is process-wide; without destroy, the re-init would find it already
        // configured and keep the earlier application's set-up.
        ImageLoader.getInstance().destroy();
        ((NotificationApplication) app()).initImageLoader(app());
    }

    @After
    public void resetSingletons() throws Exception {
        // Each field is only nulled, so the order of this list does not matter. If a field is
        // renamed in the app, getDeclaredField throws NoSuchFieldException and every test fails
        // here.
        clear(NotificationPreference.class, "sNotificationPreference");
        clear(NotificationDbDao.class, "sInstance");
        clear(NotificationManager.class, "sInstance");
        clear(NotificationManager.class, "sNotificationList");
        clear(NotificationManager.class, "sIconPkgList");
        clear(AppManager.class, "sAppManager");
        clear(PackageMuteStateDbHelper.class, "sInstance");
        clear(SoundPlayer.class, "sInstance");
        clear(BitmapLoader.class, "sInstance");
        clear(ToastUtil.class, "instance");
        clear(EventBus.class, "defaultInstance");
        clear(NotificationListActivity.class, "sActivity");
        // sIsScreenOff is a primitive boolean, so it is set to false instead of going through
        // clear; Field.set with null on a primitive throws IllegalArgumentException.
        Field screenOff = LockScreenServices.class.getDeclaredField("sIsScreenOff");
        screenOff.setAccessible(true);
        screenOff.set(null, false);
    }

    /**
     * Works only on static fields, because null is passed as the receiver to set; setAccessible
     * lets it reach private fields.
     */
    protected static void clear(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }
}
