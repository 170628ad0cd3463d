/*
 * Handles packaging in two scanning steps. The first scan is a recipe code, which is looked up at
 * the endpoint ending in "138". A successful lookup is stored in searchData, fills the detail
 * panel and switches the input hint. While searchData is non-null, any further scan is taken as
 * the pack machine code and goes into pack_code_scan instead of starting a new lookup. confirm
 * sends the recipe, the machine code and an operation type to the endpoint ending in "139". On
 * success it may start a print and then calls reset, which clears searchData and returns the
 * screen to the first step. confirm reads searchData directly, so it expects a successful search
 * to have happened first.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 包装扫码与确认
 */
public class PackagingActivity extends BaseActivity {

    private ImageView backImage, scanBtn,pack_scan_image;
    private TextView hospitalName, recipeCode, name, quantity,pack_code_scan;
    private EditText rcEdit;
    private Button confirmButton, resetButton;
    private CheckBox justPack, justPrint;
    private LinearLayout packLayout, printLayout, contentLayout,check_box_Layout;

    /**
     * Holds the last successful recipe lookup; null means the screen is waiting for a recipe code.
     */
    private JSONObject searchData = null;

    private View.OnClickListener backListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            finish();
        }
    };

    private View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            confirm();
        }
    };

    private View.OnClickListener resetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            reset();
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_packaging);
        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        hospitalName = findViewById(R.id.hospitalName);
        recipeCode = findViewById(R.id.recipeCode);
        name = findViewById(R.id.name);
        quantity = findViewById(R.id.quantity);
        rcEdit = findViewById(R.id.hospital_code_scan);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rcEdit.setOnKeyListener(rcListener);
        rcEdit.requestFocus();

        // Scans come from a hardware scanner that types into rcEdit, so the soft keyboard is
        // suppressed on it.
        preventKeyboard(rcEdit);
        pack_code_scan = findViewById(R.id.pack_code_scan);
        justPack = findViewById(R.id.justPack);
        packLayout = findViewById(R.id.packLayout);
        // Tapping the row toggles justPack, and turning it on clears justPrint, so at most one of
        // the two boxes is checked.
        packLayout.setOnClickListener(v -> {

            boolean check = !justPack.isChecked();

            if (check) justPrint.setChecked(false);

            justPack.setChecked(check);
        });
        justPack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The checkbox listener also clears the other box, so direct taps on a box keep
                // the same one-of-two rule as row taps.
                if (isChecked) justPrint.setChecked(false);

                justPack.setChecked(isChecked);
            }
        });
        justPrint = findViewById(R.id.justPrint);
        printLayout = findViewById(R.id.printLayout);
        // Mirrors the pack row: checking justPrint clears justPack.
        printLayout.setOnClickListener(v -> {

            boolean check = !justPrint.isChecked();

            if (check) justPack.setChecked(false);

            justPrint.setChecked(check);
        });
        justPrint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) justPack.setChecked(false);

                justPrint.setChecked(isChecked);
            }
        });

        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(confirmListener);
        resetButton = findViewById(R.id.resetButton);
        resetButton.setOnClickListener(resetListener);

        contentLayout = findViewById(R.id.contentLayout);
        // The details and the operation choice stay hidden until a recipe lookup succeeds.
        contentLayout.setVisibility(View.GONE);
        check_box_Layout = findViewById(R.id.check_box_Layout);
        check_box_Layout.setVisibility(View.GONE);

        scanBtn = findViewById(R.id.scan_image);
        // Camera results are trimmed and go through search, so they follow the same two-step rule
        // as typed scans.
        scanBtn.setOnClickListener(v -> CodeScanner.scan(this, result -> {

            if (result != null) search(result.trim());
        }));
        pack_scan_image = findViewById(R.id.pack_scan_image);
        // This camera button fills the machine code directly, whether or not a recipe has been
        // looked up yet.
        pack_scan_image.setOnClickListener(v -> CodeScanner.scan(this, result -> {

            if (result != null) {

                String packMachineCode = result.trim();
                pack_code_scan.setText(packMachineCode);
            }
        }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 results are routed through search like any other scan.
        if (requestCode == 1  &&  resultCode == RESULT_OK) {

            Bundle bundle = data.getExtras();

            String result = bundle.getString("result");

            search(result);
        }
    }

    View.OnKeyListener rcListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Only the key-up of Enter runs a search; the field is emptied afterwards so the next
            // scan starts clean.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {

                String sysRecipeCode = rcEdit.getText().toString().replace("\n", "");
                search(sysRecipeCode);
                rcEdit.setText("");
            }

            return false;
        }
    };

    private void confirm(){

        JSONObject param = new JSONObject();
        param.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        param.put("hospitalName", hospitalName.getText());
        // A missing hospitalCode is sent as an empty string rather than omitted.
        param.put("hospitalCode", searchData.get("hospitalCode") != null ? searchData.getString("hospitalCode"): "");
        param.put("sysRecipeCode", recipeCode.getText());
        param.put("packMachineCode", pack_code_scan.getText());
        param.put("ifPack", searchData.getString("ifPack"));

        // The operation type is chosen from ifPack and the checkboxes. With ifPack 1, justPack
        // checked gives 2 and justPrint checked gives 3. With ifPack absent or any other value it
        // is always 1. With ifPack 1 and neither box checked, nothing is sent.
        if (searchData.get("ifPack") != null && searchData.getInteger("ifPack") == 1) {

            if (!justPack.isChecked() && !justPrint.isChecked()) {

                showError("请选择操作类型");
                return;
            }

            param.put("operateType", justPack.isChecked() ? 2 : 3);
        } else {

            param.put("operateType", 1);
        }



         progress("正在查询...");
        post(Constant.URL + "139", param.toJSONString(), new HttpCallback() {
            @Override
            public void success(String data) {
                // A blank reply does nothing, so the screen keeps its state; progress_hide still
                // runs in returned.
                if (StringUtils.isNotBlank(data)) {

                    JSONObject selectResult = JSON.parseObject(data);

                    if (MyToast.hasErrorMsg(PackagingActivity.this, selectResult)) {

                        playsong(false);
                        return;
                    }

                    Log.d("selectResult =========>", selectResult.toJSONString());

                    String flag = "";

                    if (selectResult.get("SF") != null) {

                        // SF counts as success only when it equals "1" after the quotes are
                        // stripped, so 1 and "1" are both accepted.
                        flag = selectResult.getString("SF").replace("\"", "");
                    }

                    if ("1".equals(flag)) {
                        playsong(true);

                        if (selectResult.containsKey("msg") && selectResult.get("msg") != null)
                            showToast(selectResult.get("msg").toString(), Color.GREEN);

                        String groupPrint = selectResult.getString("groupPrint");

                        // Printing happens only when the reply carries a non-empty groupPrint and
                        // the print-only option was chosen. The recipe code shown on screen is
                        // passed along with it.
                        if (groupPrint != null && groupPrint.length() > 0)
                            if (justPrint.isChecked()) PrintJob.workflowPrint(getMessageUtil(), recipeCode.getText().toString(), groupPrint);

                        // After success the screen goes back to the recipe step; failures leave
                        // everything in place so the operator can adjust and confirm again.
                        reset();
                    } else {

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
     * Clearing searchData is what makes the next scan be treated as a recipe code again.
     */
    private void reset(){

        searchData = null;
        rcEdit.setText("");
        rcEdit.setHint("请扫描标签条码");
        rcEdit.requestFocus();
        pack_code_scan.setText("");
        justPack.setChecked(false);
        justPrint.setChecked(false);
        contentLayout.setVisibility(View.GONE);
        check_box_Layout.setVisibility(View.GONE);
    }

    private void search(final String currct){

        // An empty scan is ignored in both steps.
        if (currct.equals("")) return;

        // 已查到处方时，再次扫码视为包装机条码
        if (searchData != null) {

            pack_code_scan.setText(currct);
            // Focus is returned to rcEdit after 300 ms so the next scan lands in the input field
            // again.
            HandlerExecutor.postDelayed(()->{

                rcEdit.requestFocus();
            },300);
            return;
        }

        JSONObject param = new JSONObject();
        param.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        param.put("sysRecipeCode", currct);

        // Only a successful lookup changes searchData; a failed one leaves the screen in the
        // recipe step.
        progress("正在查询...");
        post(Constant.URL + "138", param.toJSONString(), new HttpCallback() {
            @Override
            public void success(String data) {
                if (StringUtils.isNotBlank(data)) {

                    JSONObject selectResult = JSON.parseObject(data);

                    if (MyToast.hasErrorMsg(PackagingActivity.this, selectResult)) {

                        playsong(false);
                        return;
                    }

                    Log.d("selectResult =========>", selectResult.toJSONString());
                    String now_sf = selectResult.get("SF") == null ? "" : selectResult.get("SF").toString().replace("\"", "");

                    if("1".equals(now_sf)){

                        contentLayout.setVisibility(View.VISIBLE);

                        playsong(true);

                        if(selectResult == null) return;

                        rcEdit.setHint("请扫描包装机");
                        rcEdit.requestFocus();

                        // From here on, scans fill the machine code instead of starting a new
                        // lookup.
                        searchData = selectResult;

                        justPack.setChecked(false);
                        justPrint.setChecked(false);
                        // The operation checkboxes appear only when ifPack is present and
                        // non-zero; for example 1 shows them, while 0 or a missing value hides
                        // them.
                        check_box_Layout.setVisibility(selectResult.get("ifPack") == null
                                || selectResult.getInteger("ifPack") == 0?  View.GONE: View.VISIBLE);

                        hospitalName.setText(selectResult.get("hospitalName") != null ? selectResult.getString("hospitalName") : "");
                        recipeCode.setText(selectResult.get("sysRecipeCode") != null ? selectResult.getString("sysRecipeCode") : "");
                        // Any machine code the server already knows is pre-filled; later scans
                        // overwrite it.
                        pack_code_scan.setText(selectResult.get("packMachineCode") != null ? selectResult.getString("packMachineCode") : "");
                        name.setText(selectResult.get("recipientName") != null ? selectResult.getString("recipientName") : "");
                        String quantityStr = selectResult.get("quantity") != null ? selectResult.getString("quantity") : "0";
                        String packagePaste = selectResult.get("packagePaste") != null ? selectResult.getString("packagePaste") : "0";
                        // Missing counts default to "0"; quantity 7 with packagePaste 14 displays
                        // as "7贴14包".
                        quantity.setText(quantityStr + "贴" + packagePaste + "包");
                    }else{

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
     * Builds a centred, long-duration toast from the mytoast layout with the text drawn in the
     * given colour.
     */
    private void showToast(String show, int color) {
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView text = view.findViewById(R.id.text);
        text.setText(show);
        text.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
