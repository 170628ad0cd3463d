/*
 * Screen for scanning a bucket or machine code, looking up the matching order on the server, and
 * sending open or close commands to that machine. A code arrives in one of two ways: typed or sent
 * by a hardware scanner ending in Enter (onKey), or returned by the CodeScanner activity
 * (onActivityResult). Both paths feed search, which classifies the code with getRCeditText and
 * posts it. The JSON reply fills the detail views, and its cmd value decides whether the
 * open/close buttons or a completed label appear. The shown bucket, recipe and machine fields and
 * cmd persist between scans, and onCancel resets all of them.
 */
package com.bradevel.tisane.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PreferenceHelper;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;

import java.util.regex.Pattern;

public class BoilOrderJLActivity extends BaseActivity {
	private ImageView backImage,refreshImage;
	private EditText rceditText;
	PreferenceHelper preferenceHelper; 
	private LinearLayout content,dmRow,btnRow;
	private Handler handler;
	private TextView rc,db,name,dm,type,state;
	private Button scanBtn,closeBtn,openBtn;
	
	/**
	 * Dialog that the reply handlers cancel once a result or error has been handled.
	 */
	private ProgressDialog pd;
	/**
	 * Last cmd value returned by the server. 9999999 is the reset value also set by onCancel; it
	 * matches neither the 0, 1 or 2 cases that show the buttons nor the cmd==0 case in search.
	 */
	int cmd = 9999999;

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		
		//remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		preferenceHelper = PreferenceHelper.getInstance(getApplicationContext());
		setContentView(R.layout.activity_boilorder_jl);
		
		rceditText = (EditText) findViewById(R.id.rcEdit);
		
		content = (LinearLayout) findViewById(R.id.content);
		
		rc = (TextView) findViewById(R.id.rc);
		db = (TextView) findViewById(R.id.db);
		name = (TextView) findViewById(R.id.name);
		dm = (TextView) findViewById(R.id.dm);
		type = (TextView) findViewById(R.id.type);
		state = (TextView) findViewById(R.id.state);
		
		openBtn = (Button) findViewById(R.id.openBtn);
		closeBtn = (Button) findViewById(R.id.closeBtn);
		dmRow = (LinearLayout) findViewById(R.id.dmRow);
		
		btnRow = (LinearLayout) findViewById(R.id.btnRow);
		
		refreshImage = (ImageView)findViewById(R.id.refreshImage);
		content.setVisibility(View.GONE);

		// Captured so the anonymous listener can pass the activity as the Intent context.
		final BoilOrderJLActivity me = this;
		scanBtn = (Button) findViewById(R.id.scan_btn);
		scanBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
	            intent.setClass(me, CodeScanner.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            // Request code 1 is what onActivityResult checks before reading the scanned text.
	            startActivityForResult(intent, 1);
			}
		});
		
		rceditText.requestFocus();
		
		backImage = (ImageView) findViewById(R.id.backImage);
		
		preventKeyboard(rceditText);
		// Whenever the field loses focus it takes focus back, so scanner input arriving as
		// keystrokes always lands in this field.
		rceditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					rceditText.setFocusable(true);
					rceditText.setFocusableInTouchMode(true);
					rceditText.requestFocus();
				}
			}
		});
		rceditText.setOnKeyListener(onKey);
		pd=new ProgressDialog(this);
		
		backImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				BoilOrderJLActivity.this.finish();
				return;
				
			}
		});
		
		refreshImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh clears the displayed order and the input rather than querying again.
				onCancel();
			}
		});
		
		openBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The machine code comes from the dm view filled by the last successful lookup;
				// cmd 1 is sent by open, while the close button sends 2.
				final String dmsr = dm.getText().toString();
				JsonObject param = new JsonObject();
			    param.addProperty("devoMachineCode",dmsr);
			    param.addProperty("cmd", 1);
				
			    // A null result is treated as a failed connection; an error message in the reply
			    // is shown by MyToast.hasErrorMsg and stops further handling.
			    HttpUtils.post(Constant.URL_AMC+"redisData/mobileGateCommond", param.toString(), result -> {
						if(result == null){
							playsong(false);
							showToast("连接远程服务器失败,请重试.", Color.RED);
							return ;
						}
						if(MyToast.hasErrorMsg(BoilOrderJLActivity.this, result)){
							playsong(false);
							return;
						}
						JsonObject obj = result.getAsJsonObject();
						// Constant.SF is shared static state; converting to text and stripping
						// quotes turns both a JSON string "1" and a number 1 into the text 1.
						Constant.SF = obj.get("SF").toString().replace("\"", "");
						if("1".equals(Constant.SF)){
							playsong(true);
							showToast("操作成功", Color.GREEN);
						
							try{
                                // Printing runs only on success and only for a non-empty
                                // groupPrint, keyed by the recipe code with newlines removed; a
                                // print failure is only logged, so the success feedback already
                                // given stands.
                                if(obj.has("groupPrint")){
                                	String  printStr = obj.get("groupPrint").getAsString();
									if(printStr != null && printStr.length() > 0){
										PrintJob.workflowPrint(BoilOrderJLActivity.this.getMessageUtil(),rc.getText().toString().trim().replace("\n", ""), printStr);
                                    }
                                }
							}catch (Exception e) {
								Log.e("流程打印出错",e.getMessage(),e);
							}
							
						}
				});
				
			}});
		
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String dmsr = dm.getText().toString();
				JsonObject param = new JsonObject();
			    param.addProperty("devoMachineCode",dmsr);
			    param.addProperty("cmd", 2);
				
			    HttpUtils.post(Constant.URL_AMC+"redisData/mobileGateCommond", param.toString(), result -> {
						if(result == null){
							playsong(false);
							showToast("连接远程服务器失败,请重试.", Color.RED);
							return ;
						}
						if(MyToast.hasErrorMsg(BoilOrderJLActivity.this, result)){
							playsong(false);
							return;
						}
						JsonObject obj = result.getAsJsonObject();
						Constant.SF = obj.get("SF").toString().replace("\"", "");
						if("1".equals(Constant.SF)){
							playsong(true);
							showToast("操作成功", Color.GREEN);
						
							try{
                                if(obj.has("groupPrint")){
                                	String  printStr = obj.get("groupPrint").getAsString();
									if(printStr != null && printStr.length() > 0){
										PrintJob.workflowPrint(BoilOrderJLActivity.this.getMessageUtil(),rc.getText().toString().trim().replace("\n", ""), printStr);
                                    }
                                }
							}catch (Exception e) {
								Log.e("流程打印出错",e.getMessage(),e);
							}
							// Unlike open, a successful close clears the screen so the next scan
							// starts fresh.
							onCancel();
						}
				});
			}
		});
		
		
		// Handles messages with what 1 whose bundle holds a JSON reply under "str", applying the
		// same SF rules as the search callback.
		handler = new Handler() {
			public void handleMessage(Message msg){
				if(msg.what ==1){
					String str=msg.getData().getString("str");
					
			        JsonParser parser = new JsonParser();  //创建JSON解析器
			        JsonObject object;
					try {
						// Clears the previous order before parsing so stale fields never mix with
						// the new reply.
						onCancel();
						object = parser.parse(str).getAsJsonObject();  //创建JsonObject对象
				        if(object.has("SF")){
				        	// SF -1 means a network failure. SF 0 means the server refused or
				        	// found nothing: any message is shown by hasErrorMsg, otherwise focus
				        	// returns to the input. SF 1 carries the order in data.
				        	if(object.get("SF").getAsString().equals("-1")){
				        		pd.cancel();
								playsong(false);
								showToast("网络异常，请检查网络!", Color.RED);
				        	}else if(object.get("SF").getAsString().equals("0")){
				        		pd.cancel();
								if(MyToast.hasErrorMsg(BoilOrderJLActivity.this, object)){
									playsong(false);
									return;
								}
								rceditText.requestFocus();
				        	}else if(object.get("SF").getAsString().equals("1")){
				        		if(MyToast.hasErrorMsg(BoilOrderJLActivity.this, object)){
									playsong(false);
									pd.cancel();
									return;
								}
				        		playsong(true);
				        		content.setVisibility(View.VISIBLE);
				        		JsonObject data = (JsonObject) object.get("data").getAsJsonObject();
				        		if(data.has("bucketCode")){
				        			db.setText(data.get("bucketCode").getAsString());
				        		}
				        		if(data.has("name")){
				        			name.setText(data.get("name").getAsString());
				        		}
				        		if(data.has("recipeCode")){
				        			rc.setText(data.get("recipeCode").getAsString());
				        		}
				        		// A JSON null machine code prints as the text null, so this check
				        		// skips it and leaves dm empty.
				        		if(data.has("devoMachineCode")&&!data.get("devoMachineCode").toString().equals("null")){
				        			dm.setText(data.get("devoMachineCode").getAsString());
				        		}
				        		if(data.has("boilType")){
				        			if(data.get("boilType").toString().equals("null")){
				        				type.setText("");
				        			}else{
				        				type.setText(data.get("boilType").getAsString());
				        			}
				        		}
				        		
				        		cmd = data.get("cmd").getAsInt();
				        		
				        		// No bound machine hides both rows; cmd 0, 1 or 2 shows the
				        		// machine and the buttons; any other cmd, e.g. 3, shows the
				        		// machine with the completed label and no buttons.
				        		if(data.get("devoMachineCode").toString().equals("null")){
				        			dmRow.setVisibility(View.GONE);
				        			btnRow.setVisibility(View.GONE);
				        		}else if(cmd ==1 || cmd == 2 || cmd == 0){
				        			dmRow.setVisibility(View.VISIBLE);
				        			btnRow.setVisibility(View.VISIBLE);
				        			state.setVisibility(View.GONE);
				        		}else{
				        			dmRow.setVisibility(View.VISIBLE);
				        			btnRow.setVisibility(View.GONE);
				        			state.setVisibility(View.VISIBLE);
				        			state.setText("已完成");
				        		}
				        		
				    			pd.cancel();
				    			showToast("操作成功", Color.GREEN);
				        	}
						}else{
							pd.cancel();
							playsong(false);
							showToast("后台异常", Color.RED);
				        }
				        
					} catch (JsonIOException e) {
						e.printStackTrace();
					}
				}
			};
		};
		
		
	}
	
	/**
	 * Returns the screen to its empty state by hiding the panel and rows, blanking each field and
	 * the input, and resetting cmd so the next search carries nothing over.
	 */
	public void onCancel(){
		content.setVisibility(View.GONE);
		db.setText("");
		rc.setText("");
		name.setText("");
		dm.setText("");
		type.setText("");
		state.setText("");
		dmRow.setVisibility(View.GONE);
		btnRow.setVisibility(View.GONE);
		cmd = 9999999;
		rceditText.setText("");
		return;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {

		case R.id.action_settings:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Classifies the trimmed input by its first character or digit count, or returns null for
	 * empty or unmatched input. For example, K12 and 12345 give bucketCode, while d7 and 123456
	 * give devoMachineCode; 1234567 gives null.
	 */
	private String getRCeditText(){
		String input_code = rceditText.getText().toString().trim().replace("\n", "");
		if(input_code.isEmpty()){
			return null;
		}
		if(input_code.subSequence(0, 1).equals("K")){
			return "bucketCode";
		}else if(input_code.subSequence(0, 1).equals("d")){
			return "devoMachineCode";
		}else if(Pattern.compile("^[0-9]{5}$").matcher(input_code).find()){
			return "bucketCode";
		}else if(Pattern.compile("^[0-9]{6}$").matcher(input_code).find()){
			return "devoMachineCode";
		}else{
			return null;
		}
	}
	
	/**
	 * Validates and posts the current input, always returning false so the Enter key event is not
	 * consumed. An invalid code plays the failure sound, shows an error and clears the field
	 * without sending any request.
	 */
	private boolean search(){

		String type = getRCeditText();
		if(type == null){
			playsong(false);
			showToast("条码不合法！", Color.RED);
			rceditText.setText("");
			return false;
		}
		String url = Constant.URL_AMC + "redisData/mobileScanBucketAndBoilMachine";
		ParamMap p = new ParamMap();
		
		String value = rceditText.getText().toString().trim().replace("\n", "");
		
		// After a lookup that returned cmd 0, scanning a machine sends the displayed recipe and
		// bucket along: e.g. bucket K001 with cmd 0, then d12, sends recipeCode, bucketCode K001
		// and devoMachineCode d12. The reference comparison holds because getRCeditText returns
		// this same string literal.
		if(cmd==0 && type == "devoMachineCode"){
			p.put("recipeCode", rc.getText().toString());
			p.put("bucketCode", db.getText().toString());
		}
		p.put(type, value);
		// EI is the logged-in employee's id taken from the session.
		p.put("EI", SessionModel.getInstant().employee.getEmployeeId());
		progress("正在查询，请稍后..");
		
		HttpUtils.post(url, p.toJSONString(), new HttpCallback() {
			
			@Override
			public void success(String result) {
				try {
					// Clears the screen first, which also resets cmd, before the reply's values
					// are applied.
					onCancel();
					JsonParser parser = new JsonParser();  //创建JSON解析器
			        JsonObject object;
					object = parser.parse(result).getAsJsonObject();  //创建JsonObject对象
			        if(object.has("SF")){
			        	if(object.get("SF").getAsString().equals("-1")){
			        		pd.cancel();
							playsong(false);
							showToast("网络异常，请检查网络!", Color.RED);
			        	}else if(object.get("SF").getAsString().equals("0")){
			        		pd.cancel();
							if(MyToast.hasErrorMsg(BoilOrderJLActivity.this, object)){
								playsong(false);
								return;
							}
							rceditText.requestFocus();
			        	}else if(object.get("SF").getAsString().equals("1")){
			        		if(MyToast.hasErrorMsg(BoilOrderJLActivity.this, object)){
								playsong(false);
								pd.cancel();
								return;
							}
			        		playsong(true);
			        		content.setVisibility(View.VISIBLE);
			        		JsonObject data = (JsonObject) object.get("data").getAsJsonObject();
			        		if(data.has("bucketCode")){
			        			db.setText(data.get("bucketCode").getAsString());
			        		}
			        		if(data.has("name")){
			        			name.setText(data.get("name").getAsString());
			        		}
			        		if(data.has("recipeCode")){
			        			rc.setText(data.get("recipeCode").getAsString());
			        		}
			        		if(data.has("devoMachineCode")&&!data.get("devoMachineCode").toString().equals("null")){
			        			dm.setText(data.get("devoMachineCode").getAsString());
			        		}
			        		if(data.has("boilType")){
			        			if(data.get("boilType").toString().equals("null")){
			        				BoilOrderJLActivity.this.type.setText("");
			        			}else{
			        				BoilOrderJLActivity.this.type.setText(data.get("boilType").getAsString());
			        			}
			        		}
			        		
			        		// cmd is read straight from data; its value drives the row visibility
			        		// below and the carry-over in the next search.
			        		cmd = data.get("cmd").getAsInt();
			        		
			        		if(data.get("devoMachineCode").toString().equals("null")){
			        			dmRow.setVisibility(View.GONE);
			        			btnRow.setVisibility(View.GONE);
			        		}else if(cmd ==1 || cmd == 2 || cmd == 0){
			        			dmRow.setVisibility(View.VISIBLE);
			        			btnRow.setVisibility(View.VISIBLE);
			        			state.setVisibility(View.GONE);
			        		}else{
			        			dmRow.setVisibility(View.VISIBLE);
			        			btnRow.setVisibility(View.GONE);
			        			state.setVisibility(View.VISIBLE);
			        			state.setText("已完成");
			        		}
			        		
			    			pd.cancel();
			    			showToast("操作成功", Color.GREEN);
			        	}
					}else{
						pd.cancel();
						playsong(false);
						showToast("后台异常", Color.RED);
			        }
				} catch (JsonParseException | IllegalStateException e) {
					e.printStackTrace();
					pd.cancel();
					playsong(false);
					showToast("后台异常", Color.RED);
				}
			}

			@Override
			public void returned() {
				// Hides the progress shown by progress() before the request was sent.
				progress_hide();
			}
			
			
		});
		
		return false;
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request 1 is used; a non-null scanned string is placed in
		// the input and searched just as if it had been typed.
		if ( 1 == requestCode && resultCode == RESULT_OK ) {
			Bundle de = data.getExtras();
			if(de.getString("result")!=null){
				rceditText.setText(de.getString("result"));
				Log.e("Camera Scaned : >",de.getString("result"));
				search();
			}
		}
	}
	
	OnKeyListener onKey = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Fires on key release only, so one Enter from a scanner triggers a single search
			// instead of one on down and one on up.
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
				return search();
			}else{
				return false;
			}
		}
	};
	
	/**
	 * Shows msg in a long, centered toast built from the mytoast layout, with text colored by a:
	 * red for failures and green for success in this class.
	 */
	private void showToast(String msg,int a){
        final Toast toast = new Toast(this); 
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null); 
        TextView t = (TextView)view.findViewById(R.id.text);
        t.setText(msg);
        t.setTextColor(a);
        toast.setDuration(Toast.LENGTH_LONG); 
        toast.setView(view); 
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
	}
}
