/*
 * Looks up a recipe by code, either typed with Enter or returned by the scanner screen, and shows
 * its sub-recipe details, including the needed and current bottle counts. A confirm button resets
 * the bottle count on the server. The id of the last successfully shown sub-recipe links the two:
 * clearCount sends it and does nothing while it is null. Both requests show a progress indicator
 * that the returned callback hides, and playsong(true or false) signals the outcome.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.apache.commons.lang3.StringUtils;

public class EmptyBottleCount extends BaseActivity {
	
	private Employee employee;
	
	TextView bottleNum;
	
	private ImageView backImage;
	private EditText rcEdit;
	private TextView recipe_code;
	private TextView stateName;
	private TextView recipe_name;
	private TextView dosage;
	private TextView med_date;
	private TextView needBottleNum;
	private Button confirmButton;
	private ImageView scanBtn;
	private LinearLayout container;
	
	/**
	 * Set only by a successful lookup, and null until then or when the reply has no recipeSub;
	 * clearCount uses it to pick the record to reset.
	 */
	private Integer id;
	private Integer count = 0;
	
	private OnClickListener backListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.empty_bottle_count);
	    
	    employee = SessionModel.getInstant().employee;
        
        employee.getEmployeeName();
        backImage=(ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        rcEdit=(EditText) findViewById(R.id.recipeCode);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rcEdit.setOnKeyListener(rcListener);
        rcEdit.requestFocus();
        
        recipe_code=(TextView) findViewById(R.id.recipe_code);
        stateName=(TextView) findViewById(R.id.stateName);
        recipe_name=(TextView) findViewById(R.id.recipe_name);
        dosage=(TextView) findViewById(R.id.dosage);
        med_date=(TextView) findViewById(R.id.med_date);
        needBottleNum=(TextView) findViewById(R.id.needBottleNum);
        bottleNum=(TextView) findViewById(R.id.bottleNum);
        container=(LinearLayout) findViewById(R.id.container);
        // The details stay hidden until a lookup succeeds.
        container.setVisibility(View.GONE);
        
        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearCount();
			}
		});
        
        scanBtn = (ImageView) findViewById(R.id.scan_image);
        
        // 扫描按钮
		scanBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(EmptyBottleCount.this, CodeScanner.class);
	         	// Request code 1 is the one matched in onActivityResult.
	         	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     		startActivityForResult(intent, 1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/* 根据扫码回传值查询处方信息 */
		if(requestCode==1 && resultCode==-1){
			String recipeCode = data.getExtras().getString("result"); // 扫码得到的值
			recipeInfo(recipeCode);
		}
		
	}
	
	private void clearCount() {
		
		// The request is sent only after the user confirms, and only when a recipe has been looked
		// up.
		TcmApplication.confirm("请确认是否清空？", () -> {
			if (id == null) return;
			JSONObject json=new JSONObject();
			json.put("EI", SessionModel.getInstant().employee.getEmployeeId());
			json.put("id", id);
			progress("正在查询...");
			post(Constant.URL+133, json.toJSONString(), new HttpCallback() {
				@Override
				public void success(String result) {
					if (StringUtils.isNotBlank(result)) {
						JSONObject jsonObject = JSON.parseObject(result);
						// An error message in the reply ends handling with the failure sound
						// before SF is read.
						if (MyToast.hasErrorMsg(EmptyBottleCount.this, jsonObject)) {
							playsong(false);
							return;
						}
						Log.d("selectResult =========>", jsonObject.toJSONString());
						// SF "1" means the count was reset, so the shown bottle count is set to 0
						// locally instead of being queried again.
						if ("1".equals(jsonObject.get("SF").toString().replace("\"", ""))) {
							playsong(true);
							bottleNum.setText("0");
						}else {
							playsong(false);
						}
					}
				}
				
				@Override
				public void returned() {
					// Hides the progress indicator shown before the post.
					progress_hide();
				}
			});
		});
	}
	
	OnKeyListener rcListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			/**回车键**/
			if(keyCode==KeyEvent.KEYCODE_ENTER){
				// Only the key release triggers a lookup; the field is cleared and refocused at
				// once, so the next code can be scanned while the request runs.
				if (event.getAction() == KeyEvent.ACTION_UP) {//松开
					String recipeCode=rcEdit.getText().toString().replace("\n", "");
					
					recipeInfo(recipeCode);
					rcEdit.setText("");
					rcEdit.requestFocus();
				}
			}
			return false;
		}
	};
	
	private void recipeInfo(final String currct){
		// An empty code, e.g. Enter on a blank field, sends no request.
		if (currct.equals("")) {
			return;
		}
		JSONObject json=new JSONObject();
		json.put("EI", SessionModel.getInstant().employee.getEmployeeId());
		json.put("recipeCode", currct);
		progress("正在查询...");
		post(Constant.URL+132, json.toJSONString(), new HttpCallback() {
			@Override
			public void success(String result) {
				if (StringUtils.isNotBlank(result)) {
					JSONObject jsonObject = JSON.parseObject(result);
					if (MyToast.hasErrorMsg(EmptyBottleCount.this, jsonObject)) {
						playsong(false);
						rcEdit.requestFocus();
						return;
					}
					Log.d("selectResult =========>", jsonObject.toJSONString());
					if ("1".equals(jsonObject.get("SF").toString().replace("\"", ""))) {
						playsong(true);
						container.setVisibility(View.VISIBLE);
						// Each label is either filled from recipeSub or blanked, so no value from
						// a previously shown recipe remains when a key is missing; isCutOut "1"
						// shows 停服, and any other value leaves the label empty.
						JSONObject data = jsonObject.getJSONObject("recipeSub");
						if (data != null && data.containsKey("subRecipeCode")) recipe_code.setText(data.get("subRecipeCode").toString());
						else recipe_code.setText("");
						if (data != null && data.containsKey("isCutOut")) stateName.setText("1".equals(data.get("isCutOut").toString()) ? "停服" : "");
						else stateName.setText("");
						if (data != null && data.containsKey("recipientName")) recipe_name.setText("姓名：" + data.get("recipientName").toString());
						else recipe_name.setText("");
						if (data != null && data.containsKey("packagePaste")) dosage.setText("剂数：" + data.get("packagePaste").toString());
						else dosage.setText("");
						if (data != null && data.containsKey("workDayStrFull")) med_date.setText("用药时间：" + data.get("workDayStrFull").toString());
						else med_date.setText("");
						if (data != null && data.containsKey("needBottleNum")) needBottleNum.setText(data.get("needBottleNum").toString());
						else needBottleNum.setText("");
						if (data != null && data.containsKey("bottleNum")) bottleNum.setText(data.get("bottleNum").toString());
						else bottleNum.setText("");
						
						// id is refreshed on each successful lookup, so a later reset targets the
						// recipe just shown.
						id = data != null ? data.getInteger("id") : null;
						rcEdit.requestFocus();
					}else {
						playsong(false);
						rcEdit.requestFocus();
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
	 * Builds a long, centred toast from a custom layout so the message text can be given a colour.
	 */
	private void showToast(String str, int color) {
		
		Toast toast = new Toast(this);
		View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
		TextView tv_message=(TextView) view.findViewById(R.id.text);
		
		tv_message.setText(str);
		tv_message.setTextColor(color);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
