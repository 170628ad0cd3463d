/*
 * Collects bucket codes for one decoction recipe and sends them to the server as one binding
 * request. A code can come from two places: typed into the scan field and ended with Enter, or
 * returned by the camera scanner through onActivityResult. Both go to search, which rejects blank
 * and duplicate codes, adds a JSON row and refreshes the list wrapper. listData is the shared
 * state: the row delete icons, reset and bind all read or replace it. bind posts the employee id,
 * recipe code and rows, and when the success flag is "1" it clears the list and closes the screen.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SoakingBindBucket extends BaseActivity {

    private ImageView backImage; //返回
    private TextView recipeCode; // 煎药处方号
    private Button resetButton; //重置
    private Button bindButton; //绑定操作
    private ScrollView requisitionList; //桶信息列表
    private ListViewWrapper<JSONObject> adapter;
    /**
     * This is the list that is shown on screen and sent by bind. reset swaps in a new ArrayList
     * rather than clearing this one, so every change must hand the current reference to
     * adapter.updateDatas.
     */
    private List<JSONObject> listData = new ArrayList2<>(); // 桶集合

    private ImageView scanBtn;
    private EditText rcEdit;
    private LinearLayout contentLayout;

    /**
     * 返回按钮点击事件
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            finish();
        }
    };

    /**
     * 重置按钮按下事件
     */
    private View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            reset();
        }
    };

    /**
     * 绑定按钮点击事件
     */
    private View.OnClickListener bindListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            bind();
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(R.layout.soaking_bind_bucket);

        /**返回按钮点击事件*/
        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        /**煎药处方号*/
        recipeCode = findViewById(R.id.recipeCode);
        // Throws here if the launching intent carries no extras, because getExtras then returns
        // null; sysRecipeCode becomes the rc value that bind sends.
        Bundle bundle = this.getIntent().getExtras();
        recipeCode.setText(bundle.getString("sysRecipeCode"));

        /**桶号输入框*/
        rcEdit = findViewById(R.id.hospital_code_scan);
        rcEdit.setInputType(0x01);//输入为text
        rcEdit.setOnKeyListener(rcListener);
        // Focus starts in this field so the first scanned code is typed into it.
        rcEdit.requestFocus();
        preventKeyboard(rcEdit);

        /**重置按钮点击事件*/
        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(resetListener);
        /**绑定按钮点击事件*/
        bindButton = findViewById(R.id.bindButton);
        bindButton.setOnClickListener(bindListener);

        /**桶信息列表*/
        requisitionList = findViewById(R.id.requisitionList);
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.soaking_bind_bucket_item) {
            @Override
            public void fillRow(View row, JSONObject data) {
                TextView bucketNo = row.findViewById(R.id.bucket_code);
                bucketNo.setText(data.getString("bucketCode"));

                // 删除
                ImageView deleteImage = row.findViewById(R.id.deleteImage);
                // Each row finds its own entry with indexOf, which compares JSONObject contents.
                // No two rows can match, because search keeps bucket codes unique.
                deleteImage.setOnClickListener(view -> {
                    int index = listData.indexOf(data);
                    listData.remove(index);
                    adapter.updateDatas(listData);
                });
            }
        };
        // Starts with an empty list of its own; the first search or delete passes listData
        // instead.
        adapter.updateDatas(new ArrayList<JSONObject>());

        /**内容区域布局*/
        contentLayout = findViewById(R.id.contentLayout);

        /**扫码图标点击事件*/
        scanBtn = findViewById(R.id.scan_image);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();

                intent.setClass(SoakingBindBucket.this, CodeScanner.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code 1 is the one onActivityResult checks for.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, so a cancelled scan adds nothing; a successful one must carry
        // a "result" extra.
        if (requestCode == 1 && resultCode == -1) {
            search(data.getExtras().getString("result"));
        }
    }

    /**
     * 扫码事件
     */

    View.OnKeyListener rcListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // 桶号回车事件
            if (i == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // Any newline the Enter key put into the text is removed before the code is
                // compared or stored.
                String bucketCode = rcEdit.getText().toString().replace("\n", "");
                search(bucketCode);
                rcEdit.setText("");
            }
            // Returning false leaves the key to the field's normal handling as well.
            return false;
        }
    };

    /**
     * 绑定操作
     */
    private void bind() {
        JSONObject param = new JSONObject();
        param.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        param.put("rc", recipeCode.getText());
        // Each row sent here carries id, bucketCode and rc, as built in search.
        param.put("list", listData);

        progress("正在查询...");
        rcEdit.requestFocus();
        post(Constant.URL + "3001", param.toJSONString(), new HttpCallback() {
            @Override
            public void success(String res) {
                Log.d("selectResult =========>", res);

                // A blank response gives no sound or toast; returned still hides the progress
                // dialog.
                if (StringUtils.isNotBlank(res)) {
                    JSONObject json = JSON.parseObject(res);
                    if (MyToast.hasErrorMsg(SoakingBindBucket.this, json)) {
                        playsong(false);
                    } else {
                        // SF may come as a number or a string; toString plus stripping quotes
                        // makes 1, "1" and "\"1\"" all match.
                        if ("1".equals(json.get("SF").toString().replace("\"", ""))) {
                            playsong(true);
                            if (json.containsKey("msg") && json.get("msg") != null) {
                                showToast(json.get("msg").toString(), 0xFF00FF00);
                            } else {
                                showToast("绑定成功", 0xFF00FF00);
                            }
                            // errorMsg is shown in red after the green message even though the
                            // bind succeeded.
                            if (json.containsKey("errorMsg") && json.get("errorMsg") != null) {
                                showToast(json.get("errorMsg").toString(), 0xFFFF0000);
                            }
                            // The list is cleared before the screen closes.
                            reset();
                            finish();
                        } else {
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

    /**
     * 重置按钮的事件
     */
    private void reset() {
        // Replaces the list object instead of clearing it. Rows still refer to the current
        // listData, because their click code reads the field each time it runs.
        listData = new ArrayList<>();
        adapter.updateDatas(listData);
        rcEdit.setText("");
    }

    /**
     * 将扫到的桶号加入列表
     * currct 桶号
     */
    private void search(String currct) {
        // 未输入桶号
        if (currct.equals("")) {
            playsong(false);
            return;
        }

        // Example: scanning B01 twice leaves one B01 row and shows "桶号重复" (duplicate bucket code).
        for (JSONObject json : listData) {
            if (json.get("bucketCode").toString().equals(currct)) {
                showToast("桶号重复", 0xFFFF0000);
                return;
            }
        }

        Bundle bundle = this.getIntent().getExtras();
        JSONObject json = new JSONObject();
        // id and rc come from the same intent extras for every row, so all rows belong to this
        // screen's recipe.
        json.put("id", bundle.getString("recipeId"));
        json.put("bucketCode", currct);
        json.put("rc", bundle.getString("sysRecipeCode"));

        listData.add(json);

        adapter.updateDatas(listData);
        playsong(true);

        // Focus goes back to the scan field 300 ms later, ready for the next code.
        HandlerExecutor.postDelayed(() -> rcEdit.requestFocus(), 300);
    }

    /**
     * 显示带颜色的提示信息TOAST
     */
    private void showToast(String msg, int color) {
        // Colors are ARGB values: 0xFF00FF00 is opaque green and 0xFFFF0000 opaque red. The toast
        // uses the mytoast layout and is centered on screen.
        Toast toast = new Toast(SoakingBindBucket.this);
        LayoutInflater li = LayoutInflater.from(SoakingBindBucket.this);
        View layout = li.inflate(com.bradevel.tisane.R.layout.mytoast, null);
        TextView tv = layout.findViewById(com.bradevel.tisane.R.id.text);
        tv.setText(msg);
        tv.setTextColor(color);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
