package com.bradevel.tisane;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.dao.SqliteDataDao;
import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.EditTextKeyboardUtil;
import com.bradevel.tisane.util.NoFastUtil;
import com.bradevel.tisane.util.PreferenceHelper;
import com.bradevel.tisane.util.SessionModel;
import com.bradevel.tisane.util.TgSpinnerItem;
import com.bradevel.tisane.view.LoadActivity;
import com.bradevel.tisane.view.LoginActivity;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.ProcessMessageService;
import com.bradevel.tisane.view.TcmApplication;
import com.bradevel.tisane.vo.SystemConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import standin.Backend;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in backend on 127.0.0.1, with the server
 * settings stored as the login screen's settings dialog stores them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(0);
        backend.start(5000, false);
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        setStatic(SessionModel.class, "sessionModel", null);
        setStatic(TcmApplication.class, "checked", false);
        setStatic(PreferenceHelper.class, "preferenceHelper", null);
        setStatic(NoFastUtil.class, "records", new HashMap<String, Long>());
        EditTextKeyboardUtil.show_softkeyboard = false;
        Constant.SF = "";
        SystemConfig config = new SystemConfig();
        config.setZt("zt1");
        config.setUrl("127.0.0.1");
        config.setPort(String.valueOf(backend.getListeningPort()));
        SqliteDataDao.setConfig(SqliteDataDao.config_SystemConfig, JSON.toJSONString(config));
    }

    @After
    public void stopBackend() {
        ProcessMessageService.instance().closeWebSocket();
        backend.stop();
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Runs the main looper until the condition holds (the app's HTTP replies arrive on it). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Lets the replies of the calls already sent arrive and be handled. */
    protected void settle() {
        int quiet = 0, seen = -1;
        while (quiet < 3) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            quiet = backend.calls.size() == seen && backend.busy() == 0 ? quiet + 1 : 0;
            seen = backend.calls.size();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The activity the app started last, created and resumed, or null. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return (T) Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the next started activity of the given class and opens it. */
    protected <T extends Activity> T nextOf(Class<T> cls) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))) {
                shadowOf(app).getNextStartedActivity();
                i = shadowOf(app).peekNextStartedActivity();
            }
            found[0] = i;
            return i != null;
        });
        shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(cls, found[0]).setup().get();
    }

    /** Types text into a field and presses the scanner's Enter. */
    protected void enter(EditText field, String text) {
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** Scans a code into a field and lets its calls be answered. */
    protected void scan(EditText field, String code) {
        enter(field, code);
        settle();
    }

    protected void scan(Activity screen, int field, String code) {
        scan((EditText) screen.findViewById(field), code);
    }

    /** Taps a view guarded by NoFastUtil, whose call-site times outlive a test, and waits. */
    protected void tap(Activity screen, int id) throws Exception {
        setStatic(NoFastUtil.class, "records", new HashMap<String, Long>());
        screen.findViewById(id).performClick();
        settle();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether a view showing the text is on the screen. */
    protected static boolean shows(Activity screen, String text) {
        View v = findByText(screen.getWindow().getDecorView(), text);
        return v != null && v.isShown();
    }

    /** Selects the spinner entry shown as the text. */
    protected static void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            if (text.equals(item instanceof TgSpinnerItem ? ((TgSpinnerItem) item).text() : String.valueOf(item))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    protected JSONObject row(String table, String key, Object value) {
        return backend.find(table, key, value);
    }

    /** The text of the last toast, the app's coloured ones included. */
    protected String lastMessage() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null && toast.getView().findViewById(R.id.text) != null) {
            return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the app from its launcher, with its permissions granted, up to the login screen. */
    protected LoginActivity openLogin() {
        grantPermissions();
        Robolectric.buildActivity(LoadActivity.class).setup();
        LoginActivity login = nextOf(LoginActivity.class);
        waitFor(() -> backend.calls.contains("TP1001"));
        settle();
        return login;
    }

    /** Logs in with an employee code from the login screen and opens the main screen. */
    protected MainActivity login(String code) {
        LoginActivity login = openLogin();
        enter((EditText) login.findViewById(R.id.input_userid), code);
        return nextOf(MainActivity.class);
    }

    /** The view under root whose text is the given text, or null. */
    protected static View findByText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findByText(g.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Taps the main screen's menu entry with the given text and opens the screen it starts. */
    protected <T extends Activity> T openMenu(MainActivity main, String text, Class<T> cls) {
        View entry = findByText(main.findViewById(R.id.main_menu), text);
        assertNotNull("no menu entry " + text, entry);
        entry.performClick();
        return nextOf(cls);
    }
}
