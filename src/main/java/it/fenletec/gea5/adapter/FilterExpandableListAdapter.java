/*
 * Backs an ExpandableListView of text groups, each with a list of text children. Group order comes
 * from mListTimes, and each group's children are looked up in mMapDatetime using the group string
 * as the key. Every string in the list must therefore be a key of the map, or the child methods
 * fail on a null list. Groups and children are plain text views, reused when a convertView is
 * passed in.
 */
package it.fenletec.gea5.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import it.fenletec.gea5.R;

import java.util.List;
import java.util.Map;

public class FilterExpandableListAdapter extends BaseExpandableListAdapter {
    private Map<String, List<String>> mMapDatetime;
    private List<String> mListTimes;
    private Activity       mCtx;
    public FilterExpandableListAdapter(Activity context, List<String> listTime,
                                       Map<String, List<String>> listDatetime) {
        mCtx = context;
        mMapDatetime = listDatetime;
        mListTimes = listTime;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Two-step lookup: the group position gives the key, and the key gives that group's child
        // list.
        return mMapDatetime.get(mListTimes.get(groupPosition)).get(childPosition);
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the positions themselves, with child ids counting from 0 inside each group.
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String itemDatetime = (String) getChild(groupPosition, childPosition);
        LayoutInflater inflater = mCtx.getLayoutInflater();

        if (convertView == null) {
            // A child view is inflated only when none is offered for reuse; its text is set in
            // both cases.
            convertView = inflater.inflate(R.layout.group_child_item, null);
        }
        TextView item = (TextView) convertView.findViewById(R.id.item_title_child);
        item.setText(itemDatetime);

        return convertView;
    }

    public int getChildrenCount(int groupPosition) {
        return mMapDatetime.get(mListTimes.get(groupPosition)).size();
    }

    public Object getGroup(int groupPosition) {
        return mListTimes.get(groupPosition);
    }

    public int getGroupCount() {
        return mListTimes.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String inflaterService = Context.LAYOUT_INFLATER_SERVICE;

        String time = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mCtx
                    .getSystemService(inflaterService);
            // Group views follow the same reuse rule as child views.
            convertView = inflater.inflate(R.layout.group_item, null);
        }

        TextView item = (TextView) convertView.findViewById(R.id.item_title_group);
        item.setText(time);
        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Every child can be selected, so child click listeners receive taps on any child row.
     */
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }
}
