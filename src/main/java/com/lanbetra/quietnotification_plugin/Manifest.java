/*
 * Holds the package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.lanbetra.quietnotification_plugin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lanbetra.quietnotification_plugin.permission.C2D_MESSAGE";
    }
}
