/*
 * Empty utility class with no members.
 */
package com.lanbetra.quietnotification_plugin.util;

public class CommonUtil {

}
