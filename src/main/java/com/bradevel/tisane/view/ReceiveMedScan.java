/*
 * Records medicine pickup by prescription code and prints the matching tags. A code from the key
 * listener or from the CodeScanner result goes to recipeInfo, which posts it with the employee id
 * to endpoint 117. A reply whose SF is "1" fills the content panel and stores sysRecipeCode. On a
 * first pickup the success sound plays and tags print at once. A reply with ifRePick plays the
 * repeat sound and shows printEdit and the print button, so tags print only on request. tagPrint
 * posts to endpoint 55 for print data, sends it to the printer named in the reply, and then
 * reports the reply's uuid to endpoint 214.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MessageUtil;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Employee;
import com.bradevel.tisane.vo.HttpErrorLog;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class ReceiveMedScan extends BaseActivity {

	private ImageView backImage;
	private EditText rcEdit;
	private EditText printEdit;//扫码打印
	private TextView tip;//提示
	private TextView hospitalCode;//处方号
	private TextView jyType;//加工方式
	private TextView recipientName;//患者名
	private TextView quantity;//处方帖数
	private TextView serve;
	private TextView character;
	private ImageView scanBtn;
	private Employee employee;
	private LinearLayout printLayout;
	private LinearLayout contentLayout;
	private Button tagPrintButton;
	private JsonObject obj;
	private String EI;
	/**
	 * Code of the last successful lookup, used by both manual print paths. While it is empty,
	 * tagPrint refuses to print.
	 */
	private String sysRecipeCode="";
	private String warehouseId;

	/**
	 * Endpoint number for lookups; recipeInfo sets it to 117 before every lookup.
	 */
	private int urlTP = 11;
	private int isUpdate = 0;
	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_receive_med);
		employee = SessionModel.getInstant().employee;
		String name = employee.getEmployeeName();
		
		//获取控件
		backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(backListener);
		rcEdit = (EditText) findViewById(R.id.hospital_code_scan);
		rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		rcEdit.setOnKeyListener(rcListener);
		rcEdit.requestFocus();
		printEdit = (EditText) findViewById(R.id.printEdit);
		printEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		// An Enter in printEdit prints tags with its count; rcListener handles only rcEdit.
		printEdit.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
				tagPrint(sysRecipeCode, printEdit.getText().toString().replace("\n", ""));
				rcEdit.requestFocus();
			}
			return false;
		});
		printLayout = (LinearLayout) findViewById(R.id.printLayout);
		// The print controls and the content panel stay hidden until a lookup succeeds.
		printLayout.setVisibility(View.GONE);

		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		contentLayout.setVisibility(View.GONE);
		character = (TextView) findViewById(R.id.character);
		character.setText(name);
		tip = (TextView) findViewById(R.id.tip);
		hospitalCode = (TextView) findViewById(R.id.hospitalCode);
		jyType = (TextView) findViewById(R.id.jyType);
		recipientName = (TextView) findViewById(R.id.name);
		quantity = (TextView) findViewById(R.id.quantity);
		serve =  (TextView) findViewById(R.id.serve);
		tagPrintButton =  (Button) findViewById(R.id.tagPrintButton);
		tagPrintButton.setOnClickListener(confirmButtonListener);
		tagPrintButton.setVisibility(View.GONE);
		scanBtn = (ImageView) findViewById(R.id.scan_image);
		preventKeyboard(rcEdit);//禁止弹出键盘

		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(ReceiveMedScan.this,CodeScanner.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 1 is the code that onActivityResult checks.
				startActivityForResult(i,1);
			}
		});

		rcEdit.requestFocus();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 扫描二维码/条码回传
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// A cancelled scan or any other request code is ignored.
			String content = data.getExtras().getString("result");
			recipeInfo(content);
		}
	}


	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	View.OnKeyListener rcListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Acts only on the key-up of Enter, so one scanned code sends one lookup. The field is
			// cleared afterwards, and returning false leaves the event unconsumed.
			if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
				String currct = rcEdit.getText().toString().replace("\n", "");
				recipeInfo(currct);
				rcEdit.setText("");

			}
			return false;
		}
	};

	private View.OnClickListener confirmButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button passes the raw printEdit text, while an Enter in printEdit strips
			// newlines first. Both print tags for the stored code.
			tagPrint(sysRecipeCode, printEdit.getText().toString());
			rcEdit.requestFocus();
		}
	};

	/**
	 * 打印
	 */
	private void tagPrint(String recipeId, String tagNum) {
		MessageUtil context = getMessageUtil();//封装了提示信息

		// Without a recipe code nothing is posted.
		if (recipeId == null || recipeId.equals("")) {
			TcmApplication.showInfo("打印失败：无处方号");
			return;
		}

		ParamMap map = new ParamMap();
		if (tagNum != "null") {
			int count;
			try {
				// Blank or non-numeric text becomes 0, which the next check rejects. For example,
				// "3" passes and is sent as the string "3", while "250" is refused because it is
				// above 200.
				count = StringUtils.isBlank(tagNum) ? 0 : Integer.parseInt(tagNum);
			} catch (NumberFormatException e) {
				count = 0;
			}
			if (count < 1) {
				TcmApplication.errorTip("打印数量必须大于0");
				return;
			}

			if(count > 200){
				TcmApplication.showError("标签数量过多，请确认！");
				return;
			}

			map.attr("tagNum", tagNum);

		}

		map.attr("EI", SessionModel.getInstant().employee.getEmployeeId());
		map.attr("sysRecipeCode", recipeId);
		map.attr("printTag", "recipeTag".replace("\n", ""));
		map.attr("groupPrint", "recipeTag".replace("\n", ""));
		// A fresh uuid goes with each request. After printing, the uuid from the reply is
		// reported, not this one.
		String uuid = UUID.randomUUID().toString().replace("-", "");
		map.attr("uuid",uuid);
		// This progress indicator is hidden in returned.
		TcmApplication.showSuccess("正在请求打印数据",false);
		HttpUtils.post(Constant.URL + 55, map.toJSONString(), new HttpCallback(){
			@Override public void success(String t){
				if (StringUtils.isNotBlank(t)){
					JSONObject obj = JSON.parseObject(t);
					if(context.hasErrorMsg(obj))return;
					JSONArray arr = obj.getJSONArray("printerList");
					// A blank reply, or a missing or empty printerList, falls through to the
					// no-data error below. A reply flagged by context.hasErrorMsg stops without
					// that error.
					if(arr != null && arr.size() > 0){
						String uuid = obj.getString("uuid");
						String printerIp = obj.getString("printerIp");
						if(StringUtils.isBlank(printerIp)){
							HttpErrorLog.log_error(Constant.URL + 55, recipeId + " | " + "recipeTag" + " | 打印失败：没有配置打印机地址");
							context.showError("打印失败：没有配置打印机地址");
							return;
						}
						// The callback runs after printing and reports the reply's uuid to
						// endpoint 214, but only when the reply gave one.
						PrintJob.print(arr, null, printerIp, () ->{
							if (StringUtils.isNotBlank(uuid)){
								HttpUtils.post(Constant.URL + 214, new ParamMap().attr("uuid", uuid).toJSONString());
							}
						});
						return;
					}
				}
				HttpErrorLog.log_error(Constant.URL + 55, recipeId + " | " + "recipeTag" + " | 打印失败：没有打印数据");
				TcmApplication.showError("打印失败：没有打印数据");
			}

			@Override public void error(Throwable t, String strMsg){
				HttpErrorLog.log_error(Constant.URL + 55, recipeId + " | " + "recipeTag" + " | 打印失败：服务器无法访问");
				TcmApplication.showError("打印失败：服务器无法访问");
			}

			// Runs after success or error alike, so the progress shown before the request is
			// hidden either way.
			@Override public void returned(){
				TcmApplication.progress_hide();
			}
		});
	}

    private void recipeInfo(final String currct){
		// Empty input sends nothing.
		if(currct.equals("")){
			return;
		}
		JsonObject object = new JsonObject();
		object.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
		object.addProperty("sysRecipeCode", currct);
		urlTP = 117;

		HttpUtils.post(Constant.URL + urlTP, object.toString(), result -> {
			// A reply flagged by MyToast plays the failure sound, clears the field and refocuses
			// it for the next scan.
			if (MyToast.hasErrorMsg(ReceiveMedScan.this, result)) {
				playsong(false);
				rcEdit.setText("");
				rcEdit.requestFocus();
				return;
			}
			if(result == null){
				showToast("连接远程服务器失败,请重试.", Color.RED);
				playsong(false);
				rcEdit.requestFocus();
				return;
			}

            JsonObject object1 = result.getAsJsonObject();
            Log.e("object ", object1.toString());
            Constant.SF = object1.get("SF").toString().replace("\"", "");
            if ("1".equals(Constant.SF)) {
                contentLayout.setVisibility(View.VISIBLE);
                 /*will fill textview data when scan is success*/
            	if(object1.has("sysRecipeCode")){
                    hospitalCode.setText(object1.get("sysRecipeCode").toString().replace("\"", ""));
                }else{
					hospitalCode.setText("");
				}
				if (object1.has("boilTypeName")) {
					jyType.setText(object1.get("boilTypeName").toString().replace("\"", ""));
				}else{
					jyType.setText("");
				}
				if (object1.has("recipientName")) {
					recipientName.setText(object1.get("recipientName").toString().replace("\"", ""));
				}else{
					recipientName.setText("");
				}
				if (object1.has("quantity")) {
					quantity.setText(object1.get("quantity").toString().replace("\"", ""));
				}else{
					quantity.setText("");
				}
				if (object1.has("usage")) {
					serve.setText(object1.get("usage").toString().replace("\"", ""));
				}else{
					serve.setText("");
				}
				// The code is kept apart from its label for the print paths. If it is missing,
				// later prints fail with the no-code message.
				if(object1.has("sysRecipeCode")) {
					sysRecipeCode = object1.get("sysRecipeCode").toString().replace("\"", "");
				}else{
					sysRecipeCode = "";
				}

                // Only the key's presence is checked, not its value.
                if (object1.has("ifRePick")) {
                	//重复领取
					TcmApplication.play(R.raw.repeat_med);
					tip.setText("重复领药");
					tip.setTextColor(Color.RED);
					printLayout.setVisibility(View.VISIBLE);
					tagPrintButton.setVisibility(View.VISIBLE);
                } else {
                	TcmApplication.play(R.raw.play_success);
                	tip.setText("已完成领药操作");
                	tip.setTextColor(Color.GREEN);
                	printLayout.setVisibility(View.GONE);
                	tagPrintButton.setVisibility(View.GONE);
					// A first pickup prints automatically. It passes "null" as the tag count,
					// which tagPrint treats as no count, so the request goes out without tagNum.
					tagPrint(sysRecipeCode, "null");
                }
            }
        });
    }

	private void clearData() {
		obj = null;
	}

    /*Toast方法封装*/
    private void showToast(String str, int color) {
        Toast toast = new Toast(ReceiveMedScan.this);
        View view = LayoutInflater.from(ReceiveMedScan.this).inflate(R.layout.mytoast, null);
        TextView toastText = view.findViewById(R.id.text);
        toastText.setText(str);
        toastText.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
