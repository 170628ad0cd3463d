/*
 * Drives one recipe check screen: it collects up to three photos and sends a save or reject
 * request for the scanned recipe number; on a successful save it queues each photo for later
 * upload. It reads its inputs from static fields that photoprocess sets just before starting it,
 * so every open instance sees the values of the latest call. It opens the camera as soon as it is
 * set up. toSave or the reject button posts to the server, and handler reads the reply and, on
 * success, passes each photo to savePhoto, which hands it to RecipeTempFileManager. For type 4 it
 * also connects to a Bluetooth scale: conScoket starts ClientThread, which connects and then
 * starts ReadThread. ReadThread parses weight readings and fills the actual-weight field, and the
 * percent error against totalWeight is recalculated on every edit.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.manager.RecipeTempFileManager;
import com.bradevel.tisane.util.CheckPhoto;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PreferenceHelper;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.RestoreUtil;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.RecipeTempFile;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 拍照
 */
public class ScanPhotoActivity extends BaseActivity {

	private static String title;
	private static JSONObject data;
	private static int type;					// 4=复核
	/**
	 * Appended to Constant.URL in toSave to form the save endpoint; 3 applies only until
	 * photoprocess assigns a value.
	 */
	private static int url = 3;
	private static boolean rejectable;
	private static String recipeNum;
	PreferenceHelper preferenceHelper;
	
	/**
	 * Must be used instead of a plain Intent, because setUpViewAndData reads title, type, data and
	 * the other inputs from these statics rather than from Intent extras.
	 */
	public static void photoprocess(Activity activity, String title, JSONObject data, int type, int url, String recipeNum, boolean rejectable) {
		ScanPhotoActivity.title = title;
		ScanPhotoActivity.type = type;
		ScanPhotoActivity.url = url;
		ScanPhotoActivity.rejectable = rejectable;
		ScanPhotoActivity.recipeNum = recipeNum;
		ScanPhotoActivity.data = data;
		activity.startActivity(new Intent(activity, ScanPhotoActivity.class));
	}

	/**
	 * Photos in display order: indexes 0, 1 and 2 map to image1, image2 and image3, and view, the
	 * delete buttons and handler all address them by these indexes.
	 */
	private List<CheckPhoto> photos = new ArrayList<>();
	/**
	 * Produces month, day and time with no year; savePhoto uses it for the record's last-upload
	 * text.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");

	private ImageView image1, image2, image3;
	private View del_image1, del_image2, del_image3;
	private TextView btn_add_image, btn_select_image;
	private View image_buttons;
	private EditText weight_actual;
	private TextView recipe_weight;
	private TextView error_rate;
	private TextView text_title;
	private TextView text_recipe;
	private TextView rejectBtn;
	private TextView special_check_info;
	
	/**
	 * Both lists are replaced by the callback from ScanPhotoSpecialCheckActivity, so
	 * update_special_check always counts the latest pair.
	 */
	private JSONArray scanList;		// 特殊复核扫描列表
	private JSONArray checkList;	// 特殊复核保存列表
	private TextView saveBtn;

	public interface DataHandler {
		public void handle();
	}

	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toSave();
		}
	};
	
	/**
	 * Posts to endpoint suffix 26 with the same rc, st and EI fields as a save but no weight;
	 * handler receives the reply with what=2, which for type 4 counts a success as a failed
	 * review.
	 */
	View.OnClickListener rejectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(StringUtils.isBlank(recipeNum)) {
				Toast.makeText(ScanPhotoActivity.this, "请扫描处方号！", Toast.LENGTH_LONG).show();
				return;
			}
			// Disabled to block repeat presses while the request runs; handler turns it back on
			// when a reply arrives.
			rejectBtn.setEnabled(false);
			ParamMap paramMap = new ParamMap();
			paramMap.put("rc", recipeNum);
			paramMap.put("st", type);
			paramMap.put("EI", SessionModel.getInstant().employee.getEmployeeId());
			progress("请稍后...");
			post(Constant.URL + "26", paramMap.toJSONString(), new HttpCallback() {
				@Override
				public void success(String result) {
					handler(2, recipeNum, result);
				}
				
				@Override
				public void returned() {
					progress_hide();
				}
			});
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		setContentView(R.layout.scan_photo);
		
		preferenceHelper = PreferenceHelper.getInstance(this.getApplicationContext());
		
		findViewById(R.id.btn_back).setOnClickListener((e) -> onBackPressed());
		weight_actual = (EditText) findViewById(R.id.weight_actual);
		recipe_weight = (TextView) findViewById(R.id.recipe_weight);
		error_rate = (TextView) findViewById(R.id.error_rate);
		text_title = (TextView) findViewById(R.id.text_title);
		text_recipe = findViewById(R.id.recipeEdit);
		saveBtn = findViewById(R.id.saveBtn);
		rejectBtn = findViewById(R.id.rejectBtn);
		saveBtn.setOnClickListener(saveListener);
		text_recipe.setText(recipeNum);

		NumberTextEnhance.enhance(weight_actual).setDigits(0, null, BigDecimal.ZERO);
		weight_actual.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Runs on every edit, including the text that ReadThread's UI callback sets, so the
			// error rate follows scale readings too.
			@Override
			public void afterTextChanged(Editable s) {
				update_error_rate();
			}
		});
		this.setTitle(title);
		
		if(rejectable) {
			rejectBtn.setVisibility(View.VISIBLE);
			rejectBtn.setOnClickListener(rejectListener);
		} else {
			rejectBtn.setVisibility(View.GONE);
		}

		special_check_info = (TextView) findViewById(R.id.special_check_info);
		// The special-check block and the scale controls appear only for type 4; other types hide
		// the scale views.
		if (type == 4) {
			// 特殊复核
			scanList = data != null ? data.getJSONArray("scanList") : null;
			// The special-check section is shown only when the scan list has entries, which is
			// also what update_special_check relies on to avoid a null scanList.
			if (scanList != null && scanList.size() > 0) {
				checkList = data.getJSONArray("checkList");
				findViewById(R.id.special_check_wrap).setVisibility(View.VISIBLE);
				update_special_check();
				findViewById(R.id.special_check).setOnClickListener(v -> {
					ScanPhotoSpecialCheckActivity.check(this, scanList, checkList, (scanList1, checkList1) -> {
						this.scanList = scanList1;
						this.checkList = checkList1;
						update_special_check();
					});
				});
			} else {
				findViewById(R.id.special_check_wrap).setVisibility(View.GONE);
			}

			// Shows totalWeight as text, or clears the field when there is no data or no value.
			recipe_weight.setText(data != null && data.getDouble("totalWeight") != null ? data.getDouble("totalWeight").toString() : null);
			
			BTAdapter = BluetoothAdapter.getDefaultAdapter();
			// The "user" preferences keep the last scale address, so a later type 4 screen
			// reconnects automatically below.
			spf = getSharedPreferences("user", 0);
			editor = spf.edit();
			
			findViewById(R.id.bt_bluetooth).setOnClickListener(view -> {
				Intent i = new Intent(ScanPhotoActivity.this, BlueTeethActivity.class);
				// onActivityResult reacts to result code 3004, not to this request code.
				startActivityForResult(i, 3004);
			});
			
			// Setting read arms ReadThread to copy the next valid reading; if a read thread
			// already runs, conScoket returns early, so a second press only re-arms.
			findViewById(R.id.btn_get_weight).setOnClickListener(view -> {
				read = true;
				conScoket(spf.getString("address",""));
			});
			
			findViewById(R.id.bt_bluetooth).setVisibility(View.VISIBLE);
			findViewById(R.id.weigh_wrap).setVisibility(View.VISIBLE);
			if (StringUtils.isNotBlank(spf.getString("address",""))){
				read = true;
				conScoket(spf.getString("address",""));
			}
		} else {
			findViewById(R.id.bt_bluetooth).setVisibility(View.GONE);
			findViewById(R.id.weigh_wrap).setVisibility(View.GONE);
		}

		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		image3 = (ImageView) findViewById(R.id.image3);
		image1.setOnClickListener((e) -> view(0));
		image2.setOnClickListener((e) -> view(1));
		image3.setOnClickListener((e) -> view(2));

		image_buttons = findViewById(R.id.image_buttons);
		btn_add_image = (TextView) findViewById(R.id.btn_add_image);
		btn_add_image.setOnClickListener((e) -> take_photo(1));
		
		btn_select_image = (TextView) findViewById(R.id.btn_select_image);
		btn_select_image.setOnClickListener((e) -> take_photo(2));

		del_image1 = findViewById(R.id.del_image1);
		del_image2 = findViewById(R.id.del_image2);
		del_image3 = findViewById(R.id.del_image3);
		// The photo is removed and the slots are redrawn before recycle, so no ImageView still
		// shows a bitmap that has been recycled.
		del_image1.setOnClickListener((e) -> {
			CheckPhoto c = photos.get(0);
			photos.remove(0);
			refresh_images();
			c.bitmap.recycle();
		});
		del_image2.setOnClickListener((e) -> {
			CheckPhoto c = photos.get(1);
			photos.remove(1);
			refresh_images();
			c.bitmap.recycle();
		});
		del_image3.setOnClickListener((e) -> {
			CheckPhoto c = photos.get(2);
			photos.remove(2);
			refresh_images();
			c.bitmap.recycle();
		});
		
		image_view = (ImageView) findViewById(R.id.image_view);
		image_view_wrap = findViewById(R.id.image_view_wrap);
		image_view_wrap.setOnClickListener((e) -> onBackPressed());
		
		refresh_images();
		
		// The camera opens straight away; the cancel callback in take_photo closes the screen.
		take_photo(1);
	}
	
	/**
	 * Percent error = (actual - total) * 100 / total, rounded half-up to 2 places: with a total of
	 * 200, an actual of 205 gives 2.50 and 190 gives -5.00. The field is cleared when there is no
	 * data, no totalWeight, blank input or a zero total, which avoids dividing by zero.
	 */
	private void update_error_rate(){
		String actual = weight_actual.getText() == null ? null : weight_actual.getText().toString();
		if (data == null || !data.containsKey("totalWeight") || StringUtils.isBlank(actual)) {
			error_rate.setText("");
		}else {
			Double total = data.getDouble("totalWeight");
			if (total == 0f) {
				error_rate.setText("");
				return;
			}

			double f = (Double.valueOf(actual) - total) * 100 / total;
			error_rate.setText(BigDecimal.valueOf(f).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		}
	}
	
	
	/**********************************电子称的代码**************************************/

	private BluetoothDevice device = null;
	/**
	 * The socket and stream are written by ClientThread and ReadThread and closed from the UI
	 * thread in socketClose.
	 */
	private BluetoothSocket BTSocket = null;
	private BluetoothAdapter BTAdapter = null;
	private InputStream is = null;
	private String address;
	private SharedPreferences spf = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * Armed by the button or by auto-connect; the UI-thread callback in ReadThread clears it after
	 * filling one value, so only the first reading after each arm reaches the field.
	 */
	private boolean read = false;
	/**
	 * Non-null while a connection is being made or a read loop runs; conScoket uses it as a guard,
	 * and it is reset to null on a failed connect or when the loop ends.
	 */
	private ReadThread mreadThread;

	private View image_view_wrap;
	private ImageView image_view;
	
	/**
	 * A blank address only shows a prompt. Otherwise the address is stored before the connection
	 * is tried, so a failing scale is retried on the next type 4 screen. mreadThread is created
	 * before ClientThread starts, because ClientThread starts it after connecting.
	 */
	private void conScoket(String device_address) {
		if (StringUtils.isBlank(device_address)) {
			showError("未连接电子秤，请点击右上角蓝牙图标连接电子秤");
			return;
		}
		
		if (mreadThread != null) {
			return;
		}
		
		editor.putString("address", device_address);
		editor.commit();
		this.address = device_address;
		
		Log.v("realEdit", address + "");

		device = BTAdapter.getRemoteDevice(address);

		mreadThread = new ReadThread();
		try {
			new ClientThread().start();
		} catch (Exception e) {
			mreadThread = null;
			e.printStackTrace();
		}

	}

	private void closeInputStream() {
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeSocketQuietly() {
		if (BTSocket != null) {
			try {
				BTSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Performs the blocking connect off the UI thread; on IOException it closes the socket, clears
	 * the guard and shows the error through HandlerExecutor on the UI thread.
	 */
	private class ClientThread extends Thread {
		public void run() {
			try {
				BTSocket = device.createRfcommSocketToServiceRecord(UUID
						.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				BTSocket.connect();
				mreadThread.start();
			} catch (IOException e) {
				e.printStackTrace();
				closeSocketQuietly();
				mreadThread = null;
				HandlerExecutor.call(() -> {
					showError("连接蓝牙失败，请正确设置");
				});
			}
		}
	};

	/**
	 * Every 150 ms it reads up to 1024 bytes and looks for "N.W.:" and the next "g". Whitespace is
	 * stripped from the text between start+6 and the character before the g, and the rest is
	 * parsed as a number. Example: in "N.W.:  123.5 g", start is 0 and g is at 13, so substring(6,
	 * 12) is " 123.5", which becomes 123.5.
	 */
	private class ReadThread extends Thread {
		private ReadThread() {
		}

		public void run() {
			byte[] buf = new byte[1024];
			// Closes a stream left over from an earlier read thread before taking a new one from
			// the current socket.
			if (is != null) {
				closeInputStream();
			}
			try {
				is = BTSocket.getInputStream();
				while (true) {
					int startpositon;
					int endposition;
					
					sleep(150L);
					int count = is.read(buf);
					if (count > 0) {
						byte[] data = new byte[count];
						for (int i = 0; i < count; i++)
							data[i] = buf[i];
						String str = new String(data);
						Log.v("realEdit", str);
						startpositon = str.indexOf("N.W.:");
						endposition = str.indexOf("g", startpositon);
						if (startpositon != -1) {
							// Skips chunks where no unit follows or the value span would be empty.
							if (startpositon + 6 < endposition - 1) {
								str = str.substring(startpositon + 6,
										endposition - 1).replaceAll("\\s", "");
								if (read) {
									if (str.length() > 0) {
										try {
											double d = Double.valueOf(str);
											// read is checked again on the UI thread because
											// several queued posts can arrive; only the first one
											// fills the field and disarms.
											HandlerExecutor.call(() -> {
												if (read) {
													read = false;
													// Whole numbers are shown without decimals: 120.0
													// becomes "120", while 120.5 stays "120.5".
													String d_str = d % 1 != 0 ? String.valueOf(d) : String.valueOf((int) d);
													weight_actual.setText(d_str);
												}
											});
										} catch (Exception e) {}
									}
								}
								Log.v("realEdit----str", str);
							}
						}
					}
				}
			} catch (IOException e) {
				// A read error, such as the one caused by socketClose closing the socket, ends the
				// loop; the guard is then cleared so a later conScoket can reconnect.
				closeInputStream();
				closeSocketQuietly();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mreadThread = null;
		}
	}

	private void socketClose() {
		// This closes whenever a socket exists, even before its stream is opened.
		if (BTSocket != null)
			try {
				BTSocket.close();
				// Sleeps 800 ms on the calling thread before dropping the socket reference.
				Thread.sleep(800L);
				BTSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		socketClose();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null || data.getExtras() == null) {
			return;
		}
		// Only result code 3004 with an "address" extra starts a connection; the request code is
		// not checked.
		if (resultCode == 3004) {
			conScoket(data.getExtras().getString("address"));
		}
	}
	
	/**
	 * Shows distinct medicineId counts as checked/scanned. For example, scan ids 1, 2, 3 and check
	 * entries 1, 1, 3 give 2/3. A null checkList counts as 0.
	 */
	private void update_special_check() {
		Set<Long> set1 = new HashSet<Long>();
		Set<Long> set2 = new HashSet<Long>();
		for (int i = 0; i < scanList.size(); i++) {
			set1.add(scanList.getJSONObject(i).getLong("medicineId"));
		}
		if (checkList != null) {
			for (int i = 0; i < checkList.size(); i++) {
				set2.add(checkList.getJSONObject(i).getLong("medicineId"));
			}
		}
		special_check_info.setText("已复核：" + set2.size() + "/" + set1.size());
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Needs text_title already bound; setUpViewAndData binds it before calling setTitle.
		text_title.setText(title);
	}

	private void handler(int what, String rc, String body) {
		// The reject button, disabled when pressed, is enabled again whatever the reply.
		if(what == 2) {
			rejectBtn.setEnabled(true);
		}
		if (StringUtils.isBlank(body)) {
			showError( "服务器异常，没有返回数据");
			return;
		}

		RestoreUtil.loadSessionFromIntent(this.getIntent());

		JSONObject json = JSON.parseObject(body);
		// When hasErrorMsg reports an error, handling stops here, including the groupPrint step.
		if (hasErrorMsg(json, true)) {
			return;
		}
		// "-1" keeps the screen open, "0" and "e" show an error and close it, "1" is success and a
		// missing SF shows the raw body.
		String sf = json.getString("SF");

		if ("-1".equals(sf)) {
			showError( "网络异常，请重新保存!");
		} else if ("0".equals(sf)) {
			showError( "该处方号不在我们的系统中!");
			onBackPressed();
		} else if ("1".equals(sf)) {
			// Photos are queued only for a successful save, using the sid and operateTime from the
			// reply.
			if (what == 1) {
				for (int i = 0; i < photos.size(); i++) {
					CheckPhoto photo = photos.get(i);
					savePhoto(json.getInteger("sid"), rc, photo, i, json.getLong("operateTime"));
				}
			}
			// For type 4, a successful save reports a review pass and a successful reject reports
			// a review fail to the application.
			if (type == 4) {
				if (what == 1) {
					showSuccess("复核通过");
					TcmApplication.getInstance().review_pass();
				} else {
					showError( "复核不通过", false);
					TcmApplication.getInstance().review_fail();
				}
			} else {
				showSuccess( "操作成功!");
			}
			this.onBackPressed();
		} else if ("e".equals(sf)) {
			showError( "操作失败！");
			onBackPressed();
		} else if (sf == null) {
			showError( "服务器异常：" + body);
		}

		// Runs after whichever SF branch ran, even one that closed the screen; it prints with the
		// recipe text stripped of newlines.
		if (json.containsKey("groupPrint")) {
			String pirnt = json.getString("groupPrint");
			if(pirnt != null && pirnt.length() > 0) {
				PrintJob.workflowPrint(getMessageUtil(), text_recipe.getText().toString().trim().replace("\n", ""), pirnt);
			}
		}
	}

	/**
	 * A point in time before which further saves are ignored.
	 */
	private long current_time = 0;

	public void toSave() {

		// One-second guard: a tap at t sets the limit to t+1000, so a tap at t+400 returns here.
		// It is armed even when the checks below then reject the save.
		if (current_time > System.currentTimeMillis()) {
			return;
		}
		current_time = System.currentTimeMillis() + 1000;
		
		if(StringUtils.isBlank(recipeNum)) {
			Toast.makeText(this, "请扫描处方号！", Toast.LENGTH_SHORT).show();
			return;
		}

		// Types 4, 9, 21 and 30 need at least one photo before saving.
		if ((type == 4 || type == 9 || type == 21 || type == 30) && photos.size() == 0) {
			Toast.makeText(this, "请拍照！", Toast.LENGTH_SHORT).show();
		} else {
			ParamMap paramMap = new ParamMap();
			paramMap.put("rc", recipeNum);
			paramMap.put("st", type);
			paramMap.put("EI", SessionModel.getInstant().employee.getEmployeeId());
			// Weight and error rate are sent only when filled in; the error rate is sent as
			// displayed, with 2 decimals.
			if(StringUtils.isNotBlank(weight_actual.getText())) {
				paramMap.put("actualWeight", weight_actual.getText().toString().trim());
			}
			if (StringUtils.isNotBlank(error_rate.getText())) {
				paramMap.put("errorRate", error_rate.getText().toString().trim());
			}
			progress("请稍后...");
			post(Constant.URL + url, paramMap.toJSONString(), new HttpCallback() {
				@Override
				public void success(String result) {
					handler(1, recipeNum, result);
				}
				
				@Override
				public void returned() {
					progress_hide();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.scan_photo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// A back press first closes the full-screen viewer; only when no viewer is open does it
		// finish the screen.
		if (current != null) {
			current = null;
			image_view_wrap.setVisibility(View.GONE);
			image_view.setImageBitmap(null);
		} else {
			this.finish();
			if (this.photos.size() > 0) {
				photos = new ArrayList<>();
			}
		}
	}

	/**
	 * The photo shown full screen; non-null means the viewer is open.
	 */
	private CheckPhoto current;

	private void refresh_images() {

		if (photos.size() > 0) {
			image1.setImageBitmap(photos.get(0).bitmap);
			del_image1.setVisibility(View.VISIBLE);
			adjust_image(image1);
		} else {
			image1.setImageBitmap(null);
			del_image1.setVisibility(View.GONE);
		}

		if (photos.size() > 1) {
			image2.setImageBitmap(photos.get(1).bitmap);
			del_image2.setVisibility(View.VISIBLE);
			adjust_image(image2);
		} else {
			image2.setImageBitmap(null);
			del_image2.setVisibility(View.GONE);
		}

		if (photos.size() > 2) {
			image3.setImageBitmap(photos.get(2).bitmap);
			del_image3.setVisibility(View.VISIBLE);
			adjust_image(image3);
			// With three photos the add buttons become INVISIBLE, which keeps their layout space.
			image_buttons.setVisibility(View.INVISIBLE);
		} else {
			image3.setImageBitmap(null);
			del_image3.setVisibility(View.GONE);
			image_buttons.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Stops adjust_image from rescheduling itself after the window is gone.
	 */
	private boolean isDetachedFromWindow = false;

	@Override
	public void onAttachedToWindow() {
		isDetachedFromWindow = false;
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		isDetachedFromWindow = true;
		super.onDetachedFromWindow();
	}

	/**
	 * Computed once from the first measured width and shared by all three slots: width * 9 / 18,
	 * so 640 gives 320.
	 */
	private int image_height = 0;

	private void adjust_image(ImageView iamge) {

		if (isDetachedFromWindow) {
			return;
		}

		ViewGroup.LayoutParams params = iamge.getLayoutParams();
		if (image_height == 0) {
			image_height = iamge.getWidth() * 9 / 18;
		}
		// The width is 0 before layout, so the call retries every 100 ms until the view is
		// measured or detached.
		if (image_height == 0) {
			HandlerExecutor.postDelayed(() -> {
				adjust_image(iamge);
			}, 100);
			return;
		}

		if (params.height == image_height) {
			return;
		}

		params.height = image_height;
		iamge.setLayoutParams(params);
	}

	/**
	 * 1 opens the camera and any other value the gallery. Only the camera passes a cancel
	 * callback, which finishes the screen. When the employee's PIC_SAVE_CHECK_PASS is "Y" and the
	 * title is "复核扫描", each camera photo triggers toSave at once.
	 */
	private void take_photo(int type) {
		if (type == 1) {
			CameraUtil.take(this, (bi) -> {
				CheckPhoto c = new CheckPhoto();
				c.bitmap = bi;
				photos.add(c);
				refresh_images();
				if ("Y".equals(SessionModel.getInstant().employee.PIC_SAVE_CHECK_PASS) && "复核扫描".equals(title)) {
					toSave();
				}
			}, () -> this.finish());
		} else {
			CameraUtil.select(this, (bi) -> {
				CheckPhoto c = new CheckPhoto();
				c.bitmap = bi;
				photos.add(c);
				refresh_images();
			});
		}
	}

	private void view(int seq) {
		// An index beyond the current photos is ignored.
		if (photos.size() > seq) {
			current = photos.get(seq);
			image_view_wrap.setVisibility(View.VISIBLE);
			image_view.setImageBitmap(current.bitmap);
		}
	}

	/**
	 * Builds a pending upload record for endpoint suffix 6, stamped with operateTime and queued in
	 * RecipeTempFileManager. The file name is the current milliseconds plus "_" + seq + ".jpg", so
	 * the first photo ends in "_0.jpg". The OSS flag follows the employee's PDAIMG_UPLOAD_OSS
	 * being "Y".
	 */
	private void savePhoto(int sid, String rc, CheckPhoto cp, int seq, Long operateTime) {
		RecipeTempFile rtf = new RecipeTempFile();
		rtf.setUrl_base(Constant.URL);
		rtf.setUrl(6);
		rtf.setOss("Y".equals(SessionModel.getInstant().employee.getPDAIMG_UPLOAD_OSS()));
		rtf.setDate_lastupload(df.format(new Date()));
		rtf.setDate_create(System.currentTimeMillis());
		rtf.setError(0);
		rtf.setFilename(System.currentTimeMillis() + "_" + seq + ".jpg");
		rtf.setRecipe_scan_id(sid);
		rtf.setType(type);
		rtf.setStatus("未上传");
		rtf.setRecipe_code(rc);
		
		// A null operateTime passes null here. Otherwise the stamp uses operateTime.
		Bitmap photo = CameraUtil.addTimestamp(cp.bitmap, operateTime == null ? null : new Date(operateTime));
		rtf.setDatas(CameraUtil.toByteArray(photo).toByteArray());
		
		RecipeTempFileManager.add(rtf);
	}


}
