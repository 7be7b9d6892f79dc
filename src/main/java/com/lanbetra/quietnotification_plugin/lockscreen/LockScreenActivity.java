/*
 * Full-screen host that can appear over the keyguard and shows LockScreenFragment as its whole
 * content.
 */
package com.lanbetra.quietnotification_plugin.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

/**
 * Shown over the keyguard; holds LockScreenFragment.
 */
public class LockScreenActivity extends FragmentActivity {

    public static void show(Context context) {
        Intent intent = new Intent(context, LockScreenActivity.class);
        // Needed because callers may pass a non-Activity context, which can't start an activity
        // without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // On re-creation the fragment manager restores the fragment itself, so adding another
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LockScreenFragment()).commit();
        }
    }
}
