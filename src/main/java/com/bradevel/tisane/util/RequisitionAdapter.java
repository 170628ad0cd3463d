/*
 * Binds each row map to a four-field row layout, and keeps the looked-up TextViews in a holder
 * tagged on the row so recycled rows skip the lookup. Text size is set to 21 only for a reported
 * 320 by 480 screen and only when a row is first inflated, so recycled rows keep whatever size
 * they got then. Each bind fills the medicine name, standard name, a joined weight string and a
 * case value from the row's map, and count, item and id come from SimpleAdapter over the same
 * list.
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

public class RequisitionAdapter extends SimpleAdapter{
	//申领单适配器
	private Context context;//传过来的Context
	private LayoutInflater layoutInflater;
	private List<Map<String, Object>> data;//列表的数据源，每行对应一项
	public RequisitionAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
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
	public View getView(int position, View convertView, ViewGroup parent){//这是自定义创建view去显示的地方
		Zujian zj = null;
		if(convertView == null){
			zj = new Zujian();//申请一块新对象
			convertView = layoutInflater.inflate(R.layout.requisitionlist, null);//设置view
			zj.medText = (TextView)convertView.findViewById(R.id.medText);
			zj.standardText = (TextView)convertView.findViewById(R.id.standardText);
			zj.weightText = (TextView)convertView.findViewById(R.id.weightText);
			zj.casText = (TextView)convertView.findViewById(R.id.casText);
			//上面是设置里边的字，先这样存着字控间的区别
			int screenWidth = ((TcmApplication)(context.getApplicationContext())).getWidth();
			int screenHeight = ((TcmApplication)(context.getApplicationContext())).getHeight();
			//这里是检测屏幕大小的，然后用不用改
			if(screenWidth == 320 && screenHeight == 480){
				zj.medText.setTextSize(21);
				zj.standardText.setTextSize(21);
				zj.weightText.setTextSize(21);
				zj.casText.setTextSize(21);
			}
			convertView.setTag(zj);//设置对象到手柄
		}else{//如果不为空，那么就转手柄为对象
			zj = (Zujian)convertView.getTag();
		}
		Map rowMap = data.get(position);//获取对应的源
		// A missing value is set as null text, which a TextView shows as empty, and this also
		// clears a value left over from a recycled row.
		zj.medText.setText(rowMap.get("medicineName") == null ? null:rowMap.get("medicineName").toString());
		zj.standardText.setText(rowMap.get("standardName") == null ? null:rowMap.get("standardName").toString());
		// The weight and its unit are joined, and a missing part becomes an empty string:
		// allWeight 12.5 with standard "g" gives "12.5g", and without a standard it gives "12.5".
		zj.weightText.setText((rowMap.get("allWeight") == null ? "" : rowMap.get("allWeight").toString()) + (rowMap.get("standard")==null ? "":rowMap.get("standard").toString()));
		zj.casText.setText(rowMap.get("allCase") == null ? null : rowMap.get("allCase").toString());
		//上面开始设置，如果为空，就直接空着，免得报错
		return convertView;//设置好了返回最终对象
	}
	public final class Zujian{
		public TextView medText;
		public TextView standardText;
		public TextView weightText;
		public TextView casText;
	}//这是为了方便存储设置的，由于是对象，所以不像main中的那样可以直接从id查询某个字控了
}
