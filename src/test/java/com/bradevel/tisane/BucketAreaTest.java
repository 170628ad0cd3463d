/*
 * Tests drive the 领桶, 移交工序 and 待煎区管理 screens from a logged-in main menu, then check both what the
 * screens show and what the backend data holds afterwards. Each test opens a screen with
 * openMenu(login(...)) and feeds codes with scan. It calls settle after actions whose results
 * arrive later, and then asserts on lastMessage, view text or backend.find records. A screen
 * started by a click is picked up with nextOf, so the click must come before the matching nextOf.
 * The tests rely on codes and ids in the backend data, such as recipe R705 with bucket 70008 and
 * wait areas 701 to 704.
 */
package com.bradevel.tisane;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.util.TgSpinnerAdapterItem;
import com.bradevel.tisane.view.DecoctionBucket;
import com.bradevel.tisane.view.DecoctionBucketRecipe;
import com.bradevel.tisane.view.TransferBucketActivity;
import com.bradevel.tisane.view.TransferBucketRecordsActivity;
import com.bradevel.tisane.view.WaitAreaManageActivity;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 领桶, 移交工序 and 待煎区管理: the buckets between the wait areas and the decoction areas. */
public class BucketAreaTest extends AppTestBase {

    /**
     * Returns the name of the spinner's selected TgSpinnerAdapterItem, or null when nothing is
     * selected (an empty spinner), so it can be compared against area names; the cast fails the
     * test if the spinner holds any other item type.
     */
    private static String selected(Spinner spinner) {
        TgSpinnerAdapterItem item = (TgSpinnerAdapterItem) spinner.getSelectedItem();
        return item == null ? null : item.getName();
    }

    /**
     * The claim screen shows the operator's decoction areas and unclaimed count. The recipe screen
     * takes scans that alternate between a recipe code and a bucket code.
     */
    @Test
    public void claimsBucketsAndConfirmsThemByScanning() {
        DecoctionBucket screen = openMenu(login("1001"), "领桶", DecoctionBucket.class);
        // The area text and the unclaimed count arrive after the screen opens, so they are only
        // asserted after settle.
        settle();
        assertEquals("煎药区：七区加水、八区真空袋", text(screen, R.id.decoctingArea));
        assertTrue(shows(screen, "未领取处方：2"));
        assertTrue(screen.findViewById(R.id.getZLDRecipe).isShown());

        screen.findViewById(R.id.getRecipe).performClick();
        // Clicking getRecipe starts DecoctionBucketRecipe; nextOf returns that started activity.
        DecoctionBucketRecipe recipes = nextOf(DecoctionBucketRecipe.class);
        settle();
        // Opening the claim prints one batch, and its first entry names R705, the recipe claimed
        // here.
        assertEquals("R705", backend.printed.get(0).getJSONObject(0).getString("sysRecipeCode"));
        assertEquals("共计：1张处方", text(recipes, R.id.recipeNum));
        EditText edit = recipes.findViewById(R.id.hospital_code_scan);
        // An unknown recipe is refused and the hint stays on the recipe prompt, so the next scan
        // is still read as a recipe code.
        scan(edit, "R799");
        assertEquals("处方不存在", lastMessage());
        assertEquals("请扫描处方号", edit.getHint().toString());
        scan(edit, "R705");
        // A known recipe switches the prompt, so the next scan is read as a bucket number for
        // R705.
        assertEquals("请扫描桶号", edit.getHint().toString());
        scan(edit, "70099");
        assertEquals("桶号70099，不属于此处方", lastMessage());
        // The matching bucket finishes the claim: the count drops from 1 to 0 and the recipe is
        // marked claimConfirmed.
        scan(edit, "70008");
        assertEquals("领桶完成", lastMessage());
        assertEquals("共计：0张处方", text(recipes, R.id.recipeNum));
        assertTrue(backend.find("recipes", "code", "R705").getBooleanValue("claimConfirmed"));

        // the vacuum-bag claim, then the claim list shown again from the first screen
        screen.findViewById(R.id.getZLDRecipe).performClick();
        settle();
        // claimedBy is 1, the id the backend records for the user logged in as 1001; other screens
        // use the same id, for example shelvedBy and shippedBy.
        assertEquals(1, backend.find("recipes", "code", "R707").getIntValue("claimedBy"));
        screen.findViewById(R.id.toRecipe).performClick();
        DecoctionBucketRecipe again = nextOf(DecoctionBucketRecipe.class);
        assertTrue(shows(again, "R707"));
        assertTrue(shows(again, "桶号：70011"));
        // A second press finds nothing left, because R707 is already claimed.
        screen.findViewById(R.id.getZLDRecipe).performClick();
        settle();
        assertEquals("暂无可领取的处方", lastMessage());
    }

    /**
     * Moves bucket 70012 from 七号 to 八号, then bucket 70011 from 八号 to 七号, and expects two rows in
     * the transfer records.
     */
    @Test
    public void movesTwoBucketsToOtherAreas() {
        TransferBucketActivity screen = openMenu(login("1001"), "移交工序", TransferBucketActivity.class);
        screen.findViewById(R.id.records).performClick();
        TransferBucketRecordsActivity none = nextOf(TransferBucketRecordsActivity.class);
        settle();
        // Before any move, the records screen shows its empty tip.
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_tips).getVisibility());

        EditText edit = screen.findViewById(R.id.soakEdit);
        Spinner waits = screen.findViewById(R.id.spinner), machines = screen.findViewById(R.id.spinnerMachine);
        scan(edit, "79999");
        assertEquals("桶号不存在：79999", lastMessage());
        scan(edit, "70012");
        // A known bucket fills in its current wait area and decoction area.
        assertEquals("七号待煎区", text(screen, R.id.wait_area));
        assertEquals("七区加水", text(screen, R.id.workAreaName));
        select(waits, "八号待煎区");
        settle();
        // Choosing another wait area reloads the machine spinner for that area, which then selects
        // 八区加水, the same kind as the bucket's old area.
        assertEquals("八区加水", selected(machines));
        screen.findViewById(R.id.qtbutton).performClick();
        settle();
        assertEquals("请桶成功", lastMessage());
        // The bucket now points at machine area 714, and recipe R708's waitAreaId reads 701, the
        // id of 七号待煎区 used elsewhere in these tests.
        assertEquals(714, backend.find("buckets", "code", "70012").getIntValue("machineAreaId"));
        assertEquals(701, backend.find("recipes", "code", "R708").getIntValue("waitAreaId"));

        // the next bucket, a vacuum-bag one, keeps the area chosen: its own machine areas are listed
        scan(edit, "70011");
        // The wait spinner still shows 八号, and the machine spinner lists that area's vacuum-bag
        // entry for this bucket.
        assertEquals("八区真空袋", selected(machines));
        screen.findViewById(R.id.qtbutton).performClick();
        // No settle is needed: the refusal is immediate because the chosen wait area equals the
        // bucket's current one.
        assertEquals("新旧待行区不能一致", lastMessage());
        select(waits, "七号待煎区");
        settle();
        assertEquals("七区真空袋", selected(machines));
        screen.findViewById(R.id.qtbutton).performClick();
        settle();
        assertEquals("请桶成功", lastMessage());
        assertEquals(701, backend.find("buckets", "code", "70011").getIntValue("waitAreaId"));

        screen.findViewById(R.id.records).performClick();
        TransferBucketRecordsActivity records = nextOf(TransferBucketRecordsActivity.class);
        settle();
        ListView list = records.findViewById(R.id.listView);
        // Each successful move above adds one row, so two moves give a count of 2.
        assertEquals(2, list.getCount());
        assertTrue(shows(records, "70011"));
    }

    @Test
    public void recordsOpenWithTheNetworkDown() {
        TransferBucketActivity screen = openMenu(login("1001"), "移交工序", TransferBucketActivity.class);
        // Clearing the active network after the menu opens means only the records request sees no
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.records).performClick();
        TransferBucketRecordsActivity records = nextOf(TransferBucketRecordsActivity.class);
        settle();
        assertEquals("网络连接不可用，请确认WiFi或者SIM卡正常", ShadowToast.getTextOfLatestToast());
        // Without a connection the records screen shows the toast but stays open with an empty
        // list.
        assertFalse(records.isFinishing());
        assertEquals(0, ((ListView) records.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void refusesAMoveWithNoDecoctionAreaForTheRecipe() {
        TransferBucketActivity screen = openMenu(login("1001"), "移交工序", TransferBucketActivity.class);
        Spinner waits = screen.findViewById(R.id.spinner);
        // the vacuum-bag bucket to a wait area with no area for vacuum bags
        scan(screen.findViewById(R.id.soakEdit), "70011");
        select(waits, "十号待煎区");
        settle();
        // 十号待煎区 has no vacuum-bag area, so the machine spinner is empty and the confirm has
        // nothing to send.
        assertEquals(0, ((Spinner) screen.findViewById(R.id.spinnerMachine)).getCount());
        screen.findViewById(R.id.qtbutton).performClick();
        settle();
        assertEquals("请选择煎药区", lastMessage());
        // The refused move leaves R707 in wait area 702.
        assertEquals(702, backend.find("recipes", "code", "R707").getIntValue("waitAreaId"));
    }

    /**
     * Searches only the rows the ListView has laid out (getChildCount and getChildAt), so an area
     * scrolled off screen must be brought into view first. When no row matches, it throws
     * AssertionError naming the area.
     */
    private static SwitchButton switchOf(ListView list, String area) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (area.equals(((TextView) row.findViewById(R.id.areaName)).getText().toString())) {
                return row.findViewById(R.id.switchBtn);
            }
        }
        throw new AssertionError("no row " + area);
    }

    @Test
    public void switchesWaitAreasOnAndOff() {
        WaitAreaManageActivity screen = openMenu(login("1001"), "待煎区管理", WaitAreaManageActivity.class);
        settle();
        ListView list = screen.findViewById(R.id.wait_area_list_view);
        // 九号待煎区 starts switched off; turning it on stores useState true.
        SwitchButton off = switchOf(list, "九号待煎区");
        assertFalse(off.isChecked());
        off.toggle(false);
        settle();
        assertEquals("修改成功", lastMessage());
        // Area 703 is the 九号 row and area 704 is the 十号 row.
        assertTrue(backend.find("areas", "id", 703).getBooleanValue("useState"));
        switchOf(list, "十号待煎区").toggle(false);
        settle();
        assertEquals("修改成功", lastMessage());
        assertFalse(backend.find("areas", "id", 704).getBooleanValue("useState"));
        // an area still holding buckets stays in use
        switchOf(list, "七号待煎区").toggle(false);
        settle();
        assertTrue(lastMessage().startsWith("七号待煎区还有"));
        JSONObject area = backend.find("areas", "id", 701);
        assertNotNull(area);
        // The missing useState key shows the backend never wrote the flag, which tells an
        // untouched area apart from one set to false.
        assertFalse(area.containsKey("useState"));
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void switchesAWaitAreaScrolledIntoView() {
        WaitAreaManageActivity screen = openMenu(login("1001"), "待煎区管理", WaitAreaManageActivity.class);
        settle();
        ListView list = screen.findViewById(R.id.wait_area_list_view);
        // Selecting the last position scrolls 十号待煎区 into view, so switchOf can find its row.
        list.setSelection(list.getCount() - 1);
        settle();
        switchOf(list, "十号待煎区").toggle(false);
        settle();
        assertEquals("修改成功", lastMessage());
        assertFalse(backend.find("areas", "id", 704).getBooleanValue("useState"));
    }
}
