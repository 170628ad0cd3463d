/*
 * Loads the wait areas for the session's employee, shows them as a list (or an empty-list tip) and
 * lets each row's switch send an enable or disable update to the server. setUpViewAndData binds
 * the views, then getData posts the employee id. On a successful reply, showDetailViews builds the
 * row data and adapter and attaches a scroll listener that wires the switches of the visible rows.
 * Each switch calls changeStatus with that row's area id and new state, then rewrites the row's
 * label and colours. Both requests show a progress message first and hide it in the callback's
 * returned().
 */
package com.bradevel.tisane.view;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.WaitAreaManageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitAreaManageActivity extends BaseActivity {
    private ImageView backImage;
    private ListView wait_area_list_view;
    /**
     * Label text last chosen by a switch handler; one field shared by every row, only read right
     * after being set.
     */
    private String status;
    private TextView empty_tips;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wait_area_manage);
        initialViews();
        // Must follow initialViews, since the reply handler changes the visibility of empty_tips
        // and the list view.
        getData();
    }

    private void initialViews() {
        backImage = (ImageView) findViewById(R.id.backImage);
        wait_area_list_view = (ListView) findViewById(R.id.wait_area_list_view);
        empty_tips = (TextView) findViewById(R.id.empty_tips);

        backImage.setOnClickListener(backonClickListener);
    }

    private View.OnClickListener backonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            WaitAreaManageActivity.this.finish();
        }
    };

    private void getData() {
        JSONObject object = new JSONObject();
        try {
            // The request body is a single JSON object holding the employee id under "EI".
            object.put("EI", SessionModel.getInstant().employee.getEmployeeId());
            progress("loading...");
            post(Constant.URL + "77", object.toString(), new HttpCallback() {
                @Override
                public void returned() {
                    progress_hide();
                }

                @Override
                public void success(String result) {
                    // A null reply stops here, so both views keep the visibility they have in the
                    // layout.
                    if (result == null)
                        return;
                    try {
                        JSONObject object = new JSONObject(result);
                        Log.e("object ", object.toString());
                        // When hasErrorMsg reports an error, the reply's data is not shown.
                        if (MyToast.hasErrorMsg(WaitAreaManageActivity.this, object)) {
                            return;
                        }
                        // Quotes are stripped before comparing, so both a string "1" and a number
                        // 1 in "SF" count as success; any other value leaves the views unchanged.
                        if ("1".equals(object.get("SF").toString().replace("\"", ""))) {
                            // Only a value whose text is empty once quotes are removed (such as
                            // "") shows the empty tip; an empty JSON array prints as "[]" (length
                            // 2), so it reaches showDetailViews and gives an empty, visible list.
                            // A missing "array" key throws and lands in the catch below.
                            if (object.get("array").toString().replace("\"", "").length() != 0) {
                                JSONArray array = object.getJSONArray("array");
                                empty_tips.setVisibility(View.GONE);
                                wait_area_list_view.setVisibility(View.VISIBLE);
                                showDetailViews(array);
                            } else {
                                empty_tips.setVisibility(View.VISIBLE);
                                wait_area_list_view.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each array element into a map whose three keys the adapter pairs, by position, with
     * the three view ids of the row layout.
     */
    private void showDetailViews(JSONArray array) {
        final List<Map<String, Object>> datalist = new ArrayList<>();  //每一项是一个<key,value>集合
        try {
            int arrayLength = array.length();
            if (arrayLength > 0) {
                for (int i = 0; i < arrayLength; i++) {
                    Map<String, Object> data = new HashMap<>();   //map类型集合 里面存的是<key,value>类型的对象
                    String areaWaitName = array.getJSONObject(i).getString("areaWaitName");
                    // If any element lacks one of these keys or holds the wrong type, a
                    // JSONException jumps to the catch, so no adapter or scroll listener is set.
                    int areaId = array.getJSONObject(i).getInt("areaWaitId");
                    boolean areaUseState = array.getJSONObject(i).getBoolean("areaUseState");
                    data.put("areaName",areaWaitName);
                    data.put("areaId",areaId);
                    data.put("useState",areaUseState);
                    datalist.add(data);
                }
            }
            WaitAreaManageAdapter adapter = new WaitAreaManageAdapter(this, //上下文 ，this表示当前类
                    datalist, //List列表数据
                    R.layout.wait_area_manage_item, //Item的布局文件
                    new String[]{"areaName", "areaId", "useState"}, //这是Map<String,Object>集合中对应的元素key名
                    new int[]{R.id.areaName, R.id.areaId, R.id.useState});//这是对应的item布局中用来填充数据的view的Id
            // The scroll listener is attached only after the adapter, so its onScroll always walks
            // rows produced by this adapter.
            wait_area_list_view.setAdapter(adapter);
            // Rows exist only after layout, and a row scrolled into view is a new one, so the
            // switches of the rows on screen are wired each time the list lays out or scrolls.
            wait_area_list_view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (wait_area_list_view.getChildCount() > 0) {
                        int count = wait_area_list_view.getChildCount();
                        for (int i = 0; i < count; i++) {
                            // Every row's root view has to be a RelativeLayout for this cast to
                            // work.
                            RelativeLayout view = (RelativeLayout) wait_area_list_view.getChildAt(i);
                            SwitchButton btn = (SwitchButton) view.findViewById(R.id.switchBtn);
                            final TextView areaName = (TextView) view.findViewById(R.id.areaName);
                            final TextView areaId = (TextView) view.findViewById(R.id.areaId);
                            final TextView useState = (TextView) view.findViewById(R.id.useState);
                            btn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                                    Log.d("check =>", String.valueOf(isChecked));
                                    if (isChecked) {
                                        status = "启用";
                                        // The id is parsed back from the row's areaId text, so
                                        // that view must hold a plain integer such as "12" (giving
                                        // 12); other text throws NumberFormatException.
                                        int id = Integer.valueOf(areaId.getText().toString());
                                        // The request is only started here; the label and colours
                                        // below change right away, whatever the server later
                                        // replies.
                                        changeStatus(id, isChecked);
                                        useState.setText(status);
                                        // Enabled rows turn green (#8BC34A) in both name and state
                                        // text; disabled rows go back to black below.
                                        areaName.setTextColor(Color.parseColor("#8BC34A"));
                                        useState.setTextColor(Color.parseColor("#8BC34A"));
                                    } else {
                                        status = "停用";
                                        int id = Integer.valueOf(areaId.getText().toString());
                                        changeStatus(id, isChecked);
                                        useState.setText(status);
                                        areaName.setTextColor(Color.BLACK);
                                        useState.setTextColor(Color.BLACK);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //修改状态
    private void changeStatus(final int areaId, final boolean areaUseState) {
        // The body is {"areaWaitId": id, "areaUseState": true or false}, one call per switch
        // change.
        JSONObject object = new JSONObject();
        try {
            object.put("areaWaitId", areaId);
            object.put("areaUseState", areaUseState);
            progress("updating...");
            post(Constant.URL + "74", object.toString(), new HttpCallback() {
                @Override
                public void returned() {
                    progress_hide();
                }

                @Override
                public void success(String result) {
                    if (result == null)
                        return;
                    try {
                        JSONObject object = new JSONObject(result);
                        Log.e("object ", object.toString());
                        if (MyToast.hasErrorMsg(WaitAreaManageActivity.this, object)) {
                            return;
                        }
                        // The has() check means a reply without "SF" shows nothing; getString also
                        // turns a numeric 1 into "1", so both forms lead to the toast.
                        if(object.has("SF") && "1".equals(object.getString("SF").trim())){
                            // Only this success case gives feedback; any other "SF" value passes
                            // silently.
                            MyToast.showWarning(WaitAreaManageActivity.this,"修改成功",Color.GREEN);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
