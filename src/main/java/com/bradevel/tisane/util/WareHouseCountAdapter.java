/*
 * Renders stock count rows showing a medicine name, a standard name, and a weight followed by its
 * unit. Recycled rows are reused through a tag holder. When the app reports a 320x480 screen, new
 * rows get a larger text size. Screen size comes from the application object, which must be a
 * TcmApplication.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bradevel.tisane.R;
import com.bradevel.tisane.view.TcmApplication;

import java.util.List;
import java.util.Map;

public class WareHouseCountAdapter extends SimpleAdapter{

	private LayoutInflater layoutInflater;
	private List<Map<String, Object>> data;
	private Context context;
	
	public WareHouseCountAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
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
		Zujian zujian = null;
		if(convertView==null){
			zujian  = new Zujian();
			convertView = layoutInflater.inflate(R.layout.warehousecountlist,null);
			zujian.medText = (TextView) convertView.findViewById(R.id.medText);
			zujian.standardText = (TextView) convertView.findViewById(R.id.standardText);
			zujian.weightText = (TextView) convertView.findViewById(R.id.weightText);  
			//320*480屏幕时放大字号
			final int width = ((TcmApplication)context.getApplicationContext()).getWidth();
			int height = ((TcmApplication)context.getApplicationContext()).getHeight();
			
			if(width == 320 && height == 480){
				// setTextSize(float) takes scaled pixels, so these texts become 21sp.
				zujian.medText.setTextSize(21);
				zujian.standardText.setTextSize(21);
				zujian.weightText.setTextSize(21);
			}
			convertView.setTag(zujian);
			
		}else{
			zujian = (Zujian) convertView.getTag();
		}
		
		// Prefixing "" makes a missing value show as the text "null" instead of failing.
		zujian.medText.setText(""+data.get(position).get("medicineName"));
		zujian.standardText.setText(""+data.get(position).get("standardName"));
		// The standard key must be present: toString is called on the value before the "" prefix,
		// so a null value throws NullPointerException.
		String stand = ""+data.get(position).get("standard").toString();
		//重量后接单位
		zujian.weightText.setText((data.get(position).get("allWeight"))+stand);
       
		return convertView;
	}
	
	public final class  Zujian{
		
		public TextView medText;
		public TextView standardText;
		public TextView weightText;
	}
}
