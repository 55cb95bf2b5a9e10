/*
 * Robolectric tests that buy packages from the package detail screen against StubServer. setUp
 * signs in and opens the package list through Screens, and open() taps the named package's buy
 * view, waits for PackageDetailActivity and checks its title. Each test pays by balance, WeChat or
 * Alipay and checks the outcome in three places: the latest toast, the activity on top, and
 * StubServer's bills, held rows and balance. Every tap that starts async work is followed by a
 * host.until wait before anything is asserted.
 */
package com.soltera.marshmallow.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.ui.activity.BillActivity;
import com.soltera.marshmallow.ui.activity.PackageListActivity;
import com.soltera.marshmallow.view.time.TimeButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** A package's details and its purchase, reached from the package list. */
@RunWith(RobolectricTestRunner.class)
public class PackageDetailTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    /**
     * setUp rebuilds both fields before every test: host holds the signed-in session, and list is
     * the package ListView that open() searches by name.
     */
    private AppHost host;
    private ListView list;

    @Before
    public void setUp() {
        host = AppHost.signIn("alice");
        list = Screens.openPackages(host);
    }

    @Test
    public void balancePurchaseThenOneAlreadyBought() {
        PackageDetailActivity detail = open("日卡");
        // a day card bought now is valid until this time tomorrow
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        // The two strings pin only the date and the space after it, so the check does not depend
        // on what follows the date.
        String validity = text(R.id.tv_package_detail_effective_date);
        assertTrue(validity, validity.startsWith(detail.getString(R.string.package_detail_please_use_before) + tomorrow + " ")
                && validity.endsWith(detail.getString(R.string.package_detail_please_use_after)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_package_detail_extra_top).getVisibility());
        // Counting before paying lets the checks below expect exactly one new bill, whatever the
        // fixture already holds.
        int bills = StubServer.list("bills").size();
        host.click(R.id.btn_package_detail_normal_pay);
        host.until(PackageListActivity.class);
        assertEquals(detail.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        // The list shows ￥50.00 at sign-in, so landing on 48.0 means the balance was charged 2.0
        // for this package.
        assertEquals(48.0, StubServer.balance("alice", 1), 0.001);
        Map<?, ?> bill = (Map<?, ?>) last(StubServer.list("bills"));
        assertEquals(bills + 1, StubServer.list("bills").size());
        assertEquals("2", bill.get("status"));
        assertEquals("5", bill.get("type"));
        // The newest held row names packageId 104, the id PackageListTest reads from the detail
        // intent for the same package.
        assertEquals(104, ((Number) last(StubServer.list("held")).get("packageId")).intValue());
        // The list screen's balance label changes only after the return, so the test waits for it
        // instead of reading it at once.
        host.until("new balance", () -> "￥48.00".equals(text(R.id.tv_package_list_money_extra)));

        // the hour card is still waiting among alice's packages: 230, the app treats it as bought
        open("10小时计时卡");
        // Clearing the toast makes the next check see only this second purchase's message and not
        // the first one's.
        ShadowToast.reset();
        host.click(R.id.btn_package_detail_normal_pay);
        host.until(PackageListActivity.class);
        assertEquals(host.top().getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        // An unchanged balance and bill count show that this second pay_success came with no
        // charge and no new bill.
        assertEquals(48.0, StubServer.balance("alice", 1), 0.001);
        assertEquals(bills + 1, StubServer.list("bills").size());
    }

    @Test
    public void wechatWithoutTheAppThenTheUnpaidBillLeadsToTheBills() {
        PackageDetailActivity detail = open("包月畅享");
        host.click(R.id.rl_package_detail_weixin);
        host.click(R.id.btn_package_detail_normal_pay);
        // Choosing WeChat ends in the not-installed toast, and the detail screen stays on top.
        host.until("no WeChat", () -> detail.getString(R.string.weixin_not_install).equals(ShadowToast.getTextOfLatestToast()));
        assertSame(detail, host.top());
        // The order is still written to StubServer: the newest bill has type 4 and status 1, the
        // same status the unpaid Alipay bill gets in the last test.
        Map<?, ?> order = last(StubServer.list("bills"));
        assertEquals("4", order.get("type"));
        assertEquals("1", order.get("status"));

        // the WeChat order stays unpaid on the server: the next order is refused with 2017
        host.advance(600).click(R.id.rl_package_detail_zhifubao);
        host.click(R.id.btn_package_detail_normal_pay);
        // host.dialog returns the dialog holding txt_msg; its positive button leads to
        // BillActivity with type "2" and merchantId 1 as extras.
        Dialog dialog = host.dialog(R.id.txt_msg);
        assertEquals(detail.getString(R.string.dialog_have_bill_msg), ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
        dialog.findViewById(R.id.btn_pos).performClick();
        BillActivity bills = host.until(BillActivity.class);
        assertEquals("2", bills.getIntent().getStringExtra("type"));
        assertEquals(1, bills.getIntent().getIntExtra("merchantId", -1));
    }

    @Test
    public void phonePromotionWithItsSmsCodeByAlipay() {
        PackageDetailActivity detail = open("5GB流量包");
        // This package can be bought only through the code path: the plain pay button is hidden
        // and the promotion price is shown.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_package_detail_normal_pay).getVisibility());
        assertEquals("￥9.90", ((TextView) detail.findViewById(R.id.tv_input_promotion_get_promotion_price)).getText().toString());
        TimeButton send = detail.findViewById(R.id.btn_package_detail_send_vcode);
        host.click(R.id.btn_package_detail_send_vcode);
        // After the tap the button counts down: it is disabled and its label ends with
        // again_get_code.
        host.until("countdown", () -> !send.isEnabled() && send.getText().toString().endsWith(detail.getString(R.string.again_get_code)));
        // StubServer records the code it sent to this number; the code is kept to be typed in
        // later.
        String code = StubServer.lastSmsCode("13812345678");
        assertNotNull(code);
        // Once host.advance(120000) has run the countdown out, the button is enabled again with
        // its first label.
        host.advance(120000);
        assertTrue(send.isEnabled());
        assertEquals(detail.getString(R.string.get_promotion_vcode), send.getText().toString());

        // a code of two digits is no code: nothing is bought
        EditText vcode = detail.findViewById(R.id.et_package_detail_vcode);
        int bills = StubServer.list("bills").size();
        // Alipay is chosen first so that the code is the only thing wrong with this attempt.
        host.click(R.id.rl_package_detail_zhifubao);
        vcode.setText("12");
        host.click(R.id.btn_package_detail_use_vcode_pay);
        host.until("code refused", () -> detail.getString(R.string.promotion_vcode_style_error).equals(ShadowToast.getTextOfLatestToast()));
        // No new bill means the code was refused before any order reached StubServer.
        assertEquals(bills, StubServer.list("bills").size());

        vcode.setText(code);
        host.advance(600).click(R.id.btn_package_detail_use_vcode_pay);
        // With the real code the order is made, but the Alipay step ends in pay_fail and the
        // detail screen stays on top.
        host.until("not paid", () -> detail.getString(R.string.pay_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertSame(detail, host.top());
        Map<?, ?> bill = (Map<?, ?>) last(StubServer.list("bills"));
        assertEquals(bills + 1, StubServer.list("bills").size());
        // The bill carries 9.9, the promotion price shown on the screen, and status 1.
        assertEquals(9.9, ((Number) bill.get("money")).doubleValue(), 0.001);
        assertEquals("1", bill.get("status"));
        // The order string handed to PayTask contains the bill's sn, which ties the Alipay request
        // to this server bill.
        assertTrue(PayTask.getLastOrderInfo().contains((String) bill.get("sn")));
    }

    /**
     * Taps buy on the named package, waits for the detail screen and checks its title, so a wrong
     * row fails here and not in a later step.
     */
    private PackageDetailActivity open(String name) {
        Screens.buy(host, list, name);
        PackageDetailActivity detail = host.until(PackageDetailActivity.class);
        assertEquals(name, ((TextView) detail.findViewById(R.id.tv_package_detail_package_name)).getText().toString());
        host.advance(600);
        return detail;
    }

    /**
     * Reads from whatever activity is on top, so it keeps working after the app has gone back to
     * the list.
     */
    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /**
     * Returns the newest row; an empty list makes rows.get(-1) throw IndexOutOfBoundsException.
     */
    private static Map<?, ?> last(List<Object> rows) {
        return (Map<?, ?>) rows.get(rows.size() - 1);
    }
}
