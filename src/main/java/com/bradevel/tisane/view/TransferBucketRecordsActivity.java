/*
 * Shows the current employee's transfer records: on setup it posts the employee id, and when the
 * reply has SF "1" it either fills the list from JA or shows the empty tip. Each JA element is
 * parsed into TransferBucketRecordsInfo and copied into a map, whose keys the adapter binds to the
 * row's views.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TransferBucketRecordsAdapter;
import com.bradevel.tisane.util.TransferBucketRecordsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferBucketRecordsActivity extends BaseActivity {
	
	private ListView listView;
	private TextView empty_tips;
	private ImageView backImage;

	private View.OnClickListener backonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// requestWindowFeature comes before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.transfer_bucket_records);

		initialViews();
		// initialViews has to run first, because the reply handler uses listView and empty_tips.
		getData();
	}

	private void initialViews( ) {
		listView = (ListView) findViewById(R.id.listView);
		backImage = (ImageView) findViewById(R.id.backImage);
		empty_tips = (TextView) findViewById(R.id.empty_tips);
		backImage.setOnClickListener(backonClickListener);
	}

	private void getData() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("EI", SessionModel.getInstant()
				.employee.getEmployeeId());
		HttpUtils.post(Constant.URL + "" + "75",
				jsonObject.toString(), new HttpCallback() {
					// Left empty because this request shows no progress dialog.
					@Override
					public void returned() {
					}
					
					@Override
					public void success(String data) {
						// A null or empty body gives a null JsonObject here, so it is checked before
						// use.
						JsonObject jsonObject = new Gson().fromJson(data, JsonObject.class);
						if (jsonObject == null) return;
						if (MyToast.hasErrorMsg(TransferBucketRecordsActivity.this, jsonObject))	return;
						// Gson's toString keeps the quotes of a string value, so "1" prints with
						// quotes; stripping them lets it match, and a numeric 1 matches too.
						String SF =jsonObject.get("SF").toString().replace("\"", "");
						if ("1".equals(SF)) {
							String JASTR = jsonObject.get("JA").toString().replace("\"", "");
							// The check is on JA's text: a JA of "" becomes an empty string and
							// shows empty_tips, while an empty array prints as "[]", length 2, and
							// takes the list branch with no rows.
							if (JASTR.length() != 0){
								JsonArray jsonElements = jsonObject.getAsJsonArray("JA");
								listView.setVisibility(View.VISIBLE);
								empty_tips.setVisibility(View.GONE);
								showListView(jsonElements);
							}else {
								listView.setVisibility(View.GONE);
								empty_tips.setVisibility(View.VISIBLE);
							}
						} 
					}
				});
		
	}
	
	/**
	 * Builds one map per record, and the keys are matched by position to the view ids below, for
	 * example originArea to R.id.originArea and time to R.id.time.
	 */
	private void showListView(JsonArray jsonElements) {
		int length = jsonElements.size();
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JsonObject jsonObject = jsonElements.get(i).getAsJsonObject();
				if (jsonObject != null){
					TransferBucketRecordsInfo transferBucketRecordsInfo =  new Gson().fromJson(jsonObject.toString(), TransferBucketRecordsInfo.class);
					String bucketCode = transferBucketRecordsInfo.getBucketCode();
					String oldWaitAreaName = transferBucketRecordsInfo.getOldWaitAreaName();
					String newWaitAreaName = transferBucketRecordsInfo.getNewWaitAreaName();
					String creatorName = transferBucketRecordsInfo.getCreatorName();
					String createTime = transferBucketRecordsInfo.getCreateTime();
					map.put("bucketCode",bucketCode);
					// The old and new wait areas go under originArea and nowArea, the names used
					// in the adapter's key array.
					map.put("originArea",oldWaitAreaName);
					map.put("nowArea", newWaitAreaName);
					map.put("employee",creatorName);
					map.put("time", createTime);
					data.add(map);
				}
			}
		}
		
		// Each call sets a new adapter, replacing any earlier one.
		TransferBucketRecordsAdapter simpleAdapter = new TransferBucketRecordsAdapter(this,
				data, R.layout.transfer_bucket_records_item, new String[] {
						"bucketCode", "originArea", "nowArea", "employee", "time"},
				new int[] {R.id.bucket_code, R.id.originArea, R.id.nowArea,
						R.id.employee, R.id.time});
		listView.setAdapter(simpleAdapter);
	}
}
