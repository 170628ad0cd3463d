/*
 * Screen for signing off a delivery order by scanning. The employee's BATCH_RECIVE_SCAN flag
 * (hasRole) picks one of two modes. A code typed and ended with Enter, or returned by CodeScanner,
 * goes to search. The first code queries endpoint "125", which fills the header and the recipe
 * list through refresh. With a batch role every code queries the server. Without it, each later
 * code is matched against the loaded list by recipeCodeSacen, which marks rows and updates the
 * shared _shippedNum/_unShippedNum counters. Confirm either saves at once or first warns through
 * showModal. save posts the chosen rows with OP "S" and calls reset on success.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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

public class SignScan extends BaseActivity {
    private ListView requisitionList; // 申领单列表
    private ImageView req;
    private ListViewAdapter<JSONObject> adapter;
    private EditText recipeCode;
    private ImageView backImage;
    private ImageView scanImage;
    private Button confirmButton;
    private TextView listSize;/*处方数*/
    private TextView confirmNum;/*确认数*/
    private LinearLayout footer;

    /**
     * A callback that receives one JSONObject; edit takes one as its second argument.
     */
    public interface DataHandler {
        public void handle(JSONObject data);
    }
    private LinearLayout content_layout;/*内容显示*/

    private TextView userName;/*姓名*/
    private TextView reqCode;/*发货单号*/
    private TextView stateName;/*单据状态*/
    private TextView hospital_name;/*医院名称*/
    private TextView recipeNum;/*处方数*/
    private TextView shippedNum;/*已签收*/
    private TextView unShippedNum;/*未签收*/

    /**
     * A spinner entry whose displayed text is its name.
     */
    public static class Store implements TgSpinnerItem {
        public Integer id;
        public String name;
        public Integer type;

        public String text() {
            return name;
        }
    }

    /**
     * One shared instance with id -1, the prompt text as its label, and type left null.
     */
    public final static Store store_empty = new Store();

    static {
        store_empty.id = -1;
        store_empty.name = "请选择仓库/药房";
    }

    private List<JSONObject> listData = new ArrayList<JSONObject>();
    /**
     * Holds the last order object passed to refresh.
     */
    private JSONObject requestData;
    /**
     * Set once in setUpViewAndData. It decides whether confirm saves every row and whether later
     * codes are looked up on the server or matched locally.
     */
    private Boolean hasRole;

    /**
     * refresh loads these counters from the server, recipeCodeSacen moves one unit from unshipped
     * to shipped per newly scanned row, and reset sets both to zero.
     */
    private Integer _shippedNum = 0;/*已签收*/
    private Integer _unShippedNum = 0;/*未签收*/


    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sign_in_scan);
        // A missing flag counts as false, because "Y".equals(null) is false.
        hasRole = "Y".equals(SessionModel.getInstant().employee.getBATCH_RECIVE_SCAN()) ? true : false;

        userName = (TextView) findViewById(R.id.userName);
        reqCode = (TextView) findViewById(R.id.reqCode);
        stateName = (TextView) findViewById(R.id.stateName);
        hospital_name = (TextView) findViewById(R.id.hospital_name);
        recipeNum = (TextView) findViewById(R.id.recipeNum);
        shippedNum = (TextView) findViewById(R.id.shippedNum);
        unShippedNum = (TextView) findViewById(R.id.unShippedNum);
        content_layout = (LinearLayout) findViewById(R.id.content_layout);
        requisitionList = (ListView) findViewById(R.id.requisitionList);
        footer = (LinearLayout) findViewById(R.id.footer);
        listSize = (TextView) findViewById(R.id.total);
        confirmNum = (TextView) findViewById(R.id.confirmNum);

        adapter = new ListViewAdapter<JSONObject>(this, R.layout.sign_in_scan_item) {
            public void fillRow(View vv, final JSONObject data) {
                Boolean isScan = data.getBoolean("isScan");
                LinearLayout list_item_div = (LinearLayout) vv.findViewById(R.id.list_item);
                LinearLayout isScan_div = (LinearLayout) vv.findViewById(R.id.scan_suc);
                // The null test runs first, so !isScan only unboxes a non-null value. Scanned rows
                // are drawn grey with the success mark, all others white.
                if (data.getBoolean("isScan") == null || !isScan) {
                    isScan_div.setVisibility(View.GONE);
                    list_item_div.setBackgroundColor(Color.parseColor("#FFFFFF"));
                } else {
                    isScan_div.setVisibility(View.VISIBLE);
                    list_item_div.setBackgroundColor(Color.parseColor("#CCCCCC"));
                }
                ((TextView) vv.findViewById(R.id.code)).setText(data.getString("sysRecipeCode"));
                ((TextView) vv.findViewById(R.id.name)).setText(data.getString("recipientName"));
                ((TextView) vv.findViewById(R.id.quantity)).setText(data.getString("quantity") == null ? "0贴" : data.getString("quantity") + "贴");
            }
        };
        // The adapter holds no rows until refresh or reset calls updateDatas.
        requisitionList.setAdapter(adapter);

        recipeCode = (EditText) findViewById(R.id.recipeCode);
        preventKeyboard(recipeCode);
        recipeCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP triggers a search, so one Enter press, whose down and up both
                // arrive here, searches once. Returning true for both events keeps the Enter out
                // of the field.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        SignScan.this.search();
                    }
                    return true; // 返回true，不让EditText响应换行
                }
                return false;
            }
        });

        // Only batch mode changes the hint, to ask for a delivery order number.
        if (hasRole) {
            recipeCode.setHint("请扫描发货单号");
        }

        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Batch mode saves every row directly. Otherwise showModal first checks for rows
                // that were never scanned.
                if (hasRole) {
                    SignScan.this.save();
                } else {
                    SignScan.this.showModal();
                }

            }
        });
        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SignScan.this.finish();
            }
        });
        scanImage = (ImageView) findViewById(R.id.scan_image);
        scanImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SignScan.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });

        req = (ImageView) findViewById(R.id.req);
        req.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignScan.this, DeliveryHistory.class));//配送签收历史单页面跳转
            }
        });
        // The order header stays hidden until a search succeeds.
        hideMag();
    }

    private void showMag() {
        content_layout.setVisibility(View.VISIBLE);
    }

    private void hideMag() {
        // INVISIBLE, unlike GONE, keeps the header's space in the layout, so the list below does
        // not shift when it appears.
        content_layout.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the rows to submit: in batch mode the whole listData, otherwise only rows whose
     * isScan is true. For example, a five-row order with two scans sends two rows. An empty
     * selection only plays the error sound and shows a message, and no request is sent.
     */
    private void save() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (hasRole) {
            list = listData;
        } else {
            for (JSONObject jo : listData) {
                if (jo.containsKey("isScan")) {
                    Boolean isScan = jo.getBoolean("isScan");
                    if (isScan) {
                        list.add(jo);
                    }
                }
            }
        }
        if (list.size() <= 0) {
            this.playsong(false);
            this.showError("请先扫描处方号");
            return;
        }

        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        // The order number comes from the header label filled by search, not from the input field,
        // which is cleared after every scan.
        params.put("orderCode", reqCode.getText().toString().trim());
        // OP "S" is the only difference from the query search sends to the same endpoint "125",
        // whose body has no OP.
        params.put("OP", "S");
        params.put("list", list);

        progress("正在保存...");
        Log.d("params =====>", params.toJSONString());
        post(Constant.URL + "125", params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String resultMsg) {
                if (StringUtils.isNotBlank(resultMsg)) {
                    JSONObject result = JSON.parseObject(resultMsg);
                    if (MyToast.hasErrorMsg(SignScan.this, result)) {
                        recipeCode.setText("");
                        playsong(false);
                        return;
                    }
                    String SF = result.get("SF").toString().replace("\"", "");
                    Log.d("result =====>", result.toJSONString());
                    if ("1".equals(SF)) {
                        playsong(true);
                        SignScan.this.showSuccess(result.getString("msg"));
                        // The form is cleared only on success. On failure the rows and scan marks
                        // stay so the user can retry.
                        reset();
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes and results with no intent or no extras. resultCode is not
        // checked.
        if (requestCode == 1 && data != null && data.getExtras() != null) {
            Bundle bundle = data.getExtras();
            recipeCode.setText(bundle.getString("result"));
            // A scanned code follows the same search path as a typed one.
            SignScan.this.search();
        }
    }

    /**
     * Clears both counters and the rows and hides the header. The header texts stay and are
     * overwritten by the next successful search.
     */
    private void reset() {
        _shippedNum = 0;
        _unShippedNum = 0;
        this.listData = new ArrayList<JSONObject>();
        // The cast holds because listData was just given a new ArrayList.
        this.adapter.updateDatas((ArrayList<JSONObject>) this.listData);
        hideMag();

        preventKeyboard(recipeCode);

    }

    private ListView requisitionList2;
    private ListViewAdapter<JSONObject> adapter2;

    /**
     * Collects rows with no isScan value, which in this file are the rows never scanned. For
     * example, five rows with two scans give the title "3 unscanned". "Continue" only closes the
     * overlay. "Force" saves the scanned rows and closes it. With nothing unscanned, it saves at
     * once.
     */
    private void showModal() {
        List<JSONObject> listData2 = new ArrayList<JSONObject>();

        for (JSONObject json : this.listData) {
            if (!json.containsKey("isScan") || json.getBoolean("isScan") == null) {
                listData2.add(json);
            }
        }

        if (listData2.size() > 0) {
            // The overlay is added to a parent found from userName's view tree, and either button
            // removes it from that same parent.
            final ViewGroup root = TcmApplication.findSuitableParent(userName);
            final View wrap_view = LayoutInflater.from(TcmApplication.getInstance()).inflate(R.layout.sign_scan_modal, null);
            ((TextView) wrap_view.findViewById(R.id.modal_title)).setText("注意有" + String.valueOf(listData2.size()) + "张处方未扫描!");
            ((Button) wrap_view.findViewById(R.id.continueButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    root.removeView(wrap_view);
                }
            });

            ((Button) wrap_view.findViewById(R.id.forceButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignScan.this.save();
                    root.removeView(wrap_view);
                }
            });
            requisitionList2 = (ListView) wrap_view.findViewById(R.id.requisitionModalList);
            // This adapter always draws rows in the unscanned style, since it only receives
            // unscanned rows.
            adapter2 = new ListViewAdapter<JSONObject>(this, R.layout.sign_in_scan_item) {
                public void fillRow(View vv, final JSONObject data) {
                    LinearLayout list_item_div = (LinearLayout) vv.findViewById(R.id.list_item);
                    LinearLayout isScan_div = (LinearLayout) vv.findViewById(R.id.scan_suc);
                    isScan_div.setVisibility(View.GONE);
                    list_item_div.setBackgroundColor(Color.parseColor("#FFFFFF"));

                    ((TextView) vv.findViewById(R.id.code)).setText(data.getString("sysRecipeCode"));
                    ((TextView) vv.findViewById(R.id.name)).setText(data.getString("recipientName"));
                    ((TextView) vv.findViewById(R.id.quantity)).setText(data.getString("quantity") == null ? "0贴" : data.getString("quantity") + "贴");
                }
            };
            requisitionList2.setAdapter(adapter2);
            adapter2.updateDatas(listData2);
            root.addView(wrap_view);
        } else {
            this.save();
        }
    }


    private void search() {
        String code = recipeCode.getText() == null ? "" : recipeCode.getText().toString().trim();
        // Blank input is ignored without a sound or a message.
        if (StringUtils.isBlank(code)){
            return;
        }

        // Once an order is loaded in per-recipe mode, each further code is treated as a recipe
        // number and matched locally, with no request. The field is cleared first, ready for the
        // next scan.
        if (this.listData.size() > 0 && !hasRole) {
            /*处方扫描*/
            recipeCode.setText("");
            recipeCode.requestFocus();
            this.recipeCodeSacen(code);
            return;
        }

        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        params.put("orderCode", code);

        progress("正在查询...");
        // The query body holds only "EI" and the order number that was typed or scanned.
        post(Constant.URL + "125", params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String resultMsg) {
                if (StringUtils.isNotBlank(resultMsg)) {
                    JSONObject result = JSON.parseObject(resultMsg);
                    if (MyToast.hasErrorMsg(SignScan.this, result)) {
                        recipeCode.setText("");
                        playsong(false);
                        return;
                    }
                    // Read before the SF check; the "order" object is only used when SF is "1".
                    String SF = result.get("SF").toString().replace("\"", "");
                    Log.d("result =====>", result.toJSONString());
                    JSONObject Order = result.getJSONObject("order");
                    Log.d("result =====>", String.valueOf(Order));
                    if ("1".equals(SF)) {
                        playsong(true);
                        // Each header field is written only when present, so a missing field keeps
                        // the text of the previous order.
                        if (Order.getString("orderCode") != null) {
                            reqCode.setText(Order.getString("orderCode"));
                        }
                        if (Order.getString("stateName") != null) {
                            stateName.setText(Order.getString("stateName"));
                        }
                        if (Order.getString("hospitalNickname") != null) {
                            hospital_name.setText(Order.getString("hospitalNickname"));
                        }
                        if (Order.getString("department") != null) {
                            userName.setText(Order.getString("department"));
                        }
                        // refresh replaces the rows and counters with this order's, which discards
                        // any local scan marks.
                        SignScan.this.refresh(Order);
                        showMag();
                        recipeCode.setText("");
                        recipeCode.requestFocus();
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
     * Marks every row whose sysRecipeCode equals the scanned code and moves the last match to the
     * top. Counters change by one per newly scanned row; a re-scan leaves them as they are.
     */
    private void recipeCodeSacen(String code) {
        if (this.listData != null) {
            int idx = -1;
            JSONObject obj = new JSONObject();
            // The loop does not stop at the first match, so duplicate codes are all marked and obj
            // ends as the last match. For example, counts 2/3 become 3/2 on a first scan; a repeat
            // scan leaves 3/2 but still moves the row to the top. getBooleanValue reads a missing
            // isScan as false.
            for (int i = 0; i < this.listData.size(); i++) {
                JSONObject item = this.listData.get(i);
                if (code.equals(item.getString("sysRecipeCode"))) {
                    if (!item.getBooleanValue("isScan")) {
                        _shippedNum += 1;/*已签收*/
                        _unShippedNum -= 1;/*未签收*/
                    }
                    /*个数显示*/
                    String yqs = String.valueOf(_shippedNum);
                    String wqs = String.valueOf(_unShippedNum);
                    shippedNum.setText("已签收：" + yqs);
                    unShippedNum.setText("未签收：" + wqs);
                    item.put("isScan", true);
                    idx = i;
                    obj = item;
                }
            }
            // With no match, the list and counters stay as they were and an error is shown.
            if (idx >= 0) {
                this.listData.remove(obj);
                this.listData.add(0, obj);
                this.playsong(true);
                this.adapter.updateDatas(this.listData);
            } else {
                this.playsong(false);
                this.showError("处方不在发货单中");
            }
        }
    }

    /**
     * Takes the row list from "detailList", or an empty list when it is absent. The counters use
     * getIntValue, which gives 0 for missing keys, while the labels show the same keys' raw string
     * values.
     */
    private void refresh(JSONObject data) {
        Integer _listSize = 0;/*处方总数*/
        requestData = data;
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (data != null && data.containsKey("detailList") && data.getJSONArray("detailList") != null) {
            list = data.getJSONArray("detailList").toJavaList(JSONObject.class);
        }
        _shippedNum = data.getIntValue("receivedNum");/*已签收*/
        _unShippedNum = data.getIntValue("unReceivedNum");/*未签收*/
        /*处方数*/
        recipeNum.setText("处方数：" + data.getString("recipeNum"));
        shippedNum.setText("已签收：" + data.getString("receivedNum"));
        unShippedNum.setText("未签收：" + data.getString("unReceivedNum"));
        this.listData = list;
        this.adapter.updateDatas(this.listData);
    }


    public void edit(final JSONObject data, final DataHandler handler) {
    }


}
