/*
 * Shows every decoction area the server knows as a checkable list, ticks the ones already bound to
 * the logged-in employee, and saves the ticked set back. On setup, initialCheckBoxView requests
 * the areas and stores them in allArray. setAllCheckViews turns them into rows in allList, and
 * checkedBoxView then sets the adapter's shared selection flags for areas that are already bound.
 * The submit listener reads those flags by row index against allArray, so allArray, allList and
 * the flags must stay in one order. Submitting before the lookup has filled allArray only shows
 * the selection error.
 */
package com.bradevel.tisane.view;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.BindBoidAreaAdapter;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定炖药机的炖药区
 *
 */
@Deprecated
public class BindBoilAreaActivity extends BaseActivity {

    private Button qrButton;
    private ImageView backImage;
    private ListView checkbox_list;

    /**
     * Holds the server's machineAreas array and stays null until a lookup returns SF equal to "1".
     */
    JsonArray allArray = null;
    /**
     * Holds one map per row, keyed areaName and areaId, appended by setAllCheckViews in allArray
     * order.
     */
    List<Map<String, Object>> allList = new ArrayList<>();

    SimpleAdapter simpleAdapter;

    private View.OnClickListener backonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    //提交按钮点击事件
    private View.OnClickListener qrButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            JsonArray jsonArray = new JsonArray();

            // allArray is filled by the lookup in initialCheckBoxView; the selection
            // flags are read by the same index i, so both lists must keep the server's order of
            // machineAreas.
            if (allArray == null) {
                showError("请勾选至少一个煎药区");
                return;
            }
            int allListSize = allArray.size();

            for (int i = 0; i < allListSize; i++) {
                // Flags come from the adapter class's static selection map keyed by row position,
                // so the tick on row i maps to allArray entry i.
                if (BindBoidAreaAdapter.getIsSelected().get(i)) {
                    JsonObject jsonObject = new JsonObject();
                    // Example: with rows 0 and 2 ticked for areaIds 5 and 9, jsonArray becomes
                    // [{"areaId":5},{"areaId":9}].
                    jsonObject.addProperty("areaId", allArray.get(i).getAsJsonObject().get("areaId").getAsInt());
                    jsonArray.add(jsonObject);
                }
            }

            // The lookup succeeded but nothing is ticked, so no request is sent.
            if (jsonArray.size() == 0) {
                showError("请勾选至少一个煎药区");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject();

                // The request body carries the employee id under EI and the ticked areas under JA.
                jsonObject.put("EI", SessionModel.getInstant().employee.getEmployeeId());

                jsonObject.put("JA", jsonArray);

                BindBoilAreaActivity.this.progress("saving...");

                BindBoilAreaActivity.this.post(Constant.URL + "62", jsonObject.toString(), new HttpCallback() {
                    @Override
                    public void returned() {
                        BindBoilAreaActivity.this.progress_hide();
                    }

                    @Override
                    public void success(String response) {
                        if (response == null)
                            return;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // 返回错误信息
                            if (MyToast.hasErrorMsg(BindBoilAreaActivity.this, jsonObject)) return;

                            // The green toast appears only when SF reads "1" after quote
                            // stripping; any other value gives no feedback.
                            if ("1".equals(jsonObject.get("SF").toString().replace("\"", ""))) {
                                MyToast.showWarning(BindBoilAreaActivity.this, "保存成功", Color.GREEN);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // The no-title feature is requested before setContentView, which Android requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_bind_boil_area);

        checkbox_list = (ListView) findViewById(R.id.checkbox_list);
        qrButton = (Button) findViewById(R.id.qrbutton);
        backImage = (ImageView) findViewById(R.id.backImage);

        qrButton.setOnClickListener(qrButtonClickListener);
        backImage.setOnClickListener(backonClickListener);

        // Rows appear only after the lookup's response arrives; the row click listener is attached
        // while the request is still pending.
        initialCheckBoxView();
        checkbox_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.boilBox);
                // Tapping anywhere on a row flips that row's checkbox.
                cb.setChecked(!cb.isChecked());

            }
        });
    }

    //查询所有服务器上存在的煎药小区并将已绑定的勾选上
    private void initialCheckBoxView() {
        JsonObject jsonObjectFirst = new JsonObject();

        jsonObjectFirst.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());

        // The lookup endpoint "61" receives the employee id. A null result or a server error
        // message ends the load with no rows.
        HttpUtils.post(Constant.URL + "61", jsonObjectFirst.toString(), result -> {
            if (result == null) return;
            JsonObject object = result.getAsJsonObject();
            Log.e("object ", object.toString());
            // 返回错误信息
            if (hasErrorMsg(result)) {
                return;
            }

            // Gson renders a string element with its quotes, so the quotes are stripped before
            // comparing; a numeric 1 also matches.
            if ("1".equals(object.get("SF").toString().replace("\"", ""))) {

                // JA is read as text only to test for emptiness. Ticking is skipped when that text
                // is empty after quote stripping, while an array with no items still runs and
                // ticks nothing.
                String allArrayResult = object.get("JA").toString().replace("\"", "");

                allArray = object.getAsJsonArray("machineAreas");

                setAllCheckViews();

                if (allArrayResult.length() != 0) {
                    final JsonArray jsonArrayResult = object.getAsJsonArray("JA");
                    // View.post runs the ticking on the UI thread after the adapter has been
                    // installed just above, and checkedBoxView then redraws through it.
                    checkbox_list.post(new Runnable() {
                        @Override
                        public void run() {
                            checkedBoxView(jsonArrayResult);
                        }
                    });
                }

            }
        });
    }

    private void setAllCheckViews() {
        int allArraySize = allArray.size();

        for (int i = 0; i < allArraySize; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Each area object must have areaName and areaId; if either field is absent, this line
            // throws.
            String areaName = allArray.get(i).getAsJsonObject().get("areaName").getAsString();
            int areaId = allArray.get(i).getAsJsonObject().get("areaId").getAsInt();
            map.put("areaName", areaName);
            map.put("areaId", areaId);
            allList.add(map);
        }

        // Both keys are bound to the areaName and areaId text views of check_box_list_item. The
        // adapter class also exposes the static selection flags that the other methods read.
        simpleAdapter = new BindBoidAreaAdapter(BindBoilAreaActivity.this, allList, R.layout.check_box_list_item, new String[]{"areaName", "areaId"}, new int[]{R.id.areaName, R.id.areaId});

        checkbox_list.setAdapter(simpleAdapter);

    }

    //将已绑定的勾选上
    final void checkedBoxView(JsonArray jsonArray) {

        int allArraySize = allArray.size();
        int jsonArraySize = jsonArray.size();

        for (int i = 0; i < allArraySize; i++) {
            for (int j = 0; j < jsonArraySize; j++) {
                // Bound areas are matched to rows by areaId. For example, rows with ids [5,7,9]
                // and JA [{"areaId":7}] set flag 1 to true. The cost is the number of rows times
                // the number of bound entries.
                if (allArray.get(i).getAsJsonObject().get("areaId").getAsInt() == jsonArray.get(j).getAsJsonObject().get("areaId").getAsInt()) {
                    BindBoidAreaAdapter.getIsSelected().put(i, true);
                }
            }
        }
        // Redraws the rows so the newly set flags show as ticks.
        simpleAdapter.notifyDataSetChanged();
    }
}
