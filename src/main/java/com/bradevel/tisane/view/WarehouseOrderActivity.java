/*
 * Drives a two-stage inbound scan. First an order code is looked up, which loads the order and its
 * lines into deitalIdMap. After that, each medicine scan fetches one detail, counted as one case,
 * and passes it through the Handler. The Handler merges it into cacheMap under its view group key
 * and updates the totals. Negated details sent back from WarehouseOrderDetialActivity go through
 * the same Handler and shrink the groups. Submit posts every grouped detail, filling order data
 * into lines matched by detail group key, and then resets all state so the next order can be
 * scanned.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.manager.HandlerManager;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.MedicineDetail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WarehouseOrderActivity extends BaseActivity {

    private ImageView backImage;

    private EditText orderCodeScan;

    private ImageView scanImage;

    private TextView orderCode;

    private TextView warehouseName;

    private TextView totalWeight;

    private TextView totalCase;

    private TextView totalQuantity;

    private ListView medicineList;

    private Button submit;

    /**
     * The "wi" object of the order being scanned. It is null before an order code is accepted and
     * after a successful submit, and submit refuses to run while it is null.
     */
    private JSONObject warehouseOrder;

    // false 表示扫的单号，true 表示扫的是药品
    private boolean flag = false;

    private Handler handler;

    /**
     * Grouped medicines keyed by obtainViewGroupKey, with each value holding its scanned details
     * in its detail map. A non-empty map means there are unsaved scans, which the back button
     * warns about.
     */
    private Map<String, MedicineDetail> cacheMap = new HashMap<>();

    /**
     * A snapshot of the cacheMap values, rebuilt on each render and given to the adapter, so a
     * list click position indexes the same object that the row shows.
     */
    private List<MedicineDetail> cacheList = new ArrayList<>();

    /**
     * Order lines keyed by medicineName_standardCode_batchNumber. They are looked up with
     * obtainDetailGroupKey, so matching depends on that key having the same form.
     */
    private Map<String, JSONObject> deitalIdMap = new HashMap<>();

    private final String SEARCH_ORDER_URL = Constant.URL + "172";

    private final String SEARCH_MEDICINE_URL = Constant.URL + "171";

    private final String SAVE_MEDICINE_URL = Constant.URL + "173";

    private final String SUCCESS = "1";

    /**
     * Status values of the response's SF field, as checked by validateResult. Any other SF value,
     * or a missing one, lets the result through.
     */
    private final String DATA_EXP = "0";

    private final String PRO_EXP = "-1";

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        initView();

        backImage.setOnClickListener(backListener);

        scanImage.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(WarehouseOrderActivity.this, CodeScanner.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Request code 1 is the one onActivityResult checks before it feeds the
                    // scanned text back in.
                    startActivityForResult(intent, 1);
                }
            }
        );

        orderCodeScan.setOnKeyListener(orderCodeScanListener);

        preventKeyboard(orderCodeScan);

        medicineList.setOnItemClickListener(medicineListListener);

        handler = getHandler();

        // Registers this Handler so that the detail screen can post negated details back to it. It
        // must be in place before that screen is opened.
        HandlerManager.newInstance().setHandler(handler);

        submit.setOnClickListener(sumbitListener);

    }

    private View.OnClickListener backListener = v -> {
        // Leaves at once when nothing is cached. Otherwise it asks first, because leaving drops
        // every unsaved scan.
        if (cacheMap.size() != 0) {
            AlertDialog dialog =
                    new AlertDialog.Builder(WarehouseOrderActivity.this)
                            .setMessage("扫描结果未保存，是否继续离开")
                            .setPositiveButton("是", (dialogInterface, i) -> WarehouseOrderActivity.this.finish())
                            .setNegativeButton("否", (dialogInterface, i) -> {
                            })
                            .create();
            dialog.show();
        } else {
            WarehouseOrderActivity.this.finish();
        }
    };

    private AdapterView.OnItemClickListener medicineListListener = (parent, view, position, id) -> {
        Intent intent = new Intent();
        // Passes the whole group, including its detail map, as JSON for the detail screen to
        // rebuild.
        intent.putExtra("detail", JSONObject.toJSONString(cacheList.get(position)));
        intent.setClass(WarehouseOrderActivity.this, WarehouseOrderDetialActivity.class);
        startActivity(intent);
    };

    private View.OnKeyListener orderCodeScanListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Reacting only on ACTION_UP makes one Enter press trigger one search. Returning false
            // leaves the key to default handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                if (flag) {
                    searchMedicineDetail();
                } else {
                    searchOrderDetail();
                }
            }
            return false;
        }
    };

    private View.OnClickListener sumbitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (warehouseOrder == null) {
                Toast.makeText(WarehouseOrderActivity.this, "请先扫描入库订单", Toast.LENGTH_LONG).show();
                return;
            }
            if (cacheMap.size() == 0) {
                Toast.makeText(WarehouseOrderActivity.this, "请先扫描药品", Toast.LENGTH_LONG).show();
                return;
            }
            progress("正在处理...");
            JSONObject o = new JSONObject();
            // The order's bill code, employee id and warehouse id head the payload, and the
            // flattened details follow.
            o.put("billCode", orderCode.getText());
            o.put("em", SessionModel.getInstant().employee.getEmployeeId());
            o.put("wi", warehouseOrder.get("warehouseId"));

            List<MedicineDetail> details = new ArrayList<>();
            for (MedicineDetail groupDetail: cacheMap.values()) {
                for (MedicineDetail detailDetail: groupDetail.getDetailMap().values()) {
                    // Lines that belong to the order take their id, price, dates, quality and
                    // remark from the order line. Other details keep the values that came with the
                    // scan.
                    if (deitalIdMap.containsKey(detailDetail.obtainDetailGroupKey())) {
                        JSONObject itemDetailObj = deitalIdMap.get(detailDetail.obtainDetailGroupKey());
                        detailDetail.setId(itemDetailObj.getIntValue("id"));
                        detailDetail.setPrice(itemDetailObj.getBigDecimal("price"));
                        detailDetail.setMakeDate(itemDetailObj.getString("makeDate"));
                        detailDetail.setValidDate(itemDetailObj.getString("validDate"));
                        detailDetail.setQuality(itemDetailObj.getString("quality"));
                        detailDetail.setRemark(itemDetailObj.getString("remark"));
                    }
                    detailDetail.setWarehouseOrderDetailId(detailDetail.getId());
                    detailDetail.setWarehouseId(warehouseOrder.getInteger("warehouseId"));
                    // Case count and weight become the saved quantities, and money is weight times
                    // price. For example, 2.5 at price 4 gives 10, and a null price gives 0.
                    detailDetail.setCaseQuantity(detailDetail.getDetailCase());
                    detailDetail.setQuantity(detailDetail.getDetailWeight());
                    detailDetail.setMoney(
                            detailDetail.getQuantity()
                                    .multiply(detailDetail.getPrice() == null ? BigDecimal.ZERO : detailDetail.getPrice())
                    );
                    details.add(detailDetail);
                }
            }
            o.put("details", details);

            post(SAVE_MEDICINE_URL, o.toJSONString(), new HttpCallback() {
                @Override
                public void success(String result) {
                    JSONObject re = validateResult(result);
                    // On failure nothing is reset, so the user can submit again.
                    if (re == null) {
                        return;
                    }
                    playsong(true);
                    warehouseName.setText(null);
                    orderCode.setText(null);
                    orderCodeScan.setText(null);
                    orderCodeScan.setHint("请扫描单号");
                    orderCodeScan.requestFocus();
                    totalCase.setText(String.valueOf(0));
                    totalQuantity.setText(String.valueOf(0));
                    totalWeight.setText(String.valueOf(0));

                    cacheMap.clear();
                    cacheList.clear();
                    deitalIdMap.clear();
                    flag = false;
                    warehouseOrder = null;

                    // Sending what -1 makes the Handler clear the list with an empty adapter.
                    Message message = Message.obtain(handler);
                    message.what = -1;
                    handler.sendMessage(message);
                }

                @Override
                public void returned() {
                    progress_hide();
                }
            });
        }
    };

    public Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == -1) {
                    OrderAdapter adap = new OrderAdapter(new ArrayList<>(), WarehouseOrderActivity.this);
                    medicineList.setAdapter(adap);
                    return;
                }
                // The JSON is re-serialised and mapped to MedicineDetail. The forced "1" case
                // strings from searchMedicineDetail arrive here as case counts.
                JSONObject re = JSONObject.parseObject(message.getData().getString("data"));
                String intance =JSONObject.toJSONString(re);
                MedicineDetail medicineDetail = JSONObject.parseObject(intance, MedicineDetail.class);
                // Quantity is copied into both weights. A removal from the detail screen carries a
                // negated quantity, so its weight is negative here.
                medicineDetail.setDetailWeight(medicineDetail.getQuantity());
                medicineDetail.setMedicineWeight(medicineDetail.getDetailWeight());

                if (deitalIdMap.containsKey(medicineDetail.obtainDetailGroupKey())) {
                    medicineDetail.setSource(2);
                    reRenderData(medicineDetail);
                } else {
                    // compareTo(...) != -1 means the weight is zero or more. A new scan that is
                    // not in the order is added only after confirmation, while a negative removal
                    // is applied straight away. Source 1 marks a detail outside the order, and
                    // source 2 marks one inside it.
                    if (medicineDetail.getDetailWeight().compareTo(BigDecimal.ZERO) != -1) {
                        // 不在入库订单中的明细，需确认后再添加
                        AlertDialog dialog =
                                new AlertDialog.Builder(WarehouseOrderActivity.this)
                                        .setMessage(medicineDetail.obtainDetailGroupKey() + " 不在入库订单中，是否继续添加？")
                                        .setPositiveButton("是", (dialogInterface, i) -> {
                                            medicineDetail.setSource(1);
                                            reRenderData(medicineDetail);
                                        })
                                        .setNegativeButton("否", (dialogInterface, i) -> {
                                        })
                                        .create();
                        dialog.show();
                        return;

                    } else {
                        medicineDetail.setSource(1);
                        reRenderData(medicineDetail);
                    }
                }
            }

            private void reRenderData(MedicineDetail medicineDetail) {
                // 有箱子数，需要扩大商品和明细
                if (medicineDetail.getDetailCase() > 0) {
                    if (!cacheMap.containsKey(medicineDetail.obtainViewGroupKey())) {
                        cacheMap.put(medicineDetail.obtainViewGroupKey(), medicineDetail);
                        medicineDetail.addMedicineDetail(medicineDetail);
                    } else {
                        cacheMap.get(medicineDetail.obtainViewGroupKey()).addMedicineDetail(medicineDetail);
                    }
                } else {
                    // 无箱子数，需要缩小商品和明细
                    cacheMap.get(medicineDetail.obtainViewGroupKey()).plusDetailWeight(medicineDetail.getDetailWeight());
                    // The negative weight and case shrink the group and the detail is taken out.
                    // The group disappears once its medicine case count reaches 0.
                    cacheMap.get(medicineDetail.obtainViewGroupKey()).plusDetailCase(medicineDetail.getDetailCase());
                    cacheMap.get(medicineDetail.obtainViewGroupKey()).removeMedicineDetail(medicineDetail);
                    if (cacheMap.get(medicineDetail.obtainViewGroupKey()).getMedicineCase() == 0) {
                        cacheMap.remove(medicineDetail.obtainViewGroupKey());
                    }
                }

                // 重新计算所有的source值
                for (MedicineDetail m: cacheMap.values()) {
                    // A group gets source 1 if any of its details has source 1, otherwise 2. For
                    // example, details with sources 2, 1 and 2 give the group source 1.
                    boolean flag = false;
                    for (MedicineDetail detail: m.getDetailMap().values()) {
                        if (flag) {
                            break;
                        }
                        if (1 == detail.getSource()) {
                            flag = true;
                        }
                    }
                    if (flag) {
                        m.setSource(1);
                    } else {
                        m.setSource(2);
                    }
                }

                // The list and adapter are rebuilt from cacheMap after each change, so row order
                // follows the map's iteration order.
                cacheList = new ArrayList<>(cacheMap.values());
                OrderAdapter adap = new OrderAdapter(cacheList, WarehouseOrderActivity.this);
                medicineList.setAdapter(adap);
                // Totals are adjusted by the signed case and weight rather than recomputed. For
                // example, a total case of 3 and a removal of -1 gives 2. This requires the views
                // to hold plain numbers.
                totalCase.setText(String.valueOf(Integer.valueOf(totalCase.getText().toString()) + medicineDetail.getDetailCase()));
                totalWeight.setText(new BigDecimal(totalWeight.getText().toString()).add(medicineDetail.getDetailWeight()).toString());
                // The total quantity counts groups, not cases.
                totalQuantity.setText(String.valueOf(cacheMap.size()));
            }

        };
    }

    private void searchMedicineDetail() {
        progress("正在查询...");
        final JSONObject o = new JSONObject();
        // Scanner input is trimmed and stripped of newlines before it is sent as tm.
        o.put("tm", orderCodeScan.getText().toString().trim().replace("\n", ""));
        post(SEARCH_MEDICINE_URL, o.toJSONString(), new HttpCallback() {

            @Override
            public void success(String result) {
                // The input is cleared before validation, so the next scan starts empty even after
                // an error.
                orderCodeScan.setText(null);
                orderCodeScan.requestFocus();
                JSONObject re = validateResult(result);
                if (re == null) {
                    return;
                }
                Message message = Message.obtain(handler);
                Bundle bundle = new Bundle();
                // 每次扫描的药品按一箱计
                re.getJSONObject("ws").put("detailCase", "1");
                re.getJSONObject("ws").put("medicineCase", "1");
                // Only the "ws" object, now forced to one case, goes to the Handler.
                bundle.putString("data", re.getString("ws"));
                message.setData(bundle);
                handler.sendMessage(message);
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    private void searchOrderDetail() {
        progress("正在查询...");
        final JSONObject o = new JSONObject();
        // For the bill code only newlines are removed; surrounding spaces stay.
        o.put("billCode", orderCodeScan.getText().toString().replaceAll("\n", ""));
        post(SEARCH_ORDER_URL, o.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                orderCodeScan.setText(null);
                JSONObject re = validateResult(result);
                if (re == null) {
                    return;
                }
                // "wi" holds the order header, which is kept as warehouseOrder for submit.
                JSONObject wi = JSONObject.parseObject(re.getString("wi"));
                orderCode.setText(wi.getString("sysBillCode"));
                warehouseName.setText(wi.getString("warehouseName"));
                warehouseOrder = wi;

                // Each order line is indexed by name, standard code and batch. A duplicate key
                // keeps the first line and only logs the later one.
                for(Object obj: JSONArray.parseArray(re.getString("detailList"))) {
                    if (obj instanceof JSONObject) {
                        JSONObject itemObj = (JSONObject)obj;
                        StringBuilder key = new StringBuilder();
                        key.append(itemObj.getString("medicineName") + "_");
                        key.append(itemObj.getString("standardCode") + "_");
                        key.append(itemObj.getString("batchNumber"));

                        if (!deitalIdMap.containsKey(key.toString())) {
                            deitalIdMap.put(key.toString(), itemObj);
                        } else {
                            Log.i("warehouse-order", itemObj.getIntValue("warehouseInId") + "_" + key.toString() + "_有误");
                        }
                    }
                }

                // Switches the input to the medicine stage. From here Enter and camera results
                // call searchMedicineDetail.
                orderCodeScan.setHint("请扫药品");
                orderCodeScan.setHintTextColor(0xFF848484);
                orderCodeScan.requestFocus();
                flag = true;
                playsong(true);
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    /**
     * 对请求结果进行验证
     */
    private JSONObject validateResult(String result) {
        // A blank response plays the error sound and vibrates. An SF of 0 vibrates and shows the
        // server's errMsg, and an SF of -1 plays the error sound with a generic message. A null
        // return tells the caller to stop.
        if (StringUtils.isBlank(result)) {
            Toast.makeText(WarehouseOrderActivity.this, "unexcept error", Toast.LENGTH_LONG).show();
            playsong(false);
            vibrate();
            return null;
        }
        JSONObject re = JSONObject.parseObject(result);
        if (DATA_EXP.equals(re.getString("SF"))) {
            vibrate();
            Toast.makeText(WarehouseOrderActivity.this, re.getString("errMsg"), Toast.LENGTH_LONG).show();
            return null;
        }
        if (PRO_EXP.equals(re.getString("SF"))) {
            playsong(false);
            Toast.makeText(WarehouseOrderActivity.this, "unexcept error", Toast.LENGTH_LONG).show();
            return null;
        }

        return re;
    }

    private void initView() {
        // The layout must be set before the findViewById calls, or they would find nothing.
        setContentView(R.layout.activity_warehose_order);
        backImage = (ImageView) findViewById(R.id.backImage);
        orderCodeScan = (EditText) findViewById(R.id.order_code_scan);
        scanImage = (ImageView) findViewById(R.id.scan_image);
        orderCode = (TextView) findViewById(R.id.order_code);
        warehouseName = (TextView) findViewById(R.id.warehouse_name);
        orderCode = (TextView) findViewById(R.id.order_code);
        totalWeight = (TextView) findViewById(R.id.total_weight);
        totalCase = (TextView) findViewById(R.id.total_case);
        totalQuantity = (TextView) findViewById(R.id.total_quantity);
        medicineList = (ListView) findViewById(R.id.medicine_list);
        submit = (Button) findViewById(R.id.submit);
        orderCodeScan.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A camera result is treated like typed input followed by Enter, and flag decides which
        // search runs.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            orderCodeScan.setText(bundle.getString("result"));
            if (flag) {
                searchMedicineDetail();
            } else {
                searchOrderDetail();
            }
        }
    }
}
