/*
 * Drives the outbound and inbound order screens under Robolectric, going from login through the
 * menu to each screen and taking the next started activity from nextOf. A step that waits on the
 * backend is followed by settle() before its message, view text or backend table is checked. A
 * check the screen makes by itself is asserted straight after the click. openOutOrder and scanSpec
 * chain the outbound screens: pharmacy scan, order list, then one line editor per spec scan, whose
 * submit or delete hands control to a new order screen.
 */
package com.bradevel.tisane;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.MedDetailActivity;
import com.bradevel.tisane.view.WarehouseOrderActivity;
import com.bradevel.tisane.view.WarehouseOrderDetialActivity;
import com.bradevel.tisane.view.WarehouseOutOrderActivity;
import com.bradevel.tisane.view.WarehouseOutOrderDetailActivity;
import com.bradevel.tisane.view.WarehouseOutOrderDrugstoreActivity;
import com.bradevel.tisane.vo.MedicineDetail;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.bradevel.tisane.WarehouseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Outbound orders to a pharmacy, inbound orders (stock-in), and the unused MedDetailActivity. */
public class WarehouseOrderTest extends AppTestBase {

    /**
     * Logs in as employee 1001 and, before entering the wanted pharmacy, checks that the unknown
     * code YF9999 gets a message and no new screen, so every outbound test also covers that
     * refusal.
     */
    WarehouseOutOrderActivity openOutOrder(String pharmacy) {
        WarehouseOutOrderDrugstoreActivity d = openMenu(login("1001"), "出库扫码", WarehouseOutOrderDrugstoreActivity.class);
        EditText number = d.findViewById(R.id.warehouse_number);
        enter(number, "YF9999");
        settle();
        assertEquals("药房不存在：YF9999", lastMessage());
        enter(number, pharmacy);
        return nextOf(WarehouseOutOrderActivity.class);
    }

    /**
     * Enters the spec code on the order screen and returns the line editor it starts; the code
     * must exist, since an unknown one only gives a message, as ST9999 shows below.
     */
    WarehouseOutOrderDetailActivity scanSpec(WarehouseOutOrderActivity o, String code) {
        enter((EditText) o.findViewById(R.id.standardCode), code);
        return nextOf(WarehouseOutOrderDetailActivity.class);
    }

    @Test
    public void outboundOrderCollectsTwoSpecsAndIsSaved() {
        WarehouseOutOrderActivity o = openOutOrder("YF1001");
        assertEquals("饮片药房", text(o, R.id.warehouseName));
        enter((EditText) o.findViewById(R.id.standardCode), "ST9999");
        settle();
        assertEquals("规格编码不存在：ST9999", lastMessage());

        WarehouseOutOrderDetailActivity d = scanSpec(o, "ST1001");
        assertEquals("党参 统片 kg", text(d, R.id.medicineName) + " " + text(d, R.id.standardName) + " " + text(d, R.id.unit));
        // The quick-pick button with text 5 fills the quantity, and submit closes the editor, so
        // the order screen is taken again from nextOf and its counter reads one line.
        findByText(d.findViewById(R.id.butontable), "5").performClick();
        d.findViewById(R.id.submit).performClick();
        o = nextOf(WarehouseOutOrderActivity.class);
        assertEquals("1", text(o, R.id.listSize));
        d = scanSpec(o, "ST1003");
        ((EditText) d.findViewById(R.id.quantity)).setText("2.5");
        d.findViewById(R.id.submit).performClick();
        o = nextOf(WarehouseOutOrderActivity.class);
        assertEquals("饮片药房", text(o, R.id.warehouseName));
        ListView list = o.findViewById(R.id.medicineDetail);
        // Row 0 shows the later spec ST1003, so the list puts the newest line first.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("白术生白术 2.5kg", ((TextView) row.findViewById(R.id.medicineConcatName)).getText() + " "
                + ((TextView) row.findViewById(R.id.quantityUnit)).getText());

        // Submitting sends the whole order: the screen's count drops to 0 and the first saved
        // order is found under id 1 in outOrders.
        o.findViewById(R.id.submit).performClick();
        settle();
        assertEquals("保存成功", lastMessage());
        assertEquals("0", text(o, R.id.listSize));
        JSONObject saved = backend.find("outOrders", "id", 1);
        assertEquals(1001, saved.getIntValue("drugstoreId"));
        // Detail 1 is the earlier ST1001 line with its 5 kg, so the saved details keep the list's
        // newest-first order.
        JSONArray details = saved.getJSONArray("details");
        assertEquals("1001 5 kg", details.getJSONObject(1).getString("standardId") + " "
                + details.getJSONObject(1).getString("quantity") + " " + details.getJSONObject(1).getString("quantityUnit"));
    }

    @Test
    public void outboundLineEditorChecksTheQuantityAndEditsOrDeletesALine() {
        WarehouseOutOrderActivity o = openOutOrder("YF1002");
        o.findViewById(R.id.submit).performClick();
        assertEquals("请先申请药品", lastMessage());
        WarehouseOutOrderDetailActivity d = scanSpec(o, "ST1001");
        // a pharmacy of packs: its unit and quick picks
        assertEquals("包", text(d, R.id.unit));
        for (String b : new String[]{"350", "700", "5"}) {
            assertNotNull(findByText(d.findViewById(R.id.butontable), b));
        }
        assertEquals(View.INVISIBLE, d.findViewById(R.id.delete).getVisibility());
        EditText quantity = d.findViewById(R.id.quantity);
        // 0.00 is refused as not above zero and 3. fails the format check; both messages come with
        // no settle() in between.
        quantity.setText("0.00");
        d.findViewById(R.id.submit).performClick();
        assertEquals("数量必须大于0", lastMessage());
        quantity.setText("3.");
        d.findViewById(R.id.submit).performClick();
        assertEquals("请输入正确的数量格式", lastMessage());
        // The 700 quick pick replaces the refused text, and that value is what the line keeps, as
        // the rescan below shows.
        findByText(d.findViewById(R.id.butontable), "700").performClick();
        d.findViewById(R.id.submit).performClick();
        o = nextOf(WarehouseOutOrderActivity.class);

        // scanning a spec already on the order edits its line
        d = scanSpec(o, "ST1001");
        assertEquals("700", text(d, R.id.quantity));
        assertEquals(View.VISIBLE, d.findViewById(R.id.delete).getVisibility());
        d.findViewById(R.id.delete).performClick();
        // Confirming the dialog deletes the line; since the order was never submitted, outOrders
        // still has no id 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        o = nextOf(WarehouseOutOrderActivity.class);
        assertEquals("0", text(o, R.id.listSize));
        assertNull(backend.find("outOrders", "id", 1));
    }

    @Test
    public void inboundOrderTakesScannedCasesIntoStock() {
        // The one scan field takes both the order code and then the case codes of that order.
        WarehouseOrderActivity o = openMenu(login("1001"), "入库单", WarehouseOrderActivity.class);
        EditText scan = o.findViewById(R.id.order_code_scan);
        enter(scan, "RK9999");
        settle();
        assertEquals("入库单不存在：RK9999", lastMessage());
        // GY1001 loads order RK1001, the same order that scanning RK1001 itself loads in the other
        // inbound test.
        enter(scan, "GY1001");
        settle();
        assertEquals("RK1001 中药材一号库", text(o, R.id.order_code) + " " + text(o, R.id.warehouse_name));
        for (String c : new String[]{"XM1001", "XM1001", "XM1002"}) {
            enter(scan, c);
            settle();
        }
        assertEquals("3 70 2", totals(o));

        // a case not on the order is added only once confirmed, with a warning
        enter(scan, "XM1003");
        settle();
        // Declining leaves the totals as they were; after the positive button they become 4 cases,
        // 70 + 10 = 80 and a third line.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("3 70 2", totals(o));
        enter(scan, "XM1003");
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("4 80 3", totals(o));
        ListView list = o.findViewById(R.id.medicine_list);
        assertEquals(View.VISIBLE, list.getAdapter().getView(position(list, "ST1002"), null, list).findViewById(R.id.warn).getVisibility());

        // removing the 党参 统片 line in its detail screen
        list.performItemClick(null, position(list, "ST1001"), 0);
        WarehouseOrderDetialActivity detail = nextOf(WarehouseOrderDetialActivity.class);
        ListView lines = detail.findViewById(R.id.detail_list);
        View line = lines.getAdapter().getView(0, null, lines);
        assertEquals("B1011 2 50", ((TextView) line.findViewById(R.id.batch_number)).getText() + " "
                + ((TextView) line.findViewById(R.id.detail_case)).getText() + " " + ((TextView) line.findViewById(R.id.detail_weight)).getText());
        // Deleting the B1011 line in the detail screen also changes the order screen: 4 − 2 = 2
        // cases and 80 − 50 = 30 over the 2 lines left.
        line.findViewById(R.id.del).performClick();
        settle();
        assertEquals(0, lines.getAdapter().getCount());
        assertEquals("2 30 2", totals(o));

        // Submit stocks the order in: totals reset, the order's state becomes 1, the 20 and the 10
        // left after the removal appear in stock as batches B1013 and B1012, and the removed B1011
        // is not stocked.
        o.findViewById(R.id.submit).performClick();
        settle();
        assertEquals("0 0 0", totals(o));
        assertEquals(1, backend.find("warehouseOrders", "id", 1001).getIntValue("state"));
        JSONObject added = backend.find("stock", "batchNumber", "B1013");
        assertEquals("1001 20 1", added.getString("warehouseId") + " " + added.getString("quantity") + " " + added.getString("cases"));
        assertEquals("10", backend.find("stock", "batchNumber", "B1012").getBigDecimal("quantity").stripTrailingZeros().toPlainString());
        assertNull(backend.find("stock", "batchNumber", "B1011"));
        enter(scan, "RK1001");
        settle();
        assertEquals("入库单已入库", lastMessage());
    }

    @Test
    public void inboundOrderNeedsAnOrderAndACase() {
        WarehouseOrderActivity o = openMenu(login("1001"), "入库单", WarehouseOrderActivity.class);
        EditText scan = o.findViewById(R.id.order_code_scan);
        o.findViewById(R.id.submit).performClick();
        assertEquals("请先扫描入库订单", lastMessage());
        // RK1002 is already stocked, so it is refused and the screen stays empty until RK1001
        // loads.
        enter(scan, "RK1002");
        settle();
        assertEquals("入库单已入库", lastMessage());
        enter(scan, "RK1001");
        settle();
        o.findViewById(R.id.submit).performClick();
        assertEquals("请先扫描药品", lastMessage());
        enter(scan, "XM9999");
        settle();
        assertEquals("药品条码不存在：XM9999", lastMessage());
        assertEquals("0 0 0", totals(o));
    }

    /** MedDetailActivity: nothing in the app starts it; it returns the quantities typed per row. */
    @Test
    public void medDetailReturnsTheTypedQuantities() {
        // Two rows of spec ST1001, batches B1001 and B1002, are passed as the "detail" extra in
        // JSON text; row 0 also carries a case count of 5 and row 1 a quantity of 1.
        JSONArray rows = new JSONArray();
        for (String batch : new String[]{"B1001", "B1002"}) {
            rows.add(new JSONObject().fluentPut("standardKey", "ST1001").fluentPut("medicineName", "党参").fluentPut("standardName", "统片")
                    .fluentPut("manufacturingEnterprise", "甘肃饮片厂").fluentPut("producingArea", "甘肃").fluentPut("price", "12.5")
                    .fluentPut("stockValue", "30").fluentPut("batchNumber", batch).fluentPut("makeDate", "2020-01-01"));
        }
        rows.getJSONObject(0).put("caseQuantity", "5");
        rows.getJSONObject(1).put("quantity", "1");
        MedDetailActivity m = Robolectric.buildActivity(MedDetailActivity.class,
                new Intent(app, MedDetailActivity.class).putExtra("detail", rows.toJSONString())).setup().get();
        assertEquals("党参 统片", text(m, R.id.medName) + " " + text(m, R.id.sta));
        android.view.ViewGroup list = m.findViewById(R.id.medList);
        ((EditText) list.getChildAt(0).findViewById(R.id.weight)).setText("2.5");
        // The back image finishes with a result whose weightList and caseList map row position to
        // value: row 0 gives the typed 2.5 and its 5 cases, row 1 gives 1 in both, and medKey is
        // the rows' spec.
        m.findViewById(R.id.backImage).performClick();
        Intent result = shadowOf(m).getResultIntent();
        assertEquals("{0=2.5, 1=1} {0=5, 1=1} ST1001", result.getStringExtra("weightList") + " "
                + result.getStringExtra("caseList") + " " + result.getStringExtra("medKey"));
    }

    /**
     * Joins cases, weight and line count with spaces, e.g. "3 70 2" for three cases weighing 70
     * over two lines.
     */
    static String totals(WarehouseOrderActivity o) {
        return text(o, R.id.total_case) + " " + text(o, R.id.total_weight) + " " + text(o, R.id.total_quantity);
    }

    /**
     * Walks the adapter in order and returns the index of the first MedicineDetail with the given
     * standard code, or −1 when none matches; each item is cast, so the list must hold
     * MedicineDetail items.
     */
    static int position(ListView list, String standardCode) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (standardCode.equals(((MedicineDetail) a.getItem(i)).getStandardCode())) {
                return i;
            }
        }
        return -1;
    }
}
