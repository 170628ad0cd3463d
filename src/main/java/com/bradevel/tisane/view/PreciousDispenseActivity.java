/*
 * Turns barcode scans into two server calls. A scan of up to nine characters is looked up as an
 * employee code. A longer scan is sent as an item code for dispensing under the last employee
 * found. The scanner field's Enter-key listener is the only caller of dispense. The field ec
 * carries the employee id from one scan to the next, so an employee must be scanned before any
 * item. Progress, errors and replies go through the base activity's progress and message helpers.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ParamMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PreciousDispenseActivity extends BaseActivity {

    private TextView employe;

    private EditText scanner;

    /**
     * Employee id from the last successful employee lookup. It is null until a lookup succeeds and
     * is reset to null when one fails. An item scan is refused while it is null.
     */
    private Integer ec = null;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.precious_dispense_activity);

        employe = (TextView) findViewById(R.id.employee);
        employe.setText("");

        scanner = (EditText) findViewById(R.id.scanner);
        scanner.setText("");

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                onBackPressed();

            }

        });

        preventKeyboard(scanner);

        scanner.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                /*判断是否是回车键*/
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    // Only the key-up event triggers dispense, so one press sends one request.
                    // Returning true for both the down and the up event consumes Enter, so the
                    // field never receives it as text.
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        dispense();

                    }

                    return true;

                }

                return false;

            }

        });

    }

    private void dispense() {
        // Trimmed so that padding or a trailing newline from the scanner does not change the
        // length test below.
        String s = scanner.getText() == null ? "" : scanner.getText().toString().trim();

        if (StringUtils.isBlank(s)) {
            return;
        }

        // The field is cleared before the request is sent, so the next scan starts empty even
        // while this one is still pending.
        scanner.setText("");

        // Length decides the kind of scan. "123456789" (9 characters) goes to the employee lookup
        // further down, while "1234567890" (10 characters) is treated as an item code.
        if (s.length() > 9) {
            if (ec == null) {
                showError("请先扫描正确员工条码", true);
                return;
            }

            progress("正在查询...");

            post(Constant.URL + "2002", JSON.toJSONString(new ParamMap().attr("ei", ec).attr("tm", s)), new HttpCallback() {

                @Override
                public void success(String data) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);

                        // A reply carrying an error message stops here; any other reply is passed
                        // to hasSucMsg.
                        if (hasErrorMsg(jsonObject, true)) {
                            return;
                        }

                        hasSucMsg(jsonObject, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showError("返回数据解析失败", true);
                    }
                }

                @Override
                public void returned() {
                    progress_hide();
                }

            });

            return;
        }

        post(Constant.URL + "2001", JSON.toJSONString(new ParamMap().attr("tm", s)), new HttpCallback() {

                @Override
                public void success(String data) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);

                        // Only an rs equal to the string "1" counts as success. Anything else
                        // clears ec and the shown name, so a later item scan is refused.
                        if (jsonObject.has("rs") && "1".equals(jsonObject.getString("rs"))) {
                            employe.setText(jsonObject.getString("en"));
                            ec = jsonObject.getInt("ei");
                        } else {
                            ec = null;
                            employe.setText("");
                            showError(jsonObject.has("errorMsg") ? jsonObject.getString("errorMsg") : "没有操作权限");

                            System.out.println(data);
                        }
                    } catch (JSONException e) {
                        // A parse failure here leaves ec and the shown name as they were.
                        e.printStackTrace();
                    }


                }

                @Override
                public void returned() {
                    progress_hide();
                }

        });

    }

}
