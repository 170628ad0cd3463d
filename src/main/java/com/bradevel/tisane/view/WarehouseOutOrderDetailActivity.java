/*
 * Edits one line of an outbound order: it shows a medicine passed in as JSON, takes a quantity
 * that is typed or picked from preset buttons, and returns the updated order list to
 * WarehouseOutOrderActivity. initView reads the order list, the standard-code-to-index map and the
 * medicine from the launching intent. submit, the delete confirmation and back each put the same
 * extras on a new intent, start the order screen and finish, so the order state moves between the
 * screens only through those extras. Whenever resultList changes, updateStandardCodePositionMap
 * must run afterwards so the map's indexes match the new list order.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Employee;
import com.bradevel.tisane.vo.Medicine;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WarehouseOutOrderDetailActivity extends BaseActivity {
    private ImageView backImage;
    private TextView medicineName;
    private TextView standardCode;
    private TextView standardName;
    private EditText weight;
    private Button submit;
    private TextView unit;
    private ImageView delete;

    private Medicine medicine;

    private String warehouseId;
    private Integer warehouseType;
    private String warehouseName;
    private Employee employee;
    /**
     * Order lines as string maps, parsed from the "resultListStr" extra and sent back in the same
     * form.
     */
    private List<Map<String, String>> resultList;
    /**
     * Index in resultList of the line being edited, or -1 when a new line is being added.
     */
    private int position;
    /**
     * Maps each line's standardCode to its index in resultList; updateStandardCodePositionMap
     * clears and refills it after every list change.
     */
    private Map<String, Integer> standardCodeMap;

    /**
     * Default preset quantities, used when the employee has no list of their own: regular_yp for
     * warehouseType 3, regular_xbz for every other type.
     */
    private static final String[] regular_yp = {"1", "2", "5", "10"};
    private static final String[] regular_xbz = {"350", "700", "5"};
    private String[] regular;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        initView();

        backImage.setOnClickListener(backImageListener);
        submit.setOnClickListener(submitListener);
        weight.setOnKeyListener(submitKeyListener);
        delete.setOnClickListener(deleteListener);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void initView() {
        setContentView(R.layout.activity_warehouse_out_order_detail);
        backImage = (ImageView) findViewById(R.id.backImage);
        delete = (ImageView) findViewById(R.id.delete);
        standardCode = (TextView) findViewById(R.id.standardCode);
        submit = (Button) findViewById(R.id.submit);
        medicineName = (TextView) findViewById(R.id.medicineName);
        standardName = (TextView) findViewById(R.id.standardName);
        unit = (TextView) findViewById(R.id.unit);
        weight = (EditText) findViewById(R.id.quantity);

        Intent i = getIntent();
        // The casts are unchecked; the list entries are read later as String-keyed maps.
        resultList = (List) JSON.parse(i.getStringExtra("resultListStr"));
        standardCodeMap = (Map) JSON.parse(i.getStringExtra("standardCodeMap"));
        medicine = JSON.parseObject(i.getStringExtra("medicine"), Medicine.class);
        warehouseId = i.getStringExtra("warehouseId");
        // A missing type defaults to 3, which selects the "kg" unit and the yp preset list.
        warehouseType = i.getIntExtra("warehouseType", 3);
        warehouseName = i.getStringExtra("warehouseName");

        standardCode.setText(medicine.getStandardCode());
        medicineName.setText(medicine.getMedicineName());
        standardName.setText(medicine.getStandardName());
        // This unit text is copied into every line that submit saves.
        unit.setText(warehouseType==3? "kg":"包");
        if (StringUtils.isNotBlank(medicine.getWeight())) {
            weight.setText(medicine.getWeight());
        }

        // Without a "position" extra the line is new, so there is nothing to delete and the delete
        // icon is hidden.
        position = i.getIntExtra("position", -1);
        if (position < 0) {
            delete.setVisibility(View.INVISIBLE);
        }

        employee = SessionModel.getInstant().employee;

        if (warehouseType == 3) {
            // The employee's comma-separated setting replaces the defaults; for example "1,2,5"
            // produces three buttons.
            regular = StringUtils.isNotBlank(employee.getWEIGHT_REGULAR_YP())? employee.getWEIGHT_REGULAR_YP().split(","): regular_yp;
        } else {
            regular = StringUtils.isNotBlank(employee.getWEIGHT_REGULAR_XBZ())? employee.getWEIGHT_REGULAR_XBZ().split(","): regular_xbz;
        }
        TableLayout tt = (TableLayout) findViewById(R.id.butontable);
        final int total_cols = 4;
        // Lays out the presets four per row; 6 values give a row for indices 0–3 and a row for
        // 4–5, because the loop continues while i1*4 is still below the length.
        for (int i1 = 0; i1 * total_cols < regular.length; i1++) {
            TableRow tr = new TableRow(this);// 定义一个TableRow
            tt.addView(tr);// 添加一个TableRow
            for (int j = i1 * total_cols; j < Math.min(regular.length, (i1 + 1) * total_cols); j++) {
                Button button = new Button(this);
                button.setText(regular[j]);
                button.setBackgroundResource(R.drawable.button_blue);
                // -1 is the ARGB value 0xFFFFFFFF, so the button text is white.
                button.setTextColor(-1);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(regularWeightButtonListener);
                TableRow.LayoutParams params = new TableRow.LayoutParams();
                params.setMargins(2, 2, 2, 2);//4个参数按顺序分别是左上右下
                button.setLayoutParams(params);
                tr.addView(button);
            }
        }
        NumberTextEnhance.enhance(weight).setDigits(4, null, BigDecimal.ZERO);
        weight.requestFocus();
    }

    private View.OnClickListener backImageListener = v -> back();

    private View.OnClickListener submitListener = v -> submit();

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog builder = new AlertDialog.Builder(WarehouseOutOrderDetailActivity.this).setTitle("请确认")
                    .setMessage("是否删除该药品？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            vibrate();
                            Toast.makeText(WarehouseOutOrderDetailActivity.this, "删除成功", Toast.LENGTH_LONG).show();

                            // Removing an entry shifts every later index down by one, so the map
                            // is rebuilt straight after.
                            resultList.remove(position);
                            updateStandardCodePositionMap();
                            Intent intent = new Intent();
                            intent.setClass(WarehouseOutOrderDetailActivity.this, WarehouseOutOrderActivity.class);
                            intent.putExtra("warehouseId", warehouseId);
                            intent.putExtra("warehouseName", warehouseName);
                            intent.putExtra("warehouseType", warehouseType);
                            intent.putExtra("resultListStr", JSON.toJSONString(resultList));
                            intent.putExtra("standardCodeMap", JSON.toJSONString(standardCodeMap));
                            startActivity(intent);
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            builder.setCancelable(false);
            builder.show();
        }
    };

    private View.OnClickListener regularWeightButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button b = (Button) v;
            // A preset replaces the whole field rather than appending, and the cursor is moved to
            // the end so further typing adds to it.
            weight.setText(b.getText().toString());
            weight.setSelection(weight.getText().length());
        }
    };

    private View.OnKeyListener submitKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-up event is handled, so one Enter press submits once rather than twice.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                submit();
                return true;
            }
            return false;
        }
    };

    private void submit() {
        // Newlines are stripped so that text ending in an Enter still validates.
        String q = weight.getText().toString().replace("\n", "");
        if (StringUtils.isBlank(q)) {
            vibrate();
            Toast.makeText(WarehouseOutOrderDetailActivity.this, "未填写数量", Toast.LENGTH_LONG).show();
            return;
        } else if (q.matches("0+\\.?0*") || (q.startsWith("-") && q.matches(".*\\d+.*"))) {
            vibrate();
            Toast.makeText(WarehouseOutOrderDetailActivity.this, "数量必须大于0", Toast.LENGTH_LONG).show();
            return;
        } else if (q.endsWith(".") || q.contains("-")) {
            vibrate();
            Toast.makeText(WarehouseOutOrderDetailActivity.this, "请输入正确的数量格式", Toast.LENGTH_LONG).show();
            return;
        }
        // The saved line is built from the medicine's fields plus the validated quantity and the
        // unit shown on screen.
        Map m = new HashMap();
        m.put("medicineId", medicine.getMedicineId());
        m.put("medicineName", medicine.getMedicineName());
        m.put("standardId", medicine.getStandardId());
        m.put("standardName", medicine.getStandardName());
        m.put("standardCode", medicine.getStandardCode());
        m.put("quantity", q);
        m.put("unit", unit.getText().toString());
        // New and edited lines both go to the top; an edit first removes the old entry, so editing
        // position 2 of [A,B,C] gives [C',A,B] with no duplicate.
        if (position < 0) {
            resultList.add(0, m);
        } else {
            resultList.remove(position);
            resultList.add(0, m);
        }
        // Every index may have shifted, so the map is rebuilt before it is sent.
        updateStandardCodePositionMap();
        Intent intent = new Intent();
        intent.setClass(WarehouseOutOrderDetailActivity.this, WarehouseOutOrderActivity.class);
        intent.putExtra("warehouseId", warehouseId);
        intent.putExtra("warehouseName", warehouseName);
        intent.putExtra("warehouseType", warehouseType);
        intent.putExtra("resultListStr", JSON.toJSONString(resultList));
        intent.putExtra("standardCodeMap", JSON.toJSONString(standardCodeMap));
        startActivity(intent);
        finish();
    }

    private void back() {
        final Intent intent = new Intent();
        intent.setClass(WarehouseOutOrderDetailActivity.this, WarehouseOutOrderActivity.class);
        String newWeight = weight.getText().toString().replace("\n", "");
        // Confirmation is asked only when there is unsaved text: any non-blank value for a new
        // line, or a value that differs from the medicine's stored weight when editing.
        if (StringUtils.isNotBlank(newWeight) && (position < 0 || !medicine.getWeight().equals(newWeight))) {
            AlertDialog builder = new AlertDialog.Builder(WarehouseOutOrderDetailActivity.this).setTitle("请确认")
                    .setMessage("未保存，是否确认返回")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            vibrate();
                            // Leaving this way sends resultList back unchanged.
                            intent.putExtra("warehouseId", warehouseId);
                            intent.putExtra("warehouseName", warehouseName);
                            intent.putExtra("warehouseType", warehouseType);
                            intent.putExtra("resultListStr", JSON.toJSONString(resultList));
                            intent.putExtra("standardCodeMap", JSON.toJSONString(standardCodeMap));
                            startActivity(intent);
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            builder.setCancelable(false);
            builder.show();
        } else {
            intent.putExtra("warehouseId", warehouseId);
            intent.putExtra("warehouseName", warehouseName);
            intent.putExtra("warehouseType", warehouseType);
            intent.putExtra("resultListStr", JSON.toJSONString(resultList));
            intent.putExtra("standardCodeMap", JSON.toJSONString(standardCodeMap));
            startActivity(intent);
            finish();
        }
    }

    /**
     * Rebuilds the map from scratch in list order, so if two lines share a standardCode the later
     * index wins; a null or empty list leaves the map empty.
     */
    private void updateStandardCodePositionMap() {
        standardCodeMap.clear();
        if (resultList != null && resultList.size() > 0) {
            for (int i = 0; i < resultList.size(); i++) {
                standardCodeMap.put(resultList.get(i).get("standardCode"), i);
            }
        }
    }
}
