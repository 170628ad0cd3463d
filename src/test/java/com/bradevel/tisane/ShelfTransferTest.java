/*
 * Drives two warehouse screens end to end against the test backend: MedGrounding, where a medicine
 * picked through MedSelect gets a storage location, and EquipmentTransfer, where each line of a
 * request bill is filled from batches through TranDetail and SelectBatch and then confirmed. The
 * helpers follow the order in which the app opens its screens. Choosing a medicine opens
 * MedSelect. Opening a bill line opens TranDetail and at once SelectBatch, so line() picks a batch
 * before anything else is done on the detail. Results are checked through the last message shown
 * and through the backend's shelving and stock rows.
 */
package com.bradevel.tisane;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.EquipmentTransfer;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.MedGrounding;
import com.bradevel.tisane.view.MedSelect;
import com.bradevel.tisane.view.SelectBatch;
import com.bradevel.tisane.view.TodayTranHistory;
import com.bradevel.tisane.view.TranDetail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static com.bradevel.tisane.StockTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Shelving (中药材上架) and the warehouse-to-pharmacy transfer (调拨). */
public class ShelfTransferTest extends AppTestBase {

    /**
     * Empties the backend's processTips rows, then logs in as employee 1001; every test here
     * starts from this.
     */
    MainActivity open() {
        backend.table("processTips").clear();
        return login("1001");
    }

    /** Picks a medicine of the warehouse through MedSelect, filtered by name. */
    void choose(MedGrounding screen, String name, int row) {
        // A warehouse must be picked first: with none, this click only shows 仓库不能为空! instead of
        // opening MedSelect, as the first shelving step shows.
        screen.findViewById(R.id.med_edit).performClick();
        MedSelect select = nextOf(MedSelect.class);
        settle();
        enter(select.findViewById(R.id.sys_recipe_code_scan), name);
        // row counts among the rows left after filtering by name, so 黄芪 at 0 and at 1 are two
        // different specs of the same medicine (统片 and 精选片).
        StockTest.row(select.findViewById(R.id.requisitionList), row).findViewById(R.id.selectButton).performClick();
        // The picker finishing is what confirms that the choice was accepted.
        assertTrue(select.isFinishing());
    }

    /**
     * Returns the location of the first shelving row for the spec; if the spec has no row, get(0)
     * fails.
     */
    String location(int specId) {
        return backend.rows("shelving", "specId", specId).get(0).getString("storageLocation");
    }

    @Test
    public void medicinesAreShelvedOrMoved() {
        MedGrounding screen = openMenu(open(), "中药材上架", MedGrounding.class);
        settle();
        TextView medicine = screen.findViewById(R.id.medicine_name), place = screen.findViewById(R.id.warehouseCode);
        EditText shelf = screen.findViewById(R.id.shelf_edit);
        screen.findViewById(R.id.med_edit).performClick();
        assertEquals("仓库不能为空!", lastMessage());
        pick(screen.findViewById(R.id.ckSpinner), "饮片一库");
        // 当归 has no location yet: 新增
        choose(screen, "当归", 0);
        assertEquals("当归", medicine.getText().toString());
        assertEquals("", place.getText().toString());
        enter(shelf, "L1199");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.footer2).getVisibility());
        // A new location goes through addGroundingBtn under footer2, and the backend refuses a
        // location the warehouse does not have, as the L1199 step shows.
        screen.findViewById(R.id.addGroundingBtn).performClick();
        settle();
        assertEquals("饮片一库没有货位：L1199", lastMessage());
        enter(shelf, "L1101-B01");
        screen.findViewById(R.id.addGroundingBtn).performClick();
        settle();
        assertEquals("当归全归上架成功！", lastMessage());
        // 当归 is spec 1103; its shelving row now holds the new location, and the medicine field is
        // cleared for the next pick.
        assertEquals("L1101-B01", location(1103));
        assertEquals("", medicine.getText().toString());
        // 黄芪统片 scanned at its own location is shelved without a call
        pick(screen.findViewById(R.id.ckSpinner), "饮片一库");
        choose(screen, "黄芪", 0);
        assertEquals("L1101-A01", place.getText().toString());
        int calls = backend.calls.size();
        // The location is typed in lower case yet matches L1101-A01, so the comparison ignores
        // case; footer with groundingBtn appears, and the unchanged call count proves no backend
        // call is made.
        enter(shelf, "l1101-a01");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.footer).getVisibility());
        screen.findViewById(R.id.groundingBtn).performClick();
        assertEquals("黄芪统片上架成功！", lastMessage());
        assertEquals(calls, backend.calls.size());
        // 黄芪精选片 moves to another location: 修改
        pick(screen.findViewById(R.id.ckSpinner), "饮片一库");
        choose(screen, "黄芪", 1);
        enter(shelf, "L1101-B01");
        // A location that differs from the current one hides footer, so updateGroundingBtn moves
        // 黄芪精选片 (spec 1102).
        assertEquals(View.GONE, screen.findViewById(R.id.footer).getVisibility());
        screen.findViewById(R.id.updateGroundingBtn).performClick();
        settle();
        assertEquals("黄芪精选片上架成功！", lastMessage());
        assertEquals("L1101-B01", location(1102));
    }

    /** Opens line i of the loaded request bill and picks the batch found by its number. */
    TranDetail line(EquipmentTransfer screen, int i, String batch) {
        ListView lines = screen.findViewById(R.id.requisitionList);
        StockTest.row(lines, i).performClick();
        TranDetail detail = nextOf(TranDetail.class);
        // Opening a line leads straight into SelectBatch, so the batch is picked before the detail
        // is returned.
        pickBatch(batch);
        return detail;
    }

    void pickBatch(String batch) {
        SelectBatch select = nextOf(SelectBatch.class);
        settle();
        enter(select.findViewById(R.id.sys_recipe_code_scan), batch);
        ListView list = select.findViewById(R.id.requisitionList);
        // Exactly one batch must match the typed number; otherwise the assertion fails instead of
        // picking a wrong row.
        assertEquals(1, list.getAdapter().getCount());
        StockTest.row(list, 0).findViewById(R.id.selectButton).performClick();
    }

    /** Types the quantity of batch row i of the line. */
    static void quantity(TranDetail detail, int i, String q) {
        // The batch rows sit in the first child of the list, each followed by a divider, so batch
        // i is child i*2; three batches give six children.
        ViewGroup rows = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.requisitionList)).getChildAt(0);
        EditText box = rows.getChildAt(i * 2).findViewById(R.id.quantity);
        box.setText(q);
        // A key-up is sent after setText so that the screen reacts as it would to a typed key; the
        // totals asserted later, such as 领用数量, come from quantities entered this way.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
    }

    @Test
    public void requestBillIsTransferredByBatch() {
        EquipmentTransfer screen = openMenu(open(), "调拨", EquipmentTransfer.class);
        EditText code = screen.findViewById(R.id.recipeCode);
        // An unknown bill is refused with its code in the message; QL1101 then loads with 2 lines.
        enter(code, "QL1199");
        settle();
        assertEquals("请领单不存在：QL1199", lastMessage());
        enter(code, "QL1101");
        settle();
        assertEquals("QL1101", ((TextView) screen.findViewById(R.id.reqCode)).getText().toString());
        assertEquals("2", ((TextView) screen.findViewById(R.id.total)).getText().toString());
        // 黄芪 from three batches picked one after another
        TranDetail detail = line(screen, 0, "B1102");
        // Each later selectButton click on the detail opens SelectBatch again and appends that
        // batch, so the three batches of 黄芪 end up as rows 0, 1 and 2.
        quantity(detail, 0, "1.5");
        detail.findViewById(R.id.selectButton).performClick();
        pickBatch("B1101");
        detail.findViewById(R.id.selectButton).performClick();
        pickBatch("B1103");
        assertEquals(6, ((ViewGroup) ((ViewGroup) detail.findViewById(R.id.requisitionList)).getChildAt(0)).getChildCount());
        quantity(detail, 1, "3.5");
        quantity(detail, 2, "2");
        ListView lines = screen.findViewById(R.id.requisitionList);
        assertEquals("领用数量：7.0", StockTest.text(StockTest.row(lines, 0), R.id.useNum).getText().toString());
        assertEquals("已确认", StockTest.text(StockTest.row(lines, 0), R.id.state).getText().toString());
        // 当归: more than its batch holds is refused
        detail = line(screen, 1, "B1105");
        quantity(detail, 0, "20");
        // Both lines count as confirmed here, although 当归 asks for 20 from a batch that holds 12;
        // the backend refuses this only on confirm.
        assertEquals("2", ((TextView) screen.findViewById(R.id.confirmNum)).getText().toString());
        screen.findViewById(R.id.confirmButton).performClick();
        settle();
        assertEquals("批号B1105库存不足，当前库存12", lastMessage());
        // the line deleted, the rest is transferred
        detail.findViewById(R.id.delete).performClick();
        assertEquals("未确认", StockTest.text(StockTest.row(lines, 1), R.id.state).getText().toString());
        screen.findViewById(R.id.confirmButton).performClick();
        settle();
        assertEquals("调拨成功！", lastMessage());
        // B1102 held 20 before, as the refusal message in the other test shows, so 20 − 1.5 =
        // 18.5; the second B1102 row holds the 1.5 transferred.
        assertEquals("18.5", backend.rows("stock", "batchNumber", "B1102").get(0).getBigDecimal("quantity").toPlainString());
        assertEquals("11.5", backend.rows("stock", "batchNumber", "B1101").get(1).getBigDecimal("quantity").toPlainString());
        assertEquals("13", backend.rows("stock", "batchNumber", "B1103").get(0).getBigDecimal("quantity").toPlainString());
        assertEquals("1.5", backend.rows("stock", "batchNumber", "B1102").get(1).getBigDecimal("quantity").toPlainString());
        // The same bill cannot be loaded again once it has been transferred.
        enter(code, "QL1101");
        settle();
        assertEquals("请领单QL1101已调拨", lastMessage());
        // today's transfers: the bill just made, with its two batches
        screen.findViewById(R.id.req).performClick();
        TodayTranHistory history = nextOf(TodayTranHistory.class);
        settle();
        ListView bills = history.findViewById(R.id.requisitionList);
        assertEquals(1, bills.getAdapter().getCount());
        View bill = StockTest.row(bills, 0);
        assertEquals("DC1102", StockTest.text(bill, R.id.code).getText().toString());
        // Clicking the code row toggles the batch details: the first click shows them and the
        // second hides them.
        bill.findViewById(R.id.codeLayout).performClick();
        ViewGroup details = bill.findViewById(R.id.scrollView);
        assertEquals(View.VISIBLE, details.getVisibility());
        View first = ((ViewGroup) details.getChildAt(0)).getChildAt(0);
        assertEquals("B1102", StockTest.text(first, R.id.batchNumber).getText().toString());
        assertEquals("1.5", StockTest.text(first, R.id.quantity).getText().toString());
        bill.findViewById(R.id.codeLayout).performClick();
        assertFalse(details.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRefusedTransferLeavesTheOtherLineWithoutBatches() {
        EquipmentTransfer screen = openMenu(open(), "调拨", EquipmentTransfer.class);
        enter(screen.findViewById(R.id.recipeCode), "QL1101");
        settle();
        TranDetail detail = line(screen, 0, "B1102");
        // 25 is more than B1102's stock of 20, so confirm is refused.
        quantity(detail, 0, "25");
        screen.findViewById(R.id.confirmButton).performClick();
        settle();
        assertEquals("批号B1102库存不足，当前库存20", lastMessage());

        detail = line(screen, 1, "B1105");
        ViewGroup rows = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.requisitionList)).getChildAt(0);
        assertEquals(2, rows.getChildCount());
        assertEquals("B1105", ((TextView) rows.getChildAt(0).findViewById(R.id.batchNumber)).getText().toString());
    }

    @Test
    public void batchPickerOpenedForEditingHandsTheBatchToTheEditor() {
        MainActivity main = open();
        List<JSONObject> chosen = new ArrayList<>();
        // SelectBatch.edit is called before the activity starts, with the warehouse and medicine
        // to search and a callback; picking a batch then hands that batch's JSON to the callback
        // instead of to a TranDetail.
        SelectBatch.edit(new JSONObject().fluentPut("warehouseId", 1101).fluentPut("medicineId", 1101), chosen::add);
        main.startActivity(new Intent(main, SelectBatch.class));
        pickBatch("B1102");
        assertEquals("B1102", chosen.get(0).getString("batchNumber"));
    }
}
