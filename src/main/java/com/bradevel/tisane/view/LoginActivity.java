/*
 * Drives the login screen, where an employee code is typed or scanned and sent to the server
 * configured in the settings dialog. Setup clears the session employee, wires the views and starts
 * loadMobileConfig, which fetches server options on a background thread and sets the static
 * needPassword flag and mobileConfig. The settings dialog rebuilds Constant.URL from account,
 * host, port and the HTTPS flag. It saves that config to Constant, SQLite, UploadManager and
 * preferences, then refetches the options. login() posts the code, and optionally a password, to
 * Constant.URL + "1". When the reply has SF "1" it stores the Employee in SessionModel, derives
 * the pack-machine URLs and replaces this screen with MainActivity.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.manager.UploadManager;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.EditTextKeyboardUtil;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PreferenceHelper;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Employee;
import com.bradevel.tisane.vo.SystemConfig;
import com.bradevel.tisane.widget.RemoteImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseActivity
{

	public static String MSG_SERVER_NOT_AVAILABLE= "\n\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff01\n\n\u53ef\u80fd\u662f\u3010URL\u3001\u7aef\u53e3\u3011\u8bbe\u7f6e\u9519\u8bef\uff0c\u8bf7\u8fd4\u56de\u767b\u5f55\u9875\u8bbe\u7f6e\u3002\n\n\u6216\u8005\u662fWiFi\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u786e\u8ba4WiFI\u662f\u5426\u53ef\u7528\u3002\n" ;
	/**
	 * The _LOGIN text is what login() shows when the post callback gets a null result.
	 */
	private static String MSG_SERVER_NOT_AVAILABLE_LOGIN= "\n\u8fde\u63a5\u670d\u52a1\u5668\u5931\u8d25\uff01\n\n\u53ef\u80fd\u662f\u3010URL\u3001\u7aef\u53e3\u3011\u8bbe\u7f6e\u9519\u8bef\uff0c\u8bf7\u70b9\u51fb\u53f3\u4e0b\u89d2\u8bbe\u7f6e\u6309\u94ae\u8fdb\u884c\u8bbe\u7f6e\u3002\n\n\u6216\u8005\u662fWiFi\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u786e\u8ba4WiFI\u662f\u5426\u53ef\u7528\u3002\n" ;

	/**
	 * Kept so inner listeners can pass this activity to PrintJob.loadPrintSet.
	 */
	LoginActivity me = this;

	/**
	 * Static and readable by other classes; loadMobileConfig replaces it and falls back to an
	 * empty MobileConfig, so after the first load it is not null.
	 */
	public static MobileConfig mobileConfig = new MobileConfig();
	/**
	 * Set from the server's MOBILE_PASSWORD_REQUIRED; while false the password row is hidden and
	 * focus is held on the name field for scanning.
	 */
	private static boolean needPassword = false;
	
	private Button loginBtn;
	private Button settingBtn;
	private Button pfBtn;
	private Button ftbutton;
	private Button authBtn;
	private EditText nameText;
	private View passwordWrap;
	private EditText passwordText;

	private EditText macInput;
	private ImageView scanBtn;
	
	PreferenceHelper preferenceHelper;
	private View view;
	private String defaultPrinter="";


	 private static String softkeyboard_key = "softkeyboard";

	/**
	 * Lets other screens check the password rule last loaded by this activity.
	 */
	public static boolean needPassword(){
		return needPassword;
	}

	private OnClickListener pfListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, DispenseActivity.class);
			startActivity(intent);
		}
	};

	private OnClickListener ftListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, SeperateQuantityActivity.class);
			startActivity(intent);
		}
	};

	private OnClickListener crontrolListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, MacListActivity.class);
			startActivity(intent);
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// Clearing the session employee means that reaching this screen always drops any earlier
		// login.
		SessionModel.getInstant().employee = null;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.login);
		
		((TextView)findViewById(R.id.versionText)).setText("v:" + TcmApplication.getVersion());

		preferenceHelper = PreferenceHelper.getInstance(getApplicationContext());
		// Read once at setup; the settings dialog writes this value into every config it saves, so
		// the printer survives a save.
		defaultPrinter = UploadManager.getInstance().systemConfig.getPrinter();
		loginBtn = (Button) findViewById(R.id.login);
		settingBtn = (Button) findViewById(R.id.setBtn);
		pfBtn = (Button) findViewById(R.id.pfbutton);
		ftbutton = (Button) findViewById(R.id.ftbutton);
		authBtn = (Button) findViewById(R.id.item_auth);
		authBtn.setBackgroundColor(0);
		authBtn.setTextColor(Color.RED);
		authBtn.setText("认证中");
		authBtn.setOnClickListener(crontrolListener);

		new  RemoteImage( (ImageView) findViewById(R.id.auth_code_img)); //远程图片异步替换

		macInput = (EditText)findViewById(R.id.auth_edit_mac);

		passwordText = findViewById(R.id.password);
		passwordWrap = findViewById(R.id.passwordWrap);


		nameText = (EditText) findViewById(R.id.input_userid);
		scanBtn = (ImageView) findViewById(R.id.scan_btn);
		scanBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, CodeScanner.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivityForResult(intent, 1);
			}
		});
		nameText.requestFocus();
		nameText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				// Enter produces both a down and an up event; login runs only on ACTION_UP, so one
				// press sends one request.
				if(i==KeyEvent.KEYCODE_ENTER){
			        if(keyEvent.getAction()==KeyEvent.ACTION_UP){
			            login();
			        }		
				}
				// 66 is the value of KeyEvent.KEYCODE_ENTER, so both Enter events are consumed and
				// no newline reaches the field.
				return i==66;
			}
		});
		passwordText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				if(i==KeyEvent.KEYCODE_ENTER){
			        if(keyEvent.getAction()==KeyEvent.ACTION_UP){
			            login();
			        }		
				}
				return i==66;
			}
		});
		// keep the scan field focused when no password is required
		nameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus is pulled back only while no password is needed; otherwise the user must
				// be able to move to the password field.
				if(!needPassword && !hasFocus){
					nameText.setFocusable(true);
					nameText.setFocusableInTouchMode(true);
					nameText.requestFocus();
				}
			}
		});

		// The bottom button bound to close exits the application; logging in goes through Enter or
		// a scan, not this button.
		loginBtn.setOnClickListener(close);
		settingBtn.setOnClickListener(setListener);

		pfBtn.setOnClickListener(pfListener);
		ftbutton.setOnClickListener(ftListener);
		
		
		
		Constant.times++;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		((TcmApplication) getApplication()).setWidth(dm.widthPixels);
		((TcmApplication) getApplication()).setHeight(dm.heightPixels);
		getAndroiodScreenProperty();

		// false here: a first load only records the keyboard flag and never restarts the screen.
		loadMobileConfig(false);

	}

	/**
	 * Only logs screen metrics; dp values are pixels divided by density, e.g. 1080 px at density
	 * 2.0 gives 540 dp.
	 */
	public void getAndroiodScreenProperty()
	{
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels; // 屏幕宽（像素，如：480px）
		int screenHeight = dm.heightPixels; // 屏幕高（像素，如：800px）
		float density = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDpi = dm.densityDpi; // 屏幕密度dpi（120 / 160 / 240）
		// 屏幕宽度算法:屏幕宽度（像素）/屏幕密度
		int screenWidthDip = (int) (screenWidth / density); // 屏幕宽（dp，如：320dp）
		int screenHeightDip =(int)(screenHeight/density); // 屏幕高（dp，如：533dp）
		Log.d("h_bl", "屏幕宽度（像素）：" + screenWidth);
		Log.d("h_bl", "屏幕高度（像素）：" + screenHeight);
		Log.d("h_bl", "屏幕密度（0.75 / 1.0 / 1.5）：" + density);
		Log.d("h_bl", "屏幕密度dpi（120 / 160 / 240）：" + densityDpi);
		Log.d("h_bl", "屏幕宽度（dp）：" + screenWidthDip);
		Log.d("h_bl", "屏幕高度（dp）：" + screenHeightDip);
	}

	/**
	 * activity间跳转返回，回收数据 code由前一个activity带入
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case 1://扫描二维码成功
				// Request code 1 matches the scanner started by scanBtn; the scanned text under
				// "result" is put in the name field and sent straight to login().
				if(RESULT_OK == resultCode){
					Bundle bundle = data.getExtras();
					String result = bundle.getString("result");
					nameText.setText(result);
					login();
				}
		}
	}
	
	private View.OnClickListener setListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutInflater factory = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			view = factory.inflate(R.layout.urldialog, null);

			final EditText ztText = (EditText) view.findViewById(R.id.ztEdit);
			final EditText urlText = (EditText) view.findViewById(R.id.urlEdit);
			final EditText portText = (EditText) view.findViewById(R.id.portEdit);
			final LinearLayout printSet = (LinearLayout) view.findViewById(R.id.printBox);
			final CheckBox https_chk = (CheckBox) view.findViewById(R.id.https);

			final CheckBox smPrint = (CheckBox) view.findViewById(R.id.smPrint);

			https_chk.setChecked(UploadManager.getInstance().systemConfig.isHttps());

			// The smPrint box is filled from the copy stored in SQLite, while the other fields
			// come from UploadManager's in-memory config.
			String systemConfigJson= SqliteDataDao.getConfig(SqliteDataDao.config_SystemConfig);

			SystemConfig systemConfig= StringUtils.isBlank(systemConfigJson)?new SystemConfig()
					:JSON.parseObject(systemConfigJson,SystemConfig.class);

			smPrint.setChecked(systemConfig.getSmPrint());
			ztText.setTextColor(Color.BLACK);
			urlText.setTextColor(Color.BLACK);
			portText.setTextColor(Color.BLACK);
			ztText.setText(UploadManager.getInstance().systemConfig.getZt());
			urlText.setText(UploadManager.getInstance().systemConfig.getUrl());
			urlText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			portText.setText(UploadManager.getInstance().systemConfig.getPort());
			portText.setInputType(InputType.TYPE_CLASS_NUMBER);

			PrintJob.loadPrintSet(me);

			// The soft keyboard checkbox is offered only when the server config allows it
			// (CALL_KEYBOARD "Y").
			if(mobileConfig.softkeyboard()){
				view.findViewById(R.id.softkeyboard_wrap).setVisibility(View.VISIBLE);
				CheckBox softkeyboard = (CheckBox) view.findViewById(R.id.softkeyboard);
				softkeyboard.setChecked(loadSoftkeyboardConfig());
			}else{
				view.findViewById(R.id.softkeyboard_wrap).setVisibility(View.GONE);
			}
			AlertDialog.Builder bld = new AlertDialog.Builder(LoginActivity.this);
			bld.setView(view);
			bld.setTitle("地址设置");
			// Null handlers here, with real listeners attached after show(), stop the dialog from
			// closing automatically, so a failed check keeps it open.
			bld.setPositiveButton("保存", null).setNegativeButton("取消", null);
			final AlertDialog dlg = bld.create();
			dlg.show();

			dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// All whitespace is removed from the inputs, e.g. " my host " becomes
					// "myhost"; account and URL must then be non-empty, while port may be blank.
					String zt = ztText.getText() == null ? "" : ztText.getText().toString().replaceAll("\\s", "");
					String url = urlText.getText() == null ? "" : urlText.getText().toString().replaceAll("\\s", "");
					String port = portText.getText() == null ? "" : portText.getText().toString().replaceAll("\\s", "");
					boolean isHttps=https_chk.isChecked();

					boolean isSmPrint=smPrint.isChecked();
					if (zt.length() == 0) {
						Toast.makeText(LoginActivity.this, "帐套必须填写", Toast.LENGTH_SHORT).show();
						return;
					}
					if (url.length() == 0) {
						Toast.makeText(LoginActivity.this, "url必须填写", Toast.LENGTH_SHORT).show();
						return;
					}
					nameText.requestFocus();

					SystemConfig config=new SystemConfig();
					config.setZt(zt);
					config.setUrl(url);
					config.setPort(port);
					config.setHttps(isHttps);
					config.setPrinter(defaultPrinter);
					config.setSmPrint(isSmPrint);

					System.out.println("-------------------------------");
					System.out.println(config.getPort());

					Constant.URL = (config.isHttps()?"https:":"http:") + "//" + config.getUrl() + (StringUtils.isBlank(config.getPort())?"":":" + config.getPort()) + "/" +config.getContent()+"/MobileHandle?code=" + config.getZt() + "&TP=";
					Constant.URL_AMC = (config.isHttps()?"https:":"http:") + "//" + config.getUrl() + (StringUtils.isBlank(config.getPort())?"":":" + config.getPort()) + "/" +"tcmtsamc/";

					// replaceBlank strips any whitespace left in the joined URL; URL_AMC is not
					// passed through it.
					Constant.URL = replaceBlank(Constant.URL);
					Log.d("NOW URL ====>", Constant.URL);
							
 					// The same config goes to four places (Constant, SQLite, UploadManager,
 					// preferences); code reading any of them sees the new values only after this
 					// point.
 					Constant.config = config;
					SqliteDataDao.setConfig(SqliteDataDao.config_SystemConfig, JSON.toJSONString(config));

					UploadManager.getInstance().systemConfig = config;

					preferenceHelper.setStringKey("URL",Constant.URL);
					preferenceHelper.setStringKey("zt", config.getZt());
					preferenceHelper.setStringKey("url", config.getUrl());
					preferenceHelper.setStringKey("port", config.getPort());
					preferenceHelper.setStringKey("printer", config.getPrinter());
					preferenceHelper.setStringKey("content", config.getContent());

					Toast.makeText(LoginActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
					// view is the dialog layout inflated when the dialog opened, so the checkbox
					// read here is the one the user just saw.
					if(mobileConfig.softkeyboard()){
						CheckBox softkeyboard = (CheckBox) view.findViewById(R.id.softkeyboard);
						updateSoftkeyboardConfig(softkeyboard.isChecked());
					}
					// true lets loadMobileConfig start a fresh LoginActivity if the keyboard
					// setting changed under the new URL.
					loadMobileConfig(true);
					dlg.dismiss();
				}
			});

			dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
		}	
	};

	private OnClickListener close = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i("out", "out");
			TcmApplication.getInstance().exit();//退出！

		}
	};
	
	private String replaceBlank(String str) {  
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");  
        Matcher m = p.matcher(str);  
        return m.replaceAll("");  
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void login() {
		// An account (zt) is required, because Constant.URL carries it as the code parameter.
		if (Constant.config.getZt()==null || "".equals(Constant.config.getZt().trim())) {
			Toast.makeText(this, "帐套没有设置，不能登录。请点击右下角设置按钮进行设置。", Toast.LENGTH_SHORT).show();	
			return;
		}
		
		// Newlines are dropped before checking, e.g. "E01\n" becomes "E01"; any space then rejects
		// the input and clears the field.
		String name = nameText.getText().toString().replace("\n", "");
		// 判断输入框内容是否为空
		if (name.equals("")) {

			if(!needPassword){
				Toast.makeText(this, "请扫描员工号", Toast.LENGTH_SHORT).show();
			}

            nameText.requestFocus();
			return;
		}else{
			int spacen = name.indexOf(" ");
			if(spacen>-1){
				Toast.makeText(this, "用户名中不能含有空格！", Toast.LENGTH_SHORT).show();
				nameText.setText("");
				nameText.requestFocus();
				return;
			}
		}

		String password = passwordText.getText().toString();

		// Without a password the cursor moves to the password field, with no message and no
		// request.
		if(needPassword && password.length() == 0){
			passwordText.requestFocus(); //password required
			return;
		}

		// Posted as a JSON body with keys UN and password; the password is sent as an empty string
		// when none is required.
		Map map = new HashMap();
		map.put("UN", name);
		map.put("password", password);
		
		progress("正在登陆...");
		// Captured so the callback can start MainActivity from and finish this instance.
		final LoginActivity loginActivity = this;
		post(Constant.URL + "1", JSON.toJSONString(map), new HttpCallback(){

			@Override
			public void success(String result) {
				// In scan mode the field is cleared on every reply, success or error, ready for
				// the next badge.
				if(!needPassword){
					clear();
				}
				if(result == null){
					Toast.makeText(getApplicationContext(), MSG_SERVER_NOT_AVAILABLE_LOGIN, Toast.LENGTH_LONG).show();
					vibrate();
					return ;
				}
				JSONObject json = JSON.parseObject(result);
				if(json.containsKey("errorMsg")){ //returns error msg
					if(!needPassword){
						nameText.requestFocus();
					}
					Toast.makeText(getApplicationContext(), json.getString("errorMsg"), Toast.LENGTH_SHORT).show();
					vibrate();
					return ;
				}

				// Only SF "1" counts as success; any reply without errorMsg and without SF "1" is
				// shown as a wrong employee code.
				if(json.containsKey("SF") && "1".equals(json.getString("SF"))){
					// The short server keys id, en and ec are copied to the Employee property
					// names before toJavaObject maps the object.
					json.put("employeeId", json.get("id"));
					json.put("employeeName", json.get("en"));
					json.put("employeeCode", json.get("ec"));
					Employee employee= json.toJavaObject(Employee.class);
					SessionModel.getInstant().employee = employee;
					// 是否需要水印
					CameraUtil.isAddTimestamp = "Y".equals(employee.getWATER_MARK());

				// 拼接解绑地址
					String pack_machine_unbind_url=null;
					if (json.containsKey("PACK_MACHINE_UNBIND_URL")) {
						pack_machine_unbind_url = json.getString("PACK_MACHINE_UNBIND_URL");
					}
					// A non-blank base from the server is used as is, with each method constant
					// appended.
					if (StringUtils.isNotBlank(pack_machine_unbind_url)) {
						Constant.PACK_MACHINE_UNBIND_URL = pack_machine_unbind_url + Constant.PACK_MACHINE_UNBIND_METHOD;
						Constant.PACK_SEND_DEV_URL = pack_machine_unbind_url + Constant.PACK_SEND_DEV;
						Constant.PACK_CONFIRM_SEND_URL = pack_machine_unbind_url + Constant.PACK_CONFIRM_SEND;
					} else { // 拼接解绑地址
						String temp_url = Constant.URL;
						String[] packstr = temp_url.split("/tcmts2/");
						temp_url = packstr[0];
						int startIndex = temp_url.indexOf("//");
						int index = temp_url.indexOf(":", startIndex);
						if(index > startIndex) {
							temp_url = temp_url.substring(0, temp_url.indexOf(":", startIndex)) ;
						}
						pack_machine_unbind_url = temp_url;

						Constant.PACK_MACHINE_UNBIND_URL = pack_machine_unbind_url + ":8014" + Constant.PACK_MACHINE_UNBIND_METHOD;
						Constant.PACK_SEND_DEV_URL = pack_machine_unbind_url + ":8014" + Constant.PACK_SEND_DEV;
						Constant.PACK_CONFIRM_SEND_URL = pack_machine_unbind_url + ":8014" + Constant.PACK_CONFIRM_SEND;
					}

					// The employee id is stored in preferences so that other screens can read it.
					preferenceHelper.setIntKey("employeeId", employee.getEmployeeId());
					Intent intent = new Intent();
					intent.setClass(loginActivity, MainActivity.class);
					intent.putExtra("str", "登录成功");
					startActivityForResult(intent, 2);
					// This screen finishes right after starting MainActivity, so returning from
					// MainActivity does not come back to this instance.
					loginActivity.finish();

					// load print set
					PrintJob.loadPrintSet(me);

				}else{
					Toast.makeText(loginActivity, "员工编号错误！", Toast.LENGTH_SHORT).show();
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
	protected void onStart() {
		super.onStart();
		Log.i("start", "start");
		// The thread keeps looping, logging on each pass, while Constant.deviceArrayList is
		// non-null and non-empty; it ends once the list is null or empty.
		new Thread(){

			@Override
			public void run() {
				while(Constant.deviceArrayList != null && Constant.deviceArrayList.size() > 0){
					Log.i("mac", "no mac");
				}
			}
		}.start();

		
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i("onRestart", "onRestart");
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onResume", "onResume");
		
		
			
	}

	private void clear (){	
		nameText.setText("");
		nameText.requestFocus();
	}


	/**
	 * True only when a sys_params row exists for the key and its v is non-blank;
	 * updateSoftkeyboardConfig writes "Y" or "", so unchecked reads back false.
	 */
	private boolean loadSoftkeyboardConfig(){
		List<String> list = SqliteDataDao.query("select v from sys_params where k = ? ", new String[] {softkeyboard_key} , new SqliteDataDao.CursorToVo<String>() {
			@Override
			public String build(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndexOrThrow("v"));
			}
		});
		return list.size() > 0 && StringUtils.isNotBlank(list.get(0));
	}

	private void updateSoftkeyboardConfig(boolean usable){
		List<String> list = SqliteDataDao.query("select v from sys_params where k = ? ", new String[] {softkeyboard_key} , new SqliteDataDao.CursorToVo<String>() {
			@Override
			public String build(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndexOrThrow("v"));
			}
		});

		// Updates the existing row, or inserts one on first save, so the key keeps a single row.
		if(list.size() > 0){
			SqliteDataDao.update("sys_params", new ParamMap().attr("v", usable ? "Y" : "") , "k = ? " , new String[]{softkeyboard_key});
		}else{
			SqliteDataDao.insert("sys_params", new ParamMap().attr("v", usable ? "Y" : "").attr("k", softkeyboard_key));
		}
	}

	public void loadMobileConfig(boolean change){
		new Thread(){
			@Override
			public void run(){
				String json;
				try {
					// A failed request is turned into a null json, so the UI step below still runs
					// and applies defaults.
					json = HttpUtils.getSync(Constant.URL + "1001");
				}catch (Exception e){
					Log.i("tglog", Constant.URL + "1001 has no response ");
					json = null;
				}
				final String finalJson = json;

				HandlerExecutor.call(()->{
					try{
						// A null reply, a "null" body or a parse failure all give an empty
						// MobileConfig; its null fields make needPassword false and softkeyboard()
						// false.
						mobileConfig = finalJson == null ? null : JSON.parseObject(finalJson.toString() , MobileConfig.class);
						if(mobileConfig == null){
							mobileConfig = new MobileConfig();
						}
					}catch(Exception e){
						mobileConfig = new MobileConfig();
					}

					needPassword = "Y".equals(mobileConfig.MOBILE_PASSWORD_REQUIRED);
					passwordWrap.setVisibility(needPassword ? View.VISIBLE : View.GONE);

					// set softkeyboard option;
					boolean show_softkeyboard = mobileConfig.softkeyboard() && loadSoftkeyboardConfig();
					// The keyboard is shown only when both the server allows it and the local
					// checkbox was saved on; when the combined value changes after a settings
					// save, a new LoginActivity replaces this one and the focus steps below are
					// skipped.
					if(EditTextKeyboardUtil.show_softkeyboard != show_softkeyboard){
						EditTextKeyboardUtil.show_softkeyboard = show_softkeyboard;
						if(change){
							startActivity(new Intent(LoginActivity.this, LoginActivity.class));
							finish();
							return;
						}
					}
					preventKeyboard(nameText);
					if(!needPassword){
						nameText.requestFocus();
					}
				});
			}
		}.start();
	}

	/**
	 * Filled by fastjson from the reply to request type 1001, matching these public field names;
	 * this class reads MOBILE_PASSWORD_REQUIRED and CALL_KEYBOARD.
	 */
	public static class MobileConfig{
		public String CALL_KEYBOARD;
		public String MOBILE_CHANGE_EMPLOYEE;
		public String SHOW_WAREHOSE_BINDING;
		public String MOBILE_PASSWORD_REQUIRED; //Y
		public String DREGS_PATROL_ITEMS;
		public Integer EMPLOYEE_CODE_LENGTH;

		/**
		 * Only the exact string "Y" enables the soft keyboard option; null or any other value
		 * disables it.
		 */
		public boolean softkeyboard(){
			return "Y".equals(CALL_KEYBOARD);
		}
	}
}
