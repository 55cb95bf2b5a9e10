/*
 * Runs a three-step password recovery screen: find the account by username or phone, send and
 * check an SMS code, then set a new password entered twice. A single submit button is routed by
 * the step field, and step moves forward only when the server answers with code 200. Each server
 * call is built with RequestBuilder, tagged with a flag from 1 to 4 and loaded by DataLoader.
 * Results come back through the four onResult overloads, which share the progress dialog. The
 * account found in step one supplies the userId for every later request, so sending, checking and
 * resetting depend on that search having succeeded first.
 */
package com.soltera.marshmallow.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.regist.VcodeBean;
import com.soltera.marshmallow.bean.user.UserAccountBean;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ui.ViewBackgroundUtils;
import com.soltera.marshmallow.view.time.TimeButton;
import com.soltera.marshmallow.view.toast.ToastUtils;

import okhttp3.Request;

/**
 * 忘记密码
 */
public class FoundPwdActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
        HttpCallback {

    /**
     * Inputs for all three steps live in one layout, and goToStepTwo and goToStepThree switch
     * which container is visible. Each input has an icon that onFocusChange swaps between normal
     * and selected images.
     */
    private EditText usernameInput, vcodeInput, passwordInput, againPasswordInput;
    private Button submitButton;
    private ImageView usernameIcon, vcodeIcon, passwordIcon, againPasswordIcon;
    private TimeButton sendVcodeButton;
    private LinearLayout containerOne, containerTwo, containerThree;
    private TextView stepOneTitle, stepTwoTitle, stepThreeTitle, stepTwoTips;
    private View stepOneLine, stepTwoLine, stepThreeLine;

    /**
     * Current step, from 1 to 3; only goToStepTwo and goToStepThree change it, each adding one, so
     * it never goes back.
     */
    private int step = 1;
    /**
     * Trimmed values captured when submit is pressed; the request methods read these fields rather
     * than the inputs, so they hold what was last submitted.
     */
    private String username, vcode, password, confirmPassword;
    /**
     * Set from the step-one response; its userId is sent with the code request, the code check and
     * the reset.
     */
    private UserAccountBean userAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_found_pwd);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        stepOneTitle = (TextView) findViewById(R.id.tv_found_pwd_one_title);
        stepOneLine = findViewById(R.id.view_found_pwd_one_line);

        stepTwoTitle = (TextView) findViewById(R.id.tv_found_pwd_two_title);
        stepTwoLine = findViewById(R.id.view_found_pwd_two_line);

        stepThreeTitle = (TextView) findViewById(R.id.tv_found_pwd_three_title);
        stepThreeLine = findViewById(R.id.view_found_pwd_three_line);

        usernameInput = (EditText) findViewById(R.id.et_found_pwd_username);
        usernameIcon = (ImageView) findViewById(R.id.iv_found_pwd_username);

        stepTwoTips = (TextView) findViewById(R.id.tv_found_pwd_two_tips);
        sendVcodeButton = (TimeButton) findViewById(R.id.btn_found_pwd_send_vcode);
        vcodeInput = (EditText) findViewById(R.id.et_found_pwd_vcode);
        vcodeIcon = (ImageView) findViewById(R.id.iv_found_pwd_vcode);
        containerTwo = (LinearLayout) findViewById(R.id.ll_found_pwd_container_two);

        passwordInput = (EditText) findViewById(R.id.et_found_pwd_pwd);
        passwordIcon = (ImageView) findViewById(R.id.iv_found_pwd_pwd);
        againPasswordInput = (EditText) findViewById(R.id.et_found_pwd_again_pwd);
        againPasswordIcon = (ImageView) findViewById(R.id.iv_found_pwd_again_pwd);
        containerThree = (LinearLayout) findViewById(R.id.ll_found_pwd_container_three);

        submitButton = (Button) findViewById(R.id.btn_found_pwd_submit);
        containerOne = (LinearLayout) findViewById(R.id.ll_found_pwd_container_one);
    }

    @Override
    protected void initData() {
        super.initData();
        centerTitleText.setText(AppUtils.getString(R.string.found_pwd_title));
        rightTitleLayout.setVisibility(View.GONE);
        usernameInput.requestFocus();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        sendVcodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        addInputWatcher(usernameInput);
        addInputWatcher(vcodeInput);
        addInputWatcher(passwordInput);
        addInputWatcher(againPasswordInput);

        usernameInput.setOnFocusChangeListener(this);
        vcodeInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
        againPasswordInput.setOnFocusChangeListener(this);
    }

    /**
     * Adds one anonymous watcher per field; editText is final so the watcher can read its id and
     * send each change to the matching handler.
     */
    public void addInputWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes the full current text, not only the changed part, so the handlers can
                // trim the whole value.
                String content = s.toString();
                switch (editText.getId()) {
                    case R.id.et_found_pwd_username:
                        onUsernameChanged(content);
                        break;
                    case R.id.et_found_pwd_vcode:
                        onVcodeChanged(content);
                        break;
                    case R.id.et_found_pwd_pwd:
                        onPasswordChanged(content);
                        break;
                    case R.id.et_found_pwd_again_pwd:
                        onAgainPasswordChanged(content);
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 用户名文本变化
     */
    private void onUsernameChanged(String content) {
        // Rewrites the field only when it has leading or trailing spaces; a space inside, as in "a
        // b", equals its trim and is kept. Example: " bob" becomes "bob" with the cursor at 3. The
        // setText call fires this watcher again with the trimmed text, which fails the check, so
        // it does not loop.
        if (content.contains(" ") && !content.equals(content.trim())) {
            usernameInput.setText(content.trim());
            usernameInput.setSelection(content.trim().length());
        }
        // Any edit puts back the focus background, clearing the error shape that a failed submit
        // may have set.
        ViewBackgroundUtils.setBackground(usernameInput, R.drawable.custom_editext_focus_shape);
    }

    /**
     * 验证码文本变化
     */
    private void onVcodeChanged(String content) {
        // The code is not trimmed while typing; submitVcode trims it before validation.
        ViewBackgroundUtils.setBackground(vcodeInput, R.drawable.custom_editext_focus_shape);
    }

    /**
     * 密码文本变化
     */
    private void onPasswordChanged(String content) {
        // Same trim-on-edit rule as the username, so a password cannot begin or end with spaces.
        if (content.contains(" ") && !content.equals(content.trim())) {
            passwordInput.setText(content.trim());
            passwordInput.setSelection(content.trim().length());
        }
        ViewBackgroundUtils.setBackground(passwordInput, R.drawable.custom_editext_focus_shape);
    }

    /**
     * 确认密码文本变化
     */
    private void onAgainPasswordChanged(String content) {
        // Trimmed the same way as the first password, so the equality check in submitPassword
        // compares like with like.
        if (content.contains(" ") && !content.equals(content.trim())) {
            againPasswordInput.setText(content.trim());
            againPasswordInput.setSelection(content.trim().length());
        }
        ViewBackgroundUtils.setBackground(againPasswordInput, R.drawable.custom_editext_focus_shape);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.et_found_pwd_username:
                if (hasFocus) {
                    usernameIcon.setImageResource(R.mipmap.input_user_icon_selected);
                    ViewBackgroundUtils.setBackground(usernameInput, R.drawable.custom_editext_focus_shape);
                } else {
                    usernameIcon.setImageResource(R.mipmap.input_user_icon);
                    ViewBackgroundUtils.setBackground(usernameInput, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_found_pwd_vcode:
                if (hasFocus) {
                    vcodeIcon.setImageResource(R.mipmap.input_code_select);
                    ViewBackgroundUtils.setBackground(vcodeInput, R.drawable.custom_editext_focus_shape);
                } else {
                    vcodeIcon.setImageResource(R.mipmap.input_code);
                    ViewBackgroundUtils.setBackground(vcodeInput, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_found_pwd_pwd:
                if (hasFocus) {
                    passwordIcon.setImageResource(R.mipmap.input_password_icon_select);
                    ViewBackgroundUtils.setBackground(passwordInput, R.drawable.custom_editext_focus_shape);
                } else {
                    passwordIcon.setImageResource(R.mipmap.input_password_icon);
                    ViewBackgroundUtils.setBackground(passwordInput, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_found_pwd_again_pwd:
                if (hasFocus) {
                    againPasswordIcon.setImageResource(R.mipmap.input_password_icon_select);
                    ViewBackgroundUtils.setBackground(againPasswordInput, R.drawable.custom_editext_focus_shape);
                } else {
                    againPasswordIcon.setImageResource(R.mipmap.input_password_icon);
                    ViewBackgroundUtils.setBackground(againPasswordInput, R.drawable.custom_editext_normal_shape);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first, then only the send-code and submit buttons are
        // handled here; other ids fall through.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_found_pwd_send_vcode:
                sendVcode();
                break;
            case R.id.btn_found_pwd_submit:
                onSubmit();
                break;
        }
    }

    private void sendVcode() {
        requestVcode();
    }

    private void onSubmit() {
        // Any step value outside 1 to 3 makes submit do nothing.
        if (step == 1) {
            submitUsername();
        } else if (step == 2) {
            submitVcode();
        } else if (step == 3) {
            submitPassword();
        }
    }

    /**
     * 提交用户名
     */
    private void submitUsername() {
        // Trimming before the empty check means input made only of spaces is rejected like empty
        // input.
        username = usernameInput.getText().toString().trim();
        if (!TextUtils.isEmpty(username)) {
            requestAccountSearch();
        } else {
            ToastUtils.show(getString(R.string.username_or_phone_not_null), Toast.LENGTH_LONG);
            ViewBackgroundUtils.setBackground(usernameInput, R.drawable.custom_editext_error_shape);
        }
    }

    /**
     * 提交验证码
     */
    private void submitVcode() {
        vcode = vcodeInput.getText().toString().trim();
        // The format check is done locally by CommonUtils; only a code that passes it is sent to
        // the server.
        if (CommonUtils.isValidVerifyCode(vcode)) {
            checkVcode();
        } else {
            ToastUtils.show(getString(R.string.vcode_style_error), Toast.LENGTH_LONG);
            ViewBackgroundUtils.setBackground(vcodeInput, R.drawable.custom_editext_error_shape);
        }
    }

    /**
     * 提交密码
     */
    private void submitPassword() {
        password = passwordInput.getText().toString().trim();
        confirmPassword = againPasswordInput.getText().toString().trim();
        // Both values must pass the format check before they are compared. If both fail, only the
        // first password's error is shown, because the else-if chain stops at the first failing
        // branch.
        if (CommonUtils.isValidPassword(password)
                && CommonUtils.isValidPassword(confirmPassword)) {
            if (password.equals(confirmPassword)) {
                resetPassword();
            } else {
                ToastUtils.show(getString(R.string.pwd_and_confirm_pwd_not_same), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(againPasswordInput, R.drawable.custom_editext_error_shape);
            }
        } else if (!CommonUtils.isValidPassword(password)) {
            ToastUtils.show(getString(R.string.pwd_style_error), Toast.LENGTH_LONG);
            ViewBackgroundUtils.setBackground(passwordInput, R.drawable.custom_editext_error_shape);
        } else if (!CommonUtils.isValidPassword(confirmPassword)) {
            ToastUtils.show(getString(R.string.pwd_again_style_error), Toast.LENGTH_LONG);
            ViewBackgroundUtils.setBackground(againPasswordInput, R.drawable.custom_editext_error_shape);
        }
    }

    /**
     * 查询账号
     */
    private void requestAccountSearch() {
        // Each of the four request methods builds its request the same way; only the flag, the
        // path and the parameters differ.
        RequestBuilder builder = RequestBuilder.create(this);
        // The flag value is passed back to the callbacks and picks the branch in onResult(Object, int).
        // 1 is the account search, 2 sends the code, 3 checks the code and 4 resets the password.
        builder.setFlag(1).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        // With no cached config the path alone becomes the URL; otherwise it is prefixed with the
        // configured upservice domain.
        ConfigBean configBean = ConfigCache.get();
        if (null == configBean) {
            sb.append("/uup/user/account/search");
        } else {
            sb.append(configBean.domain.upservice).append("/uup/user/account/search");
        }
        // The search key is the trimmed text from step one, which may be a username or a phone
        // number.
        builder.setUrl(sb.toString()).addParam("key", username);
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 请求验证码
     */
    private void requestVcode() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(2).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (null == configBean) {
            sb.append("/uup/captcha/find_pass/sms");
        } else {
            sb.append(configBean.domain.upservice).append("/uup/captcha/find_pass/sms");
        }
        builder.setUrl(sb.toString())
                .addParam("userId", userAccount.userId);
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 验证验证码
     */
    private void checkVcode() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(3).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (null == configBean) {
            sb.append("/uup/captcha/findPassSms/check");
        } else {
            sb.append(configBean.domain.upservice).append("/uup/captcha/findPassSms/check");
        }
        builder.setUrl(sb.toString())
                .addParam("userId", userAccount.userId)
                .addParam("captcha", vcode);
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 重置密码
     */
    private void resetPassword() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(4).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (null == configBean) {
            sb.append("/uup/pass/resetBySms");
        } else {
            sb.append(configBean.domain.upservice).append("/uup/pass/resetBySms");
        }
        builder.setUrl(sb.toString())
                .addParam("userId", userAccount.userId)
                .addParam("pass", password);
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * The progress dialog shown here is dismissed in onResult(Object, int), onResult(int, int) and
     * onResult(int), so it closes on every outcome.
     */
    @Override
    public void onResult(Request request, int flag) {
        // 显示对话框
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object response, int flag) {
        dismissProgressDialog(); // 关闭对话框
        // The cast requires every response routed here to be a BaseBean; data holds the JSON body
        // that some branches parse further.
        BaseBean baseBean = (BaseBean) response;
        String data = baseBean.data;

        if (flag == 1) {
            Logger.log("main", "by_phone_or_username::" + data);
            if (baseBean.code == 200) {
                // Parses the account and builds the step-two hint from the masked username and
                // masked phone, with the two tip strings around the phone.
                userAccount = JSON.parseObject(data, UserAccountBean.class);
                StringBuilder sb = new StringBuilder();
                sb.append(CommonUtils.maskUserName(userAccount.username))
                        .append(AppUtils.getString(R.string.found_pwd_your_phone_before_tip))
                        .append(CommonUtils.maskPhone(userAccount.phone))
                        .append(AppUtils.getString(R.string.found_pwd_your_phone_after_tip));
                stepTwoTips.setText(sb.toString());
                // Advances only after the hint is set, so step two opens with the right masked
                // phone.
                goToStepTwo();
            } else {
                ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            if (baseBean.code == 200) {
                VcodeBean vcodeBean = JSON.parseObject(baseBean.data, VcodeBean.class);
                // The countdown starts only when the server confirms the code was sent; a failure
                // just shows the message.
                sendVcodeButton.setAllTime(120L); // 设置倒计时时长
                sendVcodeButton.start(sendVcodeButton); // 开始倒计时
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
        } else if (flag == 3) {
            // Runs for every flag-3 response, success or not; the two failure callbacks also reset
            // it for flag 3, so every check outcome resets the button.
            sendVcodeButton.reset();
            if (baseBean.code == 200) {
                goToStepThree();
            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
        } else if (flag == 4) {
            if (baseBean.code == 200) {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
                // On a successful reset the screen closes after showing the server's message.
                finish();
            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
        }

    }

    @Override
    public void onResult(int responseCode, int flag) {
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
        if (flag == 3) {
            sendVcodeButton.reset();
        }
    }

    @Override
    public void onResult(int flag) {
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        if (flag == 3) {
            sendVcodeButton.reset();
        }
    }

    /**
     * 进入第二步
     */
    private void goToStepTwo() {
        // Moves step from 1 to 2, greys step one's title and line, marks step two blue, and swaps
        // container one for container two.
        step++;
        stepOneTitle.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
        stepOneLine.setBackgroundColor(AppUtils.getColor(R.color.stroke_bg));
        containerOne.setVisibility(View.GONE);
        stepTwoTitle.setTextColor(AppUtils.getColor(R.color.comm_blue));
        stepTwoLine.setBackgroundColor(AppUtils.getColor(R.color.comm_blue));
        containerTwo.setVisibility(View.VISIBLE);
        // Focus goes to the code input so its focus handler shows the selected icon right away.
        vcodeInput.requestFocus();
    }

    /**
     * 进入第三步
     */
    private void goToStepThree() {
        // Moves step from 2 to 3; the submit button's label changes because the next press sends
        // the final reset.
        step++;
        submitButton.setText(AppUtils.getString(R.string.found_pwd_submit));
        stepTwoTitle.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
        stepTwoLine.setBackgroundColor(AppUtils.getColor(R.color.stroke_bg));
        containerTwo.setVisibility(View.GONE);
        stepThreeTitle.setTextColor(AppUtils.getColor(R.color.comm_blue));
        stepThreeLine.setBackgroundColor(AppUtils.getColor(R.color.comm_blue));
        containerThree.setVisibility(View.VISIBLE);
        passwordInput.requestFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the countdown button when the screen is destroyed, after the base class has
        // done its own cleanup.
        sendVcodeButton.release();
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // The base class reports network changes; this screen only toggles the tip bar, shown
        // while offline and hidden when the network returns.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }

}
