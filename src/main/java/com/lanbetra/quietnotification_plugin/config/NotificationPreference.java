/*
 * Wraps one private SharedPreferences file as a process-wide singleton, with typed get and put
 * helpers that commit each change synchronously. It also reads lock-screen settings whose keys and
 * defaults come from app resources. Doubles are stored as long bits, so reading one back with
 * getKeyLong gives the raw bits rather than the number.
 */
package com.lanbetra.quietnotification_plugin.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanbetra.quietnotification_plugin.R;

import util.android.content.ContextUtil;

public class NotificationPreference {
    private static final String TAG = NotificationPreference.class.getSimpleName();

    private final static String PREFS_NAME = "notification_manager_sp";
    private final SharedPreferences mSharedPreferences;

    private static NotificationPreference sNotificationPreference;

    public static final String IS_MUTED_ENABLE = "is_muted_enable";
    public static final String IS_MUTED_INITED = "is_package_mute_state_db_initialized";
    public static final String IS_FIRST_OPEN = "is_first_open";

    private NotificationPreference(Context context) {
        mSharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling first cannot each build an instance; the context
     * passed on any later call is ignored.
     */
    public synchronized static NotificationPreference getInstanse(Context c) {
        if (sNotificationPreference == null) {
            sNotificationPreference = new NotificationPreference(c);
        }
        return sNotificationPreference;
    }


    public void putKeyInt(String key, int value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        // commit writes to disk before returning, so it blocks the caller; every put method here
        // does the same.
        editor.commit();
    }

    public int getKeyInt(String key, int dftValue) {
        return mSharedPreferences.getInt(key, dftValue);
    }

    public void putKeyLong(String key, long value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getKeyLong(String key, long dftValue) {
        return mSharedPreferences.getLong(key, dftValue);
    }

    public void putKeyFloat(String key, float value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    public float getKeyFloat(String key, float dftValue) {
        return mSharedPreferences.getFloat(key, dftValue);
    }

    public void putKeyString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getKeyString(String key, String dftValue) {
        return mSharedPreferences.getString(key, dftValue);
    }

    /**
     * Returns the value just stored, which lets toggleKeyBoolean hand back the new state; the
     * commit result is ignored.
     */
    public boolean putKeyBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
        return value;
    }

    public boolean getKeyBoolean(String key, boolean dftValue) {
        return mSharedPreferences.getBoolean(key, dftValue);
    }

    public boolean toggleKeyBoolean(String key, boolean dftValue) {
        // An unset key reads as dftValue, so toggling it stores and returns the opposite: with
        // dftValue true, the method stores false.
        boolean b = getKeyBoolean(key, dftValue);
        return putKeyBoolean(key, !b);
    }


    public boolean isLockScreenSwitchOn() {
        // ContextUtil resolves both the key name and its default from app resources; the default
        // applies until a value has been stored.
        String spk = ContextUtil.str(R.string.spk_setting_lockscren_switch);
        boolean spvDftValue = ContextUtil.bool(R.bool.spv_setting_lockscren_switch_default);
        return getKeyBoolean(spk, spvDftValue);
    }


    public boolean isShowLockScreenMessage() {
        String spk = ContextUtil.str(R.string.spk_show_lockscreen_message);
        boolean spvDftValue = ContextUtil.bool(R.bool.spv_show_lockscreen_message_default);
        boolean res = getKeyBoolean(spk, spvDftValue);
        Log.i(TAG, "NN::NEW::isShowLockScreenMessage " + res);
        return res;
    }

    public void setShowLockScreenMessage(boolean show) {
        Log.i(TAG, "NN::NEW::setShowLockScreenMessage " + show);
        String spk = ContextUtil.str(R.string.spk_show_lockscreen_message);
        putKeyBoolean(spk, show);
    }


    // Doubles are stored as their raw long bits
    public void putKeyDouble(String key, double value) {
        try {
            // Raw bits keep NaN payloads exactly; for example, 1.0 becomes 0x3FF0000000000000.
            long v = Double.doubleToRawLongBits(value);
            Log.i("TAG", "WEA::putDouble " + key + ", " + v);
            mSharedPreferences.edit().putLong(key, v).commit();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public double getKeyDouble(String key, double dftValue) {
        // Stays dftValue if reading throws, for example when the key holds a value of another
        // type.
        double res = dftValue;
        try {
            // The default is converted to bits too, so an unset key decodes back to dftValue
            // unchanged.
            long dft = Double.doubleToRawLongBits(dftValue);
            Log.i("TAG", "WEA::getDouble " + key + ", " + dft);
            long v = mSharedPreferences.getLong(key, dft);
            res = Double.longBitsToDouble(v);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return res;
    }
}
