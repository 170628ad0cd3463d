/*
 * Shows the detail list for one exception type, built from the type and JSON list in the launching
 * intent. getDetailData parses the list into one of three lists. Type 11 gives bucket codes with
 * times, type 12 gives area names with times, and types 13 to 15 give group rows each followed by
 * its case rows. setDiffAdapter then picks the first non-empty list and pairs it with its adapter
 * and layout. Types 11 and 12 also show a caption bar.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.AbnormalTipsDetailAdapter1;
import com.bradevel.tisane.util.AbnormalTipsDetailAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbnormalTipsDetailActivity extends BaseActivity {
	//异常提醒列表
	private ListView detail_listView;
	private ImageView backImage;
	
	private TextView hidden;
	private RelativeLayout hiddenWrap;
	/**
	 * Filled only for type 11, the next list only for type 12, and the third only for types 13 to
	 * 15.
	 */
	List<Map<String,String>> dataList1 = new ArrayList<Map<String,String>>();
	List<Map<String,String>> dataList2 = new ArrayList<Map<String,String>>();
	List<Map<String,String>> dataList3 = new ArrayList<Map<String,String>>();
	// 退回方法
	private View.OnClickListener backonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AbnormalTipsDetailActivity.this.finish();
		}
	};

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		// Must run before setContentView, or Android throws AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_abnormal_tips_detail);
		detail_listView = (ListView) findViewById(R.id.detail_listView);
		backImage = (ImageView) findViewById(R.id.backImage);
		hidden = (TextView) findViewById(R.id.hidden);
		hiddenWrap = (RelativeLayout) findViewById(R.id.hiddenWrap);
		backImage.setOnClickListener(this.backonClickListener);

		// Views must be found first, since getDetailData writes to hidden and hiddenWrap.
		getDetailData();
	}
	private void getDetailData(){
		Intent i = getIntent();
		String type = i.getStringExtra("type");
		// The type extra must be numeric; a missing extra makes parseInt(null) throw
		// NumberFormatException.
		int flag = Integer.parseInt(type);
		String list = i.getStringExtra("exceptionList");

		if (flag == 11) {
			hidden.setText("检查区踢出");
			hiddenWrap.setVisibility(View.VISIBLE);
		}else if (flag == 12) {
			hidden.setText("待行区满");
			hiddenWrap.setVisibility(View.VISIBLE);
		}else{
			hiddenWrap.setVisibility(View.GONE);
		}
		// The list extra must be present. An empty string skips parsing, so all three lists stay
		// empty and setDiffAdapter sets no adapter.
		if(list.length() != 0){
			Log.e(this.getClass().getName(),list);
			JsonParser jsonParsers = new JsonParser();  
    		// Invalid JSON makes parse throw JsonSyntaxException, and a non-array makes
    		// getAsJsonArray throw IllegalStateException.
    		JsonArray rootAry = jsonParsers.parse(list).getAsJsonArray();
    		if (flag == 11) {
				for (int i1 = 0; i1 < rootAry.size(); i1++) {

					Map<String,String> atitem = new HashMap<String,String>();
					// Type 11 needs both keys with non-null values. A missing key throws
					// NullPointerException, and JSON null makes getAsString throw
					// UnsupportedOperationException.
					String exceptionTime = rootAry.get(i1).getAsJsonObject().get("exceptionTimeVo").getAsString();
					String bucketCode = rootAry.get(i1).getAsJsonObject().get("bucketCode").getAsString();
					atitem.put("bucketCode", bucketCode);
					atitem.put("exceptionTime", exceptionTime);
					dataList1.add(atitem);
				}
				
			}else if(flag == 12){
				for (int i1 = 0; i1 < rootAry.size(); i1++) {
					Map<String,String> atitem = new HashMap<String,String>();
					
					JsonObject dataCvs = rootAry.get(i1).getAsJsonObject();
					// Type 12 turns JSON null into empty text, but the keys must exist, since
					// isJsonNull is called on the result of get.
					String areaName = dataCvs.get("areaName").isJsonNull()?"":dataCvs.get("areaName").getAsString();
					String exceptionTime = dataCvs.get("exceptionTimeVo").isJsonNull()?"":dataCvs.get("exceptionTimeVo").getAsString();
					
					atitem.put("areaName", areaName);
					atitem.put("exceptionTime", exceptionTime);
					
					dataList2.add(atitem);
				}
			}else if (flag == 13 || flag == 14 || flag == 15) {
				
				JsonArray rootInnerAry = new JsonArray();
				
				// Each outer element adds one group row and then its case rows, so dataList3
				// interleaves them. For example, groups with 2 and 1 cases give five rows: group,
				// case, case, group, case.
				for (int j = 0; j < rootAry.size(); j++) {
					Map<String,String> atitem = new HashMap<String,String>();
					String name = rootAry.get(j).getAsJsonObject().get("name").getAsString();
					String exceptionName = rootAry.get(j).getAsJsonObject().get("exceptionName").getAsString();
					// The case list must be a JSON array, or getAsJsonArray throws
					// IllegalStateException.
					rootInnerAry = jsonParsers.parse(rootAry.get(j).getAsJsonObject().get("exceptionCaseList").toString()).getAsJsonArray();  

					atitem.put("exceptionName", exceptionName);
					// The type is stored as text only on group rows, where it is bound to
					// hiddenType.
					atitem.put("type", String.valueOf(flag));
					atitem.put("name", name);
					dataList3.add(atitem);
					if (null==rootInnerAry.toString()) {
						continue;
					}
					int innerLen = rootInnerAry.size();
					for (int i1 = 0; i1 < innerLen; i1++) {

						Map<String,String> atitem1 = new HashMap<String,String>();
						JsonObject obj = jsonParsers.parse(rootInnerAry.get(i1).getAsJsonObject().toString()).getAsJsonObject();
						String bucketCode = "";
						// Type 15 reads machineCode but stores it under bucketCode, so the same
						// column of the row layout shows it.
						if (flag == 15) {//类型15时显示设备编码
							bucketCode = obj.get("machineCode").getAsString();
						}else{
							bucketCode = obj.get("bucketCode").getAsString();
						}
						// finishTime must be numeric, since getAsInt throws NumberFormatException
						// otherwise; it is stored as decimal text.
						int finishTime = obj.get("finishTime").getAsInt();
						String exceptionTime = obj.get("exceptionTimeVo").getAsString();
							
						atitem1.put("bucketCode", bucketCode);
						atitem1.put("finishTime", String.valueOf(finishTime));
						atitem1.put("exceptionTime", exceptionTime);
						dataList3.add(atitem1);

					}
				}
				
			}
    		
			
		}
		// Runs even when nothing was parsed, in which case no adapter is set.
		setDiffAdapter();
	}
	
	private void setDiffAdapter(){
		// Each type fills at most one list, so at most one branch matches. A type outside 11 to 15
		// fills none and leaves the list view without an adapter.
		if (dataList1.size()>0) {
			AbnormalTipsDetailAdapter1 Adapter  = new AbnormalTipsDetailAdapter1(
					this, dataList1,
					R.layout.abnormal_tips_detail_item1, new String[] { "bucketCode",
					"exceptionTime"}, new int[] { R.id.item1, R.id.item2 ,});
			detail_listView.setAdapter(Adapter);
			
		}else if(dataList2.size()>0){
			// Area rows reuse the first adapter and layout, with areaName in the first column
			// where bucket rows show bucketCode.
			AbnormalTipsDetailAdapter1 Adapter  = new AbnormalTipsDetailAdapter1(
					this, dataList2,
					R.layout.abnormal_tips_detail_item1, new String[] { "areaName",
					"exceptionTime"}, new int[] { R.id.item1, R.id.item2 ,});

			detail_listView.setAdapter(Adapter);
		}else if(dataList3.size()>0){
			// Group rows and case rows each lack the other's keys, so every row fills only some of
			// the six bound views.
			AbnormalTipsDetailAdapter2 Adapter  = new AbnormalTipsDetailAdapter2(
					this, dataList3,
					R.layout.abnormal_tips_detail_item2, new String[] {"exceptionName","type","name", "bucketCode",
					"finishTime","exceptionTime"}, new int[] {R.id.exceptionName,R.id.hiddenType, R.id.detailName , R.id.bucketCode,
	                R.id.finishTime,
					R.id.exceptionTime});
			detail_listView.setAdapter(Adapter);
		}
		
	}


}
