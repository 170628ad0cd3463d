/*
 * Edits how much of one medicine is taken from each batch on a transfer and hands the updated line
 * back to the screen that opened it. The opener must call edit first: it stores the line as the
 * static paramsData and a static callback, and setUpViewAndData reads both. Each typed quantity is
 * written into detailList and paramsData, the total is recomputed as tranNum, and the callback is
 * called. Batches chosen in SelectBatch are appended to details, and delete empties the line and
 * reports it back.
 */
package com.bradevel.tisane.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HandlerExecutor;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TranDetail extends BaseActivity{
    /**
     * Holds the batch rows: the wrapper inflates one tranfer_detail_item into it for each entry of
     * detailList.
     */
    private ScrollView requisitionList;
    private ListViewWrapper<JSONObject> adapter;
    /**
     * Working list built from paramsData's details. Each edit writes it back into paramsData
     * before the callback runs.
     */
    private List<JSONObject> detailList;
    private TextView medicineName,quantity;
    private Button selectButton;
    private ImageView backImage,delete;
    private SelectBatch selectBatch;

	@Override
	protected void setUpViewAndData(Bundle savedInstanceState) {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tranfer_detail);
		
        quantity=(TextView) findViewById(R.id.quantity);
		medicineName=(TextView) findViewById(R.id.medicineName);
        requisitionList=findViewById(R.id.requisitionList);
        
        // paramsData must already be set by edit, otherwise these reads fail with a
        // NullPointerException.
        medicineName.setText(paramsData.getString("medicineName"));
        quantity.setText(paramsData.getString("quantity"));
        
        adapter=new ListViewWrapper<JSONObject>(requisitionList,R.layout.tranfer_detail_item) {
            public void fillRow(View layout,JSONObject item){ 
            	// Located by identity, so two identical rows each keep their own index.
            	final int index=EquipmentTransfer.indexOfSame(detailList, item);
            	((TextView)layout.findViewById(R.id.standardName)).setText(item.getString("standardName"));
            	((TextView)layout.findViewById(R.id.batchNumber)).setText(item.getString("batchNumber"));
            	((TextView)layout.findViewById(R.id.manufacturingEnterprise)).setText(item.getString("manufacturingEnterprise"));
            	((TextView)layout.findViewById(R.id.producingArea)).setText(item.getString("producingArea"));
            	((TextView)layout.findViewById(R.id.price)).setText(item.getString("price"));
            	((TextView)layout.findViewById(R.id.makeDate)).setText(item.getString("makeDate"));
            	((TextView)layout.findViewById(R.id.stockValue)).setText(item.getString("stockValue"));
            	EditText quantityInput=(EditText)layout.findViewById(R.id.quantity);
                quantityInput.setText(item.getString("quantity"));
                // The key listener fires on every key release, so each keystroke pushes the whole
                // updated line to the callback.
                NumberTextEnhance.enhance(quantityInput).setDigits(2,null,BigDecimal.ZERO)
                	.setKeyListener(new View.OnKeyListener(){
    				    public boolean onKey(View v,int keyCode,KeyEvent event){
    				        if(event.getAction()==KeyEvent.ACTION_UP){
    				        	String quantity=quantityInput.getText()==null?"":quantityInput.getText().toString();
    				        	item.put("quantity",quantity);
    				        	detailList.set(index,item);
    				        	// Blank quantities count as 0.
    				        	BigDecimal num=BigDecimal.ZERO;
    				        	for(JSONObject d:detailList){
    				        		num=num.add(d.containsKey("quantity")&&StringUtils.isNotBlank(d.getString("quantity"))?d.getBigDecimal("quantity"):BigDecimal.ZERO);
    				        	}
    				        	// The total is the sum over all rows, e.g. "2", "" and "1.5" give
    				        	// tranNum 3.5. State "1" marks the line as confirmed, so reopening
    				        	// it skips the automatic batch picker below.
    				        	paramsData.put("details",detailList);
    				        	paramsData.put("state","1");
    				        	paramsData.put("tranNum",num);
    				        	if(callback!=null){
    				        		callback.handle(paramsData);
    				        	}
    			        	}
    				        // Returning false leaves the key event to the EditText, so the key is
    				        // still handled normally.
    				        return false;
    					}
    				});
                quantityInput.setOnTouchListener(new View.OnTouchListener(){
        			public boolean onTouch(View v,MotionEvent event){
        				if(event.getAction()==MotionEvent.ACTION_UP){
        					// Shows the keyboard 100 ms after the finger lifts, once the EditText
        					// has handled the touch; returning false keeps the normal focus and
        					// cursor behaviour.
        					HandlerExecutor.postDelayed(()->{
        						showKeyboard_implicit(quantityInput);
        					},100);
        				}
						return false;
        			}
        		});
            }
        };
        Log.d("paramsData =========>",paramsData==null?"空数据":paramsData.toJSONString());
        // A line that is not confirmed (state other than "1") opens the batch picker at once. The
        // callback registered here runs when a batch is chosen: it rereads details from
        // paramsData, appends the choice and redraws.
        if(!"1".equals(paramsData.getString("state"))){
        	Log.d("未确认 =========>",paramsData!=null?paramsData.toJSONString():"空数据");
        	startActivity(new Intent(TranDetail.this,SelectBatch.class));
			SelectBatch.selectCallBack(paramsData,(currentData)->{
				detailList=paramsData.getJSONArray("details")!=null?paramsData.getJSONArray("details").toJavaList(JSONObject.class):new ArrayList<JSONObject>();
				detailList.add(currentData);
				paramsData.put("details",detailList);
				adapter.updateDatas(detailList);
            });
        }
        // Runs straight away, before any selection arrives, so the first draw shows the details
        // already on the line, or none.
        detailList=paramsData.getJSONArray("details")!=null?paramsData.getJSONArray("details").toJavaList(JSONObject.class):new ArrayList<JSONObject>();
        adapter.updateDatas(detailList);
        
		backImage = (ImageView) this.findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        selectButton=findViewById(R.id.selectButton);
        // Adds another batch through the same picker and append callback as on first open, so
        // repeated picks build up in details.
        selectButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		//批次管理
        		startActivity(new Intent(TranDetail.this,SelectBatch.class));
        		SelectBatch.selectCallBack(paramsData,(currentData)->{
        			// Like the first-open path, this starts from an empty list if details is
        			// absent.
        			detailList=paramsData.getJSONArray("details")!=null?paramsData.getJSONArray("details").toJavaList(JSONObject.class):new ArrayList<JSONObject>();
        			detailList.add(currentData);
        			paramsData.put("details",detailList);
        			adapter.updateDatas(detailList);
                });
        	}
        });
        delete = (ImageView) this.findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	toDelete();//删除
            }
        });
    }

    /**
     * Placeholder spinner entry: id -1 stands for no warehouse or pharmacy chosen, and name is the
     * prompt text.
     */
    public static final Store store_empty=new Store();
    static{
        store_empty.id=-1;
        store_empty.name="请选择仓库/药房";
    }
    public static class Store implements TgSpinnerItem {
        public Integer id;
        public String name;
        public Integer type;
        public String text(){
            return name;
        }
    }
    
    public interface SelectHandler{
    	public void handle(JSONObject data);
    }
    
    public interface FinishHandler{
    	public void handle();
    }
    
    /**
     * Static so that edit can hand data over before the activity instance exists; the last call to
     * edit wins. The object is the caller's own, so every put made here is visible to the caller
     * as well.
     */
    private static JSONObject paramsData;
    private static EquipmentTransfer.DataHandler callback;
    private int index_focus=-1;
    private boolean keyboard_showed=true;
    /**
     * Must be called before this activity is started. data must be non-null, because the second
     * log line calls getString on it.
     */
    public static void edit(JSONObject data,EquipmentTransfer.DataHandler h){
    	Log.d("aaaaaa =======>",data==null?"空数据":data.toJSONString());
    	paramsData=data;
    	Log.d("bbbbbb =======>",data.getString("warehouseId"));
    	callback=h;
    }
    
    /**
     * Does nothing when no callback was registered, and the screen stays open. Otherwise it
     * reports an emptied line (no details, state "0", tranNum 0) and closes.
     */
    private void toDelete(){
    	if(callback!=null){
    		paramsData.put("details",new ArrayList());
    		paramsData.put("state","0");
    		paramsData.put("tranNum",0);
    		callback.handle(paramsData);
            finish();
    	}
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==1&&data!=null&&data.getExtras()!=null){
            Bundle bundle=data.getExtras();
        }
    }

    private void search(){
    	String billCode="";
        if(StringUtils.isBlank(billCode)) return;
        JSONObject param=new JSONObject();
        param.put("EI",SessionModel.getInstant().employee.getEmployeeId());
        progress("正在查询...");
        post(Constant.URL+"215",param.toJSONString(),new HttpCallback(){
            public void success(String result){
                if(StringUtils.isNotBlank(result)){
                    JSONObject json=JSON.parseObject(result);
                    if(hasErrorMsg(json)) return;
                    TranDetail.this.refresh(json);
                }
            }
            public void returned(){
                progress_hide();
            }
        });
    }
    private void refresh(JSONObject data){
        String SF=data.getString("SF");
        Integer love=0;
        if("1".equals(SF)){
            playsong(true);
        	medicineName.setText(data.getString("medicineName"));
            List<JSONObject> list=new ArrayList<>();
            if(data!=null&&data.containsKey("result")){
                list=data.getJSONArray("result").toJavaList(JSONObject.class);
            }
            for(int i=0;i<list.size();i++){
            	if("1".equals(list.get(i).getString("state"))){
            		love++;
            	}
            }
            detailList=list;
            adapter.updateDatas(list);
        }else{
            playsong(false);
            showError(data.getString("errMsg"));
        }
    }
}
