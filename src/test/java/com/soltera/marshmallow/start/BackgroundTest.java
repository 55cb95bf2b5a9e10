/*
 * Checks the main screen's reaction to events from outside the user's taps: the 30-second poll of
 * the gateway, connectivity broadcasts, token changes at the gateway, expired sessions and coming
 * back to the foreground. Each test signs in, takes MainActivity from the top and waits until its
 * fragment container holds the expected fragment. Then it changes the stub's state and moves the
 * clock or sends a broadcast or EventBus message. waitForFragment polls until the fragment manager
 * and the container's views both show the expected fragment type.
 */
package com.soltera.marshmallow.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.broadcast.NetworkChangeBroadcastReceiver;
import com.soltera.marshmallow.constent.MessageType;
import com.soltera.marshmallow.event.MessageInfo;
import com.soltera.marshmallow.store.UserListCache;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.ui.fragment.main.MainPrivateFragment;
import com.soltera.marshmallow.ui.fragment.main.MainPublicFragment;
import com.soltera.marshmallow.user.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** Network and gateway changes, session expiry and the update check on return to the foreground. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    private AppHost host;

    // the AuthPoller's 30 s tick follows the gateway: not authorised → public screen, authorised again → private
    @Test
    public void pollerTickSwapsTheMainScreenWithTheGateway() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        waitForFragment(host, main, MainPrivateFragment.class);

        StubServer.setAuthorised(false);
        // Advancing 30 s reaches the next poll tick; the merchant name and the welcome title show
        // that the public screen has loaded.
        host.advance(30000);
        waitForFragment(host, main, MainPublicFragment.class);
        host.until("merchant list", () -> Phone.texts(main.findViewById(R.id.fragment_main)).contains("河畔咖啡"));
        assertEquals(main.getString(R.string.welcome_title), main.centerTitleText.getText().toString());

        StubServer.setAuthorised(true);
        host.advance(30000);
        waitForFragment(host, main, MainPrivateFragment.class);
        host.until("balance", () -> Phone.texts(main.findViewById(R.id.fragment_main)).contains("￥50.00"));
    }

    // what the tick checks for: no network → the tip, and the screen stays
    @Test
    public void pollerTickWithoutNetworkShowsTheTip() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        waitForFragment(host, main, MainPrivateFragment.class);

        // Network off and gateway unauthorised together: the tick only shows the tip, and the
        // private fragment stays.
        AppHost.network(false);
        StubServer.setAuthorised(false);
        host.advance(30000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_header_net_state_tip).getVisibility());
        assertTrue(fragmentOf(main) instanceof MainPrivateFragment);

        // Once the network is back, the next tick hides the tip and, with the gateway still
        // unauthorised, swaps to the public screen.
        AppHost.network(true);
        host.advance(30000);
        assertEquals(View.GONE, main.findViewById(R.id.ll_header_net_state_tip).getVisibility());
        waitForFragment(host, main, MainPublicFragment.class);
    }

    // CONNECTIVITY_CHANGE reaches the receiver declared in the manifest; it shows/hides the tip and re-checks the gateway
    @Test
    public void connectivityChangeReachesTheManifestReceiver() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        waitForFragment(host, main, MainPrivateFragment.class);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change);
        // Exactly one receiver must answer the connectivity action, and it has to be the app's
        // NetworkChangeBroadcastReceiver.
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof NetworkChangeBroadcastReceiver);

        AppHost.network(false);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        host.run(50);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_header_net_state_tip).getVisibility());

        StubServer.setAuthorised(false);
        AppHost.network(true);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        host.run(50);
        assertEquals(View.GONE, main.findViewById(R.id.ll_header_net_state_tip).getVisibility());
        waitForFragment(host, main, MainPublicFragment.class);

        // a Wi-Fi-only tablet has no mobile network at all: its Wi-Fi re-checks the gateway the same way
        StubServer.setAuthorised(true);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the mobile network entirely and makes a connected Wi-Fi the active one, so the
        // receiver sees only Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        // No run before waiting: waitForFragment polls the clock itself until the private screen
        // returns.
        waitForFragment(host, main, MainPrivateFragment.class);
    }

    // a new token at another merchant (MAIN_TO_MAIN) logs in again there and shows that merchant
    @Test
    public void newTokenAtAnotherMerchantLogsInThere() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        waitForFragment(host, main, MainPrivateFragment.class);
        Phone.waitForCurrentPackage(host, main, "北苑校区");

        // With the stub set this way, the next tick leads to the other merchant's package name and
        // a balance of 5.00.
        StubServer.setAuthorised(2);
        host.advance(30000);
        Phone.waitForCurrentPackage(host, main, "河畔咖啡");
        assertEquals("￥5.00", Phone.textOf(main, R.id.tv_main_private_money_extra));
    }

    // a new token (MAIN_TO_MAIN), then the gateway drops the phone (MAIN_TO_PUBLIC) while that re-login is
    // on its way: its answer finds the public screen
    @Test
    public void gatewayDropsThePhoneDuringTheRelogin() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        waitForFragment(host, main, MainPrivateFragment.class);

        StubServer.setAuthorised(false);
        // Both messages are posted before the clock moves, so the re-login's answer arrives after
        // MAIN_TO_PUBLIC has already taken effect; the 1000 ms lets it land.
        EventBus.getDefault().post(new MessageInfo(MessageType.MAIN_TO_MAIN));
        EventBus.getDefault().post(new MessageInfo(MessageType.MAIN_TO_PUBLIC));
        host.run(1000);
        waitForFragment(host, main, MainPublicFragment.class);
    }

    // what the re-login checks for: the password was changed elsewhere → dialog → login
    @Test
    public void newMerchantWithChangedPasswordGoesToLogin() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        waitForFragment(host, main, MainPrivateFragment.class);

        // The password is changed on the stub before the tick, so the re-login after the merchant
        // switch is refused and the dialog leads to the login screen.
        StubServer.account("alice").put("password", "changed1");
        StubServer.setAuthorised(2);
        host.advance(30000);
        Dialog dialog = host.dialog(R.id.txt_msg);
        assertEquals(main.getString(R.string.dialog_switch_merchant_fail_msg), Phone.textOf(dialog, R.id.txt_msg));
        dialog.findViewById(R.id.btn_pos).performClick();
        host.until(LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    // an expired session (307) → silent /loginAction, and the retried request's answer reaches the screen
    @Test
    public void expiredSessionLogsInAgainSilently() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        Phone.waitForCurrentPackage(host, main, "北苑校区");

        // The next request meets an expired session; the toggle only reaches the online state if
        // the silent re-login and the retried request both succeed.
        StubServer.expireSession();
        host.advance(600).click(R.id.tv_main_private_wifi_turn);
        host.until("online", () -> main.getString(R.string.main_private_online_tip).equals(Phone.textOf(main, R.id.tv_main_private_online_tip)));
        assertEquals(main.getString(R.string.main_private_turn_off_wifi), Phone.textOf(main, R.id.tv_main_private_wifi_turn));
        assertTrue("the phone is online at the stand-in", Phone.phoneOnline());
    }

    // what the re-login checks for: 422 (password changed elsewhere) → dialog → login, every screen closed
    @Test
    public void reloginRefusedEndsTheSession() {
        // Saves the password in the account cache first, so the later offline attempt shows
        // whether the refusal removed it.
        UserListCache.saveAccount("alice", "alice123");
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        Phone.waitForCurrentPackage(host, main, "北苑校区");

        StubServer.expireSession();
        StubServer.account("alice").put("password", "changed1");
        host.advance(600).click(R.id.tv_main_private_wifi_turn);
        Dialog dialog = host.dialog(R.id.txt_msg);
        assertEquals(main.getString(R.string.dialog_cookie_msg), Phone.textOf(dialog, R.id.txt_msg));
        dialog.findViewById(R.id.btn_pos).performClick();
        LoginActivity login = host.until(LoginActivity.class);
        assertTrue(main.isFinishing());

        // the refused password is forgotten for good: a new process has no offline entry with it
        AppHost.newProcess();
        AppHost.network(false);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("alice123");
        host.click(R.id.btn_login_commit).until("the no-network answer", () -> login.getString(R.string.net_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.top() instanceof LoginActivity);
    }

    // the update offer through ConfigPoller: back in the foreground the app fetches the config again and offers the update
    @Test
    public void backInTheForegroundTheUpdateIsOffered() {
        host = AppHost.signIn("alice");
        MainActivity main = (MainActivity) host.top();
        StubServer.setNewVersion(2, false);
        // 1500 ms in front is not enough to get an offer; only leaving and returning 60 s later
        // fetches the config again and shows it.
        host.run(1500);
        assertNull("no offer while the app stays in front", AppHost.showing(R.id.tv_updatedialog_msg));

        host.leaveAndReturn(60000);
        Dialog offer = host.dialog(R.id.tv_updatedialog_msg);
        assertEquals(main.getString(R.string.update_dialog_select_update), Phone.textOf(offer, R.id.tv_updatedialog_msg));
        offer.findViewById(R.id.btn_updatedialog_cancel).performClick();
        // Cancelling the offer leaves the same MainActivity on top.
        assertTrue(host.top() == main);
    }

    private static Fragment fragmentOf(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    /**
     * Also requires exactly one child view in the container, so the old fragment's view must be
     * gone, not only replaced in the manager.
     */
    private static void waitForFragment(AppHost host, MainActivity main, Class<? extends Fragment> type) {
        host.until(type.getSimpleName(), () -> type.isInstance(fragmentOf(main))
                && ((ViewGroup) main.findViewById(R.id.fragment_main)).getChildCount() == 1);
    }
}
