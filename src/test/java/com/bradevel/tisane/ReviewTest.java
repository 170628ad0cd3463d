/*
 * Exercises the second review, paste yield, check list and bag review screens opened from the main
 * menu. Results are read from the backend's rows, its print jobs and call log, and from the photo
 * upload queue. Screens that take photos rely on PatrolTestBase's takePhoto and camera helpers.
 * Many replies arrive asynchronously, so outcomes are awaited with waitFor before asserting.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.manager.RecipeTempFileManager;
import com.bradevel.tisane.view.AgainReview;
import com.bradevel.tisane.view.CameraUtil;
import com.bradevel.tisane.view.CheckScan;
import com.bradevel.tisane.view.CheckScanHistory;
import com.bradevel.tisane.view.DgScan;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.ReviewBag;
import com.bradevel.tisane.vo.RecipeTempFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewTest extends PatrolTestBase {

    /** The last print job's first page. */
    private JSONObject printedPage() {
        // Takes the newest job in backend.printed and returns its first page; it throws if nothing
        // has printed yet.
        JSONArray job = backend.printed.get(backend.printed.size() - 1);
        return job.getJSONObject(0);
    }

    @Test
    public void againReviewPassesWithPhotosAndRejects() throws Exception {
        MainActivity main = login("1001");
        AgainReview review = openMenu(main, "二次复核", AgainReview.class);
        // The screen receives the employee and, under the literal key "Constant.URL", the server
        // address as intent extras.
        assertTrue(review.getIntent().hasExtra("employee") && review.getIntent().hasExtra("Constant.URL"));
        EditText rc = review.findViewById(R.id.recipeEdit);
        // R605 has already had its second review, so it is refused without opening the form.
        enter(rc, "R605");
        waitFor(() -> "该处方已二次复核".equals(lastMessage()));

        // R601 passes with a photo: it is queued and uploaded, and its labels print
        enter(rc, "R601");
        takePhoto();
        waitFor(() -> review.findViewById(R.id.del_image1).getVisibility() == View.VISIBLE);
        assertEquals("处方号：R601", text(review, R.id.text_recipe));
        review.findViewById(R.id.saveBtn).performClick();
        // The pass is done only once both the print and the TP214 call have happened; it also
        // writes a recipeScans row tagged as second review, whose id the queued photo carries.
        waitFor(() -> backend.printed.size() == 1 && backend.calls.contains("TP214"));
        assertTrue(review.isFinishing());
        assertEquals("pass", row("recipes", "code", "R601").getString("againReview"));
        assertEquals("R601", printedPage().getString("sysRecipeCode"));
        // The first print job for R601 has 14 pages.
        assertEquals(14, backend.printed.get(0).size());
        JSONObject scan = last("recipeScans");
        assertEquals("二次复核", scan.getString("operateTypeName"));
        List<RecipeTempFile> queued = RecipeTempFileManager.queryall();
        assertEquals(1, queued.size());
        assertEquals(scan.getInteger("id"), queued.get(0).getRecipe_scan_id());
        // waitFor polls the scan row until the uploaded photo is counted on it.
        waitFor(() -> scan.getIntValue("photos") == 1);

        // R603 is rejected
        AgainReview second = openMenu(main, "二次复核", AgainReview.class);
        enter((EditText) second.findViewById(R.id.recipeEdit), "R603");
        takePhoto();
        waitFor(() -> second.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        second.findViewById(R.id.rejectBtn).performClick();
        waitFor(() -> "复核不通过".equals(lastMessage()));
        assertEquals("reject", row("recipes", "code", "R603").getString("againReview"));
        assertEquals(15, row("recipes", "code", "R603").getIntValue("state"));
    }

    @Test
    public void againReviewRules() throws Exception {
        MainActivity main = login("1001");
        AgainReview review = openMenu(main, "二次复核", AgainReview.class);
        // the camera is closed without a photo: a pass needs one
        enter((EditText) review.findViewById(R.id.recipeEdit), "R602");
        // camera() returns the CameraUtil started by the screen; cancelling its capture leaves no
        // photo, so save is refused and TP302 is never called.
        CameraUtil camera = camera();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        review.findViewById(R.id.saveBtn).performClick();
        assertEquals("请拍照！", lastMessage());
        assertFalse(backend.calls.contains("TP302"));

        // a refused reject leaves the button usable
        row("recipes", "code", "R602").put("state", 15);
        // State 15 is the value a reject sets, as shown in the first test, so this reject is
        // refused as already in that state.
        review.findViewById(R.id.rejectBtn).performClick();
        waitFor(() -> "处方已是该状态".equals(lastMessage()));
        assertTrue(review.findViewById(R.id.rejectBtn).isEnabled());

        // the album button asks the gallery for an image
        review.findViewById(R.id.btn_select_image).performClick();
        // The album button also goes through CameraUtil, which here asks for a pick from external
        // images; data and type are joined into one string and compared together.
        Intent pick = shadowOf(camera()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + " image/*", pick.getData() + " " + pick.getType());
    }

    @Test
    public void dgScanSavesThePasteYield() throws Exception {
        MainActivity main = login("1001");
        DgScan scan = openMenu(main, "得膏", DgScan.class);
        EditText rc = scan.findViewById(R.id.recipeEdit);
        EditText yield = scan.findViewById(R.id.dgNum);
        // R601 is not a paste recipe, so it is refused before the form opens.
        enter(rc, "R601");
        waitFor(() -> "该处方不是膏方".equals(lastMessage()));

        // R603: yield and photo are required; the save prints its labels
        enter(rc, "R603");
        waitFor(() -> scan.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        scan.findViewById(R.id.saveBtn).performClick();
        assertEquals("请填写得膏量！", lastMessage());
        // Save checks the yield first and the photo second, which gives the order of messages
        // asserted here.
        yield.setText("850");
        scan.findViewById(R.id.saveBtn).performClick();
        assertEquals("请拍照！", lastMessage());
        scan.findViewById(R.id.btn_add_image).performClick();
        takePhoto();
        waitFor(() -> scan.findViewById(R.id.del_image1).getVisibility() == View.VISIBLE);
        scan.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> backend.calls.contains("TP214"));
        assertTrue(scan.isFinishing());
        assertEquals(850.0, row("recipes", "code", "R603").getDoubleValue("pasteYield"), 0.001);
        assertEquals("R603", printedPage().getString("sysRecipeCode"));
        // The queued photo row carries the recipe code R603.
        assertEquals("R603", RecipeTempFileManager.queryall().get(0).getRecipe_code());

        // R604: a yield the stand-in refuses, then a good one; R603 cannot be entered twice
        DgScan second = openMenu(main, "得膏", DgScan.class);
        enter((EditText) second.findViewById(R.id.recipeEdit), "R603");
        waitFor(() -> "该处方已录入得膏量".equals(lastMessage()));
        // A yield of 0 is refused by the backend, with the value echoed in the message; 600 then
        // saves and closes the screen.
        enter((EditText) second.findViewById(R.id.recipeEdit), "R604");
        waitFor(() -> second.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        ((EditText) second.findViewById(R.id.dgNum)).setText("0");
        second.findViewById(R.id.btn_add_image).performClick();
        takePhoto();
        waitFor(() -> second.findViewById(R.id.del_image1).getVisibility() == View.VISIBLE);
        second.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> "得膏量不正确：0".equals(lastMessage()));
        ((EditText) second.findViewById(R.id.dgNum)).setText("600");
        second.findViewById(R.id.saveBtn).performClick();
        waitFor(second::isFinishing);
        assertEquals(600.0, row("recipes", "code", "R604").getDoubleValue("pasteYield"), 0.001);
    }

    @Test
    public void checkScanTicksSubOrdersAndConfirms() {
        MainActivity main = login("1001");
        CheckScan check = openMenu(main, "核对单", CheckScan.class);
        EditText code = check.findViewById(R.id.hospital_code_scan);
        // The list's first child is the container that holds the scanned sub-order rows read
        // below.
        ViewGroup rows = (ViewGroup) ((ViewGroup) check.findViewById(R.id.requisitionList)).getChildAt(0);
        enter(code, "C699");
        waitFor(() -> "核对单不存在：C699".equals(lastMessage()));

        // C601: one of three sub-orders was checked before; one more is scanned, then forced
        enter(code, "C601");
        // C601 starts partly checked, with 2 of its 3 sub-orders still unchecked.
        waitFor(() -> check.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        assertEquals("部分核对", text(check, R.id.stateName));
        assertEquals("未核对：2", text(check, R.id.unShippedNum));
        // Scanning S6012 raises the checked count to 2 and puts it in the top row; scanning it
        // again, or an unknown code, only shows a message.
        enter(code, "S6012");
        assertEquals("已核对：2", text(check, R.id.shippedNum));
        assertEquals("S6012", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.recipeCode)).getText().toString());
        enter(code, "S6012");
        assertEquals("重复核对", lastMessage());
        enter(code, "S9999");
        assertEquals("处方不正确", lastMessage());
        // Confirm with one sub-order left shows a modal; forceButton submits anyway, saving only
        // what was scanned: sub 0 stays at 0, sub 1 becomes 1, and the content is hidden again.
        check.findViewById(R.id.confirmButton).performClick();
        View modal = check.findViewById(R.id.forceButton);
        assertEquals("注意有1张子单未扫描!", text(check, R.id.modal_title));
        modal.performClick();
        waitFor(() -> "提交成功，本次核对1张".equals(lastMessage()));
        JSONArray subs = row("checkOrders", "checkCode", "C601").getJSONArray("subs");
        assertEquals(0, subs.getJSONObject(0).getIntValue("subCheckState"));
        assertEquals(1, subs.getJSONObject(1).getIntValue("subCheckState"));
        assertEquals(View.GONE, check.findViewById(R.id.contentLayout).getVisibility());

        // C602: both scanned, confirmed at once
        enter(code, "C602");
        // With both C602 sub-orders scanned, confirm submits directly without the modal, and
        // scanning C602 again reports it complete.
        waitFor(() -> "C602".equals(text(check, R.id.code)));
        enter(code, "S6021");
        enter(code, "S6022");
        check.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> "提交成功，本次核对2张".equals(lastMessage()));
        enter(code, "C602");
        waitFor(() -> "核对单已核对完成：C602".equals(lastMessage()));

        // The history screen fills in asynchronously with 4 rows; the third is fully checked with
        // 0 left unchecked.
        check.findViewById(R.id.history).performClick();
        CheckScanHistory history = nextOf(CheckScanHistory.class);
        ViewGroup list = (ViewGroup) ((ViewGroup) history.findViewById(R.id.requisitionList)).getChildAt(0);
        waitFor(() -> list.getChildCount() == 4);
        assertEquals("部分核对", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.stateName)).getText().toString());
        assertEquals("已核对", ((android.widget.TextView) list.getChildAt(2).findViewById(R.id.stateName)).getText().toString());
        assertEquals("0", ((android.widget.TextView) list.getChildAt(2).findViewById(R.id.unCheckNum)).getText().toString());
    }

    @Test
    public void reviewBagCountsReviews() {
        MainActivity main = login("1001");
        ReviewBag bag = openMenu(main, "复核", ReviewBag.class);
        EditText rc = bag.findViewById(R.id.sys_recipe_code_scan);
        // work_num starts at 1 once loaded and rises by one for each accepted review; an empty
        // code, a repeat and an unknown recipe are each refused without counting.
        waitFor(() -> "1".equals(text(bag, R.id.work_num)));
        enter(rc, "");
        assertEquals("请扫描处方条码", lastMessage());
        enter(rc, "R601");
        waitFor(() -> "2".equals(text(bag, R.id.work_num)));
        enter(rc, "R601");
        waitFor(() -> "该处方已复核".equals(lastMessage()));
        enter(rc, "R699");
        waitFor(() -> "处方不存在：R699".equals(lastMessage()));

        // a code read by the camera is reviewed too
        bag.findViewById(R.id.scan_image).performClick();
        // The camera scan button starts an activity for a result; returning R603 in the result
        // extra reviews that code as if it had been typed, raising the count to 3.
        Intent scanner = shadowOf(bag).getNextStartedActivityForResult().intent;
        shadowOf(bag).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "R603"));
        waitFor(() -> "3".equals(text(bag, R.id.work_num)));
        assertEquals("复核", row("recipeScans", "recipeCode", "R603").getString("operateTypeName"));
    }
}
