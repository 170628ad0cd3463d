/*
 * Binds each row map of a list to a row layout with three text fields, and reuses recycled rows
 * through a holder stored as the view's tag. getView inflates the layout only when no row is
 * passed in and looks up the three TextViews once. It enlarges their text when the application
 * reports a 320 by 480 screen. Every bind then writes the "t", "e" and "op" values and picks a
 * background from the optional "sti" value, while count, item and id come from SimpleAdapter over
 * the same list.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradevel.tisane.R;
import com.bradevel.tisane.view.TcmApplication;

import java.util.List;
import java.util.Map;

public class RecipeAdapter extends SimpleAdapter {
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * This is the same list handed to the superclass, cast so rows can be read as
	 * Map<String,Object>, so getCount and getView always agree on the size.
	 */
	private List<Map<String, Object>> data;
	public RecipeAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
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
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		Zujian zj = null;
		if(convertView == null){
			zj = new Zujian();
			convertView = layoutInflater.inflate(R.layout.recipelist, null);
			zj.timeText = (TextView)convertView.findViewById(R.id.timeText);
			zj.eText = (TextView)convertView.findViewById(R.id.eText);
			zj.opText = (TextView)convertView.findViewById(R.id.opText);
			// The screen size comes from the application object, so the application context must
			// be a TcmApplication or this cast throws ClassCastException.
			int screenWidth = ((TcmApplication)(context.getApplicationContext())).getWidth();
			int screenHeight = ((TcmApplication)(context.getApplicationContext())).getHeight();
			if(screenWidth == 320 && screenHeight == 480){
				zj.timeText.setTextSize(21);
				zj.eText.setTextSize(21);
				zj.opText.setTextSize(21);
			}
			convertView.setTag(zj);
		}else{
			zj = (Zujian)convertView.getTag();
		}
		// Concatenating with "" turns a missing "t" into the text "null" instead of throwing.
		zj.timeText.setText(data.get(position).get("t") + "");
		// When "e" is null, the text is cleared, so a recycled row does not show the "e" value
		// of an earlier row.
		if(null != data.get(position).get("e")) {
			zj.eText.setText(data.get(position).get("e") + "");
		} else {
			zj.eText.setText("");
		}
		zj.opText.setText(data.get(position).get("op") + "");
		// The background is reset on every bind, so a recycled row that was green or red falls
		// back to this color when "sti" is absent.
		convertView.setBackgroundColor(Color.parseColor("#33CCFF"));
		if(data.get(position).get("sti") != null) {
			Log.e("sti", data.get(position).get("sti") + "");
			// "sti" is parsed from its string form: a negative value such as -1 gives green, while
			// zero or above, such as 3, gives red.
			int state = Integer.valueOf(data.get(position).get("sti")+"");
			if(state < 0){
				Log.e("position", position + "");
				convertView.setBackgroundColor(Color.GREEN);
			}else{
				convertView.setBackgroundColor(Color.RED);
			}
		}
		return convertView;
	}
	/**
	 * Holds the three TextViews found once per inflated row, so recycled rows skip findViewById.
	 */
	public final class Zujian{
		public TextView timeText;
		public TextView eText;
		public TextView opText;
	}
}
