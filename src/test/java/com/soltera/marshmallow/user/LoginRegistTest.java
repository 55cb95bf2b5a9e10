/*
 * Tests the login and registration screens through AppHost and the UserSteps helpers (type, tap,
 * text, toast, string, sendCode, login). Each submit stops at its first failing check and shows a
 * toast, so the validation tests correct one field at a time and assert the next message.
 * StubServer holds the accounts and the SMS codes it was asked to send; lastSmsCode gives a test
 * the code to type, and null when none was sent.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.util.ConfigPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Logging in and registering. */
@RunWith(RobolectricTestRunner.class)
public class LoginRegistTest {
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    @Test
    public void registeredAccountLogsInAndReachesMain() {
        // login goes through the login screen and returns a host with MainActivity on top.
        AppHost host = login("alice", "alice123");
        MainActivity main = (MainActivity) host.top();
        // The login result code travels as an intent extra; the default of 0 makes a missing extra
        // fail.
        assertEquals(200, main.getIntent().getIntExtra("code", 0));
        // the gateway's token was turned into the merchant's auth before the login
        assertEquals(1, AuthCache.get().merchantId);
        // The username is stored after a successful login.
        assertEquals("alice", ConfigPrefs.getInstance().getString("username", ""));
    }

    @Test
    public void loginRefusesEmptyFieldsBadPasswordsAndShowsTheServersMessage() {
        AppHost host = AppHost.start(LoginActivity.class);
        // Empty fields are checked first, in order: name, then password.
        host.click(R.id.btn_login_commit);
        assertEquals(string(R.string.username_not_null), toast());

        // spaces typed into the name are taken out at once
        type(R.id.et_login_user, "ali ce", host);
        // The space is removed while typing, so the field already reads "alice".
        assertEquals("alice", text(R.id.et_login_user, host));
        tap(R.id.btn_login_commit, host);
        assertEquals(string(R.string.pwd_not_null), toast());

        type(R.id.et_login_password, "abc", host);
        tap(R.id.btn_login_commit, host);
        // "abc" is refused by the password style check, not by the server.
        assertEquals(string(R.string.pwd_style_error), toast());

        type(R.id.et_login_password, "wrong123", host);
        // "wrong123" passes the style check, so it reaches the server; the test waits for the
        // server's message.
        tap(R.id.btn_login_commit, host).until("the server's answer", () -> "用户名或密码错误".equals(toast()));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void eyeShowsThePasswordOnTheFirstTapAndIsRemembered() {
        AppHost host = AppHost.start(LoginActivity.class);
        EditText password = host.top().findViewById(R.id.et_login_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // The first tap already shows the password.
        host.click(R.id.iv_login_eye);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);

        // the next login screen opens the way this one was left
        host = AppHost.start(LoginActivity.class);
        password = host.top().findViewById(R.id.et_login_password);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        host.click(R.id.iv_login_eye);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void withoutNetworkTheRememberedAccountEntersOffline() {
        // A successful login first, so that account is remembered.
        login("alice", "alice123");
        AppHost host = AppHost.start(LoginActivity.class);
        assertEquals("alice", text(R.id.et_login_user, host));
        // The network is turned off after the screen is open.
        AppHost.network(false);

        // another password than the remembered one does not enter
        type(R.id.et_login_password, "alice999", host);
        // Offline, a password other than the remembered one gets the net_error toast and stays on
        // login.
        tap(R.id.btn_login_commit, host).until("the no-network answer", () -> string(R.string.net_error).equals(toast()));
        assertTrue(host.top() instanceof LoginActivity);

        // The remembered password enters offline and shows the success toast.
        type(R.id.et_login_password, "alice123", host);
        tap(R.id.btn_login_commit, host).until(MainActivity.class);
        assertTrue(ShadowToast.showedToast(string(R.string.login_success_tip)));
    }

    @Test
    public void newAccountRegistersWithTheSmsCodeAndLogsIn() {
        AppHost host = AppHost.start(LoginActivity.class);
        // click returns the host, so until can follow it directly.
        host.click(R.id.tv_login_regist).until(RegistActivity.class);
        type(R.id.et_regist_phone, "13900001111", host);
        type(R.id.et_regist_username, "carol", host);
        // Once the code has been sent, the phone field is disabled so the number cannot change.
        sendCode(R.id.btn_regist_send_vcode, host);
        assertFalse(host.top().findViewById(R.id.et_regist_phone).isEnabled());

        // Types the code StubServer recorded for that number.
        type(R.id.et_regist_vcode, StubServer.lastSmsCode("13900001111"), host);
        type(R.id.et_regist_pwd, "carol123", host);
        // The agreement must be ticked, or submit is refused.
        host.click(R.id.iv_register_agree_agreement);
        tap(R.id.btn_regist_submit, host).until(LoginActivity.class);
        // After registering, login is filled with the new name and an empty password.
        assertEquals("carol", text(R.id.et_login_user, host));
        assertEquals("", text(R.id.et_login_password, host));

        type(R.id.et_login_password, "carol123", host);
        tap(R.id.btn_login_commit, host).until(MainActivity.class);
        // StubServer stores the registered phone on the new account.
        assertEquals("13900001111", StubServer.account("carol").get("phone"));
    }

    @Test
    public void registerRefusesBadPhoneNameCodeAndUntickedAgreement() {
        AppHost host = AppHost.start(RegistActivity.class);
        // The other fields are valid, so only the phone number is refused first.
        type(R.id.et_regist_phone, "12345678901", host);
        type(R.id.et_regist_username, "carol", host);
        type(R.id.et_regist_vcode, "123456", host);
        type(R.id.et_regist_pwd, "carol123", host);
        tap(R.id.btn_regist_submit, host);
        assertEquals(string(R.string.phone_style_error), toast());

        type(R.id.et_regist_phone, "13900001111", host);
        // A name starting with an underscore fails the username style check.
        type(R.id.et_regist_username, "_carol", host);
        tap(R.id.btn_regist_submit, host);
        assertEquals(string(R.string.username_style_error), toast());

        type(R.id.et_regist_username, "carol", host);
        // A three-digit code fails the code style check.
        type(R.id.et_regist_vcode, "123", host);
        tap(R.id.btn_regist_submit, host);
        assertEquals(string(R.string.vcode_style_error), toast());

        type(R.id.et_regist_vcode, "123456", host);
        tap(R.id.btn_regist_submit, host);
        // Every field is now valid; only the unticked agreement remains.
        assertEquals(string(R.string.regist_please_agree_net_des), toast());

        // a name that is a phone number must be the phone being registered: no code is sent
        type(R.id.et_regist_username, "13900002222", host);
        // run(300) gives the refusal time to show.
        tap(R.id.btn_regist_send_vcode, host).run(300);
        assertEquals(string(R.string.regist_top_error_tip), toast());
        // No code was recorded for the number being registered.
        assertNull(StubServer.lastSmsCode("13900001111"));
    }
}
