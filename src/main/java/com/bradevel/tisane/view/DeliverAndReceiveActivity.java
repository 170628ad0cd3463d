/*
 * Runs a scan-and-collect screen whose title and server endpoints depend on the integer "type"
 * passed in the launching intent. A code arrives either from the Enter key in rcEdit or from the
 * CodeScanner activity. recipeInfo posts each code to the search endpoint and appends the returned
 * record to list, using uniCheckMap to reject an rc already present. The item count and ListView
 * are rebuilt after every change. The confirm button posts the employee id plus every entry's rId
 * and q to the save endpoint, and clears the collection when the reply's SF is "1".
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.DeliverReceiveListAdapter;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.NoFastUtil;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both input paths feed recipeInfo, and both the search and save callbacks write the shared static
 * Constant.SF before testing it.
 */
public class DeliverAndReceiveActivity extends BaseActivity{
    private TextView           titleText;

    private ImageView          backImage;

    private EditText           rcEdit;    // 处方标签码

    private Button             scanBtn;   // 扫描按钮

    private TextView           recipeCount;     //处方数量TextView

    private Button confirmButton;//确认按钮

    private ListView drlist;

    /**
     * Read once in setUpViewAndData from Constant.ACTIVITY_KEY, defaulting to 4; 3 selects the
     * "上架" title, and any value other than 4 selects the second pair of endpoints.
     */
    private int type;//上架/配送


    /**
     * One map per accepted record, with keys rId, rc, rn and q; it backs the list adapter and is
     * the only source of the save payload, so it must stay in step with uniCheckMap.
     */
    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    // 用来判断该处方是否已在列表中
    HashMap<String, String> uniCheckMap = new HashMap<String, String>();

    /**
     * 返回事件监听
     */
    private OnClickListener backListener=new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     *处方回车事件
     */
    OnKeyListener rcListener = new OnKeyListener() {

        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Acting only on ACTION_UP runs one lookup per Enter press rather than one for the
            // down and one for the up event; returning false still lets the EditText handle the
            // key itself.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                // Any newline the Enter key put into the field is stripped so it is not sent as
                // part of the code.
                String info = rcEdit.getText().toString().replace("\n", "");
                recipeInfo(info);
            }

            return false;
        }

    };
    /**
     * 上架/配送 保存事件
     */
    OnClickListener confirmButtonListener=new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no collected entries there is nothing to save, so no request is made.
            if (list.size()==0)return;
            // When NoFastUtil reports a rapid repeat tap, the save is refused with a toast so the
            // same batch is not posted twice in quick succession.
            if (NoFastUtil.isFastClick()) {
                TcmApplication.toast("操作过快,请稍后再试");
                return;
            }
    // Payload shape is {"em": employeeId, "idArray": [{"rId": "...", "q": "..."}, ...]}; values
    // are concatenated onto "" so each is sent as text, and a missing key becomes "null".
    JsonObject jsonObject=new JsonObject();

            jsonObject.addProperty("em", SessionModel.getInstant().employee.getEmployeeId());
    JsonArray jsonArray=new JsonArray();
    for(Map<String,Object> map:list){
            JsonObject jsonObject1=new JsonObject();
            jsonObject1.addProperty("rId",""+map.get("rId"));
            jsonObject1.addProperty("q",""+map.get("q"));
            jsonArray.add(jsonObject1);

    }
            jsonObject.add("idArray", jsonArray);
            HttpUtils.post(Constant.URL + getSaveApi(), jsonObject.toString(),
                    result -> {
                        // Server-reported errors are shown by MyToast and end the callback before
                        // SF is read.
                        if (MyToast.hasErrorMsg(DeliverAndReceiveActivity.this, result)) return;
                        // toString on a Gson string element keeps its JSON quotes, so "\"1\""
                        // becomes "1" only after the quotes are removed; a missing SF would throw
                        // here.
                        Constant.SF = result.getAsJsonObject().get("SF").toString().replace("\"", "");
                        // Any SF other than "1" keeps the collected list, so the user can retry
                        // the save without rescanning.
                        if ("1".equals(Constant.SF)) {
                            initText();
                            clearData();
                            showToast("保存成功",Color.GREEN);
                        }
                        // Focus returns to the code field whether or not the save succeeded, ready
                        // for the next entry.
                        rcEdit.requestFocus();
                    });
        }
    };
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
    // The window feature has to be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_deliver_receive);
    titleText=(TextView) findViewById(R.id.titleText);
    drlist=(ListView) findViewById(R.id.drlist);
    backImage=(ImageView) findViewById(R.id.backImage);
    rcEdit = (EditText) findViewById(R.id.rcEdit);
    rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
    backImage.setOnClickListener(backListener);
    rcEdit.setOnKeyListener(rcListener);
    scanBtn = (Button) findViewById(R.id.scan_btn);
    scanBtn.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(DeliverAndReceiveActivity.this, CodeScanner.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 is the value onActivityResult checks to route the scanned text into
            // recipeInfo.
            startActivityForResult(i, 1);
        }
    });
    recipeCount =(TextView) findViewById(R.id.recipeCount);
   confirmButton=(Button) findViewById(R.id.confirmButton);
    confirmButton.setOnClickListener(confirmButtonListener);
        // With no extra supplied, type is 4, giving the "配送" title and the first endpoint of each
        // pair.
        type = getIntent().getIntExtra(Constant.ACTIVITY_KEY,4);
        if(type==3){
        titleText.setText("上架");
        }else{
            titleText.setText("配送");
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            // The scanner's text is read from the "result" extra; cancelled or failed scans are
            // ignored.
            recipeInfo(data.getExtras().getString("result"));
        }
    }

    /**
     * 查询处方数据
     */
    private void recipeInfo(final String currct) {
        // 防止给主机传空字符串
        rcEdit.setText("");
        // The field is cleared before this check, so an empty submission clears the input and
        // stops without a request.
        if (currct.equals("")) {
            return;
        }


        JsonObject obj = new JsonObject();
        obj.addProperty("rc", currct);

        // The reply is checked in order: a voided state first, then general errors, then a missing
        // SF, then duplicates, and only then is the record appended.
        HttpUtils.post(Constant.URL + getSearchAPi(), obj.toString(),
                result -> {
                    rcEdit.requestFocus();
                    initText();
                    JsonObject object = result.getAsJsonObject();
                    Log.e("object ",object.toString());
                    if(object.has("state")){
                        // State "999" is tested before MyToast.hasErrorMsg, so a voided code
                        // empties the whole collection and plays the invalid sound even if the
                        // reply would also count as an error.
                        if("999".equals(object.get("state").getAsString())) {
                            initText();
                            clearData();
                            showError("处方已作废",false);
                            TcmApplication.play(R.raw.invalid_recipe);

                            return;
                        }
                    }
                    if (MyToast.hasErrorMsg(DeliverAndReceiveActivity.this, result)) {
                        return;
                    }
                   // A reply without SF is treated as "not found" rather than reaching the SF read
                   // below, which would throw on null.
                   if(object.get("SF")==null){
                       showToast("没有找到该处方",Color.RED);
                       return;
                   }
                    Constant.SF = object.get("SF").toString().replace("\"", "");
                    if ("1".equals(Constant.SF)) {
                        String rc=object.getAsJsonObject().get("rc").getAsString();
                       // Duplicates are judged by the rc returned by the server, not by the typed
                       // or scanned string, so two inputs resolving to the same rc are caught.
                       if(uniCheckMap.containsKey(rc)){
                           showToast("该处方已在列表中",Color.RED);
                           return;
                       }else {
                           HashMap<String, Object> map = new HashMap<String, Object>();
                           map.put("rId", object.getAsJsonObject().get("rId").getAsString());
                           map.put("rc", rc);
                           map.put("rn", object.getAsJsonObject().get("rn").getAsString());
                           map.put("q", object.getAsJsonObject().get("q").getAsString());
                           // uniCheckMap is used as a set; key and value are both rc.
                           uniCheckMap.put(rc,rc);
                           list.add(map);
                           // The count is the list size after the append, e.g. "3" once a third
                           // distinct code is accepted.
                           String s = String.valueOf(list.size());
                          recipeCount.setText(s) ;
                           // A new adapter is built from the same list each time instead of
                           // notifying an existing one, which redraws every row.
                           DeliverReceiveListAdapter adapter = new DeliverReceiveListAdapter(DeliverAndReceiveActivity.this, list, R.layout.deliver_receive_list,
                                   new String[]{"rc", "rn", "q"}, new int[]{R.id.rcText, R.id.nameText, R.id.numberText});
                           drlist.setAdapter(adapter);
                       }
                    }
                });
    }


    private void initText() {
        rcEdit.setText("");
    }
    //清空数据
private void clearData(){
    // Both collections are cleared together so the duplicate check cannot block an rc that is no
    // longer shown.
    uniCheckMap.clear();
    list.clear();
    // After clearing, the count shows "0" and the empty adapter blanks the list.
    String s = String.valueOf(list.size());
    recipeCount.setText(s) ;
    DeliverReceiveListAdapter adapter = new DeliverReceiveListAdapter(DeliverAndReceiveActivity.this, list, R.layout.deliver_receive_list,
            new String[]{"rc", "rn", "q"}, new int[]{R.id.rcText, R.id.nameText, R.id.numberText});
    drlist.setAdapter(adapter);
}

    /**根据类型获取查询接口
     */
    private String getSearchAPi(){
        // Type 4 uses "49" and every other type uses "51", so type 3 searches "51".
        if(type==4){

        return "49";}
        return "51";

    }
    private String getSaveApi(){
        // Mirrors getSearchAPi: type 4 saves to "50", every other type to "52".
        if(type==4){

            return "50";}
        return "52";

    }
    /**
     * Shows msg in the R.layout.mytoast view with the given text colour, centred on screen for the
     * long duration.
     */
    private void  showToast(String msg,int color){
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast,null);
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(msg);
        text.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        //显示位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        //显示
        toast.show();

    }
}
