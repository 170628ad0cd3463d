/*
 * Records the check of one decoction against its prescription. The user scans a prescription
 * number into the first field, and releasing Enter posts it to the server. The reply fills the
 * info texts, stores the record id and two staff names, and may prefill the prescribed liquid
 * amount. The pass button or the fail button then checks the three fields and opens a dialog. The
 * dialog's OK posts a save with the pass flag and, for a fail, the reason picked in a spinner. The
 * form is cleared after a successful save, and rId links a lookup to the later save.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the state of a single check, from the lookup until the save; the fields below
 * are shared by the listeners and sendSaveHttp.
 */
public class DecoctPatrolActivity extends BaseActivity {
	private EditText rcEdit, mlEdit, realEdit;
	private TextView rcinfoText, mText;
	private Button finishButton, finishErrButton;
	private ImageView backImage;
	/**
	 * pf and ck are filled only by a successful lookup and are shown in the fail dialog, empty if
	 * the reply lacked them; pr is the reason text sent with a save and stays empty for a pass.
	 */
	private String pf = "", ck = "", pr = "";
	/**
	 * Sent as "ps" in the save: the pass button sets 1 and the fail button sets 0 when its dialog
	 * opens, so the dialog opened last decides the value.
	 */
	private int flag = 1;
	private Integer rId;

	@Override
	protected void setUpViewAndData(final Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView adds content, so
		// this call must stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_decoct_patrol);
		rcEdit = (EditText) findViewById(R.id.rcEdit);
		rcinfoText = (TextView) findViewById(R.id.rcinfoText);
		mText = (TextView) findViewById(R.id.mText);
		mlEdit = (EditText) findViewById(R.id.mlEdit);
		realEdit = (EditText) findViewById(R.id.realEidt);
		finishButton = (Button) findViewById(R.id.finishButton);
		finishErrButton = (Button) findViewById(R.id.finishErrButton);
		backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(backListener);
		preventKeyboard(rcEdit);
		rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		NumberTextEnhance.enhance(mlEdit).setDigits(4, null, BigDecimal.ZERO);
		NumberTextEnhance.enhance(realEdit).setDigits(4, null, BigDecimal.ZERO);
		finishButton.setOnClickListener(clickListener);
		finishErrButton.setOnClickListener(clickErrListener);
		// The lookup runs only from this key listener, so pressing Enter in the scan field is the
		// only way rId gets set.
		rcEdit.setOnKeyListener(keyListener);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.decoct_patrol, menu);
		return true;
	}

	private OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			finish();
		}
	};
	/**
	 * Checks the fields in screen order, toasting and focusing the first empty one; only when all
	 * three are filled does the pass dialog open.
	 */
	View.OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (rcEdit.getText().toString().equals("") || rcEdit.getText() == null) {// 判断是否扫过处方号
				showToast("请扫描处方号!");
				rcEdit.requestFocus();
				return;
			} else if (mlEdit.getText().toString().equals("") || mlEdit.getText() == null) {
				showToast("请输入规定药液量!");
				mlEdit.requestFocus();
				return;
			} else if (realEdit.getText().toString().equals("") || realEdit.getText() == null) {
				showToast("请输入实际药液量!");
				realEdit.requestFocus();
				return;
			} else {
				// 弹出合格提示框
				final View view = LayoutInflater.from(DecoctPatrolActivity.this).inflate(
						R.layout.qualified_alert, null);
				final TextView rNText = (TextView) view.findViewById(R.id.text1);
				rNText.setText(rcEdit.getText());
				// Resetting flag and pr here means a save from this dialog is sent as a pass with
				// no reason, even after an earlier fail dialog.
				flag = 1;
				pr = "";
				final AlertDialog al = new AlertDialog.Builder(DecoctPatrolActivity.this)
						.setView(view).setTitle("提示").show();
				final Button okBtn = (Button) view.findViewById(R.id.okButton);
				okBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						// The dialog closes before the save starts, and sendSaveHttp still refuses
						// to save if no lookup has set rId.
						al.cancel();
						sendSaveHttp();
					}

				});
			}
		}
	};
	/**
	 * Runs the same field checks as the pass button, then opens the fail dialog, which shows both
	 * staff names and a spinner of reasons.
	 */
	View.OnClickListener clickErrListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (rcEdit.getText().toString().equals("") || rcEdit.getText() == null) {
				showToast("请扫描处方号!");
				rcEdit.requestFocus();
				return;
			} else if (mlEdit.getText().toString().equals("") || mlEdit.getText() == null) {
				showToast("请输入规定药液量!");
				mlEdit.requestFocus();
				return;
			} else if (realEdit.getText().toString().equals("") || realEdit.getText() == null) {
				showToast("请输入实际药液量!");
				realEdit.requestFocus();
				return;
			} else {
				// 弹出不合格提示框
				final View view = LayoutInflater.from(DecoctPatrolActivity.this).inflate(
						R.layout.eligible_alert, null);
				final Spinner spinner = (Spinner) view.findViewById(R.id.alertSpinner);
				final TextView rNText = (TextView) view.findViewById(R.id.employeeText);
				rNText.setText("  调配员  " + pf + "      复核员  " + ck);
				// The reason options come from the operate2 string array and are drawn by
				// SpAdapter in large, centred blue text.
				final String[] operations = getResources().getStringArray(R.array.operate2);
				spinner.setAdapter(new SpAdapter(DecoctPatrolActivity.this,
						android.R.layout.simple_spinner_item, operations));
				final TextView rNText2 = (TextView) view.findViewById(R.id.text1);
				rNText2.setText(rcEdit.getText());
				final Button okBtn = (Button) view.findViewById(R.id.okButton);
				flag = 0;
				final AlertDialog al = new AlertDialog.Builder(DecoctPatrolActivity.this)
						.setView(view).setTitle("提示").show();
				okBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View v) {
						al.cancel();
						// The reason is read only when OK is pressed, so the item selected at that
						// moment is the one that gets saved.
						pr = spinner.getSelectedItem().toString();
						sendSaveHttp();
					}

				});
			}
		}
	};

	/**
	 * Builds the toast from the custom mytoast layout with red text centred on screen, so messages
	 * stand out more than a default toast.
	 */
	private void showToast(final String msg) {
		final Toast toast = new Toast(this);
		final View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
		final TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(msg);
		text.setTextColor(Color.RED);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private OnKeyListener keyListener = new OnKeyListener() {

		@Override
		public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
			// Both the down and the up event of Enter are consumed, and only the up event starts a
			// lookup, so one press sends one request; other keys return false and type as usual.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (rcEdit.getText() == null || rcEdit.getText().toString().equals("")) {
						showToast("请扫描处方号！");
						rcEdit.requestFocus();
					} else {
						// rId is cleared before the request, so a lookup that errors or finds
						// nothing leaves no id from an earlier prescription.
						rId = null;
						progress("正在查询，请稍后...");
						final JSONObject params = new JSONObject();
						try {
							params.put("rc", rcEdit.getText().toString());
							// The reply arrives in success(); returned() hides the progress dialog
							// opened just above.
							post(Constant.URL + "14", params.toString(), new HttpCallback() {

								@Override
								public void success(final String data) {
									if (data != null) {
										try {
											final JSONObject res = new JSONObject(data);
											// Replies without SF, or with an SF other than "-1",
											// "0" or "1", change nothing on screen.
											if (res.has("SF")) {
												final String SF = res.getString("SF");
												if ("-1".equals(SF)) {// 网络异常
													showToast("网络异常，请重新扫描!");
													rcEdit.requestFocus();
												} else if (SF.equals("0")) {// 处方不存在
													showToast("处方号扫描出错，\n请扫描正确的处方号!!");
													rcEdit.setText("");
													rcEdit.requestFocus();
												} else if (SF.equals("1")) {// 正确
													// rId, pf and ck are stored before the info line is
													// built; if h, rn or q is absent, getString throws
													// and the catch below skips the rest, with rId
													// already set.
													rId = res.getInt("rId");
													Log.e("result id", rId + "");
													pf = res.has("pf") ? res.getString("pf") : "";
													ck = res.has("ck") ? res.getString("ck") : "";
													rcinfoText.setText(res.getString("h") + "    "
															+ res.getString("rn") + "    "
															+ res.getString("q") + "帖");
													mText.setText("煎药机  "
															+ (res.has("m") ? res.getString("m")
																	: "无"));
													// When the reply includes the prescribed amount it
													// is prefilled and focus jumps to the actual amount;
													// otherwise the user types it in.
													if (res.has("ml")) {
														mlEdit.setText(res.getString("ml"));
														realEdit.requestFocus();
													} else {
														mlEdit.requestFocus();
													}
												}
											}
										} catch (final JSONException e) {
											e.printStackTrace();
										}
									}
								}

								@Override
								public void returned() {
									progress_hide();
								}
							});
						} catch (final JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Adapter for the reason spinner; getView draws the closed spinner and getDropDownView draws
	 * each row of the open list, both with the same style.
	 */
	private class SpAdapter extends ArrayAdapter<String> {
		String items[] = new String[] {};

		public SpAdapter(final Context context, final int textViewResourceId,
				final String[] objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getDropDownView(final int position, View convertView, final ViewGroup parent) {

			// Reuses a recycled row when the spinner passes one in, and inflates a new row only
			// when it does not.
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(DecoctPatrolActivity.this);
				convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			}

			final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(this.items[position]);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.BLUE);
			tv.setTextSize(30);

			return convertView;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(DecoctPatrolActivity.this);
				convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			}

			final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
			tv.setText(this.items[position]);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.BLUE);
			tv.setTextSize(30);
			return convertView;
		}
	}

	/**
	 * Builds the save request from rId, the logged-in employee id, both amounts, flag and pr, then
	 * posts it; a success reply clears the form for the next prescription.
	 */
	public void sendSaveHttp() {
		try {
			final JSONObject param = new JSONObject();
			// rId is null until a prescription lookup returns SF "1", and is cleared when a lookup
			// starts and after each save; a save without it is refused. Typing a different number
			// without Enter after a successful lookup still leaves that lookup's rId in place.
			if (rId == null) {
				showToast("请扫描处方号!");
				rcEdit.requestFocus();
				return;
			}
			param.put("rId", rId);
			param.put("t", "2");
			param.put("e", SessionModel.getInstant().employee.getEmployeeId());
			param.put("PA", mlEdit.getText());
			param.put("AA", realEdit.getText());
			param.put("ps", flag);
			// pr is URL-encoded as UTF-8 and the encoded text is stored back into pr; for example,
			// "a b" becomes "a+b". Each dialog sets pr again before calling this method.
			param.put("pr", pr = URLEncoder.encode(pr, "UTF-8"));
			param.put("ak", 0);
			Log.e("", param.toString());
			progress("正在保存，请稍候...");
			post(Constant.URL + "15", param.toString(), new HttpCallback() {

				@Override
				public void success(final String data) {
					if (data != null) {
						try {
							final JSONObject res = new JSONObject(data);
							// A reply of "-1" keeps the form so the user can save again; "1"
							// clears it, and any other SF leaves the form unchanged.
							if (res.getString("SF").equals("-1")) {// 网络异常
								showToast("网络异常，请重新保存!");
							} else if (res.getString("SF").equals("1")) {// 成功
								showToast("保存成功！");
								clearText();
							}
						} catch (final JSONException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void returned() {
					progress_hide();
				}
			});
		} catch (final UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (final JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resets the fields and rId so the next save needs a new lookup; pf, ck, pr and flag keep
	 * their values until the next lookup or dialog changes them.
	 */
	private void clearText() {
		rcEdit.setText("");
		rId = null;
		rcinfoText.setText("");
		mlEdit.setText("");
		realEdit.setText("");
		mText.setText("");
		rcEdit.requestFocus();
	}

}
