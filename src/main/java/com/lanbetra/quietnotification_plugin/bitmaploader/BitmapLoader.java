package com.lanbetra.quietnotification_plugin.bitmaploader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lanbetra.quietnotification_plugin.NotificationApplication;
import com.lanbetra.quietnotification_plugin.R;

import util.android.content.pm.PackageUtil;

/**
 * Loads the icons of installed apps by package name and keeps them in a BitmapCache.
 */
public class BitmapLoader {

    public enum TaskType {
        INSTALLED_APK
    }

    private static BitmapLoader sInstance;
    /**
     * One cache, keyed by package name, shared by every caller of the single instance.
     */
    private final MemoryCache<String, Bitmap> mCache = new BitmapCache(0);

    /**
     * Made on first use; synchronized so that all threads get the same instance and the same
     * cache.
     */
    public static synchronized BitmapLoader getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapLoader();
        }
        return sInstance;
    }

    /**
     * Shows the app's icon, or the default list icon when the app isn't installed.
     */
    public void loadDrawable(ImageView imageView, String pkg, TaskType type) {
        Bitmap bitmap = getBitmap(pkg, type);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.icon_common_listdefault);
        }
    }

    /**
     * @return the icon of the installed app, or null when it isn't installed
     */
    public synchronized Bitmap getBitmap(String pkg, TaskType type) {
        Bitmap bitmap = mCache.get(pkg);
        if (bitmap == null) {
            bitmap = PackageUtil.loadAppIcon(NotificationApplication.getContext(), pkg);
            if (bitmap != null) {
                mCache.put(pkg, bitmap);
            }
        }
        return bitmap;
    }
}
