/*
 * Drives the pharmacy screens through Robolectric. Each test logs in as employee 1001, opens a
 * menu screen, types, scans or clicks, then checks the screen's text, the last message shown, and
 * the backend rows and print jobs that its calls changed. The last argument of enterAndWait and
 * clickAndWait names the backend call the step is expected to make, so the assertions after it see
 * that reply applied. rows and rowText read the list a wrapper builds inside requisitionList,
 * where each row is followed by a divider.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.bradevel.tisane.view.BulkShelves;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.MatchShelvesActivity;
import com.bradevel.tisane.view.MedScan;
import com.bradevel.tisane.view.OutOfStockScan;
import com.bradevel.tisane.view.PatchworkZdd;
import com.bradevel.tisane.view.ReceiveMedScan;
import com.bradevel.tisane.view.ScanHistory;
import com.bradevel.tisane.view.TakeMedicineActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking and guidance sheets, shortages, pickup, shelving and dispensing. */
public class PickTest extends PackTestBase {

    /** The rows a ListViewWrapper put in the container (a row, then its divider). */
    static ViewGroup rows(Activity a) {
        // Child 0 of the container is the inner group that holds the rows and dividers. The cast
        // fails if the container is laid out any other way.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.requisitionList)).getChildAt(0);
    }

    /**
     * Doubles the row index to skip the dividers: row 1 is child 2, and its divider is child 3.
     */
    static String rowText(Activity a, int row, int id) {
        // Throws a NullPointerException if the row has no view with this id.
        return ((TextView) rows(a).getChildAt(row * 2).findViewById(id)).getText().toString();
    }

    /**
     * Picks two recipes of one outpatient number, checks the printed sheets, then reprints one
     * recipe from the print screen.
     */
    @Test
    public void pickingTicksRecipesAndPrintsGuidance() {
        MainActivity main = login("1001");
        MedScan m = openMenu(main, "中药材拣货", MedScan.class);
        // A number with nothing awaiting picking gets a message that names the number.
        enterAndWait(m, R.id.hospital_code_scan, "M899", "TP140");
        assertEquals("没有该门诊号待拣货的处方：M899", lastMessage());
        enterAndWait(m, R.id.hospital_code_scan, "M801", "TP140");
        assertEquals("王芳", text(m, R.id.name));
        // The total counts the patient's recipes. The two rows below are read through rowText.
        assertEquals("2", text(m, R.id.total));
        assertEquals("另附蜂蜜一瓶", rowText(m, 0, R.id.lbMed));
        assertEquals("S802", rowText(m, 1, R.id.hjCode));
        // With no recipe selected, confirming is refused before any backend call.
        m.findViewById(R.id.confirmButton).performClick();
        assertEquals("请选择处方！", lastMessage());
        // Children 0 and 2 are the first two rows, because child 1 is a divider. Clicking each
        // list_item selects its recipe, so selectNum reads 2.
        rows(m).getChildAt(0).findViewById(R.id.list_item).performClick();
        rows(m).getChildAt(2).findViewById(R.id.list_item).performClick();
        assertEquals("2", text(m, R.id.selectNum));
        // Confirming marks both recipes picked and makes the first print job, which holds two
        // sheets; the second sheet uses the medicineGuidance template.
        clickAndWait(m, R.id.confirmButton, "TP214");
        assertTrue(row("recipes", "code", "R801").getBooleanValue("picked"));
        assertTrue(row("recipes", "code", "R802").getBooleanValue("picked"));
        JSONArray sheets = backend.printed.get(0);
        assertEquals(2, sheets.size());
        assertEquals("medicineGuidance", sheets.getJSONObject(1).getString("template"));
        // After a success the content is hidden. Scanning the same number again now finds nothing
        // left to pick.
        assertFalse(shown(m, R.id.contentLayout));
        enterAndWait(m, R.id.hospital_code_scan, "M801", "TP140");
        assertEquals("没有该门诊号待拣货的处方：M801", lastMessage());

        // the print icon reprints one recipe's sheet
        m.findViewById(R.id.print).performClick();
        // The print icon opens PatchworkZdd, which looks up a single recipe with TP142.
        PatchworkZdd p = nextOf(PatchworkZdd.class);
        enterAndWait(p, R.id.hospital_code_scan, "R899", "TP142");
        assertEquals("处方不存在：R899", lastMessage());
        enterAndWait(p, R.id.hospital_code_scan, "R801", "TP142");
        assertEquals("王芳", text(p, R.id.name));
        // The quantity text combines the dose count and the pack count.
        assertEquals("7贴14包", text(p, R.id.quantity));
        clickAndWait(p, R.id.confirmButton, "TP214");
        // The reprint is the second print job, so it is read with get(1).
        assertEquals("R801", backend.printed.get(1).getJSONObject(0).getString("sysRecipeCode"));
        assertFalse(shown(p, R.id.contentLayout));
    }

    /**
     * Registers shortages of two specification codes against the warehouse chosen in the spinner,
     * then reads them back in the history screen.
     */
    @Test
    public void shortagesAreRegisteredPerWarehouse() {
        MainActivity main = login("1001");
        OutOfStockScan o = openMenu(main, "缺货", OutOfStockScan.class);
        // The screen loads its warehouses with TP1021 when it opens. settle lets the reply fill
        // the spinner.
        waitFor(() -> backend.calls.contains("TP1021"));
        settle();
        Spinner store = o.findViewById(R.id.spinner_store);
        // The spinner holds one entry more than there are warehouses. Position 0 is not a
        // warehouse, so the scan below is refused until setSelection(1) picks the first one.
        assertEquals(backend.table("warehouses").size() + 1, store.getAdapter().getCount());
        enter((EditText) o.findViewById(R.id.hospital_code_scan), "G801");
        assertEquals("请选择仓库！", lastMessage());
        store.setSelection(1);
        // Runs the selection listener before the next scan.
        ShadowLooper.idleMainLooper();
        enterAndWait(o, R.id.hospital_code_scan, "G899", "TP1401");
        assertEquals("规格编码不存在：G899", lastMessage());
        enterAndWait(o, R.id.hospital_code_scan, "G803", "TP1401");
        // A known code that the chosen warehouse does not stock is refused, and the message names
        // the medicine.
        assertEquals("该仓库没有此药品：人参", lastMessage());
        enterAndWait(o, R.id.hospital_code_scan, "G801", "TP1401");
        enterAndWait(o, R.id.hospital_code_scan, "G802", "TP1401");
        // Each accepted code appends a row, so the second code scanned is row 1.
        assertEquals("当归", rowText(o, 1, R.id.med));
        // A code already in the list is refused without waiting for a call.
        enter((EditText) o.findViewById(R.id.hospital_code_scan), "G801");
        assertEquals("已存在该规格编码!", lastMessage());
        o.findViewById(R.id.confirmButton).performClick();
        // An empty count in any row is refused before saving.
        assertEquals("请填写缺货数量！", lastMessage());
        ((EditText) rows(o).getChildAt(0).findViewById(R.id.num)).setText("5");
        ((EditText) rows(o).getChildAt(2).findViewById(R.id.num)).setText("3");
        // TP1402 saves both rows. The message gives the number of kinds, and the counts are stored
        // as text, such as "5".
        clickAndWait(o, R.id.confirmButton, "TP1402");
        assertEquals("已登记缺货2种", lastMessage());
        assertFalse(shown(o, R.id.contentLayout));
        assertEquals("5", row("stockShortages", "standardCode", "G801").getString("registerNumber"));
        // Each shortage row carries the warehouse chosen in the spinner, here id 801.
        assertEquals(801, row("stockShortages", "standardCode", "G802").getIntValue("warehouseId"));

        // The history screen loads its rows with TP1403.
        o.findViewById(R.id.history).performClick();
        ScanHistory h = nextOf(ScanHistory.class);
        waitFor(() -> backend.calls.contains("TP1403"));
        settle();
        // Four children are two rows, each with its divider. The first row is the second code
        // registered, with its count of 3.
        assertEquals(4, rows(h).getChildCount());
        assertEquals("当归", rowText(h, 0, R.id.medicineName));
        assertEquals("3", rowText(h, 0, R.id.registerNumber));
    }

    /**
     * The first pickup of a recipe prints its tags by itself. A repeated pickup prints only when
     * the operator asks, with a count of 1 to 200.
     */
    @Test
    public void pickupPrintsTagsOnceThenOnRequest() {
        ReceiveMedScan r = openMenu(login("1001"), "领药扫描", ReceiveMedScan.class);
        // TP117 looks up the recipe. An unknown code is refused.
        enterAndWait(r, R.id.hospital_code_scan, "R899", "TP117");
        assertEquals("处方不存在：R899", lastMessage());
        for (String code : new String[]{"R801", "R802"}) {
            // A first pickup goes on to TP214. The tip confirms it, and the recipe is flagged
            // received.
            enterAndWait(r, R.id.hospital_code_scan, code, "TP214");
            assertEquals("已完成领药操作", text(r, R.id.tip));
            assertEquals(code, text(r, R.id.hospitalCode));
            assertTrue(row("recipes", "code", code).getBooleanValue("received"));
        }
        // There is one print job per recipe, and each uses the recipeTag template.
        assertEquals(2, backend.printed.size());
        assertEquals("recipeTag", backend.printed.get(1).getJSONObject(0).getString("template"));

        // a repeat pickup prints only when asked, with a count from 1 to 200
        enterAndWait(r, R.id.hospital_code_scan, "R801", "TP117");
        assertEquals("重复领药", text(r, R.id.tip));
        assertTrue(shown(r, R.id.printLayout));
        EditText count = r.findViewById(R.id.printEdit);
        count.setText("0");
        r.findViewById(R.id.tagPrintButton).performClick();
        // 0 is below the range and is refused.
        assertEquals("打印数量必须大于0", lastMessage());
        count.setText("201");
        r.findViewById(R.id.tagPrintButton).performClick();
        // 201 is above 200 and is refused. Neither refusal adds a print job, so the count stays at
        // 2.
        assertEquals("标签数量过多，请确认！", lastMessage());
        assertEquals(2, backend.printed.size());
        count.setText("3");
        clickAndWait(r, R.id.tagPrintButton, "TP214");
        // A count of 3 makes a third job holding three tags.
        assertEquals(3, backend.printed.get(2).size());
    }

    /**
     * Shelves recipes onto shelves of a matching type, then dispenses them by pickup number, which
     * clears or flags each recipe.
     */
    @Test
    public void recipesAreShelvedAndDispensedByPickupNumber() {
        MainActivity main = login("1001");
        MatchShelvesActivity s = openMenu(main, "处方上架", MatchShelvesActivity.class);
        enterAndWait(s, R.id.rcEdit, "R803", "TP59");
        // A voided recipe is refused at its TP59 lookup.
        assertEquals("处方已作废", lastMessage());
        enterAndWait(s, R.id.rcEdit, "R802", "TP59");
        enterAndWait(s, R.id.hjEdit, "S801", "TP57");
        // The shelf type does not match the recipe, so the message names the shelf's type. The
        // shelf field is then emptied so another shelf can be scanned.
        assertEquals("处方与货架类型不符：门诊货架", lastMessage());
        assertEquals("", text(s, R.id.hjEdit));
        // Both recipes fit S801. Each TP57 stores the shelf code on the recipe.
        for (String code : new String[]{"R801", "R804"}) {
            enterAndWait(s, R.id.rcEdit, code, "TP59");
            // The recipient name shown is the one that belongs to each recipe.
            assertEquals(code.equals("R801") ? "王芳" : "赵强", text(s, R.id.recipientNameText));
            enterAndWait(s, R.id.hjEdit, "S801", "TP57");
            assertEquals("处方" + code + "已上架到S801", lastMessage());
            assertEquals("S801", row("recipes", "code", code).getString("shelvesCode"));
        }

        // The dispensing screen looks up a pickup number with TP60 and shows its shelf and any
        // remark.
        TakeMedicineActivity t = openMenu(main, "中药材领药", TakeMedicineActivity.class);
        enterAndWait(t, R.id.tmEdit, "Q899", "TP60");
        assertEquals("取药号不存在：Q899", lastMessage());
        enterAndWait(t, R.id.tmEdit, "Q801", "TP60");
        assertEquals("S801", text(t, R.id.hjText));
        assertEquals("先煎：生石膏", text(t, R.id.other));
        ((EditText) t.findViewById(R.id.rcEdit)).setText("R802");
        t.findViewById(R.id.confirmButton).performClick();
        // A recipe code that does not belong to the pickup number is refused before TP58.
        assertEquals("处方号与取药单不匹配", lastMessage());
        ((EditText) t.findViewById(R.id.rcEdit)).setText("R801");
        clickAndWait(t, R.id.confirmButton, "TP58");
        assertEquals("处方R801已从S801发药", lastMessage());
        // Dispensing with TP58 clears the recipe's shelf code to null.
        assertNull(row("recipes", "code", "R801").get("shelvesCode"));
        enterAndWait(t, R.id.tmEdit, "Q802", "TP60");
        assertEquals("S802", text(t, R.id.hjText));
        // A pickup number without a remark hides remarkLayout.
        assertFalse(shown(t, R.id.remarkLayout));
        ((EditText) t.findViewById(R.id.rcEdit)).setText("R802");
        clickAndWait(t, R.id.confirmButton, "TP58");
        assertTrue(row("recipes", "code", "R802").getBooleanValue("taken"));
        enterAndWait(t, R.id.tmEdit, "Q801", "TP60");
        // A pickup number that has already been dispensed is refused at its lookup.
        assertEquals("处方已发药", lastMessage());
    }

    /**
     * The same field takes a shelf first, looked up with TP571, and then recipes, each checked
     * with TP572. Confirming saves them all with TP573.
     */
    @Test
    public void bulkShelvesSavesAShelfOfRecipes() {
        BulkShelves b = openMenu(login("1001"), "批量上架", BulkShelves.class);
        enterAndWait(b, R.id.rcEdit, "S899", "TP571");
        assertEquals("没有找到该货架：S899", lastMessage());
        enterAndWait(b, R.id.rcEdit, "S801", "TP571");
        assertEquals("门诊货架", text(b, R.id.shelfType));
        enterAndWait(b, R.id.rcEdit, "R801", "TP572");
        enterAndWait(b, R.id.rcEdit, "R804", "TP572");
        // A recipe already in the list is refused. So is a recipe whose type does not fit the
        // shelf, and neither one changes the count.
        enterAndWait(b, R.id.rcEdit, "R801", "TP572");
        assertEquals("该处方已在列表中", lastMessage());
        enterAndWait(b, R.id.rcEdit, "R802", "TP572");
        assertEquals("处方与货架类型不符", lastMessage());
        assertEquals("2", text(b, R.id.recipeCount));
        assertEquals(2, ((ListView) b.findViewById(R.id.drlist)).getAdapter().getCount());
        // After saving, both recipes carry the shelf code and the shelf field is emptied for the
        // next shelf.
        clickAndWait(b, R.id.confirmButton, "TP573");
        assertEquals("保存成功", lastMessage());
        assertEquals("S801", row("recipes", "code", "R804").getString("shelvesCode"));
        assertEquals("S801", row("recipes", "code", "R801").getString("shelvesCode"));
        assertEquals("", text(b, R.id.shelfCode));
    }

    /**
     * Camera results feed the same flow as typed codes. Leaving with unsaved rows asks for
     * confirmation first.
     */
    @Test
    public void bulkShelvesTakesCameraScansAndGuardsUnsavedRows() {
        BulkShelves b = openMenu(login("1001"), "批量上架", BulkShelves.class);
        b.findViewById(R.id.scan_btn).performClick();
        // The scan button starts an activity for a result. Both replies below are sent through
        // this one intent.
        Intent scan = shadowOf(b).getNextStartedActivityForResult().intent;
        // The first result is a shelf code. The test waits until any further backend call has been
        // made.
        int before = backend.calls.size();
        shadowOf(b).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "S802"));
        waitFor(() -> backend.calls.size() > before);
        settle();
        assertEquals("S802", text(b, R.id.shelfCode));
        // Once a shelf is set, the next result is handled as a recipe.
        shadowOf(b).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "R802"));
        waitFor(() -> backend.calls.contains("TP572"));
        settle();
        assertEquals("1", text(b, R.id.recipeCount));

        b.findViewById(R.id.backImage).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("存在未保存的数据，是否强制退出？", shadowOf(dialog).getMessage().toString());
        // The negative button keeps the screen open with its rows.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(b.isFinishing());
        b.findViewById(R.id.backImage).performClick();
        // The positive button finishes the screen despite the unsaved row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(b.isFinishing());
    }

    /**
     * A count that is not a number gets the same message as 0.
     */
    @Test
    public void pickupRefusesACountThatIsNotANumber() {
        ReceiveMedScan r = openMenu(login("1001"), "领药扫描", ReceiveMedScan.class);
        enterAndWait(r, R.id.hospital_code_scan, "R801", "TP214");
        enterAndWait(r, R.id.hospital_code_scan, "R801", "TP117");
        assertTrue(shown(r, R.id.printLayout));
        ((EditText) r.findViewById(R.id.printEdit)).setText("abc");
        r.findViewById(R.id.tagPrintButton).performClick();
        assertEquals("打印数量必须大于0", lastMessage());
        // Only the job printed by the first pickup exists.
        assertEquals(1, backend.printed.size());
    }

    /**
     * A recipe code set into the field without its TP59 lookup cannot be shelved, and that recipe
     * keeps no shelf code.
     */
    @Test
    public void shelvingANewRecipeNeedsItsLookup() {
        MatchShelvesActivity s = openMenu(login("1001"), "处方上架", MatchShelvesActivity.class);
        enterAndWait(s, R.id.rcEdit, "R801", "TP59");
        enterAndWait(s, R.id.hjEdit, "S801", "TP57");
        assertEquals("处方R801已上架到S801", lastMessage());
        ((EditText) s.findViewById(R.id.rcEdit)).setText("R804");
        // The shelf scan is refused because R804 was never looked up. The earlier lookup of R801
        // does not count for it.
        scan(s, R.id.hjEdit, "S801");
        assertEquals("请先根据处方号进行相应的查询!", lastMessage());
        assertNull(row("recipes", "code", "R804").get("shelvesCode"));
    }
}
