/*
 * Looks up a recipe by a scanned or typed code and prints its label when the lookup allows it.
 * Releasing ENTER in the code field, or a result from CodeScanner, calls search, which posts the
 * code to service "451". When SF is "1", search shows any server msg in a green toast. If the
 * response carries sysRecipeCode and groupPrint, search then calls callPrintLable. callPrintLable
 * posts to "55" and hands the returned printerList and printerIp to PrintJob.print, with a
 * callback that posts the returned uuid to "214".
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ExpressDelivery extends BaseActivity{
	
	private ImageView backImage;
	
	private EditText rcEdit;
	
	private LinearLayout contentLayout;
	
	private ImageView scanBtn;
	
	/**
	 * On ENTER release, searches the field text with newlines removed (e.g. "R12\n" becomes
	 * "R12"), then clears the field; returning false leaves the key event unconsumed.
	 */
	View.OnKeyListener rcListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// 回车键抬起时按输入内容查询
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_UP) {
				String currct = rcEdit.getText().toString().replace("\n", "");
				search(currct);
				rcEdit.setText("");
			}
			return false;
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	
	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// 设置无标题内容
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.express_delivery);
        
        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        
        rcEdit = (EditText) findViewById(R.id.code_scan);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rcEdit.setOnKeyListener(rcListener);
        rcEdit.requestFocus();
        preventKeyboard(rcEdit);
        
        scanBtn = (ImageView) findViewById(R.id.scan_image);
        scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
		        intent.setClass(ExpressDelivery.this, CodeScanner.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //如果该Activity在栈中存在，则清空在其之上的所有Activity
		        startActivityForResult(intent, 1);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 1, the CodeScanner launch below, is searched;
		// the code comes from extras key "result".
		if (requestCode == 1 && resultCode == RESULT_OK) {
			search(data.getExtras().getString("result"));
		}
	}
	
	/**
	 * Requests print data for one recipe from service "55". The request carries a random
	 * 32-character uuid, a UUID with its dashes removed. The uuid read back from the response is
	 * the one the print callback reports to "214".
	 */
	private void callPrintLable(final String sysRecipeCode ,final String groupPrint){
		JSONObject reqObject = new JSONObject();
		reqObject.put("sysRecipeCode", sysRecipeCode);
		reqObject.put("groupPrint", groupPrint);
		reqObject.put("EI", SessionModel.getInstant().employee.getEmployeeId());
		reqObject.put("uuid", UUID.randomUUID().toString().replace("-", ""));
		post(Constant.URL + "55", reqObject.toJSONString(), new HttpCallback() {
			@Override
			public void success(java.lang.String result) {
				if(result == null){
					return;
				}
				try {
					JSONObject json = JSONObject.parseObject(result);
					
					if(MyToast.hasErrorMsg(ExpressDelivery.this, json)){
						return;
					}
					String retCode = StringUtils.replace(json.getString("SF"), "\"", "");
					try {
						if("1".equals(retCode)){
							JSONArray printerList = json.getJSONArray("printerList");
							// An empty or missing printer list returns silently, but a blank
							// printerIp is shown as an error.
							if(printerList == null || printerList.size() < 1){
								return;
							}
							String printerIp = json.getString("printerIp");
							if(StringUtils.isBlank(printerIp)){
								showError("打印失败：没有配置打印机地址");
								return;
							}
							final String pi = printerIp.trim();
							final String uuid = json.getString("uuid");
							// Any exception thrown while starting the print is caught below,
							// logged and shown as a print error.
							PrintJob.print(printerList, null, pi, new Runnable() {
								@Override
								public void run() {
									if (StringUtils.isNotBlank(uuid)) {
										TcmApplication.getMessageUtil().post(Constant.URL + "214", new ParamMap().attr("uuid", uuid).toJSONString(), null);
									}
								}
							});
						}
					} catch (Exception e) {
						// Print failures are logged and shown to the user.
						Log.e("流程打印出错", e.getMessage(), e);
						showError("打印失败：" + e.getMessage());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void returned() {
				progress_hide();
			}
		});
	}
	
	private void search(String currct) {
		// An empty code sends nothing; currct must be non-null.
		if(currct.equals("")){
			return ;
		}
		JSONObject reqObject = new JSONObject();
		reqObject.put("EI", SessionModel.getInstant().employee.getEmployeeId());
		reqObject.put("recipeId", currct);
		
		progress("正在查询...");
		post(Constant.URL + "451", reqObject.toJSONString(), new HttpCallback() {
          @Override
          public void success(String result) {
              if(StringUtils.isNotBlank(result)){
            	  JSONObject selectResult = JSON.parseObject(result);
				 if(MyToast.hasErrorMsg(ExpressDelivery.this, selectResult)){
					 playsong(false);
					 return;
				 }
				 Log.d("selectResult =========>", selectResult.toJSONString());
				 String SF = selectResult.get("SF").toString().replace("\"", "");
				 if("1".equals(SF)){
					 playsong(true);
					 // A non-null msg in a successful response is shown as a green toast before
					 // any printing starts.
					 if(selectResult.containsKey("msg")&& selectResult.get("msg")!=null){
						 showToast(selectResult.get("msg").toString(),Color.GREEN);
					 }
					 JSONObject data = selectResult;
					if(data==null){
						return;
					}
					// Printing starts only when both sysRecipeCode and groupPrint are present and
					// non-null; their string forms are passed on.
					if(data.containsKey("sysRecipeCode") && data.get("sysRecipeCode") != null 
							&& data.containsKey("groupPrint") && data.get("groupPrint") != null){
						callPrintLable(data.get("sysRecipeCode").toString(), data.get("groupPrint").toString());
					}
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
	
	/**
	 * Builds a long, centred toast from the mytoast layout, with the text in the given colour.
	 */
	private void showToast(String msg, int color) {
		Toast toast = new Toast(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View toastView = inflater.inflate(R.layout.mytoast, null);
		TextView textView = (TextView) toastView.findViewById(R.id.text);
		textView.setText(msg);
		textView.setTextColor(color);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
