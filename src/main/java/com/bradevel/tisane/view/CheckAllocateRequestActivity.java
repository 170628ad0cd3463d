/*
 * Fetches transfer requests and lists them. During setup it shows a progress dialog and posts the
 * employee code with wid "0" to Constant.URL + "19". An SF of "0" shows a toast and closes the
 * screen. An SF of "1" turns the "l" array into string maps, and DbqqAdapter shows time, name,
 * quantity and ckname for each row. The returned callback hides the progress dialog. Other SF
 * values leave the list empty.
 */
package com.bradevel.tisane.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//查看调拨请求
public class  CheckAllocateRequestActivity extends BaseActivity {

    private ListView dbqqList;
    private ProgressDialog pd;
    private ImageView backImage;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_check_allocate_request);
        this.dbqqList = (ListView) findViewById(R.id.dbqqList);
        this.backImage = (ImageView) findViewById(R.id.backImage);
        this.pd = new ProgressDialog(this);

        this.backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });

        // The progress dialog stays up until the returned callback calls progress_hide.
        progress("正在查询，请稍候...");
        // Request body: gh is the logged-in employee's code and wid is fixed at "0".
        ParamMap paramMap = new ParamMap().attr("gh", SessionModel.getInstant().employee.getEmployeeCode()).attr("wid", "0");
        HttpUtils.post(Constant.URL + "19", paramMap.toJSONString(), new HttpCallback() {
            @Override
            public void success(String data) {
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // getString throws when SF is absent; the catch below only logs it, so nothing
                    // is shown.
                    if (jsonObj.getString("SF").equals("0")) {
                        showToast("无数据!", Color.RED);
                        finish();
                    } else if (jsonObj.getString("SF").equals("1")) {
                        Log.e("result", data);
                        JSONArray jsonArray = jsonObj.getJSONArray("l");
                        // Rows that fail to parse are left out of the list.
                        List list = parseJsonToList(jsonArray);
                        Log.e("list", list.toString());

                        // from and to arrays pair by index (time to timeText, name to ypText, q to
                        // amountText, ckname to ckText). DbqqAdapter.getView binds these same
                        // fields itself.
                        String[] fromColums = {"time", "name", "q", "ckname"};
                        int[] toViews = {R.id.timeText, R.id.ypText, R.id.amountText, R.id.ckText};
                        DbqqAdapter dbqqAdapter = new DbqqAdapter(CheckAllocateRequestActivity.this, list, R.layout.dbqqlist, fromColums, toViews);
                        dbqqList.setAdapter(dbqqAdapter);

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

    /**
     * 显示toast 自定义消息
     * @param mag 消息内容
     */
    private void showToast(String mag, int color) {
        Toast toast = new Toast(this);// 获取Toast实例
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView title = (TextView) view.findViewById(R.id.text);
        title.setText(mag);
        title.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);// 设置Toast显示的时间长度
        toast.setView(view);// 设置Toast要显示的View
        // 设置显示的位置的，三个参数 第一个：显示的位置 第二个：距离X轴的距离 第三个：距离Y轴的距离
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();// 显示当前Toast
    }

    /**
     * 将json数组转为listMap
     */
    private List parseJsonToList(JSONArray array) {
        // Each object becomes a map of strings. q is read as a double with "kg" added, so 2
        // becomes "2.0kg".
        List list = new ArrayList<Map<String, String>>();

        for (int i = 0; i < array.length(); i++) {
            Map<String, String> map = new HashMap<String, String>();
            try {
                JSONObject jsonObject = (JSONObject) array.get(i);
                map.put("id", String.valueOf(jsonObject.getInt("id")));
                map.put("time", jsonObject.getString("time"));
                map.put("wid", String.valueOf(jsonObject.getInt("wid")));
                map.put("ckname", jsonObject.getString("ckname"));
                map.put("did", String.valueOf(jsonObject.getInt("did")));
                map.put("mid", String.valueOf(jsonObject.getInt("mid")));
                map.put("name", jsonObject.getString("name"));
                map.put("q", String.valueOf(jsonObject.getDouble("q")) + "kg");
                list.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return list;
    }


    /**
     * SimpleAdapter subclass that binds its rows itself through a cached Zujian holder instead of
     * SimpleAdapter's own binding.
     */
    public class DbqqAdapter extends SimpleAdapter {
        private Context context;
        private LayoutInflater layoutInflater;
        private List<Map<String, Object>> data;

        public DbqqAdapter(Context context, List<? extends Map<String, ?>> data,
                           int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // Keeps its own reference to the list passed in; getView reads rows from it by
            // position.
            this.data = (List<Map<String, Object>>) data;
            this.layoutInflater = LayoutInflater.from(context);
        }

        /**
         * getCount, getItem and getItemId only delegate to SimpleAdapter.
         */
        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Zujian zujian = null;
            // Inflates and looks up the views only for a new row; a recycled row reuses the Zujian
            // stored in its tag.
            if (convertView == null) {
                zujian = new Zujian();
                // 获得dbqqlist的布局
                convertView = layoutInflater.inflate(R.layout.dbqqlist, null);
                zujian.line = (LinearLayout) convertView.findViewById(R.id.line);
                zujian.timeText = (TextView) convertView
                        .findViewById(R.id.timeText);
                zujian.ypText = (TextView) convertView.findViewById(R.id.ypText);
                zujian.amountText = (TextView) convertView
                        .findViewById(R.id.amountText);
                zujian.ckText = (TextView) convertView.findViewById(R.id.ckText);
                // 设置行的背景色
                convertView.setBackgroundColor(Color.parseColor("#33CCFF"));
                convertView.setTag(zujian);
            } else {
                zujian = (Zujian) convertView.getTag();
            }
            // 绑定数据
            zujian.timeText.setText(data.get(position).get("time").toString());
            zujian.ypText.setText(data.get(position).get("name").toString());
            zujian.amountText.setText(data.get(position).get("q").toString());
            zujian.ckText.setText(data.get(position).get("ckname").toString());
            return convertView;
        }

        /**
         * Holds one row's views so findViewById runs once per inflated row.
         */
        public final class Zujian {
            public LinearLayout line;
            public TextView timeText; // 时间
            public TextView ypText;
            public TextView amountText; // 数量
            public TextView ckText;
        }
    }

}
