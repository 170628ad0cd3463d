/*
 * Lists the stocktake count requests for the logged-in employee. `load` posts the employee id to
 * the "216" endpoint, and `refreshView` maps the response's "result" array into `InventoryData`
 * rows. It then hands those rows to the list adapter and writes their count into a label. The
 * refresh button reruns `load`, replacing the whole list each time.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InventoryApplyListActivity extends BaseActivity {
	private ListViewAdapter<InventoryData> listAdapter;
	private ListView list;
	private TextView list_info;
	/**
	 * One static formatter shared by every row, showing only month/day and hour:minute.
	 */
	private static SimpleDateFormat sdf=new SimpleDateFormat("MM/dd HH:mm");

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
		//去除标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_inventory_apply_list);
		findViewById(R.id.bnt_back).setOnClickListener(e->finish());
		findViewById(R.id.btn_refresh).setOnClickListener(e->load());
		list=(ListView)findViewById(R.id.list);
		list.setAdapter(listAdapter=new ListViewAdapter<InventoryData>(this,R.layout.activity_inventory_apply_list_item){
			@Override
			public void fillRow(View list_item, InventoryData item) {
				((TextView)list_item.findViewById(R.id.text_medicine)).setText(item.medicineName);
				((TextView)list_item.findViewById(R.id.text_standard_name)).setText(item.standardName);
				((TextView)list_item.findViewById(R.id.text_warehouse_name)).setText(item.warehouseName);
				((TextView)list_item.findViewById(R.id.text_store)).setText("库: "+item.stockValue+item.standard);
				((TextView)list_item.findViewById(R.id.text_check)).setText("盘: "+item.actualValue+item.standard);
				((TextView)list_item.findViewById(R.id.text_status)).setText(item.checkState==null||item.checkState==0?"未审核":"已审核");
				((TextView)list_item.findViewById(R.id.text_date)).setText("申请: "+(item.createTime==null?"":sdf.format(item.createTime)));
			}
		});
		list_info=(TextView)findViewById(R.id.list_info);
		load();
	}

	private void load(){
		progress("查询...");
		post(Constant.URL+"216",new ParamMap()
				.attr("EI",SessionModel.getInstant().employee.getEmployeeId())
				.toJSONString(),new HttpCallback() {
			@Override
			public void success(String result) {
				// A blank response becomes null, which `refreshView` turns into an empty list.
				JSONObject json=StringUtils.isNotBlank(result)?JSON.parseObject(result):null;
				refreshView(json);
			}
			@Override
			public void returned() {progress_hide();}
		});
	}

	private void refreshView(JSONObject json){
		List<InventoryData> datas=new ArrayList<>();
		// Without a "result" key the empty list is kept, so the old rows are cleared and the label
		// shows 0.
		if(json!=null&&json.containsKey("result")) datas=json.getJSONArray("result").toJavaList(InventoryData.class);
		this.listAdapter.updateDatas(datas);
		list_info.setText("申请盘点药品："+datas.size()+"条");
	}

	/**
	 * Filled by fastjson matching JSON keys to field names; `checkStateName` is not used by
	 * `fillRow`, which derives the status text from `checkState`.
	 */
	public static class InventoryData{
		public Integer medicineId;
		public String medicineName;
		public String standard;
		public String standardName;
		public String warehouseName;
		public Float stockValue;
		public Float actualValue;
		public Integer checkState;
		public Date createTime;
		public String checkStateName;
	}
}
