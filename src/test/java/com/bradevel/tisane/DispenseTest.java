/*
 * Drives the dispensing and dose-splitting screens opened from the login screen. Each screen's one
 * input field takes scanned codes, and the tests check the messages, the on-screen texts and the
 * rows the backend records. Each test opens a station from a login-screen button, scans an
 * employee badge, then scans recipe or item codes. Some tests first change the backend's
 * mobileConfig, which sets how scans are routed and is in force before the pharmacy-binding tests
 * run. Pharmacy binding runs in its own screen, started from the dispensing screen and confirmed
 * through a dialog.
 */
package com.bradevel.tisane;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.bradevel.tisane.view.DispenseActivity;
import com.bradevel.tisane.view.LoginActivity;
import com.bradevel.tisane.view.PharmacyBindActivity;
import com.bradevel.tisane.view.SeperateQuantityActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login screen's dispensing station (配药, with its pharmacy binding) and dose splitting (分帖). */
public class DispenseTest extends AppTestBase {

    /**
     * Clicks the given login-screen button and returns the screen that click opened, typed as cls
     * so callers reach its views directly.
     */
    private <T extends Activity> T station(LoginActivity login, int button, Class<T> cls) {
        login.findViewById(button).performClick();
        return nextOf(cls);
    }

    /**
     * Reads the dispensedBy field of the recipe row with this code. It is null while no dispensing
     * was recorded, and the tests expect 1 after badge 1001 has been scanned.
     */
    private Object dispensedBy(String recipe) {
        return backend.find("recipes", "code", recipe).get("dispensedBy");
    }

    /**
     * A badge scan fills the employee name. After it, each recipe code is dispensed on its own
     * with the success message and records employee 1, and an unknown code gets only the not-found
     * message.
     */
    @Test
    public void badgeThenRecipesRecordsTheDispensing() {
        DispenseActivity d = station(openLogin(), R.id.pfbutton, DispenseActivity.class);
        // The first scan is a badge, so it sets the current employee instead of dispensing; the
        // same recipeEdit field takes both kinds of code.
        scan(d, R.id.recipeEdit, "1001");
        assertEquals("张三", text(d, R.id.employeeText));
        scan(d, R.id.recipeEdit, "R501");
        assertEquals("配药成功!", lastMessage());
        scan(d, R.id.recipeEdit, "R502");
        assertEquals("配药成功!", lastMessage());
        assertEquals(1, dispensedBy("R501"));
        assertEquals(1, dispensedBy("R502"));
        scan(d, R.id.recipeEdit, "R599");
        assertEquals("该处方不存在!", lastMessage());
    }

    /**
     * Covers the refusals: a recipe not yet reviewed, a locked one, a voided one and one scanned
     * again right after dispensing each get their own message, and the unreviewed one keeps no
     * dispensedBy.
     */
    @Test
    public void warnsOfRecipesThatCannotBeDispensedAndForcesOneNotDue() {
        DispenseActivity d = station(openLogin(), R.id.pfbutton, DispenseActivity.class);
        scan(d, R.id.recipeEdit, "1001");
        scan(d, R.id.recipeEdit, "R503");
        assertEquals("该处方未审方，\n请先审方再配药！", lastMessage());
        scan(d, R.id.recipeEdit, "R504");
        assertEquals("该处方已被锁定，\n请先解锁再配药！", lastMessage());
        scan(d, R.id.recipeEdit, "R505");
        assertEquals("处方已作废", lastMessage());
        // R501 is scanned twice in a row: the first scan dispenses it, so the second meets the
        // just-dispensed check.
        scan(d, R.id.recipeEdit, "R501");
        scan(d, R.id.recipeEdit, "R501");
        assertEquals("该处方刚已配过药，\n请确认你是否重复配药！", lastMessage());
        assertNull(dispensedBy("R503"));

        // not due yet: the modal shows the recipe; continue drops it, force sends it again
        scan(d, R.id.recipeEdit, "R506");
        // The modal names the recipe and its package count before the user picks continue or
        // force.
        assertEquals("R506", text(d, R.id.sys_recipe_code));
        assertEquals("7帖", text(d, R.id.total_package));
        d.findViewById(R.id.continueButton).performClick();
        // After continue the modal view is no longer found in the screen and nothing is recorded.
        assertNull(d.findViewById(R.id.requisitionModal));
        assertNull(dispensedBy("R506"));
        // Scanning R506 again reopens the modal. settle() lets the forced request finish before
        // the message and the record are checked.
        scan(d, R.id.recipeEdit, "R506");
        d.findViewById(R.id.forceButton).performClick();
        settle();
        assertEquals("配药成功!", lastMessage());
        assertEquals(1, dispensedBy("R506"));
        assertNull(d.findViewById(R.id.requisitionModal));
    }

    /**
     * Checks how a scanned code is routed in each employee-switch mode.
     */
    @Test
    public void routesScansByTheSwitchModeAndTheCodeShape() {
        // switch mode (the stand-in's config): every scan after a badge is a recipe
        LoginActivity login = openLogin();
        DispenseActivity d = station(login, R.id.pfbutton, DispenseActivity.class);
        // The switch-employee control stays hidden until a badge has been scanned.
        assertEquals(View.GONE, d.findViewById(R.id.switchYg).getVisibility());
        scan(d, R.id.recipeEdit, "1001");
        assertEquals(View.VISIBLE, d.findViewById(R.id.switchYg).getVisibility());
        // Switching clears the employee, so the next scan is read as a badge again; 1002 lacks the
        // dispensing right and is refused.
        d.findViewById(R.id.switchYg).performClick();
        assertEquals("", text(d, R.id.employeeText));
        scan(d, R.id.recipeEdit, "1002");
        assertEquals("该用户没有配药权限!!", lastMessage());
        // With no accepted badge, R501 is still looked up as an employee code, so it is reported
        // as an unknown employee and not dispensed.
        scan(d, R.id.recipeEdit, "R501");
        assertEquals("员工编号不存在：R501", lastMessage());
        assertNull(dispensedBy("R501"));

        // plain mode: "K" codes and codes longer than EMPLOYEE_CODE_LENGTH are recipes
        backend.data.getJSONObject("mobileConfig").put("MOBILE_CHANGE_EMPLOYEE", "N");
        // Reloading the config from the login screen applies MOBILE_CHANGE_EMPLOYEE=N; settle()
        // waits for the reload, and the station is opened anew so it starts in the new mode.
        login.loadMobileConfig(false);
        settle();
        d = station(login, R.id.pfbutton, DispenseActivity.class);
        // A K code is taken as a recipe, so with no badge yet the screen asks for one.
        scan(d, R.id.recipeEdit, "K501");
        assertEquals("请先扫描员工工号！", lastMessage());
        scan(d, R.id.recipeEdit, "1001");
        // In this mode R501 does not have a recipe's shape and is looked up as an employee.
        scan(d, R.id.recipeEdit, "R501");
        assertEquals("员工编号不存在：R501", lastMessage());
        scan(d, R.id.recipeEdit, "K501");
        assertEquals("配药成功!", lastMessage());
        assertEquals(1, dispensedBy("K501"));
    }

    /**
     * With binding shown, a badge scan displays the employee's pharmacy. The bind screen takes the
     * badge, then a pharmacy code, and asks before changing it. After success the dispensing
     * screen shows the new pharmacy once the employee is scanned again.
     */
    @Test
    public void bindsTheEmployeeToAnotherPharmacy() {
        backend.data.getJSONObject("mobileConfig").put("SHOW_WAREHOSE_BINDING", "Y");
        DispenseActivity d = station(openLogin(), R.id.pfbutton, DispenseActivity.class);
        scan(d, R.id.recipeEdit, "1001");
        assertEquals("饮片药房一", text(d, R.id.pharmacy_name));
        PharmacyBindActivity p = bindScreen(d);
        scan(p, R.id.rcEdit, "1001");
        assertEquals("张三", text(p, R.id.ygText));
        assertEquals("YF501", text(p, R.id.yfCodeText));
        scan(p, R.id.rcEdit, "YF502");
        assertEquals("饮片药房二", text(p, R.id.yfNameText));
        p.findViewById(R.id.confirmButton).performClick();
        // The dialog appears because YF502 differs from the employee's current YF501; its positive
        // button sends the binding.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否确认绑定新的药房？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("绑定成功", lastMessage());
        // A successful binding finishes the bind screen.
        assertTrue(p.isFinishing());
        // The pharmacy texts refresh only on a new badge scan, so the test switches employee and
        // scans 1001 again.
        d.findViewById(R.id.switchYg).performClick();
        scan(d, R.id.recipeEdit, "1001");
        assertEquals("饮片药房二", text(d, R.id.pharmacy_name));
        assertEquals("YF502", text(d, R.id.pharmacy_code));
    }

    /**
     * Unknown employee and pharmacy codes are refused by message. The confirm dialog is skipped
     * when nothing changes: an employee with no pharmacy yet, or a scan of the employee's current
     * pharmacy.
     */
    @Test
    public void bindingChecksTheCodesAndAsksOnlyForAChange() {
        backend.data.getJSONObject("mobileConfig").put("SHOW_WAREHOSE_BINDING", "Y");
        DispenseActivity d = station(openLogin(), R.id.pfbutton, DispenseActivity.class);
        PharmacyBindActivity p = bindScreen(d);
        scan(p, R.id.rcEdit, "9999");
        assertEquals("员工编号不存在：9999", lastMessage());
        // an employee with no pharmacy is bound without a question
        scan(p, R.id.rcEdit, "1002");
        assertEquals("未绑定", text(p, R.id.yfCodeText));
        // The confirm button is GONE after the badge alone; the click below comes only after a
        // pharmacy code has been scanned.
        assertEquals(View.GONE, p.findViewById(R.id.confirmButton).getVisibility());
        scan(p, R.id.rcEdit, "YF599");
        assertEquals("药房不存在：YF599", lastMessage());
        scan(p, R.id.rcEdit, "YF501");
        p.findViewById(R.id.confirmButton).performClick();
        settle();
        // No dialog was shown, yet the binding row of employee 2 now points at warehouse 501.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(501, backend.find("pharmacyBindings", "employeeId", 2).getIntValue("warehouseId"));

        // the employee's own pharmacy scanned again is no change either
        p = bindScreen(d);
        scan(p, R.id.rcEdit, "1001");
        scan(p, R.id.rcEdit, "YF501");
        p.findViewById(R.id.confirmButton).performClick();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("绑定成功", lastMessage());
    }

    /**
     * Opens the pharmacy-binding screen from the dispensing screen's bind button and returns it.
     */
    private PharmacyBindActivity bindScreen(DispenseActivity d) {
        d.findViewById(R.id.ph_bind_btn).performClick();
        return nextOf(PharmacyBindActivity.class);
    }

    /**
     * Splitting follows the dispensing pattern with FT item codes: a badge, then each scanned code
     * records splitBy, and an unknown code is named in the message.
     */
    @Test
    public void badgeThenItemCodesRecordsTheSplit() {
        SeperateQuantityActivity s = station(openLogin(), R.id.ftbutton, SeperateQuantityActivity.class);
        scan(s, R.id.recipeEdit, "1001");
        assertEquals("张三", text(s, R.id.employeeText));
        scan(s, R.id.recipeEdit, "FT50100001");
        assertEquals("分帖成功!", lastMessage());
        scan(s, R.id.recipeEdit, "FT50100002");
        assertEquals("分帖成功!", lastMessage());
        assertEquals(1, backend.find("splitItems", "code", "FT50100002").getIntValue("splitBy"));
        scan(s, R.id.recipeEdit, "FT59900000");
        assertEquals("分帖条码不存在：FT59900000", lastMessage());
    }

    /**
     * Splitting refuses item codes before a badge, unknown badges and badges without the split
     * right. A refused badge leaves no employee, so the next item code asks for a badge again.
     */
    @Test
    public void splitNeedsAnEmployeeWithTheRightAndANewCode() {
        SeperateQuantityActivity s = station(openLogin(), R.id.ftbutton, SeperateQuantityActivity.class);
        scan(s, R.id.recipeEdit, "FT50100001");
        assertEquals("请先扫描员工工号！", lastMessage());
        scan(s, R.id.recipeEdit, "9999");
        assertEquals("该用户不存在!", lastMessage());
        scan(s, R.id.recipeEdit, "1002");
        assertEquals("该用户没有分帖权限!!", lastMessage());
        scan(s, R.id.recipeEdit, "FT50100001");
        assertEquals("请先扫描员工工号！", lastMessage());
        scan(s, R.id.recipeEdit, "1001");
        // the scanner's trailing newline is not sent
        scan(s, R.id.recipeEdit, "FT50100001\n");
        assertEquals("分帖成功!", lastMessage());
        // Re-scanning a code already split is refused with its own message, and splitBy stays set.
        scan(s, R.id.recipeEdit, "FT50100001");
        assertEquals("该条码已分帖", lastMessage());
        assertNotNull(backend.find("splitItems", "code", "FT50100001").get("splitBy"));
    }
}
