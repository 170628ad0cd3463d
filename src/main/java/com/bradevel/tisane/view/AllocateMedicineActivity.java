/*
 * Lets a user scan or type a medicine code, pick one of the returned medicine standards, enter a
 * quantity and a drugstore, and post that allocation to the server. Setup wires the listeners,
 * clears the labels and fills the drugstore spinner. The Enter key or a scan calls load, whose
 * reply feeds selectMedicine's dialog. Confirming a row sets medicine and calls render, and submit
 * validates and posts, then resets the form. The medicine, medicines and medicine_index fields
 * carry state between these steps.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.DropDown;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerAdapter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AllocateMedicineActivity extends BaseActivity {

    /**
     * Standard chosen in the dialog; null until a row is confirmed and set back to null after a
     * successful submit, which refuses to run while it is null.
     */
    private StoreMedicine medicine;
    /**
     * Standards from the latest lookup; load replaces it only when the reply contains
     * medicineStandardList.
     */
    private List<StoreMedicine> medicines;
    private EditText scan_text, medicine_weight;
    private TextView medicine_standard, medicine_name, unit;

    private Spinner storehouse;
    private TgSpinnerAdapter<DropDown> storehouseaadapter;
    /**
     * Index into medicines of the highlighted dialog row, or -1 when no row is picked.
     */
    private int medicine_index;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // Android requires requestWindowFeature before setContentView, so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_allocatemedicine);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        scan_text = findViewById(R.id.scan_text);
        scan_text.setOnKeyListener((v, keycode, event) -> {
            // Both key-down and key-up of Enter are consumed, but only key-up calls load, so one
            // press makes one request.
            if (keycode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    load();
                }
                return true;
            }
            return false;
        });
        findViewById(R.id.scan_btn).setOnClickListener(v -> {
            CodeScanner.scan(AllocateMedicineActivity.this, text -> {
                // Blank scan results are ignored; otherwise the text goes into scan_text because
                // load reads its code from there.
                if (StringUtils.isNotBlank(text)) {
                    scan_text.setText(text);
                    load();
                }
            });
        });
        findViewById(R.id.todaydata).setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(AllocateMedicineActivity.this, WarehouseOutRecordActivity.class);
            startActivity(intent);
        });
        medicine_standard = findViewById(R.id.medicine_standard);
        medicine_name = findViewById(R.id.medicine_name);
        unit = findViewById(R.id.unit);
        storehouse = findViewById(R.id.storehouse);
        storehouse.setAdapter(storehouseaadapter = new TgSpinnerAdapter<>(this));
        medicine_weight = findViewById(R.id.medicine_weight);
        NumberTextEnhance.enhance(medicine_weight).setDigits(2, null, null);
        findViewById(R.id.confirm).setOnClickListener(v -> submit());
        // With medicine still null this clears the three labels.
        render();
        loadstorehouse();
    }

    private void loadstorehouse() {
        post(Constant.URL + "102", "{}", new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isBlank(result)) {
                    return;
                }
                JSONObject object = JSON.parseObject(result);
                // A blank reply, a missing key or an empty array leaves the spinner unchanged.
                if (object.containsKey("drugstoreDropDown") && object.getJSONArray("drugstoreDropDown").size() > 0) {
                    List<DropDown> list = object.getJSONArray("drugstoreDropDown").toJavaList(DropDown.class);
                    // The placeholder at position 0 has a null value, which submit rejects as no
                    // drugstore chosen.
                    list.add(0, new DropDown(null, "请选择"));
                    storehouseaadapter.updateDatas(list);
                }
            }

            @Override
            public void returned() {

            }
        });
    }

    private void load() {
        String code = scan_text.getText() == null ? "" : scan_text.getText().toString().trim();
        // The field is cleared before the request so the next scan starts empty, even if this
        // lookup fails.
        scan_text.setText("");
        if (StringUtils.isBlank(code)) {
            showError("请扫描药品码");
            return;
        }
        progress("loading");
        post(Constant.URL + "135", JSON.toJSONString(new ParamMap().attr("medicineCode", code)), new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isBlank(result)) {
                    showError("服务器未返回数据");
                } else {
                    JSONObject obj = JSON.parseObject(result);
                    // A server error message is shown and medicines keeps its previous contents.
                    if (StringUtils.isNotBlank(obj.getString("errMsg"))) {
                        showError(obj.getString("errMsg"));
                        return;
                    }
                    // Without this key the reply is ignored and no dialog opens.
                    if (obj.containsKey("medicineStandardList")) {
                        medicines = obj.getJSONArray("medicineStandardList").toJavaList(StoreMedicine.class);
                        selectMedicine();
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
     * Kept as a field so the row click listeners can refill the list after changing
     * medicine_index.
     */
    ListViewWrapper<StoreMedicine> wrapper;

    private void selectMedicine() {
        if (medicines == null || medicines.size() == 0) {
            showError("没有药品规格数据");
            return;
        }
        // Reset for every dialog so a pick made on an earlier list cannot point into the new one.
        medicine_index = -1;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = getLayoutInflater().inflate(R.layout.activity_allocatemedicine_select_medicine, null);
        builder.setView(v);
        final ViewGroup listView = v.findViewById(R.id.listview);
        wrapper = new ListViewWrapper<StoreMedicine>(listView, R.layout.activity_allocatemedicine_medicine) {
            @Override
            public void fillRow(View view, StoreMedicine data, final int index) {
                ((TextView) view.findViewById(R.id.name)).setText("药品：" + data.medicineName);
                ((TextView) view.findViewById(R.id.code)).setText("规格编码：" + data.standardCode);
                ((TextView) view.findViewById(R.id.standard)).setText("规格：" + data.standardName);
                ((TextView) view.findViewById(R.id.area)).setText("产地：" + data.producingArea);
                ((TextView) view.findViewById(R.id.factory)).setText("生产企业：" + data.manufacturingEnterprise);
                // Every row is redrawn on each click, and only the row whose index equals
                // medicine_index gets the highlight colour. For example, tapping row 2 sets
                // medicine_index to 2, refills the list, and row 2 is now highlighted while the
                // others return to the default colour.
                view.findViewById(R.id.wraper).setBackgroundColor(medicine_index == index ? 0xfff0fddb : 0xfffafafa);
                view.findViewById(R.id.wraper).setOnClickListener(v -> {
                    medicine_index = index;
                    wrapper.updateDatas(medicines);
                });
            }
        };
        Dialog dialog = builder.show();
        wrapper.updateDatas(medicines);
        v.findViewById(R.id.confirm).setOnClickListener(vv -> {
            // Without a picked row the dialog stays open and shows an error.
            if (medicine_index > -1) {
                medicine = medicines.get(medicine_index);
                render();
                dialog.dismiss();
                // Focus moves to the quantity field, the next input needed.
                medicine_weight.requestFocus();
            } else {
                showError("请选择规格！");
            }
        });
        dialog.show();
    }

    private void render() {
        // A null medicine clears the labels; the unit label shows the standard field, not
        // standardName.
        medicine_name.setText(medicine == null ? null : medicine.medicineName);
        medicine_standard.setText(medicine == null ? null : medicine.standardName);
        unit.setText(medicine == null ? null : medicine.standard);
    }

    private void submit() {
        // Checks run in a fixed order (medicine, quantity, drugstore), and the first failure shows
        // its error and stops.
        if (medicine == null) {
            showError("请扫描药品码！");
            return;
        }
        String quantity = medicine_weight.getText() == null ? null : medicine_weight.getText().toString().trim();
        if (StringUtils.isBlank(quantity)) {
            showError("请填写数量！");
            return;
        }
        DropDown drugstore = (DropDown) storehouse.getSelectedItem();
        // This also catches the placeholder entry, whose value is null.
        if (drugstore == null || StringUtils.isBlank(drugstore.getValue())) {
            showError("请选择药房！");
            return;
        }
        progress("正在保存...");
        // The standard is sent by its id field, and the quantity is sent as the trimmed text from
        // the field.
        post(Constant.URL + "104", new ParamMap()
                .attr("EI", SessionModel.getInstant().employee.getEmployeeId())
                .attr("medicineId", medicine.medicineId)
                .attr("standardId", medicine.id)
                .attr("quantity", quantity)
                .attr("drugstoreId", drugstore.getValue())
                .toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                // A null reply skips parsing but still resets the form. An error message returns
                // early and keeps the entries so the user can retry.
                if (result != null) {
                    JSONObject obj = JSON.parseObject(result);
                    if (hasErrorMsg(obj)) {
                        return;
                    }
                    hasSucMsg(obj);
                }
                // Clears the selection and quantity and returns focus to the scan field for the
                // next item.
                medicine = null;
                render();
                medicine_weight.setText("");
                scan_text.requestFocus();
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }


    /**
     * Filled by fastjson from the medicineStandardList entries, matched by field name. The id
     * field is the standard's id and is posted as standardId.
     */
    public static class StoreMedicine {
        public Integer id;
        public Integer medicineId;
        public String medicineName;
        public String standardCode;
        public String standardName;
        public String manufacturingEnterprise;
        public String producingArea;
        public String standard;
    }
}
