/*
 * Exercises startup and the login screen: settings loading and URL building, the
 * permission-refusal dialog, and a crash message stored earlier. It also covers the server
 * settings dialog, login by typed, password-checked or scanned badge, the login-screen shortcuts,
 * and repair of a first-version database. Results are read from Constant.URL, the SessionModel
 * singleton, toasts, the next started activity or the calls the backend logged, so each check must
 * come after the action that produces it.
 */
package com.bradevel.tisane;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.manager.SessionManager;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.ParamMap;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.view.DispenseActivity;
import com.bradevel.tisane.view.LoadActivity;
import com.bradevel.tisane.view.LoginActivity;
import com.bradevel.tisane.view.MacListActivity;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.SeperateQuantityActivity;
import com.bradevel.tisane.view.TcmApplication;
import com.bradevel.tisane.vo.SystemConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {

    /**
     * After startup both URLs point at the local backend's port with account zt1, and the login
     * screen stays open.
     */
    @Test
    public void startLoadsTheSettingsAndOpensTheLoginScreen() {
        LoginActivity login = openLogin();
        assertEquals("http://127.0.0.1:" + backend.getListeningPort() + "/tcmts2/MobileHandle?code=zt1&TP=", Constant.URL);
        assertEquals("http://127.0.0.1:" + backend.getListeningPort() + "/tcmtsamc/", Constant.URL_AMC);
        assertFalse(login.isFinishing());
    }

    /**
     * Denying a permission shows the exit dialog, and its positive button finishes the loading
     * screen once the main looper runs the queued work.
     */
    @Test
    public void refusedPermissionShowsTheExitDialog() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(load).getLastRequestedPermission();
        // Only the first result is denied; the other two are 0, the value of PERMISSION_GRANTED.
        load.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统权限", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(load.isFinishing());
    }

    /**
     * A message stored under the error key of sys_params is toasted when the login screen opens
     * and is then removed, so pull_error_msg returns null.
     */
    @Test
    public void storedCrashMessageIsShownOnce() {
        SqliteDataDao.update("sys_params", new ParamMap().attr("v", "unexpected error ：boom"), "k = ? ", new String[]{TcmApplication.key_error_msg});
        openLogin();
        assertEquals("unexpected error ：boom", ShadowToast.getTextOfLatestToast());
        assertNull(TcmApplication.pull_error_msg());
    }

    /**
     * The settings dialog refuses an empty account and an empty url with toasts; otherwise it
     * saves a SystemConfig and rebuilds Constant.URL.
     */
    @Test
    public void settingsDialogSavesAndRebuildsTheUrl() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.setBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText zt = dialog.findViewById(R.id.ztEdit), url = dialog.findViewById(R.id.urlEdit);
        zt.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("帐套必须填写", ShadowToast.getTextOfLatestToast());
        // Spaces are stripped from the account: " zt 2 " becomes zt2 in both the URL and the saved
        // config.
        zt.setText(" zt 2 ");
        url.setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("url必须填写", ShadowToast.getTextOfLatestToast());
        url.setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.portEdit)).setText("");
        dialog.findViewById(R.id.https).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://127.0.0.1/tcmts2/MobileHandle?code=zt2&TP=", Constant.URL);
        SystemConfig saved = JSON.parseObject(SqliteDataDao.getConfig(SqliteDataDao.config_SystemConfig), SystemConfig.class);
        assertEquals("zt2", saved.getZt());
        assertTrue(saved.isHttps());
    }

    /**
     * Badge 1001 sets the session employee and opens MainActivity with a system menu entry, and
     * the success toast is a custom one whose text sits in R.id.text.
     */
    @Test
    public void loginOpensTheMainScreen() {
        MainActivity main = login("1001");
        assertEquals("张三", SessionModel.getInstant().employee.getEmployeeName());
        assertNotNull(findByText(main.findViewById(R.id.main_menu), "系统"));
        assertTrue(ShadowToast.showedCustomToast("登录成功", R.id.text));
    }

    /**
     * An empty name or one with a space is refused locally, so the backend never logs a TP1 call.
     * An unknown code does reach the backend, and no activity is started.
     */
    @Test
    public void loginRefusesBadInput() {
        LoginActivity login = openLogin();
        EditText name = login.findViewById(R.id.input_userid);
        enter(name, "");
        assertEquals("请扫描员工号", ShadowToast.getTextOfLatestToast());
        enter(name, "10 01");
        assertEquals("用户名中不能含有空格！", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.calls.contains("TP1"));
        enter(name, "9999");
        // The unknown-code toast depends on a backend reply, so the test waits for it instead of
        // asserting at once.
        waitFor(() -> "员工编号不存在：9999".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * MOBILE_PASSWORD_REQUIRED=Y shows the password field. A badge with an empty password sends
     * nothing, a wrong password is refused by message, and 123456 logs in.
     */
    @Test
    public void passwordIsAskedWhenTheConfigSaysSo() {
        backend.data.getJSONObject("mobileConfig").put("MOBILE_PASSWORD_REQUIRED", "Y");
        LoginActivity login = openLogin();
        assertEquals(View.VISIBLE, login.findViewById(R.id.passwordWrap).getVisibility());
        EditText name = login.findViewById(R.id.input_userid), password = login.findViewById(R.id.password);
        enter(name, "1001");
        assertFalse(backend.calls.contains("TP1"));
        password.setText("bad");
        enter(name, "1001");
        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        password.setText("123456");
        enter(name, "1001");
        nextOf(MainActivity.class);
    }

    /**
     * The dispensing, splitting and MAC-list buttons work before login, and the MAC list shows one
     * row per entry of SessionManager's macList.
     */
    @Test
    public void loginButtonsOpenTheirScreens() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.pfbutton).performClick();
        assertFalse(nextOf(DispenseActivity.class).isFinishing());
        login.findViewById(R.id.ftbutton).performClick();
        assertFalse(nextOf(SeperateQuantityActivity.class).isFinishing());
        login.findViewById(R.id.item_auth).performClick();
        MacListActivity macs = nextOf(MacListActivity.class);
        // The ListView is read as the first child of the screen's content view.
        ListView list = (ListView) ((android.view.ViewGroup) macs.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SessionManager.getInstance().macList.size(), list.getAdapter().getCount());
    }

    /**
     * The scan button starts a scanner for a result. A result for 1001, built by Scans.scan, is
     * fed back through receiveResult and logs in like a typed badge.
     */
    @Test
    public void scannedBadgeLogsIn() {
        LoginActivity login = openLogin();
        assertTrue(shows(login, "扫码"));
        login.findViewById(R.id.scan_btn).performClick();
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        Intent result = Scans.scan(scan, "1001");
        shadowOf(login).receiveResult(scan, android.app.Activity.RESULT_OK, result);
        nextOf(MainActivity.class);
        assertEquals("1001", SessionModel.getInstant().employee.getEmployeeCode());
    }

    @Test
    public void databaseOfTheFirstVersionIsRepairedAtStart() throws Exception {
        // The current settings are read first so they can be written back after the database is
        // replaced.
        String settings = SqliteDataDao.getConfig(SqliteDataDao.config_SystemConfig);
        // clearTcmdb is private, so it is reached through reflection.
        java.lang.reflect.Method clear = TcmApplication.class.getDeclaredMethod("clearTcmdb");
        clear.setAccessible(true);
        clear.invoke(app);
        java.io.File file = app.getDatabasePath("tcm.db");
        file.delete();
        // The new file holds only the old systemconfig table and is marked version 1.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE systemconfig(id integer PRIMARY KEY,zt text,url text,port text)");
        old.setVersion(1);
        old.close();
        // Resetting the static checked flag makes the next start check the database again. The
        // saved settings are written back before the login screen opens, and the zt1 URL then
        // shows they were loaded.
        setStatic(TcmApplication.class, "checked", false);
        SqliteDataDao.setConfig(SqliteDataDao.config_SystemConfig, settings);
        openLogin();
        assertEquals("http://127.0.0.1:" + backend.getListeningPort() + "/tcmts2/MobileHandle?code=zt1&TP=", Constant.URL);
    }
}
