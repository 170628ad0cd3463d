/*
 * Exercises the stock-out, allocation, transfer-request and requisition screens as employee 1001,
 * each test opening its screen from the menu and settling after every step that waits on the
 * backend. Saves are checked against the backend's tables, and the stock helper sums a spec's
 * stock rows so a test can trace what is left, for example 10 − 3 = 7 for spec 1003. Repeat calls
 * and cached lists are checked by comparing the size of backend.calls, the running record of
 * requests, before and after a step.
 */
package com.bradevel.tisane;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.view.AllocateMedicineActivity;
import com.bradevel.tisane.view.AllocateRequestActivity;
import com.bradevel.tisane.view.CheckAllocateRequestActivity;
import com.bradevel.tisane.view.MaterialRequisitionActivity;
import com.bradevel.tisane.view.WarehouseOutActivity;
import com.bradevel.tisane.view.WarehouseOutRecordActivity;
import com.bradevel.tisane.vo.YfckInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stock-out, transfer requests and requisitions (see WarehouseOrderTest for the orders). */
public class WarehouseTest extends AppTestBase {

    /** The stock of a spec over every warehouse and batch, as plain text. */
    String stock(String specId) {
        // BigDecimal keeps weights such as 1.5 exact; stripTrailingZeros then toPlainString turns
        // 45.00 into "45" and keeps 10 as "10" rather than "1E+1", and a spec with no rows gives
        // "0".
        java.math.BigDecimal t = java.math.BigDecimal.ZERO;
        // rows matches specId as text, so the numeric column is found with the string id.
        for (JSONObject r : backend.rows("stock", "specId", specId)) {
            t = t.add(r.getBigDecimal("quantity"));
        }
        return t.stripTrailingZeros().toPlainString();
    }

    @Test
    public void allocateMedicinePicksASpecAndSavesTheStockOut() {
        AllocateMedicineActivity a = openMenu(login("1001"), "药材调拨", AllocateMedicineActivity.class);
        settle();
        Spinner store = a.findViewById(R.id.storehouse);
        // The pharmacy spinner holds one entry more than the pharmacies table, and position 0 is
        // no pharmacy: position 1 is the first pharmacy, and leaving it unchosen gives the
        // pharmacy prompt in the next test.
        assertEquals(backend.table("pharmacies").size() + 1, store.getAdapter().getCount());
        EditText scan = a.findViewById(R.id.scan_text);
        enter(scan, "M9999");
        settle();
        assertEquals("药品不存在：M9999", lastMessage());

        enter(scan, "M1001");
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's listview holds one child group whose children are the spec rows, four for
        // M1001, with ST1002 at index 2.
        ViewGroup rows = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.listview)).getChildAt(0);
        assertEquals(4, rows.getChildCount());
        assertEquals("规格编码：ST1002", ((TextView) rows.getChildAt(2).findViewById(R.id.code)).getText().toString());
        // Clicking a row only marks it; the confirm button copies the choice into the form, as the
        // spec name shows.
        rows.getChildAt(0).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals("统片", text(a, R.id.medicine_standard));
        store.setSelection(1);
        ((EditText) a.findViewById(R.id.medicine_weight)).setText("5");
        a.findViewById(R.id.confirm).performClick();
        settle();
        // The form is cleared after the save, and the spec's total over all warehouses drops by
        // the 5 sent, to 45.
        assertEquals("已出库5kg到饮片药房", lastMessage());
        assertEquals("", text(a, R.id.medicine_name));
        assertEquals("45", stock("1001"));

        // The second medicine goes to spinner position 2, which the saved request shows as
        // drugstore 1002; 1.5 off spec 1003's 10 leaves 8.5.
        enter(scan, "M1002");
        settle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.listview)).getChildAt(0)).getChildAt(0).performClick();
        dialog.findViewById(R.id.confirm).performClick();
        store.setSelection(2);
        ((EditText) a.findViewById(R.id.medicine_weight)).setText("1.5");
        a.findViewById(R.id.confirm).performClick();
        settle();
        assertEquals("8.5", stock("1003"));
        // Id 1003 is the request this second save created.
        JSONObject last = backend.find("warehouseOutRequests", "id", 1003);
        assertEquals(1002, last.getIntValue("drugstoreId"));

        // Today's data opens the record screen, whose list has two date groups.
        a.findViewById(R.id.todaydata).performClick();
        WarehouseOutRecordActivity r = nextOf(WarehouseOutRecordActivity.class);
        settle();
        assertEquals(2, ((ExpandableListView) r.findViewById(R.id.record_list)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void allocateMedicineChecksTheFormAndKeepsItOnARefusal() {
        AllocateMedicineActivity a = openMenu(login("1001"), "药材调拨", AllocateMedicineActivity.class);
        settle();
        // The checks run in a set order, each shown by its message with no settle(): scanned
        // medicine, chosen spec, quantity, then pharmacy.
        a.findViewById(R.id.confirm).performClick();
        assertEquals("请扫描药品码！", lastMessage());
        enter((EditText) a.findViewById(R.id.scan_text), "M1001");
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.confirm).performClick();
        assertEquals("请选择规格！", lastMessage());
        ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.listview)).getChildAt(0)).getChildAt(2).performClick();
        // Row 2, spec ST1002, was picked above, so confirming now passes on to the quantity check.
        dialog.findViewById(R.id.confirm).performClick();
        a.findViewById(R.id.confirm).performClick();
        assertEquals("请填写数量！", lastMessage());
        ((EditText) a.findViewById(R.id.medicine_weight)).setText("2");
        a.findViewById(R.id.confirm).performClick();
        assertEquals("请选择药房！", lastMessage());
        // ST1002 has no stock yet: the refusal keeps the form for another try
        ((Spinner) a.findViewById(R.id.storehouse)).setSelection(1);
        // ST1002 has none in stock, the reply reports 0 kg, and the spec and weight stay in the
        // form.
        a.findViewById(R.id.confirm).performClick();
        settle();
        assertEquals("库存不足，当前库存0kg", lastMessage());
        assertEquals("精选片", text(a, R.id.medicine_standard));
        assertEquals("2", text(a, R.id.medicine_weight));
    }

    @Test
    public void allocateMedicineClearsAWeightThatIsNoNumber() {
        AllocateMedicineActivity a = openMenu(login("1001"), "药材调拨", AllocateMedicineActivity.class);
        settle();
        EditText weight = a.findViewById(R.id.medicine_weight);
        // The weight field keeps the partial "-." and "2.5", but clears "1-2" with its misplaced
        // minus and "1..2" with its second dot.
        weight.setText("-.");
        assertEquals("-.", weight.getText().toString());
        weight.setText("1-2");
        assertEquals("", weight.getText().toString());
        weight.setText("1..2");
        assertEquals("", weight.getText().toString());
        weight.setText("2.5");
        assertEquals("2.5", weight.getText().toString());
    }

    @Test
    public void warehouseOutSavesTwoLinesAndShowsTheHistory() {
        WarehouseOutActivity w = openMenu(login("1001"), "出库", WarehouseOutActivity.class);
        settle();
        EditText code = w.findViewById(R.id.medicine_code);
        Spinner pharmacy = w.findViewById(R.id.warehouse);
        EditText weight = w.findViewById(R.id.weight);
        // An unknown spec code gives a message and fills nothing.
        enter(code, "ST9999");
        settle();
        assertEquals("请扫描正确的药品编码", lastMessage());

        enter(code, "ST1003");
        settle();
        assertEquals("白术 生白术 kg", text(w, R.id.medicine_name) + " " + text(w, R.id.standard) + " " + text(w, R.id.unit));
        // Pharmacy position 2 and weight 3 take spec 1003 from 10 to 7; the empty name shows the
        // form is cleared after the save.
        pharmacy.setSelection(2);
        weight.setText("3");
        w.findViewById(R.id.submit).performClick();
        settle();
        assertEquals("7", stock("1003"));
        assertEquals("", text(w, R.id.medicine_name));

        // The pharmacy choice stays on the spinner for this second line, and 40 of spec 1001's 50
        // is asked for.
        enter(code, "ST1001");
        settle();
        weight.setText("40");
        w.findViewById(R.id.submit).performClick();
        settle();
        // taken from both warehouses' batches in turn
        assertEquals("0", backend.find("stock", "batchNumber", "B1001").getBigDecimal("quantity").stripTrailingZeros().toPlainString());
        assertEquals("10", stock("1001"));

        w.findViewById(R.id.warehouse_out_record).performClick();
        WarehouseOutRecordActivity r = nextOf(WarehouseOutRecordActivity.class);
        settle();
        ExpandableListAdapter groups = ((ExpandableListView) r.findViewById(R.id.record_list)).getExpandableListAdapter();
        // Group order is not assumed: today's group is the one holding the two lines just saved,
        // and the other group holds one earlier line.
        int today = groups.getChildrenCount(0) == 2 ? 0 : 1;
        assertEquals(2, groups.getChildrenCount(today));
        // Child 1 of today's group is the second line; its quantity text ends with the unit kg.
        View child = groups.getChildView(today, 1, false, null, (ViewGroup) r.findViewById(R.id.record_list));
        assertEquals(1, groups.getChildrenCount(1 - today));
        assertTrue(((TextView) child.findViewById(R.id.quantity)).getText().toString().endsWith("kg"));
    }

    @Test
    public void warehouseOutChecksTheQuantityAndBlocksARepeat() {
        WarehouseOutActivity w = openMenu(login("1001"), "出库", WarehouseOutActivity.class);
        settle();
        EditText weight = w.findViewById(R.id.weight);
        enter((EditText) w.findViewById(R.id.medicine_code), "ST1003");
        settle();
        // Submit without a pharmacy is refused before any call.
        w.findViewById(R.id.submit).performClick();
        assertEquals("请选择药房", lastMessage());
        ((Spinner) w.findViewById(R.id.warehouse)).setSelection(1);
        // 1000 itself is refused, so a quantity must stay below 1000.
        weight.setText("1000");
        w.findViewById(R.id.submit).performClick();
        assertEquals("数量必须小于1000", lastMessage());
        settle();
        // 11 is refused by the backend against spec 1003's 10 in stock.
        weight.setText("11");
        w.findViewById(R.id.submit).performClick();
        settle();
        assertEquals("库存不足，当前库存10kg", lastMessage());
        // a refusal lets the same quantity go again; a second tap before the reply does not
        int calls = backend.calls.size();
        w.findViewById(R.id.submit).performClick();
        settle();
        assertEquals(calls + 1, backend.calls.size());
        weight.setText("4");
        w.findViewById(R.id.submit).performClick();
        w.findViewById(R.id.submit).performClick();
        settle();
        assertEquals(calls + 2, backend.calls.size());
        assertEquals("6", stock("1003"));
        // 门诊药房's own row of ST1103 is not the warehouses' stock
        enter((EditText) w.findViewById(R.id.medicine_code), "ST1103");
        settle();
        ((Spinner) w.findViewById(R.id.warehouse)).setSelection(1);
        weight.setText("13");
        w.findViewById(R.id.submit).performClick();
        settle();
        assertEquals("库存不足，当前库存12kg", lastMessage());
    }

    @Test
    public void warehouseOutSubmitsAgainWhenTheNetworkIsBack() {
        WarehouseOutActivity w = openMenu(login("1001"), "出库", WarehouseOutActivity.class);
        settle();
        enter((EditText) w.findViewById(R.id.medicine_code), "ST1003");
        settle();
        ((Spinner) w.findViewById(R.id.warehouse)).setSelection(1);
        ((EditText) w.findViewById(R.id.weight)).setText("4");
        // The active NetworkInfo is kept so it can be put back after the shadow reports no
        // network.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no network the submit gets the network message and nothing is taken: stock stays
        // 10.
        w.findViewById(R.id.submit).performClick();
        settle();
        assertEquals("网络连接不可用，请确认WiFi或者SIM卡正常", lastMessage());
        assertEquals("10", stock("1003"));
        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back the same form goes through: 10 − 4 = 6, and the form is cleared.
        w.findViewById(R.id.submit).performClick();
        settle();
        assertEquals("6", stock("1003"));
        assertEquals("", text(w, R.id.medicine_name));
    }

    @Test
    public void warehouseOutRecordFromTheMenuShowsEarlierDays() {
        // Opened from the menu, the record screen lists only the one earlier day held in the data.
        WarehouseOutRecordActivity r = openMenu(login("1001"), "出库申请单查询", WarehouseOutRecordActivity.class);
        settle();
        ExpandableListView list = r.findViewById(R.id.record_list);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        assertEquals(1, groups.getGroupCount());
        // The single group is expanded on opening, so its child rows are shown.
        assertTrue(list.isGroupExpanded(0));
        View group = groups.getGroupView(0, true, null, list);
        assertEquals("2020-01-02", ((TextView) group.findViewById(R.id.record_group)).getText().toString());
        View child = groups.getChildView(0, 0, true, null, list);
        assertEquals("白术 生白术 2.5kg", ((TextView) child.findViewById(R.id.medicine_name)).getText() + " "
                + ((TextView) child.findViewById(R.id.standard_name)).getText() + " "
                + ((TextView) child.findViewById(R.id.quantity)).getText());
    }

    @Test
    public void allocateRequestSavesTwoRequestsAndListsThem() {
        AllocateRequestActivity r = openMenu(login("1001"), "调拨申请", AllocateRequestActivity.class);
        settle();
        // With no requests saved, the list screen shows the no-data message and finishes itself.
        r.findViewById(R.id.checkButton).performClick();
        CheckAllocateRequestActivity none = nextOf(CheckAllocateRequestActivity.class);
        settle();
        assertEquals("无数据!", lastMessage());
        assertTrue(none.isFinishing());

        EditText tm = r.findViewById(R.id.tmEdit), amount = r.findViewById(R.id.amountEdit);
        enter(tm, "ST9999");
        settle();
        assertEquals("无该药品!", lastMessage());
        // A found spec replaces the scanned code in the field with the medicine name.
        enter(tm, "ST1001");
        settle();
        assertEquals("党参", tm.getText().toString());
        // Entering an amount saves the request at once; there is no separate save button.
        enter(amount, "12.5");
        settle();
        assertEquals("保存成功!", lastMessage());
        // Choosing this warehouse before the second scan puts warehouse 1002 on request 2, and the
        // code field also takes a medicine code, M1002.
        select(r.findViewById(R.id.ckSpinner), "中药材二号库");
        enter(tm, "M1002");
        settle();
        enter(amount, "3");
        settle();
        assertEquals(2, backend.table("allocateRequests").size());
        assertEquals(1002, backend.find("allocateRequests", "id", 2).getIntValue("warehouseId"));

        r.findViewById(R.id.checkButton).performClick();
        CheckAllocateRequestActivity c = nextOf(CheckAllocateRequestActivity.class);
        settle();
        ListView list = c.findViewById(R.id.dbqqList);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the second request; its amount shows one decimal, 3 as 3.0kg, beside the
        // warehouse name.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("白术 3.0kg 中药材二号库", ((TextView) row.findViewById(R.id.ypText)).getText() + " "
                + ((TextView) row.findViewById(R.id.amountText)).getText() + " " + ((TextView) row.findViewById(R.id.ckText)).getText());
    }

    @Test
    public void transferRequestListLeavesOutARequestWithoutItsTime() {
        AllocateRequestActivity r = openMenu(login("1001"), "调拨申请", AllocateRequestActivity.class);
        settle();
        // These rows go into the backend's data after the screen opened and are still listed by
        // the check screen; the first has no time, so only the second, spec 1103, is shown.
        backend.table("allocateRequests").add(new JSONObject().fluentPut("id", 1).fluentPut("employeeId", 1)
                .fluentPut("warehouseId", 1101).fluentPut("drugstoreId", 1103).fluentPut("specId", 1101).fluentPut("quantity", 2));
        backend.table("allocateRequests").add(new JSONObject().fluentPut("id", 2).fluentPut("employeeId", 1).fluentPut("warehouseId", 1101)
                .fluentPut("drugstoreId", 1103).fluentPut("specId", 1103).fluentPut("quantity", 3).fluentPut("time", "2026-12-19 10:00"));
        r.findViewById(R.id.checkButton).performClick();
        CheckAllocateRequestActivity c = nextOf(CheckAllocateRequestActivity.class);
        settle();
        ListView list = c.findViewById(R.id.dbqqList);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("当归", ((TextView) row.findViewById(R.id.ypText)).getText().toString());
    }

    @Test
    public void allocateRequestChecksTheAmountAndCachesTheStations() {
        AllocateRequestActivity r = openMenu(login("1001"), "调拨申请", AllocateRequestActivity.class);
        settle();
        EditText tm = r.findViewById(R.id.tmEdit), amount = r.findViewById(R.id.amountEdit);
        // An amount before any scan is refused, then an empty amount, then 999 as too much, each
        // without settle().
        enter(amount, "1");
        assertEquals("请扫描药品条码!", lastMessage());
        enter(tm, "ST1003");
        settle();
        enter(amount, "");
        assertEquals("请填入药品数量!", lastMessage());
        enter(amount, "999");
        assertEquals("挑拨数量超量,请确认!", lastMessage());
        // every station keeps its id, name and type in its own column (CheckHold reads rows 0-2)
        YfckInfo info = SessionModel.getInstant().yfckInfo;
        List<String> names = new ArrayList<>(), types = new ArrayList<>();
        for (Object o : backend.table("warehouses")) {
            names.add(((JSONObject) o).getString("name"));
            types.add("1");
        }
        for (Object o : backend.table("pharmacies")) {
            names.add(((JSONObject) o).getString("name"));
            types.add(((JSONObject) o).containsKey("type") ? ((JSONObject) o).getString("type") : "2");
        }
        // Arrays.asList lets each column be compared in order with the expected lists.
        assertEquals(names, Arrays.asList(info.getAllInfo()[1]));
        assertEquals(types, Arrays.asList(info.getAllInfo()[2]));
        // a second opening reuses the list and the last choices
        select(r.findViewById(R.id.yfSpinner), "小包装药房");
        // calls is read after back, so the instance built below must add no entry to backend.calls
        // while still showing the pharmacy chosen here.
        r.findViewById(R.id.backImage).performClick();
        int calls = backend.calls.size();
        Intent again = new Intent(app, AllocateRequestActivity.class);
        AllocateRequestActivity r2 = Robolectric.buildActivity(AllocateRequestActivity.class, again).setup().get();
        settle();
        assertEquals(calls, backend.calls.size());
        assertEquals("小包装药房", ((Spinner) r2.findViewById(R.id.yfSpinner)).getSelectedItem());
    }

    @Test
    public void allocateRequestNeedsAScannedDrugAndANumber() {
        AllocateRequestActivity r = openMenu(login("1001"), "调拨申请", AllocateRequestActivity.class);
        settle();
        EditText tm = r.findViewById(R.id.tmEdit), amount = r.findViewById(R.id.amountEdit);
        int saved = backend.table("allocateRequests").size();
        // ST1001 is scanned, then the field is overwritten with ST1003 without entering it, so the
        // amount is refused as not scanned and nothing is saved.
        enter(tm, "ST1001");
        settle();
        tm.setText("ST1003");
        enter(amount, "2");
        settle();
        assertEquals("请扫描药品条码!", lastMessage());
        assertEquals(saved, backend.table("allocateRequests").size());
        enter(tm, "ST1003");
        settle();
        // After a real scan of ST1003, a non-numeric amount counts as no amount and saves nothing.
        enter(amount, "abc");
        settle();
        assertEquals("请填入药品数量!", lastMessage());
        assertEquals(saved, backend.table("allocateRequests").size());
    }

    @Test
    public void requisitionIsFiledOncePerValidRecipe() {
        MaterialRequisitionActivity m = openMenu(login("1001"), "领药申请", MaterialRequisitionActivity.class);
        EditText rc = m.findViewById(R.id.rcEdit);
        TextView msg = m.findViewById(R.id.msgText);
        // An unknown recipe gives a message but leaves the status line empty.
        enter(rc, "R9999");
        settle();
        assertNotNull(lastMessage());
        assertEquals("", msg.getText().toString());
        // A valid recipe is filed with a green status line, and the code field is cleared after
        // each scan.
        enter(rc, "R1001");
        settle();
        assertEquals("处方R1001领药申请成功", msg.getText().toString());
        assertEquals(Color.GREEN, msg.getCurrentTextColor());
        enter(rc, "R1002");
        settle();
        assertEquals(2, backend.table("requisitions").size());
        assertEquals("", rc.getText().toString());

        // Scanning a filed recipe again shows red and files nothing; a voided recipe is refused
        // too, so the table keeps its two rows.
        enter(rc, "R1001");
        settle();
        assertEquals("处方R1001已申请领药", msg.getText().toString());
        assertEquals(Color.RED, msg.getCurrentTextColor());
        enter(rc, "R1003");
        settle();
        assertEquals("处方R1003已作废", msg.getText().toString());
        assertEquals(2, backend.table("requisitions").size());
    }
}
