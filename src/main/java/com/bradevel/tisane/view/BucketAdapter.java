/*
 * Shows a list of string maps with a custom row layout, putting each row map's "mc" value into the
 * row's bucketCodeText view instead of using SimpleAdapter's own binding. The constructor keeps
 * the data list and a LayoutInflater for getView to use. A Zujian holder stored as the row's tag
 * lets a recycled row reuse its TextView without another lookup.
 */
package com.bradevel.tisane.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradevel.tisane.R;

import java.util.List;
import java.util.Map;

public class BucketAdapter extends SimpleAdapter {
    private Context context;
    private List<Map<String, String>> data;
    private LayoutInflater layoutInflater;

    public BucketAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                         String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // The cast lets getView read "mc" values as Strings; this is the same list object that was
        // handed to the superclass.
        this.data = (List<Map<String, String>>) data;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Zujian zujian = null;
        if (convertView == null) {
            zujian = new Zujian();
            // The from/to arrays given to the superclass play no part here, since the row is
            // filled by hand below.
            convertView = layoutInflater.inflate(R.layout.bucket_list,
                    null);
            zujian.bucketCodeText =(TextView)convertView.findViewById(R.id.bucketCodeText);
            convertView.setTag(zujian);
        } else {
            zujian = (Zujian) convertView.getTag();
        }
        // Concatenating with "" turns a missing "mc" entry into the text "null" instead of
        // throwing.
        zujian.bucketCodeText.setText("" + data.get(position).get("mc") );
        return convertView;
    }

    public final class Zujian {
        public TextView bucketCodeText;
    }

}
