/*
 * Records a stocktake count for one medicine record in a chosen warehouse or pharmacy. At startup
 * `loadStoreData` fills the store spinner, with a placeholder always at index 0. A typed or
 * scanned code goes to `search`, which needs a real store selected and posts the code with the
 * store id. `refresh` keeps the returned record in `currentMedicine` and shows it in the info
 * panel. `save` then posts that record together with the entered count and remark, so a successful
 * lookup has to come before a save.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerAdapter;
import com.bradevel.tisane.util.TgSpinnerItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InventoryApplyActivity extends BaseActivity{
	/**无效仓库*/
	public static final Store store_empty=new Store();
	static{
		store_empty.id=-1;
		store_empty.name="请选择仓库/药房";
	}

	private EditText input_medicine;
	private TgSpinnerAdapter<Store> spinner_store_adapter;
	private Spinner spinner_store;//仓库/药房
	private View panel_info;

	private JSONObject currentMedicine;
	private EditText input_weight;
	private EditText remark;
	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// Kept so the listeners can pass the activity as the Intent context.
		final Activity self=this;
		//去除标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_inventory_apply);
		findViewById(R.id.bnt_back).setOnClickListener(e->finish());
		findViewById(R.id.btn_scan).setOnClickListener(e->{
			Intent intent=new Intent();
			intent.setClass(self,CodeScanner.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 1 is the one `onActivityResult` checks for.
			startActivityForResult(intent,1);
		});
		findViewById(R.id.inventory_list).setOnClickListener(e->{
			Intent intent=new Intent();
			intent.setClass(self,InventoryApplyListActivity.class);
			startActivity(intent);
		});
		findViewById(R.id.btn_save).setOnClickListener(e->{this.save();});
		input_medicine=(EditText)findViewById(R.id.input_medicine);
		preventKeyboard(input_medicine);
		// `search` runs only on ACTION_UP, but both the down and up Enter events return true, so
		// the key is consumed and each press searches once.
		input_medicine.setOnKeyListener((v, keyCode, event)->{
			if (keyCode==KeyEvent.KEYCODE_ENTER) {
				if(event.getAction()==KeyEvent.ACTION_UP) {
					search();
				}
				return true;
			}
			return false;
		});
		spinner_store=(Spinner)findViewById(R.id.spinner_store);
		spinner_store.setAdapter(spinner_store_adapter=new TgSpinnerAdapter<>(this));
		// Any selection change calls `refresh(null)`, which drops the shown record so it is not
		// kept after another store is picked.
		spinner_store.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				refresh(null);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				refresh(null);
			}
		});
		panel_info=findViewById(R.id.panel_info);panel_info.setVisibility(View.GONE);
		input_weight=(EditText)findViewById(R.id.input_weight);NumberTextEnhance
		.enhance(input_weight).setDigits(3, null, null).setKeyListener((v, keyCode, event)->{
			if (keyCode==KeyEvent.KEYCODE_ENTER) {
				if(event.getAction()==KeyEvent.ACTION_UP) {
					save();
				}
				return true;
			}
			return false;
		});
		remark=(EditText)findViewById(R.id.remark);
		loadStoreData();//加载所有仓库信息
	}

	/**保存*/
	private void save(){
		// Ignores the call while a progress indicator is showing, so a second Enter or tap cannot
		// send the same count twice.
		if(TcmApplication.is_progress_visible()) return;
		Float weight;
		if(input_weight.getText()==null||StringUtils.isBlank(input_weight.getText().toString())) weight=null;
		else weight=Float.valueOf(input_weight.getText().toString());
		// Accepts counts in [0, 1000): a blank field or "1000" is rejected with a tip, while
		// "999.5" passes.
		if(weight==null||weight<0||weight>=1000) {
			TcmApplication.errorTip("盘点数量无效，有效值区间为 [0, 1000)", null);
			return;
		}
		String remark_text;
		if(remark.getText()==null||StringUtils.isBlank(remark.getText().toString())) remark_text="";
		else remark_text=remark.getText().toString();
		// The store is read from the spinner's current position at save time.
		Store store=spinner_store_adapter.getItem(spinner_store.getSelectedItemPosition());
		progress("正在保存...");
		// The body carries the employee id as "EI" and a "list" with one entry. That entry
		// combines the store id, the fields of the record found by `search`, the entered count and
		// the remark, which is an empty string when blank.
		post(Constant.URL+"217",new ParamMap()
				.attr("EI",SessionModel.getInstant().employee.getEmployeeId())
				.attr("list",new ArrayList2<>()
						.add2(new ParamMap()
								.attr("warehouseId", store.id)
								.attr("medicineId", currentMedicine.getInteger("medicineId"))
								.attr("standardId", currentMedicine.getInteger("standardId"))
								.attr("stockValue", currentMedicine.getFloat("stockValue"))
								.attr("actualValue",weight)
								.attr("remark",remark_text)
								.attr("storageLocation",currentMedicine.getString("storageLocation")))
						).toJSONString(),new HttpCallback() {
			@Override
			public void success(String result) {
				if(StringUtils.isBlank(result)) return;
				JSONObject json=JSON.parseObject(result);
				if(hasErrorMsg(json,true)) return;
				vibrate();playsong(true);
				// The generic success message is shown only when `hasSucMsg` returns false for the
				// response.
				if(!hasSucMsg(json)) showSuccess("操作成功");
				// Clears the record and returns focus to the code field, ready for the next scan.
				refresh(null);
				input_medicine.requestFocus();
			}
			@Override
			public void returned() {progress_hide();}
		});
	}

	/**加载仓库药房的所有仓库/药房数据*/
	private void loadStoreData(){
		get(Constant.URL+"16",new HttpCallback() {
			@Override
			public void success(String result) {
				// The placeholder is added first even when the response is blank or lacks "l", so
				// the spinner always has at least that entry at index 0.
				List<Store> list=new ArrayList<>();
				list.add(store_empty);
				if(StringUtils.isNoneBlank(result)){
					JSONObject json=JSON.parseObject(result);
					if(json!=null&&json.containsKey("l")) list.addAll(json.getJSONArray("l").toJavaList(Store.class));
				}
				spinner_store_adapter.updateDatas(list);
				// Starts on the placeholder, so a store must be picked before `search` will query.
				spinner_store.setSelection(0);//设置默认值为"无效"数据
			}
			@Override public void returned() {}
		});
	}

	/**扫码回调*/
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only the scanner's result is handled; its "result" extra is treated exactly like a typed
		// code.
		if(requestCode==1&&data!=null){
			Bundle bundle=data.getExtras();
			if(bundle==null) return;//没有获取到扫码内容
			String ret=bundle.getString("result");
			input_medicine.setText(ret);
			search();
		}
	}

	/**按编码查询药品*/
	private void search(){
		String code=input_medicine.getText()==null?"":input_medicine.getText().toString().trim();
		if(StringUtils.isBlank(code)) return;
		// The field is cleared before the store check, so a code entered with no store chosen is
		// discarded.
		input_medicine.setText("");
		Store store=spinner_store_adapter.getItem(spinner_store.getSelectedItemPosition());
		if(store.id==store_empty.id){
			showError("请选择仓库/药房！");return;
		}
		progress("正在查询...");
		post(Constant.URL+"215",new ParamMap()
				.attr("warehouseId", store.id)
				.attr("standardCode",code)
				.toJSONString(),new HttpCallback() {
			@Override
			public void success(String result) {
				// A blank response leaves the current record and panel as they were.
				if(StringUtils.isNotBlank(result)){
					JSONObject json=JSON.parseObject(result);
					if(hasErrorMsg(json)) return;
					refresh(json);//刷新控件
				}
			}
			@Override
			public void returned() {progress_hide();}
		});
	}

	/**刷新界面*/
	private void refresh(JSONObject json){
		// Reset first, so a null response or one without "result" leaves nothing for `save` to
		// submit and hides the panel.
		currentMedicine=null;
		if(json==null||json.get("result")==null){
			panel_info.setVisibility(View.GONE);
		}else {
			this.currentMedicine=json.getJSONObject("result");
			panel_info.setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.text_medicine)).setText(currentMedicine.getString("medicineName"));
			((TextView)findViewById(R.id.text_standard)).setText(currentMedicine.getString("standardName"));
			((TextView)findViewById(R.id.text_store)).setText(currentMedicine.getFloat("stockValue")+currentMedicine.getString("standard"));
			((TextView)findViewById(R.id.text_check_standard)).setText(currentMedicine.getString("standard"));
			// Clears the earlier inputs and moves focus to the count field, where Enter saves.
			input_weight.setText("");
			remark.setText("");
			input_weight.requestFocus();
		}
	}


	/**
	 * Spinner entry built by fastjson from the "l" array by field name; `text()` supplies the
	 * label shown in the spinner.
	 */
	public static class Store implements TgSpinnerItem{
		/**仓库编号*/
		public Integer id;
		/**仓库名称*/
		public String name;
		/**仓库类型*/
		public Integer type;
		@Override public String text() {return this.name;}
	}
}
