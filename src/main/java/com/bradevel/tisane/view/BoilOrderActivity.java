/*
 * Binds a decoction machine, entered by keyboard or returned by the scanner screen, to the recipe
 * described by the launching intent. setUpViewAndData reads the recipe code, bucket codes, soak
 * time, rid and any already-bound machine code from the intent, fills the bucket list and builds a
 * confirmation dialog for rebinding. An Enter key release or a scan result calls check_bind, which
 * rejects empty or repeated codes and then either opens that dialog or calls bind directly. bind
 * posts the request and, on a success flag, plays a sound, optionally starts a group print,
 * records the new machine code and closes the screen.
 */
package com.bradevel.tisane.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class BoilOrderActivity extends BaseActivity {

	private TextView recipeText;
	private ListView bucketList;
	private ImageView backImage;
	private ImageView scanBtn;
	private EditText machineEdit;
	/**
	 * Machine code already bound to the recipe; check_bind compares new input against it, and bind
	 * overwrites it after a successful bind.
	 */
	private String machineCodeValue = "";
	private int soakTime = 0;
	private int rid = 0;
	/**
	 * Set to 1 once the recipe has a machine, either from the intent or after a successful bind;
	 * it routes check_bind to the confirmation dialog and is sent as "rebind" in the request.
	 */
	private int rebind = 0;
	private TextView machineCodeText;
	private List list;
	/**
	 * Assigned inside the dialog's onCreate, so it stays null until reBindDialog has been shown
	 * once.
	 */
	private TextView dialogCodeText;
	Intent intent;
	private Dialog reBindDialog;
	private OnClickListener rebindHandler;

	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}

	};

	private OnClickListener scanBtnListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent it = new Intent();
			it.setClass(BoilOrderActivity.this, CodeScanner.class);
			// Request code 1 is the one onActivityResult accepts.
			it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			BoilOrderActivity.this.startActivityForResult(it, 1);
		}

	};

	private OnKeyListener machineEditListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter key: bind when it is released, swallow the press
			if (keyCode == 66) {
				if (event.getAction() == 1) {
					check_bind();
				}
				return true;
			}
			return false;
		}

	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_boil_order);

		bucketList = (ListView) findViewById(R.id.bucketList);
		backImage = (ImageView) findViewById(R.id.backImage);
		recipeText = (TextView) findViewById(R.id.recipeText);
		machineEdit = (EditText) findViewById(R.id.machineEdit);
		machineCodeText = (TextView) findViewById(R.id.machineCodeText);
		scanBtn = (ImageView) findViewById(R.id.scan_btn);

		intent = getIntent();
		recipeText.setText(intent.getStringExtra("recipeCode"));
		list = intent.getStringArrayListExtra("list");
		soakTime = intent.getIntExtra("soakTime", 0);
		rid = intent.getIntExtra("rid", 0);
		machineCodeValue = intent.getStringExtra("machineCode");
		// A non-empty machineCode extra means the recipe is already bound, so the next bind must
		// go through the confirmation dialog.
		if (machineCodeValue != null && machineCodeValue.length() != 0) {
			machineCodeText.setText(machineCodeValue);
			rebind = 1;
		}
		machineEdit.setOnKeyListener(machineEditListener);
		backImage.setOnClickListener(backListener);
		scanBtn.setOnClickListener(scanBtnListener);

		machineEdit.requestFocus();
		machineEdit.setInputType(InputType.TYPE_CLASS_TEXT);

		// Each bucket string becomes a one-entry map under "mc", which the adapter writes into
		// bucketCodeText of each bucket_list row.
		List<Map<String, Object>> employees = new ArrayList<Map<String, Object>>();
		for (Object c : list) {
			Map<String, Object> code = new HashMap<String, Object>();
			code.put("mc", c.toString());
			employees.add(code);
		}
		// The display width is captured by the dialog below, whose panel gets a minimum width 20
		// px narrower than the screen.
		@SuppressWarnings("deprecation")
		int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getWidth();
		BucketAdapter adapter = new BucketAdapter(this, employees,
				R.layout.bucket_list, new String[] { "mc" },
				new int[] { R.id.bucketCodeText });
		bucketList.setAdapter(adapter);
		Log.e("boilOrder", "boilOrder");

		rebindHandler = new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bind();
			}
		};

		// The dialog's onCreate runs on its first show, so the rebind and cancel buttons are wired
		// then; cancel only hides it, keeping the instance for later shows.
		reBindDialog = new Dialog(BoilOrderActivity.this) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				setContentView(R.layout.my_boil_order_dialog);
				dialogCodeText = (TextView) findViewById(R.id.dialog_machineCode);
				findViewById(R.id.dialog_reBind).setOnClickListener(
						rebindHandler);
				findViewById(R.id.dialog_cancel).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								hide();
							}

						});
				View view = findViewById(R.id.panel);
				view.setMinimumWidth(width - 20);
			}
		};
	}

	private String VALI_URL = Constant.URL + "";

	private String SF = "SF";

	/**
	 * Example: with "M01" bound and the employee's REPEAT_BIND_MACHINE not "Y", entering "M01"
	 * warns and clears the field; with "Y" it continues, and since rebind is 1 the dialog opens
	 * instead of binding at once.
	 */
	public void check_bind() {
		final String machineCode = machineEdit.getText().toString().trim()
				.replace("\n", "");
		if (machineCode == null || machineCode.equals("")) {
			MyToast.showWarning(this, "请扫描煎药机条码!");
		} else {
			if (machineCode.equals(machineCodeValue)
					&& !"Y".equals(SessionModel.getInstant().employee
							.getREPEAT_BIND_MACHINE())) {
				MyToast.showWarning(this, "煎药机条码不能重复!");
				machineEdit.setText("");
			} else {
				if (rebind == 1) {
					showReBindDialog(machineCode);
				} else {
					bind();
				}
			}
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A scanned code is put into the edit field and then checked exactly like typed input,
		// since bind reads the code back from that field.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			Bundle extra = data.getExtras();
			machineEdit.setText(extra.getString("result"));
			check_bind();
		}
	}
	
	private void showReBindDialog(final String machineCode) {
		reBindDialog.show();
		// Text is set after show() because dialogCodeText is only found during the dialog's first
		// onCreate.
		dialogCodeText.setText(machineCode);
	}

	/**
	 * The code is read from the edit field again, so the dialog path relies on the field still
	 * holding the checked value.
	 */
	private void bind() {
		final String machineCode = machineEdit.getText().toString().trim()
				.replace("\n", "");
		JsonObject json = new JsonObject();
		json.addProperty("EI", SessionModel.getInstant().employee
				.getEmployeeId());
		json.addProperty("rid", rid);
		json.addProperty("machineCode", machineCode);
		json.addProperty("boilTime", soakTime);
		json.addProperty("rebind", rebind);
		progress("saving...");
		// Clearing the field before the reply arrives means a repeated Enter during the request
		// hits the empty-code warning instead of posting twice.
		machineEdit.setText("");
		post(Constant.URL + "88", json.toString(), new HttpCallback() {
			@Override
			public void success(String result) {
				if (result == null) {
					return;
				}
				Log.d("ion post result ::", result);
				JSONObject json = JSON.parseObject(result);
				boolean hasError = MyToast.hasErrorMsg(BoilOrderActivity.this.getMessageUtil(), json);
				// On an error reply only the dialog closes; machineCodeValue and rebind keep their
				// old values.
				if(hasError){
					reBindDialog.cancel();
					return;
				}
				else if ("1".equals(json.getString("SF"))) {
					if (!hasSucMsg(json, false))
						TcmApplication.showSuccess("绑定成功", false);
					// The sbt value picks the add-later sound instead of the normal success sound.
					if ("需后下".equals(json.getString("sbt"))) {
						TcmApplication.getInstance().play_add_later();
					} else {
						TcmApplication.getInstance().sound_success();
					}
					// A printing failure is only logged, so the bind still completes and the
					// screen still closes.
					try {
						if (json.containsKey("groupPrint")) {
							String groupPrint = json.getString("groupPrint");
							if (groupPrint != null && groupPrint.length() > 0) {
								PrintJob.workflowPrint(BoilOrderActivity.this.getMessageUtil(), 
										intent.getStringExtra("recipeCode").trim().replace("\n", ""),
										groupPrint);
							}
						}
					} catch (Exception e) {
						Log.e("流程打印出错", e.getMessage(), e);
					}
					// Stores the new code and marks the recipe as bound before leaving the screen
					// through onBackPressed, which simply finishes.
					machineCodeText.setText(machineCodeValue = machineCode);
					rebind = 1;
					reBindDialog.cancel();
					onBackPressed();
				}
			}

			@Override
			public void returned() {
				progress_hide();
			}

		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
