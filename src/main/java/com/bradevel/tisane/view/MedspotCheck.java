/*
 * Looks up a decoction recipe by code and records which check items were confirmed for it. A code
 * typed with Enter or returned by the scanner goes to recipeInfo, which posts it to endpoint
 * "126", fills the header fields and builds a checkbox list from the comma-separated
 * DREGS_PATROL_ITEMS config. It then ticks the items named in the response's patrolResult. toSave
 * reads the ticks by index from BindBoidAreaAdapter's static selection map and posts them with
 * recipeId and patrolId to "127". allArray, the list rows and that map share index order, so a
 * successful lookup must build the list before a save reads it.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.BindBoidAreaAdapter;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.Employee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 中药点验
 */
public class MedspotCheck  extends BaseActivity {

    private EditText rcEdit;
    private ImageView scanBtn;
    private ImageView backImage;
    private LinearLayout contentLayout;

    private TextView recipe;
    private TextView processType;
    private TextView hospital_name;
    private EditText remarkEdit;

    private ListView checkbox_list;
    private Button saveButton;

    private Employee employee ;
    private LoginActivity.MobileConfig mobileConfig;

    private LinearLayout empty;

    SimpleAdapter simpleAdapter;
    /**
     * Holds the check items built by splitAsArray; its indices are the keys that checkedBoxView
     * writes and toSave reads in BindBoidAreaAdapter.getIsSelected().
     */
    List<JSONObject> allArray = new ArrayList2<>();
    /**
     * Row data handed to the adapter; recipeInfo replaces it with a new list before
     * setAllCheckViews appends to it, so rows from an earlier recipe are not carried over.
     */
    List<Map<String,Object>> allList = new ArrayList<>();

    /**
     * recipeId and patrolId are taken from the "126" response and sent back as they are by toSave;
     * they stay null until a lookup succeeds.
     */
    private Integer recipeId;
    private Integer patrolId;

    /** 返回 */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /** 备注文本框 */
    View.OnKeyListener remarkListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == event.ACTION_DOWN) {
                }
            }
            // Returning false leaves every key, Enter included, to the EditText's default
            // handling.
            return false;
        }
    };

    /** 煎药单号文本框 */
    View.OnKeyListener rcListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Acting only on ACTION_UP runs one lookup per Enter press instead of one each for
                // the down and up events.
                if (event.getAction() == event.ACTION_UP) {


                    // Newlines are stripped from the field before the code is sent as "rc"; if
                    // nothing is left, recipeInfo returns without a request.
                    String currct = rcEdit.getText().toString().replace("\n", "");

                    recipeInfo(currct);

                    // The field is cleared and refocused as soon as the request is started, so the
                    // next code can be entered; the lookup already holds its own copy of the text.
                    rcEdit.setText("");
                    rcEdit.requestFocus();


                }

            }
            return false;
        }
    };


    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.med_spot_check);
        employee = SessionModel.getInstant().employee;
        new LoginActivity();
        // recipeInfo reads DREGS_PATROL_ITEMS from this config, so LoginActivity's static
        // mobileConfig must be set before any lookup.
        mobileConfig = LoginActivity.mobileConfig;

        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);

        rcEdit = (EditText) findViewById(R.id.recipeCode);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rcEdit.setOnKeyListener(rcListener);
        rcEdit.requestFocus();
        preventKeyboard(rcEdit);

        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        // The content panel stays hidden and the empty placeholder shows until a lookup succeeds.
        contentLayout.setVisibility(View.GONE);

        empty = (LinearLayout) findViewById(R.id.empty);
        empty.setVisibility(View.VISIBLE);

        scanBtn = (ImageView)findViewById(R.id.scan_image);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            Intent intent = new Intent();
            @Override
            public void onClick(View v) {
                intent.setClass(MedspotCheck.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is matched in onActivityResult, which passes the scanner's
                // "result" extra to recipeInfo.
                startActivityForResult(intent, 1);
            }
        });

        recipe = (TextView) findViewById(R.id.recipe);
        processType = (TextView) findViewById(R.id.processType);
        hospital_name = (TextView) findViewById(R.id.hospital_name);
        remarkEdit = (EditText) findViewById(R.id.remark);
        remarkEdit.setOnKeyListener(remarkListener);


        checkbox_list = (ListView) findViewById(R.id.checkbox_list);
        checkbox_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap anywhere on the row flips that row's checkbox, and focus then returns to
                // the code field so the next code goes there.
                CheckBox boilBox = (CheckBox) view.findViewById(R.id.boilBox);
                boilBox.setChecked(!boilBox.isChecked());
                rcEdit.requestFocus();
            }
        });

        saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toSave();

            }
        });

    }





    /**
     *  设置复选框列表的数据
     */
    private void setAllCheckViews(){
        // Each item becomes a row keyed "areaName" and "areaId", appended in allArray order, so
        // row position equals the selection-map index.
        int len = allArray.size();
        for(int i=0;i<len;i++){
            Map<String,Object> item = new HashMap<>();
            JSONObject obj = allArray.get(i);
            String name = obj.getString("name");
            int id = obj.getIntValue("id");
            item.put("areaName",name);
            item.put("areaId",id);
            allList.add(item);
        }
        simpleAdapter = new BindBoidAreaAdapter(this
                , allList
                , R.layout.check_box_list_item
                , new String[] { "name","id" }
                , new int[] { R.id.areaName,R.id.areaId });
        checkbox_list.setAdapter(simpleAdapter);

    }

    /**
     * 适配器，设置复选框选中
     */
    private void checkedBoxView(List<JSONObject> patrolResult){
        // Marks index i whenever allArray[i]'s name equals the name of any returned result. For
        // items "A,B,C" and results [{"name":"C"}], only index 2 is set. Null entries are compared
        // as "", and entries are only ever set to true here, never cleared.
        int pLen = allArray.size();
        int mLen = patrolResult.size();
        for(int i=0;i<pLen;i++){
            for(int j=0;j<mLen;j++) {
                JSONObject obj = allArray.get(i);
                JSONObject item = patrolResult.get(j);
                String name = obj.getString("name");
                String pareaName = item == null ? "" : item.getString("name");
                if (name.equals(pareaName)){
                    BindBoidAreaAdapter.getIsSelected().put(i, true);
                }
            }
        }
        // Redraws the rows so the newly set selections appear.
        simpleAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled, so a cancelled scan never reads data.
        if(requestCode==1 && resultCode==RESULT_OK){
            String result = data.getExtras().getString("result");

            recipeInfo(result);

        }
    }

    /**
     * 点验 点保存
     */
    private void toSave() {

        // Ticked items are collected in allArray order and sent as the JSON objects built by
        // splitAsArray.
        List<JSONObject> patrolResultArray = new ArrayList2<>();
        int len = allArray.size();
        String operateComment = remarkEdit.getText().toString();

        for(int i=0;i<len;i++){
            boolean checked = BindBoidAreaAdapter.getIsSelected().get(i);
            if(checked){
                JSONObject obj = allArray.get(i);
                patrolResultArray.add(obj);
            }
        }

        JSONObject params = new JSONObject();
        // The "EI" key carries the current employee's ID, as in the lookup request.
        params.put("EI",  SessionModel.getInstant().employee.getEmployeeId());
        params.put("recipeId",  recipeId);
        params.put("patrolId",  patrolId);
        params.put("patrolResult",  patrolResultArray);
        params.put("operateComment",  operateComment);


        progress("正在查询...");
        post(Constant.URL +"127", params.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }
            @Override
            public void success(String selectResult) {
                if(StringUtils.isNotBlank(selectResult)){
                    JSONObject resultObj = JSON.parseObject(selectResult);
                    // If the response has an error message, the failure sound plays, the code
                    // field is reset, and the panel stays visible, so the ticks are kept.
                    if (MyToast.hasErrorMsg(MedspotCheck.this, resultObj )) {
                        playsong(false);
                        rcEdit.requestFocus();
                        rcEdit.setText("");
                        progress_hide();
                        return;
                    }
                    Log.d("selectResult =========>", resultObj.toJSONString());
                    // The value is turned into text with any double quotes removed, and then
                    // compared with "1".
                    String SF = resultObj.get("SF").toString().replace("\"","");
                    if ("1".equals(SF)){
                        // On success the panel is hidden and the placeholder comes back, so the
                        // next recipe starts from an empty screen. Any other value only plays the
                        // failure sound.
                        contentLayout.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                        showSuccess(resultObj.getString("msg"));
                        playsong(true);
                    }else{
                        playsong(false);
                    }
                }
            }
        });
    }

    /**
     * 点验 查煎药单
     */
    private void recipeInfo(final String currct){
        // An empty code returns without a request or a progress dialog.
        if(currct.equals("")){
            return;
        }


        JSONObject params = new JSONObject();
        params.put("EI",  SessionModel.getInstant().employee.getEmployeeId());
        params.put("rc",  currct);

        progress("正在查询...");
        // Sends the employee ID as "EI" and the code as "rc"; the callback runs the response
        // through the same error and "1" checks as toSave.
        post(Constant.URL +"126", params.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }
            @Override
            public void success(String selectResult) {
                if(StringUtils.isNotBlank(selectResult)){
                    JSONObject resultObj = JSON.parseObject(selectResult);
                    if (MyToast.hasErrorMsg(MedspotCheck.this, resultObj )) {
                        playsong(false);
                        rcEdit.requestFocus();
                        rcEdit.setText("");
                        return;
                    }
                    Log.d("selectResult =========>", resultObj.toJSONString());
                    String SF = resultObj.get("SF").toString().replace("\"","");
                    if ("1".equals(SF)){
                        empty.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                        // A fresh row list is started so setAllCheckViews does not append to the
                        // previous recipe's rows.
                        allList = new ArrayList<>();
                        rcEdit.requestFocus();
                        rcEdit.setText("");
                        playsong(true);

                        JSONObject object = resultObj;
                        // Each header field falls back to empty text when its key is absent, so
                        // nothing from the previous recipe stays on screen.
                        if (null != object){
                            //处方号
                            if (object.containsKey("sysRecipeCode")){
                                recipe.setText("处方号："+ object.get("sysRecipeCode").toString());
                            }else{
                                recipe.setText("");
                            }
                            //代煎类型
                            if (object.containsKey("boilTypeName")){
                                processType.setText(""+ object.get("boilTypeName").toString());
                            }else{
                                processType.setText("");
                            }
                            //医院名称
                            if (object.containsKey("hospitalNickname")){
                                hospital_name.setText(""+ object.get("hospitalNickname").toString());
                            }else{
                                hospital_name.setText("");
                            }
                            //操作备注
                            if (object.containsKey("operateComment")){
                                remarkEdit.setText(object.get("operateComment").toString());
                            }else{
                                remarkEdit.setText("");
                            }

                            //点验地方名称
                            String configStr = mobileConfig.DREGS_PATROL_ITEMS;
                            // The check items come from the comma-separated config rather than
                            // from the response. Their ids are 1-based positions.
                            allArray = splitAsArray(configStr);
                            setAllCheckViews();


                            //处方ID
                            recipeId = object.getInteger("recipeId");
                            //点验ID
                            patrolId = object.getInteger("patrolId");

                            //点验结果
                            boolean selectExit = object.containsKey("patrolResult");
                            int size = allArray.size();
                            // Ticking runs only when the response has patrolResult and the config
                            // gave at least one item.
                            if (selectExit  && size != 0){
                                //点验结果
                                JSONArray patrolResults = object.getJSONArray("patrolResult");
                                final List<JSONObject> checkedArray = patrolResults.toJavaList(JSONObject.class);
                                // The marking is posted to the list view's message queue instead
                                // of running at once. init hands the result list to the anonymous
                                // Runnable.
                                checkbox_list.post(new Runnable() {
                                    private List<JSONObject> checkedArray;
                                    public Runnable init(List<JSONObject> checkedArray) {
                                        this.checkedArray = checkedArray;
                                        return this;
                                    }

                                    @Override
                                    public void run() {
                                        checkedBoxView(checkedArray);
                                    }
                                }.init(checkedArray));

                            }




                        }

                    }else{
                        playsong(false);
                    }
                }
            }
        });
    }




    /**
     * 获得中药点验所需要勾选的向java对象
     * @param str  所有需要勾选的向
     */
    private List<JSONObject> splitAsArray(String str){
        List<JSONObject> ja = new ArrayList<>();

        // For "Pot,Lid" this builds [{"id":1,"name":"Pot"},{"id":2,"name":"Lid"}]. String.split
        // keeps empty middle items such as the one in "a,,b", but it drops trailing empty ones.
        String[] arr = str.split(",");
        int len = arr.length;
        for(int i=0;i<len;i++){
            JSONObject obj = new JSONObject();
            obj.put("id",i+1);
            obj.put("name",arr[i]);
            ja.add(obj);
        }
        return ja;
    }

    /**
     * 显示提示框
     */
    private void showToast(String msg,int textColor){
        // Inflates the custom mytoast layout, colours its text, and shows it for the long
        // duration, centred on screen.
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(msg);
        text.setTextColor(textColor);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


}
