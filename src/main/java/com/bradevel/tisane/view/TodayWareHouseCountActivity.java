/*
 * Lists today's stock-count bills and lets the user pick one to load, returning its id to the
 * calling activity. The caller passes the allowed warehouses as a "{name=id, ...}" string extra,
 * which mapStringToMap turns into an id-to-name map. A GET to endpoint 37 then fills req_list with
 * one display map per bill and binds it through TodayWareHouseCountAdapter. Tapping a bill whose
 * warehouse id is missing from that map only shows a red toast. Otherwise a confirmation dialog
 * sets RESULT_OK with the bill id and finishes.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.TodayWareHouseCountAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TodayWareHouseCountActivity extends BaseActivity{

	private ListView list;
	private ImageView backImage;
	/**
	 * Maps warehouse id to name for the warehouses the caller allows; whether a bill's warehouse
	 * id is present here alone decides whether the bill can be loaded.
	 */
	private Map<Integer, String> ckIds;
	/**
	 * Display rows, one HashMap per bill, read by list position in the click handler. Entries are
	 * only appended here, never cleared.
	 */
	private List req_list=new ArrayList();

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_today_warehousecount);
		backImage=(ImageView) findViewById(R.id.backImage);
		list=(ListView) findViewById(R.id.list);

		String str_ckIds=getIntent().getStringExtra("ckIds");
		// The extra must be present, because mapStringToMap calls substring on it directly.
		ckIds=mapStringToMap(str_ckIds);
		Log.d("ckIds ===>",ckIds.toString());

		backImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id){
				final Map item=(Map)req_list.get(position);
				// warehouseId is stored as a string in the row map, so it is converted back to
				// Integer to match the keys of ckIds.
				final Integer warehouseId=Integer.valueOf(item.get("warehouseId").toString());
				String warehouseName=(String)item.get("warehouseName");
				if(ckIds.get(warehouseId)==null){
					TodayWareHouseCountActivity.this.showToast(warehouseName+"已停用,无法载入",Color.RED);
				}else{
					new AlertDialog.Builder(TodayWareHouseCountActivity.this).setTitle("请确认").setMessage("是否载入该盘点单").setPositiveButton("确定",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							// Only the bill id goes back, as the string extra billId.
							String billId=(String)item.get("id");
							Intent intent=new Intent();
							intent.putExtra("billId",billId);
							setResult(Activity.RESULT_OK,intent);
							finish();
						}
					}).setNegativeButton("取消",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){}
					}).create().show();
				}
			}
		});

		String url=Constant.URL+"37";
		HttpUtils.get(url,new HttpCallback(){
			@Override
			public void success(String result){
				JSONObject obj=JSON.parseObject(result);
				if(obj==null)return;
				// The status flag is written to the shared static Constant.SF, so any other code
				// reading it sees this response's value.
				Constant.SF=obj.getString("SF");
				Log.d("result ====>",obj.toString());
				if("1".equals(Constant.SF)){
					JSONArray cbl=obj.getJSONArray("cbl");
					// An empty list only triggers a warning; the adapter is still built below from
					// whatever req_list holds.
					if(cbl.size()==0){
						TodayWareHouseCountActivity.this.showToast("今天还没有盘点单",Color.RED);
					}
					Map thisStorage=null;
					for(int i=0;i<cbl.size();i++){
						JSONObject thisCbl=cbl.getJSONObject(i);
						thisStorage=new HashMap();
						thisStorage.put("id",thisCbl.getString("id"));
						thisStorage.put("billCode",thisCbl.getString("billCode"));
						thisStorage.put("warehouseName",thisCbl.getString("warehouseName"));
						thisStorage.put("warehouseId",thisCbl.getString("warehouseId"));
						thisStorage.put("creatorName",thisCbl.getString("creatorName"));
						// The millisecond timestamp is reduced to a date in yyyy-MM-dd form.
						thisStorage.put("createTime",TodayWareHouseCountActivity.getDateToString(thisCbl.getLong("createTime"),"yyyy-MM-dd"));
						// Appending "" turns a missing field into the string "null", which both
						// name lookups map to an empty label instead of failing.
						thisStorage.put("checkTypeName",TodayWareHouseCountActivity.getCheckTypeName(thisCbl.get("checkType")+""));
						thisStorage.put("checkStateName",TodayWareHouseCountActivity.getCheckStateName(thisCbl.get("checkState")+""));
						req_list.add(thisStorage);
					}
					// Keys and view ids pair by position, so checkTypeName fills drugstoreName and
					// checkStateName fills shippingStateName.
					TodayWareHouseCountAdapter adapter=new TodayWareHouseCountAdapter(TodayWareHouseCountActivity.this,req_list,R.layout.todaywarehousecountlist,new String[] {"billCode","warehouseName","creatorName","createTime","checkTypeName","checkStateName"},new int[] {R.id.billCode,R.id.warehouseName,R.id.creatorName,R.id.createTime,R.id.drugstoreName,R.id.shippingStateName});
					list.setAdapter(adapter);
				}else{
					// Replies whose SF is not "1" are passed to MyToast.hasErrorMsg to be shown.
					MyToast.hasErrorMsg(TodayWareHouseCountActivity.this,obj);
				}
			}

			@Override
			public void returned(){}
		});
		
	}

	/**
	 * 解析形如 {name=id, ...} 的字符串，得到 id 到名称的映射
	 */
	public static Map<Integer, String> mapStringToMap(String str) {

        // Drops the surrounding braces, so the input must be at least two characters long. "{}"
        // leaves an empty string, whose single piece has no "=" and is skipped, giving an empty
        // map.
        str = str.substring(1, str.length() - 1);

        String[] strs = str.split(",");

        Map<Integer, String> map = new HashMap<Integer, String>();

        for (String string : strs) {

             // Spaces are removed before splitting, so "{Main = 3, Side=7}" gives 3→"Main" and
             // 7→"Side".
             String[] pair = string.replaceAll(" ", "").split("=");

             // A pair with an empty side is skipped. An id that is not an integer makes
             // Integer.valueOf throw NumberFormatException, and a repeated id keeps the last name
             // put.
             if (pair.length > 1 && !pair[0].equals("") && !pair[1].equals("")) {

                 String value = pair[0];   //得到value值
                 map.put(Integer.valueOf(pair[1]), value);
             }
        }

      return map;

    }

	/**
	 * Types 1 and 2 both give the warehouse label, and 3 and 4 the pharmacy label. Anything else,
	 * including "null", gives an empty label; a null argument throws because equals is called on
	 * it.
	 */
	public static String getCheckTypeName(String checkType) {
		if (checkType.equals("1")) {
			return "仓库";
		} else if (checkType.equals("2")) {
			return "仓库";
		} else if (checkType.equals("3")) {
			return "药房";
		} else if (checkType.equals("4")) {
			return "药房";
		} else {
			return "";
		}
	}

	/**
	 * 1 gives the unreviewed label, 2 the reviewed label and 999 the voided label; any other code
	 * gives an empty label.
	 */
	public static String getCheckStateName(String checkState){
		if(checkState.equals("1")){
			return "未审核";
		}else if(checkState.equals("2")){
			return "已审核";
		}else if(checkState.equals("999")){
			return "已作废";
		}else{
			return "";
		}
	}
	/**
	 * 将时间戳转换为时间
	 */
	public static String getDateToString(long milSecond, String pattern) {
		// Formats in the device's default time zone and locale, so the same timestamp can show a
		// different date on another device.
		Date date = new Date(milSecond);
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(date);
	}

	private void showToast(String resp_msg,int color){
		// A Toast with a custom view so the text can be coloured; it is centred and shown for the
		// long duration.
		Toast toast=new Toast(this);
		View view=LayoutInflater.from(this).inflate(R.layout.mytoast,null);
		TextView text=(TextView) view.findViewById(R.id.text);
		text.setText(resp_msg);
		text.setTextColor(color);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER,0,0);
		toast.show();
	}

	/**
	 * Finishes without setResult, so the caller receives RESULT_CANCELED and no billId.
	 */
	public void onBackPressed() {
		finish();
	}

}
