/*
 * Review screen for one prescription, opened by another screen that passes its code, name,
 * quantity, pack count and numeric id as intent extras. The operator scans the bag label with a
 * hardware scanner and Enter, or with the camera scanner activity; the scanned text must equal the
 * prescription id before anything is sent. A match posts the prescription code from the "rc" extra
 * with the employee id to the endpoint built from Constant.URL plus 521. The reply's "SF" field
 * then picks between a network-error toast, a server message, or a success toast that closes the
 * screen. The label field keeps focus throughout so scans land in it.
 */
package com.bradevel.tisane.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PreferenceHelper;
import com.bradevel.tisane.util.SessionModel;

//复核
public class ReviewMedActivity extends BaseActivity {
	private EditText rceditText;
	private ImageView backImage;
	private TextView rn,rc,qp;
	private ProgressDialog pd;
	private String rcTit;
	private Button scanBtn;
	/**
	 * Holds the id extra as text so it can be compared directly with the scanned label string.
	 */
	private String recipeId="";
	PreferenceHelper preferenceHelper;
	private Handler handler;
	/**
	 * Returns search's result, which is always false, so the Enter release is never reported as
	 * consumed.
	 */
	View.OnKeyListener onKey = new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_ENTER) &&(event.getAction() == KeyEvent.ACTION_UP))  //修改回车键功能
			{
					return search();
			}
			return false;
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		preferenceHelper=PreferenceHelper.getInstance(getApplicationContext());
		setContentView(R.layout.activity_reviewmed);

		rceditText=(EditText)findViewById(R.id.rcEdit);
		rc=(TextView)findViewById(R.id.rc);
		rn=(TextView)findViewById(R.id.rn);
		qp=(TextView)findViewById(R.id.qp);
		Intent intent= getIntent();
		rcTit=intent.getStringExtra("rc");
		String rnTit=intent.getStringExtra("rn");
		String qut=intent.getStringExtra("q");
		String pck=intent.getStringExtra("p");
		// A missing id extra yields "0", so only a label reading 0 would match.
		recipeId=intent.getIntExtra("id", 0)+"";
		// Shows quantity and pack count with their unit characters; for example, extras 3 and 6
		// give "3帖6包", and a missing extra appears as "null".
		String qp1=qut+"帖"+pck+"包";
		rc.setText(rcTit);
		rn.setText(rnTit);
		qp.setText(qp1);
		scanBtn=(Button)findViewById(R.id.scan_btn);
		scanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent startIntent = new Intent();
					startIntent.setClass(ReviewMedActivity.this, CodeScanner.class);
					startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(startIntent, 1);
			}
		});
		
		
		rceditText.requestFocus();
		backImage=(ImageView)findViewById(R.id.backImage);
		preventKeyboard(rceditText);
		// Takes focus back whenever it is lost, so scanner keystrokes always reach this field.
		rceditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					rceditText.setFocusable(true);
					rceditText.setFocusableInTouchMode(true);
					rceditText.requestFocus();
				}
				
			}
		});
		rceditText.setOnKeyListener(onKey);
		pd=new ProgressDialog(this);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ReviewMedActivity.this.finish();
			}
		});
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==1){
					String str= msg.getData().getString("str");
					try
					{
						rceditText.setText("");
						JsonObject object =  new JsonParser().parse(str).getAsJsonObject();
						if(object.get("SF").getAsString().equals("-1"))
						{
							pd.cancel();
					        playsong(false);
					        showToast("网络异常，请检查网络!", Color.RED);		
						}
						else if(object.get("SF").getAsString().equals("0"))
						{
							pd.cancel();
							if(MyToast.hasErrorMsg(ReviewMedActivity.this,object)){
								playsong(false);
								return;
							}
							rceditText.requestFocus();
						}else if(object.get("SF").getAsString().equals("1")){
							if(MyToast.hasErrorMsg(ReviewMedActivity.this,object)){
								playsong(false);
								pd.cancel();
								return;
							}
							showToast("复核成功", Color.GREEN);
							playsong(true);
							ReviewMedActivity.this.finish();
						}
					}
					catch (JsonIOException e)
					{
						e.printStackTrace();
					}
				}	
			}
			
		};
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings menu item simply closes the screen.
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
private boolean search(){
	// Trims the text and drops line breaks a scanner may append, so "1024\n" becomes "1024".
	String  rc=rceditText.getText().toString().trim().replace("\n", "");
	if(rc.equals(""))
		return false;
	// A mismatched label is rejected locally: the field is cleared, a red warning is shown and
	// nothing is posted.
	if(!rc.equals(recipeId))
	{
		rceditText.setText("");
        showToast("标签与处方号不一致，请核对后重新扫描", Color.RED);
        playsong(false);
		return false;
	}
	progress("正在查询，请稍后..");
	// The request carries the prescription code from the intent, not the scanned text, which
	// serves only for the match check.
	HttpUtils.post(Constant.URL + 521,new ParamMap().attr("rc",rcTit).attr("EI",SessionModel.getInstant().employee.getEmployeeId()).toJSONString(),new HttpCallback() {
		@Override
		public void success(String result) {
			try
			{
			 rceditText.setText("");
			 JsonObject object =  new JsonParser().parse(result).getAsJsonObject();
			// SF -1 is reported as a network error with the failure sound.
			if(object.get("SF").getAsString().equals("-1"))
			{
				pd.cancel();
				playsong(false);
				showToast("网络异常，请检查网络!", Color.RED);		
			}
			else if(object.get("SF").getAsString().equals("0"))
			{
				// For SF 0, a server message is shown with the failure sound; with no message, the
				// field simply regains focus.
				pd.cancel();
				if(MyToast.hasErrorMsg(ReviewMedActivity.this,object)){
					playsong(false);
					return;
				}
				rceditText.requestFocus();
			}else if(object.get("SF").getAsString().equals("1")){
				// SF 1 still counts as failure if the reply carries an error message; otherwise
				// the review succeeds and the screen finishes, returning to the caller.
				if(MyToast.hasErrorMsg(ReviewMedActivity.this,object)){
					playsong(false);
					pd.cancel();
					return;
				}
				showToast("复核成功", Color.GREEN);
				playsong(true);
				ReviewMedActivity.this.finish();
			}
			}
			catch (RuntimeException e)
			{
				// Malformed JSON or a missing SF field throws a runtime exception that is only
				// logged, leaving the screen as it is.
				e.printStackTrace();
			}
		}

		@Override
		public void returned() {
			 // Hides the progress indicator started before the post.
			 progress_hide();
		}
	});
	// Returns before the reply arrives, so the value never reflects the review outcome.
	return false;
}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the camera scanner; a non-null result is put in the field and checked
		// just like a typed scan.
		if(requestCode == 1){
			if(resultCode == RESULT_OK){
				Bundle bundle = data.getExtras();
				//显示扫描到的内容
				if(null != bundle.getString("result")){
					rceditText.setText(bundle.getString("result"));
					search();
				}

			}
		}
	}

	//Toast方法
	private void showToast(String msg,int tColor)
	{
        // Builds a long, centered toast from the mytoast layout so the text color can be set.
        Toast toast=new Toast(this);
        View toastRoot=LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView tView=(TextView)toastRoot.findViewById(R.id.text);
        tView.setText(msg);
        tView.setTextColor(tColor);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();		
	}
}
