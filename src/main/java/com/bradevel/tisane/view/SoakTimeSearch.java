/*
 * Looks up soak status by waiting area or by bucket code. On start, the waiting areas are loaded
 * into a spinner, and hnameids maps each area name to its id. Selecting an area or tapping refresh
 * posts areaWaitId and lists that area's buckets. A typed or scanned bucket code goes through
 * search, sendHttp and handler, and tapping a list row goes through getDetailData. Both of these
 * bucket paths end in a SoakTimeSearchDialog with the bucket's details. Bucket-code and area
 * queries share endpoint "67", and the body field decides which kind of reply comes back.
 */
package com.bradevel.tisane.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.NetUtil;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.SoakListAdapter;
import com.bradevel.tisane.util.SoakSearchDetail;
import com.bradevel.tisane.util.SoakSearchItem;
import com.bradevel.tisane.util.SoakTimeSearchDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SoakTimeSearch extends BaseActivity {
    private ImageView backImage;
    private EditText soakEdit;
    private ImageView refreshImage;
    private Button scan_btn;
    private ListView listView;
    private TextView bucketNum;
    private Spinner spinner;
    private ProgressDialog pd;
    private ArrayAdapter adapter;
    private TextView empty_tips;
    /**
     * Number of rows shown by the last fillData call.
     */
    private int num = 0;
    /**
     * Id of the area currently selected in the spinner; 0 means no area has been chosen yet, and
     * getAreaBuckets refuses that value.
     */
    private int idValue = 0;
    /**
     * Maps area display name to area id. If two areas share a name, the later id replaces the
     * earlier one, and both spinner entries then resolve to that id.
     */
    Hashtable<String,Integer> hnameids = new Hashtable<String,Integer>();

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_soak_search);
        initalViews();
        getInitialData();
        pd = new ProgressDialog(SoakTimeSearch.this);
        soakEdit.requestFocus();
        preventKeyboard(soakEdit);
        soakEdit.setOnKeyListener(onKey);
        backImage.setOnClickListener(backonClickListener);
        refreshImage.setOnClickListener(refreshClickListener);
        scan_btn.setOnClickListener(scanOnClickListener);
        // The bucket code is read back from the tapped row's bucket_code view, which fillData
        // bound from the "bucketCode" key.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView titleTextView = (TextView)view.findViewById(R.id.bucket_code);
                String str = (String)titleTextView.getText();
                getDetailData(str);
            }
        });
    }

    /**
     * Handles the reply to a bucket-code query. The edit box is cleared before any check, so it is
     * emptied even when the reply is null or an error.
     */
    private void handler(String result){
        try {
            soakEdit.setText("");
            if (result == null) return;
            JSONObject responseObject = new JSONObject(result);
            JsonParser parser = new JsonParser();
            // The same text is parsed twice: once with Gson for the shared error check, and once
            // with org.json for SF and the detail fields.
            JsonObject json = parser.parse(result).getAsJsonObject();
            if(MyToast.hasErrorMsg(SoakTimeSearch.this, json)) {
                return ;
            }
            // getString returns the value without quotes, so no stripping is needed here, unlike
            // the Gson paths.
            String SF = responseObject.getString("SF");
            if(SF.equals("1")){
                // The detail fields sit at the top level of this reply, whereas the getDetailData
                // reply nests them under "data".
                SoakSearchDetail soakSearchDetail= new Gson().fromJson(responseObject.toString(), SoakSearchDetail.class);
                String bucketCode = soakSearchDetail.getBucketCode();
                String soakState = soakSearchDetail.getSoakState();
                String startSoakTime = soakSearchDetail.getStartSoakTime();
                String soakTime = soakSearchDetail.getSoakTime();
                String areaName = soakSearchDetail.getAreaName();
                int time = soakSearchDetail.getTime();
                String sysRecipeCode = soakSearchDetail.getSysRecipeCode();
                //展示弹窗
                final SoakTimeSearchDialog myDialog = new SoakTimeSearchDialog(SoakTimeSearch.this);
                myDialog.show();
                myDialog.showInfo(bucketCode,sysRecipeCode,areaName,soakState,time,startSoakTime,soakTime);
                myDialog.setBtn(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myDialog.dismiss();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //根据桶号查询信息
    private void getDetailData(String ss) {
        // Posts to endpoint "81" with the code from the tapped row. The callback gets a Gson
        // element, and the quotes that toString leaves on SF are removed before comparing.
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("bucketCode",ss);
        HttpUtils.post(Constant.URL + "81", jsonBody.toString(), response -> {
            JsonObject responseBody = response.getAsJsonObject();
            Log.e("object ", responseBody.toString());
            if (MyToast.hasErrorMsg(SoakTimeSearch.this, response)) {
                return;
            }
            String SF = responseBody.get("SF").toString().replace("\"", "");
            if (SF.equals("1")) {
                // On success the bucket details are expected in a "data" object; they are shown in
                // a new dialog that its button dismisses.
                JsonObject data = (JsonObject) responseBody.get("data");
                SoakSearchDetail soakSearchDetail= new Gson().fromJson(data.toString(), SoakSearchDetail.class);
                String bucketCode = soakSearchDetail.getBucketCode();
                String soakState = soakSearchDetail.getSoakState();
                String startSoakTime = soakSearchDetail.getStartSoakTime();
                String soakTime = soakSearchDetail.getSoakTime();
                String areaName = soakSearchDetail.getAreaName();
                int time = soakSearchDetail.getTime();
                String sysRecipeCode = soakSearchDetail.getSysRecipeCode();
                //展示弹窗
                final SoakTimeSearchDialog myDialog = new SoakTimeSearchDialog(SoakTimeSearch.this);
                myDialog.show();
                myDialog.showInfo(bucketCode,sysRecipeCode,areaName,soakState,time,startSoakTime,soakTime);
                myDialog.setBtn(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myDialog.dismiss();
                    }
                });
            }
        });
    }
    private void initalViews(){
        backImage = findViewById(R.id.backImage);
        refreshImage = findViewById(R.id.refresh);
        soakEdit = findViewById(R.id.soakEdit);
        scan_btn = findViewById(R.id.scan_btn);
        soakEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        spinner = findViewById(R.id.spinner);
        bucketNum = findViewById(R.id.bucket_num);
        listView = findViewById(R.id.listView);
        empty_tips = findViewById(R.id.empty_tips);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle b = data.getExtras(); //data为扫码界面回传的Intent
            String str = b.getString("result");//str即为回传的值
            soakEdit.setText(str);
            search();
        }
    }

    private void getInitialData() {
        final List<String> lst = new ArrayList<String>();
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("EI",SessionModel.getInstant().employee.getEmployeeId());
        // Endpoint "71" returns the waiting areas for the employee id.
        HttpUtils.post(Constant.URL + "71", jsonObject.toString(), object -> {
            if(MyToast.hasErrorMsg(SoakTimeSearch.this, object)) {
                return;
            }
            Log.d("initial=>",object.toString());
            JsonObject obj = object.getAsJsonObject();
            String SF = obj.get("SF").toString().replace("\"","");
            if(SF.equals("1")){
                // Only an "array" sent as an empty string stops here; an empty JSON array passes
                // and leaves the spinner empty.
                String ar = obj.get("array").toString().replace("\"","");
                if(ar.length()==0){
                    return ;
                }
                JsonArray array =obj.getAsJsonArray("array");
                for (int i = 0; i < array.size(); i++) {
                    // This local idValue is separate from the field, which changes only when the
                    // spinner selection changes.
                    int idValue = array.get(i).getAsJsonObject().get("areaWaitId").getAsInt();
                    String nameValue = array.get(i).getAsJsonObject().get("areaWaitName").getAsString();
                    hnameids.put(nameValue,idValue);
                    lst.add(nameValue);
                    if(lst.size()>0){
                        // A new adapter built on lst is set for each area added, so after the loop
                        // the spinner holds all of them in reply order.
                        adapter = new ArrayAdapter<String>(SoakTimeSearch.this,R.layout.soak_search_spin_wrapper,lst);
                        adapter.setDropDownViewResource(R.layout.item_soak_search_spin_select);
                        spinner.setAdapter(adapter);
                        spinner.setOnItemSelectedListener(new ItemsSelectedListener());
                    }
                }
            } else {
                MyToast.showWarning(SoakTimeSearch.this, ("" + obj.get("errMsg")).replace("\"", ""), Color.RED);
            }
        });
    }
    private class ItemsSelectedListener implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String name = (String) spinner.getSelectedItem();
            // Unboxes the id stored for the selected name, and that id becomes the one used by
            // refresh.
            idValue = hnameids.get(name);
            // 第一次进页面也会触发OnItemSelectedListener，所以在这里处理头一次的请求
            getAreaBuckets(idValue);
            System.out.println("idValue==>"+idValue);
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reloads the currently selected area; before any selection, idValue is 0 and an error
            // is shown instead.
            getAreaBuckets(idValue);
        }
    };
    //返回按钮事件
    private View.OnClickListener backonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    //扫描按钮监听事件
    private View.OnClickListener scanOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // 到达扫描界面
            intent.setClass(SoakTimeSearch.this, CodeScanner.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
        }
    };
    View.OnKeyListener onKey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_ENTER)
                    && (event.getAction() == KeyEvent.ACTION_UP)) {
                // 点击的时候会触发两次回调，先响应DOWN，当松开的时候在响应UP,这样code=66的时候会响应两次
                // 所以判断事件类型的时候必须为UP
                return search();
            }
            return false;
        }
    };
    private boolean search() {

        pd.setMessage("正在查询，请稍后..");
        pd.show();
        // The progress dialog is cancelled on both branches, so it is only briefly visible; the
        // request itself runs without a dialog.
        if (NetUtil.isNetworkAvailable(SoakTimeSearch.this)) {
            pd.cancel();
            sendHttp();
        }else{
            pd.cancel();
            MyToast.showWarning(this, "网络异常", Color.RED);
        }
        // Always returns false, so the Enter event is never consumed by this listener.
        return false;
    }
    public void sendHttp(){
        // 这里通过post提交桶号查询
        try {
            JSONObject jsonBody = new JSONObject();
            // Sends the edit box text as it is, without trimming; the reply goes to handler.
            jsonBody.put("bucketCode", soakEdit.getText().toString());
            post(
                    Constant.URL + "67",
                    jsonBody.toString(), new HttpCallback() {
                        @Override
                        public void success(String response) {
                            handler(response);
                        }
                        @Override
                        public void returned() {

                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Turns each area bucket into a map whose keys match, in order, the row view ids passed to
     * SoakListAdapter.
     */
    private void fillData(JsonArray myJsonArray) {
        int size = myJsonArray.size();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            JsonObject city = myJsonArray.get(i).getAsJsonObject();
            if (city != null) {
                SoakSearchItem soakSearchItem= new Gson().fromJson(city.toString(), SoakSearchItem.class);
                String bucketCode = soakSearchItem.getBucketCode();
                String soakState = soakSearchItem.getSoakState();
                String sysRecipeCode = soakSearchItem.getSysRecipeCode();
                int time = soakSearchItem.getTime();
                map.put("bucketCode", bucketCode);
                map.put("soakState",soakState);
                map.put("time",time);
                map.put("sysRecipeCode",sysRecipeCode);
                list.add(map);
            }
        }
        // The key list and the id list pair up by position: bucketCode goes to bucket_code,
        // soakState to soak_tips, time to soak_tips_time, and sysRecipeCode to sysRecipeCode.
        SoakListAdapter soakListAdapter = new SoakListAdapter(SoakTimeSearch.this, list, R.layout.soakbucketlist, new String[]{"bucketCode","soakState","time","sysRecipeCode"}, new int[]{R.id.bucket_code, R.id.soak_tips, R.id.soak_tips_time, R.id.sysRecipeCode});
        listView.setAdapter(soakListAdapter);
        // The count shown is the number of rows actually added.
        num = list.size();
        bucketNum.setText(num+"");
    }

    // 后台返回信息，并填充数据
    private void getAreaBuckets(int id) {
        // 扫描桶接口
        JsonObject jsonBody = new JsonObject();

        // 0 is the "nothing selected" value of idValue, so no request is sent for it.
        if (id == 0) {
            showError("没有选择待行区");
            return;
        }
        jsonBody.addProperty("areaWaitId", id);
        post(Constant.URL + "67", jsonBody.toString(), new HttpCallback() {
            @Override
            public void success(String response) {
                // Gson returns null for a null reply, and that case and a reply without SF are
                // both ignored without a message.
                JsonObject object = new Gson().fromJson(response, JsonObject.class);
                if (object == null || !object.has("SF")) {
                    return;
                }
                String SF = object.get("SF").toString().replace("\"", "");
                Log.e("object ", object.toString());
                if (SF.equals("1")) {
                    // An "array" given as an empty string shows the empty tip and a count of "0";
                    // an empty JSON array instead goes to fillData, which also sets the count to 0
                    // but leaves the list visible.
                    String ar = object.get("array").toString().replace("\"", "");
                    if (ar.length() == 0) {
                        empty_tips.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        bucketNum.setText("0");
                        return;
                    } else {
                        empty_tips.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        JsonArray arr = object.getAsJsonArray("array");
                        fillData(arr);
                    }
                } else {
                    // Shows the server's errMsg with its quotes removed; a missing errMsg is shown
                    // as "null".
                    MyToast.showWarning(SoakTimeSearch.this, ("" + object.get("errMsg")).replace("\"", ""), Color.RED);
                }
            }

            @Override
            public void returned() {
            }
        });
    }
}
