/*
 * Shows toasts through one shared instance that keeps one Toast. The first call inflates a custom
 * layout with centred horizontal gravity; later calls only swap the text on that view. The static
 * show overloads route to the instance, and exceptions are swallowed, so a failed toast never
 * reaches the caller.
 */
package com.lanbetra.quietnotification_plugin.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.quietnotification_plugin.R;

/**
 * 弹出toast 工具类
 */
public class ToastUtil {
    /**
     * Reused across calls; the duration is set only when it is first built, so later calls keep
     * the first duration.
     */
    private Toast mToast;
    private static ToastUtil instance = null;

    public static ToastUtil getInstance(){
        if (instance == null) {
            instance = new ToastUtil();
        }
        return instance;
    }

    /**
     * Returns the prepared toast without showing it; the caller must call show().
     */
    public static Toast ShowToast(Context context, String text, int duration){
        return ToastUtil.getInstance().getToast(context, text, duration);
    }

    public static void show(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration);
    }

    public static void show(final Context context, final String text, final int duration) {
        getInstance().toast(context, text, duration);
    }

    public void toast(final Context context, final String text, final int duration){
        try {
                // Re-showing the same Toast object with new text replaces the message on screen
                // instead of queuing another toast.
                mToast = getToast(context, text, duration);
                mToast.show();
        } catch(Exception e) {
        }
    }

    private Toast getToast(Context context, String text, int duration) {
        try {
            if (mToast != null) {
                // The reused toast's view is the inflated custom layout, so its text view is
                // looked up again by id.
                TextView textView = (TextView)mToast.getView().findViewById(R.id.custom_toast_tv);
                textView.setText(text);
            } else {

                // The application context is used so the cached toast keeps no reference to the
                // caller's activity.
                mToast = new Toast(context.getApplicationContext());
                int gravity = mToast.getGravity();
                // Horizontal centring is added to the default gravity while the default offsets
                // are kept.
                mToast.setGravity(gravity | Gravity.CENTER_HORIZONTAL,
                        mToast.getXOffset(), mToast.getYOffset());
                LayoutInflater inflate = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View layout = inflate.inflate(R.layout.toast_custom_layout, null);
                TextView textView = (TextView) layout.findViewById(R.id.custom_toast_tv);
                textView.setText(text);
                mToast.setView(layout);
                mToast.setDuration(duration);
            }
        } catch (Exception e) {
            // A toast left without its view is dropped, so the next call builds it again.
            mToast = null;
        }
        return mToast;
    }
}
