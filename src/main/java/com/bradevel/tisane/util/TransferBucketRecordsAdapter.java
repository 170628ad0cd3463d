/*
 * Renders transfer-bucket records, each a map of five strings, into rows of the
 * transfer_bucket_records_item layout. The bucket code and both area texts are tinted with fixed
 * colors. getView inflates a fresh row and fills it from the data list by position. The other
 * overrides delegate to SimpleAdapter.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradevel.tisane.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransferBucketRecordsAdapter extends SimpleAdapter {
    /**
     * This empty list is replaced by the constructor's argument.
     */
    List<Map<String,String>> data = new ArrayList<Map<String,String>>();
    private Context context;
    private LayoutInflater layoutInflater;
    public TransferBucketRecordsAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to){
        super(context, data, resource, from, to);
        this.context = context;
        // The cast is unchecked: a non-String value under a read key throws ClassCastException
        // when it is assigned to a String in getView.
        this.data = (List<Map<String, String>>) data;
        layoutInflater = LayoutInflater.from(context);
    }
    @Override
    public int getCount() {
        return super.getCount();
    }
    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new holder and a new row are made on every call, so any convertView passed in is
        // replaced rather than reused.
        transferBucketRecordsComponent c = new transferBucketRecordsComponent();
        convertView = layoutInflater.inflate(R.layout.transfer_bucket_records_item, null);
        c.bucket_code= (TextView) convertView.findViewById(R.id.bucket_code);
        c.nowArea= (TextView) convertView.findViewById(R.id.nowArea);
        c.originArea= (TextView) convertView.findViewById(R.id.originArea);
        c.employee = (TextView) convertView.findViewById(R.id.employee);
        c.time= (TextView) convertView.findViewById(R.id.time);          
        
        convertView.setTag(c);
        // The keys bucketCode, originArea, nowArea, employee and time must match the keys the
        // caller put in each map; a missing key shows as empty text.
        String bucketCode = data.get(position).get("bucketCode");
        String originArea = data.get(position).get("originArea");
        String nowArea = data.get(position).get("nowArea");
        String employee = data.get(position).get("employee");
        String time = data.get(position).get("time");
        c.bucket_code.setText(bucketCode);
		c.originArea.setText(originArea);
		c.nowArea.setText(nowArea);
		c.employee.setText(employee);
		c.time.setText(time);
		// Color.parseColor throws IllegalArgumentException on a malformed string. The employee and
		// time texts keep the layout's own color.
		c.bucket_code.setTextColor(Color.parseColor("#8BC34A"));
		c.originArea.setTextColor(Color.parseColor("#8A9CF7"));
		c.nowArea.setTextColor(Color.parseColor("#8A9CF7"));
        return convertView;
    }

    /**
     * Holder for the five TextViews of one row, stored as the row's tag.
     */
    public final class  transferBucketRecordsComponent {
        public TextView bucket_code;
        public TextView originArea;
        public TextView nowArea;
        public  TextView employee;
        public  TextView time;


    }
}
