/*
 * Walks the merchant list, a merchant's detail, the message list and the About screen through
 * Robolectric against StubServer. The tests grow the stub's lists by cloning an existing entry,
 * then check paging: the first page holds ten rows, scrolling to the end loads the rest, and a
 * further load only shows a "no more" toast. Screen changes are awaited with host.until, and back
 * presses return to the screen below before the next link is tried. Prefs, Unicorn's last consult
 * source and the latest toast serve as the outcomes checked.
 */
package com.soltera.marshmallow.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.qiyukf.unicorn.api.Unicorn;
import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.pay.ChargeActivity;
import com.soltera.marshmallow.ui.activity.AboutActivity;
import com.soltera.marshmallow.ui.activity.BillActivity;
import com.soltera.marshmallow.ui.activity.HistoryActivity;
import com.soltera.marshmallow.ui.activity.MerchantDetailActivity;
import com.soltera.marshmallow.ui.activity.MerchantListActivity;
import com.soltera.marshmallow.ui.activity.MessageActivity;
import com.soltera.marshmallow.ui.activity.PackageListActivity;
import com.soltera.marshmallow.user.FeedBackActivity;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.user.UserCenterActivity;
import com.soltera.marshmallow.util.ConfigPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The merchant list, the merchant detail, the messages and About. */
@RunWith(RobolectricTestRunner.class)
public class MerchantMessageAboutTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    private AppHost host;

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Signs in, opens the user center and taps the given item 600 ms later on the clock.
     */
    private void openUserCenterItem(int id) {
        host = AppHost.signIn("alice");
        host.click(R.id.rl_main_private_user_center);
        host.until(UserCenterActivity.class);
        host.advance(600).click(id);
    }

    /**
     * Returns only once the list holds exactly the given number of rows, so callers can read
     * children straight away.
     */
    private ListView openMerchants(int rows) {
        openUserCenterItem(R.id.rl_user_center_my_network);
        ListView list = host.until(MerchantListActivity.class).findViewById(R.id.lv_merchant_list);
        host.until("merchants", () -> list.getCount() == rows);
        return list;
    }

    /** Goes back from the screen on top and waits for the screen under it. */
    private <T extends Activity> T back(Class<T> to) {
        // Presses back on whatever is on top and waits until the screen of the given class is on
        // top instead.
        host.top().onBackPressed();
        return host.until(to);
    }

    @Test
    public void merchantsWithTheirPackageRefreshLoadMoreAndOpen() {
        ListView list = openMerchants(2);
        assertEquals("北苑校区", text(list.getChildAt(0), R.id.iv_merchant_item_name));
        assertEquals("包月畅享", text(list.getChildAt(0), R.id.iv_merchant_item_current_package));
        // Usage percentages come from the stub's data: 40% for the first merchant and 0% for the
        // second.
        assertEquals("40%", text(list.getChildAt(0), R.id.iv_merchant_item_used_percent));
        assertEquals("0%", text(list.getChildAt(1), R.id.iv_merchant_item_used_percent));

        // ten more merchants where alice has an account
        @SuppressWarnings("unchecked")
        List<Object> merchants = (List<Object>) (List<?>) StubServer.list("merchants");
        @SuppressWarnings("unchecked")
        Map<String, Object> balances = (Map<String, Object>) StubServer.account("alice").get("balances");
        // Ten clones of merchant 1 with ids 11 to 20 make twelve merchants in all. Each gets a
        // balance, so it counts as one where alice has an account; after the refresh the first
        // page shows ten and the second page two.
        for (int id = 11; id <= 20; id++) {
            JSONObject m = ((JSONObject) merchants.get(1)).clone();
            m.put("id", id);
            m.put("name", "商户" + id);
            merchants.add(m);
            balances.put(String.valueOf(id), 1.0);
        }
        host.pull(host.top().findViewById(R.id.bga_refershlayout));
        host.until("first page", () -> list.getCount() == 10);
        host.scrollToEnd(list);
        host.until("second page", () -> list.getCount() == 12);
        // asking for more than there is only tells so, also after a refresh that failed
        host.pullWithoutNetwork(list);
        host.scrollToEnd(list);
        assertEquals(host.top().getString(R.string.no_more), ShadowToast.getTextOfLatestToast());
        assertEquals(12, list.getCount());

        // Scrolled back to the top so child 0 is position 0 again before it is clicked.
        host.scrollTo(list, 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        MerchantDetailActivity detail = host.until(MerchantDetailActivity.class);
        assertEquals(1, detail.getIntent().getIntExtra("merchantId", -1));
        assertEquals("北苑校区", detail.getIntent().getStringExtra("name"));
    }

    @Test
    public void merchantDetailPackagesLinksAndExit() {
        ListView merchants = openMerchants(2);
        merchants.performItemClick(merchants.getChildAt(0), 0, 0);
        MerchantDetailActivity detail = host.until(MerchantDetailActivity.class);
        ListView list = detail.findViewById(R.id.lv_merchant_detail_list);
        host.until("packages", () -> list.getCount() == 3);
        assertEquals("包月畅享", text(list.getChildAt(0), R.id.tv_effect_package_name));
        assertEquals("￥50.00", text(detail.getWindow().getDecorView(), R.id.tv_merchant_detail_money_extra));

        // Links and expected screens are paired by index. Each screen must receive merchantId 1,
        // and back returns to the detail before the next link is tapped.
        int[] links = {R.id.rl_merchant_detail_my_bill, R.id.rl_merchant_detail_history,
                R.id.rl_merchant_detail_buy_package, R.id.tv_merchant_detail_charge};
        Class<?>[] screens = {BillActivity.class, HistoryActivity.class, PackageListActivity.class, ChargeActivity.class};
        for (int i = 0; i < links.length; i++) {
            host.advance(600).click(links[i]);
            Class<?> screen = screens[i];
            host.until(screen.getSimpleName(), () -> screen.isInstance(host.top()));
            assertEquals(1, host.top().getIntent().getIntExtra("merchantId", -1));
            back(MerchantDetailActivity.class);
        }
        host.advance(600).click(R.id.rl_merchant_detail_online_customer);
        // The online customer link records the opening activity's class name as Unicorn's consult
        // source uri.
        assertEquals(MerchantDetailActivity.class.getName(), Unicorn.getLastConsultSource().uri);

        // a merchant where alice holds no package shows the empty tip
        back(MerchantListActivity.class);
        // The second merchant has no package for alice, so the empty tip shows with the no-record
        // text.
        merchants.performItemClick(merchants.getChildAt(1), 1, 1);
        MerchantDetailActivity cafe = host.until(MerchantDetailActivity.class);
        host.until("no package", () -> cafe.findViewById(R.id.rl_no_data).isShown());
        assertEquals(cafe.getString(R.string.effect_package_no_record), text(cafe.getWindow().getDecorView(), R.id.tv_no_data));

        // Exiting signs out to the login screen. The user-exists flag stays true, and the password
        // entry is read back empty rather than as the "x" default, so it was kept but cleared.
        host.advance(600).click(R.id.rl_merchant_detail_exit);
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.btn_pos).performClick();
        host.until(LoginActivity.class);
        assertEquals(cafe.getString(R.string.exit_success_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(ConfigPrefs.getInstance().getBoolean("is_user_exsit", false));
        assertEquals("", ConfigPrefs.getInstance().getString("password", "x"));
    }

    @Test
    public void messagesOpenAndCloseRefreshAndLoadMore() {
        // quotes in a message's text (JSON inside the JSON) stay
        ((Map<String, Object>) StubServer.list("messages").get(1)).put("content",
                "{\"title\":\"网络维护\",\"content\":\"6月9日凌晨2点至4点\\\"网络维护\\\"。\"}");
        host = AppHost.signIn("alice");
        host.click(R.id.iv_main_private_msg);
        ListView list = host.until(MessageActivity.class).findViewById(R.id.lv_message_list);
        host.until("messages", () -> list.getCount() == 3);
        assertEquals("欢迎使用", text(list.getChildAt(0), R.id.tv_msg_title));
        // a message without a sender name shows the sender's user name
        assertEquals(host.top().getString(R.string.message_form) + "北苑校区", text(list.getChildAt(1), R.id.tv_msg_sender));

        View content = list.getChildAt(1).findViewById(R.id.tv_msg_content);
        // Taps toggle the content: open, closed, then open again, so the message is left open
        // before the refresh below.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(content.isShown());
        assertEquals("6月9日凌晨2点至4点\"网络维护\"。", ((TextView) content).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(content.isShown());
        list.performItemClick(list.getChildAt(1), 1, 1);

        @SuppressWarnings("unchecked")
        List<Object> messages = (List<Object>) (List<?>) StubServer.list("messages");
        // the last one comes from a merchant where alice has no account: not hers
        for (int i = 4; i <= 14; i++) {
            JSONObject m = ((JSONObject) messages.get(0)).clone();
            m.put("id", String.valueOf(i));
            m.put("merchant_id", i < 14 ? "0" : "9");
            m.put("content", "{\"title\":\"通知" + i + "\",\"content\":\"第" + i + "条\"}");
            messages.add(m);
        }
        host.pull(host.top().findViewById(R.id.bga_refershlayout));
        host.until("first page", () -> list.getCount() == 10);
        // the message open before the refresh opens again with one tap
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(list.getChildAt(1).findViewById(R.id.tv_msg_content).isShown());
        host.scrollToEnd(list);
        host.until("second page", () -> list.getCount() == 13);

        // a refresh that fails keeps the messages, and there is no more to load
        host.pullWithoutNetwork(list);
        host.scrollToEnd(list);
        assertEquals(host.top().getString(R.string.no_more), ShadowToast.getTextOfLatestToast());
        assertEquals(13, list.getCount());
    }

    @Test
    public void aboutVersionUpdateAndLinks() {
        openUserCenterItem(R.id.rl_user_center_about);
        AboutActivity about = host.until(AboutActivity.class);
        // The version line combines the label string with the version name "1.0.0".
        assertEquals(about.getString(R.string.about_version_tip) + "1.0.0",
                text(about.getWindow().getDecorView(), R.id.tv_about_version_name));
        host.advance(600).click(R.id.btn_about_check_new_version);
        host.until("newest", () -> about.getString(R.string.about_current_is_newest).equals(ShadowToast.getTextOfLatestToast()));

        // With version 2 on the stub the check offers an update; cancelling closes the offer
        // dialog.
        StubServer.setNewVersion(2, false);
        host.advance(600).click(R.id.btn_about_check_new_version);
        Dialog offer = host.dialog(R.id.tv_updatedialog_msg);
        assertEquals(about.getString(R.string.update_dialog_select_update), text(offer.getWindow().getDecorView(), R.id.tv_updatedialog_msg));
        offer.findViewById(R.id.btn_updatedialog_cancel).performClick();
        assertFalse(offer.isShowing());

        host.advance(600).click(R.id.btn_about_online_customer);
        assertEquals(AboutActivity.class.getName(), Unicorn.getLastConsultSource().uri);
        host.advance(600).click(R.id.btn_about_check_suggestion_feedback);
        host.until(FeedBackActivity.class);
        back(AboutActivity.class);

        // without a network the check only says so
        AppHost.network(false);
        // No until here: without a network the net_error toast is already shown once the click
        // returns.
        host.advance(600).click(R.id.btn_about_check_new_version);
        assertEquals(about.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
    }
}
