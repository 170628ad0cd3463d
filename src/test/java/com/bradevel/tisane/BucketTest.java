/*
 * Tests the 绑浸药桶 and 故障桶配方调整 screens. A recipe code is scanned first, then bucket codes; each
 * bucket row takes a water volume, and the bind button sends the result. Assertions read messages,
 * list rows and bucket or recipe records via backend.find. Empty, zero and non-numeric water
 * values are refused, and backend.calls shows that a refused value sends no request.
 */
package com.bradevel.tisane;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.BucketAdjust;
import com.bradevel.tisane.view.BucketBindActivity2;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** 绑浸药桶 and 故障桶配方调整: binding soak buckets to a recipe with their water. */
public class BucketTest extends AppTestBase {

    /**
     * Looks up a bucket record by its code in the backend data; after a bind, its recipeCode and
     * waterVolumn show what was saved.
     */
    private JSONObject bucket(String code) {
        return backend.find("buckets", "code", code);
    }

    /**
     * Takes any View root instead of an activity, so it also reads a dialog's decor view and an
     * adapter row.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The water field of the bucket list's row i, as the screen reads it when binding. */
    private static EditText water(ListView list, int i) {
        // Asks the adapter for row i by position, so this works whether or not the ListView has
        // laid the row out.
        return list.getAdapter().getView(i, null, null).findViewById(R.id.edit_list_item);
    }

    @Test
    public void bindsBucketsToTwoRecipes() {
        BucketBindActivity2 screen = openMenu(login("1001"), "绑浸药桶", BucketBindActivity2.class);
        EditText edit = screen.findViewById(R.id.soakEdit);
        ListView list = screen.findViewById(R.id.bucketList);

        scan(edit, "R701");
        assertEquals("R701", text(screen, R.id.recipeCode));
        // R701's reference water of 8 is shown, and the first bucket's water starts at that value.
        assertEquals("8", text(screen, R.id.referWater));
        scan(edit, "70001");
        assertEquals("8", water(list, 0).getText().toString());
        scan(edit, "70002");
        assertEquals(2, list.getCount());
        // With two buckets the bind is refused for an empty water volume, and the message names
        // the first bucket, 70001.
        screen.findViewById(R.id.bindtext).performClick();
        assertEquals("70001号桶加水量不能为空！", lastMessage());
        water(list, 0).setText("5");
        water(list, 1).setText("3");
        screen.findViewById(R.id.bindtext).performClick();
        settle();
        assertEquals("绑定成功", lastMessage());
        assertEquals("R701", bucket("70002").getString("recipeCode"));
        // The water is stored as the string typed, so row two's "3" is saved unchanged on 70002.
        assertEquals("3", bucket("70002").getString("waterVolumn"));

        // the second recipe starts with an empty list; a bucket bound to the first is unbound on request
        scan(edit, "R702");
        // Scanning a new recipe empties the bucket list of the previous one.
        assertEquals(0, list.getCount());
        scan(edit, "70001");
        // Scanning a bucket already bound to R701 opens an unbind dialog that shows R701.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("R701", text(dialog.getWindow().getDecorView(), R.id.unbind_recipe_code));
        // Confirming with unbind_right clears the old binding before the bucket is bound again,
        // this time to R702.
        dialog.findViewById(R.id.unbind_right).performClick();
        settle();
        assertNull(bucket("70001").getString("recipeCode"));
        water(list, 0).setText("6");
        screen.findViewById(R.id.bindtext).performClick();
        settle();
        assertEquals("R702", bucket("70001").getString("recipeCode"));
    }

    @Test
    public void bindRefusesWaterThatIsNotANumber() {
        BucketBindActivity2 screen = openMenu(login("1001"), "绑浸药桶", BucketBindActivity2.class);
        EditText edit = screen.findViewById(R.id.soakEdit);
        ListView list = screen.findViewById(R.id.bucketList);
        scan(edit, "R701");
        scan(edit, "70001");
        // A lone "." is refused as a bad format, not as empty, and the bind stops before any
        // request.
        water(list, 0).setText(".");
        screen.findViewById(R.id.bindtext).performClick();
        settle();
        assertEquals("70001号桶加水量格式不正确！", lastMessage());
        // backend.calls lists the request names sent; no TP641 means validation stopped the bind.
        assertFalse(backend.calls.contains("TP641"));
        assertNull(bucket("70001").getString("recipeCode"));
    }

    @Test
    public void recipeScanRefusesEmptyVoidedAndUnknownCodes() {
        BucketBindActivity2 screen = openMenu(login("1001"), "绑浸药桶", BucketBindActivity2.class);
        EditText edit = screen.findViewById(R.id.soakEdit);
        scan(edit, "");
        assertEquals("请扫描处方条码", lastMessage());
        scan(edit, "R709");
        assertEquals("处方已作废", lastMessage());
        scan(edit, "R799");
        assertEquals("处方不存在：R799", lastMessage());
        // The bind button stays hidden while no valid recipe is loaded.
        assertEquals(View.GONE, screen.findViewById(R.id.bindbutton).getVisibility());
        // a bucket of no list, then a duplicate and a zero volume
        scan(edit, "R701");
        scan(edit, "79999");
        assertEquals("桶号不存在：79999", lastMessage());
        scan(edit, "70001");
        // A second scan of the same bucket is refused and does not add a row, so the list keeps
        // one entry.
        scan(edit, "70001");
        assertEquals("同个浸药桶不能重复扫描！", lastMessage());
        ListView list = screen.findViewById(R.id.bucketList);
        assertEquals(1, list.getCount());
        water(list, 0).setText("0");
        screen.findViewById(R.id.bindtext).performClick();
        // A water volume of 0 gets its own message, separate from the empty and bad-format cases.
        assertEquals("70001号桶加水量不能为0！", lastMessage());
    }

    @Test
    public void replacesAFaultyBucketAndPutsTheRecipeOnTheConveyor() {
        BucketAdjust screen = openMenu(login("1001"), "故障桶配方调整", BucketAdjust.class);
        EditText edit = screen.findViewById(R.id.soakEdit);
        ListView list = screen.findViewById(R.id.bucketList);
        scan(edit, "R799");
        assertEquals("处方不存在：R799", lastMessage());

        scan(edit, "R703");
        assertEquals("人工模式", text(screen, R.id.modelText));
        // The selection is compared with a string directly, so these spinners hold plain String
        // items.
        assertEquals("七号待煎区", ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals("七区加水", ((Spinner) screen.findViewById(R.id.spinnerMachine)).getSelectedItem());
        assertEquals("10", text(screen, R.id.referWater));
        // R703 starts with two bound buckets.
        assertEquals(2, list.getCount());
        // the faulty bucket goes, a new one comes, the water is split again
        list.getAdapter().getView(0, null, null).findViewById(R.id.delete).performClick();
        scan(edit, "70006");
        settle();
        screen.findViewById(R.id.sljfbutton).performClick();
        // sljfbutton splits the reference water evenly: 10 over two buckets gives 5.0 each, and
        // the ".0" shows the value is formatted from a floating-point number.
        assertEquals("5.0", water(list, 0).getText().toString());
        assertEquals("5.0", water(list, 1).getText().toString());
        ((Switch) screen.findViewById(R.id.cs_switch)).setChecked(true);
        screen.findViewById(R.id.bindtext).performClick();
        settle();
        assertTrue(text(screen, R.id.line_set).startsWith("请放到七号待煎区第"));
        // The removed bucket, 70004, loses its recipe, while 70006 gains it.
        assertNull(bucket("70004").getString("recipeCode"));
        assertEquals("R703", bucket("70006").getString("recipeCode"));
        JSONObject r = backend.find("recipes", "code", "R703");
        assertFalse(r.getBooleanValue("manual"));
        screen.findViewById(R.id.forceButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adjustRefusesWaterThatIsNotANumber() {
        BucketAdjust screen = openMenu(login("1001"), "故障桶配方调整", BucketAdjust.class);
        ListView list = screen.findViewById(R.id.bucketList);
        scan(screen.findViewById(R.id.soakEdit), "R703");
        // The message names the bucket whose water is wrong, so the code is read from row 0
        // instead of being written out.
        String first = text(list.getAdapter().getView(0, null, null), R.id.bucket_code);
        water(list, 0).setText(".");
        water(list, 1).setText("5");
        screen.findViewById(R.id.bindtext).performClick();
        settle();
        assertEquals(first + "号桶加水量格式不正确！", lastMessage());
        // The bad value stops the adjustment before the TP129 request is sent.
        assertFalse(backend.calls.contains("TP129"));
    }

    @Test
    public void takesAConveyorRecipeOffTheConveyor() {
        BucketAdjust screen = openMenu(login("1001"), "故障桶配方调整", BucketAdjust.class);
        scan(screen.findViewById(R.id.soakEdit), "R704");
        settle();
        assertEquals("传送带模式", text(screen, R.id.modelText));
        // In conveyor mode scanning is disabled, so buckets cannot be changed; only the mode
        // switch is used.
        assertFalse(screen.findViewById(R.id.scan_btn).isEnabled());
        ((Switch) screen.findViewById(R.id.rg_switch)).setChecked(true);
        screen.findViewById(R.id.bindtext).performClick();
        settle();
        assertEquals("绑定成功", lastMessage());
        assertTrue(screen.isFinishing());
        JSONObject r = backend.find("recipes", "code", "R704");
        assertTrue(r.getBooleanValue("manual"));
        // Taking the recipe off the conveyor sets manual and removes its waitAreaId entirely.
        assertNull(r.get("waitAreaId"));
    }
}
