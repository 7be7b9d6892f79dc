/*
 * Builds the lock screen from three parts: a clock and date refreshed every 30 seconds while
 * resumed, a weather panel driven by WeatherController, and a card for the first entry of the
 * stored notification list with icons and a count for the rest. onCreateView inflates the layout
 * and binds views through initView, then onResume fills the card, starts the clock loop and either
 * requests a location or starts UpdateWeatherTask. The card is rebuilt on each resume and on every
 * AddNotificationEvent from EventBus, which is registered in onCreate and unregistered in
 * onDestroy. Taps on the card, the clean button and the weather panel share one click listener.
 */
package com.lanbetra.quietnotification_plugin.lockscreen;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.quietnotification_plugin.MainActivity;
import com.lanbetra.quietnotification_plugin.NotificationListActivity;
import com.lanbetra.quietnotification_plugin.R;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.config.NotificationPreference;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;
import com.lanbetra.quietnotification_plugin.notification.NotificationRedirector;
import com.lanbetra.quietnotification_plugin.notification.NotificationUtils;
import com.lanbetra.quietnotification_plugin.service.NotificationMonitor;
import com.lanbetra.quietnotification_plugin.util.DensityUtil;
import com.lanbetra.quietnotification_plugin.util.Logger;
import com.lanbetra.quietnotification_plugin.util.SystemUtil;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.android.content.ContextUtil;
import util.android.content.pm.PackageUtil;
import util.android.location.LocationUtils;
import util.android.support.v4.app.BaseFragment;
import util.java.text.TimeUtil;

public class LockScreenFragment extends BaseFragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Index 0 selects the notification shown on the card, and the same value serves as the Handler
     * message code for the clock refresh.
     */
    public static final int LATEST_INDEX = 0;
    private static final String TAG = LockScreenFragment.class.getSimpleName();
    private TextView mTimeTv;
    private TextView mDateTv;


    private WeatherController mWeatherController;

    /**
     * Dispatches on the clicked view's id; a card tap reads the bean that updateNotification
     * stored in the view's tag and acts only if that package is still installed.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "WEA::onClick ");
            if (v.getId() == R.id.notification_rl) {
                NotificationBean notification = (NotificationBean) v.getTag();
                if (notification != null) {
                    if (SystemUtil.isAppInstalled(notification.getPkg())) {
                        // If opening throws, the Throwable is discarded, so the flag below stays
                        // set and the activity stays open.
                        try {
                            // A pending intent that can no longer be sent opens its app instead.
                            openNotification(notification);
                            // With this flag cleared, LockScreenServices.checkLockScreen no longer
                            // shows the lock screen on screen-off until the flag is set again.
                            NotificationPreference.getInstanse(getContext()).setShowLockScreenMessage(false);
                            getActivity().finish();
                        } catch (Throwable e) {
                        }

                    }
                }
            } else if (v.getId() == R.id.clean_tv) {
                // The clean button leaves the lock screen for MainActivity and closes the hosting
                // activity.
                startActivity(new Intent(getContext(), MainActivity.class));
                getActivity().finish();
            } else if (v.getId() == R.id.weather_view) {
                if (v.getId() == R.id.weather_view) {
                    String page = mWeatherController.getWeatherPage();
                    Log.i(TAG, "WEA::onClick " + page);
                    // When the controller has no page URL, the tap does nothing.
                    if (!TextUtils.isEmpty(page)) {
                        ContextUtil.openUrl(getContext(), page);
                    }
                }
            }
        }
    };

    /**
     * Receives the fix requested in onResume when no location is saved; it stores the fix and
     * starts a weather update, but only while the fragment is attached, since both steps need its
     * context.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "WEA::onLocationChanged " + location);
            if (isAdded()) {
                LocationUtils.saveLocation(getContext(), location);
                new UpdateWeatherTask().execute();
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };


    /**
     * Self-rescheduling clock loop: each LATEST_INDEX message redraws time and date and posts the
     * next one 30 seconds later, so a minute change appears within about 30 seconds. onResume
     * starts the loop and onPause removes all pending messages, so it runs only while resumed.
     */
    private Handler mRefreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "NN::LK::handleMessage " + msg.what);
            if (msg.what == LATEST_INDEX) {
                updateTimeAndDate();
                mRefreshHandler.sendEmptyMessageDelayed(LATEST_INDEX, 30 * TimeUtil.SECOND);
            }
        }
    };

    private RelativeLayout mNotificationRl;

    public LockScreenFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // initView must run before updateTimeAndDate, which writes to mTimeTv and mDateTv.
        setContentView(R.layout.lock_screen_fragment);
        initView();
        updateTimeAndDate();
        return getContentView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.i(TAG, "NN::LK::onCreate");
        super.onCreate(savedInstanceState);
        // Registration lets EventBus deliver AddNotificationEvent to onEventMainThread; onDestroy
        // undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "NN::LK::onResume");
        super.onResume();
        // The card is rebuilt on every resume so notifications stored while away appear;
        // sendEmptyMessage starts the clock loop that onPause stops.
        updateNotification();
        mRefreshHandler.sendEmptyMessage(LATEST_INDEX);

        // Without a saved location, a fix is requested and the weather task starts from the
        // listener; otherwise the weather updates right away.
        if (!hasLocation(getActivity())) {
            LocationUtils.loadLocation(getContext(), mLocationListener);
        } else {
            new UpdateWeatherTask().execute();
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "NN::LK::onPause");
        super.onPause();
        // Passing null removes every pending message, which stops the clock loop until the next
        // onResume.
        mRefreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Stops location updates that onResume may have requested.
        LocationUtils.removeLocationListener(getContext(), mLocationListener);
    }


    private void initView() {
        mTimeTv = (TextView) findViewById(R.id.time_tv);
        mDateTv = (TextView) findViewById(R.id.date_tv);

        // The controller pairs a new model with the weather view and is the only route to weather
        // data for the click handler and UpdateWeatherTask.
        WeatherModel weatherModel = new WeatherModel();
        WeatherView weatherView = (WeatherView) findViewById(R.id.weather_view);
        weatherView.setOnClickListener(mOnClick);
        mWeatherController = new WeatherController(weatherModel, weatherView);

        // mNotificationRl must be assigned before initNotificationLayout, which replaces its
        // children.
        mNotificationRl = (RelativeLayout) findViewById(R.id.notification_rl);
        initNotificationLayout();
    }

    /**
     * Reads the detail-mode switch from NotificationPreference and falls back to the boolean
     * resource default. Detail mode decides whether a tap opens the notification itself or
     * MainActivity, and whether the card's content is filtered.
     */
    public static boolean isDetailMode(Context context) {
        NotificationPreference np = NotificationPreference.getInstanse(context);
        return np.getKeyBoolean(ContextUtil.str(R.string.spk_setting_detail_switch), ContextUtil.bool(R.bool.spv_setting_detail_switch_default));
    }


    private void updateTimeAndDate() {
        Logger.d(TAG, "updateTimeAndDate ");

        // HH:mm is a 24-hour pattern, so times read like 09:05 or 21:30.
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        String time = sdfTime.format(new Date());
        mTimeTv.setText(time);

        // E yields the short weekday name, so the date line is the weekday, a comma, then the
        // locale's default date format.
        SimpleDateFormat sdfWeek = new SimpleDateFormat("E");
        String week = sdfWeek.format(new Date());

        DateFormat sdfDate = SimpleDateFormat.getDateInstance();
        String date = week + ", " + sdfDate.format(new Date());
        mDateTv.setText(date);

    }


    /**
     * Views inside the inflated card; initNotificationLayout reassigns all of them on each
     * re-inflation, so references kept from an older card point at detached views.
     */
    private ImageView mIconIv;
    private TextView mTitleTv;
    private TextView mContentTv;
    private TextView mPostTimeTv;
    private LinearLayout mCollectionIconRl;
    private TextView mCollectionCountTv;
    private TextView mCleanTv;

    private void updateNotification() {
        // 先初始化成normal布局
        initNotificationLayout();

        // update notification info
        ArrayList<NotificationBean> list = NotificationManager.getInstance(getContext()).getNotificationList();
        // Only the first entry fills the card; with a null or empty list the new card stays as
        // inflated, with no data and no click listeners.
        if (list != null && list.size() > 0) {
            NotificationBean bean = list.get(LATEST_INDEX);
            Bitmap icon = PackageUtil.loadAppIcon(getContext(), bean.getPkg());
            mIconIv.setImageBitmap(icon);
            mTitleTv.setText(bean.getTitle());
            mContentTv.setText(bean.getContent());
            mPostTimeTv.setText(TimeUtil.formatTime(getContext(), bean.getPostTime()));

            // click handling for the notification row
            mNotificationRl.setTag(bean);
            // The tag carries the bean to onClick, which reads it back from this same view.
            mNotificationRl.setOnClickListener(mOnClick);
            mCleanTv.setOnClickListener(mOnClick);

            // in detail mode, show the filtered content or hide it when empty
            if (isDetailMode(getContext())) {
                String content = NotificationUtils.filterContent(bean.getContent());
                // A null filtered result keeps the raw content set above, while an empty one hides
                // the content view.
                if (content != null) {
                    if (content.length() > 0) {
                        mContentTv.setText(content);
                        mContentTv.setVisibility(View.VISIBLE);
                    } else {
                        mContentTv.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Runs even when the list is empty, because the icon row is driven by
        // NotificationManager.sIconPkgList rather than by the card's entry.
        updateCollection(getContext(), mCollectionIconRl);
    }

    /**
     * Each call discards the previous card and rebinds every card field to the views of the new
     * inflation.
     */
    private void initNotificationLayout() {
        Log.i(TAG, "NN::LK::initNotificationLayout");
        View layout;
        if (isDetailMode(getContext())) {
            layout = getInflater().inflate(R.layout.lock_screen_notification_normal_rl, null);
        } else {
            layout = getInflater().inflate(R.layout.lock_screen_notification_normal_rl, null);
        }
        mIconIv = (ImageView) layout.findViewById(R.id.icon_iv);
        mTitleTv = (TextView) layout.findViewById(R.id.title_tv);
        mContentTv = (TextView) layout.findViewById(R.id.content_tv);
        mPostTimeTv = (TextView) layout.findViewById(R.id.post_time_tv);
        mCollectionIconRl = (LinearLayout) layout.findViewById(R.id.collection_icon_rl);
        mCollectionCountTv = (TextView) layout.findViewById(R.id.collection_count_tv);
        mCleanTv = (TextView) layout.findViewById(R.id.clean_tv);

        mNotificationRl.removeAllViews();
        mNotificationRl.addView(layout);
    }

    /**
     * update collection
     *
     * @param collectionIconRl
     */
    public void updateCollection(Context context, LinearLayout collectionIconRl) {
        // update icons
        ArrayList<String> iconPkgList = NotificationManager.sIconPkgList;
        // With a null or empty package list, the icon row and the count are left untouched.
        if (iconPkgList != null && iconPkgList.size() > 0) {
            collectionIconRl.removeAllViews();
            // start from 1, we will not show the icon of latest index
            for (int i = NotificationUtils.ICON_START_INDEX; i < NotificationManager.ICON_MAX_COUNT && i < iconPkgList.size(); i++) {
                String pkg = iconPkgList.get(i);
                ImageView icon = newIconImageView(context, pkg);
                collectionIconRl.addView(icon);
            }

            List<NotificationBean> list = NotificationManager.getInstance(context).getNotificationList();
            if (list != null && list.size() > 0) {
                int size = list.size();
                String s;
                // Sizes up to MAX_COUNT_NOTIFICATION_SHOWED print as they are, and larger ones
                // gain a plus: with a limit of 99, 42 shows as "42" and 150 as "150+".
                if (size <= NotificationUtils.MAX_COUNT_NOTIFICATION_SHOWED) {
                    s = "" + size;
                } else {
                    s = size + "+";
                }
                // The count goes to the card's mCollectionCountTv field, which belongs to the most
                // recent inflation.
                mCollectionCountTv.setText(s);
            }
        }
    }

    /**
     * Builds a 16dp square app icon with a 6dp right margin so the row's icons are spaced evenly;
     * the fixed pixel size replaces the WRAP_CONTENT values.
     */
    private static ImageView newIconImageView(Context context, String pkg) {
        ImageView res = new ImageView(context);
        res.setImageBitmap(PackageUtil.loadAppIcon(context, pkg));
        int w = LinearLayout.LayoutParams.WRAP_CONTENT;
        int h = LinearLayout.LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        lp.width = DensityUtil.dip2px(context, 16.0F);
        lp.height = DensityUtil.dip2px(context, 16.0F);
        int margin = DensityUtil.dip2px(context, 6.0F);
        lp.setMargins(0, 0, margin, 0);
        res.setLayoutParams(lp);
        return res;
    }

    /**
     * In detail mode the notification is removed from the database and the in-memory list and the
     * list activity is told to refresh; then its content intent is sent, or the app is launched by
     * package when there is none. Outside detail mode only MainActivity opens and the notification
     * is kept.
     */
    private void openNotification(NotificationBean notification) throws PendingIntent.CanceledException {
        if (isDetailMode(getContext())) {
            NotificationManager.getInstance(getContext()).removeNotificationDb(notification);
            NotificationManager.getInstance(getContext()).removeNotificationItem(notification);

            NotificationListActivity.updateNotification(getContext());

            PendingIntent pi = notification.getContentIntent();
            if (pi == null) {
                SystemUtil.startActivity(getContext(), notification.getPkg());
            } else {
                NotificationRedirector.openPendingIntent(getContext(), pi);
            }
        } else {
            startActivity(new Intent(getContext(), MainActivity.class));
        }
    }

    @Override
    public LayoutInflater getInflater() {
        // A new inflater is built from the current context on each call; initNotificationLayout
        // inflates the card with it.
        return LayoutInflater.from(getContext());
    }

    @Override
    protected BaseFragment getFragment() {
        return this;
    }


    /**
     * Loads weather off the main thread: onPreExecute calls setLatest on the main thread,
     * doInBackground stores the controller's result code in res, and onPostExecute refreshes the
     * view or shows a toast. Every step checks isAdded because the fragment may detach while the
     * load runs; if the load was skipped, res keeps its default of 0.
     */
    private class UpdateWeatherTask extends AsyncTask<Void, Void, Void> {
        private int res;

        @Override
        protected Void doInBackground(Void... params) {
            if (isAdded()) {
                res = mWeatherController.load(getContext());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isAdded()) {
                Log.i(TAG, "WEA::ICON::onPreExecute ");
                mWeatherController.setLatest(getContext());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (isAdded()) {
                // LOAD_SUCCESS refreshes the view; any error code shows the server error toast.
                if (res == WeatherController.LOAD_SUCCESS) {
                    Log.i(TAG, "WEA::ICON::onPostExecute ");
                    mWeatherController.refreshView(getContext());
                } else {
                    String toast = getString(R.string.lockscreen_server_error);
                    Toast.makeText(getContext(), toast, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    // 接收通知事件
    public void onEventMainThread(NotificationMonitor.AddNotificationEvent event) {
        // EventBus calls this on the main thread for each AddNotificationEvent, so the card can be
        // rebuilt directly.
        updateNotification();
    }


    /**
     * If we have no location, tell the user to open gps or grant location perms
     * @param activity
     * @return
     */
    public static boolean hasLocation(Activity activity) {
        boolean res = false;
        double[] location = LocationUtils.readLocation(activity);
        // With no saved location the result is false and at most one toast appears: the permission
        // message wins over the GPS message, and neither appears when both checks pass.
        if (location == null) {
            if (!LocationUtils.hasPermission(activity)) {
                Toast.makeText(activity, R.string.lockscreen_permission_error, Toast.LENGTH_LONG).show();
            } else if (!LocationUtils.isGpsOpen(activity)) {
                Toast.makeText(activity, R.string.lockscreen_gps_error, Toast.LENGTH_LONG).show();
            }
        } else {
            res = true;
        }
        return res;
    }


}
