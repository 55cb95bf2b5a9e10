/*
 * Robolectric tests of PackageListActivity against StubServer. setUp signs in, opens the list with
 * Screens.openPackages and keeps both the activity and its ListView. Each test changes
 * StubServer's tables while the screen is open, then filters, pulls, scrolls or taps, and waits
 * for the adapter count, a label or a toast to match. The counts follow the fixture's four
 * packages and pages of ten rows.
 */
package com.soltera.marshmallow.pay;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.packagedetail.PackageDetailBean;
import com.soltera.marshmallow.ui.activity.PackageListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The packages of a merchant, from the main screen's "buy package". */
@RunWith(RobolectricTestRunner.class)
public class PackageListTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    private AppHost host;
    private PackageListActivity screen;
    private ListView list;

    @Before
    public void setUp() {
        host = AppHost.signIn("alice");
        list = Screens.openPackages(host);
        screen = (PackageListActivity) host.top();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listFilterRefreshMoreChargeAndBuy() {
        // This is the balance shown at sign-in; the refresh below has to replace it with 60.00.
        assertEquals("￥50.00", text(R.id.tv_package_list_money_extra));

        // The three type filters split the four packages 1, 2 and 1, and the all filter brings
        // back all 4.
        host.click(R.id.rb_cottoncondy_compute_hour);
        host.until("compute-hour packages", () -> list.getAdapter().getCount() == 1);
        host.click(R.id.rb_cottoncondy_include_hour);
        host.until("include-hour packages", () -> list.getAdapter().getCount() == 2);
        host.click(R.id.rb_cottoncondy_flow);
        host.until("flow packages", () -> list.getAdapter().getCount() == 1);
        host.click(R.id.rb_cottoncondy_all);
        host.until("all packages", () -> list.getAdapter().getCount() == 4);

        // the merchant adds ten packages and the balance changes: a pull to refresh shows page 1 of 2
        addPackages(10);
        ((Map<String, Object>) StubServer.account("alice").get("balances")).put("1", 60.0);
        host.pull(screen.findViewById(R.id.bga_refershlayout));
        // The 4 packages plus the 10 added make 14, and the first page shows 10 of them.
        host.until("page 1", () -> list.getAdapter().getCount() == 10);
        assertEquals("￥60.00", text(R.id.tv_package_list_money_extra));
        // Scrolling to row 9, the last of page 1, loads page 2 with the other 4, which makes 14.
        host.scrollTo(list, 9);
        host.until("page 2", () -> list.getAdapter().getCount() == 14);
        // at the end of the last page: no request, the list says there is no more
        ShadowToast.reset();
        // Going to the top first makes the jump to row 13 a fresh scroll to the end, which would
        // ask for another page.
        host.scrollTo(list, 0);
        host.scrollTo(list, 13);
        assertEquals(screen.getString(R.string.no_more), ShadowToast.getTextOfLatestToast());
        assertEquals(14, list.getAdapter().getCount());

        host.advance(600).click(R.id.tv_package_list_charge);
        ChargeActivity charge = host.until(ChargeActivity.class);
        assertEquals(1, charge.getIntent().getIntExtra("merchantId", -1));
        // Coming back from ChargeActivity reloads the list from page 1, so the count drops from 14
        // to 10.
        charge.finish();
        host.until(PackageListActivity.class);
        host.until("page 1 again", () -> list.getAdapter().getCount() == 10);

        Screens.buy(host, list, "日卡");
        PackageDetailActivity detail = host.until(PackageDetailActivity.class);
        Intent intent = detail.getIntent();
        assertEquals(1, intent.getIntExtra("merchantId", -1));
        // The detail screen gets the package as a serializable PackageDetailBean plus the merchant
        // id, both read from its intent.
        PackageDetailBean bean = (PackageDetailBean) intent.getSerializableExtra("detail");
        assertEquals(104, bean.packageId);
        assertEquals("日卡", ((TextView) detail.findViewById(R.id.tv_package_detail_package_name)).getText().toString());
    }

    @Test
    public void aPackageGoneMeanwhileIsRefused() {
        // the merchant takes a package off sale while the list still shows it: its details are refused
        List<Object> packages = StubServer.list("packages");
        // Only StubServer's table changes; the adapter still shows the row, so the tap still sends
        // its request.
        packages.removeIf(p -> "日卡".equals(((Map<?, ?>) p).get("name")));
        Screens.buy(host, list, "日卡");
        host.until("refusal", () -> "套餐不存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal toast and run(200) the list must still be on top, because no detail
        // screen was opened.
        host.run(200);
        assertEquals(PackageListActivity.class, host.top().getClass());
    }

    @Test
    public void aRefreshTheServerRefusesEnds() {
        // the merchant is gone from the billing server: the refresh is refused and its indicator goes
        StubServer.list("merchants").remove(0);
        View refresh = screen.findViewById(R.id.bga_refershlayout);
        // The first child of the refresh layout is taken as its header, whose text goes back to
        // refresh_pull_down when the refresh ends.
        TextView header = (TextView) ((ViewGroup) refresh).getChildAt(0);
        host.pull(refresh);
        host.until("refresh ended", () -> screen.getString(R.string.refresh_pull_down).contentEquals(header.getText()));
        // The refused refresh leaves all four rows in place.
        assertEquals(4, list.getAdapter().getCount());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** More packages of merchant 1 on the stand-in, copies of its day pass under other ids. */
    private static void addPackages(int count) {
        // With count 10 the ids run from 110 to 119 and the names from extra0 to extra9, each copy
        // starting from the row at index 3.
        for (int i = 0; i < count; i++) {
            Map<String, Object> p = Screens.copyRow("packages", 3);
            p.put("id", 110 + i);
            p.put("name", "extra" + i);
        }
    }
}
