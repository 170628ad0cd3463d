/*
 * Lets the logged-in employee choose one printer for each of four print types and saves the choice
 * to the server. Loading runs in a fixed chain. initialView gives each spinner its own adapter.
 * getInitialListData then fetches the printer list and fills the shared items list and items_map.
 * Only after that does getSavePrintData fetch the saved assignments and select the matching
 * entries. Saving reads the four selections back into a printerList array and posts it. Every
 * spinner shows the same list, whose position 0 is the empty placeholder.
 */
package com.bradevel.tisane.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Spinner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 打印设置 Acitivity (药房打印、处方打印、快递打印、胶膏打印)
 */
public class PrintSetActivity extends BaseActivity {

	private Spinner print_spinner; // 药房
	private Spinner recipe_print_spinner; // 处方
	private Spinner express_print_spinner; // 快递
	private Spinner cream_print_spinner; // 胶膏

	// 1药品打印机、2处方打印机、3快递、4胶膏
	private Integer REPLACE_PRINT_TYPE = 1;
	/**
	 * These codes, together with REPLACE_PRINT_TYPE = 1 on the line above, serve two roles. They
	 * are the printerType written when saving and the ext1 value matched when loading. Compared
	 * with an int, they unbox and compare by value.
	 */
	private Integer RECIPE_PRINT_TYPE = 2;
	private Integer EXPRESS_PRINT_TYPE = 3;
	private Integer CREAM_PRINT_TYPE = 4;

	/**
	 * Placeholder entry kept at position 0 of items. The instance initializer below gives it its
	 * display name; this class never sets its id.
	 */
	private TgSpinnerAdapterItem emptyItem = new TgSpinnerAdapterItem();
	{

		emptyItem.setName("空");

	}

	// 打印列表 包括（药品 处方 快递 胶膏）
	private List<TgSpinnerAdapterItem> items = new ArrayList<TgSpinnerAdapterItem>();

	// items 添加后的打印列表
	private Map<Integer, TgSpinnerAdapterItem> items_map = new HashMap<Integer, TgSpinnerAdapterItem>();

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_print_set);
		initialView();
		getInitialListData();

	}

	/**
	 * One adapter per spinner; getInitialListData later feeds all four the same items list.
	 */
	private TgSpinnerAdapter<TgSpinnerAdapterItem> adapter1, adapter2, adapter3, adapter4;

	/**
	 * @Description初始化视图
	 */
	private void initialView() {
		findViewById(R.id.saveBtn).setOnClickListener(saveonClickListener);// 保存
		findViewById(R.id.backImage).setOnClickListener(backonClickListener);// 返回上一个界面

		// 药房
		print_spinner = (Spinner) findViewById(R.id.print_spinner);
		// 处方打印
		recipe_print_spinner = (Spinner) findViewById(R.id.recipe_print_spinner);
		// 快递
		express_print_spinner = (Spinner) findViewById(R.id.express_print_spinner);
		// 胶膏
		cream_print_spinner = (Spinner) findViewById(R.id.cream_print_spinner);

		// 药房
		print_spinner.setAdapter(adapter1 = new TgSpinnerAdapter<TgSpinnerAdapterItem>(this));
		// 处方打印
		recipe_print_spinner.setAdapter(adapter2 = new TgSpinnerAdapter<TgSpinnerAdapterItem>(this));
		// 快递
		express_print_spinner.setAdapter(adapter3 = new TgSpinnerAdapter<TgSpinnerAdapterItem>(this));
		// 胶膏
		cream_print_spinner.setAdapter(adapter4 = new TgSpinnerAdapter<TgSpinnerAdapterItem>(this));

	}

	/**
	 * @Description 获取当前已经保存的打印机信息
	 */
	private void getSavePrintData() {

		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());

		progress("loading");

		post(com.bradevel.tisane.util.Constant.URL + "80", jsonObject.toString(), new HttpCallback() {

			@Override
			public void returned() {
				progress_hide();

			}

			@Override
			public void success(String tag) {
				JSONObject jsonObject = JSON.parseObject(tag);
				if (jsonObject == null) return;

				if (MyToast.hasErrorMsg(PrintSetActivity.this, jsonObject))
					return;

				if (!"1".equals(jsonObject.getString("SF"))) {
					return;
				}

				// Every spinner is reset to the placeholder first. A type that is missing from
				// printerList then shows no printer instead of a stale choice.
				print_spinner.setSelection(0);
				recipe_print_spinner.setSelection(0);
				express_print_spinner.setSelection(0);
				cream_print_spinner.setSelection(0);

				JSONArray jsonArray = jsonObject.getJSONArray("printerList");

				if (jsonArray == null || jsonArray.size() <= 0) {
					return;
				}

				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);

					// Entries without an ext1 type cannot be matched to a spinner and are skipped.
					// ext1 values other than 1 to 4 fall through every branch below.
					if (item.getInteger("ext1") == null) {
						continue;
					}

					int printerType = item.getInteger("ext1");

					if (printerType == REPLACE_PRINT_TYPE) { // 药品打印机

						// The saved printer id is mapped to its item through items_map, then to a
						// position with indexOf. With items [placeholder, id 5, id 7], value 7
						// gives position 2. An id not in the map gives null, indexOf returns -1
						// and the spinner falls back to 0.
						int index2 = items.indexOf(items_map.get((item.getInteger("value"))));

						print_spinner.setSelection(index2 > -1 ? index2 : 0);

					} else if (printerType == RECIPE_PRINT_TYPE) { // 处方打印机

						int index2 = items.indexOf(items_map.get((item.getInteger("value"))));

						recipe_print_spinner.setSelection(index2 > -1 ? index2 : 0);

					} else if (printerType == EXPRESS_PRINT_TYPE) { // 快递

						int index2 = items.indexOf(items_map.get((item.getInteger("value"))));

						express_print_spinner.setSelection(index2 > -1 ? index2 : 0);

					} else if (printerType == CREAM_PRINT_TYPE) { // 胶膏打印

						int index2 = items.indexOf(items_map.get((item.getInteger("value"))));

						cream_print_spinner.setSelection(index2 > -1 ? index2 : 0);

					}

				}

			}
		});
	}

	/**
	 * @Description从服务器获取已存在的打印机数据
	 */
	private void getInitialListData() {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());

		progress("loading");

		post(Constant.URL + "31", jsonObject.toString(), new HttpCallback() {
			public void success(String tag) {
				// A null response is treated as a failed connection and shown as a red warning.
				if (tag == null) {
					MyToast.showWarning(PrintSetActivity.this, "连接远程服务器失败,请重试.", Color.RED);
					return;
				}

				JsonObject jsonObject = new Gson().fromJson(tag, JsonObject.class);

				if (MyToast.hasErrorMsg(PrintSetActivity.this, jsonObject))
					return;

				// get("SF").toString() keeps the JSON quotes of a string value, so "1" arrives as
				// "\"1\"" and the quotes are stripped before comparing. A numeric 1 gives "1"
				// directly.
				if (!"1".equals(jsonObject.get("SF").toString().replace("\"", "")))
					return;

				JsonArray jsonArray = jsonObject.getAsJsonArray("array");

				int length = jsonArray.size();

				// Both collections are rebuilt from scratch on each load, so repeated loads do not
				// duplicate entries. The placeholder is re-added first to keep it at position 0.
				items.clear();
				items_map.clear();

				items.add(emptyItem);

				// The placeholder is also stored in items_map under its own id.
				items_map.put((Integer) emptyItem.getId(), emptyItem);

				if (length > 0) { // 有数据
					for (int i = 0; i < length; i++) {
						String label = jsonArray.get(i).getAsJsonObject().get("label").getAsString();
						// Each entry's value becomes the item id and map key, and its label
						// becomes the display name. A later entry with the same value replaces the
						// earlier one in items_map, but both stay in items.
						int value = jsonArray.get(i).getAsJsonObject().get("value").getAsInt();

						TgSpinnerAdapterItem item = new TgSpinnerAdapterItem();
						item.setId(value);
						item.setName(label);

						items.add(item);

						items_map.put(value, item);
					}
				}

				// All four adapters receive the same list instance.
				adapter1.updateDatas(items);
				adapter2.updateDatas(items);
				adapter3.updateDatas(items);
				adapter4.updateDatas(items);

				// Saved assignments are requested only now, after items_map is filled, because the
				// selection lookup depends on it. Called earlier, every spinner would stay at
				// position 0.
				getSavePrintData();
			}

			@Override
			public void returned() {
				progress_hide();
			}
		});
	}

	/**
	 * @Description获取当前的打印机数据列表
	 */
	private JsonObject getPrintSettingsSaveData() {
		// Builds {"printerList": [...], "EI": employeeId}, with one object per spinner whose
		// selected item has a non-null id. Each object holds employeeId, printerId and
		// printerType. For example, if only the recipe spinner has a non-null id, 7, the result is
		// a single entry with printerId 7 and printerType 2.
		int employeeId = SessionModel.getInstant().employee.getEmployeeId(); // 用户ID

		JsonObject jsonObject = new JsonObject();
		JsonArray jsonArray = new JsonArray();

		TgSpinnerAdapterItem medicineSettings = (TgSpinnerAdapterItem) print_spinner.getSelectedItem(); // 拿到药房的打印机设置

		Integer medicinePrintId = (Integer) medicineSettings.getId(); // 药房打印ID

		if (medicinePrintId != null) {

			JsonObject medicineNewSettings = new JsonObject();

			// The object is added to the array before its properties are set. The array holds the
			// same object, so the addProperty calls that follow still appear in the output.
			jsonArray.add(medicineNewSettings);

			medicineNewSettings.addProperty("employeeId", employeeId);
			medicineNewSettings.addProperty("printerId", medicinePrintId);
			medicineNewSettings.addProperty("printerType", REPLACE_PRINT_TYPE);
		}

		TgSpinnerAdapterItem recipeSettings = (TgSpinnerAdapterItem) recipe_print_spinner.getSelectedItem(); // 拿到处方的打印机设置

		Integer recipePrintId = (Integer) recipeSettings.getId(); // 处方打印ID

		if (recipePrintId != null) {

			JsonObject recipeNewSettings = new JsonObject();

			jsonArray.add(recipeNewSettings);

			recipeNewSettings.addProperty("employeeId", employeeId);
			recipeNewSettings.addProperty("printerId", recipePrintId);
			recipeNewSettings.addProperty("printerType", RECIPE_PRINT_TYPE);

		}

		TgSpinnerAdapterItem expressSettings = (TgSpinnerAdapterItem) express_print_spinner.getSelectedItem(); // 拿到快递的打印机设置

		Integer expressPrintId = (Integer) expressSettings.getId(); // 快递打印ID

		if (expressPrintId != null) {

			JsonObject expressNewSettings = new JsonObject();

			jsonArray.add(expressNewSettings);

			expressNewSettings.addProperty("employeeId", employeeId);
			expressNewSettings.addProperty("printerId", expressPrintId);
			expressNewSettings.addProperty("printerType", EXPRESS_PRINT_TYPE);

		}

		TgSpinnerAdapterItem creamSettings = (TgSpinnerAdapterItem) cream_print_spinner.getSelectedItem(); // 拿到胶膏的打印机设置

		Integer creamPrintId = (Integer) creamSettings.getId();

		if (creamPrintId != null) {

			JsonObject creamNewSettings = new JsonObject();

			jsonArray.add(creamNewSettings);

			creamNewSettings.addProperty("employeeId", employeeId);
			creamNewSettings.addProperty("printerId", creamPrintId);
			creamNewSettings.addProperty("printerType", CREAM_PRINT_TYPE);

		}

		jsonObject.add("printerList", jsonArray);

		jsonObject.addProperty("EI", employeeId);

		return jsonObject;
	}
	/**
	 * @Description 后退按钮点击事件
	 */
	private OnClickListener backonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * @Description 保存按钮点击事件
	 */
	private OnClickListener saveonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the first spinner is checked, because all four share one list. A null selection
			// here indicates the printer list has not been loaded, so there is nothing to save.
			if (print_spinner.getSelectedItem() == null) {
				MyToast.showWarning(PrintSetActivity.this, "连接远程服务器失败,请重试.", Color.RED);
				return;
			}

			JsonObject jsonObject = getPrintSettingsSaveData(); // 获取保存的数据列表

			progress("保存...");

			post(Constant.URL + "79", jsonObject.toString(), new HttpCallback() {

				@Override
				public void returned() {
					progress_hide();
				}

				@Override
				public void success(String result) {
					JsonObject jsonObject = new Gson().fromJson(result, JsonObject.class);
					if (jsonObject == null) return;

					if (MyToast.hasErrorMsg(PrintSetActivity.this, jsonObject))
						return;

					// "保存成功" is shown in green only when SF is "1"; any other SF value gets the
					// red "操作失败" message.
					if ("1".equals(jsonObject.get("SF").getAsString().replace("\"", ""))) {
						MyToast.showWarning(PrintSetActivity.this, "保存成功", Color.GREEN);
					} else {

						MyToast.showWarning(PrintSetActivity.this, "操作失败", Color.RED);

					}
				}
			});

		}
	};

}
