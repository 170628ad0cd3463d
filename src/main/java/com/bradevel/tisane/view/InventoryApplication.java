/*
 * Shows one warehouse's medicine stock rows, loaded from server endpoint 2161 for the warehouseId
 * in the launching intent, split into checkList and unCheckList. Two tab buttons set selectId to
 * choose the list. computedNm shows, for that list, the count of distinct medicine names and of
 * rows and fills the adapter. filterList narrows the same list by the text typed in the search
 * box. The lists, selectId and the adapter are shared by every handler, and search replaces the
 * lists each time the server answers with SF "1".
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InventoryApplication extends BaseActivity {
 
    private TextView title;
    private EditText recipeCode;
    private ImageView search;
    private ImageView backImage;
    private ImageView reload;
    private ListView requisitionList;
    private TextView med_num,stock;
    private TextView already_applied;
    private TextView not_applied;
    /**
     * 1 selects checkList (already_applied tab), 2 selects unCheckList (not_applied tab); every
     * list operation branches on it.
     */
    private int selectId = 1;
    private ListViewAdapter<JSONObject> adapter;
    /**
     * Holds the whole last successful reply.
     */
    private JSONObject listData = new JSONObject();
    /**
     * Start empty so computedNm and filterList work before the first reply arrives.
     */
    private List<JSONObject> checkList = new ArrayList2<>();
    private List<JSONObject> unCheckList = new ArrayList2<>();
    private static JSONObject paramsData;
    
    //仓库
    public static class Store implements TgSpinnerItem{
        /**
         * Spinner entry whose displayed text is name.
         */
        public Integer id;
        public String name;
        public Integer type;
        @Override
        public String text(){
            return name;
        }
    }
    /**
     * Entry with id -1 whose label asks the user to pick a warehouse or pharmacy.
     */
    public static final Store store_empty = new Store();
    static{
        store_empty.id = -1;
        store_empty.name = "请选择仓库/药房";
    }

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.inventory_application);
        this.requisitionList = (ListView)findViewById(R.id.requisitionList);
        this.med_num = (TextView)findViewById(R.id.med_num);
        this.stock = (TextView)findViewById(R.id.stock);
        this.recipeCode = (EditText)findViewById(R.id.sys_recipe_code_scan);
        this.recipeCode.requestFocus();
        // Any Enter key event is consumed and returns true, so Enter does not run the filter;
        // filtering runs only from the search icon.
        this.recipeCode.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                event.getAction();
                return true;
            }
            return false;
        });

        adapter = new ListViewAdapter<JSONObject>(InventoryApplication.this,R.layout.inventory_application_item) {
            @Override
            public void fillRow(View row, JSONObject rowData) {
                TextView stockMed = (TextView)row.findViewById(R.id.stock_med);
                stockMed.setText(rowData.getString("medicineName"));
                TextView standardName = (TextView)row.findViewById(R.id.standardName);
                standardName.setText(rowData.getString("standardName"));
                TextView batchNum = (TextView)row.findViewById(R.id.batchNum);
                batchNum.setText(rowData.getString("batchNumber"));
                TextView manufacturingEnterprise = (TextView)row.findViewById(R.id.manufacturingEnterprise);
                manufacturingEnterprise.setText(rowData.getString("manufacturingEnterprise"));
                TextView producingArea = (TextView)row.findViewById(R.id.producingArea);
                producingArea.setText(rowData.getString("producingArea"));
                TextView price = (TextView)row.findViewById(R.id.price);
                price.setText(rowData.getString("costPrice"));
                TextView makeDate = (TextView)row.findViewById(R.id.makeDate);
                makeDate.setText(rowData.getString("makeDate"));
                TextView stockValue = (TextView)row.findViewById(R.id.stockValue);
                stockValue.setText(rowData.getString("stockValue"));
            }
        };
        requisitionList.setAdapter(adapter);
        Intent i = getIntent();
        title = (TextView)findViewById(R.id.title);
        // The title is the warehouseName extra from the launching intent.
        title.setText(i.getStringExtra("warehouseName"));
        search = (ImageView) findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterList();
            }
        });
        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        reload = (ImageView)findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the filter text and reloads both lists from the server, keeping the
                // current tab.
                recipeCode.setText("");
                search();
            }
        });
        this.already_applied = (TextView)findViewById(R.id.already_applied);
        this.already_applied.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tab switch clears the filter text and shows the full list for the new tab,
                // with both counts recomputed.
                selectId = 1;
                recipeCode.setText("");
                recipeCode.requestFocus();
                already_applied.setBackgroundColor(Color.parseColor("#8BC34A"));
                already_applied.setTextColor(Color.parseColor("#FFFFFF"));
                not_applied.setBackgroundColor(Color.parseColor("#FFFFFF"));
                not_applied.setTextColor(Color.parseColor("#000000"));
                computedNm();
            }
        });
        // Initial colors mark the first tab active, matching selectId 1.
        already_applied.setBackgroundColor(Color.parseColor("#8BC34A"));
        already_applied.setTextColor(Color.parseColor("#FFFFFF"));
        not_applied = (TextView)findViewById(R.id.not_applied);
        not_applied.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectId = 2;
                recipeCode.setText("");
                recipeCode.requestFocus();
                not_applied.setBackgroundColor(Color.parseColor("#8BC34A"));
                not_applied.setTextColor(Color.parseColor("#FFFFFF"));
                already_applied.setBackgroundColor(Color.parseColor("#FFFFFF"));
                already_applied.setTextColor(Color.parseColor("#000000"));
                computedNm();
            }
        });
        not_applied.setBackgroundColor(Color.parseColor("#FFFFFF"));
        not_applied.setTextColor(Color.parseColor("#000000"));
        search();
    }

  private void reset(){
      selectId = 1;
      recipeCode.setText("");
      already_applied.setBackgroundColor(Color.parseColor("#8BC34A"));
      already_applied.setTextColor(Color.parseColor("#FFFFFF"));
      not_applied.setBackgroundColor(Color.parseColor("#FFFFFF"));
      not_applied.setTextColor(Color.parseColor("#000000"));
  }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && data != null && data.getExtras() != null) {
            data.getExtras();
        }
    }

    private void search(){
      recipeCode.setText("");
      Intent i = getIntent();
      JSONObject param = new JSONObject();
      // EI is the logged-in employee's id; warehouseId falls back to 0 when the extra is missing.
      param.put("EI", com.bradevel.tisane.util.SessionModel.getInstant().employee.getEmployeeId());
      param.put("warehouseId",i.getIntExtra("warehouseId",0));
      Log.d("param =========>", param.toJSONString());
      progress("正在查询...");
      // POST with the JSON body; the callback runs when the reply comes back.
      post(Constant.URL + "2161", param.toJSONString(), new HttpCallback() {
          public void success(String param1String) {
              progress_hide();
              if (StringUtils.isNotBlank(param1String)) {
                  JSONObject object = JSON.parseObject(param1String);
                  // A server error message is shown and the failure sound plays; the lists stay
                  // unchanged.
                  if(MyToast.hasErrorMsg(InventoryApplication.this, object)) {
                      playsong(false);
                      return;
                  }
                  Log.d("search =========>", object.toJSONString());
                  // Quotes are stripped before the compare, so both 1 and "1" count as success.
                  String sf = object.get("SF").toString().replace("\"", "");
                  if("1".equals(sf)){
                      playsong(true);
                      listData = object;
                      // Each list is replaced only when its key is in the reply; a missing key
                      // keeps the previous list.
                      if(object !=null && object.containsKey("checkList")){
                          checkList = object.getJSONArray("checkList").toJavaList(JSONObject.class);
                      }
                      if(object !=null && object.containsKey("unCheckList")){
                          unCheckList = object.getJSONArray("unCheckList").toJavaList(JSONObject.class);
                      }
                      // The counts and the adapter are refreshed for the current tab, without any
                      // filter applied.
                      computedNm();
                      progress("正在查询...");
                      adapter.updateDatas(selectId==1?checkList:unCheckList);
                      progress_hide();
                  }else{
                      playsong(false);
                  }
              }
          }
  
          public void returned() {
              progress_hide();
          }
      });
    }
    
    /**
     * Counts distinct names with a linear indexOf lookup. Example: rows named A, A, B give med_num
     * 2 and stock 3. Also resets the adapter to the full list, dropping any filter.
     */
    private void computedNm(){
        progress("正在查询...");
        List<JSONObject> medicine = selectId == 1 ? checkList : unCheckList;
        List<String> list = new ArrayList<String>();
        for(JSONObject item : medicine){
            if(list.indexOf(item.getString("medicineName")) == -1){
                list.add(item.getString("medicineName"));
            }
        }
        med_num.setText(list.size() + "");
        stock.setText(medicine.size() + "");
        adapter.updateDatas(medicine);
        progress_hide();
    }

    private void filterList(){
        progress("正在查询...");
        // A null or blank box gives "", which every name contains, so the full list is shown.
        String medName = recipeCode.getText()==null?"":(recipeCode.getText().toString().trim());

        List<JSONObject> medicine = selectId == 1 ? checkList : unCheckList;
        List<JSONObject> list2 = new ArrayList<JSONObject>();
        for(JSONObject item : medicine){
            // Plain substring match, case-sensitive, on medicineName of the current tab's list
            // only.
            if(item.getString("medicineName").indexOf(medName) == -1){
                continue; //跳过
            }
            list2.add(item);
        }
        // The counts are left as they were; only the rows shown change.
        adapter.updateDatas(list2);
        playsong(true);
        progress_hide();
    }

}
