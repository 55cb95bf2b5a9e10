/*
 * Drives the signed-in user's package list screen through Robolectric against StubServer, then
 * checks both what the screen shows and what the stub's records hold afterwards. Every test starts
 * with openPackages, which sets the shared host, screen and list fields; all the row helpers read
 * those fields, so it must run first. Rows are reached by position and scrolled into sight before
 * their children are tapped. Confirm dialogs are found by their message text. The stub's "held"
 * entries, looked up by rid, show a package's status and bound MACs changing after each action.
 */
package com.soltera.marshmallow.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.ui.activity.EffectivePackageActivity;
import com.soltera.marshmallow.ui.activity.PackageListActivity;
import com.soltera.marshmallow.user.BindCardIdActivity;
import com.soltera.marshmallow.util.ConfigPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The bought packages, the auto-use switch, first use, use with the gateway's answers, bound MACs. */
@RunWith(RobolectricTestRunner.class)
public class EffectivePackageTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    /**
     * Null until openPackages runs; each test gets its own instance, so these never carry over
     * between tests.
     */
    private AppHost host;
    private EffectivePackageActivity screen;
    private ListView list;

    /**
     * Waits for exactly three rows because the tests address positions 0 to 2 and assert on the
     * order the stub's packages arrive in.
     */
    private void openPackages() {
        host = AppHost.signIn("alice");
        host.click(R.id.rl_main_private_effect_package);
        screen = host.until(EffectivePackageActivity.class);
        list = screen.findViewById(R.id.lv_effect_package_list);
        host.until("packages", () -> list.getCount() == 3);
    }

    /**
     * Linear scan of the stub's "held" list; rid is compared through Number.intValue, so Integer
     * and Long values both match. Returns the stub's own map, which the tests then mutate in place
     * or remove from the list. Returns null when no entry has that rid.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> held(int rid) {
        for (Object h : StubServer.list("held")) {
            if (((Number) ((Map<String, Object>) h).get("rid")).intValue() == rid) {
                return (Map<String, Object>) h;
            }
        }
        return null;
    }

    /**
     * The cast to Number accepts whichever integral type the stub stored; a missing key throws
     * NullPointerException.
     */
    private static int number(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).intValue();
    }

    /** The row's view, scrolled into sight. */
    private View row(int position) {
        // Only scrolls when the position lies outside the visible range, then runs 50 ms so the
        // list lays out its new children.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            host.run(50);
        }
        // getChildAt counts visible children only, so the adapter position is shifted by the first
        // visible one; e.g. first visible 1, position 2 gives child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String name(int position) {
        View row = row(position);
        // Gives "" for a row not laid out yet, so an until-condition on the name keeps polling
        // instead of throwing.
        return row == null ? "" : ((TextView) row.findViewById(R.id.tv_effect_package_name)).getText().toString();
    }

    private void tap(int position, int id) {
        // Moves the clock 600 ms before every tap, the same spacing the tests use before each
        // click elsewhere.
        host.advance(600);
        row(position).findViewById(id).performClick();
        host.run(50);
    }

    /** Waits for the app's dialog with that message and taps its confirm button. */
    private void confirm(int message) {
        // Looks the dialog up by the message string taken from the activity on top; btn_pos is its
        // confirm button.
        host.dialog(host.top().getString(message)).findViewById(R.id.btn_pos).performClick();
        host.run(50);
    }

    /** Back on the list, which loads again on its return: until its answer is shown. */
    private void backAndReloaded() {
        // Waits for the list to be on top again, then for its reload to answer, so row positions
        // reflect the stub's current data.
        host.until(EffectivePackageActivity.class);
        host.loaded();
    }

    /**
     * The Robolectric shadow reports which resource the drawable came from, so the icon is
     * compared by mipmap id rather than by pixels.
     */
    private int autoIcon() {
        return shadowOf(((ImageView) screen.findViewById(R.id.iv_effect_package_auto_use_package)).getDrawable())
                .getCreatedFromResId();
    }

    /** Opens the bound MACs of the row's package and, when the list shows, returns the dialog. */
    private Dialog boundMacs(int row) {
        tap(row, R.id.ll_effective_useable_device);
        return host.dialog(R.id.listview_dialog_mac_list);
    }

    /**
     * Expects exactly one bound MAC. After the unbind tap, the first child is read again because
     * the reason field and confirm button are looked up on it only once that tap has run.
     */
    private void requestUnbind(Dialog macs, String reason) {
        ListView macList = macs.findViewById(R.id.listview_dialog_mac_list);
        host.until("a bound MAC", () -> macList.getChildCount() == 1);
        macList.getChildAt(0).findViewById(R.id.tv_item_unbind_mac).performClick();
        host.run(50);
        View row = macList.getChildAt(0);
        ((EditText) row.findViewById(R.id.et_unbind_detail_content)).setText(reason);
        row.findViewById(R.id.btn_unbind_detail_confirm).performClick();
        host.run(50);
    }

    @Test
    public void packagesAutoUseFirstUseUseAndUnbind() {
        // Set before opening so the switch starts in its on state and the toggle below has
        // something to turn off.
        StubServer.account("alice").put("autoPackage", 1);
        openPackages();
        assertEquals("3", ((TextView) screen.findViewById(R.id.tv_effect_package_num)).getText().toString());
        assertEquals("包月畅享", name(0));
        // the expired day card's validity (a day from buying) ended as its use did
        View expired = row(2);
        assertEquals(((TextView) expired.findViewById(R.id.tv_effective_end_time)).getText().toString(),
                ((TextView) expired.findViewById(R.id.tv_effect_package_effective_date)).getText().toString());
        assertEquals(R.mipmap.open_auto_use_package, autoIcon());
        // The icon change alone does not prove the request landed, so the stub's autoPackage is
        // checked afterwards.
        host.advance(600).click(R.id.iv_effect_package_auto_use_package);
        host.until("auto-use off", () -> autoIcon() == R.mipmap.close_auto_use_package);
        assertEquals(0, number(StubServer.account("alice"), "autoPackage"));

        // the waiting 10-hour card is used first: it is now the one in use
        tap(1, R.id.tv_effect_package_use);
        host.until("first use", () -> name(0).equals("10小时计时卡"));
        assertEquals(2, number(held(5002), "status"));
        assertEquals(1, number(held(5001), "status"));

        tap(0, R.id.tv_effect_package_use);
        String success = screen.getString(R.string.authenticate_success);
        host.until("passed at the gateway", () -> success.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ConfigPrefs.getInstance().getBoolean(UserConfig.onlineKey, false));
        // Using the package at the gateway adds a record to the stub's history list; four entries
        // are expected afterwards.
        assertEquals(4, StubServer.list("history").size());

        // Row 1 now shows entry 5001, whose single bound MAC is removed; the reason typed is kept
        // as the remarks of the first application.
        Dialog macs = boundMacs(1);
        requestUnbind(macs, "换了电脑");
        host.until("unbound", () -> macs.findViewById(R.id.rl_dialog_maclist_no_record).isShown());
        assertTrue(((List<?>) held(5001).get("bound")).isEmpty());
        assertEquals("换了电脑", ((Map<?, ?>) StubServer.list("applications").get(0)).get("remarks"));
    }

    @Test
    public void anUnbindRequestWithoutAReasonIsRefused() {
        openPackages();
        Dialog macs = boundMacs(0);
        // A reason of only a space counts as empty: a toast refuses it, and after 200 ms the stub
        // still lists the one bound MAC.
        requestUnbind(macs, " ");
        assertEquals(screen.getString(R.string.dialog_mac_list_reason_not_null), ShadowToast.getTextOfLatestToast());
        host.run(200);
        assertEquals(1, ((List<?>) held(5001).get("bound")).size());
    }

    @Test
    public void devicesOfAPackageGoneMeanwhileAreRefused() {
        openPackages();
        // Removes the entry from the stub while the screen still lists it, so the devices request
        // meets a package that no longer exists; the screen must stay on top after the refusal.
        StubServer.list("held").remove(held(5001));
        tap(0, R.id.ll_effective_useable_device);
        host.until("refusal", () -> "套餐不存在".equals(ShadowToast.getTextOfLatestToast()));
        host.run(200);
        assertSame(screen, host.top());
    }

    @Test
    public void useAnswersLeadWhereTheirCodesLead() {
        openPackages();
        // 399: the merchant wants the identity checked first
        StubServer.account("alice").put("auditState", 5);
        tap(0, R.id.tv_effect_package_use);
        confirm(R.string.dialog_not_permission_and_you_not_to_use);
        host.until(BindCardIdActivity.class).onBackPressed();
        StubServer.account("alice").put("auditState", 1);
        backAndReloaded();

        // 1001: the package ran out meanwhile, so the list of packages to buy opens
        held(5001).put("status", 1);
        tap(0, R.id.tv_effect_package_use);
        confirm(R.string.main_private_go_to_buy_package_msg);
        PackageListActivity buy = host.until(PackageListActivity.class);
        assertEquals(1, buy.getIntent().getIntExtra("merchantId", -1));
        held(5001).put("status", 2);
        buy.onBackPressed();
        backAndReloaded();
        assertEquals("包月畅享", name(0));

        // 1007: the package's bound devices are full, this phone takes the first one's place; then
        // 1006: the two other devices online fill the package, so this phone takes over
        ((List<Object>) held(5001).get("bound")).add("AA:BB:CC:00:11:44");
        for (Object d : StubServer.list("devices")) {
            ((Map<String, Object>) d).put("online", 1);
        }
        tap(0, R.id.tv_effect_package_use);
        confirm(R.string.main_private_current_account_had_logined_for_other_msg);
        confirm(R.string.main_private_current_devices_is_online);
        String success = screen.getString(R.string.authenticate_success);
        host.until("passed at the gateway", () -> success.equals(ShadowToast.getTextOfLatestToast()));
        // Copying into an ArrayList lets List.equals compare element by element in order: the
        // added MAC first, the phone's MAC second.
        assertEquals(Arrays.asList("AA:BB:CC:00:11:44", StubServer.phoneMac()), new ArrayList<>((List<?>) held(5001).get("bound")));
        for (Object d : StubServer.list("devices")) {
            Map<?, ?> device = (Map<?, ?>) d;
            // Only the device whose identify equals the phone's MAC stays online (1); every other
            // device is set to 0.
            assertEquals(device.get("identify").equals(StubServer.phoneMac()) ? 1 : 0, ((Number) device.get("online")).intValue());
        }
    }
}
