/*
 * Renders exception-summary rows in a list. Each row map supplies exceptionName, exceptionType and
 * num, which getView writes into a freshly inflated abnormaltipslist view whose background is
 * coloured by type. The adapter keeps its own reference to the list passed to the constructor, so
 * getView reads the same maps that SimpleAdapter counts.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.graphics.Color;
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

public class AbnormalTipsAdapter extends SimpleAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    List<Map<String, Object>> data = new ArrayList<>();

    public AbnormalTipsAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource,
            String[] from,
            int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        // Unchecked cast: the maps must hold exceptionName as a String and exceptionType and num
        // as Integer, or the casts in getView throw ClassCastException.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is ignored, so no recycled row
        // keeps an earlier row's background colour.
        abnormalListComponent component = new abnormalListComponent();
        convertView = layoutInflater.inflate(R.layout.abnormaltipslist, null);
        component.exceptionName = convertView.findViewById(R.id.exceptionName);
        component.exceptionType = convertView.findViewById(R.id.exceptionType);
        component.abnormalNum = convertView.findViewById(R.id.abnormalNum);
        component.abnormalItem = convertView.findViewById(R.id.abnormalItem);
        convertView.setTag(component);
        String exceptionName = (String)data.get(position).get("exceptionName");
        Integer exceptionType = (Integer)data.get(position).get("exceptionType");
        Integer num = (Integer)data.get(position).get("num");        
        // Types 11, 12 and 14 paint the row red, and types 13 and 15 paint it green. Any other
        // type keeps the layout's own background. A missing exceptionType throws
        // NullPointerException on unboxing.
        if (exceptionType.intValue() == 11 || exceptionType.intValue() == 12 || exceptionType.intValue() == 14) {            
            component.abnormalItem.setBackgroundColor(Color.RED); 
        } else if (exceptionType.intValue() == 13 || exceptionType.intValue() == 15){
            component.abnormalItem.setBackgroundColor(Color.parseColor("#8BC34A"));
        }
        component.exceptionName.setText(exceptionName);
        component.exceptionType.setText(exceptionType + "");
        // The count gets a counter suffix; for example, 3 shows as "3个", and a missing num shows
        // as "null个".
        component.abnormalNum.setText(num + "个");
        return convertView;
    }

    /**
     * Holder for the row's views; it is stored as the view's tag.
     */
    public final class abnormalListComponent {
        public RelativeLayout abnormalItem;
        public TextView exceptionName;
        public TextView exceptionType;
        public TextView abnormalNum;
    }
}
