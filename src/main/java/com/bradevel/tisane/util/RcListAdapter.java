/*
 * Binds a list of maps to rows of the dispachrclist layout, showing key "m", key "a" with a "g"
 * suffix, and key "t", and tinting each row by its "sti" value. Row views are cached in a Zujian
 * holder kept on the row's tag. When Constant.SF is "1", each row's button is shown and its clicks
 * reach the Callback with the row position stored as the button's tag.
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

public class RcListAdapter extends SimpleAdapter implements View.OnClickListener {
private	Context context;
private  LayoutInflater layoutInflater;
private  String medName="";
private List<Map<String,Object>> data;
private Callback mCallback;
public  RcListAdapter(Context context, List<? extends Map<String, ?>> data,
					  int resource, String[] from, int[] to, Callback callback) {
	super(context, data, resource, from, to);
	this.context=context;
	// The list is kept so getView can read row values by key.
	this.data=(List<Map<String,Object>>) data;
	layoutInflater = LayoutInflater.from(context);
	mCallback=callback;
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
	Zujian zujian=null;
	if (convertView == null) {
		zujian=new Zujian();
		// Rows always use dispachrclist; the resource id goes only to SimpleAdapter.
		convertView = layoutInflater.inflate(R.layout.dispachrclist,null);
		zujian.mText = (TextView)convertView.findViewById(R.id.mText);
		zujian.aText = (TextView)convertView.findViewById(R.id.aText);
		zujian.tText = (TextView)convertView.findViewById(R.id.tText);

		zujian.btn=(TextView) convertView.findViewById(R.id.deBtn);

		// Button visibility is set only when a row is first built; recycled rows keep theirs.
		if(Constant.SF.equals("1")){
			zujian.btn.setVisibility(View.VISIBLE);
		}else{
			zujian.btn.setVisibility(View.INVISIBLE);
		}
		int width = ((TcmApplication) context.getApplicationContext()).getWidth();

		int height = ((TcmApplication) context.getApplicationContext()).getHeight();

		// On a 320x480 screen all four texts use size 21, in sp by default.
		if (width == 320 && height == 480) {
			zujian.tText.setTextSize(21);
			zujian.aText.setTextSize(21);
			zujian.mText.setTextSize(21);
			zujian.btn.setTextSize(21);
		}

		convertView.setTag(zujian);
	}else{
		zujian=(Zujian)convertView.getTag();
	}
	// Concatenating with "" turns a missing value into the text "null".
	medName = "" + data.get(position).get("m");

	zujian.tText.setText("" + data.get(position).get("t"));
	zujian.aText.setText("" + data.get(position).get("a") + "g");
	zujian.mText.setText(medName);
    if(Constant.SF.equals("1")){
        zujian.btn.setOnClickListener(this);
        zujian.btn.setTag(position);
    }
    // White is reset on every bind so a recycled row loses an earlier tint; sti below zero gives
    // green and zero or above gives red, e.g. "-1" green and "0" red.
    convertView.setBackgroundColor(Color.WHITE);
    if(data.get(position).get("sti")!=null){
    	Log.e("sti", "" + data.get(position).get("sti"));
    	// sti must be integer text, since Integer.valueOf parses its string form.
    	int sti1= Integer.valueOf(""+data.get(position).get("sti"));
    	if(sti1<0) {
			Log.e("position", "" + position);
    		convertView.setBackgroundColor(Color.GREEN);
    	}else{
    		convertView.setBackgroundColor(Color.RED);
    	}
    }
	return convertView;
}

@Override
public void onClick(View v) {
	mCallback.click(v);
}
public  final class Zujian{
	public TextView mText;
	public TextView aText;
	public TextView tText;




	public TextView btn;
}
public  interface Callback{
	public void click(View v);
}
}
