/*
 * Runs a two-stage scan-and-bind screen: a first scan looks up a recipe code on the server, later
 * scans look up bucket codes and add them to a list, and the bind button sends every listed bucket
 * with its water amount for that recipe. search() picks the stage by whether recipeCode's text is
 * blank, and gteRecipeData sets the sysRecipeCode and waterVolumn fields that the bucket lookup
 * and the bind request then read. dataList is the shared state: scan and unbind callbacks append
 * to it, and setBucketCodeAndWater rebuilds the list view from it. A successful bind clears the
 * recipe and the list, which puts the screen back into the first stage.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.google.gson.Gson;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BucketBindActivity2 extends BaseActivity {

    private LinearLayout contentLayout;

    private ImageView backImage;
    private TextView recipeCode;
    private TextView referWater;
    private EditText soakEdit;

    private MyBucketBindListView bucketList;
    private Button scan_btn;
    private View bindbutton;
    private Button bindtext;
    /**
     * Set only when the recipe lookup succeeds; sent with each bucket lookup and with the bind
     * request.
     */
    private String sysRecipeCode;

    private ProgressBar pbNormal;

    private ProgressDialog pd;
    private Handler handler;

    /**
     * Reference water for the current recipe, copied into a row's water field only when exactly
     * one row is on screen.
     */
    private String waterVolumn;

    /**
     * With the values "" and 1 the bind listener rejects zero water; that check is skipped only
     * when this is "Y" and machineAreaType is not 1.
     */
    private String isNeedMachineArea = "";
    private int machineAreaType = 1;

    Map<String, Integer> hnameids = new HashMap<String, Integer>();
    /**
     * One map per scanned bucket, keyed "bucketCode"; a scan appends to it and the duplicate pass
     * then removes repeats.
     */
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    Map<String, List<Integer>> machineMapList = new HashMap<String, List<Integer>>();

    /**
     * Status texts compared in validateReviewer and StatusAdapter to decide the gate dialog and
     * the status colour.
     */
    final String COMPLETE = "已校方";
    final String UN_COMPLETE = "未校方";
    private final String VALIDATE_REVIEWER = Constant.URL + "200";

    /**
     * ac set view and data .
     */
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {

        // The window feature has to be requested before setContentView; Android throws if it is
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bucket_bind2);

        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

        backImage = (ImageView) findViewById(R.id.backImage);
        recipeCode = (TextView) findViewById(R.id.recipeCode);
        referWater = (TextView) findViewById(R.id.referWater);
        soakEdit = (EditText) findViewById(R.id.soakEdit);
        bucketList = (MyBucketBindListView) findViewById(R.id.bucketList);
        scan_btn = (Button) findViewById(R.id.scan_btn);
        bindbutton = findViewById(R.id.bindbutton);
        pbNormal = (ProgressBar) findViewById(R.id.pbNormal);
        //禁止系统键盘
        preventKeyboard(soakEdit);

        // 设置Enter按键响应
        soakEdit.setOnKeyListener(onKey);

        //扫描按钮监听器
        scan_btn.setOnClickListener(scanOnClickListener);
        //后退按钮监听器
        backImage.setOnClickListener(backonClickListener);
        //绑定按钮监听器
        bindbutton.setOnClickListener(bindClickListener);
        //绑定按钮字监听器
        findViewById(R.id.bindtext).setOnClickListener(bindClickListener);
        // Created before any listener can fire, because gteRecipeData shows and cancels this
        // dialog.
        pd = new ProgressDialog(this);
        initialView();

        /**
         * 请求服务器回调函数
         */
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pd.cancel();
                if (msg.what == 1) {
                    String result = msg.getData().getString("result");
                    try {
                        // The input is cleared before parsing, so the field is empty for the next
                        // scan even if the response is an error.
                        soakEdit.setText("");//data clear
                        JSONObject o = new JSONObject(result);
                        // 使用Gson进行解析并处理错误提示信息
                        JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                        if (MyToast.hasErrorMsg(BucketBindActivity2.this, object, true)){
                            return;
                        }
                        // SF "1": the new code is appended, and the nested loop removes later
                        // copies of any earlier code. Because the new entry is last, a repeat scan
                        // drops that entry. Example: [A, B] plus a scan of A gives [A, B, A]; at
                        // a=0, b=2 matches, index 2 is removed and the warning shows, leaving [A,
                        // B].
                        if (o.getString("SF").equals("1")) {
                            final String bucketCode = o.getString("bucketCode");
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("bucketCode",  bucketCode);
                            dataList.add(map);
                            for(int a=0;a<dataList.size();a++){
                                for(int b=dataList.size()-1;b>a;b--){
                                    if(dataList.get(a).get("bucketCode").equals(dataList.get(b).get("bucketCode"))){
                                        MyToast.showWarning(BucketBindActivity2.this, "同个浸药桶不能重复扫描！", Color.RED);
                                        dataList.remove(b);
                                    }
                                }
                            }
                            setBucketCodeAndWater();
                        } else if (o.getString("SF").equals("999")) {
                            JSONObject bucketObj = o.getJSONObject("bucket");

                            final String bucketCode = bucketObj.getString("bucketCode");
                            // This local hides the field, so the dialog and unbind call use the
                            // recipe code from the response, not the current one.
                            final String sysRecipeCode = bucketObj.getString("sysRecipeCode");

                            final BucketUnbindDialog dialog = new BucketUnbindDialog(BucketBindActivity2.this);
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
                            // Any other SF value is passed to hasSucMsg for display.
                            MyToast.hasSucMsg(BucketBindActivity2.this, object);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        };
    }

    private void setInitialWater() {
        // Posting to the list delays the fill until the new adapter's rows are laid out; running
        // at once would see the old rows or none.
        bucketList.post(new Runnable() {
            @Override
            public void run() {
                setScanInitialWater();
            }
        });
    }

    private void setBucketCodeAndWater() {
        // A new adapter is built on every change. setInitialWater then rewrites every visible
        // water field, so amounts typed into earlier rows do not survive a new scan.
        BucketBindAdapter DataAdapter = new BucketBindAdapter(this,
                dataList, R.layout.bucketbindlist, new String[]{"bucketCode"},
                new int[]{R.id.bucket_code});
        bucketList.setAdapter(DataAdapter);
        setInitialWater();
    }

    private void unbindBucket(final String bucketCode, final String sysRecipeCode, final BucketUnbindDialog dialog) {
        JsonObject object = new JsonObject();
        object.addProperty("bucketCode", bucketCode);

        // Only the bucket code is sent. On SF "1" the dialog closes and the bucket is added to
        // dataList and redrawn.
        HttpUtils.post(Constant.URL + "83", object.toString(),
                result -> {
                    JsonObject o = result.getAsJsonObject();
                    Log.e("object ", o.toString());
                    if (MyToast.hasErrorMsg(BucketBindActivity2.this, result)) {
                        return;
                    }
                    // get("SF").toString() keeps the JSON quotes around a string value, so they
                    // are stripped to accept either 1 or "1".
                    if ("1".equals(o.get("SF").toString().replace("\"", ""))) {
                        dialog.dismiss();
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("bucketCode",  bucketCode);
                        dataList.add(map);
                        setBucketCodeAndWater();
                    }
                }
        );
    }

    //扫描代入初始水量
    private void setScanInitialWater() {
        // getChildCount counts only the row views now attached, not every adapter item.
        int xx = bucketList.getChildCount();
        for (int i = 0; i < xx; i++) {
            EditText obj = (EditText) bucketList.getChildAt(i).findViewById(R.id.edit_list_item);
            Log.e("count ", xx + "");
            // One row gets the recipe's reference water. With two or more rows every visible field
            // is cleared, so each amount has to be typed; e.g. scanning a second bucket clears the
            // first bucket's prefilled amount.
            if (xx == 1) {
                obj.setText(waterVolumn + "");
            } else
                obj.setText("");
        }
    }

    /**
     * init view.
     */
    private void initialView() {
        soakEdit.requestFocus();
        // With no recipe code shown (at start and after a successful bind) the content area is
        // hidden. The bind button stays hidden until the recipe lookup shows it.
        contentLayout.setVisibility(StringUtils.isBlank(recipeCode.getText()) ? View.GONE : View.VISIBLE);
        bindbutton.setVisibility(View.GONE);
    }

    /**
     * 控件事件
     * 扫描按钮监听器
     */
    private View.OnClickListener scanOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(BucketBindActivity2.this, CodeScanner.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 is the value onActivityResult checks for.
            startActivityForResult(intent, 1);
        }
    };

    View.OnKeyListener onKey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
            // Acting only on ACTION_UP stops one Enter press from running search twice, once for
            // key down and once for key up. search() returns false, so the key event is not
            // consumed.
            if (arg1 == KeyEvent.KEYCODE_ENTER
                    && arg2.getAction() == KeyEvent.ACTION_UP) {
                return search();
            }
            return false;
        }
    };

    /**
     * 接受SACN
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //判断成功返回
        if (requestCode == 1 && resultCode == -1) {
            Bundle b = intent.getExtras();
            soakEdit.setText(b.getString("result"));
            search();
        }
    }


    /**
     * 回退按钮监听器
     */
    private View.OnClickListener backonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    /**
     * 清空按钮监听器
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the water field of each attached row; a row without edit_list_item is
            // skipped.
            int xx = bucketList.getChildCount();
            for (int i = 0; i < xx; i++) {
                EditText obj = (EditText) bucketList.getChildAt(i)
                        .findViewById(R.id.edit_list_item);
                if (obj != null)
                    obj.setText("");
            }
        }
    };

    /**
     * 获取处方数据.
     */
    private void gteRecipeData() {
        //显示正在查询中...
        pd.setMessage("正在查询，请稍后..");
        // The dialog is shown before the blank check, so the blank branch has to cancel it again.
        pd.show();

        if (soakEdit.getText() == null
                || soakEdit.getText().toString().equals("")) {
            MyToast.showWarning(this, "请扫描处方条码", Color.RED);
            pd.cancel();
            soakEdit.setText("");
        } else {
            JsonObject object = new JsonObject();
            object.addProperty("sysRecipeCode", soakEdit.getText().toString());

            HttpUtils.post(Constant.URL + "640", object.toString(),
                    result -> {
                        pd.cancel();
                        JsonObject o = result.getAsJsonObject();
                        Log.e("object ", o.toString());
                        // A "state" of "999" is checked before the generic error handling, so this
                        // case gets its own message and sound instead of hasErrorMsg's.
                        if (o.has("state") && "999".equals(o.get("state").getAsString())) {
                            soakEdit.setText("");//data clear
                            showError("处方已作废", false);
                            TcmApplication.play(R.raw.invalid_recipe);
                            return;
                        }
                        if (MyToast.hasErrorMsg(BucketBindActivity2.this, result)) {
                            soakEdit.setText("");//data clear
                            return;
                        }
                        if ("1".equals(o.get("SF").toString().replace("\"", ""))) {
                            // The code is read from soakEdit before the field is cleared below.
                            // Once recipeCode holds text, search() takes the bucket branch.
                            sysRecipeCode = soakEdit.getText().toString();
                            waterVolumn = o.getAsJsonPrimitive("waterVolumn").getAsString();
                            contentLayout.setVisibility(View.VISIBLE);
                            bindbutton.setVisibility(View.VISIBLE);
                            referWater.setText(waterVolumn);
                            recipeCode.setText(soakEdit.getText().toString());
                            soakEdit.setText("");//data clear
                            soakEdit.setHint("请扫描浸泡桶条码");
                        }
                    }
            );
        }
    }

    /**
     * 查询
     */
    private boolean search() {
        // A blank recipeCode means the first stage, so the input is treated as a recipe code. Both
        // paths return false, so onKey never consumes the key.
        if (StringUtils.isBlank(recipeCode.getText())) {
            gteRecipeData();
            return false;
        }
        if (soakEdit.getText() == null || soakEdit.getText().toString().equals("")) {//接受扫描的编号是否为空
            MyToast.showWarning(BucketBindActivity2.this, "请扫描浸药桶条码", Color.RED);
            pd.cancel();
        } else {
            //显示正在查询中...
            progress("正在查询，请稍后..");
            //参数
            HttpUtils.post(Constant.URL + "72",
                    new ParamMap().attr("bucketCode", soakEdit.getText().toString())
                            .attr("sysRecipeCode", sysRecipeCode).toJSONString(),
                    new HttpCallback(){
                        @Override
                        public void success(String result) {
                            try {
                                soakEdit.setText("");//data clear
                                JSONObject o = new JSONObject(result);
                                // 使用Gson进行字串解析并处理提示信息
                                JsonObject object = new JsonParser().parse(result).getAsJsonObject();
                                if (MyToast.hasErrorMsg(BucketBindActivity2.this, object, true)){
                                    return;
                                }
                                // Same handling as in the handler: append, drop the repeat with a
                                // warning, then rebuild the list.
                                if (o.getString("SF").equals("1")) {
                                    final String bucketCode = o.getString("bucketCode");
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("bucketCode",  bucketCode);
                                    dataList.add(map);
                                    for(int a=0;a<dataList.size();a++){
                                        for(int b=dataList.size()-1;b>a;b--){
                                            if(dataList.get(a).get("bucketCode").equals(dataList.get(b).get("bucketCode"))){
                                                MyToast.showWarning(BucketBindActivity2.this, "同个浸药桶不能重复扫描！", Color.RED);
                                                dataList.remove(b);
                                            }
                                        }
                                    }
                                    setBucketCodeAndWater();
                                } else if (o.getString("SF").equals("999")) {
                                    JSONObject bucketObj = o.getJSONObject("bucket");

                                    final String bucketCode = bucketObj.getString("bucketCode");
                                    final String sysRecipeCode = bucketObj.getString("sysRecipeCode");

                                    final BucketUnbindDialog dialog = new BucketUnbindDialog(BucketBindActivity2.this);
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
                                    MyToast.hasSucMsg(BucketBindActivity2.this, object);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        };

                        @Override
                        public void returned() {
                            // Hides the indicator shown by the progress call above.
                            progress_hide();
                        }
                     });
        }
        return false;
    }
    //绑定按钮监听器
    private View.OnClickListener bindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JsonObject object = new JsonObject();
            object.addProperty("EI", SessionModel.getInstant().employee.getEmployeeId());
            object.addProperty("sysRecipeCode", sysRecipeCode);
            // getCount is the adapter's item count, unlike the getChildCount used when filling
            // water.
            int xx = bucketList.getCount();
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            if (xx > 0) {
                for (int i = 0; i < xx; i++) {
                    // Each row view is built fresh from the adapter with no convertView, so the
                    // code and water come from the new view the adapter returns, not from the row
                    // on screen.
                    View view = bucketList.getAdapter().getView(i, null, null);
                    TextView txt1 = (TextView) view
                            .findViewById(R.id.bucket_code);
                    EditText editText2 = (EditText) view
                            .findViewById(R.id.edit_list_item);
                    String bucketCode = txt1.getText().toString();
                    final String bindoutNum;
                    if (editText2.getText() == null) {
                        bindoutNum = "";
                    } else {
                        bindoutNum = editText2.getText().toString();
                    }
                    // The first row that fails validation stops the whole bind with a warning
                    // naming its bucket, and no request is sent.
                    if (StringUtils.isBlank(bindoutNum)) {
                        List<Integer> temp = new ArrayList<Integer>();
                        bucketCode += "号桶加水量不能为空！";
                        MyToast.showWarning(BucketBindActivity2.this, bucketCode, Color.RED);
                        return;
                    } else {
                        float num1;
                        try {
                            num1 = Float.parseFloat(bindoutNum);
                        } catch (NumberFormatException e) {
                            bucketCode += "号桶加水量格式不正确！";
                            MyToast.showWarning(BucketBindActivity2.this, bucketCode, Color.RED);
                            return;
                        }

                        // b is true unless isNeedMachineArea is "Y" and machineAreaType is not 1.
                        // Anything below 0.000001 counts as zero, so "0" and "-2" are both
                        // rejected when b is true.
                        Boolean b = ((!isNeedMachineArea.equals("Y")) || (machineAreaType == 1)) ? true : false;
                        if (num1 < 0.000001 && b) {
                            List<Integer> temp = new ArrayList<Integer>();
                            bucketCode += "号桶加水量不能为0！";
                            MyToast.showWarning(BucketBindActivity2.this, bucketCode, Color.RED);
                            return;
                        }

                        Map<String, String> map = new HashMap<String, String>();
                        // Here bucketCode is still the plain code; the suffixes are only added on
                        // branches that return.
                        map.put("bucketCode", bucketCode);
                        map.put("waterVolumn", bindoutNum);

                        list.add(map);
                    }
                }
            } else {
                MyToast.showWarning(BucketBindActivity2.this, "未绑定浸泡桶", Color.RED);

                return;
            }
            // "JA" holds the list as a JSON string inside the outer object, not as a nested array.
            object.addProperty("JA", new Gson().toJson(list));

            pbNormal.setVisibility(View.VISIBLE);

            HttpUtils.post(Constant.URL + "641", object.toString(),
                    result -> {
                        // Hiding the bar comes first, so it also disappears when an error message
                        // ends the callback.
                        pbNormal.setVisibility(View.INVISIBLE);
                        Log.d("bind=>", result.toString());
                        if (MyToast.hasErrorMsg(BucketBindActivity2.this, result, true)) {
                            return;
                        }
                        // On success recipeCode is cleared, so initialView hides the form and the
                        // next scan is treated as a recipe again. sysRecipeCode and waterVolumn
                        // keep their old values until the next recipe lookup replaces them.
                        if ("1".equals(result.getAsJsonObject().get("SF").toString().replace("\"", ""))) {
                            MyToast.showWarning(BucketBindActivity2.this, "绑定成功", Color.GREEN);
                            soakEdit.setHint("请扫描处方条码");
                            recipeCode.setText("");
                            dataList.clear();
                            setBucketCodeAndWater();
                            initialView();
                        }
                    }
            );
        }
    };

    private void goBack() {
        finish();
    }

    private void errMsgShow(String result) {

        MyToast.showWarning(this, result, Color.RED);
    }

    /**
     * Reads the "basketList" and "specialBoilList" extras as JSON arrays. If any basket's
     * statusName differs from COMPLETE, the gate dialog is shown, and its OK button finishes the
     * activity. An empty basket list counts as all complete.
     */
    private void validateReviewer(Intent data) {
        Boolean isNotFinish = false;
        JSONArray basketList = JSONArray.parseArray(data.getStringExtra("basketList"));
        convertKey(basketList);
        for (int i = 0; i < basketList.size(); i++) {
            if (!COMPLETE.equals(basketList.getJSONObject(i).getString("statusName"))) {
                isNotFinish = true;
                break;
            }
        }
        if (isNotFinish) {
            popDialog("需要全部校方后才能绑桶", basketList);
        }

        JSONArray specialList = JSONArray.parseArray(data.getStringExtra("specialBoilList"));
        convertKey(specialList);
        // The special-boil dialog shows only when every basket is complete and the list has
        // entries, so the two dialogs never show together.
        if (!isNotFinish && specialList.size() > 0) {
            popDialog("存在特煎方式药品:", specialList);
        }
    }

    /**
     * Copies values into shared basketName/statusName keys so StatusAdapter shows both kinds of
     * entry alike: bucketCode entries use stateName, and medicineName entries use specialBoilType.
     * Entries with neither key are left as they are. The array is changed in place.
     */
    private void convertKey(JSONArray basketList) {
        for (int i = 0; i < basketList.size(); i++) {
            com.alibaba.fastjson.JSONObject jsonObject = basketList.getJSONObject(i);
            if (jsonObject.containsKey("bucketCode")) {
                jsonObject.put("basketName", jsonObject.get("bucketCode"));
                jsonObject.put("statusName", jsonObject.get("stateName"));
            } else if (jsonObject.containsKey("medicineName")) {
                jsonObject.put("basketName", jsonObject.get("medicineName"));
                jsonObject.put("statusName", jsonObject.get("specialBoilType"));
            }
        }
    }

    public void popDialog(String titleName, JSONArray basketList) {
        Dialog dialog1 = new Dialog(this, R.style.MyDialogStyle);
        View view = View.inflate(this, R.layout.basket_dialoa, null);
        dialog1.setContentView(view);
        dialog1.setCanceledOnTouchOutside(false);
        int height = getWindowManager().getDefaultDisplay().getHeight(); // 屏幕高度

        // The dialog is 75% of the screen width with a minimum height of 20% of the screen height;
        // on a 1080×1920 display that is 810 pixels wide and at least 384 tall.
        int realWidth = (int) (getWindowManager().getDefaultDisplay().getWidth() * .75f); // 屏幕宽度
        int minH = (int) (height * .2f);
        view.setMinimumHeight(minH);
        Window dialogWindow = dialog1.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.width = realWidth; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        lp.gravity = Gravity.CENTER;

        dialogWindow.setAttributes(lp);

        ListView statusList = (ListView) view.findViewById(R.id.statusList);
        Button okButton = (Button) view.findViewById(R.id.okButton);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        statusList.setAdapter(new StatusAdapter(view.getContext(), basketList));

        titleText.setText(titleName);
        okButton.setOnClickListener(v -> {
            dialog1.dismiss();
            // The title text is the only thing that tells the two dialogs apart. This string must
            // match the one passed in validateReviewer, or OK will no longer finish the activity.
            if ("需要全部校方后才能绑桶".equals(titleName)) {
                finish();
            }
        });
        dialog1.show();

    }

    /**
     * Lists each JSON entry's basketName and statusName, with the status coloured by whether it
     * equals COMPLETE, UN_COMPLETE or something else.
     */
    class StatusAdapter extends BaseAdapter {
        private Context context;
        private JSONArray data;

        public StatusAdapter(Context context, JSONArray basketList) {
            this.context = context;
            data = basketList;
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
            ItemView item;
            if (convertView == null) {
                // Inflating with the parent but attach false gives the row the parent's layout
                // params without adding it. The holder is kept in the tag for reuse.
                convertView = LayoutInflater.from(context).inflate(R.layout.basket_status_item, parent, false);
                item = new ItemView();
                item.basketName = (TextView) convertView.findViewById(R.id.basketName);
                item.statusName = (TextView) convertView.findViewById(R.id.statusName);
                convertView.setTag(item);
            } else {
                item = (ItemView) convertView.getTag();
            }
            com.alibaba.fastjson.JSONObject jsonMap = data.getJSONObject(position);
            item.basketName.setText(jsonMap.getString("basketName"));
            item.statusName.setText(jsonMap.getString("statusName"));
            // A recycled view keeps its last colour, so each of the three branches sets one: one
            // colour for COMPLETE, one for UN_COMPLETE and one for any other status.
            if (COMPLETE.equals(jsonMap.getString("statusName"))) {
                item.statusName.setTextColor(0xFF4CCD6B);
            } else if (UN_COMPLETE.equals(jsonMap.getString("statusName"))) {
                item.statusName.setTextColor(0xFFE21918);
            } else {
                item.statusName.setTextColor(0xFF3491FF);
            }
            return convertView;
        }

        class ItemView {
            TextView basketName;
            TextView statusName;
        }
    }
}
