/*
 * Tests the start path: AppHost.launch shows the splash, and the ad countdown (ended by skipAd or
 * advance) leads to welcome, login or MainActivity. Which screen comes next depends on ConfigPrefs
 * flags and remembered accounts set before launch, on AppHost.network, and on StubServer's
 * answers. The update tests set StubServer.setNewVersion and go through the update dialog, the
 * storage permission request and the installer intent, which AppHost records in host.outside.
 */
package com.soltera.marshmallow.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.app.MarshMallowApp;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.ui.activity.SplashActivity;
import com.soltera.marshmallow.ui.activity.WelcomeActivity;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.util.ConfigPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** The start (config, gateway, splash ad, next screen), the welcome carousel, the update offer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit requires the rule field to be public.
     */
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    /**
     * Replaced after every launch or restart.
     */
    private AppHost host;

    // an account that logged in once logs in by itself at the next start, when the ad's countdown ends
    @Test
    public void rememberedAccountStartsIntoItsMainScreen() {
        // Both flags are written before the first launch; with is_first_enter false, the start
        // goes to login instead of welcome.
        ConfigPrefs.getInstance().putBoolean("is_first_enter", false);
        ConfigPrefs.getInstance().putBoolean("guide_main", false);
        host = AppHost.launch().skipAd();
        LoginActivity login = host.until(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login_user)).setText("alice");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("alice123");
        // The clock moves 600 ms before the commit tap. until then returns once MainActivity is on
        // top.
        host.advance(600).click(R.id.btn_login_commit).until(MainActivity.class);
        AppHost.close();
        // The first host is closed and a new process started, so the second launch starts from
        // what was stored.
        AppHost.newProcess();

        host = AppHost.launch();
        assertTrue("the manifest's application class", RuntimeEnvironment.getApplication() instanceof MarshMallowApp);
        // The splash ad is shown here without skipping, so the countdown text can be read.
        host.splashAd();
        Activity splash = host.top();
        // The countdown starts at six seconds and is read before the clock moves.
        assertEquals("跳过6秒", Phone.textOf(splash, R.id.tv_tiao));
        assertNotNull("the ad from the stand-in", ((ImageView) splash.findViewById(R.id.iv_splash_two)).getDrawable());

        // Advancing 6000 ms runs the countdown out, after which the remembered account enters by
        // itself.
        host.advance(6000);
        host.until(MainActivity.class);
    }

    // the first start goes to the welcome screen (the skip button ends the countdown at once);
    // a later start with no account goes to login
    @Test
    public void firstStartWelcomesAndNoAccountGoesToLogin() {
        host = AppHost.launch().skipAd();
        // Checked right after skipAd with no wait, which shows the skip opens the next screen at
        // once.
        assertTrue("the skip opens the next screen at once: " + host.top(), host.top() instanceof WelcomeActivity);

        // The second launch is no longer the first start and has no account, so it ends at login.
        host = AppHost.launch().skipAd();
        host.until(LoginActivity.class);
    }

    // what the start checks for: no network (a new user ends at login, one who logged in before enters
    // with the saved account), and a remembered password the server no longer takes
    @Test
    public void noNetworkOrWrongPasswordAtTheStart() {
        AppHost.remember("alice", "alice123");
        // The account is remembered but has never logged in; offline, the start stops at login
        // with the net_error toast.
        AppHost.network(false);
        host = AppHost.launch();
        host.until(LoginActivity.class);
        assertEquals(host.top().getString(R.string.net_error), ShadowToast.getTextOfLatestToast());

        AppHost.network(true);
        // A real sign-in online lets a later offline start enter MainActivity with the saved
        // account.
        host = AppHost.signIn("alice");
        AppHost.close();
        AppHost.newProcess();
        AppHost.network(false);
        host = AppHost.launch();
        MainActivity main = host.until(MainActivity.class);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.login_success_tip)));
        // After 30 s offline, the header's network tip is visible.
        host.advance(30000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_header_net_state_tip).getVisibility());

        AppHost.network(true);
        AppHost.newProcess();
        // The remembered password is not one StubServer accepts, so login shows the server's error
        // toast.
        AppHost.remember("alice", "old-password");
        host = AppHost.launch().skipAd();
        host.until(LoginActivity.class);
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
    }

    // the welcome carousel shows the stand-in's ads; its login button leads to login
    @Test
    public void welcomeCarouselLeadsToLogin() {
        host = AppHost.launch().skipAd();
        WelcomeActivity welcome = host.until(WelcomeActivity.class);
        ViewPager ads = Phone.pagerIn(welcome, R.id.fragment_welcome_cycle_viewpager_content_one);
        host.until("carousel", () -> ads.getAdapter() != null && Phone.loaded(ads));
        // Two ads plus a copy at each end of the cycle give 4 pages.
        assertEquals("two ads and a copy at each end", 4, ads.getAdapter().getCount());

        host.click(R.id.btn_welcome_login);
        host.until(LoginActivity.class);
    }

    // what the ads may lack: no splash image → the start goes on at once; no banner list → the
    // carousel alone
    @Test
    public void adsWithoutImagesStillLeadToTheWelcome() {
        ((List<?>) StubServer.ads().get("initad")).clear();
        StubServer.ads().remove("bannerad");
        // No skipAd here: with the splash image list empty, the start moves on by itself.
        host = AppHost.launch();
        WelcomeActivity welcome = host.until(WelcomeActivity.class);
        ViewPager ads = Phone.pagerIn(welcome, R.id.fragment_welcome_cycle_viewpager_content_one);
        // Even without the "bannerad" list, the carousel still loads an image into its first page.
        host.until("carousel", () -> ads.getAdapter() != null && Phone.loaded(ads));
    }

    // an optional update may wait: "later" and the start goes on
    @Test
    public void optionalUpdateCanWait() {
        // Version 2 is offered as an optional update; false marks it as not forced.
        StubServer.setNewVersion(2, false);
        ConfigPrefs.getInstance().putBoolean("is_first_enter", false);
        host = AppHost.launch();
        Dialog offer = host.dialog(R.id.tv_updatedialog_msg);
        assertEquals(host.top().getString(R.string.update_dialog_select_update), Phone.textOf(offer, R.id.tv_updatedialog_msg));
        // Cancelling closes the dialog, and the start goes on to the ad and then to login.
        offer.findViewById(R.id.btn_updatedialog_cancel).performClick();
        assertFalse(offer.isShowing());

        host.skipAd();
        host.until(LoginActivity.class);
    }

    // a forced update downloads the APK from the stand-in and hands it to the installer
    @Test
    public void forcedUpdateDownloadsTheApkForTheInstaller() {
        // true marks the offer as forced.
        StubServer.setNewVersion(2, true);
        host = AppHost.launch();
        Dialog offer = host.dialog(R.id.tv_updatedialog_msg);
        assertEquals(host.top().getString(R.string.update_dialog_forced_update), Phone.textOf(offer, R.id.tv_updatedialog_msg));
        // The cancel button is not shown, so the user cannot decline.
        assertFalse("no way round it", offer.findViewById(R.id.btn_updatedialog_cancel).isShown());
        offer.findViewById(R.id.btn_updatedialog_confirm).performClick();
        // The download waits for storage permission, which is granted here.
        answerStoragePermission(host, true);

        // The installer intent appears in host.outside once the download has finished.
        host.until("installer", () -> installer(host) != null);
        Intent install = installer(host);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The downloaded file's length must equal the 17 bytes StubServer serves.
        assertEquals("the stand-in's 17 bytes", 17, apk.length());
        // SplashActivity stays on top, so the start does not continue past the update.
        assertTrue("the start waits for the update", host.top() instanceof SplashActivity);
    }

    // what the update checks for: no storage permission, no download; the app closes
    @Test
    public void updateWithoutStoragePermissionClosesTheApp() {
        StubServer.setNewVersion(2, true);
        host = AppHost.launch();
        host.dialog(R.id.tv_updatedialog_msg).findViewById(R.id.btn_updatedialog_confirm).performClick();
        Activity splash = host.top();
        // Denying the permission brings up the down_need_read_fail tip instead of a download.
        answerStoragePermission(host, false);

        Dialog tip = host.dialog(R.id.txt_msg);
        assertEquals(splash.getString(R.string.down_need_read_fail), Phone.textOf(tip, R.id.txt_msg));
        tip.findViewById(R.id.btn_pos).performClick();
        // run(100) lets the finish happen after the tip is confirmed.
        host.run(100);
        assertTrue(splash.isFinishing());
        // No ACTION_VIEW intent was sent, so nothing was handed to an installer.
        assertEquals(null, installer(host));
    }

    private static Intent installer(AppHost host) {
        // Returns the first ACTION_VIEW among the intents sent out of the app, or null when there
        // is none.
        for (Intent intent : host.outside) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The phone asks the user, who allows or denies; the answer goes back to the screen. */
    private static void answerStoragePermission(AppHost host, boolean allow) {
        Activity activity = host.top();
        // The top activity made the request, so its shadow holds the last permission request.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("the app asks for storage", asked);
        // One result per requested permission, all granted or all denied.
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            // Granting at the application shadow as well makes later permission checks agree with
            // the answer; a denial leaves nothing granted.
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        // Passes back the original requestCode so the activity matches the answer to its request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // run(50) lets the work posted by the answer run.
        host.run(50);
    }
}
