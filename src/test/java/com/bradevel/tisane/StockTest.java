/*
 * Runs the stock screens against the test backend: the 盘点 count bill, the 盘存 hold count and its
 * summary, the 盘库申请单 stocktake application and the 药房盘点单据 batch count. Each test logs in as 1001
 * through open and opens its screen from the main menu. It then drives that screen by entering
 * codes into text boxes, picking spinner entries and answering dialogs, and checks the last
 * message, list rows and the rows the backend stored. A screen started for a result is finished by
 * hand with onBackPressed, and its result intent is handed to the screen that started it with
 * receiveResult.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.util.TgSpinnerItem;
import com.bradevel.tisane.view.CheckHoldActivity;
import com.bradevel.tisane.view.CheckHoldSummaryActivity;
import com.bradevel.tisane.view.InventoryApplication;
import com.bradevel.tisane.view.InventoryApplyActivity;
import com.bradevel.tisane.view.InventoryApplyListActivity;
import com.bradevel.tisane.view.InventoryDetails;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.TodayWareHouseCountActivity;
import com.bradevel.tisane.view.WareHouseCountActivity;
import com.bradevel.tisane.view.WareMedDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stock counts (盘点, 盘存), stocktake applications (盘库申请单) and batch counts (药房盘点单据). */
public class StockTest extends AppTestBase {

    MainActivity open() {
        // processTips is emptied before login, so that table's rows play no part in what follows.
        backend.table("processTips").clear();
        return login("1001");
    }

    /** Selects the spinner entry shown as text and lets the selection be handled. */
    static void pick(Spinner spinner, String text) {
        // The spinner's selection listener runs from posted work, so the main looper is idled
        // before the caller reads the outcome.
        select(spinner, text);
        ShadowLooper.idleMainLooper();
    }

    static TextView text(View row, int id) {
        // The generic findViewById takes its return type from the caller, so one helper serves any
        // TextView id.
        return row.findViewById(id);
    }

    static View row(ListView list, int i) {
        // Builds row i afresh from the adapter with no recycled view, so rows can be read even
        // though the list is never laid out.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Presses the given button of the newest dialog and runs the posted work, so whatever that
     * button starts has happened by the time this returns.
     */
    static void confirm(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Scans a spec into the count, types the weights of its batches and goes back. */
    void count(WareHouseCountActivity screen, String code, String... weights) {
        // Entering a code opens the detail screen by itself. The weights fill the batch rows from
        // the top in order, and any rows beyond the given weights stay blank.
        enter(screen.findViewById(R.id.rcEdit), code);
        WareMedDetailActivity detail = nextOf(WareMedDetailActivity.class);
        ViewGroup rows = detail.findViewById(R.id.medList);
        for (int i = 0; i < weights.length; i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.weight)).setText(weights[i]);
        }
        // onBackPressed ends the detail screen with its result intent. receiveResult then delivers
        // that result to the count screen, which Robolectric does not do on its own.
        detail.onBackPressed();
        shadowOf(screen).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
    }

    @Test
    public void countBillIsWeighedSavedAndLoadedAgain() {
        WareHouseCountActivity screen = openMenu(open(), "盘点", WareHouseCountActivity.class);
        settle();
        // A store must be picked before any code is accepted, as countRefusesWhatItCannotCount
        // shows.
        pick(screen.findViewById(R.id.ckSpinner), "饮片一库");
        count(screen, "ST1101", "49.5", "20");
        count(screen, "ST1103", "11.25");
        ListView list = screen.findViewById(R.id.requisitionList);
        // Row 0 is ST1101, and its 69.5kg is the sum of its two batch weights: 49.5 + 20.
        assertEquals("69.5kg", text(row(list, 0), R.id.weightText).getText().toString());
        screen.findViewById(R.id.confirmButton).performClick();
        settle();
        assertEquals("保存成功", lastMessage());
        // A successful save empties the list, ready for the next bill.
        assertEquals(0, list.getAdapter().getCount());
        // The new bill is stored as PD1104 with one detail per weighed batch, in the order
        // entered. A blank batch adds nothing.
        JSONObject bill = backend.find("countBills", "billCode", "PD1104");
        assertEquals("[{\"specId\":1101,\"batchNumber\":\"B1101\",\"actualValue\":49.5},{\"specId\":1101,\"batchNumber\":\"B1102\",\"actualValue\":20},"
                + "{\"specId\":1103,\"batchNumber\":\"B1105\",\"actualValue\":11.25}]", bill.getJSONArray("details").toJSONString());
        // today's bills: the saved one is loaded, changed and saved over
        screen.findViewById(R.id.req).performClick();
        TodayWareHouseCountActivity today = nextOf(TodayWareHouseCountActivity.class);
        settle();
        ListView bills = today.findViewById(R.id.list);
        // Today's list holds three bills, with the one just saved, PD1104, at position 2.
        assertEquals(3, bills.getAdapter().getCount());
        assertEquals("PD1104", text(row(bills, 2), R.id.billCode).getText().toString());
        assertEquals("未审核", text(row(bills, 2), R.id.checkStateName).getText().toString());
        // Position and id 2 pick PD1104. The positive answer loads it, and the list screen hands
        // it back through its result.
        bills.performItemClick(null, 2, 2);
        confirm(AlertDialog.BUTTON_POSITIVE);
        shadowOf(screen).receiveResult(today.getIntent(), Activity.RESULT_OK, shadowOf(today).getResultIntent());
        settle();
        // The loaded bill gives back both specs as two rows, and row 1 is ST1103's single 11.25
        // batch.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("11.25kg", text(row(list, 1), R.id.weightText).getText().toString());
        list.performItemClick(null, 1, 1);
        WareMedDetailActivity detail = nextOf(WareMedDetailActivity.class);
        EditText weight = ((ViewGroup) detail.findViewById(R.id.medList)).getChildAt(0).findViewById(R.id.weight);
        assertEquals("11.25", weight.getText().toString());
        weight.setText("12");
        detail.onBackPressed();
        shadowOf(screen).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        screen.findViewById(R.id.confirmButton).performClick();
        settle();
        assertEquals("保存成功", lastMessage());
        // The table still holds four bills, so the second save wrote over PD1104 rather than
        // adding another bill.
        assertEquals(4, backend.table("countBills").size());
        // bill is the row found after the first save, so this assertion needs that same row to be
        // updated. Its third detail changes from 11.25 to 12.
        assertEquals(12, bill.getJSONArray("details").getJSONObject(2).getIntValue("actualValue"));
    }

    @Test
    public void countOfALoadedBillInAnotherWarehouseIsANewBill() {
        WareHouseCountActivity screen = openMenu(open(), "盘点", WareHouseCountActivity.class);
        settle();
        screen.findViewById(R.id.req).performClick();
        TodayWareHouseCountActivity today = nextOf(TodayWareHouseCountActivity.class);
        settle();
        ListView bills = today.findViewById(R.id.list);
        // PD1101 is first in today's list. Loading it fills the count screen with its one line.
        assertEquals("PD1101", text(row(bills, 0), R.id.billCode).getText().toString());
        bills.performItemClick(null, 0, 0);
        confirm(AlertDialog.BUTTON_POSITIVE);
        shadowOf(screen).receiveResult(today.getIntent(), Activity.RESULT_OK, shadowOf(today).getResultIntent());
        settle();
        ListView list = screen.findViewById(R.id.requisitionList);
        assertEquals(1, list.getAdapter().getCount());
        // Changing the warehouse while a loaded bill is shown asks first. Yes empties the list, so
        // what follows counts for 饮片一库.
        pick(screen.findViewById(R.id.ckSpinner), "饮片一库");
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        count(screen, "ST1103", "11.25");
        screen.findViewById(R.id.confirmButton).performClick();
        settle();
        assertEquals("保存成功", lastMessage());
        // One bill was added, and PD1101 keeps warehouse 1102. The new count is PD1104 in 1101,
        // not a change to the loaded bill.
        assertEquals(4, backend.table("countBills").size());
        assertEquals(1102, backend.find("countBills", "billCode", "PD1101").getIntValue("warehouseId"));
        assertEquals(1101, backend.find("countBills", "billCode", "PD1104").getIntValue("warehouseId"));
    }

    @Test
    public void countRefusesWhatItCannotCount() {
        // 饮片二库 is stopped: its bill of today cannot be loaded
        backend.table("warehouses").remove(backend.find("warehouses", "id", 1102));
        // With the 1102 warehouse row removed, that warehouse no longer shows, so the first of
        // today's bills cannot be loaded.
        WareHouseCountActivity screen = openMenu(open(), "盘点", WareHouseCountActivity.class);
        settle();
        EditText code = screen.findViewById(R.id.rcEdit);
        enter(code, "ST1101");
        // A scan made before a store is picked is refused, and so is a save with an empty list.
        // Each gets its own message.
        assertEquals("请先选择仓库或药房!", lastMessage());
        screen.findViewById(R.id.confirmButton).performClick();
        assertEquals("请先填写盘点单！", lastMessage());
        pick(screen.findViewById(R.id.ckSpinner), "饮片一库");
        enter(code, "ST1199");
        settle();
        // An unknown code is named in the message. ST1104 is found but is refused with the store
        // message instead.
        assertEquals("药品条码不存在：ST1199", lastMessage());
        enter(code, "ST1104");
        settle();
        assertEquals("该药品仓库/药房不存在!", lastMessage());
        // a spec left without weights, or deleted, leaves the list
        count(screen, "ST1103");
        ListView list = screen.findViewById(R.id.requisitionList);
        // ST1103 came back with no weight typed, so it was not added to the list.
        assertEquals(0, list.getAdapter().getCount());
        enter(code, "ST1103");
        WareMedDetailActivity detail = nextOf(WareMedDetailActivity.class);
        // Deleting on the detail screen asks first. After yes, the result carries an empty JSON
        // object as weightList.
        detail.findViewById(R.id.del).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{}", shadowOf(detail).getResultIntent().getStringExtra("weightList"));
        screen.findViewById(R.id.req).performClick();
        TodayWareHouseCountActivity today = nextOf(TodayWareHouseCountActivity.class);
        settle();
        ListView bills = today.findViewById(R.id.list);
        // Bill 0 is in the warehouse removed above, so loading it is refused by name.
        bills.performItemClick(null, 0, 0);
        assertEquals("饮片二库已停用,无法载入", lastMessage());
        // a reviewed bill loads but may not be changed
        assertEquals("已审核", text(row(bills, 1), R.id.checkStateName).getText().toString());
        bills.performItemClick(null, 1, 1);
        confirm(AlertDialog.BUTTON_POSITIVE);
        shadowOf(screen).receiveResult(today.getIntent(), Activity.RESULT_OK, shadowOf(today).getResultIntent());
        settle();
        // The reviewed bill loads like any other, and its one line shows 12kg.
        assertEquals("12kg", text(row(list, 0), R.id.weightText).getText().toString());
        screen.findViewById(R.id.confirmButton).performClick();
        settle();
        // Saving a reviewed bill is refused, and the message carries its bill code.
        assertEquals("盘点单PD1102已审核，不能修改", lastMessage());
    }

    @Test
    public void holdCountsAreSavedAndSummed() {
        CheckHoldActivity screen = openMenu(open(), "盘存", CheckHoldActivity.class);
        settle();
        pick(screen.findViewById(R.id.yfSpinner), "饮片一库");
        EditText code = screen.findViewById(R.id.tmEdit), amount = screen.findViewById(R.id.amountEdit);
        // An amount entered before any code is refused.
        enter(amount, "3");
        assertEquals("请扫描药品条码!", lastMessage());
        enter(code, "ST1199");
        settle();
        assertEquals("无该药品!", lastMessage());
        enter(code, "ST1103");
        settle();
        // A known code is replaced in its box by the spec's name, and the screen then waits for
        // the amount.
        assertEquals("当归", code.getText().toString());
        // Each amount entered after a found code is saved at once, with no confirm button.
        enter(amount, "3");
        settle();
        assertEquals("保存成功!", lastMessage());
        enter(code, "M1101");
        settle();
        enter(amount, "5.5");
        settle();
        assertEquals("保存成功!", lastMessage());
        // The third stored hold count is M1101's 5.5, kept with its decimal as entered.
        assertEquals("5.5", backend.table("holdCounts").getJSONObject(2).getString("quantity"));
        screen.findViewById(R.id.checkButton).performClick();
        CheckHoldSummaryActivity summary = nextOf(CheckHoldSummaryActivity.class);
        settle();
        // The summary title is the chosen store followed by 盘存汇总.
        assertEquals("饮片一库盘存汇总", ((TextView) summary.findViewById(R.id.titleText)).getText().toString());
        ListView list = summary.findViewById(R.id.pdqqlist);
        assertEquals("当归全归", text(row(list, 0), R.id.nameText).getText().toString());
        // The 当归 line sums its hold counts in 饮片一库, including the 3 saved above. Row 1 is M1101's
        // 5.5.
        assertEquals("14.5kg", text(row(list, 0), R.id.quantityText).getText().toString());
        assertEquals("5.5kg", text(row(list, 1), R.id.quantityText).getText().toString());
        // nothing counted in the pharmacy yet
        pick(screen.findViewById(R.id.yfSpinner), "门诊药房");
        screen.findViewById(R.id.checkButton).performClick();
        summary = nextOf(CheckHoldSummaryActivity.class);
        settle();
        assertEquals("无数据!", lastMessage());
        // With no counts, the summary screen shows a message and finishes itself.
        assertTrue(summary.isFinishing());
    }

    @Test
    public void holdSummaryLeavesOutALineWithoutItsSpecName() {
        CheckHoldActivity screen = openMenu(open(), "盘存", CheckHoldActivity.class);
        settle();
        pick(screen.findViewById(R.id.yfSpinner), "饮片一库");
        // A hold count added straight to the table, for spec 1101 in warehouse 1101 by employee 1,
        // so the summary has a second spec to show.
        backend.table("holdCounts").add(new JSONObject().fluentPut("employeeId", 1).fluentPut("warehouseId", 1101)
                .fluentPut("specId", 1101).fluentPut("quantity", 2));
        // Spec 1103 loses its name, so its line must be left out, leaving only spec 1101's line.
        backend.find("specs", "id", 1103).remove("name");
        screen.findViewById(R.id.checkButton).performClick();
        CheckHoldSummaryActivity summary = nextOf(CheckHoldSummaryActivity.class);
        settle();
        ListView list = summary.findViewById(R.id.pdqqlist);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("黄芪统片", text(row(list, 0), R.id.nameText).getText().toString());
    }

    @Test
    public void stocktakeLinesAreAppliedAndListed() {
        InventoryApplyActivity screen = openMenu(open(), "盘库申请单", InventoryApplyActivity.class);
        settle();
        EditText code = screen.findViewById(R.id.input_medicine), weight = screen.findViewById(R.id.input_weight);
        enter(code, "ST1101");
        // Entering a code before a store is picked is refused.
        assertEquals("请选择仓库/药房！", lastMessage());
        pick(screen.findViewById(R.id.spinner_store), "饮片一库");
        enter(code, "ST1199");
        settle();
        assertEquals("药品编码不存在：ST1199", lastMessage());
        enter(code, "ST1101");
        settle();
        // A known code opens the info panel with the stock held, 70.0kg for ST1101.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_info).getVisibility());
        assertEquals("70.0kg", ((TextView) screen.findViewById(R.id.text_store)).getText().toString());
        // Weights must lie in [0, 1000). 1000 is just outside and is refused, while 68.5 is inside
        // and is submitted at once.
        enter(weight, "1000");
        assertEquals("盘点数量无效，有效值区间为 [0, 1000)", lastMessage());
        enter(weight, "68.5");
        settle();
        assertEquals("已提交盘库申请1条", lastMessage());
        // After a submit, the info panel hides until the next code.
        assertEquals(View.GONE, screen.findViewById(R.id.panel_info).getVisibility());
        enter(code, "ST1102");
        settle();
        ((EditText) screen.findViewById(R.id.remark)).setText("散包");
        // Saving with no weight typed is refused with the same range message.
        screen.findViewById(R.id.btn_save).performClick();
        assertEquals("盘点数量无效，有效值区间为 [0, 1000)", lastMessage());
        enter(weight, "14");
        settle();
        assertEquals("已提交盘库申请1条", lastMessage());
        // 当归 has an application not reviewed yet
        enter(code, "ST1103");
        settle();
        enter(weight, "12");
        settle();
        // 当归 already has an application that is not reviewed, so a second one is refused by spec
        // name.
        assertEquals("当归全归已有未审核的盘库申请", lastMessage());
        // The remark typed before the refused save was kept and stored with the ST1102
        // application, id 1104.
        assertEquals("散包", backend.find("inventoryApplies", "id", 1104).getString("remark"));
        screen.findViewById(R.id.inventory_list).performClick();
        InventoryApplyListActivity list = nextOf(InventoryApplyListActivity.class);
        settle();
        // Four lines in all: the two submitted here and two already in the backend.
        assertEquals("申请盘点药品：4条", ((TextView) list.findViewById(R.id.list_info)).getText().toString());
        View first = row(list.findViewById(R.id.list), 0);
        assertEquals("精选片", text(first, R.id.text_standard_name).getText().toString());
        // Row 0 is the ST1102 application, whose weight of 14 is shown with one decimal.
        assertEquals("盘: 14.0kg", text(first, R.id.text_check).getText().toString());
        assertEquals("未审核", text(first, R.id.text_status).getText().toString());
        assertEquals("已审核", text(row(list.findViewById(R.id.list), 3), R.id.text_status).getText().toString());
    }

    /** The batch rows InventoryDetails shows, and the quantity box of row i. */
    static ViewGroup batches(InventoryDetails screen) {
        // The batch rows sit in the first record of requisitionList, inside the itemList of that
        // record's first child. Each batch row takes two child views.
        ViewGroup record = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.requisitionList)).getChildAt(0);
        return (ViewGroup) ((ViewGroup) record.getChildAt(0).findViewById(R.id.itemList)).getChildAt(0);
    }

    static void quantity(InventoryDetails screen, int row, String q) {
        ViewGroup rows = batches(screen);
        // Batch row n is child n*2. For example, row 2 is child 4, which is B1103 in
        // batchCountsAreSavedAndShownAsApplied.
        EditText box = rows.getChildAt(row * 2).findViewById(R.id.quantity);
        box.setText(q);
        // After setText, a key-up is sent so that handling tied to key events runs as if the
        // quantity had been typed.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    }

    @Test
    public void batchCountsAreSavedAndShownAsApplied() {
        InventoryDetails screen = openMenu(open(), "药房盘点单据", InventoryDetails.class);
        settle();
        EditText code = screen.findViewById(R.id.recipeCode);
        enter(code, "ST1101");
        // Entering a code before a store is picked is refused.
        assertEquals("请先选择仓库/药房！", lastMessage());
        pick(screen.findViewById(R.id.spinner_store), "饮片一库");
        enter(code, "M1103");
        settle();
        // A spec with no stock in the chosen store is refused, naming both the store and the spec.
        assertEquals("饮片一库没有甘草的库存", lastMessage());
        enter(code, "ST1101");
        settle();
        // 黄芪's batches in stock; B1104 (no stock) only when asked for
        assertEquals(6, batches(screen).getChildCount());
        assertEquals("B1103", text(batches(screen).getChildAt(4), R.id.batchNumber).getText().toString());
        quantity(screen, 0, "49.5");
        quantity(screen, 2, "0.5");
        // B1102 was left blank, so confirming asks again. The positive button goes on counting.
        screen.findViewById(R.id.confirmButton).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        // 继续盘点: the uncounted row comes first
        assertEquals("B1102", text(batches(screen).getChildAt(0), R.id.batchNumber).getText().toString());
        quantity(screen, 0, "20");
        // B1104 is still uncounted: 强制保存
        screen.findViewById(R.id.confirmButton).performClick();
        // The negative button of the same question is the forced save.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        settle();
        assertEquals("保存成功！", lastMessage());
        assertEquals(4, backend.table("stockChecks").size());
        // The 0.5 typed for row 2 is the fourth stored check.
        assertEquals("0.5", backend.table("stockChecks").getJSONObject(3).getString("quantity"));
        // by name: 当归
        screen.findViewById(R.id.search_before).performClick();
        enter(code, "当归");
        settle();
        // Two children make one batch row for 当归.
        assertEquals(2, batches(screen).getChildCount());
        screen.findViewById(R.id.req).performClick();
        InventoryApplication applied = nextOf(InventoryApplication.class);
        settle();
        assertEquals("饮片一库", ((TextView) applied.findViewById(R.id.title)).getText().toString());
        // The counts shown here are read from the screen as given: 2 for med_num and 4 for stock.
        assertEquals("2", ((TextView) applied.findViewById(R.id.med_num)).getText().toString());
        assertEquals("4", ((TextView) applied.findViewById(R.id.stock)).getText().toString());
        // not_applied lists batches with no count. Here that is only B1104.
        applied.findViewById(R.id.not_applied).performClick();
        ListView list = applied.findViewById(R.id.requisitionList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("B1104", text(row(list, 0), R.id.batchNum).getText().toString());
        applied.findViewById(R.id.already_applied).performClick();
        ((EditText) applied.findViewById(R.id.sys_recipe_code_scan)).setText("当归");
        // already_applied, filtered by the name 当归, keeps one line.
        applied.findViewById(R.id.search).performClick();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void batchCountKeepsTheStoreOfItsList() {
        InventoryDetails screen = openMenu(open(), "药房盘点单据", InventoryDetails.class);
        settle();
        Spinner store = screen.findViewById(R.id.spinner_store);
        EditText code = screen.findViewById(R.id.recipeCode);
        pick(store, "饮片一库");
        enter(code, "ST1101");
        settle();
        // Changing the store while rows are shown asks first. Yes switches to 门诊药房 and clears the
        // rows.
        pick(store, "门诊药房");
        confirm(AlertDialog.BUTTON_POSITIVE);
        enter(code, "ST1101");
        settle();
        // In 门诊药房, ST1101 has a single batch row.
        assertEquals(2, batches(screen).getChildCount());
        // cancelling a change goes back to the store of the list, not to the placeholder
        pick(store, "饮片一库");
        confirm(AlertDialog.BUTTON_NEGATIVE);
        // The spinner is read through its TgSpinnerItem text after the change is cancelled.
        assertEquals("门诊药房", ((TgSpinnerItem) store.getSelectedItem()).text());
        quantity(screen, 0, "7");
        screen.findViewById(R.id.confirmButton).performClick();
        settle();
        assertEquals("保存成功！", lastMessage());
        // The check is stored with warehouseId 1103, the store the list was built for.
        assertEquals(1103, backend.table("stockChecks").getJSONObject(1).getIntValue("warehouseId"));
        // nothing counted: the forced save is refused
        enter(code, "ST1101");
        settle();
        screen.findViewById(R.id.confirmButton).performClick();
        confirm(AlertDialog.BUTTON_NEGATIVE);
        settle();
        // The forced save is refused when no quantity was entered.
        assertEquals("没有填写盘点数量", lastMessage());
    }
}
