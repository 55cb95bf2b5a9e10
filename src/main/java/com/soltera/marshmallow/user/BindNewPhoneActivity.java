/*
 * Runs the screen for moving an account from its current phone number to a new one through two
 * requests. The send-code button validates both numbers and posts them, with the cached user id,
 * to a captcha endpoint. Submit validates both numbers and the code, then posts the new number and
 * the code to the bind endpoint. Each validator copies trimmed field text into shared fields that
 * the request builders then read, so validation must run first. Replies arrive through the
 * HttpCallback overloads, which tell the two calls apart by the flag, 1 or 2, set on each request.
 */
package com.soltera.marshmallow.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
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
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ui.ViewBackgroundUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.time.TimeButton;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, focus and HTTP listener, so every callback below branches on a view id or
 * a request flag.
 */
public class BindNewPhoneActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, HttpCallback {

    private TextView topTipText;

    private EditText oldPhoneEdit;
    private EditText newPhoneEdit;

    private ImageView oldPhoneIcon;
    private ImageView newPhoneIcon;

    private TimeButton sendVcodeButton;

    private EditText vcodeEdit;

    private ImageView vcodeIcon;

    private Button submitButton;

    /**
     * Trimmed copies of the inputs, written by validateForSendVcode or validateForSubmit just
     * before the request methods read them; typing does not refresh them.
     */
    private String oldPhoneInput;
    private String newPhoneInput;
    private String vcodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_new_phone);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        topTipText = (TextView) findViewById(R.id.tv_repeat_bind_new_phone_top_tip);

        oldPhoneEdit = (EditText) findViewById(R.id.et_repeat_bind_old_phone);
        newPhoneEdit = (EditText) findViewById(R.id.et_repeat_bind_new_phone);

        oldPhoneIcon = (ImageView) findViewById(R.id.iv_repeat_bind_old_phone);
        newPhoneIcon = (ImageView) findViewById(R.id.iv_repeat_bind_new_phone);

        sendVcodeButton = (TimeButton) findViewById(R.id.btn_repeat_bind_new_phone_send_vcode);

        vcodeEdit = (EditText) findViewById(R.id.et_repeat_bind_new_phone_vcode);

        vcodeIcon = (ImageView) findViewById(R.id.iv_repeat_bind_new_phone_vcode);

        submitButton = (Button) findViewById(R.id.btn_repeat_bind_new_phone_submit);
    }

    @Override
    protected void initData() {
        super.initData();

        centerTitleText.setText(getString(R.string.repeat_bind_phone_title));

        // The caller supplies this number under the "oldPhone" extra, and it only feeds the masked
        // tip text; validation reads oldPhoneEdit instead.
        String oldPhone = getIntent().getStringExtra("oldPhone");

        topTipText.setText(getString(R.string.repeat_bind_phone_before_tip) + CommonUtils.maskPhone(oldPhone) + getString(R.string.repeat_bind_phone_after_tip));

        oldPhoneEdit.requestFocus();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();

        sendVcodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        // Only the new-number and code fields get text watchers; the old-number field is restyled
        // only by focus changes and validation.
        addTextWatcher(newPhoneEdit);
        addTextWatcher(vcodeEdit);

        oldPhoneEdit.setOnFocusChangeListener(this);
        newPhoneEdit.setOnFocusChangeListener(this);
        vcodeEdit.setOnFocusChangeListener(this);
    }

    /**
     * Each keystroke in a watched field resets that field to the focus background, which clears an
     * error background left by a failed validation; the typed content itself is not inspected.
     */
    public void addTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                switch (editText.getId()) {
                    case R.id.et_repeat_bind_old_phone://旧手机号码
                        updateOldPhoneStyle(content);
                        break;
                    case R.id.et_repeat_bind_new_phone://新手机号码
                        updateNewPhoneStyle(content);
                        break;
                    case R.id.et_repeat_bind_new_phone_vcode://验证码
                        updateVcodeStyle(content);
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        });
    }

    private void updateOldPhoneStyle(String content) {
        ViewBackgroundUtils.setBackground(oldPhoneEdit, R.drawable.custom_editext_focus_shape);
    }

    private void updateNewPhoneStyle(String content) {
        ViewBackgroundUtils.setBackground(newPhoneEdit, R.drawable.custom_editext_focus_shape);
    }

    private void updateVcodeStyle(String content) {
        ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_focus_shape);
    }

    /**
     * Gaining focus switches to the highlighted icon and the focus background. Losing focus
     * restores the plain icon and the normal background, which also replaces any error background.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.et_repeat_bind_old_phone://旧手机号码
                if (hasFocus) {
                    oldPhoneIcon.setImageResource(R.mipmap.input_phone_icon_select);
                    ViewBackgroundUtils.setBackground(oldPhoneEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    oldPhoneIcon.setImageResource(R.mipmap.input_phone_icon);
                    ViewBackgroundUtils.setBackground(oldPhoneEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_repeat_bind_new_phone://新手机号码
                if (hasFocus) {
                    newPhoneIcon.setImageResource(R.mipmap.input_phone_icon_select);
                    ViewBackgroundUtils.setBackground(newPhoneEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    newPhoneIcon.setImageResource(R.mipmap.input_phone_icon);
                    ViewBackgroundUtils.setBackground(newPhoneEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_repeat_bind_new_phone_vcode://验证码
                if (hasFocus) {
                    vcodeIcon.setImageResource(R.mipmap.input_code_select);
                    ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    vcodeIcon.setImageResource(R.mipmap.input_code);
                    ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.btn_repeat_bind_new_phone_send_vcode://发送验证码
                validateForSendVcode();
                break;
            case R.id.btn_repeat_bind_new_phone_submit://提交
                validateForSubmit();
                break;
        }
    }

    /**
     * Returns early when ClickThrottle reports a fast click, before any input is read or any
     * request is built.
     */
    private void validateForSubmit() {
        //防止用户快速点击
        if (ClickThrottle.isFastClick()) return;

        oldPhoneInput = oldPhoneEdit.getText().toString().trim();
        newPhoneInput = newPhoneEdit.getText().toString().trim();
        vcodeInput = vcodeEdit.getText().toString().trim();

        // All three inputs must pass before the bind request is made. Otherwise only the first
        // failing field, checked in the order old number, new number, code, gets a toast and an
        // error background. For example, a valid old number with a new number of "123" flags the
        // new-number field, and the code is not examined.
        if (CommonUtils.isMobileNumber(oldPhoneInput) && CommonUtils.isMobileNumber(newPhoneInput) && CommonUtils.isValidVerifyCode(vcodeInput)) {
            requestBindPhone();
        } else {
            if (!CommonUtils.isMobileNumber(oldPhoneInput)) {
                ToastUtils.show(getString(R.string.phone_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(oldPhoneEdit, R.drawable.custom_editext_error_shape);
            } else if (!CommonUtils.isMobileNumber(newPhoneInput)) {
                ToastUtils.show(getString(R.string.phone_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(newPhoneEdit, R.drawable.custom_editext_error_shape);
            } else if (!CommonUtils.isValidVerifyCode(vcodeInput)) {
                ToastUtils.show(getString(R.string.vcode_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_error_shape);
            }
        }
    }

    /**
     * Same throttle and first-failure rule as submit, but the code field is neither read nor
     * checked, because the captcha request posts only the two numbers.
     */
    private void validateForSendVcode() {
        //防止用户快速点击
        if (ClickThrottle.isFastClick()) return;

        oldPhoneInput = oldPhoneEdit.getText().toString().trim();
        newPhoneInput = newPhoneEdit.getText().toString().trim();
        if (CommonUtils.isMobileNumber(oldPhoneInput) && CommonUtils.isMobileNumber(newPhoneInput)) {
            requestVcode();
        } else {
            if (!CommonUtils.isMobileNumber(oldPhoneInput)) {
                ToastUtils.show(getString(R.string.phone_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(oldPhoneEdit, R.drawable.custom_editext_error_shape);
            } else if (!CommonUtils.isMobileNumber(newPhoneInput)) {
                ToastUtils.show(getString(R.string.phone_style_error), Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(newPhoneEdit, R.drawable.custom_editext_error_shape);
            }
        }
    }

    /**
     * Builds and starts the code request. Flag 1 makes onResult(Object, int) route its reply to
     * the code branch, so changing this number means changing the checks in onResult.
     */
    private void requestVcode() {
        //创建RequestBuilder对象
        RequestBuilder builder = RequestBuilder.create(this);
        //创建请求编号并设置
        final int requestType = 1;
        builder.setFlag(requestType);
        //设置请求方法
        builder.setType(InfoType.POST_REQUEST);

        StringBuilder urlBuilder = new StringBuilder();

        // Without a cached config the URL is the bare path; otherwise it is prefixed with the
        // configured upservice domain.
        ConfigBean configBean = ConfigCache.get();
        UserInfoCache.get();
        if (configBean == null) {
            urlBuilder.append("/uup/captcha/updPhone/send");
        } else {
            urlBuilder.append(configBean.domain.upservice).append("/uup/captcha/updPhone/send");
        }
        Logger.log("main", urlBuilder.toString());

        SsoUserBean ssoUserBean = SsoUserCache.get();

        // The user id is read from SsoUserCache, so this request expects a cached user to be
        // present when the button is tapped.
        builder.setUrl(urlBuilder.toString()).addParam("oldPhone", oldPhoneInput)
                .addParam("newPhone", newPhoneInput).addParam("userId", ssoUserBean.userId);

        //创建DataLoader对象
        DataLoader dataLoader = new DataLoader(this, builder.build());
        //开始请求
        dataLoader.load();
    }

    /**
     * Builds and starts the bind request under flag 2, posting the new number as "phone" together
     * with the typed code; the old number is not sent.
     */
    private void requestBindPhone() {
        //创建RequestBuilder对象
        RequestBuilder builder = RequestBuilder.create(this);
        //创建请求编号并设置
        final int requestType = 2;
        builder.setFlag(requestType);
        //设置请求方法
        builder.setType(InfoType.POST_REQUEST);

        StringBuilder urlBuilder = new StringBuilder();

        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            urlBuilder.append("/uup/ssoUser/phone");
        } else {
            urlBuilder.append(configBean.domain.upservice).append("/uup/ssoUser/phone");
        }
        Logger.log("main", urlBuilder.toString());

        SsoUserBean ssoUserBean = SsoUserCache.get();

        builder.setUrl(urlBuilder.toString()).addParam("phone", newPhoneInput) //待绑定手机号码
                .addParam("captcha", vcodeInput).addParam("userId", ssoUserBean.userId);

        //创建DataLoader对象
        DataLoader dataLoader = new DataLoader(this, builder.build());
        //开始请求
        dataLoader.load();
    }

    /**
     * Shows the progress dialog that each of the other three onResult overloads dismisses first.
     */
    @Override
    public void onResult(Request request, int requestType) {
        showProgressDialog(null);
    }

    /**
     * Casts the parsed reply to BaseBean and branches on the flag. Code 200 counts as success, and
     * any other code shows the server's desc text.
     */
    @Override
    public void onResult(Object result, int requestType) {
        dismissProgressDialog();
        BaseBean baseBean = (BaseBean) result;
        if (requestType == 1) {//发送验证码
            if (baseBean.code == 200) {
                Logger.log("main", "重新绑定手机号：" + baseBean.data);
                //取得验证码票据
                VcodeBean vcodeBean = JSON.parseObject(baseBean.data, VcodeBean.class);

                //改变按钮可点击状态
                sendVcodeButton.setAllTime(120);
                // The countdown starts only after a 200 reply, so a rejected send does not start
                // it.
                sendVcodeButton.start(sendVcodeButton);

                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);

            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
        } else if (requestType == 2) {//绑定新手机号
            if (baseBean.code == 200) {
                Logger.log("main", "重新绑定手机号：" + baseBean.data);
                try {
                    SsoUserBean ssoUserBean = SsoUserCache.get();
                    // Writes the "phone" string from the reply's data JSON into the SsoUserBean
                    // returned by SsoUserCache.
                    ssoUserBean.phone = new JSONObject(baseBean.data).getString("phone");

                    ToastUtils.show(AppUtils.getString(R.string.repeat_bind_phone_commit_success), Toast.LENGTH_LONG);

                } catch (JSONException e) {

                }
                // finish() runs on any 200 reply, even when the data has no "phone" string and the
                // JSONException branch skips both the cache update and the success toast.
                finish();
            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);

                // A rejected bind resets the send button, while a rejected code request leaves the
                // button's state untouched.
                sendVcodeButton.reset();
            }
        }
    }

    /**
     * Overload taking a status code: it shows a generic server-error toast for both flags and
     * resets the send button only after a failed bind.
     */
    @Override
    public void onResult(int statusCode, int requestType) {
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
        if (requestType == 2) {//绑定新手机号
            sendVcodeButton.reset();
        }
    }

    /**
     * Overload taking only the flag: it shows the network-error toast and, again, resets the send
     * button only for flag 2.
     */
    @Override
    public void onResult(int requestType) {
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        if (requestType == 2) {//绑定新手机号
            sendVcodeButton.reset();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        sendVcodeButton.release();
    }


    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // netStateTipLayout is inherited from BaseActivity; these two hooks hide it when a network
        // is available and show it when there is none.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }
}
