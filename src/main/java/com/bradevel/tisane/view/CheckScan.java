/*
 * Drives a scan-to-check workflow for one check order at a time. The first code, typed and ended
 * with Enter or returned by CodeScanner, goes to endpoint suffix 134, which loads the order header
 * and its sub-order rows into listData. While listData is non-empty, later codes are matched
 * locally by recipeCodeSacen: it marks the row checked, moves it to the top, adds its id to
 * savelist and adjusts the two counters. Confirm first lists unchecked rows in a modal, where the
 * user can continue scanning or force submission. confirm() posts orderId and savelist to suffix
 * 135 and, on success, clears all state for the next order.
 */
package com.bradevel.tisane.view;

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
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CheckScan extends BaseActivity{
    private TextView code,date,stateName,recipeNum,shippedNum,timeslot,unShippedNum; // 文本显示
    private ImageView backImage,history;
    private Button confirmButton;
    private LinearLayout contentLayout;
    private ScrollView requisitionList;
    private ListView requisitionList2;
    /**
     * Set from the loaded order's id and sent as checkId on submit.
     */
    private Number orderId; // 当前核对单Id

    /**
     * Both counters are seeded from the order's subNumUncheck and subNumCheck, then moved by one
     * per accepted scan.
     */
    private Integer _unShippedNum = 0; //未核对总数
    private Integer _shippedNum = 0; // 已核对总数

    private ImageView scanBtn;
    private EditText rcEdit;//处方编号

    private ListViewWrapper<JSONObject> adapter;
    private ListViewAdapter<JSONObject> adapter2;
    /**
     * Rows of the loaded order; whether this is empty decides if the next code loads an order or
     * checks a sub-order.
     */
    private List<JSONObject> listData = new ArrayList2<>();
    /**
     * Ids of the sub-orders scanned since the order was loaded, in scan order; an already-checked
     * row is rejected, so a row's id is not added twice.
     */
    private List<Integer> savelist = new ArrayList<>();

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // 初始化
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_scan);
        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        history = findViewById(R.id.history);
        history.setOnClickListener(toHistory);
        code = findViewById(R.id.code);
        date = findViewById(R.id.date);
        stateName = findViewById(R.id.stateName);
        timeslot = findViewById(R.id.timeslot);
        recipeNum = findViewById(R.id.recipeNum);
        shippedNum = findViewById(R.id.shippedNum);
        unShippedNum = findViewById(R.id.unShippedNum);
        rcEdit = findViewById(R.id.hospital_code_scan);
        // Plain text input accepts codes containing letters as well as digits.
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // Hardware scanners end a code with Enter, which rcListener turns into a search.
        rcEdit.setOnKeyListener(rcListener);
        rcEdit.requestFocus();
        preventKeyboard(rcEdit);
        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(confirmListener);

        requisitionList = findViewById(R.id.requisitionList);

        // Checked rows are greyed and show the scan_suc marker; unchecked rows are white with the
        // marker hidden.
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.check_scan_item) {
            @Override
            public void fillRow(View view, JSONObject data) {
                Integer subCheckState = data.getInteger("subCheckState"); // 子单核对状态 0 未核对 1 已核对
                LinearLayout list_item = view.findViewById(R.id.list_item);
                LinearLayout scan_suc = view.findViewById(R.id.scan_suc);
                if (subCheckState == 1) {
                    scan_suc.setVisibility(View.VISIBLE);
                    list_item.setBackgroundColor(Color.parseColor("#CCCCCC"));
                } else {
                    scan_suc.setVisibility(View.GONE);
                    list_item.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

                TextView recipeCode = ((TextView) view.findViewById(R.id.recipeCode)); // 子单号
                recipeCode.setText(data.getString("subRecipeCode"));

                TextView recipientName = ((TextView) view.findViewById(R.id.recipientName)); // 收货人
                recipientName.setText(data.getString("recipientName"));

                TextView stateName = ((TextView) view.findViewById(R.id.stateName)); // 状态
                stateName.setText(subCheckState == 1 ? "已核对" : "未核对");

            }
        };
        // Starts with an empty list until an order is loaded.
        adapter.updateDatas(new ArrayList<>());

        contentLayout = findViewById(R.id.contentLayout);
        // The header and list area stay hidden until an order query succeeds.
        contentLayout.setVisibility(View.GONE); // 隐藏
        scanBtn = findViewById(R.id.scan_image);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CheckScan.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is the one onActivityResult matches for scanner results.
                startActivityForResult(intent, 1);
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan is handled; newlines are stripped so the code follows the same
        // search path as typed input.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String scanResult = bundle.getString("result").replace("\n", "");
                search(scanResult);
            }
        }
    }

    // 返回上一页
    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            finish();
        }
    };

    // 跳转历史记录
    private View.OnClickListener toHistory = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent();
            intent.setClass(CheckScan.this, CheckScanHistory.class);
            startActivity(intent);;
        }
    };

    // 提交
    private View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            showModal();
        }
    };

    /**
     * Collects rows with no subCheckState or a state of 0. For example, 5 rows with 3 checked
     * gives 2 entries, and the modal title reports 2. If nothing is left unchecked, the order is
     * submitted directly.
     */
    private void showModal() {
        List<JSONObject> lastData = new ArrayList<>();
        for(JSONObject item : this.listData){
            if(!item.containsKey("subCheckState") || item.getIntValue("subCheckState") == 0){
                lastData.add(item);
            }
        }
        if(lastData.size() > 0){
            // The modal is added as an overlay view: continue only removes it, while force submits
            // and then removes it.
            final ViewGroup root = TcmApplication.findSuitableParent(this.code);
            final View wrap_view = LayoutInflater.from(TcmApplication.getInstance()).inflate(R.layout.sign_scan_modal, null);
            ((TextView)wrap_view.findViewById(R.id.modal_title)).setText("注意有"+ String.valueOf(lastData.size()) +"张子单未扫描!");
            ((Button)wrap_view.findViewById(R.id.continueButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    root.removeView(wrap_view);
                }
            });
            ((Button)wrap_view.findViewById(R.id.forceButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirm();
                    root.removeView(wrap_view);
                }
            });
            requisitionList2 = wrap_view.findViewById(R.id.requisitionModalList);
            // Every row in this list is unchecked, so each one is drawn white, with no marker and
            // the unchecked label.
            adapter2 = new ListViewAdapter<JSONObject>(CheckScan.this, R.layout.check_scan_item) {
                @Override
                public void fillRow(View view, JSONObject data) {
                    LinearLayout list_item = view.findViewById(R.id.list_item);
                    LinearLayout scan_suc = view.findViewById(R.id.scan_suc);
                    scan_suc.setVisibility(View.GONE);
                    list_item.setBackgroundColor(Color.parseColor("#FFFFFF"));

                    TextView recipeCode = ((TextView) view.findViewById(R.id.recipeCode)); // 子单号
                    recipeCode.setText(data.getString("subRecipeCode"));

                    TextView recipientName = ((TextView) view.findViewById(R.id.recipientName)); // 收货人
                    recipientName.setText(data.getString("recipientName"));

                    TextView stateName = ((TextView) view.findViewById(R.id.stateName)); // 状态
                    stateName.setText("未核对");


                }
            };
            requisitionList2.setAdapter(adapter2);
            adapter2.updateDatas(lastData);
            root.addView(wrap_view);
        }else{
            confirm();
        }
    }

    private void confirm() {
        // With nothing scanned, no request is sent, even after forcing from the modal.
        if (savelist.size() <= 0) {
            playsong(false);
            showError("请先扫描单号");
            return;
        }
        JSONObject params = new JSONObject();
        params.put("EI",SessionModel.getInstant().employee.getEmployeeId());
        params.put("checkId",this.orderId);
        // fastjson writes savelist as a JSON array of the row ids.
        params.put("recipeSubIds",savelist);
        progress("正在查询...");
        post(Constant.URL + "135",params.toJSONString(),new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject selectResult = JSON.parseObject(result);

                    boolean isError = MyToast.hasErrorMsg(CheckScan.this, selectResult);
                    if (isError) {
                        playsong(false);
                        return;
                    }
                    Log.d("selectResult =========>",selectResult.toJSONString());
                    // Stripping quotes lets SF arrive as either the string "1" or the number 1.
                    boolean isSuccess = "1".equals(selectResult.get("SF").toString().replace("\"", ""));
                    if (isSuccess) {
                        playsong(true);
                        if (selectResult.containsKey("msg") && selectResult.get("msg") != null){
                            showToast(selectResult.get("msg").toString(),Color.GREEN);
                        }

                        // Fresh empty lists make the next code load a new order through search;
                        // the counters are zeroed and the header is hidden again.
                        listData = new ArrayList<>();
                        savelist = new ArrayList<>();
                        adapter.updateDatas(listData);
                        _shippedNum = 0;
                        _unShippedNum = 0;
                        contentLayout.setVisibility(View.GONE); // 隐藏
                        rcEdit.setText("");
                    }else {
                        playsong(false);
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
     * Looks for rows whose subRecipeCode equals the code. An unchecked match is marked 1, and the
     * counters move by one, e.g. 3 checked and 7 unchecked become 4 and 6. A match that is already
     * checked only sets isChecked.
     */
    private void recipeCodeSacen(String code) {
        if (listData != null) {
            int placeIndex = -1;
            Boolean isChecked = false;

            JSONObject place = new JSONObject();

            for (int i = 0; i < listData.size(); i++) {
                JSONObject item = listData.get(i);
                if (code.equals(item.getString("subRecipeCode"))) {
                    int itemState = item.getInteger("subCheckState"); // 单号是否扫描过
                    if (itemState == 1) {
                        isChecked = true;
                    } else {
                        _shippedNum += 1;
                        _unShippedNum -= 1;
                        String shippedNumStr = String.valueOf(_shippedNum);
                        String unShippedNumStr = String.valueOf(_unShippedNum);
                        shippedNum.setText("已核对：" + shippedNumStr);
                        unShippedNum.setText("未核对：" + unShippedNumStr);
                        item.put("subCheckState",1);
                        placeIndex = i;
                        place = item;
                    }
                }
            }
            // An accepted row is removed and reinserted at index 0 so the latest scan appears
            // first, and its id is queued for submission.
            if (placeIndex >= 0) {
                listData.remove(place);
                listData.add(0, place);
                savelist.add(place.getIntValue("id"));
                playsong(true);
                adapter.updateDatas(listData);
            } else {
                playsong(false);
                // Shows the duplicate message when the code matched only checked rows; otherwise
                // it shows the not-found message.
                showError(isChecked ? "重复核对" : "处方不正确");
            }
        }
    }


    View.OnKeyListener rcListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Acting only on ACTION_UP makes one key press trigger one search; returning false
            // lets the EditText still handle the key.
            if (keyCode == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP) {
                // 按回车键 并且是抬起键 注意防止将点击事件回调两次
                final String currct = rcEdit.getText().toString().replace("\n", "");
                search(currct);
                rcEdit.setText("");
            }
            return false;
        }
    };

    private void search(final String currct) {
        // Empty input is ignored, so an Enter with a cleared field does nothing.
        if (currct.equals("")) return;

        // Clears and refocuses the input after 300 ms so it is ready for the next scan.
        HandlerExecutor.postDelayed(()->{
            rcEdit.setText("");
            rcEdit.requestFocus();
        }, 300);

        // Once an order is loaded, each code is treated as a sub-order code and checked locally
        // with no request.
        if (this.listData.size()>0){
            this.recipeCodeSacen(currct);
            return;
        }

        JSONObject params = new JSONObject();
        params.put("EI",SessionModel.getInstant().employee.getEmployeeId());
        params.put("checkCode",currct);
        progress("正在查询...");
        post(Constant.URL + "134",params.toJSONString(),new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject selectResult = JSON.parseObject(result);
                    // Read before the error check and may be null when the response has no
                    // recipeSubCheck.
                    JSONObject order = selectResult.getJSONObject("recipeSubCheck");

                    boolean isError = MyToast.hasErrorMsg(CheckScan.this, selectResult);
                    if (isError) {
                        playsong(false);
                        HandlerExecutor.postDelayed(()->{
                            rcEdit.setText("");
                            rcEdit.requestFocus();
                        }, 300);
                        return;
                    }
                    Log.d("selectResult =========>",selectResult.toJSONString());
                    boolean isSuccess = "1".equals(selectResult.get("SF").toString().replace("\"", ""));
                    if (isSuccess) {
                        contentLayout.setVisibility(View.VISIBLE); // 显示
                        playsong(true);
                        // With SF "1" but no order, the area is shown but nothing is filled and
                        // listData stays empty, so the next code queries the server again.
                        if(order == null) return;
                        if(order.containsKey("id")) orderId = (Number)order.get("id");
                        if(order.containsKey("checkCode")) code.setText(order.get("checkCode").toString());
                        else code.setText("");
                        if(order.containsKey("checkStateStr")) stateName.setText(order.get("checkStateStr").toString());
                        else stateName.setText("");
                        if(order.containsKey("workDayRange")) date.setText(order.get("workDayRange").toString());
                        else date.setText("");
                        if(order.containsKey("containBatch")) timeslot.setText(order.getString("containBatch"));
                        else timeslot.setText("");
                        // If subNumber is absent, recipeNum keeps its earlier text.
                        if(order.containsKey("subNumber")) recipeNum.setText("子单数："+ order.getInteger("subNumber").toString());
                        if(order.containsKey("subNumUncheck")) {
                            _unShippedNum = order.getIntValue("subNumUncheck");
                            unShippedNum.setText("未核对：" + order.getInteger("subNumUncheck").toString());
                        }
                        if(order.containsKey("subNumCheck")) {
                            _shippedNum = order.getIntValue("subNumCheck");
                            shippedNum.setText("已核对："+ order.getInteger("subNumCheck").toString());
                        }

                        listData = new ArrayList<>();
                        if (order != null && order.containsKey("subCheckDetailList")) {
                            // Each detail element becomes a JSONObject row carrying subRecipeCode,
                            // recipientName, subCheckState and id.
                            listData =  order.getJSONArray("subCheckDetailList").toJavaList(JSONObject.class);
                        }
                        // 填充列表数据
                        adapter.updateDatas(listData);

                        HandlerExecutor.postDelayed(()->{
                            rcEdit.setText("");
                            rcEdit.requestFocus();
                        }, 300);

                    }else {
                        playsong(false);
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
     * Used after submit to show the server's msg in green, with the custom mytoast layout
     * providing the colour.
     */
    private void showToast(String msg, int color) {
        Toast toast1 = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView textView = view.findViewById(R.id.text);
        textView.setText(msg);
        textView.setTextColor(color);
        toast1.setDuration(Toast.LENGTH_LONG); //设置显示时间
        toast1.setView(view);//添加视图文件
        toast1.setGravity(Gravity.CENTER, 0, 0);//设置居中
        toast1.show();
    }
}
