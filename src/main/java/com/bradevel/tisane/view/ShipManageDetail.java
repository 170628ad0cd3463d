/*
 * Read-only screen showing one order's header details and its row list. setUpViewAndData builds
 * the views, then parses the JSON string from the intent extra "recipeData" and passes it to
 * initData, which writes the labels and fills the list. The back icon closes the screen.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.ArrayList2;

import java.util.ArrayList;
import java.util.List;

public class ShipManageDetail extends BaseActivity {
    private ImageView backImage;
    private TextView hospitalName,
            deliveryName,
            stateName,
            deliveryPoint,
            recipeNum,
            shippedNum,
            unShippedNum;
    private ScrollView requisitionList;
    private LinearLayout contentLayout;
    private Number orderId;
    private List<JSONObject> listData = new ArrayList2<>();
    private ListViewWrapper<JSONObject> adapter;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ship_detail_manage);
        Intent intent = getIntent();
        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        hospitalName = (TextView) findViewById(R.id.hospitalName);
        deliveryName = (TextView) findViewById(R.id.deliveryName);
        stateName = (TextView) findViewById(R.id.stateName);
        deliveryPoint = (TextView) findViewById(R.id.deliveryPoint);
        recipeNum = (TextView) findViewById(R.id.recipeNum);
        shippedNum = (TextView) findViewById(R.id.shippedNum);
        unShippedNum = (TextView) findViewById(R.id.unShippedNum);
        requisitionList = (ScrollView) findViewById(R.id.requisitionList);
        // Rows show only the code, the recipient and the quantity, with no scan marker or colour
        // change.
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.ship_manage_item) {
            @Override
            public void fillRow(View view, JSONObject data) {
                ((TextView) view.findViewById(R.id.recipeCode)).setText(data.getString("sysRecipeCode"));
                ((TextView) view.findViewById(R.id.recipientName)).setText(data.getString("recipientName"));
                ((TextView) view.findViewById(R.id.quantity)).setText(data.getString("quantity") + "帖");
            }
        };

        // The list is empty until initData runs right after this.
        adapter.updateDatas(new ArrayList());
        // recipeData is expected to be the JSON text of one order; initData does nothing when the
        // parsed order is null, so the labels keep their layout text.
        JSONObject recipeData = JSON.parseObject(intent.getStringExtra("recipeData"));
        initData(recipeData);
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            finish();
        }
    };

    /**
     * Results returned to this screen are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Fills each header label from the order's keys, leaving only the label prefix when a key is
     * absent. The count labels are written only when their keys are present. Then listData is
     * replaced with detailList, or an empty list, and the rows are redrawn.
     */
    private void initData (JSONObject order) {
        if (order == null) {
            return;
        }
        if (order.containsKey("id")) {
            orderId = (Number)order.get("id");
        }

        if (order.containsKey("hospitalNickname")) {
            hospitalName.setText("医院：" + order.get("hospitalNickname").toString());
        } else {
            hospitalName.setText("医院：");
        }

        if (order.containsKey("transferType")) {
            deliveryName.setText("配送公司：" + order.get("transferType").toString());
        } else {
            deliveryName.setText("配送公司：");
        }

        if (order.containsKey("stateName")) {
            stateName.setText("状态：" + order.get("stateName").toString());
        } else {
            stateName.setText("状态：");
        }

        // expressSite is tested by value, so a null value also gives the bare label.
        if (order.get("expressSite") != null) {
            deliveryPoint.setText("配送点：" +  order.get("expressSite").toString());
        } else {
            deliveryPoint.setText("配送点：");
        }

        if (order.containsKey("recipeNum")) {
            recipeNum.setText("处方数：" +  order.get("recipeNum").toString());
        }

        if (order.containsKey("deliveryNum")) {
            shippedNum.setText("已发货：" + order.get("deliveryNum").toString());
        }

        if (order.containsKey("unDeliveryNum")) {
            unShippedNum.setText("未发货：" +  order.get("unDeliveryNum").toString());
        }

        // A new empty list is assigned before the detailList check, so an order without detailList
        // shows no rows.
        listData = new ArrayList<>();
        if (order != null && order.containsKey("detailList")) {
            listData = order.getJSONArray("detailList").toJavaList(JSONObject.class);
        }
        adapter.updateDatas(listData);
    }

    /**
     * Shows str in a long toast centred on screen, using the mytoast layout with the text colour
     * given by code.
     */
    private void showToast(String str, int code) {
        Toast toast = new Toast(this);
        LayoutInflater localLayoutInflater = LayoutInflater.from(this);
        View view = localLayoutInflater.inflate(R.layout.mytoast, null);
        TextView msg = (TextView) view.findViewById(R.id.text);
        msg.setText(str);
        msg.setTextColor(code);

        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
