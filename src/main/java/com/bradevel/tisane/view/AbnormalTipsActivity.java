/*
 * Shows the current employee's exception reminders, fetched by a POST, as a list of type
 * summaries. Tapping a summary refetches with that type and opens the detail screen, passing the
 * returned list as JSON text. Both paths share getData: flag 0 fills this screen's list, and any
 * other flag jumps to the detail page. The posting, progress dialog and error check come from
 * BaseActivity.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.AbnormalTipsAdapter;
import com.bradevel.tisane.util.AbnormalTipsItem;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbnormalTipsActivity extends BaseActivity {
	//异常提醒列表
	private ListView abnormal_listview;
	//异常信息栏空提示
	private TextView empty_tips;
	private ImageView backImage;
	
	/**
	 * fillData appends rows here, and nothing in this class clears the list.
	 */
	List<Map<String,Object>> dataList = new ArrayList<Map<String,Object>>();
	// 退回方法
	private View.OnClickListener backonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AbnormalTipsActivity.this.finish();
		}
	};
	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_abnormal_tips);
		initialViews();
		// The first load uses flag 0, so the response fills the summary list.
		getData(0);
	}

	private void initialViews(){
		abnormal_listview = (ListView) findViewById(R.id
				.abnormal_listview);
		empty_tips = (TextView) findViewById(R.id.empty_tips);
		backImage = (ImageView) findViewById(R.id.backImage);
		backImage.setOnClickListener(this.backonClickListener);
		abnormal_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The exceptionType TextView holds the item's type, bound through the key-to-id
				// mapping in fillData. Integer.valueOf throws NumberFormatException if that text
				// is not an integer.
				String type = (String) ((TextView)view.findViewById(R.id.exceptionType)).getText();
				int typeFlag = Integer.valueOf(type);
				AbnormalTipsActivity.this.getData(typeFlag);
			}
		});
	}
	
	/**
	 * 请求异常提醒信息
	 * @param flag 是否请求详细信息
	 * 			 0 不请求，>0有值时请求，值代表请求类型
	 * 	
	 */
	private void getData(final int flag){
		JsonObject param = new JsonObject();
		// An employee must already be set on SessionModel before this screen opens.
		param.addProperty("id", SessionModel.getInstant().employee.getEmployeeId());
		param.addProperty("type", flag);
		// The loading dialog is hidden in the returned callback.
		progress("loading...");
		String url=Constant.URL+"73";
		AbnormalTipsActivity.this.post(url, param.toString(), new HttpCallback() {
			@Override
			public void returned() {
				AbnormalTipsActivity.this.progress_hide();

			}
			@Override
			public void success(String result) {
				// A null response ends the request without changing the screen.
				if (null==result) {
					return;
				}
				try {
					JSONObject object = new JSONObject(result);
					Log.e("object ",object.toString());

					if (hasErrorMsg(object)) {
						return;
					}
					// Stripping quotes makes a string "1" and a number 1 both match; any other SF
					// value leaves the screen unchanged.
					String sf = object.get("SF").toString().replace("\"", "");
					if ("1".equals(sf)) {
						// An empty string shows the empty tip. An empty JSON array prints as "[]"
						// (length 2), so it goes on to fillData, adds no rows, and the tip stays
						// hidden.
						if (object.get("exceptionList").toString().replace("\"","").length() != 0) {
							// 当加载详细信息时，跳转界面，
							JSONArray objectList = object.getJSONArray("exceptionList");
							if (flag!=0) {
								jumpToDetailPage(objectList, String.valueOf(flag));
							}else{
								fillData(objectList);
							}
							
						}else{
							empty_tips.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		

	}
	
	/**
	 * The list goes as JSON text and the type as a String; the detail screen parses both back.
	 */
	private void jumpToDetailPage(JSONArray list,String type){
		Intent intent = new Intent();
		intent.setClass(this, AbnormalTipsDetailActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("exceptionList", list.toString());
		startActivity(intent);
	}
	
	/**
	 * Each element is parsed with Gson into AbnormalTipsItem, and only its name, type and count
	 * are kept. The adapter then binds them by key.
	 */
	private void fillData(JSONArray list){
		int len = list.length();
		try {
			for (int i = 0; i < len; i++) {
				Map<String, Object> atitem = new HashMap<String, Object>();
				JSONObject oo = list.getJSONObject(i);
				if (null==oo) {
					continue;
				}
				AbnormalTipsItem obj = (AbnormalTipsItem) new Gson().fromJson(
						oo.toString(), AbnormalTipsItem.class);
			
				String name = obj.getExceptionName();
				int type = obj.getExceptionType();
				int myNum = obj.getNum();
				
				atitem.put("exceptionName", name);
				atitem.put("exceptionType", type);
				atitem.put("num", myNum);
				

				dataList.add(atitem);

			}
			
			// The keys map in order to exceptionName, exceptionType and abnormalNum. The click
			// listener reads the type back from exceptionType.
			AbnormalTipsAdapter abnm = new AbnormalTipsAdapter(
					AbnormalTipsActivity.this, dataList,
					R.layout.abnormaltipslist, new String[] {"exceptionName",
							"exceptionType","num" }, new int[] {
							R.id.exceptionName, R.id.exceptionType, R.id.abnormalNum});
			abnormal_listview.setAdapter(abnm);
			

		} catch (JSONException e) {
			// A parse failure partway keeps the rows already added to dataList, but no adapter is
			// set.
			e.printStackTrace();
		}
	}
	

}
