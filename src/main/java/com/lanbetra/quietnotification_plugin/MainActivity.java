/*
 * Serves as a routing entry point: it inflates its layout, starts the screen chosen by the
 * notification listener permission and the saved "is_muted_enable" flag, and finishes at once.
 */
package com.lanbetra.quietnotification_plugin;

import android.content.Intent;
import android.os.Bundle;

import com.lanbetra.quietnotification_plugin.config.NotificationPreference;
import com.lanbetra.quietnotification_plugin.util.SystemUtil;

public class MainActivity extends BaseActivity {

    @SuppressWarnings("unused")
    private static final String TAG = "MainActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startIntent();
        finish();
    }

    /**
     * 启动指定页面
     */
    private void startIntent() {
        // Three cases: without listener access, the guide; with access and the flag false or
        // unset, AppSettingActivity; with access and the flag true, NotificationListActivity.
        if (SystemUtil.isNotificationPermissionEnabled(getApplicationContext())) {
            if (NotificationPreference.getInstanse(getApplicationContext()).getKeyBoolean("is_muted_enable", false)) {
                //跳转通知列表页
                startActivity(new Intent(this, NotificationListActivity.class));
            } else {
                //跳转特权未打开页
                startActivity(new Intent(this, AppSettingActivity.class));
            }
        } else {
            //跳转引导页
            startActivity(new Intent(this, GuideActivity.class));
        }
    }
}
