/*
 * Lets the user choose, after a recipe scan, whether to condense the recipe or to pack it. The
 * intent extras set the recipe code, the message shown on success, whether photos are needed, and
 * the concentrateType and packType. A non-empty cp extra also loads the recipe details. Condense
 * opens CondenseActivity in start mode. Pack either opens the photo-scan flow, opens
 * PackAndCheckActivity, or posts the pack directly, depending on packType and cp. Back, and a
 * successful direct pack, both return to MainActivity.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;

import org.apache.commons.lang3.StringUtils;

public class CondenseChooseActivity extends BaseActivity {
    private TextView chooseText;
    private Button concentrateBtn;
    private Button packBtn;
    private Button backBtn;
    private EditText recipeEdit;
    String recipeNum,rc,rn;
    Integer state;
    String infoText;
    private boolean takephoto;
    /**
     * A packType of 1 or 2 selects a pack path; any other value leaves the pack button doing
     * nothing.
     */
    int type,cp,tpp,q,packType; // type为2时只显示浓缩按钮
    String oc,hc;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_condense_choose);
        initialView();
        Intent intent = getIntent();
        takephoto = intent.getBooleanExtra("takephoto", false);
        type = intent.getIntExtra("concentrateType", 0);
        recipeNum = intent.getStringExtra("recipeNum");
        // A null code becomes an empty string; otherwise surrounding spaces are trimmed.
        recipeNum = recipeNum==null ? "" : recipeNum.trim();
        state =  intent.getIntExtra("state", 0);
        infoText = intent.getStringExtra("infoText");
        packType =  intent.getIntExtra("packType", 0);
        // Only a non-empty cp extra loads the recipe details; otherwise cp stays 0, so packType 2
        // saves the pack directly.
        if(intent.getStringExtra("cp").length() != 0){
            getWXZYYData();
        }

        recipeEdit.setText(recipeNum);
        recipeEdit.setEnabled(false);
        // 如果只显示浓缩按钮，改变提示语，隐藏打包按钮
        if (type == 2) {
            chooseText.setText("请选择是否浓缩");
            packBtn.setVisibility(View.GONE);
        }
        concentrateBtn.setOnClickListener(concentrateListener);
        packBtn.setOnClickListener(packListener);
        backBtn.setOnClickListener(backListener);
    }
    // 获取处方相关参数
    private void getWXZYYData() {
        Intent intent = getIntent();
        // cp arrives as a string and is parsed to an int, while q and tpp are int extras that
        // default to 0.
        cp = Integer.valueOf(intent.getStringExtra("cp"));
        rc = intent.getStringExtra("rc");
        rn = intent.getStringExtra("rn");
        q = intent.getIntExtra("q", 0);
        tpp = intent.getIntExtra("tpp", 0);
        oc = intent.getStringExtra("oc");
        hc = intent.getStringExtra("hc");
    }
    //点击浓缩按钮
    View.OnClickListener concentrateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(CondenseChooseActivity.this, CondenseActivity.class);
            intent.putExtra("recipeNum",recipeNum);
            // State 27 opens CondenseActivity in start mode, and isVulume "Y" makes it require a
            // before-volume greater than 0. This screen finishes, so back from that screen does
            // not return here.
            intent.putExtra("state",27);
            intent.putExtra("isVulume", "Y");
            intent.putExtra("takephoto", takephoto);
            startActivity(intent);
            finish();
        }
    };
    //点击打包扫描按钮
    View.OnClickListener packListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (packType == 1) {
                // Hands the recipe code to the photo-scan flow with the fixed arguments shown,
                // then closes this chooser.
                ScanPhotoActivity.photoprocess(CondenseChooseActivity.this, "包装扫描", null, 9, 9, recipeNum, false);
                finish();
            } else if(packType == 2) {
                Log.d("==>",String.valueOf(cp));
                // cp equal to 1 passes the loaded recipe details to PackAndCheckActivity; any
                // other cp posts the pack directly.
                if (cp == 1) {
                    Intent intent = new Intent();
                    intent.setClass(CondenseChooseActivity.this, PackAndCheckActivity.class);
                    intent.putExtra("rc", rc);
                    intent.putExtra("rn", rn);
                    intent.putExtra("q", q);
                    intent.putExtra("tpp", tpp);
                    intent.putExtra("hc", hc);
                    intent.putExtra("oc", oc);
                    startActivity(intent);
                    finish();
                } else {
                    savePackage();
                }
            }
        }
    };
    //点击返回按钮
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    private void initialView() {
        recipeEdit = findViewById(R.id.recipeEdit);
        chooseText = findViewById(R.id.chooseText);
        concentrateBtn= findViewById(R.id.concentrateBtn);
        packBtn = findViewById(R.id.packBtn);
        backBtn = findViewById(R.id.backBtn);
    }
    @Override
    public void onBackPressed() {
        // Back always starts MainActivity and finishes this screen instead of popping to the
        // previous one.
        Intent intent = new Intent();
        intent.setClass(CondenseChooseActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Shows a long, centered toast using the mytoast layout; the color argument is applied as the
     * text color.
     */
    private void showToast(String text, int backgroundColor) {
        Toast toast = new Toast(CondenseChooseActivity.this);
        View view = LayoutInflater.from(CondenseChooseActivity.this).inflate(R.layout.mytoast, null);
        TextView t=view.findViewById(R.id.text);
        t.setText(text);
        t.setTextColor(backgroundColor);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * Posts the recipe code, step "9" and the employee id to Constant.URL followed by 9. The body
     * is built with Gson and the reply is parsed with fastjson.
     */
    private void savePackage() {

        JsonObject postJson = new JsonObject();
        postJson.addProperty("rc", recipeNum);
        postJson.addProperty("st", "9");
        postJson.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
        post(Constant.URL + 9, postJson.toString(), new HttpCallback() {
            @Override
            public void success(String response) {
                JSONObject json = JSON.parseObject(response);
                if (json == null) return;
                // getIntValue accepts a numeric 1 or the string "1"; a missing SF reads as 0 and
                // takes the failure branch.
                if (json.getIntValue("SF")==1) {
                    showToast(infoText,Color.GREEN);
                    // Navigates to MainActivity, but this callback keeps running, so the group
                    // print still follows.
                    onBackPressed();
                    String groupPrint = json.getString("groupPrint");
                    if (StringUtils.isNotBlank(groupPrint)) {
                        PrintJob.workflowPrint(getMessageUtil(), recipeNum, groupPrint);
                    }
                } else {
                    // The generic retry message appears only when hasErrorMsg finds no server
                    // error to report.
                    if(!hasErrorMsg(json)) {
                        showToast("网络异常，请重新保存!", Color.RED);
                    }
                }
            }

            // Left empty because this path shows no progress indicator that would need hiding.
            @Override
            public void returned() {

            }
        });
    }
}
