/*
 * Sets up the whole process. The constructor stores the instance in a static field so getContext
 * works anywhere. onCreate configures the image loader with a package-icon downloader, starts
 * LockScreenServices, turns off debug logging and runs a one-time copy of muted packages into
 * PackageMuteStateDbHelper. onTerminate removes the quiet notification and clears the image memory
 * cache.
 */
package com.lanbetra.quietnotification_plugin;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.lanbetra.quietnotification_plugin.bitmaploader.PackageIconDownloader;
import com.lanbetra.quietnotification_plugin.config.NotificationPreference;
import com.lanbetra.quietnotification_plugin.db.NotificationDbDao;
import com.lanbetra.quietnotification_plugin.db.PackageMuteStateDbHelper;
import com.lanbetra.quietnotification_plugin.lockscreen.LockScreenServices;
import com.lanbetra.quietnotification_plugin.notification.NotificationUtils;
import com.lanbetra.quietnotification_plugin.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.List;

public class NotificationApplication extends Application {

    /**
     * Set in the constructor, before onCreate, so it is non-null as soon as the Application object
     * exists.
     */
    private static Context mContext;

    public NotificationApplication() {
        mContext = this;
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initImageLoader(this);
        initLockScreenService();
        initDebugFlag();
        // Any Throwable from the copy is caught and printed, so app startup continues.
        try{
            transferDatabase();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    private void transferDatabase(){
        NotificationPreference pref = NotificationPreference.getInstanse(getContext());
        Log.i("App", "DB::transferDatabase "+pref.getKeyBoolean("spk_transfer_database", false));
        if(!pref.getKeyBoolean("spk_transfer_database", false)){
            // The done flag is saved before copying, so a copy that throws part way is not retried
            // on the next launch.
            pref.putKeyBoolean("spk_transfer_database", true);
            List<String> muted = NotificationDbDao.getInstance().queryMuted();
            Log.i("App", "DB::transferDatabase muted.size "+muted.size());
            // An empty muted list writes nothing. Otherwise every installed package gets an
            // explicit state: STATE_MUTE if its name is in the old list, STATE_UNMUTE otherwise.
            // Muted names of packages no longer installed are not carried over.
            if(muted.size()!=0){
                List<PackageInfo> list = getContext().getPackageManager().getInstalledPackages(0);
                for(int i=0; i<list.size(); i++){
                    String pkgName = list.get(i).packageName;
                    if(muted.contains(pkgName)){
                        PackageMuteStateDbHelper.get(getContext()).set(pkgName, PackageMuteStateDbHelper.STATE_MUTE);
                    }else{
                        PackageMuteStateDbHelper.get(getContext()).set(pkgName, PackageMuteStateDbHelper.STATE_UNMUTE);
                    }
                }
            }
        }
    }

    private void initDebugFlag() {
        //关闭调试日志
        Logger.setDEG(false);
    }

    /**
     * 锁屏通知各种服务
     */
    private void initLockScreenService() {
        Intent i = new Intent(getContext(), LockScreenServices.class);
        startService(i);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        //清除通知
        NotificationUtils.clearNotification(mContext, NotificationUtils.NOTIFICATION_ID_QUIET);

        //清空缓存
        ImageLoader.getInstance().clearMemoryCache();
    }

    private void initCrashHandler() {
    }

    public void initImageLoader(Context context) {
        // With LIFO, the most recently requested icons load first. Thread priority is two below
        // normal, and memory keeps only one cached size per image.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .imageDownloader(new PackageIconDownloader(context))
                .build();

        // 初始化
        ImageLoader.getInstance().init(config);
    }
}
