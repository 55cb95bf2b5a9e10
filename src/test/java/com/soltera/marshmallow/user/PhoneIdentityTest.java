/*
 * Exercises the phone and identity screens through the app's own activities: the live checks of
 * the bind-phone form, changing alice's bound phone with a code sent to the new number, and bob's
 * identity submission with two card photos. Errors show either as tip text under a field or as
 * toasts, and each step waits with until where the app answers later. Outcomes are checked on the
 * stub server's account records and on the user center's status views.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The bind phone form, changing the bound phone and the identity audit. */
@RunWith(RobolectricTestRunner.class)
public class PhoneIdentityTest {
    /**
     * Wraps every test, so alice's phone and bob's audit state are expected as the stub server
     * first holds them.
     */
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    @Test
    public void bindPhoneFormChecksPhoneAndCodeAsTyped() {
        AppHost host = AppHost.start(BindPhoneActivity.class);
        // Pressing send with an empty phone fills the phone tip.
        host.click(R.id.btn_bind_phone_send_vcode);
        assertEquals(string(R.string.phone_not_null), text(R.id.tv_bind_phone_phone_error_tip, host));

        type(R.id.et_bind_phone_phone, "1381234", host);
        // Seven digits fail on length first.
        assertEquals(string(R.string.phone_limit_length), text(R.id.tv_bind_phone_phone_error_tip, host));
        type(R.id.et_bind_phone_phone, "12345678901", host);
        // Eleven digits still fail when the number itself is rejected, so the check is more than a
        // length count.
        assertEquals(string(R.string.phone_style_error), text(R.id.tv_bind_phone_phone_error_tip, host));
        type(R.id.et_bind_phone_vcode, "12", host);
        assertEquals(string(R.string.vcode_style_error), text(R.id.tv_bind_phone_vcode_error_tip, host));
        type(R.id.et_bind_phone_vcode, "", host);
        assertEquals(string(R.string.pwd_not_null), text(R.id.tv_bind_phone_vcode_error_tip, host));

        type(R.id.et_bind_phone_phone, "13912345678", host);
        type(R.id.et_bind_phone_vcode, "1234", host);
        // With both fields valid, each tip is set to null_string.
        assertEquals(string(R.string.null_string), text(R.id.tv_bind_phone_phone_error_tip, host));
        assertEquals(string(R.string.null_string), text(R.id.tv_bind_phone_vcode_error_tip, host));
        // run(300) lets the app work after both clicks, and the assertNull pins down that no code
        // reached the stub server for 13912345678.
        host.click(R.id.btn_bind_phone_send_vcode).click(R.id.btn_bind_phone_submit).run(300);
        assertEquals(string(R.string.null_string), text(R.id.tv_bind_phone_phone_error_tip, host));
        assertNull(StubServer.lastSmsCode("13912345678"));

        // Both fields are made invalid again and submit re-checks them, filling both tips at once.
        type(R.id.et_bind_phone_vcode, "12", host);
        type(R.id.et_bind_phone_phone, "1391234567", host);
        host.click(R.id.btn_bind_phone_submit);
        assertEquals(string(R.string.phone_style_error), text(R.id.tv_bind_phone_phone_error_tip, host));
        assertEquals(string(R.string.vcode_style_error), text(R.id.tv_bind_phone_vcode_error_tip, host));
    }

    @Test
    public void boundPhoneChangesWithTheCodeSentToTheNewPhone() {
        AppHost host = login("alice", "alice123");
        host.click(R.id.rl_main_private_user_center).until(UserCenterActivity.class);
        // Waits until the user center shows alice's masked phone before opening the change screen.
        host.until("the account", () -> "138****5678".equals(text(R.id.tv_user_center_phone, host)));
        host.click(R.id.rl_user_center_phone).until(BindNewPhoneActivity.class);
        assertTrue(text(R.id.tv_repeat_bind_new_phone_top_tip, host).contains("138****5678"));

        // A ten-digit old phone is rejected on send with a toast, unlike the tip text of the bind
        // form.
        type(R.id.et_repeat_bind_old_phone, "1381234567", host);
        type(R.id.et_repeat_bind_new_phone, "13900003333", host);
        // tap waits past the double-tap guard, as the same button is pressed again just below.
        tap(R.id.btn_repeat_bind_new_phone_send_vcode, host);
        assertEquals(string(R.string.phone_style_error), toast());

        type(R.id.et_repeat_bind_old_phone, "13812345678", host);
        // With the correct old phone the send goes through, and sendCode waits until the button
        // disables for its countdown.
        sendCode(R.id.btn_repeat_bind_new_phone_send_vcode, host);
        type(R.id.et_repeat_bind_new_phone_vcode, "123", host);
        tap(R.id.btn_repeat_bind_new_phone_submit, host);
        assertEquals(string(R.string.vcode_style_error), toast());

        // The code is the one the stub server recorded for the new number 13900003333, not for the
        // old phone.
        type(R.id.et_repeat_bind_new_phone_vcode, StubServer.lastSmsCode("13900003333"), host);
        tap(R.id.btn_repeat_bind_new_phone_submit, host).until(UserCenterActivity.class);
        assertTrue(ShadowToast.showedToast(string(R.string.repeat_bind_phone_commit_success)));
        assertEquals("13900003333", StubServer.account("alice").get("phone"));
        // The user center masks the new phone the same way, 139****3333.
        host.until("the new phone", () -> "139****3333".equals(text(R.id.tv_user_center_phone, host)));
    }

    @Test
    public void identityIsSubmittedWithPhotosAndWaitsForAudit() throws Exception {
        // Permissions and the media store provider must be in place before any picture picker
        // opens.
        UserSteps.grantPictures();
        AppHost host = login("bob", "bob12345");
        host.click(R.id.rl_main_private_user_center).until(UserCenterActivity.class);
        ImageView state = host.top().findViewById(R.id.iv_user_center_top_identity_status);
        // The status view is polled until its drawable comes from identity_no, the state bob
        // starts in.
        host.until("bob's audit state", () -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.mipmap.identity_no);
        host.click(R.id.rl_user_center_really_name).until(BindCardIdActivity.class);
        assertEquals("bob", text(R.id.tv_bind_id_username, host));

        // A digit in the real name is rejected with the name toast.
        type(R.id.et_bind_id_real_name, "李4", host);
        type(R.id.et_bind_id_real_id, "11010119900307123X", host);
        host.click(R.id.btn_bind_id_bind);
        assertEquals(string(R.string.real_name_style_error), toast());
        type(R.id.et_bind_id_real_name, "李四", host);
        // Thirteen characters give the ID style error.
        type(R.id.et_bind_id_real_id, "1101011990030", host);
        host.click(R.id.btn_bind_id_bind);
        assertEquals(string(R.string.id_style_error), toast());

        // the front of the card from the gallery (cropped), the back with the camera
        tap(R.id.iv_bind_id_id_img, host);
        UserSteps.pickFromGallery(host);
        host.until("the first photo", () -> string(R.string.bind_card_submit_pic_success).equals(toast()));
        // Clears the toast record so the second wait cannot be met by the first photo's toast,
        // which has the same text.
        ShadowToast.reset();
        tap(R.id.iv_bind_id_id_img, host);
        UserSteps.takePhoto(host);
        host.until("the second photo", () -> string(R.string.bind_card_submit_pic_success).equals(toast()));

        // The ID field still holds the rejected thirteen characters, so the valid one is typed
        // again before binding.
        type(R.id.et_bind_id_real_id, "11010119900307123X", host);
        host.click(R.id.btn_bind_id_bind).until(UserCenterActivity.class);
        assertTrue(ShadowToast.showedToast(string(R.string.bind_card_submit_id_success)));
        // The audit state is read through Number so the check holds whatever numeric type the stub
        // stores; the user center then shows identity_wait.
        assertEquals(4, ((Number) StubServer.account("bob").get("auditState")).intValue());
        assertEquals("李四", StubServer.account("bob").get("realName"));
        ImageView waiting = host.top().findViewById(R.id.iv_user_center_top_identity_status);
        host.until("the waiting state", () -> shadowOf(waiting.getDrawable()).getCreatedFromResId() == R.mipmap.identity_wait);
    }
}
