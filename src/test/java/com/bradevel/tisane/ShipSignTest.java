/*
 * Exercises shipping and signing of delivery orders against the test backend. ShipManage loads an
 * order when its number is scanned and marks recipes when their codes are scanned into the same
 * field. Confirming with unscanned recipes opens a modal: its continue button returns to scanning,
 * and its force button ships only the scanned recipes. With the DELIVERY_BY_RECIPE flag off,
 * confirm ships the whole loaded order. SignScan works the same way for receiving a shipped order,
 * and results are read from labels, row containers and the shipped and received flags of the
 * recipes table.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.DeliveryHistory;
import com.bradevel.tisane.view.ShipManage;
import com.bradevel.tisane.view.ShipManageDetail;
import com.bradevel.tisane.view.ShipManageHistory;
import com.bradevel.tisane.view.SignScan;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** 配送管理扫码 (ShipManage with its history and detail) and 签收 (SignScan with DeliveryHistory). */
public class ShipSignTest extends AppTestBase {

    /**
     * Looks up a recipe row in the backend by code so that its flags can be checked after a call.
     */
    private JSONObject recipe(String code) {
        return backend.find("recipes", "code", code);
    }

    /**
     * Clicks and then calls settle(), so the caller asserts only after the click's effects have
     * been waited for.
     */
    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** The rows a ListViewWrapper shows (a row and a divider each). */
    private static LinearLayout rows(Activity a) {
        // Child counts are twice the number of rows: 6 means three recipes and 4 means two orders.
        return (LinearLayout) ((ScrollView) a.findViewById(R.id.requisitionList)).getChildAt(0);
    }

    @Test
    public void shipsScannedRecipesAndShowsTheHistory() {
        ShipManage ship = openMenu(login("1001"), "配送管理扫码", ShipManage.class);
        assertEquals(View.GONE, ship.findViewById(R.id.contentLayout).getVisibility());
        // Scanning the order number shows the content; order 9001 holds R906, R907 and R908.
        scan(ship, R.id.hospital_code_scan, "9001");
        assertEquals(View.VISIBLE, ship.findViewById(R.id.contentLayout).getVisibility());
        assertEquals("医院：市一院", text(ship, R.id.hospitalName));
        assertEquals("状态：待发货", text(ship, R.id.stateName));
        assertEquals(6, rows(ship).getChildCount());
        scan(ship, R.id.hospital_code_scan, "R906");
        scan(ship, R.id.hospital_code_scan, "R907");
        // Scanning R906 twice still gives 已发货：2, and each scanned row shows its scan_suc mark.
        scan(ship, R.id.hospital_code_scan, "R906");
        assertEquals("a re-scan counts once", "已发货：2", text(ship, R.id.shippedNum));
        assertEquals("未发货：1", text(ship, R.id.unShippedNum));
        assertEquals("R906", ((TextView) rows(ship).getChildAt(0).findViewById(R.id.recipeCode)).getText().toString());
        assertEquals(View.VISIBLE, rows(ship).getChildAt(0).findViewById(R.id.scan_suc).getVisibility());

        // R908 is left unscanned: the modal lists it, 强制提交 ships the scanned two
        click(ship, R.id.confirmButton);
        assertEquals("注意有1张处方未扫描!", text(ship, R.id.modal_title));
        click(ship, R.id.forceButton);
        // TP1233 is the backend call that ships only the scanned recipes; after it the modal is
        // gone, R908 stays unshipped and the content hides again.
        assertTrue(backend.calls.contains("TP1233"));
        assertNull(ship.findViewById(R.id.modal_title));
        assertTrue(recipe("R906").getBooleanValue("shipped") && recipe("R907").getBooleanValue("shipped"));
        assertFalse(recipe("R908").getBooleanValue("shipped"));
        assertEquals(View.GONE, ship.findViewById(R.id.contentLayout).getVisibility());

        click(ship, R.id.history);
        ShipManageHistory history = nextOf(ShipManageHistory.class);
        settle();
        assertEquals("9001 and 9003", 4, rows(history).getChildCount());
        View row = rows(history).getChildAt(0);
        assertEquals("9001", ((TextView) row.findViewById(R.id.invoice)).getText().toString());
        assertEquals("部分发货", ((TextView) row.findViewById(R.id.stateName)).getText().toString());
        row.performClick();
        ShipManageDetail detail = nextOf(ShipManageDetail.class);
        assertEquals("已发货：2", text(detail, R.id.shippedNum));
        assertEquals("配送点：城东站", text(detail, R.id.deliveryPoint));
        assertEquals(6, rows(detail).getChildCount());
    }

    @Test
    public void shipManageChecksOrdersRecipesAndTheWholeOrderFlow() {
        // without DELIVERY_BY_RECIPE the loaded order is shipped whole (TP 123)
        backend.find("employees", "code", "1001").getJSONObject("flags").put("DELIVERY_BY_RECIPE", "N");
        ShipManage ship = openMenu(login("1001"), "配送管理扫码", ShipManage.class);
        click(ship, R.id.confirmButton);
        // Confirming with no order loaded only shows a prompt.
        assertEquals("请先扫描发货单号", lastMessage());
        scan(ship, R.id.hospital_code_scan, "9999");
        assertEquals("发货单不存在：9999", lastMessage());
        scan(ship, R.id.hospital_code_scan, "9002");
        click(ship, R.id.confirmButton);
        assertTrue(backend.calls.contains("TP123"));
        assertTrue(recipe("R909").getBooleanValue("shipped") && recipe("R910").getBooleanValue("shipped"));
        assertEquals("发货成功，共2张处方", lastMessage());
        // An order that is fully shipped cannot be loaded again.
        scan(ship, R.id.hospital_code_scan, "9002");
        assertEquals("发货单已全部发货", lastMessage());

        // the whole order holds R908, whose state cannot ship: nothing is shipped
        scan(ship, R.id.hospital_code_scan, "9001");
        click(ship, R.id.confirmButton);
        // Shipping the whole order checks every recipe in it, and one recipe in the wrong state
        // blocks all of them, so R906 stays unshipped.
        assertEquals("处方状态不符合：R908", lastMessage());
        assertFalse(recipe("R906").getBooleanValue("shipped"));
    }

    @Test
    public void shipManageRejectsRecipesOutsideTheOrderOrInTheWrongState() {
        ShipManage ship = openMenu(login("1001"), "配送管理扫码", ShipManage.class);
        scan(ship, R.id.hospital_code_scan, "9001");
        click(ship, R.id.confirmButton);
        // continueButton closes the modal and keeps the loaded order open for more scanning.
        click(ship, R.id.continueButton);
        assertNull(ship.findViewById(R.id.modal_title));
        scan(ship, R.id.hospital_code_scan, "R908");
        // R908 belongs to the order but its state blocks shipping, and R999 is outside the order;
        // neither one counts as shipped.
        assertEquals("处方状态不符合", lastMessage());
        scan(ship, R.id.hospital_code_scan, "R999");
        assertEquals("处方不在发货单中", lastMessage());
        assertEquals("已发货：0", text(ship, R.id.shippedNum));
        // with nothing scanned, forcing sends nothing
        click(ship, R.id.confirmButton);
        click(ship, R.id.forceButton);
        // Forcing with no scanned recipes is refused before any TP1233 call is made.
        assertEquals("请先扫描处方号", lastMessage());
        assertFalse(backend.calls.contains("TP1233"));
    }

    @Test
    public void signsTheScannedRecipesOfAShippedOrder() {
        SignScan sign = openMenu(login("1001"), "签收", SignScan.class);
        assertEquals(View.INVISIBLE, sign.findViewById(R.id.content_layout).getVisibility());
        // The signing screen starts INVISIBLE, not GONE, and then shows order 9003, which holds
        // R911 and R912.
        scan(sign, R.id.recipeCode, "9003");
        assertEquals(View.VISIBLE, sign.findViewById(R.id.content_layout).getVisibility());
        assertEquals("9003", text(sign, R.id.reqCode));
        assertEquals("内科", text(sign, R.id.userName));
        assertEquals("已发货", text(sign, R.id.stateName));
        ListView list = (ListView) sign.findViewById(R.id.requisitionList);
        assertEquals(2, list.getAdapter().getCount());
        scan(sign, R.id.recipeCode, "R911");
        scan(sign, R.id.recipeCode, "R912");
        scan(sign, R.id.recipeCode, "R911");
        assertEquals("a re-scan counts once", "已签收：2", text(sign, R.id.shippedNum));
        assertEquals("未签收：0", text(sign, R.id.unShippedNum));
        click(sign, R.id.confirmButton);
        assertEquals("签收成功，共2张处方", lastMessage());
        assertTrue(recipe("R911").getBooleanValue("received") && recipe("R912").getBooleanValue("received"));
        // After signing, the content hides again, and the history then lists one record, now 已签收.
        assertEquals(View.INVISIBLE, sign.findViewById(R.id.content_layout).getVisibility());

        click(sign, R.id.req);
        DeliveryHistory history = nextOf(DeliveryHistory.class);
        settle();
        ListView records = (ListView) history.findViewById(R.id.requisitionList);
        assertEquals(1, records.getAdapter().getCount());
        assertEquals("已签收", ((JSONObject) records.getAdapter().getItem(0)).getString("stateName"));
    }

    @Test
    public void signScanChecksOrdersAndSavesOnlyScannedRecipes() {
        SignScan sign = openMenu(login("1001"), "签收", SignScan.class);
        scan(sign, R.id.recipeCode, "9999");
        assertEquals("发货单不存在：9999", lastMessage());
        scan(sign, R.id.recipeCode, "9002");
        // 9002 has not been shipped, so it cannot be signed.
        assertEquals("发货单未发货", lastMessage());
        scan(sign, R.id.recipeCode, "9003");
        scan(sign, R.id.recipeCode, "R906");
        assertEquals("处方不在发货单中", lastMessage());

        click(sign, R.id.confirmButton);
        assertEquals("注意有2张处方未扫描!", text(sign, R.id.modal_title));
        // With two unscanned recipes the modal warns of 2; after R912 is scanned it warns of 1,
        // and force saves only R912.
        click(sign, R.id.continueButton);
        scan(sign, R.id.recipeCode, "R912");
        click(sign, R.id.confirmButton);
        assertEquals("注意有1张处方未扫描!", text(sign, R.id.modal_title));
        click(sign, R.id.forceButton);
        assertTrue(recipe("R912").getBooleanValue("received"));
        assertFalse(recipe("R911").getBooleanValue("received"));
        scan(sign, R.id.recipeCode, "9003");
        // Reloading 9003 shows it as partly signed, with one recipe in its list.
        assertEquals("部分签收", text(sign, R.id.stateName));
        assertEquals(1, ((ListView) sign.findViewById(R.id.requisitionList)).getAdapter().getCount());
    }
}
