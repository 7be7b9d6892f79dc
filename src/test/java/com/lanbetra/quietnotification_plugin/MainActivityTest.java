/*
 * Checks where MainActivity routes before finishing: GuideActivity without listener access,
 * AppSettingActivity with access but muting off, and NotificationListActivity with both.
 */
package com.lanbetra.quietnotification_plugin;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * Each call builds a new MainActivity, so every route reflects the state set just before the
     * call.
     */
    private String route() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void routesByAccessAndMuting() {
        assertEquals(GuideActivity.class.getName(), route());

        grantNotificationAccess();
        assertEquals(AppSettingActivity.class.getName(), route());

        setMuting(true);
        assertEquals(NotificationListActivity.class.getName(), route());
    }
}
