/*
 * Drives a scan-based screen that moves one sub-order through numbered processing states. A
 * barcode comes either from the scan field (on Enter) or from the CodeScanner activity, and is
 * looked up at endpoint "130". The reply fills the detail labels and sets subShippingState and
 * secondBoilTime, after which updateButton enables only the button for the next step. Each step
 * button sends a target state to endpoint "131" through updateRecipeState; on success the stored
 * state advances and the buttons are refreshed. While DecoctTip is visible, the next scan is read
 * as a decoction-machine code instead of a sub-order code.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Employee;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;

public class Suborder  extends BaseActivity {

	private ImageView backImage;

	private TextView recipeCode;

	private TextView medTime;

	private TextView time_slot;

	private Employee employee;

	private ImageView suc;

	private ImageView suc2;

	private ImageView suc3;

	private ImageView suc4;

	private ImageView suc5;

	private LinearLayout DecoctTip;

	private TextView department;

	private TextView recipientName;

	private ImageView scanBtn;

	private LinearLayout contentLayout;

	private ScrollView requisitionList;

	private Button confirmButton;

	private Button confirmButton2;

	private Button confirmButton2j;

	private Button confirmButton3;

	private Button confirmButton4;

	private Button confirmButton5;

	private EditText rcEdit;

	/**
	 * Last known state of the shown sub-order: set from the lookup reply (0 when absent) and
	 * replaced after each successful update; updateButton reads it, so it only runs after a lookup
	 * has set it.
	 */
	private Integer subShippingState;

	/**
	 * From the lookup reply, 0 when absent; a positive value together with the employee's
	 * second-decoction flag adds the second-boil step to the flow.
	 */
	private Integer secondBoilTime;

	/**
	 * Pick-up does not post directly; showModal first compares the medication date with today.
	 */
	private View.OnClickListener confirm = new View.OnClickListener() {

		public void onClick(View v) {
			showModal();
		}
	};

	private View.OnClickListener confirm2 = new View.OnClickListener() {

		public void onClick(View v) {
			// Soak posts state 30; updateButton enables this button only at state 10.
			updateRecipeState(30,"浸泡",null);
		}
	};

	/**
	 * Starting decoction needs a machine code, so this only switches to machine-scan mode: the
	 * list is hidden, DecoctTip is shown and the field refocused, and the next scan goes to
	 * decoctInfo.
	 */
	private View.OnClickListener confirm3 = new View.OnClickListener() {

		public void onClick(View v) {
			requisitionList.setVisibility(View.GONE);
			DecoctTip.setVisibility(View.VISIBLE);
			rcEdit.setHint("请扫描煎药机条码");
			rcEdit.requestFocus();
		}
	};

	private View.OnClickListener confirm2j = new View.OnClickListener() {

		public void onClick(View v) {
			// Second boil moves the sub-order from 40 to 46.
			updateRecipeState(46,"开始二煎",null);
		}
	};

	private View.OnClickListener confirm4 = new View.OnClickListener() {

		public void onClick(View v) {
			updateRecipeState(50,"结束煎煮",null);
		}
	};

	private View.OnClickListener confirm5 = new View.OnClickListener() {

		public void onClick(View v) {
			// Packaging posts 90, a state at which updateButton enables none of the step buttons.
			updateRecipeState(90,"打包",null);
		}
	};

	private View.OnClickListener backListener = new View.OnClickListener() {

		public void onClick(View v) {
			Suborder.this.finish();
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.suborder);

		this.employee = SessionModel.getInstant().employee;
		employee.getEmployeeName();
		this.backImage = (ImageView) findViewById(R.id.backImage);
		this.backImage.setOnClickListener(backListener);

		//输入框添加
		this.rcEdit = (EditText)findViewById(R.id.code_scan);
		// Input type 1 is the plain text class.
		this.rcEdit.setInputType(1);
		this.rcEdit.setOnKeyListener(rcListener);
		//加载获得焦点
		this.rcEdit.requestFocus();

		this.contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		// Sub-order details stay hidden until a lookup succeeds.
		this.contentLayout.setVisibility(View.INVISIBLE);

		this.requisitionList = (ScrollView) findViewById(R.id.requisitionList);
		this.DecoctTip = (LinearLayout) findViewById(R.id.DecoctTip);

		this.recipeCode = (TextView) findViewById(R.id.recipeCode);
		this.medTime = (TextView) findViewById(R.id.medTime);
		this.time_slot = (TextView) findViewById(R.id.time_slot);
		this.department = (TextView) findViewById(R.id.department);
		this.recipientName = (TextView) findViewById(R.id.recipientName);
		this.scanBtn = (ImageView) findViewById(R.id.scan_image);
		this.scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Suborder.this, CodeScanner.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 1 is the value onActivityResult checks before routing the scanned
				// text.
				startActivityForResult(intent, 1);
			}
		});
		//获取当前登录人员信息 用于判断按钮的显示隐藏
		Employee employee = SessionModel.getInstant().employee;
		//领药
		this.confirmButton = (Button) findViewById(R.id.confirmButton);
		// Each step button is shown only when the matching employee permission equals "1"; any
		// other value, including null, hides it. The second-boil button is not set here because
		// updateButton decides its visibility per sub-order.
		this.confirmButton.setVisibility("1".equals(employee.RECIPE_SUB_PICKING)?View.VISIBLE:View.GONE);
		//浸泡
		this.confirmButton2 = (Button) findViewById(R.id.confirmButton2);
		this.confirmButton2.setVisibility("1".equals(employee.RECIPE_SUB_SOAK)?View.VISIBLE:View.GONE);
		//开始煎煮
		this.confirmButton3 = (Button) findViewById(R.id.confirmButton3);
		this.confirmButton3.setVisibility("1".equals(employee.RECIPE_SUB_START_DECOCT)?View.VISIBLE:View.GONE);
		//开始二煎
		this.confirmButton2j = (Button) findViewById(R.id.confirmButton2j);
		//结束煎煮
		this.confirmButton4 = (Button) findViewById(R.id.confirmButton4);
		this.confirmButton4.setVisibility("1".equals(employee.RECIPE_SUB_END_DECOCT)?View.VISIBLE:View.GONE);
		//打包
		this.confirmButton5 = (Button) findViewById(R.id.confirmButton5);
		this.confirmButton5.setVisibility("1".equals(employee.RECIPE_SUB_PACKAGE)?View.VISIBLE:View.GONE);

		this.suc = (ImageView) findViewById(R.id.suc);
		this.suc2 = (ImageView) findViewById(R.id.suc2);
		this.suc3 = (ImageView) findViewById(R.id.suc3);
		this.suc4 = (ImageView) findViewById(R.id.suc4);
		this.suc5 = (ImageView) findViewById(R.id.suc5);

		this.confirmButton.setOnClickListener(this.confirm);
		this.confirmButton2.setOnClickListener(this.confirm2);
		this.confirmButton3.setOnClickListener(this.confirm3);
		this.confirmButton2j.setOnClickListener(this.confirm2j);
		this.confirmButton4.setOnClickListener(this.confirm4);
		this.confirmButton5.setOnClickListener(this.confirm5);
	}

	/**
	 * 更新按钮状态
	 */
	private void updateButton(){
		// Step chain: below 10 allows pick-up (posts 10), 10 allows soak (posts 30), 30 allows
		// start (posts 40 via machine scan), then 40 or 46 allows end (posts 50), and 50 allows
		// packaging (posts 90). Pick-up is open for any state under 10, e.g. 0 when the reply
		// carried none.
		this.confirmButton.setEnabled(subShippingState < 10);
		this.confirmButton.setBackgroundColor(Color.parseColor((subShippingState < 10)?"#8bc34a":"#C1CDCD"));

		this.confirmButton2.setEnabled(subShippingState == 10);
		this.confirmButton2.setBackgroundColor(Color.parseColor(subShippingState == 10?"#8bc34a":"#C1CDCD"));

		this.confirmButton3.setEnabled(subShippingState == 30);
		this.confirmButton3.setBackgroundColor(Color.parseColor(subShippingState == 30?"#8bc34a":"#C1CDCD"));

		// Second boil applies only when the employee flag is "Y" in any case and secondBoilTime is
		// positive. Example: flag "y" and secondBoilTime 20 make state 40 enable second boil and
		// state 46 enable end; with secondBoilTime 0, end unlocks at 40.
		boolean isSecondBoil = "Y".equalsIgnoreCase(SessionModel.getInstant().employee.getSUB_START_SECOND_TIME_LIMIT()) && secondBoilTime>0;

		this.confirmButton2j.setVisibility(isSecondBoil?View.VISIBLE:View.GONE);
		this.confirmButton2j.setEnabled(subShippingState == 40);
		this.confirmButton2j.setBackgroundColor(Color.parseColor(subShippingState == 40?"#8bc34a":"#C1CDCD"));

		this.confirmButton4.setEnabled(subShippingState == (isSecondBoil?46:40));
		this.confirmButton4.setBackgroundColor(Color.parseColor(subShippingState == (isSecondBoil?46:40)?"#8bc34a":"#C1CDCD"));

		this.confirmButton5.setEnabled(subShippingState == 50);
		this.confirmButton5.setBackgroundColor(Color.parseColor(subShippingState == 50?"#8bc34a":"#C1CDCD"));

	}

	/**
	 * Posts the target state for the code shown in recipeCode, not the scan field text. The local
	 * state changes only when the server returns SF "1", so a rejected step leaves the buttons as
	 * they were.
	 */
	private void updateRecipeState(Integer subShippingState,String subStateName,String machineCode) {


		JSONObject postJson = new JSONObject();
		postJson.put("EI", SessionModel.getInstant().employee.getEmployeeId());
		postJson.put("subRecipeCode", this.recipeCode.getText());
		postJson.put("subStateName", subStateName);
		postJson.put("subState", subShippingState);
		// A machine code is sent only with state 40, the decoction start reached through a machine
		// scan.
		if (subShippingState == 40 && StringUtils.isNotBlank(machineCode))
			postJson.put("machineCode", machineCode);

		progress("正在查询...");
        // Focus goes back to the scan field so the next hardware scan lands there.
        this.rcEdit.requestFocus();
		post(Constant.URL + "131", postJson.toJSONString(), new HttpCallback() {

			@Override
			public void success(String response) {
				if (StringUtils.isNotBlank(response)) {
					JSONObject result = JSON.parseObject(response);
					// A reply flagged by MyToast.hasErrorMsg ends handling with the failure sound
					// and no state change.
					if (MyToast.hasErrorMsg(Suborder.this, result)) {
						playsong(false);
						return;
					}
					Log.d("Result =========>", result.toJSONString());
					// Quote characters are removed before comparing, so a value holding quotes
					// around 1 still counts as success.
					String errorCodeStr = result.get("SF").toString();
					errorCodeStr = errorCodeStr.replace("\"", "");

					if ("1".equals(errorCodeStr)) {
						if (result != null && result.containsKey("msg")) {
							String btnName = result.getString("msg");
							showSuccess(btnName);
						}
						// Any successful step returns the screen to sub-order scan mode, undoing
						// the machine-scan mode entered by confirm3.
						requisitionList.setVisibility(View.VISIBLE);
						DecoctTip.setVisibility(View.GONE);
                        rcEdit.setHint("请扫描子单条码");
						playsong(true);
						showSuccess("已" + subStateName);


						// The parameter shadows the field, so the field is assigned through
						// Suborder.this.
						Suborder.this.subShippingState = subShippingState;
						updateButton();
					} else {
						playsong(false);
					}
				}
			}

			@Override
			public void returned() {
				// Hides the progress dialog opened before the post.
				progress_hide();
			}
		});
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the scanner launched with request code 1 that ended with RESULT_OK are
		// handled; a cancelled scan does nothing.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			// Same routing as rcListener: a visible DecoctTip means the scanned text is a machine
			// code.
			boolean isJYJ = this.DecoctTip.getVisibility() == View.VISIBLE;
			if(isJYJ){
				//煎药机
				decoctInfo(scanResult);
			}else{
				recipeInfo(scanResult);
			}
		}
	}

	//扫描煎药机
	private void decoctInfo(final String machineCode){
		// An empty code is ignored; any other machine code moves the sub-order straight to state
		// 40.
		if(machineCode.equals("")){
			return;
		}
		this.updateRecipeState(40,"开始煎煮", machineCode);

	}


	/**
	 * Looks up a scanned sub-order code and, on SF "1", replaces the whole view with the reply's
	 * "recipe" object.
	 */
	private void recipeInfo(final String content) {
		if(content.equals("")){
			return;
		}
		JSONObject postJson = new JSONObject();
		postJson.put("EI", SessionModel.getInstant().employee.getEmployeeId());
		postJson.put("subRecipeCode", content);

		progress("正在查询...");
		post(Constant.URL + "130", postJson.toJSONString(), new HttpCallback() {

			@Override
			public void success(String response) {
				if (StringUtils.isNotBlank(response)) {
					JSONObject json = JSON.parseObject(response);
					// rcObj may be null; each label below then falls back to empty text and both
					// numbers to 0, so no value from an earlier sub-order survives.
					JSONObject rcObj = json.getJSONObject("recipe");
					if (MyToast.hasErrorMsg(Suborder.this, json)) {
						playsong(false);
						return;
					}
					Log.d("Result =========>", json.toJSONString());
					String errorCodeStr = json.get("SF").toString();
					errorCodeStr = errorCodeStr.replace("\"", "");

					if ("1".equals(errorCodeStr)) {
						contentLayout.setVisibility(View.VISIBLE);
						requisitionList.setVisibility(View.VISIBLE);
						DecoctTip.setVisibility(View.GONE);
						rcEdit.setHint("请扫描子单条码");
						playsong(true);
						if (json != null && json.containsKey("msg")) {
							String btnName = json.getString("msg");
							showSuccess(btnName);
						}
						if(rcObj != null && rcObj.containsKey("subRecipeCode")){
							recipeCode.setText(rcObj.get("subRecipeCode").toString());
						}else{
							recipeCode.setText("");
						}
						if(rcObj != null && rcObj.containsKey("recipeBatchName")){
							time_slot.setText(rcObj.get("recipeBatchName").toString());
						}else{
							time_slot.setText("");
						}
						if(rcObj != null && rcObj.containsKey("recipientName")){
							recipientName.setText(rcObj.get("recipientName").toString());
						}else{
							recipientName.setText("");
						}
						if(rcObj != null && rcObj.containsKey("department")){
							department.setText(rcObj.get("department").toString());
						}else{
							department.setText("");
						}
						if(rcObj != null && rcObj.containsKey("workTime")){
							medTime.setText(rcObj.get("workTime").toString());
						}else{
							medTime.setText("");
						}
						if(rcObj != null && rcObj.containsKey("subShippingState")){
							// Example: a reply with subShippingState 30 and no secondBoilTime
							// enables only the start-decoction button.
							subShippingState = rcObj.getIntValue("subShippingState");
						}else{
							subShippingState = 0;
						}
						if(rcObj != null && rcObj.containsKey("secondBoilTime")){
							secondBoilTime = rcObj.getIntValue("secondBoilTime");
						}else{
							secondBoilTime = 0;
						}
						updateButton();

					} else {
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

	/**
	 * Pick-up goes through at once when medTime equals today's date as yyyy-MM-dd; otherwise an
	 * overlay names the sub-order and its medication time and lets the user choose.
	 */
	private void showModal(){

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String currentTime =df.format(new java.util.Date());
		if(this.medTime.getText().equals(currentTime)){
			this.updateRecipeState(10,"领药",null);
			return;
		}

		// The overlay is added to the parent found from recipeCode and removed from that same
		// parent by either button.
		final ViewGroup root = TcmApplication.findSuitableParent(recipeCode);

		LayoutInflater inflater = LayoutInflater.from(TcmApplication.getInstance());
		final View modal = inflater.inflate(R.layout.sub_order_modal, null);

		Button continueButton = (Button)modal.findViewById(R.id.continueButton);
		Button forceButton = (Button)modal.findViewById(R.id.forceButton);
		LinearLayout requisitionModal = (LinearLayout)modal.findViewById(R.id.requisitionModal);

		TextView tipText = (TextView)requisitionModal.findViewById(R.id.tip_text);
		String tipTextContent = "子单"+this.recipeCode.getText()+"，用药时间为"+this.medTime.getText();
		tipText.setText(tipTextContent);
		continueButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Continue only closes the overlay and leaves the state unchanged.
				root.removeView(modal);
			}
		});

		forceButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Force posts pick-up state 10 despite the date mismatch, then closes the overlay.
				Suborder.this.updateRecipeState(10,"领药",null);
				root.removeView(modal);
			}
		});

		root.addView(modal);

	}

	/**
	 * Shows a long, centred toast built from the mytoast layout, with the given text colour.
	 */
	private void showToast(String string,int color){
		Toast toast;
		toast = new Toast(this);
		View layout = null;
		LayoutInflater inflater = LayoutInflater.from(this);
		layout = inflater.inflate(R.layout.mytoast, null);
		TextView textView = (TextView)layout.findViewById(R.id.text);
		textView.setText(string);
		textView.setTextColor(color);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0 );
		toast.show();
	}


	/**
	 * Acts on Enter only at key release, so one press gives a single lookup rather than one per
	 * down and up event.
	 */
	View.OnKeyListener rcListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				int action = event.getAction();
				if (action == KeyEvent.ACTION_UP) {
					String content = rcEdit.getText().toString();
					// Newlines are dropped so the code sent is the bare scanned value.
					content = content.replace("\n","");
					boolean isJYJ = Boolean.valueOf(DecoctTip.getVisibility() == View.VISIBLE);
					if(isJYJ){
						//煎药机
						decoctInfo(content);
					}else{
						recipeInfo(content);
					}
					// The field is cleared after each submission so the next scan starts empty.
					rcEdit.setText("");
				}
			}
			// Returning false also lets the key go on to default handling.
			return false;
		}
	};

}
