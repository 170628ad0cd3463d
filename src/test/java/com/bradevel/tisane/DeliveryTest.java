/*
 * Tests the 上架, 配送, 配送扫描, 快递 and 接方 screens. Each test scans recipe or label codes into a field,
 * taps a confirm button where there is one, and checks lastMessage, view text, the backend request
 * names in backend.calls and the recipe records from backend.find. 上架 and 配送 share
 * DeliverAndReceiveActivity, and the menu entry that opens it decides its title and what a confirm
 * does. Refusals are checked to leave lists, fields and call counts as they were.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.DeliverAndReceiveActivity;
import com.bradevel.tisane.view.DeliveryHistory;
import com.bradevel.tisane.view.DeliveryScan;
import com.bradevel.tisane.view.ExpressDelivery;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.ReceiveBillActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 上架/配送, 配送扫描, 快递 and 接方. */
public class DeliveryTest extends AppTestBase {

    /**
     * Looks up a recipe record by code so its shelved, delivered, express, carry and boilType
     * flags can be asserted.
     */
    private JSONObject recipe(String code) {
        return backend.find("recipes", "code", code);
    }

    @SuppressWarnings("unchecked")
    private static String rowCode(ListView list, int i) {
        // Each list item is a Map whose "rc" entry holds the recipe code; the unchecked cast
        // relies on that item type.
        return (String) ((Map<String, Object>) list.getAdapter().getItem(i)).get("rc");
    }

    @Test
    public void shelvesThenDeliversScannedLabels() throws Exception {
        MainActivity main = login("1001");
        DeliverAndReceiveActivity shelf = openMenu(main, "上架", DeliverAndReceiveActivity.class);
        assertEquals("上架", text(shelf, R.id.titleText));
        scan(shelf, R.id.rcEdit, "R901");
        scan(shelf, R.id.rcEdit, "R902");
        ListView list = (ListView) shelf.findViewById(R.id.drlist);
        assertEquals("2", text(shelf, R.id.recipeCount));
        // Rows keep scan order, so the second scan, R902, is at position 1.
        assertEquals("R902", rowCode(list, 1));
        scan(shelf, R.id.rcEdit, "R999");
        assertEquals("处方不存在：R999", lastMessage());
        // Confirming sends TP52, clears the list to a count of 0, and marks both recipes shelved
        // by user 1.
        tap(shelf, R.id.confirmButton);
        assertTrue(backend.calls.contains("TP52"));
        assertEquals("保存成功", lastMessage());
        assertEquals("0", text(shelf, R.id.recipeCount));
        assertTrue(recipe("R901").getBooleanValue("shelved") && recipe("R902").getBooleanValue("shelved"));
        assertEquals(1, recipe("R901").getIntValue("shelvedBy"));

        // The same activity class opened from 配送 shows another title and, on confirm, sends TP49
        // and TP50.
        DeliverAndReceiveActivity deliver = openMenu(main, "配送", DeliverAndReceiveActivity.class);
        assertEquals("配送", text(deliver, R.id.titleText));
        scan(deliver, R.id.rcEdit, "R901");
        scan(deliver, R.id.rcEdit, "R904");
        assertEquals("2", text(deliver, R.id.recipeCount));
        tap(deliver, R.id.confirmButton);
        assertTrue(backend.calls.contains("TP49") && backend.calls.contains("TP50"));
        assertTrue(recipe("R901").getBooleanValue("delivered") && recipe("R904").getBooleanValue("delivered"));
        // R905 was never scanned here, so it stays undelivered.
        assertFalse(recipe("R905").getBooleanValue("delivered"));
    }

    @Test
    public void deliverListRejectsRepeatsWrongStatesAndVoidedRecipes() throws Exception {
        MainActivity main = login("1001");
        DeliverAndReceiveActivity deliver = openMenu(main, "配送", DeliverAndReceiveActivity.class);
        int calls = backend.calls.size();
        scan(deliver, R.id.rcEdit, "");
        tap(deliver, R.id.confirmButton);
        // An empty scan and a confirm with an empty list leave the request count unchanged.
        assertEquals("an empty field or list sends nothing", calls, backend.calls.size());

        scan(deliver, R.id.rcEdit, "R904");
        scan(deliver, R.id.rcEdit, "R904");
        assertEquals("该处方已在列表中", lastMessage());
        scan(deliver, R.id.rcEdit, "R901");
        // A recipe that is not shelved is refused, so after R905 the list holds R904 and R905,
        // giving the count of 2.
        assertEquals("处方未上架：R901", lastMessage());
        scan(deliver, R.id.rcEdit, "R905");
        assertEquals("2", text(deliver, R.id.recipeCount));
        // a voided recipe drops the whole list
        scan(deliver, R.id.rcEdit, "R903");
        assertEquals("处方已作废", lastMessage());
        assertEquals("0", text(deliver, R.id.recipeCount));
        assertEquals(0, ((ListView) deliver.findViewById(R.id.drlist)).getAdapter().getCount());

        // a delivered recipe cannot be delivered again
        scan(deliver, R.id.rcEdit, "R904");
        tap(deliver, R.id.confirmButton);
        // Once delivered, R904 is refused on the next scan and the list stays empty.
        scan(deliver, R.id.rcEdit, "R904");
        assertEquals("处方已配送：R904", lastMessage());
        assertEquals("0", text(deliver, R.id.recipeCount));
    }

    @Test
    public void deliveryScanShowsTheRecipientAndOpensTheHistory() {
        DeliveryScan scan = openMenu(login("1001"), "配送扫描", DeliveryScan.class);
        assertEquals("张三", text(scan, R.id.character));
        View content = scan.findViewById(R.id.contentLayout);
        // The recipient block stays hidden until a label is found.
        assertEquals(View.GONE, content.getVisibility());
        scan(scan, R.id.hospital_code_scan, "L901");
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals("孙九一", text(scan, R.id.name));
        assertEquals("L901", text(scan, R.id.medCode));
        scan(scan, R.id.hospital_code_scan, "L902");
        assertEquals("孙九二", text(scan, R.id.name));
        // Unknown and voided labels leave the last good result, L902, on screen.
        scan(scan, R.id.hospital_code_scan, "L999");
        assertEquals("标签码不存在：L999", lastMessage());
        scan(scan, R.id.hospital_code_scan, "L903");
        assertEquals("处方已作废", lastMessage());
        assertEquals("L902", text(scan, R.id.medCode));

        scan.findViewById(R.id.history).performClick();
        nextOf(DeliveryHistory.class);
        settle();
        // Opening DeliveryHistory sends TP125 once it settles.
        assertTrue(backend.calls.contains("TP125"));
    }

    @Test
    public void expressRegistersARecipeAndPrintsItsBill() {
        ExpressDelivery express = openMenu(login("1001"), "快递", ExpressDelivery.class);
        scan(express, R.id.code_scan, "R901");
        assertTrue(recipe("R901").getBooleanValue("express"));
        // A single scan registers the recipe for express and prints one batch, and its print job
        // is marked done.
        assertEquals(1, backend.printed.size());
        assertEquals("R901", backend.printed.get(0).getJSONObject(0).getString("sysRecipeCode"));
        assertTrue(backend.find("printJobs", "recipeCode", "R901").getBooleanValue("done"));

        // the camera's result is searched as well
        express.findViewById(R.id.scan_image).performClick();
        ShadowActivity shadow = shadowOf(express);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // The camera screen is started for a result, and its "result" extra of R902 is handled the
        // same way as a typed scan.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", "R902"));
        settle();
        assertTrue(recipe("R902").getBooleanValue("express"));
        assertEquals(2, backend.printed.size());

        scan(express, R.id.code_scan, "R901");
        assertEquals("该处方已登记快递", lastMessage());
        scan(express, R.id.code_scan, "R999");
        assertEquals("处方不存在：R999", lastMessage());
        // Repeated and unknown codes print nothing, so the print count stays at 2.
        assertEquals(2, backend.printed.size());
    }

    @Test
    public void receiveBillSavesCarryAndProcessing() throws Exception {
        ReceiveBillActivity bill = openMenu(login("1001"), "接方", ReceiveBillActivity.class);
        Spinner ps = (Spinner) bill.findViewById(R.id.psSpinner), jg = (Spinner) bill.findViewById(R.id.jgSpinner);
        scan(bill, R.id.rcEdit, "R901");
        assertEquals("R901", text(bill, R.id.rcText));
        assertEquals("孙九一", text(bill, R.id.recipientNameText));
        assertEquals("13900000901", text(bill, R.id.phoneText));
        assertEquals("3帖", text(bill, R.id.packagePasteText));
        tap(bill, R.id.confirmButton);
        // No delivery method is chosen yet, so the save is refused.
        assertEquals("请选择配送方式", lastMessage());
        ps.setSelection(1);
        tap(bill, R.id.confirmButton);
        assertEquals("保存成功", lastMessage());
        assertEquals(1, recipe("R901").getIntValue("carry"));
        // Picking position 1 saves carry as 1; with jg left unchanged, boilType is saved as 2, and
        // the form then clears.
        assertEquals(2, recipe("R901").getIntValue("boilType"));
        assertEquals("", text(bill, R.id.rcText));

        // the recipe's own choices are preselected
        scan(bill, R.id.rcEdit, "R902");
        // A recipe with saved choices opens with them selected: position 2 for delivery and
        // position 1 for processing.
        assertEquals(2, ps.getSelectedItemPosition());
        assertEquals(1, jg.getSelectedItemPosition());
        tap(bill, R.id.confirmButton);
        assertTrue(recipe("R902").getBooleanValue("billReceived"));

        // a received bill asks before it is changed; 取消 clears it
        scan(bill, R.id.rcEdit, "R901");
        // Scanning a recipe whose bill was already received asks before it is changed, with its
        // saved delivery choice already selected.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您是否需要修改处方？", shadowOf(dialog).getMessage().toString());
        assertEquals(1, ps.getSelectedItemPosition());
        // The negative button drops the loaded recipe, so the next confirm has nothing to send.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("", text(bill, R.id.rcText));
        int calls = backend.calls.size();
        tap(bill, R.id.confirmButton);
        assertEquals("nothing loaded, nothing sent", calls, backend.calls.size());

        scan(bill, R.id.rcEdit, "R903");
        assertEquals("处方已作废", lastMessage());
        scan(bill, R.id.rcEdit, "R999");
        assertEquals("处方不存在：R999", lastMessage());
    }
}
