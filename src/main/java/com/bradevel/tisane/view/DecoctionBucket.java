/*
 * Shows a bucket-claiming screen for the logged-in employee. On each resume it posts the employee
 * id to endpoint 1151, then fills the decocting-area label and the waiting-area list and decides
 * which of the two claim buttons to show. A claim button posts to endpoint 1152 with an isDoyPack
 * flag of 0 or 1. A successful claim can start label printing through endpoint 55 and opens
 * DecoctionBucketRecipe with the returned recipe-bucket array as a JSON string extra. The toRecipe
 * icon posts to 1153 and opens that screen the same way, and every reply counts as a success only
 * when its SF field, with quotes removed, equals "1".
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class DecoctionBucket extends BaseActivity {

    /** 返回按钮 */
    private ImageView backImage;

    /**
     * Icon wired to goToRecipe, which posts only the employee id to endpoint 1153 and opens
     * DecoctionBucketRecipe when the reply carries recipeBucketMap.
     */
    private ImageView toRecipe;

    /**
     * Filled by search() with the area names from machineAreaList joined by "、", or with just the
     * "煎药区：" prefix when the reply has no machineAreaList.
     */
    private TextView decoctingArea;

    private TextView name;

    /** 确认按钮 */
    private TextView getRecipe;

    /** 确认按钮 */
    private TextView getZLDRecipe;

    /** 领桶清单 */
    private ScrollView requisitionList;

    /**
     * Made visible in search() once a query returns SF "1".
     */
    private LinearLayout contentLayout;

    /** 领桶清单适配 */
    private ListViewWrapper<JSONObject> adapter;

    private Number orderId;

    /**
     * Rows for the waiting-area list. search() replaces it with the reply's recipeBucketList, or
     * with an empty list when that key is absent, before passing it to the adapter.
     */
    private List<JSONObject> listData = new ArrayList2<>();

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.decoction_bucket);

        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);

        toRecipe = (ImageView) findViewById(R.id.toRecipe);
        toRecipe.setOnClickListener(goToRecipe);

        decoctingArea = (TextView) findViewById(R.id.decoctingArea);

        // Expects SessionModel to already hold a logged-in employee; the same employee id goes out
        // as EI with every request on this screen.
        String employeeName = SessionModel.getInstant().employee.getEmployeeName();
        name = (TextView) findViewById(R.id.name);
        name.setText("员工："+employeeName);


        getRecipe = (TextView) findViewById(R.id.getRecipe);
        getRecipe.setOnClickListener(confirmListener);
        // Both claim buttons start hidden, and search() reveals one or both depending on the
        // ifDoyPack values the server reports.
        getRecipe.setVisibility(View.GONE);

        getZLDRecipe = (TextView) findViewById(R.id.getZLDRecipe);
        // getZLDRecipe claims with isDoyPack 1 through confirmListener2, while getRecipe claims
        // with 0 through confirmListener.
        getZLDRecipe.setOnClickListener(confirmListener2);
        getZLDRecipe.setVisibility(View.GONE);

        // 列表适配
        requisitionList = (ScrollView) findViewById(R.id.requisitionList);
        // Each row shows one waiting area and its count of unclaimed recipes, read from the
        // areaWaitName and countRecipe keys of a recipeBucketList entry.
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.decoction_bucket_item) {
            @Override
            public void fillRow(View view, final JSONObject data) {
                TextView code = (TextView) view.findViewById(R.id.recipeCode);
                code.setText("待行区："+ data.getString("areaWaitName"));

                TextView num = (TextView) view.findViewById(R.id.recipeNum);
                num.setText("未领取处方："+ data.getString("countRecipe"));
            }
        };
        // An empty list keeps the screen free of rows until the first search() reply arrives.
        adapter.updateDatas(new ArrayList<JSONObject>());

        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

    }

    @Override
    protected void onResume() {
        Log.d("进入页面====","111111");
        super.onResume();
        // Querying here rather than in setup reloads the list and buttons every time the user
        // comes back, for example after leaving DecoctionBucketRecipe.
        search();
    }

    /**
     * Asks endpoint 55 for print data for one recipe and area, then prints it. Printing happens
     * only when SF is "1", printerList is non-empty and printerIp is non-blank.
     */
    private void callPrintLable(String sysRecipeCode,String areaId) {
        JSONObject params = new JSONObject();
        params.put("sysRecipeCode", sysRecipeCode);
        params.put("areaId",areaId);
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        // Each request gets a fresh 32-character hex id, because UUID.toString gives 36 characters
        // and removing the four hyphens leaves 32.
        params.put("uuid", UUID.randomUUID().toString().replace("-", ""));
        post(Constant.URL + "55", params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                // A null reply is ignored. A reply that fails to parse is caught below and only
                // printed, so nothing is printed and no message is shown.
                if (result == null) return;
                try {
                    JSONObject json = JSONObject.parseObject(result);
                    // When hasErrorMsg reports an error the handler stops before any printing.
                    if (MyToast.hasErrorMsg(DecoctionBucket.this, json)) return;

                    String sf = json.getString("SF");
                    // SF may arrive wrapped in double quotes, so they are stripped before it is
                    // compared with "1".
                    sf = sf.replace("\"", "");

                    try {
                        if ("1".equals(sf)) {
                            JSONArray printers = json.getJSONArray("printerList");
                            if (printers != null && printers.size() > 0) {
                                String printerAddressAll = json.getString("printerIp");
                                if(StringUtils.isBlank(printerAddressAll)){
                                    showError("打印失败：没有配置打印机地址");
                                    return;
                                }else{
                                    printerAddressAll = printerAddressAll.trim();
                                }

                                // 打印服务器如果拿到此值，可以看到整个调用链的流水
                                final String uuid = json.getString("uuid");

                                // printerIp is handed to PrintJob.print trimmed, as one string,
                                // and the Runnable is the completion callback.
                                PrintJob.print(printers, null, printerAddressAll, new Runnable(){

                                    @Override
                                    public void run() {
                                        // 打印完成后的回调显示告知服务器
                                        if(StringUtils.isNotBlank(uuid)){
                                            // Reports completion to endpoint 214 only when the
                                            // reply carried a non-blank uuid; the callback
                                            // argument is null, so the reply is not read.
                                            TcmApplication.getMessageUtil().post(Constant.URL + "214", new ParamMap().attr("uuid", uuid).toJSONString(), null);
                                        }

                                    }});

                            }
                        }
                    } catch (Exception ex) {
                        // Any failure while printing is logged and swallowed. Because this request
                        // runs apart from the claim reply handled in confirm(), a print error does
                        // not change that flow.
                        Log.e("流程打印出错", ex.getMessage(), ex);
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
    }

    /** 领桶
     * @param isDoyPack 0:非真空袋,1：真空袋
     * */
    private void confirm(final int isDoyPack) {
        // The request holds the employee id and the isDoyPack flag, and the flag is the only
        // difference between the two claim buttons.
        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        params.put("isDoyPack", isDoyPack);
        progress("正在查询...");
        Log.d("isDoyPack",""+isDoyPack);
        post(Constant.URL + "1152", params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                // A blank reply leaves the screen unchanged, and returned() below still hides the
                // progress dialog opened above.
                if (StringUtils.isNotBlank(result)) {
                    JSONObject json = JSON.parseObject(result);
                    if (MyToast.hasErrorMsg(DecoctionBucket.this, json)) {
                        playsong(false);
                        return;
                    }

                    Log.d("confirm11111 =========>", json.toJSONString());
                    // SF is compared after its quotes are removed, the same way callPrintLable
                    // does it.
                    if("1".equals(json.get("SF").toString().replace("\"", ""))) {
                        playsong(true);
                        if(json.containsKey("msg") && json.get("msg")!=null) {
                            showToast(json.get("msg").toString(),Color.GREEN);
                        }

                        // Printing is requested when the reply carries isPrint, sysRecipeCode and
                        // areaId; only whether isPrint is present is checked, not its value.
                        if(json.getString("isPrint") !=null && json.getString("sysRecipeCode")!=null&&json.getString("areaId")!=null) {
                            callPrintLable(json.getString("sysRecipeCode"),json.getString("areaId"));
                        }

                        // The claimed recipes are passed on as a JSON array string under
                        // recipeBucketList, and DecoctionBucketRecipe parses that string back with
                        // JSONArray.parseArray.
                        if(json.get("recipeBucketMap") != null) {
                            Intent intent = new Intent();
                            intent.setClass(DecoctionBucket.this, DecoctionBucketRecipe.class);
                            intent.putExtra("recipeBucketList",json.getJSONArray("recipeBucketMap").toJSONString());
                            // There is no refresh here, because search() runs again from onResume
                            // when the user returns to this screen.
                            startActivity(intent);
                        }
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

    /**
     * Loads the employee's areas and waiting list from endpoint 1151 and updates the area label,
     * the claim buttons and the list from one reply.
     */
    private void search() {
        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        progress("正在查询...");
        post(Constant.URL + "1151", params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject json = JSON.parseObject(result);
                    if (MyToast.hasErrorMsg(DecoctionBucket.this, json)) {
                        playsong(false);
                        return;
                    }

                    Log.d("selectResult =========>", json.toJSONString());
                    String  resultName =  json.get("SF").toString();

                    if("1".equals(resultName.replace("\"", ""))) {
                        contentLayout.setVisibility(View.VISIBLE);
                        playsong(true);

                        if(json.containsKey("msg") && json.get("msg")!=null) {
                            showToast(json.get("msg").toString(),Color.GREEN);
                        }

                        if(json==null){
                            return;
                        }

                        // Walks each area once, collecting the ifDoyPack kinds and the area names.
                        // With areas named A and B, the label becomes "煎药区：A、B".
                        if(json!=null && json.containsKey("machineAreaList")) {
                            String ifDoyPackCache = null;
                            String areaNameCache = "";
                            JSONArray machineAreaList = json.getJSONArray("machineAreaList");

                            // An empty machineAreaList skips the loop and the button update, so
                            // both buttons keep their current visibility.
                            List<JSONObject> mapList =  machineAreaList.toJavaList(JSONObject.class);
                            if(mapList.size()>0) {
                                for (JSONObject jsonObject : mapList) {

                                    /// 设置是否膨药真空袋
                                    if (jsonObject.get("ifDoyPack") != null) {
                                        // Each value is compared with the whole cache, not with
                                        // the last kind seen. For values "0", "1", "0" the cache
                                        // goes "0", then "01", then "010"; for "1", "1" it stays
                                        // "1".
                                        String ifDoyPackTmp = jsonObject.get("ifDoyPack").toString();
                                        // 值不同时拼接，长度大于1表示两种都有
                                        if (ifDoyPackCache != null && !ifDoyPackCache.equals(ifDoyPackTmp)) {
                                            ifDoyPackCache += ifDoyPackTmp;
                                        } else {
                                            ifDoyPackCache = ifDoyPackTmp;
                                        }
                                    }

                                    // Areas without an areaName are skipped. The first name starts
                                    // the text, and each later one is prefixed with "、".
                                    if (jsonObject.get("areaName") != null) {
                                        if ("".equals(areaNameCache)) {
                                            areaNameCache += jsonObject.get("areaName").toString();
                                        } else {
                                            areaNameCache += "、" + jsonObject.get("areaName").toString();
                                        }

                                    }
                                }


                                // ifDoyPackCache gains a second character only when areas report
                                // different ifDoyPack values, so a length other than 1 means both
                                // kinds exist and both buttons are shown. It is still null if no
                                // area carried ifDoyPack, and then no button is shown.
                                if (ifDoyPackCache != null && ifDoyPackCache.length() != 1 ) {
                                    getRecipe.setVisibility(View.VISIBLE);
                                    getZLDRecipe.setVisibility(View.VISIBLE);
                                } else if (ifDoyPackCache != null) {
                                    // With a single kind, that kind decides which
                                    // button appears; "0" shows the plain claim button.
                                    if ("0".equals(ifDoyPackCache)) {
                                        getRecipe.setVisibility(View.VISIBLE);

                                    } else {
                                        getZLDRecipe.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            // Set after the loop, so it shows every collected name at once.
                            decoctingArea.setText("煎药区："+areaNameCache);

                        }else{
                            decoctingArea.setText("煎药区："+"");
                        }

                        // A fresh list is built for each reply, so rows from an earlier query
                        // never mix with new ones.
                        listData = new ArrayList<JSONObject>();
                        if(json!=null && json.containsKey("recipeBucketList")) {
                            listData = json.getJSONArray("recipeBucketList").toJavaList(JSONObject.class);
                        }

                        adapter.updateDatas(listData);
                        
                    }else{
                        playsong(false);
                    }

                }
            }

            @Override
            public void returned() {
                // Hides the dialog opened by progress() at the start of search().
                progress_hide();
            }
        });
    }

    /**
     * Shows str centered in the given color for Toast.LENGTH_LONG, using the text view of the
     * mytoast layout instead of the default toast view.
     */
    private void showToast(String str, int color) {
        Toast toast = new Toast(this);
        View v = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView tv = (TextView) v.findViewById(R.id.text);
        tv.setText(str);
        tv.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(v);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /** 返回 */
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    /** 前往处方扫码饿界面 */
    private View.OnClickListener goToRecipe = new View.OnClickListener() {
        // Unlike confirm(), this request sends only EI and never starts label printing.
        // recipeBucketMap is forwarded as its toString text under the recipeBucketList extra.
        public void onClick(View v) {

            JSONObject params = new JSONObject();
            params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
            progress("正在查询...");
            post(Constant.URL + "1153", params.toJSONString(), new HttpCallback() {
                @Override
                public void success(String result) {
                    if (StringUtils.isNotBlank(result)) {
                        JSONObject json = JSON.parseObject(result);
                        if (MyToast.hasErrorMsg(DecoctionBucket.this, json)) {
                            playsong(false);
                            return;
                        }

                        Log.d("confirm11111 =========>", json.toJSONString());

                        if("1".equals(json.get("SF").toString().replace("\"", ""))) {
                            playsong(true);
                            if(json.containsKey("msg") && json.get("msg")!=null) {
                                showToast(json.get("msg").toString(),Color.GREEN);
                            }
                            if(json.get("recipeBucketMap") != null) {
                                Intent intent = new Intent();
                                intent.setClass(DecoctionBucket.this, DecoctionBucketRecipe.class);
                                intent.putExtra("recipeBucketList",json.get("recipeBucketMap").toString());
                                startActivity(intent);
                            }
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
    };

    /** 领取按钮 点击监听*/
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Claims with isDoyPack 0, which the confirm() doc describes as non-vacuum-bag.
            confirm(0);
        }
    };

    /** 领取按钮 点击监听*/
    private View.OnClickListener confirmListener2 = new View.OnClickListener() {
        public void onClick(View v) {
            // Claims with isDoyPack 1, which the confirm() doc describes as vacuum-bag.
            confirm(1);
        }
    };
}
