/*
 * Shows notification entries for the logged-in employee, fetched from the server, and lets each
 * row be swiped left to reveal a delete button. setUpViewAndData binds the views and posts the
 * employee id, and the response's "data" array becomes an ItemAdapter. A delete click passes the
 * removed item and the remaining list to the adapter's Handler. The Handler posts the removed item
 * to a second endpoint, rebuilds the adapter from the remaining items, and closes the activity
 * when none are left. The swipe tracking fields live in the adapter and are shared by every row.
 */
package com.bradevel.tisane.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.widget.MyScrollView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TipsActivity extends BaseActivity {

    /**
     * Endpoint suffixes appended to Constant.URL: "107" fetches the list and "108" removes one
     * entry.
     */
    private final String TIPS_URL = Constant.URL + "107";
    private final String REM_URL = Constant.URL + "108";
    private final String DATA ="data";
    private ImageView backButton ;
    private ListView listView;
    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        initView();
        backButton.setOnClickListener(e->finish());
        messageDetail();
    }

    /**
     * Shows progress and posts {"EI": employeeId}. success parses the response's "data" array into
     * the list adapter, and returned hides the progress dialog.
     */
    private void messageDetail(){
        progress("正在查询,请稍后...");
        JSONObject param = new JSONObject();
        param.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        post(TIPS_URL, param.toJSONString(), new HttpCallback() {
            @Override
            public void success(String json) {
                List<JSONObject  > data = JSONObject.parseObject(json).getJSONArray(DATA).toJavaList(JSONObject.class);
                ItemAdapter itemAdapter = new ItemAdapter(data, TipsActivity.this);
                listView.setAdapter(itemAdapter );
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    private List<JSONObject> mock(){
        List<JSONObject> data = new ArrayList<>();
        JSONObject one = new JSONObject();
        one.put("shippingStateName","一煎完成");
        one.put("timeInfo","昨天 20:31");
        one.put("sysRecipeCode","199555");
        one.put("deviceCode","2014");
        one.put("employeeName","张三");
        data.add(one);

        JSONObject two = new JSONObject();
        two.put("shippingStateName","浸泡完成");
        two.put("timeInfo","昨天 21:31");
        two.put("sysRecipeCode","1302451");
        two.put("deviceCode","2014");
        two.put("employeeName","李四");
        data.add(two);
        return data;

    }

    private void initView(){
        setContentView(R.layout.activity_tips);
        backButton= (ImageView) findViewById(R.id.backImage);
        listView= (ListView) findViewById(R.id.tips_list);
    }

    /**
     * Holds the list by reference, so the delete click removes the item from the same list the
     * handler then serialises.
     */
    class ItemAdapter extends BaseAdapter{
        private List<JSONObject> data;
        private Context context;
        /**
         * These three fields are shared by every row, which works because only one row is dragged
         * at a time.
         */
        private Boolean moveFlag = false;//是否移动了事件
        private float startX;//单击开始的X
        private float distX;//X轴的偏移量

        public ItemAdapter(List<JSONObject> data,Context context){
            this.data = data;
            this.context = context;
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

        /**
         * Reuses row views through the ItemView holder stored in the tag. It reads stateName,
         * timeInfo, sysRecipeCode, machineCode and employeeName from each entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemView itemView =null;
            if(convertView==null){
                itemView = new ItemView();
                convertView = LayoutInflater.from(context).inflate(R.layout.tips_list_item, parent, false);
                itemView.sysShippingState = (TextView) convertView.findViewById(R.id.shipping_state_name);
                itemView.swipe = (MyScrollView) convertView.findViewById(R.id.swipe);
                itemView.leftView = (LinearLayout) convertView.findViewById(R.id.leftView);
                itemView.deviceLine = (LinearLayout) convertView.findViewById(R.id.device_line);
                itemView.timeInfo = (TextView) convertView.findViewById(R.id.time_info);
                itemView.sysRecipeCode = (TextView) convertView.findViewById(R.id.sys_recipe_code);
                itemView.deviceCode = (TextView) convertView.findViewById(R.id.device_code);
                itemView.name = (TextView) convertView.findViewById(R.id.name);
                itemView.delete = (TextView) convertView.findViewById(R.id.delete);
                convertView.setTag(itemView);
            }else {
                itemView = (ItemView) convertView.getTag();
            }
            itemView.sysShippingState.setText(data.get(position).getString("stateName"));
            itemView.timeInfo.setText(data.get(position).getString("timeInfo"));
            itemView.sysRecipeCode.setText(data.get(position).getString("sysRecipeCode"));
            String machineCode=data.get(position).getString("machineCode");
            if(StringUtils.isNotBlank(machineCode)){
                itemView.deviceLine.setVisibility(View.VISIBLE);
                itemView.deviceCode.setText(machineCode);
            }else{
                // INVISIBLE rather than GONE keeps the device line's space, so rows stay the same
                // height.
                itemView.deviceLine.setVisibility(View.INVISIBLE);
            }
            itemView.name.setText(data.get(position).getString("employeeName"));
            // Puts the clicked item under "rem", removes it, and then puts the rest under "data".
            // For example, with three items and position 1 deleted, rem holds item1 and data holds
            // [item0, item2].
            itemView.delete.setOnClickListener(e->{
                Message message = new Message();
                message.setTarget(handler);
                message.getData().putString("rem",data.get(position).toJSONString());
                data.remove(position);
                message.getData().putString("data", JSONObject.toJSONString(data));
                message.sendToTarget();
            });

            // The left part is sized to the full screen width and 110dp high, so the delete button
            // starts off-screen inside the scroll view. At density 2.0 the height is (int)(220 +
            // 0.5) = 220 px.
            float pixelScale = getResources().getDisplayMetrics().density;
            int viewHeight = (int) (110*pixelScale+0.5f);
            int widthScreen = getResources().getDisplayMetrics().widthPixels;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthScreen,viewHeight);
            itemView.leftView.setLayoutParams(params);

            //赋予点击、触摸时间，当用户碰到屏幕时会回调该方法。
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    ItemView touchView = (ItemView)view.getTag();
                    // 4.1 判断当前touch事件，保存当前Action到action
                    int action = event.getAction();
                    switch (action){

                        // Returning true on DOWN makes sure the following MOVE and UP events reach
                        // this listener.
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // The distance is measured from the last applied position, because
                            // startX is reset after each scroll, so movement builds up step by
                            // step.
                            distX = event.getX()-startX;
                            if(Math.abs(distX)>0){
                                // The move is applied only if the resulting scrollX stays between
                                // 0 and the delete button's width. With a width of 200 and scrollX
                                // 150, a leftward move of 80 would give 230, so it is consumed
                                // without scrolling and startX is not updated.
                                float scrollOffset = touchView.swipe.getScrollX()+(-distX);
                                if(scrollOffset>touchView.delete.getWidth() || scrollOffset<0){
                                    return true;
                                }
                                 touchView.swipe.scrollBy((int) (-distX), 0);
                                moveFlag = true;
                                startX = event.getX();
                             }
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            reviewOffset(touchView);
                            break;
                    }
                    // Events not consumed above return false so the list can still handle them.
                    return false;
                }
            });

            return convertView;
        }

        /**
         * Snaps the row after release. With a delete width of 200, scrollX 80 gives a rate of 0.4
         * and an offset of -80, which closes the row. scrollX 130 gives 0.65 and an offset of 70,
         * which opens it fully to 200. A rate of 1 or more does not move. The state is reset
         * afterwards.
         */
        private void reviewOffset(ItemView holder){
            if(moveFlag){
                float scroolRate = (float) holder.swipe.getScrollX()/(float) holder.delete.getWidth();
                  int offset = 0;
                if(scroolRate<0.5 ){
                    offset = -holder.swipe.getScrollX();
                }else if(scroolRate<1){
                    offset = holder.delete.getWidth()-Math.abs(holder.swipe.getScrollX());
                }else {
                    offset = 0;
                }
                // startScroll takes a start point and a delta, so offset is the distance still to
                // travel. invalidate asks for the redraw that drives the scroll.
                holder.swipe.getmScroller().startScroll(holder.swipe.getScrollX(),holder.swipe.getScrollY(),offset,0);
                holder.swipe.invalidate();

                startX = 0;
                distX = 0;
            }
            moveFlag = false;
        }
        /**
         * Runs on the thread that created the adapter. It sends the removal request without
         * waiting for its result and updates the list at once.
         */
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {

                TipsActivity.this.post(REM_URL, msg.getData().getString("rem"), new HttpCallback() {
                    @Override
                    public void success(String json) {Log.i("删除-->",json);}

                    @Override
                    public void returned() {

                    }
                });
                // A fresh adapter is built from the remaining items, which also resets the shared
                // swipe state. An empty list closes the activity.
                List<JSONObject> resultData = JSONObject.parseArray(msg.getData().getString("data")).toJavaList(JSONObject.class);
                if(resultData.size()>0){
                    ItemAdapter itemAdapter = new ItemAdapter(resultData, TipsActivity.this);
                    listView.setAdapter(itemAdapter );
                }else{
                    finish();
                }
            }
        };
        /**
         * Row view holder, cached in each row's tag so getView avoids repeated findViewById calls.
         */
        class ItemView {
            private MyScrollView swipe;
            private LinearLayout leftView;
            private LinearLayout deviceLine;
            public TextView sysShippingState;
            public TextView timeInfo;
            public TextView sysRecipeCode;
            public TextView deviceCode;
            public TextView name;
            public TextView delete;

        }
}}
