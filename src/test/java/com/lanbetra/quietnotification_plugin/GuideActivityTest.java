/*
 * Drives GuideActivity's access flow and the AccessTipActivity tip. A tap opens the listener
 * settings for a result and, after some main-looper time, the tip. Returning without access keeps
 * the guide open; returning with access finishes it and opens AppSettingActivity.
 */
package com.lanbetra.quietnotification_plugin;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest extends AppTestSupport {

    @Test
    public void applyAccessOpensListenerSettingsThenTheTipAndMovesOnOnceGranted() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(guide);

        guide.findViewById(R.id.apply_access_tv).performClick();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(GuideActivity.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.intent.getAction());
        // The settings intent is also the first plain started activity, and nothing follows it
        // yet, so the tip is launched only once the looper runs.
        assertEquals(settings.intent, shadow.getNextStartedActivity());
        assertNull(shadow.getNextStartedActivity());
        // The tip is started only after main-looper time passes, 500 ms here.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(AccessTipActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Both results carry RESULT_CANCELED, so the result code is not what decides; only whether
        // access has been granted decides if the guide moves on.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(guide.isFinishing());
        assertNull(shadow.getNextStartedActivity());

        grantNotificationAccess();
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(guide.isFinishing());
        assertEquals(AppSettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessTipClosesOnATap() {
        AccessTipActivity tip = Robolectric.buildActivity(AccessTipActivity.class).setup().get();
        assertFalse(tip.isFinishing());
        tip.findViewById(R.id.rl_tip_root).performClick();
        assertTrue(tip.isFinishing());
    }
}
