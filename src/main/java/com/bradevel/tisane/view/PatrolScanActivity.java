/*
 * Records a patrol check for a decoction machine. Scanning a machine code and pressing Enter
 * copies it into mcText and reveals three radio groups, reset to their defaults, together with the
 * save button. Saving turns the checked radios, the machine code and the employee id into JSON,
 * posts it, and shows success or an error. Every parsed reply then hides the form and returns
 * focus to the scan field, ready for the next machine.
 */
package com.bradevel.tisane.view;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.SessionModel;

import org.json.JSONException;
import org.json.JSONObject;

public class PatrolScanActivity extends BaseActivity {

    private ImageView backView;
    private RadioGroup group1;
    private RadioGroup group2;
    private RadioGroup group3;
    private TextView mcText;
    private EditText mcEdit;
    private Button saveButton;
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PatrolScanActivity.this.onBackPressed();
        }

    };
    private View.OnClickListener saveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }

    };
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only when Enter is released, which the scanner sends after the code.
            if(keyCode==KeyEvent.KEYCODE_ENTER&&event.getAction()==KeyEvent.ACTION_UP){
                // An empty scan shows a red prompt and keeps focus in the field. Otherwise the
                // code moves to mcText, which is the value later sent as "mc".
                if(mcEdit.getText().toString().equals("")){
                    showToast("请扫描煎药机条码!", Color.RED);
                    mcEdit.requestFocus();
                }else{
                    mcText.setText(mcEdit.getText().toString());
                    mcEdit.setText("");
                    // Re-checking the defaults on every scan keeps one machine's answers from
                    // carrying over to the next.
                    setAllVisible();
                }
            }
            return false;
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendHttp();
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // The title is removed before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patrol_scan);

        backView = (ImageView) findViewById(R.id.backImage);
        mcEdit = (EditText) findViewById(R.id.mcEdit);
        mcText= (TextView) findViewById(R.id.mcText);
        group1 = (RadioGroup) findViewById(R.id.group1);
        group2 = (RadioGroup) findViewById(R.id.group2);
        group3 = (RadioGroup) findViewById(R.id.group3);
        saveButton= (Button) findViewById(R.id.saveButton);

        backView.setOnClickListener(backListener);
        mcEdit.setOnKeyListener(keyListener);
        mcEdit.requestFocus();
        // Input type 1 is the plain text class.
        mcEdit.setInputType(1);
        // The save button is wired to clickListener, which calls sendHttp.
        saveButton.setOnClickListener(clickListener);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.patrol_scan, menu);
        return true;
    }
    private void showToast(String msg, int icon){
        Toast toast = new Toast(PatrolScanActivity.this);
        //加载自定义布局
        View layout = LayoutInflater.from(PatrolScanActivity.this).inflate(R.layout.mytoast, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        text.setTextColor(icon);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    /**
     * Posts the form built by parseCheckedRadioToJson and hides the progress indicator when the
     * request returns.
     */
    private void sendHttp(){
        JSONObject object=parseCheckedRadioToJson();
        Log.e("object",object.toString());
        progress("save...");
        post(Constant.URL + 4, object.toString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }

            @Override
            public void success(String result) {
                // A null reply returns early and leaves the form visible, so the user can save
                // again.
                if(result==null){
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result);
                    Log.e("SF",object.get("SF").toString());
                    // The reply must carry SF as the string "1" to count as saved. A reply that is
                    // not valid JSON, or one with no SF key, throws JSONException and ends in the
                    // catch branch with "save failed".
                    if(object.get("SF").equals("1")){
                        setAllInVisible();
                        mcEdit.requestFocus();
                        Toast.makeText(PatrolScanActivity.this,"保存成功", Toast.LENGTH_LONG).show();
                    }else{
                        setAllInVisible();
                        mcEdit.requestFocus();
                        Toast.makeText(PatrolScanActivity.this,"煎药机编号错误", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    setAllInVisible();
                    mcEdit.requestFocus();
                    Toast.makeText(PatrolScanActivity.this,"保存失败", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * The defaults radio1, radio3 and radio5 map to "0", "1" and "1" in parseCheckedRadioToJson.
     */
    private void setAllVisible(){
        group1.check(R.id.radio1);
        group2.check(R.id.radio3);
        group3.check(R.id.radio5);
        group1.setVisibility(View.VISIBLE);
        group2.setVisibility(View.VISIBLE);
        group3.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE hides the controls but keeps their space, so the layout does not shift between
     * scans.
     */
    private void setAllInVisible(){
        mcText.setText("");
        group1.setVisibility(View.INVISIBLE);
        group2.setVisibility(View.INVISIBLE);
        group3.setVisibility(View.INVISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Each group becomes one of two codes. Group 1 gives "0" for radio1 and "9" for anything else,
     * while groups 2 and 3 give "1" for radio3 and radio5 and "0" otherwise. With the defaults
     * this yields s=0, ws=1, xd=1. If no button is checked, the result is 9, 0, 0.
     */
    private JSONObject parseCheckedRadioToJson(){
        JSONObject object=new JSONObject();
        String group1Value=group1.getCheckedRadioButtonId()==R.id.radio1?"0":"9";
        String group2Value=group2.getCheckedRadioButtonId()==R.id.radio3?"1":"0";
        String group3Value=group3.getCheckedRadioButtonId()==R.id.radio5?"1":"0";

        try {
            object.put("s",group1Value);
            object.put("ws",group2Value);
            object.put("xd",group3Value);
            object.put("mc",mcText.getText().toString());
            object.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }


}
