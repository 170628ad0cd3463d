/*
 * Runs the bucket-transfer screen: a bucket code typed or scanned into soakEdit and confirmed with
 * Enter is posted to the server, and a successful reply fills the detail panel with the bucket's
 * current wait area (and machine area when binding applies), plus a spinner of candidate wait
 * areas. Choosing a wait area asks the server for a bucket count and, when the employee's session
 * flag requires machine binding, reloads the machine spinner through the shared callback field.
 * The confirm button posts the transfer built from bucketCode, oldWaitAreaName and the two spinner
 * selections, so a lookup has to succeed first. Fields set by a lookup stay in place until the
 * next lookup overwrites them.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerAdapter;
import com.bradevel.tisane.util.TgSpinnerAdapterItem;
import com.bradevel.tisane.util.TransferBucketInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转桶流程  condition: 1.是否需要机台绑定逻辑
 */
public class TransferBucketActivity extends BaseActivity{

	private LinearLayout centerWrapper;
	private ImageView backImage;
	private TextView records;
	private EditText soakEdit;
	private TextView bucket_code;
	private TextView wait_area2;
	private TextView wait_area;
	private TextView bucket_num;
	private Button qtbutton;//确认转桶
	private Button scan_btn;
	private Spinner spinner;
	private Spinner spinnerMachine;
	private TextView workAreaName;
	/**
	 * Last count returned for the selected wait area; it is only displayed and never sent with the
	 * transfer.
	 */
	private int bucketCount;
	/**
	 * Set from the typed code on Enter, then replaced by the server's code in showDetailViews;
	 * sent with both the lookup and the transfer request.
	 */
	private String bucketCode;
	private String oldWaitAreaName;
	private String oldMachineAreaName;
	/**
	 * Recipe code from the last lookup reply; if a reply lacks it, the earlier value is kept. It
	 * is sent when loading machine areas.
	 */
	private String sysRecipeCode;
	private ArrayAdapter<String> adapter;
	private TgSpinnerAdapter<TgSpinnerAdapterItem> spinnerAdapter;
	private TgSpinnerAdapter<TgSpinnerAdapterItem> spinnerMachineAdapter;

	/**
	 * Read once in initialViews from the session employee; it also decides which old-area labels
	 * are visible.
	 */
	private boolean needMachineArea; // 是否绑定机台

	private View.OnClickListener recordsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(TransferBucketActivity.this, TransferBucketRecordsActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener backonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	/**
	 * Filtering on ACTION_UP makes one Enter press start one lookup, since each press also
	 * delivers ACTION_DOWN; returning false leaves the event to the view's normal handling.
	 */
	View.OnKeyListener onKey = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_UP) {
				// Newlines from the Enter key or scanner are stripped, the cleaned text is written
				// back, and the result is stored in the field that getData reads.
				String bucketCode = soakEdit.getText().toString().trim().replace("\n", "");
				soakEdit.setText(bucketCode);
				bucketCode = soakEdit.getText().toString().trim().replaceAll("\n", "");
				TransferBucketActivity.this.bucketCode = bucketCode;
				getData();
				// The field can be emptied at once because getData built its request body from
				// bucketCode before returning, so the next scan starts in an empty field.
				soakEdit.setText("");
			}
			return false;
		}
	};

	/**
	 * Opens the camera scanner with request code 1, which onActivityResult checks for.
	 */
	private View.OnClickListener scanOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent openCameraIntent = new Intent();
			openCameraIntent.setClass(TransferBucketActivity.this, CodeScanner.class);
			openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(openCameraIntent, 1);
		}
	};

	/**
	 * Reacts to a wait-area choice by refreshing the machine list (when binding applies) and the
	 * bucket count for that area.
	 */
	private AdapterView.OnItemSelectedListener itemsSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			String newWaitAreaName = null;
			TgSpinnerAdapterItem selectedItem = (TgSpinnerAdapterItem) spinner.getSelectedItem();
			if (selectedItem != null && selectedItem.getName()!=null) {
				newWaitAreaName  =  selectedItem.getName().toString();
			}
			// A missing or blank name stops here, so neither the machine list nor the count is
			// refreshed.
			if (StringUtils.isBlank(newWaitAreaName)) {
				MyToast.showWarning(TransferBucketActivity.this, "该浸药桶暂无待行区，请为其配置待行区", Color.RED);
				return;
			}
			if(needMachineArea) loadMachineAreaSipnnerData();

			JSONObject jo = new JSONObject();
			try {
				jo.put("newWaitAreaName", newWaitAreaName);

				progress("loading...");
				TransferBucketActivity.this.post(Constant.URL + "76", jo.toString(),new HttpCallback(){
					@Override
					public void returned() {
						progress_hide();
					}
					@Override
					public void success(String data) {
						if (data == null)	return;
						try {
							JSONObject responseObj = new JSONObject(data);
							if (MyToast.hasErrorMsg(TransferBucketActivity.this, responseObj))	return;
							String sf = responseObj.getString("SF");
							// Any SF other than "1" clears the count; a reply without SF throws
							// JSONException, which is only logged, leaving the old count shown.
							if ("1".equals(sf.trim())) {
								bucketCount = responseObj.getInt("bucketCount");
								bucket_num.setText(bucketCount + "");
							} else {
								bucket_num.setText("");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/**
	 * Confirms the transfer using the state left by the last lookup and the current selections of
	 * both spinners.
	 */
	private View.OnClickListener qtClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String newWaitAreaName = null;
			TgSpinnerAdapterItem selectedItem = (TgSpinnerAdapterItem) spinner.getSelectedItem();
			if (selectedItem != null && selectedItem.getName()!=null) {
				newWaitAreaName  =  selectedItem.getName().toString();
			}

			if (StringUtils.isBlank(newWaitAreaName)) {
				MyToast.showWarning(TransferBucketActivity.this, "该浸药桶暂无待行区，请为其配置待行区", Color.RED);
				return;
			}

			/**
			 * oldWaitAreaName 原待行区不能和newWaitAreaName新待行区 产出一样的数据，否则重复
			 */
			if (newWaitAreaName.equals(oldWaitAreaName)) {
				MyToast.showWarning(TransferBucketActivity.this, "新旧待行区不能一致", Color.RED);
				return;
			}


			JSONObject jo = new JSONObject();
			try {
				TgSpinnerAdapterItem selectMachineItem = (TgSpinnerAdapterItem) spinnerMachine.getSelectedItem();

				jo.put("EI", SessionModel.getInstant().employee.getEmployeeId());
				jo.put("bucketCode", bucketCode);
				jo.put("oldWaitAreaName", oldWaitAreaName);
				jo.put("newWaitAreaName", newWaitAreaName);
				// With no machine selected the value is null, and org.json's put then removes the
				// key, so newMachineAreaId is left out of the body.
				jo.put("newMachineAreaId", selectMachineItem != null?selectMachineItem.getId() : null);
				progress("loading...");
				TransferBucketActivity.this.post(Constant.URL + "69", jo.toString(),new HttpCallback(){
					@Override
					public void returned() {
						progress_hide();
					}
					@Override
					public void success(String data) {
						if (data == null)	return;
						try {
							JSONObject responseObj = new JSONObject(data);
							if (MyToast.hasErrorMsg(TransferBucketActivity.this, responseObj))	return;
							if (responseObj.has("SF") &&"1".equals(responseObj.getString("SF").trim())) {
								MyToast.showWarning(TransferBucketActivity.this, "请桶成功", Color.GREEN);
								// Only the panel is hidden; bucketCode and the old area names keep
								// their values until the next lookup.
								clearData();
							} else {
								MyToast.showWarning(TransferBucketActivity.this, "请桶失败", Color.RED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shared handler for every machine-area request; returned() is empty because
	 * loadMachineAreaSipnnerData shows no progress dialog.
	 */
	private HttpCallback callback = new HttpCallback() {
		@Override
		public void returned() {

		}

		@Override
		public void success(String data) {
			if( data != null ) {
				JsonObject jsonObject = new Gson().fromJson(data, JsonObject.class);
				// Example: SF "1" with machineAreaJA [{"machineAreaId":3,"machineAreaName":"M1"}]
				// yields one item with id 3 and label "M1"; SF "1" without that array yields an
				// empty list.
				if( jsonObject.has("SF") && "1".equals(jsonObject.get("SF").getAsString()) ) {
					List<TgSpinnerAdapterItem> datas = new ArrayList();
					if(jsonObject.has("machineAreaJA")) {
						JsonArray machineAreaJA = jsonObject.getAsJsonArray("machineAreaJA");
						for (int i = 0; i < machineAreaJA.size(); i++) {
							datas.add( (new TgSpinnerAdapterItem(machineAreaJA.get(i).getAsJsonObject().get("machineAreaId").getAsInt() ,machineAreaJA.get(i).getAsJsonObject().get("machineAreaName").getAsString() )) );
						}
					}
					spinnerMachineAdapter.updateDatas(datas);
					return;
				}
			}

			// Any other outcome, such as a null body or SF other than "1", passes null to
			// updateDatas.
			spinnerMachineAdapter.updateDatas(null);
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_transfer_bucket);

		initialViews();
	}

	private void initialViews() {
		centerWrapper = (LinearLayout) this
				.findViewById(R.id.centerWrapper);
		backImage = (ImageView) this.findViewById(R.id.backImage);
		records = (TextView) this.findViewById(R.id.records);
		soakEdit = (EditText) this.findViewById(R.id.soakEdit);
		scan_btn = (Button) this.findViewById(R.id.scan_btn);
		bucket_code = (TextView) this.findViewById(R.id.bucket_code);
		wait_area = (TextView) this.findViewById(R.id.wait_area);
		wait_area2 = (TextView) this.findViewById(R.id.wait_area2);
		bucket_num = (TextView) this.findViewById(R.id.bucket_num);
		qtbutton = (Button) this.findViewById(R.id.qtbutton);
		workAreaName = this.findViewById(R.id.workAreaName);

		soakEdit.setOnKeyListener(onKey);
		records.setOnClickListener(recordsClickListener);
		scan_btn.setOnClickListener(scanOnClickListener);
		backImage.setOnClickListener(backonClickListener);
		qtbutton.setOnClickListener(qtClickListener);

		// needMachineArea is assigned only here, so a change in the session flag takes effect only
		// when initialViews runs again.
		needMachineArea = "1".equals(SessionModel.getInstant().employee.getIS_BUCKET_BIND_NEED_MACHINE_AREA());
		wait_area2.setText(""); //old
		// With binding, the old wait area and work area show in wait_area and workAreaName;
		// without it, only wait_area2 shows the old wait area, matching showDetailViews.
		if(needMachineArea) {
			wait_area2.setVisibility(View.GONE);
			this.findViewById(R.id.workAreaInfo).setVisibility(View.VISIBLE);
			this.findViewById(R.id.workAreaWrap).setVisibility(View.VISIBLE);
		}else{
			wait_area2.setVisibility(View.VISIBLE);
			this.findViewById(R.id.workAreaInfo).setVisibility(View.GONE);
			this.findViewById(R.id.workAreaWrap).setVisibility(View.GONE);
		}

		spinner = (Spinner) findViewById(R.id.spinner);
		spinner.setAdapter(spinnerAdapter = new TgSpinnerAdapter<>(this));
		spinner.setSelection(-1);
		spinner.setOnItemSelectedListener(itemsSelectedListener);

		spinnerMachine = (Spinner) findViewById(R.id.spinnerMachine);
		spinnerMachine.setAdapter(spinnerMachineAdapter = new TgSpinnerAdapter<>(this));
}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1 matches the scan request; the scanned text only fills soakEdit, so the lookup
		// still waits for the Enter key.
		if (requestCode == 1 && resultCode==RESULT_OK) {
			Bundle bundle = data.getExtras();
			String temp = bundle.getString("result");
			soakEdit.setText(temp);
		}
	}

	/**
	 * Looks up the current bucketCode for this employee; a successful reply drives showDetailViews
	 * and, through it, both spinners.
	 */
	private void getData() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("EI",SessionModel.getInstant().employee.getEmployeeId());
			jo.put("bucketCode", bucketCode);
			progress("loading...");
			TransferBucketActivity.this.post(Constant.URL + "66", jo.toString(),new HttpCallback(){

				@Override
				public void returned() {
					progress_hide();
				}

				@Override
				public void success(String data) {
					if (data == null)	return;
					try {
						JSONObject jsonObject = new JSONObject(data);
						Log.e("object ",jsonObject.toString());
						if (MyToast.hasErrorMsg(TransferBucketActivity.this, jsonObject))	return;
						// Converting with toString accepts SF sent either as the string "1" or the
						// number 1; any other value leaves the panel as it was.
						String sf = jsonObject.get("SF").toString().replace("\"", "");
						if ("1".equals(sf)) {
							centerWrapper.setVisibility(View.VISIBLE);
							// opt returns null for a missing key, so sysRecipeCode keeps its
							// previous value in that case.
							if(jsonObject.opt("sysRecipeCode") !=null){
								sysRecipeCode =  jsonObject.get("sysRecipeCode").toString();
							}
							TransferBucketActivity.this.showDetailViews(jsonObject);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the reply onto the screen: stores the bucket code and old area names, shows them, and
	 * rebuilds the wait-area spinner from JA.
	 */
	private void showDetailViews(JSONObject jsonObject) {
		TransferBucketInfo transferBucketInfo = new Gson().fromJson(jsonObject.toString(), TransferBucketInfo.class);
		bucketCode = transferBucketInfo.getBucketCode();
		oldWaitAreaName =  transferBucketInfo.getOldWaitAreaName();
		oldMachineAreaName = transferBucketInfo.getOldMachineAreaName();

		JSONArray waitAreaArr;
		try {
			// JA is read first, so a reply without it throws, is caught, and leaves labels and
			// spinners untouched, although the fields assigned above are already updated.
			waitAreaArr = jsonObject.getJSONArray("JA");
			bucket_code.setText(bucketCode);

			if(needMachineArea){
				wait_area.setText(oldWaitAreaName);
				workAreaName.setText(oldMachineAreaName);
			}else{
				wait_area2.setText(oldWaitAreaName);
			}


			// Each JA entry becomes an item with newWaitAreaId as id and newWaitAreaName as label;
			// an empty JA passes an empty list to updateDatas.
			ArrayList<TgSpinnerAdapterItem> dataField = new ArrayList<>();
			int len = waitAreaArr.length();
			if (len > 0) {
				for (int k = 0; k < len; k++) {
					String newWaitAreaName = waitAreaArr.getJSONObject(k).getString("newWaitAreaName");
					int newWaitAreaId = waitAreaArr.getJSONObject(k).getInt("newWaitAreaId");
					dataField.add( new TgSpinnerAdapterItem(newWaitAreaId, newWaitAreaName));
				}
			}
			spinnerAdapter.updateDatas(dataField);

			// Machine areas depend on the selected wait area and sysRecipeCode, so they are
			// reloaded after the wait-area list is rebuilt.
			if(needMachineArea) loadMachineAreaSipnnerData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * INVISIBLE keeps the panel's space in the layout, unlike GONE.
	 */
	private void clearData() {
		 centerWrapper.setVisibility(View.INVISIBLE);
	}

	/***
	 * 待行区 选择 时加载 机台
	 */
	public void loadMachineAreaSipnnerData(){
 		// With no wait area selected, the machine list is cleared without a request; otherwise the
 		// wait-area id and sysRecipeCode are posted and the reply goes to the callback field.
 		TgSpinnerAdapterItem selectedItem = (TgSpinnerAdapterItem) spinner.getSelectedItem();
		if( selectedItem ==null) {
			spinnerMachineAdapter.updateDatas(null);
			return;
		}
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
		// The id is cast to Integer so that addProperty's Number overload is used.
		jsonObject.addProperty("waitAreaId", (Integer) selectedItem.getId());
		jsonObject.addProperty("sysRecipeCode", sysRecipeCode);
		post(Constant.URL + "86", jsonObject.toString(),callback);
	}
}
