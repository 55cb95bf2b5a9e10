/*
 * Checks the bill detail screen against bills placed on StubServer. The rule resets the server
 * before each test, then setUp signs alice in, and each test adds an unpaid bill and opens the
 * screen directly by its serial number. The tests rely on the map that unpaidBill returns being
 * the row the server answers from: they change it to mimic changes made elsewhere, and read it
 * back to see what the app did.
 */
package com.soltera.marshmallow.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.store.ConfigCache;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;

/** An unpaid bill, opened the way the bill list opens it (extras "sn" and "merchantId"). */
@RunWith(RobolectricTestRunner.class)
public class BillDetailTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.signIn("alice");
    }

    @Test
    public void unpaidBillContinuedByAlipayThenClosed() {
        // A package bill paid by Alipay, with alice allowed two closes.
        Map<String, Object> bill = unpaidBill("SN0100", "2", "1", 2);
        BillDetailActivity detail = open("SN0100");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_bill_detail_continue_pay_container).getVisibility());
        // The close-count line is a label, the remaining count "2" and a unit, joined with no
        // spaces.
        assertEquals(detail.getString(R.string.bill_detail_close_bill_number) + "2" + detail.getString(R.string.bill_detail_number_unit),
                text(detail, R.id.tv_bill_detail_close_bill_number));

        host.click(R.id.btn_bill_detail_continue_pay);
        // No payment result status is set in this test, so the expected outcome is the not-paid
        // toast, with the detail screen still on top.
        host.until("not paid", () -> detail.getString(R.string.pay_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertSame(detail, host.top());
        assertTrue(PayTask.getLastOrderInfo().contains("SN0100"));

        // Closing marks the bill status "7" and uses one close, taking alice from 2 to 1.
        host.advance(600).click(R.id.btn_bill_detail_close_bill);
        host.until("closed", detail::isDestroyed);
        assertEquals("7", bill.get("status"));
        assertEquals(1, ((Number) StubServer.account("alice").get("closeNum")).intValue());
    }

    @Test
    public void wechatBillWithoutTheAppAndABillClosedElsewhere() {
        // A top-up bill by WeChat, with three closes left.
        Map<String, Object> bill = unpaidBill("SN0101", "1", "4", 3);
        BillDetailActivity detail = open("SN0101");
        host.click(R.id.btn_bill_detail_continue_pay);
        host.until("no WeChat", () -> detail.getString(R.string.weixin_not_install).equals(ShadowToast.getTextOfLatestToast()));

        // closed on another phone meanwhile: closing here is refused and the screen stays
        bill.put("status", "7");
        host.advance(600).click(R.id.btn_bill_detail_close_bill);
        host.until("refused", () -> "账单不能关闭".equals(ShadowToast.getTextOfLatestToast()));
        // The extra run makes sure the refusal does not close the screen a moment later.
        host.run(200);
        assertSame(detail, host.top());
    }

    @Test
    public void aBillThatFailedToLoadIsAskedForAgain() {
        unpaidBill("SN0102", "2", "1", 2);
        // the billing server answers with an error page: the screen says so, its loading dialog closes
        ConfigBean config = ConfigCache.get();
        String billing = config.domain.cloudbilling;
        config.domain.cloudbilling = "http://down.example";
        // Opened without open(), because open() would wait for the serial number, which never
        // shows while the load fails.
        host = AppHost.start(BillDetailActivity.class, new Intent().putExtra("sn", "SN0102").putExtra("merchantId", 1));
        BillDetailActivity detail = host.until(BillDetailActivity.class);
        host.until("the error", () -> detail.getString(R.string.request_server_exception).equals(text(detail, R.id.tv_bill_detail_error)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        config.domain.cloudbilling = billing;
        // Tapping the error text asks for the bill again, this time from the restored domain.
        host.advance(600).click(R.id.tv_bill_detail_error);
        host.until("the bill", () -> "SN0102".equals(text(detail, R.id.tv_bill_detail_sn)));
    }

    private BillDetailActivity open(String sn) {
        host = AppHost.start(BillDetailActivity.class, new Intent().putExtra("sn", sn).putExtra("merchantId", 1));
        BillDetailActivity detail = host.until(BillDetailActivity.class);
        // Waits until the serial number is shown, then moves the clock on 600 ms before the test's
        // first click.
        host.until("the bill", () -> sn.equals(text(detail, R.id.tv_bill_detail_sn)));
        host.advance(600);
        return detail;
    }

    /** An unpaid bill of alice's on the stand-in (ac "1" top-up / "2" package, type "1" Alipay / "4" WeChat); alice has closesLeft closes left. */
    private static Map<String, Object> unpaidBill(String sn, String ac, String type, int closesLeft) {
        // Starts from a copy of the third seeded bill row, then overrides the fields these tests
        // depend on.
        Map<String, Object> bill = Screens.copyRow("bills", 2);
        bill.put("sn", sn);
        bill.put("ac", ac);
        bill.put("type", type);
        // Status "1" marks the bill as unpaid for the screen's continue-pay and close buttons.
        bill.put("status", "1");
        bill.put("remarks", "2".equals(ac) ? "10小时计时卡" : "账户充值");
        bill.put("time", System.currentTimeMillis());
        // The close allowance is stored on alice's account, not on the bill.
        StubServer.account("alice").put("closeNum", closesLeft);
        bill.put("zfSn", "");
        return bill;
    }

    private static String text(android.app.Activity screen, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
