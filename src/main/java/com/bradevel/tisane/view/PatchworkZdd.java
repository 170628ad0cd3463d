/*
 * Looks up a prescription from a scanned code and shows its details, then requests print data for
 * it and sends that data to a printer. A code arrives either from the hardware scanner typing into
 * the edit field and pressing Enter, or from the camera scanner activity's result; both paths call
 * search, which posts the code and fills the labels. Only a reply whose SF is "1" replaces
 * recipeData and reveals the content area. toPrint depends on that earlier lookup: it reads
 * sysRecipeCode from recipeData, fetches a printer list and address, and hands them to PrintJob.
 * After printing it reports the reply's uuid back and hides the content again.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MessageUtil;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.HttpErrorLog;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PatchworkZdd extends BaseActivity {

    private ImageView backImage;
    private LinearLayout contentLayout;

    private Button confirmButton;

    private TextView name;
    private TextView stateName;
    private TextView quantity;
    private TextView lbMed;
    private EditText rcEdit;
    private ImageView scanBtn;
    /**
     * Starts as an empty object, so pressing confirm before any successful lookup finds no
     * sysRecipeCode and toPrint stops with "no prescription number". Only a search reply with SF
     * "1" replaces it.
     */
    private JSONObject recipeData = new JSONObject();
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toPrint();
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        //去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is set after requestWindowFeature because Android requires window features to
        // be requested before setContentView.
        setContentView(R.layout.patchwork_zdd);
        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);

        name = findViewById(R.id.name);

        stateName = findViewById(R.id.stateName);

        quantity = findViewById(R.id.quantity);

        lbMed = findViewById(R.id.lbMed);

        rcEdit = findViewById(R.id.hospital_code_scan);
        // Input type 1 is the plain text class, so the field accepts any scanned characters.
        rcEdit.setInputType(1);
        rcEdit.setOnKeyListener(rcListener);
        //获取光标
        rcEdit.requestFocus();
        //屏蔽系统软键盘
        preventKeyboard(rcEdit);
        confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(confirmListener);

        // The details stay hidden until a lookup succeeds, and they are hidden again once a print
        // finishes.
        contentLayout = findViewById(R.id.contentLayout);
        //初始化隐藏
        contentLayout.setVisibility(View.GONE);
        scanBtn = findViewById(R.id.scan_image);
        //扫描二维码
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(PatchworkZdd.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 must match the check in onActivityResult, or the scan result
                // would be ignored.
                startActivityForResult(intent, 1);
            }
        });
    }
    /**
     * Only a scan with request code 1 that finished with RESULT_OK is used. A cancelled scan is
     * ignored. The code is read from the "result" extra and follows the same search path as a
     * typed scan.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1 && resultCode==RESULT_OK) {
            Bundle bundle=data.getExtras(); //获取意图中携带的包裹数据
            String scanResult=bundle.getString("result"); //获取返回结果
            search(scanResult);
        }
    }
    //扫描事件监听器
    View.OnKeyListener rcListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Key code 66 is Enter, which the scanner sends after a code. Acting only on ACTION_UP
            // makes each scan run one lookup instead of one for the key press and another for the
            // release.
            if (keyCode == 66 && event.getAction() == KeyEvent.ACTION_UP) {
                // Newlines are stripped from the code, and the field is cleared after the lookup
                // so the next scan does not append to the old code.
                String currct = rcEdit.getText().toString().replace("\n", "");
                search(currct);
                rcEdit.setText("");
            }
            // Returning false leaves the key event for the edit field to handle as usual.
            return false;
        }
    };

    /**
     * Builds a request from the employee id, the current sysRecipeCode, the fixed group
     * "medicineGuidance" and a fresh uuid. Each failure logs the endpoint, recipe id and reason
     * through HttpErrorLog and shows a message.
     */
    private void toPrint() {
        MessageUtil context = getMessageUtil();
        String recipeId = recipeData.getString("sysRecipeCode");
        if (recipeId == null || recipeId.equals("")) {
            TcmApplication.showInfo("打印失败：无处方号");
            return;
        }
        ParamMap map = new ParamMap();
        map.attr("EI", SessionModel.getInstant().employee.getEmployeeId());
        map.attr("sysRecipeCode", recipeId);
        map.attr("groupPrint", "medicineGuidance");
        // A random UUID with its dashes removed, giving 32 hex characters.
        map.attr("uuid", UUID.randomUUID().toString().replace("-", ""));
        TcmApplication.showSuccess("正在请求打印数据", false);

        HttpUtils.post(Constant.URL + 55, map.toJSONString(), new HttpCallback() {
            @Override
            public void success(String data) {
                if (StringUtils.isNotBlank(data)) {
                    JSONObject object = JSON.parseObject(data);
                    // hasErrorMsg returns true when the reply carries an error, and the method
                    // stops there.
                    if (context.hasErrorMsg(object)) return;

                    JSONArray jsonArray = object.getJSONArray("printerList");
                    // A printer list is needed to print. A missing or empty list drops through to
                    // the "no print data" branch below.
                    if (jsonArray != null && jsonArray.size() > 0) {
                        String uuid = object.getString("uuid");
                        String printerIp = object.getString("printerIp");
                        if (StringUtils.isBlank(printerIp)) {
                            HttpErrorLog.log_error(Constant.URL + 55, recipeId + " | " + "medicineGuidance" + " | " + "打印失败：没有配置打印机地址");
                            context.showError("打印失败：没有配置打印机地址");
                            return;
                        }

                        // The callback runs after printing. It posts the server's uuid to endpoint
                        // 214, skipped when the uuid is blank, and hides the details so a new scan
                        // is needed before printing again.
                        PrintJob.print(jsonArray, null, printerIp, () -> {
                            //打印完成回调
                            if (StringUtils.isNotBlank(uuid)) HttpUtils.post(Constant.URL + 214, new ParamMap().attr("uuid", uuid).toJSONString());
                            //隐藏处方信息
                            contentLayout.setVisibility(View.GONE);
                        });

                        // This return keeps a successful print from reaching the "no print data"
                        // error below.
                        return;
                    }
                }

                // Reached when the reply is blank, or when it has no printer list or an empty one.
                HttpErrorLog.log_error(Constant.URL + 55, recipeId + " | " + "medicineGuidance" + " | " + "打印失败：没有打印数据");
                TcmApplication.showError("打印失败：没有打印数据");
            }

            @Override
            public void error(Throwable exception, String error) {
                HttpErrorLog.log_error(Constant.URL + 55, recipeId + " | " + "medicineGuidance" + " | " + "打印失败：服务器无法访问");
                TcmApplication.showError("打印失败：服务器无法访问");
            }

            @Override
            public void returned() {
                TcmApplication.progress_hide();
            }
        });
    }

    /**
     * An empty code is ignored with no request and no sound. Otherwise the employee id and code
     * are posted, with a progress indicator shown while the request runs.
     */
    private void search(final String currct) {
        if(currct.equals("")){
            return;
        }
        JSONObject object = new JSONObject();
        object.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        object.put("recipeCode", currct);
        progress("正在查询...");
        post(Constant.URL + 142, object.toJSONString(), new HttpCallback() {
            @Override
            public void success(String result) {
                if (StringUtils.isNotBlank(result)) {
                    JSONObject object = JSON.parseObject(result);
                    //非空验证返回错误信息并终止后续执行
                    if (MyToast.hasErrorMsg(PatchworkZdd.this, object)) {
                        playsong(false);
                        return;
                    }
                    Log.d("selectResult =========>", object.toJSONString());
                    // SF is compared after its quotes are removed. Any value other than "1" plays
                    // the failure sound and returns, so recipeData and the labels keep the
                    // previous prescription.
                    if ("1".equals(object.get("SF").toString().replace("\"", ""))) {
                        contentLayout.setVisibility(View.VISIBLE);
                        playsong(true);
                    }else{
                        playsong(false);
                        return;
                    }
                    if (object == null) {
                        return;
                    }
                    recipeData = object;
                    if (object.containsKey("rn")) {
                        name.setText(object.get("rn").toString());
                    } else {
                        name.setText("");
                    }
                    if (object.containsKey("q") || object.containsKey("pp")) {
                        // A missing part counts as 0. For example, q=3 and pp=2 gives "3贴2包", and
                        // pp=2 alone gives "0贴2包".
                        String quantityPart = object.getString("q") == null ? "0贴": object.getString("q") + "贴";
                        String packPart =  object.getString("pp") == null ? "0包": object.getString("pp") + "包";
                        quantity.setText(quantityPart + packPart);
                    } else {
                        quantity.setText("0贴0包");
                    }
                    // The lbMed label is shown only when "op" is present and not null. Otherwise
                    // it is cleared and removed from the layout.
                    if (object.containsKey("op") && object.get("op") != null) {
                        lbMed.setVisibility(View.VISIBLE);
                        lbMed.setText(object.get("op") + "");
                    } else {
                        lbMed.setText("");
                        lbMed.setVisibility(View.GONE);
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
     * Shows a long, centered toast using the mytoast layout. The second argument is used as the
     * text color.
     */
    private void showToast(String msg, int icon){
        Toast toast = new Toast(PatchworkZdd.this);
        //加载自定义布局
        View layout = LayoutInflater.from(PatchworkZdd.this).inflate(R.layout.mytoast, null);
        TextView text = layout.findViewById(R.id.text);
        text.setText(msg);
        text.setTextColor(icon);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
}
