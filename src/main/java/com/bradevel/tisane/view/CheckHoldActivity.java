/*
 * Runs a stock-count entry screen: the user picks a location from a spinner, scans a barcode that
 * is looked up over HTTP and replaced by the drug name, then types a quantity and presses Enter to
 * post the count. The location list is fetched once and cached on the SessionModel singleton as a
 * YfckInfo, whose allInfo rows hold ids, names and type codes by spinner position. Later visits
 * reuse that cache and restore the saved spinner position. ypInfo carries the looked-up drug ids
 * from the barcode step to the save step, so a scan must succeed before a save is sent.
 */
package com.bradevel.tisane.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.YfckInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckHoldActivity extends BaseActivity {
    private Spinner yfSpinner;
    private EditText tmEdit;
    private EditText amountEdit;
    private Button checkButton;
    private ImageView backImage;
    /**
     * Holds the result of the last successful barcode lookup under the keys mid, sid and name.
     * Entries are overwritten on each hit and are not cleared on a miss.
     */
    private HashMap<String, String> ypInfo= new HashMap<>();
    /**
     * Created in setUpViewAndData and cancelled by the handler branches; the HTTP listeners use
     * progress and progress_hide instead.
     */
    private ProgressDialog pd;
    /**
     * Message-driven twin of the HTTP callbacks: what 1 parses a location list, what 2 a barcode
     * lookup, what 3 a save result, each from the JSON string under the bundle key "result".
     */
    private Handler handler = new Handler(){
        // These counters are fields of the handler, not locals, so they are reset to zero after
        // the counting pass to let the filling pass start from index 0.
        int ckindex =0;
        int yfindex = 0;
        int allindex = 0;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //药房列表
            if (msg.what == 1){
                pd.cancel();
                try {
                    Bundle bundle = msg.getData();
                    String resultStr = bundle.getString("result");
                    final JSONObject result = new JSONObject(resultStr);
                    // SF is the status field: "0" means an empty list; "1" carries the entries in
                    // the array l, each with id, name and type.
                    if(result.getString("SF").equals("0")) {
                        showToast("没有数据!!", Color.RED);
                        tmEdit.requestFocus();
                    }else if (result.getString("SF").equals("1")){
                        Log.e("result",result.toString());
                        JSONArray array = result.getJSONArray("l");
                        Log.e("array",array.toString());
                        // The first pass only counts entries by type ("1" versus anything else),
                        // because the YfckInfo arrays must be sized before they are filled.
                        for(int i=0; i < array.length(); i++){
                            JSONObject jo= (JSONObject) array.get(i);
                            if(jo.getString("type").equals("1")){
                                ckindex++;
                            }else {
                                yfindex ++;
                            }
                            Log.e("ckcy",ckindex+"   "+yfindex);
                        }
                        // For example, types "1", "2", "1" give ckindex 2, yfindex 1 and allindex
                        // 3, which become the sizes passed to YfckInfo.
                        allindex = ckindex+yfindex;
                        YfckInfo info = new YfckInfo(ckindex,yfindex,allindex);
                        ckindex = 0;
                        yfindex = 0;
                        allindex = 0;
                        // The second pass writes each entry into its type-specific table and also
                        // into allInfo, keeping the server's order. With the example above, ckInfo
                        // gets columns 0 and 1, yfInfo column 0, and allInfo columns 0 to 2.
                        for(int i=0; i < array.length(); i++) {
                            JSONObject jo = (JSONObject) array.get(i);
                            String type = jo.getString("type");
                            if (type.equals("1")) {
                                info.getCkInfo()[0][ckindex] = jo.getString("id");
                                info.getCkInfo()[1][ckindex] = jo.getString("name");
                                ckindex++;
                            } else {
                                info.getYfInfo()[0][yfindex] = jo.getString("id");
                                info.getYfInfo()[1][yfindex] = jo.getString("name");
                                yfindex++;
                            }
                            // Row 0 is the id, row 1 the display name and row 2 the type code.
                            // Spinner positions index these columns directly.
                            info.getAllInfo()[0][allindex]=jo.getString("id");
                            info.getAllInfo()[1][allindex]=jo.getString("name");
                            info.getAllInfo()[2][allindex++]=type;
                        }
                        // Caching the list on the session lets setUpViewAndData skip the request
                        // when the screen is opened again.
                        SessionModel.getInstant().yfckInfo=info;
                        SpAdapter adapter = new SpAdapter(CheckHoldActivity.this,android.R.layout.simple_spinner_item,SessionModel.getInstant().yfckInfo.getAllInfo()[1]);
                        Log.e("11",SessionModel.getInstant().yfckInfo.getAllInfo()[1].toString());
                        yfSpinner.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //条码
            }else if (msg.what == 2){
                pd.cancel();
                try {
                    Bundle bundle = msg.getData();
                    String resultStr = bundle.getString("result");
                    JSONObject result = new JSONObject(resultStr);
                    Log.e("result",result.toString());
                    if(result.getString("SF").equals("0")) {
                        showToast("无该药品!", Color.RED);
                        tmEdit.setText("");
                        tmEdit.requestFocus();
                        amountEdit.setText("");
                    }else if(result.getString("SF").equals("1")) {
                        String ypmc = result.getString("name");
                        ypInfo.put("mid", result.getString("mid"));
                        ypInfo.put("sid", result.getString("sid"));
                        ypInfo.put("name", ypmc);
                        tmEdit.setText(ypmc);
                        amountEdit.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(msg.what == 3){
                pd.cancel();
                try {
                    Bundle bundle = msg.getData();
                    String resultStr = bundle.getString("result");
                    JSONObject result = new JSONObject(resultStr);
                    Log.e("result",result.toString());
                    if(result.getString("SF").equals("-1")) {
                        showToast("保存失败!\n请查看信息是否正确。", Color.RED);
                        tmEdit.requestFocus();
                    }else if(result.getString("SF").equals("1")){
                        showToast("保存成功!", Color.RED);
                        tmEdit.setText("");
                        tmEdit.requestFocus();
                        amountEdit.setText("");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles Enter in the quantity field. It validates the three inputs in order and, only when
     * all pass, posts the count.
     */
    View.OnKeyListener amountkeyListener= new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Reacting only to ACTION_UP sends a single request per Enter press instead of one for
            // the down and one for the up event.
            if(keyCode ==KeyEvent.KEYCODE_ENTER && event.getAction() ==KeyEvent.ACTION_UP){
                if(yfSpinner.getSelectedItem() == null){
                    showToast("请选择药房!",Color.RED);
                    yfSpinner.requestFocus();
                }else if(tmEdit.getText() == null || tmEdit.getText().toString().equals("") || !tmEdit.getText().toString().equals(ypInfo.get("name"))){
                    showToast("请扫描药品条码!",Color.RED);
                    tmEdit.requestFocus();
                }else if (amountEdit.getText() == null || amountEdit.getText().toString().equals("")){
                    showToast("请填入药品数量!",Color.RED);
                    amountEdit.requestFocus();
                }else {
                    // The location id goes under warehouseId when its type code is "1" and under
                    // drugId otherwise, read from the same allInfo column as the spinner position.
                    ParamMap map = new ParamMap().attr("employeeId", SessionModel.getInstant().employee.getEmployeeId());
                    int index = yfSpinner.getSelectedItemPosition();
                    if("1".equalsIgnoreCase(SessionModel.getInstant().yfckInfo.getAllInfo()[2][index])){
                        map.put("warehouseId",SessionModel.getInstant().yfckInfo.getAllInfo()[0][index]);
                    }else {
                        map.put("drugId",SessionModel.getInstant().yfckInfo.getAllInfo()[0][index]);
                    }
                    map.put("medicineId", ypInfo.get("mid"));
                    map.put("standardId", ypInfo.get("sid"));
                    // The quantity is sent as the raw text of the field; only emptiness is checked
                    // here.
                    map.put("quantity",amountEdit.getText().toString());
                    progress("正在保存，请稍候...");
                    // The endpoint is Constant.URL with 36 appended by string concatenation. The
                    // success branches mirror the what 3 handler case.
                    HttpUtils.post(Constant.URL + 36, map.toJSONString(), new HttpCallback() {
                        @Override
                        public void success(String data) {
                            try {
                                JSONObject result = new JSONObject(data);
                                Log.e("result",result.toString());
                                if(result.getString("SF").equals("-1")) {
                                    showToast("保存失败!\n请查看信息是否正确。", Color.RED);
                                    tmEdit.requestFocus();
                                }else if(result.getString("SF").equals("1")){
                                    showToast("保存成功!", Color.RED);
                                    tmEdit.setText("");
                                    tmEdit.requestFocus();
                                    amountEdit.setText("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A response that cannot be parsed leaves the fields untouched, so
                                // the user can check and resend.
                                showToast("保存结果未知!", Color.RED);
                            }
                        }

                        // Hides the progress shown just before the post.
                        @Override
                        public void returned() {
                            progress_hide();
                        }
                    });
                }
            }
            // Returning false lets the EditText go on processing the key as well.
            return false;
        }
    };
    /**
     * Handles Enter in the barcode field by looking the code up at Constant.URL with 17 appended,
     * sending it as tm.
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(keyCode ==KeyEvent.KEYCODE_ENTER && event.getAction() ==KeyEvent.ACTION_UP){
                if(tmEdit.getText() == null || tmEdit.getText().toString().equals("")){
                    showToast("请扫描药品条码！",Color.RED);
                    tmEdit.requestFocus();
                }else {
                    progress("正在查询，请稍后...");
                    HttpUtils.post(Constant.URL + 17, new ParamMap().attr("tm", tmEdit.getText().toString()).toJSONString(), new HttpCallback() {
                        @Override
                        public void success(String result) {
                                    try {
                                        JSONObject object = new JSONObject(result);
                                        Log.e("result",object.toString());
                                        if(object.getString("SF").equals("0")) {
                                            showToast("无该药品!", Color.RED);
                                            tmEdit.setText("");
                                            tmEdit.requestFocus();
                                            amountEdit.setText("");
                                        }else if(object.getString("SF").equals("1")) {
                                            String ypmc = object.getString("name");
                                            ypInfo.put("mid", object.getString("mid"));
                                            ypInfo.put("sid", object.getString("sid"));
                                            ypInfo.put("name", ypmc);
                                            tmEdit.setText(ypmc);
                                            amountEdit.requestFocus();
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
            }
            return false;
        }
    };
    /**
     * Opens the summary screen for the selected location, passing its id and type code from
     * allInfo.
     */
    View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            int index = yfSpinner.getSelectedItemPosition();
            // getSelectedItemPosition returns a negative value when nothing is selected. The null
            // check covers a click before the first list request has filled the cache.
            if (SessionModel.getInstant().yfckInfo == null || index < 0) {
                showToast("请选择药房!",Color.RED);
                return;
            }
            intent.putExtra("warehouseId",SessionModel.getInstant().yfckInfo.getAllInfo()[0][index]);
            intent.putExtra("type",SessionModel.getInstant().yfckInfo.getAllInfo()[2][index]);
            intent.setClass(CheckHoldActivity.this,CheckHoldSummaryActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_checkhold_request);
        yfSpinner = (Spinner) findViewById(R.id.yfSpinner);
        tmEdit= (EditText) findViewById(R.id.tmEdit);
        amountEdit= (EditText) findViewById(R.id.amountEdit);
        checkButton = (Button) findViewById(R.id.checkButton);
        backImage= (ImageView) findViewById(R.id.backImage);
        pd = new ProgressDialog(this);
        amountEdit.setOnKeyListener(amountkeyListener);
        // Only the first visit in a session fetches the list (endpoint 16, empty JSON body).
        // Parsing in the callback repeats the handler's two-pass fill, here with local counters.
        if(SessionModel.getInstant().yfckInfo ==null){
            HttpUtils.post(Constant.URL + 16, "{}", new HttpCallback() {
                @Override
                public void success(String data) {
                    try {
                        JSONObject result = new JSONObject(data);
                        if(result.getString("SF").equals("0")) {
                            showToast("没有数据!!", Color.RED);
                            tmEdit.requestFocus();
                        }else if (result.getString("SF").equals("1")){
                            Log.e("result",result.toString());
                            JSONArray array = result.getJSONArray("l");
                            Log.e("array",array.toString());
                            int ckindex =0;
                            int yfindex = 0;
                            int allindex = 0;
                            // The counting pass sizes the YfckInfo tables before the filling pass
                            // writes into them.
                            for(int i=0; i < array.length(); i++){
                                JSONObject jo= (JSONObject) array.get(i);
                                if(jo.getString("type").equals("1")){
                                    ckindex++;
                                }else {
                                    yfindex ++;
                                }
                                Log.e("ckcy",ckindex+"   "+yfindex);
                            }
                            allindex = ckindex+yfindex;
                            YfckInfo info = new YfckInfo(ckindex,yfindex,allindex);
                            ckindex = 0;
                            yfindex = 0;
                            allindex = 0;
                            for(int i=0; i < array.length(); i++) {
                                JSONObject jo = (JSONObject) array.get(i);
                                String type = jo.getString("type");
                                if (type.equals("1")) {
                                    info.getCkInfo()[0][ckindex] = jo.getString("id");
                                    info.getCkInfo()[1][ckindex] = jo.getString("name");
                                    ckindex++;
                                } else {
                                    info.getYfInfo()[0][yfindex] = jo.getString("id");
                                    info.getYfInfo()[1][yfindex] =jo.getString("name");
                                    yfindex++;
                                }
                                info.getAllInfo()[0][allindex]=jo.getString("id");
                                info.getAllInfo()[1][allindex]=jo.getString("name");
                                info.getAllInfo()[2][allindex++]=type;
                            }
                            SessionModel.getInstant().yfckInfo=info;
                            SpAdapter adapter = new SpAdapter(CheckHoldActivity.this,android.R.layout.simple_spinner_item,SessionModel.getInstant().yfckInfo.getAllInfo()[1]);
                            Log.e("11",SessionModel.getInstant().yfckInfo.getAllInfo()[1].toString());
                            yfSpinner.setAdapter(adapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // No progress indicator is shown for this request, so there is nothing to hide.
                @Override
                public void returned() {

                }
            });
        }else {
            // Reuses the cached list. ArrayAdapter item ids equal positions, so the id saved in
            // finish can be cast back to a position for setSelection.
            SpAdapter adapter = new SpAdapter(this, android.R.layout.simple_spinner_item, SessionModel.getInstant().yfckInfo.getAllInfo()[1]);
            yfSpinner.setAdapter(adapter);
            yfSpinner.setSelection((int) SessionModel.getInstant().yfckInfo.getYfid());
        }
        tmEdit.setOnKeyListener(keyListener);
        // Plain text input on both fields lets a scanner or keyboard type any characters into
        // them.
        tmEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        amountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        checkButton.setOnClickListener(checkListener);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    //返回活动
    @Override
    public void onBackPressed() {
        // Routing Back through finish makes the selected position get saved as it is for the back
        // image.
        finish();
    }

    @Override
    public void finish() {
        // Stores the selected item id on the cached YfckInfo so the next visit reopens on the same
        // location. Nothing is saved until the list has been loaded.
        super.finish();
        if (SessionModel.getInstant().yfckInfo != null) {
            SessionModel.getInstant().yfckInfo.setYfid(yfSpinner.getSelectedItemId());
        }
    }

    /**
     * Spinner adapter that shows allInfo row 1. Both the closed spinner and its drop-down rows use
     * large, centered, blue text.
     */
    private class SpAdapter extends ArrayAdapter<String> {
        String [] items = new String[0];
        public SpAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
            // items ends up referring to the caller's array itself. The newly allocated array is
            // replaced straight away.
            items= new String[objects.length];
            items=objects;
        }
        @Override
        public int getCount() {
            Log.e("1",String.valueOf(items.length));
            return items.length;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view=convertView;
            if(view == null){
                view= LayoutInflater.from(CheckHoldActivity.this).inflate(android.R.layout.simple_spinner_item,parent,false);
            }
            TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
            tv1.setText(items[position]);
            tv1.setGravity(Gravity.CENTER);
            tv1.setTextColor(Color.BLUE);
            // setTextSize with a single float argument uses scaled pixels.
            tv1.setTextSize(30);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view=convertView;
            if(view == null){
                view= LayoutInflater.from(CheckHoldActivity.this).inflate(android.R.layout.simple_spinner_item,parent,false);
            }
            TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
            tv1.setText(items[position]);
            tv1.setGravity(Gravity.CENTER);
            tv1.setTextColor(Color.BLUE);
            tv1.setTextSize(30);
            return view;
        }
    }
    /**
     * 自定义Toast
     * @param content
     * @param color
     */
    private void showToast(String content,int color){
        // 实例化吐司工具类对象
        Toast toast = new Toast(this);
        // Inflates the custom mytoast layout and writes the message and color into its TextView
        // with id text, so any color can be shown instead of the system toast style.
        View toastView = LayoutInflater.from(this).inflate(R.layout.mytoast,null);
        TextView toastTextView = (TextView) toastView.findViewById(R.id.text);
        toastTextView.setText(content);
        toastTextView.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        // 居中显示
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
