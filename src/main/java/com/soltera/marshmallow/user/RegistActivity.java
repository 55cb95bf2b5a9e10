/*
 * Drives a sign-up screen: it collects a phone number, username, SMS verification code and
 * password, asks the server for a code, then submits the registration and on success opens
 * LoginActivity with the username. Clicks go to sendVcode or submitRegist, which validate the
 * trimmed inputs, store them in the phone/username/vcode/password fields and call requestVcode
 * (flag 2) or requestRegist (flag 3). Those hand a POST request to DataLoader, whose results come
 * back through the HttpCallback onResult overloads and branch on the same flag. After a successful
 * code request the phone and username inputs stay locked until the countdown finishes or
 * registration fails.
 */
package com.soltera.marshmallow.user;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ui.ViewBackgroundUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.time.TimeButton;

import okhttp3.Request;

/**
 * * <p/>
 * <p/>
 * 录入 账号 密码 验证码
 * <p/>
 * 注册成功之后跳转登录界面
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener, HttpCallback {
    private TimeButton mSendVCodeTB;
    private Button mRegistSubBtn;
    private EditText mPhone, mNickName, mPassword, mVCode;

    private ImageView agreeIV, phoneIV, nickNameIV, vcodeIV, passwordIV;
    private TextView registAgreeTV;
    /**
     * Flipped by toggleAgree and set to true by the dialog's agree button; submitRegist will not
     * register while it is false.
     */
    private boolean isAgreeSelected = false;
    /**
     * Filled from the trimmed inputs in sendVcode and submitRegist. They are read by the request
     * builders and by onResult(Object, int) for the login hand-off.
     */
    private String phone, username, password, vcode;

    /**
     * Replaced by a new Dialog on every showAgreementDialog call.
     */
    private Dialog agreeDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        mPhone = (EditText) findViewById(R.id.et_regist_phone);
        phoneIV = (ImageView) findViewById(R.id.iv_regist_phone);
        mNickName = (EditText) findViewById(R.id.et_regist_username);
        nickNameIV = (ImageView) findViewById(R.id.iv_regist_username);
        mSendVCodeTB = (TimeButton) findViewById(R.id.btn_regist_send_vcode);
        mVCode = (EditText) findViewById(R.id.et_regist_vcode);
        vcodeIV = (ImageView) findViewById(R.id.iv_regist_vcode);
        mPassword = (EditText) findViewById(R.id.et_regist_pwd);
        passwordIV = (ImageView) findViewById(R.id.iv_regist_pwd);
        mRegistSubBtn = (Button) findViewById(R.id.btn_regist_submit);
        agreeIV = (ImageView) findViewById(R.id.iv_register_agree_agreement);
        registAgreeTV = (TextView) findViewById(R.id.tv_register_agree_agreement);
    }

    @Override
    protected void initData() {
        super.initData();
        // Sets the title text, hides the right title area and puts the cursor in the phone field
        // first.
        centerTitleText.setText(getString(R.string.regist_title));
        rightTitleLayout.setVisibility(View.GONE);
        mPhone.requestFocus();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        mSendVCodeTB.setOnClickListener(this);
        mRegistSubBtn.setOnClickListener(this);
        agreeIV.setOnClickListener(this);
        registAgreeTV.setOnClickListener(this);

        // Each watcher routes its changes by the id of the EditText it was attached to.
        addTextWatcher(mPhone);
        addTextWatcher(mNickName);
        addTextWatcher(mVCode);
        addTextWatcher(mPassword);

        // The four focus listeners below follow one pattern: on focus the icon and border switch
        // to the selected look, and on blur both return to normal.
        mPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phoneIV.setImageResource(R.mipmap.input_phone_icon_select);
                    ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_focus_shape);
                } else {
                    phoneIV.setImageResource(R.mipmap.input_phone_icon);
                    ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_normal_shape);
                }

            }
        });
        mNickName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    nickNameIV.setImageResource(R.mipmap.input_user_icon_selected);
                    ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_focus_shape);
                } else {
                    nickNameIV.setImageResource(R.mipmap.input_user_icon);
                    ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_normal_shape);
                }
            }
        });
        mVCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    vcodeIV.setImageResource(R.mipmap.input_code_select);
                    ViewBackgroundUtils.setBackground(mVCode, R.drawable.custom_editext_focus_shape);
                } else {
                    vcodeIV.setImageResource(R.mipmap.input_code);
                    ViewBackgroundUtils.setBackground(mVCode, R.drawable.custom_editext_normal_shape);
                }

            }
        });
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    passwordIV.setImageResource(R.mipmap.input_password_icon_select);
                    ViewBackgroundUtils.setBackground(mPassword, R.drawable.custom_editext_focus_shape);
                } else {
                    passwordIV.setImageResource(R.mipmap.input_password_icon);
                    ViewBackgroundUtils.setBackground(mPassword, R.drawable.custom_editext_normal_shape);
                }

            }
        });

        // When the code countdown ends, phone and username become editable again, undoing
        // disableInputs.
        mSendVCodeTB.setOnFinishListener(new TimeButton.OnFinishListener() {
            @Override
            public void onFinish() {
                enableInputs();
            }
        });
    }

    /**
     * Adds one anonymous watcher per field; only onTextChanged does work, and its switch uses the
     * captured editText's id, so an unknown id falls through to default and does nothing.
     */
    private void addTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                switch (editText.getId()) {
                    case R.id.et_regist_phone:
                        onPhoneChanged(content);
                        break;
                    case R.id.et_regist_username:
                        onUsernameChanged(content);
                        break;
                    case R.id.et_regist_vcode:
                        onVcodeChanged(content);
                        break;
                    case R.id.et_regist_pwd:
                        onPasswordChanged(content);
                        break;
                    default:

                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void onPhoneChanged(String content) {
        // Typing repaints the phone border with the focus shape, which replaces any error shape
        // left by validation, and resets the username border to normal.
        ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_focus_shape);
        ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_normal_shape);
    }

    private void onUsernameChanged(String content) {
        // only rewrite when trimming changes the text, otherwise setText re-triggers this watcher forever
        if (content.contains(" ") && !content.equals(content.trim())) {
            // setText fires this watcher again once with the trimmed text, which then fails the
            // condition and stops.
            mNickName.setText(content.trim());
            mNickName.setSelection(content.trim().length());
        }
        ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_focus_shape);
        ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_normal_shape);
    }

    private void onVcodeChanged(String content) {
        // Typing in the code field swaps any error border back to the focus shape.
        ViewBackgroundUtils.setBackground(mVCode, R.drawable.custom_editext_focus_shape);
    }

    private void onPasswordChanged(String content) {
        // only rewrite when trimming changes the text, otherwise setText re-triggers this watcher forever
        if (content.contains(" ") && !content.equals(content.trim())) {
            mPassword.setText(content.trim());
            mPassword.setSelection(content.trim().length());
        }
        ViewBackgroundUtils.setBackground(mPassword, R.drawable.custom_editext_focus_shape);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click before this switch.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_regist_send_vcode:
                sendVcode();
                break;
            case R.id.iv_register_agree_agreement:
                toggleAgree();
                break;
            case R.id.tv_register_agree_agreement:
                showNetLicenseDialog();
                break;

            case R.id.btn_regist_submit:
                submitRegist();
                break;
            default:
                break;
        }
    }

    /**
     * 是否勾选同意协议
     */
    private void toggleAgree() {
        // Flips the checkbox image and the flag together, so the two always match.
        if (isAgreeSelected) {
            agreeIV.setBackgroundResource(R.mipmap.register_agree_agreement_nomarl);
            isAgreeSelected = false;
        } else {
            agreeIV.setBackgroundResource(R.mipmap.register_agree_agreement_select);
            isAgreeSelected = true;
        }

    }

    /**
     * 查看协议
     */
    private void showNetLicenseDialog() {
        showAgreementDialog();
    }

    /**
     * 显示 协议 内容 dialog
     */
    private void showAgreementDialog() {
        // Builds and shows a fresh dialog on each call, wiring its agree text and close icon.
        agreeDialog = new Dialog(this, R.style.Theme_dialog);
        agreeDialog.setContentView(R.layout.dialog_agree);
        TextView agreeTV = (TextView) agreeDialog.findViewById(R.id.online_offline_bt);
        ImageView closeIV = (ImageView) agreeDialog.findViewById(R.id.agree_dialog_dismiss_iv);
        agreeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeDialog.dismiss();
                // Agreeing from the dialog can tick the box but never clears it; only toggleAgree
                // can untick.
                if (!isAgreeSelected) {
                    agreeIV.setBackgroundResource(R.mipmap.register_agree_agreement_select);
                    isAgreeSelected = true;
                }
            }
        });
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing leaves the agreement state unchanged.
                agreeDialog.dismiss();
            }
        });
        agreeDialog.show();
    }

    /**
     * 提交 注册 信息
     */
    private void submitRegist() {
        // When ClickThrottle reports a fast click, the tap is ignored.
        if (ClickThrottle.isFastClick()) return;

        // These trimmed values are stored in the fields so that requestRegist, and later the login
        // hand-off in onResult, use exactly what was validated.
        phone = mPhone.getText().toString().trim();
        username = mNickName.getText().toString().trim();
        vcode = mVCode.getText().toString().trim();
        password = mPassword.getText().toString().trim();
        // Registration goes ahead only when all five checks pass; otherwise the else-if chain
        // below reports just the first failure, in the order phone, username, code, password,
        // agreement.
        if (!CommonUtils.isMobileNumber(phone) || !CommonUtils.isValidUsername(username) || !CommonUtils.isValidVerifyCode(vcode) || !CommonUtils.isValidPassword(password)
                || !isAgreeSelected) {
            //验证不通过 判断验证错误类型显示提示信息
            if (!CommonUtils.isMobileNumber(phone)) {
                ToastUtils.show(getString(R.string.phone_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_error_shape);
            } else if (!CommonUtils.isValidUsername(username)) {
                ToastUtils.show(getString(R.string.username_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_error_shape);
            } else if (!CommonUtils.isValidVerifyCode(vcode)) {
                ToastUtils.show(getString(R.string.vcode_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(mVCode, R.drawable.custom_editext_error_shape);
            } else if (!CommonUtils.isValidPassword(password)) {
                ToastUtils.show(getString(R.string.pwd_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(mPassword, R.drawable.custom_editext_error_shape);
            } else if (!isAgreeSelected) {
                // The agreement failure gets a message but no field is marked, since it has no
                // text input.
                ToastUtils.show(getString(R.string.regist_please_agree_net_des), Toast.LENGTH_LONG);
            }
        } else {
            //验证通过 开始注册
            requestRegist();
        }
    }

    /**
     * 发送 验证码,判断手机号和用户名是否 符合规范
     */
    private void sendVcode() {
        // Unlike submitRegist, this only checks phone and username, because the code request needs
        // just those two values.
        if (ClickThrottle.isFastClick()) return;
        phone = mPhone.getText().toString().trim();
        username = mNickName.getText().toString().trim();
        if (CommonUtils.isMobileNumber(phone) && CommonUtils.isValidUsername(username)) {
            // A username that is itself a mobile number must equal the phone: phone 13800000000
            // with username 13900000000 is rejected and both fields are marked, while username
            // 13800000000 goes through.
            if (CommonUtils.isMobileNumber(username) && !phone.equals(username)) {
                ToastUtils.show(getString(R.string.regist_top_error_tip), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_error_shape);
                ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_error_shape);
            } else {
                requestVcode();
            }
        } else {
            // Empty fields are reported before format errors, with a missing phone taking
            // precedence over a missing username.
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(username)) {
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(getString(R.string.phone_not_null), Toast.LENGTH_LONG);
                    ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_error_shape);
                } else {
                    ToastUtils.show(getString(R.string.username_not_null), Toast.LENGTH_LONG);
                    ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_error_shape);
                }
            } else {
                // Both are non-empty here, so at least one of the format checks must have failed.
                if (!CommonUtils.isMobileNumber(phone)) {
                    ToastUtils.show(getString(R.string.phone_style_error), Toast.LENGTH_LONG);
                    ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_error_shape);
                } else if (!CommonUtils.isValidUsername(username)) {
                    ToastUtils.show(getString(R.string.username_style_error), Toast.LENGTH_LONG);
                    ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_error_shape);
                }
            }
        }
    }

    /**
     * Greys out and locks phone and username after a code has been sent, so the values later read
     * by submitRegist match those the code was requested for.
     */
    public void disableInputs() {
        mPhone.setEnabled(false);
        mPhone.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
        ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_normal_shape);
        mNickName.setEnabled(false);
        mNickName.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
        ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_normal_shape);

        phoneIV.setImageResource(R.mipmap.input_phone_icon);
        nickNameIV.setImageResource(R.mipmap.input_user_icon);
    }

    /**
     * Restores black text and normal borders and icons; called on countdown finish and on any
     * registration failure.
     */
    public void enableInputs() {
        mPhone.setEnabled(true);
        mPhone.setTextColor(AppUtils.getColor(R.color.comm_black));
        ViewBackgroundUtils.setBackground(mPhone, R.drawable.custom_editext_normal_shape);
        mNickName.setEnabled(true);
        mNickName.setTextColor(AppUtils.getColor(R.color.comm_black));
        ViewBackgroundUtils.setBackground(mNickName, R.drawable.custom_editext_normal_shape);
        phoneIV.setImageResource(R.mipmap.input_phone_icon);
        nickNameIV.setImageResource(R.mipmap.input_user_icon);
    }

    /**
     * Sends the phone and username to the SMS captcha endpoint; flag 2 marks the reply for the
     * code branch of onResult.
     */
    private void requestVcode() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(2).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // Without a cached ConfigBean, only the relative path is used; with one, the path is
        // appended to configBean.domain.upservice.
        if (configBean == null) {
            sb.append("/uup/captcha/regist/sms");
        } else {
            sb.append(configBean.domain.upservice).append("/uup/captcha/regist/sms");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString())
                .addParam("phone", phone)
                .addParam("username", username);
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 开始注册
     */
    private void requestRegist() {
        // Posts the registration with flag 3; the credentials come from the fields filled in
        // submitRegist, not from the views directly.
        AuthBean authBean = AuthCache.get();
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(3).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/uup/ssoUser/registuup");
        } else {
            sb.append(configBean.domain.upservice).append("/uup/ssoUser/registuup");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString())
                .addParam("username", username)
                .addParam("password", password)
                .addParam("phone", phone)
                .addParam("captcha", vcode)
                .addParam("appcode", "15");
        // merchantId is sent only when AuthCache holds an entry.
        if (authBean != null){
            builder.addParam("merchantId",String.valueOf(authBean.merchantId));
        }
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    @Override
    public void onResult(Request request, int flag) {
        // Shows the progress dialog; each of the other onResult overloads dismisses it.
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object object, int flag) {
        // Assumes every result object passed here is a BaseBean; a flag other than 2 or 3 is
        // ignored.
        BaseBean baseBean = (BaseBean) object;
        if (flag == 2) {
            //验证码返回信息解析
            dismissProgressDialog();
            if (baseBean.code == 200) {
                // A code of 200 starts a countdown of 120 on the button and locks phone and
                // username until it ends; any other code only shows the server's desc.
                mSendVCodeTB.setAllTime(120L);
                mSendVCodeTB.start(mSendVCodeTB);
                disableInputs();
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
        } else if (flag == 3) {
            //注册返回信息解析
            dismissProgressDialog();
            if (baseBean.code == 200) {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
                // The username is passed along as an extra, and the activity is started before
                // ActivityStack.finishAll is called.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("username", username);
                this.startActivity(intent);
                ActivityStack.finishAll();
            } else {
                // A failed registration shows the server message, unlocks phone and username and
                // resets the countdown button so a new code can be requested.
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
                enableInputs();
                mSendVCodeTB.reset();
            }
        }
    }

    @Override
    public void onResult(int code, int flag) {
        // Only flag 3 unlocks the inputs: a failed flag 2 request never reached the disableInputs
        // call, so there is nothing to undo.
        if (flag == 3) {
            enableInputs();
            mSendVCodeTB.reset();
        }
        dismissProgressDialog();
        // This overload shows the server-exception message, while onResult(int) shows the
        // network-error message.
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
    }

    @Override
    public void onResult(int flag) {
        // Same rule as onResult(int, int): only flag 3 undoes the lock taken after a successful code
        // request.
        if (flag == 3) {
            enableInputs();
            mSendVCodeTB.reset();
        }
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
    }

    @Override
    protected void onDestroy() {
        // Releases the countdown button so no timer work continues after the screen is destroyed.
        super.onDestroy();
        mSendVCodeTB.release();
    }
}
