/*
 * Confirms a packed recipe by requiring two label scans, one matching the hospital code and one
 * matching the outpatient code passed in the launching Intent, before reporting the pack to the
 * server. Header text comes from the Intent extras rc, rn, q and tpp. Every Enter release in
 * scanEdit is matched against the hc and oc extras. scanTimes counts accepted scans, and scanField
 * blocks the same field from being accepted twice in a row. At the second accepted scan,
 * packAndCheckSuc resets both and posts the recipe code, finishing the screen on success.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

/**
 * 打包复核
 */
public class PackAndCheckActivity extends BaseActivity {

    private ImageView backImage;
    private EditText scanEdit;
    private Button scan_btn;
    private TextView sysRecipeCode;
    private LinearLayout bigLabelWrapper;
    private TextView bigLabelCode;
    private TextView hospitalCode;
    private TextView outpatientCode;
    private TextView name;
    private TextView quantityAndBags;
    private MediaPlayer mediaPlayer;

    /**
     * Number of accepted scans since the last submit; reaching 2 triggers packAndCheckSuc.
     */
    int scanTimes = 0;
    /**
     * Last matched field, "hc" or "oc", or empty; a repeat of it is refused. Example: hc then hc
     * warns and leaves scanTimes at 1, while hc then oc reaches 2.
     */
    String scanField = "";

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pack_and_check);
        initialViews();
        setInitialData();
    }

    private void initialViews(){
        backImage = (ImageView) findViewById(R.id.backImage);
        scanEdit = (EditText) findViewById(R.id.scanEdit);
        scan_btn = (Button) findViewById(R.id.scan_btn);
        name = (TextView) findViewById(R.id.name);
        quantityAndBags = (TextView) findViewById(R.id.quantityAndBags);
        sysRecipeCode = (TextView) findViewById(R.id.sysRecipeCode);
        bigLabelWrapper = (LinearLayout) findViewById(R.id.bigLabelWrapper);
        bigLabelCode = (TextView) findViewById(R.id.bigLabelCode);
        hospitalCode = (TextView) findViewById(R.id.hospitalCode);
        outpatientCode = (TextView) findViewById(R.id.outpatientCode);

        scanEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        backImage.setOnClickListener(backonClickListener);
        scan_btn.setOnClickListener(scanOnClickListener);
        scanEdit.setOnKeyListener(scanEditListener);

        // Both codes start marked as not scanned in orange; each turns black and shows the scanned
        // text once matched.
        hospitalCode.setText("未扫");
        outpatientCode.setText("未扫");
        hospitalCode.setTextColor(Color.parseColor("#FF6600"));
        outpatientCode.setTextColor(Color.parseColor("#FF6600"));

        // Both branches keep plain text input; API 11 and later also make the text selectable,
        // while older versions only make it focusable.
        if (Build.VERSION.SDK_INT>=11){
            scanEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
            scanEdit.setTextIsSelectable(true);
        }else {
            scanEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
            scanEdit.setFocusable(true);
        }
    }

    private void setInitialData(){

        Intent intent=getIntent();
        String rc=intent.getStringExtra("rc");
        String rn=intent.getStringExtra("rn");
        // Missing int extras become 0; for example, q=3 and tpp=2 give "3帖2包".
        String qrotpp=""+intent.getIntExtra("q", 0)+"帖"+intent.getIntExtra("tpp", 0)+"包";
        name.setText(rn);
        quantityAndBags.setText(qrotpp);
        sysRecipeCode.setText(rc);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1) {
            if (resultCode==RESULT_OK) {
                Bundle bundle=data.getExtras();
                String scanRusult=bundle.getString("result");
                // The camera result only fills scanEdit; matching happens on the next Enter
                // release in scanEditListener.
                scanEdit.setText(scanRusult);

            }

        }
    }

    private OnClickListener backonClickListener= new OnClickListener() {
        @Override
        public void onClick(View v) {
            goMainPage();
            playsong(false);
        }
    };

    private OnKeyListener scanEditListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            Intent intent=getIntent();
            //按下enter
            if (keyCode==KeyEvent.KEYCODE_ENTER&&event.getAction()==KeyEvent.ACTION_UP) {
                // A null Editable is ignored; otherwise surrounding whitespace and newlines are
                // stripped before comparing.
                if (scanEdit.getText()==null) {
                    return false;
                }
                String ifsuc = scanEdit.getText().toString().trim().replace("\n", "");
                // The scan is compared with the hc extra first and then with oc, and the match
                // decides which field it fills.
                if(ifsuc.equals(intent.getStringExtra("hc"))){//匹配医院处方号
                    // The scan is refused only when hc was the previous accepted scan, and the
                    // operator is told to scan the other label.
                    if(scanField.equals("hc")) {
                        scanEdit.setText("");
                        scanEdit.requestFocus();
                        MyToast.showWarning(PackAndCheckActivity.this, "请扫描门诊号！", Color.RED);
                        playsong(false);
                    }else{
                        scanTimes++;
                        scanField="hc";
                        hospitalCode.setText(scanEdit.getText());
                        hospitalCode.setTextColor(Color.parseColor("#000000"));
                        scanEdit.setText("");
                        scanEdit.requestFocus();
                        if(scanTimes==2){
                            packAndCheckSuc();
                        }
                    }
                }else if(ifsuc.equals(intent.getStringExtra("oc"))){//匹配门诊号
                    if(scanField.equals("oc")) {
                        scanEdit.setText("");
                        scanEdit.requestFocus();
                        MyToast.showWarning(PackAndCheckActivity.this, "请扫描医院处方号！", Color.RED);
                        playsong(false);
                    }else{
                        scanTimes++;
                        scanField="oc";
                        outpatientCode.setText(scanEdit.getText());
                        outpatientCode.setTextColor(Color.parseColor("#000000"));
                        scanEdit.setText("");
                        scanEdit.requestFocus();
                        if(scanTimes==2){
                            packAndCheckSuc();
                        }
                    }
                }else{
                    // Text that matches neither extra changes no state: scanTimes and scanField
                    // stay as they were, so an earlier accepted scan still counts.
                    scanEdit.setText("");
                    scanEdit.requestFocus();
                    MyToast.showWarning(PackAndCheckActivity.this, "标签与医院处方号、门诊号均不一致，请核对后重新扫描",Color.RED);
                    playsong(false);
                }

            }
            return false;
        }
    };

    private void packAndCheckSuc(){
        Intent intent=getIntent();
        // Counters reset before the request, so after a failed submit both labels must be scanned
        // again, while the displayed codes stay black.
        scanTimes=0;
        scanField="";
        JsonObject object = new JsonObject();
        String rc=intent.getStringExtra("rc");
        object.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
        object.addProperty("rc",rc);

        String url=Constant.URL+"82";

        // The reply is checked for an error message first; otherwise an SF of 1, with or without
        // quotes, shows success and closes the screen, and any other value keeps it open.
        HttpUtils.post(url,object.toString(), data -> {
            JsonObject dataObject = data.getAsJsonObject();
            if (MyToast.hasErrorMsg(PackAndCheckActivity.this, data)) {
                return;
            }

            if ("1".equals(dataObject.get("SF").toString().replace("\"", ""))) {
                MyToast.showWarning(PackAndCheckActivity.this, "打包成功！", Color.GREEN);
                playsong(true);
                goMainPage();
            }else {
                MyToast.showWarning(PackAndCheckActivity.this, "打包失败！", Color.RED);
                playsong(false);
            }
        });

    }

    private void goMainPage(){
        finish();
    }

    private OnClickListener scanOnClickListener= new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent jump = new Intent();
            jump.setClass(PackAndCheckActivity.this, CodeScanner.class);
            jump.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 matches the check in onActivityResult.
            startActivityForResult(jump, 1);
        }
    };

}
