/*
 * Lets the user look up a prescription by a typed or scanned code, show its recipient details, and
 * confirm it with a second request. A code comes from the text field's Enter key or from the
 * CodeScanner result, and both paths feed recipeInfo. recipeInfo posts the code and, when SF is 1,
 * stores the reply in obj and fills the labels. The confirm button acts only while obj is set. On
 * success it clears the labels and obj, so a new lookup is needed before the next confirm. Both
 * replies overwrite the shared Constant.SF.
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.NoFastUtil;
import com.bradevel.tisane.util.SessionModel;

public class DispatchMedActivity extends BaseActivity {

	private ImageView backImage;
	private EditText rcEdit;
	private TextView rcText;// 处方号
	private TextView phoneText;// 电话号码
	private TextView recipientNameText;// 收件人姓名
	private TextView packagePasteText;// 数量和帖数
	private Button confirmButton;// 确认按钮
	/**
	 * Reply of the last successful lookup. Non-null means a prescription is loaded and may be
	 * confirmed; clearData resets it, always next to initText.
	 */
	private JsonObject obj;
	private Button scanBtn;

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dispatch_medicine);

		backImage = (ImageView) findViewById(R.id.backImage);
		rcEdit = (EditText) findViewById(R.id.rcEdit);
		rcText = (TextView) findViewById(R.id.rcText);
		phoneText = (TextView) findViewById(R.id.phoneText);
		recipientNameText = (TextView) findViewById(R.id.recipientNameText);
		packagePasteText = (TextView) findViewById(R.id.packagePasteText);
		rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);

		backImage.setOnClickListener(backListener);

		rcEdit.setOnKeyListener(rcListener);
		scanBtn = findViewById(R.id.scan_btn);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 处方扫描
				Intent intent = new Intent();
				intent.setClass(DispatchMedActivity.this, CodeScanner.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 1 is the value onActivityResult checks to pick up the scanned text.
				startActivityForResult(intent, 1);
			}
		});

		rcEdit.requestFocus();
		confirmButton = (Button) findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(confirmButtonListener);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1 && resultCode == RESULT_OK) {
			// The scanner returns the code under the "result" extra. An empty string makes
			// recipeInfo return without a request.
			String currct = data.getExtras().getString("result");
			recipeInfo(currct);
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

			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
				// Strips newlines, so "RC01\n" becomes "RC01" and a line break never becomes part
				// of the code.
				String currct = rcEdit.getText().toString().replace("\n", "");
				recipeInfo(currct);
				// The field is cleared as soon as the request is sent, because the reply arrives
				// later through the callback.
				rcEdit.setText("");
			}
			// Returning false leaves the key event to the EditText's own handling.
			return false;
		}
	};

	private void recipeInfo(final String currct) {
		if (currct.equals("")) {
			return;
		}

		JsonObject object = new JsonObject();
		object.addProperty("rc", currct);
		// Posts {"rc": code} to the base URL with 53 appended. A null result in the callback means
		// the request failed.
		HttpUtils.post(Constant.URL + 53, object.toString(), new HttpUtils.JsonHttpCallback() {
			@Override
			public void response(JsonObject result) {

				if (result == null) {
					showToast("连接远程服务器失败,请重试.", Color.RED);
				} else {

					JsonObject asJsonObject = result.getAsJsonObject();
					Log.e("object ",asJsonObject.toString());
					// State "999" is checked before the general error check. It clears the screen
					// and the loaded reply, shows an error and plays the invalid_recipe sound.
					if (asJsonObject.has("state") && "999".equals(asJsonObject.get("state").getAsString())) {
						initText();
						clearData();
						showError("处方已作废", false);
						TcmApplication.play(R.raw.invalid_recipe);
						return;
					}

					// When an error message is present, both the screen and obj are cleared, so
					// confirm does nothing.
					if (MyToast.hasErrorMsg(DispatchMedActivity.this, result)) {
						initText();
						clearData();
					} else {
						// toString gives JSON text, so a string element prints as "1" with its
						// quotes, and replace turns it into 1.
						Constant.SF = (asJsonObject.get("SF")).toString().replace("\"", "");
						// Only SF of 1 stores the reply and fills the labels. Any other SF leaves
						// the previous display and obj as they were.
						if ("1".equals(Constant.SF)) {
							obj = asJsonObject;
							if (asJsonObject.has("rc"))
								rcText.setText((asJsonObject.get("rc")).toString().replace("\"", ""));
							if (asJsonObject.has("tel"))
								phoneText.setText((asJsonObject.get("tel")).toString().replace("\"", ""));
							if (asJsonObject.has("rn"))
								recipientNameText.setText((asJsonObject.get("rn")).toString().replace("\"", ""));
							if (asJsonObject.has("q"))
								packagePasteText.setText((asJsonObject.get("q")).toString().replace("\"", "") + "帖");
						}
					}
				}
			}
		});
	}


	// 确认提交当前处方
	private View.OnClickListener confirmButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (obj == null) {
				return;
			} else {
				// Repeated taps are rejected here before a second confirm request can be sent.
				if (NoFastUtil.isFastClick()) {
					TcmApplication.toast("操作过快,请稍后再试");
					return;
				}

				JsonObject object = new JsonObject();
				// Sends the session employee id plus rId and q from the stored reply. Each value
				// is the element's JSON text, and a missing key gives "null".
				object.addProperty("em", SessionModel.getInstant().employee.getEmployeeId());
				object.addProperty("rId", obj.get("rId") + "");
				object.addProperty("q", obj.get("q") + "");
				HttpUtils.post(Constant.URL + 54, object.toString(), new HttpUtils.JsonHttpCallback() {
					@Override
					public void response(JsonObject result) {
						if (result == null) {
							showToast("连接远程服务器失败,请重试.", Color.RED);
							return;
						} else {
							Constant.SF = (result.getAsJsonObject().get("SF")).toString().replace("\"", "");
							// On success the screen and obj are cleared, so the same stored reply
							// cannot be sent again.
							if ("1".equals(Constant.SF)) {
								initText();
								clearData();
								showToast("保存成功", Color.GREEN);
							} else {
								MyToast.hasErrorMsg(DispatchMedActivity.this, result);
							}
						}
						// Runs after any non-null reply and returns focus to the code field for
						// the next scan. The null path returns before reaching it.
						rcEdit.requestFocus();
					}
				});
			}
		}
	};



	private void initText() {
		rcEdit.setText("");
		phoneText.setText("");
		rcText.setText("");
		recipientNameText.setText("");
		packagePasteText.setText("");
	}

	private void clearData() {
		obj = null;
	}

	/**
	 * Builds a long, centred toast from the mytoast layout so the message text can take the given
	 * colour.
	 */
	private void showToast(String msg, int color) {
		Toast toast = new Toast(this);
		View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
		TextView textView = (TextView) view.findViewById(R.id.text);
		textView.setText(msg);
		textView.setTextColor(color);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
