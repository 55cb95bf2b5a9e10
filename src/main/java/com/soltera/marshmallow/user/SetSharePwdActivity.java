/*
 * Collects a share password typed twice, checks it live on each edit and again on submit, and
 * posts it to the cloudbilling service. Each watcher trims stray outer spaces, then writes a
 * message into the tip under its field and colours that field. The first field also updates the
 * confirmation tip when both values are well-formed. A 200 reply closes the page, other replies
 * only show the server's message, and a banner follows the network state reported by the base
 * class.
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
import android.widget.Toast;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ui.ViewBackgroundUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;

import okhttp3.Request;

/**
 * 设置共享密码
 */
public class SetSharePwdActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, HttpCallback {

    /**
     * Trimmed values saved by onSubmitClick just before submitPassword reads them.
     */
    private String pwd;
    private String againPwd;

    private EditText pwdEdit;
    private ImageView pwdIcon;
    /**
     * Error tips under each field; a cleared tip is written with the null_string resource.
     */
    private TextView pwdErrorTip;
    private EditText againPwdEdit;
    private ImageView againPwdIcon;
    private TextView againErrorTip;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_share_pwd);

        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        pwdEdit = (EditText) findViewById(R.id.et_set_share_pwd);
        pwdIcon = (ImageView) findViewById(R.id.iv_set_share_pwd);
        pwdErrorTip = (TextView) findViewById(R.id.tv_set_share_pwd_error_tip);
        againPwdEdit = (EditText) findViewById(R.id.et_set_share_again_pwd);
        againPwdIcon = (ImageView) findViewById(R.id.iv_set_share_again_pwd);
        againErrorTip = (TextView) findViewById(R.id.tv_set_share_again_pwd_error_tip);
        submitButton = (Button) findViewById(R.id.btn_set_share_pwd_submit);
    }

    @Override
    protected void initData() {
        super.initData();

        centerTitleText.setText(getString(R.string.set_share_pwd_title));

        // Focus is requested before setTitleClickListeners registers the focus listener, so this
        // first focus does not pass through onFocusChange.
        pwdEdit.requestFocus();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();

        submitButton.setOnClickListener(this);

        // edit watcher
        addWatcher(pwdEdit);
        addWatcher(againPwdEdit);

        // listeners
        pwdEdit.setOnFocusChangeListener(this);
        againPwdEdit.setOnFocusChangeListener(this);
    }

    /**
     * One watcher per field, routed by the field's id to its validator.
     */
    private void addWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                switch (editText.getId()) {
                    case R.id.et_set_share_pwd:
                        validatePwd(str);
                        break;
                    case R.id.et_set_share_again_pwd:
                        validateAgainPwd(str);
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

    /**
     * Trims outer spaces only when the text holds a space, so " ab" becomes "ab". setText
     * re-enters this method with "ab", then the outer call goes on to validate the same trimmed
     * value, so the checks run twice with one result.
     */
    private void validatePwd(String str) {
        if (str.contains(" ") && !str.equals(str.trim())) {
            pwdEdit.setText(str.trim());
            pwdEdit.setSelection(str.trim().length());
        }

        str = str.trim();
        // Text that is empty after trimming, whether blank or only spaces, gets its own not-null
        // message.
        if (str.length() < 1) {
            pwdErrorTip.setText(getString(R.string.pwd_not_null));
            ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_error_shape);
        } else {
            if (CommonUtils.isValidPassword(str)) {
                // A valid first password also rechecks the confirmation tip, but only when the
                // confirmation is well-formed too, and it changes only that tip, not the
                // confirmation's background.
                String againPwd = againPwdEdit.getText().toString().trim();
                if (CommonUtils.isValidPassword(againPwd)) {
                    if (againPwd.equals(str)) {
                        againErrorTip.setText(getString(R.string.null_string));
                    } else {
                        againErrorTip.setText(getString(R.string.pwd_and_confirm_pwd_not_same));
                    }
                }
                pwdErrorTip.setText(getString(R.string.null_string));
                ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_focus_shape);
            } else {
                pwdErrorTip.setText(getString(R.string.pwd_style_error));
                ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_error_shape);
            }
        }
    }

    /**
     * Mirror of validatePwd for the confirmation, except that a well-formed value must also equal
     * a non-empty first password. Otherwise it shows the mismatch message until the two match.
     */
    private void validateAgainPwd(String str) {
        if (str.contains(" ") && !str.equals(str.trim())) {
            againPwdEdit.setText(str.trim());
            againPwdEdit.setSelection(str.trim().length());
        }

        str = str.trim();
        if (str.length() < 1) {
            againErrorTip.setText(getString(R.string.pwd_not_null));
            ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_error_shape);
        } else {
            if (CommonUtils.isValidPassword(str)) {
                String pwd = pwdEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(pwd) && pwd.equals(str)) {
                    againErrorTip.setText(getString(R.string.null_string));
                    ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    againErrorTip.setText(getString(R.string.pwd_and_confirm_pwd_not_same));
                    ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_error_shape);
                }
            } else {
                againErrorTip.setText(getString(R.string.pwd_style_error));
                ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_error_shape);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus resets the background to the normal shape even after a validator set the
        // error shape, while the tip text stays.
        switch (v.getId()) {
            case R.id.et_set_share_pwd:
                if (hasFocus) {
                    pwdIcon.setImageResource(R.mipmap.input_password_icon_select);
                    ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    pwdIcon.setImageResource(R.mipmap.input_password_icon);
                    ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_set_share_again_pwd:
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
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_set_share_pwd_submit:
                onSubmitClick();
                break;
        }
    }

    private void onSubmitClick() {
        // Only the formats are checked here, not whether the two match; both trimmed values are
        // sent, the second as surepass. Unlike the reset page, both fields' errors can show at
        // once.
        pwd = pwdEdit.getText().toString().trim();
        againPwd = againPwdEdit.getText().toString().trim();
        boolean isPwdCorrect = CommonUtils.isValidPassword(pwd);
        boolean isAgainPwdCorrect = CommonUtils.isValidPassword(againPwd);
        if (isPwdCorrect && isAgainPwdCorrect) {
            submitPassword();
        } else {
            if (!isPwdCorrect) {
                pwdErrorTip.setText(getString(R.string.pwd_style_error));
                ViewBackgroundUtils.setBackground(pwdEdit, R.drawable.custom_editext_error_shape);
            }
            if (!isAgainPwdCorrect) {
                againErrorTip.setText(getString(R.string.pwd_style_error));
                ViewBackgroundUtils.setBackground(againPwdEdit, R.drawable.custom_editext_error_shape);
            }
        }
    }

    private void submitPassword() {
        RequestBuilder requestBuilder = RequestBuilder.create(this);
        // Flag 3 is set, but onResult(Object, int) here does not branch on the flag.
        requestBuilder.setFlag(3).setType(InfoType.POST_REQUEST);

        StringBuilder urlSB = new StringBuilder();
        ConfigBean cb = ConfigCache.get();
        // Without a cached config only the path is used; otherwise domain.cloudbilling is put in
        // front of it.
        if (cb == null) {
            urlSB.append("/api/terminal/setSharePass");
        } else {
            urlSB.append(cb.domain.cloudbilling).append("/api/terminal/setSharePass");
        }

        requestBuilder.setUrl(urlSB.toString())
                .addParam("password", pwd)
                .addParam("surepass", againPwd);
        DataLoader dataLoader = new DataLoader(this, requestBuilder.build());
        dataLoader.load();
    }

    @Override
    public void onResult(Request request, int requestFlag) {
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object response, int requestFlag) {
        dismissProgressDialog();

        BaseBean baseBean = (BaseBean) response;
        // This reply's text comes from mess, not from desc as on the reset page.
        String message = baseBean.mess;

        // Code 200 shows the message and closes the page; any other code shows the same field and
        // keeps the inputs for another try.
        if (baseBean.code == 200) {
            ToastUtils.show(message, Toast.LENGTH_LONG);
            finish();
        } else {
            ToastUtils.show(message, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int serverStatusCode, int requestFlag) {
        // Neither failure overload has any request-specific state to undo, so each only closes the
        // dialog and shows a fixed message.
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
    }

    @Override
    public void onResult(int requestFlag) {
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();

        // netStateTipLayout comes from BaseActivity; these two overrides hide it when the network
        // returns and show it when it is lost, after the base handling runs.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();

        netStateTipLayout.setVisibility(View.VISIBLE);
    }
}
