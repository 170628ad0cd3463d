/*
 * Shows soak statistics for the logged-in employee's recipes as a list, and shows one recipe's
 * details in an overlay panel when a recipe code is queried. getData posts the request and sends
 * the reply to one of two handlers: a "resultList" array refills the adapter and the count, and a
 * single "result" object fills the detail panel and makes it visible. The recipe code can come
 * from the edit box when Enter is released, or from the scanner screen through onActivityResult,
 * and both paths clear the box afterwards. Opening the page and tapping refresh both call
 * getData(0), which asks for every record.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ListViewAdapter;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoakStatisticsActivity extends BaseActivity {

    private ImageView backImage;
    private ImageView refreshImage;
    private EditText recipeEdit;
    private ImageView scanBtn;
    private TextView count;
    private ListView soakStatisticsView;
    private ListViewAdapter<Map<String, String>> soakStatisticsAdapter;
    /**
     * Rows from the last list reply; it is replaced by a new list on every list reply, never
     * appended to.
     */
    private List<Map<String, String>> resultList;
    /**
     * Full-screen overlay that holds the detail panel; it starts hidden and is shown only by
     * getSoakSingleDetail.
     */
    private View detail_dialog;

    private TextView sysRecipeCode;
    private TextView recipientName;
    private TextView alreadySoakTime;
    private TextView soakStateStr;

    private static final String SoakComplete = "浸泡完成";


    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        //设置没有标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be inflated before initialView, because every view lookup there depends
        // on it.
        setContentView(R.layout.activity_soak_statistics);

        initialView();
    }

    private void initialView() {
        backImage = findViewById(R.id.backImage);
        refreshImage = findViewById(R.id.refreshImage);
        recipeEdit = findViewById(R.id.recipeEdit);
        scanBtn = findViewById(R.id.scan_btn);
        count = findViewById(R.id.count);
        soakStatisticsView = findViewById(R.id.soak_statistics_view);

        preventKeyboard(recipeEdit);
        // Each row's map comes from getSoakStatisticsList, so the keys read here must match the
        // keys written there.
        soakStatisticsAdapter = new ListViewAdapter<Map<String, String>>(this,R.layout.activity_soak_statistics_list) {
            @Override
            public void fillRow(View itemView, Map<String, String> data) {
                String soukStateStr = data.get("soakStateStr");
                TextView tv_soakStateStr = itemView.findViewById(R.id.soakStateStr);
                tv_soakStateStr.setText(soukStateStr);
                // Any state text containing 超时, such as "超时5分钟", is drawn red; "还需…" texts fall
                // through to black.
                if(soukStateStr.matches(".*超时.*")){
                    tv_soakStateStr.setTextColor(Color.RED);
                }else if(SoakComplete == soukStateStr){
                    tv_soakStateStr.setTextColor(Color.parseColor("#008000"));
                }else{
                    tv_soakStateStr.setTextColor(Color.parseColor("#000000"));
                }
                ((TextView) itemView.findViewById(R.id.sysRecipeCode)).setText(data.get("sysRecipeCode"));
                ((TextView) itemView.findViewById(R.id.recipientName)).setText(data.get("recipientName"));
                ((TextView) itemView.findViewById(R.id.alreadySoakTime)).setText(data.get("alreadySoakTime"));
                //有浸泡阶段扫桶号权限时展示桶号
                if("1".equals(SessionModel.getInstant().employee.getSCAN_BUCKET_CODE_BY_SOAK())){
                    // The bucket line is written only when the employee's soak-stage bucket-scan
                    // flag is "1"; otherwise the row keeps the layout's own text.
                    if(data.get("bucketCode") != null){
                        ((TextView) itemView.findViewById(R.id.bucketCode)).setText("桶号："+data.get("bucketCode"));
                    }else{
                        ((TextView) itemView.findViewById(R.id.bucketCode)).setText("桶号：");
                    }
                }
            }
        };
        soakStatisticsView.setAdapter(soakStatisticsAdapter);

        //初始化浮动框
        detail_dialog = findViewById(R.id.detail_dialog);
        // INVISIBLE keeps the overlay's space in the layout but hides it until a single-recipe
        // reply arrives.
        detail_dialog.setVisibility(View.INVISIBLE);
        sysRecipeCode = findViewById(R.id.detail_sysRecipeCode);
        recipientName = findViewById(R.id.detail_recipientName);
        alreadySoakTime = findViewById(R.id.detail_alreadySoakTime);
        soakStateStr = findViewById(R.id.detail_soakStateStr);
        // Tapping the dimmed area around the panel closes the overlay.
        detail_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                detail_dialog.setVisibility(View.INVISIBLE);
            }
        });
        // This empty listener consumes taps on the panel, so they never reach the overlay's close
        // listener.
        findViewById(R.id.detail_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击面板不消失
            }
        });
        //扫描事件
        scanBtn.setOnClickListener(scanBtnListener);
        //退出事件
        backImage.setOnClickListener(backImageListener);
        //刷新事件
        refreshImage.setOnClickListener(refreshImageListener);
        //扫码监听
        recipeEdit.setOnKeyListener(recipeEditListener);

        //打开当前页面的时候需要直接展示所有浸泡信息
        getData(0);

    }

    /**
     * 请求浸泡统计数据，1为按处方号查询
     */
    private void getData(Integer requestStatus){
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("EI",SessionModel.getInstant().employee.getEmployeeId());
            //按处方号查询
            if(requestStatus == 1){
                //增加校验
                String queryRc;
                // A missing or blank code shows a red toast and sends nothing; the finally block
                // still clears and refocuses the box.
                if(recipeEdit.getText() == null){
                    queryRc="";
                }else{
                    queryRc = recipeEdit.getText().toString().trim();
                }
                if("".equals(queryRc)){
                    showToast("请扫描处方号！",Color.RED);
                    return ;
                }
                jsonBody.put("rc",queryRc);
            }
            progress("loading...");
            // Endpoint "100" always receives the employee id "EI"; "rc" is added only for a
            // recipe-code query. The callback runs later, after finally has already emptied the
            // box.
            post(Constant.URL + "100", jsonBody.toString(), new HttpCallback() {
                @Override
                public void success(String response) {
                    // A null reply is ignored; returned() still hides the progress indicator.
                    if (response == null) {
                        return;
                    }
                    try {
                        JSONObject responseBody = new JSONObject(response);
                        Log.e("object ", responseBody.toString());
                        if (MyToast.hasErrorMsg(SoakStatisticsActivity.this, responseBody)) {
                            return;
                        }
                        // Quotes are stripped so that a value such as "\"1\"" also counts as
                        // success; any other SF value changes nothing on screen.
                        String SF = responseBody.getString("SF").replace("\"", "");
                        if ("1".equals(SF)) {
                            // A list reply has priority over a single reply. An empty resultList
                            // clears the current rows and sets the count to zero.
                            if(responseBody.has("resultList")){
                                JSONArray resultList = responseBody.getJSONArray("resultList");
                                if(resultList != null){
                                    getSoakStatisticsList(resultList);
                                }
                            }else if(responseBody.has("result")){
                                JSONObject result = responseBody.getJSONObject("result");
                                if(result != null){
                                    getSoakSingleDetail(result);
                                }
                            }
                        }
                    }catch (Exception e2){
                        Log.e("浸泡统计请求后台err-->{}",e2.toString());
                    }
                }
                @Override
                public void returned() {
                    progress_hide();
                }
            });
        }catch (Exception e){
            Log.e("浸泡统计post调用组装err->{}",e.toString());
        }finally {
            // Runs as soon as post returns or the blank check returns, not when the reply arrives,
            // so the box is ready for the next scan.
            recipeEdit.setText("");
            recipeEdit.requestFocus();
        }
    }
    /**
     *浸泡统计返回
     */
    private void getSoakStatisticsList(JSONArray array) throws JSONException {
        // A missing key in any element makes getString or getInt throw; the partly built list is
        // then dropped and the exception is logged by the caller's catch.
        resultList = new ArrayList<>();
        for(int jsI = 0; jsI < array.length(); jsI++){
            Map resultItem = new HashMap<String,String>();
            JSONObject jo = array.getJSONObject(jsI);
            resultItem.put("sysRecipeCode",jo.getString("sysRecipeCode"));
            resultItem.put("recipientName",jo.getString("recipientName"));
            resultItem.put("bucketCode",jo.getString("bucketCode"));
            // For example, time 30 is shown as "已浸泡30分钟".
            resultItem.put("alreadySoakTime","已浸泡"+jo.getString("time")+"分钟");
            int state = jo.getInt("state");
            int timeFromDeadLine = jo.getInt("timeFromDeadLine");
            // state 1 gives "浸泡完成", state 2 gives "超时N分钟", and any other value gives "还需N分钟". For
            // example, state 2 with timeFromDeadLine 5 gives "超时5分钟", and state 0 with 12 gives
            // "还需12分钟".
            resultItem.put("soakStateStr",
                    state == 1 ? "浸泡完成" :( state == 2 ?("超时"+timeFromDeadLine+"分钟"):("还需"+timeFromDeadLine+"分钟")) );
            resultList.add(resultItem);
        }
        // An empty array clears the list and sets the count to "0".
        soakStatisticsAdapter.updateDatas(resultList);
        count.setText(String.valueOf(resultList.size()));
    }

    private void getSoakSingleDetail(JSONObject result) throws JSONException {
        //弹出信息展示框并修改信息展示文案
        sysRecipeCode.setText(result.getString("sysRecipeCode"));
        recipientName.setText(result.getString("recipientName"));
        alreadySoakTime.setText("已浸泡"+result.getString("time")+"分钟");
        int state = result.getInt("state");
        int timeFromDeadLine = result.getInt("timeFromDeadLine");
        // The state text follows the same three-way mapping as the list rows.
        soakStateStr.setText( state == 1 ?"浸泡完成":
                (
                        state == 2 ? ("超时"+timeFromDeadLine+"分钟"):("还需"+timeFromDeadLine+"分钟")
                )
        );
        // Only overdue (state 2) is red; the color is reset to black on every call because the
        // same TextView is reused.
        if(state == 2){
            soakStateStr.setTextColor(Color.RED);
        }else{
            soakStateStr.setTextColor(Color.BLACK);
        }
        // If the overlay is already open, its text is replaced in place.
        if(detail_dialog.getVisibility() != View.VISIBLE){
            detail_dialog.setVisibility(View.VISIBLE);
        }
        recipeEdit.setText("");
        recipeEdit.requestFocus();
    }

    /**
     * showtoast
     */
    private void showToast(String message,int colorV) {
        // Builds a centered, long-duration toast from the mytoast layout, so that the message
        // color can be set.
        Toast toast = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast,null);
        TextView textView = view.findViewById(R.id.text);
        textView.setText(message);
        textView.setTextColor(colorV);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the scanner launch below; the scanned text goes through the same
        // path as a typed recipe code.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle b = data.getExtras(); //data为扫码界面回传的Intent
            String str = b.getString("result");//str即为回传的值
            recipeEdit.setText(str);
            getData(1);
        }
    }

    //返回按钮事件
    private View.OnClickListener backImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    //刷新按钮事件
    private View.OnClickListener refreshImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getData(0);
        }
    };

    //扫描按钮事件
    private View.OnClickListener scanBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            // 到达扫描界面
            intent.setClass(SoakStatisticsActivity.this, CodeScanner.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
        }
    };

    //扫码监听
    View.OnKeyListener recipeEditListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key release triggers a query, so one Enter press sends one request;
            // returning false lets the event carry on to normal handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                getData(1);
            }
            return false;
        }
    };


    @Override
    public void onBackPressed() {
        // Closes the page directly, whatever the overlay state is.
        finish();
    }
}
