/*
 * Drives the sign-in screen: it fills the fields from saved preferences, checks the typed username
 * and password, and then runs a chain of up to three network requests. Each request carries a flag
 * (9999 for the auth probe, 1 for the auth string, 2 for the login itself), and every HttpCallback
 * overload routes on that flag. A 9999 reply either goes straight to login or first fetches and
 * caches an auth string under flag 1. Success saves the credentials and user info and opens
 * MainActivity. Login failures may fall back to a locally cached account match.
 */
package com.soltera.marshmallow.user;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.store.UserListCache;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.qiyukf.unicorn.api.Unicorn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Request;

/**
 * Acts as the click listener for its own views and as the HttpCallback for every request it
 * starts, so all replies come back to the onResult overloads below.
 */
public class LoginActivity extends BaseActivity implements HttpCallback {

    private ImageView headImage;
    private RelativeLayout userLayout;
    private RelativeLayout passwordLayout;
    private ImageView userIcon;
    private EditText userInput;
    private ImageView passwordIcon;
    private EditText passwordInput;
    private LinearLayout rememberMeLayout;
    private ImageView rememberMeIcon;
    private TextView forgetPasswordText;
    private Button loginButton;
    private TextView registText;
    private ImageView eyeIcon;

    /**
     * Trimmed credentials captured in login(); later callbacks (requestLogin, the flag 2 reply and
     * handleLoginFailure) read these fields rather than the EditTexts.
     */
    private String username;
    private String password;

    /**
     * True means the password is masked. It is persisted under "pwd_is_visible", so a stored true
     * means the masked state.
     */
    private boolean pwdHidden = false;

    /**
     * The order matters: the views must be looked up before initData writes into them and before
     * listeners are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        headImage = (ImageView) findViewById(R.id.iv_login_header);
        userLayout = (RelativeLayout) findViewById(R.id.rl_login_user);
        passwordLayout = (RelativeLayout) findViewById(R.id.rl_login_password);
        userIcon = (ImageView) findViewById(R.id.iv_login_user);
        userInput = (EditText) findViewById(R.id.et_login_user);
        passwordIcon = (ImageView) findViewById(R.id.iv_login_password);
        passwordInput = (EditText) findViewById(R.id.et_login_password);
        rememberMeLayout = (LinearLayout) findViewById(R.id.ll_login_remember_me);
        rememberMeIcon = (ImageView) findViewById(R.id.iv_login_remember_me);
        forgetPasswordText = (TextView) findViewById(R.id.tv_forget_password);
        loginButton = (Button) findViewById(R.id.btn_login_commit);
        registText = (TextView) findViewById(R.id.tv_login_regist);
        eyeIcon = (ImageView) findViewById(R.id.iv_login_eye);
        // Sets the paint flags to just the underline flag, so the forgot-password link is drawn
        // underlined.
        forgetPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void initData() {
        super.initData();
        CommonUtils.initCaches();
        // The saved password is kept Base64-encoded (see the success branch of the flag 2 reply)
        // and decoded here before being shown.
        String oldUsername = ConfigPrefs.getInstance().getString("username", "");
        String oldPassword = CommonUtils.decodeBase64(ConfigPrefs.getInstance().getString("password", ""));
        userInput.setText(oldUsername);
        passwordInput.setText(oldPassword);

        // A username passed in the Intent takes priority and clears the password. Otherwise the
        // "is_user_exsit" flag keeps the saved name but blanks the password. With neither, both
        // saved values stay filled in.
        String username = getIntent().getStringExtra("username");
        if (!TextUtils.isEmpty(username)) {
            userInput.setText(username);
            passwordInput.setText("");
        } else {
            boolean isUserExsit = ConfigPrefs.getInstance().getBoolean("is_user_exsit", false);
            if (isUserExsit) {
                userInput.setText(oldUsername);
                passwordInput.setText("");
            }
        }

        // Defaults to true, so a first launch shows the password masked.
        pwdHidden = ConfigPrefs.getInstance().getBoolean("pwd_is_visible", true);
        if (pwdHidden) {
            eyeIcon.setBackgroundResource(R.mipmap.close_eye_icon);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            eyeIcon.setBackgroundResource(R.mipmap.open_eye_icon);
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
    }

    @Override
    protected void setTitleClickListeners() {
        rememberMeLayout.setOnClickListener(this);
        eyeIcon.setOnClickListener(this);
        forgetPasswordText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registText.setOnClickListener(this);
        bindTrimWatcher(userInput);
        bindTrimWatcher(passwordInput);

        // The header image shows open eyes while the username field has focus and closed eyes
        // while the password field has focus.
        userInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    headImage.setImageResource(R.mipmap.login_head_open_eye);
                } else {
                    headImage.setImageResource(R.mipmap.login_head_close_eye);
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    headImage.setImageResource(R.mipmap.login_head_close_eye);
                } else {
                    headImage.setImageResource(R.mipmap.login_head_open_eye);
                }
            }
        });
    }

    /**
     * Both fields share one watcher type; the view id picks which trim method runs.
     */
    private void bindTrimWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String content = editable.toString();
                switch (editText.getId()) {
                    case R.id.et_login_user:
                        trimUsername(content);
                        break;
                    case R.id.et_login_password:
                        trimPassword(content);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Calling setText inside afterTextChanged fires the watcher again, but the new text has no
     * spaces, so the second pass does nothing. For example, "a b" becomes "ab" with the cursor at
     * 2.
     */
    private void trimPassword(String content) {
        //去掉所有空格
        if (content.contains(" ")) {
            passwordInput.setText(content.replace(" ", ""));
            passwordInput.setSelection(content.replace(" ", "").length());
        }
    }

    /**
     * Same re-entry rule as trimPassword: one extra watcher call that finds no space and stops.
     */
    private void trimUsername(String content) {
        // 去掉所有空格
        if (content.contains(" ")) {
            userInput.setText(content.replace(" ", ""));
            userInput.setSelection(content.replace(" ", "").length());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_login_eye:
                togglePwdVisible();
                break;

            case R.id.ll_login_remember_me:
                toggleRememberMe();
                break;

            case R.id.tv_forget_password:
                goForgetPassword();
                break;

            case R.id.btn_login_commit:
                login();
                break;

            case R.id.tv_login_regist:
                goRegist();
                break;

            default:
                break;
        }
    }

    /**
     * Taps that ClickThrottle reports as too fast are ignored. Otherwise this is the only entry
     * into the request chain.
     */
    private void login() {
        if (!ClickThrottle.isFastClick()) {
            username = userInput.getText().toString().trim();
            password = passwordInput.getText().toString().trim();
            // When both fields are empty, only the username message is shown.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                if (TextUtils.isEmpty(username)) {
                    ToastUtils.show(getString(R.string.username_not_null), Toast.LENGTH_LONG);
                } else {
                    ToastUtils.show(getString(R.string.pwd_not_null), Toast.LENGTH_LONG);
                }
            } else {
                // Only a password that passes CommonUtils.isValidPassword starts a request; a
                // failing one only gets a toast.
                if (CommonUtils.isValidPassword(password)) {
                    requestAuth();
                } else {
                    ToastUtils.show(getString(R.string.pwd_style_error), Toast.LENGTH_LONG);
                }
            }
        }
    }

    private void goRegist() {
        Intent intent = new Intent(this, RegistActivity.class);
        startActivity(intent);
    }

    private void goForgetPassword() {
        Intent intent = new Intent(this, FoundPwdActivity.class);
        startActivity(intent);
    }

    private void togglePwdVisible() {
        pwdHidden = !pwdHidden;
        if (pwdHidden) {
            eyeIcon.setBackgroundResource(R.mipmap.close_eye_icon);
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            eyeIcon.setBackgroundResource(R.mipmap.open_eye_icon);
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        ConfigPrefs.getInstance().putBoolean("pwd_is_visible", pwdHidden);
    }

    private void toggleRememberMe() {

    }

    /**
     * First step of the chain (flag 9999). Without a cached ConfigBean the URL is just the
     * relative query "?reqtype=getauth", with no blist prefix.
     */
    private void requestAuth() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(9999).setType(InfoType.GET_REQUEST);

        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("?reqtype=getauth");
        } else {
            sb.append(configBean.blist).append("?reqtype=getauth");
        }
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Second step (flag 1), reached only when the 9999 reply is not "noauth". The auth value is
     * URL-encoded before it is put in the query string.
     */
    private void requestAuthString(String auth) {
        try {
            // UTF-8 is a charset every Java runtime must support, so the catch branch only logs.
            // If it did run, the raw value would be sent.
            auth = URLEncoder.encode(auth, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.log("main", "编码错误。。。。");
        }
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(1).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/authstr").append("?auth=").append(auth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/authstr").append("?auth=").append(auth);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Final step (flag 2). The auth parameter is added only when AuthCache holds a bean. The
     * "noauth" path clears the cache first, so that path always logs in without auth.
     */
    private void requestLogin() {
        AuthBean authBean = AuthCache.get();
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(2).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/loginAction");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/loginAction");
        }
        Logger.log("main", sb.toString());
        if (authBean == null) {
            builder.setUrl(sb.toString())
                    .addParam("username", username)
                    .addParam("password", password);
        } else {
            builder.setUrl(sb.toString())
                    .addParam("username", username)
                    .addParam("password", password)
                    .addParam("auth", authBean.auth);
        }
        // Sent with every login request, with or without auth.
        builder.addParam("appcode", "15");
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Shows the progress dialog. It is dismissed only on flag 1 errors or when the flag 2 request
     * finishes or fails, so it stays up across the chained requests.
     */
    @Override
    public void onResult(Request request, int flag) {
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object response, int flag) {
        if (flag == 9999) {
            String mess = (String) response;
            // Takes the text between the parentheses, dropping one character just inside each. For
            // f("abc"), indexOf("(") is 1, giving start 3, and indexOf(")") is 7, giving end 6, so
            // the result is "abc". The reply must contain both parentheses for this to work.
            mess = mess.substring(mess.indexOf("(") + 2, mess.indexOf(")") - 1);
            Logger.log("main", mess);
            if (mess.equals("noauth")) {
                AuthCache.clear();
                requestLogin();
            } else {
                requestAuthString(mess);
            }
        } else if (flag == 1) {
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            if (baseBean.code == 200) {
                Logger.log("main", "auth::" + mess);
                // Parses the message body as JSON into AuthBean. A URL-encoded copy is stored in
                // encodeAuth, but requestLogin sends the raw auth field.
                AuthBean authBean = JSON.parseObject(mess, AuthBean.class);
                try {
                    authBean.encodeAuth = URLEncoder.encode(authBean.auth, "utf-8");
                } catch (UnsupportedEncodingException e) {

                }
                AuthCache.save(authBean);
                requestLogin();
            } else {
                dismissProgressDialog();
                ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            dismissProgressDialog();
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            Logger.log("main", "login::" + mess);
            // Codes 200, 201 and 202 all count as success. The code is passed on to MainActivity
            // as the "code" extra.
            if (baseBean.code == 201 || baseBean.code == 200 || baseBean.code == 202) {
                // The previous name must be read before the put on the next line overwrites it,
                // because the comparison below depends on it.
                String oldName = ConfigPrefs.getInstance().getString("username", "");
                ConfigPrefs.getInstance().putString("username",username);
                ConfigPrefs.getInstance().putString("password",CommonUtils.encodeBase64(password));
                //记住用户
                UserListCache.saveAccount(username, password);

                if (!username.equals(oldName)) {
                    // 如果不是同一个账号，需要重新设置
                    Unicorn.setUserInfo(null);
                }
                UserConfig.reloadUser();

                //保存用户信息
                UserInfoCache.save(baseBean.userInfo);

                // terminalStatus is checked for null first, so the comparison with 9 never unboxes
                // a null.
                if(baseBean.terminalStatus != null && baseBean.terminalStatus == 9) {
                    ToastUtils.show(AppUtils.getString(R.string.limit_wifi_tip),Toast.LENGTH_LONG);
                }

                Intent intent = new Intent(this,MainActivity.class);
                intent.putExtra("code",baseBean.code);
                startActivity(intent);
                finish();
            } else if (baseBean.code == 422) {
                dismissProgressDialog();
                ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
            } else {
                handleLoginFailure(baseBean.mess);
            }
        }
    }

    /**
     * Failure statuses for flags 9999 and 1 are not shown to the user. They fall through to
     * requestLogin, which uses whatever AuthCache holds. Only a flag 2 failure reports an error.
     */
    @Override
    public void onResult(int status, int flag) {
        if(flag != 9999 && flag != 1) {
            if (flag == 2) {
                dismissProgressDialog();
                handleLoginFailure(AppUtils.getString(R.string.request_server_exception));
            }
        } else {
            requestLogin();
        }

    }

    /**
     * Same routing as the status overload, but a flag 2 failure reports a network error instead of
     * a server exception.
     */
    @Override
    public void onResult(int flag) {
        if(flag != 9999 && flag != 1) {
            if (flag == 2) {
                dismissProgressDialog();
                handleLoginFailure(AppUtils.getString(R.string.net_error));
            }
        } else {
            requestLogin();
        }
    }

    /**
     * Offline fallback used when the flag 2 request fails or returns an unhandled code. If
     * UserListCache has the typed username with an equal password and UserInfoCache still has a
     * user, it saves the credentials and opens MainActivity without the "code" extra. In every
     * other case it only shows the given message.
     */
    public void handleLoginFailure(String mess) {
        Map<String, String> userMap = UserListCache.get();
        String cachePwd = userMap.get(username);
        if (TextUtils.isEmpty(cachePwd)) {
            ToastUtils.show(mess, Toast.LENGTH_LONG);
        } else {
            if (cachePwd.equals(password)) {
                String oldName = ConfigPrefs.getInstance().getString("username", "");
                ConfigPrefs.getInstance().putString("username",username);
                ConfigPrefs.getInstance().putString("password",CommonUtils.encodeBase64(password));

                if (!username.equals(oldName)) {
                    // 如果不是同一个账号，需要重新设置
                    Unicorn.setUserInfo(null);
                }
                UserConfig.reloadUser();
                // A matching password is not enough: without a cached UserBean the user stays on
                // this screen.
                UserBean userBean = UserInfoCache.get();
                if (userBean != null) {
                    ToastUtils.show(AppUtils.getString(R.string.login_success_tip),Toast.LENGTH_SHORT);
                    Intent intent = new Intent(this,MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    ToastUtils.show(mess, Toast.LENGTH_LONG);
                }
            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        }
        // Runs on every path, including after finish(), so the dialog is always closed.
        dismissProgressDialog();
    }
}
