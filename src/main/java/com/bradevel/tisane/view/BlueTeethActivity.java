/*
 * Lists the phone's paired Bluetooth devices as buttons, lets the user pick one, and returns its
 * address to the calling screen. Setup shows the last saved address, builds the buttons through
 * checkBT and addBoundBT, asks for Bluetooth to be switched on if it is off, and starts discovery.
 * A tap records the address in bondBT. Leaving through the back image or the back key runs
 * backAddress, which stops discovery and hands the address back.
 */
package com.bradevel.tisane.view;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradevel.tisane.R;

import java.lang.reflect.Method;
import java.util.Set;

public class BlueTeethActivity extends BaseActivity {

	/**
	 * Also used as the result code in backAddress, so the caller receives 3004 rather than
	 * RESULT_OK.
	 */
	public static final int REQUEST_CODE = 3004;

	private ImageView backImage;

	private TextView open_device;
	private LinearLayout match_device;

	private BluetoothAdapter BTAdapter;
	Set<BluetoothDevice> pairedDevices;
	
	/**
	 * The "user" preferences are only read here, for the address shown when the screen opens.
	 */
	private SharedPreferences spf = null;
	/**
	 * Stays null until a device button is tapped.
	 */
	private String address;

	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			backAddress();
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		setContentView(R.layout.activity_blue_teeth);
		spf = getSharedPreferences("user", MODE_PRIVATE);

		open_device = (TextView) findViewById(R.id.open_device);
		match_device = (LinearLayout) findViewById(R.id.match_device);

		//返回按钮
		backImage = (ImageView) findViewById(R.id.backImage);
		//添加事件
		backImage.setOnClickListener(backListener);

		/**
		 * 从缓存取出已选择的设备地址
		 */
		open_device.setText(spf.getString("address", ""));

		checkBT(this);
		// Discovery starts only when an adapter was found.
		if (BTAdapter != null) BTAdapter.startDiscovery();
	}

	//返回事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getRepeatCount() == 0 limits this to the first event of a press, so holding the key
		// returns only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			backAddress();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	//返回地址
	private void backAddress() {
		if (BTAdapter != null) BTAdapter.cancelDiscovery();

		Intent intent = new Intent();

		// If no device was tapped, the result intent carries no address extra.
		if(address != null){
			intent.putExtra("address", address);
			Log.i("realEdit", address);
		}

		setResult(REQUEST_CODE,intent);
		finish();
	}


	//获取蓝牙
	public void checkBT(Context context) {
		//取得本地蓝牙装置
		BTAdapter = BluetoothAdapter.getDefaultAdapter();
		//取得已配对蓝牙列表
		pairedDevices = BTAdapter != null ? BTAdapter.getBondedDevices() : null;

		// Paired devices are listed only when an adapter was found.
		if (pairedDevices != null && pairedDevices.size() > 0) {
			// When nothing is paired, the container keeps the visibility set in its layout.
			match_device.setVisibility(View.VISIBLE);

			for (BluetoothDevice device : pairedDevices) {

				addBoundBT(device);
			}
		}
		if (BTAdapter != null) { // 有蓝牙前装置
			if (!BTAdapter.isEnabled()) { // 如果蓝牙为关闭状态

				//请求打开蓝牙
				Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Started with startActivity, so this screen is not told whether the user turned
				// Bluetooth on.
				context.startActivity(enableBT);
			}
		} else { // 无蓝牙装置
			Log.v("data", "本地设备驱动异常!");
		}

	}
	
	//根据已匹配的蓝牙设备添加到页面上
	private void addBoundBT(final BluetoothDevice device) {
		Button button = new Button(this);
		// The tag and the label both read "name,address".
		button.setTag(device.getName() + "," + device.getAddress());

		button.setText(device.getName() + "," + device.getAddress());

		match_device.addView(button);
		//按钮点击事件
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bondBT(device);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	//记录点击的蓝牙地址，未配对时尝试配对
	private void bondBT(BluetoothDevice device) {

		address=device.getAddress();// 获取蓝牙地址

		// createBond is invoked through reflection; any failure is printed and ignored, and the
		// address is still recorded and shown.
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {// 未配对
			try {
				Method creMethod = BluetoothDevice.class
						.getMethod("createBond");
				creMethod.invoke(device);// 创建配对

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		//显示选中的蓝牙地址
		open_device.setText(address);
	}

}
