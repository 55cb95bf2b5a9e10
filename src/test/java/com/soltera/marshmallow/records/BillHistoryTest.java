/*
 * Robolectric tests of BillActivity and HistoryActivity against StubServer's bills and history
 * tables. Each test signs in and opens one screen from the main screen. It sets filters through
 * the latest popup window and Gestures.pickTime, then waits for the totals in tv_select_result_sum
 * and tv_select_result_money. The expected totals follow the fixture: two package bills of 25.50
 * and 10.00 and a 50.00 top-up, 85.50 in all. The last two tests check that a time range whose
 * start is not before its end is refused.
 */
package com.soltera.marshmallow.records;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.pay.BillDetailActivity;
import com.soltera.marshmallow.ui.activity.BillActivity;
import com.soltera.marshmallow.ui.activity.HistoryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Bills with their filters, and the login history with its time filter. */
@RunWith(RobolectricTestRunner.class)
public class BillHistoryTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    /**
     * Finds a view in the most recent popup window, so it only makes sense right after the click
     * that opened that popup.
     */
    private static View popup(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static String text(AppHost host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void billsFollowEachFilterAndOpenTheirDetail() {
        AppHost host = AppHost.signIn("alice");
        host.click(R.id.rl_main_private_my_bill);
        host.until(BillActivity.class);
        // the default filter is "buy package": SN0002 (balance) and SN0003 (WeChat)
        host.until("bills", () -> text(host, R.id.tv_select_result_sum).equals("2"));
        // 35.50 is the two package bills together: SN0002 at 25.50 and SN0003 at 10.00.
        assertEquals("￥35.50", text(host, R.id.tv_select_result_money));

        host.advance(600).click(R.id.rl_my_bill_pay_method);
        popup(R.id.pay_method_weixin).performClick();
        host.until("WeChat bills", () -> text(host, R.id.tv_select_result_sum).equals("1"));
        // Only SN0003 was paid by WeChat, so the total drops to its 10.00.
        assertEquals("￥10.00", text(host, R.id.tv_select_result_money));

        host.advance(600).click(R.id.rl_my_bill_status);
        // A closed status on top of the WeChat filter leaves no bill, so the no-data view shows
        // its message.
        popup(R.id.status_bill_close).performClick();
        host.until("no closed bill", () -> host.top().findViewById(R.id.rl_no_data).isShown());
        assertEquals(host.top().getString(R.string.my_bill_no_record), text(host, R.id.tv_no_data));

        // Clearing drops the pay method and status filters but keeps the default buy-package type,
        // so the count is 2 again.
        host.advance(600).click(R.id.tv_my_bill_clear);
        host.until("cleared", () -> text(host, R.id.tv_select_result_sum).equals("2"));

        host.advance(600).click(R.id.rl_my_bill_type);
        popup(R.id.bill_type_charge).performClick();
        // The top-up type leaves only the 50.00 charge.
        host.until("top-ups", () -> text(host, R.id.tv_select_result_money).equals("￥50.00"));
        // tapping the chosen type again drops the type filter: every bill
        host.advance(600).click(R.id.rl_my_bill_type);
        popup(R.id.bill_type_charge).performClick();
        // 85.50 is the two package bills, 35.50, plus the 50.00 top-up.
        host.until("every type", () -> text(host, R.id.tv_select_result_money).equals("￥85.50"));

        host.advance(600).click(R.id.rl_my_bill_type);
        popup(R.id.bill_type_buy_package).performClick();
        host.until("packages again", () -> text(host, R.id.tv_select_result_money).equals("￥35.50"));
        // Back on buy-package bills, the picked range keeps only SN0002, hence 25.50.
        host.advance(600).click(R.id.rl_my_bill_time);
        popup(R.id.time_detail_start_time).performClick();
        Gestures.pickTime(host, 2024, 5, 28, 0, 0);
        popup(R.id.time_detail_end_time).performClick();
        Gestures.pickTime(host, 2024, 6, 4, 12, 0);
        popup(R.id.time_detail_confirm).performClick();
        host.until("bills in the range", () -> text(host, R.id.tv_select_result_money).equals("￥25.50"));

        ListView list = host.top().findViewById(R.id.lv_my_bill_list);
        // Row 0 is SN0002, the only bill left; its detail screen gets the sn and the merchant id
        // as extras.
        list.performItemClick(list.getChildAt(0), 0, 0);
        BillDetailActivity detail = host.until(BillDetailActivity.class);
        assertEquals("SN0002", detail.getIntent().getStringExtra("sn"));
        assertEquals(1, detail.getIntent().getIntExtra("merchantId", -1));
    }

    @Test
    public void billsRefreshAndLoadMore() {
        @SuppressWarnings("unchecked")
        List<Object> bills = (List<Object>) (List<?>) StubServer.list("bills");
        // Row 1 is cloned ten times as SN100 to SN109, each placed one to ten hours before the
        // original.
        JSONObject paid = (JSONObject) bills.get(1);
        for (int i = 0; i < 10; i++) {
            JSONObject b = (JSONObject) paid.clone();
            b.put("sn", "SN10" + i);
            b.put("time", paid.getLongValue("time") - (i + 1) * 3600_000L);
            bills.add(b);
        }
        AppHost host = AppHost.signIn("alice");
        host.click(R.id.rl_main_private_my_bill);
        BillActivity screen = host.until(BillActivity.class);
        ListView list = screen.findViewById(R.id.lv_my_bill_list);
        host.until("first page", () -> list.getCount() == 10);
        // 12 is the two fixture package bills plus the ten clones, which share row 1's fields
        // except sn and time; the first page holds 10 of them.
        assertEquals("12", text(host, R.id.tv_select_result_sum));

        host.scrollToEnd(list);
        host.until("second page", () -> list.getCount() == 12);

        // A thirteenth package bill is added after the list has loaded, so only a refresh can
        // count it.
        JSONObject b = (JSONObject) paid.clone();
        b.put("sn", "SN200");
        bills.add(b);
        // The list goes back to the top and settles before the pull.
        list.setSelection(0);
        host.run(100);
        host.pull(screen.findViewById(R.id.bga_refershlayout));
        host.until("refreshed", () -> text(host, R.id.tv_select_result_sum).equals("13"));
        // The refresh reloads from page 1: the sum reads 13 and the list holds 10 rows again.
        assertEquals(10, list.getCount());

        // a refresh that fails keeps the rows and the page they have got to
        host.pullWithoutNetwork(list);
        // The page counter survived the failed pull, so the next scroll to the end asks for page 2
        // and the list reaches all 13.
        host.scrollToEnd(list);
        host.until("page 2", () -> list.getCount() == 13);
    }

    @Test
    public void aBillStartNotBeforeTheEndIsRefused() {
        AppHost host = AppHost.signIn("alice");
        host.click(R.id.rl_main_private_my_bill);
        host.until(BillActivity.class);
        host.advance(600).click(R.id.rl_my_bill_time);
        // The end is picked first and the start is then set to the same minute, which shows that
        // an equal start is refused as well as a later one.
        popup(R.id.time_detail_end_time).performClick();
        Gestures.pickTime(host, 2024, 5, 28, 0, 0);
        popup(R.id.time_detail_start_time).performClick();
        Gestures.pickTime(host, 2024, 5, 28, 0, 0);
        // The refusal is a time_tip_limit toast: the dialog stays open, the start field stays
        // empty and the end keeps its value.
        assertEquals(host.top().getString(R.string.time_tip_limit), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", ((TextView) popup(R.id.time_detail_start_time)).getText().toString());
        assertEquals("2024-05-28 00:00", ((TextView) popup(R.id.time_detail_end_time)).getText().toString());
    }

    @Test
    public void historyListsEachLoginAndFiltersByTime() {
        AppHost host = AppHost.signIn("alice");
        // going online at the gateway is a login: the stand-in starts a history row
        host.until("current package", () -> text(host, R.id.tv_main_private_current_merchant_name).equals("北苑校区"));
        host.advance(600).click(R.id.tv_main_private_wifi_turn);
        // Waiting on StubServer's table makes sure the new login row exists before the history
        // screen loads.
        host.until("online", () -> StubServer.list("history").size() == 4);
        host.advance(600).click(R.id.rl_main_private_history);
        HistoryActivity screen = host.until(HistoryActivity.class);
        ListView list = screen.findViewById(R.id.lv_history_list);
        host.until("history", () -> list.getCount() == 4);
        // The list and the sum both show all four rows before any filter.
        assertEquals("4", text(host, R.id.tv_select_result_sum));

        host.advance(600).click(R.id.rl_history_my_bill_time);
        popup(R.id.tv_history_time_detail_start_time).performClick();
        Gestures.pickTime(host, 2024, 5, 28, 20, 0);
        popup(R.id.tv_history_time_detail_end_time).performClick();
        Gestures.pickTime(host, 2024, 6, 5, 0, 0);
        // The picked range keeps one of the four logins.
        popup(R.id.tv_history_time_detail_confirm).performClick();
        host.until("filtered", () -> text(host, R.id.tv_select_result_sum).equals("1"));
        assertEquals(1, list.getCount());
    }

    @Test
    public void aHistoryEndNotAfterTheStartIsRefused() {
        AppHost host = AppHost.signIn("alice");
        host.click(R.id.rl_main_private_history);
        host.until(HistoryActivity.class);
        host.advance(600).click(R.id.rl_history_my_bill_time);
        popup(R.id.tv_history_time_detail_start_time).performClick();
        // Here the start is picked first and an earlier end is refused, so the end field is
        // cleared.
        Gestures.pickTime(host, 2024, 6, 5, 0, 0);
        popup(R.id.tv_history_time_detail_end_time).performClick();
        Gestures.pickTime(host, 2024, 5, 28, 20, 0);
        assertEquals(host.top().getString(R.string.time_tip_limit), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) popup(R.id.tv_history_time_detail_end_time)).getText().toString());
    }
}
