/*
 * An outbound stock screen: a medicine code, typed or returned from the scanner screen, is posted
 * to the server, and the reply fills the name, specification and unit labels and stores medicineId
 * and standardId. The pharmacy spinner is filled from a separate request made once at setup.
 * saveData checks these fields and the quantity, then posts them with the employee ID from the
 * session. On success it clears the IDs and labels, so the next item must be looked up again. The
 * submit_available flag, shared by the quantity watcher, saveData and its callbacks, lets only one
 * save request be pending at a time.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.DropDown;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.OnOneClickInShortTime;
import com.bradevel.tisane.util.SessionModel;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 出库页面
 */
public class WarehouseOutActivity extends BaseActivity {

    // 成功标识
    private final String SUCCESS = "1";

    // 返回按钮
    private View backImage;
    // 出库记录
    private ImageView warehouseOutRecord;
    // 药品编号
    private EditText medicineCode;
    // 药房
    private Spinner warehouse;

    // 药品名称
    private TextView medicineName;
    // 药品规格
    private TextView standard;
    // 数量
    private EditText weight;

    // 单位
    private TextView unit;
    // 提交
    private Button submit;
    // 扫描按钮
    private View scanBtn;

    // 获取下拉
    private final String URL_SEARCH = Constant.URL + "102";
    // 扫描Url
    private final String URL_SCAN = Constant.URL + "103";

    // 保存出库数据
    private final String URL_SUBMIT = Constant.URL + "104";

    // 用户扫描到的药品规格码
    private String scanCode;

    // 规格ID
    private String standardId;

    // 药品ID
    private String medicineId;

    // 是否允许提交
    private boolean submit_available = false;

    /**
     * Sets submit_available whenever the quantity text differs from the text seen on the previous
     * change, so any edit re-arms submission.
     */
    private TextWatcher weightChange =  new TextWatcher() {

        // Starts as null, so the first change of any kind counts as different.
        private String weight_text;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String new_text = s.toString();
            // Clearing the field with setText("") also lands here, so a successful save, which
            // empties the quantity, re-arms the flag whenever the field held text.
            if (!new_text.equals(weight_text)) {
                submit_available = true;
            }
            weight_text = new_text;
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // Must run first: the listeners below are attached to views that initView looks up.
        initView();
        backImage.setOnClickListener(backImageListener);
        warehouseOutRecord.setOnClickListener(warehouseOutRecordListener);
        medicineCode.setOnKeyListener(medicineCodeListener);
        // 下拉初始化
        getDropDown();
        // 提交按钮
        submit.setOnClickListener(submitListener);

        // Captured so the anonymous listener can pass this activity to the Intent.
        final Activity activity = this;

        scanBtn.setOnClickListener(new OnOneClickInShortTime() {
            @Override
            protected void call() {
                Intent intent = new Intent();
                intent.setClass(activity, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0x1 is the one onActivityResult checks before it reads the scanned
                // result.
                startActivityForResult(intent, 0x1);
            }
        });
    }

    /**
     * 按钮返回监听
     */
    private View.OnClickListener backImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * 出库记录
     */
    private View.OnClickListener warehouseOutRecordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(WarehouseOutActivity.this,WarehouseOutRecordActivity.class);
            WarehouseOutActivity.this.startActivity(intent);
        }
    };

    /**
     * 药品编号按键监听
     */
    private View.OnKeyListener medicineCodeListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only the key release starts a lookup, so one Enter press sends one query; the
            // key-down returns false and is not consumed.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                // 执行方法
                searchMedicineInfo();
                return true;
            }

            return false;
        }
    };

    /**
     * 返回键
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * 从服务器获取下拉
     */
    private void getDropDown () {

        // The request body is an empty JSON object; the reply is expected to hold the flag SF and
        // the list in drugstoreDropDown.
        post(URL_SEARCH, "{}", new HttpCallback() {
            @Override
            public void success(String text) {

                JSONObject textObj;

                // Text that is not JSON is logged and the spinner stays empty.
                try {
                    textObj = JSONObject.parseObject(text);
                } catch (Exception e) {
                    Log.e("Thread-warehouse_out", "参数不是一个有效的json字符串");
                    textObj = null;
                }

                if (textObj == null) {
                    return;
                }

                String successFlag = textObj.getString("SF");

                // Any SF other than "1", including a missing one, is treated as failure.
                if (!SUCCESS.equals(successFlag)) {
                    Toast.makeText(WarehouseOutActivity.this,"获取下拉失败",Toast.LENGTH_LONG).show();
                    return;
                }

                String  drugstoreDropDownStr = textObj.getString("drugstoreDropDown");
                if (StringUtils.isBlank(drugstoreDropDownStr)) {
                    Toast.makeText(WarehouseOutActivity.this,"无下拉内容",Toast.LENGTH_LONG).show();
                    return;
                }

                // drugstoreDropDown is a JSON array held as a string and is parsed again into
                // DropDown items.
                List<DropDown> drugstoreDropDownList = JSONObject.parseArray(drugstoreDropDownStr, DropDown.class);

                // The placeholder has an empty value, so while it stays selected saveData finds a
                // blank pharmacy and refuses to save.
                drugstoreDropDownList.add(0, new DropDown("", "请选择"));

                ArrayAdapter<DropDown> warehouseOutAdapter = new ArrayAdapter<>(
                        WarehouseOutActivity.this,
                        R.layout.spinner_layout,
                        drugstoreDropDownList);

                warehouseOutAdapter.setDropDownViewResource(R.layout.spinner_drop_layout);

                warehouse.setAdapter(warehouseOutAdapter);
            }

            @Override
            public void returned() {

            }
        });

    }

    /**
     * 保存数据
     */
    public void saveData() {

        // medicineId is set only by a successful lookup and is cleared after each successful save.
        if (StringUtils.isBlank(medicineId)) {
            Toast.makeText(this, "请扫描药品条码", Toast.LENGTH_LONG).show();
            return;
        }

        // A lookup whose reply lacked a standard name leaves the specification label blank, and
        // saving is refused here.
        if (StringUtils.isBlank(medicineName.getText()) || StringUtils.isBlank(standard.getText())) {
            Toast.makeText(this, "该药品不支持调拨", Toast.LENGTH_LONG).show();
            return;
        }

        String wareHouse = null;

        // getSelectedItem is null while no adapter is set, for example before the dropdown request
        // has answered.
        if (warehouse.getSelectedItem() != null) {
            wareHouse = ((DropDown)warehouse.getSelectedItem()).getValue();
        }

        if (StringUtils.isBlank(wareHouse)) {
            Toast.makeText(this, "请选择药房", Toast.LENGTH_LONG).show();
            return;
        }

        String weight_str = weight.getText().toString();

        if (StringUtils.isBlank(weight_str)) {
            Toast.makeText(this, "请填写数量", Toast.LENGTH_LONG).show();
            return;
        }

        // The quantity is parsed as a Float and sent in that form as the quantity value.
        Float amounts = Float.valueOf(weight_str);

        // Valid quantities lie strictly between 0 and 1000: for example "0" and "1000" are
        // rejected, while "0.5" and "999.99" pass. Clearing the field on rejection also re-arms
        // submit_available through the watcher.
        if (amounts <= 0) {
            weight.setText("");
            Toast.makeText(this, "数量必须大于0", Toast.LENGTH_LONG).show();
            return;
        }

        if (amounts >= 1000) {
            weight.setText("");
            Toast.makeText(this, "数量必须小于1000", Toast.LENGTH_LONG).show();
            return;
        }

        // Returns silently when a save is pending or the quantity has not changed since the flag
        // was last cleared.
        if (!this.submit_available) return;

        // Cleared before the request is sent, so further taps or Enter presses do nothing until a
        // callback below sets it again.
        submit_available = false;

        progress("正在保存...");

        JSONObject jsonObject = new JSONObject();
        // EI carries the employee ID from the session singleton; the other keys come from the last
        // lookup and the spinner.
        jsonObject.put("EI",SessionModel.getInstant().employee.getEmployeeId());
        jsonObject.put("medicineId",medicineId);
        jsonObject.put("standardId",standardId);
        jsonObject.put("quantity",amounts);
        jsonObject.put("drugstoreId", wareHouse);

        post(URL_SUBMIT, jsonObject.toJSONString(), new HttpCallback() {
            @Override
            public void success(String response) {
                // A response that is not JSON is caught here, as in the other callbacks.
                JSONObject resultObject;
                try {
                    resultObject = JSONObject.parseObject(response);
                } catch (Exception e) {
                    Log.e("Thread-warehouse_out", "参数不是一个有效的json字符串");
                    resultObject = null;
                }

                // An unreadable reply sets the flag again so the user can retry.
                if (resultObject == null) {
                    WarehouseOutActivity.this.submit_available = true;
                    return;
                }

                String successFlag = resultObject.getString("SF");

                if (SUCCESS.equals(successFlag)) {
                    playsong(true);
                    // Emptying the quantity fires the watcher, which sets submit_available again
                    // for the next item. Clearing the IDs makes the next save fail the medicineId
                    // check until a new code is looked up.
                    weight.setText("");
                    medicineName.setText("");
                    standard.setText("");
                    standardId = null;
                    medicineId = null;
                    unit.setText("");
                    medicineCode.requestFocus();
                    return;
                } else {
                    // A rejected save keeps the entered data and allows another try; the server's
                    // errorMsg is shown, or a generic text when it is blank.
                    WarehouseOutActivity.this.submit_available = true;

                    String errorMsg = resultObject.getString("errorMsg");

                    if (StringUtils.isBlank(errorMsg)) {
                        errorMsg = "未知原因, 操作失败";
                    }

                    playsong(false);
                    Toast.makeText(WarehouseOutActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void error(Throwable ex, String errorMsg) {
                // A transport error also restores the flag, after the base callback's own
                // handling.
                super.error(ex, errorMsg);
                WarehouseOutActivity.this.submit_available = true;
            }

            @Override
            public void returned() {
                // returned closes the progress dialog opened before the request; each of the three
                // requests here overrides it.
                progress_hide();
            }
        });
    }

    /**
     * 保存出库监听
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveData();
        }
    };

    /**
     * 数量按键监听
     */
    private View.OnKeyListener numberInputKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // 如果是enter事件
            if (keyCode == KeyEvent.KEYCODE_ENTER) {

                // 如果是抬起事件
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    saveData();
                }

                return true;
            }

            return false;
        }
    };

    /**
     * 初始化视图控件
     */
    private void initView () {
        setContentView(R.layout.activity_warehouse_out);

        backImage = findViewById(R.id.back);
        warehouseOutRecord = findViewById(R.id.warehouse_out_record);
        medicineCode = findViewById(R.id.medicine_code);
        warehouse = findViewById(R.id.warehouse);
        medicineName = findViewById(R.id.medicine_name);
        standard = findViewById(R.id.standard);
        weight = findViewById(R.id.weight);

        // Attaches numberInputKeyListener through the helper rather than directly on the field.
        NumberTextEnhance.enhance(weight).setDigits(2, null, BigDecimal.valueOf(0)).blockScan(true, 50).setKeyListener(numberInputKeyListener);

        // Added after the helper is set up, so the watcher tracks every later edit of the
        // quantity.
        weight.addTextChangedListener(weightChange);

        unit = findViewById(R.id.unit);
        submit = findViewById(R.id.submit);
        scanBtn = findViewById(R.id.scan);

        // The code field keeps focus without the soft keyboard, for input from a hardware scanner.
        preventKeyboard(medicineCode);

        medicineCode.requestFocus();
    }

    /**
     * 搜索药品信息
     */
    private boolean searchMedicineInfo() {

        // Newlines are stripped, so text such as "A1\n" from a scanner becomes "A1".
        scanCode = medicineCode.getText().toString().replace("\n","");

        // An empty field returns quietly; whitespace-only input is caught by the isBlank check
        // below, which vibrates and warns instead.
        if ("".equals(scanCode)) {
            return false;
        }

        if (StringUtils.isBlank(scanCode)) {
            vibrate();
            Toast.makeText(this,"请扫描正确的药品编码",Toast.LENGTH_LONG).show();
            return false;
        }

        // 清空输入框
        medicineCode.setText(null);
        // The field is cleared and refocused before the reply arrives, ready for the next scan.
        medicineCode.requestFocus();

        progress("正在查询,请稍后...");

        JSONObject scanJSONObj = new JSONObject();
        scanJSONObj.put("standardCode", scanCode);

        // The scanned code is sent as standardCode; the reply's fields fill the labels and the IDs
        // that saveData later sends.
        post(URL_SCAN, scanJSONObj.toJSONString(), new HttpCallback() {
            @Override
            public void success(String text) {
                JSONObject jsonObject;
                try {
                    jsonObject = JSONObject.parseObject(text);
                } catch (Exception e) {
                    vibrate();
                    Log.e("Thread-warehouse_out", "参数不是一个有效的json字符串");
                    jsonObject = null;
                }

                // For a reply that is not JSON the device vibrates and the form is left unchanged.
                if (jsonObject == null) {
                    return;
                }

                String medicineName_str = jsonObject.getString("medicineName");

                // A reply without medicineName means the code matched nothing, so the previous
                // item's labels and IDs stay as they were.
                if (StringUtils.isBlank(medicineName_str)) {
                    playsong(false);
                    Toast.makeText(WarehouseOutActivity.this,"请扫描正确的药品编码", Toast.LENGTH_LONG).show();
                    return;
                }

                // The unit label shows the reply's standard field, while the specification label
                // shows standardName.
                WarehouseOutActivity.this.medicineName.setText(jsonObject.getString("medicineName"));
                WarehouseOutActivity.this.standard.setText(jsonObject.getString("standardName"));
                WarehouseOutActivity.this.unit.setText(jsonObject.getString("standard"));
                WarehouseOutActivity.this.standardId = jsonObject.getString("standardId");
                WarehouseOutActivity.this.medicineId = jsonObject.getString("medicineId");
                // Focus moves to the quantity field with the keyboard shown, so the next step is
                // typing the amount.
                WarehouseOutActivity.this.weight.requestFocus();
                WarehouseOutActivity.this.showKeyboard(weight);
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });

        // Returns false on every path; the key listener ignores this value and consumes the Enter
        // release itself.
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 如果是扫描界面回调
        if (requestCode == 0x1 && resultCode == Activity.RESULT_OK) {
            // The scanner screen places the code under the extra key "result".
            Bundle bundle = data.getExtras();

            scanCode = bundle.getString("result");

            this.medicineCode.setText(scanCode);

            // The code is first written into the field because searchMedicineInfo reads it back
            // from the field, not from scanCode.
            this.searchMedicineInfo();
        }

    }
}
