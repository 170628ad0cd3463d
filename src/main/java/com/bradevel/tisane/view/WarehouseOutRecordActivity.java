/*
 * Shows the outbound request history in an expandable list, grouped by key. On setup it posts an
 * empty JSON body to the history endpoint. Each key of the response's requestHistory object
 * becomes a group whose JSON array is parsed into WarehouseOutRecord items; the groups are handed
 * to RecordAdapter and the first group is expanded.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.vo.WarehouseOutRecord;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WarehouseOutRecordActivity extends BaseActivity {

    private View backImage;
    private ExpandableListView recordListView;

    /**
     * History endpoint; the request body sent to it is an empty JSON object.
     */
    private String SEARCH_URL = Constant.URL + "105";

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        initView();

        backImage.setOnClickListener(backImageListener);

        renderData();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void renderData() {
        progress("正在查询...");
        post(SEARCH_URL, "{}", new HttpCallback() {
            @Override
            public void success(String result) {
                // Raw map from group key to List<WarehouseOutRecord>, filled in the order the JSON
                // object's keySet returns.
                Map record = new HashMap<>();
                try {
                    JSONObject r = JSONObject.parseObject(result);
                    String list = r.getString("requestHistory");
                    // A missing or blank requestHistory shows "no data" and leaves the list
                    // without an adapter.
                    if (StringUtils.isNotBlank(list)) {
                        JSONObject rr = JSONObject.parseObject(list);
                        for (String k : rr.keySet()) {
                            record.put(k, JSONObject.parseArray(rr.getString(k), WarehouseOutRecord.class));
                        }
                    } else {
                        Toast.makeText(WarehouseOutRecordActivity.this, "暂无数据", Toast.LENGTH_LONG).show();
                        return;
                    }
                } catch (Exception e) {
                    Log.e("Thread-record", "反序列化json出错", e);
                    vibrate();
                    Toast.makeText(WarehouseOutRecordActivity.this, "unexcept error", Toast.LENGTH_LONG).show();
                    return;
                }
                RecordAdapter adapter = new RecordAdapter(record, WarehouseOutRecordActivity.this);
                recordListView.setAdapter(adapter);
                // Only the first group is opened, and only when one exists, because group 0 does
                // not exist in an empty adapter.
                if (adapter.getGroupCount() > 0) {
                    recordListView.expandGroup(0);
                }
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    private void initView() {
        setContentView(R.layout.activity_warehouse_out_record);
        backImage = (View) findViewById(R.id.back);
        recordListView = (ExpandableListView)findViewById(R.id.record_list);
    }

    private View.OnClickListener backImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
