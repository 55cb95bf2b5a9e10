/*
 * Hosts the main screen: one of three fragments is placed in R.id.fragment_main, chosen by the
 * "code" intent extra and by whether AuthCache holds an AuthBean. The base class's state callbacks
 * (onMainToPublic, onPublicToMain, onMainToMain, onPublicToPublic) then swap, update or refresh
 * whichever fragment is shown. autoLogin posts a login request tagged with flag 10, and onResult
 * uses that flag to match the reply. Creation also restarts AuthPoller and asks for camera and
 * storage permissions, and onDestroy stops the poller. Two back presses within two seconds close
 * every activity.
 */
package com.soltera.marshmallow.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.manager.AuthPoller;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.ui.fragment.main.MainPrivateFragment;
import com.soltera.marshmallow.ui.fragment.main.MainPublicFragment;
import com.soltera.marshmallow.ui.fragment.main.MainShareFragment;
import com.soltera.marshmallow.user.BindCardIdActivity;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.toast.ToastUtils;

import java.util.List;

import okhttp3.Request;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 主界面
 */
public class MainActivity extends BaseActivity implements HttpCallback, EasyPermissions.PermissionCallbacks {

    /**
     * Only one of these three fields is set when the screen opens; a null field means that
     * fragment is not shown. The state callbacks test them in private, public, share order.
     */
    private MainPrivateFragment privateFragment;
    private MainPublicFragment publicFragment;
    private MainShareFragment shareFragment;
    /**
     * Filled from the "code" extra in initTitleViews, with 200 as the default when the extra is
     * missing.
     */
    private int launchCode;
    // 双击退出间隔
    long exitIntervalMs = 2000L;
    /**
     * Starts at 0, so the first back press always shows the toast: the current time minus 0 is far
     * above 2000.
     */
    long lastBackPressTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.log("main", "MainActivity::::::::::::onCreate::::");
        // Resets the stored "is_user_exsit" flag to false each time this screen is created.
        ConfigPrefs.getInstance().putBoolean("is_user_exsit", false);
        // 初始化UI
        initTitleViews();
        // initData must follow initTitleViews, because launchCode is only read there.
        initData();
        setTitleClickListeners();

    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        Logger.log("main", "MainActivity::::::::::::initViews::::");
        // 设置Title
        titleLayout.setVisibility(View.GONE);
        launchCode = getIntent().getIntExtra("code", 200);
        // 允许访问相机和存储卡
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 5000 comes back through onRequestPermissionsResult; a denial shows the same
        // string as a toast.
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.camera_not_use_reset),
                    5000, perms);
        }
        // Restarted on every creation and stopped in onDestroy, so its lifetime follows this
        // activity.
        AuthPoller.getInstance().restart();
    }

    @Override
    protected void initData() {
        super.initData();
        Logger.log("main", "MainActivity::::::::::::initParams::::" + launchCode);
        // Codes 200 and 201 take the same path: a cached AuthBean picks the private screen,
        // otherwise the public one. Code 202 picks the share screen, and any other code adds no
        // fragment, leaving the container empty.
        if (launchCode == 201) {
            AuthBean authBean = AuthCache.get();
            //用户已存在
            if (authBean != null) {
                addPrivateFragment();
            } else {
                addPublicFragment();
            }
        } else if (launchCode == 200) {
            AuthBean authBean = AuthCache.get();
            //用户已存在
            if (authBean != null) {
                addPrivateFragment();
            } else {
                addPublicFragment();
            }
        } else if (launchCode == 202) {
            addShareFragment();
        }
    }

    /**
     * 是否可用的界面
     */
    public void addPrivateFragment() {
        titleLayout.setVisibility(View.GONE);
        privateFragment = new MainPrivateFragment();
        // This uses add, not replace, so a caller switching screens must remove the old fragment
        // first, as onMainToMain and onPublicToPublic do. commitAllowingStateLoss lets the commit
        // run even after state has been saved.
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, privateFragment).commitAllowingStateLoss();
    }

    /**
     * 是否可用的界面
     */
    public void addPublicFragment() {
        // The public and share screens both show the title bar with the same title and no left
        // button, while the private screen hides the title bar entirely.
        titleLayout.setVisibility(View.VISIBLE);
        centerTitleText.setText(getString(R.string.main_public_title));
        leftTitleLayout.setVisibility(View.GONE);
        publicFragment = new MainPublicFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, publicFragment).commitAllowingStateLoss();
    }

    /**
     * 添加分享的UI
     */
    public void addShareFragment() {
        titleLayout.setVisibility(View.VISIBLE);
        centerTitleText.setText(getString(R.string.main_public_title));
        leftTitleLayout.setVisibility(View.GONE);
        shareFragment = new MainShareFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_main, shareFragment).commitAllowingStateLoss();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        // 身份证未绑定
        statusTipLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // 绑定身份证Id
            case R.id.ll_header_status_tip: {
                Intent intent = new Intent(this, BindCardIdActivity.class);
                startActivity(intent);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onMainToPublic() {
        super.onMainToPublic();
        // 移出功能界面
        if (privateFragment != null) {
            privateFragment.removeSelf();
            privateFragment = null;
        } else if (shareFragment != null) {
            shareFragment.onlineTipText.setText(AppUtils.getString(R.string.main_private_no_online_tip));
            shareFragment.onlineTipText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            shareFragment.wifiTurnText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPublicToMain() {
        super.onPublicToMain();
        // The public fragment exits, while the share fragment instead re-requests its package with
        // argument 1.
        if (publicFragment != null) {
            publicFragment.exitFragment();
            publicFragment = null;
        } else if (shareFragment != null) {
            shareFragment.requestCurrentPackage(1);
        }
    }

    @Override
    protected void onMainToMain() {
        super.onMainToMain();
        // 下面可用和不可用界面切换
        if (publicFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(publicFragment).commitAllowingStateLoss();
            publicFragment = null;
            addPrivateFragment();
        } else if (privateFragment != null) {
            autoLogin();
        } else if (shareFragment != null) {
            shareFragment.requestCurrentPackage(1);
        }
    }

    @Override
    protected void onPublicToPublic() {
        super.onPublicToPublic();
        // Acts only when the private screen is showing; the public and share screens are left as
        // they are.
        if (privateFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(privateFragment).commitAllowingStateLoss();
            privateFragment = null;
            addPublicFragment();
        }
    }

    @Override
    protected void onHaveUnreadMsg() {
        super.onHaveUnreadMsg();
        // The unread dot exists only on the private fragment, so nothing changes on the other
        // screens.
        if (privateFragment != null) {
            privateFragment.onlineCustomerPoint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNoUnreadMsg() {
        super.onNoUnreadMsg();
        if (privateFragment != null) {
            privateFragment.onlineCustomerPoint.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }

    private void autoLogin() {
        String username = ConfigPrefs.getInstance().getString("username");
        // The stored password is passed through CommonUtils.decodeBase64, with "" used when no
        // value is stored.
        String password = CommonUtils.decodeBase64(ConfigPrefs.getInstance().getString("password", ""));

        AuthBean authBean = AuthCache.get();
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 10 is what onResult checks to recognise this login reply.
        builder.setFlag(10).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // With no cached config the URL is just "/loginAction"; otherwise it is
        // configBean.domain.cloudbilling followed by "/loginAction".
        if (configBean == null) {
            sb.append("/loginAction");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/loginAction");
        }
        Logger.log("main", sb.toString());
        // The "auth" parameter is sent only when an AuthBean is cached; username, password and
        // appcode are always sent.
        if (authBean == null) {
            builder.setUrl(sb.toString()).addParam("username", username).addParam("password", password);
        } else {
            builder.setUrl(sb.toString()).addParam("username", username).addParam("password", password).addParam("auth", authBean.auth);
        }
        builder.addParam("appcode", "15");

        DataLoader dataLoader = new DataLoader(this, builder.build());
        // The reply comes back to this activity through its HttpCallback onResult methods.
        dataLoader.load();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returns = true;
        //监控/拦截/屏蔽返回键
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (KeyEvent.KEYCODE_BACK == keyCode)) {
            // 双击退出应用
            long current = System.currentTimeMillis();
            // Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500
            // gives a difference of 1500, below 2000, so all activities close. A press at 12500
            // instead gives 2500 and shows the toast again.
            if (current - lastBackPressTime >= exitIntervalMs) {
                ToastUtils.show(getString(R.string.click_two_exit), Toast.LENGTH_LONG);
                lastBackPressTime = current;
            } else {
                // 关闭所有的Activity
                ActivityStack.finishAll();
            }
        } else {
            returns = super.onKeyDown(keyCode, event);
        }
        return returns;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 移出所有的轮询器
        AuthPoller.getInstance().stop();
        Logger.log("main", "Main..........onDestroy");
    }

    @Override
    public void onResult(Request request, int flag) {

    }

    @Override
    public void onResult(Object response, int flag) {
        // The cast expects every reply to be a BaseBean, and it runs before the flag is checked.
        BaseBean baseBean = (BaseBean) response;
        String mess = baseBean.mess;
        if (flag == 10) {
            Logger.log("main", "切换商户自动登陆::" + mess);
            // 重新获取商户信息
            if (baseBean.code == 200 || baseBean.code == 201 || baseBean.code == 202) {
                // 登录期间已切到无授权界面时不再刷新
                if (privateFragment != null) {
                    privateFragment.requestMerchantInfo();
                }
            } else if (baseBean.code == 422) {
                showSwitchMerchantFailDialog();
            }
        }
    }

    @Override
    public void onResult(int status, int flag) {

    }

    @Override
    public void onResult(int flag) {

    }

    /**
     * 切换商户登陆异常Dialog提醒
     */
    public void showSwitchMerchantFailDialog() {
        // The dialog is attached to whichever activity is on top of ActivityStack, which may not
        // be this one.
        Activity activity = ActivityStack.top();
        AlertDialog2 alertCustomDialog = new AlertDialog2(activity).build();
        alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
        alertCustomDialog.setMessage(AppUtils.getString(R.string.dialog_switch_merchant_fail_msg));
        // It cannot be dismissed, so the user's only way out is the button that opens
        // LoginActivity.
        alertCustomDialog.setCancelable(false);
        alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                // LoginActivity is started before finishAll runs.
                ActivityStack.finishAll();
            }
        });
        alertCustomDialog.show();
    }

    /**
     * 允许手机权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result to EasyPermissions is what triggers onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The same toast is shown whichever permission was denied.
        ToastUtils.show(AppUtils.getString(R.string.camera_not_use_reset), Toast.LENGTH_SHORT);
    }
}
