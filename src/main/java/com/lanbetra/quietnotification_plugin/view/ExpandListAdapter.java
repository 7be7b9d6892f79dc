/*
 * Expandable-list adapter that keeps its groups in a list and, in a parallel table, maps each
 * group's key to its index so children can be added to a group by key. Subclasses supply the group
 * and child views. addGroup, removeGroup and setGroup keep the table in step with list positions,
 * and removeChild drops a group once its last child is gone. traverse walks positions backward
 * from the last group and child, so the task can remove entries as it goes.
 */
package com.lanbetra.quietnotification_plugin.view;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class ExpandListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = ExpandListAdapter.class.getSimpleName();
    private List<IGroup> list = new ArrayList<IGroup>();
    /**
     * Each group key maps to that group's index in list; addChild and removeGroup depend on this
     * staying in step.
     */
    private Hashtable<String, Integer> table = new Hashtable<String, Integer>();

    public List<IGroup> getList() {
        return list;
    }

    public void setList(List<IGroup> list) {
        this.list = list;
    }

    public Hashtable<String, Integer> getTable() {
        return table;
    }

    public void setTable(Hashtable<String, Integer> table) {
        this.table = table;
    }

    /**
     * The table passed in must already match the list, because neither is rebuilt here and no
     * change notification is sent.
     */
    public void setData(List<IGroup> list, Hashtable<String, Integer> table) {
        setList(list);
        setTable(table);
    }

    public int addGroup(IGroup group) {
        list.add(group);
        // indexOf finds the first equal entry, so adding a group equal to an existing one records
        // the earlier index.
        table.put(group.getKey(), list.indexOf(group));
        notifyDataSetChanged();
        return list.indexOf(group);
    }

    public void addChild(IGroup group, IChild child) {
        // An unknown key appends the group first, so the child always lands in a group with that
        // key.
        Integer p = table.get(group.getKey());
        if (p == null) {
            p = addGroup(group);
        }
        if (p != -1) {
            getGroup(p).addChild(child);
            notifyDataSetChanged();
        }
    }

    public void removeGroup(int groupPosition) {
        // The removed key is dropped from the table; for example, removing index 1 of [a, b, c]
        // leaves a at 0 and maps c to 1.
        IGroup g = list.remove(groupPosition);
        table.remove(g.getKey());
        // groups after the removed one have moved up by one
        for (int i = groupPosition; i < list.size(); i++) {
            table.put(list.get(i).getKey(), i);
        }
        notifyDataSetChanged();
    }

    /**
     * A group is removed right after its last child, so the positions of the groups after it shift
     * down by one; errors such as a bad index are logged rather than thrown.
     */
    public void removeChild(int groupPosition, int childPosition) {
        try {
            IGroup group = getGroup(groupPosition);
            group.removeChild(childPosition);
            notifyDataSetChanged();
            if (group.getChildCount() == 0) {
                removeGroup(groupPosition);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    //不刷新UI 改变数据
    public void removeChildData(int groupPosition, int childPosition) {
        // Only an emptied group triggers a refresh, through removeGroup.
        try {
            IGroup group = getGroup(groupPosition);
            group.removeChild(childPosition);
            if (group.getChildCount() == 0) {
                removeGroup(groupPosition);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void clear() {
        list.clear();
        table.clear();
        notifyDataSetChanged();
    }

    /**
     * Total number of children across all groups, from getChildrenCount for each group.
     */
    public int getChildrenCount() {
        int count = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            count += getChildrenCount(i);
        }
        return count;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    @Override
    public IGroup getGroup(int groupPosition) {
        // A position at or past the end gives null instead of throwing; a negative one still
        // throws from the list.
        return groupPosition < list.size() ? list.get(groupPosition) : null;
    }

    public void setGroup(IGroup group, int position) {
        // The replaced group's key leaves the table, so it no longer points at this position.
        table.remove(list.set(position, group).getKey());
        // No change notification is sent; the caller has to refresh.
        table.put(group.getKey(), list.indexOf(group));
    }

    @Override
    public IChild getChild(int groupPosition, int childPosition) {
        return groupPosition < list.size() && childPosition < list.get(groupPosition).getChildCount()
                ? getGroup(groupPosition).getChild(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IDs are just positions, so they are not stable once items move; hasStableIds says so.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Assumes a valid position: getGroup returns null past the end, and this call would then
        // throw.
        return getGroup(groupPosition).getChildCount();
    }

    @Override
    public abstract View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void traverse(ITraverse task) {
        try {
            // Visiting the last positions first lets the task remove the current child, or its
            // emptied group, without shifting any position still to be visited; any throwable
            // stops the walk and is only printed.
            for (int g = getGroupCount() - 1; g >= 0; g--) {
                for (int c = getGroup(g).getChildCount() - 1; c >= 0; c--) {
                    task.onTraverse(g, c);
                }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

}
