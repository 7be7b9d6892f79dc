/*
 * Shows the quietly collected notifications in a list and lets the user open them, swipe them away
 * or clear them all. The list is read on a background thread from the NotificationManager
 * singleton and handed to the main thread through MainHandler, which also turns the manager's add
 * and remove callbacks into adapter refreshes. A single removal, by tap or swipe, goes to the
 * manager's memory list and database, and then updateNotification rebuilds or cancels the summary
 * notification. Clearing all first plays a row dismiss animation and only then posts the clear
 * message. A second handler redraws the list every minute so the time text stays current, and
 * onDestroy undoes the listener, EventBus and location registrations made during creation.
 */
package com.lanbetra.quietnotification_plugin;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.bitmaploader.BitmapLoader;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;
import com.lanbetra.quietnotification_plugin.notification.NotificationUtils;
import com.lanbetra.quietnotification_plugin.util.SystemUtil;
import com.lanbetra.quietnotification_plugin.util.ToastUtil;
import com.lanbetra.quietnotification_plugin.view.DismissListTouchListener;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.android.location.LocationUtils;
import util.java.text.TimeUtil;

/**
 * The activity is itself the manager's change listener and the list's item click listener; both
 * are wired in initView.
 */
public class NotificationListActivity extends BaseActivity
		implements NotificationManager.OnNotificationChangeListener, AdapterView.OnItemClickListener {

	private static final String TAG = "NotificationListActivity";

	/**
	 * Message codes dispatched in MainHandler.handleMessage.
	 */
	private final static int MSG_ID_LOAD_DATA_FINISHED = 1;
	private final static int MSG_ID_REMOVE_SINGLE_ITEM = 2;
	private final static int MSG_ID_CLEAR_NOTIFICATION = 3;
	private static final int MSG_ID_NOTIFICATION_ADD = 4;
	private static final int MSG_ID_NOTIFICATION_REMOVE = 5;
	private ListView mNotificationListView;
	private NotificationAdapter mAdapter;
	/**
	 * Starts empty, so the adapter reports zero rows until the background load replaces this
	 * reference with the list the manager returned.
	 */
	private ArrayList<NotificationBean> mNotificationList = new ArrayList();

	private MainHandler mHandler;

	private RelativeLayout mCleanRl;
	private TextView mCleanTv;
	private DismissListTouchListener mTouchListener;
	private RefreshTimeHandler mRefreshTimeHandler;

	/**
	 * Static handle to the live instance, set in initData and cleared in onDestroy, so it is null
	 * whenever no instance sits between those two calls.
	 */
	public static Activity sActivity;

	/**
	 * Set when the clear animation starts and reset in its end handler, so repeated taps on the
	 * clear button and the end callbacks of many rows lead to one clear.
	 */
	private boolean mIsCleaning = false;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification_list);

		// initView runs first because the load result handled later touches mAdapter and mCleanTv,
		// which initView creates.
		initView();
		initData();
		LogEvent("qn_messages", "qn_messages", "activity");

		checkPermissionAndLocation();

		// 注册
		EventBus.getDefault().register(this);
	}

	@Override protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mRefreshTimeHandler = new RefreshTimeHandler();
		// The first tick starts a loop: RefreshTimeHandler reposts itself every minute until
		// onDestroy removes its messages.
		mRefreshTimeHandler.sendEmptyMessage(-1);
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

	}

	@Override protected void onResume() {
		super.onResume();
		// Without notification access the user is sent to GuideActivity and this screen finishes;
		// finish does not end this method, so the refresh below still runs.
		if (!SystemUtil.isNotificationPermissionEnabled(getApplicationContext())) {
			Intent it = new Intent(this, GuideActivity.class);
			startActivity(it);
			finish();
		}

		if (mAdapter != null) {
			// Redraws on return so that changes made while paused and the relative times show up.
			mAdapter.notifyDataSetChanged();
		}
		updateBottomView();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		NotificationManager.getInstance(getApplicationContext()).unregisterListener(this);
		// Pending ticks are removed so the self-reposting refresh loop stops touching the adapter.
		mRefreshTimeHandler.removeCallbacksAndMessages(null);
		mRefreshTimeHandler = null;
		sActivity = null;
		LocationUtils.removeLocationListener(NotificationApplication.getContext(), mLocationListener);

		// 解注册
		EventBus.getDefault().unregister(this);

	}

	private void initData() {
		Log.i("TAG", "initData ");
		sActivity = this;
		mHandler = new MainHandler(this);
		// The list is read off the main thread; the result is posted back so that
		// mNotificationList and the adapter are only changed on the main thread where mHandler was
		// created.
		new Thread() {
			@Override public void run() {
				super.run();

				ArrayList<NotificationBean> temp =
						NotificationManager.getInstance(getApplicationContext()).getNotificationList();
				Message message = mHandler.obtainMessage();
				message.what = MSG_ID_LOAD_DATA_FINISHED;
				message.obj = temp;
				mHandler.sendMessage(message);
			}
		}.start();
	}

	private void updateBottomView() {
		if (mNotificationList != null) {
			if (mNotificationList.size() > 0) {
				// INVISIBLE rather than GONE keeps the clear button's space in the layout.
				mCleanTv.setVisibility(View.VISIBLE);
			} else {
				mCleanTv.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void initView() {

		setTitleText(getString(R.string.app_name));

		showBackButton();
		showRightButton(R.drawable.setting_titlebar_setting, mOnCLick);
		mNotificationListView = (ListView) findViewById(R.id.lv_notification);
		mAdapter = new NotificationAdapter();
		mNotificationListView.setAdapter(mAdapter);
		mNotificationListView.setOnItemClickListener(this);
		View emptyView = findViewById(R.id.tv_empty);
		mNotificationListView.setEmptyView(emptyView);

		mCleanTv = (TextView) findViewById(R.id.tv_clean);
		mCleanTv.setOnClickListener(mOnCLick);
		NotificationManager.getInstance(getApplicationContext()).registertListener(this);

		mTouchListener = new DismissListTouchListener(mNotificationListView, mDismissCallbacks);
		mNotificationListView.setOnTouchListener(mTouchListener);

		mCleanRl = (RelativeLayout) findViewById(R.id.clean_rl);
	}

	private View.OnClickListener mOnCLick = new View.OnClickListener() {
		@Override public void onClick(View v) {
			int id = v.getId();
			switch (id) {
				case R.id.tv_clean:
					// With an empty list there is nothing to animate or clear.
					if (mNotificationList == null || mNotificationList.size() == 0) {
						break;
					}
					if (!mIsCleaning) {
						mIsCleaning = true;
						// The list-wide dismiss animation plays first; the actual clearing happens
						// in its end listener.
						mNotificationListView.setLayoutAnimation(buildListDismissLayoutAnimation());
						mNotificationListView.startLayoutAnimation();
					}
					break;

				case R.id.title_right_iv:
					Intent intent = new Intent(NotificationApplication.getContext(), AppSettingActivity.class);
					NotificationListActivity.this.startActivity(intent);
					break;
			}
		}
	};

	@Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		NotificationBean bean = mNotificationList.get(i);
		if (bean != null) {
			// 如果通知所属的App已安装，点击Item后，跳转进入该App。点击Item后把Item从列表中移除，并且刷新列表。
			if (SystemUtil.isAppInstalled(bean.getPkg())) {
				// The app's own content intent is preferred; without one it falls back to
				// SystemUtil.startActivity with the package name, and a cancelled intent is
				// ignored.
				PendingIntent pendingIntent = bean.getContentIntent();
				if (pendingIntent != null) {
					try {
						pendingIntent.send();
					} catch (PendingIntent.CanceledException e) {
					}
				} else {
					SystemUtil.startActivity(getApplicationContext(), bean.getPkg());
				}
			}

			// The item is removed even when its app is not installed: manager memory list, adapter
			// redraw, database, then the summary notification is rebuilt from the remaining count.
			NotificationManager.getInstance(getApplicationContext()).removeNotificationItem(bean);
			mAdapter.notifyDataSetChanged();
			NotificationManager.getInstance(getApplicationContext()).removeNotificationDb(bean);

			updateNotification(getApplicationContext());
		}
	}

	/**
	 * Static so it works from any Context; it reads the manager's current list, so call it after
	 * removals have been applied.
	 */
	public static void updateNotification(Context context) {
		NotificationManager manager = NotificationManager.getInstance(context);
		List<NotificationBean> list = manager.getNotificationList();
		// With items left, posts one summary notification carrying their count and icon packages;
		// with none, cancels the quiet notification.
		if (list.size() > 0) {
			NotificationUtils.postNotification(context, NotificationManager.sIconPkgList, list.size());
		} else {
			NotificationUtils.clearNotification(context, NotificationUtils.NOTIFICATION_ID_QUIET);
		}
	}

	private class NotificationAdapter extends BaseAdapter {
		@Override public int getCount() {
			return mNotificationList.size();
		}

		@Override public Object getItem(int i) {
			// Out-of-range positions yield null instead of throwing.
			return mNotificationList.size() > i ? mNotificationList.get(i) : null;
		}

		@Override public long getItemId(int i) {
			// Positions double as ids, so ids shift when rows are removed.
			return i;
		}

		@Override public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder = null;
			// Rows are inflated once and their child views cached in a ViewHolder tag; recycled
			// rows reuse that holder.
			if (view == null) {
				view = LayoutInflater.from(NotificationListActivity.this).inflate(R.layout.notification_list_item, null);

				holder = new ViewHolder();
				holder.titleTv = (TextView) view.findViewById(R.id.tv_title);
				holder.contentTv = (TextView) view.findViewById(R.id.tv_content);
				holder.timeTv = (TextView) view.findViewById(R.id.tv_time);
				holder.iconIv = (ImageView) view.findViewById(R.id.iv_notification_icon);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// 赋值
			NotificationBean bean = mNotificationList.get(i);

			// The icon is loaded by package name into the holder's ImageView through BitmapLoader.
			BitmapLoader.getInstance().loadDrawable(holder.iconIv, bean.getPkg(), BitmapLoader.TaskType.INSTALLED_APK);
			holder.titleTv.setText(bean.getTitle());
			holder.contentTv.setText(bean.getContent());
			// Re-run on each minute tick from RefreshTimeHandler, since every tick redraws the
			// visible rows.
			holder.timeTv.setText(
					TimeUtil.formatTime(NotificationApplication.getContext(), bean.getPostTime()));

			return view;
		}
	}

	private class ViewHolder {
		TextView titleTv;
		TextView contentTv;
		TextView timeTv;
		ImageView iconIv;
	}

	private LayoutAnimationController buildListDismissLayoutAnimation() {
		// 将Item的动画和动画的偏移设定一下，就形成了我们的动画了
		AnimationSet aniSet = new AnimationSet(true);
		// Fades from fully opaque to transparent over 500 ms, running together with the slide
		// below in the shared set.
		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		alpha.setDuration(500);
		aniSet.addAnimation(alpha);

		boolean isLeftSwipe = true; // 按照向左滑来实现清除的动画
		// Only the X end value is nonzero: each row moves from its place to one parent width to
		// the left (-1.0), and Y stays at 0.
		TranslateAnimation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, isLeftSwipe ? 0.0f : 0.0f,
																													Animation.RELATIVE_TO_PARENT,
																													isLeftSwipe ? -1.0f : 1.0f,
																													Animation.RELATIVE_TO_PARENT,
																													isLeftSwipe ? 0.0f : 0.0f,
																													Animation.RELATIVE_TO_PARENT,
																													isLeftSwipe ? 0.0f : 0.0f);
		transAnim.setDuration(500);
		aniSet.addAnimation(transAnim);

		aniSet.setInterpolator(new DecelerateInterpolator());
		// A delay of 0 means every row starts at once instead of staggering.
		LayoutAnimationController controller = new LayoutAnimationController(aniSet, 0);

		aniSet.setAnimationListener(new Animation.AnimationListener() {

			@Override public void onAnimationStart(Animation animation) {

			}

			@Override public void onAnimationEnd(Animation animation) {
				// Each row runs its own copy of this animation, so only the first end clears.
				if (!mIsCleaning) {
					return;
				}
				// The button and list are hidden, then the clear is queued on mHandler;
				// mIsCleaning is reset last so a later tap can start a new clear.
				mCleanTv.setVisibility(View.INVISIBLE);
				mNotificationListView.setVisibility(View.GONE);
				mHandler.sendEmptyMessage(MSG_ID_CLEAR_NOTIFICATION);
				mIsCleaning = false;
			}

			@Override public void onAnimationRepeat(Animation animation) {

			}
		});

		return controller;
	}

	private static class MainHandler extends Handler {
		/**
		 * Weak so that pending messages do not keep a destroyed activity alive; messages that
		 * arrive after it is collected are dropped by the null check.
		 */
		private WeakReference<Activity> mWr = null;

		public MainHandler(Activity activity) {
			mWr = new WeakReference<>(activity);
		}

		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NotificationListActivity thisActivity = (NotificationListActivity) mWr.get();
			if (thisActivity != null) {
				switch (msg.what) {
					case MSG_ID_LOAD_DATA_FINISHED:
						// Replaces the initial empty list with the manager's list; the adapter and
						// clear button then reflect it.
						thisActivity.mNotificationList = (ArrayList<NotificationBean>) msg.obj;
						thisActivity.mAdapter.notifyDataSetChanged();
						thisActivity.updateBottomView();
						break;

					case MSG_ID_REMOVE_SINGLE_ITEM:
						break;

					case MSG_ID_CLEAR_NOTIFICATION:
						// The local list is emptied and redrawn and a toast confirms, then the
						// manager clears its own list.
						thisActivity.mNotificationList.clear();
						thisActivity.mAdapter.notifyDataSetChanged();
						ToastUtil.show(thisActivity.getApplicationContext(), R.string.notification_clear_tip, Toast.LENGTH_LONG);
						NotificationManager.getInstance(thisActivity.getApplicationContext()).clearNotificationList();
						break;

					case MSG_ID_NOTIFICATION_ADD:
						thisActivity.mAdapter.notifyDataSetChanged();
						thisActivity.updateBottomView();
						break;

					case MSG_ID_NOTIFICATION_REMOVE:
						thisActivity.mAdapter.notifyDataSetChanged();
						break;
				}
			}
		}
	}

	@Override public void onRemove(NotificationBean notificationBean) {
		// Manager callbacks are forwarded as messages so that adapter refreshes run on mHandler's
		// main thread.
		Message message = mHandler.obtainMessage();
		message.what = MSG_ID_NOTIFICATION_REMOVE;
		mHandler.sendMessage(message);
	}

	@Override public void onAdd(NotificationBean notificationBean) {
		Message message = mHandler.obtainMessage();
		message.what = MSG_ID_NOTIFICATION_ADD;
		// The ADD case refreshes the adapter and the clear button's visibility.
		message.obj = notificationBean;
		mHandler.sendMessage(message);
	}

	public Activity getActivity() {
		return this;
	}

	private DismissListTouchListener.DismissCallbacks mDismissCallbacks =
			new DismissListTouchListener.DismissCallbacks() {

				// Every row may be swiped and locked, and touches are always accepted.
				@Override public boolean canDismiss(int position) {
					return true;
				}

				@Override public void onDismiss(final ListView listView, final int[] reverseSortedPositions) {
					// Positions arrive largest first, so removing one does not shift the indexes
					// still to be handled; a position past the end stops the whole loop.
					for (int position : reverseSortedPositions) {
						if (mAdapter != null) {
							if (position >= mNotificationList.size()) {
								return;
							}
							NotificationBean bean = mNotificationList.get(position);
							Log.i("TAg", "TOUCH::onDismiss " + bean.getTitle());
							NotificationManager.getInstance(getApplicationContext()).removeNotificationItem(bean);
							mAdapter.notifyDataSetChanged();
							NotificationManager.getInstance(getApplicationContext()).removeNotificationDb(bean);
							updateNotification(getApplicationContext());
							// Once the last item is gone the clear button is hidden, as
							// updateBottomView would do.
							if (mNotificationList.size() == 0) {
								mCleanTv.setVisibility(View.INVISIBLE);
							}
						}
					}
				}

				@Override public boolean canLock(int position) {
					return true;
				}

				@Override public boolean isTouchValidNow() {
					return true;
				}

				@Override public void onRemoveFinish() {

				}
			};

	private LocationListener mLocationListener = new LocationListener() {
		@Override public void onLocationChanged(Location location) {
			// Each non-null fix is saved through LocationUtils.saveLocation; the other callbacks
			// do nothing.
			if (location != null) {
				LocationUtils.saveLocation(NotificationApplication.getContext(), location);
			}
		}

		@Override public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override public void onProviderEnabled(String provider) {

		}

		@Override public void onProviderDisabled(String provider) {

		}
	};

	private void checkPermissionAndLocation() {
		// Request code 200 ties this request to the matching case in onRequestPermissionsResult;
		// with permission already held, a fix is fetched only when no location was saved before.
		if (!LocationUtils.hasPermission(NotificationApplication.getContext())) {
			String[] permissions = new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION
			};
			ActivityCompat.requestPermissions(getActivity(), permissions, 200);
		} else {
			if (LocationUtils.readLocation(NotificationApplication.getContext()) == null) {
				LocationUtils.loadLocation(NotificationApplication.getContext(), mLocationListener);
			}
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i("TAG", "WEA::onRequestPermissionsResult " + requestCode);
		switch (requestCode) {
			case 200:
				// Only the first result is checked, matching the single permission requested.
				if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					LocationUtils.loadLocation(NotificationApplication.getContext(), mLocationListener);
				}
				break;
		}
	}

	private class RefreshTimeHandler extends Handler {
		@Override public void handleMessage(Message msg) {
			// Reposting before the refresh keeps the minute loop going; each tick redraws the rows
			// so their time text is computed again.
			sendEmptyMessageDelayed(-1, TimeUtil.MINUTE);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * By the onEventMainThread naming convention, EventBus calls this on the main thread for each
	 * posted ClearDataEvent. It empties only the local list, and any failure is swallowed.
	 */
	public void onEventMainThread(ClearDataEvent event) {
		try {
			mNotificationList.clear();
			mAdapter.notifyDataSetChanged();
		} catch (Throwable e) {

		}
	}

	/**
	 * Empty marker type; posting an instance to EventBus empties the visible list.
	 */
	static class ClearDataEvent {}
}
