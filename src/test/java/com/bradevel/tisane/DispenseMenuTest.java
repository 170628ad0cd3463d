/*
 * Tests the dispensing screens reached from the main menu: 备药, 调剂扫码 with its record list, 调配处方扫码,
 * 发货 and 贵细药配药. Each test logs in as 1001, scans codes into a field and checks lastMessage, view
 * text and the backend records, whose *By fields hold the user id 1. Record lists load later, so
 * the tests wait on the adapter's row count before reading rows.
 */
package com.bradevel.tisane;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.view.DispatchMedActivity;
import com.bradevel.tisane.view.DispatchScanActivity;
import com.bradevel.tisane.view.DispenseScanActivity;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.PreciousDispenseActivity;
import com.bradevel.tisane.view.RcListActivity;
import com.bradevel.tisane.view.RecipeScaning;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The dispensing screens of the main menu: 备药, 调剂扫码 with its records, 调配处方扫码, 发货, 贵细药配药. */
public class DispenseMenuTest extends AppTestBase {

    @Before
    public void forgetLastRecipe() {
        // Constant.reciprId is a static field, so a value one test leaves would otherwise carry
        // into the next; each test starts from 0.
        Constant.reciprId = 0;
    }

    @Test
    public void recipeScanRecordsTheDispensing() {
        RecipeScaning r = openMenu(login("1001"), "备药", RecipeScaning.class);
        assertEquals("张三", text(r, R.id.operator));
        scan(r, R.id.recipeEdit, "R501");
        assertEquals("配药成功!", lastMessage());
        scan(r, R.id.recipeEdit, "R508");
        // R508 holds a 先煎 medicine, so its success message adds a note to pack it apart, and it
        // still records dispensedBy.
        assertEquals("配药成功，含先煎药，请单独包装", lastMessage());
        assertEquals(1, backend.find("recipes", "code", "R508").getIntValue("dispensedBy"));
        scan(r, R.id.recipeEdit, "R599");
        assertEquals("该处方不存在!", lastMessage());
    }

    @Test
    public void recipeScanShowsTheTextOfEachReplyCode() {
        RecipeScaning r = openMenu(login("1001"), "备药", RecipeScaning.class);
        scan(r, R.id.recipeEdit, "");
        assertEquals("请扫描处方号", lastMessage());
        // Each pair is a scanned code and its expected message, run in order. R501 appears twice,
        // so its second scan must give the repeat warning; order matters.
        String[][] cases = {{"R503", "该处方未审方，\n请先审方再配药！"}, {"R504", "该处方已被锁定，\n请先解锁再配药！"},
                {"R507", "该处方已作废！！"}, {"R505", "处方已作废"}, {"R501", "配药成功!"}, {"R501", "该处方刚已配过药，\n请确认你是否重复配药！"}};
        for (String[] c : cases) {
            scan(r, R.id.recipeEdit, c[0]);
            // The code is used as the assertion message, so a failure names the case.
            assertEquals(c[0], c[1], lastMessage());
        }
    }

    @Test
    public void dispenseScanRecordsEachMedicineWithItsWeight() {
        DispenseScanActivity s = openMenu(login("1001"), "调剂扫码", DispenseScanActivity.class);
        // The medicine field cannot take focus until a recipe is loaded.
        assertFalse(s.findViewById(R.id.medScanEdit).isFocusable());
        scan(s, R.id.rcEdit, "R501");
        assertEquals("示例中医院", text(s, R.id.hosText));
        assertEquals("7帖", text(s, R.id.amountText));
        assertTrue(s.findViewById(R.id.medScanEdit).isFocusable());
        scan(s, R.id.medScanEdit, "M501");
        // A found medicine replaces the scanned code with its name in the same field.
        assertEquals("黄芪", text(s, R.id.medScanEdit));
        scan(s, R.id.medAmountEdit, "10");
        assertEquals("操作成功", lastMessage());
        s.findViewById(R.id.changeBtn).performClick();
        // changeBtn switches the spec to 饮片调剂, so the next record is saved with warehouseType 3.
        assertEquals("饮片调剂", text(s, R.id.specText));
        scan(s, R.id.medScanEdit, "M502");
        scan(s, R.id.medAmountEdit, "12.5");
        assertEquals("操作成功", lastMessage());
        assertEquals(2, backend.rows("dispenseRecords", "recipeId", 501).size());
        assertEquals(3, backend.find("dispenseRecords", "medicineId", 502).getIntValue("warehouseType"));
        // The weight "12.5" is stored as the number 12.5, compared with a tolerance of 0.
        assertEquals(12.5, backend.find("dispenseRecords", "medicineId", 502).getDoubleValue("weight"), 0);
    }

    @Test
    public void dispenseScanChecksRecipeMedicineAndWeight() {
        MainActivity main = login("1001");
        DispenseScanActivity s = openMenu(main, "调剂扫码", DispenseScanActivity.class);
        scan(s, R.id.rcEdit, "R599");
        assertEquals("处方不存在：R599", lastMessage());
        scan(s, R.id.rcEdit, "R505");
        assertEquals("处方已作废", lastMessage());
        assertEquals("", text(s, R.id.hosText));
        scan(s, R.id.rcEdit, "R501");
        scan(s, R.id.medScanEdit, "M502");
        // While the spec is still the small-pack pharmacy, M502 is refused and the field is
        // cleared for a new scan.
        assertEquals("该药品不在小包装药房", lastMessage());
        assertEquals("", text(s, R.id.medScanEdit));
        scan(s, R.id.medScanEdit, "M501");
        scan(s, R.id.medAmountEdit, "");
        assertEquals("药量不能为空！", lastMessage());
        scan(s, R.id.medAmountEdit, "12345678");
        // An empty weight and the oversized 12345678 are both refused, and no record is written.
        assertEquals("输入药量过大！", lastMessage());
        assertTrue(backend.rows("dispenseRecords", "recipeId", 501).isEmpty());
        // back goes to the main screen
        s.findViewById(R.id.backImage).performClick();
        // Back starts MainActivity and finishes the scan screen.
        nextOf(MainActivity.class);
        assertTrue(s.isFinishing());
    }

    @Test
    public void dispenseScanRefusesAWeightThatIsNoNumber() {
        DispenseScanActivity s = openMenu(login("1001"), "调剂扫码", DispenseScanActivity.class);
        scan(s, R.id.rcEdit, "R501");
        scan(s, R.id.medScanEdit, "M501");
        scan(s, R.id.medAmountEdit, "abc");
        assertEquals("药量格式错误！", lastMessage());
        // A weight that is not a number is refused and cleared, while the medicine stays loaded,
        // so the retry of 10 saves.
        assertEquals("", text(s, R.id.medAmountEdit));
        assertTrue(backend.rows("dispenseRecords", "recipeId", 501).isEmpty());
        scan(s, R.id.medAmountEdit, "10");
        assertEquals("操作成功", lastMessage());
    }

    /**
     * Opens the record list and waits until its adapter holds exactly the given number of rows,
     * because the rows arrive after the screen starts.
     */
    private RcListActivity records(DispenseScanActivity s, int rows) {
        s.findViewById(R.id.rcBtn).performClick();
        RcListActivity r = nextOf(RcListActivity.class);
        ListView list = r.findViewById(R.id.recipeList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return r;
    }

    private static View row(RcListActivity r, int position) {
        ListView list = r.findViewById(R.id.recipeList);
        // Builds the row at a position with the list as parent, whether or not it is laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void recordListDeletesARecordAndSwitchesTheState() throws Exception {
        DispenseScanActivity s = openMenu(login("1001"), "调剂扫码", DispenseScanActivity.class);
        scan(s, R.id.rcEdit, "R508");
        // R508 already has two dispense records in the backend data, without any medicine scanned
        // in this test.
        RcListActivity r = records(s, 2);
        View first = row(r, 0);
        assertEquals("黄芪", ((TextView) first.findViewById(R.id.mText)).getText().toString());
        // The weight is shown with one decimal and a g suffix, for example 10.0g.
        assertEquals("10.0g", ((TextView) first.findViewById(R.id.aText)).getText().toString());
        assertEquals("小包装药房", ((TextView) first.findViewById(R.id.tText)).getText().toString());
        first.findViewById(R.id.deBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("删除成功", lastMessage());
        assertEquals(1, ((ListView) r.findViewById(R.id.recipeList)).getAdapter().getCount());
        assertEquals(1, backend.rows("dispenseRecords", "recipeId", 508).size());
        // rcBtn on the list marks the recipe dispenseDone and returns to the scan screen with a
        // "state" extra.
        tap(r, R.id.rcBtn);
        assertEquals("已切换为调剂完成", lastMessage());
        assertTrue(nextOf(DispenseScanActivity.class).getIntent().hasExtra("state"));
        assertTrue(backend.find("recipes", "code", "R508").getBooleanValue("dispenseDone"));
    }

    @Test
    public void recordListDeletesTwoRowsWhoseDialogsWereOpenTogether() {
        DispenseScanActivity s = openMenu(login("1001"), "调剂扫码", DispenseScanActivity.class);
        scan(s, R.id.rcEdit, "R508");
        RcListActivity r = records(s, 2);
        row(r, 0).findViewById(R.id.deBtn).performClick();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Both confirm dialogs are open before either is answered; each must delete its own row,
        // so two confirms leave 0 rows.
        row(r, 1).findViewById(R.id.deBtn).performClick();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("删除成功", lastMessage());
        assertEquals(0, ((ListView) r.findViewById(R.id.recipeList)).getAdapter().getCount());
        assertTrue(backend.rows("dispenseRecords", "recipeId", 508).isEmpty());
    }

    @Test
    public void aFinishedRecipeIsReadOnlyAndBackReturnsToTheScan() throws Exception {
        // Marking the recipe done before the screen opens makes the scan load it read-only.
        backend.find("recipes", "code", "R508").put("dispenseDone", true);
        DispenseScanActivity s = openMenu(login("1001"), "调剂扫码", DispenseScanActivity.class);
        scan(s, R.id.rcEdit, "R508");
        assertEquals("该处方已调剂完成", lastMessage());
        assertEquals("7帖", text(s, R.id.amountText));
        assertFalse(s.findViewById(R.id.medScanEdit).isFocusable());
        RcListActivity r = records(s, 2);
        // In a finished recipe the delete button is INVISIBLE, not GONE, so the row layout keeps
        // its space.
        assertEquals(View.INVISIBLE, row(r, 0).findViewById(R.id.deBtn).getVisibility());
        r.onBackPressed();
        s = nextOf(DispenseScanActivity.class);
        settle();
        // Back from the list reopens the scan screen with the same recipe still shown.
        assertEquals("示例中医院", text(s, R.id.hosText));

        // a recipe with no records cannot be switched
        scan(s, R.id.rcEdit, "R501");
        r = records(s, 0);
        tap(r, R.id.rcBtn);
        // R501 has no records, so the state switch is refused and the list stays open.
        assertEquals("该处方没有调剂记录", lastMessage());
        assertFalse(r.isFinishing());
    }

    @Test
    public void dispatchScanShowsTheShippingState() {
        DispatchScanActivity a = openMenu(login("1001"), "调配处方扫码", DispatchScanActivity.class);
        scan(a, R.id.sys_recipe_code_scan, "R501");
        // A found recipe shows its recipient, carrier and a total of 7帖14包.
        assertEquals("查询成功，待发货", text(a, R.id.tips));
        assertEquals("王五", text(a, R.id.recipient_name));
        assertEquals("顺丰", text(a, R.id.carry_name));
        assertEquals("7帖14包", text(a, R.id.total_package));
        scan(a, R.id.sys_recipe_code_scan, "R502");
        assertEquals("已发货", text(a, R.id.shipping_state_name));
        assertEquals("R502", text(a, R.id.sys_recipe_code));
        assertEquals("示例医院", text(a, R.id.hospital_name));
        scan(a, R.id.sys_recipe_code_scan, "R599");
        assertEquals("请输入正确的处方号", text(a, R.id.tips));
        // An unknown code shows a tip and clears the earlier recipe fields.
        assertEquals("", text(a, R.id.sys_recipe_code));
        scan(a, R.id.sys_recipe_code_scan, "R505");
        assertEquals("处方已作废", text(a, R.id.tips));
        // A voided recipe shows its state as 已作废 together with the tip.
        assertEquals("已作废", text(a, R.id.shipping_state_name));
    }

    @Test
    public void dispatchShipsTheScannedRecipes() throws Exception {
        DispatchMedActivity a = openMenu(login("1001"), "发货", DispatchMedActivity.class);
        scan(a, R.id.rcEdit, "R501");
        assertEquals("R501", text(a, R.id.rcText));
        assertEquals("13800000501", text(a, R.id.phoneText));
        assertEquals("7帖", text(a, R.id.packagePasteText));
        tap(a, R.id.confirmButton);
        assertEquals("保存成功", lastMessage());
        // A saved shipment clears the form for the next scan.
        assertEquals("", text(a, R.id.rcText));
        scan(a, R.id.rcEdit, "R508");
        assertEquals("周八", text(a, R.id.recipientNameText));
        tap(a, R.id.confirmButton);
        assertEquals("保存成功", lastMessage());
        assertEquals(1, backend.find("recipes", "code", "R508").getIntValue("shippedBy"));
        scan(a, R.id.rcEdit, "R599");
        assertEquals("处方不存在：R599", lastMessage());
    }

    @Test
    public void dispatchRefusesShippedAndVoidRecipes() throws Exception {
        DispatchMedActivity a = openMenu(login("1001"), "发货", DispatchMedActivity.class);
        scan(a, R.id.rcEdit, "R502");
        assertEquals("该处方已发货", lastMessage());
        scan(a, R.id.rcEdit, "R505");
        assertEquals("处方已作废", lastMessage());
        int calls = backend.calls.size();
        tap(a, R.id.confirmButton);
        // After two refused scans nothing is loaded, so confirm sends no request.
        assertEquals(calls, backend.calls.size());
        // shipped by someone else between the look-up and the confirm
        scan(a, R.id.rcEdit, "R501");
        // Setting shippedBy directly stands for another user shipping after the look-up; the
        // refusal on confirm shows the state is checked again when saving.
        backend.find("recipes", "code", "R501").put("shippedBy", 2);
        tap(a, R.id.confirmButton);
        assertEquals("该处方已发货", lastMessage());
        // The refused recipe stays on screen.
        assertEquals("R501", text(a, R.id.rcText));
    }

    @Test
    public void preciousDispenseTakesABadgeThenItemCodes() {
        PreciousDispenseActivity p = openMenu(login("1001"), "贵细药配药", PreciousDispenseActivity.class);
        scan(p, R.id.scanner, "GX50100001");
        // An item code before any employee badge is refused.
        assertEquals("请先扫描正确员工条码", lastMessage());
        scan(p, R.id.scanner, "1001");
        assertEquals("张三", text(p, R.id.employee));
        scan(p, R.id.scanner, "GX50100001");
        // The success message adds the item's name and weight, for example 西洋参3g.
        assertEquals("配药成功：西洋参3g", lastMessage());
        scan(p, R.id.scanner, "GX50200001");
        assertEquals("配药成功：冬虫夏草1g", lastMessage());
        assertEquals(1, backend.find("preciousItems", "code", "GX50200001").getIntValue("dispensedBy"));
        scan(p, R.id.scanner, "GX50100001");
        // An item already dispensed is refused on a repeat scan.
        assertEquals("该贵细药已配药", lastMessage());
        scan(p, R.id.scanner, "GX59900000");
        assertEquals("贵细药条码不存在：GX59900000", lastMessage());
    }

    @Test
    public void preciousDispenseDropsTheEmployeeOnARefusedBadge() {
        PreciousDispenseActivity p = openMenu(login("1001"), "贵细药配药", PreciousDispenseActivity.class);
        scan(p, R.id.scanner, "1001");
        // A badge without 贵细药配药 permission is refused and also drops the employee accepted before
        // it, so the next item scan asks for a badge again.
        scan(p, R.id.scanner, "1002");
        assertEquals("没有贵细药配药权限", lastMessage());
        assertEquals("", text(p, R.id.employee));
        scan(p, R.id.scanner, "GX50100001");
        assertEquals("请先扫描正确员工条码", lastMessage());
        scan(p, R.id.scanner, "9999");
        assertEquals("员工不存在：9999", lastMessage());
        // None of the refused scans dispensed GX50100001, so its dispensedBy is still missing.
        assertNull(backend.find("preciousItems", "code", "GX50100001").get("dispensedBy"));
    }
}
