/*
 * Lets a user look up an outpatient's prescriptions by a typed or camera-scanned number, tick some
 * of them, submit the ticked ones, and then print guidance for the ones the server accepts. Both
 * the scan field's Enter key and the CodeScanner result feed search, which posts to endpoint 140
 * and replaces listData, the adapter rows, the total and the selection count. Row clicks flip the
 * isSelect flag inside each JSONObject and adjust _selectNum. confirm reads those flags, posts to
 * endpoint 141, and on success hands the returned codes to toPrint before clearing the screen.
 * toPrint fetches print data from endpoint 55, sends it to the returned printer through PrintJob,
 * and reports completion to endpoint 214.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.component.ListViewWrapper;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.HttpUtils;
import com.bradevel.tisane.util.MessageUtil;
import com.bradevel.tisane.util.MyToast;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.vo.HttpErrorLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MedScan extends BaseActivity {
    private ScrollView requisitionList;
    private ListViewWrapper<JSONObject> adapter;
    private ImageView backImage;
    private ImageView print;
    private EditText rcEdit;
    private TextView selectNum;
    private TextView total;
    private Button confirmButton;
    /**
     * Count of ticked rows shown in selectNum. Row clicks keep it in step, and it goes back to 0
     * after search, after a successful confirm, and after a rejected confirm that reports
     * errorRecipeListStr.
     */
    private Integer _selectNum = 0;
    private TextView name;
    private TextView mzcode;
    /**
     * Holds the patient details and the list. It stays hidden until a search succeeds and is
     * hidden again after a successful confirm or when a print job completes.
     */
    private LinearLayout contentLayout;
    private ImageView scanBtn;

    //处方列表数据
    private List<JSONObject> listData = new ArrayList2<JSONObject>();

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.med_scan);

        backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(backListener);
        print = (ImageView) findViewById(R.id.print);
        print.setOnClickListener(toPrint);
        name = (TextView) findViewById(R.id.name);
        mzcode = (TextView) findViewById(R.id.mzcode);
        total = (TextView) findViewById(R.id.total);
        selectNum = (TextView) findViewById(R.id.selectNum);

        rcEdit = (EditText) findViewById(R.id.hospital_code_scan);
        rcEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        rcEdit.setOnKeyListener(rcListener);
        // Focus starts on the scan field so input arrives there without a tap; rcListener runs
        // search when the Enter key is released.
        rcEdit.requestFocus();

        preventKeyboard(rcEdit);

        confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(confirmListener);
        requisitionList = (ScrollView) findViewById(R.id.requisitionList);
        // Rows are built from med_scan_item inside the ScrollView, one per prescription
        // JSONObject. Each row shows the selection icon, the codes, the shelf details and the dose
        // counts taken from the server's fields.
        adapter = new ListViewWrapper<JSONObject>(requisitionList, R.layout.med_scan_item) {
            @Override
            public void fillRow(View rowView, JSONObject data) {
                // 是否选中
                final Boolean isSelect = data.getBoolean("isSelect");
                LinearLayout listItem = (LinearLayout) rowView.findViewById(R.id.list_item);
                ImageView scanSuc = (ImageView) listItem.findViewById(R.id.scan_suc);
                // A missing isSelect key counts as not selected, so freshly loaded rows show the
                // default icon.
                if (isSelect == null || !isSelect) {
                    scanSuc.setImageResource(R.drawable.suc_df);
                } else {
                    scanSuc.setImageResource(R.drawable.suc_red);
                }
                // 处方号
                TextView bingqu = (TextView) rowView.findViewById(R.id.recipeCode);
                bingqu.setText(data.getString("sysRecipeCode"));
                //货架
                TextView hjCode = (TextView) rowView.findViewById(R.id.hjCode);
                hjCode.setText(data.getString("shelvesCode"));
                //货架备注
                TextView hjRemark = (TextView) rowView.findViewById(R.id.hjRemark);
                hjRemark.setText(data.getString("remark"));
                //拣选特殊物品
                if(data.containsKey("otherPackage") && data.get("otherPackage") != null) {
                	((TextView) rowView.findViewById(R.id.lbMed)).setVisibility(View.VISIBLE);
                    ((TextView) rowView.findViewById(R.id.lbMed)).setText(data.getString("otherPackage"));
                }else {
                	((TextView) rowView.findViewById(R.id.lbMed)).setVisibility(View.GONE);
                }
                //贴数
                TextView quantity = (TextView) rowView.findViewById(R.id.quantity);
                // A null quantity shows as 0贴; otherwise the raw string gets the 贴 suffix, so "7"
                // becomes "7贴". packagePaste below follows the same rule with 包.
                quantity.setText(data.getString("quantity") == null ? "0贴" : data.getString("quantity") + "贴");
                //包数
                TextView packageNum = (TextView) rowView.findViewById(R.id.packageNum);
                packageNum.setText(data.getString("packagePaste") == null ? "0包" : data.getString("packagePaste") + "包");

                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // isSelect is the flag read when this row was filled, so the click sets
                        // its opposite. Null or false becomes true and adds one to the count; true
                        // becomes false and subtracts one.
                        Boolean _isSelect = (isSelect == null || !isSelect) ? true : false;
                        if (_isSelect) {
                            _selectNum += 1;
                        } else {
                            _selectNum -= 1;
                        }
                        selectNum.setText(String.valueOf(_selectNum));
                        // The flag is written back into the row's JSONObject, which is what
                        // confirm scans. listData is then passed to updateDatas so the rows are
                        // redrawn with the new icon.
                        data.put("isSelect", _isSelect);
                        adapter.updateDatas(listData);
                    }
                });
            }
        };
        // The screen starts with an empty list and the details panel hidden until the first
        // successful search.
        adapter.updateDatas(new ArrayList<JSONObject>());
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        contentLayout.setVisibility(LinearLayout.GONE);
        scanBtn = (ImageView) findViewById(R.id.scan_image);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MedScan.this, CodeScanner.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is the value onActivityResult matches to pick up the scanned
                // result.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the scanner is used. The code sits under the "result" extra and goes
        // straight to search, which ignores an empty string.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String code = data.getExtras().getString("result");
                search(code);
            }
        }
    }

    /**
     * Collects the sysRecipeCode of each ticked row in listData and sends them with the employee
     * id to endpoint 141, refusing to post when none are ticked. The containsKey check skips rows
     * that have no isSelect key.
     */
    private void confirm() {
        // 验证选中的处方
        List<String> recipeCodes = new ArrayList<String>();
        for (JSONObject obj : listData) {
            if (obj.containsKey("isSelect") && obj.getBoolean("isSelect")) {
                recipeCodes.add(obj.getString("sysRecipeCode"));
            }
        }
        if (recipeCodes.size() == 0) {
            showError("请选择处方！");
            return;
        }
        // 查询
        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        params.put("recipeCodes", recipeCodes);
        progress("正在查询...");
        // Constant.URL + 141 appends the integer's digits, which gives the same form of path as
        // the string suffixes used in toPrint.
        post(Constant.URL + 141, params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String _data) {
                if (StringUtils.isNotBlank(_data)) {
                    JSONObject selectResult = JSON.parseObject(_data);
                    if (MyToast.hasErrorMsg(MedScan.this, selectResult)) {
                        playsong(false);
                        return;
                    }
                    Log.d("selectResult =========>", selectResult.toJSONString());
                    // SF is compared after stripping double quotes, so both 1 and "1" as stored
                    // text count as success. Any other value takes the failure branch.
                    if ("1".equals(selectResult.get("SF").toString().replace("\"", ""))) {
                        TcmApplication.showSuccess("操作成功", true);
                        if (selectResult.containsKey("msg") && selectResult.get("msg") != null) {
                            showToast(selectResult.get("msg").toString(), Color.GREEN);
                        }
                        if (selectResult.containsKey("successRecipeCodes") && selectResult.get("successRecipeCodes") != null) {
                            JSONArray successRecipeCodes = selectResult.getJSONArray("successRecipeCodes");
                            // Only codes the server lists as successful are printed. The screen
                            // reset below runs whether or not that list is present.
                            toPrint(successRecipeCodes);
                        }

                        // listData is replaced by a new empty list and the panel is hidden, so the
                        // next scan starts from a clean state.
                        listData = new ArrayList<JSONObject>();
                        adapter.updateDatas(listData);
                        _selectNum = 0;
                        contentLayout.setVisibility(LinearLayout.GONE);
                        rcEdit.setText("");
                    } else {
                        playsong(false);
                        // When the server explains the rejection, the message is shown in red and
                        // every tick is cleared, with the count set back to 0. The user must
                        // reselect before retrying.
                        if (selectResult.containsKey("errorRecipeListStr") && selectResult.get("errorRecipeListStr") != null) {
                            playsong(false);
                            showToast(selectResult.get("errorRecipeListStr").toString(), Color.RED);
                            for (JSONObject obj : listData) {
                                if (obj.containsKey("isSelect") && obj.getBoolean("isSelect")) {
                                    obj.put("isSelect", false);
                                }
                                _selectNum = 0;
                                selectNum.setText(String.valueOf(_selectNum));
                                adapter.updateDatas(listData);
                            }
                        }
                    }
                }
            }

            @Override
            public void returned() {
                // The progress dialog opened before the post is closed in this callback.
                progress_hide();
            }
        });
    }

    // 搜索处方
    private void search(final String currct) {
        // An empty code, such as an Enter press on a blank field, sends no request.
        if (currct.equals("")) {
            return;
        }
        // 查询
        JSONObject params = new JSONObject();
        params.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        params.put("outpatientNum", currct);
        progress("正在查询...");
        post(Constant.URL + 140, params.toJSONString(), new HttpCallback() {
            @Override
            public void success(String _data) {
                if (StringUtils.isNotBlank(_data)) {
                    JSONObject selectResult = JSON.parseObject(_data);
                    if (MyToast.hasErrorMsg(MedScan.this, selectResult)) {
                        playsong(false);
                        return;
                    }
                    Log.d("selectResult =========>", selectResult.toJSONString());
                    // On success the panel is shown and the sound played before the fields are
                    // filled. A body whose SF is not 1 only plays the failure sound and leaves the
                    // previous list on screen.
                    if ("1".equals(selectResult.get("SF").toString().replace("\"", ""))) {
                        contentLayout.setVisibility(LinearLayout.VISIBLE);
                        playsong(true);
                        if (selectResult == null) return;
                        // A missing name or outpatient number key blanks the label rather than
                        // keeping the previous patient's value.
                        if (selectResult.containsKey("recipientName")) {
                            name.setText(selectResult.get("recipientName").toString());
                        } else {
                            name.setText("");
                        }

                        if (selectResult.containsKey("outpatientNum")) {
                            mzcode.setText(selectResult.get("outpatientNum").toString());
                        } else {
                            mzcode.setText("");
                        }

                        // Without a "list" key the patient is shown with an empty list. The count,
                        // total and rows are all reset from the new listData; for example, three
                        // returned prescriptions give total 3 and selected 0.
                        listData = new ArrayList<JSONObject>();
                        if (selectResult.containsKey("list")) {
                            JSONArray recipeList = selectResult.getJSONArray("list");
                            listData = recipeList.toJavaList(JSONObject.class);
                        }

                        _selectNum = 0;
                        selectNum.setText("0");
                        total.setText(String.valueOf(listData.size()));
                        adapter.updateDatas(listData);
                    } else {
                        playsong(false);
                    }
                }
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    // 事件控制
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish(); // 返回
        }
    };

    /**
     * The print icon opens PatchworkZdd without extras. This is separate from the print that
     * toPrint starts after a successful confirm.
     */
    private View.OnClickListener toPrint = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(MedScan.this, PatchworkZdd.class);
            startActivity(intent);
        }
    };

    // 搜索触发事件
    View.OnKeyListener rcListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on the Enter release, so one key press triggers one search. Newlines are
            // stripped from the text first, and the field is cleared after search has read it.
            // Returning false leaves the event to the view's normal handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                String code = rcEdit.getText().toString().replace("\n", "");
                search(code);
                rcEdit.setText("");
            }
            return false;
        }
    };

    // 确定事件
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        public void onClick(View v) {
            confirm();
        }
    };

    // 打印
    private void toPrint(JSONArray sysRecipeCodes) {
        MessageUtil context = getMessageUtil();
        // An empty code list is rejected locally with a message, and no request is sent.
        if (sysRecipeCodes.size() == 0) {
            TcmApplication.showInfo("打印失败：无处方号");
            return;
        }
        ParamMap paramMap = new ParamMap();
        paramMap.attr("EI", SessionModel.getInstant().employee.getEmployeeId());
        paramMap.attr("sysRecipeCodeList", sysRecipeCodes);
        paramMap.attr("groupPrint", "medicineGuidance");
        // A fresh id is generated per request: 32 hex characters once the hyphens are removed.
        // After printing, endpoint 214 is sent the uuid read from the response, not this one.
        paramMap.attr("uuid", UUID.randomUUID().toString().replace("-", ""));

        TcmApplication.showSuccess("正在请求打印数据", false);
        HttpCallback callback = new HttpCallback() {
            @Override
            public void success(String data) {
                if (StringUtils.isNotBlank(data)) {
                    JSONObject result = JSON.parseObject(data);
                    if (context.hasErrorMsg(result)) {
                        return;
                    }

                    // printerList holds the data passed to PrintJob. A blank body or a missing or
                    // empty printerList falls through to the no-print-data log and message below.
                    // A server error message returns earlier, through hasErrorMsg.
                    JSONArray marks = result.getJSONArray("printerList");
                    if (marks != null && marks.size() > 0) {
                        String uuid = result.getString("uuid");
                        String ip = result.getString("printerIp");
                        // A blank printerIp is logged against endpoint 55 together with the codes,
                        // and the job stops before PrintJob is called.
                        if (StringUtils.isBlank(ip)) {
                            HttpErrorLog.log_error(Constant.URL + "55",
                                    sysRecipeCodes.toJSONString() + " | medicineGuidance | 打印失败：没有配置打印机地址");
                            context.showError("打印失败：没有配置打印机地址");
                            return;
                        }
                        // The lambda is handed to PrintJob as its finishing step. It reports the
                        // uuid to endpoint 214 when one was returned, then hides the details
                        // panel.
                        PrintJob.print(marks, null,ip,()->{
                            if (StringUtils.isNotBlank(uuid)) {
                                // 打印完毕，通知后台修改状态
                                HttpUtils.post(Constant.URL + "214",
                                        new ParamMap().attr("uuid", uuid).toJSONString());
                            }
                            contentLayout.setVisibility(LinearLayout.GONE);
                        });
                        // Returning here confines the no-data log below to the cases where nothing
                        // was sent to the printer.
                        return;
                    }
                }
                HttpErrorLog.log_error(Constant.URL + "55",
                        sysRecipeCodes.toJSONString() + " | medicineGuidance | 打印失败：没有打印数据");
                TcmApplication.showError("打印失败：没有打印数据");
            }

            @Override
            public void error(Throwable e, String s) {
                HttpErrorLog.log_error(Constant.URL + "55",
                        sysRecipeCodes.toJSONString() + " | medicineGuidance | 打印失败：服务器无法访问");
                TcmApplication.showError("打印失败：服务器无法访问");
            }

            @Override
            public void returned() {
                TcmApplication.progress_hide();
            }
        };
        HttpUtils.post(Constant.URL + "55", paramMap.toJSONString(), callback);
    }

    private void showToast(String msg, int color) {
        // Builds a Toast from the mytoast layout so the text colour can be set: green for the
        // server message after success, red for rejected prescriptions. It is shown long and
        // centred.
        Toast toast = new Toast(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.mytoast, null);
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(msg);
        textView.setTextColor(color);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
        toast.show();
    }

}
