/*
 * Runs a dispensing check screen. A prescription number entered with Enter is posted to the
 * server, which returns the expected total weight, the tolerance percentage and the two staff
 * names. A Bluetooth scale supplies the actual weight, and the percentage difference between the
 * two decides whether the record is saved as passing or with a reason chosen from a spinner. A
 * connect thread opens an RFCOMM socket to the scale address kept in shared preferences, then
 * starts a reader thread. The reader parses each packet and leaves the latest signed net weight in
 * a volatile string, which the UI thread reads when asked.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.SessionModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/*
* 配药巡查
* */
public class DispensePatrolActivity extends BaseActivity
{
	private EditText rcEdit;
	private TextView rcinfoText;
	private EditText weightEdit;
	private EditText realEdit;
	private EditText amountEdit;
	private TextView errorsText;
	private Button BTRealButton;
	private Button finishButton;
	private ImageView backImage;
	private ImageView blueTImage;
	private TextView tv_bt_status;
	
	
	private BluetoothAdapter BTAdapter;
	private BluetoothSocket BTSocket;
	/**
	 * Reader thread started by clientThread once the socket connects; it ends when a read throws,
	 * for example after socketClose closes the socket.
	 */
	private readThread mreadThread;
	private BluetoothDevice device;
	private String address;
	
	/**
	 * Record id returned by a successful query; null means nothing has been queried yet, and
	 * sendSaveHttp refuses to save until this is set.
	 */
	private Integer rId;
	
	/**
	 * Sent as "ps": 1 when the weight difference is within tolerance, 0 when it is not;
	 * finishListener sets it before each save.
	 */
	private int flag =1;
	/**
	 * Reason sent as "pr": empty for a passing record, otherwise the spinner choice; sendSaveHttp
	 * URL-encodes it in place.
	 */
	private String pr ="";
	/**
	 * pf and ck hold the two staff names from the last query and are shown in the failing-record
	 * dialog.
	 */
	private String pf ="";
	private String ck ="";
	private InputStream is = null;
	/**
	 * Latest signed net weight text written by the reader thread and read on the UI thread, hence
	 * volatile; empty when no reading is held.
	 */
	private volatile String str = "";
	private SharedPreferences spf = null;
	private SharedPreferences.Editor editor = null;
	
	/**
	 * Tolerance in percent, with both bounds inclusive in check; it starts at 2 and is replaced by
	 * the server's "ev" value on each successful query.
	 */
	private int checkRatio = 2;
	
	@Override
	protected void setUpViewAndData(final Bundle savedInstanceState)
	{
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dispense_patrol);

		
		// The "user" preferences keep the last scale address, so connectionBT can reconnect on the
		// next launch.
		spf = getSharedPreferences("user", MODE_PRIVATE);
		editor = spf.edit(); 
		
		BTAdapter = BluetoothAdapter.getDefaultAdapter();
		rcEdit = findViewById(R.id.rcEdit);
		rcinfoText = findViewById(R.id.rcinfoText);
		weightEdit = findViewById(R.id.weigtEdit);
		realEdit = findViewById(R.id.realEidt);
		amountEdit = findViewById(R.id.amountEidt);
		errorsText = findViewById(R.id.errorsText);
		BTRealButton = findViewById(R.id.BTRealButton);
		finishButton = findViewById(R.id.finishButton);
		backImage = findViewById(R.id.backImage);
		blueTImage = findViewById(R.id.bt_close_image);
		tv_bt_status = findViewById(R.id.tv_bt_status);

		rcEdit.setOnKeyListener(keyListener);
		weightEdit.setOnFocusChangeListener(realFoucesListener);
		realEdit.setOnFocusChangeListener(realFoucesListener);
		weightEdit.setOnKeyListener(weight_real_edit_listener);
		realEdit.setOnKeyListener(weight_real_edit_listener);
		
		backImage.setOnClickListener(backListener);
		blueTImage.setOnClickListener(blueTListener);
		BTRealButton.setOnClickListener(BTRealListener);
		finishButton.setOnClickListener(finishListener);
		
		preventKeyboard(rcEdit);
		weightEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		realEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		amountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		NumberTextEnhance.enhance(weightEdit).setDigits(2,null, BigDecimal.ZERO).setKeyListener(weight_real_edit_listener);
		NumberTextEnhance.enhance(realEdit).setDigits(2, null, BigDecimal.ZERO).setKeyListener(weight_real_edit_listener);
		NumberTextEnhance.enhance(amountEdit).setDigits(0, null,BigDecimal.ZERO);
		// Runs last, so tv_bt_status is already bound when conScoket writes to it.
		connectionBT();
	}
	
	/*
	* 连接电子称
	* */
	private void connectionBT()
	{
		
		// With no saved address nothing is attempted, and the status label keeps its layout text.
		if(spf.contains("address"))
		{
			String address = spf.getString("address", "");
			conScoket(address);
		}
		
	}
	

	/*
	* 获取电子正重量
	* */
	private void getRealWeight()
	{
		// Spaces are stripped so a reading such as "+  12.34" becomes "+12.34", which
		// Double.valueOf in errorRatio accepts.
		String value = str.replaceAll(" ", "");
		if(!"".equals(value))
		{
			realEdit.setText(value);
			showError();
		}
		else
		{
			// An empty reading is shown as a disconnected scale, and the old actual weight is
			// cleared.
			tv_bt_status.setText("电子秤:未连接");
			realEdit.setText("");
		}
		
		// The checks move focus to the first empty field among total weight, actual weight and
		// amount, in that order.
		if(weightEdit.getText() == null || weightEdit.getText().toString().equals(""))
		{
			weightEdit.requestFocus();
			return;
		}
		if(realEdit.getText() == null || realEdit.getText().toString().equals(""))
		{
			realEdit.requestFocus();
			return;
		}
		if(amountEdit.getText() == null || amountEdit.getText().toString().equals(""))
		{
			amountEdit.requestFocus();
			return;
		}
		
	}
	
	
	/*
	* 显示误差
	* */
	private void showError()
	{
		// The ratio and pass or fail color follow from the current weightEdit and realEdit text
		// and checkRatio; see errorRatio.
		double ratio = errorRatio();
		if(check(ratio))
		{
			errorsText.setText("误差: "+ String.format("%.2f",ratio) +"%  ,合格");
			errorsText.setTextColor(Color.GREEN);
		}
		else
		{
			errorsText.setText("误差: "+ String.format("%.2f",ratio) +"%  ,不合格");
			errorsText.setTextColor(Color.RED);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent)
    {
       // requestCode is not checked, so any returning activity whose extras carry an address
       // causes a reconnect.
       if(intent == null || intent.getExtras()==null)
       {
           return;
       }
       conScoket(intent.getExtras().getString("address"));
	}
	
	/*
	* 连接通信
	* */
	private void conScoket(String value)
	{
		// An empty address only updates the label; the existing socket and the stored address stay
		// as they are.
		if("".equals(value))
		{
			tv_bt_status.setText("电子秤:未连接");
			return;
		}
		
		// The old socket is closed first, which also ends the old reader thread through its read
		// error, before a new connection starts.
		socketClose();
		// Saved with commit, so the address is stored before the connect starts and is reused by
		// connectionBT later.
		editor.putString("address", value);
		editor.commit(); 
		address = value;
		Log.v("realEdit",""+address);
		device = BTAdapter.getRemoteDevice(address);
		try 
		{
			// connect blocks, so it runs on clientThread; the label below is set at once, not when
			// connect succeeds.
			new clientThread().start();
		} catch ( Exception e ) 
		{
			e.printStackTrace();
		}
		tv_bt_status.setText("电子秤:连接至"+address);
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		socketClose();
	}
	
	
	/*
    * 关闭已有连接
    * */
	private void socketClose()
	{
		// Closes whenever a socket exists, even before its reader stream is opened. The 800 ms
		// sleep pauses the calling thread so the socket can release before a new connect.
		if(BTSocket != null)
		{
			try
			{
				BTSocket.close();
				// This sleep runs on the caller, which for conScoket and onDestroy is the UI
				// thread.
				Thread.sleep(800);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void isClose()
	{
		try
		{
			// str is cleared first, so getRealWeight stops using the last reading once the stream
			// is closed.
			str = "";
			is.close();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	public String sendHttp()
	{
		JSONObject object = new JSONObject();
		try
		{
			object.put("rc", rcEdit.getText().toString());
			// rId is cleared before the request, so a save cannot use the record from a previous
			// scan while this query runs or after it fails.
			rId = null;
			progress("正在查询，请稍后...");
			post(Constant.URL + "14", object.toString() , new HttpCallback() {
				public void returned()
				{
					progress_hide();
				}
				public void success(String result)
				{
					if(result == null)
					{
						return;
					}
					try
					{
						JSONObject object = new JSONObject(result);
						// SF is the server status: "-1" network error, "0" unknown prescription,
						// which clears the field for a new scan, and "1" found.
						if(object.getString("SF").equals("-1"))
						{
							showToast("网络异常，请重新保存!", Color.RED);
						}
						else if(object.getString("SF").equals("0"))
						{
							showToast("处方号扫描出错，\n请扫描正确的处方号!!", Color.RED);
							rcEdit.requestFocus();
							rcEdit.setText("");
						}
						else if(object.getString("SF").equals("1"))
						{
							Log.e("result",object.toString());
							rcinfoText.setText(object.getString("h") + "    " + object.getString("rn") + "    "+ object.getString("q") + "帖");
							// The expected weight is filled only when "w" is present and above
							// zero; otherwise any typed value stays.
							if(object.has("w") && Double.valueOf(object.getString("w"))>0)
							{
								weightEdit.setText(object.getString("w"));
							}
							// checkRatio is updated before getRealWeight, so the error shown right
							// away uses the new tolerance.
							checkRatio = Integer.valueOf(object.getString("ev"));
							getRealWeight();
							rId  = Integer.valueOf(object.getString("rId"));
							pf = object.has("pf")?object.getString("pf"):"";
							ck = object.has("ck")?object.getString("ck"):"";
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Always returns an empty string; the result arrives only through the callback.
		return "";
	}
	
	public String sendSaveHttp()
	{
		JSONObject object = new JSONObject();
		try
		{
			// Without a queried record id nothing is sent, and focus returns to the prescription
			// field.
			if(rId == null)
			{
				showToast("请扫描处方号!", Color.RED);
				rcEdit.requestFocus();
				return "";
			}
			object.put("rId", rId);
			object.put("t", "1");
			object.put("e", SessionModel.getInstant().employee.getEmployeeId());
			// PA and AA are the Editable texts of the two weight fields, as typed or as filled
			// from the scale.
			object.put("PA", weightEdit.getText());
			object.put("AA", realEdit.getText());
			object.put("ps", flag);
			// pr is encoded in place and then sent; finishListener sets pr again before every
			// save.
			pr = URLEncoder.encode(pr, "UTF-8");
			object.put("pr", pr);
			// amountEdit is known to be non-empty here, because finishListener checks it before
			// any save.
			object.put("ak", Integer.valueOf(amountEdit.getText().toString()));
			Log.e("",object.toString());
			progress("正在保存，请稍候...");
			post(Constant.URL + "15", object.toString() , new HttpCallback() {
				public void returned()
				{
					progress_hide();
				}
				public void success(String result)
				{
					if(result == null)
					{
						return;
					}
					try
					{
						JSONObject object = new JSONObject(result);
						if(object.getString("SF").equals("-1"))
						{
							showToast("网络异常，请重新保存!", Color.RED);
						}
						else if(object.getString("SF").equals("1"))
						{
							showToast("保存成功！", Color.RED);
							// Only SF "1" clears the form; on any other reply the entered values
							// stay so the user can retry.
							clearText();
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		} 
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return "";
	}
	
	
	private OnClickListener backListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			onBackPressed();
		}
	};
	
	private OnClickListener blueTListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// The scale picker's result comes back through onActivityResult, which reconnects to
			// the chosen address.
			startActivityForResult(new Intent(DispensePatrolActivity.this,BlueTeethActivity.class),3004);
		}
	};
	
	private OnClickListener BTRealListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			getRealWeight();
		}
	};
	private OnClickListener finishListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// The four fields are checked in order, and only the first empty one is reported and
			// focused.
			if(rcEdit.getText() == null || rcEdit.getText().toString().equals(""))
			{
				showToast("请输入处方号!", Color.RED);
				rcEdit.requestFocus();
				return;
			}
			
			if(weightEdit.getText() == null || weightEdit.getText().toString().equals(""))
			{
				showToast("请输入处方总量!", Color.RED);
				weightEdit.requestFocus();
				return;
			}
			if(realEdit.getText() == null || realEdit.getText().toString().equals(""))
			{
				showToast("请输入实际重量!", Color.RED);
				realEdit.requestFocus();
				return;
			}
			if(amountEdit.getText() == null || amountEdit.getText().toString().equals(""))
			{
				showToast("请输入实际药味!", Color.RED);
				amountEdit.requestFocus();
				return;
			}
			
			// For example, total 100 and actual 101.5 give 1.5%, which passes with the default
			// tolerance of 2; actual 97 gives -3% and fails.
			double ratio = errorRatio();
			if(check(ratio))
			{
				final View layout = LayoutInflater.from(DispensePatrolActivity.this).inflate(R.layout.qualified_alert,null);
				TextView text1 = layout.findViewById(R.id.text1);
				text1.setText(rcEdit.getText());
				Button okButton = layout.findViewById(R.id.okButton);
				// A passing record carries no reason, so pr is cleared here.
				flag=1;pr = "";
				final AlertDialog alert = new AlertDialog.Builder(DispensePatrolActivity.this)
						.setView(layout).setTitle("提示").show();
				okButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						alert.cancel();
						sendSaveHttp();
					}
				});
			}
			else
			{
				final View layout = LayoutInflater.from(DispensePatrolActivity.this).inflate(R.layout.eligible_alert,null);

				final Spinner spinner = layout.findViewById(R.id.alertSpinner);
				TextView employeeText = layout.findViewById(R.id.employeeText);
				// pf and ck come from the last successful query and stay empty if the server
				// omitted them.
				employeeText.setText("  调配员  " + pf + "      复核员  " + ck);
				String[] operate_item = getResources().getStringArray(R.array.operate);//设置成一个字符串数组
				spinner.setAdapter(new SpAdapter(DispensePatrolActivity.this, android.R.layout.simple_spinner_item, operate_item));
				TextView text1 = layout.findViewById(R.id.text1);
				text1.setText(rcEdit.getText());
				Button okButton = layout.findViewById(R.id.okButton);
				flag=0;
				final AlertDialog alert = new AlertDialog.Builder(DispensePatrolActivity.this)
						.setView(layout).show();
				okButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						alert.cancel();
						// The spinner's selected text becomes the reason, and the save runs only
						// after OK is pressed.
						pr = spinner.getSelectedItem().toString();
						sendSaveHttp();
					}
				});
				
			}
			
		}
	};
	
	
	private class SpAdapter extends ArrayAdapter<String>{


		/**
		 * Holds the same array passed to the superclass, so both views look up labels by position
		 * directly.
		 */
		String[] items = new String[] {};
		
		public SpAdapter(final Context context, final int textViewResourceId,
				final String[] objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}
		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
			
            // A recycled view is reused; only a missing one is inflated. getView below applies the
            // same styling to the closed spinner.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(DispensePatrolActivity.this);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item,  parent, false);
            }

            TextView tv = convertView.findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.BLUE);
            tv.setTextSize(30);

            return convertView;
         }

		 @Override
          public View getView(int position, View convertView, ViewGroup parent) {
			   if (convertView == null) {
                   LayoutInflater inflater = LayoutInflater.from(DispensePatrolActivity.this);
                   convertView = inflater.inflate(android.R.layout.simple_spinner_item,  parent, false);
               }

               TextView tv = convertView.findViewById(android.R.id.text1);
               tv.setText(items[position]);
			   tv.setGravity(Gravity.CENTER);
               tv.setTextColor(Color.BLUE);
               tv.setTextSize(30);
               return convertView;
            
          }
	}
	
	private double errorRatio()
	{
		String reEd = realEdit.getText().toString();
		// An empty actual or expected field counts as 0.
		Double re = 0.0;
		if("".equals(reEd))
		{
			re = 0.0;
		}
		else
		{
			re = Double.valueOf(reEd);
		}
		
		
		
		String wEd = weightEdit.getText().toString();
		Double we = 0.0;
		if("".equals(wEd))
		{
			we = 0.0;
		}
		else
		{
			we = Double.valueOf(wEd);
		}
		
		double m =  100.0;
		
		// With an expected weight of 0 the result stays at 100, which fails any tolerance below
		// 100; otherwise the value is the signed percentage, for example (98 - 100) / 100 * 100 =
		// -2.
		if(we != 0)
		{
			m = 100.0*((re-we)/we);
		}
		Log.e("",""+m);
		return m;
	}
	
	private boolean check(final double e)
	{
		// Both bounds are inclusive: with checkRatio 2, the values -2.0 and 2.0 pass and 2.01
		// fails.
		if(-checkRatio<=e && e<=checkRatio)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * 重量输入框失去焦点时显示误差
	 */
	private OnFocusChangeListener realFoucesListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(final View v, final boolean hasFocus)
		{
			if(!hasFocus)
			{
				showError();
			}
		}
	};
	
	private OnKeyListener weight_real_edit_listener = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(final View v, final int keyCode, final KeyEvent event)
		{
			// The error is recomputed on every key release; returning false leaves the key to
			// normal editing.
			if(event.getAction() == KeyEvent.ACTION_UP)
			{
				showError();
			}
			return false;
		}
	};
	
	private OnKeyListener keyListener = new View.OnKeyListener()
	{

		@Override
		public boolean onKey(final View v, final int keyCode, final KeyEvent event)
		{
			// Acting only on the Enter release sends one query per press, after any newline in the
			// text has been removed.
			if(keyCode == KeyEvent.KEYCODE_ENTER)
			{
				if(event.getAction() == KeyEvent.ACTION_UP)
				{
					rcEdit.setText(rcEdit.getText().toString().replace("\n", ""));
					sendHttp();
				}
			}
			return false;
		}
	};
	
	private void showToast(final String info, final int color)
	{
		// The toast uses the custom mytoast layout, shown long and centered, with the given text
		// color.
		Toast toast = new Toast(DispensePatrolActivity.this);
		View layout = LayoutInflater.from(DispensePatrolActivity.this).inflate(R.layout.mytoast, null);
		TextView text = layout.findViewById(R.id.text);// 获得子布局中的控件
		text.setText(info);
		text.setTextColor(color);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	
	private void clearText()
	{
		rcEdit.setText("");
		// Clearing rId means the next save needs a new scan.
		rId = null;
		rcinfoText.setText("");
		weightEdit.setText("");
		realEdit.setText("");
		amountEdit.setText("");
		rcEdit.requestFocus();
	}
	
	private class readThread extends Thread
	{
		@Override
		public void run()
		{
			byte[] buffer = new byte[1024];
			int bytes;
			
			// A stream left by an earlier reader is closed before the new socket's stream is
			// taken.
			if(is != null)
			{
				isClose();
			}
			try
			{
				is = BTSocket.getInputStream();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				while(true)
				{
					// Each read waits 150 ms first, so a packet has time to arrive in full.
					readThread.sleep(150);
					bytes = is.read(buffer);
					if(bytes>0)
					{
						byte[] buf_data = new byte[bytes];
						for(int i=0;i<bytes;i++)
						{
							buf_data[i] = buffer[i];
						}
						
						String send = new String(buf_data);
						Log.v("realEdit",send);
						// 截取 "N.W.:" 与 "g" 之间的净重
						int begin = send.indexOf("N.W.:");
						int end = send.indexOf("g",begin);
						// Packets without "N.W.:" are skipped. When "g" is missing, end becomes
						// -2, and the begin < end test drops the packet.
						if(begin ==-1)
						{
							continue;
						}
						// Skips the 5 marker characters plus one more, and end drops the character
						// before "g": in "N.W.: +12.34 g", begin is 6 and end is 12, giving
						// "+12.34".
						begin = begin + 5 + 1;
						end = end -1;
						if(begin < end)
						{
							String value = send.substring(begin, end);
							// Only values starting with a sign are stored; any other text leaves
							// the previous reading in place.
							if(value.indexOf("+") == 0 || value.indexOf("-")==0)
							{
								str = value;
							}
							
							Log.v("realEdit----str",str);
						}
					}
				}
			} 
			catch (IOException e)
			{
				// A read error, such as the one caused by socketClose, clears the reading and ends
				// the thread.
				str = "";
				isClose();
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	private class clientThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				// Opens an RFCOMM socket to the chosen device using this fixed service UUID; the
				// field is set here on the background thread.
				BTSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				BTSocket.connect();
				// The reader starts only after connect returns, so it always reads from a
				// connected socket.
				mreadThread = new readThread();
				mreadThread.start();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// If connect fails, the socket is closed and no reader is started; conScoket has
				// already set the label by then.
				if(BTSocket != null)
				{
					try
					{
						BTSocket.close();
					}
					catch (IOException e2)
					{
						e2.printStackTrace();
					}
				}
			}
		}
	}
}
