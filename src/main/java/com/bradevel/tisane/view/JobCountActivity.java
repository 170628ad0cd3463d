/*
 * Shows job statistics for the logged-in employee over a period chosen in a spinner. Each
 * selection posts the employee id and the chosen label to the server. The callback then does one
 * of three things: shows a server-supplied empty message, warns on a failed status, or hands the
 * returned array to setListData. setListData turns each entry into a row map and binds the rows
 * through JobCountAdapter. It toggles the list, its header and the empty message so that only one
 * of the two states is visible. The status flag is also written to the shared Constant.SF.
 */
package com.bradevel.tisane.view;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.JobCountAdapter;
import com.bradevel.tisane.util.JobCountInfo;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobCountActivity extends BaseActivity {

    private ImageView backImage;

    private Spinner job_spinner;

    private ListView job_list_view;

    private TextView empty_tips;

    private RelativeLayout titleWrapper;

    private List<String> spinner_data = new ArrayList();

    private ArrayAdapter spinner_adapter = null;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {

        // 修改窗口样式
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title feature has to be requested before setContentView; Android rejects window
        // features requested after content has been added.
        setContentView(R.layout.activity_job_count);
        initialView();
    }

    /**
     * 给控件绑定数据 同时绑定控件事件
     */
    private void initialView() {

        backImage = findViewById(R.id.backImage);
        job_spinner = findViewById(R.id.job_spinner);
        job_list_view = findViewById(R.id.job_list);
        empty_tips = findViewById(R.id.empty_tips);
        titleWrapper = findViewById(R.id.titleWrapper);

        // 下拉列表
        spinner_data.add("今天");
        // These option texts are sent to the server unchanged as dateType, so editing them changes
        // the request values.
        spinner_data.add("近7天");
        spinner_data.add("本月");

        //适配器
        spinner_adapter = new ArrayAdapter<>(this, R.layout.job_count_spin_wrapper, spinner_data);
        //设置下拉列表的风格
        spinner_adapter.setDropDownViewResource(R.layout.item_job_count_spin_select);
        //将适配器添加到下拉列表上
        job_spinner.setAdapter(spinner_adapter);
        // Android reports the initial selection once the spinner is laid out, so the first load
        // runs with the first option without any user action.
        job_spinner.setOnItemSelectedListener(new ItemsSelectedListener());
        backImage.setOnClickListener(backonClickListener);

    }

    // 绑定spinner事件
    private class ItemsSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // The label text is read from the spinner rather than using pos; picking the second
            // entry, for example, sends "近7天".
            String s = (String) job_spinner.getSelectedItem();
            getInitialData(s);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            return;
        }
    }

    /**
     * 页面返回事件
     */
    private View.OnClickListener backonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JobCountActivity.this.finish();
        }
    };

    // 连接服务器 获取作业统计数据
    private void getInitialData(String date_type) {

        try {
            // 构造参数
            Log.d("get data===>", date_type);
            JSONObject param = new JSONObject();
            // The employee id comes from the session singleton, so an employee must already be
            // held in the session before this screen loads.
            param.put("EI", SessionModel.getInstant().employee.getEmployeeId());
            param.put("dateType", date_type);
            // 请求服务端数据
            progress("saving...");
            post(Constant.URL + "65", param.toString(), new HttpCallback() {
                @Override
                public void returned() {
                    progress_hide();
                }

                @Override
                public void success(String data) {
                    if (data == null) {
                        return;
                    }

                    try {
                        // 获得对象
                        JSONObject json = new JSONObject(data);

                        // 加入异常控制
                        if (MyToast.hasErrorMsg(JobCountActivity.this, json)) {
                            return;
                        }

                        // A non-empty emptyTips takes priority over the list: the message is
                        // shown, the header and list are hidden, and SF and JA are never read. An
                        // empty string falls through to the normal path.
                        if (json.has("emptyTips")) {
                            String msg = json.getString("emptyTips");
                            if (msg != null && !"".equalsIgnoreCase(msg)) {
                                empty_tips.setText(msg);
                                empty_tips.setVisibility(View.VISIBLE);
                                titleWrapper.setVisibility(View.GONE);
                                job_list_view.setVisibility(View.GONE);
                                return;
                            }
                        }

                        // 判断操作是否成功
                        Constant.SF = json.get("SF").toString().replace("\"", "");
                        // Quotes are stripped before comparing, so both 1 and "1" in the JSON
                        // count as success. Any other value shows errMsg in red and leaves the
                        // current list untouched.
                        if (!"1".equals(Constant.SF)) {
                            MyToast.showWarning(JobCountActivity.this, "" + json.get("errMsg"), Color.RED);
                            return;
                        }
                        // getJSONArray throws if JA is missing or is not an array; the catch below
                        // only logs it, so the screen stays as it was.
                        JSONArray data_array = json.getJSONArray("JA");
                        setListData(data_array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 数据动态赋值
     */
    private void setListData(JSONArray array) {
        // 获取数据条数
        int counter = 0;
        // A null array counts as zero rows and lands in the empty branch.
        if (array != null) {
            counter = array.length();
        }
        // 判断是否有数据
        if (counter > 0) {
            empty_tips.setVisibility(View.GONE);
            titleWrapper.setVisibility(View.VISIBLE);
            job_list_view.setVisibility(View.VISIBLE);

            List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
            try {
                for (int i = 0; i < counter; i++) {
                    Map<String, Object> maps = new HashMap<String, Object>();
                    // Each entry's data sits under its recipeScan key, and Gson maps that object
                    // onto JobCountInfo.
                    JSONObject normal = array.getJSONObject(i).getJSONObject("recipeScan");
                    JobCountInfo job_info = new Gson().fromJson(normal.toString(), JobCountInfo.class);

                    String operateTypeName = job_info.getOperateTypeName();
                    int countRecipe = job_info.getCountRecipe();
                    int sumquantity = job_info.getSumquantity();
                    // These keys must match the from array given to the adapter, which pairs them
                    // by position with the view ids: operateTypeName goes to R.id.operateTypeName,
                    // and so on.
                    maps.put("operateTypeName", operateTypeName);
                    maps.put("countRecipe", countRecipe);
                    maps.put("sumquantity", sumquantity);
                    listData.add(maps);
                }
                // The adapter is set only after every entry has parsed. A JSONException on any
                // entry skips this, so the visible list keeps its previous adapter.
                JobCountAdapter adapter = new JobCountAdapter(this, listData, R.layout.job_count_item
                        , new String[]{"operateTypeName", "countRecipe", "sumquantity"}
                        , new int[]{R.id.operateTypeName, R.id.countRecipe, R.id.sumquantity});
                job_list_view.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With no rows, empty_tips keeps whatever text it last had, either from the layout or
            // from an earlier emptyTips reply.
            empty_tips.setVisibility(View.VISIBLE);
            job_list_view.setVisibility(View.GONE);
            titleWrapper.setVisibility(View.GONE);
        }
    }
}
