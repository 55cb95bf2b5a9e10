/*
 * Shows one merchant's screen: the user's balance, avatar and identity badge, the merchant's
 * effect packages, links to charge, bill, history and other screens, and an exit flow. Each time
 * the activity resumes it sends a GET for the package list; logout and offline-logout requests are
 * built the same way, each with its own flag. The onResult overloads branch on those flags: 1 is
 * the package list, 8 is offline logout and 16 is plain logout. Package results go to a
 * per-merchant cache file that is read back when a request fails. The logoutType field, set by the
 * exit dialog, picks the toast shown before every logout path ends in exitToLogin.
 */
package com.soltera.marshmallow.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.effectpackge.EffectPackageBean;
import com.soltera.marshmallow.bean.effectpackge.TotalEffectPackageBean;
import com.soltera.marshmallow.bean.user.SsoUserBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.constent.MaxValues;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.customerservice.CustomerServiceHelper;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.pay.ChargeActivity;
import com.soltera.marshmallow.pay.ForOtherChargeActivity;
import com.soltera.marshmallow.ui.adapter.EffectPackageAdapter2;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.user.UserCenterActivity;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.cycleview.CircleImageView;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Request;

/**
 * Implements HttpCallback so that the onResult overloads below receive the progress, success and
 * failure events of the DataLoader requests built here.
 */
public class MerchantDetailActivity extends BaseActivity implements
        HttpCallback {

    private CircleImageView ivHeader;
    private ImageView ivIdentityStatus;
    private TextView tvMoneyExtra;
    private TextView tvCharge;
    private TextView tvHelpOtherCharge;
    private RelativeLayout rlMyBill;
    private RelativeLayout rlHistory;
    private RelativeLayout rlBuyPackage;
    private RelativeLayout rlUserCenter;
    private RelativeLayout rlMyMessage;
    private ImageView ivOnlineCustomerPoint;
    private RelativeLayout rlOnlineCustomer;
    private RelativeLayout rlExit;
    private ListView lvList;
    private BGARefreshLayout refreshLayout;
    private TextView tvNoData;
    private RelativeLayout rlNoData;
    private EffectPackageAdapter2 adapter;
    /**
     * Shared with the adapter by reference, so showPackages refills this same list in place and
     * then notifies the adapter instead of creating a new list.
     */
    private ArrayList<EffectPackageBean> packageList = new ArrayList<EffectPackageBean>();
    /**
     * Read from the "merchantId" extra in initData, or -1 if the extra is missing; it goes into
     * the package URL, the cache path and every launched screen.
     */
    private int merchantId;
    private String merchantName;
    /**
     * Built in initData and read by every failure branch of the onResult overloads, so it must be
     * set before loadPackages first runs in onResume.
     */
    private String cacheFilePath = null;
    // 1 when the user chose to also go offline on exit, 0 otherwise
    private int logoutType;


    /**
     * Views must be looked up before initData, because initData writes to tvMoneyExtra and
     * attaches the adapter to lvList; listeners are attached last for the same reason.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_detail);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        ivHeader = (CircleImageView) findViewById(R.id.iv_merchant_detail_header);
        ivIdentityStatus = (ImageView) findViewById(R.id.iv_merchant_detail_identity_status);

        tvMoneyExtra = (TextView) findViewById(R.id.tv_merchant_detail_money_extra);
        tvCharge = (TextView) findViewById(R.id.tv_merchant_detail_charge);
        tvHelpOtherCharge = (TextView) findViewById(R.id.tv_merchant_detail_help_other_charge);

        rlMyBill = (RelativeLayout) findViewById(R.id.rl_merchant_detail_my_bill);
        rlHistory = (RelativeLayout) findViewById(R.id.rl_merchant_detail_history);
        rlBuyPackage = (RelativeLayout) findViewById(R.id.rl_merchant_detail_buy_package);
        rlUserCenter = (RelativeLayout) findViewById(R.id.rl_merchant_detail_user_center);
        rlMyMessage = (RelativeLayout) findViewById(R.id.rl_merchant_detail_my_message);
        ivOnlineCustomerPoint = (ImageView) findViewById(R.id.iv_merchant_detail_online_customer_point);

        rlOnlineCustomer = (RelativeLayout) findViewById(R.id.rl_merchant_detail_online_customer);
        rlExit = (RelativeLayout) findViewById(R.id.rl_merchant_detail_exit);

        lvList = (ListView) findViewById(R.id.lv_merchant_detail_list);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refershlayout);

        tvNoData = (TextView) findViewById(R.id.tv_no_data);

        rlNoData = (RelativeLayout) findViewById(R.id.rl_no_data);

    }

    @Override
    protected void initData() {
        super.initData();
        // With no "merchantId" extra this is -1, and that -1 is still used in the request URL and
        // the cache folder name.
        merchantId = getIntent().getIntExtra("merchantId", -1);
        merchantName = getIntent().getStringExtra("name");
        centerTitleText.setText(merchantName);
        // Shows the cached balance at once; showPackages later replaces it with the money value
        // from the package response.
        showMoney();

        adapter = new EffectPackageAdapter2(packageList, this);
        lvList.setAdapter(adapter);

        // The cache path is the merchant id appended straight to StoragePaths.cacheDir, with no
        // separator added, followed by "/merchantdetail.json". For merchantId 42 that is cacheDir
        // + "42/merchantdetail.json", so each merchant keeps its own cached list.
        StringBuilder sb = new StringBuilder();
        sb.append(StoragePaths.cacheDir).append(merchantId).append("/merchantdetail.json");
        cacheFilePath = sb.toString();
    }

    /**
     * If no user is cached, the balance text keeps whatever it showed before.
     */
    private void showMoney() {
        UserBean user = UserInfoCache.get();
        if (user != null) {
            tvMoneyExtra.setText(CommonUtils.formatMoney(String.valueOf(user.money)));
        }
    }

    /**
     * Draws the avatar and identity badge from the cached SSO user and does nothing if none is
     * cached; onResume calls it so the header reflects changes made in other screens.
     */
    private void refreshHeader() {
        SsoUserBean ssoUserBean = SsoUserCache.get();
        if (ssoUserBean != null) {

            // The default header image is shown while the avatar loads and also when loading
            // fails.
            Glide.with(this).load(CommonUtils.addHttpPrefix(ssoUserBean.headImg))
                    .asBitmap()
                    .error(R.mipmap.default_header)
                    .placeholder(R.mipmap.default_header)
                    .into(ivHeader);

            int auditState = ssoUserBean.auditState;
            // Only states 0, 1, 4 and 5 have badges; any other value, for example 2, leaves the
            // badge as it was.
            switch (auditState) {
                case 0:
                    ivIdentityStatus.setImageResource(R.mipmap.identity_fail);
                    break;
                case 1:
                    ivIdentityStatus.setImageResource(R.mipmap.identity_succeed);
                    break;
                case 4:
                    ivIdentityStatus.setImageResource(R.mipmap.identity_wait);
                    break;
                case 5:
                    ivIdentityStatus.setImageResource(R.mipmap.identity_no);
                    break;
            }
        }
    }


    /**
     * Header and packages are reloaded on every resume, so the balance and list update after
     * returning from the charge or package screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshHeader();
        loadPackages();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        // The empty-state panel is clickable so the user can retry loading after a failure.
        rlNoData.setOnClickListener(this);

        ivHeader.setOnClickListener(this);
        tvCharge.setOnClickListener(this);
        tvHelpOtherCharge.setOnClickListener(this);

        rlMyBill.setOnClickListener(this);
        rlHistory.setOnClickListener(this);
        rlBuyPackage.setOnClickListener(this);
        rlUserCenter.setOnClickListener(this);
        rlMyMessage.setOnClickListener(this);

        rlOnlineCustomer.setOnClickListener(this);
        rlExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            // The avatar and the user center row both open UserCenterActivity.
            case R.id.iv_merchant_detail_header:
                openUserCenter();
                break;
            case R.id.tv_merchant_detail_charge:
                openCharge();
                break;
            case R.id.tv_merchant_detail_help_other_charge:
                openHelpOtherCharge();
                break;

            case R.id.rl_merchant_detail_my_bill:
                openBill();
                break;
            case R.id.rl_merchant_detail_history:
                openHistory();
                break;
            case R.id.rl_merchant_detail_buy_package:
                openBuyPackage();
                break;
            case R.id.rl_merchant_detail_user_center:
                openAccountCenter();
                break;
            case R.id.rl_merchant_detail_my_message:
                openMessage();
                break;
            case R.id.rl_merchant_detail_online_customer:
                openOnlineCustomer();
                break;
            case R.id.rl_merchant_detail_exit:
                showExitDialog();
                break;
            case R.id.rl_no_data:
                reloadData();
                break;
        }
    }

    /**
     * Retries only the package list; the header is refreshed only in onResume.
     */
    private void reloadData() {
        loadPackages();
    }

    private void openUserCenter() {
        Intent intent = new Intent(this, UserCenterActivity.class);
        startActivity(intent);
    }

    /**
     * The merchant id is forwarded so the charge screen works with this merchant.
     */
    private void openCharge() {
        Intent intent = new Intent(this, ChargeActivity.class);
        intent.putExtra("merchantId", merchantId);
        startActivity(intent);
    }

    private void openHelpOtherCharge() {
        Intent intent = new Intent(this, ForOtherChargeActivity.class);
        intent.putExtra("merchantId", merchantId);
        startActivity(intent);
    }

    private void openBill() {
        Intent intent = new Intent(this, BillActivity.class);
        intent.putExtra("merchantId", merchantId);
        startActivity(intent);
    }

    private void openHistory() {
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra("merchantId", merchantId);
        startActivity(intent);
    }

    private void openBuyPackage() {
        Intent intent = new Intent(this, PackageListActivity.class);
        intent.putExtra("merchantId", merchantId);
        startActivity(intent);
    }

    private void openAccountCenter() {
        Intent intent = new Intent(this, UserCenterActivity.class);
        startActivity(intent);
    }

    private void openMessage() {
        Intent intent = new Intent(this, MessageActivity.class);
        startActivity(intent);
    }

    private void openOnlineCustomer() {
        CustomerServiceHelper.startCustomerService(this);
    }


    /**
     * Two dialogs depending on the stored online flag (default false). When online, confirm means
     * exit and go offline (logoutType 1, flag 8 request), while the cancel button still exits, but
     * without going offline (logoutType 0, flag 16 request). When not online, confirm sends a
     * plain logout and cancel does nothing.
     */
    private void showExitDialog() {
        boolean isOnline = ConfigPrefs.getInstance().getBoolean(UserConfig.onlineKey, false);
        if (isOnline) {
            AlertDialog2 dialog = new AlertDialog2(this).build();
            dialog.setTitle(AppUtils.getString(R.string.tip));
            dialog.setMessage(AppUtils.getString(R.string.dialog_exit_msg));
            dialog.setPositiveButton(AppUtils.getString(R.string.dialog_exit_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // logoutType is set before the request is sent because the onResult overloads
                    // read it to choose the toast.
                    logoutType = 1;
                    requestOfflineLogout(logoutType);

                }
            }).setNegativeButton(AppUtils.getString(R.string.dialog_exit_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutType = 0;
                    logout();
                }
            });
            dialog.show();
        } else {
            AlertDialog2 dialog = new AlertDialog2(this).build();
            dialog.setTitle(AppUtils.getString(R.string.tip));
            dialog.setMessage(AppUtils.getString(R.string.dialog_normal_exit_msg));
            dialog.setPositiveButton(AppUtils.getString(R.string.exit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutType = 0;
                    logout();
                }
            }).setNegativeButton(AppUtils.getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            dialog.show();
        }
    }

    /**
     * Flag 1 marks this request so the callbacks handle the response as a package list. It asks
     * for page 1 with a page size of MaxValues.maxIntText. The URL looks like
     * "<cloudbilling>/app/terminal/packages?page=1&num=<maxIntText>&merchantId=42", or starts at
     * "/app" with no host when no config is cached.
     */
    private void loadPackages() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(1).setType(InfoType.GET_REQUEST);

        StringBuilder sb = new StringBuilder();
        ConfigBean domainBean = ConfigCache.get();
        if (domainBean == null) {
            sb.append("/app/terminal/packages").append("?page=").append(1)
                    .append("&num=").append(MaxValues.maxIntText)
                    .append("&merchantId=").append(merchantId);
        } else {
            sb.append(domainBean.domain.cloudbilling).append("/app/terminal/packages").append("?page=").append(1)
                    .append("&num=").append(MaxValues.maxIntText)
                    .append("&merchantId=").append(merchantId);
        }

        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Plain logout, marked with flag 16; the host prefix comes from the cached config when there
     * is one.
     */
    public void logout() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(16).setType(InfoType.GET_REQUEST);

        StringBuilder sb = new StringBuilder();
        ConfigBean domainBean = ConfigCache.get();
        if (domainBean == null) {
            sb.append("/logout");
        } else {
            sb.append(domainBean.domain.cloudbilling).append("/logout");
        }

        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Marked with flag 8. With saveState 0 it only adds noauth=0; any other value adds noauth=1
     * plus the identify and merchantId values from AuthCache. The dialog always passes 1.
     */
    public void requestOfflineLogout(int saveState) {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(8).setType(InfoType.GET_REQUEST);

        StringBuilder sb = new StringBuilder();
        ConfigBean domainBean = ConfigCache.get();
        if (domainBean == null) {
            sb.append("/app/logout");
        } else {
            sb.append(domainBean.domain.cloudbilling).append("/app/logout");
        }
        if (saveState == 0) {
            sb.append("?noauth=").append(0);
        } else {
            AuthBean authBean = AuthCache.get();
            // This merchantId comes from the cached AuthBean, not from the merchantId field of
            // this activity.
            sb.append("?noauth=").append(1).append("&identify=").append(authBean.identify)
                    .append("&merchantId=").append(authBean.merchantId);
        }


        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Used for both fresh and cached JSON, so a cached response also restores the balance that was
     * saved with it. The list is cleared before parsing, and an empty list shows the empty-state
     * panel instead.
     */
    private void showPackages(String mess) {
        packageList.clear();
        TotalEffectPackageBean packageBean = JSON.parseObject(mess,
                TotalEffectPackageBean.class);
        tvMoneyExtra.setText(CommonUtils.formatMoney(String.valueOf(packageBean.money)));
        if (packageBean.list.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            rlNoData.setVisibility(View.GONE);
            packageList.addAll(packageBean.list);
            adapter.notifyDataSetChanged();
        } else {
            showNoData(AppUtils.getString(R.string.effect_package_no_record));
        }
    }

    /**
     * Called as a request starts; the progress dialog is closed by whichever of the other
     * overloads ends the request.
     */
    @Override
    public void onResult(Request request, int flag) {
        showProgressDialog(null);

    }

    /**
     * For flag 1, a code of 200 writes the raw response to the cache file before drawing it. Any
     * other code falls back to the cache file, or shows the server message if there is no cache.
     * For flags 8 and 16, the code only matters when logoutType is 1.
     */
    @Override
    public void onResult(Object object, int flag) {
        dismissProgressDialog();
        BaseBean baseBean = (BaseBean) object;
        String mess = baseBean.mess;
        if (flag == 1) {
            if (baseBean.code == 200) {
                CommonUtils.writeStringToFile(mess, cacheFilePath);
                showPackages(mess);
            } else {
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showPackages(json);
                } else {
                    showNoData(baseBean.mess);
                }
            }
        } else if (flag == 8 || flag == 16) {
            // Example: the user chose to exit and go offline and the server answers 500; the
            // offline-failure toast is shown and the app still goes to the login screen.
            if (logoutType == 1) {
                if (baseBean.code == 200) {
                    Logger.log("main", "private 退出:::" + mess);
                    ToastUtils.show(AppUtils.getString(R.string.exit_and_offline_success_tip), Toast.LENGTH_LONG);

                    exitToLogin();

                } else {
                    Logger.log("main", "private 退出:::" + mess);
                    ToastUtils.show(AppUtils.getString(R.string.offline_fail_tip), Toast.LENGTH_LONG);

                    exitToLogin();
                }
            } else {
                Logger.log("main", "private 退出:::" + mess);
                ToastUtils.show(AppUtils.getString(R.string.exit_success_tip), Toast.LENGTH_LONG);

                exitToLogin();
            }
        }

    }

    @Override
    public void onResult(int status, int flag) {
        dismissProgressDialog();
        // These are the same logout rules as in onResult(Object, int). A failed request still exits to the
        // login screen.
        if (flag == 8 || flag == 16) {
            if (logoutType == 1) {
                ToastUtils.show(AppUtils.getString(R.string.offline_fail_tip), Toast.LENGTH_LONG);
                exitToLogin();
            } else {
                ToastUtils.show(AppUtils.getString(R.string.exit_success_tip), Toast.LENGTH_LONG);
                exitToLogin();
            }
        } else {
            File cacheFile = new File(cacheFilePath);
            if (cacheFile.exists()) {
                String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                showPackages(json);
            } else {
                // With no cache, the empty-state panel and a toast both show the server-error
                // text.
                showNoData(AppUtils.getString(R.string.request_server_exception));
                ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
            }
        }


    }

    @Override
    public void onResult(int flag) {
        dismissProgressDialog();
        // This mirrors onResult(int, int), but uses the network-error text.
        if (flag == 8 || flag == 16) {
            if (logoutType == 1) {
                ToastUtils.show(AppUtils.getString(R.string.offline_fail_tip), Toast.LENGTH_LONG);

                exitToLogin();
            } else {
                ToastUtils.show(AppUtils.getString(R.string.exit_success_tip), Toast.LENGTH_LONG);

                exitToLogin();
            }
        } else {
            // Same cache fallback as onResult(int, int); only the message shown when there is no
            // cache differs.
            File cacheFile = new File(cacheFilePath);
            if (cacheFile.exists()) {
                String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                showPackages(json);
            } else {
                showNoData(AppUtils.getString(R.string.net_error));
                ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);

            }
        }
    }

    /**
     * Stores "is_user_exsit" as true and replaces the saved password with an empty string before
     * opening the login screen. LoginActivity is started before ActivityStack.finishAll so that a
     * screen is still open when the stack is cleared.
     */
    private void exitToLogin() {
        ConfigPrefs.getInstance().putBoolean("is_user_exsit", true);
        Intent intent = new Intent(this, LoginActivity.class);
        ConfigPrefs.getInstance().putString("password", "");
        startActivity(intent);
        ActivityStack.finishAll();
    }

    /**
     * Hides the list area and shows the tip in the clickable empty-state panel, which retries
     * through reloadData.
     */
    private void showNoData(String tip) {
        refreshLayout.setVisibility(View.GONE);
        rlNoData.setVisibility(View.VISIBLE);
        tvNoData.setText(tip);
    }

    /**
     * Shows the unread-message dot on the online customer service row.
     */
    @Override
    protected void onHaveUnreadMsg() {
        super.onHaveUnreadMsg();
        ivOnlineCustomerPoint.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the unread-message dot again.
     */
    @Override
    protected void onNoUnreadMsg() {
        super.onNoUnreadMsg();
        ivOnlineCustomerPoint.setVisibility(View.GONE);
    }

    /**
     * Hides the network warning bar that onNotNetwork shows.
     */
    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        netStateTipLayout.setVisibility(View.GONE);

    }

    /**
     * Shows the network warning bar while there is no connection.
     */
    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);

    }
}
