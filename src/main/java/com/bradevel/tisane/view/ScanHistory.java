/*
 * Shows the logged-in employee's scan history as a list. Setup builds the screen, binds a row
 * adapter to a scroll view and starts it empty, then posts the employee id to endpoint 1403. The
 * response callback parses the JSON, plays a success or failure sound and replaces the adapter's
 * rows with the "stockShortageHistory" array, while returned() hides the progress shown before the
 * post.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ScanHistory extends BaseActivity {
	private ImageView backImage;
	private ScrollView requisitionList;

	private List<JSONObject> listData = new ArrayList2<JSONObject>();

	private ListViewWrapper<JSONObject> adapter;

	private View.OnClickListener backListener = new View.OnClickListener() {
		// 返回键监听
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scan_history);

		backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(backListener);

		requisitionList = (ScrollView) findViewById(R.id.requisitionList);
		adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.scan_history_item) {

			// Only producingArea and manufacturingEnterprise fall back to an empty string when
			// absent; the other fields are set exactly as fetched.
			@Override
			public void fillRow(View row, JSONObject rowData) {
				((TextView) row.findViewById(R.id.createTime)).setText(rowData.getString("createTimeStr"));
				((TextView) row.findViewById(R.id.medicineName)).setText(rowData.getString("medicineName"));
				((TextView) row.findViewById(R.id.standardCode)).setText(rowData.getString("standardCode"));
				
				((TextView) row.findViewById(R.id.producingArea)).setText(rowData.get("producingArea")!=null?rowData.getString("producingArea"):"");
				((TextView) row.findViewById(R.id.manufacturingEnterprise)).setText(rowData.get("manufacturingEnterprise")!=null?rowData.getString("manufacturingEnterprise"):"");
				((TextView) row.findViewById(R.id.registerNumber)).setText(rowData.getString("registerNumber"));
			}
		};
		// Renders an empty list so the screen has content while the request is pending.
		adapter.updateDatas(new ArrayList<JSONObject>());
		search();
	}

	/**
	 * 查询扫描历史记录
	 */
	private void search() {
		JSONObject modelJo = new JSONObject();
		// The request body is {"EI": employeeId}, so a session employee must already be set.
		modelJo.put("EI", SessionModel.getInstant().employee.getEmployeeId());
		progress("正在查询...");
		post(Constant.URL + "1403", modelJo.toJSONString(), new HttpCallback() {
			@Override
			public void success(String result) {
				// A blank response updates nothing; only the returned() callback runs.
				if (StringUtils.isNotBlank(result)) {
					JSONObject json = JSON.parseObject(result);
					if (MyToast.hasErrorMsg(ScanHistory.this, json)) {
						playsong(false);
						return;
					}
					// Quote characters are stripped first, so an SF of 1, "1" or a value wrapped
					// in quotes all count as success.
					if ("1".equals(json.get("SF").toString().replace("\"", ""))) {
						playsong(true);
						// Starting from a fresh empty list means a successful reply without the
						// history key clears the old rows.
						listData = new ArrayList<JSONObject>();
						if (json != null && json.containsKey("stockShortageHistory")) {
							listData = json.getJSONArray("stockShortageHistory").toJavaList(JSONObject.class);
						}
						adapter.updateDatas(listData);
					}else{
						playsong(false);
					}
				}
			}
			@Override
			public void returned() {
				progress_hide();
			}
		});
	}
}
