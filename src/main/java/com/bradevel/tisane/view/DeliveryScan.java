/*
 * Drives a delivery scan screen showing the logged-in employee's name. A label code typed with
 * Enter or returned by CodeScanner goes to recipeInfo, which posts the employee id and code to
 * endpoint "120" under a progress indicator. When SF is "1", the hidden content area is revealed
 * and filled with the recipient name and label code from the reply. Other replies play the failure
 * sound, and the history icon opens DeliveryHistory.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Employee;

import org.apache.commons.lang3.StringUtils;

/**
 * The screen holds the result of only one lookup at a time; each successful scan overwrites the
 * displayed recipient and code.
 */
public class DeliveryScan extends BaseActivity {

    private ImageView backImage;
    private ImageView history;
    private TextView medCode;
    private TextView recipientName;
    private TextView character;
    private EditText rcEdit; // 处方标签码
    private ImageView scanBtn; // 扫描按钮
    private LinearLayout contentLayout;
    /**
     * Taken from SessionModel at setup; its name fills the character field and is not refreshed
     * afterwards.
     */
    private Employee employee;

    private OnClickListener backListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private OnClickListener toHistory = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(DeliveryScan.this, DeliveryHistory.class);
            startActivity(intent);
        }
    };
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delivery_scan);
        employee = SessionModel.getInstant().employee;
        String cha=  employee.getEmployeeName();
        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        history = (ImageView) findViewById(R.id.history);
        history.setOnClickListener(toHistory);
        rcEdit = (EditText) findViewById(R.id.hospital_code_scan);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rcEdit.setOnKeyListener(rcListener);
        // Focus starts in the code field so typed or keyed-in input lands there without a tap.
        rcEdit.requestFocus();
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        // The result area stays hidden until the first lookup with SF "1".
        contentLayout.setVisibility(View.GONE);
        character = (TextView) findViewById(R.id.character);
        character.setText(cha);
        medCode = (TextView) findViewById(R.id.medCode);
        recipientName = (TextView) findViewById(R.id.name);
        scanBtn = (ImageView) findViewById(R.id.scan_image);
        scanBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(DeliveryScan.this, CodeScanner.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is matched in onActivityResult to feed the scanned text into
                // recipeInfo.
                startActivityForResult(i, 1);
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            // The scanner's text arrives in the "result" extra; other results are ignored.
            recipeInfo(data.getExtras().getString("result"));
        }
    }
    /**
     * 处方回车事件
     */
    OnKeyListener rcListener = new OnKeyListener() {

        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                // Any newline from the Enter key is removed before lookup.
                String info = rcEdit.getText().toString().replace("\n", "");
                recipeInfo(info);
                // Clearing after the call is fine because recipeInfo has already copied the code
                // into its request body.
                rcEdit.setText("");
            }

            return false;
        }

    };

    /**执行扫描查询操作
     */
    private void recipeInfo(final String currct) {
        // 防止给主机传空字符串
        if (currct.equals("")) {
            // An empty code returns before the progress indicator is shown, so nothing needs
            // hiding.
            return;
        }
        JSONObject jo = new JSONObject();
        jo.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        // Request body is {"EI": employeeId, "medicineLabelCode": code}.
        jo.put("medicineLabelCode", currct);
        progress("正在查询...");

        post(Constant.URL + "120", jo.toJSONString(), new HttpCallback() {
            public void success(String selectData) {
                if (StringUtils.isNotBlank(selectData)) {
                    JSONObject selectResult = JSON.parseObject(selectData);

                    // An error reply plays the failure sound and leaves any earlier result on
                    // screen.
                    if (MyToast.hasErrorMsg(DeliveryScan.this, selectResult)) {
                        playsong(false);
                        return;
                    }
                    Log.d("selectResult =========>", selectResult.toJSONString());
                    // Both a numeric 1 and the string "1" become "1" here; a missing SF would
                    // throw.
                    String result = selectResult.get("SF").toString().replace("\"", "");

                    if ("1".equals(result)) {
                        contentLayout.setVisibility(View.VISIBLE);
                        playsong(true);
                        // Keys missing from the reply leave that field blank instead of keeping
                        // the previous scan's value.
                        if(selectResult!=null&&selectResult.containsKey("recipientName")){
                            recipientName.setText(selectResult.get("recipientName").toString());
                        }else{
                            recipientName.setText("");
                        }
                        if(selectResult!=null&&selectResult.containsKey("medicineLabelCode")){
                            medCode.setText(selectResult.get("medicineLabelCode").toString());
                        }else{
                            medCode.setText("");
                        }

                        } else {
                    // A non-"1" reply only plays the failure sound; if a previous scan made the
                    // content visible, it stays visible with that scan's values.
                    playsong(false);}
                }

            }

            public void returned() {
                // Hides the indicator shown before the post.
                progress_hide();
            }
        });
    }
    /**
     * Displays msg in the custom R.layout.mytoast view, with the given text colour, centred and
     * for the long duration.
     */
    private void  showToast(String msg,int color){
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast,null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(msg);
        text.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        //显示位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        //显示
        toast.show();

    }
}
