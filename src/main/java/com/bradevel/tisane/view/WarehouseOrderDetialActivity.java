/*
 * Shows the details of one grouped medicine, received as JSON in the "detail" extra, and lets rows
 * be removed. A removed row's detail is negated and sent to the Handler registered in
 * HandlerManager, so whoever registered it can subtract that detail.
 */
package com.bradevel.tisane.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.manager.HandlerManager;
import com.bradevel.tisane.vo.MedicineDetail;

import java.util.LinkedList;
import java.util.List;

public class WarehouseOrderDetialActivity extends BaseActivity {

    private ImageView backImage;

    private TextView medicineName;

    private TextView standardName;

    private ListView detailList;

    /**
     * A copy of the group's detail map values whose positions match the adapter rows.
     */
    private List<MedicineDetail> details = null;

    private Handler handler;

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        initView();
        MedicineDetail detail = JSONObject.parseObject(getIntent().getExtras().getString("detail"), MedicineDetail.class);
        details = new LinkedList<>(detail.getDetailMap().values());
        backImage.setOnClickListener(o -> finish());
        medicineName.setText(detail.getMedicineName());
        standardName.setText(detail.getStandardName());
        handler = getHandler();
        // The adapter receives this Handler. handleMessage reads arg1 as the row index to remove.
        DetailAdapter detailAdapter = new DetailAdapter(this, details, handler);
        detailList.setAdapter(detailAdapter);
    }

    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 将需要删除的明细传递回去
                MedicineDetail detail = details.get(msg.arg1);
                // Negating case counts and quantity makes the receiving code subtract this detail.
                // For example, one case of 2.5 is sent as -1 and -2.5.
                detail.setDetailCase(-detail.getDetailCase());
                detail.setMedicineCase(-detail.getMedicineCase());
                detail.setQuantity(detail.getDetailWeight().negate());
                Bundle bundle = new Bundle();
                bundle.putString("data", JSONObject.toJSONString(detail));

                // 删除需要删除的明细
                details.remove(msg.arg1);

                // The row is dropped locally before the message reaches the registered Handler.
                Message message = Message.obtain(HandlerManager.newInstance().getHandler());
                message.setData(bundle);
                message.sendToTarget();

                // The adapter is rebuilt with the shortened list and the same Handler, so later
                // indexes match the remaining rows.
                detailList.setAdapter(new DetailAdapter(WarehouseOrderDetialActivity.this, details, this));
            }
        };
    }

    private void initView() {
        setContentView(R.layout.activity_warehouse_order_detial);
        backImage = (ImageView) findViewById(R.id.backImage);
        medicineName = (TextView) findViewById(R.id.medicine_name);
        standardName = (TextView) findViewById(R.id.standard_name);
        detailList = (ListView) findViewById(R.id.detail_list);
    }
}
