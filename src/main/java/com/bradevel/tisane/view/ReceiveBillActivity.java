/*
 * Looks up a prescription by scanned or typed code, shows its recipient details and its delivery
 * and processing choices, and saves the chosen values back. A code from the key listener or from
 * the CodeScanner result goes to recipeInfo, which posts it to endpoint 92. A reply whose SF is
 * "1" is kept in obj and fills the text views and both spinners. The confirm listener needs obj to
 * be set; it reads the ids of the selected spinner items and posts them with the employee id to
 * endpoint 93. After a successful save, initText and clearData empty the fields and null obj, and
 * the spinners go back to their defaults, so the next scan starts clean. Constant.SF is a shared
 * static that each reply overwrites.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.NoFastUtil;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerAdapter;
import com.bradevel.tisane.util.TgSpinnerAdapterItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiveBillActivity extends BaseActivity {
    /**
     * Holds the last lookup reply whose SF was "1". Its "rc" value is what confirm sends, and
     * while it is null confirm does nothing.
     */
    private JsonObject obj;
    private ImageView backImage;
    private TextView phoneText;
    private EditText rcEdit;//处方条形码
    private TextView rcText;//处方号
    private TextView recipientNameText;//收件人
    private TextView packagePasteText;//包装帖数
    private Spinner psSpinner, jgSpinner;//配送方式、加工方式
    private Button confirmButton;
    private Button scanBtn;

    private TgSpinnerAdapter<TgSpinnerAdapterItem> adapter;
    private int carry;
    private Map<String, Integer> carryIdArr = new HashMap<String, Integer>();
    private static List<TgSpinnerAdapterItem> typeList;
    private static List<TgSpinnerAdapterItem> typeList2;

    static {
        // Processing choices. The first item has a null id so that confirm can reject a value that
        // was never chosen. The other ids are sent as boilType and matched against the lookup
        // reply's boilType. Positions matter: setSelection(2) elsewhere picks 自煎 (id 2), the third
        // item, as the default.
        typeList = new ArrayList2<TgSpinnerAdapterItem>()
                .add2(new TgSpinnerAdapterItem(null, "未选择"))
                .add2(new TgSpinnerAdapterItem(1, "代煎"))
                .add2(new TgSpinnerAdapterItem(2, "自煎"))
                .add2(new TgSpinnerAdapterItem(3, "膏方代煎"))
                .add2(new TgSpinnerAdapterItem(4, "膏方自煎"))
                .add2(new TgSpinnerAdapterItem(5, "馆内代煎"));
        // Delivery choices, with index 0 as the unchosen entry. A reply with carry 3 selects index
        // 2, which is 自取.
        typeList2 = new ArrayList2<TgSpinnerAdapterItem>()
                .add2(new TgSpinnerAdapterItem(null, "未选择"))
                .add2(new TgSpinnerAdapterItem(1, "顺丰"))
                .add2(new TgSpinnerAdapterItem(3, "自取"));
    }


    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_receive_bill);
        backImage = (ImageView) findViewById(R.id.backImage);
        rcEdit = (EditText) findViewById(R.id.rcEdit);
        rcText = (TextView) findViewById(R.id.rcText);
        psSpinner = (Spinner) findViewById(R.id.psSpinner);
        jgSpinner = (Spinner) findViewById(R.id.jgSpinner);
        phoneText = (TextView) findViewById(R.id.phoneText);
        recipientNameText = (TextView) findViewById(R.id.recipientNameText);
        packagePasteText = (TextView) findViewById(R.id.packagePasteText);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        backImage.setOnClickListener(backListener);
        rcEdit.setOnKeyListener(rcListener);

        scanBtn = (Button) findViewById(R.id.scan_btn);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the camera scanner with request code 1, which onActivityResult checks
                // before it reads the "result" extra.
                Intent i=new Intent();
                i.setClass(ReceiveBillActivity.this,CodeScanner.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(i,1);
            }
        });

        // Holds the same name-to-id pairs as typeList2.
        carryIdArr.put("顺丰", 1);
        carryIdArr.put("自取", 3);


        psSpinner.setAdapter(new TgSpinnerAdapter<TgSpinnerAdapterItem>(this).updateDatas(typeList2));
        jgSpinner.setAdapter(new TgSpinnerAdapter<TgSpinnerAdapterItem>(this).updateDatas(typeList));
        // Index 2 is 自煎 in typeList, the default processing choice. Focus on rcEdit lets a
        // hardware scanner's keystrokes land in the code field.
        jgSpinner.setSelection(2);
        rcEdit.requestFocus();

        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(confirmButtonListener);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描二维码/条码回传
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Only request code 1 with RESULT_OK is handled, so a cancelled scan leaves the
            // current record on screen.
            String content = data.getExtras().getString("result");
            recipeInfo(content);
        }
    }


    //设置Spinner控件默认选择项
    private void setSpinnerItemByValue(int id) {
        SpinnerAdapter apsAdapter = psSpinner.getAdapter(); //得到SpinnerAdapter对象
        int k = apsAdapter.getCount();
        if(k > 0){
            for (int i = 0; i < k; i++) {
                if(carryIdArr.get(apsAdapter.getItem(i).toString()) == id){
                    carry = carryIdArr.get(apsAdapter.getItem(i).toString());
                    psSpinner.setSelection(i, true);// 默认选中项
                    break;
                }
            }
        }
    }

    private class SelectedListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            String typeNameValue=(String)psSpinner.getSelectedItem();
            carry=carryIdArr.get(typeNameValue);
            Log.d("idValue==>", carry + "");
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    View.OnKeyListener rcListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on the key-up of Enter, so one scan ending in Enter sends one lookup.
            // Newlines are stripped, and the field is cleared for the next code. Returning false
            // leaves the event to its default handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                String currct = rcEdit.getText().toString().replace("\n", "");
                recipeInfo(currct);
                rcEdit.setText("");
            }
            return false;
        }
    };

    /**
     * Empty input is ignored without a request. A reply that MyToast.hasErrorMsg flags clears the
     * fields and obj, so a stale record can't be confirmed after a failed scan.
     */
    private void recipeInfo(final String currct){
        if(currct.equals("")){
            return;
        }
        JsonObject object = new JsonObject();
        object.addProperty("rc", currct);
        HttpUtils.post(Constant.URL + 92, object.toString(), result -> {
            if (MyToast.hasErrorMsg(ReceiveBillActivity.this, result)) {
                initText();
                clearData();
                return;
            }
            JsonObject object1 = result.getAsJsonObject();
            Log.e("object ", object1.toString());
            // SF is read as JSON text, so its quotes are stripped before it is compared with "1".
            // Any other value leaves the screen and obj unchanged.
            Constant.SF = object1.get("SF").toString().replace("\"", "");
            if ("1".equals(Constant.SF)) {
                obj = object1;
                 /*will fill textview data when scan is success*/
                if (object1.has("rc")) {
                    rcText.setText(object1.get("rc").toString().replace("\"", ""));
                }
                if (object1.has("rt")) {
                    phoneText.setText(object1.get("rt").toString().replace("\"", ""));
                }
                if (object1.has("rn")) {
                    recipientNameText.setText(object1.get("rn").toString().replace("\"", ""));
                }
                if (object1.has("q")) {
                    packagePasteText.setText(object1.get("q").toString().replace("\"", "") + "帖");
                }
                // Both spinners are reset first, so a reply without carry or boilType doesn't keep
                // the previous record's choices.
                psSpinner.setSelection(0);
                jgSpinner.setSelection(2);

                if (object1.has("carry")) {
                    // Starts at 1 to skip the unchosen item, whose null id would fail the Integer
                    // unboxing. For example, carry 3 matches typeList2 index 2, so 自取 is selected.
                    // An id with no match leaves the reset default.
                    for (int i = 1; i < typeList2.size(); i++) {
                        if (((Integer) typeList2.get(i).getId()).intValue() == object1.get("carry").getAsInt()) {
                            psSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                if (object1.has("boilType")) {
                    for (int i = 1; i < typeList.size(); i++) {
                        if (((Integer) typeList.get(i).getId()).intValue() == object1.get("boilType").getAsInt()) {
                            jgSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                // An ifReceive of 1 raises a confirm prompt. The call gets two actions: an empty
                // one, and one that clears the fields and obj and resets the spinners, after which
                // confirm sends nothing.
                if (object1.has("ifReceive")) {
                    if (object1.get("ifReceive").getAsInt() == 1) {
                        TcmApplication.confirm("您是否需要修改处方？",() -> {}, () -> {
                                initText();
                                clearData();
                                psSpinner.setSelection(0);
                                jgSpinner.setSelection(2);
                        });
                    }
                }
            }
        });
    }

    private View.OnClickListener confirmButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a successful lookup there is no rc to send.
            if (obj == null) {
                return;
            }

            if(NoFastUtil.isFastClick()){
                TcmApplication.toast("操作过快,请稍后再试");
                return;
            }
            //判断配送方式
            if(((TgSpinnerAdapterItem)psSpinner.getSelectedItem()).getId() == null){
                showError("请选择配送方式", false);
                return;
            }
            //判断加工方式
            if(((TgSpinnerAdapterItem)jgSpinner.getSelectedItem()).getId() == null){
                showError("请选择加工方式", false);
                return;
            }

            // The ids are sent, not the labels. For example, choosing 顺丰 and 代煎 sends carry 1 and
            // boilType 1.
            Integer psType = (Integer) ((TgSpinnerAdapterItem)psSpinner.getSelectedItem()).getId();
            Integer jgType = (Integer) ((TgSpinnerAdapterItem)jgSpinner.getSelectedItem()).getId();
            JsonObject object = new JsonObject();
            object.addProperty("em", SessionModel.getInstant().employee.getEmployeeId());
            object.addProperty("rc", obj.get("rc").getAsString());
            object.addProperty("carry", psType);/*应该为id*/
            object.addProperty("boilType", jgType);
            HttpUtils.post(Constant.URL + 93, object.toString(), result -> {
                // Only a null reply is reported as a connection failure. Any SF other than "1"
                // goes to MyToast, which shows the server's message.
                if (result == null) {
                    showToast("连接远程服务器失败,请重试.", Color.RED);
                    return;
                }
                Constant.SF = result.getAsJsonObject().get("SF").toString().replace("\"", "");
                if ("1".equals(Constant.SF)) {
                    initText();
                    clearData();
                    psSpinner.setSelection(0);
                    jgSpinner.setSelection(2);
                    showToast("保存成功", Color.GREEN);
                } else {
                    MyToast.hasErrorMsg(ReceiveBillActivity.this, result);
                }
                // Focus returns to the code field whatever the outcome, ready for the next scan.
                rcEdit.requestFocus();
            });
        }
    };

    /**
     * Clears only the visible fields; clearData clears obj separately. Every place that drops a
     * record calls both.
     */
    private void initText() {
        rcEdit.setText("");
        phoneText.setText("");
        rcText.setText("");
        recipientNameText.setText("");
        packagePasteText.setText("");
    }

    private void clearData() {
        obj = null;
    }

    /*Toast方法封装*/
    private void showToast(String str, int color) {
        // Builds a long, centred toast from the mytoast layout so the text colour can be set: red
        // for failures and green for success.
        Toast toast = new Toast(ReceiveBillActivity.this);
        View view = LayoutInflater.from(ReceiveBillActivity.this).inflate(R.layout.mytoast, null);
        TextView toastText = view.findViewById(R.id.text);
        toastText.setText(str);
        toastText.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
