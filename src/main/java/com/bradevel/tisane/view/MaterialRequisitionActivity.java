/*
 * Posts a recipe code, typed or scanned, together with the session employee's id, and shows the
 * server's reply. A code arrives either by Enter in rceditText or from CodeScanner through
 * onActivityResult, and both paths call search. search sends to Constant.URL with TP 38 and reads
 * SF from the JSON reply: -1 and 0 show a red toast, 1 puts msg in msgText in green, and 2 puts
 * errMsg there in red. A Handler holds the same SF branches for messages that carry a JSON string.
 */
package com.bradevel.tisane.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领药申请
 *
 */


public class MaterialRequisitionActivity extends BaseActivity {

    private EditText rceditText;
    private ImageView backImage;
    private Button scanBtn;
    private TextView msgText;

    /**
     * Built in setUpViewAndData; handles only messages whose what is 1.
     */
    private Handler handler;
    private ProgressDialog pd;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_material_requisition);

        rceditText = (EditText) findViewById(R.id.rcEdit);
        rceditText.setInputType(InputType.TYPE_CLASS_TEXT);

        msgText = (TextView) findViewById(R.id.msgText);
        backImage = (ImageView) findViewById(R.id.backImage);
        pd = new ProgressDialog(MaterialRequisitionActivity.this);

        rceditText.setOnKeyListener(onKey);

        backImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MaterialRequisitionActivity.this.finish();
            }
        });

        scanBtn = (Button) findViewById(R.id.scan_btn);
        scanBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MaterialRequisitionActivity.this, CodeScanner.class);
                // If CodeScanner is already in the task, the activities above it are cleared
                // instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is the value onActivityResult checks before reading the scan.
                startActivityForResult(intent, 1);
            }
        });


        //处理后台的数据
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The JSON text is read from the message data under the key "str".
                if (msg.what == 1) {
                    String str = msg.getData().getString("str");
                    try {
                        // The field is cleared before parsing, so even an unreadable reply leaves
                        // it empty for the next code.
                        rceditText.setText("");
                        JSONObject object = new JSONObject(str);
                        // Same SF branches as search; here a JSON error is only printed and no
                        // toast is shown.
                        if (object.getString("SF").equals("-1")) {
                            showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc!", Color.RED);
                        } else if (object.getString("SF").equals("0")) {
                            showToast("\u5904\u65b9\u53f7\u626b\u63cf\u51fa\u9519\uff0c\n\u8bf7\u626b\u63cf\u6b63\u786e\u7684\u5904\u65b9\u53f7!!", Color.RED);
                            rceditText.requestFocus();
                        } else if (object.getString("SF").equals("1")) {
                            msgText.setText(object.getString("msg"));
                            msgText.setTextColor(Color.GREEN);
                            rceditText.requestFocus();
                        } else if (object.getString("SF").equals("2")) {
                            msgText.setText(object.getString("errMsg"));
                            msgText.setTextColor(Color.RED);
                            rceditText.requestFocus();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both a matching request code and RESULT_OK are needed; the scan arrives as the "result"
        // extra.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            rceditText.setText(bundle.getString("result"));
            //扫描后直接调用服务器
            search();
        }
    }

    /**
     * Always returns false, so the Enter handler that returns its value never consumes the key
     * event.
     */
    private boolean search() {
        // The progress indicator shown here is hidden in returned().
        progress("\u6b63\u5728\u67e5\u8be2\uff0c\u8bf7\u7a0d\u540e..");

        String URL = Constant.URL + "38";

        // rc is sent exactly as typed, with no newline stripping, together with the session
        // employee's id.
        HttpUtils.post(URL,
                new ParamMap()
                        .attr("rc", rceditText.getText().toString() )
                        .attr("employeeId", SessionModel.getInstant().employee.getEmployeeId())
                        .toJSONString(),
                new HttpCallback() {


                    @Override
                    public void success(String value) {

                        try {
                            // Cleared first so the next scan starts on an empty field whatever the
                            // reply holds.
                            rceditText.setText("");
                            JSONObject object = new JSONObject(value);
                            // Example: SF "2" shows errMsg in red and refocuses the field; an SF
                            // outside -1 to 2 changes nothing but the cleared field.
                            if (object.getString("SF").equals("-1")) {
                                showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc!", Color.RED);
                            } else if (object.getString("SF").equals("0")) {
                                showToast("\u5904\u65b9\u53f7\u626b\u63cf\u51fa\u9519\uff0c\n\u8bf7\u626b\u63cf\u6b63\u786e\u7684\u5904\u65b9\u53f7!!", Color.RED);
                                rceditText.requestFocus();
                            } else if (object.getString("SF").equals("1")) {
                                msgText.setText(object.getString("msg"));
                                msgText.setTextColor(Color.GREEN);
                                rceditText.requestFocus();
                            } else if (object.getString("SF").equals("2")) {
                                msgText.setText(object.getString("errMsg"));
                                msgText.setTextColor(Color.RED);
                                rceditText.requestFocus();
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON or lacks a needed key is printed and
                            // reported with a red toast.
                            e.printStackTrace();
                            showToast("服务器返回数据异常，请重试!", Color.RED);
                        }

                    }

                    @Override
                    public void returned() {
                        // Hides the indicator shown at the start of search.
                        progress_hide();

                    }

                });
        return false;
    }


    //监听扫描事件
    View.OnKeyListener onKey = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the Enter release triggers search, so a single press posts once.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                //调用API，并处理结果
                return search();
            }
            return false;
        }
    };

    /**
     * 弹出提示信息
     *
     * @param msg   提示内容
     * @param color 提示信息颜色 如：绿色Color.GREEN
     */
    private void showToast(String msg, int color) {
        // Same custom centred toast as the shelving screen: coloured text, long duration.
        Toast toast = new Toast(MaterialRequisitionActivity.this);
        LayoutInflater inflater = LayoutInflater.from(MaterialRequisitionActivity.this);
        View view = inflater.inflate(R.layout.mytoast, null, false);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(msg);
        text.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
