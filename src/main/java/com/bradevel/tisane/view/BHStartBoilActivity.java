/*
 * Collects a machine code and a boil time for one recipe and posts a start-boil request to the
 * server. setUpViewAndData fills the screen from the launching Intent's extras and lists its
 * bucket codes. The machine code reaches machineCodeText in one of two ways: typed or scanned into
 * machineEdit and committed with Enter, or returned by CodeScanner. The start button checks the
 * boil time, then sends rid, employee id, boil time and machine code. On a success flag it plays a
 * sound, may print and closes the screen; on a failure flag it clears the machine code for another
 * try.
 */
package com.bradevel.tisane.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BHStartBoilActivity extends BaseActivity {
    private Button startBoilButton;
    private ImageView backImage;
    private TextView recipeText;
    private EditText machineEdit;
    private TextView machineCodeText;
    private Button scanBtn;
    private ProgressBar pbNormal;
    private EditText boilTimeEditText;
    private ListView bucketList;
    private Vibrator vibrator;
    /**
     * Launching Intent, kept so the submit handler can read the rid and recipeCode extras again
     * after setup.
     */
    Intent intent;
    /**
     * Bucket codes taken from the launching Intent's list extra; each element is displayed through
     * its toString.
     */
    private List list;

    @Override
    protected void setUpViewAndData(Bundle savedInstaceState){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bh_start_boil);

        bucketList = (ListView)findViewById(R.id.bucketList);
        backImage = (ImageView)findViewById(R.id.backImage);
        recipeText = (TextView)findViewById(R.id.recipeText);
        machineEdit = (EditText)findViewById(R.id.machineEdit);
        preventKeyboard(machineEdit);
        scanBtn = (Button)findViewById(R.id.scan_btn);
        machineCodeText = (TextView)findViewById(R.id.machineCodeText);
        boilTimeEditText = (EditText)findViewById(R.id.boilTimeEditText);
        startBoilButton = (Button)findViewById(R.id.startBoilButton);
        pbNormal = (ProgressBar)findViewById(R.id.pbNormal);
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        intent  = this.getIntent();
        // soakTime prefills the boil time field; when the extra is missing it defaults to 0 and
        // the field shows "0".
        recipeText.setText(intent.getStringExtra("recipeCode"));
        boilTimeEditText.setText("" + intent.getIntExtra("soakTime",0));
        list = intent.getStringArrayListExtra("list");

        machineEdit.setOnKeyListener(machineListener);
        backImage.setOnClickListener(backListener);
        scanBtn.setOnClickListener(scanBtnListener);
        startBoilButton.setOnClickListener(startBoilListener);

        // Each bucket code becomes a one-entry map under the key "mc", the key paired with
        // R.id.bucketCodeText in the arrays passed to BucketAdapter.
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        for (Object s :list) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("mc", s.toString());
            items.add(item);
        }

        BucketAdapter adapter = new BucketAdapter(this, items,R.layout.bucket_list,new String[]{"mc"},new int[]{R.id.bucketCodeText});
        bucketList.setAdapter(adapter);
        Log.e("nihao","nihao");


        NumberTextEnhance.enhance(boilTimeEditText).setDigits(0,null, BigDecimal.ZERO);


    }

    private View.OnKeyListener machineListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent event) {
            boolean ishandle = false;
            if (i == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    String mc = machineEdit.getText() == null ? "" : machineEdit.getText().toString().trim();
                    machineCodeText.setText(mc);
                    machineEdit.setText("");
                }
                // Both the down and up Enter events are consumed, so the EditText never handles
                // Enter itself. Only the up event copies the text, so one press commits once.
                // Other keys return false and reach the EditText normally.
                ishandle= true;
            }
            return ishandle;
        }
    };
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener scanBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Request code 1 must match the check in onActivityResult, which copies the scanner's
            // result extra into machineCodeText.
            Intent intent = new Intent();
            intent.setClass(BHStartBoilActivity.this, CodeScanner.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for another request code, or a scan that does not return RESULT_OK, leaves the
        // current machine code unchanged.
        if(requestCode == 1) {
            if(resultCode == RESULT_OK) {
                Bundle b = data.getExtras(); //data为扫码界面回传的Intent
                String str = (String) b.getString("result");//str即为回传的值
                machineCodeText.setText(str);
            }
        }
    }
    /**
     * Upper bound for the entered boil time, in minutes per the error text; 300 passes and 301 is
     * rejected before anything is posted.
     */
    private int max_boil_time = 300;
    private View.OnClickListener startBoilListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            JsonObject data = new JsonObject();
            Integer boilTime = null;
            // An empty field leaves boilTime null, which the next check turns into an error
            // without sending a request.
            if(boilTimeEditText.getText() !=null && boilTimeEditText.getText().length()!=0 ){
                boilTime =  Integer.valueOf(boilTimeEditText.getText().toString().trim());
            }
            if(boilTime==null){
                showError("煎煮时间不能为空");
                return ;
            }
            if(boilTime> max_boil_time){
                showError("煎煮时间不能大于 "+max_boil_time +" 分钟");
                return;
            }

            // rid falls back to 0 when the launching Intent has no rid extra.
            data.addProperty("rid",intent.getIntExtra("rid",0));
            //添加进入锅的人的ID
            data.addProperty("ei", SessionModel.getInstant().employee.getEmployeeId());
            data.addProperty("boilTime",boilTime);
            // Newlines are stripped as well as surrounding whitespace, so a code with a trailing
            // line break is sent as plain text.
            data.addProperty("machineCode",machineCodeText.getText().toString().trim().replaceAll("\n",""));
            pbNormal.setVisibility(View.VISIBLE);
            // Disabled until the response arrives so a second tap cannot post the same boil twice;
            // re-enabled when the request returns.
            startBoilButton.setEnabled(false);
            post(Constant.URL+"68",data.toString(),new HttpCallback() {
                @Override
                public void success(String result) {
                    // Progress and button are reset before parsing, so a null parse result, which
                    // returns at once, still leaves the screen usable.
                    pbNormal.setVisibility(View.INVISIBLE);
                    startBoilButton.setEnabled(true);
                    JSONObject resultObject = JSON.parseObject(result);
                    if (resultObject == null) return;
                    String SF_ = resultObject.getString("SF");
                    // SF "1" is handled as success and "-1" as failure; any other value gets only
                    // the reset above.
                    if("1".equals(SF_)) {
                        // A feedbackMsg or msg sent by the server is shown in place of the default
                        // success text.
                        if (!hasSucMsg(resultObject, false)) {
                            TcmApplication.showSuccess("操作成功");
                        }
                        // When sbt equals this text, the add-later sound plays instead of the
                        // normal success sound.
                        if ("需后下".equals(resultObject.get("sbt"))) {
                            TcmApplication.getInstance().play_add_later();
                        } else {
                            TcmApplication.getInstance().sound_success();
                        }
                        // Print errors are only logged, so finish() below still runs after a
                        // successful boil.
                        try {
                            if (resultObject.containsKey("groupPrint")) {
                                String msg = resultObject.getString("groupPrint");
                                if (msg != null && msg.length() > 0) {
                                    // The recipe code given to printing is trimmed and has its
                                    // newlines removed, like the machine code sent above.
                                    PrintJob.workflowPrint(getMessageUtil(),intent.getStringExtra("recipeCode").trim().replace("\n",""), msg);
                                }
                            }
                        } catch (Exception e) {
                            Log.e("流程打印出错", e.getMessage(), e);
                        }
                        finish();
                    }else if("-1".equals(SF_)){
                        // The rejected machine code is cleared and focus returns to machineEdit,
                        // so the operator can enter or scan another one at once.
                        machineCodeText.setText("");
                        machineEdit.requestFocus();
                        hasErrorMsg(resultObject);
                    }
                }

                @Override
                public void returned() {
                    // Resets the same progress and button state as success, so the button is
                    // usable again whichever callback runs.
                    pbNormal.setVisibility(View.INVISIBLE);
                    startBoilButton.setEnabled(true);
                }
            });

        }
    };
}
