/*
 * Holds a group index and a child index that together address one expandable-list child.
 */
package com.lanbetra.quietnotification_plugin.view;

public class ChildViewParameter{
	public int groupPosition;//组
	public int childPosition;
	
	public ChildViewParameter(int groupPosition,int childPosition) {
		this.groupPosition = groupPosition;
		this.childPosition = childPosition ;
	}
}
