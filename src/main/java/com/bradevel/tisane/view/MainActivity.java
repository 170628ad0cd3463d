/*
 * Builds the home screen from the logged-in employee's permission flags: a spinner with the
 * permitted process steps, and a menu with one button per permitted screen plus fixed entries. A
 * typed, scanned or photographed recipe code is posted with the chosen step to URL + "5". dispatch
 * then opens the next screen based on the step and the keys in the reply, or posts to URL + "3" to
 * save directly. The screen also starts the process message service, shows its broadcasts, and
 * shows any "str" extra it was launched with.
 */
package com.bradevel.tisane.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.R;
import com.bradevel.tisane.util.ActivityCode;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.HttpCallback;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.PrintJob;
import com.bradevel.tisane.util.RestoreUtil;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerAdapter;
import com.bradevel.tisane.util.TgSpinnerAdapterItem;
import com.bradevel.tisane.vo.Employee;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 主界面: the process scan (pick a step, scan a recipe) and the menu of the screens the employee
 * may open.
 */
public class MainActivity extends BaseActivity {

    /**
     * Items carry the step number as an Integer id, which lookUp sends as "st" and dispatch
     * switches on.
     */
    private Spinner stepSpinner;
    private EditText recipeEdit;

    /**
     * Registered in setUpViewAndData and unregistered in onDestroy, so messages are shown only
     * while this screen exists.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInfo(intent.getStringExtra("message"));
        }
    };

    @Override
    protected void setUpViewAndData(Bundle savedInstanceState) {
        setContentView(R.layout.main);
        // Every permission flag below is read from this employee, so a user must be logged in
        // before this screen opens.
        Employee e = SessionModel.getInstant().employee;

        stepSpinner = (Spinner) findViewById(R.id.main_step);
        TgSpinnerAdapter<TgSpinnerAdapterItem> steps = new TgSpinnerAdapter<>(this);
        List<TgSpinnerAdapterItem> stepList = new ArrayList<>();
        // A step is offered only when its flag equals "1". Its number is the step code sent to the
        // server and matched in dispatch, so both places must agree.
        addStep(stepList, e.getACCEPT_SCAN(), 1, "接方扫描");
        addStep(stepList, e.getRE_CHECK_SCAN(), 4, "复核扫描");
        addStep(stepList, e.getSOAK_SCAN(), 5, "泡池扫描");
        addStep(stepList, e.getSTART_DECOCT_SCAN(), 6, "开始煎药扫描");
        addStep(stepList, e.getEND_DECOCT_SCAN(), 7, "完成煎药扫描");
        addStep(stepList, e.getPACK_SCAN(), 9, "包装扫描");
        addStep(stepList, e.getBOIL_SCAN(), 10, "发药扫描");
        steps.updateDatas(stepList);
        stepSpinner.setAdapter(steps);
        // With no permitted step the scan area is hidden; lookUp's null-step check covers the
        // empty spinner as well.
        findViewById(R.id.main_scan_wrap).setVisibility(stepList.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);

        recipeEdit = (EditText) findViewById(R.id.main_recipe);
        preventKeyboard(recipeEdit);
        // Enter ends a scan. lookUp runs only on key up, so one press queries once, and both key
        // down and key up are consumed so no newline reaches the field.
        recipeEdit.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    lookUp();
                }
                return true;
            }
            return false;
        });
        findViewById(R.id.main_camera).setOnClickListener(v -> {
            Intent intent = new Intent(this, CodeScanner.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1 is the one onActivityResult checks for a decoded code.
            startActivityForResult(intent, 1);
        });

        LinearLayout menu = (LinearLayout) findViewById(R.id.main_menu);
        for (AuthButton b : menu(e)) {
            // Menu buttons accept "1" or "Y", whereas steps accept only "1". Entries are added in
            // the order menu() lists them.
            if ("1".equals(b.auth) || "Y".equals(b.auth)) {
                addEntry(menu, b.text, new Intent(this, b.target));
            }
        }
        Intent receive = new Intent(this, DeliverAndReceiveActivity.class).putExtra(Constant.ACTIVITY_KEY, ActivityCode.ACTIVITY_RECEIVE);
        Intent deliver = new Intent(this, DeliverAndReceiveActivity.class).putExtra(Constant.ACTIVITY_KEY, ActivityCode.ACTIVITY_DELIEVER);
        // Shelving and delivery open the same activity and are told apart by the ACTIVITY_KEY
        // extra.
        if ("1".equals(e.getSHELVES_FHCT())) addEntry(menu, "上架", receive);
        if ("1".equals(e.getDELIVERY_FHCT())) addEntry(menu, "配送", deliver);
        // Added without a permission check, so the menu is never empty.
        addEntry(menu, "系统", new Intent(this, SystemActivity.class));

        ProcessMessageService.instance().start(getApplicationContext());
        IntentFilter filter = new IntentFilter("processMessageService");
        // From API 33 a runtime receiver can be flagged; RECEIVER_NOT_EXPORTED limits it to
        // broadcasts sent from inside this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceiver, filter);
        }
        // Shows a message passed in by the launching screen; onNewIntent does the same when the
        // screen is reused.
        showStr(getIntent());
    }

    /**
     * Static and package-visible, so the list can be built from an Employee without an activity.
     * The same WAREHOUSECOUNT flag controls two different entries.
     */
    static List<AuthButton> menu(Employee e) {
        List<AuthButton> list = new ArrayList<>();
        list.add(new AuthButton("异常提醒", e.getABNORMAL_WARNING(), AbnormalTipsActivity.class));
        list.add(new AuthButton("二次复核", e.getAGAIN_CHECKE_SCAN(), AgainReview.class));
        list.add(new AuthButton("药材调拨", e.getMEDICINE_WAREHOUSE_REQUEST(), AllocateMedicineActivity.class));
        list.add(new AuthButton("调拨申请", e.getALLOCATE_REQUEST(), AllocateRequestActivity.class));
        list.add(new AuthButton("绑定炖药区", e.getOPERATE_MACHINE(), BindBoilAreaActivity.class));
        list.add(new AuthButton("盲煎区域", e.getBLIND_BOIL_AREA(), BlindBoilAreaActivity.class));
        list.add(new AuthButton("发药记录", e.getBOILORDERJL(), BoilOrderJLActivity.class));
        list.add(new AuthButton("煎药统计", e.getDECOCT_STATISTICS(), BoilOrderQueryActivity.class));
        list.add(new AuthButton("派工", e.getBOIL_SENDER(), BoilSenderActivity.class));
        list.add(new AuthButton("故障桶配方调整", e.getBUCKET_ADJUST(), BucketAdjust.class));
        list.add(new AuthButton("绑浸药桶", e.getBINDING_DECOCTION(), BucketBindActivity2.class));
        list.add(new AuthButton("批量上架", e.getSHOW_BATCH_SHELVES(), BulkShelves.class));
        list.add(new AuthButton("盘存", e.getWAREHOUSECOUNT(), CheckHoldActivity.class));
        list.add(new AuthButton("核对单", e.getSUB_CHECK_SCAN(), CheckScan.class));
        list.add(new AuthButton("煎药巡方", e.getDECOCT_PATROL(), DecoctPatrolActivity.class));
        list.add(new AuthButton("领桶", e.getSHOW_BUCKET_AND_RECIPE(), DecoctionBucket.class));
        list.add(new AuthButton("配送扫描", e.getCHECK_RECIPE_ID_SCAN_DELIVERY(), DeliveryScan.class));
        list.add(new AuthButton("设备点检", e.getDEVICE_CHECK(), DeviceCheckActivity.class));
        list.add(new AuthButton("得膏", e.getCOLLECT_PIC_SCAN(), DgScan.class));
        list.add(new AuthButton("发货", e.getSHIPMENT_FHCT(), DispatchMedActivity.class));
        list.add(new AuthButton("调配处方扫码", e.getDISPATCH_SCAN(), DispatchScanActivity.class));
        list.add(new AuthButton("配药巡查", e.getDISPENSE_PATROL(), DispensePatrolActivity.class));
        list.add(new AuthButton("配药巡检", e.getDISPENSE_PATROL_FHCT(), DispensePatrolFhctActivity.class));
        list.add(new AuthButton("调剂扫码", e.getDISPENSING_SCAN(), DispenseScanActivity.class));
        list.add(new AuthButton("空瓶计数", e.getBOTTLE_NUM(), EmptyBottleCount.class));
        list.add(new AuthButton("调拨", e.getZN_ALLOT(), EquipmentTransfer.class));
        list.add(new AuthButton("快递", e.getMEDICATION_DELIVERY(), ExpressDelivery.class));
        list.add(new AuthButton("盘库申请单", e.getINVENTORYAPPLY(), InventoryApplyActivity.class));
        list.add(new AuthButton("药房盘点单据", e.getCHECK_BATCH_MEDICINE(), InventoryDetails.class));
        list.add(new AuthButton("工作量统计", e.getSTATISTICAL_WORKLOAD(), JobCountActivity.class));
        list.add(new AuthButton("标签打印", e.getLABEL_PRINT(), LabelPrintActivity.class));
        list.add(new AuthButton("处方上架", e.getMEDICINE_SHELVES(), MatchShelvesActivity.class));
        list.add(new AuthButton("领药申请", e.getREQUISITION(), MaterialRequisitionActivity.class));
        list.add(new AuthButton("中药材上架", e.getMEDICINE_MATERIALS_SHELVES(), MedGrounding.class));
        list.add(new AuthButton("中药材拣货", e.getRECIPE_PICKING(), MedScan.class));
        list.add(new AuthButton("中药点验", e.getDREGS_PATROL(), MedspotCheck.class));
        list.add(new AuthButton("缺货", e.getSCAN_STOCK_SHORTAGE(), OutOfStockScan.class));
        list.add(new AuthButton("包装机解绑", e.getPACK_MACHINE_DO_PACK(), PackMachineUnbindActivity.class));
        list.add(new AuthButton("包装扫码与确认", e.getIS_MANUAL_RECIPE(), PackagingActivity.class));
        list.add(new AuthButton("按包装机查询并确认推送", e.getPACKDEV_RESEND_RECIPE(), PackagingPush.class));
        list.add(new AuthButton("巡方", e.getPATROL_SCAN(), PatrolScanActivity.class));
        list.add(new AuthButton("先煎/后下", e.getFIRST_MEDICINE(), PreTisaneActivity.class));
        list.add(new AuthButton("贵细药扫描复核", e.getPRECIOUS_CHECK_SCAN(), PreciousCheckScanActivity.class));
        list.add(new AuthButton("贵细药配药", e.getPRECIOUS_DISPENSE(), PreciousDispenseActivity.class));
        list.add(new AuthButton("接方", e.getRECEIVE_BILL(), ReceiveBillActivity.class));
        list.add(new AuthButton("领药扫描", e.getSCAN_BUCKET_RECIPE(), ReceiveMedScan.class));
        list.add(new AuthButton("备药", e.getRECIPE_SCAN(), RecipeScaning.class));
        list.add(new AuthButton("复核", e.getSHOW_CHECK_PACKING(), ReviewBag.class));
        list.add(new AuthButton("配送管理扫码", e.getDELIVERY_MANAGE_SCAN(), ShipManage.class));
        list.add(new AuthButton("签收", e.getDILIVER_RECIVE_SCAN(), SignScan.class));
        list.add(new AuthButton("泡药统计", e.getSOAK_STATISTICS(), SoakStatisticsActivity.class));
        list.add(new AuthButton("选品泡药", e.getSELECT_SOAK(), SoakTimeSearch.class));
        list.add(new AuthButton("关联小包扫码", e.getSCAN_RECIPE_SUB(), Suborder.class));
        list.add(new AuthButton("中药材领药", e.getMEDICINE_TAKE(), TakeMedicineActivity.class));
        list.add(new AuthButton("工序提示", e.getMESSAGE_TIPS(), TipsActivity.class));
        list.add(new AuthButton("移交工序", e.getTRANSFER_BUCKET(), TransferBucketActivity.class));
        list.add(new AuthButton("待煎区管理", e.getWAIT_AREA_MANAGE(), WaitAreaManageActivity.class));
        list.add(new AuthButton("盘点", e.getWAREHOUSECOUNT(), WareHouseCountActivity.class));
        list.add(new AuthButton("入库单", e.getWAREHOUSE_REQUEST(), WarehouseOrderActivity.class));
        list.add(new AuthButton("出库", e.getSHOW_WAREHOUSE_OUT(), WarehouseOutActivity.class));
        list.add(new AuthButton("出库扫码", e.getWAREHOUSE_ORDER_SCAN(), WarehouseOutOrderDrugstoreActivity.class));
        list.add(new AuthButton("出库申请单查询", e.getWAREHOUSE_REQUEST_ORDER(), WarehouseOutRecordActivity.class));
        return list;
    }

    /**
     * The Integer id stored here is cast back in lookUp, so it must stay an Integer.
     */
    private void addStep(List<TgSpinnerAdapterItem> list, String auth, int st, String title) {
        if ("1".equals(auth)) {
            list.add(new TgSpinnerAdapterItem(st, title));
        }
    }

    /**
     * The same Intent object is reused on every click, and RestoreUtil.storeSessionToIntent is
     * applied to it before each launch.
     */
    private void addEntry(LinearLayout menu, String text, Intent intent) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            RestoreUtil.storeSessionToIntent(intent);
            startActivity(intent);
        });
        menu.addView(button);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showStr(intent);
    }

    private void showStr(Intent intent) {
        String str = intent.getStringExtra("str");
        if (str != null) {
            TcmApplication.showSuccess(str, false);
            // Removing the extra keeps a later read of this intent from showing the message twice.
            intent.removeExtra("str");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the camera request that returns RESULT_OK has a "result" extra, set by CodeScanner.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Goes through the field, so the camera path and a typed scan reach lookUp the same
            // way.
            recipeEdit.setText(data.getExtras().getString("result"));
            lookUp();
        }
    }

    private void lookUp() {
        String rc = recipeEdit.getText().toString().trim();
        TgSpinnerAdapterItem step = (TgSpinnerAdapterItem) stepSpinner.getSelectedItem();
        // Nothing is sent for an empty code or when no step is offered.
        if (rc.length() == 0 || step == null) {
            return;
        }
        int st = (Integer) step.getId();
        String title = step.getName();
        // Cleared before the reply arrives, so the next code can be scanned at once.
        recipeEdit.setText("");
        progress("正在查询...");
        post(Constant.URL + "5", params(rc, st), new HttpCallback() {
            @Override
            public void success(String result) {
                JSONObject json = reply(result);
                if (json == null) {
                    return;
                }
                // Checked before hasErrorMsg, so a voided recipe gets its own message and sound
                // rather than the generic error.
                if ("999".equals(json.getString("state"))) {
                    showError("处方已作废", false);
                    TcmApplication.play(R.raw.invalid_recipe);
                    return;
                }
                if (hasErrorMsg(json, true)) {
                    return;
                }
                dispatch(st, title, rc, json);
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    /** The reply as JSON, or null when the server could not be reached (which is shown). */
    private JSONObject reply(String result) {
        // HttpCallback passes a null body when the network is down.
        if (result == null) {
            showError(LoginActivity.MSG_SERVER_NOT_AVAILABLE);
            return null;
        }
        return JSON.parseObject(result);
    }

    /**
     * The body holds the code as rc, the step as st and the employee id as EI; lookUp and save
     * send the same body to different URLs.
     */
    private String params(String rc, int st) {
        return new ParamMap().attr("rc", rc).attr("st", st)
                .attr("EI", SessionModel.getInstant().employee.getEmployeeId()).toJSONString();
    }

    /**
     * Chooses the next screen from the step and the keys present in the reply. Branches that hand
     * off to a photo flow or to save return before startActivity, and unlisted steps do nothing.
     */
    private void dispatch(int st, String title, String rc, JSONObject r) {
        Intent i;
        switch (st) {
            case 4:
                // Step 4: "id" means an ordinary review and "xhList" a precious-medicine check; a
                // reply with neither goes to the photo flow.
                if (r.containsKey("id")) {
                    i = strings(new Intent(this, ReviewMedActivity.class), r, "rn", "q", "p").putExtra("rc", rc).putExtra("id", r.getIntValue("id"));
                } else if (r.containsKey("xhList")) {
                    i = new Intent(this, PreciousCheckScanActivity.class).putExtra("recipe", r.toJSONString());
                } else {
                    ScanPhotoActivity.photoprocess(this, title, r, 4, 3, rc, true);
                    return;
                }
                break;
            case 5:
                // With the soak bucket-scan setting on, only the code and recipe id are passed on.
                // Otherwise BucketBindActivity gets all the listed strings plus the integer area
                // fields.
                if ("1".equals(SessionModel.getInstant().employee.getSCAN_BUCKET_CODE_BY_SOAK())) {
                    i = strings(new Intent(this, SoakingBindBucket.class), r, "sysRecipeCode", "recipeId");
                } else {
                    i = strings(new Intent(this, BucketBindActivity.class), r, "sysRecipeCode", "recipeId", "waterVolumn",
                            "waitAreaName", "machineAreaName", "isNeedMachineArea", "isNoErr", "basketList",
                            "specialBoilList", "waitAreaList", "machineAreaList");
                    // A key that is present but null is put as 0, because getIntValue returns 0
                    // for null.
                    ints(i, r, "waitAreaId", "machineAreaId", "machineAreaType");
                }
                break;
            case 6:
                // Step 6 tests boilTime first, then processType; only a reply with neither starts
                // a boil screen.
                if (r.containsKey("boilTime")) {
                    i = new Intent(this, SecondBoilActivity.class).putExtra("recipeCode", rc).putExtra("boilTime", r.getString("boilTime"));
                } else if (r.containsKey("processType")) {
                    ProcessPhoto.photoprocess(this, r.getInteger("processType"), rc);
                    return;
                } else {
                    // A non-blank machineCode opens BoilOrderActivity; a blank or missing one
                    // opens BHStartBoilActivity.
                    boolean bound = StringUtils.isNotBlank(r.getString("machineCode"));
                    i = new Intent(this, bound ? BoilOrderActivity.class : BHStartBoilActivity.class).putExtra("recipeCode", rc)
                            .putExtra("machineCode", r.getString("machineCode"));
                    ints(i, r, "soakTime", "rid");
                    ArrayList<String> list = new ArrayList<>();
                    // The "list" extra is always put, as an empty list when the reply has none.
                    if (r.getJSONArray("list") != null) {
                        list.addAll(r.getJSONArray("list").toJavaList(String.class));
                    }
                    i.putStringArrayListExtra("list", list);
                }
                break;
            case 7:
                // Step 7 with "rn" opens a gather screen, GatherActivity when "potNumber" is
                // present and StartGatherActivity otherwise. Without "rn" there is no break, so
                // control falls through to the save used by steps 1 and 10.
                if (r.containsKey("rn")) {
                    i = r.containsKey("potNumber") ? new Intent(this, GatherActivity.class).putExtra("recipeNum", rc)
                            : new Intent(this, StartGatherActivity.class).putExtra("recipe_code", rc).putExtra("data", r.toJSONString());
                    break;
                }
            // These cases open no further screen; the scan is saved at once.
            case 1:
            case 10:
                save(st, title, rc);
                return;
            case 9:
                if (r.getIntValue("state") == 27) {
                    // condensing was started (state 27): this scan ends it
                    i = new Intent(this, CondenseActivity.class).putExtra("recipeNum", rc).putExtra("state", 28)
                            .putExtra("volume", r.getString("volume")).putExtra("isVulume", "Y")
                            .putExtra("takephoto", r.getBooleanValue("takephoto"));
                    break;
                }
                // Every other state leads to choosing how to condense. cp is never null here
                // because a missing value becomes "", and the scanned code goes out as both rc and
                // recipeNum.
                i = strings(new Intent(this, CondenseChooseActivity.class), r, "infoText", "rn", "oc", "hc")
                        .putExtra("cp", StringUtils.defaultString(r.getString("cp")))
                        .putExtra("rc", rc).putExtra("recipeNum", rc).putExtra("takephoto", r.getBooleanValue("takephoto"));
                ints(i, r, "concentrateType", "state", "packType", "q", "tpp");
                break;
            default:
                return;
        }
        startActivity(i);
    }

    /**
     * Posts to URL + "3" with the same body that lookUp sends. A non-blank groupPrint in the reply
     * starts a workflow print for this recipe.
     */
    private void save(int st, String title, String rc) {
        progress("正在保存...");
        post(Constant.URL + "3", params(rc, st), new HttpCallback() {
            @Override
            public void success(String result) {
                JSONObject json = reply(result);
                if (json == null) {
                    return;
                }
                if (hasErrorMsg(json, true)) {
                    return;
                }
                // When the reply has no success message of its own, the step title plus 成功 is
                // shown, for example 发药扫描成功.
                if (!hasSucMsg(json, true)) {
                    showSuccess(title + "成功");
                }
                if (StringUtils.isNotBlank(json.getString("groupPrint"))) {
                    PrintJob.workflowPrint(MainActivity.this, rc, json.getString("groupPrint"));
                }
            }

            @Override
            public void returned() {
                progress_hide();
            }
        });
    }

    /**
     * Copies as strings only the keys the reply holds, so a missing key adds no extra. Returns the
     * same Intent for chaining.
     */
    private static Intent strings(Intent i, JSONObject r, String... keys) {
        for (String key : keys) {
            if (r.containsKey(key)) i.putExtra(key, r.getString(key));
        }
        return i;
    }

    /**
     * Same as strings but puts ints, so a key present with a null value becomes 0.
     */
    private static void ints(Intent i, JSONObject r, String... keys) {
        for (String key : keys) {
            if (r.containsKey(key)) i.putExtra(key, r.getIntValue(key));
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. Only after confirming is the websocket closed
        // and the app exited.
        TcmApplication.confirm("确定退出系统吗？", () -> {
            ProcessMessageService.instance().closeWebSocket();
            TcmApplication.getInstance().exit();
        });
    }

    @Override
    protected void onDestroy() {
        // stepSpinner is set only once setUpViewAndData has run, which is also where the receiver
        // is registered. Unregistering a receiver that was never registered would throw.
        if (stepSpinner != null) {
            unregisterReceiver(messageReceiver);
        }
        super.onDestroy();
    }
}
