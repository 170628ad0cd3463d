package com.bradevel.tisane.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.bradevel.tisane.R;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of bound buckets, each with its water volume field and a delete button. A row is made
 * once per bucket and kept, so getView returns the row that holds what the user typed.
 */
public class BucketBindAdapter extends SimpleAdapter {
    private final List<? extends Map<String, ?>> data;
    private final Map<Object, View> rows = new IdentityHashMap<>();

    public BucketBindAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, ?> item = data.get(position);
        View row = rows.get(item);
        if (row == null) {
            row = super.getView(position, null, parent);
            rows.put(item, row);
            row.findViewById(R.id.delete).setOnClickListener(v -> {
                data.remove(item);
                rows.remove(item);
                notifyDataSetChanged();
            });
        }
        return row;
    }
}
