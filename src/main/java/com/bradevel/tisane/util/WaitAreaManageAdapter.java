/*
 * Renders wait-area rows from maps holding a String name, a Boolean use state and an Integer id.
 * Each row's switch and text color follow its use state. getView inflates a new row on every call
 * and fills it from the data list by position. The other overrides delegate to SimpleAdapter.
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

import com.suke.widget.SwitchButton;
import com.bradevel.tisane.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WaitAreaManageAdapter extends SimpleAdapter {
    List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
    private Context context;
    private LayoutInflater layoutInflater;
    public WaitAreaManageAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to){
        super(context, data, resource, from, to);
        this.context = context;
        // The cast is unchecked, so value types are only checked by the casts inside getView.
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
        // Each call builds a new holder and a new row, so any convertView passed in is replaced.
        waitAreaManageComponent c = new waitAreaManageComponent();
        convertView = layoutInflater.inflate(R.layout.wait_area_manage_item, null);
        /*
        * areaName 区域名
        * useState 使用状态
        * areaId 区域id
        *
        * */
        c.areaName= (TextView) convertView.findViewById(R.id.areaName);
        c.useState= (TextView) convertView.findViewById(R.id.useState);
        c.areaId= (TextView) convertView.findViewById(R.id.areaId);
        c.switchBtn = (SwitchButton) convertView.findViewById(R.id.switchBtn);
        c.itemWrapper = (RelativeLayout) convertView.findViewById(R.id.itemWrapper);

        convertView.setTag(c);
        String areaName = (String) data.get(position).get("areaName");
        // Each map must hold a Boolean under useState and an Integer under areaId, or the casts
        // throw ClassCastException. A missing useState makes the if below throw
        // NullPointerException on unboxing.
        Boolean useState = (Boolean) data.get(position).get("useState");
        Integer areaId = (Integer) data.get(position).get("areaId");
        String useStateText;
        // An enabled area checks the switch and draws name and state in #8BC34A. A disabled area
        // clears the switch and uses #000000. The label text is chosen to match.
        if (useState) {
            useStateText = "启用";
            c.switchBtn.setChecked(true);
            c.areaName.setTextColor(Color.parseColor("#8BC34A"));
            c.useState.setTextColor(Color.parseColor("#8BC34A"));
        } else {
            useStateText = "停用";
            c.switchBtn.setChecked(false);
            c.areaName.setTextColor(Color.parseColor("#000000"));
            c.useState.setTextColor(Color.parseColor("#000000"));
        }
        c.areaName.setText(areaName);
        // Concatenation with "" turns the id into text, e.g. 7 becomes "7", and a missing id
        // becomes "null".
        c.areaId.setText(areaId+"");
        c.useState.setText(useStateText);

        return convertView;
    }

    /**
     * Holder for one row's views, including the switch and the wrapping layout, stored as the
     * row's tag.
     */
    public final class  waitAreaManageComponent {
        public TextView areaName;
        public TextView areaId;
        public  TextView useState;
        public SwitchButton switchBtn;
        public RelativeLayout itemWrapper;
    }
}
