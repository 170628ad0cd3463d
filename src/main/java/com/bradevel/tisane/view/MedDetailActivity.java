/*
 * Shows the lots of one medicine, given as a JSON array string in the "detail" extra, and hands
 * the entered quantities back to the calling activity. setUpViewAndData parses the array, fills
 * the header from its first element, and calls appendOperationElement to add one row per element
 * to containerV. Leaving by the back icon or the system back key runs getWeightList, which gathers
 * each row's non-zero weight and case quantity keyed by row index. Those maps go back as strings
 * with medKey. Confirmed deletion returns "{}" as weightList instead.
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

import org.apache.commons.lang3.StringUtils;

public class MedDetailActivity extends BaseActivity {
    private ImageView backImage;
    private LinearLayout containerV;
    private ImageView delImage;
    private String medKey;
    private TextView medText;
    /**
     * Row index in containerV mapped to the typed weight text; row order matches the order of the
     * "detail" array.
     */
    private Map<Integer, String> weightList = new HashMap<>();
    /**
     * Same row keys as weightList, holding that row's case quantity text for rows whose weight was
     * kept.
     */
    private Map<Integer, String> caseList = new HashMap<>();
    private TextView staText;
    private final String ZERO = "0";



    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {


        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_med_detail);

        backImage = findViewById(R.id.backImage);

        medText = findViewById(R.id.medName);

        staText = findViewById(R.id.sta);

        delImage = findViewById(R.id.del);

        containerV = findViewById(R.id.medList);

        String jsonA = getIntent().getStringExtra("detail");

        JsonArray jsonArray = new JsonParser().parse(jsonA).getAsJsonArray();

        // An empty array shows a red toast and returns before medKey, the listeners and any rows
        // are set up.
        if(jsonArray.size() == 0){
            showToast("获取失败", Color.RED);
            return;
        }
        // The medicine key, name and standard come from the first element only; later elements
        // supply just their own row fields.
        medKey = jsonArray.get(0).getAsJsonObject().get("standardKey").getAsString();

        medText.setText(jsonArray.get(0).getAsJsonObject().get("medicineName").getAsString());

        staText.setText(jsonArray.get(0).getAsJsonObject().get("standardName").getAsString());

        delImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming sends weightList "{}" and no caseList, so the caller gets an empty
                // map for this medKey; cancelling only closes the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(MedDetailActivity.this).setTitle(
                        "请确认").setMessage("是否删除该药品？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showToast("删除成功！", Color.RED);
                        Intent intent = new Intent();
                        intent.putExtra("weightList", "{}");

                        intent.putExtra("medKey", medKey);
                        // 设置结果，并进行传送
                        setResult(RESULT_OK, intent);

                        finish();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();

                // Not cancelable, so only the two buttons can close the dialog.
                alertDialog.setCancelable(false);

                alertDialog.show();

            }
        });

        // Same result as onBackPressed, so both ways out return the current quantities.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("weightList", getWeightList().toString());

                intent.putExtra("caseList", caseList.toString());

                intent.putExtra("medKey", medKey);
                // 设置结果，并进行传送
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        // Rows must exist before reading child 0; the size check above guarantees at least one
        // row.
        appendOperationElement(jsonArray);
        EditText editText = containerV.getChildAt(0).findViewById(R.id.weight);
        editText.requestFocus();
        // Puts the cursor after any prefilled quantity.
        editText.setSelection(editText.getText().length());
    }

    private void appendOperationElement(JsonArray jsonArray) throws JsonIOException {
        for (int i = 0; i < jsonArray.size(); i++) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
            View view = LayoutInflater.from(this).inflate(R.layout.medlist, null);
            TextView manText = view.findViewById(R.id.manText);
            manText.setText(jsonObject.get("manufacturingEnterprise").getAsString());

            TextView casText = view.findViewById(R.id.casText);

            // A missing or JSON-null caseQuantity shows "1".
            casText.setText(jsonObject.get("caseQuantity") == null || jsonObject.get("caseQuantity").isJsonNull() ? "1" : jsonObject.get("caseQuantity").getAsString());

            TextView proText = view.findViewById(R.id.proText);
            proText.setText(jsonObject.get("producingArea").getAsString());

            TextView prText = view.findViewById(R.id.priText);
            prText.setText(jsonObject.get("price").getAsString());

            TextView stcoText = view.findViewById(R.id.stoText);

            stcoText.setText(jsonObject.get("stockValue").getAsString());

            TextView bat = view.findViewById(R.id.batText);

            bat.setText(jsonObject.get("batchNumber").getAsString());

            TextView makText = view.findViewById(R.id.makText);
            makText.setText(jsonObject.get("makeDate").getAsString());

            // The weight field is prefilled only when the element carries a non-null quantity.
            if(jsonObject.get("quantity") != null && !jsonObject.get("quantity").isJsonNull() && jsonObject.get("quantity").getAsString() != null) {
                EditText eText = view.findViewById(R.id.weight);
                eText.setText(jsonObject.get("quantity").getAsString());
            }
            preventKeyboard((EditText)view.findViewById(R.id.weight));
            // The row's stockValue text goes through Double into a BigDecimal, so "12.5" becomes
            // 12.5 before being handed to setDigits.
            NumberTextEnhance.enhance((EditText)view.findViewById(R.id.weight))
                    .setDigits(4, BigDecimal.valueOf(Double.valueOf(jsonObject.get("stockValue").getAsString())), BigDecimal.ZERO);

            // Rows are added in array order, so child i is array element i.
            containerV.addView(view);
        }

    }

    /**
     * Example: rows with weights "2.5", "" and "0" give weightList {0=2.5} and caseList {0=<row 0
     * case text>}; "-" and "." are skipped before Double.valueOf would see them, and "0.0" is
     * skipped as numerically zero.
     */
    private Map<Integer, String> getWeightList(){
        for(int i = 0; i < containerV.getChildCount(); i++){
            EditText weid = containerV.getChildAt(i).findViewById(R.id.weight);
            String editVal = weid.getText() == null ? "" : weid.getText().toString().trim();
            if(editVal.length() != 0 && !"-".equals(editVal) && !".".equals(editVal) && Double.valueOf(editVal) != 0){
                TextView casText = containerV.getChildAt(i).findViewById(R.id.casText);
                // Stores the untrimmed text, while the checks above used the trimmed copy.
                weightList.put(i, weid.getText().toString());
                if(StringUtils.isNotBlank(weid.getText().toString()) && !ZERO.equals(weid.getText().toString())){
                    caseList.put(i, casText.getText().toString());
                }
            }
        }
        return weightList;
    }

    /**
     * 显示toast
     */
    private void showToast(String str, int color){
        // Custom toast: inflates mytoast, colours its text and shows it centred for the long
        // duration.
        Toast toast = new Toast(this);
        View layout = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView textView = layout.findViewById(R.id.text);
        textView.setText(str);
        textView.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // A Map's toString produces text such as "{0=2.5, 2=1}".
        intent.putExtra("weightList", getWeightList().toString());

        intent.putExtra("caseList", caseList.toString());

        intent.putExtra("medKey", medKey);
        // 设置结果，并进行传送
        setResult(RESULT_OK, intent);

        // super.onBackPressed is not called; finish ends the activity after the result is set.
        finish();
    }
}
