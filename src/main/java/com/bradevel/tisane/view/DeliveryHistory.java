/*
 * Shows the current employee's order history in a ListView. setUpViewAndData builds an adapter
 * whose fillRow maps each JSON record to the row's text fields, then calls search. search posts
 * the employee id with OP "R" to endpoint "125" and shows a progress indicator, which returned
 * hides. When the reply's SF is "1", refresh takes the "records" array and passes it to the
 * adapter, replacing the rows, and plays the success sound; error replies and other SF values play
 * the failure sound.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The list is filled only by the single search run during setup; there is no paging or manual
 * reload.
 */
public class DeliveryHistory extends BaseActivity {

    private ListView           requisitionList;
    private ImageView backImage;

    private ListViewAdapter<JSONObject> adapter;
    private List<JSONObject>            listData;// 列表数据

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.delivery_history);

        requisitionList = (ListView) findViewById(R.id.requisitionList);

        // fillRow runs for every displayed record; because rows can be recycled, every field is
        // set on each call, including clearing the time when it is absent.
        adapter = new ListViewAdapter<JSONObject>(this, R.layout.delivery_history_item) {
            public void fillRow(View v, JSONObject t) {
                // 订单编号
                TextView code = (TextView) v.findViewById(R.id.code);
                // fastjson getString returns null for a missing key; order code is set directly,
                // while the labelled fields below would show the text "null".
                code.setText(t.getString("orderCode"));
                // 状态
                TextView name = (TextView) v.findViewById(R.id.name);
                name.setText("状态："+ t.getString("stateName"));

                TextView hospital = (TextView) v.findViewById(R.id.hospital_name);
                hospital.setText("医院："+ t.getString("hospitalNickname"));
                TextView department = (TextView) v.findViewById(R.id.department);
                department.setText("科室："+ t.getString("department"));
                // The sign-off time row is set only when present and cleared otherwise.
                TextView time = (TextView) v.findViewById(R.id.time);
                if(t.getString("receiveTimeStr")!=null){
                    time.setText("签收时间："+ t.getString("receiveTimeStr"));}
                else {
                    time.setText("");}
            }
        };

        requisitionList.setAdapter(adapter);
        backImage=(ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 搜索数据
        search();
    }

    /**
     * Formats epoch milliseconds with a SimpleDateFormat in the device's default locale and time
     * zone, e.g. pattern "yyyy-MM-dd" with 0 gives "1970-01-01" in a UTC zone and may differ in
     * others.
     */
    public static String getDateToString(long milSecond, String pattern) {
        Date date = new Date(milSecond);
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(date);
    }
    // 开始搜索
    private void search() {
        JSONObject jo = new JSONObject();
        // Request body is {"EI": employeeId, "OP": "R"}.
        jo.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        jo.put("OP", "R");

        // The progress indicator shown here is hidden in the callback's returned method.
        progress("正在查询...");

        post(Constant.URL + "125", jo.toJSONString(), new HttpCallback() {
            public void success(String result) {
                // A blank reply is ignored without any sound or message, leaving the list as it
                // was.
                if (StringUtils.isNotBlank(result)) {
                    JSONObject resultJson = JSON.parseObject(result);
                    if (MyToast.hasErrorMsg(DeliveryHistory.this, resultJson)) {
                        playsong(false);
                        return;
                    }

                    // get returns the raw value, so both the number 1 and the string "1" become
                    // "1" here; a missing SF would throw.
                    String selectResult = resultJson.get("SF").toString().replace("\"", "");
                    Log.d("result =====>",resultJson.toJSONString());
                    if ("1".equals(selectResult)) {
                        refresh(resultJson);

                    } else {
                        playsong(false);
                    }

                }
            }
            public void returned() {
                progress_hide();
            }
        });
    }

    /**
     * 重新加载列表
     */
    private void refresh(JSONObject resultJson) {
        // When records is absent, refresh does nothing: the list is left unchanged and no sound
        // plays, even though SF was "1".
        if(resultJson.getJSONArray("records")!=null)
        {   List<JSONObject> data = resultJson.getJSONArray("records").toJavaList(JSONObject.class);
            playsong(true);
            // listData keeps a reference to the latest records alongside the adapter.
            listData = data;
            adapter.updateDatas(listData);}

    }



}
