/*
 * Covers the lock screen: LockScreenServices opening LockScreenActivity on screen-off, what that
 * screen shows and does on a tap, and the weather line fed from a saved location. Weather requests
 * go over plain HTTP through a WeatherStubServer on a local port that is set as the JVM's http
 * proxy. Stopping the server before the activity starts makes the request fail. The server and the
 * proxy properties are cleared after each test.
 */
package com.lanbetra.quietnotification_plugin.lockscreen;

import android.content.Intent;
import android.location.Location;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.quietnotification_plugin.MainActivity;

import com.lanbetra.quietnotification_plugin.AppTestSupport;
import com.lanbetra.quietnotification_plugin.R;
import com.lanbetra.quietnotification_plugin.manager.NotificationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import util.android.location.LocationUtils;
import weather.WeatherStubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest extends AppTestSupport {

    private WeatherStubServer mServer;

    @After
    public void stopServer() {
        // mServer is null when a test used no server or has already stopped it itself.
        if (mServer != null) {
            mServer.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void saveLocation(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        LocationUtils.saveLocation(app(), location);
    }

    /**
     * The port that start returns becomes the proxy port, so plain HTTP requests from this JVM
     * reach the server.
     */
    private void useStandIn() throws Exception {
        mServer = new WeatherStubServer(0);
        int port = mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    public void screenOffOpensTheLockScreenWithTheLatestEntry() throws Exception {
        installApp("com.example.news", "News", false, 0xFFFF0000);
        installApp("com.example.shop", "Shop", false, 0xFF00FF00);
        NotificationManager nm = NotificationManager.getInstance(app());
        // Shop's entry is a second older than news's, so the screen shows "Headline" as the latest
        // while still counting both.
        nm.addNotification(kept("k1", "com.example.shop", "Sale", System.currentTimeMillis() - 1000));
        nm.addNotification(kept("k2", "com.example.news", "Headline", System.currentTimeMillis()));
        // Both the lock-screen switch and the show-message flag are set here; the next test sets
        // only the switch, and no activity opens.
        prefs().putKeyBoolean(app().getString(R.string.spk_setting_lockscren_switch), true);
        prefs().setShowLockScreenMessage(true);

        // Creating the service registers its screen-off handling; the broadcast is delivered when
        // the main looper idles.
        Robolectric.buildService(LockScreenServices.class).create();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), shown.getComponent().getClassName());

        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class, shown).setup().get();
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()),
                ((TextView) activity.findViewById(R.id.time_tv)).getText().toString());
        assertEquals("Headline", ((TextView) activity.findViewById(R.id.title_tv)).getText().toString());
        // The count covers both entries, while the icon row holds a single child.
        assertEquals("2", ((TextView) activity.findViewById(R.id.collection_count_tv)).getText().toString());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.collection_icon_rl)).getChildCount());

        // The tap clears the show-message flag, finishes the lock screen and opens MainActivity;
        // as the next test shows, a later screen-off with the flag off opens nothing.
        activity.findViewById(R.id.notification_rl).performClick();
        assertFalse(prefs().isShowLockScreenMessage());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void screenOffWithoutTheFlagShowsNothing() {
        prefs().putKeyBoolean(app().getString(R.string.spk_setting_lockscren_switch), true);
        Robolectric.buildService(LockScreenServices.class).create();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void weatherOfTheSavedLocation() throws Exception {
        // The saved latitude and longitude give the activity a location to ask about; the weather
        // text that comes back starts with Shanghai.
        saveLocation(31.0, 121.0);
        useStandIn();
        final LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        final WeatherView weather = (WeatherView) activity.findViewById(R.id.weather_view);
        // The request runs off the main thread, so the test idles until the text arrives.
        idleUntil(() -> weather.getText().toString().startsWith("Shanghai"));
        assertEquals("Shanghai 12/17 ℃", weather.getText().toString());
        // Code 0310 maps to icon group 2 in WeatherModelTest, and that group is drawn with the
        // rain drawable here.
        assertEquals(R.drawable.lockscreen_weather_rain,
                shadowOf(weather.getCompoundDrawables()[0]).getCreatedFromResId());
        // The shown text and its code are also saved to preferences, which the server-down test
        // relies on as its fallback.
        assertEquals("Shanghai 12/17 ℃", prefs().getKeyString(
                app().getString(R.string.spk_lockscreen_weather_latest_str), null));
        assertEquals("0310", prefs().getKeyString(
                app().getString(R.string.spk_lockscreen_weather_latest_code), null));

        // Tapping the weather view opens the forecast page through an ACTION_VIEW intent.
        weather.performClick();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/weather/103"));
    }

    @Test
    public void serverDownKeepsTheSavedWeatherAndSaysSo() throws Exception {
        saveLocation(39.9, 116.4);
        prefs().putKeyString(app().getString(R.string.spk_lockscreen_weather_latest_str), "Beijing -3/6 ℃");
        prefs().putKeyString(app().getString(R.string.spk_lockscreen_weather_latest_code), "0210");
        useStandIn();
        // The server stops but the proxy properties stay, so the request fails; mServer is nulled
        // so that @After does not stop the server again.
        mServer.stop();
        mServer = null;
        LockScreenActivity activity = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        final String error = app().getString(R.string.lockscreen_server_error);
        // The failure raises lockscreen_server_error as a toast, while the view keeps the saved
        // text and the cloudy icon for code 0210, which falls in group 1.
        idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        WeatherView weather = (WeatherView) activity.findViewById(R.id.weather_view);
        assertEquals("Beijing -3/6 ℃", weather.getText().toString());
        assertEquals(R.drawable.lockscreen_weather_cloudy,
                shadowOf(weather.getCompoundDrawables()[0]).getCreatedFromResId());
    }
}
