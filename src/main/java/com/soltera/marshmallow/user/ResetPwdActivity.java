/*
 * Walks the signed-in user through a three-step password reset: a masked phone display, a
 * verification-code entry, then a new password typed twice. The step field decides what the single
 * submit button does. showVcodeStep and showPwdStep each add one to step, swap the visible step
 * container and recolour the step titles and lines. The send button posts a captcha request, and
 * the last step posts the typed code and password together, both keyed by the cached user's
 * userId. Replies arrive through the HttpCallback onResult overloads, which branch on the request
 * flag set when each request was built.
 */
package com.soltera.marshmallow.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.regist.VcodeBean;
import com.soltera.marshmallow.bean.user.SsoUserBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ui.ViewBackgroundUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.time.TimeButton;

import okhttp3.Request;

/**
 * 重置密码页
 */
public class ResetPwdActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, HttpCallback {

    // step: 1 phone, 2 vcode, 3 pwd
    private int step = 1;

    /**
     * Cached user read once in initData; only its phone is used from this copy, while both
     * requests read SsoUserCache again for the userId.
     */
    private SsoUserBean ssoUser;
    /**
     * Trimmed code saved by verifyVcode so that requestPasswordReset can send it as the captcha
     * parameter at step 3.
     */
    private String vcode;
    /**
     * Trimmed password and confirmation saved by verifyPassword; only pwd goes into the reset
     * request.
     */
    private String pwd;
    private String againPwd;

    // step 1 views
    private TextView titleOne;
    private View lineOne;
    private LinearLayout stepOneContainer;
    private EditText phoneEdit;
    private ImageView phoneIcon;
    private RelativeLayout phoneLayout;
    /**
     * Countdown button: started on a successful captcha reply, reset in onVcodeVerified and in
     * every flag-2 reply branch, and released in onDestroy.
     */
    private TimeButton sendVcodeButton;

    // step 2 views
    private TextView titleTwo;
    private View lineTwo;
    private LinearLayout stepTwoContainer;
    private EditText vcodeEdit;
    private ImageView vcodeIcon;

    // step 3 views
    private TextView titleThree;
    private View lineThree;
    private LinearLayout stepThreeContainer;
    private EditText pwdEdit;
    private ImageView pwdIcon;
    private EditText againPwdEdit;
    private ImageView againPwdIcon;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_pwd);

        // The order matters: initData writes into phoneEdit and setTitleClickListeners attaches to
        // the looked-up views, so both need initTitleViews to have filled the fields first.
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        titleOne = (TextView) findViewById(R.id.tv_reset_pwd_one_title);
        lineOne = findViewById(R.id.view_reset_pwd_one_line);

        titleTwo = (TextView) findViewById(R.id.tv_reset_pwd_two_title);
        lineTwo = findViewById(R.id.view_reset_pwd_two_line);

        titleThree = (TextView) findViewById(R.id.tv_reset_pwd_three_title);
        lineThree = findViewById(R.id.view_reset_pwd_three_line);

        phoneEdit = (EditText) findViewById(R.id.et_reset_pwd_phone);
        phoneIcon = (ImageView) findViewById(R.id.iv_reset_pwd_phone);
        phoneLayout = (RelativeLayout) findViewById(R.id.rl_reset_pwd_phone);
        sendVcodeButton = (TimeButton) findViewById(R.id.btn_reset_pwd_send_vcode);

        vcodeEdit = (EditText) findViewById(R.id.et_reset_pwd_vcode);
        vcodeIcon = (ImageView) findViewById(R.id.iv_reset_pwd_vcode);
        stepTwoContainer = (LinearLayout) findViewById(R.id.ll_reset_pwd_container_two);

        pwdEdit = (EditText) findViewById(R.id.et_reset_pwd_pwd);
        pwdIcon = (ImageView) findViewById(R.id.iv_reset_pwd_pwd);
        againPwdEdit = (EditText) findViewById(R.id.et_reset_pwd_again_pwd);
        againPwdIcon = (ImageView) findViewById(R.id.iv_reset_pwd_again_pwd);
        stepThreeContainer = (LinearLayout) findViewById(R.id.ll_reset_pwd_container_three);

        submitButton = (Button) findViewById(R.id.btn_reset_pwd_submit);
        stepOneContainer = (LinearLayout) findViewById(R.id.ll_reset_pwd_container_one);

    }

    @Override
    protected void initData() {
        super.initData();

        centerTitleText.setText(getString(R.string.reset_pwd_title));

        // Requires a cached user, since a null from SsoUserCache.get() would throw on
        // ssoUser.phone. The field shows the masked number, and no request reads phoneEdit back.
        ssoUser = SsoUserCache.get();
        String phone = CommonUtils.maskPhone(ssoUser.phone);
        phoneEdit.setText(phone);

    }


    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();

        // Both buttons share onClick, which dispatches on the view id.
        sendVcodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // edit watcher
        addWatcher(phoneEdit);
        addWatcher(vcodeEdit);
        addWatcher(pwdEdit);
        addWatcher(againPwdEdit);

        // listeners
        phoneEdit.setOnFocusChangeListener(this);
        vcodeEdit.setOnFocusChangeListener(this);
        pwdEdit.setOnFocusChangeListener(this);
        againPwdEdit.setOnFocusChangeListener(this);

    }

    /**
     * Gives each field its own watcher that routes on the field's id; an id outside the four cases
     * gets a watcher that does nothing. Only onTextChanged does work, receiving the whole current
     * text after each edit.
     */
    public void addWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                switch (editText.getId()) {
                    case R.id.et_reset_pwd_phone:
                        highlightPhone(str);
                        break;
                    case R.id.et_reset_pwd_vcode:
                        highlightVcode(str);
                        break;
                    case R.id.et_reset_pwd_pwd:
                        handlePwdChange(str);
                        break;
                    case R.id.et_reset_pwd_again_pwd:
                        handleAgainPwdChange(str);
                        break;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void highlightPhone(String str) {
        ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_focus_shape);
    }

    /**
     * The text is ignored: any edit replaces an error shape left by verifyVcode with the focus
     * shape, so the error marking goes away as soon as the user types.
     */
    private void highlightVcode(String str) {
        ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_focus_shape);
    }

    /**
     * Strips outer whitespace as it is typed, but only when the text holds a space: " abc" becomes
     * "abc" with the cursor at 3, while "a b" stays because it already equals its trim. setText
     * re-enters this handler with the trimmed text, which fails the check, so it recurses one
     * level only. The focus shape also clears an error shape from verifyPassword.
     */
    private void handlePwdChange(String str) {
        if (str.contains(" ") && !str.equals(str.trim())) {
            pwdEdit.setText(str.trim());
            pwdEdit.setSelection(str.trim().length());
        }

        ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_focus_shape);
    }

    /**
     * Same trimming rule as handlePwdChange, applied to the confirmation field.
     */
    private void handleAgainPwdChange(String str) {
        if (str.contains(" ") && !str.equals(str.trim())) {
            againPwdEdit.setText(str.trim());
            againPwdEdit.setSelection(str.trim().length());
        }

        ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_focus_shape);
    }

    /**
     * Gaining focus switches a field to its selected icon and the focus shape; losing it restores
     * the plain icon and normal shape, which also drops any error shape.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_reset_pwd_phone:
                if (hasFocus) {
                    phoneIcon.setImageResource(R.mipmap.input_user_icon_selected);
                    ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    phoneIcon.setImageResource(R.mipmap.input_user_icon);
                    ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_reset_pwd_vcode:
                if (hasFocus) {
                    vcodeIcon.setImageResource(R.mipmap.input_code_select);
                    ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    vcodeIcon.setImageResource(R.mipmap.input_code);
                    ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_reset_pwd_pwd:
                if (hasFocus) {
                    pwdIcon.setImageResource(R.mipmap.input_password_icon_select);
                    ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    pwdIcon.setImageResource(R.mipmap.input_password_icon);
                    ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_reset_pwd_again_pwd:
                if (hasFocus) {
                    againPwdIcon.setImageResource(R.mipmap.input_password_icon_select);
                    ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    againPwdIcon.setImageResource(R.mipmap.input_password_icon);
                    ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs before the id switch; ids other than the two buttons get no further
        // action here.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_reset_pwd_send_vcode:
                onSendVcodeClick();
                break;
            case R.id.btn_reset_pwd_submit:
                onSubmitClick();
                break;
        }
    }

    private void onSendVcodeClick() {
        // Needs no input check, because the request is keyed by the cached userId rather than by
        // the phone field.
        requestVcode();
    }

    private void onSubmitClick() {
        // One button serves all three steps; step picks the check, and any value outside 1 to 3
        // makes the click do nothing.
        if (step == 1) {
            advanceFromPhoneStep();
        } else if (step == 2) {
            verifyVcode();
        } else if (step == 3) {
            verifyPassword();
        }
    }

    // step 1
    private void advanceFromPhoneStep() {
        // Step 1 has no check: the phone field is only displayed, so submitting just moves on to
        // the code step.
        showVcodeStep();
    }

    // step 2
    private void verifyVcode() {
        // Only the code's format is checked here; the code itself is sent later as the captcha of
        // requestPasswordReset, so a well-formed code passes this step without any request.
        vcode = vcodeEdit.getText().toString().trim();
        boolean isFormatCorrect = CommonUtils.isValidVerifyCode(vcode);
        if (isFormatCorrect) {
            onVcodeVerified();
        } else {
            ToastUtils.show(getString(R.string.vcode_style_error), Toast.LENGTH_LONG);
            ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_error_shape);
        }
    }

    // step 3
    private void verifyPassword() {
        // Both values are trimmed before checking, matching the live trimming done by the
        // watchers.
        pwd = pwdEdit.getText().toString().trim();
        againPwd = againPwdEdit.getText().toString().trim();

        boolean isPwdCorrect = CommonUtils.isValidPassword(pwd);
        boolean isAgainPwdCorrect = CommonUtils.isValidPassword(againPwd);

        // Format is checked before equality. If both formats fail, only the first field's error
        // shows because of the else-if, and the confirmation's format error appears only once the
        // first field passes.
        if (isPwdCorrect && isAgainPwdCorrect) {
            if (pwd.equals(againPwd)) {
                requestPasswordReset();
            } else {
                ToastUtils.show(getString(R.string.pwd_and_confirm_pwd_not_same), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_error_shape);
            }

        } else {
            if (!isPwdCorrect) {
                ToastUtils.show(getString(R.string.pwd_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_error_shape);
            } else if (!isAgainPwdCorrect) {
                ToastUtils.show(getString(R.string.pwd_again_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_error_shape);
            }
        }

    }

    /**
     * Flag 1 routes the reply to the first branch of onResult(Object, int), which starts the countdown.
     */
    private void requestVcode() {
        RequestBuilder requestBuilder = RequestBuilder.create(this);
        requestBuilder.setFlag(1).setType(InfoType.POST_REQUEST);

        StringBuilder urlSB = new StringBuilder();
        // Without a cached config the URL is only the path; with one, domain.upservice is put in
        // front of "/uup/captcha/send".
        ConfigBean cb = ConfigCache.get();
        if (cb == null) {
            urlSB.append("/uup/captcha/send");
        } else {
            urlSB.append(cb.domain.upservice).append("/uup/captcha/send");
        }

        SsoUserBean ssoUserBean = SsoUserCache.get();
        // type is sent as the literal "1" alongside the userId read freshly from SsoUserCache.
        requestBuilder.setUrl(urlSB.toString()).addParam("type", "1").addParam("userId", ssoUserBean.userId);

        // DataLoader is given this activity as its callback, so the replies come back through the
        // onResult overloads below.
        DataLoader dataLoader = new DataLoader(this, requestBuilder.build());
        dataLoader.load();

    }

    // step 2
    private void onVcodeVerified() {
        // Stops any running countdown before leaving step 2; the flag-2 reply branch resets it the
        // same way before showPwdStep.
        sendVcodeButton.reset();
        showPwdStep();
    }

    // step 3
    private void requestPasswordReset() {
        RequestBuilder requestBuilder = RequestBuilder.create(this);
        // Flag 3 routes the reply to the branch of onResult(Object, int) that closes the page on
        // success.
        requestBuilder.setFlag(3).setType(InfoType.POST_REQUEST);

        StringBuilder urlSB = new StringBuilder();
        ConfigBean cb = ConfigCache.get();
        if (cb == null) {
            urlSB.append("/uup/ssoUser/reset/pass");
        } else {
            urlSB.append(cb.domain.upservice).append("/uup/ssoUser/reset/pass");
        }

        SsoUserBean ssoUserBean = SsoUserCache.get();
        // vcode is filled by verifyVcode before step 3 is reached through onVcodeVerified, and pwd
        // by verifyPassword just before this call.
        requestBuilder.setUrl(urlSB.toString()).addParam("captcha", vcode)
                .addParam("password", pwd).addParam("userId", ssoUserBean.userId);

        DataLoader dataLoader = new DataLoader(this, requestBuilder.build());
        dataLoader.load();
    }

    @Override
    public void onResult(Request request, int requestFlag) {
        // Only this overload opens the progress dialog, with a null argument; every other overload
        // closes it first.
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object response, int requestFlag) {
        dismissProgressDialog();

        // The reply is cast to BaseBean; code 200 means success, and desc is the toast text in
        // every branch.
        BaseBean baseBean = (BaseBean) response;

        if (requestFlag == 1) {
            if (baseBean.code == 200) {
                VcodeBean vcodeBean = JSON.parseObject(baseBean.data, VcodeBean.class);
                // The countdown starts only after the server accepts the send, with 120 given to
                // setAllTime before start.
                sendVcodeButton.setAllTime(120L);
                sendVcodeButton.start(sendVcodeButton);
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
        } else if (requestFlag == 2) {
            // Flag 2 always resets the countdown, then moves to the password step on code 200; any
            // other code keeps the user on step 2.
            sendVcodeButton.reset();

            if (baseBean.code == 200) {
                showPwdStep();
            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }

        } else if (requestFlag == 3) {
            if (baseBean.code == 200) {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
                // finish() closes the page only after a successful reset; a failure leaves step 3
                // open with its fields filled so the user can try again.
                finish();
            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onResult(int serverStatusCode, int requestFlag) {
        // Handles a reply that carries a server status code instead of a parsed body; for flag 2
        // it also resets the countdown, as the success path does.
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);

        if (requestFlag == 2) {
            sendVcodeButton.reset();
        }
    }

    @Override
    public void onResult(int requestFlag) {
        // Same cleanup as the server-status case, differing only in the message shown.
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);

        if (requestFlag == 2) {
            sendVcodeButton.reset();
        }
    }

    private void showVcodeStep() {
        // Adds one to step, so it fits only a call made at step 1. It greys step one's title and
        // line, hides that container, shows step two's, then focuses the code field so that
        // onFocusChange marks it.
        step++;
        titleOne.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
        lineOne.setBackgroundColor(AppUtils.getColor(R.color.stroke_bg));
        stepOneContainer.setVisibility(View.GONE);

        titleTwo.setTextColor(AppUtils.getColor(R.color.comm_blue));
        lineTwo.setBackgroundColor(AppUtils.getColor(R.color.comm_blue));
        stepTwoContainer.setVisibility(View.VISIBLE);

        vcodeEdit.requestFocus();
    }

    private void showPwdStep() {
        // Same pattern as showVcodeStep, moving from step 2 to 3; the submit text changes because
        // the same button now sends the reset request.
        step++;
        submitButton.setText(AppUtils.getString(R.string.reset_pwd_submit));

        titleTwo.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
        lineTwo.setBackgroundColor(AppUtils.getColor(R.color.stroke_bg));
        stepTwoContainer.setVisibility(View.GONE);

        titleThree.setTextColor(AppUtils.getColor(R.color.comm_blue));
        lineThree.setBackgroundColor(AppUtils.getColor(R.color.comm_blue));
        stepThreeContainer.setVisibility(View.VISIBLE);

        pwdEdit.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sendVcodeButton.release();
    }
}
