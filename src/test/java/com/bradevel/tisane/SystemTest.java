/*
 * Tests the system menu: the password change, logout and exit, the back-button exit question, the
 * print settings and the log of failed calls. Exit ends the process through System.exit, so a
 * SecurityManager installed before each test turns that call into a SecurityException. The tests
 * catch it to check which screens were finishing. The previous manager is put back after each
 * test. Tests that need the backend unreachable call backend.stop after login and then wait for
 * the network error message.
 */
package com.bradevel.tisane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.HttpErrorLogActivity;
import com.bradevel.tisane.view.LoginActivity;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.PrintSetActivity;
import com.bradevel.tisane.view.SystemActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SystemTest extends AppTestBase {
    /**
     * The manager in place before the test. allowExit restores it.
     */
    private SecurityManager before;

    /** exit() ends the process with System.exit: here it throws instead, after the app's work. */
    @Before
    public void blockExit() {
        before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Left empty, so every other permission check passes and only exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exit status goes into the message. The exception unwinds from the exit call
                // back into the test.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void allowExit() {
        System.setSecurityManager(before);
    }

    private SystemActivity openSystem(MainActivity main) {
        return openMenu(main, "系统", SystemActivity.class);
    }

    @Test
    public void changesThePasswordThenLogsInAgain() {
        // Turns on the password requirement, so the password typed on the login screen takes part
        // in the login.
        backend.data.getJSONObject("mobileConfig").put("MOBILE_PASSWORD_REQUIRED", "Y");
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        enter((EditText) login.findViewById(R.id.input_userid), "1001");
        SystemActivity system = openSystem(nextOf(MainActivity.class));
        system.findViewById(R.id.changepsdBtn).performClick();
        ((EditText) system.findViewById(R.id.password0)).setText("wrong");
        ((EditText) system.findViewById(R.id.password1)).setText("654321");
        ((EditText) system.findViewById(R.id.password2)).setText("654321");
        system.findViewById(R.id.savePassword).performClick();
        // The backend checks the old password, so the test waits for its reply message.
        waitFor(() -> "原密码错误".equals(lastMessage()));
        ((EditText) system.findViewById(R.id.password0)).setText("123456");
        ((EditText) system.findViewById(R.id.password2)).setText("654320");
        // Spaces this click 600 ms apart from the previous click on the same button.
        sleep(600);
        system.findViewById(R.id.savePassword).performClick();
        // A mismatch between the two new passwords is reported without waiting on the backend.
        assertEquals("新密码两次输入不一致", lastMessage());
        ((EditText) system.findViewById(R.id.password2)).setText("654321");
        sleep(600);
        system.findViewById(R.id.savePassword).performClick();
        // On success the quit prompt appears and the backend holds the new password. Clicking the
        // prompt returns to the login screen.
        waitFor(() -> system.findViewById(R.id.quitDialog).getVisibility() == View.VISIBLE);
        assertEquals("654321", backend.find("employees", "code", "1001").getString("password"));
        system.findViewById(R.id.quitDialog).performClick();
        nextOf(LoginActivity.class);
    }

    @Test
    public void logoutClosesTheWebsocketAndExitFinishesAll() {
        MainActivity main = login("1001");
        // Waits until the backend has the channel appTips_1 open after login.
        waitFor(() -> backend.channels().contains("appTips_1"));
        SystemActivity system = openSystem(main);
        system.findViewById(R.id.zxBtn).performClick();
        nextOf(LoginActivity.class);
        // Logout returns to the login screen and leaves no channel open on the backend.
        waitFor(() -> backend.channels().isEmpty());
        sleep(600);
        try {
            system.findViewById(R.id.outBtn).performClick();
            fail("exit did not end the process");
        } catch (SecurityException e) {
            // Exit threw from System.exit after finishing both the main and system screens.
            assertTrue(main.isFinishing() && system.isFinishing());
        }
    }

    @Test
    public void backOnTheMainScreenAsksThenExits() {
        MainActivity main = login("1001");
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer keeps the main screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        try {
            // The positive answer's exit runs from posted work, so it throws only once the looper
            // is idled.
            ShadowLooper.idleMainLooper();
            fail("exit did not end the process");
        } catch (SecurityException e) {
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void printSettingsLoadAndSave() {
        SystemActivity system = openSystem(login("1001"));
        system.findViewById(R.id.printSetBtn).performClick();
        PrintSetActivity print = nextOf(PrintSetActivity.class);
        // Settings are read only after the backend has recorded the TP80 call.
        waitFor(() -> backend.calls.contains("TP80"));
        settle();
        Spinner recipe = print.findViewById(R.id.recipe_print_spinner), express = print.findViewById(R.id.express_print_spinner);
        // A null selection becomes null, so a missing selection fails the assertion instead of
        // throwing.
        assertEquals("处方打印机", recipe.getSelectedItem() == null ? null : ((com.bradevel.tisane.util.TgSpinnerAdapterItem) recipe.getSelectedItem()).getName());
        // Position 3 of the express spinner is saved as the third row, with printer id 3 and
        // printer type 3.
        express.setSelection(3);
        print.findViewById(R.id.saveBtn).performClick();
        waitFor(() -> "保存成功".equals(lastMessage()));
        List<JSONObject> saved = backend.rows("printSettings", "employeeId", 1);
        assertEquals(3, saved.size());
        assertEquals(3, saved.get(2).getIntValue("printerId"));
        assertEquals(3, saved.get(2).getIntValue("printerType"));
    }

    @Test
    public void failedCallsAreListedInTheErrorLog() {
        MainActivity main = login("1001");
        backend.stop();
        SystemActivity system = openSystem(main);
        system.findViewById(R.id.printSetBtn).performClick();
        nextOf(PrintSetActivity.class);
        waitFor(() -> "网络连接异常，请重试".equals(lastMessage()));
        system.findViewById(R.id.http_error_log).performClick();
        HttpErrorLogActivity log = nextOf(HttpErrorLogActivity.class);
        ListView list = log.findViewById(R.id.err_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The one failed call is the request ending TP=31, logged with the employee's name.
        assertTrue(((android.widget.TextView) row.findViewById(R.id.url)).getText().toString().endsWith("TP=31"));
        assertEquals("张三", ((android.widget.TextView) row.findViewById(R.id.en)).getText().toString());
    }

    @Test
    public void printSettingsAreNotSavedWhenNothingLoaded() {
        MainActivity main = login("1001");
        backend.stop();
        SystemActivity system = openSystem(main);
        system.findViewById(R.id.printSetBtn).performClick();
        PrintSetActivity print = nextOf(PrintSetActivity.class);
        waitFor(() -> "网络连接异常，请重试".equals(lastMessage()));
        print.findViewById(R.id.saveBtn).performClick();
        ShadowLooper.idleMainLooper();
        // With nothing loaded, the save stops with a connection message and the screen stays open.
        assertEquals("连接远程服务器失败,请重试.", lastMessage());
        assertFalse(print.isFinishing());
    }

    private static void sleep(long ms) {
        try {
            // An interruption is rethrown unchecked, so the test fails instead of going on early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
