/*
 * Walks the password flows through real screens under Robolectric, with the stub server answering
 * the app's requests: the three-step forgotten-password form, the signed-in reset from the user
 * center, the share password and its login, and the trimming of spaces in each password field.
 * Each test types into views of whatever activity is on top, clicks, and waits with until for a
 * screen, a view state or a toast. The stub server supplies the SMS codes the app sent and is read
 * back to check what the app stored.
 */
package com.soltera.marshmallow.user;

import static com.soltera.marshmallow.user.UserSteps.login;
import static com.soltera.marshmallow.user.UserSteps.sendCode;
import static com.soltera.marshmallow.user.UserSteps.string;
import static com.soltera.marshmallow.user.UserSteps.tap;
import static com.soltera.marshmallow.user.UserSteps.text;
import static com.soltera.marshmallow.user.UserSteps.toast;
import static com.soltera.marshmallow.user.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.ui.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Finding and resetting the password, the share password, and the space-trimming fields. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * Wraps every test; the tests assume the stub server's starting accounts, since alice123 still
     * logs in for one test though another replaces it.
     */
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    /**
     * The key the stub server files alice's SMS codes under; screens show it masked as
     * 138****5678, first three and last four digits kept.
     */
    private static final String ALICE_PHONE = "13812345678";

    @Test
    public void forgottenPasswordIsFoundBySmsAndReplaced() {
        AppHost host = AppHost.start(LoginActivity.class);
        host.click(R.id.tv_forget_password).until(FoundPwdActivity.class);
        // Submitting the empty first step stays on the form and only toasts the missing-username
        // message.
        host.click(R.id.btn_found_pwd_submit);
        assertEquals(string(R.string.username_or_phone_not_null), toast());

        type(R.id.et_found_pwd_username, "alice", host);
        // Step two appears in the same activity when its container turns visible, so the wait
        // polls visibility rather than an activity change.
        host.click(R.id.btn_found_pwd_submit)
                .until("step two", () -> host.top().findViewById(R.id.ll_found_pwd_container_two).getVisibility() == View.VISIBLE);
        // The tip shows the account's phone masked, 13812345678 becoming 138****5678.
        assertTrue(text(R.id.tv_found_pwd_two_tips, host).contains("138****5678"));
        sendCode(R.id.btn_found_pwd_send_vcode, host);

        // Types a code sure to differ from the one sent: if the stub's last code for the phone is
        // 000000 it types 111111, otherwise 000000.
        type(R.id.et_found_pwd_vcode, "000000".equals(StubServer.lastSmsCode(ALICE_PHONE)) ? "111111" : "000000", host);
        // The refusal comes back from the server and shows as a toast, which is what this wait
        // compares.
        host.click(R.id.btn_found_pwd_submit).until("the server refuses the code", () -> "验证码错误".equals(toast()));
        type(R.id.et_found_pwd_vcode, StubServer.lastSmsCode(ALICE_PHONE), host);
        host.click(R.id.btn_found_pwd_submit)
                .until("step three", () -> host.top().findViewById(R.id.ll_found_pwd_container_three).getVisibility() == View.VISIBLE);

        type(R.id.et_found_pwd_pwd, "newpass1", host);
        type(R.id.et_found_pwd_again_pwd, "newpass2", host);
        host.click(R.id.btn_found_pwd_submit);
        // A mismatched confirmation is caught on the phone: the toast appears and the stub server
        // still holds alice123.
        assertEquals(string(R.string.pwd_and_confirm_pwd_not_same), toast());
        assertEquals("alice123", StubServer.account("alice").get("password"));

        type(R.id.et_found_pwd_again_pwd, "newpass1", host);
        // A matching pair sends the new password and the form returns to the login screen.
        host.click(R.id.btn_found_pwd_submit).until(LoginActivity.class);

        // the old password no longer logs in, the new one does
        type(R.id.et_login_user, "alice", host);
        type(R.id.et_login_password, "alice123", host);
        // tap is used so the second press of the login button just below is not dropped by the
        // app's double-tap guard.
        tap(R.id.btn_login_commit, host).until("refused", () -> "用户名或密码错误".equals(toast()));
        type(R.id.et_login_password, "newpass1", host);
        tap(R.id.btn_login_commit, host).until(MainActivity.class);
    }

    @Test
    public void signedInUserChangesThePasswordWithTheSmsCode() {
        AppHost host = login("alice", "alice123");
        host.click(R.id.rl_main_private_user_center).until(UserCenterActivity.class);
        // The user center fills its title from the account after loading, so the test waits for it
        // before opening the reset screen.
        host.until("the account", () -> "alice".equals(text(R.id.tv_center_title, host)));
        host.click(R.id.rl_user_center_login_pwd).until(ResetPwdActivity.class);
        // The phone field is filled from the account in masked form, not typed by the user.
        assertEquals("138****5678", text(R.id.et_reset_pwd_phone, host));

        sendCode(R.id.btn_reset_pwd_send_vcode, host);
        host.click(R.id.btn_reset_pwd_submit);
        // After a submit with no code, a two-digit code gets the style-error toast.
        type(R.id.et_reset_pwd_vcode, "12", host);
        host.click(R.id.btn_reset_pwd_submit);
        assertEquals(string(R.string.vcode_style_error), toast());
        type(R.id.et_reset_pwd_vcode, StubServer.lastSmsCode(ALICE_PHONE), host);
        // The right code, read back from the stub server, lets the form go on to the password
        // fields.
        host.click(R.id.btn_reset_pwd_submit);

        type(R.id.et_reset_pwd_pwd, "reset123", host);
        // reset12 is one character short of reset123, so the pair differs and only the mismatch
        // toast shows.
        type(R.id.et_reset_pwd_again_pwd, "reset12", host);
        host.click(R.id.btn_reset_pwd_submit);
        assertEquals(string(R.string.pwd_and_confirm_pwd_not_same), toast());
        type(R.id.et_reset_pwd_again_pwd, "reset123", host);
        host.click(R.id.btn_reset_pwd_submit).until(UserCenterActivity.class);
        host.loaded();
        assertEquals("reset123", StubServer.account("alice").get("password"));
    }

    @Test
    public void sharePasswordIsSetAndThenLogsIntoTheSharedAccount() {
        AppHost host = login("alice", "alice123");
        host.click(R.id.rl_main_private_user_center).until(UserCenterActivity.class);
        host.click(R.id.rl_user_center_share_pwd).until(SetSharePwdActivity.class);

        type(R.id.et_set_share_pwd, "abc", host);
        // The tip under each share field updates while typing, with no submit: three letters
        // already show the style error.
        assertEquals(string(R.string.pwd_style_error), text(R.id.tv_set_share_pwd_error_tip, host));
        type(R.id.et_set_share_pwd, "share456", host);
        type(R.id.et_set_share_again_pwd, "share457", host);
        assertEquals(string(R.string.pwd_and_confirm_pwd_not_same), text(R.id.tv_set_share_again_pwd_error_tip, host));
        // Clearing the confirmation and submitting shows the style error, not the mismatch, under
        // the second field.
        type(R.id.et_set_share_again_pwd, "", host);
        host.click(R.id.btn_set_share_pwd_submit);
        assertEquals(string(R.string.pwd_style_error), text(R.id.tv_set_share_again_pwd_error_tip, host));

        type(R.id.et_set_share_again_pwd, "share456", host);
        // A matching pair sets the tip to the null_string resource.
        assertEquals(string(R.string.null_string), text(R.id.tv_set_share_again_pwd_error_tip, host));
        host.click(R.id.btn_set_share_pwd_submit).until(UserCenterActivity.class);
        assertEquals("share456", StubServer.account("alice").get("sharePass"));
        host.loaded();

        // Logging in with the share password instead of alice123 must also reach the main screen.
        host = login("alice", "share456");
        // The main screen's intent must carry 202 in its code extra; the default 0 makes a missing
        // extra fail.
        assertEquals(202, host.top().getIntent().getIntExtra("code", 0));
    }

    @Test
    public void anInnerSpaceStaysAndOuterSpacesGoWithoutHanging() {
        // Starts each screen directly, with no login, since only the field contents are checked.
        AppHost host = AppHost.start(FoundPwdActivity.class);
        type(R.id.et_found_pwd_username, "ali ce", host);
        assertEquals("ali ce", text(R.id.et_found_pwd_username, host));
        // Leading and trailing spaces are dropped from what was typed, " alice " becoming alice,
        // while the inner space of "ali ce" stays.
        type(R.id.et_found_pwd_username, " alice ", host);
        assertEquals("alice", text(R.id.et_found_pwd_username, host));
        type(R.id.et_found_pwd_pwd, "new pass1", host);
        type(R.id.et_found_pwd_again_pwd, "new pass1", host);
        assertEquals("new pass1", text(R.id.et_found_pwd_again_pwd, host));

        host = AppHost.start(ResetPwdActivity.class);
        type(R.id.et_reset_pwd_pwd, "re set123", host);
        // The leading space in the confirmation is stripped, leaving it equal to the first field.
        type(R.id.et_reset_pwd_again_pwd, " re set123", host);
        assertEquals("re set123", text(R.id.et_reset_pwd_pwd, host));
        assertEquals("re set123", text(R.id.et_reset_pwd_again_pwd, host));

        host = AppHost.start(SetSharePwdActivity.class);
        type(R.id.et_set_share_pwd, "sha re456", host);
        type(R.id.et_set_share_again_pwd, "sha re456 ", host);
        assertEquals("sha re456", text(R.id.et_set_share_pwd, host));
        assertEquals("sha re456", text(R.id.et_set_share_again_pwd, host));
    }
}
