/*
 * Checks TimeUtil.formatTime across its ranges, from just now through minutes, hours, clock time,
 * yesterday and a full date, plus a time in the future. The default zone is moved to local noon
 * before each test and put back after it.
 */
package util.java.text;

import android.content.Context;

import com.lanbetra.quietnotification_plugin.AppTestSupport;
import com.lanbetra.quietnotification_plugin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest extends AppTestSupport {

    private TimeZone mDefault;

    /** A zone where it is about noon now, so "hours ago" stays on today and a day ago is yesterday. */
    @Before
    public void middayZone() {
        mDefault = TimeZone.getDefault();
        // For example, at 03 UTC the offset is 12 - 3 = 9, giving "GMT+9"; at 20 UTC it is -8,
        // giving "GMT-8". The %+d format always prints the sign.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = 12 - utcHour;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    @After
    public void restoreZone() {
        // The zone is restored so that later tests in the same JVM see the original zone.
        TimeZone.setDefault(mDefault);
    }

    @Test
    public void formatTimeCoversEachRange() {
        Context c = app();
        long now = System.currentTimeMillis();
        // Formatters built after the zone change use the new default zone, matching what
        // formatTime is expected to produce.
        String hhmm4 = new SimpleDateFormat("HH:mm").format(new Date(now - 4 * TimeUtil.HOUR));
        String date = SimpleDateFormat.getDateInstance().format(new Date(now - 3 * TimeUtil.DAY));

        assertEquals(c.getString(R.string.just_now), TimeUtil.formatTime(c, now - 30 * TimeUtil.SECOND));
        // 119 seconds reads 1 minute and 170 minutes reads 2 hours, so counts are expected to be
        // truncated. From 4 hours back the clock time is shown, a day back gives yesterday plus
        // the time, and 3 days back or any future time gives the date.
        assertEquals("1 " + c.getString(R.string.minute), TimeUtil.formatTime(c, now - 119 * TimeUtil.SECOND));
        assertEquals("5 " + c.getString(R.string.minutes), TimeUtil.formatTime(c, now - 5 * TimeUtil.MINUTE));
        assertEquals("1 " + c.getString(R.string.hour), TimeUtil.formatTime(c, now - 90 * TimeUtil.MINUTE));
        assertEquals("2 " + c.getString(R.string.hours), TimeUtil.formatTime(c, now - 170 * TimeUtil.MINUTE));
        assertEquals(hhmm4, TimeUtil.formatTime(c, now - 4 * TimeUtil.HOUR));
        assertEquals(c.getString(R.string.yesterday) + ", " + new SimpleDateFormat("HH:mm").format(
                new Date(now - TimeUtil.DAY)), TimeUtil.formatTime(c, now - TimeUtil.DAY));
        assertEquals(date, TimeUtil.formatTime(c, now - 3 * TimeUtil.DAY));
        assertEquals(SimpleDateFormat.getDateInstance().format(new Date(now + TimeUtil.HOUR)),
                TimeUtil.formatTime(c, now + TimeUtil.HOUR));
    }
}
