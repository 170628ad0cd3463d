package com.bradevel.tisane;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.BlueTeethActivity;
import com.bradevel.tisane.view.DispensePatrolActivity;
import com.bradevel.tisane.view.MainActivity;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PatrolTest extends PatrolTestBase {

    /** Pairs a scale, chooses it in BlueTeethActivity and hands the choice back to the patrol. */
    private BluetoothSocket chooseScale(DispensePatrolActivity patrol) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scale).setName("电子秤");
        shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(scale));
        patrol.findViewById(R.id.bt_close_image).performClick();
        BlueTeethActivity chooser = nextOf(BlueTeethActivity.class);
        findByText(chooser.findViewById(R.id.match_device), "电子秤,00:11:22:33:44:55").performClick();
        assertEquals("00:11:22:33:44:55", text(chooser, R.id.open_device));
        chooser.findViewById(R.id.backImage).performClick();
        shadowOf(patrol).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        waitFor(() -> ReflectionHelpers.getField(patrol, "BTSocket") != null);
        return ReflectionHelpers.getField(patrol, "BTSocket");
    }

    /** The scale sends a frame; waits until the patrol has parsed it. */
    private void weigh(DispensePatrolActivity patrol, BluetoothSocket socket, String frame) throws Exception {
        shadowOf(socket).getInputStreamFeeder().write(frame.getBytes(StandardCharsets.US_ASCII));
        shadowOf(socket).getInputStreamFeeder().flush();
        String expected = frame.substring(frame.indexOf("N.W.:") + 6, frame.indexOf('g') - 1);
        waitFor(() -> expected.equals(ReflectionHelpers.getField(patrol, "str")));
    }

    @Test
    public void dispensePatrolWeighsOnTheScaleAndSaves() throws Exception {
        MainActivity main = login("1001");
        DispensePatrolActivity patrol = openMenu(main, "配药巡查", DispensePatrolActivity.class);
        BluetoothSocket socket = chooseScale(patrol);
        assertEquals("电子秤:连接至00:11:22:33:44:55", text(patrol, R.id.tv_bt_status));

        // R601: 210 g planned, tolerance 2 %; the scale reads 212.5 g
        weigh(patrol, socket, "N.W.: +212.50 g\r\n");
        enter((EditText) patrol.findViewById(R.id.rcEdit), "R601");
        waitFor(() -> text(patrol, R.id.rcinfoText).contains("王五"));
        assertEquals("212.50", text(patrol, R.id.realEidt));
        assertEquals("误差: 1.19%  ,合格", text(patrol, R.id.errorsText));
        ((EditText) patrol.findViewById(R.id.amountEidt)).setText("12");
        patrol.findViewById(R.id.finishButton).performClick();
        dialog().findViewById(R.id.okButton).performClick();
        waitFor(() -> "保存成功！".equals(lastMessage()));
        JSONObject saved = (JSONObject) backend.table("patrolRecords").get(0);
        assertEquals("R601", saved.getString("recipeCode"));
        assertEquals(212.5, saved.getDoubleValue("actual"), 0.001);
        assertTrue(saved.getBooleanValue("passed"));

        // R602: 150 g planned, tolerance 3 %; 160 g fails and the reason is picked
        weigh(patrol, socket, "N.W.: +160.00 g\r\n");
        enter((EditText) patrol.findViewById(R.id.rcEdit), "R602");
        waitFor(() -> text(patrol, R.id.rcinfoText).contains("孙八"));
        assertEquals("误差: 6.67%  ,不合格", text(patrol, R.id.errorsText));
        ((EditText) patrol.findViewById(R.id.amountEidt)).setText("9");
        patrol.findViewById(R.id.finishButton).performClick();
        AlertDialog fail = dialog();
        assertEquals("  调配员  赵六      复核员  钱七", ((android.widget.TextView) fail.findViewById(R.id.employeeText)).getText().toString());
        ((Spinner) fail.findViewById(R.id.alertSpinner)).setSelection(1);
        fail.findViewById(R.id.okButton).performClick();
        waitFor(() -> backend.table("patrolRecords").size() == 2);
        saved = (JSONObject) backend.table("patrolRecords").get(1);
        assertEquals("重量超出", saved.getString("reason"));
        assertEquals(9, saved.getIntValue("drugCount"));
    }
}
