/*
 * Binds each row map of strings to a six-field requisition row. It keeps the looked-up TextViews
 * in a holder set as the row's tag, so a recycled row skips the findViewById calls. Each bind
 * writes the bill code, warehouse, creator, creation time, drugstore and shipping state from the
 * map. Count, item and id come from SimpleAdapter over the same list.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradevel.tisane.R;

import java.util.List;
import java.util.Map;

public class TodayRequisitionAdapter extends SimpleAdapter{
	//申领单列表的适配器
	private LayoutInflater layoutInflater;
	/**
	 * Rows are typed as string maps, so values go to setText without conversion, and a missing key
	 * gives null, which a TextView shows as empty.
	 */
	private List<Map<String, String>> data;//列表的数据源，每行对应一项
	public TodayRequisitionAdapter(Context context, List<? extends Map<String, String>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = (List<Map<String, String>>)data;
		this.layoutInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public Object getItem(int index) {
		return super.getItem(index);
	}
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){//这是自定义创建view去显示的地方
		Zujian zj = null;
		if(convertView == null){
			zj = new Zujian();//申请一块新对象
			convertView = layoutInflater.inflate(R.layout.reqlist, null);//设置view
			zj.billCode = (TextView)convertView.findViewById(R.id.billCode);
			zj.warehouseName = (TextView)convertView.findViewById(R.id.warehouseName);
			zj.creatorName = (TextView)convertView.findViewById(R.id.creatorName);
			zj.createTime = (TextView)convertView.findViewById(R.id.createTime);
			zj.drugstoreName = (TextView)convertView.findViewById(R.id.drugstoreName);
			zj.shippingStateName = (TextView)convertView.findViewById(R.id.shippingStateName);
			//上面是设置里边的字，先这样存着字控间的区别
			convertView.setTag(zj);//设置到手柄
		}else{
			// In this code the tag is set only to a Zujian, so the cast holds for rows this
			// adapter inflated.
			zj = (Zujian)convertView.getTag();
		}

		zj.billCode.setText(data.get(position).get("billCode"));
		zj.warehouseName.setText(data.get(position).get("warehouseName"));
		zj.creatorName.setText(data.get(position).get("creatorName"));
		zj.createTime.setText(data.get(position).get("createTime"));
		zj.drugstoreName.setText(data.get(position).get("drugstoreName"));
		zj.shippingStateName.setText(data.get(position).get("shippingStateName"));

		return convertView;//设置好了返回最终对象
	}
	/**
	 * Holds the six TextViews looked up once for each inflated row.
	 */
	public final class Zujian{
		public TextView billCode;
		public TextView warehouseName;
		public TextView creatorName;
		public TextView createTime;
		public TextView drugstoreName;
		public TextView shippingStateName;
	}//这是为了方便存储设置的，由于是对象，所以不像main中的那样可以直接从id查询某个字控了
}
