/*
 * Runs a screen where the user enters a phone number and a verification code, checking both as
 * they are typed and again when a button is pressed. onCreate finds the views, sets the title and
 * focuses the phone field. It then attaches the same text watcher, focus listener and click
 * listener to both fields and both buttons. Live checks and button checks use CommonUtils' phone
 * and code validators, and they report problems through each field's error text view and an error
 * background.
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
import android.widget.TextView;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ui.ViewBackgroundUtils;
import com.soltera.marshmallow.view.time.TimeButton;

/**
 * Listens to its own buttons and field focus, so the handlers below switch on view ids.
 */
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private TextView usernameText;

    private EditText phoneEdit;

    private ImageView phoneIcon;

    private TextView phoneErrorText;//手机号码错误提示文本框


    private TimeButton sendVcodeButton;

    private EditText vcodeEdit;

    private ImageView vcodeIcon;

    private TextView vcodeErrorText;//验证码错误提示文本框

    private Button submitButton;

    /**
     * Trimmed inputs captured by the last button validation; typing does not update them.
     */
    private String phone;
    private String vcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        usernameText = (TextView) findViewById(R.id.tv_bind_phone_username);

        phoneEdit = (EditText) findViewById(R.id.et_bind_phone_phone);

        phoneIcon = (ImageView) findViewById(R.id.iv_bind_phone_phone);

        phoneErrorText = (TextView) findViewById(R.id.tv_bind_phone_phone_error_tip);

        sendVcodeButton = (TimeButton) findViewById(R.id.btn_bind_phone_send_vcode);

        vcodeEdit = (EditText) findViewById(R.id.et_bind_phone_vcode);

        vcodeIcon = (ImageView) findViewById(R.id.iv_bind_phone_vcode);

        vcodeErrorText = (TextView) findViewById(R.id.tv_bind_phone_vcode_error_tip);

        submitButton = (Button) findViewById(R.id.btn_bind_phone_submit);
    }

    @Override
    protected void initData() {
        super.initData();

        centerTitleText.setText(getString(R.string.bind_phone_title));

        phoneEdit.requestFocus();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();

        sendVcodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        addTextWatcher(phoneEdit);
        addTextWatcher(vcodeEdit);

        phoneEdit.setOnFocusChangeListener(this);
        vcodeEdit.setOnFocusChangeListener(this);
    }

    /**
     * Routes each text change to checkPhone or checkVcode by the field's id, so the error text
     * updates on every keystroke.
     */
    public void addTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                switch (editText.getId()) {
                    case R.id.et_bind_phone_phone://手机号码
                        checkPhone(content);
                        break;
                    case R.id.et_bind_phone_vcode://验证码
                        checkVcode(content);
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

    /**
     * Works on the trimmed text. Empty text gives the not-null message, exactly 11 characters are
     * then checked with isMobileNumber, and any other length gives the length message. For
     * example, "1380013" (7 characters) shows phone_limit_length without calling isMobileNumber.
     */
    private void checkPhone(String content) {
        String trimmed = content.trim();
        if (trimmed.length() < 1) {
            phoneErrorText.setText(getString(R.string.phone_not_null));
            ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_error_shape);
        } else if (trimmed.length() == 11) {
            if (CommonUtils.isMobileNumber(trimmed)) {
                // A valid number clears the error text with the null_string resource and returns
                // the field to the focus background.
                phoneErrorText.setText(getString(R.string.null_string));
                ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_focus_shape);
            } else {
                phoneErrorText.setText(getString(R.string.phone_style_error));
                ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_error_shape);
            }
        } else {
            phoneErrorText.setText(getString(R.string.phone_limit_length));
            ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_error_shape);
        }
    }

    /**
     * Unlike checkPhone, this check does not trim the text, so a code with surrounding spaces
     * reaches isValidVerifyCode as typed. Empty text shows the pwd_not_null message.
     */
    private void checkVcode(String content) {
        if (content.length() < 1) {
            vcodeErrorText.setText(getString(R.string.pwd_not_null));
            ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_error_shape);
        } else {
            if (CommonUtils.isValidVerifyCode(content)) {
                vcodeErrorText.setText(getString(R.string.null_string));
                ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_focus_shape);
            } else {
                vcodeErrorText.setText(getString(R.string.vcode_style_error));
                ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_error_shape);
            }
        }
    }

    /**
     * Losing focus sets the normal background even when an error background is showing, but the
     * error text view keeps its message until the next check.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.et_bind_phone_phone://手机号码
                if (hasFocus) {
                    phoneIcon.setImageResource(R.mipmap.input_phone_icon_select);
                    ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    phoneIcon.setImageResource(R.mipmap.input_phone_icon);
                    ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_bind_phone_vcode://验证码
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

    /**
     * Checks both fields independently, so both can be marked at once. For example, a phone of
     * "12" with an empty code sets the style-error message and the error background on each field.
     */
    private void validateForm() {
        phone = phoneEdit.getText().toString().trim();
        vcode = vcodeEdit.getText().toString().trim();

        if (!CommonUtils.isMobileNumber(phone) || !CommonUtils.isValidVerifyCode(vcode)) {
            if (!CommonUtils.isMobileNumber(phone)) {
                phoneErrorText.setText(getString(R.string.phone_style_error));
                ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_error_shape);
            }
            if (!CommonUtils.isValidVerifyCode(vcode)) {
                vcodeErrorText.setText(getString(R.string.vcode_style_error));
                ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_error_shape);
            }
        }
    }

    /**
     * An empty phone gets the not-null message, and any other invalid value gets the style-error
     * message; the code field is not examined.
     */
    private void validatePhoneForSend() {
        phone = phoneEdit.getText().toString().trim();
        if (!CommonUtils.isMobileNumber(phone)) {
            if (TextUtils.isEmpty(phone)) {
                phoneErrorText.setText(getString(R.string.phone_not_null));
                ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_error_shape);
            } else if (!CommonUtils.isMobileNumber(phone)) {
                phoneErrorText.setText(getString(R.string.phone_style_error));
                ViewBackgroundUtils.setBackground(phoneEdit, R.drawable.custom_editext_error_shape);
            }
        }
    }

    /**
     * super.onClick runs first for every click; the send and submit ids then pick their validator,
     * and other ids do nothing further here.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.btn_bind_phone_send_vcode://发送验证码
                validatePhoneForSend();
                break;
            case R.id.btn_bind_phone_submit://提交
                validateForm();
                break;
        }
    }
}
