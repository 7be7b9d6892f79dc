/*
 * Builds, posts and cancels the app's single ongoing summary notification, which always uses id
 * NOTIFICATION_ID_QUIET. postNotification picks a detail or normal layout depending on
 * LockScreenFragment.isDetailMode. Both modes read the first bean from the manager's list as the
 * latest notification and fill its icon, title, content, time and a capped count. They then draw
 * icons for the other grouped packages. In detail mode a tap goes through NotificationRedirector
 * with the original content intent, in normal mode it opens NotificationListActivity, and the
 * clean button always opens MainActivity.
 */
package com.lanbetra.quietnotification_plugin.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lanbetra.quietnotification_plugin.MainActivity;
import com.lanbetra.quietnotification_plugin.NotificationListActivity;
import com.lanbetra.quietnotification_plugin.R;
import com.lanbetra.quietnotification_plugin.bean.NotificationBean;
import com.lanbetra.quietnotification_plugin.bitmaploader.BitmapLoader;
import com.lanbetra.quietnotification_plugin.lockscreen.LockScreenFragment;
import com.lanbetra.quietnotification_plugin.util.Logger;

import java.util.ArrayList;
import java.util.List;

import util.android.content.pm.PackageUtil;
import util.java.text.TimeUtil;

public class NotificationUtils {

	/**
	 * Counts above this show as "99+": a total of 100 shows "99+", while 99 shows "99".
	 */
	public static final int MAX_COUNT_NOTIFICATION_SHOWED = 99;
	private static final String TAG = "NotificationUtils";
	/**
	 * Icon slots below this index are always hidden, so slot 0 and groupPkgList.get(0) never
	 * appear in the icon row and at most four icons show.
	 */
	public static final int ICON_START_INDEX = 1;
	/**
	 * Five icon views, indexed in parallel with groupPkgList.
	 */
	private static int[] ivIconId = new int[]{R.id.iv_app_icon_1, R.id.iv_app_icon_2, R.id.iv_app_icon_3, R.id.iv_app_icon_4, R.id.iv_app_icon_5};
	public static final int NOTIFICATION_ID_QUIET = 1000;

	/**
	 * Returns null when the package cannot be found, after logging a warning.
	 */
	@Nullable
	public static Context createContext(@NonNull Context appContext, @NonNull String packageName){
		Context context = null;
		try {
			context = appContext.createPackageContext(packageName, Context.CONTEXT_RESTRICTED);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.w(TAG, "Failed to create notification's context");
		}
		return context;
	}

	public static void postNotification(Context context, ArrayList<String> groupPkgList, int totalNotificationSize) {
		Log.i(TAG, "NN::postNotification");
		if (LockScreenFragment.isDetailMode(context)) {
			postDetailMode(context, groupPkgList, totalNotificationSize);
		} else {
			postNormalMode(context, groupPkgList, totalNotificationSize);
		}
	}

	/**
	 * post notification in detail mode
	 *
	 * @param groupPkgList packageNameList
	 */
	private static void postDetailMode(Context context, ArrayList<String> groupPkgList, int totalNotificationSize) {
		Log.i(TAG, "NN::postDetailMode");
		// A null or empty package list, or a total of zero or less, cancels the notification
		// instead of posting it.
		if (groupPkgList != null && groupPkgList.size() != 0 && totalNotificationSize > 0) {
			android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_detail_rl);
			RemoteViews nfrv = new RemoteViews(context.getPackageName(), R.layout.notification_normal_rl);
			NotificationBean bean = getLatestNotification(context);
			// Without a latest bean, both layouts are posted unfilled and have no click targets.
			if (bean != null) {
				updateDetailView(context, totalNotificationSize, rv, bean);
				updateCollection(groupPkgList, rv);
				setDetailPending(context, rv, bean);
				setButtonPending(context, rv);

				updateNormalView(context, groupPkgList, totalNotificationSize, nfrv, bean);
				updateCollection(groupPkgList, nfrv);
				setButtonPending(context, nfrv);
				PendingIntent intent = bean.getContentIntent();
				// The collapsed view is wired to the same redirect as the expanded one.
				PendingIntent cfIntent = getClickPending(context, bean.getPkg(), intent);
				nfrv.setOnClickPendingIntent(R.id.notification_normal_rl, cfIntent);
			}

			NotificationCompat.Builder ncb = new NotificationCompat.Builder(context.getApplicationContext());
			ncb.setContent(rv);
			ncb.setOngoing(true);
			ncb.setAutoCancel(false);
			ncb.setSmallIcon(R.drawable.icon_bell);
			ncb.setPriority(Notification.PRIORITY_MAX);

			Notification notification = ncb.build();
			// The expanded view is set only from API 16 on, where bigContentView exists; older
			// devices show just the collapsed view.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification.bigContentView = rv;
			}
			// Setting contentView after build replaces the layout given to setContent, so the
			// collapsed view shows the normal layout and the expanded view shows the detail
			// layout.
			notification.contentView = nfrv;
			nm.notify(NOTIFICATION_ID_QUIET, notification);
		} else {
			clearNotification(context, NOTIFICATION_ID_QUIET);
		}
	}

	private static void updateDetailView(Context context, int totalNotificationSize, RemoteViews rv, NotificationBean bean) {
		Bitmap icon = PackageUtil.loadAppIcon(context, bean.getPkg());
		rv.setImageViewBitmap(R.id.icon_iv, icon);
		rv.setTextViewText(R.id.title_tv, bean.getTitle());
		rv.setTextViewText(R.id.post_time_tv, TimeUtil.formatTime(context, bean.getPostTime()));
		rv.setTextViewText(R.id.clean_tv, context.getString(R.string.lockscreen_notification_button));
		rv.setTextViewText(R.id.collection_count_text_tv, context.getString(R.string.lockscreen_collection_count_text));
		// Content that is null, empty or only whitespace hides the content view; filterContent
		// passes null through and TextUtils.isEmpty treats it as empty.
		String content = filterContent(bean.getContent());
		if (!TextUtils.isEmpty(content)) {
			rv.setTextViewText(R.id.content_tv, content);
			rv.setViewVisibility(R.id.content_tv, View.VISIBLE);
		} else {
			rv.setViewVisibility(R.id.content_tv, View.GONE);
		}
		if (totalNotificationSize > MAX_COUNT_NOTIFICATION_SHOWED) {
			rv.setTextViewText(R.id.collection_count_tv, "99+");
		} else {
			rv.setTextViewText(R.id.collection_count_tv, totalNotificationSize + "");
		}
	}

	/**
	 * Returns null unchanged; otherwise returns the text with leading and trailing whitespace
	 * removed.
	 */
	public static String filterContent(String content) {
		String res = content;
		if (content != null) {
			res = content.trim();
		}
		return res;
	}

	/**
	 * get the latest notification information
	 * @return notificationBean
     */
	private static NotificationBean getLatestNotification(Context appContext) {
		NotificationBean bean = null;
		List<NotificationBean> notificationList = com.lanbetra.quietnotification_plugin.manager.NotificationManager
				.getInstance(appContext).getNotificationList();
		if (notificationList != null && notificationList.size() > 0) {
			// The first element is taken as the latest; a null or empty list gives null.
			bean = notificationList.get(0);
		}
		return bean;
	}

	/**
	 * set latest notification pending
	 */
	private static void setDetailPending(Context appContext, RemoteViews rv, NotificationBean bean) {
		PendingIntent intent = bean.getContentIntent();
		PendingIntent cfIntent = getClickPending(appContext, bean.getPkg(), intent);
		Log.i(TAG, "NN::INTENT::+ " + bean.getPkg() + ", " + intent);
		rv.setOnClickPendingIntent(R.id.notification_detail_rl, cfIntent);
	}

	/**
	 * set button pending
	 */
	private static void setButtonPending(Context appContext, RemoteViews rv) {
		Intent mainIntent = new Intent(appContext, MainActivity.class);
		// A new task is needed because the activity is launched from the notification rather than
		// from an existing activity.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		rv.setOnClickPendingIntent(R.id.clean_rl, getActivityPending(appContext, mainIntent));
	}

	/**
	 * wrap the onClick operation, add pending Intent to RemoteViews
	 *
	 * @param intent  latest notification's intent
	 * @return clickIntent
	 */
	private static PendingIntent getClickPending(Context context, String packageName, PendingIntent intent) {
		Log.i(TAG, "NN::getClickPending " + intent);
		// The original content intent travels as a Parcelable extra of an intent to
		// NotificationRedirector, so a tap both opens the source app and removes the entry.
		Intent clickIntent = new Intent(context, NotificationRedirector.class);
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		clickIntent.putExtra(NotificationRedirector.EXTRA_PACKAGE, packageName);
		clickIntent.putExtra(NotificationRedirector.EXTRA_INTENT, intent);
		return getActivityPending(context, clickIntent);
	}

	/**
	 * get activity pending intent
	 */
	private static PendingIntent getActivityPending(Context context, Intent intent) {
		Log.i(TAG, "NN::getActivityPending " + intent);
		// The current time in milliseconds, cut to an int, gives each call its own request code.
		// That keeps PendingIntents for the same activity separate, so FLAG_UPDATE_CURRENT does
		// not overwrite the extras of another view's intent.
		int requestCode = (int) System.currentTimeMillis();
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}

	/**
	 * post notification in normal mode
	 */
	private static void postNormalMode(Context context, ArrayList<String> groupPkgList, int totalNotificationSize) {
		Log.i(TAG, "NN::postNormalMode");
		if (groupPkgList != null && groupPkgList.size() != 0 && totalNotificationSize > 0) {
			NotificationCompat.Builder ncb = new NotificationCompat.Builder(context.getApplicationContext());
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_normal_rl);
			NotificationBean bean = getLatestNotification(context);
			if (bean != null) {
				updateNormalView(context, groupPkgList, totalNotificationSize, rv, bean);
				updateCollection(groupPkgList, rv);
				setButtonPending(context, rv);
				Intent intent = new Intent(context, NotificationListActivity.class);
				// Normal mode opens the list activity directly, so a tap removes nothing, unlike
				// the redirect used in detail mode.
				PendingIntent cfIntent = PendingIntent.getActivity(context, 0, intent, 0);
				rv.setOnClickPendingIntent(R.id.notification_normal_rl, cfIntent);
			}

			Intent intent = new Intent(context, NotificationListActivity.class);
			// The builder's content intent is set even when no bean exists, so the bare
			// notification still opens the list.
			PendingIntent cfIntent = PendingIntent.getActivity(context, 0, intent, 0);
			ncb.setContentIntent(cfIntent);
			ncb.setContent(rv);
			ncb.setSmallIcon(R.drawable.icon_bell);
			ncb.setOngoing(true);
			ncb.setAutoCancel(false);
			ncb.setPriority(Notification.PRIORITY_MAX);

			//send the notification
			android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(NOTIFICATION_ID_QUIET, ncb.build());
		} else {
			clearNotification(context, NOTIFICATION_ID_QUIET);
		}
	}

	private static void updateNormalView(Context context, ArrayList<String> groupPkgList, int totalNotificationSize, RemoteViews rv, NotificationBean bean) {
		rv.setImageViewBitmap(R.id.icon_iv, PackageUtil.loadAppIcon(context, bean.getPkg()));
		rv.setTextViewText(R.id.title_tv, bean.getTitle());
		// Unlike the detail view, the content here is neither trimmed nor hidden when empty.
		rv.setTextViewText(R.id.content_tv, bean.getContent());
		rv.setTextViewText(R.id.post_time_tv, TimeUtil.formatTime(context, bean.getPostTime()));
		rv.setTextViewText(R.id.clean_tv, context.getString(R.string.lockscreen_notification_button));
		rv.setTextViewText(R.id.collection_count_text_tv, context.getString(R.string.lockscreen_collection_count_text));
		if (totalNotificationSize > MAX_COUNT_NOTIFICATION_SHOWED) {
			rv.setTextViewText(R.id.collection_count_tv, "99+");
		} else {
			rv.setTextViewText(R.id.collection_count_tv, totalNotificationSize + "");
		}
	}

	/**
	 * update collection views content
	 */
	private static void updateCollection(ArrayList<String> groupPkgList, RemoteViews rv) {
		Bitmap bitmap;
		int iconNum = groupPkgList.size();
		for (int i = 0; i < ivIconId.length; ++i) {
			if (i < ICON_START_INDEX) {
				rv.setViewVisibility(ivIconId[i], View.GONE);
				continue;
			}
			// Slots past the list size are hidden. With three packages, slot 0 is hidden, slots 1
			// and 2 show icons for get(1) and get(2), and slots 3 and 4 are hidden.
			if (i < iconNum) {
				bitmap = BitmapLoader.getInstance().getBitmap(groupPkgList.get(i), BitmapLoader.TaskType.INSTALLED_APK);
				// When BitmapLoader returns no bitmap for the package, the slot is hidden instead
				// of showing a stale or empty image.
				if (bitmap == null) {
					rv.setViewVisibility(ivIconId[i], View.GONE);
				} else {
					rv.setImageViewBitmap(ivIconId[i], BitmapLoader.getInstance().getBitmap(groupPkgList.get(i), BitmapLoader.TaskType.INSTALLED_APK));
					rv.setViewVisibility(ivIconId[i], View.VISIBLE);
				}
			} else {
				rv.setViewVisibility(ivIconId[i], View.GONE);
			}
		}
	}

	public static void clearNotification(Context context, int notificationId) {
		android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by id only, so it removes whatever this app last posted under that id.
		notificationManager.cancel(notificationId);
	}


}
