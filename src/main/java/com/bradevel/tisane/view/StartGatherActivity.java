/*
 * Starts the gathering step for one recipe by sending a pot number, scanned or typed, to the
 * server. setUpViewAndData reads recipe_code and a JSON "data" extra from the intent and leaves
 * the screen if either is missing. Otherwise it shows the recipe code and patient name and records
 * whether the data has an "fs" key. save then posts the pot number, employee id, recipe code and
 * that force flag, and goes back when the server reports success.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 开始收膏
 */
public class StartGatherActivity extends BaseActivity {

    private EditText input_device;                  // 设备号输入框
    private TextView text_patient;                  // 病人名称
    private TextView text_code;                     // 处方单号
    private String recipe_code;                     // 单号
    /**
     * Set only when the intent data is valid; save unboxes it, so it depends on that branch having
     * run.
     */
    private Boolean is_force;                       // 是否强制开收

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_start_gather);

        findViewById(R.id.btn_back).setOnClickListener(v->onBackPressed());         // 返回

        // 初始化设备输入框
        input_device = findViewById(R.id.input_device);

        // 绑定扫描事件
        findViewById(R.id.btn_scan).setOnClickListener(v->
            CodeScanner.scan(this,code->{
                input_device.setText(code); // 扫码直接赋值
            })
        );

        // 初始化病人信息
        text_code = findViewById(R.id.text_code);
        text_patient = findViewById(R.id.text_patient);

        findViewById(R.id.btn_save).setOnClickListener(v->
            save()
        );

        JSONObject recipe_data = JSON.parseObject(getIntent().getStringExtra("data"));

        // recipe_code is assigned inside the condition, so it is already set even when the check
        // fails.
        if(StringUtils.isBlank(recipe_code = getIntent().getStringExtra("recipe_code"))
                || recipe_data == null
        ){
            showError("开始收膏失败：没有处方数据");
            onBackPressed();
        }else {
            // Only whether the key exists decides forcing, not its value; {"fs":0} still counts as
            // forced.
            is_force = recipe_data.containsKey("fs");
            text_code.setText(recipe_code);
            text_patient.setText(recipe_data.getString("rn"));

            // 拦截回车键
            input_device.setOnKeyListener((v, keyCode, event) -> {
                // Enter is consumed for every key action, so the field never gets a newline and
                // only the save button submits.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            });
        }
    }

    private void save() {
        // Text that is only whitespace counts as blank and shows "锅号不能为空" (pot number required).
        if(StringUtils.isBlank(input_device.getText())){
            showError("锅号不能为空");
            return;
        }

        String cmd = input_device.getText().toString().trim();

        progress("正在提交");

        post(Constant.URL + "220",
                new ParamMap()
                .attr("potNumber",cmd)
                    .attr("EI", SessionModel.getInstant().employee.getEmployeeId())
                    .attr("rc",recipe_code)
                    .attr(is_force ? "fs":"notfs","1")
                .toJSONString(),

                new HttpCallback() {
                    @Override
                    public void success(String data) {
                        Log.d("tgdebug",data);
                        JSONObject res = JSON.parseObject(data);
                        // A response that does not parse to an object, such as an empty body, is
                        // ignored.
                        if(res == null) return;
                        if(hasSucMsg(res,true)){
                            StartGatherActivity.this.onBackPressed();
                        }else {
                            // Only the string "1" matches here; a numeric SF of 1 does not equal
                            // the string.
                            if("1".equals(res.get("SF"))){
                                showSuccess("操作成功");
                                StartGatherActivity.this.onBackPressed();
                            }
                        }
                    }
                    @Override
                    public void returned() {
                        progress_hide();
                    }
                }
        );
    }

}
