/*
 * EditText with no added behaviour; the attribute-set constructor is what lets a layout inflate
 * it.
 */
package com.lanbetra.quietnotification_plugin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SearchEditText extends EditText {

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
