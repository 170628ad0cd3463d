/*
 * Adapts a list of MedicineDetail records to rows of the warehouse order detail layout for a
 * ListView. getView inflates a row only when no recycled view is supplied, and keeps its child
 * views in a DetailListItem stored as the view's tag, so later binds skip the lookups. Each bind
 * sets every field and the warning icon, and wires the delete icon to send a Message carrying the
 * row position to the supplied Handler. What that message triggers is left to the handler's owner.
 */
package com.bradevel.tisane.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradevel.tisane.R;
import com.bradevel.tisane.vo.MedicineDetail;

import java.util.List;

class DetailAdapter extends BaseAdapter {

    private Context context;
    private List<MedicineDetail> data;
    private Handler handler;
    /**
     * The list is kept by reference, so the caller's later changes to it are what getCount and
     * getView see.
     */
    public DetailAdapter(Context context, List<MedicineDetail> data, Handler handler) {
        this.context = context;
        this.data = data;
        this.handler = handler;
    }
    public int getCount() {
        return data.size();
    }
    public Object getItem(int position) {
        return data.get(position);
    }
    public long getItemId(int position) {
        // Ids are just positions, so they change when items before a row are removed.
        return position;
    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        DetailListItem item;
        // Only fresh rows are inflated and have their children looked up; recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.warehouse_order_detail_list_item, parent, false);

            item = new DetailListItem();

            item.batchNumber = (TextView) convertView.findViewById(R.id.batch_number);
            item.manufacturingEnterprise = (TextView) convertView.findViewById(R.id.manufacturing_enterprise);
            item.producingArea = (TextView) convertView.findViewById(R.id.producing_area);
            item.detailCase = (TextView) convertView.findViewById(R.id.detail_case);
            item.detailWeight = (TextView) convertView.findViewById(R.id.detail_weight);
            item.unit = (TextView) convertView.findViewById(R.id.unit);
            item.warn = (ImageView) convertView.findViewById(R.id.warn);
            item.del = (ImageView) convertView.findViewById(R.id.del);

            convertView.setTag(item);

        } else {

            item = (DetailListItem) convertView.getTag();

        }

        item.batchNumber.setText(data.get(position).getBatchNumber());
        item.manufacturingEnterprise.setText(data.get(position).getManufacturingEnterprise());
        item.producingArea.setText(data.get(position).getProducingArea());
        // detailCase is converted with String.valueOf because setText with a bare int would be
        // taken as a resource id.
        item.detailCase.setText(String.valueOf(data.get(position).getDetailCase()));
        item.detailWeight.setText(data.get(position).getDetailWeight().toString());
        item.unit.setText(data.get(position).getUnit());
        // Source 1 shows the warning icon; INVISIBLE instead of GONE keeps the row layout the same
        // width either way.
        if(data.get(position).getSource()==1){
            item.warn.setVisibility(View.VISIBLE);
        }else{
            item.warn.setVisibility(View.INVISIBLE);
        }
        // The listener is replaced on every bind so a recycled row reports its current position;
        // e.g. tapping delete on the third row sends arg1 2, and Message.obtain(handler) sets the
        // target that sendToTarget delivers to.
        item.del.setOnClickListener(v -> {
            Message msg = Message.obtain(handler);
            msg.arg1 = position;
            msg.sendToTarget();
        });

        return convertView;
    }
}
