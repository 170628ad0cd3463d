/*
 * Loads and lists the check-scan records of the employee who is logged in. Setup wires the back
 * button and binds a ListViewWrapper to the ScrollView, which renders each JSONObject into the
 * item layout's six text fields. It then starts search, which posts the employee id to the server.
 * A successful response's recipeSubCheckList replaces the shown rows, and playsong(true) or
 * playsong(false) signals the outcome. A progress indicator is shown before the post and hidden in
 * the callback's returned.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CheckScanHistory extends BaseActivity{
    /**
     * Renders one row per JSONObject into the ScrollView; updateDatas replaces the full set of
     * rows.
     */
    private ListViewWrapper<JSONObject> adapter;

    /**
     * Only a placeholder until the first successful search, which assigns a new list.
     */
    private List<JSONObject> listData=new ArrayList2();
    private ImageView backImage;
    private ScrollView requisitionList;
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_scan_history);
        backImage = findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        requisitionList = findViewById(R.id.requisitionList);

        // Each row reads six keys from the record: checkCode, checkStateStr, workDayRange,
        // subNumber, subNumUncheck and subNumCheck. Each value is passed straight to setText.
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.check_scan_history_item) {
            @Override
            public void fillRow(View row, JSONObject data) {
                ((TextView)row.findViewById(R.id.code)).setText(data.getString("checkCode"));
                ((TextView)row.findViewById(R.id.stateName)).setText(data.getString("checkStateStr"));
                ((TextView)row.findViewById(R.id.date)).setText(data.getString("workDayRange"));
                ((TextView)row.findViewById(R.id.recipeNum)).setText(data.getString("subNumber"));
                ((TextView)row.findViewById(R.id.unCheckNum)).setText(data.getString("subNumUncheck"));
                ((TextView)row.findViewById(R.id.checkNum)).setText(data.getString("subNumCheck"));
            }
        };

        // Starts with an empty list, so the screen shows no rows until the response arrives.
        adapter.updateDatas(new ArrayList<>());
        search();
    }

    private void search() {

        JSONObject param = new JSONObject();
        // The query is keyed only on the current employee's id, which is taken from the session
        // singleton.
        param.put("checkUser", SessionModel.getInstant().employee.getEmployeeId());
        progress("正在查询...");
        // The endpoint is Constant.URL with the number 134 appended by string concatenation.
        post(Constant.URL + 134,param.toJSONString(),new HttpCallback() {
            @Override
            public void success(String response) {
                // A blank response changes nothing on screen; returned still hides the progress
                // indicator.
                if(StringUtils.isNotBlank(response)){
                    JSONObject sfJSObject = JSONObject.parseObject(response);
                    // When MyToast.hasErrorMsg reports an error, a failure sound plays and the
                    // current rows stay as they are.
                    if(MyToast.hasErrorMsg(CheckScanHistory.this, sfJSObject)){
                        playsong(false);
                        return;
                    }
                    // SF is turned to text and stripped of quotes before comparing. A numeric 1,
                    // the string "1", or a quoted "\"1\"" all count as success.
                    if("1".equals(sfJSObject.get("SF").toString().replace("\"", ""))) {
                        playsong(true);
                        // Reset first, so a successful response without recipeSubCheckList clears
                        // the list instead of keeping old rows.
                        listData=new ArrayList<>();
                        if (sfJSObject != null && sfJSObject.containsKey("recipeSubCheckList")) {
                            listData = sfJSObject.getJSONArray("recipeSubCheckList").toJavaList(JSONObject.class);
                        }
                        adapter.updateDatas(listData);
                    }else{
                        playsong(false);
                    }
                }
            }

            @Override
            public void returned() {
                // Hides the progress indicator started before the post.
                progress_hide();
            }
        });
    }
}
