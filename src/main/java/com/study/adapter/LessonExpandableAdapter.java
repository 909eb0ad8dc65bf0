/*
 * Feeds an ExpandableListView from a fixed list of LessonGroup objects. Each group row shows a
 * title and an arrow, and each child row shows a title and description. The constructor attaches
 * expand and collapse listeners to the same list view so that expandedStates mirrors which groups
 * are open, and getGroupView reads that array to choose the arrow image. Inflated views are reused
 * through holder objects kept in each view's tag.
 */
package com.study.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.study.english_study.R;

import java.util.List;

public class LessonExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * One flag per group, 1 when expanded and 0 otherwise. It is sized once in the constructor, so
     * it matches groups only while that list keeps its size.
     */
    private int[] expandedStates;
    private ExpandableListView listView;
    private List<LessonGroup> groups;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the child's title string rather than a LessonChild object.
        return getChildTitle(groupPosition, childPosition);
    }

    public LessonExpandableAdapter(Context context, ExpandableListView listView, List<LessonGroup> groups) {
        this.context = context;
        this.groups = groups;
        this.listView = listView;
        this.expandedStates = new int[this.groups.size()];

        // Must come after expandedStates is created, because the listeners index into it.
        setupListeners();
    }

    private void setupListeners() {
        this.listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandedStates[groupPosition] = 1;
            }
        });
        this.listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandedStates[groupPosition] = 0;
            }
        });
    }

    public String getChildTitle(int groupPosition, int childPosition) {
        return groups.get(groupPosition).children.get(childPosition).title;
    }


    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which hasStableIds declares stable.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;
        ChildViewHolder holder;

        // check the tag of the View being recycled
        if (v == null) {
            // Inflated without a parent, so layout parameters on the root of list_group_item are
            // not applied.
            v = LayoutInflater.from(context).inflate(R.layout.list_group_item, null);
            holder = new ChildViewHolder();
            holder.titleView = (TextView) v.findViewById(R.id.item_title);
            holder.descView = (TextView) v.findViewById(R.id.item_desc);
            v.setTag(holder);
        } else {
            holder = (ChildViewHolder) v.getTag();
        }
        // Rebinds text on every call, so a recycled view shows the current child.
        holder.titleView.setText(groups.get(groupPosition).children.get(childPosition).title);
        holder.descView.setText(groups.get(groupPosition).children.get(childPosition).description);
        return v;

    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View v = convertView;
        GroupViewHolder holder;

        // check the tag of the View being recycled
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.list_group, null);
            holder = new GroupViewHolder();
            holder.tagImage = (ImageView) v.findViewById(R.id.tag_img);
            holder.titleView = (TextView) v.findViewById(R.id.group_title);
            v.setTag(holder);
        } else {
            holder = (GroupViewHolder) v.getTag();
        }
        // The arrow follows the listener-maintained array rather than the isExpanded argument.
        if (expandedStates[groupPosition] == 0) {
            holder.tagImage.setImageResource(R.drawable.group_down);
        } else {
            holder.tagImage.setImageResource(R.drawable.group_up);
        }
        holder.titleView.setText(groups.get(groupPosition).title);
        return v;

    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the looked-up child views of one inflated layout, so rebinding skips findViewById.
     */
    class GroupViewHolder {
        public ImageView tagImage;
        public TextView titleView;
    }

    class ChildViewHolder {
        public TextView titleView;
        public TextView descView;
    }


}
