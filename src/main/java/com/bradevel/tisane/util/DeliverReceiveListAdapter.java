package com.bradevel.tisane.util;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Rows of scanned labels on the deliver and receive screen.
 */
public class DeliverReceiveListAdapter extends SimpleAdapter {
    public DeliverReceiveListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
