/*
 * Drives a three-step dispensing scan. First, a recipe code entered with Enter is sent to the
 * server, and a successful reply enables the medicine and amount fields. Next, a scanned medicine
 * code is resolved to a name, id and code. Last, an amount entered with Enter posts the dispensing
 * record for the current recipe. The recipe id, recipe code and dose quantity live in static
 * Constant fields, so they survive a trip to the record list and back, where onResume re-queries
 * the stored recipe. The spec label switches the warehouse type between small-package and
 * decoction-piece dispensing, turned into 1 or 3 through the map.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Employee;

import java.util.HashMap;
import java.util.Map;

/***
 * 调剂扫码页面
 */
public class DispenseScanActivity extends BaseActivity {
	
	
	
	private EditText medScanEdit;	// 药品
	private EditText rcEdit;		// 处方
	private EditText medAmountEdit;	// 药量
	
	private TextView nameText;
	private TextView hosText;
	private TextView amountText;
	private TextView specText;
	private Button changeBtn;
	private Button rcBtn;
	private ImageView backImage;
	
	private Employee employee;
	private Vibrator vibrator;
	
	private final String SMALL="小包装调剂";
	private final String DRINK="饮片调剂";
	
	private final int TYPE_SMALL=1;
	private final int TYPE_DRINK=3;
	
	private int medType=TYPE_SMALL; // 默认是小包装调剂
	
	/**
	 * medId and medCode are filled by medInfo from the server reply and sent with the amount
	 * request; medId is 0 when the reply has no medicineId.
	 */
	private int medId;	// 药品id
	
	private String medCode; //药品code
	
	/**
	 * Maps the spec label text to the warehouseType number sent to the server; it is filled in
	 * setUpViewAndData, and a label text other than the two keys looks up as null.
	 */
	private Map<String, Integer> map=new HashMap<String, Integer>();
	/**
	 * 点击返回事件
	 */
	private OnClickListener backListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opens the main screen explicitly and finishes this one, rather than only closing it.
			Intent intent=new Intent();
            intent.setClass(DispenseScanActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
		}
	};
	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dispense_scan);
        vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
        backImage=(ImageView) findViewById(R.id.backImage);
        medScanEdit=(EditText) findViewById(R.id.medScanEdit);
        rcEdit=(EditText) findViewById(R.id.rcEdit);
        medAmountEdit=(EditText) findViewById(R.id.medAmountEdit);
        nameText=(TextView) findViewById(R.id.nameText);
        hosText=(TextView) findViewById(R.id.hosText);
        amountText=(TextView) findViewById(R.id.amountText);
        specText=(TextView) findViewById(R.id.specText);
        changeBtn=(Button) findViewById(R.id.changeBtn);
        rcBtn=(Button) findViewById(R.id.rcBtn);
        medScanEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        medAmountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        backImage.setOnClickListener(backListener);
        changeBtn.setOnClickListener(changeListener);
        rcBtn.setOnClickListener(rcListener);
        rcEdit.setOnKeyListener(rcKeyListener);
        medScanEdit.setOnKeyListener(medCodeKeyListener);
        medAmountEdit.setOnKeyListener(medAmountKeyListener);
    	
        // The medicine and amount fields stay unfocusable until a recipe lookup returns SF "1", so
        // a medicine cannot be scanned before a recipe is loaded.
        editLoseFouce(false);
        employee=SessionModel.getInstant().employee;
        map.put(SMALL, TYPE_SMALL);
        map.put(DRINK, TYPE_DRINK);
	}
	
	
	OnClickListener changeListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Any label other than the small-package text, including an empty one, switches to
			// small package; e.g. a label showing 饮片调剂 becomes 小包装调剂 with type 1.
			if (SMALL.equals(specText.getText().toString())) {
				specText.setText(DRINK);
				medType=TYPE_DRINK;
			}else {
				specText.setText(SMALL);
				medType=TYPE_SMALL;
			}
		}
	};
	
	OnKeyListener rcKeyListener=new OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			/**回车键**/
			if(keyCode==KeyEvent.KEYCODE_ENTER){
                // Only the key release triggers the lookup, so one Enter press, which delivers
                // both a down and an up event, sends a single request.
                if (event.getAction() == KeyEvent.ACTION_UP) {//松开
                	recipeInfo(true);
                }
            }
			// Returning false leaves the event unconsumed, so the EditText still handles the key
			// as usual.
			return false;
		}
	};
	
	OnKeyListener medCodeKeyListener=new OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_ENTER){
                // Same release-only rule as the recipe field; each Enter resolves the scanned
                // medicine code.
                if (event.getAction() == KeyEvent.ACTION_UP) {//松开
                	medInfo();
                }
            }
			return false;
		}
	};
	
	/**
	 * 药量键盘点击事件
	 */
	OnKeyListener medAmountKeyListener=new OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(keyCode==KeyEvent.KEYCODE_ENTER){
                if (event.getAction() == KeyEvent.ACTION_UP) {//松开
                	// Checks run in order: empty text, then more than seven characters (e.g.
                	// "12345678" is rejected and cleared), then a numeric parse (e.g. "12.5"
                	// becomes 12.5); each failure refocuses the field and sends nothing.
                	if (medAmountEdit.getText() == null || medAmountEdit.getText().toString().equals("")) {
						
						showToast("药量不能为空！", Color.RED);
						medAmountEdit.requestFocus();
					}else {
						if (medAmountEdit.getText().toString().length() > 7) {
							
							showToast("输入药量过大！", Color.RED);
							medAmountEdit.setText("");
							medAmountEdit.requestFocus();
							return false;
						}
						String medAmount=medAmountEdit.getText().toString().replace("\n", "");
						double weight;
						try {
							weight=Double.parseDouble(medAmount);
						} catch (NumberFormatException e) {
							showToast("药量格式错误！", Color.RED);
							medAmountEdit.setText("");
							medAmountEdit.requestFocus();
							return false;
						}
						// The dose count is read back from the label set by recipeInfo, e.g. "3帖"
						// becomes 3, and stored in the shared Constant field.
						Constant.quantity=Integer.parseInt(amountText.getText().toString().replace("帖", ""));
						
						medAmountEdit.setText(medAmount);
						
						JsonObject json=new JsonObject();
	            		json.addProperty("employeeId", employee.getEmployeeId());
	            		json.addProperty("medicineName", medScanEdit.getText().toString());
	            		json.addProperty("medicineId", medId);
	            		json.addProperty("medicineCode", medCode);
	            		json.addProperty("recipeId", Constant.reciprId);
	            		// warehouseType follows the label currently shown, looked up through map.
	            		json.addProperty("warehouseType", map.get(specText.getText().toString().replace("\n","")));
	            		// The amount was parsed and checked above, before any request is sent.
	            		json.addProperty("weight", weight);
	            		json.addProperty("quantity", Constant.quantity);
	            		// After a reply, whether success or error, the medicine and amount fields
	            		// are cleared and focus returns to the scan field for the next medicine; a
	            		// null result only warns and leaves the fields as they are.
	            		HttpUtils.post(Constant.URL+48, json.toString(), (JsonObject result)->{
	            			if (result == null) {
								MyToast.showWarning(DispenseScanActivity.this, "连接远程服务器失败,请重试.");
								return ;
							}
	            			JsonObject json1=result.getAsJsonObject();
	            			// SF "1" means the record was accepted; any other value shows the
	            			// server's errMsg with quotes stripped.
	            			if ("1".equals(json1.get("SF").toString().replace("\"", ""))) {
	            				showToast("操作成功", Color.GREEN);
							}else {
								showToast((json1.get("errMsg")+"").replace("\"", ""), Color.RED);
							}
	            			medScanEdit.setText("");
	    					medAmountEdit.setText("");
	    					medScanEdit.requestFocus();
	            		});
					}
                }
            }
			return false;
		}
	};
	
	/**
	 * 点击查看调剂记录事件
	 */
	OnClickListener rcListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The record list needs a loaded recipe: a zero recipe id or an empty hospital label
			// blocks navigation.
			if (Constant.reciprId==0 || hosText.getText()==null || hosText.getText().toString().equals("")) {
				showToast("该处方号不能查看调剂记录！", Color.RED);
			}else {
				Intent intent=new Intent();
	            intent.setClass(DispenseScanActivity.this, RcListActivity.class);
	            startActivity(intent);
	            finish();
			}
		}
	};
	
	/**
	 * 查询处方信息
	 * @param show 是否要显示提示信息
	 */
	private void recipeInfo(Boolean show){
		// The medicine fields are cleared and disabled first, so a failed lookup leaves nothing
		// enabled from the previous recipe.
		medScanEdit.setText("");
    	medAmountEdit.setText("");
    	editLoseFouce(false);
    	String rcCode=null;
    	
    	// show is true for a user Enter, which reads the typed code and shows feedback; false
    	// re-queries the stored Constant.recipeCode without toasts, as onResume does.
    	if (show) {
    		rcCode=rcEdit.getText().toString().replace("\n", "");
		}else{
			rcCode=Constant.recipeCode;
		}
    	
    	JsonObject json=new JsonObject();
    	json.addProperty("recipeCode", rcCode);
    	json.addProperty("employeeId", SessionModel.getInstant().employee.getEmployeeId().toString());
    	// rcCode is reassigned above, so the lambda needs this effectively final copy.
    	String finalRcCode=rcCode;
		HttpUtils.post(Constant.URL+"47", json.toString(), (JsonObject result)->{
			if (result == null) {
				MyToast.showWarning(DispenseScanActivity.this, "连接远程服务器失败,请重试.");
				return ;
			}
			JsonObject jsonObject = result.getAsJsonObject();
			// SF is kept in Constant. "1" enables the medicine fields; "2" clears the header and
			// refocuses the recipe field, but still goes on to store the recipe id and fill the
			// header from the reply; any other value clears and stops.
			Constant.SF=jsonObject.get("SF").toString().replace("\"", "");
			if ("1".equals(Constant.SF)) {
				editLoseFouce(true);
				rcEdit.setText("");
				if (show) {
					showToast((jsonObject.get("feedbackMsg")+"").replace("\"", ""), Color.GREEN);
				}
				
				medScanEdit.requestFocus();
			}else if ("2".equals(Constant.SF)) {
				clearText(show,(jsonObject.get("errMsg")+"").replace("\"", ""));
				rcEdit.requestFocus();
			}else{
				clearText(show,(jsonObject.get("errMsg")+"").replace("\"", ""));
				return;
			}
			
			// Storing the id and code here is what lets onResume and the record list reuse this
			// recipe later.
			Constant.reciprId=Integer.parseInt(jsonObject.get("recipeId").toString().replace("\"", ""));
			Constant.recipeCode = finalRcCode;
			
			hosText.setText(jsonObject.get("hospitalCompany").toString().replace("\"", ""));
			nameText.setText(jsonObject.get("recipientName").toString().replace("\"", ""));
			// The quantity is shown with the 帖 suffix, which the amount handler strips before
			// parsing.
			amountText.setText(jsonObject.get("quantity").toString().replace("\"", "")+"帖");
		});
	}
	
	/**
	 * 输入框获取焦点
	 * @param isFo true 获取焦点 false 禁用焦点
	 */
	private void editLoseFouce(boolean isFo){
		// Both flags are set so that false blocks focus from both key navigation and touch.
		medScanEdit.setFocusable(isFo);
		medScanEdit.setFocusableInTouchMode(isFo);
		
		medAmountEdit.setFocusable(isFo);
		medAmountEdit.setFocusableInTouchMode(isFo);
	}
	
	/**
	 * 清除信息
	 * @param isShow 是否要弹出警告信息
	 */
	private void clearText(boolean isShow,String errMsg){
		rcEdit.setText("");
		hosText.setText("");
		nameText.setText("");
		amountText.setText("");
		rcEdit.requestFocus();
		if (isShow) {
			showToast(errMsg, Color.RED);
		}
	}
	
	/**
	 * 查询药品信息
	 */
	private void medInfo(){
		// The scanner's newline is stripped, and the field is cleared before the request, so on
		// success it shows only the resolved medicine name.
		String medInfo=medScanEdit.getText().toString().replace("\n", "");
		medScanEdit.setText(medInfo);
		JsonObject json=new JsonObject();
		json.addProperty("medicineCode", medInfo);
		// As in the amount request, the warehouse type comes from the label currently shown.
		json.addProperty("warehouseType", map.get(specText.getText().toString().replace("\n","")));
		medScanEdit.setText("");
		post(Constant.URL+46, json.toString(), new HttpCallback() {
			
			@Override
			public void success(String data) {
				JsonObject medJson=new Gson().fromJson(data,JsonObject.class);
				// Gson returns null for an empty body; in that case nothing changes and the field
				// stays blank.
				if (medJson == null) return;
				if ("1".equals(medJson.get("SF").toString().replace("\"", ""))) {
					
					medScanEdit.setText(medJson.get("medicineName").toString().replace("\"", ""));
					if (medJson.get("medicineId")!=null) {
						medId=Integer.parseInt(medJson.get("medicineId").toString().replace("\"", ""));
					}else{
						medId=0;
					}
					medCode=medJson.get("medicineCode").toString().replace("\"", "");
				}else{
					
					showToast((medJson.get("errMsg")+"").replace("\"", ""), Color.RED);
					medScanEdit.requestFocus();
					return;
				}
				medAmountEdit.requestFocus();
			}
			
			@Override
			public void returned() {
				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onRestart", "onResume");
		// A zero recipe id means no recipe is loaded, so nothing is refreshed. An intent with a
		// "state" extra counts as a return from the record list and only refocuses the recipe
		// field; otherwise the stored recipe is re-queried silently.
		if (Constant.reciprId!=0) {
			/* 调剂记录点击返回的 */
			if (getIntent().hasExtra("state")) {
				rcEdit.requestFocus();
			}else{
				/* 刷新扫码 */
				recipeInfo(false);
			}
			
		}
	}
	
	private void showToast(String str, int color) {
		
		// Builds a long, centred toast from a custom layout so the message can be coloured, red
		// for errors and green for success.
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
