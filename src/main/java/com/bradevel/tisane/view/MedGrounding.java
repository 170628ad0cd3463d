/*
 * Records that a medicine has been put on a shelf in a chosen warehouse. On start it posts type 1
 * to URL+"132"; when SF is "1" the returned warehouses fill ckSpinner behind a placeholder with id
 * 0. Picking a warehouse clears the form. Tapping med_edit opens MedSelect, whose callback fills
 * the medicine, standard and storage location. A shelf code entered with Enter or returned by
 * CodeScanner goes into groundingCode. updateState then shows footer on a match or footer2 on a
 * mismatch. The buttons call toGrounding, which either finishes locally (666) or posts the
 * shelving request to URL+"134".
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MedGrounding extends BaseActivity {
    private Spinner ckSpinner;
    /**
     * Spinner labels in display order, the placeholder first.
     */
    private ArrayList<String> ckSpinnerlist = new ArrayList<String>();
    /**
     * Selected warehouse id; 0 or null means no warehouse chosen, which med_edit refuses.
     */
    private Integer ckSpinnerId;
    /**
     * Keyed by label, so two warehouses with the same name end up sharing the later id.
     */
    private Map<String, Integer> ckIds= new HashMap<String,Integer>();
    /**
     * Warehouses from the "132" response, reshaped into label/value objects for setSelectValue.
     */
    private JsonArray ckDate = new JsonArray();

    private TextView med_edit;
    private EditText shelf_edit;
    private TextView medicine_name;
    private Integer medicineId;

    private TextView standards;
    private Integer standardId;

    private TextView warehouseCode;
    private TextView groundingCode;

    private Button groundingBtn;
    private Button updateGroundingBtn;
    private Button addGroundingBtn;
    private ImageView backImage;
    private ImageView scanImage;
    private LinearLayout footer;
    private LinearLayout footer2;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.med_grounding);

        ckSpinner = findViewById(R.id.ckSpinner);

        med_edit = findViewById(R.id.med_edit);
        med_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ckSpinnerId == null || ckSpinnerId == 0) {
                    showError("仓库不能为空!");
                    med_edit.setText("");
                    return;
                }

                startActivity(new Intent(MedGrounding.this, MedSelect.class));
                // The callback clears the med_edit text, copies each field only when MedSelect's
                // data contains it, then rechecks the shelf-code match.
                MedSelect.selectCallBack(ckSpinnerId, data -> {
                    med_edit.setText("");
                    if (data.getString("medicineName") != null){
                        medicine_name.setText(data.getString("medicineName"));
                        medicineId = data.getIntValue("medicineId");
                    }
                    if (data.getString("standardName") != null){
                        standards.setText(data.getString("standardName"));
                        standardId = data.getIntValue("standardId");
                    }
                    if (data.getString("storageLocation") != null) {
                        warehouseCode.setText(data.getString("storageLocation"));
                    }
                    updateState();

                });
            }
        });

        shelf_edit = findViewById(R.id.shelf_edit);
        // Both the down and the up event of Enter are consumed, but the search runs only on up, so
        // one press searches once.
        shelf_edit.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode==KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    shelfSearch();
                }
                return true;
            }
            return false;
        });

        medicine_name = findViewById(R.id.medicine_name);
        standards = findViewById(R.id.standards);
        warehouseCode = findViewById(R.id.warehouseCode);
        groundingCode = findViewById(R.id.groundingCode);

        groundingBtn = findViewById(R.id.groundingBtn);
        groundingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 666 takes the local-only branch of toGrounding; 1 and 2 are sent to the server
                // as shelvesType.
                toGrounding(666);
            }
        });
        updateGroundingBtn = findViewById(R.id.updateGroundingBtn);
        updateGroundingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toGrounding(1);
            }
        });
        addGroundingBtn = findViewById(R.id.addGroundingBtn);
        addGroundingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toGrounding(2);
            }
        });

        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scanImage = findViewById(R.id.scan_image);
        scanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MedGrounding.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is the one onActivityResult waits for.
                startActivityForResult(intent, 1);
            }
        });

        footer = (LinearLayout)findViewById(R.id.footer);
        footer2 = (LinearLayout)findViewById(R.id.footer2);

        ParamMap paramMap = new ParamMap();
        paramMap.attr("type",1);
        HttpUtils.post(Constant.URL+"132",paramMap.toJSONString(),jsonElement -> {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // Stores the quote-stripped SF in the shared Constant.SF; only "1" fills the spinner,
            // otherwise setSelectValue is never called.
            Constant.SF = jsonObject.get("SF").toString().replace("\"","");
            if("1".equals(Constant.SF)){
                JsonArray jsonArray = jsonObject.get("list").getAsJsonArray();
                for(int i=0;i<jsonArray.size();i++){
                    JsonObject warehouse=jsonArray.get(i).getAsJsonObject();
                    JsonObject object = new JsonObject();
                    object.addProperty("label",warehouse.get("name").getAsString());
                    object.addProperty("value",warehouse.get("id").getAsInt());
                    ckDate.add(object);
                }
                Log.d("spinner===>",ckDate.toString());
                setSelectValue(ckSpinner,ckSpinnerlist,ckIds,ckDate);
            }
        });
    }


    /**
     * Builds the label list and the label-to-id map, attaches the adapter and listener, and starts
     * on the placeholder with ckSpinnerId 0.
     */
    protected void setSelectValue(Spinner spinner, ArrayList list, Map<String, Integer> ids, JsonArray array){
        if(array.size() != 0){
            // The placeholder with value 0 is put first, so position 0 maps to "no warehouse".
            JsonArray jsonArray=new JsonParser().parse("[{\"label\":请选择仓库,\"value\":0}]").getAsJsonArray();
            jsonArray.addAll(array);
            for(int i=0;i<jsonArray.size();i++){
                int value=jsonArray.get(i).getAsJsonObject().get("value").getAsInt();
                String label=jsonArray.get(i).getAsJsonObject().get("label").getAsString();
                ids.put(label,value);
                list.add(label);
                Log.d("spinner===>",list.toString());
            }
        }
        // The adapter is set even when the array is empty, leaving the spinner with no entries.
        ArrayAdapter adapter=new ArrayAdapter(this, R.layout.bucket_bind_spin_wrapper, list);
        adapter.setDropDownViewResource(R.layout.item_requisition_bind_spin_select);
        spinner.setAdapter(adapter);
        MedGrounding.SelectedListener selectedListener=new MedGrounding.SelectedListener();
        selectedListener.setData(spinner,ids);
        spinner.setOnItemSelectedListener(selectedListener);
        ckSpinner.setSelection(0);
        ckSpinnerId = 0;
    }

    /*仓库选择监听事件*/
    private class SelectedListener implements AdapterView.OnItemSelectedListener {
        private Spinner spinner;
        private Map<String, Integer> ids;

        public void setData(Spinner spinner, Map<String, Integer> ids) {
            this.spinner = spinner;
            this.ids = ids;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String selected = (String) spinner.getSelectedItem();
            ckSpinnerId = ids.get(selected);
            reset();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner's "result" extra is handled as if it had been typed and Enter pressed.
        if (requestCode == 1 && data != null) {
            if (data.getExtras() != null) {
                Bundle bundle = data.getExtras();
                shelf_edit.setText(bundle.getString("result"));
                shelfSearch();
            }
        }
    }
    /**
     * Waits until both a medicine and a shelf code are present, then tests whether the storage
     * location contains the code, ignoring case. Example: location "A-01-03" with code "a-01"
     * matches, so the code turns black and footer shows; code "B-02" turns red and footer2 shows.
     */
    private void updateState(){
        if(StringUtils.isBlank(medicine_name.getText()) || StringUtils.isBlank(groundingCode.getText())){
            return;
        }
        boolean isMatch = warehouseCode.getText().toString().toLowerCase().contains(
                groundingCode.getText().toString().toLowerCase());
        groundingCode.setTextColor(isMatch ? Color.BLACK : Color.RED);
        footer.setVisibility(isMatch ? View.VISIBLE : View.GONE);
        footer2.setVisibility(isMatch ? View.GONE : View.VISIBLE);

    }


    /**
     * Blank input is ignored; otherwise the trimmed code moves to groundingCode and the field
     * empties for the next entry.
     */
    private void shelfSearch(){        // 获取输入的货位码
        String barcode = shelf_edit.getText() == null ? "" : shelf_edit.getText().toString().trim();
        // 判断输入是否为空
        if (StringUtils.isBlank(barcode)) {
            return;
        }
        groundingCode.setText(barcode);
        shelf_edit.setText("");

        updateState();
    }

    /**
     * Clears every text field, hides both footers and zeroes the medicine and standard ids;
     * ckSpinnerId is left as is.
     */
    private void reset(){
        med_edit.setText("");
        shelf_edit.setText("");
        medicine_name.setText("");
        standards.setText("");
        warehouseCode.setText("");
        groundingCode.setText("");
        footer.setVisibility(View.GONE);
        footer2.setVisibility(View.GONE);

        standardId = medicineId = 0;

    }
    /*上架*/
    private void toGrounding(int type){
        // No request is sent on this path: it calls playsong(true), shows the success text, clears
        // the form and returns the spinner to the placeholder.
        if(type == 666) {
            playsong(true);
            showSuccess(medicine_name.getText().toString()+standards.getText().toString()+"上架成功！");
            reset();
            ckSpinner.setSelection(0,true);
            ckSpinnerId = 0;
            return;
        }

        // The payload carries the session employee id as EI, the button's type, the selected
        // warehouse, medicine and standard ids, and the shelf code as storageLocation.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        jsonObject.put("shelvesType",type);
        jsonObject.put("warehouseId",ckSpinnerId);
        jsonObject.put("medicineId",medicineId);
        jsonObject.put("standardId",standardId);
        jsonObject.put("storageLocation",groundingCode.getText());


        // The progress indicator is closed by progress_hide in returned().
        progress("正在查询...");
        post(Constant.URL +"134", jsonObject.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                // A blank response does nothing; an error message reported by MyToast.hasErrorMsg
                // calls playsong(false) and stops.
                if (StringUtils.isNotBlank(result)) {
                    JSONObject jsonObject = JSON.parseObject(result);
                    if(MyToast.hasErrorMsg(MedGrounding.this, jsonObject)) {
                        playsong(false);
                        return;
                    }
                    // SF with quotes stripped; "1" means success, anything else calls
                    // playsong(false) and keeps the form.
                    String sf = jsonObject.get("SF").toString().replace("\"", "");
                    Log.d("result =====>", jsonObject.toJSONString());
                    if ("1".equals(sf)) {
                        playsong(true);
                        // An optional server msg is shown before the fixed success text.
                        if(jsonObject.containsKey("msg") && jsonObject.getString("msg") != null){
                            showSuccess(jsonObject.getString("msg"));
                        }

                        showSuccess(medicine_name.getText().toString()+standards.getText().toString()+"上架成功！");
                        reset();
                        ckSpinner.setSelection(0,true);
                        ckSpinnerId = 0;
                    } else {
                        playsong(false);
                    }
                }
            }
            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    /**
     * A single-method callback that receives one fastjson JSONObject.
     */
    public interface SelectHandler {
        void handle(JSONObject data);
    }
}
