/*
 * Shows a list of MedicineDetail rows, one warehouse_order_list_item view per entry. Row views are
 * reused: the holder found on first inflation is stored in the view's tag and read back later. The
 * warn icon appears only on rows whose source equals 1.
 */
package com.bradevel.tisane.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradevel.tisane.R;
import com.bradevel.tisane.vo.MedicineDetail;

import java.util.List;

/**
 * 订单自定义适配器
 */
class OrderAdapter extends BaseAdapter {

    private List<MedicineDetail> data;
    private Context context ;

    /**
     * The list is kept by reference, so getCount and getView always read its current contents.
     */
    public OrderAdapter(List<MedicineDetail> data,Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem orderItem = null;
        // Only a new view is inflated and searched for its children. A recycled view gets its
        // holder back from the tag, which skips the findViewById calls.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.warehouse_order_list_item,parent, false);
            orderItem = new ListItem();
            orderItem.medicineName = (TextView) convertView.findViewById(R.id.medicine_name) ;
            orderItem.standardName = (TextView) convertView.findViewById(R.id.standard_name) ;
            orderItem.medicineCase = (TextView) convertView.findViewById(R.id.medicine_case);
            orderItem.medicineWeight = (TextView) convertView.findViewById(R.id.medicine_weight);
            orderItem.unit = (TextView) convertView.findViewById(R.id.unit);
            orderItem.warn = (ImageView) convertView .findViewById(R.id.warn);

            convertView.setTag(orderItem);
        } else {
            orderItem = (ListItem)convertView.getTag();
        }
        orderItem.medicineName.setText(data.get(position).getMedicineName());
        orderItem.standardName.setText("规格:"+data.get(position).getStandardName());
        // String.valueOf makes this text; setText with a bare int would be read as a string
        // resource ID.
        orderItem.medicineCase.setText(String.valueOf(data.get(position).getMedicineCase()));
        orderItem.medicineWeight.setText(data.get(position).getMedicineWeight().toString());
        orderItem.unit.setText(data.get(position).getUnit());
        // INVISIBLE, unlike GONE, keeps the icon's space, so the row layout stays the same with or
        // without the warning.
        if (1 == data.get(position).getSource()){
            orderItem.warn.setVisibility(View.VISIBLE);
        }else{
            orderItem.warn.setVisibility(View.INVISIBLE);
        }

        return convertView;

    }


}
