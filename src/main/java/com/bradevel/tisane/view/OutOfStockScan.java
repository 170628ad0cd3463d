/*
 * Records out-of-stock counts for scanned specification codes in a chosen warehouse and submits
 * them together. Warehouses load into the spinner behind a placeholder entry. Each code, typed by
 * a hardware scanner ending in Enter or returned by the camera scanner, goes through search.
 * search checks the code locally, asks the server for its details and appends the reply object to
 * listData. Each row's count field writes straight back into that same object under
 * registerNumber, so confirm can send listData as-is once every row has a count; listData and
 * standardMap are shared state that reset clears after a successful submit or a confirmed
 * warehouse change.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.ArrayList2;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OutOfStockScan extends BaseActivity {
    private EditText rcEdit;
    private ImageView backImage;
    private ImageView history;
    private ScrollView requisitionList;
    private ListViewWrapper<JSONObject> adapter;
    /**
     * Rows shown by adapter; each element is the server reply for one code, which later also
     * carries the user's registerNumber and is sent unchanged by confirm.
     */
    private List<JSONObject> listData = new ArrayList2<>();
    private Spinner spinner_store;
    private TgSpinnerAdapter<Store> spinner_store_adapter;
    private LinearLayout contentLayout;
    private Button confirmButton;
    private ImageView scanBtn;
    /**
     * Time in milliseconds before which an Enter key release in a row's count field is swallowed;
     * each accepted Enter pushes it 500 ms ahead.
     */
    private long prev_up = 0;
    /**
     * Compared with each new spinner selection to decide whether switching must first clear a
     * non-empty list.
     */
    private long selectId = 0;//当前所选库房id
    /**
     * Keys are the codes already added to the list; search uses it to reject duplicate scans, and
     * reset replaces it with an empty map.
     */
    private Map standardMap = new HashMap();

    /**
     * Placeholder kept at spinner position 0; its id of -1 is what search checks to refuse scans
     * until a real warehouse is chosen.
     */
    public static final Store store_empty = new Store();

    static {
        store_empty.id=-1;
        store_empty.name="请选择仓库";
    }

    /**
     * Spinner entry built by fastjson from each warehouseDropDown element; text() supplies the
     * label the spinner adapter shows.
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

    private View.OnClickListener historyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent jump = new Intent();
            jump.setClass(OutOfStockScan.this, ScanHistory.class);
            startActivity(jump);
        }
    };
    private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirm();
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.out_of_stock_scan);
        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);

        history = (ImageView) findViewById(R.id.history);
        history.setOnClickListener(historyListener);

        rcEdit = (EditText) findViewById(R.id.hospital_code_scan);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rcEdit.setOnKeyListener(rcListener);
        // Focus starts here so scanner input lands in the field that rcListener reads.
        rcEdit.requestFocus();
        preventKeyboard(rcEdit);

        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(confirmListener);

        requisitionList = (ScrollView) findViewById(R.id.requisitionList);
        // Each row binds one listData object, and edits in its count field are written into that
        // object; the list starts empty and rows appear only after search succeeds.
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.out_of_stock_scan_item) {
            @Override
            public void fillRow(View convertView, JSONObject data) {
                ((TextView) convertView.findViewById(R.id.med)).setText(data.getString("medicineName"));
                ((TextView) convertView.findViewById(R.id.code)).setText(data.getString("standardCode"));
                ((TextView) convertView.findViewById(R.id.manufacturer)).setText(data.get("manufacturingEnterprise") != null ? data.getString("manufacturingEnterprise") : "");
                ((TextView) convertView.findViewById(R.id.place)).setText(data.get("producingArea") != null ? data.getString("producingArea") : "");
                final EditText num = (EditText) convertView.findViewById(R.id.num);
                NumberTextEnhance.enhance(num).setDigits(4, null, BigDecimal.ZERO).setKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // The field is mirrored into registerNumber on every key release,
                        // alongside the TextWatcher below, so the stored value stays current
                        // whichever path changed it.
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            String text = num.getText() == null ? "" : num.getText().toString();
                            data.put("registerNumber", text);
                        }

                        // Enter debounce: a release at t=1000 sets prev_up to 1500, so another
                        // Enter at t=1200 returns true and is consumed, while one at t=1600
                        // passes.
                        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                            if (prev_up > System.currentTimeMillis()) {
                                return true;
                            }
                            prev_up = System.currentTimeMillis() + 500;

                        }
                        return false;
                    }
                });
                ((EditText) convertView.findViewById(R.id.num)).setText(data.getString("registerNumber"));
                num.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The keyboard is requested 100 ms after the touch ends; returning false
                        // lets the field still take focus and place the cursor.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            //点击的时候显示键盘
                            HandlerExecutor.postDelayed(() -> showKeyboard_implicit(num), 100);
                        }
                        return false;
                    }
                });
                // Attached after the saved count has been filled in, so binding the row does not
                // fire it; from then on every edit is stored, with null kept as empty text, which
                // confirm treats as missing.
                num.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String text = s == null ? "" : s.toString();
                        data.put("registerNumber", text);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

            }
        }.updateDatas(new ArrayList<>());

        spinner_store = findViewById(R.id.spinner_store);
        spinner_store_adapter = new TgSpinnerAdapter<>(this);
        spinner_store.setAdapter(spinner_store_adapter);
        spinner_store.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Switching warehouse while rows are present needs confirmation, because those
                // rows were fetched for the old warehouseId; with an empty list, or on reselecting
                // the same id, the id is simply stored.
                if (listData.size() > 0 && selectId != id) {
                    AlertDialog alertDialog = new AlertDialog.Builder(OutOfStockScan.this)
                            .setTitle("请确认")
                            .setMessage("更改会清空列表，是否继续？")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming adopts the new id and clears both the list and
                                    // the duplicate map.
                                    selectId = id;
                                    reset();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // Cancelling moves the spinner back using the stored selectId.
                                    spinner_store.setSelection((int) selectId);
                                }
                            }).create();
                    // Not cancelable, so the dialog can only end through one of its two buttons.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                } else {
                    selectId = id;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        // Hidden until the first code is accepted; reset hides it again.
        contentLayout.setVisibility(View.GONE);
        scanBtn = (ImageView) findViewById(R.id.scan_image);
        scanBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent jump = new Intent();
                jump.setClass(OutOfStockScan.this, CodeScanner.class);
                jump.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is what onActivityResult checks in order to route the scanned
                // text into search.
                startActivityForResult(jump, 1);
            }
        });
        loadStoreData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String scanRusult = bundle.getString("result");
                // Camera results go through the same search as codes typed into rcEdit.
                search(scanRusult);
                rcEdit.setText("");
            }
        }

    }

    //加载仓库数据
    private void loadStoreData() {
        get(Constant.URL + "1021", new HttpCallback() {
            @Override
            public void returned() {

            }

            @Override
            public void success(String res) {
                // The placeholder is always first, so position 0 means no warehouse; a blank
                // reply, or one without warehouseDropDown, leaves only the placeholder.
                List<Store> datas = new ArrayList<>();
                datas.add(store_empty);
                if (StringUtils.isNoneBlank(res)) {
                    JSONObject jsonObject = JSON.parseObject(res);
                    if (jsonObject != null && jsonObject.containsKey("warehouseDropDown")) {
                        datas.addAll(jsonObject.getJSONArray("warehouseDropDown").toJavaList(Store.class));
                    }
                }
                spinner_store_adapter.updateDatas(datas);
                // The spinner starts on the placeholder, so a warehouse must be picked before
                // search accepts codes.
                spinner_store.setSelection(0);
            }
        });
    }

    //确认
    private void confirm() {
        //参数 EI userID  warehouseId仓库ID  standardCode规格编码  registerNumber登记数量
        JSONObject jsonObject = new JSONObject();
        // The warehouse is read from the spinner at submit time, not from selectId.
        Store selectedItem = spinner_store_adapter.getItem(spinner_store.getSelectedItemPosition());
        Boolean isNull = false;
        // Any row with a blank registerNumber blocks the whole submission; an empty list passes
        // this check.
        for (JSONObject object : listData) {
            if (StringUtils.isBlank(object.getString("registerNumber"))) {
                isNull = true;
                break;
            }
        }
        if (isNull) {
            showError("请填写缺货数量！");
            HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 1000);
            return;
        }
        // Request body: the employee id, the warehouse id, and the row objects including each
        // registerNumber.
        jsonObject.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        jsonObject.put("warehouseId", selectedItem.id);
        jsonObject.put("list", listData);
        progress("正在查询...");
        post(Constant.URL + "1402", jsonObject.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }

            @Override
            public void success(String res) {
                if (StringUtils.isNotBlank(res)) {
                    JSONObject object = JSON.parseObject(res);
                    // On an error reply the list is kept, so the user can correct it and submit
                    // again.
                    if (MyToast.hasErrorMsg(OutOfStockScan.this, object)) {
                        rcEdit.setText("");
                        HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 1000);
                        playsong(false);
                        return;
                    }
                    Log.d("selectResult =========>", object.toJSONString());
                    // SF is compared after its quotes are removed, so both 1 and "1" count as
                    // success; any other value plays the failure sound and keeps the list.
                    if ("1".equals(object.get("SF").toString().replace("\"", ""))) {
                        TcmApplication.showSuccess("操作成功", true);
                        if (object.containsKey("msg") && object.get("msg") != null) {
                            // The optional server message is shown in opaque green through
                            // showToast.
                            showToast(object.get("msg").toString(), 0xFF00FF00);
                        }
                        reset();
                    } else {
                        playsong(false);
                    }
                }
            }
        });
    }

    //重置界面
    private void reset() {
        // New instances are assigned rather than cleared, and the adapter is pointed at the new
        // list so later additions from search show up.
        listData = new ArrayList<>();
        adapter.updateDatas(listData);
        contentLayout.setVisibility(View.GONE);
        standardMap = new HashMap();
        rcEdit.setText("");
        // Refocus is delayed by 1000 ms, as in every other path that hands control back to the
        // scan field.
        HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 1000);
    }

    //查询方法
    private void search(String currct) {
        // An empty code, such as a bare Enter, does nothing but refocus.
        if (currct.equals("")) {

            HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 1000);
            return;
        }
        Store selectedItem = spinner_store_adapter.getItem(spinner_store.getSelectedItemPosition());
        // The placeholder itself compares equal here, so scans are refused while it is selected.
        if (selectedItem.id == store_empty.id) {

            showError("请选择仓库！");
            HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 1000);
            return;
        }
        //单据重复扫码提示
        if (standardMap.containsKey(currct)) {
            // Duplicates are caught locally before any request; codes the server rejected were
            // never added, so they can be scanned again.
            showError("已存在该规格编码!");
            HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 1000);
            return;
        }
        // Lookup body: the employee id, the scanned code and the warehouse id.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        jsonObject.put("standardCode", currct);
        jsonObject.put("warehouseId", selectedItem.id);
        progress("正在查询...");

        String url = Constant.URL + "1401";


        post(url, jsonObject.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }

            @Override
            public void success(String res) {
                if (StringUtils.isNotBlank(res)) {
                    JSONObject object = JSON.parseObject(res);
                    if (MyToast.hasErrorMsg(OutOfStockScan.this, object)) {
                        playsong(false);
                        HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 1000);
                        return;
                    }
                    Log.d("selectResult =========>", object.toJSONString());
                    // On success the whole reply object becomes the row, so fields such as
                    // medicineName and standardCode come straight from it; the code is recorded in
                    // standardMap only at this point.
                    if ("1".equals(object.get("SF").toString().replace("\"", ""))) {
                        contentLayout.setVisibility(View.VISIBLE);
                        playsong(true);
                        standardMap.put(currct, true);
                        listData.add(object);
                        // updateList is passed listData itself, so this only makes the adapter
                        // redraw with the new row.
                        updateList(listData);

                        HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 1000);
                    } else {
                        playsong(false);
                        // A reply that isn't "1" rejects only this code; the list stays.
                        HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 1000);
                    }


                }
            }
        });
    }

    /**
     * Replaces listData with the given list and redraws the rows from it.
     */
    private void updateList(List<JSONObject> list) {
        listData = list;
        adapter.updateDatas(list);
    }

    /**
     * Hardware scans end with Enter: on its release the text, minus newlines, is searched and the
     * field cleared; returning false passes the key event on to normal handling.
     */
    View.OnKeyListener rcListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                String currct = rcEdit.getText().toString().replace("\n", "");
                search(currct);
                rcEdit.setText("");
            }
            return false;
        }
    };

    /**
     * Long, centered toast that uses the custom mytoast layout; color is ARGB, e.g. 0xFF00FF00 for
     * opaque green.
     */
    private void showToast(String msg, int color) {
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(msg);
        text.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
