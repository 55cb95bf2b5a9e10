/*
 * Shows the installed app version and offers three actions: check for a new version, open
 * feedback, or open online customer service. The version check posts the version name, screen
 * layout type and upper-cased MAC to the config endpoint. Its reply arrives through the
 * HttpCallback onResult overloads, where a valid reply is parsed into config, cached with
 * ConfigCache, and compared with the installed version code to offer an optional or forced update
 * dialog. Downloading needs storage permissions; when they are missing, EasyPermissions requests
 * them and onPermissionsGranted starts the download from config's update URL. The config field is
 * set only by a successful check, and both checkUpdate and onPermissionsGranted read it.
 */
package com.soltera.marshmallow.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.customerservice.CustomerServiceHelper;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.user.FeedBackActivity;
import com.soltera.marshmallow.util.ApkUpdater;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.dialog.UpdateDialog;
import com.soltera.marshmallow.view.toast.ToastUtils;

import java.util.List;

import okhttp3.Request;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 关于
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener, HttpCallback,
        EasyPermissions.PermissionCallbacks {
    //版本号
    private TextView versionNameText;
    //检查新版本
    private Button checkVersionButton;
    //建议反馈
    private Button feedbackButton;
    //在线客服
    private Button onlineCustomerButton;
    //存储配置对象
    private ConfigBean config;

    /**
     * The layout must be set before initTitleViews looks up views, and initData writes into
     * versionNameText, so views are found before data is filled in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置布局
        setContentView(R.layout.activity_about);

        //初始化控件
        initTitleViews();

        //初始化数据
        initData();

        //设置事件监听
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        //版本号
        versionNameText = (TextView) findViewById(R.id.tv_about_version_name);

        //检查新版本
        checkVersionButton = (Button) findViewById(R.id.btn_about_check_new_version);

        //建议反馈
        feedbackButton = (Button) findViewById(R.id.btn_about_check_suggestion_feedback);

        //在线客服
        onlineCustomerButton = (Button) findViewById(R.id.btn_about_online_customer);

        //设置Button的点击状态
        checkVersionButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        onlineCustomerButton.setOnClickListener(this);
    }

    /**
     * The version label is the about_version_tip string followed directly by the installed version
     * name for this package.
     */
    @Override
    protected void initData() {
        super.initData();

        //设置标题
        centerTitleText.setText(AppUtils.getString(R.string.about_title));

        //版本号文本
        versionNameText.setText(AppUtils.getString(R.string.about_version_tip) + CommonUtils.getAppVersionName(this, getPackageName()));
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();

        //设置Button的点击状态
        checkVersionButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        onlineCustomerButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Dispatches by view id; ids not listed here get only the handling in super.onClick.
        switch (v.getId()) {
            //检查新版本
            case R.id.btn_about_check_new_version:
                checkNewVersion();
                break;

            //建议反馈
            case R.id.btn_about_check_suggestion_feedback:
                openFeedback();
                break;

            //在线客服
            case R.id.btn_about_online_customer:
                openOnlineCustomer();
                break;
        }
    }

    /**
     * 检查新版本
     */
    private void checkNewVersion() {
        //获取版本号
        String version = CommonUtils.getAppVersionName(this, getPackageName());
        //获取类型
        String brandmodel = CommonUtils.getScreenLayoutType(this);
        // The MAC may come back empty; it is then replaced with "" so the mac parameter is still
        // added to the request, and otherwise it is sent upper-cased.
        String mac = CommonUtils.getMacAddress(this);
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase();
            Logger.log("main", "MacCode:::" + mac.toUpperCase());
        } else {
            mac = "";
        }

        //网络请求构造器
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 1 marks this as the config request, so onResult(Object, int) knows to parse the
        // reply as ConfigBean.
        builder.setFlag(1).setType(InfoType.POST_REQUEST);
        builder.setUrl("http://config.example/loadconf.php?param=").addParam("version", version)
                .addParam("brandmodel", brandmodel).addParam("mac", mac);
        //网络请求加载器
        DataLoader dataLoader = new DataLoader(this, builder.build());
        // The reply arrives later through the callbacks: onResult(Request, int) shows the progress
        // dialog, and one of the other overloads dismisses it.
        dataLoader.load();
    }

    /**
     * 打开意见反馈
     */
    private void openFeedback() {
        Intent intent = new Intent(this, FeedBackActivity.class);
        startActivity(intent);
    }

    /**
     * 打开在线客服
     */
    private void openOnlineCustomer() {
        CustomerServiceHelper.startCustomerService(this);
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        // Requires config and config.update_android to be set, which holds because only the
        // successful flag-1 reply calls this. Compares integer version codes: server 12 with
        // installed 11 offers an update, while 11 with 11 shows the "already newest" toast.
        int current = CommonUtils.getAppVersionCode(this, getPackageName());
        //服务器版本号
        int server = config.update_android.version_code;
        Logger.log("main", server + "&&" + current + "**");
        //进行比较
        if (server > current) {
            //1：普通更新  2：强制更新
            if (config.update_android.status.equals("1")) {
                showUpdateDialog(config.update_android.url, false);
            } else if (config.update_android.status.equals("2")) {
                showUpdateDialog(config.update_android.url, true);
            }
        } else {
            // 当前已是最新版本
            ToastUtils.show(AppUtils.getString(R.string.about_current_is_newest), Toast.LENGTH_LONG);
        }
    }

    /**
     * 显示更新对话框
     *
     * @param url      更新下载地址
     * @param isForced 是不是强制更新
     */
    private void showUpdateDialog(final String url, boolean isForced) {
        // Both variants are non-cancelable. The forced variant adds no negative button, so the
        // only way out of the dialog is the update button.
        final UpdateDialog updateDialog = new UpdateDialog(this).build();
        if (isForced) {
            updateDialog.setMessage(getString(R.string.update_dialog_forced_update));
            updateDialog.setCancelable(false);
            updateDialog.setPositiveButton(getString(R.string.update_dialog_immediately_play),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.dismiss();
                            // Storage permissions are checked before downloading. If they are
                            // missing, request code 1001 is used and the flow resumes in
                            // onPermissionsGranted, which reads the same URL from config.
                            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                            //检查权限
                            if (EasyPermissions.hasPermissions(AboutActivity.this, perms)) {
                                //有权限 下载
                                ApkUpdater apkUpdater = new ApkUpdater(AboutActivity.this, url);
                                apkUpdater.showDialog();
                            } else {
                                //没有申请权限
                                EasyPermissions.requestPermissions(AboutActivity.this, AppUtils.getString(R.string.down_need_read_and_write_permission), 1001, perms);
                            }
                        }
                    });
        } else {
            updateDialog.setMessage(getString(R.string.update_dialog_select_update));
            updateDialog.setCancelable(false);
            updateDialog.setPositiveButton(getString(R.string.update_dialog_current_update),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateDialog.dismiss();
                            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                            //检查权限
                            if (EasyPermissions.hasPermissions(AboutActivity.this, perms)) {
                                //有权限 下载
                                ApkUpdater apkUpdater = new ApkUpdater(AboutActivity.this, url);
                                apkUpdater.showDialog();
                            } else {
                                //没有申请权限
                                EasyPermissions.requestPermissions(AboutActivity.this, AppUtils.getString(R.string.down_need_read_and_write_permission), 1001, perms);
                            }

                        }
                    });
            // The listener body is empty, so this activity takes no action when "later" is chosen.
            updateDialog.setNegativeButton(getString(R.string.update_dialog_later_play),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }
        updateDialog.show();
    }

    @Override
    public void onResult(Request request, int flag) {
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object response, int flag) {
        dismissProgressDialog();
        // Assumes DataLoader always delivers a BaseBean; mess carries the config JSON as a string.
        BaseBean baseBean = (BaseBean) response;
        String mess = baseBean.mess;
        if (flag == 1) {
            //配置无效时按请求失败处理
            if (baseBean.code != 200 || TextUtils.isEmpty(mess)) {
                // A non-200 code or an empty mess is sent to the server-failure overload, so the
                // user sees the same server-exception toast; the 0 status is not read there.
                onResult(0, flag);
                return;
            }
            //获取配置
            config = JSON.parseObject(mess, ConfigBean.class);
            //配置存储到磁盘
            ConfigCache.save(config);
            checkUpdate();
        }
    }

    @Override
    public void onResult(int status, int flag) {
        dismissProgressDialog();
        // Server-side failure, as opposed to the connectivity failure handled in onResult(int).
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
    }

    @Override
    public void onResult(int flag) {
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The results must be forwarded for EasyPermissions to call onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //接收运行时权限回调，使用EasyPermissions一句话解决
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        //同意了权限请求回调
        //下载新版本
        ApkUpdater apkUpdater = new ApkUpdater(this, config.update_android.url);
        apkUpdater.showDialog();

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //用户否决了权限请求
        ToastUtils.show(AppUtils.getString(R.string.down_need_read_fail), Toast.LENGTH_SHORT);
    }
}
