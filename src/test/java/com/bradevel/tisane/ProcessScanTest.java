/*
 * Covers the main screen's process scan. A step is chosen in main_step and a recipe code is
 * entered in main_recipe; the app then either saves the step or opens the soak, bucket-bind, boil
 * or photo screen. The tests check toasts, sounds played, started activities, and the backend rows
 * of processes, buckets, machines, areas and printJobs. open clears processTips before login, so a
 * late tip toast cannot replace the message being checked. steps renders a recipe's saved step
 * codes, and played reads the application's sound cache by reflection.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradevel.tisane.util.TgSpinnerAdapterItem;
import com.bradevel.tisane.util.MyBucketBindListView;
import com.bradevel.tisane.view.BHStartBoilActivity;
import com.bradevel.tisane.view.BoilOrderActivity;
import com.bradevel.tisane.view.BucketBindActivity;
import com.bradevel.tisane.view.CodeScanner;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.ProcessPhoto;
import com.bradevel.tisane.view.SecondBoilActivity;
import com.bradevel.tisane.view.SoakingBindBucket;
import com.bradevel.tisane.view.TcmApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's process scan: the step saves, the soak and boil screens it opens, the refusals. */
public class ProcessScanTest extends AppTestBase {

    /** Picks the step by its title and scans the recipe code into the main screen. */
    void scan(MainActivity main, String step, String rc) {
        // The step is matched by the item's name, not by its position.
        Spinner steps = main.findViewById(R.id.main_step);
        // The loop does not stop at a match, so if several items share a title the last one is
        // selected. If none matches, the selection stays as it was.
        for (int i = 0; i < steps.getCount(); i++) {
            if (((TgSpinnerAdapterItem) steps.getItemAtPosition(i)).getName().equals(step)) {
                steps.setSelection(i);
            }
        }
        enter((EditText) main.findViewById(R.id.main_recipe), rc);
    }

    /** Logs in as 1001 with no pending process tip, whose toast could come late. */
    MainActivity open() {
        // Must run before login, which is when the tip would be fetched and toasted.
        backend.table("processTips").clear();
        return login("1001");
    }

    @Test
    public void stepScansSaveTheStepAndPrint() {
        MainActivity main = open();
        // The reception step is saved, and settle lets its toast appear.
        scan(main, "接方扫描", "R301");
        settle();
        assertEquals("接方扫描成功", lastMessage());
        // 完成煎药 also sends the packers (employee 1 here) a process message
        scan(main, "完成煎药扫描", "R301");
        // Finishing the boil shows two toasts: the step's own toast and the process message. The
        // test waits for both.
        waitFor(() -> shown("完成煎药扫描成功") && shown("处方R301煎药已完成，请包装"));
        // R301 now has two step rows, in the order the scans saved them.
        assertEquals("[1, 7]", steps("R301"));
        // 发药 of R302 prints its label and reports the job back
        scan(main, "发药扫描", "R302");
        // Waits until the print job row exists and is flagged done, which the app reports back
        // after printing.
        waitFor(() -> backend.find("printJobs", "recipeCode", "R302") != null
                && backend.find("printJobs", "recipeCode", "R302").getBooleanValue("done"));
        assertEquals("发药标签", backend.printed.get(0).getJSONObject(0).getString("template"));
        assertEquals("[10]", steps("R302"));
    }

    /**
     * None of these refusals saves a step. R301 still has only its first row at the end.
     */
    @Test
    public void voidedUnknownRepeatedAndEmptyScansAreRefused() throws Exception {
        MainActivity main = open();
        scan(main, "接方扫描", "R301");
        settle();
        scan(main, "接方扫描", "R301");
        settle();
        // A second reception scan of the same recipe is refused.
        assertEquals("处方R301已接方，请勿重复扫描", lastMessage());
        scan(main, "发药扫描", "R303");
        settle();
        assertEquals("处方已作废", lastMessage());
        // The voided recipe also plays the invalid_recipe sound.
        assertTrue(played().containsKey(R.raw.invalid_recipe));
        // No TP3 call comes after the last TP5 call, so the refusal stops before any save.
        assertFalse(backend.calls.subList(backend.calls.lastIndexOf("TP5"), backend.calls.size()).contains("TP3"));
        scan(main, "发药扫描", "R399");
        settle();
        assertEquals("处方不存在：R399", lastMessage());
        // Input of only whitespace is dropped before any backend call, so the call count does not
        // change.
        int calls = backend.calls.size();
        scan(main, "发药扫描", "  ");
        settle();
        assertEquals(calls, backend.calls.size());
        assertEquals("[1]", steps("R301"));
    }

    @Test
    public void soakScanBindsScannedBucketCodes() {
        // With this flag on employee 1001, the soak step opens SoakingBindBucket. The next test,
        // without the flag, gets BucketBindActivity.
        backend.find("employees", "code", "1001").getJSONObject("flags").put("SCAN_BUCKET_CODE_BY_SOAK", "1");
        MainActivity main = open();
        scan(main, "泡池扫描", "R304");
        SoakingBindBucket soak = nextOf(SoakingBindBucket.class);
        assertEquals("R304", ((TextView) soak.findViewById(R.id.recipeCode)).getText().toString());
        EditText field = soak.findViewById(R.id.hospital_code_scan);
        enter(field, "B301");
        enter(field, "B302");
        enter(field, "B301");
        // A bucket code already in the list is refused.
        assertEquals("桶号重复", lastMessage());
        // B309 is bound to R309: the bind is refused until its row is deleted
        enter(field, "B309");
        // The bind is refused because B309 already belongs to another recipe, which the message
        // names.
        soak.findViewById(R.id.bindButton).performClick();
        settle();
        assertEquals("桶B309已绑定处方R309", lastMessage());
        ViewGroup rows = (ViewGroup) ((ViewGroup) soak.findViewById(R.id.requisitionList)).getChildAt(0);
        // Six children are three rows, each with its divider. Child 4 is B309's row, the third
        // one.
        assertEquals(6, rows.getChildCount());
        rows.getChildAt(4).findViewById(R.id.deleteImage).performClick();
        soak.findViewById(R.id.bindButton).performClick();
        settle();
        // Without B309 the two buckets are bound, the count is reported, and the screen closes.
        // B309 keeps its old recipe.
        assertEquals("绑定成功，共2个桶", lastMessage());
        assertTrue(soak.isFinishing());
        assertEquals("R304", backend.find("buckets", "code", "B302").getString("recipeCode"));
        assertEquals("R309", backend.find("buckets", "code", "B309").getString("recipeCode"));
        // the bind shows in the next look-up: 开始煎药 lists the two buckets
        scan(main, "开始煎药扫描", "R304");
        BHStartBoilActivity start = nextOf(BHStartBoilActivity.class);
        ListView list = start.findViewById(R.id.bucketList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("30", ((EditText) start.findViewById(R.id.boilTimeEditText)).getText().toString());
    }

    @Test
    public void bucketBindWithWaterAreasAndUnbind() {
        MainActivity main = open();
        scan(main, "泡池扫描", "R305");
        BucketBindActivity bind = nextOf(BucketBindActivity.class);
        settle();
        Spinner machine = bind.findViewById(R.id.spinnerMachine);
        assertEquals("三号待煎区", ((Spinner) bind.findViewById(R.id.spinner)).getSelectedItem());
        // 九号待煎区 is switched off
        assertEquals(5, ((Spinner) bind.findViewById(R.id.spinner)).getCount());
        select(machine, "三区加水");
        settle();
        // Choosing this water area shows its reference water volume.
        assertEquals("1200", ((TextView) bind.findViewById(R.id.referWater)).getText().toString());
        EditText soak = bind.findViewById(R.id.soakEdit);
        enter(soak, "B399");
        settle();
        assertEquals("桶号不存在：B399", lastMessage());
        enter(soak, "B303");
        settle();
        enter(soak, "B305");
        settle();
        // B305 is held by R309, so a dialog offers to unbind it. unbind_right confirms and closes
        // the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("R309", ((TextView) dialog.findViewById(R.id.unbind_recipe_code)).getText().toString());
        dialog.findViewById(R.id.unbind_right).performClick();
        settle();
        assertFalse(dialog.isShowing());
        // a third row typed into and deleted again leaves the typed rows as they were
        enter(soak, "B304");
        settle();
        MyBucketBindListView list = bind.findViewById(R.id.bucketList);
        ((EditText) list.getChildAt(0).findViewById(R.id.edit_list_item)).setText("100");
        list.getChildAt(2).findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getChildCount());
        // The adapter rebuilds row 0 with the 100 still in it, so deleting a row keeps the values
        // typed into the others.
        assertEquals("100", ((EditText) list.getAdapter().getView(0, null, null).findViewById(R.id.edit_list_item)).getText().toString());
        assertEquals("B305", ((TextView) list.getChildAt(1).findViewById(R.id.bucket_code)).getText().toString());
        bind.findViewById(R.id.sljfbutton).performClick();
        assertEquals(2, list.getChildCount());
        // The fill button writes a value formatted as a double, "600.0", into the second row.
        assertEquals("600.0", ((EditText) list.getChildAt(1).findViewById(R.id.edit_list_item)).getText().toString());
        // an area switched off meanwhile is refused
        backend.find("areas", "id", 301).put("useState", false);
        bind.findViewById(R.id.bindtext).performClick();
        settle();
        assertEquals("待煎区不存在或已停用", lastMessage());
        backend.find("areas", "id", 301).put("useState", true);
        bind.findViewById(R.id.bindtext).performClick();
        settle();
        View modal = findByText(bind.getWindow().getDecorView(), "请放到三号待煎区第1排");
        ((View) modal.getParent()).findViewById(R.id.forceButton).performClick();
        assertTrue(bind.isFinishing());
        assertEquals("R305", backend.find("buckets", "code", "B305").getString("recipeCode"));
        // The water volume is saved as the text shown in the row.
        assertEquals("600.0", backend.find("buckets", "code", "B303").getString("waterVolumn"));
    }

    @Test
    public void bucketBindSelectsTheSecondOfTwoAreasWithOneName() {
        backend.find("areas", "id", 312).put("name", "三区加水");
        MainActivity main = open();
        scan(main, "泡池扫描", "R305");
        BucketBindActivity bind = nextOf(BucketBindActivity.class);
        settle();
        Spinner machine = bind.findViewById(R.id.spinnerMachine);
        assertEquals("三区加水", machine.getItemAtPosition(2));
        machine.setSelection(2);
        settle();
        assertEquals("600", ((TextView) bind.findViewById(R.id.referWater)).getText().toString());
    }

    @Test
    public void startBoilRefusesAWrongMachineThenStartsAndRebinds() {
        MainActivity main = open();
        scan(main, "开始煎药扫描", "R306");
        BHStartBoilActivity start = nextOf(BHStartBoilActivity.class);
        EditText machine = start.findViewById(R.id.machineEdit), minutes = start.findViewById(R.id.boilTimeEditText);
        TextView machineCode = start.findViewById(R.id.machineCodeText);
        enter(machine, "M303");
        start.findViewById(R.id.startBoilButton).performClick();
        settle();
        assertEquals("该煎药机已损坏，请选择其他的煎药机", lastMessage());
        // The refused machine's code is cleared from the text view.
        assertEquals("", machineCode.getText().toString());
        minutes.setText("301");
        start.findViewById(R.id.startBoilButton).performClick();
        // 301 minutes is refused locally, without settle, against the 300-minute limit.
        assertEquals("煎煮时间不能大于 300 分钟", lastMessage());
        minutes.setText("45");
        enter(machine, "M301");
        start.findViewById(R.id.startBoilButton).performClick();
        waitFor(() -> !backend.printed.isEmpty());
        assertTrue(start.isFinishing());
        assertEquals("煎药标签", backend.printed.get(0).getJSONObject(0).getString("template"));
        // The boil time entered, 45, is saved on the recipe.
        assertEquals(45, backend.find("recipes", "code", "R306").getIntValue("boilTime"));
        // scanned again, the bound recipe opens the rebind screen
        scan(main, "开始煎药扫描", "R306");
        BoilOrderActivity order = nextOf(BoilOrderActivity.class);
        assertEquals("M301", ((TextView) order.findViewById(R.id.machineCodeText)).getText().toString());
        EditText edit = order.findViewById(R.id.machineEdit);
        enter(edit, "M301");
        // Scanning the machine that is already bound is refused at once.
        assertEquals("煎药机条码不能重复!", lastMessage());
        enter(edit, "M305");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reBind).performClick();
        settle();
        // M305 is busy with another recipe, so confirming the rebind is refused.
        assertEquals("煎药机M305正在煎处方R307", lastMessage());
        enter(edit, "M302");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("M302", ((TextView) dialog.findViewById(R.id.dialog_machineCode)).getText().toString());
        dialog.findViewById(R.id.dialog_reBind).performClick();
        settle();
        assertTrue(order.isFinishing());
        assertEquals("R306", backend.find("machines", "code", "M302").getString("recipeCode"));
        // After the rebind the recipe is on M302, and M301 no longer has a recipe.
        assertEquals(null, backend.find("machines", "code", "M301").getString("recipeCode"));
    }

    @Test
    public void startBoilCanBeRetriedAfterAFailedRequest() {
        MainActivity main = open();
        scan(main, "开始煎药扫描", "R306");
        BHStartBoilActivity start = nextOf(BHStartBoilActivity.class);
        enter((EditText) start.findViewById(R.id.machineEdit), "M301");
        // Stopping the backend makes the start request fail. The button must be enabled again and
        // the progress hidden, so the operator can retry.
        backend.stop();
        start.findViewById(R.id.startBoilButton).performClick();
        waitFor(() -> "网络连接异常，请重试".equals(lastMessage()));
        assertTrue(start.findViewById(R.id.startBoilButton).isEnabled());
        assertEquals(View.INVISIBLE, start.findViewById(R.id.pbNormal).getVisibility());
        assertFalse(start.isFinishing());
    }

    @Test
    public void secondBoilRunsOnTheRecipesOwnMachine() {
        MainActivity main = open();
        scan(main, "开始煎药扫描", "R308");
        SecondBoilActivity second = nextOf(SecondBoilActivity.class);
        assertEquals("25分钟", ((TextView) second.findViewById(R.id.boilTimeText)).getText().toString());
        EditText machine = second.findViewById(R.id.scanBoilMach);
        enter(machine, "M301");
        settle();
        // M301 is not the recipe's machine.
        assertEquals("请扫描正确的煎药机号!", lastMessage());
        enter(machine, "M304");
        settle();
        // M304 is the recipe's machine type but is disabled.
        assertEquals("煎药机已停用，需重新启用!", lastMessage());
        // the camera's code starts it like the scanner's
        second.findViewById(R.id.scanBtn).performClick();
        // The scanner activity is taken from the application's queue of started activities, and
        // its result carries the machine code.
        shadowOf(second).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", "M306"));
        settle();
        assertEquals("开始二煎", lastMessage());
        assertTrue(second.isFinishing());
        scan(main, "开始煎药扫描", "R308");
        settle();
        // Once the second boil has started, scanning the recipe again is refused.
        assertEquals("处方已开始二煎", lastMessage());
    }

    @Test
    public void lookUpRepliesOpenTheirScreens() {
        MainActivity main = open();
        // a recipe with a special process opens its photo screen; the code comes from the camera
        scan(main, "开始煎药扫描", "");
        main.findViewById(R.id.main_camera).performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(CodeScanner.class.getName(), camera.getComponent().getClassName());
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("result", "R309"));
        // Waits until the lookup reply has started the next activity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(ProcessPhoto.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // a recipe without buckets cannot start boiling
        scan(main, "开始煎药扫描", "R301");
        settle();
        assertEquals("处方未绑桶，请先泡药", lastMessage());
        // The refusal starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // a recipe with an unchecked basket may not be bound: the soak screen closes
        scan(main, "泡池扫描", "R310");
        BucketBindActivity bind = nextOf(BucketBindActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("需要全部校方后才能绑桶", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The dialog's OK button closes the bind screen as well.
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(bind.isFinishing());
    }

    /** Whether a toast with this text was shown. */
    static boolean shown(String text) {
        // Checks a custom toast whose R.id.text view holds the text, and then a plain toast.
        return ShadowToast.showedCustomToast(text, R.id.text) || ShadowToast.showedToast(text);
    }

    private String steps(String rc) {
        StringBuilder s = new StringBuilder();
        // Joins the st values of the recipe's process rows with ", " in table order. Rows with 1
        // and then 7 give "[1, 7]".
        backend.rows("processes", "recipeCode", rc).forEach(p -> s.append(s.length() == 0 ? "" : ", ").append(p.get("st")));
        return "[" + s + "]";
    }

    /** The raw sounds the app has played, by resource id. */
    static Map<?, ?> played() throws Exception {
        // media_cache is an instance field, read from the running application with setAccessible
        // because it is not public.
        Field f = TcmApplication.class.getDeclaredField("media_cache");
        f.setAccessible(true);
        return (Map<?, ?>) f.get(TcmApplication.getInstance());
    }
}
