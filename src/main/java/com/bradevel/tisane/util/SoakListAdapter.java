/*
 * Shows soak-bucket rows, turning each row map's "soakState" code into a label and a color scheme.
 * getView inflates a fresh row on each call and reads the bucket code, state, remaining time and
 * recipe code from the row's map. convertStateToStr picks the label: -1 means still soaking, 0
 * means soaking done and 1 means soaking timed out. Any other number gives an empty label and
 * leaves the layout's colors unchanged. Count, item and id come from SimpleAdapter over the same
 * list.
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

public class SoakListAdapter extends SimpleAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * The constructor replaces this empty list with the list also given to SimpleAdapter.
	 */
	List<Map<String, Object>> data = new ArrayList<>();
	public SoakListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
						   String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
		this.data = (List<Map<String, Object>>)data;
		this.layoutInflater = LayoutInflater.from(this.context);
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
	/**
	 * A numeric state outside -1 to 1, such as "2", returns "", while a null or non-numeric state
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public String convertStateToStr(String soakState) {
		if (Integer.valueOf(soakState) == -1) {
			return "还需浸泡";
		}else if (Integer.valueOf(soakState) == 0) {
			return "浸泡完成";
		}else if (Integer.valueOf(soakState) == 1) {
			return "浸泡超时";
		}
		return "";
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		soakListComponent zj = new soakListComponent();
		// A new row is inflated on each call, and the incoming convertView is not reused.
		convertView = layoutInflater.inflate(R.layout.soakbucketlist, null);
		zj.bucket_code = (TextView)convertView.findViewById(R.id.bucket_code);
		zj.soak_tips = (TextView)convertView.findViewById(R.id.soak_tips);
		zj.soak_tips_time = (TextView)convertView.findViewById(R.id.soak_tips_time);
		zj.soak_tips_minute = (TextView)convertView.findViewById(R.id.soak_tips_minute);
		zj.sysRecipeCode = (TextView)convertView.findViewById(R.id.sysRecipeCode);
		convertView.setTag(zj);
		// Values are cast directly, so in each map "bucketCode", "soakState" and "sysRecipeCode"
		// must be Strings and "time" an Integer, or a ClassCastException follows.
		String bucketCode = (String) data.get(position).get("bucketCode");
		String soakState  = (String) data.get(position).get("soakState");
		Integer time      =(Integer) data.get(position).get("time");
		String sysRecipeCode = (String) data.get(position).get("sysRecipeCode");
		String soakTips = convertStateToStr(soakState);
		zj.bucket_code.setText(bucketCode);
		zj.soak_tips.setText(soakTips);
		// A missing "time" shows as the text "null".
		zj.soak_tips_time.setText(time+"");
		zj.sysRecipeCode.setText(sysRecipeCode);
		// Only the three known codes set colors; for example, state -1 gives a black label, a red
		// minutes value and black unit text.
		if(Integer.valueOf(soakState) == -1) {//未泡好
			zj.soak_tips.setTextColor(Color.BLACK);
			zj.soak_tips_time.setTextColor(Color.RED);
			zj.soak_tips_minute.setTextColor(Color.BLACK);
		}else if (Integer.valueOf(soakState) == 0) {//泡好了
			zj.soak_tips.setTextColor(Color.parseColor("#8BC34A"));
			zj.soak_tips_time.setTextColor(Color.parseColor("#8BC34A"));
			zj.soak_tips_minute.setTextColor(Color.parseColor("#8BC34A"));

		}else if (Integer.valueOf(soakState) == 1) {//超时
			zj.soak_tips.setTextColor(Color.RED);
			zj.soak_tips_time.setTextColor(Color.RED);
			zj.soak_tips_minute.setTextColor(Color.RED);
		}
		return convertView;
	}
	public final class soakListComponent{
		public TextView bucket_code;
		public TextView soak_tips;
		public TextView soak_tips_time;
		public TextView soak_tips_minute;
		public TextView sysRecipeCode;
	}
}
