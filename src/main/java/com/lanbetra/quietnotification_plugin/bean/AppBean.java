/*
 * Holds one app's display name, package and mute flag as a child row of the expandable app list.
 * The package name doubles as the row's key, and the size it reports to the list is always zero.
 */
package com.lanbetra.quietnotification_plugin.bean;

import com.lanbetra.quietnotification_plugin.view.IChild;

/**
 * One launcher app in the settings list and whether its notifications are muted.
 */
public class AppBean implements IChild {
    private String name;
    private String pkgName;
    private boolean muted;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public String getKey() {
        return pkgName;
    }

    @Override
    public long getChildSize() {
        return 0;
    }
}
