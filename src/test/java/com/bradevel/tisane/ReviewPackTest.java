/*
 * Drives the review, packing, condensing, paste and processing screens end to end under
 * Robolectric. Each test logs in, picks a step on the main screen and scans a recipe code, then
 * answers the camera and the Bluetooth scale wherever a screen asks for them. Results are read
 * back from the backend's recipe and scan rows, from the last message shown, and from the photo
 * queue kept by RecipeTempFileManager. The camera helper consumes the app's started-activity queue
 * until it reaches the CameraUtil launch, so it must run right after the step that opens a screen.
 * The @Before method resets the Pictures folder and FileProvider's cached roots so that captured
 * files land where the screens look for them.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.manager.RecipeTempFileManager;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.TgSpinnerAdapterItem;
import com.bradevel.tisane.view.BlueTeethActivity;
import com.bradevel.tisane.view.CameraUtil;
import com.bradevel.tisane.view.CondenseActivity;
import com.bradevel.tisane.view.CondenseChooseActivity;
import com.bradevel.tisane.view.GatherActivity;
import com.bradevel.tisane.view.ImageUploader;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.PackAndCheckActivity;
import com.bradevel.tisane.view.PreciousCheckScanActivity;
import com.bradevel.tisane.view.ProcessPhoto;
import com.bradevel.tisane.view.ReviewMedActivity;
import com.bradevel.tisane.view.ScanPhotoActivity;
import com.bradevel.tisane.view.ScanPhotoSpecialCheckActivity;
import com.bradevel.tisane.view.StartGatherActivity;
import com.bradevel.tisane.vo.RecipeTempFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The process scan's review (4), packing (9) and paste (7) steps, their screens and the photo upload. */
public class ReviewPackTest extends AppTestBase {
    /**
     * Bluetooth address returned as BlueTeethActivity's result; the same string later opens the
     * socket whose feeder plays the scale's reading, so both uses must stay equal.
     */
    private static final String SCALE = "00:11:22:33:44:55";

    /**
     * Robolectric keeps the public Pictures folder outside the external storage folder, where the
     * FileProvider's external-path looks, and FileProvider caches its roots across tests: make
     * them a device's again.
     */
    @Before
    public void pictures() throws Exception {
        // Pointing the public directory at the external storage root puts Pictures under the
        // folder that FileProvider's external-path covers, so the camera helper can write to the
        // file that the capture Uri names.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The roots live in the private static sCache map, so reflection reads it with get(null)
        // and empties it; without this, a later test would reuse roots built from an earlier
        // test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void reviewByLabelChecksTheLabelAndSaves() {
        MainActivity main = login("1001");
        ReviewMedActivity review = scan(main, "复核扫描", "R401", ReviewMedActivity.class);
        assertEquals("7帖14包", text(review, R.id.qp));
        EditText label = review.findViewById(R.id.rcEdit);
        // A label that does not match R401 is refused before any save, which is why TP521 must not
        // appear among the backend calls.
        enter(label, "40199");
        assertEquals("标签与处方号不一致，请核对后重新扫描", lastMessage());
        assertFalse(backend.calls.contains("TP521"));

        // The matching label saves and the screen finishes on success, so the reply is awaited
        // with waitFor; the recipe then holds state 4, the review step.
        enter(label, "40101");
        waitFor(review::isFinishing);
        assertEquals("复核成功", lastMessage());
        assertEquals(4, recipe("R401").getIntValue("state"));

        // With cls null no screen is expected; a second review scan only shows the
        // already-reviewed message.
        scan(main, "复核扫描", "R401", null);
        waitFor(() -> "该处方已复核".equals(lastMessage()));
    }

    @Test
    public void preciousReviewMatchesEachLineBeforeSaving() {
        MainActivity main = login("1001");
        // R402 routes the review scan to the precious-goods check screen instead of the label
        // screen.
        PreciousCheckScanActivity check = scan(main, "复核扫描", "R402", PreciousCheckScanActivity.class);
        assertEquals("R402", text(check, R.id.recipe_label));
        assertEquals("周二", text(check, R.id.patient_label));
        EditText scanner = check.findViewById(R.id.scanner);
        // Each scan covers one failure: an unknown barcode, a medicine that is not in the recipe,
        // and then repeated 4001A scans, where the over-count message is checked after the third.
        scan(scanner, "NO-SUCH");
        assertEquals("条形码错误，无此条码对应的药品！", lastMessage());
        scan(scanner, "4009C");
        assertEquals("扫描药品黄芪不在处方中", lastMessage());
        scan(scanner, "4001A");
        scan(scanner, "4001A");
        scan(scanner, "4001A");
        assertEquals("西洋参药品数量超过处方所需！", lastMessage());
        scan(scanner, "4002A");

        // With every line matched, confirm saves at once; xhCheck ends at state 0 here, unlike the
        // state 1 saved after the forced short submit in the next test, and the form clears for
        // the next recipe.
        check.findViewById(R.id.confirm).performClick();
        waitFor(() -> "细货复核操作成功！".equals(lastMessage()));
        assertEquals(0, recipe("R402").getJSONObject("xhCheck").getIntValue("state"));
        assertEquals("", text(check, R.id.recipe_label));
    }

    @Test
    public void preciousReviewFromTheMenuForcesAShortSubmit() {
        // Opened from the menu, the screen starts empty and takes the recipe code through the same
        // scanner field as the medicines.
        PreciousCheckScanActivity check = openMenu(login("1001"), "贵细药扫描复核", PreciousCheckScanActivity.class);
        EditText scanner = check.findViewById(R.id.scanner);
        scan(scanner, "R411");
        assertEquals("第二医院", text(check, R.id.hospital_label));
        scan(scanner, "4001A");
        // Only one item was scanned, so confirm shows the warning dialog listing the two missing
        // medicines, and the over-count line stays hidden.
        check.findViewById(R.id.confirm).performClick();
        assertEquals(View.VISIBLE, check.findViewById(R.id.dialog_warning).getVisibility());
        assertEquals("少药：西洋参、冬虫夏草", text(check, R.id.less_info));
        assertEquals(View.GONE, check.findViewById(R.id.over_info).getVisibility());
        // Confirming the warning submits anyway; waiting on xhChecked and then calling settle lets
        // the remaining background work finish before xhCheck is read.
        check.findViewById(R.id.warning_confirm).performClick();
        waitFor(() -> recipe("R411").getBooleanValue("xhChecked"));
        settle();
        JSONObject saved = recipe("R411").getJSONObject("xhCheck");
        assertEquals(1, saved.getIntValue("state"));
        assertEquals("西洋参,冬虫夏草", saved.getString("abnormalMedicine"));

        scan(scanner, "R411");
        assertEquals("该处方已细货复核完成", lastMessage());
    }

    @Test
    public void photoReviewWeighsChecksAndUploadsItsPhotos() throws IOException {
        MainActivity main = login("1001");
        // The photo screen launches the camera as it opens, so camera(true) must answer it before
        // the screen's fields are read.
        ScanPhotoActivity photo = scan(main, "复核扫描", "R403", ScanPhotoActivity.class);
        camera(true);
        assertEquals("复核扫描", text(photo, R.id.text_title));
        assertEquals("200.0", text(photo, R.id.recipe_weight));
        assertEquals("已复核：0/1", text(photo, R.id.special_check_info));

        // The special check screen takes one scanned item, and its counter must reach 1/1 before
        // submit is tried.
        photo.findViewById(R.id.special_check).performClick();
        ScanPhotoSpecialCheckActivity special = nextOf(ScanPhotoSpecialCheckActivity.class);
        enter(special.findViewById(R.id.scan), "4003B");
        waitFor(() -> "(已处理：1/1)".equals(text(special, R.id.submit_info)));
        // With the recipe id set to 0 the submit fails with the recipe-missing message and the
        // special screen stays open; restoring 403 lets the retry succeed and close it.
        recipe("R403").put("id", 0);
        special.findViewById(R.id.submit).performClick();
        waitFor(() -> "处方不存在".equals(lastMessage()));
        assertFalse(special.isFinishing());
        recipe("R403").put("id", 403);
        special.findViewById(R.id.submit).performClick();
        waitFor(special::isFinishing);
        // Back on the photo screen, the counter reflects the submitted check, and the checklist
        // row now carries a weight of 30.
        assertEquals("已复核：1/1", text(photo, R.id.special_check_info));
        assertEquals(30, recipe("R403").getJSONArray("checkList").getJSONObject(0).getIntValue("weight"));

        // the scale: a reading asked for before one is picked through BlueTeethActivity
        photo.findViewById(R.id.btn_get_weight).performClick();
        assertEquals("未连接电子秤，请点击右上角蓝牙图标连接电子秤", lastMessage());
        // The Bluetooth button starts BlueTeethActivity; its result carrying the address is
        // delivered straight to the photo screen with receiveResult, in place of a real pick.
        photo.findViewById(R.id.bt_bluetooth).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(BlueTeethActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(photo).receiveResult(pick, BlueTeethActivity.REQUEST_CODE, new Intent().putExtra("address", SCALE));
        // The socket for the same address and UUID is fetched so that its input feeder can supply
        // one scale line to the screen.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SCALE)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // One line in the scale's text format; the screen shows its weight as 210.
        shadowOf(socket).getInputStreamFeeder().write("ST,GS N.W.: 210.0 g\r\n".getBytes());
        waitFor(() -> "210".equals(text(photo, R.id.weight_actual)));
        socket.getInputStream().close();
        // Error rate is the gap between the measured weight and the recipe weight as a percentage:
        // (210 − 200) / 200 × 100 = 5, shown with two decimals.
        assertEquals("5.00", text(photo, R.id.error_rate));
        // A second photo joins the one taken on opening, so two files are queued after the save.
        photo.findViewById(R.id.btn_add_image).performClick();
        camera(true);
        photo.findViewById(R.id.saveBtn).performClick();
        waitFor(photo::isFinishing);
        assertEquals("复核通过", lastMessage());
        JSONObject saved = backend.find("recipeScans", "recipeCode", "R403");
        assertEquals("5.00", saved.getString("errorRate"));

        List<RecipeTempFile> queued = RecipeTempFileManager.queryall();
        // The queue keeps both photos: the first has type 4, the review step, and the second is
        // tied to the id of the saved scan row.
        assertEquals(2, queued.size());
        assertEquals(4, (int) queued.get(0).getType());
        assertEquals(saved.getIntValue("id"), (int) queued.get(1).getRecipe_scan_id());
        // Each upload runs directly on the test thread; a success marks the row and removes it
        // from the queue, which is why the queue ends empty with one recipePhotos row per file.
        for (RecipeTempFile f : queued) {
            ImageUploader.uploadFile(f);
            assertEquals(RecipeTempFile.status_success, f.getStatus());
        }
        assertTrue(RecipeTempFileManager.queryall().isEmpty());
        assertEquals(2, backend.rows("recipePhotos", "scanId", saved.get("id")).size());
    }

    @Test
    public void photoReviewNeedsAPhotoTakesThreeAndRejects() throws IOException {
        MainActivity main = login("1001");
        // Cancelling the camera that opens with the screen closes the screen, so the next scan
        // opens a fresh one.
        ScanPhotoActivity photo = scan(main, "复核扫描", "R404", ScanPhotoActivity.class);
        camera(false);
        assertTrue(photo.isFinishing());

        photo = scan(main, "复核扫描", "R404", ScanPhotoActivity.class);
        camera(true);
        // Deleting the only photo leaves none, so save is refused with the take-a-photo message.
        photo.findViewById(R.id.del_image1).performClick();
        photo.findViewById(R.id.saveBtn).performClick();
        assertEquals("请拍照！", lastMessage());
        // Three more pictures fill all three slots, which hides the add buttons and shows the
        // third delete button.
        for (int i = 0; i < 3; i++) {
            photo.findViewById(R.id.btn_add_image).performClick();
            camera(true);
        }
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.image_buttons).getVisibility());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.del_image3).getVisibility());

        // a refused reject leaves the button usable
        recipe("R404").put("state", 4);
        View reject = photo.findViewById(R.id.rejectBtn);
        reject.performClick();
        waitFor(() -> "该处方已复核".equals(lastMessage()));
        assertTrue(reject.isEnabled());
        // At state 2 the reject goes through: the recipe is flagged rejected, keeps state 2, and
        // no photos are queued.
        recipe("R404").put("state", 2);
        reject.performClick();
        waitFor(photo::isFinishing);
        assertEquals("复核不通过", lastMessage());
        assertEquals(1, recipe("R404").getIntValue("rejected"));
        assertEquals(2, recipe("R404").getIntValue("state"));
        assertTrue(RecipeTempFileManager.queryall().isEmpty());
    }

    @Test
    public void condensingRecordsBothVolumesThenPacksWithAPhoto() throws IOException {
        MainActivity main = login("1001");
        // R405 opens the chooser; the condense path comes first and records the volume before
        // condensing.
        CondenseChooseActivity choose = scan(main, "包装扫描", "R405", CondenseChooseActivity.class);
        choose.findViewById(R.id.concentrateBtn).performClick();
        CondenseActivity start = nextOf(CondenseActivity.class);
        // Until a before-volume is recorded, only that field is offered and the after-volume row
        // stays invisible.
        assertEquals(View.INVISIBLE, start.findViewById(R.id.mlAfterLayout).getVisibility());
        // Confirm checks for a photo before it checks the volume, which gives the order of
        // messages asserted here.
        start.findViewById(R.id.confirm).performClick();
        assertEquals("请拍照", lastMessage());
        start.findViewById(R.id.btn_add_image).performClick();
        camera(true);
        start.findViewById(R.id.confirm).performClick();
        assertEquals("请输入浓缩前体积，体积必须大于0！", lastMessage());
        ((EditText) start.findViewById(R.id.mlBeforeEdit)).setText("500");
        start.findViewById(R.id.confirm).performClick();
        waitFor(start::isFinishing);
        assertEquals(500, recipe("R405").getIntValue("volume"));
        // The start photo is queued with type 27, the same state value that later blocks packing
        // in aRefusedPackCanBeRetried.
        assertEquals(27, lastQueued());

        // A second pack scan of R405 skips the chooser and opens the condense screen for the
        // after-volume, with the recorded 500 filled in.
        CondenseActivity end = scan(main, "包装扫描", "R405", CondenseActivity.class);
        assertEquals("500", text(end, R.id.mlBeforeEdit));
        end.findViewById(R.id.btn_add_image).performClick();
        camera(true);
        // Tapping a thumbnail shows the full preview; tapping the preview hides it again without
        // leaving the screen.
        end.findViewById(R.id.image1).performClick();
        View preview = end.findViewById(R.id.image_view_wrap);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        assertEquals(View.GONE, preview.getVisibility());
        assertFalse(end.isFinishing());
        ((EditText) end.findViewById(R.id.mlAfterEdit)).setText("600");
        // 600 exceeds the before-volume of 500, so it is refused; 300 is accepted and stored as
        // volumeAfter.
        end.findViewById(R.id.confirm).performClick();
        assertEquals("浓缩后体积应小于浓缩前体积！", lastMessage());
        ((EditText) end.findViewById(R.id.mlAfterEdit)).setText("300");
        end.findViewById(R.id.confirm).performClick();
        waitFor(end::isFinishing);
        assertEquals(300, recipe("R405").getIntValue("volumeAfter"));

        // With both volumes in, the chooser appears again, and packing goes through the photo
        // screen, titled for packing and with no reject button; the save moves the recipe to state
        // 9 and queues a type 9 photo.
        choose = scan(main, "包装扫描", "R405", CondenseChooseActivity.class);
        choose.findViewById(R.id.packBtn).performClick();
        ScanPhotoActivity photo = nextOf(ScanPhotoActivity.class);
        camera(true);
        assertEquals("包装扫描", text(photo, R.id.text_title));
        assertEquals(View.GONE, photo.findViewById(R.id.rejectBtn).getVisibility());
        photo.findViewById(R.id.saveBtn).performClick();
        waitFor(photo::isFinishing);
        assertEquals(9, recipe("R405").getIntValue("state"));
        assertEquals(9, lastQueued());
    }

    @Test
    public void packingChecksBothCodesOrSavesAtOnce() {
        MainActivity main = login("1001");
        // For R406 the pack button opens the two-code check screen instead of the photo screen.
        CondenseChooseActivity choose = scan(main, "包装扫描", "R406", CondenseChooseActivity.class);
        choose.findViewById(R.id.packBtn).performClick();
        PackAndCheckActivity pack = nextOf(PackAndCheckActivity.class);
        assertEquals("7帖2包", text(pack, R.id.quantityAndBags));
        EditText code = pack.findViewById(R.id.scanEdit);
        // A code matching neither the hospital recipe number nor the outpatient number is refused;
        // entering the hospital code twice asks for the outpatient code, and no save (TP82) is
        // sent until both codes are in.
        enter(code, "H99999");
        assertEquals("标签与医院处方号、门诊号均不一致，请核对后重新扫描", lastMessage());
        enter(code, "H40601");
        enter(code, "H40601");
        assertEquals("请扫描门诊号！", lastMessage());
        assertFalse(backend.calls.contains("TP82"));
        enter(code, "O40601");
        waitFor(pack::isFinishing);
        assertEquals("打包成功！", lastMessage());
        assertEquals(9, recipe("R406").getIntValue("state"));

        // For R407 the pack button saves directly and closes the chooser without opening another
        // screen.
        choose = scan(main, "包装扫描", "R407", CondenseChooseActivity.class);
        choose.findViewById(R.id.packBtn).performClick();
        waitFor(choose::isFinishing);
        assertEquals("处方R407包装完成", lastMessage());
        assertEquals(9, recipe("R407").getIntValue("state"));

        scan(main, "包装扫描", "R407", null);
        waitFor(() -> "该处方已包装".equals(lastMessage()));
    }

    @Test
    public void pasteStartsWithAPotAndEndsWithWeightAndPhoto() throws IOException {
        MainActivity main = login("1001");
        // The first paste scan of R408 opens the start screen, which needs a pot number before it
        // saves.
        StartGatherActivity start = scan(main, "完成煎药扫描", "R408", StartGatherActivity.class);
        assertEquals("吴一", text(start, R.id.text_patient));
        start.findViewById(R.id.btn_save).performClick();
        assertEquals("锅号不能为空", lastMessage());
        ((EditText) start.findViewById(R.id.input_device)).setText("P401");
        start.findViewById(R.id.btn_save).performClick();
        waitFor(start::isFinishing);
        assertEquals("P401", recipe("R408").getString("potNumber"));

        // Entering the same pot P401 for R409 is not saved: after settle the screen is still open
        // and R409 has no potNumber.
        start = scan(main, "完成煎药扫描", "R409", StartGatherActivity.class);
        ((EditText) start.findViewById(R.id.input_device)).setText("P401");
        start.findViewById(R.id.btn_save).performClick();
        settle();
        assertFalse(start.isFinishing());
        assertNull(recipe("R409").get("potNumber"));

        // Once R408 has a pot, the same scan opens the gather screen; its opening camera is
        // cancelled so that the yield and photo rules can be checked in turn.
        GatherActivity gather = scan(main, "完成煎药扫描", "R408", GatherActivity.class);
        camera(false);
        gather.findViewById(R.id.confirm).performClick();
        assertEquals("得膏量不能为空", lastMessage());
        ((EditText) gather.findViewById(R.id.creamcount)).setText("800");
        gather.findViewById(R.id.confirm).performClick();
        assertEquals("必须拍照(1-3张)", lastMessage());
        gather.findViewById(R.id.btn_add_image).performClick();
        camera(true);
        gather.findViewById(R.id.confirm).performClick();
        waitFor(gather::isFinishing);
        assertEquals("收膏完成", lastMessage());
        assertEquals(800, recipe("R408").getIntValue("weight"));
        // The gather photo is queued with type -1.
        assertEquals(-1, lastQueued());
    }

    @Test
    public void processingPhotosStartThenEndTheProcess() throws IOException {
        MainActivity main = login("1001");
        // The first scan of R410 opens the processing screen titled for the start; after that
        // save, the same scan reopens it titled for the end.
        ProcessPhoto process = scan(main, "开始煎药扫描", "R410", ProcessPhoto.class);
        camera(false);
        assertEquals("开始加工", text(process, R.id.text_title));
        process.findViewById(R.id.saveBtn).performClick();
        assertEquals("请拍照！", lastMessage());
        process.findViewById(R.id.btn_add_image).performClick();
        camera(true);
        process.findViewById(R.id.saveBtn).performClick();
        waitFor(process::isFinishing);
        // The start-of-processing photo is queued with type 86.
        assertEquals(86, lastQueued());

        process = scan(main, "开始煎药扫描", "R410", ProcessPhoto.class);
        camera(true);
        assertEquals("结束加工", text(process, R.id.text_title));
        process.findViewById(R.id.saveBtn).performClick();
        waitFor(process::isFinishing);
        assertNull(recipe("R410").get("processType"));
    }

    @Test
    public void aFailedUploadStaysQueuedUntilItsRetriesRunOut() {
        login("1001");
        // A queue row built by hand and added directly, pointing at scan id 999 with a 40x30
        // bitmap as its data.
        RecipeTempFile f = new RecipeTempFile();
        f.setUrl_base(Constant.URL);
        f.setUrl(6);
        f.setRecipe_scan_id(999);
        f.setType(4);
        f.setFilename("1_0.jpg");
        f.setStatus("未上传");
        f.setDatas(CameraUtil.toByteArray(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)).toByteArray());
        RecipeTempFileManager.add(f);
        // The where clause and its single argument select rows whose error count is still below
        // max_error_time.
        String pending = " where error < ? ";
        String[] max = {RecipeTempFile.max_error_time + ""};

        RecipeTempFile queued = RecipeTempFileManager.queryall(pending, max).get(0);
        // One failed upload marks the row failed and raises its error count to 1, but keeps it in
        // the table.
        ImageUploader.uploadFile(queued);
        RecipeTempFile failed = RecipeTempFileManager.queryall().get(0);
        assertEquals(RecipeTempFile.status_fail, failed.getStatus());
        assertEquals(1, failed.getError());

        // Starting from 1, the loop brings the error count up to max_error_time; the row then
        // falls outside the filter yet stays in the table, and nothing reached recipePhotos.
        for (int i = 1; i < RecipeTempFile.max_error_time; i++) {
            ImageUploader.uploadFile(RecipeTempFileManager.queryall(pending, max).get(0));
        }
        assertTrue(RecipeTempFileManager.queryall(pending, max).isEmpty());
        assertEquals(1, RecipeTempFileManager.queryall().size());
        assertTrue(backend.table("recipePhotos").isEmpty());
    }

    @Test
    public void aRefusedPackCanBeRetried() {
        MainActivity main = login("1001");
        CondenseChooseActivity choose = scan(main, "包装扫描", "R406", CondenseChooseActivity.class);
        choose.findViewById(R.id.packBtn).performClick();
        PackAndCheckActivity pack = nextOf(PackAndCheckActivity.class);
        EditText code = pack.findViewById(R.id.scanEdit);
        // At state 27 the pack save is refused with the condensing-not-finished message and the
        // screen stays open, so both codes must be scanned again once the state is 7.
        recipe("R406").put("state", 27);
        enter(code, "H40601");
        enter(code, "O40601");
        waitFor(() -> "该处方浓缩未结束".equals(lastMessage()));
        assertFalse(pack.isFinishing());

        recipe("R406").put("state", 7);
        enter(code, "H40601");
        enter(code, "O40601");
        waitFor(pack::isFinishing);
        assertEquals("打包成功！", lastMessage());
        assertEquals(9, recipe("R406").getIntValue("state"));
    }

    // ---- helpers

    /** Picks the step, scans the recipe and opens the screen it starts (none when cls is null). */
    private <T extends Activity> T scan(MainActivity main, String step, String code, Class<T> cls) {
        // Selects the spinner item whose name equals step; the loop does not stop at a match, so a
        // later item with the same name would win, and with no match the current selection stays.
        Spinner steps = main.findViewById(R.id.main_step);
        for (int i = 0; i < steps.getAdapter().getCount(); i++) {
            if (step.equals(((TgSpinnerAdapterItem) steps.getAdapter().getItem(i)).getName())) {
                steps.setSelection(i);
            }
        }
        // Entering the code triggers the chosen step's lookup; nextOf then takes the screen it
        // started.
        enter(main.findViewById(R.id.main_recipe), code);
        return cls == null ? null : nextOf(cls);
    }

    /** Answers the camera that the screen has just opened: a 320x240 picture, or a cancel. */
    private void camera(boolean picture) throws IOException {
        // Skips every started intent that is not CameraUtil; if the queue runs out, the null
        // intent makes the loop throw.
        Intent open = shadowOf(app).getNextStartedActivity();
        while (!open.getComponent().getClassName().equals(CameraUtil.class.getName())) {
            open = shadowOf(app).getNextStartedActivity();
        }
        // Building and setting up CameraUtil makes it start the capture intent that is checked
        // next.
        ActivityController<CameraUtil> controller = Robolectric.buildActivity(CameraUtil.class, open).setup();
        CameraUtil camera = controller.get();
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // as on newer Android, the screen starts again before the picture arrives: no second camera
        controller.pause().stop().restart();
        Intent again = shadowOf(app).peekNextStartedActivity();
        assertFalse(again != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(again.getAction()));
        if (picture) {
            // The picture is written into Pictures/MyCameraApp under the output Uri's last path
            // segment, the file the screen expects after a successful capture.
            Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
            try (FileOutputStream out = new FileOutputStream(new File(dir, uri.getLastPathSegment()))) {
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The capture's outcome goes back to CameraUtil as RESULT_OK or RESULT_CANCELED, depending
        // on whether a picture was written.
        shadowOf(camera).receiveResult(capture, picture ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
    }

    /** Scans a code into the precious review's field and waits for its reply. */
    /** The type of the photo queued last (ImageUploader's own thread may have sent older ones). */
    private static int lastQueued() {
        // The last row is taken as the newest; an empty queue makes get(-1) throw.
        List<RecipeTempFile> queued = RecipeTempFileManager.queryall();
        return queued.get(queued.size() - 1).getType();
    }

    /**
     * Returns the recipes row with that code, which tests both read and change in place to steer
     * the backend's next answers.
     */
    private JSONObject recipe(String code) {
        return backend.find("recipes", "code", code);
    }
}
