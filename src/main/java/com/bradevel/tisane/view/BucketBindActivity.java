/*
 * Binds scanned bucket codes to one recipe, splits its reference water volume across them, and
 * submits the binding together with a chosen waiting area and, when the intent asks for it, a
 * machine area. Start-up reads everything from the launching intent: it checks the basket and
 * specialBoilList data first and may show a dialog, then fills the name lists behind the
 * waiting-area and machine-area spinners. Each scanned or typed code goes through search, whose
 * reply appends a row to dataList, offers to unbind a bucket already tied to another recipe, or
 * shows the server message; every change rebuilds the list adapter and refills the volume fields.
 * Picking a waiting area reloads its machine areas, and picking a machine area fetches a new
 * reference volume that is split over the rows again. The bind and manual buttons post to the same
 * endpoint, differing in isManual and the bucket array, and close the screen once the server
 * confirms.
 */
package com.bradevel.tisane.view;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * 绑定
 */
public class BucketBindActivity extends BaseActivity {

    private ImageView backImage;
    private TextView recipeCode;

    private Spinner spinner;

    private TextView referWater;
    private EditText soakEdit;

    private Button sljfbutton;

    private MyBucketBindListView bucketList;

    private Button scan_btn;

    private Button artibutton;

    private View bindbutton;
    private Button bindText;

    /**
     * Progress dialog that the handler and an empty-input search cancel; search itself shows its
     * progress through progress and hides it in returned.
     */
    private ProgressDialog pd;
    private ProgressBar pbNormal;
    private Spinner spinnerMachine;
    private LinearLayout machineWrp;

    /**
     * Reference water volume as text: taken from the intent, replaced by the server after a
     * machine-area change, forced to "0" when no machine area is chosen, and re-read from
     * referWater before each split.
     */
    private String waterVolumn;
    private ArrayAdapter adapter;
    private ArrayAdapter machineAdapter;
    //选择提交的id
    private int waitAreaId;
    private String waitAreaName;
    private int machineAreaId;
    private String machineAreaName;
    private String sysRecipeCode;
    /**
     * When "1", the bind button refuses and only the manual flow may go ahead.
     */
    private String isNoErr;
    /**
     * "Y" turns on the machine-area spinner and its checks; setInitialData replaces this with the
     * intent value, which must not be null because it is compared with equals.
     */
    private String isNeedMachineArea = "";
    /**
     * Type of the selected machine area, 1 by default; when machine areas are in use and the type
     * is not 1, a zero water volume is accepted at bind time.
     */
    private int machineAreaType = 1;
    private String recipeId = "";

    //待行区名称列表
    ArrayList<String> spinnerlist = new ArrayList<>();
    //待行区名称与id存储集合
    Map<String, Integer> hnameids = new HashMap<>();
    /**
     * Scanned bucket codes in scan order, one map with the key bucketCode per row; it backs the
     * list adapter, which is rebuilt after every change.
     */
    List<Map<String, String>> dataList = new ArrayList<>();

    //机械区域
    ArrayList<String> spinnerMachineList = new ArrayList<>();
    /**
     * Maps a machine area name to a two-element list: index 0 is machineAreaId and index 1 is
     * machineAreaType. The placeholder entry maps to 0 and 0, and spinnerMachineList holds the
     * same names in display order.
     */
    Map<String, List<Integer>> machineMapList = new HashMap<>();

    private Handler handler;

    private final String VALIDATE_REVIEWER = Constant.URL + "200";

    /**
     * Status text compared with each basket's statusName: any other value blocks binding in
     * validateReviewer, and StatusAdapter colours rows by it and by UN_COMPLETE.
     */
    final String COMPLETE = "已校方";
    final String UN_COMPLETE = "未校方";

    //分配加水量
    private View.OnClickListener sljfClickListener = new View.OnClickListener() {

        // Splitting needs rows on screen: getChildCount counts the list's laid-out row views, so
        // with no scanned bucket there is nothing to fill and only a warning is shown.
        @Override
        public void onClick(View v) {
            if (bucketList.getChildCount() == 0) {
                MyToast.showWarning(BucketBindActivity.this, "请先扫描至少一个浸药桶条码！", Color.RED);
            } else {
                setBucketWaterVolume();
            }
        }
    };

    //清除监听器
    private View.OnClickListener resetClickListener = new View.OnClickListener() {

        // Blanks the volume field of every laid-out row; rows without that field are skipped.
        @Override
        public void onClick(View v) {
            int buckeListSize = bucketList.getChildCount();
            for (int i = 0; i < buckeListSize; i++) {
                View view = bucketList.getChildAt(i);
                EditText waterVolumn = (EditText) view.findViewById(R.id.edit_list_item);
                if (waterVolumn != null) {
                    waterVolumn.setText("");
                }
            }
        }
    };

    //人工流程监听器
    private View.OnClickListener artiClickListener = new View.OnClickListener() {

        // The manual flow is allowed only while the bucket list is empty; it sends isManual 1 with
        // no bucket array, along with the session employee id and the current waiting and machine
        // area ids.
        @Override
        public void onClick(View v) {
            if (bucketList.getCount() != 0) {
                errMsgShow("请先删除桶号，再操作人工流程！");
            } else {
                JSONObject postV = new JSONObject();
                postV.put("EI", SessionModel.getInstant().employee.getEmployeeId());
                postV.put("sysRecipeCode", sysRecipeCode);
                postV.put("waitAreaId", waitAreaId);
                postV.put("isManual", "1");
                List list = new ArrayList();
                Gson gson = new Gson();
                String JA = gson.toJson(list);

                postV.put("JA", null);
                postV.put("machineAreaType", machineAreaType);
                postV.put("machineAreaId", machineAreaId);
                // A blank reply is ignored. An errMsg in the reply wins over SF, plays the failure
                // sound and shows the message; only SF "1" with no errMsg plays the success sound
                // and closes the screen.
                post(Constant.URL + "64", postV.toJSONString(), new HttpCallback() {
                    @Override
                    public void success(String resultStr) {
                        if (StringUtils.isBlank(resultStr)) {
                            return;
                        }
                        JSONObject resultJSON = JSONObject.parseObject(resultStr);
                        // A response without "SF" gives a null sf, which is not treated as success.
                        String sf = StringUtils.replace(resultJSON.getString("SF"), "\"", "");
                        String errMsg = resultJSON.getString("errMsg");

                        System.out.println("++++++++++++++++++");
                        System.out.println(resultJSON);
                        if (errMsg != null) {
                            playsong(false);
                            showError(errMsg);
                            return;
                        }
                        if ("1".equals(sf)) {
                            playsong(true);
                            BucketBindActivity.this.showSuccess("操作成功");
                            goBack();
                        }
                    }

                    @Override
                    public void returned() {

                    }
                });
            }
        }
    };

    //扫描条码
    private View.OnClickListener scanOnClickListener = new View.OnClickListener() {
        // Opens the scanner with request code 1; onActivityResult checks that code before feeding
        // the scanned text into the lookup.
        @Override
        public void onClick(View v) {
            Intent openCameraIntent = new Intent();
            openCameraIntent.setClass(BucketBindActivity.this, CodeScanner.class);
            openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(openCameraIntent, 1);
        }
    };

    /**
     * Runs the lookup when Enter is released in the code field (KeyEvent.KEYCODE_ENTER is 66 and
     * ACTION_UP is 1); search returns false, so the key event is not consumed.
     */
    View.OnKeyListener onKey = new View.OnKeyListener() {

        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if ((keyCode == 66) && (event.getAction() == 1)) {
                return search();
            }
            return false;
        }
    };

    /**
     * Order matters here: the window feature must be requested before setContentView, the views
     * must exist before setInitialData writes into them, and the spinner adapters are built only
     * after setInitialData has filled their name lists.
     */
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bucket_bind);
        initialView();

        setInitialData();

        // Handles a message whose what is 1 and whose data bundle holds a result string, the same
        // way search handles its reply: cancel the progress dialog, clear the input, then add the
        // bucket, offer an unbind, or show the server message.
        handler = new Handler() {
            public void handleMessage(Message msg) { // 收到消息后的处理
                pd.cancel();
                switch (msg.what) { // 判断消息标识
                    case 1:
                        String result = msg.getData().getString("result");
                        try {
                            soakEdit.setText("");

                            org.json.JSONObject mainJson = new org.json.JSONObject(result);
                            JsonParser parser = new JsonParser();
                            JsonObject resultJson = parser.parse(result).getAsJsonObject();
                            //错误报告
                            if (MyToast.hasErrorMsg(BucketBindActivity.this, resultJson, true)) {
                                return;
                            }
                            // SF "1" carries the accepted bucketCode, SF "999" carries a bucket
                            // object already tied to another recipe, and any other SF is passed to
                            // hasSucMsg.
                            if (mainJson.getString("SF").equals("1")) {
                                String bucketCode = mainJson.getString("bucketCode");
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("bucketCode", bucketCode);
                                dataList.add(map);

                                //验证是否有相同桶条码
                                int index_i = 0;
                                int index_j = 0;
                                // The new code is appended first and pairs are then compared from
                                // the end, so a repeated code is removed again with a warning.
                                // Example: rows A, B and a rescan of A give A, B, A; at index_i 0,
                                // index_j 2 matches and is removed, leaving A, B.
                                for (index_i = 0; index_i < dataList.size(); index_i++) {
                                    for (index_j = dataList.size() - 1; index_j > index_i; index_j--) {
                                        if (dataList.get(index_i).get("bucketCode").equals(dataList.get(index_j).get("bucketCode"))) {
                                            MyToast.showWarning(BucketBindActivity.this, "同个浸药桶不能重复扫描！", Color.RED);
                                            dataList.remove(index_j);
                                        }
                                    }
                                }
                                setBucketCodeAndWater();
                            } else if (mainJson.getString("SF").equals("999")) {
                                org.json.JSONObject bucket = mainJson.getJSONObject("bucket");
                                String bucketCode = bucket.getString("bucketCode");
                                String sysRecipeCode = bucket.getString("sysRecipeCode");
                                // The dialog's right button unbinds the bucket and, on success,
                                // adds it as a row here; the left button only closes the dialog.
                                BucketUnbindDialog dialog = new BucketUnbindDialog(BucketBindActivity.this);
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
                                    public void onClick(View view) {
                                        unbindBucket(bucketCode, sysRecipeCode, dialog);
                                    }
                                });
                            } else {
                                MyToast.hasSucMsg(BucketBindActivity.this, resultJson);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // The machine spinner is built only when isNeedMachineArea is Y; otherwise setInitialData
        // has already hidden its wrapper.
        setWaitAreaAdapterView();
        if (isNeedMachineArea.equals("Y")) {
            setMachineAdapterView(false);
        }
        Log.d("SessionModel===>", machineAreaId + "");
        //是否启用人工流程
        if (SessionModel.getInstant().employee.getMANUAL_OPERATION().equals("1")) {
            artibutton.setVisibility(View.VISIBLE);
        } else {
            artibutton.setVisibility(View.GONE);
        }
    }

    /**
     * Binds spinnerlist to the waiting-area spinner and preselects the intent's area by name when
     * its id is not 0. Once laid out, the spinner reports its selection to
     * WaitAreaItemsSelectedListener, which turns the name back into an id through hnameids.
     */
    private void setWaitAreaAdapterView() {
        //适配器
        adapter = new ArrayAdapter<String>(this, R.layout.bucket_bind_spin_wrapper, spinnerlist);
        //设置下拉列表的风格
        adapter.setDropDownViewResource(R.layout.item_bucket_bind_spin_select);
        //将适配器添加到下拉列表上
        spinner.setAdapter(adapter);
        //设置默认显示选项的值
        if (waitAreaId != 0) {
            setSpinnerItemByValue(waitAreaName);
        }
        //添加事件Spinner事件监听
        spinner.setOnItemSelectedListener(new WaitAreaItemsSelectedListener());
    }

    /**
     * Binds spinnerMachineList to the machine spinner. With isSelectFirstEmpty true, as after a
     * waiting-area change, the intent's machine area is not preselected and the first entry stays
     * selected, which is the placeholder whenever one was added.
     */
    private void setMachineAdapterView(Boolean isSelectFirstEmpty) {
        //适配器
        machineAdapter = new ArrayAdapter<String>(this, R.layout.bucket_bind_spin_wrapper, spinnerMachineList);
        //设置下拉列表的风格
        machineAdapter.setDropDownViewResource(R.layout.item_bucket_bind_spin_select);
        //将适配器添加到下拉列表上
        spinnerMachine.setAdapter(machineAdapter);
        //设置默认显示选项的值
        if (machineAreaId != 0 && !isSelectFirstEmpty) {
            setMachineSpinnerItemByValue(machineAreaName);
        }
        //添加事件Spinner事件监听
        spinnerMachine.setOnItemSelectedListener(new MachineAreaItemsSelectedListener());
    }

    private void setInitialWater() {
        // Defers the fill by posting it to the list's message queue instead of running it straight
        // after setAdapter.
        bucketList.post(new Runnable() {
            @Override
            public void run() {
                setScanInitialWater();
            }
        });
    }

    /**
     * Builds a new adapter over dataList on every change, so rows removed as duplicates and rows
     * added after an unbind both show up, then refills the volume fields.
     */
    private void setBucketCodeAndWater() {
        BucketBindAdapter bindAdapter = new BucketBindAdapter(this, dataList, R.layout.bucketbindlist, new String[]{"bucketCode"}, new int[]{R.id.bucket_code});
        bucketList.setAdapter(bindAdapter);
        setInitialWater();
    }

    /**
     * Sends the bucket code to the unbind endpoint; only a reply with no error and SF "1" closes
     * the dialog and appends the bucket as a new row.
     */
    private void unbindBucket(String bucketCode, String sysRecipeCode, BucketUnbindDialog dialog) {
        JsonObject params = new JsonObject();
        params.addProperty("bucketCode", bucketCode);
        HttpUtils.post(Constant.URL + "83", params.toString(), result -> {
            if (result == null) return;
            JsonObject object = result.getAsJsonObject();
            Log.e("object ", object.toString());
            if (MyToast.hasErrorMsg(this, result)) {
                return;
            }
            // toString on a JSON string keeps its quotes, so they are stripped before comparing
            // with "1".
            if ("1".equals(object.get("SF").toString().replace("\"", ""))) {
                dialog.dismiss();
                Map<String, String> map = new HashMap<>();
                map.put("bucketCode", bucketCode);
                dataList.add(map);
                setBucketCodeAndWater();
            }
        });
    }

    /**
     * A single row gets the whole reference volume; with two or more rows every field is blanked,
     * so the operator splits again. Example: with a reference of 300 the first scan fills 300, and
     * the second scan clears both fields.
     */
    private void setScanInitialWater() {
        int buckeListSize = bucketList.getChildCount();
        for (int i = 0; i < buckeListSize; i++) {
            View view = bucketList.getChildAt(i);
            EditText itemSoakEdit = (EditText) view.findViewById(R.id.edit_list_item);
            if (buckeListSize == 1) {
                itemSoakEdit.setText("" + waterVolumn);
            } else {
                itemSoakEdit.setText("");
            }
        }
    }

    /**
     * validateReviewer runs first and may already show a dialog. The caller must supply
     * isNeedMachineArea, waitAreaList and, when machine areas are needed, machineAreaList, because
     * each is dereferenced without a null check.
     */
    private void setInitialData() {
        Intent intent = getIntent();

        validateReviewer(intent);

        waitAreaId = intent.getIntExtra("waitAreaId", 0);
        waitAreaName = intent.getStringExtra("waitAreaName");
        waterVolumn = intent.getStringExtra("waterVolumn");
        sysRecipeCode = intent.getStringExtra("sysRecipeCode");
        isNoErr = intent.getStringExtra("isNoErr");
        String spinnerlistStr = intent.getStringExtra("waitAreaList");
        //机械区域
        machineAreaId = intent.getIntExtra("machineAreaId", 0);
        machineAreaName = intent.getStringExtra("machineAreaName");
        String machineAreaList = intent.getStringExtra("machineAreaList");
        recipeId = intent.getStringExtra("recipeId");
        machineAreaType = intent.getIntExtra("machineAreaType", 1);
        isNeedMachineArea = intent.getStringExtra("isNeedMachineArea");

        recipeCode.setText(sysRecipeCode);
        referWater.setText(waterVolumn);
        // A waiting-area id of 0 puts the placeholder first, so the spinner starts on it and
        // binding stays refused until a real area is picked.
        if (waitAreaId == 0) {
            setEmptyWaitAreaListHeader();
        }
        if (isNeedMachineArea.equals("Y")) {
            // With no machine area from the intent, the placeholder goes first and the reference
            // volume just shown is reset to 0.
            if (machineAreaId == 0) {
                setEmptyMachineListHeader();
            }
            // An empty machineAreaList string adds no entries, leaving only the placeholder if one
            // was added.
            if (machineAreaList.length() != 0) {
                JsonParser parserMachineArea = new JsonParser();
                JsonArray machineAreaJA = parserMachineArea.parse(machineAreaList).getAsJsonArray();
                setSpinnerMachineList(machineAreaJA);
            }
        } else {
            machineWrp.setVisibility(View.INVISIBLE);
        }
        if (spinnerlistStr.length() != 0) {
            JsonParser parser = new JsonParser();
            JsonArray spinnerJA = parser.parse(spinnerlistStr).getAsJsonArray();
            // Each element needs waitAreaId and waitAreaName. Names are the keys of hnameids, so
            // two areas with the same name share the later id while both names stay in the
            // spinner.
            for (int i = 0; i < spinnerJA.size(); i++) {
                int idValue = spinnerJA.get(i).getAsJsonObject().get("waitAreaId").getAsInt();
                String waitAreaNameValue = spinnerJA.get(i).getAsJsonObject().get("waitAreaName").getAsString();
                hnameids.put(waitAreaNameValue, idValue);
                spinnerlist.add(waitAreaNameValue);
                Log.d("spinner===>", spinnerlist.toString());
            }

        }
    }

    /**
     * The placeholder maps to id 0, the value every check here treats as no waiting area.
     */
    private void setEmptyWaitAreaListHeader() {
        hnameids.put("空", 0);
        spinnerlist.add("空");
    }

    /**
     * Adds the placeholder machine entry with id 0 and type 0, sets the reference volume to 0 and
     * spreads it over any rows, so earlier volumes are replaced by 0.
     */
    private void setEmptyMachineListHeader() {
        List<Integer> empty = new ArrayList<Integer>();
        empty.add(0); //machineAreaId
        empty.add(0); //machineAreaType
        machineMapList.put("空", empty);
        spinnerMachineList.add("空");
        //重置参考加水量
        waterVolumn = "0";
        referWater.setText(waterVolumn);
        setBucketWaterVolume();
    }

    /**
     * Skips entries whose machineAreaType is JSON null; each other entry adds its name to
     * spinnerMachineList and an id and type pair to machineMapList, in array order.
     */
    private void setSpinnerMachineList(JsonArray machineAreaJA) {
        for (int i = 0; i < machineAreaJA.size(); i++) {
            if (!machineAreaJA.get(i).getAsJsonObject().get("machineAreaType").isJsonNull()) {
                List<Integer> machineArea = new ArrayList<Integer>();
                int idValue = machineAreaJA.get(i).getAsJsonObject().get("machineAreaId").getAsInt();
                String machineAreaNameValue = machineAreaJA.get(i).getAsJsonObject().get("machineAreaName").getAsString();
                int machineAreaTypeValue = machineAreaJA.get(i).getAsJsonObject().get("machineAreaType").getAsInt();
                machineArea.add(idValue);
                machineArea.add(machineAreaTypeValue);
                machineMapList.put(machineAreaNameValue, machineArea);
                spinnerMachineList.add(machineAreaNameValue);
                Log.d("spinnerMachineList===>", spinnerMachineList.toString());
            }
        }
    }

    /**
     * Looks up every widget, gives the code field focus and passes it to preventKeyboard so
     * scanner input lands there, and wires the buttons; bindbutton and bindText share one
     * listener.
     */
    private void initialView() {
        backImage = (ImageView) findViewById(R.id.backImage);
        recipeCode = (TextView) findViewById(R.id.recipeCode);

        spinner = (Spinner) findViewById(R.id.spinner);

        referWater = (TextView) findViewById(R.id.referWater);
        soakEdit = (EditText) findViewById(R.id.soakEdit);

        sljfbutton = (Button) findViewById(R.id.sljfbutton);

        bucketList = (MyBucketBindListView) findViewById(R.id.bucketList);

        scan_btn = (Button) findViewById(R.id.scan_btn);

        artibutton = (Button) findViewById(R.id.artibutton);

        bindbutton = findViewById(R.id.bindbutton);
        bindText = (Button) findViewById(R.id.bindtext);
        pbNormal = (ProgressBar) findViewById(R.id.pbNormal);
        spinnerMachine = (Spinner) findViewById(R.id.spinnerMachine);
        machineWrp = (LinearLayout) findViewById(R.id.machineWrp);
        //设置焦点
        soakEdit.requestFocus();
        //屏蔽自带键盘
        preventKeyboard(soakEdit);
        soakEdit.setOnKeyListener(onKey);
        pd = new ProgressDialog(this);

        scan_btn.setOnClickListener(scanOnClickListener);
        backImage.setOnClickListener(backonClickListener);
        sljfbutton.setOnClickListener(sljfClickListener);
        bindbutton.setOnClickListener(bindClickListener);
        bindText.setOnClickListener(bindClickListener);
        artibutton.setOnClickListener(artiClickListener);
    }

    /**
     * Re-reads the reference from referWater, writes it unchanged into a single row, or divides it
     * by the row count and rounds half up to one decimal for several rows. Example: 10 over 3 rows
     * is 3.333..., written as 3.3 in each. With no rows or a blank reference nothing changes; a
     * non-numeric reference makes Double.valueOf throw.
     */
    private void setBucketWaterVolume() {
        int buckeListSize = bucketList.getChildCount();

        waterVolumn = referWater.getText().toString();
        if (buckeListSize > 0 && StringUtils.isNotBlank(waterVolumn)) {
            double listCount = Double.valueOf(buckeListSize);
            double float_referWater = Double.valueOf(waterVolumn);
            //精确到1位小数
            double truePerBucketVolumn = new BigDecimal(float_referWater / listCount).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

            for (int i = 0; i < listCount; i++) {
                View view = bucketList.getChildAt(i);
                EditText itemSoakEdit = (EditText) view.findViewById(R.id.edit_list_item);
                if (buckeListSize == 1) {
                    itemSoakEdit.setText("" + waterVolumn);
                } else {
                    itemSoakEdit.setText("" + truePerBucketVolumn);
                }
            }
        }
    }

    /**
     * Request code 1 is the scanner started by scanOnClickListener; the scanned text is placed in
     * the field and looked up as if it had been typed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            String result = bundle.getString("result");
            soakEdit.setText(result);
            search();
        }
    }

    /**
     * An empty field only warns and cancels the progress dialog. Otherwise the code and
     * sysRecipeCode are posted to the lookup endpoint with a progress indicator that returned
     * hides. The method returns false either way, so the Enter key event is left unconsumed.
     */
    private boolean search() {
        if (soakEdit.getText() == null || soakEdit.getText().toString().equals("")) {
            MyToast.showWarning(this, "请扫描浸药桶条码", Color.RED);
            pd.cancel();
            return false;
        }
        progress("正在查询，请稍后..");
        String postAction = Constant.URL + "72";
        HttpUtils.post(postAction, new ParamMap()
                        .attr("bucketCode", soakEdit.getText().toString())
                        .attr("sysRecipeCode", sysRecipeCode).toJSONString(),
                new HttpCallback() {
                    @Override
                    public void success(String str) {
                        try {
                            // The field is cleared before parsing, so the next scan starts empty
                            // even when the reply carries an error.
                            soakEdit.setText("");

                            org.json.JSONObject mainJson = new org.json.JSONObject(str);
                            JsonParser parser = new JsonParser();
                            JsonObject resultJson = parser.parse(str).getAsJsonObject();
                            //错误报告
                            if (MyToast.hasErrorMsg(BucketBindActivity.this, resultJson, true)) {
                                return;
                            }
                            // A reply without SF makes getString throw JSONException, which is
                            // only logged.
                            if (mainJson.getString("SF").equals("1")) {
                                String bucketCode = mainJson.getString("bucketCode");
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("bucketCode", bucketCode);
                                dataList.add(map);

                                //验证是否有相同桶条码
                                int index_i = 0;
                                int index_j = 0;
                                // Same duplicate removal as in the handler: a rescanned code is
                                // appended, found again from the end of the list and removed with
                                // a warning.
                                for (index_i = 0; index_i < dataList.size(); index_i++) {
                                    for (index_j = dataList.size() - 1; index_j > index_i; index_j--) {
                                        if (dataList.get(index_i).get("bucketCode").equals(dataList.get(index_j).get("bucketCode"))) {
                                            MyToast.showWarning(BucketBindActivity.this, "同个浸药桶不能重复扫描！", Color.RED);
                                            dataList.remove(index_j);
                                        }
                                    }
                                }
                                setBucketCodeAndWater();
                            } else if (mainJson.getString("SF").equals("999")) {
                                org.json.JSONObject bucket = mainJson.getJSONObject("bucket");
                                String bucketCode = bucket.getString("bucketCode");
                                String sysRecipeCode = bucket.getString("sysRecipeCode");
                                BucketUnbindDialog dialog = new BucketUnbindDialog(BucketBindActivity.this);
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
                                    public void onClick(View view) {
                                        unbindBucket(bucketCode, sysRecipeCode, dialog);
                                    }
                                });
                            } else {
                                MyToast.hasSucMsg(BucketBindActivity.this, resultJson);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void returned() {
                        BucketBindActivity.this.progress_hide();
                    }
                });
        return false;
    }

    private View.OnClickListener backonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    //绑定
    private View.OnClickListener bindClickListener = new View.OnClickListener() {
        // Checks run in order and stop at the first failure: isNoErr of "1", no waiting area (id
        // 0), then no machine area when machine areas are needed. Only after that are the rows
        // read and validated one by one.
        @Override
        public void onClick(View v) {
            if (isNoErr != null && isNoErr.equals("1")) {
                errMsgShow("该处方请走人工流程！");
            } else if (waitAreaId == 0) {
                errMsgShow("该处方暂无待行区，请为其配置待行区");
            } else if (machineAreaId == 0 && isNeedMachineArea.equals("Y")) {
                errMsgShow("未选择煎药区!");
            } else {
                JsonObject resultJSON = new JsonObject();
                resultJSON.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
                resultJSON.addProperty("sysRecipeCode", sysRecipeCode);
                resultJSON.addProperty("waitAreaId", waitAreaId);
                resultJSON.addProperty("isManual", "0");
                int count = bucketList.getCount();
                List<Map<String, String>> maps = new ArrayList<>();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        // Each row is read through the adapter's getView with no recycled view and
                        // no parent, so the values are whatever that call puts into the row it
                        // returns.
                        View bucketInfo = bucketList.getAdapter().getView(i, null, null);
                        TextView bucketCodeDom = bucketInfo.findViewById(R.id.bucket_code);
                        EditText waterVolumnDom = bucketInfo.findViewById(R.id.edit_list_item);
                        String bucketCode = bucketCodeDom.getText().toString();
                        String waterVolumn = waterVolumnDom.getText() == null ? "" : waterVolumnDom.getText().toString();
                        // A blank volume stops the whole bind with a warning naming that bucket,
                        // and nothing is sent.
                        if (StringUtils.isBlank(waterVolumn)) {
                            List<Map<String, String>> errorList = new ArrayList<>();
                            String errMsg = bucketCode + "号桶加水量不能为空！";
                            MyToast.showWarning(BucketBindActivity.this, errMsg, Color.RED);
                            return;
                        }
                        // Text that is not a number is rejected with a warning.
                        float float_waterVolumn;
                        try {
                            float_waterVolumn = Float.parseFloat(waterVolumn);
                        } catch (NumberFormatException e) {
                            MyToast.showWarning(BucketBindActivity.this, bucketCode + "号桶加水量格式不正确！", Color.RED);
                            return;
                        }
                        // The zero check applies unless machine areas are in use and the chosen
                        // type is not 1. Example: isNeedMachineArea Y with type 2 accepts 0; type
                        // 1, or no machine areas, rejects anything below 0.000001, negatives
                        // included.
                        Boolean isCaculateWaterVolumn = isNeedMachineArea.equals("Y") && (machineAreaType != 1) ? false : true;
                        if (float_waterVolumn < 0.000001 && isCaculateWaterVolumn) {
                            List<Map<String, String>> errorList = new ArrayList<>();
                            String errMsg = bucketCode + "号桶加水量不能为0！";
                            MyToast.showWarning(BucketBindActivity.this, errMsg, Color.RED);
                            return;
                        }

                        Map<String, String> map = new HashMap<>();
                        map.put("bucketCode", bucketCode);
                        map.put("waterVolumn", waterVolumn);
                        maps.add(map);
                    }
                }
                // Rows go out as one JSON string under JA, each with bucketCode and waterVolumn
                // exactly as typed.
                Gson gson = new Gson();
                resultJSON.addProperty("JA", gson.toJson(maps));
                resultJSON.addProperty("machineAreaType", machineAreaType);
                resultJSON.addProperty("machineAreaId", machineAreaId);

                // The progress bar stays up until the reply arrives. A non-blank lineSet is shown
                // in a modal instead of the success toast, and the screen then closes from that
                // modal's button.
                pbNormal.setVisibility(View.VISIBLE);
                HttpUtils.post(Constant.URL + "64", resultJSON.toString(), jsonElement -> {
                    pbNormal.setVisibility(View.INVISIBLE);
                    Log.d("bind=>", jsonElement.toString());
                    if (MyToast.hasErrorMsg(BucketBindActivity.this, jsonElement, true)) {
                        return;
                    }
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    String sf = jsonObject.get("SF").toString().replace("\"", "");

                    String lineSet = "";

                    if (jsonObject.has("lineSet")) {
                        lineSet = jsonObject.get("lineSet").getAsString();
                    }
                    if (StringUtils.isNotBlank(lineSet)) {
                        showModal(lineSet);
                        return;
                    }
                    if ("1".equals(sf)) {
                        MyToast.showWarning(BucketBindActivity.this, "绑定成功", Color.GREEN);
                        goBack();
                    }
                });
            }
        }
    };

    //设置spinner默认的选中值
    private void setSpinnerItemByValue(String waitAreaName) {
        // Selects the first item whose text equals waitAreaName; with no match the current
        // selection stays. waitAreaName must not be null, because equals is called on it.
        SpinnerAdapter apsAdapter = spinner.getAdapter(); //得到SpinnerAdapter对象
        int k = apsAdapter.getCount();
        if (k > 0) {
            for (int i = 0; i < k; i++) {
                if (waitAreaName.equals(apsAdapter.getItem(i).toString())) {
                    spinner.setSelection(i, true);// 默认选中项
                    break;
                }
            }
        }
    }

    /**
     * Same lookup for the machine spinner; here equals is called on the item's text, so a null
     * name matches nothing.
     */
    private void setMachineSpinnerItemByValue(String machineAreaName) {
        SpinnerAdapter apsAdapter = spinnerMachine.getAdapter(); //得到SpinnerAdapter对象
        int k = apsAdapter.getCount();
        if (k > 0) {
            for (int i = 0; i < k; i++) {
                if (apsAdapter.getItem(i).toString().equals(machineAreaName)) {
                    spinnerMachine.setSelection(i, true);// 默认选中项
                    break;
                }
            }
        }
    }

    private void goBack() {
        finish();
    }

    private void errMsgShow(String errMsg) {
        MyToast.showWarning(BucketBindActivity.this, errMsg, Color.RED);
    }

    /**
     * Turns the selected name back into an id through hnameids; every spinner item was added
     * together with its map entry, so the lookup finds it. Id 0 warns, and with machine areas in
     * use each selection reloads the machine areas for the new waiting area.
     */
    private class WaitAreaItemsSelectedListener implements AdapterView.OnItemSelectedListener {

        public WaitAreaItemsSelectedListener() {
        }

        //选择项切换时
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            String selectKey = (String) spinner.getSelectedItem();
            waitAreaId = hnameids.get(selectKey);
            if (waitAreaId == 0) {
                errMsgShow("该处方暂无待行区，请为其配置待行区");
            }
            if (isNeedMachineArea.equals("Y")) {
                getRelatedMachineAreaList(waitAreaId);
            }
            Log.d("idValue==>", waitAreaId + "");
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Reads the id and type pair for the selected name. Id 0, the placeholder, warns and resets
     * the reference volume to 0; a real area asks the server for the reference volume for its
     * type.
     */
    private class MachineAreaItemsSelectedListener implements AdapterView.OnItemSelectedListener {

        public MachineAreaItemsSelectedListener() {
        }

        //选择项切换时
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            String selectKey = (String) spinnerMachine.getSelectedItem();
            List machineValueList = getSelectedMachineAreaValueList(selectKey);
            machineAreaId = (int) machineValueList.get(0); //machineAreaId
            machineAreaType = (int) machineValueList.get(1); //machineAreaType
            if (machineAreaId == 0) {
                errMsgShow("未选择煎药区!");
                //重置参考加水量
                waterVolumn = "0";
                referWater.setText(waterVolumn);
                setBucketWaterVolume();
            } else {
                getReferedVolume();
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    //Validate allowed operation
    private void validateReviewer(Intent intent) {
        // Both lists come from the intent as JSON arrays and are normalised by convertKey first. A
        // basket whose statusName differs from COMPLETE shows the dialog that closes the screen; a
        // non-empty specialBoilList is shown only when every basket is complete, so at most one
        // dialog appears.
        JSONArray basketArray = JSONArray.parseArray(intent.getStringExtra("basketList"));
        convertKey(basketArray);
        boolean basketHasUncomplete = false;
        //已校方、未校方
        for (int i = 0; i < basketArray.size(); i++) {
            if (!COMPLETE.equals(basketArray.getJSONObject(i).getString("statusName"))) {
                basketHasUncomplete = true;
                break;
            }
        }
        if (basketHasUncomplete) {
            popDialog("需要全部校方后才能绑桶", basketArray);
        }
        JSONArray specialBoilArray = JSONArray.parseArray(intent.getStringExtra("specialBoilList"));
        convertKey(specialBoilArray);
        if (!basketHasUncomplete && specialBoilArray.size() > 0) {
            popDialog("存在特煎方式药品:", specialBoilArray);
        }
    }

    /**
     * Copies each object's fields into basketName and statusName for StatusAdapter: bucket rows
     * take bucketCode and stateName, medicine rows take medicineName and specialBoilType, and
     * objects with neither key are left as they are.
     */
    private void convertKey(JSONArray basketArray) {
        for (int i = 0; i < basketArray.size(); i++) {
            JSONObject obj = basketArray.getJSONObject(i);
            if (obj.containsKey("bucketCode")) {
                obj.put("basketName", obj.get("bucketCode"));
                obj.put("statusName", obj.get("stateName"));
            } else if (obj.containsKey("medicineName")) {
                obj.put("basketName", obj.get("medicineName"));
                obj.put("statusName", obj.get("specialBoilType"));
            }
        }
    }

    /**
     * Sizes the dialog to 75% of the display width with a content minimum of 20% of its height,
     * e.g. 810 px on a display 1080 px wide. Touching outside does not close it; OK dismisses it
     * and, for the incomplete-basket title, also finishes the screen, since the title string is
     * what tells the two cases apart.
     */
    public void popDialog(String titleName, JSONArray basketJA) {
        final Dialog dialog = new Dialog(BucketBindActivity.this, R.style.MyDialogStyle);
        //填充对话框的布局
        View inflate = View.inflate(BucketBindActivity.this, R.layout.basket_dialoa, null);
        //初始化控件
        dialog.setContentView(inflate);
        dialog.setCanceledOnTouchOutside(false);
        inflate.setMinimumHeight((int) (getWindowManager().getDefaultDisplay().getHeight() * 0.2f));
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.75f); // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        final ListView statusList = (ListView) inflate.findViewById(R.id.statusList);
        Button okButton = (Button) inflate.findViewById(R.id.okButton);
        TextView titleView = (TextView) inflate.findViewById(R.id.title);
        StatusAdapter adapter = new StatusAdapter(inflate.getContext(), basketJA);
        statusList.setAdapter(adapter);
        titleView.setText(titleName);
        //点击确定按钮事件
        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            if ("需要全部校方后才能绑桶".equals(titleName)) {
                BucketBindActivity.this.finish();
            }
        });
        //对话框显示
        dialog.show();
    }

    /**
     * Fetches the machine areas linked to the chosen waiting area and rebuilds both machine
     * collections from scratch. With exactly one area no placeholder is added, so that area is
     * selected and its volume is fetched; with none or several, the placeholder comes first, no
     * machine area is chosen and the reference drops to 0.
     */
    private void getRelatedMachineAreaList(int waitAreaId) {
        JsonObject resultJSON = new JsonObject();
        resultJSON.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
        resultJSON.addProperty("sysRecipeCode", sysRecipeCode);
        resultJSON.addProperty("waitAreaId", waitAreaId);
        HttpUtils.post(Constant.URL + "86", resultJSON.toString(), result -> {
            if (result == null) return;
            JsonObject object = result.getAsJsonObject();
            Log.e("object ", object.toString());
            //错误报告
            if (MyToast.hasErrorMsg(BucketBindActivity.this, result)) {
                return;
            }
            String sf = object.get("SF").toString().replace("\"", "");
            if ("1".equals(sf)) {
                JsonArray machineAreaJA = new JsonArray();
                machineAreaJA = object.getAsJsonArray("machineAreaJA");
                int machineLen = machineAreaJA.size();
                machineMapList.clear();
                spinnerMachineList.clear();

                // Example: a reply with areas A and B gives placeholder, A, B; a reply with only A
                // gives just A.
                if (machineLen != 1) {
                    setEmptyMachineListHeader();
                }
                setSpinnerMachineList(machineAreaJA);
                setMachineAdapterView(true);
            }

        });
    }

    /**
     * Returns the id and type list stored under selectKey, or an empty list when no key matches;
     * the caller reads indexes 0 and 1 directly, so the name must be present.
     */
    private List getSelectedMachineAreaValueList(String selectKey) {
        List machineValueList = new ArrayList();
        Iterator iterMachine = machineMapList.entrySet().iterator();
        while (iterMachine.hasNext()) {
            Map.Entry entry = (Map.Entry) iterMachine.next();
            Object machineAreaName = entry.getKey();
            List machineAreaValue = (List) entry.getValue();
            // Matches by content, so any entry with the selected name is found, whichever String
            // instance is stored as the map key.
            if (machineAreaName.equals(selectKey)) {
                machineValueList = machineAreaValue;
            }
        }
        return machineValueList;
    }

    /**
     * Asks for the reference volume by recipeId and machineAreaType; on SF "1" it becomes the new
     * reference, is shown and is split over the rows. An error or any other SF leaves the previous
     * value in place.
     */
    private void getReferedVolume() {
        JsonObject resultJSON = new JsonObject();
        resultJSON.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
        resultJSON.addProperty("recipeId", recipeId);
        resultJSON.addProperty("machineAreaType", machineAreaType);
        HttpUtils.post(Constant.URL + "87", resultJSON.toString(), result -> {
            if (result == null) return;
            JsonObject object = result.getAsJsonObject();
            Log.e("object ", object.toString());
            //错误报告
            if (MyToast.hasErrorMsg(BucketBindActivity.this, result)) {
                return;
            }
            String sf = object.get("SF").toString().replace("\"", "");
            if ("1".equals(sf)) {
                waterVolumn = object.getAsJsonPrimitive("waterVolumn").getAsString();
                referWater.setText(waterVolumn);
                setBucketWaterVolume();
            }

        });
    }
    /**
     * List adapter for the popDialog rows over the normalised array; each row shows basketName and
     * statusName.
     */
    class StatusAdapter extends BaseAdapter {

        private Context context;
        private JSONArray data;

        public StatusAdapter(Context context, JSONArray basketJA) {
            this.context = context;
            this.data = basketJA;
        }

        public int getCount() {
            return this.data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ItemView view;
            // Row widgets are cached in an ItemView tag, so recycled rows skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.basket_status_item, parent, false);
                view = new ItemView();
                view.basketName = convertView.findViewById(R.id.basketName);
                view.statusName = convertView.findViewById(R.id.statusName);
                convertView.setTag(view);
            } else {
                view = (ItemView) convertView.getTag();
            }
            JSONObject item = this.data.getJSONObject(position);
            view.basketName.setText(item.getString("basketName"));
            view.statusName.setText(item.getString("statusName"));
            // One colour for COMPLETE, another for UN_COMPLETE, and a third for anything else,
            // such as a special boil type.
            if (COMPLETE.equals(item.getString("statusName"))) {
                view.statusName.setTextColor(0xFF4CCD6B);
            } else if (UN_COMPLETE.equals(item.getString("statusName"))) {
                view.statusName.setTextColor(0xFFE21918);
            } else {
                view.statusName.setTextColor(0xFF3491FF);
            }

            return convertView;
        }

        class ItemView {

            TextView basketName;
            TextView statusName;
        }
    }

    /**
     * Overlays the lineSet text on a parent found from the input field; its button clears the
     * field, finishes the screen and removes the overlay.
     */
    private void showModal(String lineSet) {
        ViewGroup root = TcmApplication.findSuitableParent(soakEdit);
        View token = LayoutInflater.from(TcmApplication.getInstance()).inflate(R.layout.bucket_success_modal, null);
        Button ok = (Button) token.findViewById(R.id.forceButton);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soakEdit.setText("");
                goBack();
                root.removeView(token);
            }
        });
        TextView lineSetDom = (TextView) token.findViewById(R.id.line_set);
        lineSetDom.setText(lineSet);
        root.addView(token);
    }

}
