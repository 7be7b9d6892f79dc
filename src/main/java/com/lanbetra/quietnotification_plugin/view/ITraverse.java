/*
 * Callback that ExpandListAdapter.traverse calls once for each group and child position.
 */
package com.lanbetra.quietnotification_plugin.view;

public interface ITraverse {

	void onTraverse(int groupPosition, int childPosition);
}
