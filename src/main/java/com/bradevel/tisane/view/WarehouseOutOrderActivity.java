/*
 * Builds an outbound order for one warehouse from scanned or typed medicine barcodes. Each code is
 * posted to a lookup endpoint, and a found medicine opens WarehouseOutOrderDetailActivity. That
 * hand-off always finishes this activity, so the collected rows and the code-to-row index survive
 * only as JSON intent extras, which initView reads back on the next start. Submit posts every row
 * with the session employee, and on success clears both collections. Leaving with unsaved rows
 * asks for confirmation first.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.OnOneClickInShortTime;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Medicine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** 出库单界面 */
public class WarehouseOutOrderActivity extends BaseActivity{
	private final String URL_SCAN = Constant.URL + "41";
	private final String URL_SUBMIT = Constant.URL + "42";
	private TextView size;
	private View scanBtn;
	private EditText standardCode;
	/**
	 * Maps a standard code to its row index in resultList, so a repeated scan reopens that row
	 * instead of adding a duplicate; indexes must stay in step with resultList, which is why both
	 * travel and clear together.
	 */
	private Map<String, Integer> standardCodeMap;
	private ImageView backImage;
	private TextView warehouseName;
	private ListView medicineDetailView;
	private ListViewAdapter<Map<String, String>> medicineDetailAdapter;
	/**
	 * Each row is a string map read by fillRow, createBill and sendToDetail through the keys
	 * medicineId, medicineName, standardId, standardName, standardCode, quantity and unit.
	 */
	private List<Map<String, String>> resultList;
	private String warehouseId;
	private String scanCode;
	private Integer warehouseType;
	private Button submit;
	
	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		initView();
		backImage.setOnClickListener(backImageListener);
		submit.setOnClickListener(createBillButtonListener);
		standardCode.setOnKeyListener(medicineCodeListener);
		// Captured because inside the anonymous listener below, this would refer to the listener
		// rather than the activity.
		final WarehouseOutOrderActivity activity = this;
		
		//扫描按钮监听
		scanBtn.setOnClickListener(new OnOneClickInShortTime() {
			@Override
			protected void call() {
				Intent intent = new Intent();
				intent.setClass(activity, CodeScanner.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				// Request code 1 is the one onActivityResult checks before running a lookup.
				startActivityForResult(intent, 1);
			}
		});
		// The adapter is created after initView, so resultList is already filled when updateDatas
		// pushes it at the end of this method.
		medicineDetailView.setAdapter(medicineDetailAdapter = new ListViewAdapter<Map<String,String>>(this, R.layout.activity_warehouse_out_order_list) {
			@Override
			public void fillRow(View t, Map<String, String> u) {
				((TextView)t.findViewById(R.id.medicineConcatName)).setText(u.get("medicineName")+u.get("standardName"));
				((TextView)t.findViewById(R.id.quantityUnit)).setText(u.get("quantity") + u.get("unit"));
			}
		});
		
		medicineDetailView.setOnItemClickListener(medicineDetailItemListener);
		medicineDetailAdapter.updateDatas(this.resultList);
	}
	
	@Override
	public void onBackPressed() {
		backAlert();
	}

	private void initView() {
		setContentView(R.layout.activity_warehouse_out_order);
		backImage = (ImageView) findViewById(R.id.backImage);
		standardCode = (EditText) findViewById(R.id.standardCode);
		scanBtn = findViewById(R.id.scan);
		warehouseName = (TextView) findViewById(R.id.warehouseName);
		size = (TextView) findViewById(R.id.listSize);
		medicineDetailView = (ListView) findViewById(R.id.medicineDetail);
		submit = (Button) findViewById(R.id.submit);
		
		preventKeyboard(standardCode);
		standardCode.requestFocus();
		
		Intent intent = getIntent();
		warehouseId = intent.getStringExtra("warehouseId");
		warehouseName.setText(intent.getStringExtra("warehouseName"));
		// Falls back to 0 when the extra is absent.
		warehouseType = intent.getIntExtra("warehouseType", 0);
		// Only this class's own hand-offs to the detail screen write these extras; on a fresh
		// start both collections begin empty.
		if(intent.hasExtra("resultListStr")){
			// fastjson returns its own JSONArray and JSONObject types here, which implement List
			// and Map, so the generic cast is unchecked.
			resultList = (List<Map<String, String>>)JSON.parse(intent.getStringExtra("resultListStr"));
		} else {
			resultList = new ArrayList<Map<String, String>>();
		}
		if(intent.hasExtra("standardCodeMap")){
			standardCodeMap = (Map<String, Integer>)JSON.parse(intent.getStringExtra("standardCodeMap"));
		} else {
			standardCodeMap = new HashMap<String, Integer>();
		}
		size.setText(""+resultList.size());
	}
	private boolean searchMedicineInfo() {
		// Strips line breaks a scanner may send with the code, so 6901234 followed by a newline
		// becomes 6901234.
		scanCode = standardCode.getText().toString().replace("\n", "");
		if(StringUtils.isBlank(scanCode)){
			vibrate();
			Toast.makeText(this, "请扫描正确的药品条码", Toast.LENGTH_LONG).show();
			return false;
		}
		// Clears the field before the request so the next scan does not append to the previous
		// code.
		standardCode.setText(null);
		standardCode.requestFocus();
		progress("正在查询,请稍后...");
		JSONObject object = new JSONObject();
		object.put("standardCode", scanCode);
		// returned hides the progress dialog, while success handles the parsed reply.
		post(URL_SCAN, object.toJSONString(), new HttpCallback() {
			@Override
			public void returned() {
				progress_hide();
			}
			
			@Override
			public void success(String result) {
				JSONObject object = null;
				try {
					object = JSONObject.parseObject(result);
				} catch (Exception e) {
					vibrate();
					Log.e("Thread-warehouse_out",  "参数不是一个有效的json字符串");
				}
				if(MyToast.hasErrorMsg(getMessageUtil(), object)){
					return;
				}
				// The looked-up medicine is read from the ms key of the reply.
				Medicine medicine = object.getObject("ms", Medicine.class);
				
				// A missing medicine or a blank name counts as an unknown code and plays the
				// failure sound.
				if(medicine == null || StringUtils.isBlank(medicine.getMedicineName())){
					playsong(false);
					Toast.makeText(WarehouseOutOrderActivity.this, "请扫描正确的药品编码", Toast.LENGTH_LONG).show();
					return;
				} 
				//已在列表中，跳到对应的详情
				if(standardCodeMap.containsKey(medicine.getStandardCode())){
					int pos = standardCodeMap.get(medicine.getStandardCode());
					sendToDetail(pos, resultList.get(pos));
					return;
				}
				//跳到详情页面
				Intent intent = new Intent();
				intent.setClass(WarehouseOutOrderActivity.this,WarehouseOutOrderDetailActivity.class);
				intent.putExtra("warehouseId", warehouseId);
				intent.putExtra("warehouseName", warehouseName.getText());
				intent.putExtra("warehouseType", warehouseType);
				intent.putExtra("resultListStr", JSON.toJSONString(resultList));
				intent.putExtra("standardCodeMap", JSON.toJSONString(standardCodeMap));
				intent.putExtra("medicine", JSON.toJSONString(medicine));
				startActivity(intent);
				WarehouseOutOrderActivity.this.finish();
			}
		});
		// Always returns false; the result is only reached asynchronously through the callback,
		// and callers ignore the return value.
		return false;
	}
	
	private boolean createBill() {
		// Refuses to submit an empty order, vibrating and showing a toast instead.
		if(resultList == null || resultList.size() == 0){
			vibrate();
			Toast.makeText(this, "请先申请药品", Toast.LENGTH_LONG).show();
			return false;
		}
		progress("正在查询,请稍后...");
		JSONObject object = new JSONObject();
		JSONArray array = new JSONArray();
		// Only ids, quantity and unit are sent; the unit key is renamed to quantityUnit.
		for (Map<String, String> medicine : resultList) {
			JSONObject tempObject = new JSONObject();
			tempObject.put("medicineId", medicine.get("medicineId"));
			tempObject.put("standardId", medicine.get("standardId"));
			tempObject.put("quantity", medicine.get("quantity"));
			tempObject.put("quantityUnit", medicine.get("unit"));
			array.add(tempObject);
		}
		object.put("creatorId", SessionModel.getInstant().employee.getEmployeeId());
		// The warehouse id is sent under the drugstoreId key.
		object.put("drugstoreId", warehouseId);
		object.put("details", array);
		post(URL_SUBMIT, object.toJSONString(), new HttpCallback() {
			@Override
			public void returned() {
				progress_hide();
			}
			
			@Override
			public void success(String result) {
				JSONObject object = null;
				try {
					object = JSONObject.parseObject(result);
				} catch (Exception e) {
					vibrate();
					Log.e("Thread-warehouse_out",  "参数不是一个有效的json字符串");
				}
				
				// SF is stringified and quotes are stripped, so both 1 and "1" give 1; a missing
				// key gives null and counts as failure.
				String value = object == null ? null : String.valueOf(object.get("SF")).replace("\"", "");
				if("1".equals(value)){
					//提交成功
					resultList.clear();
					standardCodeMap.clear();
					medicineDetailAdapter.updateDatas(resultList);
					size.setText(""+resultList.size());
					MyToast.showWarning(WarehouseOutOrderActivity.this, "保存成功", Color.GREEN);
				} else {
					MyToast.showWarning(WarehouseOutOrderActivity.this, "保存失败", Color.RED);
				}
			}
		});
		return false;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1 && resultCode == RESULT_OK){
		    Bundle bundle = data.getExtras();
		    // Shows the scanned text in the field, because searchMedicineInfo reads the code back
		    // from standardCode.
		    standardCode.setText(scanCode = bundle.getString("result"));
		    searchMedicineInfo();
		}
	}
	private View.OnClickListener backImageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			backAlert();
		}
	};
	
	private void backAlert(){
		// Built before the branch so the dialog's confirm path and the direct path start the same
		// screen.
		final Intent intent = new Intent();
		intent.setClass(WarehouseOutOrderActivity.this, WarehouseOutOrderDrugstoreActivity.class);
		// Asks for confirmation only when rows exist that have not been submitted.
		if(resultList.size() > 0){
			AlertDialog dialog = new AlertDialog.Builder(WarehouseOutOrderActivity.this).setTitle("请确认")
					.setMessage("当前未保存，是否强制返回")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							vibrate();
							startActivity(intent);
							WarehouseOutOrderActivity.this.finish();
							return;
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					}).create();
			// Not cancelable, so the user must pick one of the two buttons.
			dialog.setCancelable(false);
			dialog.show();
		} else {
			startActivity(intent);
			this.finish();
		}
	}
	
	private AdapterView.OnItemClickListener medicineDetailItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			Map<String, String> value = (Map<String, String>) medicineDetailAdapter.getItem(pos);
			sendToDetail(pos, value);
		}
	};
	private View.OnKeyListener medicineCodeListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Reacts only to the key release, so one Enter press starts one lookup rather than one
			// each for down and up.
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_UP) {
				searchMedicineInfo();
				return true;
			}
			return false;
		}
	};
	private View.OnClickListener createBillButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			createBill();
		}
	};
	
	/**
	 * Rebuilds a Medicine from a stored row; quantity is carried in the weight field.
	 */
	private void sendToDetail(int pos, Map<String, String> value) {
		//跳到详情页面
		Medicine medicine = new Medicine();
		medicine.setMedicineId(value.get("medicineId"));	
		medicine.setMedicineName(value.get("medicineName"));	
		medicine.setStandardId(value.get("standardId"));	
		medicine.setStandardName(value.get("standardName"));	
		medicine.setStandardCode(value.get("standardCode"));	
		medicine.setWeight(value.get("quantity"));	
		
		Intent intent = new Intent();
		intent.setClass(WarehouseOutOrderActivity.this,WarehouseOutOrderDetailActivity.class);
		intent.putExtra("warehouseId", this.warehouseId);
		intent.putExtra("warehouseName", this.warehouseName.getText());
		intent.putExtra("warehouseType", this.warehouseType);
		intent.putExtra("resultListStr", JSON.toJSONString(resultList));
		intent.putExtra("standardCodeMap", JSON.toJSONString(standardCodeMap));
		intent.putExtra("medicine", JSON.toJSONString(medicine));
		// The position identifies which row the detail screen is editing.
		intent.putExtra("position", pos);
		startActivity(intent);
		WarehouseOutOrderActivity.this.finish();
	}
}
