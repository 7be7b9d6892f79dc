/*
 * Shows a tip screen with no title bar that closes itself when the user taps its root layout.
 */
package com.lanbetra.quietnotification_plugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 权限设置提示页面，点击任意处关闭
 */
public class AccessTipActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; once content is set, the window no longer accepts a
        // feature request and throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_access_tip);
        initView();
    }

    private void initView() {
        findViewById(R.id.rl_tip_root).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_tip_root:
                finish();
                break;
        }
    }
}
