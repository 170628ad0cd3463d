/*
 * Renders a grouped list in which header rows and detail rows share one data list. A row with
 * exceptionName is a header: it fills topWrapper with the exception and its name, hides child and
 * records its numeric type. A row without exceptionName but with finishTime is a detail: it hides
 * topWrapper and shows bucket, finish and start lines, labelled by the type of the nearest header
 * above it. A row with neither field is returned without data bound.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradevel.tisane.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AbnormalTipsDetailAdapter2 extends SimpleAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    List<Map<String, Object>> data = new ArrayList<>();

    public AbnormalTipsDetailAdapter2(Context context, List<? extends Map<String, ?>> data,
            int resource,
            String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // Unchecked cast: the text fields and the header's type must be stored as Strings, or the
        // casts in getView throw ClassCastException.
        this.data = (List<Map<String, Object>>) data;
        layoutInflater = LayoutInflater.from(context);
    }
    
    /**
     * Type used to label the current row: detail rows take the type of the nearest header row
     * above them in the data.
     */
    private int hiddenType;
    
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
        abnormalTipsDetailComponent component = new abnormalTipsDetailComponent();
        // A new view is inflated on every call, so visibility and colours set for one row never
        // carry over to another.
        convertView = layoutInflater.inflate(R.layout.abnormal_tips_detail_item2, null);
        component.hiddenType = convertView.findViewById(R.id.hiddenType);
        component.exceptionName = convertView.findViewById(R.id.exceptionName);
        component.detailName = convertView.findViewById(R.id.detailName);
        component.bucketCode = convertView.findViewById(R.id.bucketCode);
        component.finishTime = convertView.findViewById(R.id.finishTime);
        component.exceptionTime = convertView.findViewById(R.id.exceptionTime);
        component.topWrapper = convertView.findViewById(R.id.topWrapper);
        component.child = convertView.findViewById(R.id.child);
        convertView.setTag(component);
        Log.d("===>", String.valueOf(data.get(position)));
        String exceptionName = (String)data.get(position).get("exceptionName");
        String finishTime = (String)data.get(position).get("finishTime");
        
        if (exceptionName != null) {
            // The header's type arrives as a String such as "15". Integer.parseInt throws
            // NumberFormatException if it is null or not numeric.
            hiddenType = Integer.parseInt((String)data.get(position).get("type"));
            String detailName = (String)data.get(position).get("name");
            
            component.topWrapper.setVisibility(View.VISIBLE);
            component.child.setVisibility(View.GONE);
            
            component.exceptionName.setText(exceptionName);
            component.detailName.setText(detailName);
        } else if (finishTime != null) {
            // Scanning back to the header, instead of reusing the last header that was shown,
            // keeps labels right when rows are drawn in any order, such as after scrolling up.
            hiddenType = headerTypeFor(position);
            String exceptionTime = (String)data.get(position).get("exceptionTime");
            
            String bucketCode = (String)data.get(position).get("bucketCode");
            String _hiddenType = typeToStr(hiddenType);
            
            component.topWrapper.setVisibility(View.GONE);
            component.bucketCode.setText(bucketCode + "号");
            // With header type 14 and finishTime "30", the line reads "超时30分钟". Types 13 and 15
            // give "完成30分钟", and any other type adds no prefix.
            component.finishTime.setText(_hiddenType + finishTime + "分钟");
            
            // Type 15 labels the start time as the start of boiling (煎煮); every other type labels
            // it as the start of soaking (浸泡).
            String startTypeStr = hiddenType == 15 ? "开始煎煮:" : "开始浸泡:";
            component.exceptionTime.setText(startTypeStr + exceptionTime);
            
            component.bucketCode.setTextColor(Color.RED); //设置字体颜色  
            component.finishTime.setTextColor(Color.BLACK); //设置字体颜色  
            component.exceptionTime.setTextColor(Color.BLACK); //设置字体颜色  
        }
        
        return convertView;
    }
    
    /**
     * Walks back from position itself to the first row that has exceptionName and parses that
     * row's type. If no such row exists, it returns the stored hiddenType, which is 0 until a
     * header has been bound.
     */
    private int headerTypeFor(int position) {
        for (int i = position; i >= 0; i--) {
            Map<String, Object> row = data.get(i);
            if (row.get("exceptionName") != null) {
                return Integer.parseInt((String) row.get("type"));
            }
        }
        return hiddenType;
    }

    /**
     * Gives the finish-line prefix: 13 and 15 mean completed, 14 means timed out, and any other
     * type gives an empty string.
     */
    private String typeToStr(int type) {
        String result = "";
        
        if (type == 13 || type == 15) {
            result = "完成";
        } else if (type == 14) {
            result = "超时";
        }
        
        return result;
    }

    /**
     * Holder for the row's views; it is stored as the view's tag.
     */
    public final class abnormalTipsDetailComponent {
        public TextView hiddenType;
        public TextView exceptionName;
        public TextView detailName;
        public TextView bucketCode;
        public TextView finishTime;
        public TextView exceptionTime;
        public RelativeLayout topWrapper;
        public RelativeLayout child;
    }
}
