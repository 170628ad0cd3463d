/*
 * Asks for a drugstore code before an outbound order starts. The code is either typed (or entered
 * by a hardware scanner) and confirmed with Enter, or it comes back from CodeScanner; both paths
 * end in searchMedicineInfo. That method posts the code to the server. When the response names a
 * warehouse, it opens WarehouseOutOrderActivity with the warehouse id, name and type and finishes
 * this screen.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.OnOneClickInShortTime;

import org.apache.commons.lang3.StringUtils;

/**
 * 出库扫码界面
 *
 */

public class WarehouseOutOrderDrugstoreActivity extends BaseActivity {

    /**
     * Server endpoint that looks up a warehouse by its scanned number.
     */
    private final String URL_SCAN = Constant.URL + "40";
    /**
     * The last code read, written both by the text field and by the camera scanner result.
     */
    private String scanCode;

    private ImageView backImage;
    private EditText warehouseNumber;
    private View scanBtn;

    private String warehouseId;
    private Integer warehouseType;
    private String warehouseName;

    private View.OnClickListener backImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnKeyListener warehouseNumberListener = (View v, int keyCode, KeyEvent event) -> {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            searchMedicineInfo();
            return true;
        }
        return false;
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        initView();

        backImage.setOnClickListener(backImageListener);
        warehouseNumber.setOnKeyListener(warehouseNumberListener);
        WarehouseOutOrderDrugstoreActivity activity = this;
        scanBtn.setOnClickListener(new OnOneClickInShortTime() {
            @Override
            protected void call() {
                Intent intent = new Intent();
                intent.setClass(activity, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is the only code that onActivityResult acts on.
                WarehouseOutOrderDrugstoreActivity.this.startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initView() {
        setContentView(R.layout.activity_warehouse_out_order_scan_drugstore);
        backImage = (ImageView) findViewById(R.id.backImage);
        warehouseNumber = (EditText) findViewById(R.id.warehouse_number);
        scanBtn = findViewById(R.id.scan);
        preventKeyboard(warehouseNumber);
        warehouseNumber.requestFocus();
    }

    /**
     * Returns false on every path; the key listener ignores the value and consumes Enter itself.
     */
    private boolean searchMedicineInfo() {
        scanCode = warehouseNumber.getText().toString().replace("\n", "");
        if(StringUtils.isBlank(scanCode)) {
            vibrate();
            Toast.makeText(WarehouseOutOrderDrugstoreActivity.this, "请扫描正确的药房条码", Toast.LENGTH_LONG).show();
            return false;
        }
        // The field is cleared and refocused before the request, so the next scan starts in an
        // empty field.
        warehouseNumber.setText(null);
        warehouseNumber.requestFocus();
        progress("正在查询,请稍后...");
        JSONObject params = new JSONObject();
        params.put("number", scanCode);
        String json = params.toJSONString();
        post(URL_SCAN, json, new HttpCallback() {

            @Override
            public void success(String result) {
                // If parsing fails, the error is logged and res stays null when it reaches the
                // error check.
                JSONObject res = null;
                try {
                    res = JSONObject.parseObject(result);
                } catch (Exception e) {
                    vibrate();
                    Log.e("Thread-warehouse_out", "参数不是一个有效的json字符串");
                }
                if (MyToast.hasErrorMsg(WarehouseOutOrderDrugstoreActivity.this, res)) {
                    return;
                }
                // A response without a warehouse name is treated as a code that is not a
                // drugstore.
                if (StringUtils.isBlank(res.getString("warehouseName"))) {
                    playsong(false);
                    Toast.makeText(WarehouseOutOrderDrugstoreActivity.this, "请扫描正确的药房编码", Toast.LENGTH_LONG).show();
                    return;
                }
                // The number is written back into the field so the field shows the code the server
                // matched.
                warehouseNumber.setText(res.getString("number"));
                warehouseId = res.getString("warehouseId");
                warehouseName = res.getString("warehouseName");
                warehouseType = res.getInteger("warehouseType");
                Intent intent = new Intent();
                intent.setClass(WarehouseOutOrderDrugstoreActivity.this, WarehouseOutOrderActivity.class);
                intent.putExtra("warehouseId", warehouseId);
                intent.putExtra("warehouseName", warehouseName);
                intent.putExtra("warehouseType", warehouseType);
                startActivity(intent);
                finish();
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan is handled; a cancelled scanner leaves the field and scanCode as
        // they were.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            scanCode = bundle.getString("result");
            // The code is shown in the field first, because searchMedicineInfo reads it back from
            // there.
            warehouseNumber.setText(scanCode);
            searchMedicineInfo();
        }
    }
}
