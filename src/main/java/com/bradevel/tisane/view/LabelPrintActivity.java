/*
 * Looks up a prescription by barcode, shows its details and the printers offered for it, and sends
 * a print request for the chosen print type and printer. A code typed and confirmed with Enter, or
 * returned from CodeScanner, goes to getRecipeData, whose reply fills the views through
 * showDetailViews. The same method is called with an empty object to clear the views. The printer
 * spinner always begins with a placeholder whose id is 0. Its position is cached in SqliteDataDao,
 * while the print type position is cached in a JSON file through AppFileUtil. Pressing print
 * checks the shown code, the count and the printer, posts the job, and passes the returned lines
 * to PrintJob.print.
 */
package com.bradevel.tisane.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.db.AppFileUtil;
import com.bradevel.tisane.util.ArrayList2;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.NumberTextEnhance;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerAdapter;
import com.bradevel.tisane.util.TgSpinnerAdapterItem;
import com.bradevel.tisane.vo.SystemConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class LabelPrintActivity extends BaseActivity {

    /**
     * Key under which the printer spinner position is stored as a string in SqliteDataDao's config
     * store; it is read back on every initialView.
     */
    private String PREV_SELECT_KEY = "prev_select";
    private static final String label_print_config = "label_print_config.json"; // 缓存选项信息

    private Config config;  // 界面配置信息
    /**
     * A position in the printer spinner, not a printer id. It is restored from storage and
     * reapplied each time the printer list is refilled.
     */
    private Integer printer_index; // 选中的打印机
    /**
     * Saved and loaded as JSON through AppFileUtil; type_index holds the print type spinner
     * position.
     */
    public static class Config {
        public Integer printer_index;
        public Integer type_index;
    }

    private EditText recipeEdit;

    private TextView specialUsage;

    private TextView recipeCode;

    private TextView patientName;

    private TextView quantity;

    private TextView print_count_info;

    private EditText printEditNum;

    private View noprinter;

    private View printer_selector;

    private Spinner spinner;

    /**
     * Id of the label print type, the only type whose copy count can be edited; every other type
     * prints exactly one copy.
     */
    public static String print_type_recipe_tag = "recipeTag";

    /**
     * Each entry pairs an id with its display text. The id is sent to the server as groupPrint,
     * and the list order defines the positions stored in Config.type_index.
     */
    private static List<TgSpinnerAdapterItem> typeList =new ArrayList2<TgSpinnerAdapterItem>() //
            .add2(new TgSpinnerAdapterItem(print_type_recipe_tag,"标签"))//
            .add2(new TgSpinnerAdapterItem("bill","快递单"))//
            .add2(new TgSpinnerAdapterItem("recipeDetail", "处方单"));

    private Spinner printTypeSpinner;

    private TgSpinnerAdapter<Printer> printerAdpater;

    /**
     * Placeholder inserted at position 0 of every printer list; the print button treats its id of
     * 0 as meaning no printer was chosen.
     */
    private static Printer empty=new Printer();

    static{
        empty.id=0;
        empty.printerName="未选择";
    }

    public static class Printer{
        public int id;
        public String printerIp;
        public String printerName;
        public int seq;
    }

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_label_print);
        initialView();
    }
    private void initialView() {

        // The stored position is parsed only when a non-blank value exists; otherwise
        // printer_index stays null and no printer selection is restored.
        if(StringUtils.isNotBlank(SqliteDataDao.getConfig(PREV_SELECT_KEY))) {
            printer_index = Integer.valueOf(SqliteDataDao.getConfig(PREV_SELECT_KEY));
        }

        // When loadJson gives null, an empty Config is used, so the later reads of type_index
        // cannot fail on a null config.
        this.config = AppFileUtil.loadJson(label_print_config, Config.class);
        if(this.config==null){
            this.config = new Config();
        }

        findViewById(R.id.backImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.scan_btn).setOnClickListener(scanOnClickListener);
        findViewById(R.id.printbutton).setOnClickListener(printListener);

        recipeEdit = findViewById(R.id.recipeEdit);
        recipeCode = findViewById(R.id.recipeCode);
        patientName = findViewById(R.id.patientName);
        specialUsage = findViewById(R.id.specialUsage);
        specialUsage.setText("");
        quantity = findViewById(R.id.quantity);
        spinner = findViewById(R.id.spinner);
        printEditNum = findViewById(R.id.printEditNum);
        print_count_info = findViewById(R.id.print_count_info);

        NumberTextEnhance.enhance(printEditNum).setDigits(0,null, BigDecimal.valueOf(0));

        recipeEdit.setOnKeyListener(onKey);
        recipeEdit.requestFocus();
        preventKeyboard(recipeEdit);

        noprinter = findViewById(R.id.noprinter);
        printer_selector = findViewById(R.id.printer_selector);

        spinner.setAdapter(printerAdpater = new TgSpinnerAdapter<Printer>(this){
            @Override
            public void fillRow(View child, Printer printer) {
                TextView textView = (TextView) child;
                textView.setText(printer.printerName);
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                /* 缓存打印机*/
                if(printerAdpater.getCount() <= 1){
                    return;
                }
                printer_index = spinner.getSelectedItemPosition();
                SqliteDataDao.setConfig(PREV_SELECT_KEY,printer_index.toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The list holds just the placeholder until a lookup returns real printers.
        printerAdpater.updateDatas(new ArrayList2<Printer>().add2(empty));
        spinner.setSelection(0);

        printTypeSpinner = findViewById(R.id.printType);

        printTypeSpinner.setAdapter(new TgSpinnerAdapter<TgSpinnerAdapterItem>(this).updateDatas(typeList));
        printTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                checkType(true);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Restores the last print type. checkType(false) then applies its count rules without
        // writing the same index back to the file.
        if(this.config!=null && this.config.type_index!=null){
            printTypeSpinner.setSelection(this.config.type_index);
        }
        checkType(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the scanner started in scanOnClickListener. The scanned text goes
        // into the edit box only because getRecipeData reads the code from there. The box is
        // cleared once the request parameters have been built.
        if(requestCode==1 && resultCode== Activity.RESULT_OK){
            Bundle extra =data.getExtras();
            String result_str=extra.getString("result");
            recipeEdit.setText(result_str);
            getRecipeData();
            recipeEdit.setText("");
        }
    }

    /**
     * fire is true when called from the type spinner listener and false from initialView. The type
     * position is saved only when fire is true and the position differs from the stored one.
     */
    private void checkType(boolean fire){
        //只有标签打印需要填写数量
        if(print_type_recipe_tag.equals(((TgSpinnerAdapterItem)printTypeSpinner.getSelectedItem()).getId())){
            printEditNum.setEnabled(true);
            printEditNum.setVisibility(View.VISIBLE);
            print_count_info.setText("张");
        }else{
            printEditNum.setEnabled(false);
            printEditNum.setText("1");
            printEditNum.setVisibility(View.GONE);
            print_count_info.setText("1 张");
        }
        // Changing type clears the shown prescription and resets the printers to the placeholder,
        // so the details shown always match the type they were looked up with.
        showDetailViews(new JSONObject());
        if(fire && (this.config.type_index==null||this.config.type_index.intValue()!=printTypeSpinner.getSelectedItemPosition())){
            this.config.type_index = printTypeSpinner.getSelectedItemPosition();
            AppFileUtil.saveJson(label_print_config, config);
        }
    }
    /*
    * 处方信息
    * */
    View.OnKeyListener onKey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {

            // 66 is KeyEvent.KEYCODE_ENTER. Acting only on ACTION_UP runs the lookup once per key
            // press instead of for both the down and up events.
            if (i == 66 && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // Trimming and removing newlines make input that holds only whitespace count as
                // empty.
                String recipeStr = recipeEdit.getText().toString().trim().replace("\n", "");
                if (recipeStr==null||recipeStr.equals("")){
                    TcmApplication.errorTip("请输入处方条码!");
                }else{
                    recipeEdit.setText(recipeStr);
                    getRecipeData();
                    recipeEdit.setText("");

                }
            }
            // Returning false passes the key event on to the field's default handling.
            return false;
        }
    };

    // 扫码事件
    private View.OnClickListener scanOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(LabelPrintActivity.this, CodeScanner.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 1);
        }
    };

    private void getRecipeData(){
        TgSpinnerAdapterItem printType = (TgSpinnerAdapterItem)this.printTypeSpinner.getSelectedItem();
        // The code is read from the edit box, so callers set it before calling. They may clear it
        // right after, because the JSON parameters are built synchronously before the post.
        String sysRecipeCode = this.recipeEdit.getText().toString().trim();
        JSONObject param = new JSONObject();
        param.put("EI", SessionModel.getInstant().employee.getEmployeeId());
        param.put("sysRecipeCode", sysRecipeCode);
        // groupPrint carries the selected type id, for example recipeTag for labels.
        param.put("groupPrint", printType.getId());
        progress("loading...");
        post(Constant.URL + "78", param.toString(), new HttpCallback() {
            @Override
            public void returned() {
                progress_hide();
            }

            @Override
            public void success(String data) {
                if (data == null) {
                    return;
                }
                JSONObject json =JSON.parseObject(data);
                Log.e("object ",json.toString());
                // Details are applied before the error check, so an error reply that lacks those
                // fields blanks the views and leaves only the placeholder printer.
                showDetailViews(json);
                if (hasErrorMsg(json)) {
                    return;
                }

                String SF = json.get("SF").toString().replace("\"", "");

            }
        });
    }
    private void showDetailViews(JSONObject json){
        TgSpinnerAdapterItem printType = (TgSpinnerAdapterItem)this.printTypeSpinner.getSelectedItem();

        // fastjson's getString returns null for absent keys, which TextView shows as empty, so
        // passing new JSONObject() clears every field.
        recipeCode.setText(json.getString("sysRecipeCode"));
        patientName.setText(json.getString("name"));
        quantity.setText(json.getString("quantity"));
        //打印机
        printEditNum.setText(json.getString("tagNum"));
        // A present takeType marks a special usage. Its name is shown, in red when takeType is 1,
        // and an error prompt asks for a printer of that usage.
        if(json.containsKey("takeType") && json.get("takeType")!=null) {
            specialUsage.setText(json.getString("takeTypeName"));
            specialUsage.setTextColor(json.getIntValue("takeType") == 1 ? Color.RED : Color.BLACK);
            showError(json.getString("takeTypeName") + "处方\n请选择" + json.getString("takeTypeName") + "打印机");
        }else{
            specialUsage.setText("");
        }
        // A missing printList becomes an empty list, so the placeholder is always inserted at 0
        // and real printers start at position 1. The cached printer_index, being a position, is
        // then reselected in this new list.
        List<Printer> printList= json.getJSONArray("printList")==null?null:json.getJSONArray("printList").toJavaList(Printer.class);
        if(printList==null){
            printList = new ArrayList<Printer>();
        }
        printList.add(0, empty);
        this.printerAdpater.updateDatas(printList);
        // More than one entry means at least one real printer exists. Otherwise the no-printer
        // view is shown and focus returns to the barcode field for the next scan.
        if(this.printerAdpater.getCount() > 1){
            printer_selector.setVisibility(View.VISIBLE);
            noprinter.setVisibility(View.GONE);
        }else{
            printer_selector.setVisibility(View.GONE);
            noprinter.setVisibility(View.VISIBLE);
            recipeEdit.requestFocus();
        }
        //如果本地有缓存则直接显示
        if(printList.size()>0 && this.printer_index!=null)
        spinner.setSelection(printer_index);
    }

    private View.OnClickListener printListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // System settings are read as JSON from the SQLite config store; a blank entry falls
            // back to a default SystemConfig. Its getSmPrint decides what happens after printing.
            String sysConfig = SqliteDataDao.getConfig(SqliteDataDao.config_SystemConfig);
            SystemConfig sc = StringUtils.isBlank(sysConfig)?new SystemConfig():JSON.parseObject(sysConfig,SystemConfig.class);

            // The code is taken from the details view filled by the last lookup, not from the edit
            // box, which is cleared after each lookup. A lookup must therefore have filled it
            // first.
            String recipeCode = LabelPrintActivity.this.recipeCode.getText()==null?"":LabelPrintActivity.this.recipeCode.getText().toString();
            if(StringUtils.isBlank(recipeCode)){
                showError("请先扫描处方号",false);
                return;
            }
            String printType = (String)((TgSpinnerAdapterItem)printTypeSpinner.getSelectedItem()).getId();
            String tagNum = printEditNum.getText()==null?"":printEditNum.getText().toString();
            // Non-label types always print one copy, whatever the hidden field holds.
            if(!print_type_recipe_tag.equals(printType)){
                tagNum="1";
            }
            // A blank count or one below 1 is rejected: 0 fails, while 3 passes.
            if(StringUtils.isBlank(tagNum) || Integer.valueOf(tagNum)<1){
                TcmApplication.errorTip("打印数量必须大于0");
                return;
            }
            Printer printer = (Printer)spinner.getSelectedItem();
            // Id 0 is the placeholder, so this also blocks printing when no real printer was
            // offered.
            if(printer == null || Integer.valueOf(printer.id)==0){
                TcmApplication.errorTip("未选择打印机！");
                return;
            }
            if(StringUtils.isBlank(printer.printerIp)){
                TcmApplication.errorTip("没有配置打印机地址");
                return;
            }
            JSONObject param = new JSONObject();
            param.put("EI", SessionModel.getInstant().employee.getEmployeeId());
            param.put("sysRecipeCode",recipeCode);
            param.put("tagNum",  tagNum);
            param.put("printerId",printer.id);
            param.put("printerIp",printer.printerIp);
            param.put("groupPrint",printType);
            // A random UUID with its hyphens removed, 32 hex characters, tags this job. The
            // reply's own uuid field is used after printing.
            param.put("uuid", UUID.randomUUID().toString().replace("-",""));
            progress("loading...");
            // Inside the callbacks below, config refers to this SystemConfig, not to the Config
            // field of the same name.
            SystemConfig config = sc;
            post(Constant.URL + "55", param.toString(), new HttpCallback() {
                @Override
                public void returned() {
                    progress_hide();
                }

                @Override
                public void success(String data) {
                    if (data == null) {
                        return;
                    }
                    JSONObject json =JSON.parseObject(data);

                    if (hasErrorMsg(json)) {
                        return;
                    }

                    // Only an SF of "1" together with a non-empty printerList counts as printable
                    // data.
                    String SF = json.getString("SF");
                    if(!"1".equals(SF)){
                        showError("没有打印数据");
                        return;
                    }
                    JSONArray printerList = json.getJSONArray("printerList");
                    if(printerList== null||printerList.size()<=0){
                        showError("没有打印数据");
                        return;
                    }

                    // The address used is the one in the reply, not the one chosen in the spinner;
                    // a blank address stops printing.
                    String uuid=json.getString("uuid");
                    String printerIp=json.getString("printerIp");
                    if(StringUtils.isBlank(printerIp)){
                        showError("打印失败：无法获取打印机地址");
                        return;
                    }
                    // PrintJob.print receives the lines, the returned address and a Runnable. In
                    // that Runnable, when smPrint is on, initialView rebuilds the screen.
                    // Otherwise, if the reply carried a uuid, that uuid is posted to another
                    // endpoint with no callback.
                    PrintJob.print(printerList,null,printerIp,new Runnable() {
                        public void run() {
                            if(config.getSmPrint()){
                                initialView();
                            }else{
                                if(StringUtils.isNotBlank(uuid)){
                                    TcmApplication.getMessageUtil().post(Constant.URL + "214", new ParamMap()
                                            .attr("uuid",uuid).toJSONString(),null);
                                }
                            }

                        }
                    });
                }
            });
        }
    };

}
