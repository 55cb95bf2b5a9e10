/*
 * Walks through alice's charge screens from the main screen, after the rule has reset the server
 * and setUp has signed her in. It checks the app's amount rules through toasts and the field's own
 * text. It also checks the bills the app creates on StubServer, taking the newest row of the
 * "bills" list as the one just made. A payment result status is set only where a test expects
 * success.
 */
package com.soltera.marshmallow.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Charging the own balance and charging for another user, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.signIn("alice");
    }

    @Test
    public void presetAmountPaidByAlipay() {
        host.click(R.id.tv_main_private_charge);
        ChargeActivity charge = host.until(ChargeActivity.class);
        // The main screen passes merchant 1 as an extra when it starts the charge screen.
        assertEquals(1, charge.getIntent().getIntExtra("merchantId", -1));
        host.click(R.id.rb_fivety_yuan);
        // With this status, the flow is expected to return to the main screen and show the success
        // toast.
        PayTask.setResultStatus("9000");
        host.advance(600).click(R.id.btn_confirm_pay);
        host.until(MainActivity.class);
        assertEquals(charge.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        Map<?, ?> bill = last("bills");
        assertEquals("1", bill.get("ac"));
        // The preset button creates a 50.0 bill, compared here with a tolerance of 0.001.
        assertEquals(50.0, ((Number) bill.get("money")).doubleValue(), 0.001);
        assertTrue(PayTask.getLastOrderInfo().contains((String) bill.get("sn")));
    }

    @Test
    public void typedAmountChecksThenAlipayNotPaid() {
        host.click(R.id.tv_main_private_charge);
        ChargeActivity charge = host.until(ChargeActivity.class);
        // Counted before any rejected attempt, so that the later check proves none of them created
        // a bill.
        int bills = StubServer.list("bills").size();
        EditText amount = charge.findViewById(R.id.et_other_money);
        // The field gets focus before any typing, as a user's tap would give it.
        amount.requestFocus();

        amount.setText("6000");
        // Typing "6000" already brings one warning toast, and confirming brings a different one.
        assertEquals(charge.getString(R.string.input_money_check_six), ShadowToast.getTextOfLatestToast());
        host.advance(600).click(R.id.btn_confirm_pay);
        assertEquals(charge.getString(R.string.input_money_check_seven), ShadowToast.getTextOfLatestToast());

        amount.setText("12.345");
        assertEquals(charge.getString(R.string.input_money_check_five), ShadowToast.getTextOfLatestToast());
        // Three decimals are cut to two as they are typed, so "12.345" is left as "12.34".
        assertEquals("12.34", amount.getText().toString());

        amount.setText("");
        host.advance(600).click(R.id.btn_confirm_pay);
        assertEquals(charge.getString(R.string.money_style_error), ShadowToast.getTextOfLatestToast());
        host.run(200);
        // After an empty amount is refused, 200 ms of running adds no bill.
        assertEquals(bills, StubServer.list("bills").size());

        amount.setText("12.34");
        host.advance(600).click(R.id.btn_confirm_pay);
        host.until("not paid", () -> charge.getString(R.string.pay_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertSame(charge, host.top());
        Map<?, ?> bill = last("bills");
        assertEquals(12.34, ((Number) bill.get("money")).doubleValue(), 0.001);
        // The accepted amount makes an unpaid bill (status "1"), and the charge screen stays on
        // top.
        assertEquals("1", bill.get("status"));
    }

    @Test
    public void chargeForAnotherUserFoundBySearch() {
        host.click(R.id.tv_main_private_help_other_charge);
        ForOtherChargeActivity other = host.until(ForOtherChargeActivity.class);
        EditText account = other.findViewById(R.id.et_for_other_charge_phone);
        View confirm = other.findViewById(R.id.btn_for_other_charge_confirm_pay);

        // nobody has that name: the search says so, and nothing can be paid
        account.setText("nobody");
        host.click(R.id.iv_for_other_charge_search);
        host.until("unknown account", () -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
        // The confirm button stays disabled until a search finds a user.
        assertFalse(confirm.isEnabled());

        // spaces around the name are dropped, one inside it is kept
        account.setText(" b ob");
        assertEquals("b ob", account.getText().toString());

        account.setText("bob");
        host.click(R.id.iv_for_other_charge_search);
        host.until("bob found", confirm::isEnabled);
        // The found user is shown masked: only the first letter of the name, and only the first
        // three and last four digits of the phone number.
        assertEquals("(b**)", text(other, R.id.tv_for_other_charge_userinfo_username));
        assertEquals("186****5678", text(other, R.id.tv_for_other_charge_userinfo_phone));

        host.click(R.id.rb_for_other_charge_one_hundred_yuan);
        host.advance(600).click(R.id.btn_for_other_charge_confirm_pay);
        host.until("not paid", () -> other.getString(R.string.pay_fail).equals(ShadowToast.getTextOfLatestToast()));
        Map<?, ?> bill = last("bills");
        // A charge for someone else has ac "4", the found user as username, and the payer alice in
        // remarks.
        assertEquals("4", bill.get("ac"));
        assertEquals("bob", bill.get("username"));
        assertEquals("alice", bill.get("remarks"));
        assertEquals(100.0, ((Number) bill.get("money")).doubleValue(), 0.001);
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Map<?, ?> last(String table) {
        List<Object> rows = StubServer.list(table);
        // Throws if the table is empty.
        return (Map<?, ?>) rows.get(rows.size() - 1);
    }
}
