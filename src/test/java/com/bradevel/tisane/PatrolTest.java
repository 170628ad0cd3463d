/*
 * Drives the patrol and check screens: dispense patrols weighed on a paired Bluetooth scale or by
 * typed weights, a tare-based dispense check, decoction volume patrols, machine patrols, herb spot
 * checks, and device checks with photos. Each test logs in as 1001, opens a screen by its menu
 * label and enters codes, then waits on messages or on rows in the backend tables, because lookups
 * and saves answer asynchronously. chooseScale and weigh form the scale path together: the first
 * pairs a device, picks it in BlueTeethActivity and hands the result back until the patrol holds a
 * socket, and the second feeds a frame through that socket. Passing records are saved from
 * okButton in the dialog; failing ones are saved after a reason is chosen in that dialog's
 * spinner.
 */
package com.bradevel.tisane;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradevel.tisane.view.BlueTeethActivity;
import com.bradevel.tisane.view.DecoctPatrolActivity;
import com.bradevel.tisane.view.DeviceCheckActivity;
import com.bradevel.tisane.view.DispensePatrolActivity;
import com.bradevel.tisane.view.DispensePatrolFhctActivity;
import com.bradevel.tisane.view.MainActivity;
import com.bradevel.tisane.view.MedspotCheck;
import com.bradevel.tisane.view.PatrolScanActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PatrolTest extends PatrolTestBase {

    /** Pairs a scale, chooses it in BlueTeethActivity and hands the choice back to the patrol. */
    private BluetoothSocket chooseScale(DispensePatrolActivity patrol) {
        // The device is given a name, marked bonded and made the adapter's only bonded device, so
        // it is the one entry the chooser can offer.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice scale = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scale).setName("电子秤");
        shadowOf(scale).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(scale));
        // The close image opens BlueTeethActivity, whose entry text is the name and address joined
        // by a comma; tapping the entry puts the address into open_device.
        patrol.findViewById(R.id.bt_close_image).performClick();
        BlueTeethActivity chooser = nextOf(BlueTeethActivity.class);
        findByText(chooser.findViewById(R.id.match_device), "电子秤,00:11:22:33:44:55").performClick();
        assertEquals("00:11:22:33:44:55", text(chooser, R.id.open_device));
        // Robolectric does not route the chooser's result back by itself, so after backImage sets
        // it, receiveResult hands it to the patrol.
        chooser.findViewById(R.id.backImage).performClick();
        shadowOf(patrol).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The socket appears asynchronously, so the private BTSocket field is polled until it is
        // set, and that socket is returned.
        waitFor(() -> ReflectionHelpers.getField(patrol, "BTSocket") != null);
        return ReflectionHelpers.getField(patrol, "BTSocket");
    }

    /** The scale sends a frame; waits until the patrol has parsed it. */
    private void weigh(DispensePatrolActivity patrol, BluetoothSocket socket, String frame) throws Exception {
        // Bytes written to the shadow socket's feeder reach the patrol's input stream; flush
        // pushes them through at once.
        shadowOf(socket).getInputStreamFeeder().write(frame.getBytes(StandardCharsets.US_ASCII));
        shadowOf(socket).getInputStreamFeeder().flush();
        // The expected reading is cut from the frame itself. For "N.W.: +212.50 g" the cut starts
        // six characters past the start of the marker, at the sign, and ends before the space
        // ahead of g, giving "+212.50", which the test waits to see in the patrol's str field.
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
        // On a pass the dialog needs only okButton, with no reason chosen.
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
        // The failing dialog names the dispenser and the checker of R602; spinner index 1 is
        // stored as the reason text.
        assertEquals("  调配员  赵六      复核员  钱七", ((TextView) fail.findViewById(R.id.employeeText)).getText().toString());
        ((Spinner) fail.findViewById(R.id.alertSpinner)).setSelection(1);
        fail.findViewById(R.id.okButton).performClick();
        waitFor(() -> backend.table("patrolRecords").size() == 2);
        saved = (JSONObject) backend.table("patrolRecords").get(1);
        assertEquals("重量超出", saved.getString("reason"));
        assertEquals(9, saved.getIntValue("drugCount"));
    }

    @Test
    public void dispensePatrolRules() {
        MainActivity main = login("1001");
        DispensePatrolActivity patrol = openMenu(main, "配药巡查", DispensePatrolActivity.class);
        EditText rc = patrol.findViewById(R.id.rcEdit);
        // An unknown recipe shows the error and empties the field for a fresh scan.
        enter(rc, "R699");
        waitFor(() -> "处方号扫描出错，\n请扫描正确的处方号!!".equals(lastMessage()));
        assertEquals("", rc.getText().toString());

        // no scale: the weight is typed, and the error follows each key
        enter(rc, "R601");
        waitFor(() -> text(patrol, R.id.rcinfoText).contains("王五"));
        assertEquals("电子秤:未连接", text(patrol, R.id.tv_bt_status));
        EditText real = patrol.findViewById(R.id.realEidt);
        // Without a scale, the error is recomputed on each key-up in realEidt. 230 gives 20 / 210
        // = 9.52 % and fails; 208 gives −2 / 210 = −0.95 %, which passes, with the sign kept.
        real.setText("230");
        real.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
        assertEquals("误差: 9.52%  ,不合格", text(patrol, R.id.errorsText));
        real.setText("208");
        real.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8));
        assertEquals("误差: -0.95%  ,合格", text(patrol, R.id.errorsText));

        // Finish is refused while amountEidt is empty, and nothing is saved.
        patrol.findViewById(R.id.finishButton).performClick();
        assertEquals("请输入实际药味!", lastMessage());
        assertTrue(backend.table("patrolRecords").isEmpty());
    }

    @Test
    public void dispensePatrolFhctWeighsNetOfTare() {
        MainActivity main = login("1001");
        DispensePatrolFhctActivity patrol = openMenu(main, "配药巡检", DispensePatrolFhctActivity.class);
        EditText rc = patrol.findViewById(R.id.rcEdit);
        EditText real = patrol.findViewById(R.id.realEidt);
        EditText tare = patrol.findViewById(R.id.packageEidt);

        // R601: 230 g less 20 g tare is the planned 210 g
        enter(rc, "R601");
        waitFor(() -> text(patrol, R.id.rcinfoText).contains("王五"));
        // The planned weight shows in weigtEdit as 210.0 once the lookup has answered.
        assertEquals("210.0", text(patrol, R.id.weigtEdit));
        real.setText("230");
        // With only the gross weight typed, finish stops at the tare prompt.
        patrol.findViewById(R.id.finishButton).performClick();
        assertEquals("请输入皮重!", lastMessage());
        tare.setText("20");
        patrol.findViewById(R.id.finishButton).performClick();
        // The net is gross minus tare, 230 − 20 = 210.00. It is shown before the dialog and saved
        // with type 配药巡检 and passed true.
        assertEquals("210.00", text(patrol, R.id.netWeightText));
        dialog().findViewById(R.id.okButton).performClick();
        waitFor(() -> backend.table("patrolRecords").size() == 1);
        JSONObject saved = (JSONObject) backend.table("patrolRecords").get(0);
        assertEquals("配药巡检", saved.getString("type"));
        assertEquals(210.0, saved.getDoubleValue("net"), 0.001);
        assertTrue(saved.getBooleanValue("passed"));

        // R602: a net 160 g against 150 g is out of its 3 % tolerance
        waitFor(() -> "".equals(rc.getText().toString()));
        enter(rc, "R602");
        waitFor(() -> text(patrol, R.id.rcinfoText).contains("孙八"));
        // 170 − 10 = 160 net, 10 / 150 = 6.67 % off; spinner index 0 supplies the reason, and the
        // tare is stored as 10.
        real.setText("170");
        tare.setText("10");
        patrol.findViewById(R.id.finishButton).performClick();
        assertEquals("160.00", text(patrol, R.id.netWeightText));
        AlertDialog fail = dialog();
        ((Spinner) fail.findViewById(R.id.alertSpinner)).setSelection(0);
        fail.findViewById(R.id.okButton).performClick();
        waitFor(() -> backend.table("patrolRecords").size() == 2);
        saved = (JSONObject) backend.table("patrolRecords").get(1);
        assertEquals("重量不足", saved.getString("reason"));
        assertEquals(10.0, saved.getDoubleValue("tare"), 0.001);
    }

    @Test
    public void decoctPatrolSavesTheVolume() {
        MainActivity main = login("1001");
        DecoctPatrolActivity patrol = openMenu(main, "煎药巡方", DecoctPatrolActivity.class);
        EditText rc = patrol.findViewById(R.id.rcEdit);
        EditText real = patrol.findViewById(R.id.realEidt);
        // An unknown recipe gives the same scan error as the dispense patrol.
        enter(rc, "R699");
        waitFor(() -> "处方号扫描出错，\n请扫描正确的处方号!!".equals(lastMessage()));

        enter(rc, "R601");
        // A found recipe fills mlEdit with its planned volume, 200 for R601, and mText with its
        // decoct machine.
        waitFor(() -> "200".equals(text(patrol, R.id.mlEdit)));
        assertEquals("煎药机  M601", text(patrol, R.id.mText));
        // Finish is refused while the actual volume is empty.
        patrol.findViewById(R.id.finishButton).performClick();
        assertEquals("请输入实际药液量!", lastMessage());
        real.setText("195");
        patrol.findViewById(R.id.finishButton).performClick();
        dialog().findViewById(R.id.okButton).performClick();
        waitFor(() -> "保存成功！".equals(lastMessage()));
        JSONObject saved = (JSONObject) backend.table("patrolRecords").get(0);
        assertEquals("煎药巡方", saved.getString("type"));
        assertEquals(195.0, saved.getDoubleValue("actual"), 0.001);
        // After a save mlEdit is emptied, ready for the next recipe.
        assertEquals("", text(patrol, R.id.mlEdit));

        enter(rc, "R602");
        waitFor(() -> "150".equals(text(patrol, R.id.mlEdit)));
        real.setText("120");
        // finishErrButton leads to the failing dialog: 120 against 150 is saved with passed false
        // and the reason at spinner index 2.
        patrol.findViewById(R.id.finishErrButton).performClick();
        AlertDialog fail = dialog();
        ((Spinner) fail.findViewById(R.id.alertSpinner)).setSelection(2);
        fail.findViewById(R.id.okButton).performClick();
        waitFor(() -> backend.table("patrolRecords").size() == 2);
        saved = (JSONObject) backend.table("patrolRecords").get(1);
        assertEquals("药液有杂质", saved.getString("reason"));
        assertEquals(false, saved.getBooleanValue("passed"));
    }

    @Test
    public void patrolScanSavesTheMachineStates() {
        MainActivity main = login("1001");
        PatrolScanActivity patrol = openMenu(main, "巡方", PatrolScanActivity.class);
        EditText mc = patrol.findViewById(R.id.mcEdit);
        // An empty scan is refused and leaves the save button hidden.
        enter(mc, "");
        assertEquals("请扫描煎药机条码!", lastMessage());
        assertEquals(View.INVISIBLE, patrol.findViewById(R.id.saveButton).getVisibility());

        enter(mc, "M601");
        assertEquals("M601", text(patrol, R.id.mcText));
        // Options are found by their text. The fault choice in group1 sets the machine state to 9,
        // and the not-disinfected choice in group3 saves disinfected as 0, while the untouched
        // hygiene saves as 1.
        findByText(patrol.findViewById(R.id.group1), "故障").performClick();
        findByText(patrol.findViewById(R.id.group3), "未消毒").performClick();
        patrol.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "保存成功".equals(lastMessage()));
        assertEquals("9", row("machines", "code", "M601").getString("state"));
        JSONObject saved = (JSONObject) backend.table("machinePatrols").get(0);
        assertEquals("1", saved.getString("hygiene"));
        assertEquals("0", saved.getString("disinfected"));
        // After the save the state groups are hidden again until the next scan.
        assertEquals(View.INVISIBLE, patrol.findViewById(R.id.group1).getVisibility());

        // a new scan starts from the normal states again
        enter(mc, "M602");
        patrol.findViewById(R.id.saveButton).performClick();
        waitFor(() -> backend.table("machinePatrols").size() == 2);
        assertEquals("0", row("machines", "code", "M602").getString("state"));
        assertEquals("1", ((JSONObject) backend.table("machinePatrols").get(1)).getString("disinfected"));
        waitFor(() -> patrol.findViewById(R.id.saveButton).getVisibility() == View.INVISIBLE);

        // An unknown machine is accepted by the scan and fails only at save.
        enter(mc, "M699");
        patrol.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "煎药机编号错误".equals(lastMessage()));
    }

    @Test
    public void medspotCheckTicksTheConfiguredItems() {
        MainActivity main = login("1001");
        MedspotCheck check = openMenu(main, "中药点验", MedspotCheck.class);
        EditText rc = check.findViewById(R.id.recipeCode);
        ListView items = check.findViewById(R.id.checkbox_list);
        // A spot check looks up the decoct order, and an unknown code answers with a message.
        enter(rc, "R699");
        waitFor(() -> "煎药单不存在：R699".equals(lastMessage()));

        // R602 was checked before: its ticked item comes back, one more is ticked
        enter(rc, "R602");
        waitFor(() -> check.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        assertEquals("处方号：R602", text(check, R.id.recipe));
        // R602 lists four configured items, and row 0 comes back ticked from the earlier check.
        // Clicking row 2 ticks the impurity item, so the saved list holds both.
        assertEquals(4, items.getAdapter().getCount());
        assertEquals("杂质", ((TextView) row(items, 2).findViewById(R.id.areaName)).getText().toString());
        assertTrue(((CheckBox) row(items, 0).findViewById(R.id.boilBox)).isChecked());
        items.performItemClick(row(items, 2), 2, 2);
        ((EditText) check.findViewById(R.id.remark)).setText("复查");
        check.findViewById(R.id.save).performClick();
        waitFor(() -> "点验成功".equals(lastMessage()));
        JSONObject saved = row("spotChecks", "recipeId", 602);
        assertEquals("[\"颜色\",\"杂质\"]", saved.getJSONArray("items").toJSONString());
        assertEquals("复查", saved.getString("operateComment"));
        // Saving hides the panel, and the next recipe opens with the remark emptied.
        assertEquals(View.GONE, check.findViewById(R.id.contentLayout).getVisibility());

        enter(rc, "R601");
        waitFor(() -> check.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        assertEquals("", text(check, R.id.remark));
        // Only row 1 is ticked for R601, so its record holds that single item.
        items.performItemClick(row(items, 1), 1, 1);
        check.findViewById(R.id.save).performClick();
        waitFor(() -> row("spotChecks", "recipeId", 601) != null);
        assertEquals("[\"气味\"]", row("spotChecks", "recipeId", 601).getJSONArray("items").toJSONString());
    }

    @Test
    public void deviceCheckSavesStatesAndPhotos() throws Exception {
        MainActivity main = login("1001");
        DeviceCheckActivity check = openMenu(main, "设备点检", DeviceCheckActivity.class);
        EditText code = check.findViewById(R.id.input_code);
        enter(code, "D699");
        waitFor(() -> "设备不存在：D699".equals(lastMessage()));
        // An unknown device leaves the panel hidden.
        assertEquals(View.GONE, check.findViewById(R.id.panel).getVisibility());

        // the camera opens as soon as the device is found
        enter(code, "D601");
        // Finding D601 starts the camera at once, so takePhoto answers it before the panel is
        // checked; each photo makes a further delete button visible.
        takePhoto();
        waitFor(() -> check.findViewById(R.id.del_image1).getVisibility() == View.VISIBLE);
        assertEquals("1号煎药机 D601", text(check, R.id.text_device));
        // Hygiene is marked failed while the run state is left as found and saves as 1; both
        // photos are counted.
        check.findViewById(R.id.radio_hygiene_fail).performClick();
        check.findViewById(R.id.btn_add_image).performClick();
        takePhoto();
        waitFor(() -> check.findViewById(R.id.del_image2).getVisibility() == View.VISIBLE);
        check.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "操作成功".equals(lastMessage()));
        JSONObject saved = (JSONObject) backend.table("deviceChecks").get(0);
        assertEquals(2, saved.getIntValue("photos"));
        assertEquals(0, saved.getIntValue("hygieneState"));
        assertEquals(1, saved.getIntValue("runState"));
        // Saving hides the panel again.
        assertEquals(View.GONE, check.findViewById(R.id.panel).getVisibility());

        // D602 shows its last states; a fixed hygiene is saved as pass
        enter(code, "D602");
        // D602 also opens the camera first. Its stored failed hygiene is preselected, and choosing
        // pass writes 1 back to the device row.
        takePhoto();
        waitFor(() -> check.findViewById(R.id.panel).getVisibility() == View.VISIBLE);
        assertTrue(((RadioButton) check.findViewById(R.id.radio_hygiene_fail)).isChecked());
        check.findViewById(R.id.radio_hygiene_pass).performClick();
        check.findViewById(R.id.btn_save).performClick();
        waitFor(() -> backend.table("deviceChecks").size() == 2);
        assertEquals(1, row("devices", "deviceCode", "D602").getIntValue("hygieneState"));
    }

    @Test
    public void decoctPatrolRefusesASaveWithoutALookup() {
        MainActivity main = login("1001");
        DecoctPatrolActivity patrol = openMenu(main, "煎药巡方", DecoctPatrolActivity.class);
        EditText rc = patrol.findViewById(R.id.rcEdit);
        EditText real = patrol.findViewById(R.id.realEidt);
        // A first save after a real lookup shows that the screen works before the refused case.
        enter(rc, "R601");
        waitFor(() -> "200".equals(text(patrol, R.id.mlEdit)));
        real.setText("195");
        patrol.findViewById(R.id.finishButton).performClick();
        dialog().findViewById(R.id.okButton).performClick();
        waitFor(() -> "保存成功！".equals(lastMessage()));

        // The recipe and volume are typed by hand with no lookup, so finish and ok are refused
        // with the scan prompt. Settle is enough before checking because the record count stays at
        // 1.
        rc.setText("R602");
        ((EditText) patrol.findViewById(R.id.mlEdit)).setText("150");
        real.setText("150");
        patrol.findViewById(R.id.finishButton).performClick();
        dialog().findViewById(R.id.okButton).performClick();
        settle();
        assertEquals("请扫描处方号!", lastMessage());
        assertEquals(1, backend.table("patrolRecords").size());
    }

    @Test
    public void scaleChooserOpensEmptyWithoutBluetooth() {
        // With Bluetooth reported as unsupported, the chooser list is empty. backImage still
        // finishes with REQUEST_CODE as the result code, and passing that back leaves the patrol
        // showing the scale as not connected.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MainActivity main = login("1001");
        DispensePatrolActivity patrol = openMenu(main, "配药巡查", DispensePatrolActivity.class);
        patrol.findViewById(R.id.bt_close_image).performClick();
        BlueTeethActivity chooser = nextOf(BlueTeethActivity.class);
        assertEquals(0, ((ViewGroup) chooser.findViewById(R.id.match_device)).getChildCount());
        chooser.findViewById(R.id.backImage).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(BlueTeethActivity.REQUEST_CODE, shadowOf(chooser).getResultCode());
        shadowOf(patrol).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("电子秤:未连接", text(patrol, R.id.tv_bt_status));
    }
}
