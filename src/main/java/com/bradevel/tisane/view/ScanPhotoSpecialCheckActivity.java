/*
 * Lets a user re-check the special-boil medicines of one recipe by scanning codes against the
 * expected rows. check() stores the expected list, any earlier scanned items and a callback in
 * static fields, then starts the activity, which reads them in setUpViewAndData. Each scanned or
 * typed code is posted to the server, and the returned medicine is added to a row with the same
 * medicineId. That row's summed weight decides its colour and the processed count. Submit posts
 * every scanned item with the first row's recipeId; on success it closes the screen and hands both
 * lists, as JSON arrays, to the callback.
 */
package com.bradevel.tisane.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ParamMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ScanPhotoSpecialCheckActivity extends BaseActivity {

	private TextView submit_info;
	private EditText edittext;
	private ListViewWrapper<ScanMedicine> listwrap;
	private List<ScanMedicine> list;

	/**
	 * These are static so check() can pass data to the instance Android creates. The latest
	 * check() call wins, and setUpViewAndData needs scanList to be set first.
	 */
	private static Callback callback;
	private static JSONArray scanList;
	private static JSONArray checkList;

	public static void check(Context context, JSONArray scanList, JSONArray checkList, Callback callback) {
		ScanPhotoSpecialCheckActivity.scanList = scanList;
		ScanPhotoSpecialCheckActivity.checkList = checkList;
		ScanPhotoSpecialCheckActivity.callback = callback;
		Intent intent = new Intent(context, ScanPhotoSpecialCheckActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_scan_photo_special_check);
		findViewById(R.id.backImage).setOnClickListener((v) -> finish());

		findViewById(R.id.scanBtn).setOnClickListener((v) -> CodeScanner.scan(ScanPhotoSpecialCheckActivity.this, code -> {
			queryCode(code);
		}));

		edittext = (EditText) findViewById(R.id.scan);
		preventKeyboard(edittext);
		edittext.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every Enter event, down and up, is consumed so the key never reaches the field,
				// but the query runs only once, on release.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						Editable text = edittext.getText();
						queryCode(text == null ? null : text.toString());
					}
					return true;
				}
				return false;
			}
		});

		submit_info = (TextView) findViewById(R.id.submit_info);

		findViewById(R.id.submit).setOnClickListener(v -> {
			List<ScanMedicine> finish = new ArrayList<>();
			int count_short = 0;
			int count_over = 0;
			int count_ok = 0;
			int count_none = 0;
			// Rows with no items are left out of all four counts, so they never add to count_ok.
			// Example: with three rows, two exact and one empty, count_ok is 2, not 3, so the
			// dialog shows with only the final question line.
			for (ScanMedicine m : list) {
				if (m.items != null && m.items.size() > 0) {
					finish.addAll(m.items);

					if (m.weight == null || m.weight.compareTo(BigDecimal.ZERO) == 0) {
						count_none++;
					} else if (m.weight.compareTo(m.totalWeight) < 0) {
						count_short++;
					} else if (m.weight.compareTo(m.totalWeight) > 0) {
						count_over++;
					} else {
						count_ok++;
					}
				}
			}
			// Submit goes straight through only when every row's weight equals its totalWeight;
			// otherwise the user must confirm a forced finish, which sends the same lists.
			if (count_ok == list.size()) {
				submit(list, finish);
			} else {
				TcmApplication.confirm(
						(count_none > 0 ? (count_none + "个药材未复核\n") : "")
								+ (count_short > 0 ? (count_short + "个药材不足所需量\n") : "")
								+ (count_over > 0 ? (count_over + "个药材超过所需量\n") : "")
								+ "是否强制完成复核？", () -> {
							submit(list, finish);
						});
			}
		});

		// Rebuilds earlier results: each row gets the items from checkList that share its
		// medicineId and the sum of their weights, e.g. entries of 30 and 40 give 70. Without
		// checkList, rows keep whatever weight and items their JSON held.
		list = scanList.toJavaList(ScanMedicine.class);
		if (checkList != null) {
			List<ScanMedicine> items = checkList.toJavaList(ScanMedicine.class);
			for (ScanMedicine m1 : list) {
				m1.items = new ArrayList<>();
				m1.weight = BigDecimal.ZERO;
				for (ScanMedicine m2 : items) {
					if (m1.medicineId.equals(m2.medicineId)) {
						m1.items.add(m2);
						m1.weight = m2.weight.add(m1.weight);
					}
				}
			}
		}
		// This runs before listwrap exists; it reads only list and submit_info.
		update_confirm_info();

		listwrap = new ListViewWrapper<ScanMedicine>((ViewGroup) findViewById(R.id.scrollview), R.layout.special_check_item) {
			@Override
			public void fillRow(View view, ScanMedicine data) {
				// Clean drops the row's items and zeroes its weight, so that row's scans are no
				// longer sent on submit and later scans start it over.
				view.findViewById(R.id.clean).setOnClickListener((v) -> {
					data.weight = BigDecimal.ZERO;
					data.items = null;
					_fillRow(view, data);
					update_confirm_info();
				});
				_fillRow(view, data);
				// Called for each filled row, so the processed count stays current as rows redraw.
				update_confirm_info();
			}

			private void _fillRow(View view, ScanMedicine data) {
				view.findViewById(R.id.clean).setBackgroundResource(R.drawable.refresh_white);
				// Null or zero weight gives white with a grey icon; equal, short and over each get
				// their own colour. BigDecimal compareTo ignores scale, so 70.0 equals 70.
				if (data.weight == null || data.weight.compareTo(BigDecimal.ZERO) == 0) {
					view.setBackgroundColor(Color.WHITE);
					view.findViewById(R.id.clean).setBackgroundResource(R.drawable.refresh_gray);
				} else if (data.weight.compareTo(data.totalWeight) == 0) {
					view.setBackgroundColor(0xff8bc34a);
				} else if (data.weight.compareTo(data.totalWeight) < 0) {
					view.setBackgroundColor(0xffffb233);
				} else if (data.weight.compareTo(data.totalWeight) > 0) {
					view.setBackgroundColor(0xfff52727);
				}
				((TextView) view.findViewById(R.id.medicine)).setText("药品：" + data.medicineName);
				((TextView) view.findViewById(R.id.boil)).setText("特煎：" + data.specialBoilType);
				((TextView) view.findViewById(R.id.weightevery)).setText("单帖量：" + data.weightEvery);
				((TextView) view.findViewById(R.id.totalWeight)).setText("所需量：" + (data.totalWeight == null ? "" : data.totalWeight.doubleValue()));
				((TextView) view.findViewById(R.id.weight)).setText("复核量：" + (data.weight == null ? 0.0 : data.weight.doubleValue()));
			}
		};
		listwrap.updateDatas(list);
	}

	/**
	 * finish holds the flattened items of rows that had any, and list.get(0) needs at least one
	 * row. The callback gets fresh JSON arrays made by serialising list and finish.
	 */
	private void submit(List<ScanMedicine> list, List<ScanMedicine> finish) {
		progress("正在保存...");
		post(Constant.URL + "252", new ParamMap().attr("scanList", finish).attr("recipeId", list.get(0).recipeId).toJSONString(), new HttpCallback() {
			@Override
			public void success(String data) {
				// A null body or an error found by hasErrorMsg leaves the screen open for another
				// try.
				if (data == null || hasErrorMsg(JSON.parseObject(data), true)) {
					return;
				}
				ScanPhotoSpecialCheckActivity.this.finish();

				if (callback != null) {
					callback.handler(JSON.parseArray(JSON.toJSONString(list)), JSON.parseArray(JSON.toJSONString(finish)));
				}
			}

			@Override
			public void returned() {
				progress_hide();
			}
		});
	}

	/**
	 * Counts rows with a positive weight, so over-weight rows count as processed too.
	 */
	private void update_confirm_info() {
		int count = 0;
		for (ScanMedicine m : list) {
			if (m.weight != null && m.weight.compareTo(BigDecimal.ZERO) > 0) {
				count++;
			}
		}
		submit_info.setText("(已处理：" + count + "/" + list.size() + ")");
	}

	private void queryCode(String code) {
		if (StringUtils.isBlank(code)) {
			return;
		}
		// The field is cleared before the request so the next code typed by a scanner starts in an
		// empty box.
		edittext.setText("");
		post(Constant.URL + "251", new ParamMap().attr("code", code.trim()).toJSONString(), new HttpCallback() {
			@Override
			public void success(String data) {
				if (data == null) {
					return;
				}
				JSONObject result = JSON.parseObject(data);
				// Only the first medicine in the response is used.
				if (!result.containsKey("medicines") || result.getJSONArray("medicines").size() <= 0) {
					showError("条形码错误，无此条码对应的药品");
					System.out.println(result);
					return;
				}
				ScanMedicine m = result.getJSONArray("medicines").getJSONObject(0).toJavaObject(ScanMedicine.class);
				// standardWeight is required because addItem multiplies by it.
				if (m.standardWeight == null) {
					showError("扫描的药品没有规格量数据");
					return;
				}
				ScanMedicine med = null;
				// Uses the first row with this medicineId whose weight is null or under its
				// totalWeight. If every matching row is already full, the scan goes to the first
				// match anyway and makes it over-weight; only when no row matches is the code
				// rejected.
				for (int i = 0; i < list.size(); i++) {
					ScanMedicine mm = list.get(i);
					if (mm.medicineId.equals(m.medicineId)) {
						if (med == null) {
							med = mm;
						}
						if (mm.weight == null || mm.weight.compareTo(mm.totalWeight) < 0) {
							mm.addItem(m);
							m = null;
							listwrap.updateDatas(list);
							update_confirm_info();
							break;
						}
					}
				}

				if (m != null && med != null) {
					med.addItem(m);
					listwrap.updateDatas(list);
					update_confirm_info();
				} else if (m != null) {
					showError("该药品不是所需药品");
				}
			}

			@Override
			public void returned() {

			}
		});
	}

	/**
	 * Receives the row list and the flat list of scanned items.
	 */
	public static interface Callback {
		void handler(JSONArray list, JSONArray items);
	}

	/**
	 * Serves both as a recipe row, with totalWeight and items, and as a scanned item, carrying
	 * standard and batch data and its own weight.
	 */
	public static class ScanMedicine {
		public Integer id;
		public Integer recipeId;
		public String medicineName;
		public String specialBoilType;
		public BigDecimal totalWeight;
		public Integer recipeMedicineId;
		public Integer medicineId;

		public Integer standardId;
		public String standardName;
		public String batchNumber;
		public String batchItem;
		public String traceCode;
		public BigDecimal standardWeight;
		public BigDecimal quantity;
		public Double weightEvery;// 单帖量
		public BigDecimal weight;
		public Double price;
		public String discountKey;
		public String sysStockKey;
		public String sysStockFullKey;
		public List<ScanMedicine> items;

		/**
		 * A scan with a standardId already present adds to that item; otherwise a new item copies
		 * this row's recipe fields and the scan's standard and batch fields. The added weight is
		 * standardWeight times this row's quantity, or times 7 when quantity is a multiple of 7:
		 * quantity 14 with standardWeight 10 adds 70, quantity 3 adds 30. The row's weight is then
		 * re-summed from all of its items.
		 */
		public void addItem(ScanMedicine m) {
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).standardId.equals(m.standardId)) {
						ScanMedicine item = items.get(i);
						if (item.weight == null) {
							item.weight = BigDecimal.ZERO;
						}
						item.weight = item.weight.add((quantity.doubleValue() % 7 == 0 ? BigDecimal.valueOf(7L) : quantity).multiply(m.standardWeight));
						weight = BigDecimal.ZERO;
						for (ScanMedicine val : items) {
							weight = weight.add(val.weight);
						}
						return;
					}
				}
			}

			ScanMedicine item = new ScanMedicine();
			item.recipeId = recipeId;
			item.medicineName = medicineName;
			item.specialBoilType = specialBoilType;
			item.totalWeight = totalWeight;
			item.recipeMedicineId = recipeMedicineId;
			item.medicineId = medicineId;

			item.standardId = m.standardId;
			item.standardName = m.standardName;
			item.batchNumber = m.batchNumber;
			item.batchItem = m.batchItem;
			item.traceCode = m.traceCode;

			if (item.weight == null) {
				item.weight = BigDecimal.ZERO;
			}
			item.weight = item.weight.add((quantity.doubleValue() % 7 == 0 ? BigDecimal.valueOf(7L) : quantity).multiply(m.standardWeight));

			if (items == null) {
				items = new ArrayList<>();
			}
			items.add(item);
			weight = BigDecimal.ZERO;
			for (ScanMedicine val : items) {
				weight = weight.add(val.weight);
			}
		}
	}
}
