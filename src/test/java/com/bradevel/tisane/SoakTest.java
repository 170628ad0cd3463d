/*
 * Checks three soaking screens against the test backend. SoakStatisticsActivity lists the recipes
 * being soaked, with a state text for each row, and opens a detail panel for a scanned recipe.
 * SoakTimeSearch shows the buckets of a chosen wait area and opens a dialog for a tapped or
 * scanned bucket. PreTisaneActivity takes a recipe, or a recipe and then a pot, and starts 先煎 and
 * then 后下 for the rows checked in its list.
 */
package com.bradevel.tisane;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.PreTisaneActivity;
import com.bradevel.tisane.view.SoakStatisticsActivity;
import com.bradevel.tisane.view.SoakTimeSearch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/** 泡药统计, 浸泡查询 and 先煎/后下: the soaking recipes and buckets, and the steps that follow. */
public class SoakTest extends AppTestBase {

    /**
     * Takes a View rather than an activity, so it can also read from a dialog's decor view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The soak state shown in the statistics row of a recipe. */
    @SuppressWarnings("unchecked")
    private static String soakState(ListView list, String recipe) {
        // Each row is a map keyed by sysRecipeCode; the first match wins, and null means the
        // recipe is not listed.
        for (int i = 0; i < list.getCount(); i++) {
            Map<String, String> row = (Map<String, String>) list.getItemAtPosition(i);
            if (recipe.equals(row.get("sysRecipeCode"))) {
                return row.get("soakStateStr");
            }
        }
        return null;
    }

    @Test
    public void listsTheSoakingRecipesAndShowsOne() {
        SoakStatisticsActivity screen = openMenu(login("1001"), "泡药统计", SoakStatisticsActivity.class);
        settle();
        ListView list = screen.findViewById(R.id.soak_statistics_view);
        // The count label must equal the number of rows listed.
        assertEquals(String.valueOf(list.getCount()), text(screen, R.id.count));
        // The state text differs by recipe: overdue by a number of minutes, finished, or minutes
        // still to go.
        assertEquals("超时40分钟", soakState(list, "R707"));
        assertEquals("浸泡完成", soakState(list, "R705"));
        assertEquals("还需25分钟", soakState(list, "R702"));

        EditText edit = screen.findViewById(R.id.recipeEdit);
        scan(edit, "R707");
        TextView state = screen.findViewById(R.id.detail_soakStateStr);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.detail_dialog).getVisibility());
        // An overdue soak is shown in red and a finished one in black.
        assertEquals(Color.RED, state.getCurrentTextColor());
        scan(edit, "R705");
        assertEquals("R705", text(screen, R.id.detail_sysRecipeCode));
        assertEquals("浸泡完成", state.getText().toString());
        assertEquals(Color.BLACK, state.getCurrentTextColor());
        // Tapping the panel hides it as INVISIBLE.
        screen.findViewById(R.id.detail_dialog).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.detail_dialog).getVisibility());

        // An empty scan only prompts, and a recipe that is not soaking is refused.
        scan(edit, "");
        assertEquals("请扫描处方号！", lastMessage());
        scan(edit, "R701");
        assertEquals("该处方不在浸泡中", lastMessage());
    }

    @Test
    public void refreshEmptiesTheListWhenNothingSoaks() throws Exception {
        SoakStatisticsActivity screen = openMenu(login("1001"), "泡药统计", SoakStatisticsActivity.class);
        settle();
        ListView list = screen.findViewById(R.id.soak_statistics_view);
        assertEquals("浸泡完成", soakState(list, "R705"));
        // Moves every recipe to a state the list leaves out, so the refresh must empty the list.
        for (Object r : backend.table("recipes")) {
            ((JSONObject) r).put("state", "999");
        }
        tap(screen, R.id.refreshImage);
        assertEquals(0, list.getCount());
        assertEquals("0", text(screen, R.id.count));
    }

    @Test
    public void showsAWaitAreasBucketsAndOneBucketsSoak() {
        SoakTimeSearch screen = openMenu(login("1001"), "选品泡药", SoakTimeSearch.class);
        settle();
        Spinner spinner = screen.findViewById(R.id.spinner);
        ListView list = screen.findViewById(R.id.listView);
        select(spinner, "七号待煎区");
        settle();
        assertEquals("6", text(screen, R.id.bucket_num));
        select(spinner, "八号待煎区");
        settle();
        assertEquals("2", text(screen, R.id.bucket_num));
        // a tapped row, then a scanned bucket
        int row = list.getItemAtPosition(0).toString().contains("70011") ? 0 : 1;
        // The row view comes from the adapter because performItemClick passes a view to the item
        // listener.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("70011", text(dialog.getWindow().getDecorView(), R.id.toast_bucket_code));
        assertEquals("八号待煎区", text(dialog.getWindow().getDecorView(), R.id.toast_wait_area_num));
        assertEquals("浸泡超时", text(dialog.getWindow().getDecorView(), R.id.toast_soak_tips));
        dialog.findViewById(R.id.toast_qdbutton).performClick();
        // Scanning a bucket code opens the same dialog as tapping its row; 70008 has soaked its
        // full 30 minutes.
        scan(screen.findViewById(R.id.soakEdit), "70008");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("浸泡完成", text(dialog.getWindow().getDecorView(), R.id.toast_soak_tips));
        assertEquals("浸泡时间：30分钟", text(dialog.getWindow().getDecorView(), R.id.toast_soak_time));
        dialog.findViewById(R.id.toast_qdbutton).performClick();

        scan(screen.findViewById(R.id.soakEdit), "70001");
        // A bucket that is not soaking is refused with its code in the message.
        assertEquals("浸药桶不存在或未在浸泡：70001", lastMessage());
        select(spinner, "十号待煎区");
        settle();
        assertEquals("0", text(screen, R.id.bucket_num));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_tips).getVisibility());
        // Once area 702 is switched off, choosing 八号待煎区 again fails with the area message.
        backend.find("areas", "id", 702).put("useState", false);
        select(spinner, "八号待煎区");
        settle();
        assertEquals("待行区不存在或已停用", lastMessage());
    }

    /**
     * Checks the given rows, then saves; with no rows given, the save is refused.
     */
    private void save(PreTisaneActivity screen, int... rows) {
        ListView list = screen.findViewById(R.id.preTisaneListView);
        for (int row : rows) {
            list.setItemChecked(row, true);
        }
        screen.findViewById(R.id.preTisaneSaveBtn).performClick();
        settle();
    }

    @Test
    public void startsPreBoilAndAfterAddOfTwoRecipes() {
        PreTisaneActivity screen = openMenu(login("1001"), "先煎/后下", PreTisaneActivity.class);
        EditText edit = screen.findViewById(R.id.preTisaneInput);
        ListView list = screen.findViewById(R.id.preTisaneListView);
        scan(edit, "R710");
        assertEquals("请选择先煎药品", text(screen, R.id.preTisaneStatusText));
        // Rows show the name with its minutes, but the backend stores the names only, as the
        // preBoil JSON array shows.
        assertEquals("附子(30分钟)", list.getItemAtPosition(0));
        save(screen);
        assertEquals("请选择先煎药品", lastMessage());
        save(screen, 0, 1);
        assertEquals("先煎开始", lastMessage());
        assertEquals("[\"附子\",\"生石膏\"]", backend.find("recipes", "code", "R710").getString("preBoil"));
        // A second scan of R710 moves on to 后下, and a third scan finds nothing left to do.
        scan(edit, "R710");
        assertEquals("请选择后下药品", text(screen, R.id.preTisaneStatusText));
        save(screen, 0);
        assertEquals("后下开始", lastMessage());
        scan(edit, "R710");
        assertEquals("该处方已经完成先煎/后下或没有需要先煎/后下的药品", lastMessage());

        // a recipe boiled first in a pot: the pot is scanned after the recipe
        scan(edit, "R711");
        assertEquals("处方号：R711", text(screen, R.id.recipe_label));
        // R711 needs a pot: the hint switches to asking for one, and an unknown pot code is
        // refused.
        assertEquals("请扫描先煎锅", edit.getHint().toString());
        scan(edit, "700002");
        assertEquals("先煎锅不存在：700002", lastMessage());
        scan(edit, "700101");
        save(screen, 0);
        assertEquals("先煎开始", lastMessage());
        // Once 先煎 starts, the pot's machine row records the recipe.
        assertEquals("R711", backend.find("machines", "code", "700101").getString("recipeCode"));
    }

    @Test
    public void anUnknownRecipeAfterALoadedOneHidesTheSave() {
        PreTisaneActivity screen = openMenu(login("1001"), "先煎/后下", PreTisaneActivity.class);
        EditText edit = screen.findViewById(R.id.preTisaneInput);
        scan(edit, "R710");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.preTisaneSaveBtn).getVisibility());
        scan(edit, "R799");
        assertEquals("处方不存在：R799", lastMessage());
        // An unknown recipe scanned after a loaded one hides the save button again.
        assertEquals(View.GONE, screen.findViewById(R.id.preTisaneSaveBtn).getVisibility());
    }

    @Test
    public void preBoilRefusesUnsoakedVoidedAndUnknownRecipes() {
        PreTisaneActivity screen = openMenu(login("1001"), "先煎/后下", PreTisaneActivity.class);
        EditText edit = screen.findViewById(R.id.preTisaneInput);
        // Each refusal has its own message: not yet soaked, voided, unknown, and no 先煎 items.
        scan(edit, "R712");
        assertEquals("该处方还没浸泡，请先进行浸泡", lastMessage());
        scan(edit, "R709");
        assertEquals("处方已作废", lastMessage());
        scan(edit, "R799");
        assertEquals("处方不存在：R799", lastMessage());
        scan(edit, "R702");
        assertEquals("该处方没有先煎药品", lastMessage());
    }
}
