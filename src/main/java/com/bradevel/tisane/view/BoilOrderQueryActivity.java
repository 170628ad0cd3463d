/*
 * Lets staff look up decoction orders, both as a list for the current employee and as a single
 * order found by recipe code or machine code. Both loadListData and loadData post to endpoint 101
 * with the employee id; loadData also sends the selected search type and the typed or scanned
 * text. A list result fills listAdapter and the count label, and a single result is stored in data
 * and shown by initData in the detail overlay. The overlay stays hidden until a lookup succeeds
 * and is closed by tapping outside the panel or pressing back.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.DelayChecker;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.OnOneClickInShortTime;
import com.bradevel.tisane.util.SessionModel;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BoilOrderQueryActivity extends BaseActivity {
	/**
	 * These labels are shown in the spinner, and loadData sends the selected label itself as
	 * decoctScanField, so the server gets this exact text.
	 */
	public static final String type_recipe = "处方号";
	public static final String type_machine = "煎药机";

	private TextView count_info;
	private EditText editText;
	private ListViewAdapter<ItemData> listAdapter;
	/**
	 * Index 0 is the recipe-code type, which setUpViewAndData selects by default.
	 */
	private String[] typeArray = { type_recipe, type_machine };
	private Spinner typeSpinner;
	private View detail_dialog;
	private DelayChecker delayChecker = new DelayChecker();
	/**
	 * Last order returned by loadData; initData reads it, so it must be set before initData runs.
	 */
	private ItemData data;

	/**
	 * Fills the detail overlay from data; loadData calls run() directly inside its success
	 * callback and only after assigning data.
	 */
	private Runnable initData = new Runnable() {
		@Override
		public void run() {
			((TextView) findViewById(R.id.detail_machineCode))
					.setText(data.machineCode);
			((TextView) findViewById(R.id.detail_recipientName))
					.setText(data.recipientName);
			((TextView) findViewById(R.id.detail_recipe_num))
					.setText("处方号" + data.sysRecipeCode);
			((TextView) findViewById(R.id.detail_boil_time))
					.setText("已煎煮" + data.time + "分钟");
			TextView info = ((TextView) findViewById(R.id.detail_timeinfo));
			// State 1 shows the finished label, and state 2 shows the overdue label with
			// timeFromDeadLine minutes. Any other state shows the remaining label with
			// timeFromDeadLine minutes, e.g. state 0 and 12 gives the remaining label followed by
			// 12 and the minutes unit.
			info.setText(data.state == 1 ? "煎煮完成"
					: ((data.state == 2 ? "超时" : "还需") + data.timeFromDeadLine + "分钟"));
			// The colour is set in both branches because the overlay is reused, so a red overdue
			// colour would otherwise carry over to the next order.
			if (data.state == 2) {
				info.setTextColor(Color.RED);
			} else {
				info.setTextColor(Color.BLACK);
			}

			TextView tv = (TextView) findViewById(R.id.special_info);
			// The special-boil line shows only when the sign is not blank; otherwise it is hidden
			// so a previous order's sign does not stay visible.
			if (StringUtils.isNotBlank(data.specialBoilSign)) {
				tv.setText(data.specialBoilSign);
				tv.setVisibility(View.VISIBLE);
			} else {
				tv.setVisibility(View.GONE);
			}

		}

	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		setContentView(R.layout.boil_order_query_activity);
		// Captured so the anonymous listeners below can call back into this activity.
		final BoilOrderQueryActivity me = this;
		findViewById(R.id.back).setOnClickListener(
				new OnOneClickInShortTime() {

					@Override
					protected void call() {
						me.onBackPressed();
					}
				});

		findViewById(R.id.query).setOnClickListener(
				new OnOneClickInShortTime() {

					@Override
					protected void call() {
						me.loadListData();
					}
				});
		count_info = (TextView) findViewById(R.id.count_info);

		typeSpinner = ((Spinner) findViewById(R.id.type));
		ArrayAdapter adapter = new ArrayAdapter(this,
				R.layout.bucket_bind_spin_wrapper, typeArray);
		typeSpinner.setAdapter(adapter);
		adapter.setDropDownViewResource(R.layout.item_requisition_bind_spin_select);
		typeSpinner.setSelection(0);

		editText = (EditText) this.findViewById(R.id.realEidt);
		preventKeyboard(editText);

		// Consumes both the down and up events of the Enter key but searches only on ACTION_UP, so
		// one press triggers one lookup; other keys return false and are handled normally.
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				String searchCode = BoilOrderQueryActivity.this.editText
						.getText().toString().trim();
				if (keyCode == KeyEvent.KEYCODE_ENTER) {// 回车键
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (StringUtils.isBlank(searchCode)) {
							// A blank field shows a prompt naming the selected search type instead
							// of querying.
							showInfo("请输入" + typeSpinner.getSelectedItem());
						} else {
							loadData();
						}
					}
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.scan).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent openCameraIntent = new Intent();
						openCameraIntent.setClass(me, CodeScanner.class);
						openCameraIntent
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Request code 1 is the one onActivityResult checks to take the scanned
						// code.
						startActivityForResult(openCameraIntent, 1);
					}
				});

		ListView list = (ListView) this.findViewById(R.id.listview);
		listAdapter = new ListViewAdapter<ItemData>(this,
				R.layout.boil_order_query_activity_item) {
			@Override
			public void fillRow(View row, ItemData o) {
				((TextView) row.findViewById(R.id.machineCode))
						.setText(o.machineCode);
				((TextView) row.findViewById(R.id.recipe_num))
						.setText(o.sysRecipeCode);
				((TextView) row.findViewById(R.id.patient_name))
						.setText(o.recipientName);
				TextView tv = (TextView) row.findViewById(R.id.after_info);
				if (StringUtils.isNotBlank(o.specialBoilSign)) {
					tv.setText(o.specialBoilSign);
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}

				((TextView) row.findViewById(R.id.boil_time)).setText("已煎煮"
						+ o.time + "分钟");

				TextView info = ((TextView) row.findViewById(R.id.timeinfo));
				// Same state rules as initData; here the colours come from resources rather than
				// Color constants.
				info.setText(o.state == 1 ? "煎煮完成"
						: ((o.state == 2 ? "超时" : "还需") + o.timeFromDeadLine + "分钟"));
				if (o.state == 2) {
					info.setTextColor(getResources().getColor(R.color.red));
				} else {
					info.setTextColor(getResources().getColor(R.color.black));
				}
			}
		};
		list.setAdapter(listAdapter);
		// The list loads once on creation; the query button reloads it.
		loadListData();
		detail_dialog = findViewById(R.id.detail_dialog);
		detail_dialog.setVisibility(View.GONE);
		detail_dialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				detail_dialog.setVisibility(View.GONE);
			}
		});
		// Swallows clicks on the panel so they don't reach detail_dialog's listener, which would
		// close the overlay.
		findViewById(R.id.detail_panel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// on click to do nothing
					}
				});
	}

	/**
	 * Requests the employee's order list with only the EI field. An SF of -1 shows a failure
	 * message, and 1 fills the count and list. Any other SF value leaves the screen unchanged.
	 */
	private void loadListData() {
		try {
			JSONObject result_json = new JSONObject();
			result_json.put("EI", SessionModel.getInstant().employee
					.getEmployeeId());
			progress("loading...");

			post(Constant.URL + "101",
					result_json.toString(), new HttpCallback() {
						@Override
						public void success(String result) {
							Gson gson = new Gson();
							JsonObject json = gson.fromJson(result,
									JsonObject.class);
							// The null check keeps a null body away from hasErrorMsg; a null body
							// then falls through to the no-data message.
							if (json != null && hasErrorMsg(json)) {
								return;
							}
							if (json == null || !json.has("SF")) {
								showError("服务器没有返回数据");
								return;
							}
							String sf = json.get("SF").getAsString();
							if ("-1".equals(sf)) {
								showError("操作失败");
							} else if ("1".equals(sf)) {
								// The count comes from the server's count field, not from the size
								// of resultList.
								count_info.setText("数量："
										+ json.get("count").getAsInt());
								List<ItemData> list = gson
										.fromJson(
												json.get("resultList"),
												new TypeToken<List<ItemData>>() {
												}.getType());
								listAdapter.updateDatas(list);
							}
						}

						public void returned() {
							progress_hide();
						};
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadData() {
		// When delayChecker.valid() returns false the lookup is skipped silently.
		if (!this.delayChecker.valid()) {
			return;
		}
		// Checked again here because onActivityResult calls loadData without going through the
		// Enter-key check.
		if (StringUtils.isBlank(editText.getText())) {
			return;
		}
		try {
			JSONObject result_json = new JSONObject();
			result_json.put("EI", SessionModel.getInstant().employee
					.getEmployeeId());
			result_json.put("decoctScanField", typeSpinner.getSelectedItem());
			result_json.put("decoctScanStr", editText.getText().toString());

			progress("loading...");
			result_json.toString();
			// The field is cleared before posting; its text is already in result_json, and the
			// empty field is ready for the next scan.
			editText.setText("");
			post(Constant.URL + "101", result_json
					.toString(), new HttpCallback() {
				@Override
				public void success(String result) {
					// A null response only plays the failure sound, with no message.
					if (result == null) {
						playsong(false);
					} else {
						Gson gson = new Gson();
						JsonObject json = gson.fromJson(result,
								JsonObject.class);
						if (hasErrorMsg(json)) {
							return;
						}
						if (!json.has("SF")) {
							showError("服务器没有返回数据");
							return;
						}
						String sf = json.get("SF").getAsString();
						if ("-1".equals(sf)) {
							showError("操作失败");
						} else if ("1".equals(sf)) {
							// Order matters: data is assigned before initData reads it, then the
							// overlay is shown and focus returns to the input for the next scan.
							data = gson.fromJson(json.get("result"),
									ItemData.class);
							initData.run();
							detail_dialog.setVisibility(View.VISIBLE);
							editText.requestFocus();
						}
					}
				}

				public void returned() {
					progress_hide();
				};
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open detail overlay and leaves the activity only when none is
		// showing.
		if (detail_dialog.getVisibility() == View.VISIBLE) {
			detail_dialog.setVisibility(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the scan request (code 1) that returned OK are used; the scanned text
		// goes into the field, where loadData reads it.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			editText.setText(extras.getString("result"));
			loadData();
		}
	}

}
