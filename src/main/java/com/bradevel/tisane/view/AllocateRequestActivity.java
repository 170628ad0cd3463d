/*
 * Runs the stock allocation request screen: it loads the yf and ck entries, resolves a scanned
 * barcode to an item, and posts a quantity for that item. setUpViewAndData fills both spinners,
 * from the SessionModel cache or from endpoint "16", which also fills that cache. Enter on tmEdit
 * looks the barcode up through endpoint "17" and caches mid, sid and name in ypInfo. Enter on
 * amountEdit checks the form against that cache and saves through endpoint "18". finish writes the
 * spinner selections back to the session so the next visit restores them.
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

/**
 * 调拨申请
 */
public class AllocateRequestActivity extends BaseActivity {

    /**
     * The spinners show only the name row ([1]) of the yf and ck arrays; the selected position
     * indexes the id row ([0]) of the same array when saving.
     */
    private Spinner yfSpinner,ckSpinner;
    private EditText tmEdit,amountEdit;
    private Button checkButton;
    private ImageView backImage;
    private ProgressDialog pd;
    //存放当前扫描条码对应的药品信息
    private HashMap<String,String> ypInfo = new HashMap<>();
    /**
     * Builds the view and wires every listener, and fetches the yf/ck list only when the session
     * has none cached, so the network load runs once per session.
     */
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        //加载界面
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_allocate_request);
        //获取组件
        yfSpinner = (Spinner)findViewById(R.id.yfSpinner);
        tmEdit = (EditText)findViewById(R.id.tmEdit);
        amountEdit = (EditText)findViewById(R.id.amountEdit);
        ckSpinner = (Spinner)findViewById(R.id.ckSpinner);
        checkButton = (Button)findViewById(R.id.checkButton);
        backImage = (ImageView)findViewById(R.id.backImage);
        pd = new ProgressDialog(this);

        //设置药品数量事件
        amountEdit.setOnKeyListener(amountkeyListener);
        // A null cache means no earlier visit stored the list; otherwise the cached arrays and
        // saved positions are reused without a request.
        if(SessionModel.getInstant().yfckInfo == null){
            //加载药房和仓库数据(16)
            HttpUtils.post(Constant.URL+"16", "{}", new HttpCallback() {
                // Runs when the "16" request returns; it parses the list, caches it in the session
                // and attaches both spinner adapters.
                @Override
                public void success(String result) {
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // "SF" is the server status field: "0" means no data, and "1" carries the
                        // list in "l"; any other value leaves the spinners empty.
                        if(resultObj.getString("SF").equals("0")){
                            showToast("没有数据!!",Color.RED);
                            tmEdit.requestFocus();
                        }else if(resultObj.getString("SF").equals("1")){
                            Log.e("result", resultObj.toString());
                            JSONArray array = resultObj.getJSONArray("l");
                            Log.e("array", array.toString());
                            // First pass only counts entries so the arrays can be sized: types
                            // "1","2","1" give ckindex=2 and yfindex=1, and anything other than
                            // "1" counts as yf.
                            int ckindex = 0,yfindex = 0;
                            for(int i=0;i<array.length();i++){
                                if(((JSONObject)array.get(i)).getString("type").equals("1"))
                                    ckindex++;
                                else
                                    yfindex++;
                                Log.e("ckcy", ckindex + "   " + yfindex);
                            }
                            // Sized from the counts just taken, here YfckInfo(2, 1, 3); both
                            // counters are then reset so the second pass can use them as write
                            // positions.
                            YfckInfo yfckInfo = new YfckInfo(ckindex,yfindex,ckindex+yfindex);
                            ckindex = 0;
                            yfindex = 0;
                            int allindex = 0;
                            // Second pass fills the arrays. For "1","2","1", entries 0 and 2 go to
                            // ck slots 0 and 1, and entry 1 goes to yf slot 0.
                            for(int i=0;i<array.length();i++){
                                JSONObject obj = (JSONObject)array.get(i);
                                String type = obj.getString("type");
                                if(type.equals("1")){
                                    yfckInfo.getCkInfo()[0][ckindex] = obj.getString("id");
                                    yfckInfo.getCkInfo()[1][ckindex] = obj.getString("name");
                                    ckindex++;
                                }else{
                                    yfckInfo.getYfInfo()[0][yfindex] = obj.getString("id");
                                    yfckInfo.getYfInfo()[1][yfindex] = obj.getString("name");
                                    yfindex++;
                                }
                                // The combined array keeps server order, with id in row 0, name in
                                // row 1 and the type string in row 2, so its index is allindex,
                                // not the per-type index.
                                yfckInfo.getAllInfo()[0][allindex] = obj.getString("id");
                                yfckInfo.getAllInfo()[1][allindex] = obj.getString("name");
                                yfckInfo.getAllInfo()[2][allindex++] = type;
                            }
                            // Cached before the adapters are built so they read the same object
                            // that finish later updates.
                            SessionModel.getInstant().yfckInfo = yfckInfo;
                            // No setSelection here, so on a first load each spinner shows its
                            // first entry.
                            SpAdapter adapter = new SpAdapter(AllocateRequestActivity.this,android.R.layout.simple_spinner_item,SessionModel.getInstant().yfckInfo.getYfInfo()[1]);
                            yfSpinner.setAdapter(adapter);
                            adapter = new SpAdapter(AllocateRequestActivity.this,android.R.layout.simple_spinner_item,SessionModel.getInstant().yfckInfo.getCkInfo()[1]);
                            ckSpinner.setAdapter(adapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // This load shows no progress dialog, so there is nothing to hide when it returns.
                @Override
                public void returned() {

                }
            });
        }else{
            //设置下拉框
            //药房
            SpAdapter adapter = new SpAdapter(this,android.R.layout.simple_spinner_item,SessionModel.getInstant().yfckInfo.getYfInfo()[1]);
            yfSpinner.setAdapter(adapter);
            // ArrayAdapter.getItemId returns the position, so the id saved in finish is a position
            // and can be passed straight back to setSelection.
            yfSpinner.setSelection((int)SessionModel.getInstant().yfckInfo.getYfid());
            //仓库
            adapter = new SpAdapter(this,android.R.layout.simple_spinner_item,SessionModel.getInstant().yfckInfo.getCkInfo()[1]);
            ckSpinner.setAdapter(adapter);
            ckSpinner.setSelection((int) SessionModel.getInstant().yfckInfo.getCkid());

        }
        //设置条码查询
        tmEdit.setOnKeyListener(keyListener);

        //条码框使用文本输入
        tmEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        //数量框使用文本输入
        amountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        //设置查看事件
        checkButton.setOnClickListener(checkListener);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Routed through finish so the back arrow and the hardware back key both save the spinner
     * positions.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // A guard for when the "16" load has not filled the cache yet, as happens on a quick exit
        // or a failed request; otherwise the current positions are kept for the next visit.
        if (SessionModel.getInstant().yfckInfo != null) {
            SessionModel.getInstant().yfckInfo.setYfid(yfSpinner.getSelectedItemId());
            SessionModel.getInstant().yfckInfo.setCkid(ckSpinner.getSelectedItemId());
        }
    }

    /**
     * 药品数量回车事件
     * 保存数据并提示是否成功
     */
    View.OnKeyListener amountkeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acting only on ACTION_UP makes one Enter press send one request, not one for the
            // key-down and one for the key-up.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                // Checks run in order and stop at the first failure, focusing the field to fix. A
                // matching barcode means tmEdit still holds the name put there by a successful
                // lookup, so a barcode typed but not yet looked up is rejected.
                if(yfSpinner.getSelectedItem() == null){
                    showToast("请选择药房!",Color.RED);
                    yfSpinner.requestFocus();
                }else if(tmEdit.getText() == null || tmEdit.getText().toString().equals("")
                        || !tmEdit.getText().toString().equals(ypInfo.get("name"))){
                    showToast("请扫描药品条码!", Color.RED);
                    tmEdit.requestFocus();
                }else if(amountEdit.getText() == null || amountEdit.getText().toString().equals("")
                        || !isNumber(amountEdit.getText().toString())){
                    showToast("请填入药品数量!",Color.RED);
                    amountEdit.requestFocus();
                //判断数量
                }else if(Double.valueOf(amountEdit.getText().toString()) >= 999){
                    showToast("挑拨数量超量,请确认!",Color.RED);
                    amountEdit.requestFocus();
                }else if(ckSpinner.getSelectedItem() == null){
                    showToast("请选择仓库!",Color.RED);
                    ckSpinner.requestFocus();
                }else {
                    // mid and sid come from the last successful barcode lookup, not from the text
                    // field.
                    ParamMap param = new ParamMap();
                    param.put("eid",SessionModel.getInstant().employee.getEmployeeId().toString());   //员工编号
                    // Spinner positions index the id row of the same arrays their adapters
                    // display, so the id sent matches the visible name.
                    param.put("wid",SessionModel.getInstant().yfckInfo.getCkInfo()[0][ckSpinner.getSelectedItemPosition()]);   //仓库编号
                    param.put("did",SessionModel.getInstant().yfckInfo.getYfInfo()[0][yfSpinner.getSelectedItemPosition()]);   //科室编号
                    param.put("mid",ypInfo.get("mid"));
                    param.put("sid",ypInfo.get("sid"));
                    param.put("q",amountEdit.getText().toString());   //数量
                    // Hidden again in returned.
                    progress("正在保存，请稍候...");
                    HttpUtils.post(Constant.URL + "18", param.toJSONString(), new HttpCallback() {
                        @Override
                        public void success(String result) {
                            try {
                                JSONObject resultObj = new JSONObject(result);
                                Log.e("result", resultObj.toString());
                                // "-1" is a failed save and keeps the input for correction; "1"
                                // clears both fields for the next scan; other values change
                                // nothing on screen.
                                if(resultObj.getString("SF").equals("-1")){
                                    showToast("保存失败!\n请查看信息是否正确。", Color.RED);
                                    tmEdit.requestFocus();
                                }else if(resultObj.getString("SF").equals("1")){
                                    showToast("保存成功!", Color.GREEN);
                                    // ypInfo is left as is, but once tmEdit is cleared the name
                                    // check blocks another save until a new scan.
                                    tmEdit.setText("");
                                    tmEdit.requestFocus();
                                    amountEdit.setText("");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void returned() {
                            // Hides the progress dialog when the request has returned, whichever
                            // status it carried.
                            progress_hide();
                        }
                    });
                }
            }
            // Returning false leaves the key event unconsumed, so the EditText still gets its
            // default key handling.
            return false;
        }
    };

    /**
     * 扫描条码事件
     * 查询条码对应的药品信息。
     */
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Scanner input ends with Enter, so the key-up of Enter marks a complete barcode.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                if(tmEdit.getText() == null || tmEdit.getText().toString().equals("")) {
                    showToast("请扫描药品条码！",Color.RED);
                    tmEdit.requestFocus();
                    // Dismisses any progress dialog that may still be showing, as nothing is sent
                    // for an empty barcode.
                    pd.cancel();
                }else{
                    // Shown while the "17" lookup runs and hidden in returned.
                    progress("正在查询，请稍后...");
                    // Sends only the barcode text as "tm".
                    HttpUtils.post(Constant.URL + "17",new ParamMap().attr("tm",tmEdit.getText().toString()).toJSONString(), new HttpCallback() {
                        @Override
                        public void success(String result) {
                            try {

                                JSONObject obj = new JSONObject(result);
                                Log.e("result", obj.toString());
                                // On "0" both fields are cleared so the next scan starts clean;
                                // ypInfo keeps the previous item, but the empty tmEdit fails the
                                // name check on save.
                                if(obj.getString("SF").equals("0")){
                                    showToast("无该药品!",Color.RED);
                                    tmEdit.setText("");
                                    tmEdit.requestFocus();
                                    amountEdit.setText("");
                                }else if(obj.getString("SF").equals("1")){
                                    String yp = obj.getString("name");
                                    //----------------------------
                                    //缓存扫描条码后得到的对应药品信息，方便后面更新数据使用
                                    ypInfo.put("mid",obj.getString("mid"));
                                    // Overwrites all three keys together, so ypInfo always
                                    // describes a single item.
                                    ypInfo.put("sid",obj.getString("sid"));
                                    ypInfo.put("name",yp);
                                    //------------------
                                    tmEdit.setText(yp);
                                    // Moves focus to the quantity so the next Enter goes to
                                    // amountkeyListener.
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
     * 查看按钮事件
     * 跳转到查看界面。
     */
    View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the request list screen; this screen stays on the back stack.
            Intent intent = new Intent();
            intent.setClass(AllocateRequestActivity.this, CheckAllocateRequestActivity.class);
            startActivity(intent);
        }
    };

    /**
     * 下拉框适配器
     */
    private class SpAdapter extends ArrayAdapter<String> {
        /**
         * Holds the array passed in, which getCount and both view methods read directly.
         */
        String[] items = {};

        /**
         * objects is one name row of YfckInfo, so an adapter is rebuilt whenever the cache is
         * replaced.
         */
        public SpAdapter(final Context context,
                         final int textViewResourceId, final String[] objects) {
            super(context, textViewResourceId, objects);
            items = new String[objects.length];
            items = objects;
        }

        @Override
        public int getCount() {
            Log.e("1",String.valueOf(items.length));
            // The item count comes from items, so the spinner shows exactly that array's length.
            return items.length;

        }

        /**
         * Dropdown rows use the same centred, blue, size-30 styling as the closed spinner, reusing
         * convertView when one is given.
         */
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(AllocateRequestActivity.this)
                        .inflate(android.R.layout.simple_spinner_item, parent,
                                false);
            }

            TextView tv = (TextView) convertView
                    .findViewById(android.R.id.text1);
            tv.setText(items[position]);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            tv.setTextColor(Color.BLUE); // 设置颜色
            tv.setTextSize(30);

            return convertView;
        }

        /**
         * Draws the closed spinner; items[position] is read directly, so position must be within
         * items.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // 如果convertView为空 就加载一个新的。
                convertView = LayoutInflater.from(AllocateRequestActivity.this)
                        .inflate(android.R.layout.simple_spinner_item, parent,
                                false);
            }

            TextView textView = (TextView) convertView
                    .findViewById(android.R.id.text1);

            textView.setText(items[position]);

            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            textView.setTextColor(Color.BLUE); // 设置颜色
            textView.setTextSize(30);

            return convertView;
        }
    }

    /**
     * Any string Double.valueOf accepts counts as a number, for example "12", "1.5" or "1e3";
     * "1e3" is 1000 and the 999 check rejects it.
     */
    private boolean isNumber(String s) {
        try {
            Double.valueOf(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Uses the custom R.layout.mytoast layout so the text colour can be set; shown centred for the
     * long duration.
     */
    private void showToast(String text,int color) {
        Toast toast = new Toast(this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.mytoast, null);
        TextView toastTextView = (TextView) contentView.findViewById(R.id.text);
        toastTextView.setText(text);
        toastTextView.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(contentView);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    /**
     * Handles three message codes with the same parsing as the callbacks: 1 for the yf/ck list, 2
     * for a barcode lookup, 3 for a save, each reading the response from the "result" key of the
     * message data.
     */
    private Handler handler = new Handler(){
        //个数
        int yfindex = 0,ckindex=0,allindex = 0;
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //加载药房仓库信息
            if(msg.what == 1){
                // Closes the progress dialog before parsing, so it closes even if the JSON fails.
                pd.cancel();
                String result;
                try
                {
                    result = msg.getData().getString("result");
                    JSONObject resultObj = new JSONObject(result);
                    if(resultObj.getString("SF").equals("0")){
                        showToast("没有数据!!",Color.RED);
                        tmEdit.requestFocus();
                    }else if(resultObj.getString("SF").equals("1")){
                        Log.e("result", resultObj.toString());
                        JSONArray array = resultObj.getJSONArray("l");
                        Log.e("array",array.toString());
                        for(int i=0;i<array.length();i++){
                            if(((JSONObject)array.get(i)).getString("type").equals("1"))
                                ckindex++;
                            else
                                yfindex++;
                            Log.e("ckcy",ckindex + "   " + yfindex);
                        }
                        YfckInfo yfckInfo = new YfckInfo(ckindex,yfindex,ckindex+yfindex);
                        ckindex = 0;
                        yfindex = 0;
                        allindex = 0;
                        for(int i=0;i<array.length();i++){
                            JSONObject obj = (JSONObject)array.get(i);
                            String type = obj.getString("type");
                            if(type.equals("1")){
                                yfckInfo.getCkInfo()[0][ckindex] = obj.getString("id");
                                yfckInfo.getCkInfo()[1][ckindex] = obj.getString("name");
                                ckindex++;
                            }else{
                                yfckInfo.getYfInfo()[0][yfindex] = obj.getString("id");
                                yfckInfo.getYfInfo()[1][yfindex] = obj.getString("name");
                                yfindex++;
                            }
                            yfckInfo.getAllInfo()[0][allindex] = obj.getString("id");
                            yfckInfo.getAllInfo()[1][allindex] = obj.getString("name");
                            yfckInfo.getAllInfo()[1][allindex] = type;
                        }
                        SessionModel.getInstant().yfckInfo = yfckInfo;
                        SpAdapter adapter = new SpAdapter(AllocateRequestActivity.this, android.R.layout.simple_spinner_item,SessionModel.getInstant().yfckInfo.getYfInfo()[1]);
                        yfSpinner.setAdapter(adapter);
                        adapter = new SpAdapter(AllocateRequestActivity.this, android.R.layout.simple_spinner_item,SessionModel.getInstant().yfckInfo.getCkInfo()[1]);
                        ckSpinner.setAdapter(adapter);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }else if(msg.what == 2){
                // Same lookup handling as the "17" callback: on "1" it updates ypInfo and shows
                // the name.
                pd.cancel();

                String result;
                try
                {
                    result = msg.getData().getString("result");
                    JSONObject resultObj = new JSONObject(result);
                    Log.e("result",resultObj.toString());
                    if(resultObj.getString("SF").equals("0")){
                        showToast("无该药品!",Color.RED);
                        tmEdit.setText("");
                        tmEdit.requestFocus();
                        amountEdit.setText("");
                    }else if(resultObj.getString("SF").equals("1")){
                        String yp = resultObj.getString("name");
                        //----------------------------
                        //缓存扫描条码后得到的对应药品信息，方便后面更新数据使用
                        ypInfo.put("mid",resultObj.getString("mid"));
                        ypInfo.put("sid",resultObj.getString("sid"));
                        ypInfo.put("name",yp);
                        //------------------
                        tmEdit.setText(yp);
                        amountEdit.requestFocus();

                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }else if(msg.what == 3){
                // Same save handling as the "18" callback: "-1" keeps the input and "1" clears it.
                pd.cancel();

                String result;
                try
                {
                    result = msg.getData().getString("result");
                    JSONObject resultObj = new JSONObject(result);
                    Log.e("result", resultObj.toString());
                    if(resultObj.getString("SF").equals("-1")){
                        showToast("保存失败!\n请查看信息是否正确。", Color.RED);
                        tmEdit.requestFocus();
                    }else if(resultObj.getString("SF").equals("1")){
                        showToast("保存成功!", Color.GREEN);
                        tmEdit.setText("");
                        tmEdit.requestFocus();
                        amountEdit.setText("");
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }

    };
}
