/*
 * Runs a pharmacy stocktake for one chosen store. It loads the store list into a spinner, then a
 * scanned barcode, typed code or medicine name posts a query for that store, and the returned
 * batch rows appear in a nested list where counted quantities are typed in. Key listeners write
 * each typed quantity into its row object under "quantity", and save() and toSave() later look for
 * that key on the rows in listData. Saving first checks for uncounted rows, then either puts them
 * on top, highlighted, or posts the counted rows; a successful save calls reset(). Changing the
 * store while rows are loaded asks before clearing them.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerAdapter;
import com.bradevel.tisane.util.TgSpinnerItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 药房盘点单据
 */
public class InventoryDetails extends BaseActivity {

    private LinearLayout footer;
    private EditText recipeCode;
    private Spinner spinner_store;
    private TextView login_name;
    private ScrollView requisitionList;
    private Button confirmButton;
    private ImageView backImage;
    private ScrollView itemList;
    private ImageView scanImage;
    private ListView list;
    private LinearLayout codeMsg;
    private TextView search_before;
    private TextView userName;
    private CheckBox checkbox;
    private ImageView req;

    /**
     * adapter draws the outer record, which is a single row holding the whole query result.
     * adapter2 is the inner batch list; it is created again each time an outer row is filled, so
     * the later calls through adapter2 act on the most recently filled inner list.
     */
    private ListViewWrapper<JSONObject> adapter;
    private ListViewWrapper<JSONObject> adapter2;
    private TgSpinnerAdapter<Store> spinner_store_adapter;
    /**
     * Placeholder kept at spinner position 0; search() and the req click detect "no store chosen"
     * by comparing ids with it.
     */
    public static final Store store_empty = new Store();
    /**
     * Search mode sent to the server as "type": 1 while the label reads "条码:", 2 after switching
     * to name search; the search_before click sets it and reset() restores 1.
     */
    private int type = 1;
    private JSONObject requestData;
    /**
     * Quantity field of the inner row at position 0; search() clears it before refresh so that
     * only a field drawn for the new result gets focus.
     */
    private EditText firstQuantityInput;
    /**
     * Set once the user picks "继续盘点"; it turns on orange highlighting of uncounted rows and makes
     * the checkbox handler sort uncounted rows first.
     */
    private Boolean isConfirm = false;
    /**
     * Mirrors the checkbox: when true, rows whose stockValue is 0 are shown too.
     */
    private Boolean checked = false;
    /**
     * Spinner id of the last accepted store; it skips the prompt when the same store is selected
     * again and is passed to setSelection when the user cancels a change.
     */
    private long selectId = 0;

    static {
        // The id -1 is what the store checks compare against; the name is the prompt shown while
        // no store is chosen.
        store_empty.id = -1;
        store_empty.name = "请选择仓库/药房";
    }

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.inventory_details);
        footer = (LinearLayout) findViewById(R.id.footer);
        requisitionList = (ScrollView) findViewById(R.id.requisitionList);
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.inventory_details_record) {
            @Override
            public void fillRow(View view, JSONObject data) {
                 itemList = (ScrollView) view.findViewById(R.id.itemList);
                 userName = (TextView) view.findViewById(R.id.userName);
                 userName.setText(SessionModel.getInstant().employee.getEmployeeName());
                 checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                // Rebuilds the inner list from listData, skipping rows without stockValue. When
                // unchecked it also drops zero-stock rows: stocks [5, 0, 3] show two rows
                // unchecked and three checked. In confirm mode uncounted rows are moved to the
                // top.
                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            checked = b;
                            // listData is read at toggle time rather than when the row was filled,
                            // so quantities typed since then are kept.
                            List<JSONObject> stockList = listData;
                            List<JSONObject> slist = new ArrayList<>();
                            for (int i = 0 ; i < stockList.size() ; i++){
                                JSONObject  vo = stockList.get(i);
                                if (vo.containsKey("stockValue")) {
                                    if(b) {
                                        slist.add(vo);
                                    }else{
                                        if(vo.getIntValue("stockValue") != 0){
                                            slist.add(vo);
                                        }
                                    }
                                }

                            }
                             if(isConfirm){
                                 slist =  sortList(slist);
                             }
                            adapter2.updateDatas(slist);
                        }
                    });
                TextView medicineName = (TextView) view.findViewById(R.id.medicineName);
                medicineName.setText(data.getString("medicineName"));
                adapter2 = new ListViewWrapper<JSONObject>(itemList, R.layout.inventory_details_item) {
                    @Override
                    public void fillRow(View view, JSONObject data, int position) {
                        // Rows stay white unless confirm mode is on and the row has no non-blank
                        // quantity; only those get orange.
                        if((data.containsKey("quantity") && !StringUtils.isBlank(data.getString("quantity"))) || !isConfirm){
                            view.setBackgroundColor( Color.parseColor("#FFFFFF") );
                        }else{
                            view.setBackgroundColor(Color.parseColor("#FFAF65"));
                        }

                        TextView standardName = (TextView) view.findViewById(R.id.standardName);
                        standardName.setText(data.getString("standardName"));
                        TextView batchNumber = (TextView) view.findViewById(R.id.batchNumber);
                        batchNumber.setText(data.getString("batchNumber"));
                        TextView manufacturingEnterprise = (TextView) view.findViewById(R.id.manufacturingEnterprise);
                        manufacturingEnterprise.setText(data.getString("manufacturingEnterprise"));
                        TextView producingArea = (TextView) view.findViewById(R.id.producingArea);
                        producingArea.setText(data.getString("producingArea"));
                        TextView costPrice = (TextView) view.findViewById(R.id.costPrice);
                        costPrice.setText(data.getString("costPrice"));
                        TextView makeDate = (TextView) view.findViewById(R.id.makeDate);
                        makeDate.setText(data.getString("makeDate"));
                        TextView stockValue = (TextView) view.findViewById(R.id.stockValue);
                        stockValue.setText(data.getString("stockValue"));


                        EditText quantityInput = (EditText) view.findViewById(R.id.quantity);
                        NumberTextEnhance.enhance(quantityInput).setDigits(4, null, BigDecimal.ZERO).setKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {

                                // On each key release, the field text is copied into this row's
                                // object, so the count survives list rebuilds and the save checks
                                // can see it.
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    String value = null == quantityInput.getText() ? "" : quantityInput.getText().toString();
                                    data.put("quantity", value);

                                }
                                // Key code 66 is Enter. A release within 500 ms of the last
                                // accepted one is consumed: acceptance at t=1000 sets prev_up to
                                // 1500, so a release at 1300 returns true and one at 1600 passes.
                                if (keyCode == 66 && event.getAction() == KeyEvent.ACTION_UP) {
                                    if(prev_up > System.currentTimeMillis()){
                                        return true;
                                    }
                                    prev_up = System.currentTimeMillis() + 500;
                                }
                                return false;
                            }
                        });
                        if (position == 0) {
                            firstQuantityInput = quantityInput;
                        }
                        // Restores the stored quantity when a row is redrawn, for example after
                        // the checkbox or save rebuild the list.
                        quantityInput.setText(data.getString("quantity"));
                        //防止键盘挡住输入框
                        quantityInput.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                    // Shows the keyboard 100 ms after the touch ends; returning
                                    // false lets the field handle the touch normally.
                                    HandlerExecutor.postDelayed(() -> showKeyboard_implicit(quantityInput), 100);
                                }
                                return false;
                            }
                        });
                    }
                };
                // "result" holds the rows that refresh() filtered for display; without it the
                // inner list is left as it is.
                if( data.containsKey("result")){
                    adapter2.updateDatas(ListViewWrapper.toList(data.getJSONArray("result")));
                }
            }
        };
        search_before = (TextView) findViewById(R.id.search_before);
        search_before.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label toggles. "条码:" switches to name search (type 2), focuses the input and
                // shows the keyboard; any other text switches back to barcode mode (type 1) and
                // the default label and hint.
                String isItemCode = ((TextView) view).getText().toString();
                String msg1 = "条码:";
                String msg2 = "请扫描药品条码";
                if (msg1.equals(isItemCode)) {
                    recipeCode.requestFocus();
                    //点击之后弹出键盘
                    HandlerExecutor.postDelayed(() -> showKeyboard_implicit(recipeCode), 100);
                    type = 2;
                    msg1 = "名称:";
                    msg2 = "请输入药品名称";
                } else {
                    type = 1;
                }
                search_before.setText(msg1);
                recipeCode.setHint(msg2);
            }
        });

        spinner_store = (Spinner) findViewById(R.id.spinner_store);
        spinner_store_adapter = new TgSpinnerAdapter<>(this);
        spinner_store.setAdapter(spinner_store_adapter);

        spinner_store.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // The prompt appears only when rows are loaded and a different store is picked.
                // Confirming clears the list through reset(); cancelling puts the spinner back
                // using selectId.
                if (listData.size() > 0 && selectId!= id ) {
                    AlertDialog all = new AlertDialog.Builder(InventoryDetails.this).setTitle("请确认").setMessage("更改会清空列表，是否继续？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selectId = id;
                            reset();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            spinner_store.setSelection((int)selectId);
                        }
                    }).create();
                    all.setCancelable(false);
                    all.show();
                }else{
                    // With nothing loaded, or the same store picked again, the choice is accepted
                    // silently.
                    selectId = id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        login_name = (TextView) findViewById(R.id.login_name);
        login_name.setText(SessionModel.getInstant().employee.getEmployeeName());


        recipeCode = (EditText) findViewById(R.id.recipeCode);
        preventKeyboard(recipeCode);
        recipeCode.setOnKeyListener((v, keyCode, event) -> {
            // Enter is consumed on both down and up, so it never reaches the field as a key; the
            // search runs only on release.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    search();
                }
                return true;
            }
            return false;
        });
        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        scanImage = (ImageView) findViewById(R.id.scan_image);
        scanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(InventoryDetails.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });

        req = (ImageView) findViewById(R.id.req);
        req.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening InventoryApplication needs a real store; its id and name are passed as
                // extras.
                Store store = spinner_store_adapter.getItem(spinner_store.getSelectedItemPosition());
                if (store.id == store_empty.id) {
                    showError("请先选择仓库/药房！");
                    recipeCode.setText("");
                    recipeCode.requestFocus();
                    return;
                }
                Intent intent = new Intent(InventoryDetails.this, InventoryApplication.class);
                intent.putExtra("warehouseId", store.id);
                intent.putExtra("warehouseName", store.name);
                startActivity(intent);
            }
        });

        // The store list loads asynchronously; hideMag() keeps the list panel hidden until a
        // search returns rows.
        loadStoreData();
        hideMag();
    }

    private void loadStoreData() {
        get(Constant.URL + "16", new HttpCallback() {
            @Override
            public void success(String body) {
                // The placeholder is always added first, so position 0 is "no store" even when the
                // body is blank or has no "l" array; setSelection(0) then starts on it.
                List<Store> dataList = new ArrayList<>();
                dataList.add(store_empty);
                if (StringUtils.isNoneBlank(body)) {
                    JSONObject jsonObject = JSON.parseObject(body);
                    if (null != jsonObject && jsonObject.containsKey("l")) {
                        dataList.addAll(jsonObject.getJSONArray("l").toJavaList(Store.class));
                    }
                }
                spinner_store_adapter.updateDatas(dataList);
                spinner_store.setSelection(0);
            }

            @Override
            public void returned() {

            }
        });
    }

    /**
     * Spinner item built by fastjson from the "l" entries, matched by field name; text() supplies
     * the label shown in the spinner.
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
     * ~·~ 状态变更
     */

    private void showMag() {
        requisitionList.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
        login_name.setVisibility(View.GONE);
    }

    /**
     * INVISIBLE rather than GONE, so the hidden list and footer still keep their layout space.
     */
    private void hideMag() {
        login_name.setVisibility(View.VISIBLE);
        requisitionList.setVisibility(View.INVISIBLE);
        footer.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the input, then flags any row that has stockValue but no non-blank quantity; rows
     * without stockValue are not checked. If any are flagged, the dialog lets the user keep
     * counting or post anyway.
     */
    private void save() {
        recipeCode.setText("");
        Boolean bool = false;
        for (JSONObject listVO : listData) {
            if(listVO.containsKey("stockValue")) {
                if (!listVO.containsKey("quantity") || StringUtils.isBlank(listVO.getString("quantity"))) {
                    bool = true;
                }
            }
        }
        if(bool){
            AlertDialog all = new AlertDialog.Builder(InventoryDetails.this).setTitle("请确认").setMessage("本次盘点存在未盘点药品？").setPositiveButton("继续盘点", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Uses the same filter as the checkbox handler, then turns confirm mode on and
                    // sorts, so uncounted rows come first and are shown in orange.
                    List<JSONObject> stockList = listData;
                    List<JSONObject> slist = new ArrayList<>();
                    for (int i = 0 ; i < stockList.size() ; i++){
                        JSONObject  vo = stockList.get(i);
                        if (vo.containsKey("stockValue")) {
                            if(checked) {
                                slist.add(vo);
                            }else{
                                if(vo.getIntValue("stockValue") != 0){
                                    slist.add(vo);
                                }
                            }
                        }

                    }
                    isConfirm = true;
                    adapter2.updateDatas(sortList(slist));
                }
            }).setNegativeButton("强制保存", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    toSave();
                }
            }).create();
            all.setCancelable(false);
            all.show();
        }else{
            toSave();
        }
    }
    /**
     * Sends only rows whose quantity is above 0. Zero or blank counts are never posted.
     */
    private void toSave() {
        JSONObject dataVO = new JSONObject();
        // The store is taken from the current spinner position; unlike search(), the placeholder
        // is not rejected here.
        Store store = spinner_store_adapter.getItem(spinner_store.getSelectedItemPosition());
        List<JSONObject> listData2 = new ArrayList<>();
        Log.d("listData",listData.toString());
        for (JSONObject listVO : listData) {
            if (listVO.containsKey("quantity") && listVO.getDoubleValue("quantity") > 0) {
                listData2.add(listVO);
            }
        }
        dataVO.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        dataVO.put("warehouseId", store.id);
        dataVO.put("list", listData2);
        progress("正在查询...");
        Log.d("save ========",dataVO.toJSONString());
        post(Constant.URL + "2171", dataVO.toJSONString(), new HttpCallback() {
            @Override
            public void success(String body) {
                if(StringUtils.isNotBlank(body)) {
                    JSONObject result = JSON.parseObject(body);
                    if (MyToast.hasErrorMsg(InventoryDetails.this,result)) {
                        playsong(false);
                        return;
                    }
                    // The status comes from "SF" with quotes removed; only "1" counts as saved and
                    // resets the screen, and anything else just plays the failure sound.
                    String status = result.get("SF").toString().replace("\"","");
                    if ("1".equals(status)) {
                        playsong(true);
                        showSuccess("保存成功！");
                        reset();
                    }else{
                        playsong(false);
                        return;
                    }
                }
            }
            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    /**
     * 调用相机扫描二维码回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // A scan result is put into the input and searched exactly as if it had been typed.
        if (requestCode == 1 && null != data && null != data.getExtras()) {
            Bundle bd = data.getExtras();
            String c = bd.getString("result");
            recipeCode.setText(c);
            search();
        }
    }
    /**
     * 排序
     */
    private  List<JSONObject> sortList( List<JSONObject> scrollList){
        // Splits the rows while keeping their relative order: rows with a missing or blank
        // quantity go first, counted rows after. For example [A(q=3), B(blank), C(none), D(q=1)]
        // becomes [B, C, A, D].
        List<JSONObject> list = new ArrayList<>();
        List<JSONObject> headList = new ArrayList<>();
        Log.d("list =====",list.toString());
        for(JSONObject vo : scrollList  ){
            if( vo.containsKey("quantity") && !StringUtils.isBlank(vo.getString("quantity"))){
                list.add(vo);
            }else{
                headList.add(vo);
            }
        }
        // Puts the uncounted rows in front of the counted ones.
        list.addAll(0,headList);
        Log.d("list =====",list.toString());
        Log.d("headList =====",headList.toString());
        return list;
    }
    /**
     * Returns the mode and flags to their defaults and hides the list panel. selectId keeps the
     * store still selected.
     */
    private void reset(){
        type = 1;
        search_before.setText("条码:");
        recipeCode.setHint("请扫描药品条码");
        isConfirm = false;
        checked = false;
        // An empty listData means save() finds nothing and a store change no longer prompts.
        listData = new ArrayList<>();
        hideMag();
        preventKeyboard(recipeCode);
    }
    /**
     * 查询
     */
    private void search() {
        // A blank input returns silently; with the placeholder store selected, an error is shown
        // instead of a request.
        String code = (null == recipeCode.getText() ? "" : recipeCode.getText().toString().trim());
        Store store = spinner_store_adapter.getItem(spinner_store.getSelectedItemPosition());
        if (StringUtils.isBlank(code) ) {
            return;
        }

        if (store.id == store_empty.id) {
            showError("请先选择仓库/药房！");
            recipeCode.setText("");
            recipeCode.requestFocus();
            return;
        }
        // The input is cleared before posting, so the next scan starts empty even while the
        // request is pending.
        recipeCode.setText("");
        JSONObject dataVO = new JSONObject();
        dataVO.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        dataVO.put("type", type);
        dataVO.put("standardCode", code);
        dataVO.put("warehouseId", store.id);
        progress("正在查询...");
        Log.d("param =====>", dataVO.toJSONString());
        post(Constant.URL + "2151", dataVO.toJSONString(), new HttpCallback() {
            @Override
            public void success(String body) {
                if (StringUtils.isNotBlank(body)) {
                    JSONObject result = JSON.parseObject(body);
                    if (MyToast.hasErrorMsg(InventoryDetails.this, result)) {
                        recipeCode.setText("");
                        playsong(false);
                        return;
                    }
                    String status = result.get("SF").toString().replace("\"","");
                    Log.d("result =====>", result.toJSONString());
                    if ("1".equals(status)) {
                        // A field left from an earlier result is never focused; focus goes only to
                        // a field set again during refresh().
                        firstQuantityInput = null;
                        refresh(result);
                        if (null != firstQuantityInput) {
                            firstQuantityInput.requestFocus();
                        }
                    } else {
                        // A status other than "1" plays the failure sound and returns focus to the
                        // input for another scan.
                        playsong(false);
                        recipeCode.setText("");
                        recipeCode.requestFocus();
                    }

                }
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });

    }

    /**
     * Earliest time in milliseconds at which the next Enter release in a quantity field is
     * accepted; 0 lets the first one pass.
     */
    private long prev_up = 0;

    /**
     * Every row of the last result, including zero-stock ones; the checkbox handler, save() and
     * toSave() read it, and refresh() and reset() replace it.
     */
    private List<JSONObject> listData = new ArrayList<>();

    /**
     * 刷新列表
     */
    private void refresh(JSONObject dataVO) {
        // listData keeps all rows, but the response's "result" is overwritten with rows whose
        // stockValue is present and non-zero, and that single record goes to the outer adapter.
        // Stocks [5, 0, 2] give three rows in listData and two shown. A response without "result"
        // leaves the list and view unchanged.
        playsong(true);
        recipeCode.setText("");
        recipeCode.requestFocus();
        requestData = dataVO;
        List<JSONObject> data = new ArrayList<>();
        if (null != dataVO && dataVO.containsKey("result")) {
            listData = dataVO.getJSONArray("result").toJavaList(JSONObject.class);
            List<JSONObject> stockList = new ArrayList<>();
            for (JSONObject listVO : listData) {
                if(listVO.containsKey("stockValue") && listVO.getIntValue("stockValue") != 0){
                    stockList.add(listVO);
                }
            }
            dataVO.put("result",stockList);
            data.add(dataVO);
            adapter.updateDatas(data);
            showMag();
        }
    }
}
