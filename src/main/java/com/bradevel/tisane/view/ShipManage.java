/*
 * Screen for shipping a delivery order by scanning codes. A scan reaches search in one of two
 * ways: typed into rcEdit and ended with Enter, or returned by the CodeScanner activity. With an
 * empty list, or when hasRole is false, search posts the code to the server and fills the header
 * labels and listData from the returned order. Once rows are loaded and hasRole is true, further
 * scans tick matching rows locally through recipeCodeSacen. The confirm button posts the order id
 * and the chosen rows, going first through showModal's warning overlay when hasRole is true.
 * listData, shippedCount and unShippedCount are shared by all these steps and reset after a
 * successful confirm.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShipManage extends BaseActivity {
    private ImageView backImage, history, scanBtn;
    private Button confirmButton;
    private TextView hospitalName,
            deliveryName,
            stateName,
            deliveryPoint,
            recipeNum,
            shippedNum,
            unShippedNum;
    private ScrollView requisitionList;
    private ListView requisitionList2;
    private ListViewAdapter<JSONObject> adapter2;
    private LinearLayout contentLayout;
    /**
     * Id of the order last loaded by search; it is sent by confirm and is left unchanged when a
     * response has no id.
     */
    private Number orderId;
    private EditText rcEdit;
    /**
     * True when the employee's DELIVERY_BY_RECIPE flag equals "Y". It switches scanning to per-row
     * ticking, turns on the unscanned-rows warning and picks the endpoint confirm posts to.
     */
    private Boolean hasRole;
    /**
     * Counts shown in the shipped and unshipped labels. They are seeded from the order in search,
     * moved by one on the first scan of a row, and reset to zero after confirm.
     */
    private Integer shippedCount = 0, unShippedCount = 0;
    /**
     * Rows of the loaded order as JSON objects; scanning adds an "isScan" key to a row. The list
     * is replaced rather than cleared on each load and after confirm.
     */
    private List<JSONObject> listData = new ArrayList2<>();
    private ListViewWrapper<JSONObject> adapter;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ship_manage);
        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        history = (ImageView) findViewById(R.id.history);
        history.setOnClickListener(toHistory);
        hospitalName = (TextView) findViewById(R.id.hospitalName);
        deliveryName = (TextView) findViewById(R.id.deliveryName);
        stateName = (TextView) findViewById(R.id.stateName);
        deliveryPoint = (TextView) findViewById(R.id.deliveryPoint);
        recipeNum = (TextView) findViewById(R.id.recipeNum);
        shippedNum = (TextView) findViewById(R.id.shippedNum);
        unShippedNum = (TextView) findViewById(R.id.unShippedNum);
        rcEdit = (EditText)findViewById(R.id.hospital_code_scan);
        // 强制隐藏软键盘
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Enter on this field hands its text to search via rcListener; focus is requested so key
        // input reaches the field at once.
        rcEdit.setOnKeyListener(this.rcListener);
        rcEdit.requestFocus();
        preventKeyboard(rcEdit);
        // The literal is compared first, so a null flag on the session employee gives false.
        hasRole = "Y".equals(SessionModel.getInstant().employee.getDELIVERY_BY_RECIPE());
        rcEdit.setHint(hasRole ? "请扫描发货单号/处方号": "请扫描发货单号");
        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(confirmListener);
        requisitionList = (ScrollView) findViewById(R.id.requisitionList);
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.ship_manage_item) {
            @Override
            public void fillRow(View view, JSONObject data) {
                Boolean isScan = data.getBoolean("isScan");
                // 颜色
                LinearLayout list_item = (LinearLayout) view.findViewById(R.id.list_item);
                LinearLayout scan_suc = (LinearLayout) view.findViewById(R.id.scan_suc);

                // The grey background and success marker show only for rows whose isScan is true,
                // and only when hasRole. The null check before unboxing sends rows never scanned
                // to the white branch.
                if (data.getBoolean("isScan") != null &&  isScan && hasRole) {
                    scan_suc.setVisibility(View.VISIBLE);
                    list_item.setBackgroundColor(Color.parseColor("#CCCCCC"));
                } else {
                    scan_suc.setVisibility(View.GONE);
                    list_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                ((TextView) view.findViewById(R.id.recipeCode)).setText(data.getString("sysRecipeCode"));
                ((TextView) view.findViewById(R.id.recipientName)).setText(data.getString("recipientName"));
                ((TextView) view.findViewById(R.id.quantity)).setText(data.getString("quantity") == null ? "0贴" : data.getString("quantity") + "贴");
            }
        };
        // The list starts empty and is filled only after search gets an order.
        adapter.updateDatas(new ArrayList());
        contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
        // Order details stay hidden until a search succeeds and are hidden again after confirm.
        contentLayout.setVisibility(View.GONE);

        scanBtn = (ImageView) findViewById(R.id.scan_image);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ShipManage.this, CodeScanner.class);
                // Request code 1 is the one onActivityResult checks to take the scanned result.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent,1);
            }
        });
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            finish();
        }
    };

    private View.OnClickListener toHistory = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(ShipManage.this, ShipManageHistory.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 有没权限
            if (hasRole) {
                showModal();
            } else {
                confirm();
            }
        }
    };

    View.OnKeyListener rcListener = new View.OnKeyListener() {

        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only the key release of Enter triggers a search, so one press sends one search.
            // Newlines are stripped from the text, and the field is cleared for the next scan.
            // Returning false leaves the key event unconsumed.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                //处理事件
                String currct = rcEdit.getText().toString().replace("\n", "");
                search(currct);
                rcEdit.setText("");
            }
            return false;
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 1 that returned RESULT_OK are used. The code comes from
        // the "result" extra and takes the same path as a typed scan.
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            search(data.getExtras().getString("result"));
        }
    }

    /**
     * Collects the rows whose "isScan" key is missing or null. If there are any, an overlay
     * listing them is added to the suitable parent found from hospitalName. It has one button that
     * only closes the overlay and one that confirms anyway. With no such rows, confirm runs at
     * once. Example: 5 rows with 3 scanned gives a title counting 2.
     */
    private void showModal() {
        List<JSONObject> unScanList = new ArrayList();
        for (JSONObject obj: listData) {
            if (!(obj.containsKey("isScan") && obj.getBoolean("isScan") != null)) {
                unScanList.add(obj);
            }
        }
        if (unScanList.size() > 0) {
            ViewGroup root = TcmApplication.findSuitableParent(hospitalName);
            final View wrap_view = LayoutInflater.from(TcmApplication.getInstance()).inflate(R.layout.sign_scan_modal, null);
            ((TextView) wrap_view.findViewById(R.id.modal_title)).setText("注意有" + String.valueOf(unScanList.size()) + "张处方未扫描!");
            ((Button) wrap_view.findViewById(R.id.continueButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing removes only the overlay; nothing is sent.
                    root.removeView(wrap_view);
                }
            });
            ((Button) wrap_view.findViewById(R.id.forceButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forcing still sends only scanned rows, because confirm filters by isScan
                    // when hasRole is true.
                    confirm();
                    root.removeView(wrap_view);
                }
            });

            requisitionList2 = (ListView) wrap_view.findViewById(R.id.requisitionModalList);

            // Every row in the overlay is unscanned, so the marker is always hidden and the
            // background is always white.
            adapter2 = new ListViewAdapter<JSONObject>(this, R.layout.ship_manage_item) {
                @Override
                public void fillRow(View view, JSONObject data) {
                    // 颜色
                    LinearLayout list_item = (LinearLayout) view.findViewById(R.id.list_item);
                    LinearLayout scan_suc = (LinearLayout) view.findViewById(R.id.scan_suc);
                    scan_suc.setVisibility(View.GONE);
                    list_item.setBackgroundColor(Color.parseColor("#FFFFFF"));

                    ((TextView) view.findViewById(R.id.recipeCode)).setText(data.getString("sysRecipeCode"));
                    ((TextView) view.findViewById(R.id.recipientName)).setText(data.getString("recipientName"));
                    ((TextView) view.findViewById(R.id.quantity)).setText(data.getString("quantity") == null ? "0贴" : data.getString("quantity") + "贴");
                }
            };

            requisitionList2.setAdapter(adapter2);
            adapter2.updateDatas(unScanList);
            root.addView(wrap_view);
        } else {
            confirm();
        }
    }

    /**
     * Picks the rows to send: with hasRole, the rows whose isScan is true, otherwise all of
     * listData. An empty pick plays the failure sound, shows an error prompt and posts nothing.
     * Otherwise it posts the employee id, orderId and the rows to an endpoint chosen by hasRole.
     */
    private void confirm() {
        List<JSONObject> unScanList = new ArrayList();
        if (hasRole) {
            for (JSONObject obj: listData) {
                if (obj.containsKey("isScan") && obj.getBoolean("isScan")) {
                    unScanList.add(obj);
                }
            }
        } else {
            // The same list object as listData is sent, not a copy.
            unScanList = listData;
        }


        if (unScanList.size() <= 0) {
            playsong(false);
            showError(hasRole ? "请先扫描处方号": "请先扫描发货单号");
            return;
        }
        JSONObject selectParams = new JSONObject();
        selectParams.put("EI", SessionModel.getInstant().employee.getEmployeeId() );
        selectParams.put("orderId",orderId);
        selectParams.put("deliveryingLsit", unScanList);
        progress("正在查询...");
        this.post(Constant.URL + (hasRole ? "1233" : "123"), selectParams.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }

            @Override
            public void success(String data) {
                if(StringUtils.isNotBlank(data)) {
                    JSONObject select = JSON.parseObject(data);
                    // Server error messages are handled by MyToast, and processing stops before
                    // the SF flag is read.
                    if(MyToast.hasErrorMsg(ShipManage.this,select)) {
                        playsong(false);
                        return;
                    }
                    Log.d("selectResult =========>", select.toJSONString());

                    // SF equal to "1", after stripping quotes, marks success. On success the list,
                    // the counters and the field are cleared and the details hidden, ready for the
                    // next order.
                    if ("1".equals(select.get("SF").toString().replace("\"", ""))) {
                        playsong(true);
                        // The server message is optional and is shown in green only when present.
                        if (select.containsKey("msg") && select.get("msg") != null) {
                            showToast(select.get("msg").toString(), Color.GREEN);
                        }
                        listData = new ArrayList<>();
                        adapter.updateDatas(listData);
                        shippedCount = 0;
                        unShippedCount = 0;
                        contentLayout.setVisibility(View.GONE);
                        rcEdit.setText("");
                    } else {
                        playsong(false);
                    }
                }
            }
        });
    }

    /**
     * Ticks a row of the loaded order by its sysRecipeCode without calling the server. A matching
     * row must have state 90 or 20, otherwise scanning stops with an error; a missing state reads
     * as 0 and fails. The first scan of a row moves one count from unshipped to shipped, so 3 and
     * 5 become 4 and 4. The matched row moves to the top and the list is redrawn; no match gives
     * an error.
     */
    private void recipeCodeSacen(String currct) {
        if (listData != null) {
            JSONObject temp = new JSONObject();
            int i = -1;
            for (int index = 0; index < listData.size(); index++) {
                JSONObject obj = listData.get(index);
                // currct is on the left of the comparison, so rows with no sysRecipeCode simply
                // fail to match.
                if (currct.equals(obj.getString("sysRecipeCode"))) {
                    Integer state = obj.getIntValue("state");

                    if (state != 90 && state != 20) {
                        playsong(false);
                        showError("处方状态不符合");
                        return;
                    }
                    // A re-scan of a ticked row leaves the counters as they are.
                    if (!obj.getBooleanValue("isScan")) {
                        shippedCount++;
                        unShippedCount--;
                    }

                    String shipNum = String.valueOf(shippedCount), unShip = String.valueOf(unShippedCount);
                    shippedNum.setText("已发货：" + shipNum);
                    unShippedNum.setText("未发货：" + unShip);

                    // If several rows share the code, each one is ticked and counted, but only the
                    // last is moved to the top.
                    i = index;
                    temp = obj;
                    obj.put("isScan", true);
                }
            }

            if (i >= 0) {
                // Removing the row and inserting it at 0 puts the latest scan first.
                listData.remove(temp);
                listData.add(0, temp);
                playsong(true);
                adapter.updateDatas(listData);
            } else {
                playsong(false);
                showError("处方不在发货单中");
            }
        }
    }

    /**
     * Ignores empty input. Once rows are loaded and hasRole is true, the code is checked locally
     * as a prescription code. Otherwise it is sent as an order code, and the response replaces the
     * screen's data, counters included.
     */
    private void search(final String currct) {
        if (currct.equals("")) {
            return;
        }

        // 已经复查了，不直接发列表查询
        if (listData.size() > 0 && hasRole) {
            rcEdit.setText("");
            rcEdit.requestFocus();
            recipeCodeSacen(currct);
            return;
        }

        JSONObject selectParams = new JSONObject();
        selectParams.put("EI", SessionModel.getInstant().employee.getEmployeeId() );
        selectParams.put("orderCode", currct);
        progress("正在查询...");
        this.post(Constant.URL + "122", selectParams.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }

            @Override
            public void success(String data) {
                if(StringUtils.isNotBlank(data)) {
                    JSONObject select = JSON.parseObject(data);
                    // order is read before the error check but used only after SF shows success.
                    JSONObject order = select.getJSONObject("order");
                    if (MyToast.hasErrorMsg(ShipManage.this, select)) {
                        playsong(false);
                        return;
                    }
                    Log.d("selectResult =========>", select.toJSONString());

                    if ("1".equals(select.get("SF").toString().replace("\"", ""))) {
                        contentLayout.setVisibility(View.VISIBLE);
                        playsong(true);

                        // With SF success but no order, the details panel is shown with its
                        // previous text and list.
                        if (order == null) {
                            return;
                        }
                        if (order.containsKey("id")) {
                            orderId = (Number)order.get("id");
                        }

                        if (order.containsKey("hospitalNickname")) {
                            hospitalName.setText("医院：" + order.get("hospitalNickname").toString());
                        } else {
                            hospitalName.setText("医院：");
                        }

                        if (order.containsKey("transferType")) {
                            deliveryName.setText("配送公司：" + order.get("transferType").toString());
                        } else {
                            deliveryName.setText("配送公司：");
                        }

                        if (order.containsKey("stateName")) {
                            stateName.setText("状态：" + order.get("stateName").toString());
                        } else {
                            stateName.setText("状态：");
                        }

                        // expressSite is tested by value, so a key that is present but null also
                        // gives the bare label.
                        if (order.get("expressSite") != null) {
                            deliveryPoint.setText("配送点：" +  order.get("expressSite").toString());
                        } else {
                            deliveryPoint.setText("配送点：");
                        }

                        if (order.containsKey("recipeNum")) {
                            recipeNum.setText("处方数：" +  order.get("recipeNum").toString());
                        }

                        // The counters take these server values so local scans continue from them;
                        // a missing key keeps the previous count.
                        if (order.containsKey("deliveryNum")) {
                            shippedCount = order.getIntValue("deliveryNum");
                            shippedNum.setText("已发货：" + order.get("deliveryNum").toString());
                        }

                        if (order.containsKey("unDeliveryNum")) {
                            unShippedCount = order.getIntValue("unDeliveryNum");
                            unShippedNum.setText("未发货：" +  order.get("unDeliveryNum").toString());
                        }

                        // Without detailList the list stays empty, which also clears the rows of a
                        // previous order.
                        listData = new ArrayList<>();
                        if (order != null && order.containsKey("detailList")) {
                            listData = order.getJSONArray("detailList").toJavaList(JSONObject.class);
                        }
                        adapter.updateDatas(listData);
                    } else {
                        playsong(false);
                    }
                }
            }
        });
    }

    /**
     * Shows str in a long toast centred on screen, using the mytoast layout with the text colour
     * given by code, for example Color.GREEN for server messages after confirm.
     */
    private void showToast(String str, int code) {
        Toast toast = new Toast(this);
        LayoutInflater localLayoutInflater = LayoutInflater.from(this);
        View view = localLayoutInflater.inflate(R.layout.mytoast, null);
        TextView msg = (TextView) view.findViewById(R.id.text);
        msg.setText(str);
        msg.setTextColor(code);

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
