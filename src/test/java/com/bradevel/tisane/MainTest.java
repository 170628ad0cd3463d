/*
 * Checks the main screen after login. It covers process messages, both the one present at login
 * and one pushed afterwards, and which menu entries and work steps the employee's flags allow. It
 * also checks that shelving and delivery open the same DeliverAndReceiveActivity with different
 * ACTIVITY_KEY extras.
 */
package com.bradevel.tisane;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.bradevel.tisane.util.Constant;
import com.bradevel.tisane.util.TgSpinnerAdapterItem;
import com.bradevel.tisane.view.DeliverAndReceiveActivity;
import com.bradevel.tisane.view.MainActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MainTest extends AppTestBase {

    /**
     * Employee 1002's first message appears after login with no action, and a message pushed under
     * appTips_2 then becomes the last one shown.
     */
    @Test
    public void processMessagesArriveAndAreShown() {
        login("1002");
        waitFor(() -> "处方R0001浸泡已完成，请开始煎药".equals(lastMessage()));
        backend.push("appTips_2", "处方R0002已完成煎药");
        waitFor(() -> "处方R0002已完成煎药".equals(lastMessage()));
    }

    @Test
    public void menuShowsTheEntriesTheFlagsAllow() {
        MainActivity main = login("1002");
        ViewGroup menu = main.findViewById(R.id.main_menu);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            entries.add(((Button) menu.getChildAt(i)).getText().toString());
        }
        // "1" and "Y" show an entry; "0" and a missing flag hide it
        assertEquals("[派工, 标签打印, 工序提示, 系统]", entries.toString());
        Spinner steps = main.findViewById(R.id.main_step);
        // This employee is offered a single work step.
        assertEquals(1, steps.getCount());
        assertEquals("接方扫描", ((TgSpinnerAdapterItem) steps.getItemAtPosition(0)).getName());
    }

    /**
     * Both entries start DeliverAndReceiveActivity, and the ACTIVITY_KEY extra, 3 for shelving and
     * 4 for delivery, picks its mode. A label with no entry finds no view.
     */
    @Test
    public void shelvingAndDeliveryOpenOneScreenInTwoModes() {
        MainActivity main = login("1001");
        assertEquals(3, openMenu(main, "上架", DeliverAndReceiveActivity.class).getIntent().getIntExtra(Constant.ACTIVITY_KEY, 0));
        assertEquals(4, openMenu(main, "配送", DeliverAndReceiveActivity.class).getIntent().getIntExtra(Constant.ACTIVITY_KEY, 0));
        View none = findByText(main.findViewById(R.id.main_menu), "不存在");
        assertEquals(null, none);
    }
}
