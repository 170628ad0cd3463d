/*
 * Renders detail rows for an exception list, each as two text lines: a bucket or area label and
 * the exception time. Rows that carry a bucketCode are labelled by bucket number, and all other
 * rows by area name with a full-bucket suffix. getView inflates a new abnormal_tips_detail_item1
 * view on each call. It shows the first line in red and the second in fake bold.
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

public class AbnormalTipsDetailAdapter1 extends SimpleAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    List<Map<String, Object>> data = new ArrayList<>();

    public AbnormalTipsDetailAdapter1(Context context, List<? extends Map<String, ?>> data,
            int resource,
            String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // Unchecked cast: bucketCode, areaName and exceptionTime must be stored as Strings, or
        // getView throws ClassCastException.
        this.data = (List<Map<String, Object>>) data;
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
        abnormalTipsDetailComponent component = new abnormalTipsDetailComponent();
        convertView = layoutInflater.inflate(R.layout.abnormal_tips_detail_item1, null);
        component.item1 = convertView.findViewById(R.id.item1);
        component.item2 = convertView.findViewById(R.id.item2);
        convertView.setTag(component);
        String bucketCode = (String)data.get(position).get("bucketCode");
        String type = (String)data.get(position).get("type");
        String item1 = "";
        String item2 = "";
        // bucketCode picks the label. For example, bucketCode "7" gives "7号". A row without one
        // and with areaName "East" gives "East桶满". In both cases exceptionTime fills the second
        // line.
        if (bucketCode != null) {
            String exceptionTime = (String)data.get(position).get("exceptionTime");
            item1 = bucketCode + "号";
            item2 = exceptionTime;
        } else {
            String areaName = (String)data.get(position).get("areaName");
            String exceptionTime = (String)data.get(position).get("exceptionTime");
            item1 = areaName + "桶满";
            item2 = exceptionTime;
        }
        component.item1.setText(item1);
        component.item2.setText(item2);
        
        component.item1.setTextColor(Color.RED); //设置字体颜色  
        // setFakeBoldText changes the TextView's paint, so the text looks bold without a bold
        // typeface.
        component.item2.getPaint().setFakeBoldText(true);
        
        return convertView;
    }

    public final class abnormalTipsDetailComponent {
        public TextView item1;
        public TextView item2;
    }
}
