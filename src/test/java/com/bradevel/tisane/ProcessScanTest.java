package com.bradevel.tisane;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bradevel.tisane.util.TgSpinnerAdapterItem;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.TcmApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's process scan: the step saves and the look-up's refusals. */
public class ProcessScanTest extends AppTestBase {

    /** Picks the step by its title and scans the recipe code into the main screen. */
    void scan(MainActivity main, String step, String rc) {
        Spinner steps = main.findViewById(R.id.main_step);
        for (int i = 0; i < steps.getCount(); i++) {
            if (((TgSpinnerAdapterItem) steps.getItemAtPosition(i)).getName().equals(step)) {
                steps.setSelection(i);
            }
        }
        enter((EditText) main.findViewById(R.id.main_recipe), rc);
    }

    @Test
    public void stepScansSaveTheStepAndPrint() {
        MainActivity main = login("1001");
        scan(main, "接方扫描", "R301");
        settle();
        assertEquals("接方扫描成功", lastMessage());
        // 完成煎药 also sends the packers (employee 1 here) a process message
        scan(main, "完成煎药扫描", "R301");
        waitFor(() -> shown("完成煎药扫描成功") && shown("处方R301煎药已完成，请包装"));
        assertEquals("[1, 7]", steps("R301"));
        // 发药 of R302 prints its label and reports the job back
        scan(main, "发药扫描", "R302");
        waitFor(() -> backend.find("printJobs", "recipeCode", "R302") != null
                && backend.find("printJobs", "recipeCode", "R302").getBooleanValue("done"));
        assertEquals("发药标签", backend.printed.get(0).getJSONObject(0).getString("tag"));
        assertEquals("[10]", steps("R302"));
    }

    @Test
    public void voidedUnknownRepeatedAndEmptyScansAreRefused() throws Exception {
        MainActivity main = login("1001");
        scan(main, "接方扫描", "R301");
        settle();
        scan(main, "接方扫描", "R301");
        settle();
        assertEquals("处方R301已接方，请勿重复扫描", lastMessage());
        scan(main, "发药扫描", "R303");
        settle();
        assertEquals("处方已作废", lastMessage());
        assertTrue(played().containsKey(R.raw.invalid_recipe));
        assertFalse(backend.calls.subList(backend.calls.lastIndexOf("TP5"), backend.calls.size()).contains("TP3"));
        scan(main, "发药扫描", "R399");
        settle();
        assertEquals("处方不存在：R399", lastMessage());
        int calls = backend.calls.size();
        scan(main, "发药扫描", "  ");
        settle();
        assertEquals(calls, backend.calls.size());
        assertEquals("[1]", steps("R301"));
    }

    /** Whether a toast with this text was shown. */
    static boolean shown(String text) {
        for (Toast t : ShadowToast.shownToasts()) {
            TextView v = t.getView() == null ? null : t.getView().findViewById(R.id.text);
            if (text.equals(v != null ? v.getText().toString() : shadowOf(t).getText())) {
                return true;
            }
        }
        return false;
    }

    private String steps(String rc) {
        StringBuilder s = new StringBuilder();
        backend.rows("processes", "recipeCode", rc).forEach(p -> s.append(s.length() == 0 ? "" : ", ").append(p.get("st")));
        return "[" + s + "]";
    }

    /** The raw sounds the app has played, by resource id. */
    static Map<?, ?> played() throws Exception {
        Field f = TcmApplication.class.getDeclaredField("media_cache");
        f.setAccessible(true);
        return (Map<?, ?>) f.get(TcmApplication.getInstance());
    }
}
