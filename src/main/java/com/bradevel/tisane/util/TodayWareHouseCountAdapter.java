/*
 * Binds a list of string maps to rows of the todaywarehousecountlist layout, putting six values
 * per map into six TextViews. The constructor keeps the same list it hands to SimpleAdapter, so
 * getView reads each row's map by position from it. Count, item and id all delegate to
 * SimpleAdapter. Rows are reused: a new row stores its view holder as its tag, and a recycled row
 * gets the holder back from the tag.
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

public class  TodayWareHouseCountAdapter extends SimpleAdapter{

	private LayoutInflater layoutInflater;
	private List<Map<String, String>> data;
	
	public TodayWareHouseCountAdapter(Context context,
			List<? extends Map<String, String>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		// The wildcard list is cast so rows can be read as String maps; the cast is unchecked, so
		// a non-String value would fail only when it is read.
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
		Zujian zujian = null;
		// Only a fresh row inflates the layout and looks up its six TextViews, so recycled rows
		// skip every findViewById call.
		if(convertView==null){
			zujian  = new Zujian();
			convertView = layoutInflater.inflate(R.layout.todaywarehousecountlist,null);
			zujian.billCode= (TextView) convertView.findViewById(R.id.billCode);
			zujian.warehouseName= (TextView) convertView.findViewById(R.id.warehouseName);          
			zujian.creatorName = (TextView) convertView.findViewById(R.id.creatorName);
			zujian.createTime= (TextView) convertView.findViewById(R.id.createTime);          
			zujian.checkTypeName= (TextView) convertView.findViewById(R.id.checkTypeName);          
			zujian.checkStateName=(TextView) convertView.findViewById(R.id.checkStateName);
			convertView.setTag(zujian);
			
		}else{
			// A recycled view must have been built by this method, since its tag is cast to
			// Zujian.
			zujian = (Zujian) convertView.getTag();
		}
		
		// A key missing from the row's map gives null, which TextView.setText shows as empty text.
		zujian.billCode.setText(data.get(position).get("billCode"));
		zujian.warehouseName.setText(data.get(position).get("warehouseName"));
		zujian.creatorName.setText(data.get(position).get("creatorName"));
		zujian.createTime.setText(data.get(position).get("createTime"));
		zujian.checkTypeName.setText(data.get(position).get("checkTypeName"));
		zujian.checkStateName.setText(data.get(position).get("checkStateName"));
		
        
		return convertView;
	}
	
	/**
	 * View holder kept as a row's tag, with one TextView for each bound key.
	 */
	public final class Zujian{
		
		public TextView billCode;
		public TextView warehouseName;
		public TextView creatorName;
		public TextView createTime;
		public TextView checkTypeName;
		public TextView checkStateName;
		
	}
}
