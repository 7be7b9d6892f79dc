/*
 * Keeps a screen on/off broadcast receiver registered for the service's lifetime, from onCreate to
 * onDestroy. On each screen-off event it shows LockScreenActivity when both the lock screen switch
 * and the show-message flag in NotificationPreference are on. The receiver also records the latest
 * event in a static flag, which isScreenOff combines with PowerManager so callers get true only
 * when both agree.
 */
package com.lanbetra.quietnotification_plugin.lockscreen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.BoolRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;

import com.lanbetra.quietnotification_plugin.config.NotificationPreference;

public class LockScreenServices extends Service {
    private static final String TAG = LockScreenServices.class.getSimpleName();
    /**
     * The field is static so isScreenOff can read it without an instance; it stays false until a
     * screen-off broadcast arrives in this process.
     */
    private static boolean sIsScreenOff = false;
    private ScreenReceiver mScreenReceiver;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Context getContext() {
        return getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerScreenReceiver();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterScreenReceiver();
    }

    private void registerScreenReceiver() {
        // SCREEN_ON and SCREEN_OFF broadcasts reach only receivers registered at runtime like this
        // one, not receivers declared in the manifest.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new ScreenReceiver();
        registerReceiver(mScreenReceiver, filter);
    }

    private void unregisterScreenReceiver() {
        // The null check and reset make a repeated unregister call harmless.
        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
    }

    private static boolean isPowerManagerScreenOff(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        return !pm.isScreenOn();
    }

    public static boolean isScreenOff(Context context) {
        // Both sources must agree: if PowerManager reports the screen off but no SCREEN_OFF
        // broadcast has been received yet, the result is false.
        boolean res = isPowerManagerScreenOff(context) && sIsScreenOff;
        Log.i(TAG, "NN::LK::isScreenOff " + res);
        return res;
    }

    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "NN::LK::onReceive " + action);
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                sIsScreenOff = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                sIsScreenOff = true;
                // Only screen-off triggers the check, so the lock screen is ready when the user
                // turns the screen back on.
                checkLockScreen();
            }
        }
    }

    private void checkLockScreen() {
        NotificationPreference np = NotificationPreference.getInstanse(getContext());
        Log.i(TAG, "NN::LK::checkLockScreen " + (np.isLockScreenSwitchOn() && np.isShowLockScreenMessage()));
        if (np.isLockScreenSwitchOn() && np.isShowLockScreenMessage()) {
            LockScreenActivity.show(getContext());
        }
    }

    private boolean bool(@BoolRes int boolRes) {
        return getResources().getBoolean(boolRes);
    }

    @NonNull
    private String string(@StringRes int stringRes) {
        return getString(stringRes);
    }

}
