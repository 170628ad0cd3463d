/*
 * Shows the stock batches of one medicine in one warehouse, fetched from the server, and lets the
 * user filter them locally and pick one. A caller first hands over the request data and a handler
 * through selectCallBack or edit, which store them in static fields. Setup then builds the
 * spinner, list and listeners and calls search, which posts the warehouse and medicine ids and
 * loads the returned list into listData. filterData narrows listData by the typed text, matching
 * on batch number or spec name, and each row's select button closes the screen and passes that row
 * to the stored handler.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.bradevel.tisane.util.TgSpinnerAdapter;
import com.bradevel.tisane.util.TgSpinnerAdapterItem;
import com.bradevel.tisane.util.TgSpinnerItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SelectBatch extends BaseActivity{
    private EditText recipeCode;
    private Button searchButton;
    private ImageView backImage;
    private TextView medicineName,standardName;
    private TranDetail.FinishHandler finishCallBack;
    /**
     * Static, so it can be filled by edit before the activity exists, and it is shared by every
     * instance.
     */
    private static EquipmentTransfer.DataHandler callback;
    private static TranDetail.SelectHandler selectCallBack; // 选择成功时候调用的...
    private List<JSONObject> listData = new ArrayList2<>(); // 过滤前的要显示的...
    private ListViewAdapter<JSONObject> adapter;
    private Spinner spinner;
    private ListView requisitionList;
    private TranDetail TranDetail;
    private TgSpinnerAdapter<TgSpinnerAdapterItem> spinnerAdapter;
    private TgSpinnerAdapter<TgSpinnerAdapterItem> spinnerMachineAdapter;
    /**
     * Request data supplied by selectCallBack or edit; search reads warehouseId and medicineId
     * from it and filterData reads its details array, so one of those two must run before this
     * activity starts.
     */
    private static JSONObject paramsData;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_batch);

        requisitionList = (ListView) findViewById(R.id.requisitionList);

        spinner = (Spinner) findViewById(R.id.btSpinner);
        spinnerAdapter = new TgSpinnerAdapter<>(this);
        spinner.setAdapter(spinnerAdapter);

        // Option id 1 filters on batchNumber and id 2 on standardName (see filterData); selecting
        // position 0 makes batch number the default.
        List<TgSpinnerAdapterItem> s = new ArrayList<>();
        s.add(new TgSpinnerAdapterItem(1, "批号"));
        s.add(new TgSpinnerAdapterItem(2, "规格"));
        spinnerAdapter.updateDatas(s);
        spinner.setSelection(0);


        recipeCode = (EditText) findViewById(R.id.sys_recipe_code_scan);
        recipeCode.requestFocus();

        // Enter is consumed on both key down and key up so the field gets no line break, but
        // filtering runs only once, on release.
        recipeCode.setOnKeyListener((v, key, event) -> {
            if (key == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    filterData();
                }
                return true;
            }
            return false;
        });

        // 批次列表数据
        adapter = new ListViewAdapter<JSONObject>(this, R.layout.select_batch_item) {
            @Override
            public void fillRow(View view, JSONObject data) {
                ((TextView) view.findViewById(R.id.standardName)).setText(data.getString("standardName"));
                ((TextView) view.findViewById(R.id.batchNum)).setText(data.getString("batchNumber"));
                ((TextView) view.findViewById(R.id.manufacturingEnterprise)).setText(data.getString("manufacturingEnterprise"));
                ((TextView) view.findViewById(R.id.producingArea)).setText(data.getString("producingArea"));
                ((TextView) view.findViewById(R.id.price)).setText(data.getString("price"));
                ((TextView) view.findViewById(R.id.makeDate)).setText(data.getString("makeDate"));
                ((TextView) view.findViewById(R.id.stockValue)).setText(data.getString("stockValue"));

                ((Button) view.findViewById(R.id.selectButton)).setOnClickListener(v -> {
                    // The row's own JSONObject goes to the handler registered by selectCallBack or
                    // edit; if neither ran, this fails with a NullPointerException.
                    SelectBatch.this.finish();
                    selectCallBack.handle(data);
                });
            }
        };
        requisitionList.setAdapter(adapter);



        spinner.setOnItemSelectedListener(itemsSelectedListener);
        // Runs before any data arrives, so with listData still empty it shows an empty list; it
        // relies on the spinner adapter and the list adapter created above.
        filterData();

        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectBatch.this.finish();
            }
        });

        searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterData();
            }
        });

        // Called last, after every view is bound, because its response callback updates the
        // adapter and re-runs filterData.
        search();
    }

    /**
     * Stores the request data and the selection handler in static fields; call it before starting
     * this activity.
     */
    public static void selectCallBack(JSONObject data, TranDetail.SelectHandler selectCallBack) {
        SelectBatch.selectCallBack = selectCallBack;
        SelectBatch.paramsData=data;
    }

    /**
     * Alternative entry taking an EquipmentTransfer.DataHandler: it is kept in callback and its
     * handle method is also adapted into selectCallBack, so a picked row reaches that same
     * handler. dataMap must be non-null, since warehouseId is read from it for logging.
     */
    public static void edit(JSONObject dataMap, EquipmentTransfer.DataHandler finishCallBack) {
        SelectBatch.paramsData = dataMap;
        Log.d("edit =======>",dataMap.getString("warehouseId"));
        SelectBatch.callback = finishCallBack;
        SelectBatch.selectCallBack = finishCallBack::handle;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (null != data && null != data.getExtras()) {
                Bundle extras = data.getExtras();
            }
        }
    }

    private AdapterView.OnItemSelectedListener itemsSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // If no item or name is available, t stays null and the hint contains the literal word
            // null.
            TgSpinnerAdapterItem type = (TgSpinnerAdapterItem) spinner.getSelectedItem();
            String t = null;
            if (type != null && type.getName() != null) {
                t = type.getName().toString();
            }
            recipeCode.setHint("请输入药品" + t + "搜索");
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void search() {
        // Clearing the text first means the filterData call after the response normally shows the
        // full list.
        recipeCode.setText("");
        //发送查询服务器
        JSONObject paramsMap = new JSONObject();
        paramsMap.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        paramsMap.put("warehouseId", paramsData.getIntValue("warehouseId"));
        paramsMap.put("medicineId", paramsData.getIntValue("medicineId"));

        progress("正在查询...");
        post(Constant.URL + "422", paramsMap.toJSONString(), new HttpCallback() {
            @Override
            public void success(String jsonResultString) {
                if (StringUtils.isNotBlank(jsonResultString)) {
                    JSONObject selectResult = JSON.parseObject(jsonResultString);
                    if (MyToast.hasErrorMsg(SelectBatch.this, selectResult)) {
                        playsong(false);
                    } else {
                        Log.d("selectResult =========>",selectResult.toJSONString());
                        // SF may come back wrapped in quotes, so they are stripped before
                        // comparing with "1"; a response without SF fails here with a
                        // NullPointerException.
                        if("1".equals(selectResult.get("SF").toString().replace("\"",""))) {
                            playsong(true);
                            listData = new ArrayList<>();
                            // Without a list key, the earlier rows are replaced by an empty list.
                            if(selectResult != null && selectResult.containsKey("list")){
                                listData = selectResult.getJSONArray("list").toJavaList(JSONObject.class);
                            }

                            adapter.updateDatas(listData);
                            // Re-applies any text typed while the request was pending, replacing
                            // the unfiltered rows just set.
                            filterData();
                        }else {
                            playsong(false);
                        }
                    }
                }
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }



    // 本地过滤
    private void filterData () {
        TgSpinnerAdapterItem type = (TgSpinnerAdapterItem) spinner.getSelectedItem();

        String content = recipeCode.getText() == null ? "" : recipeCode.getText().toString().trim();

        List<JSONObject> filtered = new ArrayList<>();

        // Blank text shows every row of listData.
        if (StringUtils.isBlank(content)) {
            for (JSONObject e : listData) {
                if (paramsData.getJSONArray("details") != null && paramsData.getJSONArray("details").size() != 0) {
                    filtered.add(e);
                }else{
                    filtered.add(e);
                }
            }
            Log.d("需要过滤已经选择的数据",filtered.size()+"");
            adapter.updateDatas(filtered);
            return;
        }

        // Falls back to id 1 (batch number) when nothing is selected or the item has no id.
        Integer t = type == null || type.getId() == null ? 1 : (Integer) type.getId();

        String fieldName = t == 2 ? "standardName" : "batchNumber";

        for (JSONObject e : listData) {
            String stringValue = e.getString(fieldName);
            // Case-sensitive substring match: typing "A12" keeps a row whose batchNumber is
            // "XA123"; rows lacking the field are dropped.
            if (stringValue != null && stringValue.indexOf(content) > -1) {
                if (paramsData.getJSONArray("details")!= null && paramsData.getJSONArray("details").size() != 0) {
                    filtered.add(e);
                }else{
                    filtered.add(e);
                }
            }
        }
        Log.d("需要过滤已经选择的数据2",filtered.size()+"");

        adapter.updateDatas(filtered);
    }


    /**
     * Reads SF as a plain string; on "1" it counts the result rows whose state is "1" and makes
     * the result array the new listData, otherwise it shows errMsg. Both branches clear the input
     * and refocus it.
     */
    private void refresh(JSONObject responseMap) {
        String SF = responseMap.getString("SF");
        if ("1".equals(SF)) {
            playsong(true);
            recipeCode.setText("");
            recipeCode.requestFocus();
            JSONObject data = responseMap;
            medicineName.setText(data.getString("medicineName"));
            standardName.setText(data.getString("standardName"));

            Integer successCount = 0;
            List<JSONObject> os = new ArrayList<>();
            if(data != null && data.containsKey("result")){
                os = data.getJSONArray("result").toJavaList(JSONObject.class);
            }

            for (int i = 0; i < os.size(); i++) {
                if ("1".equals(os.get(i).getString("state"))) {
                    successCount++;
                }
            }


            listData = os;
            this.adapter.updateDatas(os);
        } else {
            playsong(false);
            recipeCode.setText("");
            recipeCode.requestFocus();
            String msg = responseMap.getString("errMsg");
            showError(msg);
        }
    }



    /**
     * Spinner item whose displayed text is its name; id and type are plain public fields.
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

    /**
     * Shared placeholder whose id -1 marks that no real warehouse or pharmacy is chosen; its name
     * is the prompt text.
     */
    public final static Store store_empty;

    static {
        store_empty = new Store();
        store_empty.id = -1;
        store_empty.name = "请选择仓库/药房";
    }
}
