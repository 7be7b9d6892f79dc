/*
 * Backs one group of the expandable app list: a label, a fixed index, the apps under it and an
 * expanded flag. Its IGroup methods work straight on the held ArrayList, so a list passed to
 * setChildList is changed by later addChild and removeChild calls.
 */
package com.lanbetra.quietnotification_plugin.bean;

import com.lanbetra.quietnotification_plugin.view.IChild;
import com.lanbetra.quietnotification_plugin.view.IGroup;

import java.util.ArrayList;

/**
 * A labelled group of apps; index tells which AppManager list (not muted / muted) it shows.
 */
public class AppGroup implements IGroup {
    private String label;
    private final int index;
    private ArrayList<AppBean> childList = new ArrayList<AppBean>();
    private boolean expanded;

    public AppGroup(String label, int index) {
        this.label = label;
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    public ArrayList<AppBean> getChildList() {
        return childList;
    }

    public void setChildList(ArrayList<AppBean> childList) {
        this.childList = childList;
    }

    @Override
    public String getKey() {
        // The key is the index as text, so index 1 gives "1" and two groups with the same index
        // share a key.
        return String.valueOf(index);
    }

    @Override
    public int getChildCount() {
        return childList.size();
    }

    @Override
    public IChild getChild(int childPosition) {
        return childList.get(childPosition);
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public IChild removeChild(int childPosition) {
        return childList.remove(childPosition);
    }

    @Override
    public void addChild(IChild child) {
        // Only AppBean children fit; any other IChild fails the cast with a ClassCastException.
        childList.add((AppBean) child);
    }
}
