/*
 * Robolectric tests that drive MainActivity through AppHost, which signs in or launches, clicks,
 * and polls with until() for a condition or for an activity on top. StubServer is set up before
 * the host starts and decides what the screen receives: the authorised private screen, the public
 * merchant list or the share screen, plus ads and accounts. Screens fill asynchronously, so each
 * test waits on visible text or adapter state before it asserts. Phone reads texts, pagers and
 * online state, and the private helpers at the end hold the repeated click-open-return and menu
 * steps.
 */
package com.soltera.marshmallow.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.pay.ChargeActivity;
import com.soltera.marshmallow.pay.ForOtherChargeActivity;
import com.soltera.marshmallow.ui.activity.BillActivity;
import com.soltera.marshmallow.ui.activity.DeviceActivity;
import com.soltera.marshmallow.ui.activity.EffectivePackageActivity;
import com.soltera.marshmallow.ui.activity.HistoryActivity;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.ui.activity.MerchantDetailActivity;
import com.soltera.marshmallow.ui.activity.MessageActivity;
import com.soltera.marshmallow.ui.activity.PackageListActivity;
import com.soltera.marshmallow.ui.activity.SplashActivity;
import com.soltera.marshmallow.user.BindCardIdActivity;
import com.soltera.marshmallow.user.FeedBackActivity;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.user.UserCenterActivity;
import com.soltera.marshmallow.util.ConfigPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The private, public and share main screens, the "more" menu and customer service. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    /**
     * Replaced whenever a test signs in, launches or starts a new process, so later calls always
     * act on the newest host.
     */
    private AppHost host;

    // account, balance, packages and the banner from the stand-in; every link opens its screen with the merchant
    @Test
    public void privateScreenShowsTheAccountAndOpensItsScreens() {
        // signIn leaves MainActivity on top, which makes the cast hold. Without
        // setAuthorised(false), the private screen is the one shown.
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        // Waits for the package card text before reading the fragment, because the screen fills
        // after the answers arrive.
        host.until("packages", () -> Phone.texts(main.findViewById(R.id.fragment_main)).contains("10小时计时卡"));
        String screen = Phone.texts(main.findViewById(R.id.fragment_main));
        // The whole screen text is the failure message, so a failure prints what was actually
        // visible.
        assertTrue(screen, screen.contains("alice") && screen.contains("￥50.00") && screen.contains("北苑校区"));
        assertTrue(screen, screen.contains("包月畅享") && screen.contains("日卡"));
        ViewPager banner = Phone.pagerIn(main, R.id.fragment_main_private_cycle_viewpager_content);
        host.until("banner", () -> banner.getAdapter() != null && Phone.loaded(banner));
        // Two ads become four pages because the cycle pager adds a copy of the last ad before the
        // first and of the first after the last: 2 + 2 = 4.
        assertEquals("two ads and a copy at each end", 4, banner.getAdapter().getCount());

        // The last argument is the merchantId each screen must receive; these links all carry
        // merchant 1.
        assertOpens(host, R.id.tv_main_private_charge, ChargeActivity.class, 1);
        assertOpens(host, R.id.tv_main_private_help_other_charge, ForOtherChargeActivity.class, 1);
        assertOpens(host, R.id.rl_main_private_my_bill, BillActivity.class, 1);
        assertOpens(host, R.id.rl_main_private_history, HistoryActivity.class, 1);
        assertOpens(host, R.id.rl_main_private_online_equipment, DeviceActivity.class, 1);
        assertOpens(host, R.id.rl_main_private_effect_package, EffectivePackageActivity.class, 1);
        assertOpens(host, R.id.rl_main_private_buy_package, PackageListActivity.class, 1);
        // null skips the merchantId check for screens that are not tied to a merchant.
        assertOpens(host, R.id.iv_main_private_msg, MessageActivity.class, null);
        assertOpens(host, R.id.iv_main_private_feedback, FeedBackActivity.class, null);
        assertOpens(host, R.id.iv_main_private_header, UserCenterActivity.class, null);
        // The header image and the user-center row both lead to UserCenterActivity.
        assertOpens(host, R.id.rl_main_private_user_center, UserCenterActivity.class, null);
    }

    // an ad answer without an ad list leaves the banner empty, on either screen
    @Test
    public void anAdAnswerWithoutAdsLeavesTheBannerEmpty() {
        // Removing the "indexad" key before sign-in makes the ad answer arrive without its list.
        StubServer.ads().remove("indexad");
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        host.until("packages", () -> Phone.texts(main.findViewById(R.id.fragment_main)).contains("10小时计时卡"));
        host.loaded();
        assertNull(Phone.pagerIn(main, R.id.fragment_main_private_cycle_viewpager_content).getAdapter());

        // A second sign-in with authorisation off shows the public screen, which has its own
        // banner pager.
        StubServer.setAuthorised(false);
        host = AppHost.signIn("alice");
        MainActivity pub = (MainActivity) host.top();
        ListView merchants = pub.findViewById(R.id.lv_main_public);
        // Waiting for exactly two merchants ensures the list has been filled before the banner is
        // checked.
        host.until("merchants", () -> merchants.getAdapter() != null && merchants.getAdapter().getCount() == 2);
        host.loaded();
        assertNull(Phone.pagerIn(pub, R.id.fragment_main_public_cycle_viewpager_content).getAdapter());
    }

    // pulling past the end of the three package cards opens the full list
    @Test
    public void pullingPastThePackagesOpensTheFullList() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        host.until("packages", () -> Phone.texts(main.findViewById(R.id.fragment_main)).contains("10小时计时卡"));
        // The pull wrapper's first child is the RecyclerView of package cards.
        ViewGroup pull = main.findViewById(R.id.recycleview_effectpackage);
        RecyclerView cards = (RecyclerView) pull.getChildAt(0);
        // Scrolls to the last card first, because the pull only opens the list once it goes past
        // the end.
        cards.scrollToPosition(cards.getAdapter().getItemCount() - 1);
        host.run(50);

        // The touch starts 10 px inside the right edge, at mid-height.
        float y = pull.getHeight() / 2f;
        float x = pull.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart, each 40 px further left, make a 400 px drag over 160 ms. The UP
        // at 200 ms ends at x - 400, where the last move was.
        for (int i = 1; i <= 10; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - 400, y, 0));
        EffectivePackageActivity list = host.until(EffectivePackageActivity.class);
        // The full list receives merchant 1, like the private screen's other links.
        assertEquals(1, list.getIntent().getIntExtra("merchantId", -1));
    }

    // the first start shows the two guides in turn, once
    @Test
    public void guidesShowOnceInTurn() {
        // remember stores the account so the launch signs in by itself. skipAd passes the splash.
        AppHost.remember("alice", "alice123");
        host = AppHost.launch().skipAd();
        MainActivity main = host.until(MainActivity.class);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The guide texts are read from resources so the test follows the app's wording.
        String helpCharge = main.getString(R.string.label_guide_help_other_charge);
        String feedback = main.getString(R.string.label_guide_feedback);
        host.until("first guide", () -> Phone.texts(decor).contains(helpCharge));

        // Each guide closes on a click on its view. run(50) gives the next guide time to be added
        // before the texts are read.
        guideView(decor).performClick();
        host.run(50);
        assertFalse(Phone.texts(decor).contains(helpCharge));
        assertTrue(Phone.texts(decor).contains(feedback));
        guideView(decor).performClick();
        host.run(50);
        assertFalse(Phone.texts(decor).contains(feedback));

        // After newProcess the guides must not return, so the shown-once state has to survive the
        // restart.
        AppHost.newProcess();
        host = AppHost.launch().skipAd();
        MainActivity again = host.until(MainActivity.class);
        host.until("packages", () -> Phone.texts(again.findViewById(R.id.fragment_main)).contains("10小时计时卡"));
        // run(200) gives a guide time to appear, if one were going to, before its absence is
        // checked.
        host.run(200);
        assertFalse(Phone.texts(again.getWindow().getDecorView()).contains(helpCharge));
    }

    // log out while offline → login, the password forgotten; the next start goes to login too
    @Test
    public void logoutForgetsThePassword() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        // Waiting for the current merchant name ensures the private screen is loaded before exit
        // is tapped.
        Phone.waitForCurrentPackage(host, main, "北苑校区");
        // alice is offline here, so the dialog shows the normal exit message rather than the one
        // about going offline.
        host.click(R.id.rl_main_private_exit);
        Dialog dialog = host.dialog(R.id.txt_msg);
        assertEquals(main.getString(R.string.dialog_normal_exit_msg), Phone.textOf(dialog, R.id.txt_msg));
        dialog.findViewById(R.id.btn_pos).performClick();
        host.until(LoginActivity.class);
        // Logout stores an empty password, which is why the next launch below stops at login.
        assertEquals("", ConfigPrefs.getInstance().getString("password"));

        AppHost.newProcess();
        host = AppHost.launch().skipAd();
        host.until(LoginActivity.class);
    }

    // what going online checks for: an account without identity audit (399) is sent to the audit screen
    @Test
    public void goingOnlineWithoutTheAuditLeadsToTheAudit() {
        // bob has no identity audit. The tip layout becomes visible once his status has arrived.
        host = AppHost.signIn("bob");
        MainActivity main = (MainActivity) host.top();
        Phone.waitForCurrentPackage(host, main, "北苑校区");
        host.until("identity tip", () -> main.statusTipLayout.getVisibility() == View.VISIBLE);
        // The clock is moved 600 ms before the go-online tap, as in the other go-online steps.
        host.advance(600).click(R.id.tv_main_private_wifi_turn);
        Dialog audit = host.dialog(R.id.txt_msg);
        // Confirming the audit dialog leads to BindCardIdActivity, and the phone is never taken
        // online.
        audit.findViewById(R.id.btn_pos).performClick();
        host.until(BindCardIdActivity.class);
        assertFalse(Phone.phoneOnline());
    }

    // leaving while online offers to go offline too, and does
    @Test
    public void leavingWhileOnlineGoesOfflineToo() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        Phone.waitForCurrentPackage(host, main, "北苑校区");
        host.advance(600).click(R.id.tv_main_private_wifi_turn);
        // The tip switches to the online string once the app has gone online; phoneOnline then
        // checks StubServer's device records.
        host.until("online", () -> main.getString(R.string.main_private_online_tip).equals(Phone.textOf(main, R.id.tv_main_private_online_tip)));
        assertTrue(Phone.phoneOnline());
        // Because the phone is online, exit shows dialog_exit_msg, and confirming it both logs out
        // and takes the device offline.
        host.click(R.id.rl_main_private_exit);
        Dialog leave = host.dialog(R.id.txt_msg);
        assertEquals(main.getString(R.string.dialog_exit_msg), Phone.textOf(leave, R.id.txt_msg));
        leave.findViewById(R.id.btn_pos).performClick();
        host.until(LoginActivity.class);
        assertFalse(Phone.phoneOnline());
    }

    // a phone not authorised anywhere shows the account's merchants; a tap opens that merchant
    @Test
    public void publicScreenListsTheMerchants() {
        // setAuthorised(false) before sign-in puts MainActivity on its public screen.
        StubServer.setAuthorised(false);
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        ListView merchants = main.findViewById(R.id.lv_main_public);
        host.until("merchants", () -> merchants.getAdapter() != null && merchants.getAdapter().getCount() == 2);
        String screen = Phone.texts(main.getWindow().getDecorView());
        assertTrue(screen, screen.contains("北苑校区") && screen.contains("河畔咖啡") && screen.contains("alice"));
        // The public screen's title is the welcome title, while the share screen shows the
        // merchant name there.
        assertEquals(main.getString(R.string.welcome_title), main.centerTitleText.getText().toString());
        assertEquals("audit passed: no identity tip", View.GONE, main.statusTipLayout.getVisibility());

        // The row order is not fixed, so the row with the second merchant's name is found by its
        // text: 0 if the first row holds it, otherwise 1.
        int row = Phone.texts(merchants.getAdapter().getView(0, null, merchants)).contains("河畔咖啡") ? 0 : 1;
        // Passes the row index as both position and id, so the listener sees that row.
        merchants.performItemClick(merchants.getAdapter().getView(row, null, merchants), row, row);
        MerchantDetailActivity detail = host.until(MerchantDetailActivity.class);
        // That merchant is id 2, and its name travels in the intent too.
        assertEquals(2, detail.getIntent().getIntExtra("merchantId", -1));
        assertEquals("河畔咖啡", detail.getIntent().getStringExtra("name"));
    }

    // the identity state: an account without audit gets the tip, which leads to the audit screen
    @Test
    public void publicScreenSendsAnUnauditedAccountToTheAudit() {
        StubServer.setAuthorised(false);
        host = AppHost.signIn("bob");
        MainActivity main = (MainActivity) host.top();
        // The tip shows only for an unaudited account; tapping the header tip opens the audit
        // screen.
        host.until("identity tip", () -> main.statusTipLayout.getVisibility() == View.VISIBLE);
        host.click(R.id.ll_header_status_tip);
        host.until(BindCardIdActivity.class);
    }

    // the share password logs in as a shared account (202): the current package and online/offline
    @Test
    public void sharePasswordShowsTheSharedPackage() {
        // Marks the app as entered before, so launch goes to login instead of the welcome screen.
        ConfigPrefs.getInstance().putBoolean("is_first_enter", false);
        host = AppHost.launch().skipAd();
        LoginActivity login = host.until(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_user)).setText("alice");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("share123");
        // "share123" is alice's share password, so the login puts MainActivity on its share
        // screen.
        host.click(R.id.btn_login_commit);
        MainActivity main = host.until(MainActivity.class);
        host.until("package", () -> "包月畅享".equals(Phone.textOf(main, R.id.tv_main_share_current_package_name)));
        // The percentage comes from StubServer's package data for the shared account.
        assertEquals("40%", Phone.textOf(main, R.id.tv_main_share_current_package_percent));
        assertEquals("北苑校区", main.centerTitleText.getText().toString());
        assertEquals(main.getString(R.string.main_private_no_online_tip), Phone.textOf(main, R.id.tv_main_share_online_tip));

        // One toggle takes the phone online and then offline. Each state is awaited through the
        // tip text before StubServer's record is checked.
        host.click(R.id.tv_main_share_wifi_turn);
        host.until("online", () -> main.getString(R.string.main_private_online_tip).equals(Phone.textOf(main, R.id.tv_main_share_online_tip)));
        assertTrue(Phone.phoneOnline());
        host.click(R.id.tv_main_share_wifi_turn);
        host.until("offline", () -> main.getString(R.string.main_private_no_online_tip).equals(Phone.textOf(main, R.id.tv_main_share_online_tip)));
        assertFalse(Phone.phoneOnline());
    }

    // the title bar's "more" menu opens feedback, customer service (the chat SDK is asked) and messages
    @Test
    public void moreMenuOpensFeedbackCustomerServiceAndMessages() {
        StubServer.setAuthorised(false);
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();

        // FeedBackActivity is finished and MainActivity awaited, so the next entry is tapped from
        // the main screen.
        menuEntry(host, R.id.tv_more_feedback).performClick();
        host.until(FeedBackActivity.class).finish();
        host.until(MainActivity.class);

        // The consult source is read before the tap, so a different object afterwards proves the
        // chat was opened.
        ConsultSource before = Unicorn.getLastConsultSource();
        // Keeps the popup from the previous menu, to show that menuEntry opens a new one.
        PopupWindow menu = latestPopup();
        menuEntry(host, R.id.tv_more_customer).performClick();
        assertNotSame(before, Unicorn.getLastConsultSource());
        assertEquals(main.getString(R.string.customer_service_title), Unicorn.getLastServiceTitle());
        // The consult source's uri names the activity that opened the chat.
        assertEquals(MainActivity.class.getName(), Unicorn.getLastConsultSource().uri);
        assertNotSame("a new menu each time", menu, latestPopup());
        // latestPopup is the menu opened for this tap; tapping the customer entry has dismissed
        // it.
        assertFalse("the entry closes the menu", latestPopup().isShowing());

        // menuEntry opens the menu again, so each entry is tapped from a fresh popup.
        menuEntry(host, R.id.tv_more_msg).performClick();
        host.until(MessageActivity.class);
    }

    // the other ways into the chat: the private screen's row, and a chat notification that starts the app
    @Test
    public void customerServiceFromThePrivateScreenAndANotification() {
        host = AppHost.signIn("alice");
        ConsultSource before = Unicorn.getLastConsultSource();
        host.click(R.id.rl_main_private_online_customer);
        assertNotSame(before, Unicorn.getLastConsultSource());
        assertEquals(MainActivity.class.getName(), Unicorn.getLastConsultSource().uri);
        // The chat user id is the signed-in account name.
        assertEquals("the chat knows who asks", "alice", Unicorn.getUserInfo().userId);

        AppHost.newProcess();
        // Starting SplashActivity with the notification extra opens the chat right away, so the
        // source is SplashActivity even before the ad is skipped.
        host = AppHost.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN", "message"));
        assertEquals(SplashActivity.class.getName(), Unicorn.getLastConsultSource().uri);
        host.skipAd();
        host.until(MainActivity.class);
    }

    /** Clicks the view on the main screen, checks the screen it opens and the merchant it is given, and goes back. */
    private static void assertOpens(AppHost host, int id, Class<? extends Activity> screen, Integer merchantId) {
        host.click(id);
        // until returns the activity once it is on top, typed as the requested class.
        Activity opened = host.until(screen);
        if (merchantId != null) {
            // The screen's simple name is the failure message. -1 is the default when there is no
            // merchantId extra, so a missing extra fails.
            assertEquals(screen.getSimpleName(), (int) merchantId, opened.getIntent().getIntExtra("merchantId", -1));
        }
        // Finishing the opened screen and waiting for MainActivity makes sure the next click lands
        // on the main screen.
        opened.finish();
        host.until(MainActivity.class);
    }

    /** Opens the "more" menu from the title bar and returns one of its entries. */
    private static View menuEntry(AppHost host, int id) {
        // Each click on the title-bar layout shows a new popup, which becomes the latest one.
        host.click(R.id.tv_right_title_layout);
        PopupWindow menu = latestPopup();
        assertTrue(menu.isShowing());
        return menu.getContentView().findViewById(id);
    }

    /**
     * The shadow application keeps the most recently shown popup window; callers compare instances
     * to tell one menu from the next.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Expects a guide to be showing. The guide mask is the decor view's last child, and its first
     * child is the view that takes the click.
     */
    private static View guideView(ViewGroup decor) {
        ViewGroup mask = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        return mask.getChildAt(0);
    }
}
