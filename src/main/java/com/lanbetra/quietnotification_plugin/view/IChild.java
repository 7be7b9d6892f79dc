/*
 * Child entry of an IGroup, identified by a key and carrying a size value.
 */
package com.lanbetra.quietnotification_plugin.view;

public interface IChild {

	String getKey();

	long getChildSize();
}
