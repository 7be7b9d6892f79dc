package com.lanbetra.quietnotification_plugin;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.quietnotification_plugin.interfaces.ILoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Base of the screens that draw their own title bar (layout title_bar): title text, a back button
 * and one image button on the right.
 */
public class BaseActivity extends Activity implements ILoader {

    /**
     * Needs a content view that includes title_text_tv; without it findViewById returns null and
     * this throws.
     */
    public void setTitleText(String title) {
        ((TextView) findViewById(R.id.title_text_tv)).setText(title);
    }

    /**
     * The arrow's tap goes to onBackPressed, so it acts the same as the system back key.
     */
    public void showBackButton() {
        View back = findViewById(R.id.title_back_iv);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The bar has only one right button, so a later call replaces both the icon and the listener.
     */
    public void showRightButton(int drawable, View.OnClickListener listener) {
        ImageView right = (ImageView) findViewById(R.id.title_right_iv);
        right.setImageResource(drawable);
        right.setOnClickListener(listener);
        right.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the button gives up its space in the bar.
     */
    public void hideRightButton() {
        findViewById(R.id.title_right_iv).setVisibility(View.GONE);
    }

    /**
     * Stand-in for an analytics service: the event is only written to the log.
     */
    public void LogEvent(String category, String action, String label) {
        Log.i("LogEvent", category + ", " + action + ", " + label);
    }

    /**
     * Note the order: this takes the view first, while displayImage takes the URI first.
     */
    @Override
    public void loadImage(ImageView imageView, String s, DisplayImageOptions options, ImageLoadingListener imageLoadingListener) {
        imageLoader.displayImage(s, imageView, options, imageLoadingListener);
    }
}
