/*
 * Robolectric tests that drive the decoction screens against the test backend. Each test logs in
 * as 1001, opens a screen from the main menu and then scans codes, taps views or feeds camera
 * results. It calls settle so the app's replies get handled, then checks the latest toast through
 * lastMessage and the backend's tables, bindings and printed list. The helpers at the top read
 * area bindings and find list rows by their text.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradevel.tisane.view.BindBoilAreaActivity;
import com.bradevel.tisane.view.BlindBoilAreaActivity;
import com.bradevel.tisane.view.BoilOrderJLActivity;
import com.bradevel.tisane.view.BoilOrderQueryActivity;
import com.bradevel.tisane.view.BoilSenderActivity;
import com.bradevel.tisane.view.CodeScanner;
import com.bradevel.tisane.view.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 绑定炖药区, 盲煎区域, 发药记录, 煎药统计 and 派工. */
public class BoilTest extends AppTestBase {

    /**
     * Collects the area ids bound to employeeId 1 for one kind ("boil" or "blind") from the
     * backend's areaBindings table, in table order. Callers compare the result with List.of, so
     * both order and duplicates count.
     */
    private List<Object> bound(String kind) {
        List<Object> ids = new ArrayList<>();
        for (Object o : backend.table("areaBindings")) {
            com.alibaba.fastjson.JSONObject b = (com.alibaba.fastjson.JSONObject) o;
            // getIntValue yields 0 for a missing key, so a binding without an employeeId never
            // matches.
            if (b.getIntValue("employeeId") == 1 && kind.equals(b.getString("kind"))) {
                ids.add(b.getIntValue("areaId"));
            }
        }
        return ids;
    }

    /** The position of the list's row that shows the text. */
    private static int position(ListView list, String text) {
        // Builds each row with getView(i, null, list), a fresh view with nothing recycled, and
        // returns the first position whose row contains a view with exactly this text.
        for (int i = 0; i < list.getCount(); i++) {
            if (findByText(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The row that shows the text, made as the list makes it. */
    private static View row(ListView list, String text) {
        // The row is built anew from the adapter, so a checkbox read from it reflects the
        // adapter's state at this moment.
        return list.getAdapter().getView(position(list, text), null, list);
    }

    private static void tap(ListView list, String text) {
        int i = position(list, text);
        // The row's position is passed both as the position and as the id, so the screen's item
        // listener sees the same index that position found.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void bindsDecoctionAreasToOneself() {
        // At load, 七区加水 is ticked and 七区免煎 is not. Two taps toggle further rows, and after saving,
        // the backend must hold exactly areas 711 and 712, in that order.
        BindBoilAreaActivity screen = openMenu(login("1001"), "绑定炖药区", BindBoilAreaActivity.class);
        settle();
        ListView list = screen.findViewById(R.id.checkbox_list);
        assertTrue(((CheckBox) row(list, "七区加水").findViewById(R.id.boilBox)).isChecked());
        assertFalse(((CheckBox) row(list, "七区免煎").findViewById(R.id.boilBox)).isChecked());
        tap(list, "七区免煎");
        tap(list, "八区真空袋");
        screen.findViewById(R.id.qrbutton).performClick();
        settle();
        assertEquals("保存成功", lastMessage());
        assertEquals(List.of(711, 712), bound("boil"));
        tap(list, "七区加水");
        tap(list, "七区免煎");
        screen.findViewById(R.id.qrbutton).performClick();
        // No settle is called before this check, so the refusal must be shown at once, without a
        // round trip to the backend.
        assertEquals("请勾选至少一个煎药区", lastMessage());
    }

    @Test
    public void decoctionAreasAreNotSubmittedBeforeTheyLoad() {
        MainActivity main = login("1001");
        // The backend is stopped after login, so the area list fails to load. The confirm button
        // must then still refuse rather than submit an empty or partial selection.
        backend.stop();
        BindBoilAreaActivity screen = openMenu(main, "绑定炖药区", BindBoilAreaActivity.class);
        waitFor(() -> "网络连接异常，请重试".equals(lastMessage()));
        screen.findViewById(R.id.qrbutton).performClick();
        assertEquals("请勾选至少一个煎药区", lastMessage());
    }

    /**
     * Clicks the positive button of the latest AlertDialog, which answers the confirmation that
     * the delete and delete-all buttons ask for.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void bindsBlindAreasByScanAndUnbindsOneOrAll() {
        BlindBoilAreaActivity screen = openMenu(login("1001"), "盲煎区域", BlindBoilAreaActivity.class);
        settle();
        EditText edit = screen.findViewById(R.id.area_code_scan);
        ListView list = screen.findViewById(R.id.item_list);
        assertEquals(1, list.getCount());
        // An unknown code and a code held by another employee each leave only an error toast, so
        // the list keeps its single row.
        scan(edit, "A799");
        assertEquals("煎药区不存在：A799", lastMessage());
        scan(edit, "A715");
        assertEquals("该煎药区已被其他员工绑定", lastMessage());
        // the camera's code is bound like a scanned one
        screen.findViewById(R.id.scan_image).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CodeScanner.class.getName(), camera.getComponent().getClassName());
        // The camera's "result" extra is handled as the scanned code and binds A712, so a later
        // scan of A712 is refused as already bound.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("result", "A712"));
        settle();
        assertEquals("操作成功", lastMessage());
        scan(edit, "A712");
        assertEquals("该煎药区已绑定", lastMessage());
        assertEquals(2, list.getCount());

        // Row 0 is 八区加水. Deleting it leaves only area 712 bound; A711 is then added and removed
        // again by delete-all.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("八区加水", ((TextView) row.findViewById(R.id.area_name)).getText().toString());
        row.findViewById(R.id.delete).performClick();
        confirm();
        settle();
        assertEquals(List.of(712), bound("blind"));
        assertEquals(1, list.getCount());
        scan(edit, "A711");
        screen.findViewById(R.id.delete_all).performClick();
        confirm();
        settle();
        assertEquals(0, list.getCount());
        assertTrue(bound("blind").isEmpty());
    }

    @Test
    public void pairsABucketWithAMachineAndWorksTheGates() {
        BoilOrderJLActivity screen = openMenu(login("1001"), "发药记录", BoilOrderJLActivity.class);
        EditText edit = screen.findViewById(R.id.rcEdit);
        scan(edit, "1234");
        // A code of the wrong shape is rejected before any look-up, while a well-formed unknown
        // bucket is rejected by name.
        assertEquals("条码不合法！", lastMessage());
        scan(edit, "79999");
        assertEquals("浸药桶不存在：79999", lastMessage());

        scan(edit, "70015");
        assertEquals("R714", text(screen, R.id.rc));
        assertFalse(screen.findViewById(R.id.dmRow).isShown());
        // After a bucket is scanned, the machine row stays hidden until a machine code is scanned.
        // Scanning it pairs the machine with the bucket's recipe R714 on the backend.
        scan(edit, "700002");
        assertEquals("700002", text(screen, R.id.dm));
        assertEquals("R714", backend.find("machines", "code", "700002").getString("recipeCode"));
        screen.findViewById(R.id.closeBtn).performClick();
        settle();
        // Closing before opening is refused. Opening records a print job and one printed batch,
        // and closing afterwards hides the panel.
        assertEquals("闸门未打开", lastMessage());
        screen.findViewById(R.id.openBtn).performClick();
        settle();
        assertEquals("发药标签", backend.find("printJobs", "recipeCode", "R714").getString("groupPrint"));
        assertEquals(1, backend.printed.size());
        screen.findViewById(R.id.closeBtn).performClick();
        settle();
        assertFalse(screen.findViewById(R.id.content).isShown());
        scan(edit, "70015");
        assertEquals("已完成", text(screen, R.id.state));
        assertFalse(screen.findViewById(R.id.btnRow).isShown());

        // a machine already boiling, scanned by its code
        scan(edit, "700001");
        assertEquals("R713", text(screen, R.id.rc));
        assertEquals("70014", text(screen, R.id.db));
        assertTrue(screen.findViewById(R.id.btnRow).isShown());
        screen.findViewById(R.id.openBtn).performClick();
        settle();
        assertEquals(1, backend.find("machines", "code", "700001").getIntValue("cmd"));
    }

    private void lookUp(EditText field, String code) throws InterruptedException {
        Thread.sleep(600); // the screen takes one look-up in half a second
        // Without the pause, a scan within half a second of the previous one would be ignored, and
        // the checks would read the earlier result.
        scan(field, code);
    }

    @Test
    public void showsTheBoilingOrdersAndOneOrder() throws InterruptedException {
        BoilOrderQueryActivity screen = openMenu(login("1001"), "煎药统计", BoilOrderQueryActivity.class);
        settle();
        assertEquals("数量：3", text(screen, R.id.count_info));
        assertTrue(shows(screen, "超时30分钟"));
        assertTrue(shows(screen, "还需20分钟"));
        assertTrue(shows(screen, "煎煮完成"));

        EditText edit = screen.findViewById(R.id.realEidt);
        lookUp(edit, "R716");
        assertTrue(screen.findViewById(R.id.detail_dialog).isShown());
        assertEquals("处方号R716", text(screen, R.id.detail_recipe_num));
        assertEquals("需后下", text(screen, R.id.special_info));
        screen.onBackPressed();
        assertFalse(screen.findViewById(R.id.detail_dialog).isShown());
        ((Spinner) screen.findViewById(R.id.type)).setSelection(1);
        lookUp(edit, "700001");
        assertEquals("R713", text(screen, R.id.detail_recipe_num).substring(3));
        assertEquals("还需20分钟", text(screen, R.id.detail_timeinfo));

        lookUp(edit, "700002");
        assertEquals("该煎药机没有煎煮中的处方", lastMessage());
        lookUp(edit, "");
        assertEquals("请输入煎药机", lastMessage());
    }

    @Test
    public void boilingOrdersOpenWithTheNetworkDown() {
        MainActivity main = login("1001");
        // With no active network, the screen must show the no-data toast and stay open instead of
        // finishing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BoilOrderQueryActivity screen = openMenu(main, "煎药统计", BoilOrderQueryActivity.class);
        settle();
        assertEquals("服务器没有返回数据", lastMessage());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void dispatchesOneRecipeAndForcesOneWithTwoBuckets() {
        BoilSenderActivity screen = openMenu(login("1001"), "派工", BoilSenderActivity.class);
        settle();
        ListView list = screen.findViewById(R.id.item_list);
        assertEquals(3, list.getCount());
        EditText edit = screen.findViewById(R.id.sys_recipe_code_scan);
        // Dispatching R717 removes it from the three-row list, marks it dispatched and sends one
        // print batch whose first entry is R717. Its print job is then marked done.
        scan(edit, "R717");
        assertEquals(2, list.getCount());
        assertTrue(backend.find("recipes", "code", "R717").getBooleanValue("dispatched"));
        assertEquals("R717", backend.printed.get(0).getJSONObject(0).getString("sysRecipeCode"));
        assertTrue(backend.find("printJobs", "recipeCode", "R717").getBooleanValue("done"));

        // R718 first shows a dialog listing two entries and stays undispatched until OK is
        // pressed. After that, the list ends empty.
        scan(edit, "R718");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(2, ((ListView) dialog.findViewById(R.id.statusList)).getCount());
        assertFalse(backend.find("recipes", "code", "R718").getBooleanValue("dispatched"));
        dialog.findViewById(R.id.okButton).performClick();
        settle();
        assertEquals(0, list.getCount());
        assertTrue(backend.find("recipes", "code", "R718").getBooleanValue("dispatched"));
    }

    @Test
    public void dispatchesAfterTheListFailedToLoad() throws Exception {
        MainActivity main = login("1001");
        // The port is kept so the new backend listens where the stored config points. This shows
        // that a scan still dispatches after the list failed to load, and that the list stays
        // empty.
        int port = backend.getListeningPort();
        backend.stop();
        BoilSenderActivity screen = openMenu(main, "派工", BoilSenderActivity.class);
        waitFor(() -> "网络连接异常，请重试".equals(lastMessage()));
        backend = new Backend(port);
        backend.start(5000, false);
        scan(screen, R.id.sys_recipe_code_scan, "R717");
        assertTrue(backend.find("recipes", "code", "R717").getBooleanValue("dispatched"));
        assertEquals("R717", backend.printed.get(0).getJSONObject(0).getString("sysRecipeCode"));
        assertEquals(0, ((ListView) screen.findViewById(R.id.item_list)).getCount());
    }

    @Test
    public void dispatchRefusesVoidedUnknownAndDispatchedRecipes() {
        BoilSenderActivity screen = openMenu(login("1001"), "派工", BoilSenderActivity.class);
        settle();
        EditText edit = screen.findViewById(R.id.sys_recipe_code_scan);
        // Voided and unknown recipes are refused with their own toasts. A recipe dispatched
        // through the camera is refused when scanned again.
        scan(edit, "R709");
        assertEquals("处方已作废", lastMessage());
        scan(edit, "R799");
        assertEquals("处方不存在：R799", lastMessage());
        // by the camera too
        screen.findViewById(R.id.scan_image).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("result", "R717"));
        settle();
        assertTrue(backend.find("recipes", "code", "R717").getBooleanValue("dispatched"));
        scan(edit, "R717");
        assertEquals("该处方已派工", lastMessage());
    }
}
