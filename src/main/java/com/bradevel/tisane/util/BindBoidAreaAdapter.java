/*
 * Binds area rows from maps that hold "areaName" and "areaId". Check-box state is kept by row
 * position in a static map that all instances share. Each new adapter replaces that map with one
 * holding false for every row, and screens read the ticked rows through getIsSelected().
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradevel.tisane.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of names with a check box (R.id.boilBox); which rows are ticked is kept in the static
 * isSelected map by position.
 */
public class BindBoidAreaAdapter extends SimpleAdapter {
    /**
     * Static, so getIsSelected always reflects the adapter built most recently.
     */
    private static HashMap<Integer, Boolean> isSelected = new HashMap<>();
    private final List<? extends Map<String, ?>> data;

    public BindBoidAreaAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
        isSelected = new HashMap<>();
        for (int i = 0; i < data.size(); i++) {
            isSelected.put(i, false);
        }
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Map<String, ?> item = data.get(position);
        ((TextView) view.findViewById(R.id.areaName)).setText(String.valueOf(item.get("areaName")));
        ((TextView) view.findViewById(R.id.areaId)).setText(String.valueOf(item.get("areaId")));
        CheckBox box = view.findViewById(R.id.boilBox);
        // The old listener is cleared before setChecked. Otherwise restoring a recycled row's
        // state would fire the listener bound to that row's previous position and overwrite its
        // entry.
        box.setOnCheckedChangeListener(null);
        box.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
        // Entries exist only for the rows present at construction; a row added later has no entry
        // until ticked and is shown unchecked.
        box.setOnCheckedChangeListener((button, checked) -> isSelected.put(position, checked));
        return view;
    }
}
