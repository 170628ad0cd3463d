/*
 * Spinner adapter on top of ListViewAdapter that fills a TextView row with a String item or with a
 * TgSpinnerItem's text(). Any other item type throws, so such types need a subclass that overrides
 * fillRow. The one-argument constructor uses the spinner_layout row layout.
 */
package com.bradevel.tisane.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.bradevel.tisane.R;

/**
 * @description : 自定义下拉组件ADAPTER
 */
public class TgSpinnerAdapter<T> extends ListViewAdapter<T> {
	public TgSpinnerAdapter(Context context) {
		super(context, R.layout.spinner_layout);
	}

	public TgSpinnerAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public void fillRow(View row, T obj) {
		// Rows that are not TextViews, and null items, are left untouched instead of throwing.
		if(row instanceof TextView && obj != null) {
			if(obj instanceof String){
				((TextView) row).setText((String)obj);
			}
			else if(obj instanceof TgSpinnerItem) {
				((TextView) row).setText(String.valueOf(((TgSpinnerItem) obj).text()));
			} else {
				throw new RuntimeException("下拉组件的数据类型不是 String 或者实现了接口：TgSpinnerItem，则必须要实现 fillRow 方法");
			}
		}
	}
}
