/*
 * Runs the screen that binds soak buckets to a scanned recipe, in two scan stages switched by
 * recipeId. While recipeId is null, a scan (camera result or Enter in soakEdit) goes to getRecipe,
 * whose response fills the wait-area and machine-area spinners, the reference water volume and any
 * already-bound buckets through setInitialData. Later scans go to search, which appends bucket
 * codes to dataList, drops duplicates and can offer to unbind a bucket held by another recipe.
 * Spinner listeners and network callbacks update the shared fields waitAreaId, machineAreaId,
 * machineAreaType and waterVolumn, and setBucketWaterVolume spreads the reference volume over the
 * bucket rows. The bind button checks every row and posts the whole binding.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.BucketBindAdapter;
import com.bradevel.tisane.util.BucketUnbindDialog;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MyBucketBindListView;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class BucketAdjust extends BaseActivity {

    private LinearLayout adjustCS,adjustRG,machineWrp;
    private ImageView backImage;
    private TextView recipeCode;
    private Spinner spinner;
    private ArrayAdapter adapter;
    /**
     * Backing list of the wait-area adapter; the adapter holds this same object, so entries added
     * later only show after notifyDataSetChanged.
     */
    ArrayList<String> spinnerlist = new ArrayList<>();
    private TextView referWater;
    private EditText soakEdit;
    private Button sljfbutton, bindText;
    private View bindbutton;
    private Handler handler;
    private MyBucketBindListView bucketList;
    private Button scan_btn;
    private ProgressDialog pd;
    private String isNoErr;
    private String waterVolumn;
    private String sysRecipeCode;
    /**
     * Maps each wait-area label shown in the spinner to its id, and "空" to 0; a later entry with
     * the same label replaces the earlier id.
     */
    Map<String,Integer> hnameids=new HashMap<String, Integer>();
    /**
     * One map per bucket row, always with key bucketCode and, for buckets loaded with the recipe,
     * waterVolumn; it is the data given to each new BucketBindAdapter.
     */
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    /**
     * Zero means no wait area is chosen, which is also the id stored for the "空" label; binding is
     * refused while it is zero.
     */
    private int waitAreaId;
    private String waitAreaName;
    /**
     * Last recipe response with SF "1"; it is null until one arrives, and setScanInitialWater and
     * the bind listener read isManual from it, so they need a loaded recipe.
     */
    private JSONObject recipeData;
    private Spinner spinnerMachine; // 煎药区/机器区下拉框
    private String machineAreaName; // 煎药区（机器区）名称
    ArrayList<String> spinnerMachineList = new ArrayList<String >();
    /**
     * Maps each machine-area label to a two-element list: index 0 is machineAreaId and index 1 is
     * machineAreaType; "空" maps to [0, 0].
     */
    Map<String, List<Integer>> machineMapList = new HashMap<>();

    private int machineAreaId;
    private ArrayAdapter machineAdapter;
    /**
     * Null selects the recipe-scan stage; once setInitialData stores the recipe's id, scans are
     * treated as bucket codes.
     */
    private String recipeId = null; // 处方ID
    /**
     * Sent with the bind and the water-volume request; when a machine area is needed, a value
     * other than 1 lets a bucket be bound with zero water.
     */
    private int machineAreaType = 1;
    private TextView modelText; //  调整方式
    /**
     * Set from the recipe; while false the machine spinner is not rebuilt and machineAreaId is not
     * checked at bind time.
     */
    private Boolean isNeedMachineArea = false; // 是否需要机器区
    private ScrollView scroll_view;
    /**
     * Status text compared in validateReviewer and StatusAdapter; only rows whose statusName
     * equals it count as complete.
     */
    final String COMPLETE = "已校方";
    private Switch cs_switch;
    private Switch rg_switch;
    final String UN_COMPLETE = "未校方";
    private final String VALIDATE_REVIEWER = Constant.URL+"200";

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView, and initialView must
        // follow setContentView because it looks up views in that layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bucket_adjust);
        initialView();
        // Handles message 1 carrying a bucket-query response under "result" in the same way as
        // search's success callback.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The progress dialog is cancelled for every message, before the what check.
                pd.cancel();
                if (msg.what == 1) {
                    String result = msg.getData().getString("result");
                    try {
                        // The input is cleared before parsing so that the next scan starts from an
                        // empty field even when the response is an error.
                        soakEdit.setText("");
                        org.json.JSONObject dataJson = new org.json.JSONObject(result);
                        JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                        if (MyToast.hasErrorMsg(BucketAdjust.this, object, true)) {
                            return;
                        }
                        // SF "1" adds the bucket, SF "999" means it is bound to another recipe and
                        // offers to unbind it, and any other SF goes to MyToast.hasSucMsg.
                        if (dataJson.getString("SF").equals("1")) {
                            String bucketCode = dataJson.getString("bucketCode");
                            Map<String, String> data = new HashMap<String, String>();
                            data.put("bucketCode", bucketCode);
                            dataList.add(data);
                            // Each pass removes later copies of entry i, scanning from the end so
                            // that removal does not shift unvisited indexes; e.g. [A, B] plus a
                            // rescanned A gives [A, B, A], i=0 and j=2 match, a warning is shown
                            // and the list returns to [A, B].
                            for (int i = 0; i < dataList.size(); i++) {
                                for (int j = dataList.size() - 1; j > i; j--) {

                                    if (dataList.get(i).get("bucketCode").equals(dataList.get(j).get("bucketCode"))) {
                                        MyToast.showWarning(BucketAdjust.this, "同个浸药桶不能重复扫描！", Color.RED);
                                        dataList.remove(j);
                                    }
                                }
                            }
                            setBucketCodeAndWater();
                        } else if(dataJson.getString("SF").equals("999")) {
                            org.json.JSONObject bucket = dataJson.getJSONObject("bucket");
                            String bucketCode = bucket.getString("bucketCode");
                            String sysRecipeCode = bucket.getString("sysRecipeCode");
                            final BucketUnbindDialog dialog = new BucketUnbindDialog(BucketAdjust.this);
                            dialog.show();
                            dialog.showInfo(bucketCode, sysRecipeCode);
                            dialog.setLeftBtn(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setRightBtn(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    unbindBucket(bucketCode, sysRecipeCode, dialog);
                                }
                            });

                        } else {
                            MyToast.hasSucMsg(BucketAdjust.this, object);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // 待行区下拉框初始化
        setWaitAreaAdapterView();

        // 机器区下拉框初始化
        if (isNeedMachineArea) {
            // Unless a recipe has already been loaded, isNeedMachineArea still holds its false
            // default here, so the machine adapter is normally built later by
            // getRelatedMachineAreaList.
            setMachineAdapterView(false);
        }
        Log.d("SessionModel===>", "" + machineAreaId);


    }

    /**
     * Runs when a wait area is picked, by the user or through setSpinnerItemByValue, and fetches
     * the machine areas linked to it when the recipe needs one.
     */
    private class WaitAreaItemsSelectedListener implements AdapterView.OnItemSelectedListener{

        // "parent" 作为参数表示点击的容器
        // "view" 表示容器控件
        // "position" 表示选择列表的位置
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String item = (String)spinner.getSelectedItem();
            // The id comes from hnameids by label, so picking "空" yields 0.
            waitAreaId = hnameids.get(item);
            // A zero id only warns; the machine-area request below still runs with waitAreaId 0.
            if (waitAreaId == 0) {
                errMsgShow("该处方暂无待行区，请为其配置待行区");
            }
            if (isNeedMachineArea) {
                getRelatedMachineAreaList(waitAreaId);
            }
            Log.d("idValue==>", "" + waitAreaId);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d("idValue==>", " noting selected");

        }
    }

    /**
     * Runs when a machine area is picked and refreshes the reference water: zero for "空",
     * otherwise the value the server matches to the recipe and area type.
     */
    private class MachineAreaItemsSelectedListener implements AdapterView.OnItemSelectedListener {
        // "parent" 作为参数表示点击的容器
        // "view" 表示容器控件
        // "position" 表示选择列表的位置
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String item = (String)spinnerMachine.getSelectedItem();
            List<Integer> result = getSelectedMachineAreaValueList(item);
            // The pair comes from machineMapList, as [id, type].
            machineAreaId = result.get(0);
            machineAreaType = result.get(1);
            // The "空" entry stores [0, 0], so choosing it resets the reference water to "0" and
            // redistributes it, which empties out the volume in every row.
            if (machineAreaId == 0) {
                errMsgShow("未选择煎药区!");
                waterVolumn = "0";
                referWater.setText(waterVolumn);
                setBucketWaterVolume(); // 更新加水量
            }else {
                getReferedVolume(); // 根据recipeId和machineAreaType获取后台匹配的参考水量
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Binds spinnerlist to the wait-area spinner and attaches the selection listener after any
     * preselection.
     */
    private void setWaitAreaAdapterView() {
        adapter = new ArrayAdapter<String>(this, R.layout.bucket_bind_spin_wrapper, spinnerlist);
        adapter.setDropDownViewResource(R.layout.item_bucket_bind_spin_select);
        spinner.setAdapter(adapter);
        // Preselects the recipe's own wait area only when the recipe supplied a nonzero id.
        if (waitAreaId != 0){  // 处方设置待行区时
          setSpinnerItemByValue(waitAreaName);
        }
        spinner.setOnItemSelectedListener(new WaitAreaItemsSelectedListener());
    }

    /**
     * Rebuilds the machine spinner over spinnerMachineList; passing true skips the preselection
     * here, so that the caller can select the name itself.
     */
    private void setMachineAdapterView(Boolean isSelectFirstEmpty) {
        machineAdapter = new ArrayAdapter<String>(BucketAdjust.this, R.layout.bucket_bind_spin_wrapper, spinnerMachineList);
        machineAdapter.setDropDownViewResource(R.layout.item_bucket_bind_spin_select);
        spinnerMachine.setAdapter(machineAdapter);
        if (machineAreaId != 0 && !isSelectFirstEmpty) {  // 处方设置煎药区时
            setMachineSpinnerItemByValue(machineAreaName);
        }
        spinnerMachine.setOnItemSelectedListener(new MachineAreaItemsSelectedListener());
    }

    /**
     * Posts the bucket code to release it from its current recipe; on SF "1" the dialog closes and
     * the bucket is appended to dataList and shown, with no duplicate check.
     */
    private void unbindBucket( final String bucketCode, final String sysRecipeCode, final BucketUnbindDialog dialog){
        // 解绑操作
        JsonObject object1 = new JsonObject();
        object1.addProperty("bucketCode", bucketCode);
        HttpUtils.post(Constant.URL + "83", object1.toString(), (response) -> {
            JsonObject object = response.getAsJsonObject();
            Log.e("object ", object.toString());
            if(MyToast.hasErrorMsg(BucketAdjust.this, response)){
                return;
            }

            // toString on a JSON string keeps its quotes, so they are stripped: "\"1\"" becomes
            // "1".
            String sf = object.get("SF").toString().replace("\"", "");
            if ("1".equals(sf)) {
                dialog.dismiss();
                Map<String, String> data = new HashMap<String, String>();
                data.put("bucketCode", bucketCode);
                dataList.add(data);
                setBucketCodeAndWater();
            }
        });
    }

    /**
     * Builds a new adapter over all of dataList on each change, so every row is recreated and then
     * receives the default water values.
     */
    private void setBucketCodeAndWater(){
        BucketBindAdapter adapter1 = new BucketBindAdapter(BucketAdjust.this, dataList, R.layout.bucketbindlist, new String[]{"bucketCode"}, new int[]{R.id.bucket_code});
        bucketList.setAdapter(adapter1);
        setInitialWater();
    }

    private void setInitialWater() {
        // Posting queues the fill after the layout that setAdapter triggers; run at once, the new
        // row views might not exist yet.
        bucketList.post(new Runnable() {
            @Override
            public void run() {
                setScanInitialWater();
            }
        });
    }

    /**
     * A single bucket receives the full reference volume; with two or more, every row is cleared
     * so that the user splits or types the amounts.
     */
    private void setScanInitialWater() {
        // 绑浸药桶加水量默认值
        int count = bucketList.getChildCount();
        for (int i = 0; i < count; i++) {
            View gChildView = bucketList.getChildAt(i);
            EditText edit_list_item = (EditText) gChildView.findViewById(R.id.edit_list_item);
            if (count == 1) {
                edit_list_item.setText(""+waterVolumn);
            }else{
                edit_list_item.setText("");
            }
            Button btnDelete = (Button) gChildView.findViewById(R.id.delete);
            // isManual 0 locks the rows: the delete button is hidden and the volume cannot be
            // edited.
            if (recipeData.getIntValue("isManual") == 0) {
                btnDelete.setVisibility(View.GONE);
                edit_list_item.setEnabled(false);
            }else {
                btnDelete.setVisibility(View.VISIBLE);
                edit_list_item.setEnabled(true);
            }
        }
    }

    /**
     * Copies the recipe fields into the activity state, then builds the spinners, the preloaded
     * bucket rows and the mode-dependent controls; it expects the wait-area adapter to exist
     * already.
     */
    private void setInitialData(JSONObject recipeData) {
        // 接口返回的是string  此处转一次json
        String JA;
        JA = recipeData.getString("JA");  // 待行区列表
        if (JA == "") {
            JA = new Gson().toJson(JA);
        }
        String machineAreaJA = recipeData.getString("machineAreaJA"); // 煎药区（机器区）列表
        if (machineAreaJA == "") {
            machineAreaJA = new Gson().toJson(machineAreaJA);
        }
        // These fields are set before any spinner is touched, because the selection listeners and
        // the bind step read them.
        waitAreaId = recipeData.getIntValue("waitAreaId");
        waitAreaName = recipeData.getString("waitAreaName");
        waterVolumn = recipeData.getString("waterVolumn");
        sysRecipeCode = recipeData.getString("sysRecipeCode");
        isNoErr = recipeData.getString("isNoErr");
        // machineAreaId为0时，设置“空”的机器区
        machineAreaId = recipeData.getIntValue("machineAreaId");
        machineAreaName = recipeData.getString("machineAreaName");
        recipeId = recipeData.getString("recipeId");
        machineAreaType = recipeData.getIntValue("machineAreaType");
        isNeedMachineArea = recipeData.getBoolean("isNeedMachineArea");

        recipeCode.setText(sysRecipeCode);
        referWater.setText(waterVolumn);
        // The "空" entry is added before the server's entries, so it is the first item and maps to
        // id 0.
        if (waitAreaId == 0) {
            setEmptyWaitAreaListHeader();
        }
        // Machine-area data is used only when the recipe needs it; INVISIBLE hides the row and
        // keeps its space in the layout.
        if (isNeedMachineArea) {
            if (machineAreaId == 0) {
                setEmptyMachineListHeader();
            }
            // 设置机器区下拉列表
            if (machineAreaJA != null && machineAreaJA.length() != 0) {
                final JsonArray machineAreaJsonArray = new JsonParser().parse(machineAreaJA).getAsJsonArray();
                setSpinnerMachineList(machineAreaJsonArray);
            }
        } else {
            machineWrp.setVisibility(View.INVISIBLE);
        }

        // Each element supplies waitAreaId and waitAreaName; labels go into spinnerlist and ids
        // into hnameids.
        if (JA.length() != 0) {
            JsonArray jsonArray = new JsonParser().parse(JA).getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                int id = jsonArray.get(i).getAsJsonObject().get("waitAreaId").getAsInt();
                String hname = jsonArray.get(i).getAsJsonObject().get("waitAreaName").getAsString();
                hnameids.put(hname, id);
                spinnerlist.add(hname);
                Log.d("spinner===>", spinnerlist.toString());
            }
            // spinnerlist was filled in place, so the existing adapter must be told to redraw.
            adapter.notifyDataSetChanged();
        }
        // setSelection with animate true fires the wait-area listener when the position changes,
        // which in turn fetches the machine areas.
        if (waitAreaName != null && waitAreaName.length() > 0) {
            setSpinnerItemByValue(waitAreaName);
        }
        // The bind button starts hidden and both switches unchecked; checking either switch shows
        // it.
        bindbutton.setVisibility(View.GONE);
        rg_switch.setChecked(false);
        cs_switch.setChecked(false);
        // Buckets already bound to the recipe are appended together with their saved water
        // volumes.
        List<JSONObject> bucketJsons = (List<JSONObject>) (List) JSON.parseArray(recipeData.getString("buckets"));
        for (JSONObject bucketJson : bucketJsons) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("bucketCode", bucketJson.getString("bucketCode"));
            data.put("waterVolumn", bucketJson.getString("waterVolumn"));
            dataList.add(data);
        }

        BucketBindAdapter bucketBindAdapter = new BucketBindAdapter(BucketAdjust.this, dataList, R.layout.bucketbindlist, new String[]{"bucketCode"}, new int[]{R.id.bucket_code});
        bucketList.setAdapter(bucketBindAdapter);
        // After layout, row i receives dataList entry i's saved volume; entries added by scanning
        // have no waterVolumn key, so this fill applies only to the preloaded rows.
        bucketList.post(new Runnable() {
            @Override
            public void run() {
                int count = bucketList.getChildCount();
                for (int i = 0; i < count; i++) {
                    View gChildView = bucketList.getChildAt(i);
                    EditText edit_list_item = (EditText) gChildView.findViewById(R.id.edit_list_item);
                    edit_list_item.setText(dataList.get(i).get("waterVolumn").toString());
                    Button btnDelete = (Button) gChildView.findViewById(R.id.delete);
                    if (recipeData.getIntValue("isManual") == 0) {
                        btnDelete.setVisibility(View.GONE);
                        edit_list_item.setEnabled(false);
                    }else {
                        btnDelete.setVisibility(View.VISIBLE);
                        edit_list_item.setEnabled(true);
                    }
                }
            }
        });
        soakEdit.setText("");
        // isManual 0 locks the spinners, the split button, the scan input and the scan button and
        // shows the conveyor-mode panel and label; isManual 1 enables them and shows the manual
        // panel and label.
        if (recipeData.getIntValue("isManual") == 0) {
            spinner.setEnabled(false);
            spinnerMachine.setEnabled(false);
            sljfbutton.setEnabled(false);
            adjustCS.setVisibility(View.GONE);
            adjustRG.setVisibility(View.VISIBLE);
            modelText.setText("传送带模式");
            soakEdit.setEnabled(false);
            scan_btn.setEnabled(false);

        }else if (recipeData.getIntValue("isManual") == 1) {
            spinner.setEnabled(true);
            spinnerMachine.setEnabled(true);
            sljfbutton.setEnabled(true);
            adjustCS.setVisibility(View.VISIBLE);
            adjustRG.setVisibility(View.GONE);
            modelText.setText("人工模式");
            soakEdit.requestFocus();
            scan_btn.setEnabled(true);
        }
    }
    /**
     * 待行区下拉列表添加“空”选项
     */
    private void setEmptyWaitAreaListHeader() {
        // Id 0 marks the empty choice, which binding rejects.
        hnameids.put("空",0);
        spinnerlist.add("空");
    }

    /**
     * 机器区下拉列表添加“空”选项，并将参考水量置0
     */
    private void setEmptyMachineListHeader() {
        // The [0, 0] pair gives id 0 and type 0 for "空"; the reference water is reset to "0" and
        // redistributed at the same time.
        List<Integer> machineMapValue = new ArrayList<>();
        machineMapValue.add(0);
        machineMapValue.add(0);
        machineMapList.put("空", machineMapValue);
        spinnerMachineList.add("空");
        waterVolumn = "0";
        referWater.setText(waterVolumn);
        setBucketWaterVolume(); // 更新加水量
    }

    /**
     * Adds every area whose machineAreaType is not JSON null to both machineMapList and
     * spinnerMachineList; a repeated name replaces the stored pair but is listed twice.
     */
    private void setSpinnerMachineList(JsonArray jsonArray) {
        // 将下拉列表内容及对应key值存入map中
        for (int i = 0; i < jsonArray.size(); i++) {
            // 过滤machineAreaType 为null的情况
            if (jsonArray.get(i).getAsJsonObject().get("machineAreaType").isJsonNull()) {
                continue;
            }
            List<Integer> machineMapValue = new ArrayList<>();
            int id = jsonArray.get(i).getAsJsonObject().get("machineAreaId").getAsInt();
            String machineAreaName = jsonArray.get(i).getAsJsonObject().get("machineAreaName").getAsString();
            int machineAreaType = jsonArray.get(i).getAsJsonObject().get("machineAreaType").getAsInt();
            machineMapValue.add(id);
            machineMapValue.add(machineAreaType);
            machineMapList.put(machineAreaName, machineMapValue);
            spinnerMachineList.add(machineAreaName);
            Log.d("spinnerMachineList===>", spinnerMachineList.toString());
        }
    }

    /**
     * Looks up every view, attaches the listeners and hides the result area and the bind button
     * until a recipe is loaded.
     */
    private void initialView() {
        //初始化组件
        backImage = (ImageView) findViewById(R.id.backImage);
        recipeCode = (TextView) findViewById(R.id.recipeCode);
        spinner = (Spinner) findViewById(R.id.spinner);
        referWater = (TextView) findViewById(R.id.referWater);
        soakEdit = (EditText) findViewById(R.id.soakEdit);
        sljfbutton = (Button) findViewById(R.id.sljfbutton);
        bucketList = (MyBucketBindListView) findViewById(R.id.bucketList);
        scan_btn = (Button) findViewById(R.id.scan_btn);
        bindbutton = findViewById(R.id.bindbutton);
        bindText = (Button) findViewById(R.id.bindtext);
        spinnerMachine = (Spinner) findViewById(R.id.spinnerMachine);
        machineWrp = (LinearLayout) findViewById(R.id.machineWrp);
        modelText = (TextView) findViewById(R.id.modelText);
        scroll_view = (ScrollView) findViewById(R.id.scroll_view);
        adjustCS = (LinearLayout) findViewById(R.id.adjustCS);
        adjustRG = (LinearLayout) findViewById(R.id.adjustRG);
        cs_switch =  (Switch) findViewById(R.id.cs_switch);
        rg_switch = (Switch) findViewById(R.id.rg_switch);
        // Each switch sets the bind button's visibility from its own state, so the switch changed
        // last decides.
        cs_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean tag) {
                if(tag){
                    bindbutton.setVisibility(View.VISIBLE);

                }else {
                    bindbutton.setVisibility(View.GONE);

                }
            }
        });

        rg_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean tag) {
                if(tag){
                    bindbutton.setVisibility(View.VISIBLE);

                }else {
                    bindbutton.setVisibility(View.GONE);

                }
            }
        });
        // 扫码输入框获取焦点
        soakEdit.requestFocus();
        preventKeyboard(soakEdit);
        // Enter in soakEdit runs the same stage choice as a camera scan.
        soakEdit.setOnKeyListener(onKey);
        soakEdit.setHint("请扫描处方条码");
        pd = new ProgressDialog(this);
        //扫码监听
        scan_btn.setOnClickListener(scanOnClickListener);
        //返回键监听
        backImage.setOnClickListener(backonClickListener);
        //水量均分监听
        sljfbutton.setOnClickListener(sljfClickListener);
        //确认绑定监听
        bindbutton.setOnClickListener(bindClickListener);
        // Both bind controls share one listener, so they validate and post in the same way.
        bindText.setOnClickListener(bindClickListener);

        scroll_view.setVisibility(View.GONE);
        bindbutton.setVisibility(View.GONE);
    }

    /**
     * Splitting needs at least one bucket row; otherwise only a warning is shown.
     */
    private OnClickListener sljfClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //配置水量自动均分
            if (bucketList.getChildCount() == 0) {
                MyToast.showWarning(BucketAdjust.this, "请先扫描至少一个浸药桶条码！", Color.RED);
                return;
            }
            setBucketWaterVolume();
        }
    };

    /**
     * @param
     * @Mothod: 配置水量一位小数处理——四舍五入
     */
    private void setBucketWaterVolume() {
        // Reads the reference volume from referWater, stores it in waterVolumn and gives each row
        // the mean rounded half-up to one decimal, or the raw text when there is one row.
        int count = bucketList.getChildCount();
        if (count > 0) {
            double d_count = Double.valueOf(count);
            double d_refer_water =Double.valueOf(waterVolumn = referWater.getText().toString());
            // Example: "10" over 3 rows gives 3.333..., which rounds to 3.3 for each row; "5" over
            // 2 gives 2.5.
            BigDecimal bigDecimal = new BigDecimal(d_refer_water/d_count);
            double d_mean_water = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
            for (int i = 0; i < d_count; i++) {
                View gChildView = bucketList.getChildAt(i);
                EditText edit_list_item = (EditText) gChildView.findViewById(R.id.edit_list_item);
                if (count == 1) {
                    edit_list_item.setText("" + waterVolumn);
                }else {
                    edit_list_item.setText("" + d_mean_water);
                }
            }
        }
    }

    private OnClickListener resetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int count = bucketList.getChildCount();
            for (int i = 0; i < count; i++) {
                View gChildView = bucketList.getChildAt(i);
                EditText edit_list_item = (EditText) gChildView.findViewById(R.id.edit_list_item);
                if (edit_list_item != null) {
                    edit_list_item.setText("");
                }
            }
        }
    };

    /**
     * Opens the scanner screen with request code 1, which onActivityResult matches.
     */
    private OnClickListener scanOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(BucketAdjust.this, CodeScanner.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 1);

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result for request code 1 is used; the scanned text goes into soakEdit
        // and then follows the same stage switch as the Enter key.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = intent.getExtras();
            soakEdit.setText(bundle.getString("result"));
            if (recipeId != null) {
                search();
            }else {
                getRecipe();
            }
        }
    }
    /**
     * @Description: 扫描处方条码查询处方信息
     */
    private void getRecipe() {
        // Looks up a recipe by the trimmed scanned code and the current employee id; on SF "1" it
        // loads it into the screen, and on any failure it clears the input and refocuses it for a
        // rescan.
        if (soakEdit.getText() != null
                && !soakEdit.getText().toString().equals("")) {
            JSONObject params = new JSONObject();
            params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
            params.put("sysRecipeCode", soakEdit.getText().toString().trim());
            progress("正在查询...");
            post(Constant.URL + "128", params.toJSONString(), new HttpCallback() {
                @Override
                public void success(String response) {
                    if (StringUtils.isNotBlank(response)) {
                        JSONObject jsonObject = JSON.parseObject(response);
                        // On an error response the input is cleared and refocused and the failure
                        // sound plays.
                        if (MyToast.hasErrorMsg(BucketAdjust.this, jsonObject)) {
                            soakEdit.setText("");
                            soakEdit.requestFocus();
                            playsong(false);
                            return;
                        }
                        String sf = jsonObject.get("SF").toString().replace("\"", "");
                        Log.d("result =====>",jsonObject.toJSONString());
                        if ("1".equals(sf)) {
                             // 播放声音提示
                            playsong(true);
                            scroll_view.setVisibility(View.VISIBLE);
                            soakEdit.setHint("请扫描浸泡桶条码");
                            // The field is stored before setInitialData, so that later bucket
                            // scans and the bind step can read isManual.
                            recipeData = jsonObject;
                            setInitialData(jsonObject);

                        } else {
                            playsong(false);
                            soakEdit.setText("");
                            soakEdit.requestFocus();

                        }

                    }
                }

                @Override
                public void returned() {
                    progress_hide();
                }
            });
        } else {
            // An empty input only warns and cancels the dialog; no request is sent.
            MyToast.showWarning(BucketAdjust.this, "请扫描处方条码", Color.RED);
            soakEdit.setText("");
            soakEdit.requestFocus();
            pd.cancel();
        }
    }

    /**
     * @return 始终返回false
     * @Description: 查询符合浸药桶编码的信息
     * @Param:
     */
    private boolean search() {
        if (soakEdit.getText() != null
                && !soakEdit.getText().toString().equals("")) {
            progress("正在查询，请稍后..");
            HttpUtils.post(Constant.URL + "72",
                    new ParamMap()
                            .attr("bucketCode", soakEdit.getText().toString().trim())
                            .attr("sysRecipeCode", sysRecipeCode).toJSONString(),new HttpCallback() {
                        @Override
                        public void success(String response) {

                            try {
                                // The input is cleared first, so that the next bucket can be
                                // scanned whatever the response is.
                                soakEdit.setText("");
                                org.json.JSONObject dataJson = new org.json.JSONObject(response);
                                JsonObject object = new JsonParser().parse(response).getAsJsonObject();
                                if (MyToast.hasErrorMsg(BucketAdjust.this, object, true)) {
                                    return;
                                }
                                if (dataJson.getString("SF").equals("1")) {
                                    String bucketCode = dataJson.getString("bucketCode");
                                    Map<String, String> data = new HashMap<String, String>();
                                    data.put("bucketCode", bucketCode);
                                    dataList.add(data);
                                    // Same duplicate removal as in the handler: later copies of
                                    // each code are dropped with a warning.
                                    for (int i = 0; i < dataList.size(); i++) {
                                        for (int j = dataList.size() - 1; j > i; j--) {

                                            if (dataList.get(i).get("bucketCode").equals(dataList.get(j).get("bucketCode"))) {
                                                MyToast.showWarning(BucketAdjust.this, "同个浸药桶不能重复扫描！", Color.RED);
                                                dataList.remove(j);
                                            }
                                        }
                                    }
                                    setBucketCodeAndWater();

                                } else if (dataJson.getString("SF").equals("999")) {
                                    org.json.JSONObject bucket = dataJson.getJSONObject("bucket");
                                    String bucketCode = bucket.getString("bucketCode");
                                    String sysRecipeCode = bucket.getString("sysRecipeCode");
                                    final BucketUnbindDialog dialog = new BucketUnbindDialog(BucketAdjust.this);
                                    dialog.show();
                                    dialog.showInfo(bucketCode, sysRecipeCode);
                                    dialog.setLeftBtn(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setRightBtn(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // 解绑操作
                                            unbindBucket(bucketCode, sysRecipeCode, dialog);
                                        }
                                    });

                                } else {
                                    MyToast.hasSucMsg(BucketAdjust.this, object);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void returned() {
                            progress_hide();
                        }
                    });

            return false;
        } else {
            MyToast.showWarning(BucketAdjust.this, "请扫描浸药桶条码", Color.RED);
            pd.cancel();
            return false;
        }
    }


    /**
     * Enter is acted on when the key is released; for the same Enter press the down event is
     * ignored, so one search or lookup runs.
     */
    OnKeyListener onKey = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // 回车键抬起时查询处方或浸药桶
            if (keyCode == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP) {
                if (recipeId != null) {
                    search();
                }else {
                    getRecipe();
                }
            }
            // Returning false lets the default key handling still run.
            return false;
        }

    };

    private OnClickListener backonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    private void goBack() {
        finish();
    }

    /**
     * Selects the first wait-area item whose text equals value and does nothing if none matches;
     * value must not be null, since equals is called on it.
     */
    private void setSpinnerItemByValue(String value) {

        SpinnerAdapter ap = spinner.getAdapter();
        int size = ap.getCount();
        if (size > 0) {
            for (int k = 0; k < size; ++k) {
                if (value.equals(ap.getItem(k).toString())) {
                    spinner.setSelection(k, true);// 默认选中项
                    break;
                }
            }
        }
    }

    /**
     * Same as setSpinnerItemByValue for the machine spinner, but equals is called on the item, so
     * a null value matches nothing.
     */
    private void setMachineSpinnerItemByValue(String value) {

        SpinnerAdapter ap = spinnerMachine.getAdapter();
        int size = ap.getCount();
        if (size > 0) {
            for (int k = 0; k < size; ++k) {
                if (ap.getItem(k).toString().equals(value)) {
                    spinnerMachine.setSelection(k, true);// 默认选中项
                    break;
                }
            }
        }
    }

    /**
     * Validates the wait and machine areas and every row's volume, then posts the binding; any
     * failing row stops the whole bind with a warning.
     */
    private OnClickListener bindClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A missing wait area is checked first, and the machine area only when the recipe
            // needs one.
            if(waitAreaId == 0){
                errMsgShow("该处方暂无待行区，请为其配置待行区");
            }else if (machineAreaId == 0 && isNeedMachineArea) {
                errMsgShow("未选择煎药区!");
            }else {
                JsonObject object = new JsonObject();
                object.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
                object.addProperty("sysRecipeCode", sysRecipeCode);
                // When the recipe's isManual is "0", waitAreaId is sent as 0, and the isManual
                // value sent is 1 when the recipe's is "0" and 0 otherwise.
                object.addProperty("waitAreaId", "0".equals(recipeData.getString("isManual"))?0:waitAreaId);
                object.addProperty("isManual",("0".equals(recipeData.getString("isManual"))?1:0));
                // Rows are rebuilt from the adapter with getView(i, null, null), so the values
                // come from adapter positions, not from the row views on screen.
                int count = bucketList.getCount();
                List list = new ArrayList();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        View gChildView = bucketList.getAdapter().getView(i, null, null);
                        TextView bucketCodeTextView = (TextView) gChildView.findViewById(R.id.bucket_code);
                        EditText waterVolumnTextView = (EditText) gChildView.findViewById(R.id.edit_list_item);
                        String bucketCode = bucketCodeTextView.getText().toString();
                        String waterVolumn;
                        if (waterVolumnTextView.getText() == null) {
                            waterVolumn = "";
                        }else {
                            waterVolumn = waterVolumnTextView.getText().toString();
                        }

                        // A blank volume aborts the bind with a warning naming the bucket.
                        if (StringUtils.isBlank(waterVolumn)) {
                            List<String> bucketList = new ArrayList<String>();
                            waterVolumn = bucketCode + "号桶加水量不能为空！";
                            MyToast.showWarning(BucketAdjust.this, waterVolumn, Color.RED);
                            return;
                        }
                        // Non-numeric input is rejected with a warning here. Blank input is
                        // caught above.
                        float waterVolumn_p;
                        try {
                            waterVolumn_p = Float.parseFloat(waterVolumn);
                        } catch (NumberFormatException e) {
                            MyToast.showWarning(BucketAdjust.this, bucketCode + "号桶加水量格式不正确！", Color.RED);
                            return;
                        }
                        // Zero is refused unless a machine area is needed and its type is not 1;
                        // e.g. isNeedMachineArea true with type 2 gives flag false, so "0" passes,
                        // while type 1 gives flag true and "0" is rejected.
                        Boolean flag = isNeedMachineArea&&machineAreaType!=1?false:true;
                        // The small threshold treats parsed values such as 0.0 as zero; negative
                        // values are caught too.
                        if ((waterVolumn_p < 0.000001 )&& flag) {
                            List<String> bucketList = new ArrayList<String>();
                            waterVolumn = bucketCode + "号桶加水量不能为0！";
                            MyToast.showWarning(BucketAdjust.this, waterVolumn, Color.RED);
                            return;
                        }
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("bucketCode", bucketCode);
                        data.put("waterVolumn", waterVolumn);
                        list.add(data);
                    }
                }
                // The bucket list is sent as a JSON string nested in the request, with each entry
                // holding bucketCode and waterVolumn.
                object.addProperty("JA", new Gson().toJson(list));
                object.addProperty("machineAreaType", machineAreaType);
                object.addProperty("machineAreaId", machineAreaId);
                object.addProperty("recipeId", recipeId);
                Log.d("chy1===>", "" + object);

                HttpUtils.post(Constant.URL + "129", object.toString(), (response) -> {
                    if (MyToast.hasErrorMsg(BucketAdjust.this, response, true)) {
                        return;
                    }
                    JsonObject object1 = response.getAsJsonObject();

                    String sf = object1.get("SF").toString().replace("\"", "");
                    // 是否弹窗，""代表不弹，否则弹出
                    String lineSet = object1.has("lineSet") && !object1.get("lineSet").isJsonNull() ? object1.get("lineSet").getAsString() : "";
                    Log.d("chy2===>", "" + object1);
                    // A non-blank lineSet shows the modal and skips the success toast; the modal's
                    // button then closes the screen.
                    if (StringUtils.isNotBlank(lineSet)) {
                        showModal(lineSet);
                        return;
                    }
                    if ("1".equals(sf)) {
                        MyToast.showWarning(BucketAdjust.this, "绑定成功", Color.GREEN);
                        goBack();
                    }
                });
            }

        }
    };

    /**
     * 错误提示
     * @param message
     */
    private void errMsgShow(String message){
        MyToast.showWarning(this, message, Color.RED);
    }



    /**
     * 自定义模态框
     * @Param String line_set
     */
    private void showModal(String line_set) {
        // Adds an overlay with the lineSet text to the parent found for soakEdit; its button
        // clears the input, finishes the activity and removes the overlay.
        ViewGroup root;
        root = TcmApplication.findSuitableParent(soakEdit);
        final View wrap_view = LayoutInflater.from(TcmApplication.getInstance()).inflate(R.layout.bucket_success_modal,null);
        Button forceButton = (Button) wrap_view.findViewById(R.id.forceButton);

        forceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // -----清空界面数据----
                soakEdit.setText("");
                goBack();
                root.removeView(wrap_view);
            }
        });
        TextView lineSetTextView = (TextView)wrap_view.findViewById(R.id.line_set);
        lineSetTextView.setText(line_set);
        root.addView(wrap_view);
    }

    /*
    校方判断
     */
    private void validateReviewer(JSONObject obj) {
        // Shows a blocking dialog when any basketList entry is not COMPLETE, and otherwise lists
        // any special-boil medicines; keys are normalized first so that StatusAdapter can read
        // both lists.
        JSONArray arrayList = JSONArray.parseArray(obj.getString("basketList"));
        convertKey(arrayList);
        boolean hasNotComplete = false;
        for (int i = 0; i < arrayList.size(); i++) {
            if (!COMPLETE.equals(arrayList.getJSONObject(i).getString("statusName"))) {
                hasNotComplete = true;
                break;
            }
        }
        // The title must equal the literal tested in popDialog, since that match makes the OK
        // button finish the activity.
        if (hasNotComplete) {
            //弹窗文字
            String NO_COMPLETE = "需要全部校方后才能绑桶";
            popDialog(NO_COMPLETE, arrayList);

        }
        JSONArray arrayListPat = JSONArray.parseArray(obj.getString("specialBoilList"));
        convertKey(arrayListPat);
        // The special-boil dialog is shown only when every entry is complete, so the two dialogs
        // never appear together.
        if (!hasNotComplete && arrayListPat.size() > 0) {
            String First_Label = "存在特煎方式药品:";
            popDialog(First_Label, arrayListPat);
        }
    }

    /**
     * Copies each entry's fields into basketName and statusName: bucket entries use bucketCode and
     * stateName, medicine entries use medicineName and specialBoilType; any other entry is left
     * unchanged.
     */
    private void convertKey(JSONArray arrayList) {
        for (int i = 0; i < arrayList.size(); i++) {
            JSONObject jsonObject = arrayList.getJSONObject(i);
            if (jsonObject.containsKey("bucketCode")){
                jsonObject.put("basketName", jsonObject.get("bucketCode"));
                jsonObject.put("statusName", jsonObject.get("stateName"));
            }else if (jsonObject.containsKey("medicineName")) {
                // 存在特殊方式药品
                jsonObject.put("basketName", jsonObject.get("medicineName"));
                jsonObject.put("statusName", jsonObject.get("specialBoilType"));
            }
        }
    }

    /**
     * Shows the items in a centered dialog that does not close on outside touches; only the OK
     * button closes it.
     */
    public void popDialog(String titleName, JSONArray arrayList) {

        Dialog mShareDialog = new Dialog(this, R.style.MyDialogStyle);

        View view = View.inflate(this, R.layout.basket_dialoa, null);
        mShareDialog.setContentView(view);
        mShareDialog.setCanceledOnTouchOutside(false);
        // The minimum height is 20% of the display height and the width 75% of the display width;
        // e.g. 1080 pixels wide gives 810.
        view.setMinimumHeight((int) (this.getWindowManager().getDefaultDisplay().getHeight() * 0.2f));
        Window dialogWindow = mShareDialog.getWindow();
        // 获取对话框窗口的属性，从而设置它在屏幕中显示的位置
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (this.getWindowManager().getDefaultDisplay().getWidth() * 0.75f); // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        ListView statusList = (ListView) view
                .findViewById(R.id.statusList);
        Button okButton = (Button) view.findViewById(R.id.okButton);
        TextView title = (TextView) view.findViewById(R.id.title);
        statusList.setAdapter(new StatusAdapter(view.getContext(), arrayList));
        title.setText(titleName);
        okButton.setOnClickListener((v) -> {
            mShareDialog.dismiss();
            // Finishing depends on the exact title text, so a changed title in validateReviewer
            // would leave the screen open.
            if ("需要全部校方后才能绑桶".equals(titleName)) {
                finish();
            }
        });
        mShareDialog.show();
    }

    /**
     * Lists the normalized entries, showing basketName and statusName on each row.
     */
    class StatusAdapter extends BaseAdapter{

        private Context context;

        private JSONArray data;

        public StatusAdapter(Context context , JSONArray data){
            this.context = context;
            this.data = data;
        }


        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {

            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Row views are reused through a holder kept in the view's tag, so the views are
            // looked up only when a row is first inflated.
            ItemView itemView = null;
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.basket_status_item ,parent , false);
                itemView = new ItemView();
                itemView.basketName = (TextView) convertView.findViewById(R.id.basketName);
                itemView.statusName = (TextView) convertView.findViewById(R.id.statusName);
                convertView.setTag(itemView);
            }else {
                itemView = (ItemView) convertView.getTag();
            }
            JSONObject singleData = data.getJSONObject(position);
            itemView.basketName.setText(singleData.getString("basketName"));
            itemView.statusName.setText(singleData.getString("statusName"));
            // COMPLETE, UN_COMPLETE and every other status each get their own text color.
            if(COMPLETE.equals(singleData.getString("statusName")))
                itemView.statusName.setTextColor(0xff4ccd6b);
            else if (UN_COMPLETE.equals(singleData.getString("statusName")))
                itemView.statusName.setTextColor(0xffe21918);
            else itemView.statusName.setTextColor(0xff3491ff);

            return convertView;
        }

        class ItemView{
            TextView basketName;
            TextView statusName;
        }
    }

    /**
     * Asks for the machine areas linked to the recipe and the chosen wait area, then rebuilds both
     * machine-area collections and the spinner and reselects the recipe's area by name.
     */
    private void getRelatedMachineAreaList(final int waitAreaId) {
        // 根据处方获取绑定的对应待行区的machineAreaJA
        JsonObject object = new JsonObject();
        object.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
        object.addProperty("sysRecipeCode", sysRecipeCode);
        object.addProperty("waitAreaId", waitAreaId);
        HttpUtils.post(Constant.URL + "86", object.toString(), (response) -> {
            JsonObject object1 = response.getAsJsonObject();
            Log.e("object ", object1.toString());
            if(MyToast.hasErrorMsg(BucketAdjust.this, response)){
                return;
            }
            String sf = object1.get("SF").toString().replace("\"", "");
            if ("1".equals(sf)) {
                JsonArray jsonArray=new JsonArray();
                JsonArray machineAreaJArray = object1.getAsJsonArray("machineAreaJA");
                int count = machineAreaJArray.size();
                // Both collections are cleared first, so that no areas from an earlier wait area
                // remain.
                machineMapList.clear();
                spinnerMachineList.clear();
                // "空" is offered whenever the count is not exactly one, including zero; a single
                // area is the only item and cannot be deselected, and adding "空" also resets the
                // reference water to 0.
                if (count != 1) {
                    setEmptyMachineListHeader();
                }
                setSpinnerMachineList(machineAreaJArray);
                // 设置下拉框
                setMachineAdapterView(true);
                // The adapter was built with preselection skipped, so the recipe's machine area is
                // selected here; if its name is not in the new list, nothing is selected.
                setMachineSpinnerItemByValue(machineAreaName);

            }
        });
    }

    /**
     * Returns the [machineAreaId, machineAreaType] pair stored for a dropdown label, or an empty
     * list when no key matches. Keys are compared by content.
     */
    private List getSelectedMachineAreaValueList(String value){
        // The result is the list stored in machineMapList itself, not a copy, so changing it would
        // change the map entry.
        List result = new ArrayList();
        for (Map.Entry<String,List<Integer>> entry : machineMapList.entrySet()) {
            String machineAreaName = entry.getKey();
            List<Integer> machineAreaValue = entry.getValue();
            if (machineAreaName.equals(value)) {
                result = machineAreaValue;
            }
        }
        return result;
    }

    /**
     * Asks for the reference water for the recipe and the selected area type; on SF "1" it updates
     * waterVolumn and referWater and redistributes the value over the rows.
     */
    private void getReferedVolume() {
        // 根据recipeId及machineAreaType获取系统水量
        JsonObject object = new JsonObject();
        object.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
        object.addProperty("recipeId", recipeId);
        object.addProperty("machineAreaType", machineAreaType);

        HttpUtils.post(Constant.URL + "87", object.toString(), (response) -> {
            JsonObject object1 = response.getAsJsonObject();
            Log.e("object ", object1.toString());

            if(MyToast.hasErrorMsg(BucketAdjust.this, response)){
                return;
            }
            String sf = object1.get("SF").toString().replace("\"", "");
            if ("1".equals(sf)) {
                // waterVolumn is taken as text, so the later redistribution parses whatever string
                // the server returns.
                waterVolumn = object1.getAsJsonPrimitive("waterVolumn").getAsString();
                referWater.setText(waterVolumn);
                setBucketWaterVolume(); // 更新加水量
            }

        });

    }
}
