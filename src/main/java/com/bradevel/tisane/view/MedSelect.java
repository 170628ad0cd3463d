/*
 * Shows the medicines of one warehouse, loaded from endpoint 133, and lets the user narrow them by
 * a substring of the medicine name and pick one. Before the activity starts, the caller stores a
 * warehouse id and a MedGrounding.SelectHandler through the static selectCallBack method;
 * setUpViewAndData then builds the list and calls search. search replaces listData and calls
 * filterData, which the Enter key and the search button also use to refill the adapter from
 * listData. Picking a row finishes the activity and passes that row's JSONObject to the stored
 * handler.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MedSelect extends BaseActivity {
    /**
     * Spinner entry for a warehouse or pharmacy; text() supplies its name as the label.
     */
    public static class Store implements TgSpinnerItem {
        public Integer id;
        public String name;
        public Integer type;

        public String text() {
            return name;
        }
    }

    /**
     * Placeholder entry with id -1, whose name prompts the user to choose a warehouse or pharmacy.
     */
    public static final Store store_empty = new Store(); // 无效库位的 占位符
    static {
        store_empty.id = -1;
        store_empty.name = "请选择仓库/药房";
    }

    private EditText recipeCode;
    private ListViewAdapter<JSONObject> adapter;
    private ImageView backImage;

    private Button searchButton;

    private ListView requisitionList;

    // 药品列表数据
    private List<JSONObject> listData = new ArrayList2<JSONObject>();

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_med);

        requisitionList = (ListView) findViewById(R.id.requisitionList);
        recipeCode = (EditText) findViewById(R.id.sys_recipe_code_scan);
        recipeCode.requestFocus();

        // Enter is consumed on both press and release so it never reaches the field as a newline.
        // The filter runs only on release, so once per key press.
        recipeCode.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    filterData();
                }
                return true;
            }
            return false;
        });

        adapter = new ListViewAdapter<JSONObject>(this, R.layout.select_med_item) {
            @Override
            public void fillRow(View rowView, JSONObject data) {
                // 药品名称
                TextView medicineName = (TextView) rowView.findViewById(R.id.medicineName);
                // 拼接规格
                medicineName.setText(data.getString("medicineName") + (StringUtils.isBlank(data.getString("standardName")) ? "" : data.getString("standardName")));
                //配方库位
                TextView storageLocation = (TextView) rowView.findViewById(R.id.storageLocation);
                storageLocation.setText(data.getString("storageLocation"));

                Button select = (Button) rowView.findViewById(R.id.selectButton);
                // The handler is static and set by selectCallBack, and this button calls it
                // directly, so that method must have been called before a row is picked.
                select.setOnClickListener(v -> {
                    // finish only schedules the activity's close, so the handler still runs with
                    // the row data after this call.
                    finish();
                    selectCallBack.handle(data);
                });
            }
        };

        requisitionList.setAdapter(adapter);
        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MedSelect.this.finish();
            }
        });

        searchButton = (Button) findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterData();
            }
        });

        search();
    }

    /**
     * Both fields are static, so they outlive a single launch and are shared by every MedSelect
     * instance. Each call to selectCallBack overwrites both.
     */
    private static MedGrounding.SelectHandler selectCallBack;
    private static Integer warehouseId;
    public static void selectCallBack(Integer warehouseId, MedGrounding.SelectHandler callback) {
        MedSelect.selectCallBack = callback;
        MedSelect.warehouseId = warehouseId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (data != null && data.getExtras() != null) {
                Bundle bundle = data.getExtras();
            }
        }
    }

    // 搜索
    private void search() {
        String sysRecipeCode = "";
        if (recipeCode.getText() != null) {
            sysRecipeCode = recipeCode.getText().toString().trim();
        }
        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        params.put("warehouseId", MedSelect.warehouseId);
        progress("正在查询...");
        // The field is cleared before the request, so the filterData call after loading shows the
        // whole list unless new text was typed while waiting.
        recipeCode.setText("");
        post(Constant.URL + 133, params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String _data) {
                if (StringUtils.isNotBlank(_data)) {
                    JSONObject selectResult = JSON.parseObject(_data);
                    if (MyToast.hasErrorMsg(MedSelect.this, selectResult)) {
                        playsong(false);
                        return;
                    }
                    Log.d("selectResult =========>", selectResult.toJSONString());

                    // SF is compared after stripping double quotes. A missing "list" key leaves
                    // listData as an empty list before filtering.
                    if ("1".equals(selectResult.get("SF").toString().replace("\"", ""))) {
                        playsong(true);
                        listData = new ArrayList<JSONObject>();
                        if (null != selectResult && selectResult.containsKey("list")) {
                            JSONArray recipeList = selectResult.getJSONArray("list");
                            listData = recipeList.toJavaList(JSONObject.class);
                        }
                        filterData();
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

    // 筛选数据
    private void filterData() {
        // Filtering works on the in-memory listData and sends no request. For example, typing 黄
        // keeps the rows whose medicineName contains 黄 as an exact substring, and rows with a null
        // name are dropped. A blank field restores the full list.
        progress("正在筛选...");
        String sysRecipeCode = recipeCode.getText() == null ? "" : recipeCode.getText().toString().trim();
        List<JSONObject> _datalist = new ArrayList<>();
        if (StringUtils.isNotBlank(sysRecipeCode)) {
            for (JSONObject json : listData) {
                if (json.getString("medicineName") != null) {
                    if (json.getString("medicineName").contains(sysRecipeCode)) {
                        _datalist.add(json);
                    }
                }
            }
            adapter.updateDatas(_datalist);
            progress_hide();
        } else {
            adapter.updateDatas(listData);
            progress_hide();
        }
    }

}
