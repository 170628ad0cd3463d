/*
 * Dispatches decoction recipes by scan: on start it loads the employee's pending list from
 * endpoint 114 and shows the recipe, bucket and area of each entry. A code typed then confirmed
 * with Enter, or returned by the camera scanner, is posted to endpoint 115 by renderRecipeInfo
 * with force 0. A response with state 999 reports a voided recipe. SF "0" with a bucketList opens
 * a dialog whose button resends with force 1, and SF "0" without one shows errMsg. Any other
 * response counts as dispatched: matching entries leave the list, and callPrintLable asks endpoint
 * 55 for a label print job, which PrintJob sends to the returned printer address.
 */
package com.bradevel.tisane.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class BoilSenderActivity extends BaseActivity {

    private ImageView backImage;
    private EditText sysRecipeCodeScan;
    private ImageView scanImage;
    private ListView itemList;
    /**
     * Holds the pending list from endpoint 114; renderRecipeInfo removes dispatched entries from
     * it, and it stays empty until that list loads.
     */
    private List<JSONObject> data = new ArrayList<>();
    private ListViewAdapter<JSONObject> adapter;

    /**
     * Endpoint 114 returns the pending list and endpoint 115 dispatches a single recipe.
     */
    private String URL_DATA = Constant.URL + "114";
    private String URL_SEARCH = Constant.URL + "115";

    /**
     * JSON keys shared by requests, responses and the list rows; ITEM_LIST is used both for the
     * pending list and for the bucket list in a dispatch response.
     */
    private String ITEM_LIST = "bucketList";
    private String SF = "SF";
    private String SYS_RECIPE_CODE = "sysRecipeCode";
    private String STATUS_NAME = "statusName";
    private String BUCKET_CODE = "bucketCode";
    private String AREA_NAME = "machineAreaName";
    private String AREA_ID = "areaId";

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        initView();
        this.hideKeyboard();
        backImage.setOnClickListener(v -> {
            this.finish();
        });
        scanImage.setOnClickListener(v -> {
            Intent openCameraIntent = new Intent();
            openCameraIntent.setClass(this, CodeScanner.class);
            openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(openCameraIntent, 1);
        });
        sysRecipeCodeScan.setOnKeyListener(sysRecipeCodeScanListener);
        // Each row shows the recipe code, bucket code and area name of one pending entry;
        // statusName is not displayed.
        adapter = new ListViewAdapter<JSONObject>(this, R.layout.boil_send_item) {
            @Override
            public void fillRow(View row, JSONObject j) {
                ((TextView) row.findViewById(R.id.sys_recipe_code)).setText(j.getString(SYS_RECIPE_CODE));
                ((TextView) row.findViewById(R.id.bucket_code)).setText(j.getString(BUCKET_CODE));
                ((TextView) row.findViewById(R.id.area_name)).setText(j.getString(AREA_NAME));

            }
        };
        itemList.setAdapter(adapter);
        initListData();
    }

    private List<JSONObject> mockData() {
        JSONObject j100 = new JSONObject();
        j100.put(SYS_RECIPE_CODE, "1002657741");
        j100.put(BUCKET_CODE, "4号桶");
        j100.put(AREA_NAME, "毒性煎药区");
        j100.put(STATUS_NAME, "未领取");
        JSONObject j102 = new JSONObject();
        j102.put(SYS_RECIPE_CODE, "23330154");
        j102.put(BUCKET_CODE, "2号桶");
        j102.put(AREA_NAME, "非毒性煎药区");
        j102.put(STATUS_NAME, "未领取");
        List<JSONObject> mockData = new ArrayList<>();
        mockData.add(j100);
        mockData.add(j102);
        return mockData;

    }

    private void initView() {
        setContentView(R.layout.activity_boil_sender);
        backImage = findViewById(R.id.backImage);
        sysRecipeCodeScan = findViewById(R.id.sys_recipe_code_scan);
        sysRecipeCodeScan.setInputType(InputType.TYPE_CLASS_TEXT);
        sysRecipeCodeScan.requestFocus();
        scanImage = findViewById(R.id.scan_image);
        itemList = findViewById(R.id.item_list);
    }

    /**
     * On Enter release, removes newlines from the text and dispatches it with force 0. It then
     * clears the field and refocuses it so the next scan lands there. Other keys and the key-down
     * event are not consumed.
     */
    private View.OnKeyListener sysRecipeCodeScanListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {// 回车键
                String text = sysRecipeCodeScan.getText().toString().replace("\n", "");
                renderRecipeInfo(text, 0);
                sysRecipeCodeScan.setText(null);
                sysRecipeCodeScan.requestFocus();
                return true;
            }
            return false;
        }
    };

    /**
     * force is 0 for a first attempt and 1 when the user confirms dispatching all buckets bound to
     * the recipe.
     */
    private void renderRecipeInfo(String sysRecipeCodeScanText, int force) {
        this.progress("查询中...");
        JSONObject jsonQuery = new JSONObject();
        jsonQuery.put("sysRecipeCode", sysRecipeCodeScanText);
        jsonQuery.put("force", force);
        jsonQuery.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        this.post(URL_SEARCH, jsonQuery.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                JSONObject resultObject = JSONObject.parseObject(result);
                if (resultObject == null) return;
                // state is compared as a string, so both a numeric and a string 999 match.
                if (resultObject.get("state") != null && "999".equals(resultObject.get("state").toString())) {
                    showError("处方已作废", false);
                    TcmApplication.play(R.raw.invalid_recipe);
                } else {
                    // SF "0" is the only non-success branch; a bucketList in it means the recipe
                    // is bound to several buckets and needs confirmation.
                    if ("0".equals(resultObject.getString(SF))) {
                        if (resultObject.containsKey(ITEM_LIST)) {
                            final Dialog dialog = new Dialog(BoilSenderActivity.this, R.style.MyDialogStyle);
                            View inflate = View.inflate(BoilSenderActivity.this, R.layout.basket_dialoa, null);
                            // 将布局设置给Dialog
                            dialog.setContentView(inflate);
                            dialog.setCanceledOnTouchOutside(true);
                            // Sizes the dialog from the display: at least 20% of its height tall
                            // and 75% of its width wide, e.g. a 1080 px wide screen gives 810 px.
                            inflate.setMinimumHeight((int) (getWindowManager().getDefaultDisplay().getHeight() * .2f));
                            Window dialogWindow = dialog.getWindow();
                            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                            lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * .75f);
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            lp.gravity = Gravity.CENTER;
                            dialogWindow.setAttributes(lp);
                            ListView statusList = inflate.findViewById(R.id.statusList);
                            Button okButton = inflate.findViewById(R.id.okButton);
                            TextView title = inflate.findViewById(R.id.title);
                            List<JSONObject> bucketList = resultObject.getJSONArray(ITEM_LIST).toJavaList(JSONObject.class);
                            ListViewAdapter<JSONObject> adapter = new ListViewAdapter<JSONObject>(inflate.getContext(), R.layout.bucket_code_item) {
                                @Override
                                public void fillRow(View row, JSONObject j) {
                                    ((TextView) row.findViewById(R.id.bucket_code)).setText(j.getString(BUCKET_CODE));
                                }
                            };
                            statusList.setAdapter(adapter);
                            adapter.updateDatas(bucketList);
                            title.setText("该处方绑定多个桶:");
                            okButton.setText("全部派工");
                            // The dialog is dismissed first, then the same code is resent with
                            // force 1.
                            okButton.setOnClickListener((okView -> {
                                dialog.dismiss();
                                renderRecipeInfo(sysRecipeCodeScanText, 1);
                            }));
                            dialog.show();
                        } else {
                            vibrate();
                            toast(resultObject.getString("errMsg"), 0xFFE21918);
                        }

                    } else {
                        // Reached for any SF other than "0", including a missing SF, since
                        // getString then returns null.
                        playsong(true);
                        toast("派工成功", 0xFF8BC34A);
                        String areaId = resultObject.getString(AREA_ID);
                        // Walks backwards so removing an entry does not shift the indices still to
                        // be visited; every entry with the dispatched code is removed.
                        for (int i = data.size() - 1; i >= 0; i--) {
                            if (sysRecipeCodeScanText.equals( data.get(i).getString(SYS_RECIPE_CODE))) {
                                data.remove(i);
                            }
                        }
                        // areaId comes from the dispatch response and is passed on to the print
                        // request.
                        callPrintLable(sysRecipeCodeScanText, areaId);
                        adapter.updateDatas(data);
                    }
                }

            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    /**
     * Requests label print data from endpoint 55. It sends a fresh 32-character hex uuid, a random
     * UUID with its dashes removed, and prints only when SF is "1" and printerList is non-empty.
     */
    private void callPrintLable(String sysRecipeCode, String areaId) {
        JSONObject result_json = new JSONObject();
        result_json.put("sysRecipeCode", sysRecipeCode);
        result_json.put("areaId", areaId);
        result_json.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        result_json.put("uuid", UUID.randomUUID().toString().replace("-", ""));
        post(Constant.URL + "55", result_json.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                if (result == null) {

                } else {
                    try {
                        JSONObject json = JSONObject.parseObject(result);
                        if (MyToast.hasErrorMsg(BoilSenderActivity.this, json)) {
                            return;
                        }
                        // Surrounding double quotes are stripped so a quoted "1" still compares
                        // equal to 1.
                        String sf = StringUtils.replace(json.getString(SF), "\"", "");
                        // 开始打印处方标签
                        try {
                            if ("1".equals(sf)) {
                                JSONArray printerList = json
                                        .getJSONArray("printerList");
                                if (printerList != null
                                        && printerList.size() > 0) {
                                    String ip = json.getString("printerIp");
                                    // A blank printer address aborts with an error message;
                                    // otherwise it is trimmed before use.
                                    if (StringUtils.isBlank(ip)) {
                                        showError("打印失败：没有配置打印机地址");
                                        return;
                                    }
                                    ip = ip.trim();

                                    // The uuid posted to endpoint 214 is the one in this response,
                                    // not the one generated for the request.
                                    final String uuid = json.getString("uuid");
                                    // The callback posts the uuid to endpoint 214 when it is not
                                    // blank; when it is invoked is up to PrintJob.
                                    PrintJob.print(
                                            printerList,
                                            null,
                                            ip,
                                            () -> {
                                                if (StringUtils.isNotBlank(uuid)) {
                                                    TcmApplication.getMessageUtil().post(Constant.URL + "214",
                                                            new ParamMap().attr("uuid", uuid).toJSONString(), null);
                                                }
                                            });
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception raised while preparing or starting the print is only
                            // logged, so the dispatch result already shown is unaffected.
                            Log.e("流程打印出错", ex.getMessage(), ex);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            public void returned() {
                progress_hide();
            }

            ;
        });
    }

    /**
     * Loads the pending list for the employee. A response that can't be parsed is logged and
     * ignored, and a null result stops here.
     */
    private void initListData() {
        this.progress("查询中...");
        JSONObject jsonQuery = new JSONObject();
        jsonQuery.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        this.post(URL_DATA, jsonQuery.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                JSONObject resultObject;
                try {
                    resultObject = JSONObject.parseObject(result);
                } catch (Exception e) {
                    Log.e("error", e.getMessage());
                    return;
                }
                if (resultObject == null) return;
                // A non-"1" SF only shows a notice; the method still reads bucketList and replaces
                // the list.
                if (!"1".equals(resultObject.getString(SF))) {
                    toast("暂无未派工的处方", 0xFFE15D52);
                }
                // data is replaced by a new list, and renderRecipeInfo removes dispatched entries
                // from this list.
                data = resultObject.getJSONArray(ITEM_LIST).toJavaList(JSONObject.class);
                adapter.updateDatas(data);
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // A successful scan (request code 1) is dispatched straight away with force 0, without
            // passing through the input field.
            renderRecipeInfo(data.getStringExtra("result"), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always leaves the activity; the bucket dialog is closed separately by touching
        // outside it or by its button.
        finish();
    }

}
