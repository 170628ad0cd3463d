/*
 * Starts the second boil for one recipe: the recipe code and boil time come in as intent extras,
 * and the user scans or types a boil machine code. Enter in the machine field or a result from
 * CodeScanner calls secondBoilInfo, which posts the recipe code, machine code and employee id. An
 * SF status of "1" runs an optional workflow print, shows a start toast and closes the screen. Any
 * other status clears the machine field for another scan and shows a toast chosen by the status.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;

public class SecondBoilActivity extends BaseActivity {
    private EditText rcEdit;
    private ImageView backImage;
    private Button scanBtn;
    private EditText scanBoilMach;

    private TextView boilTime;

    private View.OnClickListener backListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            finish();
        }
    };
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_second_boil);

        backImage = (ImageView) findViewById(R.id.backImage);
        rcEdit = (EditText) findViewById(R.id.recipeEdit);
        scanBoilMach = (EditText) findViewById(R.id.scanBoilMach);

        backImage.setOnClickListener(backListener);

        scanBtn = (Button) findViewById(R.id.scanBtn);
        boilTime =(TextView)findViewById(R.id.boilTimeText);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SecondBoilActivity.this,CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is how onActivityResult recognises this scanner result.
                SecondBoilActivity.this.startActivityForResult(intent, 1);
            }
        });

        Intent intent = getIntent();
        String arrayText = intent.getStringExtra("recipeCode");
        String boilTimeText = intent.getStringExtra("boilTime");

        boilTime.setText(boilTimeText+"分钟");
        rcEdit.setText(arrayText);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        scanBoilMach.setOnKeyListener(scanBoilListener);

        scanBoilMach.setInputType(InputType.TYPE_CLASS_TEXT);
        // Focus starts in the machine field so scanner input lands there.
        scanBoilMach.requestFocus();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1 fills the machine field, and it submits at
        // once without waiting for Enter.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            scanBoilMach.setText(data.getStringExtra("result"));
            secondBoilInfo();
        }
    }

    View.OnKeyListener scanBoilListener = new View.OnKeyListener(){

        @Override
        public boolean onKey(View traceCodeView, int i, KeyEvent event) {
            // Returns false even after handling, so the key still reaches the field's default
            // handling; the request fires once per key release.
            if (i == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) //判断是否为回车键
            {
                secondBoilInfo();

            }
            return false;
        }
    };

    private  void secondBoilInfo(){
        // Newlines are stripped from both fields so they do not reach the request.
        String rcText = rcEdit.getText().toString().replace("\n", "");
        String mcText = scanBoilMach.getText().toString().replace("\n", "");

        JsonObject jhead=new JsonObject();
        jhead.addProperty("rc",rcText);
        jhead.addProperty("mc",mcText);
        // Needs a logged-in employee in SessionModel; the id is sent as a string.
        jhead.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId().toString());
        jhead.addProperty("st", 46);
        final String recipeText = rcText;
        post(Constant.URL + "46", jhead.toString(), new HttpCallback() {
            @Override
            public void success(String data) {
                Gson gson=new Gson();
                JsonObject jhead; jhead=gson.fromJson(data,JsonObject.class);
                // The status is kept in the shared Constant.SF. toString() on a JSON string keeps
                // its quotes, so "1" arrives as \"1\" and the replace turns it back into 1.
                Constant.SF =jhead.get("SF").toString().replace("\"", "");
                if("1".equals(Constant.SF)){
                    // If groupPrint is absent or not a string, the exception is logged and the
                    // start toast still shows.
                    try {
                        //流程打印
                        String groupPrint = jhead.get("groupPrint").getAsString();
                        if(groupPrint!=null && groupPrint.length()>0){
                            PrintJob.workflowPrint(getMessageUtil(), recipeText, groupPrint);
                        }
                    }catch (Exception e) {
                        Log.e("流程打印出错",e.getMessage(),e);
                    }

                    showToast("开始二煎",0xFF00FF00);
                    finish();
                }else{
                    // Any failure clears the machine code and refocuses the field so the next scan
                    // replaces it.
                    scanBoilMach.setText("");
                    scanBoilMach.requestFocus();
                    // Each known status code gets its own red message; any other value shows a
                    // general failure.
                    if("m9".equals(Constant.SF)){
                        showToast("该煎药机已损坏，\n请选择其他的煎药机!",0xFFFF0000);
                    }else if("m0".equals(Constant.SF)){
                        showToast("请扫描正确的煎药机号!",0xFFFF0000);
                    }else if("us0".equals(Constant.SF)){
                        showToast("煎药机已停用，需重新启用!",0xFFFF0000);
                    }else{
                        showToast("操作失败",0xFFFF0000);
                    }

                }
            }

            @Override
            public void returned() {

            }
        });

    }

    //设置两个输入框是否可获取焦点
    private void editLoseFouce(boolean isFo){
        rcEdit.setFocusable(isFo);
        rcEdit.setFocusableInTouchMode(isFo);
        scanBoilMach.setFocusable(isFo);
        scanBoilMach.setFocusableInTouchMode(isFo);
    }

    private void initText(){
        rcEdit.setText("");
        scanBoilMach.setText("");
    }

    /**
     * Inflates the mytoast layout so the text colour can be set, then shows it for the long
     * duration at the centre of the screen.
     */
    private void showToast(String s, int color){
        Toast toastview = new Toast(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.mytoast, null);

        TextView tv = (TextView) view.findViewById(R.id.text) ;
        tv.setText(s);
        tv.setTextColor(color);
        toastview.setDuration(Toast.LENGTH_LONG);
        toastview.setView(view);
        toastview.setGravity(Gravity.CENTER, 0, 0);
        toastview.show();
    }
}
