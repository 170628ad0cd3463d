/*
 * Runs a two-stage check of a recipe's line items by barcode. When no recipe is loaded in `data`,
 * a scanned code is sent to endpoint 211, and the recipe that comes back is loaded. After that,
 * each scanned code is sent to endpoint 212 to find matching medicines, and the standard weight of
 * the chosen medicine is added to a matching Xhdetail line. Each line keeps its own list of
 * ScanDetail entries, and calc sums them into weight_scan, which fill_xh colours against
 * totalWeight. Submit posts every line's details to endpoint 213. After a response without an
 * error, the recipe is cleared so the next scan starts a new recipe.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PreciousCheckScanActivity extends BaseActivity {

	private Intent intent;
	private TextView hospital_label;
	private TextView patient_label;
	private TextView recipe_label;
	private TextView count_label;
	private EditText scanner;
	private ListViewAdapter<Xhdetail> listadapter;
	private ListViewAdapter<ScanDetail> medicineAdapter;
	private ListViewAdapter<Xhdetail> xhAdapter;
	/**
	 * Recipe being checked. Null means the next scan is treated as a recipe code, not a medicine
	 * code. A reset, an invalid recipe and a successful submit all set it back to null.
	 */
	private PreciousRecipe data;
	private Integer ec = null;
	 
	/**
	 * ARGB colours for the scanned amount: green when it equals the required total, red when it is
	 * above, yellow when it is below.
	 */
	static int green = 0xff18f218;
	static int red = 0xffff330e;
	static int yellow = 0xffffb200;
	/**
	 * Scan held while the user chooses among several matching recipe lines in the xhlist dialog.
	 * The row click in that dialog reads it.
	 */
	private ScanDetail current_scandetail;
	@Override
	protected void setUpViewAndData(Bundle savedInstanceStateafter) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.precious_check_scan_activity);
        intent = getIntent();
        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				PreciousCheckScanActivity.this.onBackPressed();
			}
		});
        // Reset does nothing when no recipe is loaded. When confirmed, it drops the recipe and
        // blanks the labels and the list.
        findViewById(R.id.reset).setOnClickListener((e)->{
        	if (data == null) {
        		return;
        	}
        	new AlertDialog.Builder(PreciousCheckScanActivity.this)
			.setTitle("是否重置页面")
			.setPositiveButton("重置", (d, _e) -> {
				updateData(null);
				refresView();
			})
			.setNegativeButton("取消", (a, b) -> {
				
			}).show();
        });
        this.findViewById(R.id.scan_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(PreciousCheckScanActivity.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
			} 
		});
        this.hospital_label = (TextView) findViewById(R.id.hospital_label);
        this.patient_label = (TextView) findViewById(R.id.patient_label);
        this.recipe_label = (TextView) findViewById(R.id.recipe_label);
        this.count_label = (TextView) findViewById(R.id.count_label);
        this.findViewById(R.id.confirm).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				submit();
			} 
		});
        this.scanner = (EditText) this.findViewById(R.id.scanner);
        this.preventKeyboard(this.scanner);
        // Enter from the scanner runs query only on key release. Both the down and up events
        // return true, so the key is consumed either way.
        this.scanner.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
                if (arg1 == KeyEvent.KEYCODE_ENTER) {
                    if(arg2.getAction() == KeyEvent.ACTION_UP){
                        query(); 
                    }
                    return true;
                }
                return false;
            }
        });
        this.listadapter = new ListViewAdapter<Xhdetail>(this, R.layout.precious_check_scan_activity_list_item) {
			public void fillRow(View view, Xhdetail data) {
				fill_xh(view, data);
				view.findViewById(R.id.clear).setOnClickListener((e) -> {
					// Clearing is offered only when a non-zero amount has been scanned. It empties
					// details, so calc brings weight_scan back to zero.
					if (data.weight_scan != null && data.weight_scan.compareTo(BigDecimal.ZERO) != 0) {
						new AlertDialog.Builder(PreciousCheckScanActivity.this)
						.setTitle(data.medicineName + " 当前已复核 " + data.weight_scan.doubleValue())
						.setMessage("是否清除该药品复核量？")
						.setPositiveButton("确定", (d, _e) -> {
							data.details = new ArrayList<>(); 
							data.odd = false;
							data.calc();
							fill_xh(view, data);
						}).setNegativeButton("取消", (a, b) -> {
							
						}).show();
					}
				});
				// Marking a line as loose replaces any scanned details with a single scanType 2
				// entry whose weight is the line's full total. calc then makes weight_scan equal
				// totalWeight, so the count turns green.
				view.findViewById(R.id.tag_odd).setOnClickListener((e) -> {
					data.odd = true;
					data.details = new ArrayList<>();
					ScanDetail detail = new ScanDetail(); data.details.add(detail);
					detail.scanType = 2;
					detail.medicineStandard = "散药";
					detail.standardName = "散药";
					detail.medicineId = data.medicineId;
					detail.medicineName = data.medicineName;
					detail.weight = detail.totalWeight = data.totalWeight;
					detail.recipeMedicineId = data.id;
					data.calc();
					fill_xh(view, data); 
				});
			}
		};
		((ListView) this.findViewById(R.id.list)).setAdapter(this.listadapter);
		
		this.medicineAdapter = new ListViewAdapter<ScanDetail>(this, R.layout.precious_check_scan_activity_medicine) {
			public void fillRow(View view, ScanDetail data) {
				((TextView)view.findViewById(R.id.name)).setText(data.medicineName);
				((TextView)view.findViewById(R.id.standard)).setText(data.standardName);
				((TextView)view.findViewById(R.id.code)).setText(data.medicineCode);
				view.setOnClickListener(e -> {
					add_detail(data);
					findViewById(R.id.dialog_medcines).setVisibility(View.GONE);
				});
			}
		};
		((ListView) this.findViewById(R.id.medicine_list)).setAdapter(this.medicineAdapter);
		// Empty click handlers make each overlay take taps itself instead of letting them through
		// to the views underneath.
		this.findViewById(R.id.dialog_medcines).setOnClickListener(e->{});
		this.findViewById(R.id.dialog_medcines_close).setOnClickListener(e->{
			findViewById(R.id.dialog_medcines).setVisibility(View.GONE);
		});
		
		this.xhAdapter = new ListViewAdapter<Xhdetail>(this, R.layout.precious_check_scan_activity_xhlist_item) {
			public void fillRow(View view, Xhdetail data) {
				((TextView)view.findViewById(R.id.name)).setText(data.medicineName);
				((TextView)view.findViewById(R.id.weight)).setText(data.totalWeight.doubleValue() + "");
				((TextView)view.findViewById(R.id.current)).setText(data.weight_scan.doubleValue() + "");
				view.setOnClickListener(e -> {
					// Uses the scan that add_detail saved before it opened this dialog, adding it
					// to the line the user tapped.
					_add_detail(data, PreciousCheckScanActivity.this.current_scandetail); 
					findViewById(R.id.dialog_xhlist).setVisibility(View.GONE);
				});
			}
		};
		((ListView) this.findViewById(R.id.xhlist)).setAdapter(this.xhAdapter);
		this.findViewById(R.id.dialog_xhlist).setOnClickListener(e->{});
		this.findViewById(R.id.dialog_xhlist_close).setOnClickListener(e->{
			findViewById(R.id.dialog_xhlist).setVisibility(View.GONE);
		});
		
		
		
		this.findViewById(R.id.dialog_warning).setOnClickListener(e->{
			
		});
		
		// A recipe can also arrive as JSON in the launching intent. Its short keys q and rn are
		// copied to quantity and recipientName so the mapping to PreciousRecipe fills those
		// fields.
		String recipe = intent.getStringExtra("recipe");
		if (StringUtils.isNotBlank(recipe)) {
			JSONObject dd = JSON.parseObject(recipe);
			Log.d("recipe--------", recipe);
			dd.put("quantity", dd.getIntValue("q"));
			dd.put("recipientName", dd.getString("rn"));
			this.updateData(JSON.parseObject(dd.toJSONString(), PreciousRecipe.class));
			this.refresView(); 
		}
    }

	/**
	 * Needs non-null weights: updateData sets weight_scan and defaults a missing totalWeight, and
	 * calc recomputes weight_scan. Example: a total of 10 with 12 scanned gives compare 1, so the
	 * count shows red.
	 */
	private void fill_xh(View view, Xhdetail data) {
		BigDecimal totalWeight = data.totalWeight;
		BigDecimal weight_scan = data.weight_scan;
		((TextView)view.findViewById(R.id.medicine)).setText(data.medicineName);
		((TextView)view.findViewById(R.id.count)).setText(totalWeight.doubleValue() + "");
		
		int compare = weight_scan.compareTo(totalWeight);
		((TextView)view.findViewById(R.id.count_scan)).setText(weight_scan.doubleValue() + "");
		((TextView)view.findViewById(R.id.count_scan)).setTextColor(compare == 0 ? green : compare > 0 ? red : yellow);
		
		// A loose line shows its label in place of the button, so it cannot be tagged again until
		// it is cleared.
		if (data.odd) {
			view.findViewById(R.id.tag_odd).setVisibility(View.GONE);
			view.findViewById(R.id.odd_label).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.tag_odd).setVisibility(View.VISIBLE);
			view.findViewById(R.id.odd_label).setVisibility(View.GONE);
		}
	}	
	
    /**
     * Request code 1 matches the CodeScanner launch. The returned barcode goes into the scanner
     * field and is handled exactly like a typed scan.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // 获取条码结果
            this.scanner.setText(bundle.getString("result"));
            this.query();
        }
    }
    
	/**
	 * The field is emptied before any request so the next scan starts blank. Blank input is
	 * ignored.
	 */
	private void query() {
		String content = this.scanner.getText() == null ? "" : this.scanner.getText().toString().trim();
		this.scanner.setText("");
		if (StringUtils.isBlank(content)) {
			return;
		}
		if (this.data == null) {
			progress("正在查询...");
			// No recipe is loaded yet, so the code is looked up as a recipe together with the
			// employee id.
			post(Constant.URL + "211", JSON.toJSONString(new ParamMap()
					.attr("tm", content)
					.attr("ei", SessionModel.getInstant().employee.getEmployeeId())
					), new HttpCallback() {
						public void success(String string) {
							if (StringUtils.isBlank(string)) {
								showError("服务器异常，没有返回数据", true);
								return;
							}
							JSONObject json = JSON.parseObject(string,JSONObject.class);
							if(hasErrorMsg(json)) {
								return ;
							} 
							PreciousRecipe data = json.toJavaObject(PreciousRecipe.class);
							// A recipe with no recipeCode counts as invalid. One with no lines
							// left to check counts as already finished. Both leave data null.
							if (data == null || StringUtils.isBlank(data.recipeCode)) {
								updateData(null);
								showError("无效的处方号", true);
							} else if ((data.xhList == null || data.xhList.size() == 0)) {
								showError("该处方已细货复核完成", true);
								updateData(null);
								return;
							} else {
								updateData(data);
							}
							refresView();
						} 
						public void returned() {
							progress_hide();
						}
					});
		} else {
			// A recipe is loaded, so the code is looked up as a medicine barcode.
			post(Constant.URL + "212", JSON.toJSONString(new ParamMap()
					.attr("tm", content)
					), new HttpCallback() {
						public void success(String string) {
							System.out.println(string);
							JSONObject retobj = JSON.parseObject(string, JSONObject.class);
							if (hasErrorMsg(retobj)) {
								return;
							} else if (retobj.getJSONArray("medicines") == null || retobj.getJSONArray("medicines").size() == 0) {
								showError("条形码错误，无此条码对应的药品！", true);
							} else {
								// Each medicine copies standardName into medicineStandard and gets
								// weight zero when it has none. A single result is added at once;
								// several results open a picker whose row click calls add_detail.
								List<ScanDetail> medicines = retobj.getJSONArray("medicines").toJavaList(ScanDetail.class);
								for (ScanDetail detail : medicines) {
									detail.medicineStandard = detail.standardName;
									detail.weight = detail.weight == null ? BigDecimal.ZERO : detail.weight;
								}
								if (medicines.size() == 1) {
									add_detail(medicines.get(0));
								} else {
									medicineAdapter.updateDatas(medicines);
									findViewById(R.id.dialog_medcines).setVisibility(View.VISIBLE);
								}
							}
						}

						public void returned() {
							
						}
					});
		}
	}
	
	/**
	 * Every line's scanned weight restarts at zero without touching its details. The hint tells
	 * the user whether the next scan should be a recipe code or a medicine code.
	 */
	private void updateData(PreciousRecipe data) {
		this.data = data;
		if (data != null && data.xhList != null) {
			for (Xhdetail xh : data.xhList) {
				xh.weight_scan = BigDecimal.ZERO;
				xh.totalWeight = xh.totalWeight == null ? BigDecimal.ZERO : xh.totalWeight;
			}
		}
		((EditText)findViewById(R.id.scanner)).setHint(data == null ? "请扫描处方码" : "请扫描药品码"); 
	}

	/**
	 * A line qualifies when its medicineId matches the scan's and its scanned weight is still
	 * below its total. Example: lines A (10 of 10) and B (4 of 10) for the same medicine give one
	 * match, B. If same-medicine lines exist but all are full, the error reports an excess; if
	 * none exist, it reports the medicine is not in the recipe.
	 */
	private void add_detail(ScanDetail scan) {
		if (this.data == null || this.data.xhList == null) {
			showError("没有处方数据，请重新扫描处方号", true);
			return;
		}
		// Type 1 marks a barcode scan. Type 2 is a loose entry and type 0 is the empty placeholder
		// built in submit.
		scan.scanType = 1;
		List<Xhdetail> matched = new ArrayList<>();
		boolean needed = false;
		for (int i = 0;i<this.data.xhList.size();i++) {
			Xhdetail d = this.data.xhList.get(i);
			if (d.medicineId.equals(scan.medicineId)) {
				if (d.weight_scan.compareTo(d.totalWeight) < 0) {
					matched.add(d);
				}
				needed = true;
			}
		}
		if (matched.size() == 0) { // 没有符合的
			showError(needed ? scan.medicineName + "药品数量超过处方所需！" : "扫描药品" + scan.medicineName + "不在处方中", true);
		} else if (matched.size() == 1) { // 唯一符合材料
			_add_detail(matched.get(0), scan);
		} else {
			// Several lines still need this medicine, so the user picks one, and the scan waits in
			// current_scandetail.
			findViewById(R.id.dialog_xhlist).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.xhlist_title)).setText("规格：" + scan.standardName);
			this.current_scandetail = scan;
			this.xhAdapter.updateDatas(matched);
		}
	}
	
	/**
	 * Details are keyed by medicineId and standardId. The first scan of a standard becomes a new
	 * detail weighing one standard weight; each repeat scan adds another standard weight to that
	 * detail. Example: two scans of a standard weighing 5 give one detail weighing 10.
	 */
	private void _add_detail(Xhdetail matched, ScanDetail scan) {
		if (matched.details == null) {
			matched.details = new ArrayList<>();
		}
		Map<String, ScanDetail> maps = new HashMap<>();
		for (ScanDetail detail : matched.details) {
			maps.put(detail.medicineId + "_" + detail.standardId, detail);
		}
		if (maps.get(scan.medicineId + "_" + scan.standardId) == null) {
			scan.weight = scan.standardWeight;
			scan.medicineStandard = scan.standardName;
			scan.recipeMedicineId = matched.id;
			scan.totalWeight = matched.totalWeight;
			matched.details.add(scan);
		} else {
			ScanDetail _detail = maps.get(scan.medicineId + "_" + scan.standardId);
			_detail.weight = _detail.weight.add(scan.standardWeight);
		}
		// Recomputes the line total, redraws the rows, then scrolls the list to the line that
		// changed.
		matched.calc();
		this.listadapter.notifyDataSetChanged(); 
		((ListView) this.findViewById(R.id.list)).setSelection(this.data.xhList.indexOf(matched));
	}
	
	private void submit() {
		if (this.data == null) {
			return;
		}
		boolean ok = true;
		List<ScanDetail> _data = new ArrayList<>();
		List<String> over_medicines = new ArrayList<>();
		List<String> less_medicines = new ArrayList<>();
		for (Xhdetail detail : this.data.xhList) {
			// A line with no details is sent as a type 0 entry with weight zero, so the request
			// carries every recipe line.
			if (detail.details == null || detail.details.size() <= 0) {
				ScanDetail scan = new ScanDetail();
				scan.scanType = 0;
				scan.medicineId = detail.medicineId;
				scan.medicineName = detail.medicineName;
				scan.totalWeight = detail.totalWeight;
				scan.weight = BigDecimal.ZERO;
				scan.recipeMedicineId = detail.id;
				_data.add(scan);
			} else {
				_data.addAll(detail.details);
			}
			// Any line whose scanned weight differs from its total clears ok and adds its name to
			// the over or the short list.
			if (detail.weight_scan.compareTo(detail.totalWeight) > 0) {
				ok = false;
				over_medicines.add(detail.medicineName); 
			} else if (detail.weight_scan.compareTo(detail.totalWeight) < 0) {
				ok = false;
				less_medicines.add(detail.medicineName);
			}
		}
		if (ok) {
			// When every line matches exactly, state 0 is posted with an empty abnormal string.
			postdata(0, _data, "");  
		} else {
			this.findViewById(R.id.dialog_warning).setVisibility(View.VISIBLE);
			if (over_medicines.size() > 0) {
				((TextView)this.findViewById(R.id.over_info)).setVisibility(View.VISIBLE);
				((TextView)this.findViewById(R.id.over_info)).setText(Html.fromHtml("<font color='#FF330E'>超量：</font>" + StringUtils.join(over_medicines, "、")));
			} else {
				((TextView)this.findViewById(R.id.over_info)).setVisibility(View.GONE);
			}
			if (less_medicines.size() > 0) {
				((TextView)this.findViewById(R.id.less_info)).setVisibility(View.VISIBLE);
				((TextView)this.findViewById(R.id.less_info)).setText(Html.fromHtml("<font color='#FFB200'>少药：</font>" + StringUtils.join(less_medicines, "、")));
			} else {
				((TextView)this.findViewById(R.id.less_info)).setVisibility(View.GONE);
			}
			// Both listeners are set again on each submit, so they act on this call's lists and
			// details.
			this.findViewById(R.id.warning_cancel).setOnClickListener((e)->{
				this.findViewById(R.id.dialog_warning).setVisibility(View.GONE);
			});
			this.findViewById(R.id.warning_confirm).setOnClickListener((e)->{
				this.findViewById(R.id.dialog_warning).setVisibility(View.GONE);
				// The over names are joined with commas, followed by the less names. Over A,B and
				// less C give "A,B,C"; with no over names the result is "C".
				List<String> abnormal = new ArrayList<>(over_medicines);
				abnormal.addAll(less_medicines);
				postdata(1, _data, StringUtils.join(abnormal, ","));
			});
		}
	}

	
	/**
	 * The type argument is sent as the state field: 0 for an exact match, 1 when the user
	 * confirmed a mismatch.
	 */
	private void postdata(int type, List<ScanDetail> detailList, String abnormal) {
		progress("正在提交");
		post(Constant.URL + "213", JSON.toJSONString(new ParamMap()
				.attr("em", SessionModel.getInstant().employee.getEmployeeId())
				.attr("recipeId", data.recipeId)
				.attr("state", type)
				.attr("detailList", detailList)
				.attr("abnormalMedicine", abnormal)
				), new HttpCallback() {
					public void success(String string) {
						if (StringUtils.isBlank(string)) {
							showError("服务器异常，请重试");
							return;
						}
						JSONObject json = JSON.parseObject(string,JSONObject.class);
						if(hasErrorMsg(json, true)) {
							return ;
						}
						// The success message and sound come only when hasSucMsg returns false.
						// Either way, the recipe is then cleared.
						if (!hasSucMsg(json, true)) {
							showSuccess("细货复核操作成功！");
							playsong(true);
						}
						updateData(null);
						refresView();
					} 
					public void returned() {
						progress_hide();
					}
				});
	}
	
	/**
	 * A null recipe blanks every label and passes null to the list adapter.
	 */
	private void refresView() {
		this.hospital_label.setText(this.data == null ? null : this.data.hospitalName);
		this.patient_label.setText(this.data == null ? null : this.data.recipientName);
		this.recipe_label.setText(this.data == null ? null : this.data.recipeCode);
		this.count_label.setText(this.data == null || this.data.quantity == null ? null : this.data.quantity.toString());
		this.listadapter.updateDatas(this.data == null ? null : this.data.xhList);
		
	}
	
	/**
	 * Recipe header plus the lines to check. fastjson fills it from the server reply or from the
	 * intent extra.
	 */
	public static class PreciousRecipe {
		public Long recipeId;
		public String recipeCode;
		public String hospitalName;
		public String recipientName;
		public BigDecimal quantity;
		
		public List<Xhdetail> xhList;
	}
	/**
	 * One recipe line to check. weight_scan is set to zero in updateData and recomputed in calc,
	 * so any value the server sends for it is discarded.
	 */
	public static class Xhdetail {
		public Long id;
		public String specialBoilType;
		public Long transferMedicineId;
		public Long medicineId;
		public String medicineName;
		public BigDecimal retailFreight; // 零售分装费
		public BigDecimal retailPrice; // 零售单价
		public BigDecimal weightEvery; // 处方规格单位数量
		public BigDecimal totalWeight;
		public BigDecimal tradeFreight; //分装费
		public BigDecimal tradPrice; // 调拨单价
		public BigDecimal weight_scan;
		public boolean xbz;
		
		public BigDecimal quantity;
		public String standardName;
		public BigDecimal standardWeight;
		public Long recipeId;
		public BigDecimal taxRate;
		public BigDecimal price;
		public BigDecimal money;
		public BigDecimal actualPrcie;
		public String sysStockKey;
		public String sysStockFullKey;
		public String discountKey;
		public boolean odd = false;
		
		public List<ScanDetail> details;
		
		
		/**
		 * Sums the weights of the details. Null or empty details give zero. Example: details
		 * weighing 5 and 5 give 10.
		 */
		public void calc() {
			this.weight_scan = BigDecimal.ZERO;
			if (this.details != null) {
				for (ScanDetail detail : this.details) {
					this.weight_scan = this.weight_scan.add(detail.weight);
				}
			}
		}
		
	}
	
	/**
	 * One scanned or placeholder entry posted in detailList. Entries from endpoint 212 default to
	 * type 1.
	 */
	public static class ScanDetail{
		public Integer scanType = 1;
		public Long recipeMedicineId;
		public Long medicineId;
		public String medicineName;
		public String medicineCode;
		public Long standardId;
		public String standardName;
		public String medicineStandard;
		public BigDecimal standardWeight;
		public BigDecimal totalWeight;
		public BigDecimal weight;
		public Long medicineType;
	}

}
