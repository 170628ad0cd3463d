/*
 * Shows the dispatch state of a prescription, looked up by a code typed into the field or returned
 * by CodeScanner. Both paths end in renderRecipeInfo. It reads the code from the field, posts it
 * with the session employee id, and shows a progress dialog that the callback's complete hides.
 * The reply's SF picks the tip text, its colour and the sound, and the data object then fills the
 * detail labels. While a progress dialog is visible, further lookups are skipped, so repeated
 * Enter presses during a request send nothing.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.SessionModel;

import org.apache.commons.lang3.StringUtils;

public class DispatchScanActivity extends BaseActivity {
    /**
     * Endpoint is the base URL with 106 appended. SUCCESS, DATA_EXP and PRO_EXP are the SF values
     * the reply handler tells apart.
     */
    private final String URL = Constant.URL + 106;
    private final String SUCCESS = "1";
    private final String DATA_EXP = "0";
    private final String PRO_EXP = "-1";
    //    退出
    private ImageView backImage;
    //    输入系统处方
    private EditText sysRecipeCodeScan;
    //    扫码按钮
    private ImageView scanImage;
    //    展示提示信息
    private TextView tips;
    //    展示发货信息
    private TextView shippingStateName;
    /**
     * Detail labels, filled from the reply's data object and cleared when SF is "0".
     */
    private TextView sysRecipeCode;
    private TextView recipientName;
    private TextView carryName;
    private TextView totalPackage;
    private TextView hospitalName;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        initView();
        hideKeyboard();
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sysRecipeCodeScan.setOnKeyListener(sysRecipeCodeScanListener);
        scanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 处方扫描
                Intent intent = new Intent();
                intent.setClass(DispatchScanActivity.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
    }

    private void mockData() {
        tips.setText("操作成功, 已配送");
        tips.setTextColor(0xff36a234);
        shippingStateName.setText("已配送");
        sysRecipeCode.setText("ZZZZZZZZ");
        recipientName.setText("王五");
        carryName.setText("顺丰");
        totalPackage.setText("14帖2包");
        hospitalName.setText("示例医院");
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initView() {
        setContentView(R.layout.activity_dispatch);
        backImage = (ImageView) findViewById(R.id.backImage);
        sysRecipeCodeScan = (EditText) findViewById(R.id.sys_recipe_code_scan);
        scanImage = findViewById(R.id.scan_image);
        tips = findViewById(R.id.tips);
        shippingStateName = findViewById(R.id.shipping_state_name);
        sysRecipeCode = findViewById(R.id.sys_recipe_code);
        recipientName = findViewById(R.id.recipient_name);
        carryName = findViewById(R.id.carry_name);
        totalPackage = findViewById(R.id.total_package);
        hospitalName = findViewById(R.id.hospital_name);
        sysRecipeCodeScan.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String rc = bundle.getString("result");
            // The scanned code goes into the field because renderRecipeInfo reads the code from
            // there, not from the intent.
            sysRecipeCodeScan.setText(rc);
            renderRecipeInfo();
        }
    }

    //    系统扫码查询
    private View.OnKeyListener sysRecipeCodeScanListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Integer action = event.getAction();
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                // renderRecipeInfo copies the field into the request body synchronously, so
                // clearing the field afterwards does not lose the code.
                renderRecipeInfo();
                sysRecipeCodeScan.setText(null);
                sysRecipeCodeScan.requestFocus();
                // Returning true consumes the Enter release so the EditText does not also handle
                // it.
                return true;
            }
            return false;
        }
    };

    private void renderRecipeInfo() {
        // Skips the lookup while an earlier request's progress dialog is still up.
        if (TcmApplication.is_progress_visible()) return;

        progress("查询中....");
        JSONObject object = new JSONObject();
        object.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        object.put("rc", sysRecipeCodeScan.getText().toString());

        post(URL, object.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
            }

            @Override
            public void complete() {
                // Hides the progress dialog shown at the start, which lets the guard above pass
                // again.
                super.complete();
                progress_hide();
            }

            @Override
            public void success(String result) {
                // A blank reply leaves the screen as it was.
                if (StringUtils.isBlank(result)) return;

                JSONObject object = JSONObject.parseObject(result);

                // SF "1" plays the success sound and shows the server's msg. SF "-1" plays the
                // failure sound and shows errorMsg. Both then fall through to refresh the labels
                // from data.
                if (SUCCESS.equals(object.getString("SF"))) {
                    playsong(true);
                    tips.setText(object.getString("msg"));
                    tips.setTextColor(0xff36A234);
                } else if (DATA_EXP.equals(object.getString("SF"))) {
                    tips.setText("请输入正确的处方号");
                    tips.setTextColor(0xffEB555A);
                    shippingStateName.setText(null);
                    sysRecipeCode.setText(null);
                    recipientName.setText(null);
                    carryName.setText(null);
                    totalPackage.setText(null);
                    hospitalName.setText(null);
                    DispatchScanActivity.this.showError("请输入正确的处方号");
                    vibrate();
                    return;
                } else if (PRO_EXP.equals(object.getString("SF"))) {
                    playsong(false);
                    tips.setText(object.getString("errorMsg"));
                    tips.setTextColor(0xffEB555A);
                }

                // An SF other than the three known values leaves the tip unchanged but still
                // refreshes the labels.
                JSONObject dataObject;
                // A blank or missing data field gives an empty object. Each getString then returns
                // null, so every label is emptied.
                if (StringUtils.isBlank(object.getString("data"))) {
                    dataObject = new JSONObject();
                } else {
                    dataObject = JSONObject.parseObject(object.getString("data"));
                }
                shippingStateName.setText(dataObject.getString("stateName"));
                sysRecipeCode.setText(dataObject.getString("recipeCode"));
                recipientName.setText(dataObject.getString("recipientName"));
                carryName.setText(dataObject.getString("carryName"));
                totalPackage.setText(dataObject.getString("quantityAndPackage"));
                hospitalName.setText(dataObject.getString("hospitalNickname"));
            }
        });
    }
}
