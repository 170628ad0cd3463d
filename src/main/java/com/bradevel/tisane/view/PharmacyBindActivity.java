/*
 * Binds an employee to a pharmacy warehouse in two scans. While scan_rc is 1, a scan sends "tm" to
 * endpoint 11 and shows the employee's name and current warehouse. After the first reply that
 * passes the error check, scan_rc becomes 0, and later scans send "warehoseCode" to endpoint 1101
 * to fetch a pharmacy. EI and warehouseId build up from these replies. Confirm posts them to
 * endpoint 1102, asking first when the pharmacy shown is being replaced with a different one.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.NoFastUtil;

public class PharmacyBindActivity extends BaseActivity {

    private ImageView backImage;
    private EditText rcEdit;
    /**
     * Copied from whichever lookup reply last contained "ei" or "warehouseId". Confirm sends both.
     */
    private String EI;
    private String warehouseId;

    private TextView ygText;
    private TextView yfNameText;
    private TextView yfCodeText;

    private Button confirmButton;

    /**
     * A value of 1 treats the next scan as an employee code and 0 as a pharmacy code. Nothing in
     * this class sets it back to 1, so only the first accepted scan is treated as an employee
     * code.
     */
    private int scan_rc = 1;

    private Button scanBtn;

    /**
     * The number appended to Constant.URL: 11 for the employee lookup, 1101 for the pharmacy
     * lookup.
     */
    private int urlTP =11;

    /**
     * Set to 1 when a pharmacy scan changes a code that was already bound. Nothing here resets it,
     * so every later confirm asks first.
     */
    private int isUpdate=0;
    /**
     * The last accepted lookup reply. It is null before any reply and after an error reply, and
     * confirm does nothing while it is null.
     */
    private JsonObject obj;

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        //去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pharmacy_bind);
        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);

        rcEdit = findViewById(R.id.rcEdit);
        rcEdit.setInputType(1);
        rcEdit.setOnKeyListener(rcListener);

        ygText = findViewById(R.id.ygText);

        yfNameText = findViewById(R.id.yfNameText);

        yfCodeText = findViewById(R.id.yfCodeText);

        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(confirmButtonListener);
        // Hidden until a reply contains a warehouseCode.
        confirmButton.setVisibility(View.GONE);

        scanBtn = findViewById(R.id.scan_btn);
        //屏蔽系统软键盘
        preventKeyboard(rcEdit);

        //扫描二维码
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PharmacyBindActivity.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 1);
            }
        });
        rcEdit.requestFocus();
    }
    /**
     * Handles only request 1 with RESULT_OK, and passes the "result" extra to the same lookup as a
     * typed scan.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1 && resultCode==RESULT_OK) {
            Bundle bundle=data.getExtras(); //获取意图中携带的包裹数据
            String scanResult=bundle.getString("result"); //获取返回结果
            recipeInfo(scanResult);
        }
    }
    //扫描事件监听器
    View.OnKeyListener rcListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Key code 66 is Enter. Acting on ACTION_UP runs one lookup per scan.
            if (keyCode == 66 && event.getAction() == KeyEvent.ACTION_UP) {
                String currct = rcEdit.getText().toString().replace("\n", "");
                recipeInfo(currct);
                rcEdit.setText("");
            }
            return false;
        }
    };

    /**
     * An empty code sends nothing. scan_rc chooses both the request key and the endpoint.
     */
    private void recipeInfo(final String currct){
        if(currct.equals("")){
            return;
        }
        JsonObject object = new JsonObject();
        if(scan_rc==1){
            object.addProperty("tm", currct);
            urlTP=11;
        }else{
            object.addProperty("warehoseCode", currct);
            urlTP=1101;
        }
        HttpUtils.post(Constant.URL + urlTP, object.toString(), result -> {
            //非空验证返回错误信息并终止后续执行
            if (MyToast.hasErrorMsg(this, result)) {
                rcEdit.setText("");
                clearData();
                return;
            }
            JsonObject  jsonArray= result.getAsJsonObject();
            Log.e("object ",jsonArray.toString());
            obj = jsonArray;

            // After any accepted reply the hint asks for the pharmacy code.
            rcEdit.setHint("扫描药房号");
            if(jsonArray.has("en")){
                // Gson's toString keeps the quotes around string values, so they are stripped. For
                // example "\"A01\"" becomes A01.
                ygText.setText(jsonArray.get("en").toString().replace("\"", ""));
            }
            if(jsonArray.has("ei")){
                EI=jsonArray.get("ei").toString().replace("\"", "");
            }
            if(jsonArray.has("warehouseId")){
                warehouseId=jsonArray.get("warehouseId").toString().replace("\"", "");
            }
            if(jsonArray.has("warehouseCode")){
                confirmButton.setVisibility(View.VISIBLE);
                if(jsonArray.has("warehouseName")){
                    yfNameText.setText(jsonArray.get("warehouseName").toString().replace("\"", ""));
                    yfNameText.setTextColor(Color.BLACK);
                }else{
                    yfNameText.setText("");
                }
                String currentCode = yfCodeText.getText().toString();
                // Example: the screen shows A01 and a pharmacy scan returns B02, so isUpdate
                // becomes 1. If it returns A01 again, or the screen showed "未绑定", nothing changes.
                // An employee scan skips this check because scan_rc is still 1.
                if(scan_rc==0 && !"未绑定".equals(currentCode) && !currentCode.equals(jsonArray.get("warehouseCode").toString().replace("\"", ""))){
                    isUpdate=1;
                }

                confirmButton.setVisibility(View.VISIBLE);
                yfCodeText.setText(jsonArray.get("warehouseCode").toString().replace("\"", ""));
                yfCodeText.setTextColor(Color.BLACK);
            }else{
                // With no warehouseCode, both pharmacy labels read "未绑定" in red and the confirm
                // button keeps its current visibility.
                yfNameText.setText("未绑定");
                yfCodeText.setText("未绑定");

                yfNameText.setTextColor(Color.RED);
                yfCodeText.setTextColor(Color.RED);

            }
            // Set after the comparison above, so that check runs for pharmacy scans only.
            scan_rc=0;

        });
    }

    private void initText(){
        rcEdit.setText("");
        ygText.setText("");
        yfNameText.setText("");
        yfCodeText.setText("");
    }
    private  void  clearData() {
        obj=null;
    }
    private View.OnClickListener confirmButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens until an accepted lookup reply has set obj.
            if(obj==null){
                return;
            }
            // Clicks in quick succession are rejected with a toast before any request is sent.
            if (NoFastUtil.isFastClick()) {
                TcmApplication.toast("操作过快,请稍后再试");
                return;
            }
            // When replacing a different bound pharmacy, the same bind request runs only after the
            // dialog is confirmed. Cancelling does nothing.
            if(isUpdate==1){
                TcmApplication.confirm("是否确认绑定新的药房？", () -> {
                    JsonObject object1 = new JsonObject();
                    object1.addProperty("EI", EI);
                    object1.addProperty("warehouseId", warehouseId);
                    HttpUtils.post(Constant.URL + 1102, object1.toString(), result -> {
                        if (result==null) {
                            showToast("连接远程服务器失败,请重试.", Color.RED);
                            return;
                        }
                        // The reply's SF is stored in the shared static Constant.SF. A value of
                        // "1" shows a green success toast and closes the screen. Anything else
                        // shows the server's error and returns focus to the scan field.
                        Constant.SF=result.getAsJsonObject().get("SF").toString().replace("\"","");
                        if("1".equals(Constant.SF)){
                            showToast("绑定成功", Color.GREEN);
                            finish();
                        }else{
                            MyToast.hasErrorMsg(PharmacyBindActivity.this, result);
                            rcEdit.requestFocus();
                        }

                    });
                }, () -> {});
            }else{
                JsonObject object = new JsonObject();
                object.addProperty("EI", EI);
                object.addProperty("warehouseId", warehouseId);
                HttpUtils.post(Constant.URL + 1102, object.toString(), result -> {
                    // A null reply is reported as a connection failure, and the screen stays open
                    // for a retry.
                    if (result==null) {
                        showToast("连接远程服务器失败,请重试.", Color.RED);
                        return;
                    }
                    Constant.SF=result.getAsJsonObject().get("SF").toString().replace("\"","");
                    if("1".equals(Constant.SF)){
                        showToast("绑定成功", Color.GREEN);
                        finish();
                    }else{
                        MyToast.hasErrorMsg(PharmacyBindActivity.this, result);
                        rcEdit.requestFocus();
                    }

                });
            }

        }
    };

    /**
     * Shows a long, centered toast using the mytoast layout. The second argument is used as the
     * text color.
     */
    private void showToast(String msg, int icon){
        Toast toast = new Toast(PharmacyBindActivity.this);
        //加载自定义布局
        View layout = LayoutInflater.from(PharmacyBindActivity.this).inflate(R.layout.mytoast, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(msg);
        text.setTextColor(icon);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }


}
