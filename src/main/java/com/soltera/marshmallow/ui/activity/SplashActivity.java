/*
 * Runs the app's launch sequence as a chain of network requests, each started from the callback of
 * the one before it. onCreate fetches the remote config (flag 1), which may lead to an update
 * dialog. The chain then requests an auth value (flags 9999 and 2) and the launch ad (flag 3),
 * whose image is shown under a skippable countdown. jumpToNext then opens the welcome page or the
 * login page, or starts an automatic login (flag 4) whose reply opens MainActivity or
 * LoginActivity. The three onResult overloads route every reply by its flag, and most failures
 * fall through to the next step so the chain keeps moving.
 */
package com.soltera.marshmallow.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.splash.AdsBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.customerservice.CustomerServiceHelper;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.store.UserListCache;
import com.soltera.marshmallow.util.ApkUpdater;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.dialog.UpdateDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseActivity implements HttpCallback, EasyPermissions.PermissionCallbacks {

    private ImageView splashOneImage;
    private RelativeLayout splashTwoLayout;
    private ImageView splashTwoImage;
    private RelativeLayout skipLayout;
    private TextView timerText;

    /**
     * Countdown length in milliseconds. It must stay declared above countDownTimer: field
     * initializers run in order, and the timer's constructor unboxes this value, which would still
     * be null if the two fields were swapped.
     */
    private Integer timeoutMillis = 6000;

    /**
     * Filled by the flag 1 reply and re-read from ConfigCache by the request builders. It stays
     * null when the config request fails, because initData cleared the cache.
     */
    private ConfigBean config;
    /**
     * Set only by a successful flag 2 reply. It stays null on the "noauth" path, so requestAds
     * then sends an empty key.
     */
    private AuthBean auth;
    private AdsBean ads;

    /**
     * Fires onTick about once a second for six seconds and then hands over to jumpToNext. It is
     * started only from showCountdown.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(timeoutMillis, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated by integer division: 4500 ms shows as 4.
            timerText.setText(getString(R.string.splash_time_left) + millisUntilFinished / 1000 + getString(R.string.splash_time_right));
        }

        @Override
        public void onFinish() {
            jumpToNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Handled before any views are set up, so a launch carrying this extra opens the customer
        // service screen right away. The normal launch chain still runs underneath it.
        handleNotifyIntent();
        Logger.log("main", "SplashActivity......");

        initTitleViews();
        initData();
        setTitleClickListeners();

        // Starts the request chain. Every later step is started from the onResult callbacks, never
        // from here.
        loadConfig();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so that handleNotifyIntent checks the new extras rather than
        // those the activity was first started with.
        setIntent(intent);
        handleNotifyIntent();
    }

    private void handleNotifyIntent() {
        if (getIntent().hasExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT.UNICORN")) {
            CustomerServiceHelper.startCustomerService(this);
        }
    }

    @Override
    protected void initTitleViews() {
        splashOneImage = (ImageView) findViewById(R.id.iv_splash_one);
        splashTwoLayout = (RelativeLayout) findViewById(R.id.rl_splash_two);
        splashTwoImage = (ImageView) findViewById(R.id.iv_splash_two);
        timerText = (TextView) findViewById(R.id.tv_tiao);
        skipLayout = (RelativeLayout) findViewById(R.id.rl_tiao);
    }

    @Override
    protected void initData() {
        super.initData();
        // Records the screen size before the caches are cleared and the requests begin.
        CommonUtils.saveScreenSize(this);

        //清除历史缓存
        ConfigCache.clear();
        // Clears both caches at startup, so any ConfigCache or AuthCache value read later comes
        // from this launch's replies only.
        AuthCache.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_tiao:
                // Cancels the timer first, so onFinish cannot call jumpToNext a second time after
                // the skip.
                countDownTimer.cancel();
                jumpToNext();
                break;
        }
    }

    @Override
    protected void setTitleClickListeners() {
        skipLayout.setOnClickListener(this);
    }

    private void loadConfig() {
        String version = CommonUtils.getAppVersionName(this, getPackageName());
        String brandmodel = CommonUtils.getScreenLayoutType(this);
        // The MAC is sent upper-cased, or as an empty string when none is available, so the "mac"
        // parameter is never null.
        String mac = CommonUtils.getMacAddress(this);
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase();
            Logger.log("main", "MacCode:::" + mac.toUpperCase());
        } else {
            mac = "";
        }

        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 1 routes this reply to the config branch of onResult.
        builder.setFlag(1).setType(InfoType.POST_REQUEST);
        builder.setUrl("http://config.example/loadconf.php?param=")
                .addParam("version", version)
                .addParam("brandmodel", brandmodel)
                .addParam("mac", mac);
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    private void requestAuth() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 9999 sends the reply to the branch that cuts the auth value out of a raw string
        // response.
        builder.setFlag(9999).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        config = ConfigCache.get();
        // Without a config, only the bare relative path is used, because no base address is known.
        if (config == null) {
            sb.append("?reqtype=getauth");
        } else {
            sb.append(config.blist).append("?reqtype=getauth");
        }

        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    private void requestAuthString(String auth) {
        // URL-encodes the value before it goes into the query string. If the encoding fails, the
        // raw value is sent unchanged.
        try {
            auth = URLEncoder.encode(auth, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.log("main", "编码错误。。。。");
        }
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 2 routes the reply to the branch that parses AuthBean.
        builder.setFlag(2).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        config = ConfigCache.get();
        if (config == null) {
            sb.append("/authstr")
                    .append("?auth=").append(auth);
        } else {
            sb.append(config.domain.cloudbilling).append("/authstr")
                    .append("?auth=").append(auth);
        }

        Logger.log("main", sb.toString());

        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    private void requestAds() {
        String key = "";

        if (auth != null) {
            // The key is ukey followed directly by groupId with no separator. It is empty when no
            // auth was obtained.
            key = auth.ukey + auth.groupId;
        }
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 3 routes the reply to the launch-ad branch.
        builder.setFlag(3).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        config = ConfigCache.get();
        if (config == null) {
            sb.append("/initad.php?param=");
        } else {
            sb.append(config.domain.ad).append("/initad.php?param=");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString())
                .addParam("key", key)
                .addParam("param", CommonUtils.getAppVersionName(this, getPackageName()));
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    private void requestLogin() {
        String username = ConfigPrefs.getInstance().getString("username");
        // The password is stored in preferences Base64-encoded and is decoded here before it is
        // sent.
        String password = CommonUtils.decodeBase64(ConfigPrefs.getInstance().getString("password", ""));
        // These locals hide the auth and config fields and read the caches directly, so login uses
        // whatever the earlier steps saved.
        AuthBean auth = AuthCache.get();
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(4).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            sb.append("/loginAction");
        } else {
            sb.append(config.domain.cloudbilling).append("/loginAction");
        }
        Logger.log("main", sb.toString());
        // The auth parameter is added only when an auth value was cached. The username and
        // password are always sent.
        if (auth == null) {
            builder.setUrl(sb.toString())
                    .addParam("username", username)
                    .addParam("password", password);
        } else {
            builder.setUrl(sb.toString())
                    .addParam("username", username)
                    .addParam("password", password)
                    .addParam("auth", auth.auth);
        }

        // This constant parameter is added to every login request regardless of the branch above.
        builder.addParam("appcode", "15");

        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Runs only right after the config has been parsed. A server version_code above the installed
     * one leads to the update dialog when status is "1" (optional) or "2" (forced). Any other
     * status, or an app that is already current, goes straight on to requestAuth.
     */
    private void checkUpdate() {
        int current = CommonUtils.getAppVersionCode(this, getPackageName());
        int server = config.update_android.version_code;
        Logger.log("main", server + "&&" + current + "**");
        if (server > current) {
            if (config.update_android.status.equals("1")) {
                showUpdateDialog(config.update_android.url, false);
            } else if (config.update_android.status.equals("2")) {
                showUpdateDialog(config.update_android.url, true);
            } else {
                requestAuth();
            }
        } else {
            requestAuth();
        }
    }

    /**
     * When type is true, the update is forced: the dialog cannot be cancelled and has no "later"
     * button, so the launch chain never reaches requestAuth. When type is false, the user can also
     * choose "later" and carry on.
     */
    private void showUpdateDialog(final String url, boolean type) {
        final UpdateDialog updateDialog = new UpdateDialog(this).build();
        if (type) {
            updateDialog.setMessage(getString(R.string.update_dialog_forced_update));
            updateDialog.setCancelable(false);
            updateDialog.setPositiveButton(getString(R.string.update_dialog_immediately_play), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    // Both storage permissions must be held before ApkUpdater runs. Otherwise they
                    // are requested with code 1001, and the answer arrives in onPermissionsGranted
                    // or onPermissionsDenied.
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(SplashActivity.this, perms)) {
                        ApkUpdater apkUpdater = new ApkUpdater(SplashActivity.this, url);
                        apkUpdater.showDialog();
                    } else {
                        EasyPermissions.requestPermissions(SplashActivity.this, AppUtils.getString(R.string.down_need_read_and_write_permission), 1001, perms);
                    }
                }
            });
        } else {
            updateDialog.setMessage(getString(R.string.update_dialog_select_update));

            updateDialog.setCancelable(false);
            updateDialog.setPositiveButton(getString(R.string.update_dialog_current_update), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    if (EasyPermissions.hasPermissions(SplashActivity.this, perms)) {
                        ApkUpdater apkUpdater = new ApkUpdater(SplashActivity.this, url);
                        apkUpdater.showDialog();
                    } else {
                        EasyPermissions.requestPermissions(SplashActivity.this, AppUtils.getString(R.string.down_need_read_and_write_permission), 1001, perms);
                    }
                }
            });
            updateDialog.setNegativeButton(getString(R.string.update_dialog_later_play), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing "later" picks the chain up again at requestAuth, just as if no
                    // update had been offered.
                    requestAuth();
                }
            });
        }
        updateDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to EasyPermissions, which calls back into
        // onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The dialog's url came from config.update_android.url, so the same address is read back
        // from config here.
        ApkUpdater apkUpdater = new ApkUpdater(this, config.update_android.url);
        apkUpdater.showDialog();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        final AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
        alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
        alertCustomDialog.setMessage(AppUtils.getString(R.string.down_need_read_fail));
        alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.setting_after_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming closes the splash screen without going on to the auth step.
                finish();
            }
        }).show();
    }

    /**
     * 呈现Splash闪屏广告
     */
    private void loadSplashImage() {
        // With no ad list or an empty one, the countdown is skipped entirely and the app moves
        // straight on.
        if (ads == null || ads.initad == null || ads.initad.isEmpty()) {//没有广告图片，直接跳到下一页面
            jumpToNext();
            return;
        }
        Glide.with(this)
                .load(ads.initad.get(0))
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Logger.log("main", "。。。。onResourceReady");
                        splashTwoImage.setImageBitmap(resource);
                        showCountdown();
                    }


                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        Logger.log("main", "。。。。onLoadFailed");
                        // A failed image load still shows the countdown layout, so the screen is
                        // left either by the timer ending or by the skip button.
                        showCountdown();
                    }
                });

    }

    /**
     * 显示广告页并开始倒计时
     */
    private void showCountdown() {
        splashTwoLayout.setVisibility(View.VISIBLE);
        // Sets the starting text by hand before the first tick: 6000 / 1000 shows 6.
        timerText.setText(getString(R.string.splash_time_left) + timeoutMillis / 1000 + getString(R.string.splash_time_right));
        countDownTimer.start();
    }

    /**
     * 跳转到向导页、登录页或自动登录
     */
    public void jumpToNext() {
        //判断当前APP是否是第一次打开，第一次跳转到向导页
        boolean isFirstEnter = ConfigPrefs.getInstance().getBoolean("is_first_enter", true);
        if (isFirstEnter == true) {//第一次进来
            // The flag is cleared before the welcome page opens, so only the very first launch
            // shows it.
            ConfigPrefs.getInstance().putBoolean("is_first_enter", false);

            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        } else {
            //判断当前用户是否退出登录过
            boolean isUserExsit = ConfigPrefs.getInstance().getBoolean("is_user_exsit", false);
            // When this flag is set, automatic login is skipped and the user goes straight to the
            // login page.
            if (isUserExsit == true) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {//自动登录
                //判断用户名、密码是否为空
                String tempName = ConfigPrefs.getInstance().getString("username");
                String tempPwd = CommonUtils.decodeBase64(ConfigPrefs.getInstance().getString("password", ""));
                if (!TextUtils.isEmpty(tempName) && !TextUtils.isEmpty(tempPwd)) {
                    //自动登录，拿用户名、密码登录
                    requestLogin();
                } else if (!TextUtils.isEmpty(tempName)) {
                    //从 当前用户缓存列表中，找到对应的用户密码
                    Map<String, String> userMap = UserListCache.get();
                    // When no password is stored, the one saved for this username in the user list
                    // is used instead. It is written back Base64-encoded, because requestLogin
                    // reads the password only from preferences.
                    String tempPwds = userMap.get(tempName);
                    if (!TextUtils.isEmpty(tempPwds)) {
                        ConfigPrefs.getInstance().putString("password", CommonUtils.encodeBase64(tempPwds));
                        requestLogin();
                    } else {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    @Override
    public void onResult(Request request, int flag) {
        // Called when a request starts; it only logs the flag.
        Logger.log("main", "开始加载。。。。。。。。。。。" + flag);
    }

    @Override
    public void onResult(Object object, int flag) {
        Logger.log("main", "成功。。。。。。。。。。。" + flag);
        if (flag == 1) {//获取配置
            BaseBean baseBean = (BaseBean) object;
            String result = baseBean.mess;
            Logger.log("main", "s获取配置:::" + object);
            // A code other than 200 or an empty body is routed to the failure handler. That
            // handler continues with requestAuth, so config stays null and later requests use
            // relative paths.
            if (baseBean.code != 200 || TextUtils.isEmpty(result)) {//配置无效，按请求失败处理
                onResult(0, flag);
                return;
            }
            config = JSON.parseObject(result, ConfigBean.class);//解析 网络请求数据 后领到ConfigBean 类型里面
            ConfigCache.save(config);//缓存
            checkUpdate();
        } else if (flag == 9999) {//授权认证地址
            String result = (String) object;
            // Takes the text between the parentheses, minus one character at each end. For
            // x("abc"), '(' is at 1 and ')' at 7, so substring(3, 6) gives abc. The reply must
            // contain both parentheses in that order.
            String authValue = result.substring(result.indexOf("(") + 2, result.indexOf(")") - 1);
            Logger.log("main", authValue);
            // "noauth" means there is no auth yet. The cache is cleared and the ad step runs
            // without a key.
            if (authValue.equals("noauth")) {//还没有认证
                //清除认证
                AuthCache.clear();
                requestAds();
            } else {
                requestAuthString(authValue);
            }
        } else if (flag == 2) {//获取的auth，非空值才会请求到这里

            BaseBean baseBean = (BaseBean) object;
            String result = baseBean.mess;
            Logger.log("main", "auth::" + result);
            auth = JSON.parseObject(result, AuthBean.class);
            try {
                // Keeps a URL-encoded copy beside the raw value. If the encoding fails, encodeAuth
                // is simply not set.
                auth.encodeAuth = URLEncoder.encode(auth.auth, "utf-8");
            } catch (UnsupportedEncodingException e) {

            }
            AuthCache.save(auth);
            requestAds();
        } else if (flag == 3) {//启动广告
            BaseBean baseBean = (BaseBean) object;
            if (baseBean.code == 200) {
                Logger.log("main", "ad::" + baseBean.mess);

                // Each good ad reply is saved under boot_ads, so a later launch whose ad request
                // fails can fall back to it.
                ConfigPrefs.getInstance().putString("boot_ads", baseBean.mess);
                ads = JSON.parseObject(baseBean.mess, AdsBean.class);
                loadSplashImage();
            } else {
                //获取缓存中数据
                String bootAds = ConfigPrefs.getInstance().getString("boot_ads");
                if (!TextUtils.isEmpty(bootAds)) {
                    ads = JSON.parseObject(bootAds, AdsBean.class);
                    loadSplashImage();
                } else {
                    jumpToNext();//跳到下一页面
                }
            }
        } else if (flag == 4) {//登录接口   app 登录
            BaseBean baseBean = (BaseBean) object;
            String result = baseBean.mess;
            Logger.log("main", "login::" + result);
            // The codes 200, 201 and 202 all count as a successful login. The actual code is
            // passed to MainActivity in the "code" extra.
            if (baseBean.code == 201 || baseBean.code == 200 || baseBean.code == 202 ){
                if (baseBean.terminalStatus != null && baseBean.terminalStatus == 9){//代表终端状态，9代表被限制wifi
                    ToastUtils.show(AppUtils.getString(R.string.limit_wifi_tip), Toast.LENGTH_LONG);
                }

                // Reloads the user before the new userInfo is cached and MainActivity opens.
                UserConfig.reloadUser();

                UserInfoCache.save(baseBean.userInfo);//缓存userInfo部分
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("code",baseBean.code);
                startActivity(intent);
                finish();
            } else if (baseBean.code == 422){
                String tempName = ConfigPrefs.getInstance().getString("username");

                // Code 422 removes the saved password for this username, so the next launch cannot
                // auto-login with it. The server message is shown and the user is sent to the
                // login page.
                UserListCache.clearPassword(tempName);

                ToastUtils.show(baseBean.mess,Toast.LENGTH_LONG);
                Intent intent = new Intent(this,LoginActivity.class);
                startActivity(intent);
                finish();

            } else {

                showLoginError(baseBean.mess);
            }
        }
    }

    @Override
    public void onResult(int errorCode, int flag) {
        // Failure routing mirrors the success chain: each failed step starts the next one. Only a
        // failed login, or the ad step with nothing cached, ends the chain.
        if (flag == 1) {//获取配置
            requestAuth();
        } else if (flag == 9999 || flag == 2) {
            requestAds();
        } else if (flag == 3) {
            // Falls back to the ad reply saved by an earlier launch, and skips the ad when none is
            // stored.
            String bootAds = ConfigPrefs.getInstance().getString("boot_ads");
            if (!TextUtils.isEmpty(bootAds)) {
                ads = JSON.parseObject(bootAds, AdsBean.class);
                loadSplashImage();
            } else {
                jumpToNext();
            }
        } else if (flag == 4) {
            // The same handling as the other failure callback, but with a server-exception
            // message.
            showLoginError(AppUtils.getString(R.string.request_server_exception));
        }
    }

    @Override
    public void onResult(int flag) {
        // Routes failures exactly like the errorCode overload. Only the login message differs,
        // since this one uses the network-error text.
        if (flag == 1) {//获取配置
            requestAuth();
        } else if (flag == 9999 || flag == 2) {//广告
            requestAds();
        } else if (flag == 3) {
            String bootAds = ConfigPrefs.getInstance().getString("boot_ads");
            if (!TextUtils.isEmpty(bootAds)) {
                ads = JSON.parseObject(bootAds, AdsBean.class);
                loadSplashImage();
            } else {
                jumpToNext();
            }
        } else if (flag == 4) {
            showLoginError(AppUtils.getString(R.string.net_error));
        }
    }

    /**
     * Handles a failed login. With no saved username the user goes to the login page. With a
     * username and a cached UserBean from an earlier session, MainActivity still opens with code
     * 200. Without that cached UserBean, the user is sent to the login page.
     */
    public void showLoginError(String message) {
        String username = ConfigPrefs.getInstance().getString("username");
        if (TextUtils.isEmpty(username)) {
            ToastUtils.show(message, Toast.LENGTH_SHORT);

            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            UserConfig.reloadUser();
            // 从本地获取的用户信息
            UserBean userInfo = UserInfoCache.get();
            if (userInfo != null) {
                ToastUtils.show(AppUtils.getString(R.string.login_success_tip), Toast.LENGTH_SHORT);

                Intent intent = new Intent(this, MainActivity.class);
                // Uses the same extra key as a real login, with 200 so MainActivity treats it as a
                // plain success.
                intent.putExtra("code", 200);
                startActivity(intent);
                finish();
            } else {
                //弹出Toast,然后一定会跳到, 输入用户名的 登录页面
                ToastUtils.show(message, Toast.LENGTH_SHORT);

                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so that onFinish cannot call jumpToNext and start another activity
        // after this one is gone.
        countDownTimer.cancel();
    }
}
