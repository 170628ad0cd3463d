/*
 * Drives a dispensing-inspection screen: a prescription code typed or scanned into the first field
 * is posted to the server on Enter, and the reply fills the prescription info, the expected
 * weight, the allowed error percentage and the record id. A background Bluetooth thread connects
 * to a scale whose address is kept in shared preferences, parses a net-weight reading out of each
 * received chunk and leaves it in the volatile field str. The UI thread copies that reading into
 * the actual-weight field after a lookup or on a button press. The error of actual minus tare
 * against the expected weight is shown in green or red. The finish button validates the fields,
 * opens a pass or fail dialog, and posts the result as a second request whose success clears the
 * form and the record id.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.SessionModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配药巡检
 */
public class DispensePatrolFhctActivity extends BaseActivity {

    private EditText rcEdit, weightEdit, realEdit, packageEidt;
    private TextView rcinfoText, netWeightText, errorsText, tv_bt_status;
    private Button BTRealButton, finishButton;
    private ImageView backImage;
    private ImageView blueTImage;
    private BluetoothDevice device;
    private BluetoothSocket BTSocket;
    private BluetoothAdapter BTAdapter;
    private String address;
    /**
     * Sent as ps with the save: the finish dialogs set it to 1 when the error was within tolerance
     * and 0 when it was not.
     */
    private int flag = 1;
    /**
     * Reason sent as pr with the save: empty on the pass path, the chosen spinner item on the fail
     * path.
     */
    private String pr;
    private readThread mreadThread;
    private InputStream is = null;
    /**
     * Latest parsed scale reading, written by the read thread and read on the UI thread, hence
     * volatile; an empty string means no reading yet or a dropped link.
     */
    private volatile String str = "";
    /**
     * Preferences file user holds the last scale address under the key address, which is
     * reconnected when the screen opens.
     */
    private SharedPreferences spf = null;
    private SharedPreferences.Editor editor = null;
    private String pf;
    private String ck;
    /**
     * Record id from a successful lookup; null means no valid lookup, which blocks saving.
     */
    private Integer rId;
    /**
     * Allowed error in percent, taken from ev in the lookup reply; while it is 0 only an error of
     * exactly 0.00 passes.
     */
    private int checkRatio = 0;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // Has to come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fhct_activity_dispense_patrol);

        spf = getSharedPreferences("user", Context.MODE_PRIVATE);
        editor = spf.edit();

        // Used later to look up the scale by its stored address.
        BTAdapter = BluetoothAdapter.getDefaultAdapter();

        rcEdit = (EditText) findViewById(R.id.rcEdit);
        rcinfoText = (TextView) findViewById(R.id.rcinfoText);
        weightEdit = (EditText) findViewById(R.id.weigtEdit);
        realEdit = (EditText) findViewById(R.id.realEidt);
        packageEidt = (EditText) findViewById(R.id.packageEidt);
        netWeightText = (TextView) findViewById(R.id.netWeightText);
        errorsText = (TextView) findViewById(R.id.errorsText);

        BTRealButton = (Button) findViewById(R.id.BTRealButton);
        finishButton = (Button) findViewById(R.id.finishButton);
        backImage = (ImageView) findViewById(R.id.backImage);
        blueTImage = (ImageView) findViewById(R.id.bt_close_image);
        tv_bt_status = (TextView) findViewById(R.id.tv_bt_status);
        // Enter on the prescription field starts the lookup, and leaving the expected-weight or
        // tare field recomputes the error.
        rcEdit.setOnKeyListener(keyListener);
        weightEdit.setOnFocusChangeListener(wlFoucesListener);
        packageEidt.setOnFocusChangeListener(netFoucesListener);
        backImage.setOnClickListener(backListener);
        blueTImage.setOnClickListener(blueTListener);
        BTRealButton.setOnClickListener(BTRealListener);
        finishButton.setOnClickListener(finishListener);

        preventKeyboard(rcEdit);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        NumberTextEnhance.enhance(weightEdit).setDigits(2, null, BigDecimal.ZERO);
        NumberTextEnhance.enhance(realEdit).setDigits(2, null, BigDecimal.ZERO);
        NumberTextEnhance.enhance(packageEidt).setDigits(2, null, BigDecimal.ZERO);

        // Reconnects to the saved scale at once, so readings can already be arriving before the
        // first lookup.
        connectionBT();

    }

    // 连接蓝牙
    private void connectionBT() {
        // When no address was ever saved, no connection is attempted and the status text is left
        // as it is.
        if (spf.contains("address")) {
            conScoket(spf.getString("address", ""));
        }
    }


    /**
     * 控件是否为空判断
     */
    public boolean vailNull(Object obj) {
        // Only TextView instances, EditText included, are checked; any other object, null
        // included, counts as not blank, and whitespace-only text counts as blank.
        boolean falg = false;
        if (obj instanceof TextView) {
            falg = StringUtils.isBlank(((TextView) obj).getText());
        }
        return falg;
    }

    private void getRealWeight() {
        // Spaces are stripped from the reading, so "+  123.45" becomes "+123.45", which
        // Double.valueOf later parses.
        String realString = str.replaceAll(" ", "");
        if (!"".equals(realString)) {
            realEdit.setText(realString);
            showError();
        } else {
            tv_bt_status.setText("电子秤:未连接");
            realEdit.setText("");
        }
        // Focus moves to the actual-weight field when it is still empty, so the value can be typed
        // by hand.
        if (realEdit.getText() == null || realEdit.getText().toString().equals(""))
            realEdit.requestFocus();

    }


    // 计算误差
    private void showError() {
        // errorRatio also writes the net weight into its label as a side effect.
        double errors = errorRatio();
        if (check(errors)) {
            // Example: expected 100, actual 103.5, tare 1.5 gives net 102.00 and an error of
            // 2.00%, which passes when ev is 3.
            errorsText.setText("误差: " + String.format("%.2f", errors) + "%  ,合格");
            errorsText.setTextColor(Color.GREEN);
        } else {
            errorsText.setText("误差: " + String.format("%.2f", errors) + "%  ,不合格");
            errorsText.setTextColor(Color.RED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result carrying extras reconnects to its address; requestCode and resultCode are not
        // checked, and a result without data does nothing.
        if (data == null || data.getExtras() == null) {
            return;
        }
        conScoket(data.getExtras().getString("address"));
    }

    /**
     * An empty address only sets the status; otherwise the old socket is closed first, including
     * its 800 ms wait on the calling thread, then the address is saved for the next start and a
     * connect thread is started.
     */
    private void conScoket(String string) {
        if ("".equals(string)) {
            tv_bt_status.setText("电子秤:未连接");
            return;
        }
        socketClose();
        editor.putString("address", string);
        // commit writes synchronously, so the address is stored before the connection attempt
        // begins.
        editor.commit();
        address = string;
        Log.v("realEdit", "" + address);
        device = BTAdapter.getRemoteDevice(address);
        try {
            new clientThread().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The status is set once the thread is started, not when the connection completes.
        tv_bt_status.setText("电子秤:连接至" + address);
    }


    /**
     * Runs the connect off the UI thread, because BluetoothSocket.connect blocks until it succeeds
     * or fails; on success it shares the socket through BTSocket and starts a reader, and on
     * failure it closes the socket and starts none.
     */
    private class clientThread extends Thread {

        @Override
        public void run() {
            try {
                // RFCOMM socket to the service with this fixed UUID.
                BTSocket = device.createRfcommSocketToServiceRecord(UUID
                        .fromString("00001101-0000-1000-8000-00805F9B34FB"));
                BTSocket.connect();
                mreadThread = new readThread();
                mreadThread.start();
            } catch (IOException e) {
                e.printStackTrace();
                if (BTSocket != null) {
                    try {
                        BTSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the socket makes a blocking read in the read thread throw IOException, which
        // ends that thread.
        socketClose();
    }

    private void socketClose() {
        // Closes whenever a socket exists, even before its stream is obtained. The 800 ms pause
        // gives the old connection time to shut down before a new one is opened.
        if (BTSocket == null) {

        } else {
            try {
                BTSocket.close();
                Thread.sleep(800);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 读取电子秤数据，解析出净重
    private class readThread extends Thread {

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            int bytes;
            // A stream left over from an earlier connection is closed first, which also clears
            // str.
            if (is != null)
                isClose();

            try {
                is = BTSocket.getInputStream();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

            try {
                while (true) {
                    readThread.sleep(150);
                    // read blocks until data arrives; a result of -1 at end of stream is skipped,
                    // and the loop keeps polling.
                    if ((bytes = is.read(buffer)) > 0) {
                        byte[] buf_data = new byte[bytes];
                        for (int i = 0; i < bytes; i++) {
                            buf_data[i] = buffer[i];
                        }
                        // Bytes are decoded with the platform default charset, so a reading split
                        // across two reads is parsed as two separate chunks.
                        String res = new String(buf_data);
                        Log.v("realEdit", res);
                        // Example: in "N.W.: +0123.45 g" the label sits at 0, the start moves to 6
                        // past the label and one space, the g at 15 becomes an end of 14, and
                        // substring(6, 14) gives "+0123.45".
                        int indexTitleInt = res.indexOf("N.W.:");
                        int indexUnit = res.indexOf("g", indexTitleInt);
                        if (indexTitleInt == -1) {
                            continue;
                        }
                        indexTitleInt += 6;
                        indexUnit--;
                        // Skips chunks with no g after the label, where the end becomes -2, and
                        // chunks with no room for a value between label and unit.
                        if (indexTitleInt >= indexUnit) {
                            continue;
                        }
                        String res1 = res.substring(indexTitleInt, indexUnit);
                        // Only values starting with + or - are kept; anything else leaves the
                        // previous reading in str.
                        if (res1.indexOf("+") == 0 || res1.indexOf("-") == 0) {
                            str = res1;
                        }
                        Log.v("realEdit----str", str);
                    }
                }
            } catch (IOException e) {
                // A read error means the link dropped: clearing the reading makes getRealWeight
                // report the scale as not connected, and the thread ends here.
                str = "";
                isClose();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the reading together with closing the stream, so later getRealWeight calls find no
     * value.
     */
    private void isClose() {
        try {
            str = "";
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 配药巡检第一次请求
     */
    public String sendHttp() {
        // Posts the trimmed code to Constant.URL + "47" and returns an empty string at once; the
        // reply is handled in the callback, and returned() hides the progress dialog.
        JSONObject object = new JSONObject();
        String rcStr = rcEdit.getText().toString().trim();
        try {
            object.put("rc", rcStr);
            rId = null;
            progress("正在查询，请稍后...");
            post(Constant.URL + "47", object.toString(), new HttpCallback() {
                @Override
                public void returned() {
                    progress_hide();
                }

                @Override
                public void success(String result) {
                    if (result == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // SF -1 and 0 are error replies, and 0 also clears and refocuses the code
                        // field for a rescan; any other SF value is ignored.
                        if (jsonObject.getString("SF").equals("-1")) {
                            showToast("网络异常，请重新保存!", Color.RED);
                        } else if (jsonObject.getString("SF").equals("0")) {
                            showToast("处方号扫描出错，\n请扫描正确的处方号!!", Color.RED);
                            rcEdit.requestFocus();
                            rcEdit.setText("");

                        } else if (jsonObject.getString("SF").equals("1")) {
                            Log.e("result", jsonObject.toString());
                            rcinfoText.setText(jsonObject.getString("h") + "    " + jsonObject.getString("rn") + "    " + jsonObject.getString("q") + "帖");
                            // The expected weight is filled only when w is present and positive;
                            // otherwise a value typed earlier stays.
                            if (jsonObject.has("w")) {
                                if (Double.valueOf(jsonObject.getString("w")) > 0) {
                                    weightEdit.setText(jsonObject.getString("w"));
                                }
                            }
                            // These values come from a successful lookup and are required by the
                            // save. rId is cleared when a lookup starts, and a save without it is
                            // refused.
                            checkRatio = Integer.valueOf(jsonObject.getString("ev"));
                            rId = Integer.valueOf(jsonObject.getString("rId"));
                            // Missing pf or ck fall back to 空; both are shown in the fail dialog.
                            pf = jsonObject.has("pf") ? jsonObject.getString("pf") : "空";
                            ck = jsonObject.has("ck") ? jsonObject.getString("ck") : "空";
                            // Pulls the current scale reading straight away, so the error appears
                            // without pressing the read button.
                            getRealWeight();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * 配药巡检第二次保存
     */
    public String sendSaveHttp() {
        // Posts the record id, employee id, the three weight texts, ps and pr to Constant.URL +
        // "48"; it relies on a lookup having set rId and on a finish dialog having just set flag
        // and pr.
        JSONObject object = new JSONObject();
        try {
            if (rId == null) {
                showToast("请扫描处方号!", Color.RED);
                rcEdit.requestFocus();
                return "";
            }
            object.put("rId", rId);
            object.put("em", SessionModel.getInstant().employee.getEmployeeId());
            // The Editable values are stored as objects, and JSONObject writes them as their
            // toString text when serialising.
            object.put("PA", weightEdit.getText());
            object.put("AA", realEdit.getText());
            object.put("PackedA", packageEidt.getText());
            object.put("ps", flag);
            // pr is URL-encoded as UTF-8, and the field itself is overwritten with the encoded
            // text.
            object.put("pr", (pr = URLEncoder.encode(pr, "UTF-8")));
            Log.e("", object.toString());
            progress("正在保存，请稍候...");
            post(Constant.URL + "48", object.toString(), new HttpCallback() {

                @Override
                public void returned() {
                    progress_hide();
                }

                @Override
                public void success(String result) {
                    if (result == null) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getString("SF").equals("-1")) {
                            showToast("网络异常，请重新保存!", Color.RED);
                        } else if (jsonObject.getString("SF").equals("1")) {
                            // clearText also resets rId, so the next save needs a new lookup.
                            showToast("保存成功！", Color.RED);
                            clearText();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return "";
    }

    /**
     * Inflates the mytoast layout, centred and shown for the long duration; the Color parameter
     * shadows android.graphics.Color inside this method.
     */
    private void showToast(String message, int Color) {
        Toast toast = new Toast(this);
        LayoutInflater inflater = LayoutInflater.from(DispensePatrolFhctActivity.this);
        View v = inflater.inflate(R.layout.mytoast, null);
        TextView textView = (TextView) v.findViewById(R.id.text);
        textView.setText(message);
        textView.setTextColor(Color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(v);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Reacting only to key-up of Enter sends one request per press instead of one for the
            // down and one for the up event; returning false lets the field handle the key as
            // well.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                sendHttp();
            }
            return false;
        }
    };


    private View.OnFocusChangeListener wlFoucesListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                showError();
            }
        }
    };

    private View.OnFocusChangeListener netFoucesListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                showError();
            } else {
                // On entering the tare field, checks that the expected and actual weights are
                // filled and moves focus to the first empty one.
                if (vailNull(weightEdit)) {
                    showToast("处方重量不能为空", Color.RED);
                    weightEdit.requestFocus();
                } else if (vailNull(realEdit)) {
                    showToast("实际重量不能为空", Color.RED);
                    realEdit.requestFocus();
                }
            }
        }
    };

    // 计算误差百分比
    private double errorRatio() {
        // Empty fields count as 0, and a field that fails to parse is cleared and focused.
        Double w = null;
        String string = weightEdit.getText().toString();
        try {
            w = "".equals(string) ? 0 : Double.valueOf(string);
        } catch (Exception e) {
            weightEdit.setText("");
            weightEdit.requestFocus();
        }
        String string1 = realEdit.getText().toString().trim();
        String string2 = packageEidt.getText().toString().trim();
        Double a = null;
        Double p = null;
        try {
            a = "".equals(string1) ? 0 : Double.valueOf(string1);
        } catch (Exception e) {
            realEdit.setText("");
            realEdit.requestFocus();
        }
        try {
            p = "".equals(string2) ? 0 : Double.valueOf(string2);
        } catch (Exception e) {
            packageEidt.setText("");
            packageEidt.requestFocus();
        }
        Double r = a - p;
        netWeightText.setText(String.format("%.2f", r));
        // With no expected weight the error is set to 100%, which fails any checkRatio below 100;
        // otherwise net 97 against 100 gives -3.0.
        double wei = w != 0.00 ? 100.0 * ((r - w) / w) : 100.00;
        // Rounds half-up to two decimals, so 2.345 becomes 2.35 when its binary value is at or
        // above the midpoint; new BigDecimal(double) keeps that exact binary value.
        double errorRatio = new BigDecimal(wei).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        Log.e("", errorRatio + "");
        return errorRatio;
    }

    // 检查误差范围
    private boolean check(double error) {
        // Both bounds are inclusive: with ev 5, errors of -5.00 and 5.00 pass and 5.01 fails.
        if (-checkRatio <= error && error <= checkRatio) {
            return true;
        } else {
            return false;
        }
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener blueTListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts BlueTeethActivity for a result, and onActivityResult reconnects to any
            // address it returns.
            startActivityForResult(new Intent(DispensePatrolFhctActivity.this, BlueTeethActivity.class), 3004);
        }
    };

    private View.OnClickListener BTRealListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getRealWeight();
        }
    };

    private View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Fields are checked in screen order, and only the first empty one is reported.
            if (rcEdit.getText() == null || rcEdit.getText().toString().equals("")) {
                showToast("请输入处方号!", Color.RED);
                rcEdit.requestFocus();
            } else if (weightEdit.getText() == null || weightEdit.getText().toString().equals("")) {
                showToast("请输入处方总量!", Color.RED);
                weightEdit.requestFocus();
            } else if (vailNull(realEdit)) {
                showToast("请输入实际重量!", Color.RED);
                realEdit.requestFocus();
            } else if (vailNull(packageEidt)) {
                showToast("请输入皮重!", Color.RED);
                packageEidt.requestFocus();
            } else {
                // Recomputes from the current field values rather than reusing the last error
                // shown.
                double error = errorRatio();
                if (check(error)) {
                    final View alterRelativeLayout = LayoutInflater.from(DispensePatrolFhctActivity.this).inflate(R.layout.qualified_alert, null);
                    final TextView textView = (TextView) alterRelativeLayout.findViewById(R.id.text1);
                    textView.setText(rcEdit.getText());
                    // Pass path: flag 1 and an empty reason; the save runs only when OK is tapped.
                    flag = 1;
                    pr = "";
                    final AlertDialog alert = new AlertDialog.Builder(
                            DispensePatrolFhctActivity.this).setView(alterRelativeLayout).setTitle(
                            "提示").show();
                    Button button = (Button) alterRelativeLayout.findViewById(R.id.okButton);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.cancel();
                            sendSaveHttp();
                        }
                    });
                } else {
                    final View alterRelativeLayout = LayoutInflater.from(DispensePatrolFhctActivity.this).inflate(R.layout.eligible_alert, null);
                    final Spinner spinner = (Spinner) alterRelativeLayout.findViewById(R.id.alertSpinner);
                    TextView employeeText = (TextView) alterRelativeLayout.findViewById(R.id.employeeText);
                    employeeText.setText("  调配员  " + pf + "      复核员  " + ck);
                    String[] array = getResources().getStringArray(
                            R.array.operate);
                    SpAdapter spAdapter = new SpAdapter(DispensePatrolFhctActivity.this, android.R.layout.simple_spinner_item, array);
                    spinner.setAdapter(spAdapter);
                    final TextView textView = (TextView) alterRelativeLayout.findViewById(R.id.text1);
                    textView.setText(rcEdit.getText());
                    Button button = (Button) alterRelativeLayout.findViewById(R.id.okButton);
                    // Fail path: flag 0, with the reason read from the spinner when OK is tapped;
                    // closing the dialog any other way sends nothing.
                    flag = 0;
                    final AlertDialog alert = new AlertDialog.Builder(
                            DispensePatrolFhctActivity.this).setView(alterRelativeLayout).show();
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alert.cancel();

                            pr = spinner.getSelectedItem().toString();
                            sendSaveHttp();
                        }
                    });
                }
            }
        }
    };

    /**
     * 清空数据
     */
    private void clearText() {
        // Resets the fields and the lookup state, so the next save needs a new lookup; the error
        // label and the last scale reading are left unchanged.
        rcEdit.setText("");
        rcinfoText.setText("");
        weightEdit.setText("");
        realEdit.setText("");
        packageEidt.setText("");
        netWeightText.setText("");
        rId = null;
        checkRatio = 0;
        pf = null;
        ck = null;
        rcEdit.requestFocus();
    }

    /** 下拉框适配器，选项居中以蓝色大字显示 */
    private class SpAdapter extends ArrayAdapter<String> {
        /**
         * Keeps its own reference to the options, so both view methods can index it directly.
         */
        String[] items = new String[] {};

        public SpAdapter(final Context context, final int textViewResourceId,
                         final String[] objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        /**
         * Dropdown rows get the same centred, blue, 30sp style as the selected view; a recycled
         * convertView is reused and only restyled.
         */
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(DispensePatrolFhctActivity.this)
                        .inflate(android.R.layout.simple_spinner_item, parent,
                                false);
            }

            TextView tv = (TextView) convertView
                    .findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.BLUE);
            tv.setTextSize(30);
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when there is none to reuse; the text is reset on every call
            // because recycled views keep their old text.
            if (convertView == null) {
                convertView = LayoutInflater.from(DispensePatrolFhctActivity.this)
                        .inflate(android.R.layout.simple_spinner_item, parent,
                                false);
            }

            TextView tv = (TextView) convertView
                    .findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.BLUE);
            tv.setTextSize(30);
            return convertView;
        }
    }
}
