/*
 * Bag review screen: a bag's prescription code arrives either typed with Enter or from the camera
 * scanner, and search posts it with the employee id to the endpoint built from Constant.URL plus
 * 119. On start, getNum fetches the employee's count of completed reviews from the endpoint built
 * with 118 and shows it. Each later successful review raises that shown count by one locally. Both
 * requests share one progress dialog and judge success by the reply's "SF" field.
 */
package com.bradevel.tisane.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

//复核
public class ReviewBag extends BaseActivity {
	private EditText recipeEdit;
	private TextView textUser;
	private ImageView backImage;
	private ImageView scanImage;
	private TextView workNum;
	private ProgressDialog pd;
	/**
	 * Null until the count request succeeds; search counts from zero when it is still null.
	 */
	private Integer num;
	/**
	 * Consumes both the press and the release of Enter so the field never handles it, but searches
	 * only on release to avoid a double query.
	 */
	private View.OnKeyListener recipeScan = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					search();
				}
				return true;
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
	 * Loads the count last, after the views and the dialog it writes to exist.
	 */
	private void initView(){
		setContentView(R.layout.activity_review_bag);
		pd = new ProgressDialog(this);
		recipeEdit=(EditText)findViewById(R.id.sys_recipe_code_scan);
		textUser=(TextView)findViewById(R.id.text_user);
		workNum=(TextView)findViewById(R.id.work_num);
		scanImage=(ImageView)findViewById(R.id.scan_image);
		backImage=(ImageView)findViewById(R.id.backImage);
		scanImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent startIntent = new Intent();
				startIntent.setClass(ReviewBag.this, CodeScanner.class);
				startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request code 1 is the scanner result, handled in onActivityResult.
				startActivityForResult(startIntent, 1);
			}
		});
		backImage.setOnClickListener(backonClickListener);
		recipeEdit.setOnKeyListener(recipeScan);
		preventKeyboard(recipeEdit);
		textUser.setText(SessionModel.getInstant().employee.getEmployeeName());
		getNum();
	}


	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanned code goes through the same search as a code typed with Enter.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			recipeEdit.setText(data.getExtras().getString("result"));
			search();
		}
	}


	private void search() {
		pd.setMessage("正在查询，请稍后..");
		pd.show();
		// Empty input is rejected locally with a warning and the failure sound, and the dialog
		// shown above is cancelled.
		if(recipeEdit.getText()==null||recipeEdit.getText().toString().equals("")){
			MyToast.showWarning(this,"请扫描处方条码", Color.RED);
			playsong(false);
			pd.cancel();
			recipeEdit.setText("");
			return;
		}

		JsonObject object=new JsonObject();
		object.addProperty("EI",SessionModel.getInstant().employee.getEmployeeId());
		object.addProperty("rc",recipeEdit.getText().toString());
		HttpUtils.post(Constant.URL+119,object.toString(),result -> {
			pd.cancel();
			JsonObject rs =  result.getAsJsonObject();
			Log.e("object ",rs.toString());
			if(MyToast.hasErrorMsg(this,result)){
				recipeEdit.setText("");
				playsong(false);
				return;
			}

			// SF may arrive as a JSON string or a number; toString keeps a string's quotes, so "1"
			// becomes "\"1\"", and stripping the quotes makes both forms equal "1".
			if("1".equals(rs.get("SF").toString().replace("\"","") )){
				// For example, if getNum loaded 4, a success shows 5.
				num=(num==null?0:num)+1;
				workNum.setText(num+"");
				playsong(true);
				MyToast.showWarning(this,"操作成功", Color.GREEN);
				recipeEdit.setText("");
			}else{
				recipeEdit.setText("");
				playsong(false);
				MyToast.showWarning(this,"操作失败", Color.RED);
			}
		});
	}
	/**
	 * Updates the counter only when SF is 1 and a count is present; otherwise the label keeps its
	 * layout text and num stays null.
	 */
	private void getNum(){
		pd.setMessage("正在查询，请稍后..");
		pd.show();
		JsonObject object=new JsonObject();
		object.addProperty("EI",SessionModel.getInstant().employee.getEmployeeId());
		HttpUtils.post(Constant.URL+118,object.toString(),result -> {
			pd.cancel();
			JsonObject rs =  result.getAsJsonObject();
			Log.e("object ",rs.toString());
			if(MyToast.hasErrorMsg(this,result)){
				recipeEdit.setText("");
				return;
			}
			if("1".equals(rs.get("SF").toString().replace("\"","") )&&rs.get("count")!=null){
				num=rs.get("count").getAsInt();
				workNum.setText(num+"");
			}
		});
	}


}
