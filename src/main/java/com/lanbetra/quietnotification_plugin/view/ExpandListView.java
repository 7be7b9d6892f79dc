/*
 * Plain ExpandableListView subtype: both constructors only pass through, and the two-argument one
 * lets layouts inflate it from XML.
 */
package com.lanbetra.quietnotification_plugin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class ExpandListView extends ExpandableListView {

    public ExpandListView(Context context) {
        super(context);
    }

    public ExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
