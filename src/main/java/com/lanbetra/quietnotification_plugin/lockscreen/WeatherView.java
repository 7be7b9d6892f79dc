package com.lanbetra.quietnotification_plugin.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The lock screen's weather: a line of text with the weather icon on its left.
 */
public class WeatherView extends TextView {

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts the icon on the left and nothing on the other sides. Passing 0 removes the icon.
     */
    public void setIcon(int drawable) {
        setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
    }
}
