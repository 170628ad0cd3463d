/*
 * Dispensing screen: the operator scans a prescription code into a text field, and pressing Enter
 * posts it with the logged-in employee's id to the endpoint built from Constant.URL plus 2. The
 * reply is checked in stages: first a generic error message, then a voided state, then the "rs"
 * result code, which picks a colored centered toast and a success or failure sound. Every path
 * clears the field so the next scan starts empty. initView must run first, through
 * setUpViewAndData, because it creates the progress dialog and views that search uses.
 */
package com.bradevel.tisane.view;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

//备药
public class RecipeScaning extends BaseActivity {
	private EditText recipeEdit;
	private TextView operator;
	private ImageView backImage;
	private ProgressDialog pd;


	/**
	 * Fires search only when Enter is released, so one press queries once; returning false leaves
	 * the event unconsumed.
	 */
	View.OnKeyListener rcListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_ENTER) &&(event.getAction()== KeyEvent.ACTION_UP)){
				search();
			}
			return false;
		}
	};


	private View.OnClickListener backonClickListener = new View.OnClickListener(){
		@Override
		public void onClick(final View v) {
			finish();
		}
	};

	/**
	 * Requires SessionModel to hold a logged-in employee, since that employee's name fills the
	 * operator label.
	 */
	private void initView(){
		setContentView(R.layout.recipe_scanning);
		pd = new ProgressDialog(this);
		recipeEdit=(EditText)findViewById(R.id.recipeEdit);
		 operator=(TextView)findViewById(R.id.operator);
		backImage=(ImageView)findViewById(R.id.backImage);
		backImage.setOnClickListener(backonClickListener);
		recipeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		recipeEdit.setOnKeyListener(rcListener);
		preventKeyboard(recipeEdit);
		recipeEdit.requestFocus();
		operator.setText(SessionModel.getInstant().employee.getEmployeeName());
	}


	/**
	 * The progress dialog is shown before the empty-input check, so that early return must cancel
	 * it.
	 */
	private void search(){
		pd.setMessage("正在查询，请稍后..");
		pd.show();
		if(recipeEdit.getText()==null||recipeEdit.getText().toString().equals("")){
			MyToast.showWarning(this,"请扫描处方号", Color.RED);
			playsong(false);
			pd.cancel();
			recipeEdit.setText("");
			recipeEdit.requestFocus();
			return;
		}
		JsonObject object=new JsonObject();
		object.addProperty("ei",SessionModel.getInstant().employee.getEmployeeId());
		object.addProperty("tm",recipeEdit.getText().toString());
		// The reply handler cancels the dialog before any branch, so every outcome leaves the
		// screen usable.
		HttpUtils.post(Constant.URL+2,object.toString(),result -> {
			pd.cancel();
			JsonObject rs =  result.getAsJsonObject();
			Log.e("object ",rs.toString());
			if(MyToast.hasErrorMsg(this,result)){
				recipeEdit.setText("");
				recipeEdit.requestFocus();
				playsong(false);
				return;
			}

			// State 999 is handled before "rs" is read: it shows an error dialog and returns
			// without refocusing the field.
			if(rs.has("state")&&"999".equals(rs.get("state").getAsString())){
				recipeEdit.setText("");
				showError("处方已作废",false);
				playsong(false);
				return;
			}
				String  res=rs.get("rs").getAsString();
				recipeEdit.setText("");
				recipeEdit.requestFocus();
				// Each code maps to one message; for example "17" shows the not-yet-reviewed
				// warning in red with the failure sound. A code that matches no branch only clears
				// and refocuses the field.
				if(res.equals("n")){
					showToast("该处方不存在!",Color.RED);
					playsong(false);
				}else if(res.equals(String.valueOf(17))){
					showToast("该处方未审方，\n请先审方再配药！",Color.RED);
					playsong(false);
				}else if(res.equals("18")){
					showToast("该处方已被锁定，\n请先解锁再配药！",Color.RED);
					playsong(false);
				}else if(res.equals("0")){
					showToast("该处方刚已配过药，\n请确认你是否重复配药！",Color.RED);
					playsong(false);
				}else if(res.equals("d")){
					showToast("该处方已作废！！",Color.RED);
					// The voided code plays its own sound clip instead of the generic failure
					// sound.
					TcmApplication.play(R.raw.invalid_recipe);
				}else if(res.equals("-1")){
					showToast("服务器异常，请重新扫描!",Color.RED);
					playsong(false);
				}else if(res.equals("1")){
					playsong(true);
					showToast("配药成功!", Color.GREEN);
				}else if(res.equals("2")){
					// Code 2 counts as success but shows the server's own "msg" text.
					showToast(rs.get("msg").getAsString(), Color.GREEN);
					playsong(true);
				}
		});
	}




	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		initView();
	}

	/**
	 * Builds a long, screen-centered toast from the mytoast layout so the text color can signal
	 * the outcome.
	 */
	private  void showToast(String msg,int tColor){
		Toast toast=new Toast(this);
		View toastView=LayoutInflater.from(this).inflate(R.layout.mytoast, null);
		TextView tv_msg=(TextView)toastView.findViewById(R.id.text);
		tv_msg.setText(msg);
		tv_msg.setTextColor(tColor);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
