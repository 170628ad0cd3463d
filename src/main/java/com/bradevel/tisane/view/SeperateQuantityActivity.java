/*
 * Drives a two-step barcode scanning screen: the user first scans an employee code, then scans
 * longer codes that are sent to the server together with that employee's id. The enter-key
 * listener on the single input field routes each scan by length. Codes of up to nine characters go
 * to endpoint 91 for an employee lookup, and longer ones go to endpoint 90. Only after a lookup
 * succeeds does employeeId become positive and allow the second kind. Results are reported through
 * coloured centered toasts, sounds and vibration, and the field is cleared for the next scan.
 */
package com.bradevel.tisane.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.ParamMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SeperateQuantityActivity extends BaseActionBarActivity{

    private EditText recipeEdit;
    /**
     * Zero until an employee lookup succeeds; the long-code branch refuses to post while it is
     * zero or less, and a later employee scan replaces it.
     */
    private int employeeId;
    private TextView employeeText;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        setContentView(R.layout.activity_seperate_quantity);
        employeeText = (TextView) findViewById(R.id.employeeText);

        recipeEdit = (EditText) findViewById(R.id.recipeEdit);
        this.preventKeyboard(recipeEdit);
        recipeEdit.setOnKeyListener(clickListener);
        // Must be set before any scan completes, since the success branches call vibrator.vibrate
        // directly.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    private Vibrator  vibrator;//震动
    View.OnKeyListener clickListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, final int keyCode, final KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Line feeds are removed as well as outer whitespace, so a code with an
                    // embedded newline is sent as one string.
                    String code = recipeEdit.getText() == null ? "" : recipeEdit.getText().toString().trim().replace("\n","");
                    if (StringUtils.isBlank(code)) {
                        showToast("请先扫描员工工号！", Color.RED);
                        playsong(false);
                    }else if (code.length() > 9) {
                        // The rejected code is cleared so the next scan starts from an empty
                        // field.
                        if(employeeId <= 0){
                            showToast("请先扫描员工工号！", Color.RED);
                            playsong(false);
                            recipeEdit.setText("");
                            return true;
                        }
                        progress("loading");
                        // Sends the trimmed code as "tm", together with the current employee id.
                        HttpUtils.post(Constant.URL + "90", new ParamMap()
                                .attr("tm", code)
                                .attr("ei", employeeId)
                                .toJSONString(),new HttpCallback(){
                            @Override
                            public void success(String jsonResultString) {
                                if (org.apache.commons.lang3.StringUtils.isBlank(jsonResultString)) {
                                    Toast.makeText(getApplicationContext(), LoginActivity.MSG_SERVER_NOT_AVAILABLE, Toast.LENGTH_LONG).show();
                                    playsong(false);
                                    vibrate();
                                } else {
                                    try {
                                        JSONObject jo = new JSONObject(jsonResultString);
                                        // errorMsg and errMsg are separate response keys with
                                        // different feedback: the first uses a plain system toast
                                        // and vibration, the second uses the red custom toast and
                                        // the failure sound.
                                        if (jo.has("errorMsg")) {
                                            recipeEdit.setText("");
                                            Toast.makeText(getApplicationContext(), jo.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                            vibrate();
                                        } else if (jo.has("errMsg")) {
                                            String jsonRs = jo.getString("errMsg");
                                            showToast(jsonRs, Color.RED);
                                            playsong(false);
                                            recipeEdit.setText("");
                                        } else {
                                            // A missing rs key makes getString throw
                                            // JSONException, which the catch below only prints;
                                            // only "1" gives feedback and clears the field.
                                            String jsonRs = jo.getString("rs");
                                            if (jsonRs.equals("1")) {
                                                // The pattern alternates off and on durations in
                                                // milliseconds (wait 100, vibrate 200, wait 100,
                                                // vibrate 200), and repeat index -1 plays it once.
                                                long[] pattern = {100, 200, 100, 200};
                                                vibrator.vibrate(pattern, -1);
                                                showToast("分帖成功!", Color.GREEN);
                                                playsong(true);
                                                recipeEdit.setText("");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void returned() {
                                progress_hide();
                            }
                        });
                    }else {
                        progress("loading");
                        HttpUtils.post(Constant.URL + "91", new ParamMap()
                                .attr("tm", code)
                                .toJSONString(),new HttpCallback(){
                            @Override
                            public void success(String jsonResultString) {
                                if (org.apache.commons.lang3.StringUtils.isBlank(jsonResultString)) {
                                    Toast.makeText(getApplicationContext(), LoginActivity.MSG_SERVER_NOT_AVAILABLE, Toast.LENGTH_LONG).show();
                                    playsong(false);
                                    vibrate();
                                } else {
                                    try {
                                        JSONObject jo = new JSONObject(jsonResultString);
                                        if (jo.has("errorMsg")) {
                                            recipeEdit.setText("");
                                            Toast.makeText(getApplicationContext(), jo.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                            vibrate();
                                        } else {
                                            // rs codes: "n" means the user does not exist, "0"
                                            // means the user lacks permission for this step, "1"
                                            // means accepted and "-1" means a network problem;
                                            // each failure code clears the field.
                                            String jsonRs = jo.getString("rs");
                                            if (jsonRs.equals("n")) {
                                                showToast("该用户不存在!", Color.RED);
                                                playsong(false);
                                                recipeEdit.setText("");
                                            } else if (jsonRs.equals("0")) {
                                                showToast("该用户没有分帖权限!!", Color.RED);
                                                playsong(false);
                                                recipeEdit.setText("");
                                            } else if (jsonRs.equals("1")) {
                                                long[] pattern = {100, 200, 100, 200};
                                                vibrator.vibrate(pattern, -1);
                                                employeeText.setText(jo.getString("en"));
                                                // The name text is already set at this point, so if
                                                // ei is absent or not numeric, getInt throws and
                                                // employeeId keeps its old value.
                                                employeeId =  jo.getInt("ei") ;

                                                // The optional label becomes the field's hint for
                                                // the next scan.
                                                if(jo.has("label")){
                                                    String label = jo.getString("label").toString();
                                                    recipeEdit.setHint(label);
                                                }


                                                recipeEdit.setText("");
                                                // Focus returns to the field so the next scan goes
                                                // straight into it.
                                                recipeEdit.requestFocus();
                                            } else if (jsonRs.equals("-1")) {
                                                showToast("网络异常，请重新扫描!", Color.RED);
                                                playsong(false);
                                                recipeEdit.setText("");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void returned() {
                                progress_hide();
                            }
                        });
                    }
                }
                return true;
            } else {
                return false;
            }
        }
    };


    /**
     * Builds the toast from the mytoast layout so the message text can be coloured; it is centered
     * on screen and shown for the long duration.
     */
    private void showToast(String warning, int color){
        Toast toast = new Toast(SeperateQuantityActivity.this);
        //加载Toast布局
        View toastRoot = LayoutInflater.from(SeperateQuantityActivity.this).inflate(R.layout.mytoast,null);
        TextView txt =  (TextView) toastRoot.findViewById(R.id.text);
        txt.setText(warning);
        txt.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    /**
     * These lifecycle overrides only forward to the superclass and add no behaviour.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
