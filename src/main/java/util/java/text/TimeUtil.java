/*
 * Turns a past timestamp in milliseconds into a short display label, either relative ("just now",
 * minutes, hours) or absolute (clock time or date), taking its words from string resources. The
 * SECOND to DAY constants are millisecond units; CrashHandler also uses them.
 */
package util.java.text;

import android.content.Context;

import com.lanbetra.quietnotification_plugin.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;

	public static final long DAY = 24 * HOUR;

	/** 判断时间是否为昨天 */

	public static boolean isYesterdayTime(long time) {
		// Subtracts one calendar day from now and compares year and day-of-year with the timestamp
		// in the default time zone. Because add rolls the year back, a time on 31 December still
		// matches when viewed on 1 January.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));

		return yesterday.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
	}

	/** 时间格式化逻辑 */
	public static String formatTime(Context context, long postTime) {
		String res = null;
		long delta = System.currentTimeMillis() - postTime;

		// The yesterday test comes first. A time of 23:00 seen at 00:30 the next day therefore
		// shows as yesterday with 23:00, not as 1 hour, and future times with a negative delta get
		// a full date.
		if (isYesterdayTime(postTime)) {// 昨天
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			res = context.getString(R.string.yesterday) + ", "
					+ sdf.format(new Date(postTime));
		} else if (delta < 0) {
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			res = sdf.format(new Date(postTime));
		} else if (delta < 1 * MINUTE) {// 分钟内

			res = context.getString(R.string.just_now);

		} else if (delta < 1 * HOUR) {// 小时内
			// Integer division truncates: 150 seconds gives 2 minutes. Since delta is at least one
			// minute here, the singular word appears only for exactly 1.
			long digit = delta / MINUTE;
			if (digit <= 1) {
				res = digit + " " + context.getString(R.string.minute);
			} else {
				res = digit + " " + context.getString(R.string.minutes);
			}
		} else if (delta < 3 * HOUR) {// 3小时内
			// From one hour up to three hours the result is 1 or 2; for example, 7,000,000 ms
			// divided by HOUR is 1.
			long digit = delta / HOUR;
			if (digit <= 1) {
				res = digit + " " + context.getString(R.string.hour);
			} else {
				res = digit + " " + context.getString(R.string.hours);
			}
		} else if (delta < 1 * DAY) {// 24小时内
			// From three hours up to one day the label is the clock time, and anything older gets
			// the locale's default date format.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			res = sdf.format(new Date(postTime));
		} else {
			SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
					.getDateInstance();
			res = sdf.format(new Date(postTime));

		}

		return res;
	}
}
