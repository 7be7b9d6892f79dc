/*
 * Group contract used by ExpandListAdapter: keyed lookup, expand state and child access by
 * position.
 */
package com.lanbetra.quietnotification_plugin.view;

public interface IGroup {
	String getKey();

	int getChildCount();

	IChild getChild(int childPosition);

	boolean isExpanded();

	void setExpanded(boolean expanded);

	IChild removeChild(int childPosition);

	void addChild(IChild child);
}
