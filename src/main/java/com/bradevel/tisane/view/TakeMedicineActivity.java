/*
 * Dispensing screen driven by two text fields: a pickup number in tmEdit and a prescription code
 * in rcEdit. ENTER on tmEdit calls recipeInfo, which posts the number, keeps the reply in obj and
 * fills in the shelf, recipient, quantity and note views. The confirm button then checks that
 * rcEdit matches the reply's sysRecipeCode and posts the dispense with the employee id and
 * recipeId. A successful dispense or a failed lookup resets the form and clears obj. Both replies
 * write their SF value into the shared Constant.SF and branch on it.
 */
package com.bradevel.tisane.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Employee;

import org.apache.commons.lang3.StringUtils;

public class TakeMedicineActivity extends BaseActivity {

    private ImageView backImage;
    private EditText tmEdit;
    private EditText rcEdit;
    /**
     * Stays empty until the first successful lookup. rcListener uses it to refuse a prescription
     * code before any lookup has run.
     */
    private String recipientName = "";
    private TextView hjText;
    private TextView remark;
    private LinearLayout remarkLayout;
    private TextView other;
    private LinearLayout otherLayout;
    private TextView recipientNameText;
    private TextView totalPackagePasteText;
    private TextView packagePasteText;
    private Button confirmButton;
    /**
     * Reply of the last successful lookup. It is null before one and after each reset, and while
     * it is null confirmation is refused.
     */
    private JsonObject obj;

    /**
     * Session employee read once during setup; its id is sent with every dispense.
     */
    private Employee employee;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        //this窗口去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This comes after requestWindowFeature because Android requires window features to be
        // requested before content is added.
        setContentView(R.layout.activity_take_medicine);
        backImage = (ImageView) findViewById(R.id.backImage);
        tmEdit = (EditText) findViewById(R.id.tmEdit);
        rcEdit = (EditText) findViewById(R.id.rcEdit);
        hjText = (TextView) findViewById(R.id.hjText);
        remark = (TextView) findViewById(R.id.remark);
        remarkLayout = (LinearLayout) findViewById(R.id.remarkLayout);
        other = (TextView) findViewById(R.id.other);
        otherLayout = (LinearLayout) findViewById(R.id.otherLayout);
        recipientNameText = (TextView) findViewById(R.id.recipientNameText);
        totalPackagePasteText = (TextView) findViewById(R.id.totalPackagePasteText);
        confirmButton = (Button) findViewById(R.id.confirmButton);

        // The plain text class without the multi-line flag keeps both fields single-line.
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        tmEdit.setInputType(InputType.TYPE_CLASS_TEXT);

        backImage.setOnClickListener(backListener);
        rcEdit.setOnKeyListener(rcListener);
        tmEdit.setOnKeyListener(tmListener);
        confirmButton.setOnClickListener(confirmButtonListener);

        employee=SessionModel.getInstant().employee;

    }

    /**
     * 处方号输入框
     */
    View.OnKeyListener rcListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Trims the code and strips line breaks before checking that a lookup has happened, so
            // a scanned "R01\n" becomes "R01".
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                rcEdit.setText(rcEdit.getText().toString().trim().replace("\n", ""));
                if (recipientName.equals("")) {
                    showToast("请先根据取药号进行相应的查询!", Color.RED);
                    rcEdit.clearFocus();
                    tmEdit.requestFocus();
                    // Only this case consumes the event. Otherwise false lets the field handle
                    // ENTER normally.
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * 取药号输入框
     */
    View.OnKeyListener tmListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // After recipeInfo is called, false still passes ENTER on to the field's own
                // handling.
                recipeInfo();
            }
            return false;
        }
    };

    /**
     * 关闭发药界面
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /**
     * 确认发药
     */
    View.OnClickListener confirmButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing happens while either field is empty once line breaks are removed.
            if (rcEdit.getText().toString().replace("\n", "").equals("") || tmEdit.getText().toString().replace("\n", "").equals("")) {
                return;
            }
            if (recipientName.equals("") || obj == null) {
                showToast("请先根据取药号进行相应的查询!", Color.RED);
                tmEdit.requestFocus();
                return;
            }
            // Gson's toString keeps the JSON quotes, so they are stripped before comparing:
            // "\"R01\"" becomes R01 and matches a field holding R01.
            if (obj.get("sysRecipeCode").toString().replace("\"", "").equals(rcEdit.getText().toString().replace("\n", ""))) {
                JsonObject jsonObject = new JsonObject();
                // The request body carries the employee id and the looked-up prescription's
                // recipeId.
                jsonObject.addProperty("employeeId",employee.getEmployeeId().toString());
                jsonObject.addProperty("recipeId", obj.get("recipeId").toString());
                HttpUtils.post(Constant.URL + "58", jsonObject.toString(), result -> {
                    if (result == null) return;
                    JsonObject jo = result.getAsJsonObject();
                    // Constant.SF is a shared field. On "1" the form is reset for the next pickup
                    // number; any other value sends focus back to rcEdit and shows the reply's
                    // errMsg.
                    Constant.SF = jo.get("SF").toString().replace("\"", "");
                    if ("1".equals(Constant.SF)) {
                        initText();
                        obj = null;
                        tmEdit.requestFocus();
                        showToast((jo.get("feedbackMsg") + "").replace("\"", ""), Color.GREEN);
                    } else {
                        rcEdit.requestFocus();
                        showToast((jo.get("errMsg") + "").replace("\"", ""), Color.RED);
                    }
                });
            } else {
                showToast("处方号与取药单不匹配", Color.RED);
            }
        }
    };

    /**
     * 根据取药号查询处方
     */
    private void recipeInfo() {
        // Line breaks are removed, and an empty number sends no request.
        String recipeSerial = tmEdit.getText().toString().replace("\n", "");
        if (recipeSerial.equals("")) return;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("recipeSerial", recipeSerial);
        HttpUtils.post(Constant.URL + "60", jsonObject.toString(), result -> {
            if (result == null) return;
            JsonObject jo = result.getAsJsonObject();
            //已作废的处方不符合发药标准
            if(jo.has("state") && "999".equals(jo.get("state").getAsString()) ){
                showError("处方已作废", false);
                TcmApplication.play(R.raw.invalid_recipe);
                initText();
                obj = null;
                tmEdit.requestFocus();
                return;
            }
            // As in the confirm handler, SF "1" takes the fill-in branch; any other value resets
            // the form and shows errMsg.
            Constant.SF = jo.get("SF").toString().replace("\"", "");
            if ("1".equals(Constant.SF)) {
                obj = jo;
                //焦点设置于处方号
                editLoseFouce(true);

                rcEdit.requestFocus();

                //处方备注
                if (jo.has("shelvesRemark") && !jo.get("shelvesRemark").isJsonNull() && StringUtils.isNotBlank(jo.get("shelvesRemark").getAsString())) {
                    remarkLayout.setVisibility(View.VISIBLE);
                    remark.setText(jo.get("shelvesRemark").toString().replace("\"", ""));
                } else {
                    remarkLayout.setVisibility(View.GONE);
                }

                //其他
                if (jo.has("specialBoilMed") && !jo.get("specialBoilMed").isJsonNull() && StringUtils.isNotBlank(jo.get("specialBoilMed").getAsString())) {
                    otherLayout.setVisibility(View.VISIBLE);
                    other.setText(jo.get("specialBoilMed").toString().replace("\"", ""));
                } else {
                    otherLayout.setVisibility(View.GONE);
                }

                hjText.setText(jo.get("shelvesCode").toString().replace("\"", ""));
                recipientNameText.setText(jo.get("recipientName").toString().replace("\"", ""));
                // Quantity and package count are joined into one label: quantity 7 and
                // totalPackagePaste 14 give 7帖14包.
                String otherText = jo.get("quantity").toString().replace("\"", "") + "帖";
                totalPackagePasteText.setText(otherText + jo.get("totalPackagePaste").toString().replace("\"", "") + "包");
                // Read back from the label, so it holds the name with quotes already stripped.
                recipientName = recipientNameText.getText().toString();
            } else {
                initText();
                obj = null;
                tmEdit.requestFocus();
                showToast((jo.get("errMsg") + "").replace("\"", ""), Color.RED);
            }
        });
    }

    /**
     * EditText的焦点
     */
    private void editLoseFouce(boolean isFocusable) {
        // Sets key and touch focusability of both fields together. recipeInfo passes true before
        // moving focus to rcEdit.
        rcEdit.setFocusable(isFocusable);
        rcEdit.setFocusableInTouchMode(isFocusable);
        tmEdit.setFocusable(isFocusable);
        tmEdit.setFocusableInTouchMode(isFocusable);
    }


    /**
     * 初始化
     */
    private void initText() {
        // Clears every shown value and hides both optional rows. It does not touch obj, so callers
        // set it to null themselves.
        rcEdit.setText("");
        tmEdit.setText("");
        hjText.setText("");
        recipientNameText.setText("");
        totalPackagePasteText.setText("");
        remark.setText("");
        remarkLayout.setVisibility(View.GONE);
        other.setText("");
        otherLayout.setVisibility(View.GONE);
    }


    /**
     * 用Toast提示信息
     */
    private void showToast(String str, int color) {
        // Builds the toast from the mytoast layout so the text colour can be set, and shows it
        // centred for the long duration.
        Toast toast = new Toast(TakeMedicineActivity.this);
        View success_view = LayoutInflater.from(TakeMedicineActivity.this).inflate(R.layout.mytoast, null);
        TextView textView = (TextView)success_view.findViewById(R.id.text);
        textView.setText(str);
        textView.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        //将自定义的View设置到Toast
        toast.setView(success_view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        //用Toast显示
        toast.show();
    }


}
