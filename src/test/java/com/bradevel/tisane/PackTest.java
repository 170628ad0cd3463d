/*
 * Drives the packing screens end to end through the app's own activities and the backend held by
 * the base class. Each test logs in as employee 1001, opens a screen by its menu label, and then
 * types codes or taps views. enterAndWait and clickAndWait block until the named backend call has
 * been made after the action, so the assertions that follow see the settled reply. Taps that make
 * no call use performClick directly and are checked at once. Assertions read both the screen and
 * the backend rows, and rows changed in one step stay changed for the rest of that test.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.CodeScanner;
import com.bradevel.tisane.view.EmptyBottleCount;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.PackMachineUnbindActivity;
import com.bradevel.tisane.view.PackagingActivity;
import com.bradevel.tisane.view.PackagingPush;
import com.bradevel.tisane.view.Suborder;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Packing, empty bottles and sub-orders. */
public class PackTest extends PackTestBase {

    @Test
    public void packagingPacksOneRecipeAndPrintsAnother() {
        // The packing screen takes the recipe code and then the machine code in the one field
        // hospital_code_scan; each recipe lookup is the call TP138.
        PackagingActivity a = openMenu(login("1001"), "包装扫码与确认", PackagingActivity.class);
        enterAndWait(a, R.id.hospital_code_scan, "R899", "TP138");
        // An unknown recipe only yields a message, and the details panel stays hidden.
        assertEquals("处方不存在：R899", lastMessage());
        assertFalse(shown(a, R.id.contentLayout));

        // R802 needs no choice: the next scan is the machine, confirm binds it
        enterAndWait(a, R.id.hospital_code_scan, "R802", "TP138");
        assertEquals("市中医院", text(a, R.id.hospitalName));
        assertEquals("5贴10包", text(a, R.id.quantity));
        assertFalse(shown(a, R.id.check_box_Layout));
        // Plain enter is used rather than enterAndWait because the machine code is moved into
        // pack_code_scan on the spot, with no backend call to wait for.
        enter((EditText) a.findViewById(R.id.hospital_code_scan), "P801");
        assertEquals("P801", text(a, R.id.pack_code_scan));
        // Confirm sends TP139, which binds the machine: afterwards the backend row of P801 holds
        // R802, and the panel closes for the next recipe.
        clickAndWait(a, R.id.confirmButton, "TP139");
        assertEquals("处方R802已绑定包装机P801", lastMessage());
        assertEquals("R802", row("packMachines", "code", "P801").getString("recipeCode"));
        assertFalse(shown(a, R.id.contentLayout));

        // R801 asks for pack only or print only; print only prints its labels
        enterAndWait(a, R.id.hospital_code_scan, "R801", "TP138");
        // R801 comes back with machine P803 already filled in, so no machine scan is needed before
        // confirming.
        assertEquals("P803", text(a, R.id.pack_code_scan));
        assertTrue(shown(a, R.id.check_box_Layout));
        // Confirming before either choice box is ticked is refused on the device with a prompt,
        // which is why no wait is used.
        a.findViewById(R.id.confirmButton).performClick();
        assertEquals("请选择操作类型", lastMessage());
        a.findViewById(R.id.printLayout).performClick();
        // With print only chosen, confirm goes through TP214 instead of TP139. The recipe's
        // packState takes the print-only value, and one print batch using the packLabel template
        // is recorded and marked done.
        clickAndWait(a, R.id.confirmButton, "TP214");
        assertEquals("仅打印", row("recipes", "code", "R801").getString("packState"));
        assertEquals(1, backend.printed.size());
        assertEquals("packLabel", backend.printed.get(0).getJSONObject(0).getString("template"));
        assertTrue(row("printJobs", "groupPrint", "packLabel").getBooleanValue("done"));
    }

    @Test
    public void packMachinesArePushedAndUnbound() {
        MainActivity main = login("1001");
        PackagingPush push = openMenu(main, "按包装机查询并确认推送", PackagingPush.class);
        // Each machine lookup is the call /packMachine/sendDev; an unknown code and a machine with
        // nothing pending each end in a message.
        enterAndWait(push, R.id.pack_code_scan, "P899", "/packMachine/sendDev");
        assertEquals("包装机不存在：P899", lastMessage());
        enterAndWait(push, R.id.pack_code_scan, "P801", "/packMachine/sendDev");
        assertEquals("包装机P801没有待推送的处方", lastMessage());
        // Each triple is a machine, the recipe bound to it and its dose text. Confirming through
        // /packMachine/confirmSend marks that machine sent and hides the footer, so the same loop
        // body checks both machines.
        for (String[] m : new String[][]{{"P802", "R804", "6贴12包"}, {"P803", "R801", "7贴14包"}}) {
            enterAndWait(push, R.id.pack_code_scan, m[0], "/packMachine/sendDev");
            assertTrue(shown(push, R.id.requisitionList));
            assertEquals(m[1], text(push, R.id.recipeCode));
            assertEquals(m[2], text(push, R.id.quantity));
            clickAndWait(push, R.id.confirmButton, "/packMachine/confirmSend");
            assertTrue(row("packMachines", "code", m[0]).getBooleanValue("sent"));
            assertFalse(shown(push, R.id.footer));
        }

        PackMachineUnbindActivity unbind = openMenu(main, "包装机解绑", PackMachineUnbindActivity.class);
        // Unbinding while the field is still empty is refused with a prompt.
        unbind.findViewById(R.id.unbind_button).performClick();
        assertEquals("请扫描包装机条码!", lastMessage());
        enter((EditText) unbind.findViewById(R.id.packmachineEdit), "P802");
        assertEquals("P802", text(unbind, R.id.packmachineCodeText));
        // After /packMachine/unbind succeeds, the machine's recipeCode is gone from its row.
        clickAndWait(unbind, R.id.unbind_button, "/packMachine/unbind");
        assertEquals("解绑成功", lastMessage());
        assertNull(row("packMachines", "code", "P802").get("recipeCode"));
        // The screen does not finish at the moment of success, so the main looper is idled one
        // second forward before isFinishing is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(unbind.isFinishing());

        // the camera scan fills the code too; a machine with nothing bound fails
        unbind = openMenu(main, "包装机解绑", PackMachineUnbindActivity.class);
        unbind.findViewById(R.id.scan_btn).performClick();
        // The scan button starts CodeScanner for a result; the reply carries the code in the extra
        // named result.
        Intent scan = shadowOf(unbind).getNextStartedActivityForResult().intent;
        assertEquals(CodeScanner.class.getName(), scan.getComponent().getClassName());
        shadowOf(unbind).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "P801"));
        clickAndWait(unbind, R.id.unbind_button, "/packMachine/unbind");
        assertEquals("解绑失败", lastMessage());
        // The screen stays open after a failed unbind, so a second result can be delivered on the
        // same intent; P803, which holds R801, then unbinds.
        shadowOf(unbind).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "P803"));
        clickAndWait(unbind, R.id.unbind_button, "/packMachine/unbind");
        assertNull(row("packMachines", "code", "P803").get("recipeCode"));
    }

    @Test
    public void aMachineWithNothingToPushHidesTheEarlierPanel() {
        PackagingPush push = openMenu(login("1001"), "按包装机查询并确认推送", PackagingPush.class);
        // P802 fills the list first, so the test can see whether the empty answer for P801 clears
        // it.
        enterAndWait(push, R.id.pack_code_scan, "P802", "/packMachine/sendDev");
        assertTrue(shown(push, R.id.requisitionList));
        enterAndWait(push, R.id.pack_code_scan, "P801", "/packMachine/sendDev");
        assertEquals("包装机P801没有待推送的处方", lastMessage());
        assertFalse(shown(push, R.id.requisitionList));
        assertFalse(shown(push, R.id.footer));
    }

    @Test
    public void packingRefusesBusyMachinesAndVoidRecipes() {
        PackagingActivity a = openMenu(login("1001"), "包装扫码与确认", PackagingActivity.class);
        // A voided recipe is stopped at the lookup itself.
        enterAndWait(a, R.id.hospital_code_scan, "R803", "TP138");
        assertEquals("处方已作废", lastMessage());
        enterAndWait(a, R.id.hospital_code_scan, "R802", "TP138");
        // Confirming with no machine scanned still makes the TP139 call, and the reply is the
        // prompt to scan a machine.
        clickAndWait(a, R.id.confirmButton, "TP139");
        assertEquals("请扫描包装机", lastMessage());
        // P802 is already packing R804, so binding R802 to it is refused and the panel stays open
        // with R802 loaded.
        enter((EditText) a.findViewById(R.id.hospital_code_scan), "P802");
        clickAndWait(a, R.id.confirmButton, "TP139");
        assertEquals("包装机P802正在包装处方R804", lastMessage());
        assertTrue(shown(a, R.id.contentLayout));
        // pack only binds the machine and prints nothing; reset drops the loaded recipe
        a.findViewById(R.id.resetButton).performClick();
        // After the reset R801 is loaded again; ticking packLayout picks pack only, and the scan
        // of P801 replaces the P803 that came with the recipe.
        enterAndWait(a, R.id.hospital_code_scan, "R801", "TP138");
        a.findViewById(R.id.packLayout).performClick();
        enter((EditText) a.findViewById(R.id.hospital_code_scan), "P801");
        clickAndWait(a, R.id.confirmButton, "TP139");
        // Binding R801 to P801 also clears it from P803, so after the move R801 sits on P801
        // alone.
        assertEquals("R801", row("packMachines", "code", "P801").getString("recipeCode"));
        assertNull(row("packMachines", "code", "P803").get("recipeCode"));
        assertEquals("仅包装", row("recipes", "code", "R801").getString("packState"));
        assertFalse(backend.calls.contains("TP55"));
    }

    @Test
    public void emptyBottleCountIsShownAndReset() {
        EmptyBottleCount a = openMenu(login("1001"), "空瓶计数", EmptyBottleCount.class);
        // Each bottle lookup is TP132 and is keyed on the sub-recipe code.
        enterAndWait(a, R.id.recipeCode, "Z899", "TP132");
        assertEquals("子处方不存在：Z899", lastMessage());
        assertFalse(shown(a, R.id.container));

        // Z802 carries a state label and 4 bottles while Z801 carries none, so the label must be
        // emptied when Z801 replaces Z802 on screen.
        enterAndWait(a, R.id.recipeCode, "Z802", "TP132");
        assertEquals("停服", text(a, R.id.stateName));
        assertEquals("4", text(a, R.id.bottleNum));
        enterAndWait(a, R.id.recipeCode, "Z801", "TP132");
        assertEquals("", text(a, R.id.stateName));
        assertEquals("姓名：王芳", text(a, R.id.recipe_name));
        assertEquals("14", text(a, R.id.needBottleNum));
        assertEquals("9", text(a, R.id.bottleNum));
        // Confirm only opens a dialog; the reset is sent from its positive button.
        a.findViewById(R.id.confirmButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The wait is for any call made after this count, since the call the positive button makes
        // is not named in this test.
        int before = backend.calls.size();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> backend.calls.size() > before);
        settle();
        // Only the shown sub-recipe is zeroed: Z801 drops from 9 to 0 while Z802 keeps its 4
        // bottles.
        assertEquals("0", text(a, R.id.bottleNum));
        assertEquals(0, row("subRecipes", "subRecipeCode", "Z801").getIntValue("bottleNum"));
        assertEquals(4, row("subRecipes", "subRecipeCode", "Z802").getIntValue("bottleNum"));
    }

    @Test
    public void subOrdersMoveThroughTheirSteps() {
        Suborder a = openMenu(login("1001"), "关联小包扫码", Suborder.class);
        // Sub-order lookups are TP130; each step button after that sends TP131 and moves
        // subShippingState forward.
        enterAndWait(a, R.id.code_scan, "Z899", "TP130");
        assertEquals("子单不存在：Z899", lastMessage());
        assertFalse(shown(a, R.id.contentLayout));

        // Z801 is due today: picking goes straight on; then soak, decoct on a machine, end, pack
        enterAndWait(a, R.id.code_scan, "Z801", "TP130");
        assertEquals("王芳", text(a, R.id.recipientName));
        // Z801 boils once, so the second-boil button stays hidden.
        assertFalse(shown(a, R.id.confirmButton2j));
        clickAndWait(a, R.id.confirmButton, "TP131");
        assertEquals("已领药", lastMessage());
        clickAndWait(a, R.id.confirmButton2, "TP131");
        // The soak-to-decoct button makes no call. It shows DecoctTip and turns the next scan in
        // code_scan into a decoct-machine lookup under TP131.
        a.findViewById(R.id.confirmButton3).performClick();
        assertTrue(shown(a, R.id.DecoctTip));
        enterAndWait(a, R.id.code_scan, "J899", "TP131");
        assertEquals("煎药机不存在：J899", lastMessage());
        // An unknown machine leaves the state at 30, the value reached after the pick and soak
        // steps.
        assertEquals(30, row("subRecipes", "subRecipeCode", "Z801").getIntValue("subShippingState"));
        enterAndWait(a, R.id.code_scan, "M601", "TP131");
        // A known machine hides the tip and enables the end button; after end and pack the state
        // is 90 and the row records M601.
        assertFalse(shown(a, R.id.DecoctTip));
        assertTrue(a.findViewById(R.id.confirmButton4).isEnabled());
        clickAndWait(a, R.id.confirmButton4, "TP131");
        clickAndWait(a, R.id.confirmButton5, "TP131");
        JSONObject z801 = row("subRecipes", "subRecipeCode", "Z801");
        assertEquals(90, z801.getIntValue("subShippingState"));
        assertEquals("M601", z801.getString("machineCode"));

        // Z802 is due tomorrow: picking asks first
        enterAndWait(a, R.id.code_scan, "Z802", "TP130");
        // Z802 is due tomorrow, so confirm is held back on the device and tip_text names the
        // sub-order. forceButton then sends the pick anyway, which sets state 10 and moves the
        // enabled button from confirmButton to confirmButton2.
        a.findViewById(R.id.confirmButton).performClick();
        assertTrue(text(a, R.id.tip_text).contains("Z802"));
        clickAndWait(a, R.id.forceButton, "TP131");
        assertEquals(10, row("subRecipes", "subRecipeCode", "Z802").getIntValue("subShippingState"));
        assertTrue(a.findViewById(R.id.confirmButton2).isEnabled());
        assertFalse(a.findViewById(R.id.confirmButton).isEnabled());
    }

    @Test
    public void subOrderStepsFollowFlagsAndSecondBoil() {
        // The flags on the employee row are changed before login so that the screen opened
        // afterwards follows them; RECIPE_SUB_PACKAGE at 0 hides the pack button but keeps the end
        // button.
        JSONObject flags = backend.find("employees", "code", "1001").getJSONObject("flags");
        flags.put("RECIPE_SUB_PACKAGE", "0");
        Suborder a = openMenu(login("1001"), "关联小包扫码", Suborder.class);
        assertFalse(shown(a, R.id.confirmButton5));
        assertTrue(shown(a, R.id.confirmButton4));

        // Z802 boils twice: 开始二煎 sits between start and end
        backend.find("subRecipes", "subRecipeCode", "Z802").put("subShippingState", 40);
        // Because state 40 was written directly, Z802 opens where the second boil is due. Only
        // confirmButton2j is enabled at first, and after it the end button takes the state to 50.
        enterAndWait(a, R.id.code_scan, "Z802", "TP130");
        assertTrue(shown(a, R.id.confirmButton2j));
        assertTrue(a.findViewById(R.id.confirmButton2j).isEnabled());
        assertFalse(a.findViewById(R.id.confirmButton4).isEnabled());
        clickAndWait(a, R.id.confirmButton2j, "TP131");
        assertTrue(a.findViewById(R.id.confirmButton4).isEnabled());
        clickAndWait(a, R.id.confirmButton4, "TP131");
        assertEquals(50, row("subRecipes", "subRecipeCode", "Z802").getIntValue("subShippingState"));
    }
}
