/*
 * Lists the medicine lines of the recipe held in Constant.reciprId and lets the user delete lines
 * or move the recipe on to the next state. setUpViewAndData loads rows from the server into two
 * parallel lists, list for display maps and rcList for the raw JSON, kept index-aligned;
 * RcListAdapter renders list and calls click for a row button. Deletion posts the row and removes
 * it from both lists once the server agrees. The state button posts the recipe code and, when
 * accepted, hands off to DispenseScanActivity, as back also does. Static fields on Constant carry
 * shared state such as SF, recipeCode and quantity.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.RcListAdapter;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RcListActivity extends BaseActivity implements RcListAdapter.Callback {

	/**
	 * Display maps keyed m, a, t and btn for the adapter; each sits at the same index as its row
	 * in rcList.
	 */
	private List<Map<String,Object>> list = new ArrayList<>();
	/**
	 * Raw row objects, reused as the body of a delete request.
	 */
	private List<JsonObject> rcList = new ArrayList<JsonObject>();
	private ImageView backImage;
	private Button rcBtn;
	/**
	 * One builder shared by all rows; click reuses it for each confirmation dialog, and rows store
	 * it under btn.
	 */
	private AlertDialog.Builder builder =null;
	private SimpleAdapter adapter = null;
	private ListView  recipeList;

	int reciprId = Constant.reciprId;
	private final String SMALL= "小包装调剂";
	private final String DRINK = "饮片调剂";
	private final int TYPE_SMALL = 1;
	private final int TYPE_DRINK = 3;
	private int medType=TYPE_SMALL;
	/**
	 * Maps each package label to its type code: 小包装调剂 to 1 and 饮片调剂 to 3.
	 */
	private Map<String, Integer> map =new HashMap<String, Integer>();
	private boolean isReturn = false;
	
	View.OnClickListener rcListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			changeState();
		}
	};
	
	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rc_list);

		builder = new AlertDialog.Builder(this);

		recipeList = (ListView) this.findViewById(R.id.recipeList);
		backImage = (ImageView) this.findViewById(R.id.backImage);
		rcBtn = (Button) this.findViewById(R.id.rcBtn);
		rcBtn.setOnClickListener(rcListener);
		
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backToDisScan();
			}
		});
		map.put(SMALL, TYPE_SMALL);
		map.put(DRINK, TYPE_DRINK);
		getMedList();
	}

	/**切换状态**/
	private void changeState(){
		JsonObject param = new JsonObject();
		param.addProperty("recipeCode", Constant.recipeCode);
		param.addProperty("employeeId", SessionModel.getInstant().employee.getEmployeeId().toString());
		
		HttpUtils.post(Constant.URL+"51", param.toString(), result->{
			if(result==null){
				MyToast.showWarning(this, "连接远程服务器失败,请重试.");
				return;
			}
			JsonObject data = result.getAsJsonObject();
			// Gson renders a string element with its quotes, so "1" arrives wrapped in quote marks
			// and becomes 1 once they are stripped; the value is kept in Constant.SF, which
			// parseJsonToList also reads.
			Constant.SF = data.get("SF").toString().replace("\"", "");
			// SF of -1 or 0 shows errMsg in red; any other value counts as success and moves to
			// the scan screen with state 1. A missing errMsg prints as null, since ""+null gives
			// that text.
			if("-1".equals(Constant.SF)||"0".equals(Constant.SF)){
				showToast((""+data.get("errMsg")).replace("\"", ""),0xffff0000);
			}else{
				showToast((""+data.get("feedbackMsg")).replace("\"", ""),0xff00ff00);
				Intent intent = new Intent();
				intent.setClass(this, DispenseScanActivity.class);
				intent.putExtra("state", 1);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void getMedList(){
		JsonObject param =new JsonObject();
		// Rows come from Constant.URL plus 49 for the shared recipe id; only SF 1 fills the list,
		// and other values show errMsg.
		param.addProperty("recipeId", reciprId);

		HttpUtils.post(Constant.URL+"49", param.toString(), result->{
			if(result==null){
				MyToast.showWarning(this, "连接远程服务器失败,请重试.");
				return;
			}
			JsonObject data = result.getAsJsonObject();
			String dt = data.get("SF").toString().replace("\"", "");
			if("1".equals(dt)){
				parseJsonToList(data.get("data").getAsJsonArray());
				addAdapter();
			}else{
				showToast((""+data.get("errMsg")).replace("\"", ""),0xffff0000);				
			}
		});
	}
	
	private void parseJsonToList(JsonArray array){
		for(int i=0; i<array.size();i++){
			Map<String, Object> map =new HashMap<String, Object>();
			try {
				// rcList is appended before the fields are read, and the finally block adds the
				// map even if reading throws JsonIOException, so both lists grow for the same
				// entry.
				JsonObject data = (JsonObject) array.get(i);
				rcList.add(data);
				map.put("m", data.get("medicineName").toString().replace("\"", ""));
				map.put("a", data.get("weight").toString().replace("\"", ""));
				map.put("t", data.get("warehouseName").toString().replace("\"", ""));
				// The btn entry holds the shared builder and is added only while Constant.SF is 1.
				if(Constant.SF.equals("1"))
				map.put("btn", builder);
			} catch (JsonIOException e) {
				e.printStackTrace();
			}finally{
				list.add(map);				
			}
		}
	}

	private void addAdapter(){
		// Keys and view ids pair up by position: m to mText, a to aText, t to tText and btn to
		// deBtn; this activity is passed as the click callback.
		adapter = new RcListAdapter(this, 
				list, R.layout.dispachrclist, 
				new String[]{"m","a","t","btn"}, 
				new int[]{R.id.mText, R.id.aText, R.id.tText, R.id.deBtn}, this);
		
		recipeList.setAdapter(adapter);
	}

	/**跳转**/
	private void backToDisScan(){
		Intent intent = new Intent();
		intent.setClass(this, DispenseScanActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always starts DispenseScanActivity without the state extra and finishes this
		// screen.
		backToDisScan();
	}

	@Override
	public void click(View v) {
		// The row button's tag carries its list position, read at click time.
		final int position = (Integer) v.getTag();
		final Object o = list.get(position).get("m");
		final JsonObject jo = rcList.get(position);
		
		builder.setTitle("是否删除"+o)
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// param is the stored row object itself, so recipeId and quantity are
						// added to the entry in rcList as well.
						JsonObject param = jo;
						param.addProperty("recipeId", RcListActivity.this.reciprId);
						param.addProperty("quantity", Constant.quantity);
						
						HttpUtils.post(Constant.URL+"50", param.toString(), result->{
							if(result==null){
								MyToast.showWarning(RcListActivity.this, "连接远程服务器失败,请重试.");
								return;
							}
							JsonObject data = result.getAsJsonObject();
							String data1 = data.get("SF").toString().replace("\"", "");
							if("1".equals(data1)){
								showToast((""+data.get("feedbackMsg")).replace("\"", ""),0xff00ff00);
								// Rows are removed only after the server confirms, at the row's
								// current index, since earlier removals may have shifted it.
								int current = rcList.indexOf(jo);
								if(current>=0){
									rcList.remove(current);
									list.remove(current);
									adapter.notifyDataSetChanged();
								}
							}else{
								showToast((""+data.get("errMsg")).replace("\"", ""),0xffff0000);								
							}
						});
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Cancel only closes the dialog; nothing is posted.
						arg0.cancel();
					}
				}).create().show();
	}
	
	private void showToast(String text, int color) {
		// Builds a centered long toast from the mytoast layout; color is ARGB, so 0xffff0000 gives
		// opaque red for errors and 0xff00ff00 opaque green for feedback.
		Toast toast = new Toast(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.mytoast, null);
		TextView tv = ((TextView) view.findViewById(R.id.text));
		tv.setText(text);
		tv.setTextColor(color);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
}
