/*
 * Shows the quiet-notification settings screen: a master mute switch, three option switches in a
 * list header, and an expandable list of installed apps split into a not-muted group and a muted
 * group. App data is loaded on a background thread through AppManager. When loading ends,
 * WorkHandler builds mAppGroup on the main thread and refreshes AppListAdapter, which reads
 * mAppGroup for every group and child view. Switch states live in NotificationPreference, and
 * refreshView() redraws the switches from it after each click. Typing in the search field calls
 * filterData(), which swaps each group's children for pinyin matches and restores the full lists
 * when the text is empty; tapping an app flips its mute state in PackageMuteStateDbHelper.
 */
package com.lanbetra.quietnotification_plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.BoolRes;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.quietnotification_plugin.bean.AppBean;
import com.lanbetra.quietnotification_plugin.bean.AppGroup;
import com.lanbetra.quietnotification_plugin.config.NotificationPreference;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.db.PackageMuteStateDbHelper;
import com.lanbetra.quietnotification_plugin.lockscreen.LockScreenFragment;
import com.lanbetra.quietnotification_plugin.manager.AppManager;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;
import com.lanbetra.quietnotification_plugin.notification.NotificationUtils;
import com.lanbetra.quietnotification_plugin.util.HanziToPinyin;
import com.lanbetra.quietnotification_plugin.util.Logger;
import com.lanbetra.quietnotification_plugin.util.ToastUtil;
import com.lanbetra.quietnotification_plugin.view.ExpandListAdapter;
import com.lanbetra.quietnotification_plugin.view.ExpandListView;
import com.lanbetra.quietnotification_plugin.view.IChild;
import com.lanbetra.quietnotification_plugin.view.IGroup;
import com.lanbetra.quietnotification_plugin.view.SearchEditText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import util.android.location.LocationUtils;

/**
 * Listens to its own list for group and child clicks; only child clicks change state, and group
 * clicks fall through to the default expand and collapse.
 */
public class AppSettingActivity extends BaseActivity implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener {
	private static final String TAG = "AppSettingActivity";
	/**
	 * Holds the options header, the app groups and, when the first group is empty, the empty-view
	 * footer.
	 */
	private ExpandListView mListView;
	// 分组只保存两个选项的数据 mutedList muteUnList
	private ArrayList<AppGroup> mAppGroup = new ArrayList<AppGroup>();
	// 0:未静音的app；1：：静音的app；
	// 0:unmuteapps 1:muteapps
	private final static int GROUP_ID_NOT_MUTED = 0;
	private final static int GROUP_ID_MUTED = 1;

	private final static int MSG_ID_LOAD_DATA_FINISHED = 10;// 数据加载完成
	private AppListAdapter mAdapter;

	/**
	 * Created in initData() on the main thread, so its messages are handled there even though the
	 * loader sends from a worker thread.
	 */
	private WorkHandler mHandler;

	/**
	 * mMutedCb sits in the activity layout and is both checked and redrawn; the other three live
	 * in the list header and only get their button drawable swapped, their checked state is never
	 * set here.
	 */
	private CheckBox mMutedCb, mDetailCb, mSoundCb, mLockscreenCb;
	/**
	 * Shown over the list while muting is off, together with disabling the list.
	 */
	private View mShadowView;

	private InputMethodManager mInputMethodManager; // 输入法管理器
	private SearchEditText mEditText; // 输入框
	private LinearLayout mSearchTitleView; // 搜索标题栏
	/**
	 * Footer that handleEmptyView() adds to mListView when the first group has no apps; built once
	 * in initEmptyView().
	 */
	private View mEmptyView;

	private View mLoadingView;// 加载View，已经显示了appList而后就消失

	public Activity getActivity() {
		return this;
	}

	public Context getContext() {
		return getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// initView() must run first: the handler callback started by initData() uses mAdapter,
		// mListView and mLoadingView, which initView() sets up.
		initView();
		initData();
		LogEvent("qn_settings", "qn_settings", "activity");
	}

	@Override
	public void finish() {
		super.finish();
		// Raises AppManager's cancel flag; initData() clears it again before the next load.
		AppManager.getIns(this).setCancel(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the notification database and stops any location updates that turning on the
		// lockscreen option requested.
		NotificationDbDao.getInstance().closeDB();

		LocationUtils.removeLocationListener(getApplicationContext(),
				mLocationListener);
	}

	private void initData() {

		mHandler = new WorkHandler(this);

		// Loads app info off the main thread, then reports back through mHandler.
		new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					// Reset first, because finish() leaves this flag set to true on the instance
					// getIns() returns.
					AppManager.getIns(AppSettingActivity.this)
							.setCancel(false);
					AppManager.getIns(AppSettingActivity.this).loadAppInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The message is sent even when loading threw, so the loading view is still hidden
				// and whatever lists AppManager holds are shown.
				Message msg = Message.obtain();
				msg.what = MSG_ID_LOAD_DATA_FINISHED;
				mHandler.sendMessage(msg);
			}
		}.start();

	}

	/**
	 * 初始数据，只加载了两个选项的数据
	 */
	private void setData(ArrayList<AppBean> listMuted,
			ArrayList<AppBean> listNotMuted) {
		// The not-muted group is appended before the muted one and an empty list gets no group, so
		// mAppGroup holds zero, one or two groups and position 0 is the muted group when no app is
		// unmuted; each AppGroup keeps its GROUP_ID in getIndex() for that reason.
		if (listNotMuted != null && listNotMuted.size() > 0) {
			AppGroup appGroup = new AppGroup(getString(R.string.not_muted_apps),
					GROUP_ID_NOT_MUTED);
			appGroup.setChildList(listNotMuted);
			mAppGroup.add(appGroup);
		}

		if (listMuted != null && listMuted.size() > 0) {
			AppGroup appGroup = new AppGroup(getString(R.string.muted_apps),
					GROUP_ID_MUTED);
			appGroup.setChildList(listMuted);
			mAppGroup.add(appGroup);
		}
	}

	/**
	 * Restores the full list for the group at this position in mAppGroup, picking the source by
	 * the group's index rather than its position, and resets the label that filterData() may have
	 * changed.
	 */
	private void setGroupData(int groupId) {
		AppGroup appGroup = mAppGroup.get(groupId);
		if (appGroup.getIndex() == GROUP_ID_NOT_MUTED) {
			appGroup.setChildList(AppManager.getIns(getApplicationContext())
					.getUnMutedApps());
			appGroup.setLabel(getString(R.string.not_muted_apps));
		} else {
			appGroup.setChildList(AppManager.getIns(getApplicationContext())
					.getMutedApps());
			appGroup.setLabel(getString(R.string.muted_apps));
		}
	}

	/**
	 * Full, unfiltered list for the group at this position, chosen by the group's index so it
	 * stays right when position 0 holds the muted apps.
	 */
	private ArrayList<AppBean> getGroupData(int groupId) {
		AppGroup appGroup = mAppGroup.get(groupId);
		if (appGroup.getIndex() == GROUP_ID_NOT_MUTED) {
			return AppManager.getIns(getApplicationContext()).getUnMutedApps();
		} else {
			return AppManager.getIns(getApplicationContext()).getMutedApps();
		}
	}

	/**
	 * Rebuilds each group's children for a search query; runs on every text change, including the
	 * empty text set when search opens or closes.
	 */
	private void filterData(String query) {

		// An empty query restores every group from AppManager; with no group loaded yet, nothing
		// is changed.
		if (TextUtils.isEmpty(query)) {
			// 0:未静音的app；1：：静音的app；
			if (mAppGroup.size() == 1) {
				setGroupData(0);
			} else if (mAppGroup.size() == 2) {
				setGroupData(0);
				setGroupData(1);
			}
		} else if (mAppGroup.size() > 0) {
			// filter; before the list has loaded there is no group to filter yet
			query = HanziToPinyin.getInstance().toPinyin(query);
			Logger.d(TAG, query);

			// Despite their names, unmutedAppList collects matches from the group at position 0
			// and mutedAppList those from position 1, whatever their indexes.
			ArrayList<AppBean> mutedAppList = new ArrayList<AppBean>();

			ArrayList<AppBean> unmutedAppList = new ArrayList<AppBean>();

			// Matching is a case-insensitive substring test of the query's pinyin form on the
			// pinyin form of the app name, so a Latin or a Chinese query can match a Chinese name.
			ArrayList<AppBean> listTemp = getGroupData(0);
			for (AppBean appBean : listTemp) {
				if (HanziToPinyin.getInstance().toPinyin(appBean.getName())
						.toLowerCase().contains(query.toLowerCase())) {
					unmutedAppList.add(appBean);
				}
			}

			// Position 1 exists only when both groups were loaded.
			if (mAppGroup.size() > 1) {
				listTemp = getGroupData(1);
				for (AppBean appBean : listTemp) {
					if (HanziToPinyin.getInstance().toPinyin(appBean.getName())
							.toLowerCase().contains(query.toLowerCase())) {
						mutedAppList.add(appBean);
					}
				}
			}

			// Matches in both groups: each keeps its position.
			if (unmutedAppList.size() > 0 && mutedAppList.size() > 0) {
				mAppGroup.get(0).setChildList(unmutedAppList);

				mAppGroup.get(1).setChildList(mutedAppList);

			} else if (unmutedAppList.size() > 0) {
				// Only position 0 matched: position 1, if present, is emptied so the adapter
				// counts a single group.
				if (mAppGroup.size() > 1) {

					mAppGroup.get(1).setChildList(mutedAppList);

					mAppGroup.get(0).setChildList(unmutedAppList);

					mAppGroup.get(0).setLabel(
							getString(R.string.not_muted_apps));

				} else {
					mAppGroup.get(0).setChildList(unmutedAppList);
					mAppGroup.get(0).setLabel(
							getString(R.string.not_muted_apps));
				}

				// The final label follows the group's index, so a position-0 group holding muted
				// apps is labelled as muted.
				if (mAppGroup.get(0).getIndex() == GROUP_ID_NOT_MUTED) {
					mAppGroup.get(0).setLabel(
							getString(R.string.not_muted_apps));
				} else {
					mAppGroup.get(0).setLabel(getString(R.string.muted_apps));
				}

			} else if (mutedAppList.size() > 0) {
				// Only position 1 matched: its matches move into position 0, labelled muted, and
				// position 1 is emptied, because getGroupCount() counts non-empty groups and the
				// list shows positions from 0 up to that count. With 40 unmuted and 5 muted apps
				// and a query matching 2 muted ones, position 0 holds those 2 and one group shows.
				if (mAppGroup.size() > 1) {

					mAppGroup.get(1).setChildList(unmutedAppList);
					mAppGroup.get(0).setChildList(mutedAppList);
					mAppGroup.get(0).setLabel(getString(R.string.muted_apps));
				} else {
					mAppGroup.get(0).setChildList(mutedAppList);
					mAppGroup.get(0).setLabel(getString(R.string.muted_apps));
				}

			} else {
				// 清空显示
				mAppGroup.get(0).setChildList(unmutedAppList);
				// No match anywhere: all children are cleared, so getGroupCount() returns 0 and
				// handleEmptyView() adds the footer.
				if (mAppGroup.size() > 1) {
					mAppGroup.get(1).setChildList(mutedAppList);
				}
			}
		}

		// Expands as many groups as now have children, then redraws.
		mAdapter.expandAllGroup();
		mAdapter.notifyDataSetChanged();

		// handleEmptyView() calls mAppGroup.get(0) in its log line before any size check, which
		// throws while no group exists, as when typing before loading ends; the catch keeps the
		// text watcher from failing.
		try {
			handleEmptyView();
		} catch (Throwable e) {
		}
	}

	/**
	 * handle when all apps are removed
	 */
	private void handleEmptyView() {
		Log.i(TAG, "handleEmptyView " + mAppGroup.get(0).getChildCount());
		mListView.setVisibility(View.VISIBLE);
		// The footer-count checks keep mEmptyView from being added twice or removed when absent;
		// it is the only footer this class adds.
		if (mAppGroup.size() > 0 && mAppGroup.get(0).getChildCount() == 0) {
			if (mListView.getFooterViewsCount() == 0) {
				mListView.addFooterView(mEmptyView);
			}
		} else {
			if (mListView.getFooterViewsCount() > 0) {
				mListView.removeFooterView(mEmptyView);
			}
		}
	}

	/**
	 * Wires the search bar: its back icon shares mOnClick and every text change goes to
	 * filterData().
	 */
	private void initSearchTitle() {
		mSearchTitleView = (LinearLayout) findViewById(R.id.ll_app_search);
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mEditText = (SearchEditText) findViewById(R.id.et_search_edit);
		findViewById(R.id.iv_search_back).setOnClickListener(mOnClick);

		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Logger.d(TAG, "onTextChanged");
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Builds the list with the adapter and the options header, then reads the stored switch
	 * states; the groups stay empty until WorkHandler fills mAppGroup.
	 */
	private void initView() {
		setTitleText(getString(R.string.app_name));
		showBackButton();
		mListView = (ExpandListView) findViewById(R.id.lv_setting);
		mAdapter = new AppListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnChildClickListener(this);
		mListView.setOnGroupClickListener(this);

		mShadowView = findViewById(R.id.view_shadow);

		initSearchTitle();

		// 启动时默认显示初始化loading view，当数据加载完成后隐藏loading View
		mLoadingView = findViewById(R.id.rl_app_loading);
		mMutedCb = (CheckBox) findViewById(R.id.cb_muted);

		View relativeLayout = findViewById(R.id.rl_switch_setting);
		relativeLayout.setOnClickListener(mOnClick);

		View headerView = getLayoutInflater().inflate(
				R.layout.activity_setting_options, null);

		// Added as a header, so it scrolls with the list as its first row.
		mListView.addHeaderView(headerView);
		mDetailCb = (CheckBox) headerView.findViewById(R.id.detail_cb);
		mSoundCb = (CheckBox) headerView.findViewById(R.id.sound_cb);
		mLockscreenCb = (CheckBox) headerView.findViewById(R.id.lockscreen_cb);

		// Must follow the header lookups, since refreshView() sets drawables on mDetailCb,
		// mSoundCb and mLockscreenCb.
		refreshView();

		headerView.findViewById(R.id.detail_setting_rl).setOnClickListener(
				mOnClick);
		headerView.findViewById(R.id.sound_setting_rl).setOnClickListener(
				mOnClick);
		headerView.findViewById(R.id.lockscreen_setting_rl).setOnClickListener(
				mOnClick);
		// The long-click handler returns false, so the long click is not consumed.
		headerView.findViewById(R.id.lockscreen_setting_rl)
				.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				});

		// init empty view
		initEmptyView();
	}

	/**
	 * Top padding is a fixed share of the screen height: on a 1920-pixel display, 1920 / 5.5 =
	 * 349.09, cast to 349 pixels.
	 */
	private void initEmptyView() {

		// 通过WindowManager获取
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		Display display = wm.getDefaultDisplay();
		display.getMetrics(outMetrics);

		int height = outMetrics.heightPixels;
		int top = (int) (height / 5.5);

		mEmptyView = getLayoutInflater().inflate(R.layout.setting_empty_view,
				null);
		mEmptyView.setVisibility(View.VISIBLE);
		mEmptyView.setPadding(0, top, 0, 0);
	}

	/**
	 * Shared click handler for the master switch row, the search icon, the search back icon and
	 * the three option rows, matched by view id.
	 */
	private View.OnClickListener mOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			NotificationPreference np = NotificationPreference
					.getInstanse(getApplicationContext());
			if (id == R.id.rl_switch_setting) {

				// Writes the opposite of what the checkbox shows, so the click flips muting;
				// handleMuteDependency() and refreshView() then read that new value from the
				// preference.
				np.putKeyBoolean("is_muted_enable", !mMutedCb.isChecked());
				handleMuteDependency();
				refreshView();

				// refreshView() has just synced mMutedCb with the stored value, so an unchecked
				// box means muting was turned off: held notifications are dropped and the list
				// screen is told to clear.
				if (null != mMutedCb && !mMutedCb.isChecked()) {
					// clear all notifications
					NotificationManager.getInstance(getContext())
							.clearNotificationList();
					EventBus.getDefault().post(
							new NotificationListActivity.ClearDataEvent());
				}

			} else if (id == R.id.title_right_iv) {
				// The search icon exists only while muting is on, since refreshView() shows it
				// only then.
				showSearchView();
				mAdapter.expandAllGroup();
			} else if (id == R.id.iv_search_back) {
				hideSearchView();
			} else if (id == R.id.detail_setting_rl) {
				// The three option switches change only while muting is on; otherwise the click
				// does nothing.
				if (isMuted()) {
					np.toggleKeyBoolean(string(R.string.spk_setting_detail_switch),
							bool(R.bool.spv_setting_detail_switch_default));
					refreshView();
					NotificationListActivity.updateNotification(getApplicationContext());
				}

			} else if (id == R.id.lockscreen_setting_rl) {
				if (isMuted()) {
					// The returned value is used as the option's new state; turning the lockscreen
					// option on with no stored location starts a location request whose result
					// mLocationListener saves.
					boolean state = np.toggleKeyBoolean(
							string(R.string.spk_setting_lockscren_switch),
							bool(R.bool.spv_setting_lockscren_switch_default));
					refreshView();

					if(state && !LockScreenFragment.hasLocation(getActivity())){
						LocationUtils.loadLocation(getActivity(), mLocationListener);
					}
				}

			} else if (id == R.id.sound_setting_rl) {
				if (isMuted()) {
					np.toggleKeyBoolean(
							string(R.string.spk_setting_sound_switch),
							bool(R.bool.spv_setting_sound_switch_default));
					refreshView();
				}
			}
		}
	};

	/**
	 * Only onLocationChanged acts, storing a non-null fix through LocationUtils; onDestroy()
	 * unregisters this listener.
	 */
	private LocationListener mLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				LocationUtils
						.saveLocation(getApplicationContext(), location);
			}
		}
	};

	/**
	 * Redraws the master switch and the three options from stored preferences.
	 */
	private void refreshView() {
		refreshView("is_muted_enable");
		refreshView(string(R.string.spk_setting_detail_switch));
		refreshView(string(R.string.spk_setting_sound_switch));
		refreshView(string(R.string.spk_setting_lockscren_switch));
	}

	/**
	 * The master key defaults to false and the option keys to their bool resources, the same
	 * defaults toggleKeyBoolean() receives in mOnClick.
	 */
	private void refreshView(String key) {
		NotificationPreference np = NotificationPreference
				.getInstanse(getApplicationContext());
		if (key.equals("is_muted_enable")) {
			boolean isOpenMuted = np.getKeyBoolean(key, false);
			// Muting off covers the list with the shadow, disables it and removes the search icon;
			// muting on reverses each step.
			if (isOpenMuted) {
				mShadowView.setVisibility(View.GONE);
				mListView.setEnabled(true);
				// 显示搜索框
				showRightButton(R.drawable.icon_menu_search,mOnClick);
				mMutedCb.setButtonDrawable(R.drawable.switch_on);
				mMutedCb.setChecked(true);

			} else {
				mShadowView.setVisibility(View.VISIBLE);
				mListView.setEnabled(false);
				hideRightButton();
				mMutedCb.setChecked(false);
				mMutedCb.setButtonDrawable(R.drawable.switch_off);
			}
		} else if (key.equals(string(R.string.spk_setting_detail_switch))) {
			boolean state = np.getKeyBoolean(key,
					bool(R.bool.spv_setting_detail_switch_default));
			mDetailCb.setButtonDrawable(state ? R.drawable.switch_on
					: R.drawable.switch_off);
		} else if (key.equals(string(R.string.spk_setting_sound_switch))) {
			boolean state = np.getKeyBoolean(key,
					bool(R.bool.spv_setting_sound_switch_default));
			mSoundCb.setButtonDrawable(state ? R.drawable.switch_on
					: R.drawable.switch_off);
		} else if (key.equals(string(R.string.spk_setting_lockscren_switch))) {
			boolean state = np.getKeyBoolean(key,
					bool(R.bool.spv_setting_lockscren_switch_default));
			mLockscreenCb.setButtonDrawable(state ? R.drawable.switch_on
					: R.drawable.switch_off);
		}
	}

	/**
	 * Back first closes search, clearing the text so filterData() restores the full lists.
	 * Otherwise, with muting on, it opens NotificationListActivity when its static sActivity is
	 * null; with muting off it finishes that activity too and clears sActivity.
	 */
	@Override
	public void onBackPressed() {
		if (mSearchTitleView.getVisibility() == View.VISIBLE) {
			mEditText.setText("");
			mSearchTitleView.setVisibility(View.GONE);
		} else if (isMuted()) {
			if (NotificationListActivity.sActivity == null) {
				startActivity(new Intent(this, NotificationListActivity.class));
				finish();
			} else {
				super.onBackPressed();
			}
		} else {
			if (NotificationListActivity.sActivity != null) {
				NotificationListActivity.sActivity.finish();
				NotificationListActivity.sActivity = null;
			}
			finish();
		}
	}

	/**
	 * Reads mAppGroup directly; group and child ids are plain positions, so they are not stable.
	 */
	private final class AppListAdapter extends ExpandListAdapter {

		/**
		 * Counts groups with at least one child; filterData() keeps empty groups after non-empty
		 * ones, so the count covers positions 0 up to the count minus one.
		 */
		@Override
		public int getGroupCount() {
			int count = 0;
			for (AppGroup appGroup : mAppGroup) {
				if (appGroup.getChildList() != null
						&& appGroup.getChildList().size() > 0) {
					count++;
				}
			}
			return count;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mAppGroup.get(groupPosition).getChildList().size();
		}

		@Override
		public IGroup getGroup(int groupPosition) {
			return mAppGroup.get(groupPosition);
		}

		@Override
		public IChild getChild(int groupPosition, int childPosition) {
			return mAppGroup.get(groupPosition).getChildList()
					.get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(AppSettingActivity.this)
						.inflate(R.layout.setting_list_group, null);
				holder = new GroupViewHolder();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_title_text);
				holder.ivArrow = (ImageView) convertView
						.findViewById(R.id.iv_title_arrow);
				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder) convertView.getTag();
			}
			AppGroup appGroup = mAppGroup.get(groupPosition);
			// If the group at this position is empty, the label and arrow are taken from the other
			// group.
			if (appGroup.getChildList().size() == 0) {
				if (groupPosition == 0) {
					appGroup = mAppGroup.get(1);
				} else {
					appGroup = mAppGroup.get(0);
				}
			}
			synchronized (appGroup) {
				holder.tvTitle.setText(appGroup.getLabel());
				if (appGroup.isExpanded()) {
					holder.ivArrow.setImageResource(R.drawable.arrow_list_up);
				} else {
					holder.ivArrow.setImageResource(R.drawable.arrow_list_down);
				}
				return convertView;
			}
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(AppSettingActivity.this)
						.inflate(R.layout.setting_list_item_app, null);
				holder = new ChildViewHolder();
				holder.tvAppName = (TextView) convertView
						.findViewById(R.id.tv_app_name);
				holder.ivAppIcon = (ImageView) convertView
						.findViewById(R.id.iv_app_icon);
				holder.ivBell = (ImageView) convertView
						.findViewById(R.id.iv_bell);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			AppBean appBean = mAppGroup.get(groupPosition).getChildList()
					.get(childPosition);
			synchronized (appBean) {
				holder.tvAppName.setText(appBean.getName());
				// The bell differs by the app's muted flag, which onChildClick() flips.
				if (appBean.isMuted()) {
					holder.ivBell.setImageResource(R.drawable.icon_bell);
				} else {
					holder.ivBell.setImageResource(R.drawable.icon_bell_bule);
				}
				holder.ivAppIcon = (ImageView) convertView
						.findViewById(R.id.iv_app_icon);
				holder.ivBell = (ImageView) convertView
						.findViewById(R.id.iv_bell);
				loadImage(holder.ivAppIcon, "package://" + appBean.getPkgName(),
						iconDefault, null);
				return convertView;
			}
		}

		/**
		 * Expands only the first getGroupCount() positions, the ones holding apps.
		 */
		public void expandAllGroup() {
			int groupSize = getGroupCount();
			for (int i = 0; i < groupSize; i++) {
				mListView.expandGroup(i);
			}
		}

		public void collapseAllGroup() {
			for (int i = 0; i < mAdapter.getGroupCount(); i++) {
				mListView.collapseGroup(i);
			}
		}
	}

	/**
	 * Caches a group row's views in the row's tag so reused rows skip findViewById.
	 */
	public class GroupViewHolder {
		private TextView tvTitle;
		private ImageView ivArrow;
	}

	/**
	 * Caches an app row's views in the row's tag.
	 */
	public class ChildViewHolder {
		private TextView tvAppName;
		private ImageView ivAppIcon;
		private ImageView ivBell;
	}

	/**
	 * Runs after the master switch preference is written: turning muting off closes search, shows
	 * a toast and clears the notification with NOTIFICATION_ID_QUIET; turning it on only shows a
	 * toast.
	 */
	private void handleMuteDependency() {
		boolean enable = isMuted();
		if (!enable) {
			// close search title
			if (mSearchTitleView.getVisibility() == View.VISIBLE) {
				hideSearchView();
			}

			// if stop mute service,will clear all the exist mute notification
			ToastUtil.show(getApplicationContext(),
					R.string.quiet_notification_off, Toast.LENGTH_LONG);
			// Turning muting off also clears the quiet notification.
			NotificationUtils.clearNotification(getApplicationContext(),
					NotificationUtils.NOTIFICATION_ID_QUIET);
		} else {
			ToastUtil.show(getApplicationContext(),
					R.string.quiet_notification_on, Toast.LENGTH_LONG);
		}
	}

	/**
	 * The stored master mute switch; false when never set.
	 */
	private boolean isMuted() {
		return NotificationPreference
				.getInstanse(getApplicationContext()).getKeyBoolean(
						"is_muted_enable", false);
	}

	/**
	 * icon default.
	 */
	private static DisplayImageOptions iconDefault = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.icon_common_listdefault)
			.showImageOnLoading(R.drawable.icon_common_listdefault)
			.showImageOnFail(R.drawable.icon_common_listdefault)
			.cacheInMemory(true).cacheOnDisk(false).build();

	/**
	 * Returning false lets the list expand or collapse the group itself.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return false;
	}

	/**
	 * Flips the tapped app between muted and unmuted in PackageMuteStateDbHelper; the bean and row
	 * change only when set() returns true, and the app is not moved to the other group here.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		AppBean appBean = mAppGroup.get(groupPosition).getChildList()
				.get(childPosition);
		if (null != appBean) {
			if (appBean.isMuted()) {
				// 0: not muted
				if (PackageMuteStateDbHelper.get(getContext()).set(
						appBean.getPkgName(), PackageMuteStateDbHelper.STATE_UNMUTE)) {
					ToastUtil.show(getApplicationContext(),
							getString(R.string.remove_muted_tip, appBean.getName()),
							Toast.LENGTH_LONG);
					appBean.setMuted(false);
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// 1: muted
				if (PackageMuteStateDbHelper.get(getContext()).set(
						appBean.getPkgName(), PackageMuteStateDbHelper.STATE_MUTE)) {
					ToastUtil.show(getApplicationContext(),
							getString(R.string.add_muted_tip, appBean.getName()),
							Toast.LENGTH_LONG);
					appBean.setMuted(true);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		// Returning false leaves the click unconsumed.
		return false;
	}

	// 显示搜索栏
	private void showSearchView() {
		// Clearing the text runs filterData() with an empty query, restoring the full lists before
		// the keyboard is shown.
		mEditText.setText("");
		mSearchTitleView.setVisibility(View.VISIBLE);
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true);
		mEditText.requestFocus();
		mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// 隐藏搜索栏
	private void hideSearchView() {
		// Cleared before hiding so the lists are restored.
		mEditText.setText("");
		mInputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

		mSearchTitleView.setVisibility(View.GONE);

	}

	/**
	 * Holds the activity through a WeakReference so a queued load message doesn't keep a destroyed
	 * activity alive; a cleared reference drops the message.
	 */
	private static class WorkHandler extends Handler {
		private WeakReference<Activity> mWr = null;

		public WorkHandler(Activity activity) {
			mWr = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AppSettingActivity activity = (AppSettingActivity) mWr.get();
			if (activity != null) {
				switch (msg.what) {
				case MSG_ID_LOAD_DATA_FINISHED:
					// setData() takes the muted list as its first argument but appends the
					// not-muted group first.
					activity.setData(AppManager.getIns(activity).getMutedApps(), AppManager.getIns(
							activity).getUnMutedApps());
					activity.mAdapter.notifyDataSetChanged();
					// With two groups, position 1 is the muted group and is expanded; with one,
					// that group is expanded.
					if (activity.mAppGroup.size() > 1) {
						activity.mListView.expandGroup(1);
					} else {
						activity.mListView.expandGroup(0);
					}

					activity.mLoadingView.setVisibility(View.GONE);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Shorthands for the string and boolean resources used as preference keys and defaults.
	 */
	private String string(@StringRes int resId){
		return getString(resId);
	}

	private boolean bool(@BoolRes int resId){
		return getResources().getBoolean(resId);
	}

}
