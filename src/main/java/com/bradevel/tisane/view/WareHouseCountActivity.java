/*
 * Runs a warehouse stock-count screen: the user picks a warehouse, scans or types barcodes, groups
 * the returned stock items by standard key, enters actual weights on a detail screen, and saves
 * the result as a check bill. A warehouse list fetched from endpoint "16" fills the spinner and
 * the id-to-type table. Each barcode posted to endpoint "35" adds or merges items and opens
 * WareMedDetailActivity. Its result updates the per-key weight totals, and the confirm button
 * posts everything to endpoint "36". A bill already saved today can be reloaded through
 * TodayWareHouseCountActivity and endpoint "37", which rebuilds the same two structures. The row
 * list and the detail map are shared by every path and must stay in step by key.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.WareHouseCountAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps medicine_list (one display row per standard key) and medicine_detail (key to JsonArray of
 * stock items) in step: every path that adds, removes or clears a row does the same to the map,
 * and then rebuilds the list adapter from scratch.
 */
public class WareHouseCountActivity extends BaseActivity {

    private ListView requisitionList;
    private Spinner ckSpinner;
    private EditText rceditText;
    private ImageView backImage;
    private ImageView reqView;

    /**
     * Id of the selected warehouse, looked up in ckIds by the spinner label; null until a
     * selection is made, 0 when the blank first entry is chosen.
     */
    private Integer ckSpinnerId;
    private Handler handler;
    private ProgressDialog pd;

    private Button scanBtn;
    /**
     * Request codes that onActivityResult switches on to tell the scanner, today's-bill and
     * item-detail results apart.
     */
    private final static int REQUEST_SCAN = 1;
    private final static int REQUEST_TODAY = 2;
    private final static int REQUEST_ITEM = 3;

    /**
     * Warehouse id, as a string, mapped to the warehouse "type" string from endpoint "16"; read on
     * save to fill checkType.
     */
    private JsonObject ckType = new JsonObject();
    /**
     * Spinner labels in display order, including the blank first entry that setSelectValue
     * prepends; index j here is spinner position j.
     */
    private ArrayList<String> ckSpinnerlist = new ArrayList<String>();//仓库
    /**
     * Spinner label to warehouse id, with the blank label mapped to 0; used both to resolve a
     * selection and to find a position again from an id.
     */
    private Map<String, Integer> ckIds = new HashMap<String, Integer>();
    /**
     * Rows shown in the list, each a Map with standardName, medicineName, standard, allWeight (a
     * plain decimal string, "0" until weights are entered) and key.
     */
    private List medicine_list = new ArrayList();//用来存放展示的物品清单
    /**
     * Standard key to a JsonArray of detail objects; each object carries its own "key" for
     * de-duplication and, once weighed, an "actualValue".
     */
    private Map<String, Object> medicine_detail = new HashMap<String, Object>();//用来查看药品的详细信息
    /**
     * Label/value objects built from the warehouse response and passed to setSelectValue; it only
     * grows, so a second load would append duplicates.
     */
    private JsonArray ckDate = new JsonArray();
    private Button confirmBtn;//保存按钮
    /**
     * False while a save request is in flight, so extra taps on the confirm button are ignored
     * until returned() sets it back.
     */
    private Boolean isRequest = true;
    /**
     * Id of a bill loaded from today's list; sent as the bill id on save so the existing bill is
     * addressed, and cleared after a successful save or a warehouse change.
     */
    private String billId = null;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, otherwise the
        // call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_warehousecount);

        rceditText = (EditText) this.findViewById(R.id.rcEdit);
        preventKeyboard(rceditText);

        requisitionList = (ListView) findViewById(R.id.requisitionList);
        backImage = (ImageView) findViewById(R.id.backImage);
        reqView = (ImageView) findViewById(R.id.req);
        ckSpinner = (Spinner) findViewById(R.id.ckSpinner);
        // One dialog is reused: the save path shows and hides it, while scan results cancel it.
        pd = new ProgressDialog(WareHouseCountActivity.this);

        //扫描框绑定键盘事件
        rceditText.setOnKeyListener(onKey);

        backImage.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Opens today's bill list for a result; ckIds is passed in its Map.toString form,
        // "{label=id, ...}".
        reqView.setOnClickListener(new ImageView.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WareHouseCountActivity.this, TodayWareHouseCountActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ckIds", ckIds.toString());
                startActivityForResult(intent, REQUEST_TODAY);
            }
        });

        this.scanBtn = (Button) this.findViewById(R.id.scan_btn);

        // The scanner's result comes back as REQUEST_SCAN and is fed into search.
        this.scanBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(WareHouseCountActivity.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_SCAN);
            }
        });
        confirmBtn = (Button) this.findViewById(R.id.confirmButton);
        confirmBtn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Drops taps made while a previous save is still pending.
                if (!isRequest){
                    return;
                }
                JsonArray info = new JsonArray();
                JsonObject billJson = new JsonObject();
                // Saving needs at least one scanned row; otherwise it gives a failure sound and a
                // toast and sends nothing.
                if (medicine_list.size() == 0){
                    playsong(false);
                    showToast("请先填写盘点单！",Color.RED);
                    return;
                }
                // Flattens every key's detail array into one array, in row order, so the server
                // gets all items of all keys in a single list.
                for (int i = 0; i < medicine_list.size(); i++) {
                    Map map = (Map) medicine_list.get(i);
                    info.addAll((JsonArray) medicine_detail.get(map.get("key")));
                }
                // ckType keys are id strings, so the Integer id is converted before lookup;
                // getAsInt parses the stored type string.
                Integer checkType = ckType.get(ckSpinnerId.toString()).getAsInt();

                // Only a reloaded bill carries an id; a new count is sent without one.
                if (billId != null){
                    billJson.addProperty("id",billId);
                }
                billJson.addProperty("warehouseId", ckSpinnerId);
                billJson.addProperty("checkType", checkType);
                JsonObject jsonData = new JsonObject();
                // checkBill and checkDetailList are added as JSON strings, so the payload nests
                // serialized JSON inside string properties rather than as child objects.
                jsonData.addProperty("em", SessionModel.getInstant().employee.getEmployeeId());//用户ID
                jsonData.addProperty("checkBill", billJson.toString());//盘点单
                jsonData.addProperty("checkDetailList", info.toString());//盘点明细
                pd.setMessage("正在保存，请稍后..");
                pd.show();
                // Set just before posting; only returned() resets it, whatever the outcome.
                isRequest = false;
                HttpUtils.post(Constant.URL + "36", jsonData.toString(), new HttpCallback() {
                    @Override
                    public void success(String result) {
                        // A null parse result, such as from an empty body, ends handling with no
                        // message.
                        JsonObject response = (new Gson()).fromJson(result,JsonObject.class);
                        if (response == null) return;
                        if (WareHouseCountActivity.this.hasErrorMsg(response)) {
                            playsong(false);
                            return;
                        } else {
                            // toString on a JSON string yields it with quotes, so they are
                            // stripped; an SF of 1 serialized as "\"1\"" becomes "1" for the
                            // comparisons below.
                            Constant.SF = response.getAsJsonObject().get("SF").toString().replace("\"", "");//交互标识
                            // On success the whole count is discarded and an empty adapter is set,
                            // so the screen is ready for a new bill.
                            if ("1".equals(Constant.SF)) {
                                medicine_list.clear();
                                medicine_detail.clear();
                                billId = null;
                                WareHouseCountAdapter adapter = new WareHouseCountAdapter(WareHouseCountActivity.this, medicine_list,
                                        R.layout.warehousecountlist,
                                        new String[]{"standardName", "medicineName", "allWeight"},
                                        new int[]{R.id.medText, R.id.standardText, R.id.weightText});
                                requisitionList.setAdapter(adapter);

                                //pass some sound
                                playsong(true);
                                showToast("保存成功",Color.GREEN);
                            }else if ("-1".equals(Constant.SF)) {
                                playsong(false);
                                showToast("保存失败",Color.RED);
                            }
                        }
                    }
                    @Override
                    public void returned() {
                        // Runs after success or failure, re-enabling the confirm button.
                        pd.hide();
                        isRequest = true;
                    }
                });
            }
        });

        //加载下拉框(仓库)
        HttpUtils.get(Constant.URL + "16", new HttpCallback() {
            @Override
            public void success(String result) {
                // Loads the warehouse list once on start; the request runs asynchronously, so the
                // spinner stays empty until this callback fills it.
                JSONObject object = JSON.parseObject(result);
                if (object == null) return;
                Constant.SF = object.getString("SF");
                // SF is trimmed before comparing, so padded values such as " 1 " still count as
                // success.
                Constant.SF = Constant.SF==null?null:Constant.SF.trim();
                if ("1".equals(Constant.SF)){
                    // Each warehouse "l" entry becomes a spinner label/value pair and an
                    // id-to-type entry in ckType.
                    JSONArray l = object.getJSONArray("l");
                    for (int i = 0;i < l.size();i++){
                        JSONObject warehouse = l.getJSONObject(i);
                        JsonObject obj = new JsonObject();
                        obj.addProperty("label",warehouse.getString("name"));
                        obj.addProperty("value",warehouse.getInteger("id"));
                        ckDate.add(obj);
                        ckType.addProperty(warehouse.getString("id"),warehouse.getString("type"));
                    }
                    // Spinner组件
                    setSelectValue(1, ckSpinner, ckSpinnerlist, ckIds, ckDate);
                }
            }
            @Override
            public void returned() {
            }
        });

        //点击行触发，打开明细
        requisitionList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the detail screen for the tapped row's key; edits come back as
                // REQUEST_ITEM and update that row.
                Map map = (Map) medicine_list.get(position);
                String key = (String) map.get("key");
                JsonArray wares = (JsonArray) medicine_detail.get(key);
                Intent intent = new Intent();
                intent.setClass(WareHouseCountActivity.this, WareMedDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("detail", wares.toString());
                startActivityForResult(intent, REQUEST_ITEM);
            }
        });

        //消息处理
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Handles messages with what == 1 carrying a response string under "str"; the
                // steps match the success callback in search, but only JsonIOException is caught
                // here.
                if (msg.what == 1) {

                    String strResult = msg.getData().getString("str");
                    try {

                        // The input is cleared first so the next scan starts from an empty field
                        // whatever the response.
                        rceditText.setText("");

                        JsonParser parser = new JsonParser();
                        JsonObject obj = parser.parse(strResult).getAsJsonObject();
                        // SF "-1" is reported as a network error and stops handling.
                        if (obj.get("SF").getAsString().equals("-1")) {
                            pd.cancel();
                            playsong(false);
                            showToast("网络异常，请检查网络!",Color.RED);
                            return;
                        }

                        // SF "0" shows the server's error message if there is one; otherwise it
                        // just refocuses the input.
                        if (obj.get("SF").getAsString().equals("0")) {
                            pd.cancel();
                            if (MyToast.hasErrorMsg(WareHouseCountActivity.this,obj)){
                                playsong(false);
                                return;
                            }
                            //将焦点定位文本框
                            rceditText.requestFocus();
                            return;
                        }

                        if (obj.get("SF").getAsString().equals("1")) {
                            if (MyToast.hasErrorMsg(WareHouseCountActivity.this,obj)){
                                playsong(false);
                                pd.cancel();
                                return;
                            }
                            // "ws" holds the stock items found for the barcode; an empty array
                            // means the item is not in this warehouse.
                            JsonArray wares = obj.getAsJsonArray("ws");
                            if (wares.size() == 0){
                                pd.cancel();
                                playsong(false);
                                showToast("该药品仓库/药房不存在!",Color.RED);
                                return;
                            }
                            // Row fields and the grouping key come from the first item only.
                            JsonObject ware = wares.get(0).getAsJsonObject();
                            //获取第一条
                            String standardName = ware.get("standardName").getAsString();
                            String medicineName = ware.get("medicineName").getAsString();
                            String standard = ware.get("standard").getAsString();
                            String key = ware.get("standardKey").getAsString();
                            //如果新规格/未有数据，则新增一条
                            if (medicine_list.size() == 0) {
                                medicine_detail.put(key, wares);
                                Map map = new HashMap();
                                map.put("standardName", standardName);
                                map.put("medicineName", medicineName);
                                map.put("standard", standard);
                                map.put("allWeight", "0");
                                map.put("key", key);
                                medicine_list.add(map);
                            } else if (medicine_detail.get(key) == null) {
                                medicine_detail.put(key, wares);
                                Map map = new HashMap();
                                map.put("standardName", standardName);
                                map.put("medicineName", medicineName);
                                map.put("standard", standard);
                                map.put("allWeight", "0");
                                map.put("key", key);
                                medicine_list.add(map);
                            } else {
                                // Merges a repeat scan of an already listed key: existing item
                                // "key"s are collected in a JsonObject used as a set, and only new
                                // items are appended. Example: stored items with keys A and B plus
                                // a scan returning B and C leave A, B, C.
                                JsonArray default_wares = (JsonArray) medicine_detail.get(key);
                                JsonObject key_marks = new JsonObject();//检查去重
                                for (int i = 0; i < default_wares.size(); i++) {
                                    JsonObject wareItem = (JsonObject) default_wares.get(i);
                                    key_marks.addProperty(wareItem.get("key").getAsString(), wareItem.toString());
                                }
                                JsonArray distinctMark = new JsonArray();
                                for (int i = 0; i < wares.size(); i++) {
                                    JsonObject wareItem = (JsonObject) wares.get(i);
                                    String mark = wareItem.get("key").getAsString();
                                    if (key_marks.get(mark) == null) {
                                        distinctMark.add(wareItem);
                                    }
                                }
                                default_wares.addAll(distinctMark);
                                medicine_detail.put(key, default_wares);
                                // The detail screen is then opened with the merged array, not just
                                // this scan's items.
                                wares = default_wares;
                            }
                            WareHouseCountAdapter adapter = new WareHouseCountAdapter(WareHouseCountActivity.this, medicine_list,
                                    R.layout.warehousecountlist,
                                    new String[]{"standardName", "medicineName", "allWeight", "standard"},
                                    new int[]{R.id.medText, R.id.standardText, R.id.weightText});
                            requisitionList.setAdapter(adapter);

                            //将焦点定位文本框
                            rceditText.requestFocus();
                            pd.cancel();
                            // Every successful scan goes straight to the detail screen for weight
                            // entry; its result comes back as REQUEST_ITEM.
                            Intent intent = new Intent();
                            intent.setClass(WareHouseCountActivity.this, WareMedDetailActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("detail", wares.toString());
                            startActivityForResult(intent, REQUEST_ITEM);
                        }

                    } catch (JsonIOException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
    }

    /**
     * Fills a spinner from label/value pairs, registering every label in slist and ids, then
     * attaches an adapter and a SelectedListener tagged with type; with empty data the spinner
     * gets whatever slist already holds.
     */
    protected void setSelectValue(Integer type, Spinner spinner, ArrayList<String> slist, Map<String, Integer> ids, JsonArray data) {
        if (data.size()!=0){
            // A blank label with value 0 is put first, so the spinner starts on no warehouse and
            // search rejects scans until a real one is picked.
            JsonArray hisdata = new JsonParser().parse("[{\"label\":\"\",\"value\":0}]").getAsJsonArray();
            hisdata.addAll(data);
            for (int i = 0; i < hisdata.size(); i++) {
                int id = hisdata.get(i).getAsJsonObject().get("value").getAsInt();
                String str = hisdata.get(i).getAsJsonObject().get("label").getAsString();
                // ids is keyed by label, so two warehouses with the same name share one entry and
                // the later id wins, while slist lists both.
                ids.put(str, id);
                slist.add(str);
            }
        }
        // Both layouts are app resources: one for the closed spinner, one for the drop-down rows.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.bucket_bind_spin_wrapper, slist);
        adapter1.setDropDownViewResource(R.layout.item_requisition_bind_spin_select);
        spinner.setAdapter(adapter1);
        SelectedListener selectedListener1 = new SelectedListener();
        selectedListener1.setData(spinner, ids, type);
        spinner.setOnItemSelectedListener(selectedListener1);
    }

    /**
     * Reacts to spinner changes; spinnerType 1 means the warehouse spinner, and other types are
     * ignored.
     */
    private class SelectedListener implements AdapterView.OnItemSelectedListener {

        private Spinner spinner;
        private Integer spinnerType;
        private Map<String, Integer> ids;

        /**
         * Must be called before the listener is registered, since onItemSelected reads these
         * fields.
         */
        public void setData(Spinner spinner, Map<String, Integer> ids, Integer spinnerType) {
            this.spinner = spinner;
            this.ids = ids;
            this.spinnerType = spinnerType;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            String selectedData = (String) spinner.getSelectedItem();
            if (spinnerType == 1) {//仓库
                // With no rows yet, switching warehouse loses nothing and is applied at once.
                if (medicine_list.size() == 0){
                    ckSpinnerId = ids.get(selectedData);
                }else {
                    // Re-selecting the current warehouse, including the programmatic setSelection
                    // calls in this class, shows no dialog because the ids match.
                    if (!ckSpinnerId.equals(ids.get(selectedData))){
                        AlertDialog TipsDialog = new AlertDialog.Builder(WareHouseCountActivity.this)
                                .setTitle("请确认")
                                .setMessage("更改会清空列表，是否继续?")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming applies the new warehouse and drops all rows,
                                        // details and any loaded bill id, since counted items
                                        // belong to the old warehouse.
                                        ckSpinnerId = ids.get(selectedData);
                                        medicine_list.clear();
                                        medicine_detail.clear();
                                        billId = null;
                                        WareHouseCountAdapter adapter = new WareHouseCountAdapter(WareHouseCountActivity.this, medicine_list,
                                                R.layout.warehousecountlist,
                                                new String[]{"standardName", "medicineName", "allWeight", "standard"},
                                                new int[]{R.id.medText, R.id.standardText, R.id.weightText});
                                        requisitionList.setAdapter(adapter);
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling finds the position of the still-current
                                        // warehouse by label and id and moves the spinner back; if
                                        // none matches it falls back to position 0, the blank
                                        // entry.
                                        int index = 0;
                                        for (int j = 0; j < ckSpinnerlist.size(); j++) {
                                            String warehouseName = ckSpinnerlist.get(j);
                                            Integer warehouseId = ckIds.get(warehouseName);
                                            if (ckSpinnerId.equals(warehouseId)){
                                                index = j;
                                                break;
                                            }
                                        }
                                        // The onItemSelected that follows sees the unchanged
                                        // ckSpinnerId and does nothing.
                                        spinner.setSelection(index,true);
                                    }
                                })
                                .create();
                        // Not cancelable, so back or an outside tap cannot leave the spinner
                        // showing a warehouse that was never applied.
                        TipsDialog.setCancelable(false);
                        TipsDialog.show();
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Parses a Map.toString-style string into an Integer-keyed map. Example: "{0=1.5, 2=3}" gives
     * {0:"1.5", 2:"3"}. The input must be at least two characters long, and keys must be integers
     * or Integer.valueOf throws.
     */
    public static Map<Integer, String> mapStringToMap(String str) {
        // Drops the surrounding braces; "{}" becomes "", which splits into one empty part and
        // yields an empty map.
        str = str.substring(1, str.length() - 1);
        String[] strs = str.split(",");
        Map<Integer, String> map = new HashMap<Integer, String>();
        for (String string : strs) {
            // Spaces are removed first, so "2 = 3" parses like "2=3", and values lose any internal
            // spaces.
            String value = string.replaceAll(" ", "");
            // Parts without "=" or with an empty side are skipped; for a value containing "=",
            // only the text before its first "=" is kept.
            if (value.split("=").length>1){
                if (!value.split("=")[0].equals("") && !value.split("=")[1].equals("")){
                    map.put(Integer.valueOf(value.split("=")[0]), value.split("=")[1]);
                }
            }
        }
        return map;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed child screens leave the count untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        Bundle data = intent.getExtras();
        switch (requestCode) {
            case REQUEST_SCAN://扫码
                if (data.getString("result") != null) {
                    // The scanned code is put into the input field because search reads the
                    // barcode from there.
                    rceditText.setText(data.getString("result"));
                    search();
                }
                break;
            case REQUEST_TODAY://今日盘点单
                if (data.getString("billId") != null) {
                    JsonObject info = new JsonObject();
                    info.addProperty("id",data.getString("billId"));
                    // Loads the chosen bill by id; unlike the other callbacks this lambda gets a
                    // result it can call getAsJsonObject on directly.
                    HttpUtils.post(Constant.URL + "37", info.toString(), result -> {
                        if (result == null) return;
                        JsonObject response = result.getAsJsonObject();
                        // Quotes are stripped as in the save path, so "1" compares equal.
                        Constant.SF = response.get("SF").toString().replace("\"", "");
                        if ("1".equals(Constant.SF)) {
                            JsonObject checkBill = response.get("cb").getAsJsonObject();
                            JsonArray checkDetails = response.get("cdl").getAsJsonArray();
                            List temp_list = new ArrayList();
                            Map<String, Object> temp_detail = new HashMap<String, Object>();
                            // Current rows are dropped before the bill is loaded: loading replaces
                            // the count.
                            medicine_list.clear();
                            medicine_detail.clear();

                            billId = checkBill.get("id").getAsString();
                            // ckSpinnerId is set before moving the spinner, so the selection
                            // listener sees a matching id and raises no clear-list dialog.
                            ckSpinnerId = checkBill.get("warehouseId").getAsInt();
                            int index = 0;
                            for (int j = 0; j < ckSpinnerlist.size(); j++) {
                                String warehouseName = ckSpinnerlist.get(j);
                                Integer warehouseId = ckIds.get(warehouseName);
                                if (ckSpinnerId.equals(warehouseId)){
                                    index = j;
                                    break;
                                }
                            }
                            // Moves the spinner to the bill's warehouse, or to position 0 if its
                            // id is not among the labels.
                            ckSpinner.setSelection(index,true);

                            for (int i = 0; i < checkDetails.size(); i++) {
                                JsonObject checkDetail = checkDetails.get(i).getAsJsonObject();
                                String standardName = checkDetail.get("standardName").getAsString();
                                String medicineName = checkDetail.get("medicineName").getAsString();
                                String standard = checkDetail.get("standard").getAsString();
                                String key = checkDetail.get("standardKey").getAsString();
                                // Groups "cdl" details by "standardKey": the first detail of a key
                                // creates its row and array, and later ones are appended. Rows
                                // keep first-seen order.
                                if (temp_list.size() == 0){
                                    JsonArray medicine_item = new JsonArray();
                                    medicine_item.add(checkDetail);
                                    temp_detail.put(key,medicine_item);
                                    Map map = new HashMap();
                                    map.put("standardName",standardName);
                                    map.put("medicineName",medicineName);
                                    map.put("standard",standard);
                                    map.put("allWeight","0");
                                    map.put("key",key);
                                    temp_list.add(map);
                                }else {
                                    if (temp_detail.get(key) == null){
                                        JsonArray medicine_item = new JsonArray();
                                        medicine_item.add(checkDetail);
                                        temp_detail.put(key,medicine_item);
                                        Map map = new HashMap();
                                        map.put("standardName",standardName);
                                        map.put("medicineName",medicineName);
                                        map.put("standard",standard);
                                        map.put("allWeight","0");
                                        map.put("key",key);
                                        temp_list.add(map);
                                    }else {
                                        // A repeated key appends the detail to that key's existing
                                        // array; no row is added.
                                        JsonArray medicine_item = new JsonArray();
                                        medicine_item.add(checkDetail);
                                        JsonArray temp_item = (JsonArray) temp_detail.get(key);
                                        temp_item.addAll(medicine_item);
                                        temp_detail.put(key,temp_item);
                                    }
                                }
                            }

                            // Totals each key's "actualValue"s and writes the sum into the
                            // matching row, as a plain string.
                            for (Map.Entry<String, Object> kv : temp_detail.entrySet()) {
                                JsonArray wareByKey = (JsonArray) kv.getValue();
                                BigDecimal allWeight = BigDecimal.ZERO;
                                for (int i = 0; i < wareByKey.size(); i++) {
                                    JsonObject wareItem = (JsonObject) wareByKey.get(i);
                                    // Flooring to 4 places after each addition: 1.23456 then 2.5
                                    // gives 1.2345, then 3.7345; stripTrailingZeros turns 2.50
                                    // into 2.5.
                                    allWeight = allWeight.add(wareItem.get("actualValue").getAsBigDecimal())
                                            .setScale(4, BigDecimal.ROUND_FLOOR)
                                            .stripTrailingZeros();
                                }
                                //展示物品
                                for (int i = 0; i < temp_list.size(); i++) {
                                    Map med = (Map) temp_list.get(i);
                                    // Row keys are unique per key, so the first match is the only
                                    // one.
                                    if (med.get("key").toString().equals(kv.getKey())) {
                                        med.put("allWeight", allWeight.toPlainString());
                                        break;
                                    }
                                }
                            }

                            // The new collections replace the fields; earlier adapters still hold
                            // the old lists, which is why a new adapter is set.
                            medicine_list = temp_list;
                            medicine_detail = temp_detail;
                            // Inside a lambda, this is the activity itself, unlike the anonymous
                            // callbacks that must write WareHouseCountActivity.this.
                            WareHouseCountAdapter adapter = new WareHouseCountAdapter(this, medicine_list,
                                    R.layout.warehousecountlist,
                                    new String[]{"standardName", "medicineName", "allWeight", "standard"},
                                    new int[]{R.id.medText, R.id.standardText, R.id.weightText});
                            requisitionList.setAdapter(adapter);
                        }else {
                            playsong(false);
                            // Any SF other than "1" plays the failure sound and shows the server's
                            // message.
                            MyToast.hasErrorMsg(this,result);
                            return;
                        }
                    });

                }
                break;
            case REQUEST_ITEM://详单列表
                // The detail screen returns the key it edited and its weights as an
                // index-to-weight map string, "{0=1.5, 2=3}".
                if (data.getString("medKey") != null) {
                    JsonArray new_item = new JsonArray();
                    String weight_map = data.getString("weightList");
                    String med_key = data.getString("medKey");
                    Map<Integer, String> weightList = mapStringToMap(weight_map);

                    // No weights left means the user removed every item of that key, so its detail
                    // entry and row are deleted.
                    if (weightList.size() == 0){
                        medicine_detail.remove(med_key);
                        int med_index = -1;
                        for (int i = 0; i < medicine_list.size(); i++) {
                            Map map = (Map) medicine_list.get(i);
                            String key = map.get("key").toString();
                            if (key.equals(med_key)){
                                med_index = i;
                                break;
                            }
                        }
                        if (med_index != -1){
                            medicine_list.remove(med_index);
                        }

                        WareHouseCountAdapter adapter = new WareHouseCountAdapter(this, medicine_list,
                                R.layout.warehousecountlist,
                                new String[]{"standardName", "medicineName", "allWeight", "standard"},
                                new int[]{R.id.medText, R.id.standardText, R.id.weightText});
                        requisitionList.setAdapter(adapter);
                        return;
                    }

                    // Weight keys are positions in this key's detail array; items without a weight
                    // are dropped and the rest compacted. Example: {0="1.5", 2="0.25"} keeps items
                    // 0 and 2 with those actualValues and drops item 1.
                    JsonArray med_detail = (JsonArray) medicine_detail.get(med_key);
                    for (int i = 0; i < med_detail.size(); i++) {
                        JsonObject item = med_detail.get(i).getAsJsonObject();
                        // actualValue is stored as the string the detail screen sent.
                        if (weightList.get(i)!=null){
                            item.addProperty("actualValue",weightList.get(i));
                            new_item.add(item);
                        }
                    }
                    medicine_detail.put(med_key,new_item);
                    BigDecimal all_weight = BigDecimal.ZERO;
                    for (Map.Entry<Integer, String> kv : weightList.entrySet()) {
                        // Sums the weights through double, flooring to 4 places after each step:
                        // "1.5" plus "0.25" gives 1.75.
                        all_weight = all_weight
                                .add(BigDecimal.valueOf(Double.valueOf(kv.getValue())))
                                .setScale(4, BigDecimal.ROUND_FLOOR)
                                .stripTrailingZeros();
                    }
                    // Only the matching row's displayed total changes; the row's order is kept.
                    for (int i = 0; i < medicine_list.size(); i++){
                        Map temp = (Map) medicine_list.get(i);
                        String temp_key = temp.get("key").toString();
                        if (temp_key.equals(med_key)){ //内容相同
                            temp.put("allWeight", all_weight.toPlainString());
                            break;
                        }
                    }
                    WareHouseCountAdapter adapter = new WareHouseCountAdapter(this, medicine_list,
                            R.layout.warehousecountlist,
                            new String[]{"standardName", "medicineName", "allWeight", "standard"},
                            new int[]{R.id.medText, R.id.standardText, R.id.weightText});
                    requisitionList.setAdapter(adapter);
                }
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.scan_photo, menu);
        return true;
    }
    public void onBackPressed() {
        // Leaves without asking only when there is nothing to lose: no rows and no loaded bill.
        if (medicine_list.size() == 0 && billId == null) {
            this.finish();
        } else {
            AlertDialog TipsDialog = new AlertDialog.Builder(WareHouseCountActivity.this).setTitle("请确认").setMessage("内容未保存，是否强制返回?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            WareHouseCountActivity.this.finish();
                        }

                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                        }
                    }).create();
            // Not cancelable, so the user must choose to leave or stay.
            TipsDialog.setCancelable(false);
            TipsDialog.show();
            return;
        }
    }
    View.OnKeyListener onKey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {// 扫描枪发出的回车命令
                if (event.getAction() == KeyEvent.ACTION_UP) {// 回车命令会收到两次，只处理其中一次
                    search();
                }
                // Both the down and up events of Enter are consumed, so no newline reaches the
                // field; search runs only on the up event.
                return true;
            }
            return false;
        }
    };

    private void search() {
            // 0 is the blank spinner entry, so it counts as no warehouse; the input is cleared so
            // the rejected code is not reused.
            if (ckSpinnerId == null || ckSpinnerId == 0){
                playsong(false);
                showToast("请先选择仓库或药房!",Color.RED);
                //将焦点定位文本框
                rceditText.setText("");
                rceditText.requestFocus();
                return;
            }

            ParamMap paramMap = new ParamMap();

            // "tm" is the trimmed field text with newlines removed, since a scanner may leave one
            // in the field.
            paramMap.put("tm", rceditText.getText().toString().trim().replace("\n", ""));//条码
            paramMap.put("wid", ckSpinnerId);//仓库ID
            //等待框
            progress("正在查询，请稍后..");
            // The reply fills medicine_list and medicine_detail and opens the detail screen;
            // progress_hide runs in returned() whatever the outcome.
            HttpUtils.post(Constant.URL + "35", paramMap.toJSONString(), new HttpCallback() {
                @Override
                public void success(String strResult) {
                    try {

                        // Cleared first so a failed lookup never leaves the old code in the field
                        // for the next scan.
                        rceditText.setText("");

                        JsonParser parser = new JsonParser();
                        JsonObject obj = parser.parse(strResult).getAsJsonObject();
                        // SF "-1" is shown as a network error; "0" shows the server's error if
                        // any, then refocuses the input.
                        if (obj.get("SF").getAsString().equals("-1")) {
                            pd.cancel();
                            playsong(false);
                            showToast("网络异常，请检查网络!",Color.RED);
                            return;
                        }

                        if (obj.get("SF").getAsString().equals("0")) {
                            pd.cancel();
                            if (MyToast.hasErrorMsg(WareHouseCountActivity.this,obj)){
                                playsong(false);
                                return;
                            }
                            //将焦点定位文本框
                            rceditText.requestFocus();
                            return;
                        }

                        // Even with SF "1" the response may carry an error message, which ends the
                        // lookup with a failure sound.
                        if (obj.get("SF").getAsString().equals("1")) {
                            if (MyToast.hasErrorMsg(WareHouseCountActivity.this,obj)){
                                playsong(false);
                                pd.cancel();
                                return;
                            }

                            // An empty "ws" means the barcode has no stock in the selected
                            // warehouse.
                            JsonArray wares = obj.getAsJsonArray("ws");
                            if (wares.size() == 0){
                                pd.cancel();
                                playsong(false);
                                showToast("该药品仓库/药房不存在!",Color.RED);
                                return;
                            }
                            JsonObject ware = wares.get(0).getAsJsonObject();
                            //获取第一条
                            String standardName = ware.get("standardName").getAsString();
                            String medicineName = ware.get("medicineName").getAsString();
                            String standard = ware.get("standard").getAsString();
                            String key = ware.get("standardKey").getAsString();
                            //如果新规格/未有数据，则新增一条
                            if (medicine_list.size() == 0) {
                                medicine_detail.put(key, wares);
                                Map map = new HashMap();
                                map.put("standardName", standardName);
                                map.put("medicineName", medicineName);
                                map.put("standard", standard);
                                map.put("allWeight", "0");
                                map.put("key", key);
                                medicine_list.add(map);
                            } else if (medicine_detail.get(key) == null) {
                                medicine_detail.put(key, wares);
                                Map map = new HashMap();
                                map.put("standardName", standardName);
                                map.put("medicineName", medicineName);
                                map.put("standard", standard);
                                map.put("allWeight", "0");
                                map.put("key", key);
                                medicine_list.add(map);
                            } else {
                                // Repeat scan of a listed key: only items whose "key" is not yet
                                // stored are appended, so scanning the same code twice adds
                                // nothing.
                                JsonArray default_wares = (JsonArray) medicine_detail.get(key);
                                JsonObject key_marks = new JsonObject();//检查去重
                                for (int i = 0; i < default_wares.size(); i++) {
                                    JsonObject wareItem = (JsonObject) default_wares.get(i);
                                    key_marks.addProperty(wareItem.get("key").getAsString(), wareItem.toString());
                                }
                                JsonArray distinctMark = new JsonArray();
                                for (int i = 0; i < wares.size(); i++) {
                                    JsonObject wareItem = (JsonObject) wares.get(i);
                                    String mark = wareItem.get("key").getAsString();
                                    if (key_marks.get(mark) == null) {
                                        distinctMark.add(wareItem);
                                    }
                                }
                                default_wares.addAll(distinctMark);
                                medicine_detail.put(key, default_wares);
                                // The detail screen is sent the key's whole merged array, so
                                // weights already entered for earlier items are shown too.
                                wares = default_wares;
                            }
                            WareHouseCountAdapter adapter = new WareHouseCountAdapter(WareHouseCountActivity.this, medicine_list,
                                    R.layout.warehousecountlist,
                                    new String[]{"standardName", "medicineName", "allWeight", "standard"},
                                    new int[]{R.id.medText, R.id.standardText, R.id.weightText});
                            requisitionList.setAdapter(adapter);

                            //将焦点定位文本框
                            rceditText.requestFocus();
                            pd.cancel();
                            // Each scan ends on the detail screen; its REQUEST_ITEM result sets
                            // the weights and the row total.
                            Intent intent = new Intent();
                            intent.setClass(WareHouseCountActivity.this, WareMedDetailActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("detail", wares.toString());
                            startActivityForResult(intent, REQUEST_ITEM);
                        }

                    } catch (RuntimeException e) {
                        // Missing fields or bad JSON in the reply end the lookup with only a stack
                        // trace.
                        e.printStackTrace();
                    }
                }
                @Override
                public void returned() {
                    // Runs on every outcome, including the early returns above.
                    progress_hide();
                }
            });
    }

    private void showToast(String text,int color) {
        // A Toast with a custom inflated view, shown centred for the long duration, so the color
        // argument can tint its text.
        Toast toast = new Toast(this);
        View toastView = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView t = (TextView) toastView.findViewById(R.id.text);
        t.setText(text);
        t.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
