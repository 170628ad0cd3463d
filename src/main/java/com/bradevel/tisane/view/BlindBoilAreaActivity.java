/*
 * Lets the employee bind decoction areas by scanning or typing an area code, and unbind them
 * singly or all at once, using three endpoints. initList loads the current bindings into dataList.
 * updateArea sends a code and appends the area the server returns, and deleteArea sends an unbind
 * and removes the affected rows. dataList is the one list every callback edits, and it is pushed
 * to the adapter after each change. Codes arrive through the Enter key in the text field or
 * through the CodeScanner result, and both routes end in updateArea.
 */
package com.bradevel.tisane.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BlindBoilAreaActivity extends BaseActivity {

    private Button deleteAll;
    private EditText areaCodeScan;
    private ListView itemList;
    /**
     * Renders rows from bilnd_boil_item; each row shows its areaName and has its own delete
     * button.
     */
    private ListViewAdapter<JSONObject> adapter;

    /**
     * Created in initView, before any request can add to it.
     */
    private List<JSONObject> dataList;

    private ImageView backImage;
    private ImageView scanImage;


    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        initView();
        backImage.setOnClickListener(v -> finish());

        areaCodeScan.setOnKeyListener((v, keyCode, event) -> {
            // Only the release of Enter triggers a lookup, so a scanner that ends each code with
            // Enter sends one request per press; the key-down event is not consumed.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    //处理事件
                    updateArea();
                    // Clearing here does not affect the request, because updateArea has already
                    // read and posted the text.
                    areaCodeScan.setText("");
                    areaCodeScan.requestFocus();
                    return true;
                }
            }
            return false;
        });

        adapter = new ListViewAdapter<JSONObject>(this, R.layout.bilnd_boil_item) {
            @Override
            public void fillRow(View view, JSONObject data) {
                ((TextView) view.findViewById(R.id.area_name)).setText(data.getString(AREA_NAME));
                // The button asks for confirmation and then unbinds only this row's object, passed
                // as a one-element list.
                view.findViewById(R.id.delete).setOnClickListener(v -> {
                    new AlertDialog.Builder(BlindBoilAreaActivity.this)
                            .setMessage("确定将该煎药区进行解绑？")
                            .setPositiveButton("是", (dialog, which) -> {
                                deleteArea(Arrays.asList(data));
                            }).setNegativeButton("否", (dialog, which) -> {

                    }).create().show();
                });
            }
        };
        itemList.setAdapter(adapter);

        deleteAll.setOnClickListener(v -> {
            // With no bindings loaded, the button does nothing and no dialog opens.
            if (dataList == null || dataList.size() == 0) {
                return;
            }

            new AlertDialog.Builder(BlindBoilAreaActivity.this)
                    .setMessage("确定将该以上所有煎药区进行解绑？")
                    .setPositiveButton("是", (dialog, which) -> {
                        // Passing dataList itself makes the sizes match in deleteArea, which
                        // selects the unbind-all request.
                        deleteArea(dataList);
                    }).setNegativeButton("否", (dialog, which) -> {

            }).create().show();
        });

        scanImage.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(BlindBoilAreaActivity.this, CodeScanner.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 is used for the scanner result, read in onActivityResult.
            startActivityForResult(intent, 1);
        });
        //开始加载数据
        initList();
    }

    private void initList() {

        JSONObject jsonObject = new JSONObject();
        // The query sends only the employee id under EI.
        jsonObject.put("EI",SessionModel.getInstant().employee.getEmployeeId());
        progress("查询中...");
        post(SEARCH_URL, jsonObject.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }

            @Override
            public void success(String response) {
                JSONObject result = JSONObject.parseObject(response);

                // Any SF other than the string "1" counts as failure; its errMsg is shown and the
                // list is left as it is.
                if (!"1".equals(result.getString(SF))) {
                    toast(result.getString("errMsg"), -1959656);
                    return;
                }

                // Rows from the data array are appended to whatever dataList already holds.
                dataList.addAll(result.getJSONArray(DATA).toJavaList(JSONObject.class));
                adapter.updateDatas(dataList);

            }
        });

    }

    private void deleteArea(List<JSONObject> area) {

        JSONObject object = new JSONObject();
        // Unbind-all is detected by size alone. With three rows, deleting one gives 1 ≠ 3 and
        // sends AI with that row's id, while the full list gives 3 = 3 and sends only EI. Deleting
        // the only row of a one-row list from its row button also sends only EI.
        if (area.size() != dataList.size()) {
            object.put("AI", area.get(0).getString(ID));
        }
        object.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        progress("操作中...");
        post(DELETE_URL, object.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }

            @Override
            public void success(String response) {
                JSONObject result = JSONObject.parseObject(response);

                if (!"1".equals(result.getString(SF))) {
                    // On failure the device vibrates, errMsg is shown, and the rows stay in place.
                    vibrate();
                    toast(result.getString("errMsg"), -1959656);
                    return;
                }
                // Rows are removed only after the server confirms; when area is dataList itself,
                // this empties it.
                dataList.removeAll(area);
                adapter.updateDatas(dataList);
            }
        });
    }


    /**
     * Endpoint suffixes appended to Constant.URL: 113 unbinds, 112 binds by code and 111 lists.
     */
    private String DELETE_URL = Constant.URL + "113";
    private String ADD_URL = Constant.URL + "112";
    private String SEARCH_URL = Constant.URL + "111";

    /**
     * Keys shared by requests and responses: SF carries the status and data carries the payload.
     */
    private String SF = "SF";
    private String DATA = "data";
    private String AREA_NAME = "areaName";
    private String ID = "id";
    private String AREA_CODE = "areaCode";
    private String AREA = "area";

    /**
     * {
     *     EI:
     *     areaCode:
     * }
     */
    private void updateArea() {
        // Input is trimmed, and blank input returns before any progress dialog or request.
        String areaCode = areaCodeScan.getText() == null ? "" : areaCodeScan.getText().toString().trim();
        if (StringUtils.isBlank(areaCode)) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(AREA_CODE, areaCode);
        jsonObject.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        progress("查询中");
        post(ADD_URL, jsonObject.toJSONString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }

            @Override
            public void success(String response) {
                JSONObject result = JSONObject.parseObject(response);

                if (!"1".equals(result.getString(SF))) {
                    vibrate();
                    toast(result.getString("errMsg"), -1959656);
                    return;
                }
                // On success a sound plays and the single area object from data is appended as
                // returned, with no local duplicate check.
                playsong(true);
                toast("操作成功", -8070843);
                dataList.add(result.getJSONObject(DATA));
                adapter.updateDatas(dataList);
            }
        });
    }

    private void initView() {
        setContentView(R.layout.activity_blind_boil_area);
        backImage = (ImageView) findViewById(R.id.backImage);
        scanImage = (ImageView) findViewById(R.id.scan_image);
        areaCodeScan = (EditText) findViewById(R.id.area_code_scan);
        itemList = (ListView) findViewById(R.id.item_list);
        deleteAll = (Button) findViewById(R.id.delete_all);
        // dataList is created here, so initView must run before initList or any callback touches
        // it.
        dataList = new ArrayList<>();
        areaCodeScan.requestFocus();
        areaCodeScan.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled, so a cancelled scan leaves the field
        // untouched.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The scanned text goes into the field because updateArea reads the code from there;
            // the field is cleared afterwards.
            areaCodeScan.setText(data.getStringExtra("result"));
            updateArea();
            areaCodeScan.setText("");
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen directly.
        finish();
    }
}
