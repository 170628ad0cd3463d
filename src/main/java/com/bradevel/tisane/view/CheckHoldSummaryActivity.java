/*
 * Loads one stock summary from the server and shows it as a titled list. Setup posts the session's
 * employee id and the warehouseId and type extras from the launching intent to endpoint suffix 37,
 * with a progress dialog that the returned() callback hides. When SF is "1", the first element of
 * data supplies both the title (its label) and the rows (its value array). parseJsonToList turns
 * each value object into a name/quantity map, and DbqqAdapter draws those maps into recycled rows.
 * When SF is "0", a red toast is shown and the screen closes.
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

public class CheckHoldSummaryActivity extends BaseActivity {
    private ListView pdqqlist;
    private ImageView backImage;
    private ProgressDialog pd;
    private TextView titleText;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_checkhold_summary_list);
        pdqqlist = findViewById(R.id.pdqqlist);
        backImage = findViewById(R.id.backImage);
        titleText = findViewById(R.id.titleText);
        pd = new ProgressDialog(this);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The dialog stays up until the HTTP callback's returned() runs progress_hide().
        progress("正在查询，请稍候...");
        // The body is a JSON string of three keys; a missing intent extra is sent as null rather
        // than being rejected here.
        HttpUtils.post(Constant.URL + "37",
                new ParamMap()
                        .attr("employeeId",SessionModel.getInstant().employee.getEmployeeId())
                        .attr("warehouseId",this.getIntent().getStringExtra("warehouseId"))
                        .attr("type",this.getIntent().getStringExtra("type")).toJSONString(), new HttpCallback() {
                    @Override
                    public void success(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String sf = jsonObject.getString("SF");
                            // Only "0" and "1" are handled; any other SF value leaves the list
                            // empty and shows no message.
                            if("0".equals(sf)){
                                showToast("无数据!",Color.RED);
                                finish();
                            }else if("1".equals(sf)) {
                                Log.e("result", result);
                                JSONArray data = jsonObject.getJSONArray("data");
                                // Only the first element of data is used. An empty data array
                                // makes getJSONObject(0) throw JSONException, which the catch
                                // below handles, leaving the title and list unset.
                                String label = data.getJSONObject(0).getString("label");
                                titleText.setText(label);
                                JSONArray value = data.getJSONObject(0).getJSONArray("value");
                                List list = parseJsonToList(value);
                                Log.e("list", list.toString());
                                // The from/to arrays pair "name" with nameText and "quantity" with
                                // quantityText, but getView below fills these views itself.
                                DbqqAdapter dbqqAdapter = new DbqqAdapter(CheckHoldSummaryActivity.this, list, R.layout.pdqqlist, new String[]{"name", "quantity"},
                                        new int[]{R.id.nameText, R.id.quantityText});
                                pdqqlist.setAdapter(dbqqAdapter);
                            }
                        } catch (JSONException e) {
                            // A malformed response is only printed, so the screen stays empty with
                            // no message to the user.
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
     * Inflates the mytoast layout into a Toast so the message colour can be set; it is shown
     * centred for the long duration.
     */
    private void showToast(String msg, int color) {
        Toast toast1 = new Toast(this);
        View view = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView textView = view.findViewById(R.id.text);
        textView.setText(msg);
        textView.setTextColor(color);
        toast1.setDuration(Toast.LENGTH_LONG); //设置显示时间
        toast1.setView(view);//添加视图文件
        toast1.setGravity(Gravity.CENTER, 0, 0);//设置居中
        toast1.show();
    }

    /**
     * Builds one map per element, in array order. "name" joins medicineName and standardName with
     * no separator, and "quantity" appends "kg", so a quantity of "2.5" becomes "2.5kg". An empty
     * array gives an empty list.
     */
    private List parseJsonToList(JSONArray value){
        List<Map<String,String>> list = new ArrayList<>();
        for (int i=0;i<value.length();i++){
            Map<String,String> map = new HashMap();
            try {
                JSONObject jsonObject = (JSONObject) value.get(i);
                map.put("name",jsonObject.getString("medicineName") + jsonObject.getString("standardName"));
                map.put("quantity",jsonObject.getString("quantity") + "kg");
                // A row missing a field is left out of the list.
                list.add(map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * SimpleAdapter subclass that keeps its own reference to the row list and binds rows in
     * getView instead of relying on SimpleAdapter's binding.
     */
    public class DbqqAdapter extends SimpleAdapter {
        private LayoutInflater layoutInflater;
        private List<Map<String,Object>> data;
        private Context context;
        public DbqqAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.context = context;
            // This is the same list passed to super, so positions here match super.getCount() and
            // super.getItem().
            this.data =  (List<Map<String,Object>>) data;
            layoutInflater = LayoutInflater.from(context);
        }

        /**
         * The count, item and id overrides below just delegate to SimpleAdapter.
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
            // View holder pattern: a new row is inflated once and tagged with its two TextViews,
            // and a recycled row reuses that tag without further lookups.
            if (convertView == null) {
                zujian = new Zujian();
                convertView = layoutInflater.inflate(R.layout.pdqqlist, null);
                zujian.nameText = convertView.findViewById(R.id.nameText);
                zujian.quantityText = convertView.findViewById(R.id.quantityText);
                // The colour is set only at inflation because every row uses the same background.
                convertView.setBackgroundColor(Color.parseColor("#33CCFF"));
                convertView.setTag(zujian);
            } else {
                zujian = (Zujian)convertView.getTag();
            }

            // The values are the strings prepared by parseJsonToList for this position.
            zujian.nameText.setText(data.get(position).get("name").toString());
            zujian.quantityText.setText(data.get(position).get("quantity").toString());
            return convertView;
        }

        public final class Zujian {

            public TextView nameText;
            public TextView quantityText;

        }
    }

}
