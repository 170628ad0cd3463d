/*
 * Feeds an expandable list of warehouse-out records grouped by a string key: each map key becomes
 * a group header, and each record in its list becomes a child row. Group positions are resolved
 * through a key list copied once in the constructor, so position N means the Nth key in the map's
 * iteration order at that moment. Group and child views reuse recycled rows by keeping their
 * TextViews in a holder stored as the view's tag.
 */
package com.bradevel.tisane.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bradevel.tisane.R;
import com.bradevel.tisane.vo.WarehouseOutRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecordAdapter extends BaseExpandableListAdapter {
    /**
     * Maps each group key to its records; the key set must stay the same after construction,
     * because group lookups go through the index snapshot.
     */
    private Map<String, List<WarehouseOutRecord>> recordMap;
    private List<String> index;
    private Context context;

    public RecordAdapter(Map<String, List<WarehouseOutRecord>> recordMap, Context context) {
        this.recordMap = recordMap;
        // Fixes group order to the map's key iteration order; with a LinkedHashMap that is
        // insertion order, with a HashMap it is unspecified.
        index = new ArrayList<>(recordMap.keySet());
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return recordMap.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return recordMap.get(index.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's record list, not its key; the header text comes from index instead.
        return recordMap.get(index.get(groupPosition));
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return recordMap.get(index.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are just positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        ViewRecordGroup viewRecordGroup;
        // Inflates the row and caches the header TextView only for a fresh row; recycled rows take
        // it back from the tag.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.warehouse_out_record_group, parent, false);
            viewRecordGroup = new ViewRecordGroup();
            viewRecordGroup.recordGroup = (TextView)convertView.findViewById(R.id.record_group);
            convertView.setTag(viewRecordGroup);
        }else{
            viewRecordGroup = (ViewRecordGroup)convertView.getTag();
        }
        viewRecordGroup.recordGroup.setText(index.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewRecordItem viewRecordItem;
        // A new row looks up its four TextViews once and stores them in the tag, so recycled rows
        // skip findViewById.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.warehouse_out_record_item, parent, false);
            viewRecordItem = new ViewRecordItem();
            viewRecordItem.medicineName = (TextView)convertView.findViewById(R.id.medicine_name);
            viewRecordItem.standardName = (TextView)convertView.findViewById(R.id.standard_name);
            viewRecordItem.quantity = (TextView)convertView.findViewById(R.id.quantity);
            viewRecordItem.requestTime = (TextView)convertView.findViewById(R.id.request_time);
            convertView.setTag(viewRecordItem);
        }else{
            viewRecordItem = (ViewRecordItem)convertView.getTag();
        }
        // Each cell reads the record at (group, child) through the key index; for example, group
        // 1, child 0 is the first record of the second key.
        viewRecordItem.medicineName.setText(recordMap.get(index.get(groupPosition)).get(childPosition).getMedicineName());
        viewRecordItem.standardName.setText(recordMap.get(index.get(groupPosition)).get(childPosition).getStandardName());
        viewRecordItem.quantity.setText(recordMap.get(index.get(groupPosition)).get(childPosition).getQuantity()+recordMap.get(index.get(groupPosition)).get(childPosition).getStandard());
        viewRecordItem.requestTime.setText(recordMap.get(index.get(groupPosition)).get(childPosition).getRequestTime());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable.
        return true;
    }
}
