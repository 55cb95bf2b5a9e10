/*
 * Covers the signed-in account screens: the user center's details, the avatar change with its
 * permission handling, clearing the cache, feedback with pictures, and a refund at one merchant
 * followed by its record. Tests drive the activities through UserSteps and AppHost, fake the
 * camera, gallery and crop apps with the picture helpers, and confirm results on screen and in the
 * stub server's accounts and lists. The private row helper finds a list row by the text of one of
 * its views.
 */
package com.soltera.marshmallow.user;

import static com.soltera.marshmallow.user.UserSteps.login;
import static com.soltera.marshmallow.user.UserSteps.string;
import static com.soltera.marshmallow.user.UserSteps.tap;
import static com.soltera.marshmallow.user.UserSteps.text;
import static com.soltera.marshmallow.user.UserSteps.toast;
import static com.soltera.marshmallow.user.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.soltera.marshmallow.AppHost;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.util.CommonUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

/** The user center, feedback and refunds. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
    /**
     * Wraps every test; the feedback and refunds lists read below are expected to start as the
     * stub server seeds them.
     */
    @Rule
    public final AppHost.EachTest eachTest = new AppHost.EachTest();

    @Test
    public void userCenterShowsTheAccountChangesTheAvatarAndClearsTheCache() throws Exception {
        AppHost host = login("alice", "alice123");
        // A file left in the app's cache directory makes the shown cache size non-zero and lets
        // the clear be checked by the file's deletion.
        File cached = new File(StoragePaths.cacheDir, "old-picture.png");
        UserSteps.picture(cached, 0xFF336699);
        host.click(R.id.rl_main_private_user_center).until(UserCenterActivity.class);
        host.until("the account", () -> "alice".equals(text(R.id.tv_center_title, host)));
        assertEquals("138****5678", text(R.id.tv_user_center_top_phone, host));
        // The ID row shows the account's ID masked by the app's own helper, so the test compares
        // against the same call.
        assertEquals(CommonUtils.maskIdCard("110101199003071234"), text(R.id.tv_user_center_id, host));

        // refusing the camera and storage keeps the picker closed
        Activity center = host.top();
        tap(R.id.iv_user_center_top_header, host);
        ShadowActivity.PermissionsRequest asked = shadowOf(center).getLastRequestedPermission();
        // One denied result is passed for each of the three permissions; the screen answers with a
        // toast and opens no picker.
        center.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(string(R.string.camera_not_use_reset), toast());

        // Granting now lets the next tap go straight to the picker.
        UserSteps.grantPictures();
        // The old avatar address is kept to show the upload replaced it.
        String oldHead = (String) StubServer.account("alice").get("headImg");
        tap(R.id.iv_user_center_top_header, host);
        UserSteps.takePhoto(host);
        host.until("the new avatar", () -> string(R.string.user_center_upload_header_success).equals(toast()));
        assertNotEquals(oldHead, StubServer.account("alice").get("headImg"));
        // the header shows the red photo taken, served back from where it was uploaded
        Bitmap shown = ((BitmapDrawable) ((ImageView) host.top().findViewById(R.id.iv_user_center_top_header)).getDrawable()).getBitmap();
        // takePhoto writes a plain red JPEG and compression shifts the channels slightly, so the
        // centre pixel is checked with margins: red above 0xF0, green and blue below 0x10.
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertTrue(Color.red(pixel) > 0xF0 && Color.green(pixel) < 0x10 && Color.blue(pixel) < 0x10);

        assertNotEquals("0KB", text(R.id.tv_user_center_cache_size, host));
        // The clear is checked right after the click: the size reads 0KB and the planted file is
        // gone.
        host.click(R.id.rl_user_center_cache);
        assertEquals("0KB", text(R.id.tv_user_center_cache_size, host));
        assertFalse(cached.exists());
    }

    @Test
    public void feedbackWithPicturesReachesTheServer() throws Exception {
        AppHost host = login("alice", "alice123");
        FeedBackActivity screen = host.click(R.id.iv_main_private_feedback).until(FeedBackActivity.class);
        // the screen asks for camera and storage as it opens; that grant opens no picker by itself
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        UserSteps.grantPictures();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Either no dialog was ever made or the latest one is not showing, so the grant opened no
        // picker.
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest == null || !latest.isShowing());
        host.click(R.id.btn_feedback_submit);
        assertEquals(string(R.string.feedback_not_write_des), toast());
        // The appended surrogate pair makes the text fail the no-emoji rule though it is not
        // empty.
        type(R.id.et_feedback_suggestion_content, "网速太慢\uD83D\uDE00", host);
        host.click(R.id.btn_feedback_submit);
        assertEquals(string(R.string.feedback_desc_no_emoji), toast());

        // The problem radio button is what later arrives as type "2".
        host.click(R.id.rb_feedback_problem);
        host.click(R.id.iv_feedback_upload_pic_one);
        UserSteps.pickFromGallery(host);
        // Filling slot one reveals slot two, and filling two reveals three.
        host.until("the second slot", () -> host.top().findViewById(R.id.iv_feedback_upload_pic_two).getVisibility() == View.VISIBLE);
        tap(R.id.iv_feedback_upload_pic_two, host);
        UserSteps.takePhoto(host);
        host.until("the third slot", () -> host.top().findViewById(R.id.iv_feedback_upload_pic_three).getVisibility() == View.VISIBLE);
        // a filled slot picked or shot again holds the new picture instead of a further one
        tap(R.id.iv_feedback_upload_pic_one, host);
        UserSteps.pickFromGallery(host);
        tap(R.id.iv_feedback_upload_pic_two, host);
        UserSteps.takePhoto(host);

        // The text is retyped without the emoji, and a phone is added.
        type(R.id.et_feedback_suggestion_content, "网速太慢", host);
        type(R.id.et_feedback_phone, "13812345678", host);
        // a send without network keeps the pictures for the next try
        AppHost.network(false);
        // The no-network toast is awaited before the network is switched back on.
        host.click(R.id.btn_feedback_submit).until("the no-network answer", () -> string(R.string.net_error).equals(toast()));
        AppHost.network(true);
        // Success returns to the main screen, which the wait checks by type.
        host.click(R.id.btn_feedback_submit).until("sent", () -> host.top() instanceof com.soltera.marshmallow.ui.activity.MainActivity);
        assertTrue(ShadowToast.showedToast(string(R.string.feedback_submit_success)));
        List<Object> feedback = StubServer.list("feedback");
        // Exactly one feedback is stored, so the offline attempt stored none, and it carries two
        // images because the re-picked slots replaced their pictures.
        assertEquals(1, feedback.size());
        JSONObject sent = (JSONObject) feedback.get(0);
        assertEquals("网速太慢", sent.getString("desc"));
        assertEquals("2", sent.getString("type"));
        assertEquals("alice", sent.getString("username"));
        assertEquals(2, sent.getJSONArray("images").size());
    }

    @Test
    public void refundTakesTheMoneyLeftAtAMerchantAndItsRecordShows() {
        AppHost host = login("alice", "alice123");
        host.click(R.id.rl_main_private_user_center).until(UserCenterActivity.class);
        host.click(R.id.rl_user_center_refounds).until(RefoundsActivity.class);
        ViewGroup merchants = host.top().findViewById(R.id.listview_refounds_merchant_extra);
        // The merchant list fills after a request; alice has two merchants and 55.00 in all.
        host.until("the merchants", () -> merchants.getChildCount() == 2);
        assertEquals(CommonUtils.formatMoney("55.00"), text(R.id.tv_refounds_account_extra, host));

        // The refund button in the named merchant's row opens the detail screen for that merchant.
        row(merchants, R.id.tv_refounds_merchant_name, "河畔咖啡").findViewById(R.id.tv_refounds_refounds).performClick();
        host.until(RefoundsDetailActivity.class);
        assertEquals("河畔咖啡", text(R.id.tv_center_title, host));
        assertEquals(CommonUtils.formatMoney("5.00"), text(R.id.tv_refounds_detail_money, host));
        // The form checks reason, then account, then real name, each failing with its own toast.
        host.click(R.id.btn_refounds_detail);
        assertEquals(string(R.string.refounds_detail_reason_error), toast());
        type(R.id.et_refounds_detail_reason, "不再使用", host);
        host.click(R.id.btn_refounds_detail);
        assertEquals(string(R.string.refounds_detail_input_account_error), toast());
        type(R.id.et_refounds_detail_zhifubao, "alice@example.com", host);
        host.click(R.id.btn_refounds_detail);
        assertEquals(string(R.string.refounds_detail_input_realname_error), toast());

        type(R.id.et_refounds_detail_zhifubao_realname, "张三", host);
        host.click(R.id.btn_refounds_detail).until(RefoundsActivity.class);
        // The stub server's balance for alice and 2 must now be zero, compared with a 0.001 delta
        // as a double.
        assertEquals(0.0, StubServer.balance("alice", 2), 0.001);

        ViewGroup records = host.top().findViewById(R.id.listview_refounds_records);
        // Waits for both lists to reload: the new record joins the one already there, and the
        // refunded merchant drops out.
        host.until("the new record", () -> records.getChildCount() == 2 && merchants.getChildCount() == 1);
        // Index 1 is the refund just applied, after the record the stub server already held.
        JSONObject applied = (JSONObject) StubServer.list("refunds").get(1);
        View row = row(records, R.id.tv_refounds_application_number, applied.getString("sn"));
        assertEquals(string(R.string.refounds_dealing), ((TextView) row.findViewById(R.id.tv_refounds_application_status)).getText().toString());
        row.performClick();
        host.until(RefoundsRecordDetailActivity.class);
        host.until("the detail", () -> applied.getString("sn").equals(text(R.id.tv_refounds_record_detail_number, host)));
        assertEquals(CommonUtils.formatMoney("5.00"), text(R.id.tv_refounds_record_detail_money, host));
        // The account shows with the real name in parentheses.
        assertEquals("alice@example.com(张三)", text(R.id.tv_refounds_record_detail_style, host));
        assertEquals("不再使用", text(R.id.tv_refounds_record_detail_reason, host));
        // A record still being processed hides its result section.
        assertEquals(View.GONE, host.top().findViewById(R.id.rl_refounds_record_detail_result).getVisibility());
    }

    /**
     * Scans the list's direct children and returns the first whose view with the given id shows
     * exactly the text; no match fails the test with an AssertionError, and a row without a
     * TextView of that id fails on the lookup or cast.
     */
    private static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
