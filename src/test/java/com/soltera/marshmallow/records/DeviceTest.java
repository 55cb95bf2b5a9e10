/*
 * Robolectric tests of DeviceActivity against StubServer's devices table, whose fixture holds two
 * devices with MACs ending 22 and 33. openDevices signs in and waits for a row count, and act
 * swipes a row open and taps one of its actions. typeMac and editRemarks fill the add and edit
 * dialogs. After each action a test waits for the screen, then reads the device back from
 * StubServer by MAC through device().
 */
package com.soltera.marshmallow.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.daimajia.swipe.SwipeLayout;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.ui.activity.DeviceActivity;
import com.soltera.marshmallow.user.BindCardIdActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

/** The devices of the account at the merchant, with the actions of the swipe row. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    private AppHost host;
    private ListView list;

    private void openDevices(int rows) {
        host = AppHost.signIn("alice");
        host.click(R.id.rl_main_private_online_equipment);
        list = host.until(DeviceActivity.class).findViewById(R.id.lv_device_list);
        host.until("devices", () -> list.getCount() == rows);
    }

    /** The stand-in's device with that MAC, or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> device(String mac) {
        for (Object d : StubServer.list("devices")) {
            if (mac.equals(((Map<String, Object>) d).get("identify"))) {
                return (Map<String, Object>) d;
            }
        }
        return null;
    }

    /**
     * A missing key makes the unboxing throw a NullPointerException.
     */
    private static int number(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).intValue();
    }

    /** Swipes the row open and taps one of its actions. */
    private void act(int row, int action) {
        // getChildAt counts only visible rows, which matches the row position while the short list
        // sits at the top.
        View item = list.getChildAt(row);
        SwipeLayout swipeLayout = item.findViewById(R.id.device_swipelayout);
        host.swipeOpen(swipeLayout);
        // The action is tapped only once the swipe layout reports Open.
        assertEquals(SwipeLayout.Status.Open, swipeLayout.getOpenStatus());
        item.findViewById(action).performClick();
        host.run(50);
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * parts must hold six strings, one per field; fewer makes the loop throw
     * ArrayIndexOutOfBoundsException.
     */
    private static void typeMac(String... parts) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.et_add_device_one, R.id.et_add_device_two, R.id.et_add_device_three,
                R.id.et_add_device_four, R.id.et_add_device_five, R.id.et_add_device_six};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(parts[i]);
        }
        dialog.findViewById(R.id.btn_pos).performClick();
    }

    private void editRemarks(int row, String remarks) {
        act(row, R.id.tv_device_edit);
        // The edit dialog is the latest one shown, opened by the edit action.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editdialog_edit_content)).setText(remarks);
        edit.findViewById(R.id.editdialog_edit_save).performClick();
        host.run(50);
    }

    @Test
    public void devicesAddOfflineDeleteDefaultAndRemarks() {
        // Marking the device ending 33 online before the screen loads makes the online count 1.
        device("AA:BB:CC:00:11:33").put("online", 1);
        openDevices(2);
        assertEquals("1", text(R.id.tv_device_online_num));
        // the package in use allows two devices
        assertEquals(host.top().getString(R.string.device_acount_most_allow_before) + "2"
                + host.top().getString(R.string.device_acount_most_allow_after), text(R.id.tv_device_max_num));

        host.advance(600).click(R.id.tv_device_add_device);
        // The lower-case parts come back stored as upper-case pairs joined by colons, and the new
        // device starts offline.
        typeMac("aa", "bb", "cc", "dd", "ee", "01");
        host.until("added", () -> list.getCount() == 3);
        assertEquals(0, number(device("AA:BB:CC:DD:EE:01"), "online"));

        // Row 1 is the device ending 33, and taking it offline brings the online count to 0.
        act(1, R.id.tv_device_offline);
        host.until("offline", () -> text(R.id.tv_device_online_num).equals("0"));
        assertEquals(0, number(device("AA:BB:CC:00:11:33"), "online"));

        // Deleting row 1 removes the device ending 33, so row 1 is now the device just added.
        act(1, R.id.tv_device_delete);
        host.until("deleted", () -> list.getCount() == 2);
        assertNull(device("AA:BB:CC:00:11:33"));

        // Making it the default moves isDefault from the device ending 22 to it.
        act(1, R.id.tv_device_default);
        host.until("default", () -> list.getChildAt(1).findViewById(R.id.iv_device_default_star_icon).isShown());
        assertEquals(1, number(device("AA:BB:CC:DD:EE:01"), "isDefault"));
        assertEquals(0, number(device("AA:BB:CC:00:11:22"), "isDefault"));

        editRemarks(0, "书房");
        // The row shows the type name and the remarks joined by "--".
        host.until("remarks", () -> ((TextView) list.getChildAt(0).findViewById(R.id.tv_device_type_name))
                .getText().toString().equals("Lenovo--书房"));
        assertEquals("书房", device("AA:BB:CC:00:11:22").get("remarks"));
    }

    @Test
    public void aMacOfTheWrongLengthAndEmptyRemarksAreRefused() {
        openDevices(2);
        host.advance(600).click(R.id.tv_device_add_device);
        // A last part of one character is refused on the phone: the toast shows, the dialog stays
        // open, and after run(200) StubServer still has two devices.
        typeMac("AA", "BB", "CC", "DD", "EE", "F");
        assertEquals(host.top().getString(R.string.device_mac_style_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.run(200);
        assertEquals(2, StubServer.list("devices").size());
        ShadowDialog.getLatestDialog().dismiss();

        // Remarks made only of spaces are refused in the same way, and the stored remarks stay
        // 笔记本.
        editRemarks(0, "  ");
        assertEquals(host.top().getString(R.string.device_remarks_not_null_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("笔记本", device("AA:BB:CC:00:11:22").get("remarks"));
    }

    @Test
    public void anEmptyListOffersToAddThisPhone() {
        // With no devices the screen offers to add this phone, and accepting adds one row that
        // shows StubServer.phoneMac().
        StubServer.list("devices").clear();
        openDevices(0);
        Dialog offer = host.dialog(host.top().getString(R.string.device_is_add_current_devices));
        offer.findViewById(R.id.btn_pos).performClick();
        host.until("this phone", () -> list.getCount() == 1);
        assertEquals(StubServer.phoneMac(), ((TextView) list.getChildAt(0).findViewById(R.id.iv_device_mac_address)).getText());
    }

    @Test
    public void offlineWithoutIdentityLeadsToTheIdentityScreen() {
        device("AA:BB:CC:00:11:33").put("online", 1);
        openDevices(2);
        // auditState is changed after the list has loaded, so only the offline action meets the
        // new value.
        StubServer.account("alice").put("auditState", 5);
        act(1, R.id.tv_device_offline);
        // The permission dialog's positive button leads to BindCardIdActivity, and the device is
        // still online afterwards.
        host.dialog(host.top().getString(R.string.dialog_not_permission_and_you_not_to_use))
                .findViewById(R.id.btn_pos).performClick();
        host.until(BindCardIdActivity.class);
        assertEquals(1, number(device("AA:BB:CC:00:11:33"), "online"));
    }
}
