/*
 * Shows the signed-in employee's shipment history and opens a detail screen for a tapped entry.
 * setUpViewAndData builds the layout, attaches a row adapter to the scroll view, and then calls
 * search at once. search posts the employee id to endpoint "124". When the reply's SF flag is "1",
 * it replaces the rows with the reply's "history" array. Tapping a row sends that row, as JSON
 * text, to ShipManageDetail.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ShipManageHistory extends BaseActivity {
    private List<JSONObject> listData = new ArrayList2<JSONObject>();
    private ScrollView requisitionList;
    private ImageView backImage;
    private ListViewWrapper<JSONObject> adapter;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView; Android throws if a
        // feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ship_manage_history);

        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(this.backListener);
        requisitionList = (ScrollView) findViewById(R.id.requisitionList);

        // fillRow copies six string fields of one history entry into the row views and binds a
        // click handler to that row's own JSONObject.
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.ship_manage_history_item) {
            public void fillRow(View vv, final JSONObject data) {
                ((TextView) vv.findViewById(R.id.invoice)).setText(data.getString("orderCode"));
                ((TextView) vv.findViewById(R.id.recipeNum)).setText(data.getString("recipeNum"));
                ((TextView) vv.findViewById(R.id.hospitalName)).setText(data.getString("hospitalNickname"));
                ((TextView) vv.findViewById(R.id.delivery)).setText(data.getString("transferType"));
                ((TextView) vv.findViewById(R.id.stateName)).setText(data.getString("stateName"));
                ((TextView) vv.findViewById(R.id.deliveryPoint)).setText(data.getString("expressSite"));
                vv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.d("selectResul =========>", data.toJSONString());
                        Intent intent = new Intent();
                        intent.setClass(ShipManageHistory.this, ShipManageDetail.class);
                        // The whole row travels as JSON text under "recipeData", so every field
                        // the list entry holds reaches the detail screen.
                        intent.putExtra("recipeData", data.toJSONString());
                        ShipManageHistory.this.startActivity(intent);
                    }
                });
            }
        };
        // An empty list is bound first, so the screen draws before the request has answered.
        adapter.updateDatas(new ArrayList<JSONObject>());

        search();
    }

    /**
     * As a field initializer this runs at construction, before setUpViewAndData, so the listener
     * is already set when it is attached to backImage.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            ShipManageHistory.this.finish();
        }
    };


    private void search(){
        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        progress("正在查询...");
        // The request body carries only "EI". The progress shown just before is hidden in
        // returned.
        post(Constant.URL + "124", params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String resultMsg) {
                if(StringUtils.isNotBlank(resultMsg)){
                    JSONObject result = JSON.parseObject(resultMsg);
                    // On a server error the error sound plays and the rows already shown stay as
                    // they were.
                    if(MyToast.hasErrorMsg(ShipManageHistory.this, result)){
                        playsong(false);
                        return;
                    }
                    // Stripping quotes makes a numeric 1, a string "1" and a quoted "\"1\"" all
                    // compare equal to "1".
                    String SF = result.get("SF").toString().replace("\"", "");
                    if("1".equals(SF)){
                        playsong(true);
                        // The list is reset first, so a reply without "history" clears the screen
                        // instead of keeping the old rows.
                        listData = new ArrayList<JSONObject>();
                        if(result != null && result.containsKey("history")){
                            listData = result.getJSONArray("history").toJavaList(JSONObject.class);
                        }
                        adapter.updateDatas(listData);
                    }else{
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
}
