/*
 * Runs the equipment transfer (调拨) screen for one requisition order. A bill code is typed or
 * scanned and search posts it to service "421". On success, refresh keeps the returned order in
 * requestData and its details in listData, and the adapter shows each detail row as confirmed or
 * not. Tapping a row opens TranDetail with a callback that writes the edited row back and recounts
 * confirmed rows. The confirm button calls save, which posts the order header and confirmed rows
 * to "423"; on success reset empties the list and hides the order panel. A search must succeed
 * before rows are bound or saved, since both read requestData.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 调拨
 */
public class EquipmentTransfer extends BaseActivity {
    /**
     * Order header panel; showMag and hideMag toggle it together with requisitionList and footer,
     * so the order is hidden until a search succeeds.
     */
    private LinearLayout codeMsg;
    private ImageView backImage;
    private TextView userName;
    private TextView reqCode;
    private Button confirmButton;
    private ListView requisitionList;
    private EditText recipeCode;
    private ImageView scanImage;
    private ListViewAdapter<JSONObject> adapter;
    /**
     * List currently bound to the adapter: refresh replaces it with the order's details, reset
     * replaces it with an empty list, and the row edit callback overwrites single slots by index.
     */
    private List<JSONObject> listData;
    private LinearLayout footer;
    private TextView listSize;
    /**
     * Shows how many rows have state "1"; refresh and every row edit recompute it, and reset sets
     * it to "0".
     */
    private TextView confirmNum;
    /**
     * The requestOrder object from the last successful search; fillRow copies its warehouseId into
     * rows and save reads its header fields, so both need a search to have succeeded first.
     */
    private JSONObject requestData;
    private ImageView req;

    private SelectBatch selectBatch;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.equipment_transfer);

        userName = (TextView) this.findViewById(R.id.userName);
        reqCode = (TextView) this.findViewById(R.id.reqCode);
        codeMsg = (LinearLayout) this.findViewById(R.id.codeMsg);
        requisitionList = (ListView) this.findViewById(R.id.requisitionList);
        footer = (LinearLayout) this.findViewById(R.id.footer);
        listSize = (TextView) this.findViewById(R.id.total);
        confirmNum = (TextView) this.findViewById(R.id.confirmNum);


        // 用户信息
        userName.setText(SessionModel.getInstant().employee.getEmployeeName());
        // 列表
        adapter = new ListViewAdapter<JSONObject>(this, R.layout.tranfer_item) {
            @Override
            public void fillRow(View rowView, JSONObject data) {
                // The row's position is captured here, at bind time; the edit callback later
                // writes the edited object back to this slot. The slot is found by identity, so
                // identical rows each keep their own index.
                int index = indexOfSame(listData, data);
                // Each bind copies the order's warehouseId onto the row object, so the object
                // handed to TranDetail carries it.
                data.put("warehouseId",requestData.getIntValue("warehouseId"));
                rowView.setOnClickListener(v -> {
                    // The detail screen is started first, then TranDetail.edit receives the row
                    // and a callback. The callback replaces slot index with the returned object,
                    // rebinds the list and recounts confirmed rows. Example: three rows, one
                    // already "1", and the edited row comes back with state "1": confirmNum
                    // becomes 2 and the total stays 3.
                    startActivity(new Intent(EquipmentTransfer.this,TranDetail.class));
                    TranDetail.edit(data,(d) ->{
                        listData.set(index, d);
                        adapter.updateDatas(listData);
                        Integer count = 0;
                        for (JSONObject j : listData) {
                            if ("1".equals(j.getString("state"))) {
                                count++;
                            }
                        }
                        confirmNum.setText(count.toString());
                        listSize.setText(""+listData.size());
                        return;
                    });
                });
                TextView medText = rowView.findViewById(R.id.medText);
                medText.setText(data.getString("medicineName"));
                TextView applyNum = rowView.findViewById(R.id.applyNum);
                applyNum.setText("申请数量：" + data.getString("quantity"));
                TextView useNum = rowView.findViewById(R.id.useNum);
                // A row with no tranNum yet shows 0.
                useNum.setText("领用数量：" + (data.getString("tranNum")==null?"0":data.getString("tranNum")));
                TextView state = rowView.findViewById(R.id.state);
                // Only state "1" counts as confirmed (green); any other value, including a missing
                // one, shows unconfirmed in red.
                state.setText("1".equals(data.getString("state")) ? "已确认" : "未确认");
                state.setBackgroundColor("1".equals(data.getString("state")) ? getResources().getColor(R.color.lemongreen) : getResources().getColor(R.color.red));

            }
        };
        requisitionList.setAdapter(adapter);
        // 条码输入框限制 禁用虚拟键盘
        recipeCode = this.findViewById(R.id.recipeCode);
        preventKeyboard(recipeCode);
        recipeCode.setOnKeyListener((v, keyCode, event) -> {
            // 处理具体的键盘按下事件
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // ENTER is consumed on both key down and key up so the field never takes a
                // newline, but search runs only once, on key up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    search();
                }
                return true; // 表示已消费事件
            }
            return false; // 表示事件未被消费
        });
        // 确认按钮
        confirmButton = this.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // 后退按钮
        backImage = (ImageView) this.findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        scanImage = (ImageView) this.findViewById(R.id.scan_image);
        scanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(EquipmentTransfer.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //如果该Activity在栈中存在，则清空在其之上的所有Activity
                // Request code 1 is matched in onActivityResult, which puts the scanned text into
                // recipeCode and searches.
                startActivityForResult(intent, 1);
            }
        });

        // 历史
        req = this.findViewById(R.id.req);
        req.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(EquipmentTransfer.this,TodayTranHistory.class));
            }
        });
        // The order panel stays hidden until a search returns an order.
        hideMag();
    }

    /**
     * Linear scan that compares by reference (==), not equals, so rows with equal content are told
     * apart; returns -1 when the object is absent. Example: for [a, b, c], where c has the same
     * content as a, indexOfSame(list, c) is 2, not 0.
     */
    static int indexOfSame(List<JSONObject> list, JSONObject item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    // 显示请领单信息
    private void showMag() {
        codeMsg.setVisibility(View.VISIBLE);
        requisitionList.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
    }

    // 隐藏请领单信息
    private void hideMag() {
        codeMsg.setVisibility(View.INVISIBLE);
        requisitionList.setVisibility(View.INVISIBLE);
        footer.setVisibility(View.INVISIBLE);
    }

    /**
     * Rewrites each row's details in place: confirmed rows with a details array keep them, and
     * those details are also gathered into acticedetails. The request then carries the header
     * fields from requestData, the confirmed rows as requestOrderDetailList and the gathered
     * details.
     */
    private void save() {
        // 清空页面数据
        recipeCode.setText("");
        List<JSONObject> details = new ArrayList<>();
        List<JSONObject> acticedetails = new ArrayList<>();
        List<PurchaseRecipe.MedArkModel> medarkmodels = new ArrayList<>();
        for (JSONObject data : listData
        ) {
            details = new ArrayList<>();
            if (data != null && data.containsKey("details") && data.getString("state") != null && "1".equals(data.getString("state"))) {
                details = data.getJSONArray("details").toJavaList(JSONObject.class);
                acticedetails.addAll(data.getJSONArray("details").toJavaList(JSONObject.class));
            }
            // details is reset for each row. A row that fails the check gets an empty list. Null rows
            // pass the check on line 178 and then fail here.
            data.put("details",details);
        }
        // With no rows nothing is posted, but the code field has already been cleared.
        if (listData.size()<1){
            return;
        }
        JSONObject reqObject = new JSONObject();
        List<JSONObject> RODL= new ArrayList<>();
        for (JSONObject data : listData
        ) {
            // Only rows with state "1" are submitted; if rows exist but none is confirmed, the
            // request still goes out with empty lists.
            if ("1".equals(data.getString("state"))){
                RODL.add(data);
            }
        }
        reqObject.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        reqObject.put("warehouseId", requestData.getIntValue("warehouseId"));
        reqObject.put("drugstoreId", requestData.getIntValue("drugstoreId"));
        reqObject.put("transferArea", requestData.getString("transferArea"));
        reqObject.put("transferType", requestData.getIntValue("transferType"));
        reqObject.put("requestOrderId", requestData.getIntValue("requestOrderId"));
        reqObject.put("requestOrderDetailList", RODL);
        reqObject.put("details", acticedetails);
        progress("正在查询...");
        Log.d("save ========",reqObject.toJSONString());
        post(Constant.URL + "423", reqObject.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject selectResult = JSON.parseObject(result);
                    if (MyToast.hasErrorMsg(EquipmentTransfer.this, selectResult)) {
                        playsong(false);
                        return;
                    }
                    // SF is the service status read as text with double quotes stripped; only "1"
                    // counts as success, and any other value just plays the failure sound.
                    String SF = selectResult.get("SF").toString().replace("\"", "");
                    if ("1".equals(SF)) {
                        playsong(true);
                        showSuccess("调拨成功！");
                        // After a successful transfer the list is emptied and the panel hidden,
                        // ready for the next bill code.
                        reset();
                    } else {
                        playsong(false);
                    }
                }
            }

            // Hides the progress indicator opened before the post; success handles only non-blank
            // bodies.
            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only request code 1, the scanner launch; resultCode is not checked, so any
        // returned intent with extras starts a search with its "result" text.
        if (requestCode == 1 && intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            recipeCode.setText(extras.getString("result"));
            search();
        }
    }

    // 重置
    private void reset() {
        // requestData is left unchanged here; the next successful search replaces it.
        confirmNum.setText("0");
        listSize.setText("0");
        listData = new ArrayList<>();
        adapter.updateDatas(listData);
        hideMag();
        preventKeyboard(recipeCode);
    }

    private void search() {
        // 查询
        if (StringUtils.isBlank(recipeCode.getText() == null ? "" : recipeCode.getText().toString().trim())) {
            return;
        }
        String printValue = recipeCode.getText() == null ? "" : recipeCode.getText().toString().trim();
        recipeCode.setText("");
        JSONObject reqObject = new JSONObject();
        reqObject.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        reqObject.put("billCode", printValue);

        progress("正在查询...");

        post(Constant.URL + "421", reqObject.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject selectResult = JSON.parseObject(result);
                    if (MyToast.hasErrorMsg(EquipmentTransfer.this, selectResult)) {
                        recipeCode.setText("");
                        playsong(false);
                        return;
                    }
                    String SF = selectResult.get("SF").toString().replace("\"", "");
                    Log.d("result =====>", selectResult.toJSONString());
                    // requestOrder is read and logged before SF is checked. If it is missing on
                    // failure, null is logged.
                    JSONObject data = selectResult.getJSONObject("requestOrder");
                    Log.d("result =====>", String.valueOf(data));
                    if ("1".equals(SF)) {
                        // Only SF "1" loads the order; other values play the failure sound and
                        // refocus the emptied field.
                        refresh(data);
                        return;
                    } else {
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
     * Applies a found order. The order becomes requestData, and its details array becomes listData
     * (empty when the key is missing). The confirmed count and total are recomputed before the
     * panel is shown. Example: details with states "1", "0", "1" show confirmNum 2 and total 3.
     */
    private void refresh(JSONObject data) {
        playsong(true);
        // 清空输入框内容
        recipeCode.setText("");
        recipeCode.requestFocus();
        // 填入申请单号
        reqCode.setText(data.getString("sysBillCode"));
        // 存入申领单详情
        requestData = data;
        // 列表
        List<JSONObject> details = new ArrayList<>();
        if (data != null && data.containsKey("details")) {
            details = data.getJSONArray("details").toJavaList(JSONObject.class);
        }
        Integer count = 0;
        for (JSONObject j : details) {
            if ("1".equals(j.getString("state"))) {
                count++;
            }
        }
        confirmNum.setText(count.toString());

        listData = details;
        adapter.updateDatas(details);
        listSize.setText("" + details.size());
        showMag();
        return;
    }


    /**
     * Shared Store whose id is -1 and whose text() returns the prompt to choose a warehouse or
     * pharmacy.
     */
    public static final Store store_empty;

    static {
        store_empty = new Store();
        store_empty.id = -1;
        store_empty.name = "请选择仓库/药房";
    }

    /**
     * TgSpinnerItem whose shown text is the name field; id and type are public and not read in
     * this class.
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
     * Single-method callback that receives one JSONObject.
     */
    public interface DataHandler {
        void handle(JSONObject selectBatch);
    }


    public void edit(JSONObject data, DataHandler handler) {
    }
}
