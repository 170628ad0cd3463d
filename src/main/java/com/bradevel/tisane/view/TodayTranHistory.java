/*
 * Shows the current employee's outbound transfer bills in a list that is fetched once, when the
 * screen is set up. setUpViewAndData builds the adapter and then calls search, which posts the
 * employee id to the server; refresh hands the returned outList to the adapter. Tapping a bill's
 * code row builds that bill's detail lines inside the row's own scroll area. A showState value
 * stored on the bill's JSON object decides whether that area is visible.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TodayTranHistory extends BaseActivity{
    private ListView requisitionList;
    private ListViewAdapter<JSONObject> adapter;
    private ImageView backImage;

    @Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
    	// requestWindowFeature must come before setContentView, because Android refuses window
    	// features once content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.today_tranfer_history);

        requisitionList=findViewById(R.id.requisitionList);
        adapter=new ListViewAdapter<JSONObject>(this,R.layout.today_tranfer_history_item) {
            public void fillRow(View layout,JSONObject item){
                TextView code=layout.findViewById(R.id.code);
                code.setText(item.getString("billCode"));
                // The listener captures this row's item, so the showState it writes stays on the
                // bill object in the adapter data rather than on the reused row view.
                layout.findViewById(R.id.codeLayout).setOnClickListener(v -> {
                    // A bill with no showState yet gets "1" on its first tap, and the last step of
                    // this listener uses that value to make the detail area visible.
                    String sw=item.getString("showState")==null?"1":item.getString("showState")=="1"?"2":"1";
                    item.put("showState",sw);
                    SimpleDateFormat timeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // A missing detail array gives an empty list, so the wrapper below is still
                    // refreshed and the area shows no lines.
                    List<JSONObject> datas=item.getJSONArray("warehouseOutDetailList")!=null?
                            item.getJSONArray("warehouseOutDetailList").toJavaList(JSONObject.class):new ArrayList<>();
                    datas.forEach(d->{
                        // createTime is in epoch milliseconds and is formatted in the device time
                        // zone. A missing value reads as 0 and shows the epoch, e.g. 1970-01-01
                        // 00:00 in UTC.
                        d.put("dateTime",timeFormat.format(new Date(d.getLongValue("createTime"))));
                    });
                    // A new wrapper over the row's scrollView is created on every tap and filled
                    // from the freshly built list, so the detail rows are rebuilt each time.
                    ListViewWrapper<JSONObject> wrap=new ListViewWrapper<JSONObject>((ViewGroup)layout.findViewById(R.id.scrollView),R.layout.today_tranfer_history_item2) {
                        public void fillRow(View other,JSONObject itm){
                            ((TextView)other.findViewById(R.id.medicineName)).setText(itm.getString("medicineName"));
                            ((TextView)other.findViewById(R.id.standardName)).setText(itm.getString("standardName"));
                            ((TextView)other.findViewById(R.id.batchNumber)).setText(itm.getString("batchNumber"));
                            ((TextView)other.findViewById(R.id.price)).setText(itm.getString("price"));
                            ((TextView)other.findViewById(R.id.manufacturingEnterprise)).setText(itm.getString("manufacturingEnterprise"));
                            ((TextView)other.findViewById(R.id.producingArea)).setText(itm.getString("producingArea"));
                            ((TextView)other.findViewById(R.id.makeDate)).setText(itm.getString("makeDate"));
                            ((TextView)other.findViewById(R.id.createTime)).setText(itm.getString("dateTime"));
                            ((TextView)other.findViewById(R.id.quantity)).setText(itm.getString("quantity"));
                        }
                    };
                    wrap.updateDatas(datas);
                    layout.findViewById(R.id.scrollView).setVisibility(sw=="1"?View.VISIBLE:View.GONE);
                });
            }
        };
        requisitionList.setAdapter(adapter);

		backImage = (ImageView) this.findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Loads the list only after the views and the adapter exist, because refresh writes
        // straight into adapter.
        search();//查询出库信息
    }

    /**
     * Placeholder spinner entry: id -1 marks that no warehouse or pharmacy is chosen, and name is
     * the prompt text asking the user to pick one.
     */
    public static final Store store_empty=new Store();
    static{
        store_empty.id=-1;
        store_empty.name="请选择仓库/药房";
    }
    /**
     * Spinner item whose display text is name; id and type travel with it.
     */
    public static class Store implements TgSpinnerItem {
        public Integer id;
        public String name;
        public Integer type;
        @Override
        public String text() {
            return name;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1&&data!=null&&data.getExtras()!=null){
            Bundle bundle=data.getExtras();
        }
    }

    /**
     * Posts {"EI": employeeId} to endpoint 424 while a progress dialog is shown, and returned()
     * hides the dialog. On success, an empty reply is reported as a failed query; otherwise the
     * parsed reply goes to refresh, unless hasErrorMsg has already dealt with it.
     */
    private void search(){
        JSONObject param=new JSONObject();
        param.put("EI",SessionModel.getInstant().employee.getEmployeeId());
        progress("正在查询...");
        post(Constant.URL+"424",param.toJSONString(),new HttpCallback(){
            public void success(String result){
                Log.d("search===========",result);
                if(StringUtils.isNotBlank(result)){
                    JSONObject json=JSON.parseObject(result);
                    if(hasErrorMsg(json)) return;
                    TodayTranHistory.this.refresh(json);
                }else{
                    playsong(false);
                    showError("查询失败！");
                }
            }
            public void returned(){
                progress_hide();
            }
        });
    }
    /**
     * SF equal to "1" means success: it plays the success sound and replaces the list with
     * outList, or with an empty list if that key is absent. Any other SF plays the failure sound
     * and shows the server's errMsg.
     */
    private void refresh(JSONObject data){
        String SF=data.getString("SF");
        Integer love=0;
        if("1".equals(SF)){
            playsong(true);
            List<JSONObject> list=new ArrayList<>();
            if(data!=null&&data.containsKey("outList")){
                list=data.getJSONArray("outList").toJavaList(JSONObject.class);
            }
            adapter.updateDatas(list);
        }else{
            playsong(false);
            showError(data.getString("errMsg"));
        }
    }
}
