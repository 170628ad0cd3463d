/*
 * Shows the stock batches of one medicine, received as a JSON array string in the "detail" extra,
 * as one row per batch with an editable weight field. The header is taken from the first element,
 * and the rows follow the array's order. The back arrow and the back key both return RESULT_OK
 * with the row weights, keyed by row index, and the medicine's standardKey. After confirmation,
 * the delete icon returns "{}" as the weights with the same key. What to do with the result is up
 * to the calling activity.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.NumberTextEnhance;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class WareMedDetailActivity extends BaseActivity {

    private ImageView backImage;
    private TextView medText;
    private TextView staText;
    private ImageView delImage;
    private LinearLayout containerV;
    /**
     * Taken from the first element's standardKey; stays null when the array is empty.
     */
    private String medKey;
    /**
     * Row index (0 to n-1) to the text of that row's weight field; refilled in place by
     * getWeightList before each result is sent.
     */
    private Map<Integer,String> weightList = new HashMap<>();
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ware_med_detail);
        backImage = (ImageView) findViewById(R.id.backImage);
        medText = (TextView) findViewById(R.id.medName);
        staText = (TextView) findViewById(R.id.sta);
        delImage = (ImageView) findViewById(R.id.del);
        containerV = (LinearLayout) findViewById(R.id.medList);
        String jsonObject = getIntent().getStringExtra("detail");
        // The extra must hold a JSON array; a non-array value makes getAsJsonArray throw.
        JsonArray array = new JsonParser().parse(jsonObject).getAsJsonArray();
        // An empty array returns before any listener or row is set up; the back key then still
        // returns medKey null with weights "{}".
        if(array.size()==0){
            showToast("获取失败", Color.RED);
            return;
        }
        // Header fields come only from element 0; the other elements add rows but do not change
        // the header.
        medKey = array.get(0).getAsJsonObject().get("standardKey").getAsString();
        medText.setText(array.get(0).getAsJsonObject().get("medicineName").getAsString());
        staText.setText(array.get(0).getAsJsonObject().get("standardName").getAsString());
        delImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(WareMedDetailActivity.this)
                        .setTitle("请确认")
                        .setMessage("是否删除该药品？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The toast appears before the result is set; the caller receives
                                // "{}" weights plus medKey and does the deletion itself.
                                showToast("删除成功！", Color.GREEN);
                                Intent intent = new Intent();
                                intent.putExtra("weightList","{}");
                                intent.putExtra("medKey",medKey);
                                WareMedDetailActivity.this.setResult(RESULT_OK, intent);
                                WareMedDetailActivity.this.finish();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                // With cancel turned off, the dialog closes only through one of its two buttons.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The weights go back as HashMap.toString text rather than JSON, for example
                // "{0=3, 1=}" for rows holding "3" and an empty field.
                intent.putExtra("weightList",getWeightList().toString());
                intent.putExtra("medKey",medKey);
                WareMedDetailActivity.this.setResult(RESULT_OK, intent);
                WareMedDetailActivity.this.finish();
            }
        });
        apendOperationElement(array);

        // Child 0 exists here because the array had at least one element; the cursor is placed
        // after any prefilled weight.
        EditText editText = (EditText) containerV.getChildAt(0).findViewById(R.id.weight);
        editText.requestFocus();//获取焦点
        editText.setSelection(editText.getText().length());

    }

    /**
     * Inflates and appends one row per element; a missing member among the six text fields makes
     * get return null, and getAsString on it then fails.
     */
    private void apendOperationElement(JsonArray array) throws JsonIOException {
        for(int i=0;i<array.size();i++){
            JsonObject object = array.get(i).getAsJsonObject();
            View view = LayoutInflater.from(WareMedDetailActivity.this).inflate(R.layout.waremedlist, null);
            ((TextView) view.findViewById(R.id.manText)).setText(object.get("manufacturingEnterprise").getAsString());
            ((TextView) view.findViewById(R.id.proText)).setText(object.get("producingArea").getAsString());
            ((TextView) view.findViewById(R.id.priText)).setText(object.get("costPrice").getAsString());
            ((TextView) view.findViewById(R.id.stoText)).setText(object.get("stockValue").getAsString());
            ((TextView) view.findViewById(R.id.batText)).setText(object.get("batchNumber").getAsString());
            ((TextView) view.findViewById(R.id.makText)).setText(object.get("makeDate").getAsString());
            EditText weight = (EditText) view.findViewById(R.id.weight);
            // The weight is prefilled only when "actualValue" is present and not JSON null;
            // otherwise the field keeps its layout default.
            if(object.get("actualValue")!=null&&!object.get("actualValue").isJsonNull()&&object.get("actualValue").getAsString()!=null){
                weight.setText(object.get("actualValue").getAsString());
            }
            preventKeyboard(weight);
            NumberTextEnhance.enhance(weight).setDigits(4,null, BigDecimal.ZERO);
            containerV.addView(view);
        }
    }

    private Map<Integer,String> getWeightList(){
        for(int i=0;i<containerV.getChildCount();i++){
            EditText weight = (EditText) containerV.getChildAt(i).findViewById(R.id.weight);
            // Entries are overwritten by index each call; a field left blank is stored as "".
            weightList.put(i,weight.getText()==null?null:weight.getText().toString());
        }
        return weightList;
    }

    /**
     * Builds a long-duration toast from the custom mytoast layout, with the given text colour,
     * centred on screen.
     */
    private void showToast(String text, int color) {
        Toast autoClosedToast = new Toast(WareMedDetailActivity.this);
        View view = LayoutInflater.from(WareMedDetailActivity.this).inflate(R.layout.mytoast, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(text);
        textView.setTextColor(color);
        autoClosedToast.setDuration(Toast.LENGTH_LONG);
        autoClosedToast.setView(view);
        autoClosedToast.setGravity(Gravity.CENTER,0,0);
        autoClosedToast.show();
    }

    /**
     * The system back key sends the same result as the back arrow, so the entered weights are kept
     * either way.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("weightList",getWeightList().toString());
        intent.putExtra("medKey",medKey);
        WareMedDetailActivity.this.setResult(RESULT_OK, intent);
        WareMedDetailActivity.this.finish();
    }
}
