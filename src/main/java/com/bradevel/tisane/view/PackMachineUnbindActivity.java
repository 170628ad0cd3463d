/*
 * Lets an operator unbind a pack machine by its code. The code arrives in one of two ways: a
 * scanner that types into packmachineEdit and ends with Enter, or the camera screen CodeScanner,
 * started with request code 1. Either way it is copied into packmachineCodeText, which is the only
 * place the unbind button reads from. unbindRequest posts that code as JSON and reads a "flag"
 * from the reply. A flag of 1 clears the code and closes the screen shortly afterwards; any other
 * reply leaves the code in place so it can be sent again.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;

/**
 * 包装机解绑
 */
public class PackMachineUnbindActivity extends BaseActivity {

    private ImageView backImage;
    private TextView packmachineCodeText;
    private EditText packmachineEdit;
    private Button scanBtn,unbind_button;

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener scanBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(PackMachineUnbindActivity.this,CodeScanner.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 must match the check in onActivityResult, or the scanned result is
            // ignored.
            startActivityForResult(intent, 1);
        }
    };

    private View.OnKeyListener packmachineEditListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Acting only on the key-up of Enter means a scanner that ends its input with Enter
            // triggers once per scan rather than twice.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {

                // Trailing whitespace and embedded newlines are removed, so a scanned "PM01\n"
                // becomes "PM01".
                String code = packmachineEdit.getText().toString().trim().replace("\n", "");

                if (code == null || code.equals("")) {

                    MyToast.showWarning(PackMachineUnbindActivity.this, "请扫描包装机条码!");
                    packmachineCodeText.setText("");
                } else {
                    // The edit box is emptied for the next scan while the accepted code stays in
                    // packmachineCodeText.
                    packmachineEdit.setText("");
                    packmachineCodeText.setText(code);
                }
            }

            // Returning false leaves the key event to the EditText's own handling as well.
            return false;
        }
    };

    private View.OnClickListener unbindRequestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The code is read from the text view, not from the edit box, because only accepted
            // scans are copied there.
            String code = packmachineCodeText.getText().toString();
            if(code == null || code.equals("")){
                MyToast.showWarning(PackMachineUnbindActivity.this, "请扫描包装机条码!");
                return;
            }
            unbindRequest();
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pack_machine_unbind);
        backImage = (ImageView)findViewById(R.id.backImage);
        packmachineEdit = (EditText) findViewById(R.id.packmachineEdit);
        packmachineCodeText = (TextView)findViewById(R.id.packmachineCodeText);
        scanBtn = (Button) findViewById(R.id.scan_btn);
        unbind_button = (Button)findViewById(R.id.unbind_button);

        packmachineEdit.requestFocus();
        packmachineEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        packmachineEdit.setOnKeyListener(packmachineEditListener);

        backImage.setOnClickListener(backListener);
        scanBtn.setOnClickListener(scanBtnListener);
        unbind_button.setOnClickListener(unbindRequestListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera scan fills the code the unbind button sends.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            packmachineCodeText.setText(data.getStringExtra("result"));
        }
    }

    /**
     * 解绑
     */
    private void unbindRequest(){
        JsonObject jsonObject = new JsonObject();
        // The request body is a single-field object such as {"packMachineCode":"PM01"}.
        jsonObject.addProperty("packMachineCode",packmachineCodeText.getText().toString());
        HttpUtils.post(Constant.PACK_MACHINE_UNBIND_URL, jsonObject.toString(), response -> {
            // A null response is treated as a connection failure, and the stored code is cleared
            // so it cannot be resent unnoticed.
            if (response == null) {

                MyToast.showWarning(PackMachineUnbindActivity.this, "连接远程服务器失败,请重试！");
                packmachineCodeText.setText("");
                return;
            }

            JsonObject object = response.getAsJsonObject();
            Log.e("object ",object.toString());

            // When MyToast.hasErrorMsg returns true, the code is cleared and the reply is not
            // examined further.
            if (MyToast.hasErrorMsg(PackMachineUnbindActivity.this, response)) {
                packmachineCodeText.setText("");
                return;
            }

            if (object.has("flag")) {

                // Quotes are stripped so the flag parses the same whether the server sends 1 or
                // "1"; both give the Integer 1.
                Integer flag = new Integer(object.get("flag").toString().replace("\"", ""));

                if (flag == 1) {
                    MyToast.showWarning(PackMachineUnbindActivity.this, "解绑成功",Color.GREEN);
                    packmachineCodeText.setText("");
                    // The screen closes 800 ms after the green success toast is shown.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            finish();
                        }

                    }, 800);
                } else {
                    // On failure the code is kept, so pressing unbind again resends the same
                    // machine code.
                    MyToast.showWarning(PackMachineUnbindActivity.this, "解绑失败",Color.RED);
                }
            } else {

                MyToast.showWarning(PackMachineUnbindActivity.this, "解绑失败",Color.RED);
            }
        });
    }
}
