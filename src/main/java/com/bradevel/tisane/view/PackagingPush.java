/*
 * Looks up what is queued on a pack machine and confirms sending it. Scanning a machine code, by
 * typing with Enter or through the camera with request code 1, calls search. search stores the
 * code in packMachineCode and posts it with the employee id. When the reply's flag is "1", its
 * "data" object goes to refresh, which fills the recipe details and shows the list and footer.
 * confirm posts the stored packMachineCode to the confirm endpoint, and on success reset hides the
 * panels and clears that code. packMachineCode is the state the two requests share, set by search
 * and read by confirm.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 按包装机查询并确认推送
 */
public class PackagingPush extends BaseActivity {

    private ImageView backImage, scanImage;
    private TextView userName, packageCode, recipeCode, name, quantity;
    private Button confirmButton;
    private ScrollView requisitionList;
    private LinearLayout footer;

    private EditText pack_code_scan;

    /**
     * Machine code from the latest search; confirm sends this value, not the field's text.
     */
    private String packMachineCode;
    private JSONObject requestData;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.packaging_push);
        userName = findViewById(R.id.userName);
        packageCode = findViewById(R.id.packageCode);
        recipeCode = findViewById(R.id.recipeCode);
        name = findViewById(R.id.name);
        quantity = findViewById(R.id.quantity);
        requisitionList = findViewById(R.id.requisitionList);
        footer = findViewById(R.id.footer);

        userName.setText(SessionModel.getInstant().employee.getEmployeeName());

        pack_code_scan = findViewById(R.id.pack_code_scan);
        preventKeyboard(pack_code_scan);

        // Both key-down and key-up of Enter are consumed so Enter is not inserted into the field;
        // only key-up runs search, giving one search per scan.
        pack_code_scan.setOnKeyListener((v, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_ENTER) {

                if (event.getAction() == KeyEvent.ACTION_UP) search();

                return true;
            }

            return false;
        });

        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirm();
            }
        });
        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        scanImage = findViewById(R.id.scan_image);
        scanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(PackagingPush.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
            }
        });

        // The detail list and footer start hidden and appear only after a successful search.
        hideMag();
    }

    private void showMag(){

        requisitionList.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
    }

    private void hideMag(){

        // INVISIBLE rather than GONE keeps the layout's space, so the screen does not shift when
        // details appear.
        requisitionList.setVisibility(View.INVISIBLE);
        footer.setVisibility(View.INVISIBLE);
    }

    private void confirm(){

        pack_code_scan.setText("");

        JSONObject searchData = new JSONObject();
        searchData.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        // After reset packMachineCode is "", so a confirm at that point sends an empty code.
        searchData.put("packMachineCode", packMachineCode);

        progress("正在查询...");
        post(Constant.PACK_CONFIRM_SEND_URL, searchData.toJSONString(), new HttpCallback() {
            @Override
            public void success(String data) {
                if (StringUtils.isNotBlank(data)) {

                    JSONObject selectResult = JSON.parseObject(data);

                    if (MyToast.hasErrorMsg(PackagingPush.this, selectResult)) {

                        playsong(false);
                        return;
                    }

                    // Quotes are stripped so a flag sent as 1 or "1" both read as "1".
                    String flag = selectResult.get("flag").toString().replace("\"", "");

                    if ("1".equals(flag)) {
                        playsong(true);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Only the presence of extras is checked, not the result code; the result goes through the
        // same path as a typed scan.
        if(requestCode == 1){

            if(data != null && data.getExtras() != null) {

                Bundle bundle = data.getExtras();

                String result = bundle.getString("result");

                pack_code_scan.setText(result);

                // search reads the code back from the field, trims it and clears it again.
                search();
            }
        }
    }

    private void reset(){

        hideMag();
        packMachineCode = "";
        pack_code_scan.requestFocus();
        preventKeyboard(pack_code_scan);
    }

    private void search(){

        String code = pack_code_scan.getText() == null? "": pack_code_scan.getText().toString().trim();

        // Blank or whitespace-only input sends no request and keeps the previous packMachineCode.
        if (StringUtils.isBlank(code)) return;

        // The field is emptied before the request; the code itself lives on in packMachineCode.
        pack_code_scan.setText("");

        packMachineCode = code;

        JSONObject selectData = new JSONObject();
        selectData.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        selectData.put("packMachineCode", packMachineCode);

        progress("正在查询...");
        post(Constant.PACK_SEND_DEV_URL, selectData.toJSONString(), new HttpCallback() {
            @Override
            public void success(String data) {
                if (StringUtils.isNotBlank(data)) {

                    JSONObject selectResult = JSON.parseObject(data);

                    if (MyToast.hasErrorMsg(PackagingPush.this, selectResult)) {

                        // On an error reply the old details are hidden so they are not mistaken
                        // for this machine's.
                        hideMag();
                        pack_code_scan.setText("");
                        playsong(false);
                        return;
                    }

                    String flag = selectResult.get("flag").toString().replace("\"", "");

                    Log.d("result =====>", selectResult.toJSONString());

                    if ("1".equals(flag)) {

                        // Only the nested "data" object is passed on; the top-level reply is used
                        // only for the flag and error check.
                        refresh(selectResult.getJSONObject("data"));
                    } else {

                        playsong(false);
                        hideMag();
                        pack_code_scan.setText("");
                        pack_code_scan.requestFocus();
                    }
                }
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    private void refresh(JSONObject data){

        playsong(true);

        pack_code_scan.setText("");
        pack_code_scan.requestFocus();

        // The reply's data object is kept in requestData.
        requestData = data;
        showMag();

        // With null data the panels are still shown, but their text is left as it was.
        if(data == null) return;

        packageCode.setText(packMachineCode);
        recipeCode.setText(data.containsKey("sysRecipeCode") && data.get("sysRecipeCode") != null ? data.getString("sysRecipeCode") : "");
        name.setText(data.containsKey("recipientName") && data.get("recipientName") != null ? data.getString("recipientName") : "");
        // Missing counts default to "0", so quantity 3 with no packagePaste displays as "3贴0包".
        String quantityStr = data.get("quantity") != null ? data.getString("quantity") : "0";
        String packagePaste = data.get("packagePaste") != null ? data.getString("packagePaste") : "0";
        quantity.setText(quantityStr + "贴" + packagePaste + "包");
    }
}
