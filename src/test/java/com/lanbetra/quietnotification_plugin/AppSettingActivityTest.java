/*
 * Robolectric tests that drive the app settings screen against a fixed set of installed test apps.
 * They check how apps split into a not-muted group and a muted group, that a tap flips an app's
 * stored mute state, and that each row loads its own icon or the placeholder. They also check that
 * the master switch gates the option switches and clears kept notifications, and that search
 * matches names and their pinyin.
 */
package com.lanbetra.quietnotification_plugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.quietnotification_plugin.bean.AppBean;
import com.lanbetra.quietnotification_plugin.bean.AppGroup;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.db.PackageMuteStateDbHelper;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import util.android.location.LocationUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics gives bitmaps real pixels, which the icon colour checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingActivityTest extends AppTestSupport {

    private AppSettingActivity mActivity;
    private ExpandableListView mList;

    /**
     * Every test starts from these five apps with muting on; a test that needs it off overrides
     * that.
     */
    @Before
    public void installApps() {
        // The last argument is the icon colour; the icon test expects exactly this value at the
        // centre of the News row's icon.
        installApp("com.example.news", "News", false, 0xFFFF0000);
        installApp("com.example.weather", "天气", false, 0xFF00FF00);
        installApp("com.whatsapp", "WhatsApp", false, 0xFF0000FF);
        installApp("com.example.deskclock", "Clock", false, 0xFFFFFF00);
        installApp("com.example.tool", "Tool", true, 0xFF00FFFF);
        setMuting(true);
    }

    private void open() throws Exception {
        mActivity = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
        mList = (ExpandableListView) mActivity.findViewById(R.id.lv_setting);
        // Waits until the loading view is hidden before any test reads the adapter.
        idleUntil(() -> mActivity.findViewById(R.id.rl_app_loading).getVisibility() == View.GONE);
    }

    private List<String> names(int group) {
        List<String> res = new ArrayList<>();
        ExpandableListAdapter adapter = mList.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            res.add(((AppBean) adapter.getChild(group, i)).getName());
        }
        return res;
    }

    private String label(int group) {
        return ((AppGroup) mList.getExpandableListAdapter().getGroup(group)).getLabel();
    }

    /**
     * Flat positions count group headers as well as children, which is what performItemClick and
     * row expect.
     */
    private int flat(int group, int child) {
        return mList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
    }

    /**
     * Idling first applies pending list updates; getChildAt indexes only the visible rows, hence
     * the first-visible offset.
     */
    private View row(int flatPosition) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return mList.getChildAt(flatPosition - mList.getFirstVisiblePosition());
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_tv))
                .getText().toString();
    }

    /**
     * Samples the centre pixel; any drawable that isn't a BitmapDrawable fails the cast.
     */
    private static int pixel(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void appsAreSeededIntoTwoGroupsAndATapFlipsOne() throws Exception {
        open();
        // Not-muted apps come first as group 0, and muted apps second as group 1.
        assertEquals(app().getString(R.string.not_muted_apps), label(0));
        assertEquals(app().getString(R.string.muted_apps), label(1));
        // Only membership is checked in the not-muted group, while the muted group must also be in
        // this order.
        assertTrue(names(0).containsAll(java.util.Arrays.asList("Clock", "Tool", "WhatsApp")));
        assertEquals(3, names(0).size());
        assertEquals(java.util.Arrays.asList("News", "天气"), names(1));

        int news = flat(1, 0);
        // A muted app's row starts with icon_bell.
        assertEquals(R.drawable.icon_bell, shadowOf(((ImageView) row(news).findViewById(R.id.iv_bell))
                .getDrawable()).getCreatedFromResId());
        // Tapping News unmutes it: the store lists it under 0, the toast names it, and the bell
        // turns to icon_bell_bule.
        mList.performItemClick(row(news), news, 0);
        assertTrue(PackageMuteStateDbHelper.get(app()).queryPackage(0).contains("com.example.news"));
        assertEquals(app().getString(R.string.remove_muted_tip, "News"), toast());
        assertEquals(R.drawable.icon_bell_bule, shadowOf(((ImageView) row(news).findViewById(R.id.iv_bell))
                .getDrawable()).getCreatedFromResId());

        // The second tap hits the same flat position and must still find News, so a tap updates
        // the row in place instead of moving it to the other group.
        mList.performItemClick(row(news), news, 0);
        assertTrue(PackageMuteStateDbHelper.get(app()).queryPackage(1).contains("com.example.news"));
        assertEquals(app().getString(R.string.add_muted_tip, "News"), toast());
    }

    @Test
    public void rowsShowEachAppsOwnIconAndThePlaceholderForAGoneApp() throws Exception {
        // A launcher entry with no installed app behind it, so the list shows the app but no icon
        // can be loaded for it.
        ResolveInfo gone = new ResolveInfo();
        gone.activityInfo = new ActivityInfo();
        gone.activityInfo.packageName = "com.example.gone";
        gone.activityInfo.name = "com.example.gone.Main";
        gone.activityInfo.applicationInfo = new ApplicationInfo();
        gone.activityInfo.applicationInfo.packageName = "com.example.gone";
        gone.nonLocalizedLabel = "Gone";
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, gone);
        open();
        // The gone app joins the muted group and sorts before News.
        assertEquals(java.util.Arrays.asList("Gone", "News", "天气"), names(1));

        final ImageView goneIcon = (ImageView) row(flat(1, 0)).findViewById(R.id.iv_app_icon);
        final ImageView newsIcon = (ImageView) row(flat(1, 1)).findViewById(R.id.iv_app_icon);
        final int placeholder = pixel(app().getResources().getDrawable(R.drawable.icon_common_listdefault));
        // Icons arrive asynchronously, so both checks wait; the gone app must end up with the
        // centre pixel of icon_common_listdefault.
        idleUntil(() -> pixel(newsIcon.getDrawable()) == 0xFFFF0000);
        idleUntil(() -> pixel(goneIcon.getDrawable()) == placeholder);
    }

    @Test
    public void masterSwitchTurnsMutingOffAndClearsTheKeptNotifications() throws Exception {
        grantNotificationAccess();
        // A kept notification for News, shown in an open notification list, lets the test see the
        // switch clear both the list and the database.
        NotificationManager.getInstance(app()).addNotification(kept("k", "com.example.news", "Hi", 1L));
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        final ListView listView = (ListView) list.findViewById(R.id.lv_notification);
        idleUntil(() -> listView.getAdapter().getCount() == 1);
        open();

        mActivity.findViewById(R.id.rl_switch_setting).performClick();
        // Defaults here and below are the opposite of the expected value, so only a value that was
        // actually stored passes.
        assertFalse(prefs().getKeyBoolean("is_muted_enable", true));
        assertEquals(app().getString(R.string.quiet_notification_off), toast());
        // The shadow view is shown while muting is off and hidden again when it is on.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.view_shadow).getVisibility());
        // Clearing reaches the open list through the main looper, so the looper is idled before
        // counting; the database may empty later and is polled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, listView.getAdapter().getCount());
        idleUntil(() -> NotificationDbDao.getInstance().loadNotificationList().isEmpty());

        mActivity.findViewById(R.id.rl_switch_setting).performClick();
        assertTrue(prefs().getKeyBoolean("is_muted_enable", false));
        assertEquals(app().getString(R.string.quiet_notification_on), toast());
        assertEquals(View.GONE, mActivity.findViewById(R.id.view_shadow).getVisibility());
    }

    @Test
    public void optionSwitchesWorkOnlyWhileMutingIsOn() throws Exception {
        // Location permission, an enabled GPS provider and a last known fix let the location read
        // at the end succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.5);
        here.setLongitude(114.1);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        String detail = app().getString(R.string.spk_setting_detail_switch);
        String sound = app().getString(R.string.spk_setting_sound_switch);
        String lock = app().getString(R.string.spk_setting_lockscren_switch);
        // Muting starts off here, so the first round of taps must change nothing.
        setMuting(false);
        open();

        for (int id : new int[]{R.id.detail_setting_rl, R.id.sound_setting_rl, R.id.lockscreen_setting_rl}) {
            mActivity.findViewById(id).performClick();
        }
        // The default is false here, so this only proves that no option was stored as on.
        assertFalse(prefs().getKeyBoolean(detail, false) || prefs().getKeyBoolean(sound, false)
                || prefs().getKeyBoolean(lock, false));

        mActivity.findViewById(R.id.rl_switch_setting).performClick();
        for (int id : new int[]{R.id.detail_setting_rl, R.id.sound_setting_rl, R.id.lockscreen_setting_rl}) {
            mActivity.findViewById(id).performClick();
        }
        // Once the master switch turns muting on, the same taps store all three options as on and
        // show the switch_on drawable.
        assertTrue(prefs().getKeyBoolean(detail, false) && prefs().getKeyBoolean(sound, false)
                && prefs().getKeyBoolean(lock, false));
        assertEquals(R.drawable.switch_on, shadowOf(((android.widget.CheckBox) mActivity.findViewById(R.id.detail_cb))
                .getButtonDrawable()).getCreatedFromResId());
        // The fix set above must now be readable through LocationUtils, within 1e-9 degrees.
        assertArrayEquals(new double[]{22.5, 114.1}, LocationUtils.readLocation(app()), 1e-9);

        mActivity.findViewById(R.id.sound_setting_rl).performClick();
        // A second tap turns the sound option off; the default of true means only a stored false
        // passes.
        assertFalse(prefs().getKeyBoolean(sound, true));
    }

    @Test
    public void searchFiltersByNameAndPinyin() throws Exception {
        open();
        mActivity.findViewById(R.id.title_right_iv).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ll_app_search).getVisibility());
        EditText search = (EditText) mActivity.findViewById(R.id.et_search_edit);

        search.setText("tianqi");
        // This is pinyin matching: "tianqi" finds 天气. Groups with no match are dropped, so the
        // muted group becomes group 0.
        assertEquals(java.util.Arrays.asList("天气"), names(0));
        assertEquals(app().getString(R.string.muted_apps), label(0));

        search.setText("天气");
        assertEquals(java.util.Arrays.asList("天气"), names(0));

        search.setText("whats");
        assertEquals(java.util.Arrays.asList("WhatsApp"), names(0));
        assertEquals(0, mList.getFooterViewsCount());

        search.setText("nothing like it");
        // With no match, one footer appears and no group is left.
        assertEquals(1, mList.getFooterViewsCount());
        assertEquals(0, mList.getExpandableListAdapter().getGroupCount());

        search.setText("");
        assertEquals(0, mList.getFooterViewsCount());
        assertEquals(3, names(0).size());
        assertEquals(2, names(1).size());
    }

    @Test
    public void typingBeforeTheListHasLoadedKeepsTheScreen() throws Exception {
        // The load waits on the mute-state store while this holds it, so the search comes first.
        synchronized (PackageMuteStateDbHelper.get(app())) {
            mActivity = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
            ((EditText) mActivity.findViewById(R.id.et_search_edit)).setText("news");
        }
        mList = (ExpandableListView) mActivity.findViewById(R.id.lv_setting);
        idleUntil(() -> mActivity.findViewById(R.id.rl_app_loading).getVisibility() == View.GONE);
        // Two groups means the loaded list is shown in full, not filtered down to the News match
        // by the text typed early.
        assertEquals(2, mList.getExpandableListAdapter().getGroupCount());
    }
}
