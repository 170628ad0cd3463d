/*
 * Guides the operator through confirming claimed recipes and then their soaking buckets by
 * scanning codes. The recipes arrive as a JSON array string in the recipeBucketList extra. Scans
 * come from the text field on Enter or from CodeScanner through onActivityResult, and both paths
 * reach search(). The current field holds the two-step state: while it is null, a scan must match
 * an unconfirmed sysRecipeCode, and after that scans are matched against that recipe's bucketCode
 * values. When the check after a bucket scan finds isScan on every bucket, updatesData posts the
 * recipeId to endpoint 1154, and an SF of "1" removes the recipe and sets current back to null.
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
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DecoctionBucketRecipe extends BaseActivity {

    /** 返回按钮 */
    private ImageView backImage;

    /**
     * Shows how many distinct sysRecipeCode values listData holds, recomputed by updateList().
     */
    private TextView recipeNum;

    /** 处方号、桶号扫码输入 */
    private EditText rcEdit;

    /** 扫码按钮 */
    private ImageView scanBtn;

    /** 领桶清单 */
    private ScrollView requisitionList;

    private LinearLayout contentLayout;

    /** 领桶清单适配 */
    private ListViewWrapper<JSONObject> adapter;

    private Number orderId;

    /**
     * Replaced in setup with the recipes parsed from the intent. search() reorders it and
     * updatesData removes finished entries.
     */
    private List<JSONObject> listData = new ArrayList2<>();

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.decoction_bucket_recipe);

        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);

        rcEdit = (EditText) findViewById(R.id.hospital_code_scan);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rcEdit.setOnKeyListener(rcListener);
        // Focus starts on this field so typed or scanned codes land in it, and updateList requests
        // focus again after every refresh.
        rcEdit.requestFocus();
        preventKeyboard(rcEdit);

        recipeNum = (TextView) findViewById(R.id.recipeNum);


        // 列表适配
        requisitionList = (ScrollView) findViewById(R.id.requisitionList);
        // Each recipe row builds its own ListViewWrapper over bucketList, so redrawing a row also
        // redraws its bucket rows. Only an isScan of true shows the green status text, while a
        // missing or false isScan shows red.
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.decoction_bucket_recipe_list) {
            @Override
            public void fillRow(View view, final JSONObject data) {
                TextView code = (TextView) view.findViewById(R.id.recipeCode);
                code.setText(data.getString("sysRecipeCode"));

                TextView stateName = (TextView) view.findViewById(R.id.stateName);
                if(data.getBoolean("isScan") != null && data.getBoolean("isScan")) {
                    stateName.setText("已确认");
                    stateName.setTextColor(Color.GREEN);
                }else{
                    stateName.setText("未确认");
                    stateName.setTextColor(Color.RED);
                }

                TextView deliveryName = (TextView) view.findViewById(R.id.deliveryName);
                // The warning counts the entries in the recipe's bucketList.
                deliveryName.setText("请注意处方有"+data.getJSONArray("bucketList").size()+"个浸泡桶");

                TextView waitingArea = (TextView) view.findViewById(R.id.waitingArea);
                waitingArea.setText(data.getString("areaWaitName"));

                ScrollView requisitionList2 = (ScrollView) view.findViewById(R.id.requisitionList2);
                new ListViewWrapper<JSONObject>(requisitionList2, R.layout.decoction_bucket_recipe_item) {
                    @Override
                    public void fillRow(View view, final JSONObject data) {
                        TextView code = (TextView) view.findViewById(R.id.recipeCode);
                        code.setText("桶号："+data.getString("bucketCode"));

                        TextView stateName = (TextView) view.findViewById(R.id.stateName);
                        if(data.getBoolean("isScan") != null && data.getBoolean("isScan")) {
                            stateName.setText("已领取");
                            stateName.setTextColor(Color.GREEN);
                        }else{
                            stateName.setText("未领取");
                            stateName.setTextColor(Color.RED);
                        }
                    }
                }.updateDatas(data.getJSONArray("bucketList").toJavaList(JSONObject.class));
            }
        };

        Intent intent = getIntent();
        Log.d("recipeBucketList",intent.getStringExtra("recipeBucketList"));
        // Both callers in DecoctionBucket put this extra as a JSON array string before starting
        // the screen.
        listData = JSONArray.parseArray(intent.getStringExtra("recipeBucketList")).toJavaList(JSONObject.class);
        Log.d("listData",listData.toString());


        updateList();

        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

        scanBtn = (ImageView) findViewById(R.id.scan_image);
        scanBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(DecoctionBucketRecipe.this, CodeScanner.class);
                // Request code 1 is the one onActivityResult checks. FLAG_ACTIVITY_CLEAR_TOP makes
                // Android close the activities above CodeScanner when an instance of it already
                // runs in the task, instead of stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request 1 is handled, and the "result" extra is treated
        // exactly like typed input.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            search(result);
        }
    }


    private void search(final String rc) {
        // Empty input is ignored, so pressing Enter on an empty field does nothing.
        if(rc.equals("")){
            return;
        }

        // Recipe step: only a row whose isScan is still null can match, so scanning an already
        // confirmed recipe shows "处方不存在" just like an unknown code.
        if(current == null) {
            Boolean updataList = false;
            for (int i = 0; i < listData.size(); i++) {
                JSONObject json = listData.get(i);
                if (rc.equals(json.get("sysRecipeCode"))) {
                    if (json.getBoolean("isScan") == null) {
                        updataList = true;
                        json.put("isScan", true);
                        // The matched row moves to index 0 so the active recipe sits at the top.
                        // current refers to the same object that stays in listData, which lets
                        // updatesData find it later with indexOf.
                        listData.remove(i);
                        listData.add(0, json);
                        current = json;
                        playsong(true);
                        rcEdit.setHint("请扫描桶号");
                        break;
                    }
                }
            }

            if (!updataList) {
                showToast("处方不存在", Color.RED);
                playsong(false);
            }
        }else{
            // Bucket step: every bucket is visited even after a match, because the same loop also
            // decides isAll. With an empty bucketList, exit stays false and isAll stays true, so
            // the error toast shows and updatesData still runs.
            List<JSONObject> bucketList = current.getJSONArray("bucketList").toJavaList(JSONObject.class);
            Boolean isAll = true;
            Boolean exit = false;
            for(int i=0;i<bucketList.size();i++){
                JSONObject json = bucketList.get(i);
                if(rc.equals(json.getString("bucketCode"))){
                    exit = true;
                    json.put("isScan",true);
                    playsong(true);

                }

                if(json.getBoolean("isScan") == null){
                    isAll = false;
                }
            }

            if(!exit){
                showToast("桶号"+rc + "，不属于此处方",Color.RED);
                playsong(false);
            }
            if(isAll){
                updatesData();
            }
        }

        // Runs after either step, so the count and the row colors show the new isScan marks.
        updateList();
    }

    /**
     * null while the screen waits for a recipe code; otherwise it holds the listData row whose
     * buckets are being scanned.
     */
    private JSONObject current = null;

    /**
     * 通信
     *
     */
    private void updatesData() {
        // 提交保存吧
        int id = current.getIntValue("recipeId");

        // Sends the employee id and the current recipe's recipeId, and getIntValue yields 0 when
        // recipeId is missing.
        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        params.put("recipeId",id);
        progress("正在查询...");
        post(Constant.URL + "1154", params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject json = JSON.parseObject(result);
                    if (MyToast.hasErrorMsg(DecoctionBucketRecipe.this, json)) {
                        playsong(false);
                        return;
                    }

                    Log.d("confirm11111 =========>", json.toJSONString());
                    if("1".equals(json.get("SF").toString().replace("\"", ""))) {
                        playsong(true);
                        if(json.containsKey("msg") && json.get("msg")!=null) {
                            showToast(json.get("msg").toString(), Color.GREEN);
                        }else {
                            showToast("领桶完成", Color.GREEN);
                        }


                        // indexOf finds current because it is the same object as the row in
                        // listData, and setting current to null afterwards sends search() back to
                        // the recipe step.
                        int exitIndex = listData.indexOf(current);
                        listData.remove(exitIndex);
                        updateList();
                        rcEdit.setHint("请扫描处方号");
                        current = null;

                    }else{
                        // On failure current stays set, so the next scan is still treated as a
                        // bucket code.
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
     * Counts distinct recipe codes; for example, rows with codes A, A and B give "共计：2张处方".
     */
    private void updateList(){
        List<String> list = new ArrayList2<String>();
        for (JSONObject json:listData) {
            if (!list.contains(json.getString("sysRecipeCode"))) {
                list.add(json.getString("sysRecipeCode"));
            }
        }
        recipeNum.setText("共计："+list.size()+"张处方");

        adapter.updateDatas(listData);

        // Queues a focus request on rcEdit with a 300 ms delay through HandlerExecutor, so the
        // field is ready for the next scan.
        HandlerExecutor.postDelayed(() -> {
            rcEdit.requestFocus();

        }, 300L);
    }

    private void showToast(String str, int color) {
        Toast toast = new Toast(this);
        View v = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView tv = (TextView) v.findViewById(R.id.text);
        tv.setText(str);
        tv.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(v);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** 返回 */
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    View.OnKeyListener rcListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on the key-up of Enter, so one press runs one search. Newlines are
            // stripped and the field is cleared for the next code, and returning false leaves the
            // key event unconsumed.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                String rc = rcEdit.getText().toString().replace("\n", "");
                search(rc);
                rcEdit.setText("");
            }
            return false;
        }
    };
}
