/*
 * Runs the signed-in home screen: merchant, balance, online state, effective packages and banners,
 * plus actions to go online or offline, recharge, open side screens or log out. Each request
 * passes this fragment as its callback with an integer flag, and the onResult overloads route
 * answers and failures by that flag. Start-up is a chain: merchant info (flag 0) leads to the
 * current package (1), then the package list (9), then banners (2), each step started from the
 * previous result. A PollHandler repeats the current-package (1000) and user-info (5000) requests,
 * and the shared fields currentRid, percent and effectPackages let polled answers decide when the
 * list is reloaded (1111).
 */
package com.soltera.marshmallow.ui.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.soltera.marshmallow.Guide.Guide;
import com.soltera.marshmallow.Guide.GuideBuilder;
import com.soltera.marshmallow.Guide.item.FeedbackGuide;
import com.soltera.marshmallow.Guide.item.HelpChargeGuide;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseFragment;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.currentpackage.CurrentPackageBean;
import com.soltera.marshmallow.bean.currentpackage.CurrentPackageDetailBean;
import com.soltera.marshmallow.bean.effectpackge.EffectPackageBean;
import com.soltera.marshmallow.bean.effectpackge.TotalEffectPackageBean;
import com.soltera.marshmallow.bean.mainpic.MainCourselPicBean;
import com.soltera.marshmallow.bean.user.SsoUserBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.customerservice.CustomerServiceHelper;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.MainCoursePicCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.pay.ChargeActivity;
import com.soltera.marshmallow.pay.ForOtherChargeActivity;
import com.soltera.marshmallow.ui.adapter.MainPackageAdapter;
import com.soltera.marshmallow.ui.activity.BillActivity;
import com.soltera.marshmallow.ui.activity.DeviceActivity;
import com.soltera.marshmallow.ui.activity.EffectivePackageActivity;
import com.soltera.marshmallow.ui.activity.HistoryActivity;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.ui.activity.MessageActivity;
import com.soltera.marshmallow.ui.activity.PackageListActivity;
import com.soltera.marshmallow.user.BindCardIdActivity;
import com.soltera.marshmallow.user.FeedBackActivity;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.user.UserCenterActivity;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.cycleview.CircleImageView;
import com.soltera.marshmallow.view.cycleviewpager.BannerViewFactory;
import com.soltera.marshmallow.view.cycleviewpager.MergeImageAndTv;
import com.soltera.marshmallow.view.cycleviewpager.SpecialCycleViewPager;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.dialog.AuthenticateDialog;
import com.soltera.marshmallow.view.horizontalrecycleview.PullRefreshRecyclerView;
import com.soltera.marshmallow.view.horizontalrecycleview.lib.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * Implements HttpCallback itself, so every DataLoader built here reports back into the same four
 * onResult overloads; the flag set on each RequestBuilder is the only thing that tells those
 * handlers which request a result belongs to, so a new request needs a flag not already used
 * below.
 */
public class MainPrivateFragment extends BaseFragment implements View.OnClickListener, HttpCallback {
    private View rootView;
    private ImageView topBackground;//banner背景顶部背景图片
    private CircleImageView header;//人物头像
    private ImageView identityStatus;//认证状态
    private ImageView feedbackIcon;//反馈图标
    private ImageView msgIcon;//消息图标
    private TextView username;//人物名称
    private TextView moneyExtra;//余额
    /**
     * Public, unlike the other views; nothing in this class changes it after the lookup in
     * initViews.
     */
    public ImageView onlineCustomerPoint;//在线客服提示点
    private TextView chargeButton;//充值
    private TextView helpOtherChargeButton;//帮别人充值
    private ImageView onlineIcon;//在线图标
    private TextView onlineTip;//在线提示
    private TextView wifiTurn;//wifi提示
    private CircleImageView merchantIcon;//商家图标
    private RelativeLayout allPackageContainer;//所有商家套餐容器
    private TextView currentMerchantName;//商家名称
    private PullRefreshRecyclerView effectPackageRecycler;//有效套餐RecycleView
    private RelativeLayout myBillContainer;//我的账单
    private RelativeLayout historyContainer;//历史
    private RelativeLayout onlineEquipmentContainer;//在线设备
    private RelativeLayout buyPackageContainer;//购买套餐
    private RelativeLayout effectPackageContainer;//有效套餐
    private RelativeLayout onlineCustomerContainer;//在线客服
    private RelativeLayout userCenterContainer;//用户中心
    private RelativeLayout exitContainer;//退出
    private SpecialCycleViewPager cycleViewPager;//广告图
    /**
     * Created and started in initData, then stopped in onDestroyView, onDestroy and removeSelf; it
     * is null until initData has run, and all three stop calls dereference it.
     */
    private PollHandler pollHandler;//轮询器
    /**
     * Poll period in milliseconds, built from the config interval in minutes: an interval of "5"
     * gives 5 × 1000 × 60 = 300000.
     */
    private int pollIntervalMs;//轮询间隔
    /**
     * Page views handed to the banner pager; with more than one ad it holds two extra wrap-around
     * copies, so its size is the ad count plus two.
     */
    private List<MergeImageAndTv> bannerViews = new ArrayList<>();//banner集合
    /**
     * Lets onResume skip the current-package request on the first resume, because the
     * merchant-info chain started in initData already ends in that request; every later resume
     * refreshes it.
     */
    private boolean firstResume = true;//第一次走该页面
    /**
     * The same list object the adapter was built with, so handlers change it in place and then
     * call notifyDataSetChanged; entry 0 is treated as the current package and receives percent,
     * and in updateCurrentPackage also the device and share counts.
     */
    private ArrayList<EffectPackageBean> effectPackages = new ArrayList<>();//有效套餐
    private MainPackageAdapter effectPackageAdapter;
    /**
     * Last parsed current-package answer from flag 1 or 1000; null until the first one arrives,
     * and while null the Wi-Fi toggle does nothing and the exit dialog takes the not-online path.
     */
    private CurrentPackageBean currentPackageBean;
    /**
     * Holds whichever guide is showing; showFeedbackGuide overwrites it, so each guide's click
     * listener dismisses the guide stored in the field at click time.
     */
    private Guide guide;//指引
    /**
     * Set just before a logout request and read when its answer or failure comes back under flag 8
     * or 16, to decide whether the offline-failure toast is shown.
     */
    private int exitType;//退出类型(0：正常退出，1:下线后退出)
    /**
     * Id of the current package from the last update, or -1 for none; a polled answer whose rid
     * differs, or that has lost its package while this is not -1, triggers a list reload with flag
     * 1111.
     */
    private int currentRid = -1;//轮询请求时用来对比套餐流量是否变化
    /**
     * Copied from the current package detail and written into entry 0 of effectPackages whenever
     * the list is rebuilt or patched.
     */
    private int percent = 0;//当前套餐的流量使用情况（用来修改效套餐列表中）
    private int shareNum = 0;//分享数
    private int deviceNum = 0;//设备成员数

    /**
     * Views are looked up before initData starts any request, because those requests' results
     * write into the views; listeners are attached last, to views that already exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_private, container,
                false);
        initViews(rootView);
        initData();
        initListeners();
        return rootView;
    }

    /**
     * Left empty: loading for this fragment starts from initData and onResume instead.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);
        topBackground = (ImageView) rootView
                .findViewById(R.id.iv_main_private_top_bg);
        header = (CircleImageView) rootView.findViewById(R.id.iv_main_private_header);
        identityStatus = (ImageView) rootView.findViewById(R.id.iv_main_private_identity_status);
        feedbackIcon = (ImageView) rootView.findViewById(R.id.iv_main_private_feedback);
        msgIcon = (ImageView) rootView.findViewById(R.id.iv_main_private_msg);
        username = (TextView) rootView.findViewById(R.id.tv_main_private_username);
        moneyExtra = (TextView) rootView.findViewById(R.id.tv_main_private_money_extra);
        chargeButton = (TextView) rootView.findViewById(R.id.tv_main_private_charge);
        helpOtherChargeButton = (TextView) rootView.findViewById(R.id.tv_main_private_help_other_charge);
        onlineIcon = (ImageView) rootView.findViewById(R.id.iv_main_private_online_icon);
        onlineTip = (TextView) rootView.findViewById(R.id.tv_main_private_online_tip);
        wifiTurn = (TextView) rootView.findViewById(R.id.tv_main_private_wifi_turn);
        merchantIcon = (CircleImageView) rootView.findViewById(R.id.iv_main_private_merchant_icon);
        allPackageContainer = (RelativeLayout) rootView.findViewById(R.id.rl_main_private_all_package_container);
        currentMerchantName = (TextView) rootView.findViewById(R.id.tv_main_private_current_merchant_name);

        effectPackageRecycler = (PullRefreshRecyclerView) rootView.findViewById(R.id.recycleview_effectpackage);
        myBillContainer = (RelativeLayout) rootView.findViewById(R.id.rl_main_private_my_bill);
        historyContainer = (RelativeLayout) rootView.findViewById(R.id.rl_main_private_history);
        onlineEquipmentContainer = (RelativeLayout) rootView.findViewById(R.id.rl_main_private_online_equipment);
        buyPackageContainer = (RelativeLayout) rootView.findViewById(R.id.rl_main_private_buy_package);
        effectPackageContainer = (RelativeLayout) rootView.findViewById(R.id.rl_main_private_effect_package);
        onlineCustomerPoint = (ImageView) rootView.findViewById(R.id.iv_main_private_online_customer_point);
        onlineCustomerContainer = (RelativeLayout) rootView.findViewById(R.id.rl_main_private_online_customer);
        userCenterContainer = (RelativeLayout) rootView.findViewById(R.id.rl_main_private_user_center);
        exitContainer = (RelativeLayout) rootView.findViewById(R.id.rl_main_private_exit);

        // Built once around the effectPackages list; the handlers only mutate that list and call
        // notifyDataSetChanged, and never reassign the field.
        effectPackageAdapter = new MainPackageAdapter(getActivity(), effectPackages);
        effectPackageRecycler.setAdapter(effectPackageAdapter);
    }

    @Override
    protected void initData() {
        super.initData();
        //初始化轮询
        ConfigBean configBean = ConfigCache.get();
        // The config interval is a string of minutes, and ConfigCache.get() must return a config
        // here, unlike in the request builders, which fall back to relative paths when it is null.
        pollIntervalMs = Integer.valueOf(configBean.interval) * 1000 * 60;
        pollHandler = new PollHandler();
        // startPolling only schedules, so the first poll fires one full interval after creation;
        // the data shown at once comes from the requestMerchantInfo chain.
        pollHandler.startPolling();
        //商家信息
        requestMerchantInfo();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        header.setOnClickListener(this);
        chargeButton.setOnClickListener(this);
        feedbackIcon.setOnClickListener(this);
        msgIcon.setOnClickListener(this);
        helpOtherChargeButton.setOnClickListener(this);
        wifiTurn.setOnClickListener(this);
        allPackageContainer.setOnClickListener(this);
        myBillContainer.setOnClickListener(this);
        historyContainer.setOnClickListener(this);
        onlineEquipmentContainer.setOnClickListener(this);
        buyPackageContainer.setOnClickListener(this);
        effectPackageContainer.setOnClickListener(this);
        onlineCustomerContainer.setOnClickListener(this);
        userCenterContainer.setOnClickListener(this);
        exitContainer.setOnClickListener(this);

        // The pull gesture reloads nothing: the refresh is completed at once and the user is sent
        // to the full effective-package list. Pulling is only possible when the list has more than
        // two entries, as set in the flag 9 and 1111 handlers.
        effectPackageRecycler.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<RecyclerView>() {
            @Override
            public void onRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                //刷新
                effectPackageRecycler.onRefreshComplete();
                //跳入我的套餐列表
                openEffectPackage();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Routes clicks by view id; the avatar and the user-center menu entry both open
        // UserCenterActivity, and ids not listed fall through to nothing.
        switch (v.getId()) {
            case R.id.iv_main_private_header:
                openUserCenter();
                break;
            case R.id.tv_main_private_charge:
                openCharge();
                break;
            case R.id.tv_main_private_help_other_charge:
                openHelpOtherCharge();
                break;
            case R.id.iv_main_private_msg:
                openMessage();
                break;
            case R.id.iv_main_private_feedback:
                openFeedback();
                break;
            case R.id.tv_main_private_wifi_turn:
                onWifiTurnClick();
                break;
            case R.id.rl_main_private_my_bill:
                openBill();
                break;
            case R.id.rl_main_private_history:
                openHistory();
                break;
            case R.id.rl_main_private_online_equipment:
                openDevices();
                break;
            case R.id.rl_main_private_effect_package:
                openEffectPackage();
                break;
            case R.id.rl_main_private_buy_package:
                openBuyPackage();
                break;
            case R.id.rl_main_private_online_customer:
                openOnlineCustomer();
                break;
            case R.id.rl_main_private_user_center:
                openUserCenterFromMenu();
                break;
            case R.id.rl_main_private_exit:
                showExitDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 跳入反馈界面
     */
    private void openFeedback() {
        Intent feedback = new Intent(getActivity(), FeedBackActivity.class);
        startActivity(feedback);
    }

    /**
     * 跳入消息界面
     */
    private void openMessage() {
        Intent msg = new Intent(getActivity(), MessageActivity.class);
        startActivity(msg);
    }

    /**
     * 跳入用户中心
     */
    private void openUserCenter() {
        Intent userCenter = new Intent(getActivity(), UserCenterActivity.class);
        startActivity(userCenter);
    }

    /**
     * 跳入充值界面
     */
    private void openCharge() {
        // Like the bill, history, buy-package, device and effective-package screens, the charge
        // screen gets the merchant id from the cached auth under the extra key "merchantId"; these
        // actions expect AuthCache to hold an auth, since its result is dereferenced directly.
        AuthBean authBean = AuthCache.get();
        Intent charge = new Intent(getActivity(), ChargeActivity.class);
        charge.putExtra("merchantId", authBean.merchantId);
        startActivity(charge);
    }

    /**
     * 跳入为他人充值充值界面
     */
    private void openHelpOtherCharge() {
        AuthBean authBean = AuthCache.get();

        Intent helpOtherCharge = new Intent(getActivity(), ForOtherChargeActivity.class);
        helpOtherCharge.putExtra("merchantId", authBean.merchantId);
        startActivity(helpOtherCharge);
    }

    /**
     * WIFI开关处理
     */
    private void onWifiTurnClick() {
        // Taps that ClickThrottle judges too fast are dropped, and before any current package has
        // loaded the tap is ignored.
        if (ClickThrottle.isFastClick())return;
        if (currentPackageBean == null)return;
        int online = currentPackageBean.online;
        // The button follows the state drawn by updateCurrentPackage: online (1) asks the server
        // to take the device offline with flag 5, any other value starts the auth request with
        // flag 3. On success both paths end in requestCurrentPackage(1), which redraws this
        // button.
        if (online == 1) {
            requestNoAuth();
        } else {
            requestAuth();
        }
    }

    /**
     * 跳入购买套餐界面
     */
    private void openBuyPackage() {
        AuthBean authBean = AuthCache.get();
        Intent packageList = new Intent(getActivity(), PackageListActivity.class);
        packageList.putExtra("merchantId", authBean.merchantId);
        startActivity(packageList);
    }

    /**
     * 跳入账单列表界面
     */
    private void openBill() {
        AuthBean authBean = AuthCache.get();
        Intent bill = new Intent(getActivity(), BillActivity.class);
        bill.putExtra("merchantId", authBean.merchantId);
        startActivity(bill);
    }

    /**
     * 跳入历史界面
     */
    private void openHistory() {
        AuthBean authBean = AuthCache.get();
        Intent history = new Intent(getActivity(), HistoryActivity.class);
        history.putExtra("merchantId", authBean.merchantId);
        startActivity(history);
    }

    /**
     * 跳入有效套餐列表界面
     */
    private void openEffectPackage() {
        AuthBean authBean = AuthCache.get();
        Intent effectvePackage = new Intent(getActivity(),
                EffectivePackageActivity.class);
        effectvePackage.putExtra("merchantId", authBean.merchantId);
        startActivity(effectvePackage);
    }

    /**
     * 跳入当前套餐设备列表界面
     */
    private void openDevices() {
        AuthBean authBean = AuthCache.get();
        Intent devices = new Intent(getActivity(), DeviceActivity.class);
        devices.putExtra("merchantId", authBean.merchantId);
        startActivity(devices);
    }

    /**
     * 跳入在线客服
     */
    private void openOnlineCustomer() {
        // Hands off to the customer-service helper with the host activity; no merchant id is
        // passed.
        CustomerServiceHelper.startCustomerService(getActivity());
    }

    /**
     * 跳入用户中心(从菜单模块)
     */
    private void openUserCenterFromMenu() {
        Intent i = new Intent(getActivity(), UserCenterActivity.class);
        startActivity(i);
    }

    /**
     * 显示退出
     */
    private void showExitDialog() {
        // Two dialogs depending on online state. Not online or not yet known: confirming logs out
        // with exitType 0 through /logout (flag 16). Online: the confirm button logs out and takes
        // the device offline (exitType 1, /app/logout with noauth=1, flag 8), while the second
        // button is no cancel: it still logs out, only without asking to go offline.
        if (currentPackageBean == null || currentPackageBean.online != 1) {
            //没有登录包月套餐或包月套餐状态为下线
            AlertDialog2 exitDialog = new AlertDialog2(getActivity()).build();
            exitDialog.setTitle(AppUtils.getString(R.string.tip));
            exitDialog.setMessage(AppUtils.getString(R.string.dialog_normal_exit_msg));
            exitDialog.setPositiveButton(AppUtils.getString(R.string.exit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // exitType is set before the request because the flag 8 and 16 handlers read
                    // it when the answer arrives.
                    exitType = 0;
                    requestLogout();
                }
            }).setNegativeButton(AppUtils.getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            exitDialog.show();
            return;
        }
        if (currentPackageBean.online == 1) {
            AlertDialog2 exitDialog = new AlertDialog2(getActivity()).build();
            exitDialog.setTitle(AppUtils.getString(R.string.tip));
            exitDialog.setMessage(AppUtils.getString(R.string.dialog_exit_msg));
            exitDialog.setPositiveButton(AppUtils.getString(R.string.dialog_exit_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //下线退出
                    exitType = 1;
                    requestAppLogout(exitType);
                }
            }).setNegativeButton(AppUtils.getString(R.string.dialog_exit_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs out the same way as the first dialog's confirm button, without asking
                    // the server to take the device offline.
                    exitType = 0;
                    requestLogout();
                }
            });
            exitDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log("main", "onDestroy111");
        // Removes the three keys that updateCurrentPackage writes, so this screen's online,
        // current-package and merchant-name values do not outlive it, then stops the poll so no
        // further poll is posted.
        ConfigPrefs.getInstance().remove(UserConfig.onlineKey);
        ConfigPrefs.getInstance().remove(UserConfig.currentPackageKey);
        ConfigPrefs.getInstance().remove(UserConfig.merchantNameKey);
        pollHandler.stopPolling();
    }

    /**
     * Stops polling first, then, if still attached, removes this fragment and asks MainActivity to
     * show its public fragment. commitAllowingStateLoss lets the removal go through even after the
     * activity has saved its state, and any exception from this block, including a host that is
     * not a MainActivity, is swallowed.
     */
    public void removeSelf() {
        pollHandler.stopPolling();
        try {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .remove(this).commitAllowingStateLoss();
                ((MainActivity)getActivity()).addPublicFragment();

            }
        } catch (Exception e) {

        }
    }

    /**
     * 根据 有效套餐、拥有有效套餐、不满足进入商家的情况来处理不同的业务
     *
     * @param isPolling 是否为轮询请求
     */
    public void updateCurrentPackage(final CurrentPackageBean currentPackage,
                                     boolean isPolling) {
        //商家名称
        currentMerchantName.setText(currentPackage.merchantName);
        //图标...
        Glide.with(this).load(currentPackage.merchantLogo).asBitmap().placeholder(
                R.mipmap.merchant_default_icon).error(
                R.mipmap.merchant_default_icon).into(merchantIcon);
        // The merchant name is kept in prefs under merchantNameKey while this screen lives;
        // onDestroy removes it.
        ConfigPrefs.getInstance().putString(UserConfig.merchantNameKey, currentPackage.merchantName);
        UserBean userBean = currentPackage.userInfo;
        Logger.log("main","phone::"+userBean.phone);
        // The nested user info is cached here; requestUserInfo reads its id from that cache on
        // every resume and every poll.
        UserInfoCache.save(userBean);
        //显示余额...
        moneyExtra.setText(CommonUtils.formatMoney(
                String.valueOf(currentPackage.money)));
        // online == 1 is drawn as online with a red turn-off button; every other value gets the
        // offline icon, tip and a blue turn-on button, and the boolean stored under onlineKey
        // always matches what is drawn.
        if (currentPackage.online == 1) {
            ConfigPrefs.getInstance().putBoolean(UserConfig.onlineKey, true);
            onlineIcon.setImageResource(R.mipmap.device_online_icon);
            onlineTip.setText(AppUtils.getString(R.string.main_private_online_tip));
            wifiTurn.setText(AppUtils.getString(R.string.main_private_turn_off_wifi));
            wifiTurn.setTextColor(AppUtils.getColor(R.color.comm_white));
            wifiTurn.setBackgroundResource(R.drawable.comm_text_red_normal_shape);
        } else {
            ConfigPrefs.getInstance().putBoolean(UserConfig.onlineKey, false);
            onlineIcon.setImageResource(R.mipmap.device_offline_icon);
            onlineTip.setText(AppUtils.getString(R.string.main_private_no_online_tip));
            wifiTurn.setText(AppUtils.getString(R.string.main_private_turn_on_wifi));
            wifiTurn.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            wifiTurn.setBackgroundResource(R.drawable.comm_text_blue_normal_shape);
        }
        //被限制使用WiFi
        int enable = currentPackage.enabled;
        // enabled == 0 shows the limit toast and removes this fragment, but execution continues,
        // so the prefs and the package list below are still updated for this answer.
        if (enable == 0) {
            ToastUtils.show(getString(R.string.limit_wifi_tip), Toast.LENGTH_LONG);
            removeSelf();
        }
        // The guide is only considered for non-polled answers, the flag 1 path; the pref
        // "guide_main" defaults to true and is set to false right before the guide shows, so it
        // appears once until that pref is cleared.
        if (!isPolling) {
            //显示充值指引
            boolean isShowGuide = ConfigPrefs.getInstance().getBoolean("guide_main", true);
            if (isShowGuide) {
                // Posting to the button runs the guide later on the UI thread, after this method
                // returns, since the guide is built around the button's position in the window.
                helpOtherChargeButton.post(new Runnable() {
                    public void run() {
                        ConfigPrefs.getInstance().putBoolean("guide_main", false);
                        showMainGuide();
                    }
                });
            }
        }
        CurrentPackageDetailBean currentPackageDetail = currentPackage.currentPackage;
        // No current package. On a poll with a previous rid, say 42, the package has just ended,
        // so the list is reloaded with flag 1111; otherwise the list is only redrawn. currentRid
        // then becomes -1, so the next poll without a package does not reload again.
        if (currentPackageDetail == null) {
            //没有当前套餐...
            ConfigPrefs.getInstance().putBoolean(UserConfig.currentPackageKey, false);
            if (isPolling && currentRid != -1) {
                //如果是轮询请求
                requestPackages(1111);
            } else {
                //更新套餐...
                effectPackageAdapter.notifyDataSetChanged();
            }
            currentRid = -1;
        } else {
            ConfigPrefs.getInstance().putBoolean(UserConfig.currentPackageKey, true);
            percent = currentPackageDetail.percent;
            shareNum = currentPackageDetail.shareNum;
            deviceNum = currentPackageDetail.deviceNum;
            // On a poll the list is reloaded when the rid changed: currentRid 42 and a polled rid
            // 57 call requestPackages(1111), and so does a poll with currentRid -1 and any rid.
            // Non-polled answers never reload here, because the flag 1 handler always follows up
            // with requestPackages(9).
            if (isPolling && currentRid != currentPackageDetail.rid) {
                requestPackages(1111);
            } else {
                // Same package as before: entry 0 receives the new percent, device and share
                // counts; removing and re-adding at index 0 leaves the order unchanged. An empty
                // list is left as it is.
                if (effectPackages.size() > 0) {
                    EffectPackageBean epb = effectPackages.get(0);
                    epb.percent = percent;
                    epb.deviceNum = deviceNum;
                    epb.shareNum = shareNum;
                    effectPackages.remove(0);
                    effectPackages.add(0, epb);
                }
                effectPackageAdapter.notifyDataSetChanged();
            }
            // Recorded after the comparison above, so the next poll compares against this answer.
            currentRid = currentPackageDetail.rid;

        }
    }


    /**
     * First of two chained guides: it highlights the help-other-charge button, and its onDismiss
     * callback opens the feedback guide, so tapping the guide component, which dismisses it, moves
     * on to the second step.
     */
    public void showMainGuide() {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(helpOtherChargeButton)
                .setAlpha(150).setTargetViewId(R.id.tv_main_private_help_other_charge)
                .setHighTargetCorner(40).setHighTargetPadding(5).setOverlayTarget(false).setOutsideTouchable(false);
        HelpChargeGuide component = new HelpChargeGuide();
        builder.addComponent(component);
        builder.setCallback(new GuideBuilder.GuideCallback() {
            @Override
            public void onShown() {

            }

            @Override
            public void onDismiss() {
                showFeedbackGuide();
            }
        });
        // Stored in the field before the click listener is attached; the listener reads the field
        // when clicked rather than this local value.
        guide = builder.createGuide();
        guide.setCheckLocationInWindow(true);
        component.setListener(new HelpChargeGuide.HelpChargeGuideListener() {
            @Override
            public void onGuideClick() {
                guide.dismiss();
            }
        });
        guide.show(getActivity());
    }

    /**
     * Second and last guide step, built like the first but around the feedback icon and without a
     * callback, so dismissing it ends the sequence.
     */
    private void showFeedbackGuide() {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(feedbackIcon)
                .setAlpha(150).setTargetViewId(R.id.iv_main_private_feedback)
                .setHighTargetCorner(40).setHighTargetPadding(2).setOverlayTarget(false).setOutsideTouchable(false);
        FeedbackGuide component = new FeedbackGuide();
        builder.addComponent(component);
        guide = builder.createGuide();
        guide.setCheckLocationInWindow(true);
        component.setListener(new FeedbackGuide.FeedbackGuideListener() {
            @Override
            public void onGuideClick() {
                guide.dismiss();
            }
        });
        guide.show(getActivity());
    }

    /**
     * Banner taps are only logged; no navigation happens.
     */
    private SpecialCycleViewPager.OnItemClickListener bannerListener = new SpecialCycleViewPager.OnItemClickListener() {
        @Override
        public void onItemClick(String info, int position, View imageView) {
            Logger.log("main","info::"+info+"::main private::"+position);
        }
    };

    /**
     * 更新Banners
     *
     * @param response 广告图数据
     */
    public void updateBanners(final MainCourselPicBean response) {
        // Caches the whole ad answer, then loads the top background from userinfobg with the
        // application context, using the default background both as placeholder and on error.
        MainCoursePicCache.save(response);
        Glide.with(AppUtils.getContext()).load(
                response.userinfobg).dontAnimate().placeholder(
                R.mipmap.main_top_bg).error(R.mipmap.main_top_bg).into(topBackground);

        // The view list is rebuilt from scratch on each call, because every successful flag 2
        // answer ends here; the pager is looked up again from rootView each time.
        bannerViews.clear();
        cycleViewPager = (SpecialCycleViewPager) rootView
                .findViewById(R.id.fragment_main_private_cycle_viewpager_content);
        // With more than one ad the views are wrapped for endless cycling: ads A, B, C give views
        // C, A, B, C, A, five views, while the data list stays three long; cycling and the
        // automatic wheel are then switched on.
        if (response.indexad.size() > 1) {
            bannerViews.add(BannerViewFactory.createView(getActivity(), response.indexad
                    .get(response.indexad.size() - 1)));
            for (int i = 0; i < response.indexad.size(); i++) {
                bannerViews.add(BannerViewFactory.createView(getActivity(), response.indexad
                        .get(i)));
            }
            bannerViews.add(BannerViewFactory.createView(getActivity(), response.indexad.get(0)));
            cycleViewPager.setCycle(true);
            cycleViewPager.setData(bannerViews, response.indexad, bannerListener);
            cycleViewPager.setWheel(true);
        } else {
            // One ad gives a single view and no ads give an empty view list; both cases turn
            // cycling off and do not call setWheel.
            if (!response.indexad.isEmpty()) {
                bannerViews.add(BannerViewFactory.createView(getActivity(), response.indexad.get(0)));
            }
            cycleViewPager.setCycle(false);
            cycleViewPager.setData(bannerViews, response.indexad, bannerListener);
        }
        cycleViewPager.setTime(5000);
        cycleViewPager.setIndicatorCenter();
    }

    // ========================================================network============================================================//

    /**
     * 请求商家信息
     */
    public void requestMerchantInfo() {
        // Flag 0. The URL base is the config's cloudbilling domain, or a bare relative path when
        // no config is cached, and identify and merchantId are added only when an auth is cached.
        // Any answer or failure of this request moves on to requestCurrentPackage(1).
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(0).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            sb.append("/app/terminal/merter");
        } else {
            sb.append(config.domain.cloudbilling).append(
                    "/app/terminal/merter");
        }

        if (authBean != null) {
            sb.append("?identify=").append(authBean.identify).append(
                    "&merchantId=").append(authBean.merchantId);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 获取当前商家
     *
     * @param flag 标记
     */
    public void requestCurrentPackage(int flag) {
        // Shared by start-up and user actions (flag 1, with progress dialog) and by the poll (flag
        // 1000, no dialog); both answers go through updateCurrentPackage and differ only in its
        // isPolling argument.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            sb.append("/app/terminal/currentPackage");
        } else {
            sb.append(config.domain.cloudbilling).append(
                    "/app/terminal/currentPackage");
        }

        if (authBean != null) {
            sb.append("?identify=").append(authBean.identify).append(
                    "&merchantId=").append(authBean.merchantId);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 请求用户信息
     *
     * @param flag 标记
     */
    private void requestUserInfo(int flag) {
        // POST to the upservice domain, with flag 11 on resume and 5000 from the poll;
        // UserInfoCache must already hold a user, whose id is sent. Both flags share one success
        // handler that stores and shows the SSO user.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(flag).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean cfg = ConfigCache.get();
        if (cfg == null) {
            sb.append("/uup/ssoUser/info");
        } else {
            sb.append(cfg.domain.upservice).append("/uup/ssoUser/info");
        }
        UserBean user = UserInfoCache.get();
        builder.setUrl(sb.toString())
                .addParam("userId", String.valueOf(user.id))
                .addParam("format", "json");
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 更新有效套餐列表
     *
     * @param flag 标记
     */
    public void requestPackages(int flag) {
        // Always asks for the first page with three items; since the query already starts with
        // ?page, merchantId is appended with &. Flag 9 belongs to the start-up chain and continues
        // to banners, flag 1111 to poll-triggered reloads and stops there.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            sb.append("/app/terminal/packages").append("?page=").append(1)
                    .append("&num=").append("3");
        } else {
            sb.append(config.domain.cloudbilling).append(
                    "/app/terminal/packages").append("?page=").append(1)
                    .append("&num=").append("3");
        }
        if (authBean != null) {
            sb.append("&merchantId=").append(authBean.merchantId);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 请求广告位
     */
    public void requestIndexAd() {
        // Flag 2. The key parameter is ukey directly followed by groupId and is empty without a
        // cached auth, while the sent groupId parameter is the constant "1", not the auth's
        // groupId.
        ConfigBean configBean = ConfigCache.get();
        AuthBean authBean = AuthCache.get();
        String key = "";
        if (authBean != null){
            key = authBean.ukey + authBean.groupId;
        }
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(2).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        if (configBean == null) {
            sb.append("/indexad.php?appid=1&param=");
        } else {
            sb.append(configBean.domain.ad).append("/indexad.php?appid=1&param=");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString()).addParam("key", key).addParam("groupId", "1");
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();

    }

    /**
     * 接口地址:/api/auth
     * 请求会话登录
     */
    private void requestAuth() {
        // Flag 3, the go-online request, carrying the encoded auth. The ?auth= marker is appended
        // in both branches, so indexOf never returns -1 and the logged substring ends just before
        // it.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(3).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/auth").append("?auth=").append(authBean.encodeAuth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/auth").append("?auth=").append(authBean.encodeAuth);
        }
        //日志中不输出auth参数
        Logger.log("main", "LLL:::"+sb.substring(0, sb.indexOf("?auth=")));
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 认证通过
     */
    private void requestAuthPass() {
        // Flag 8888 goes to configBean.blist rather than the cloudbilling domain and sends the
        // plain auth instead of encodeAuth. Its answer is handled as a String, and the flag is not
        // in the progress list of onResult(Request, int), so the dialog left open by the flag 3, 6
        // or 7 step stays up until this answer.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(8888).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("?auth=").append(authBean.auth).append("&location=").append("http://www.portal.example/").append("&reqtype=").append("pass");
        } else {
            sb.append(configBean.blist).append("?auth=").append(authBean.auth).append("&location=").append("http://www.portal.example/").append("&reqtype=").append("pass");
        }
        //日志中不输出auth参数
        Logger.log("main", sb.substring(0, sb.indexOf("?auth=")));
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 接口地址:/api/noauth
     * 请求下线
     */
    private void requestNoAuth() {
        // Flag 5, the go-offline request, identified by identify and merchantId; a 200 answer
        // reloads the current package so the button switches back.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(5).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/noauth").append("?identify=").append(authBean.identify).append("&merchantId=").append(authBean.merchantId);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/noauth").append("?identify=").append(authBean.identify).append("&merchantId=").append(authBean.merchantId);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 接口地址:/api/auth/change
     * 切换其他商家套餐请求会话登录
     */
    private void requestAuthChange() {
        // Flag 6, sent when the user agrees to switch after answer 1006; a 201 answer continues to
        // requestAuthPass like a normal auth.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(6).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/auth/change").append("?auth=").append(authBean.encodeAuth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/auth/change").append("?auth=").append(authBean.encodeAuth);
        }
        //日志中不输出auth参数
        Logger.log("main", sb.substring(0, sb.indexOf("?auth=")));
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 接口地址:/api/auth/changeDevice
     * 切换其他设备请求会话登录
     */
    private void requestAuthChangeDevice() {
        // Flag 7, sent after answer 1007; its answer can again be 1006, which leads to the switch
        // dialog and flag 6.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(7).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/auth/changeDevice").append("?auth=").append(authBean.encodeAuth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/auth/changeDevice").append("?auth=").append(authBean.encodeAuth);
        }
        //日志中不输出auth参数
        Logger.log("main", sb.substring(0, sb.indexOf("?auth=")));
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 退出登录
     */
    public void requestLogout() {
        // Flag 16, the logout used when the device is not taken offline; whatever comes back,
        // success or failure, the handlers go to the login screen.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(16).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            sb.append("/logout");
        } else {
            sb.append(config.domain.cloudbilling).append(
                    "/logout");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 接口地址:/app/logout
     * 退出App时，调用该接口
     */
    public void requestAppLogout(int offline) {
        // Flag 8. offline 0 sends noauth=0 with no identity; any other value sends noauth=1 plus
        // identify and merchantId. showExitDialog only calls it with 1.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(8).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/app/logout");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/logout");
        }
        if (offline == 0) {
            sb.append("?noauth=").append(0);
        } else {
            AuthBean authBean = AuthCache.get();
            sb.append("?noauth=").append(1).append("&identify=").append(authBean.identify).append("&merchantId=").append(authBean.merchantId);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * For the listed flags a progress dialog is opened when this overload is called for a request;
     * flags 2, 9, 11, 1000, 5000 and 8888 open none, so polls stay silent and chained steps rely
     * on a dialog already open. Example: flag 1 opens it, its success leaves it open, flag 9
     * leaves it open, and the flag 2 answer closes it.
     */
    @Override
    public void onResult(Request request, int flag) {
        if (flag == 0 || flag == 1 || flag == 3 || flag == 5 || flag == 6 || flag == 7 || flag == 8 || flag == 1111 || flag == 16) {
            showProgressDialog(null);
        }
    }

    @Override
    public void onResult(Object response, int flag) {
        // Merchant-info answer: whatever the code, the chain continues to the current package; the
        // dialog is closed first, and flag 1 opens its own.
        if (flag == 0) {
            //入驻商家
            dismissProgressDialog();
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            Logger.log("main", "入驻商家：：："+result);
            if (bean.code == 200) {
                requestCurrentPackage(1);
            } else {
                requestCurrentPackage(1);
            }
        } else if (flag == 1) {
            //获取当前商家套餐
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            // Codes 200 and 210 both count as a package answer, with the JSON in mess. The
            // activity check skips view updates once detached, but the list request that follows
            // is sent for every code.
            if (bean.code == 200 || bean.code == 210) {
                currentPackageBean = JSON.parseObject(result,CurrentPackageBean.class);
                if (getActivity() != null) {
                    updateCurrentPackage(currentPackageBean,false);
                }
            }else{
                dismissProgressDialog();
            }
            //更新有效套餐
            requestPackages(9);
        } else if (flag == 2) {
            //广告图...
            dismissProgressDialog();
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            MainCourselPicBean mainCourselPic = JSON.parseObject(result,
                    MainCourselPicBean.class);
            // updateBanners needs indexad, so an answer without an ad list changes nothing.
            if (getActivity() != null && mainCourselPic != null && mainCourselPic.indexad != null) {
                updateBanners(mainCourselPic);
            }
        } else if (flag == 1000) {
            Logger.log("main", "private正在轮询。。。。"+flag);
            //请求当前套餐的轮询...
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            if (bean.code == 200 || bean.code == 210) {
                currentPackageBean = JSON.parseObject(result,CurrentPackageBean.class);
                if (getActivity() != null) {
                    updateCurrentPackage(currentPackageBean,true);
                }
            }
        } else if (flag == 3) {
            //auth会话登录
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            // Auth answers: 201 continues to requestAuthPass with the dialog still open; 1001,
            // 1006, 1007 and 399 close it and show a non-cancelable dialog leading to package
            // purchase, a session switch (flag 6), a device switch (flag 7) or ID binding; any
            // other code shows mess as a toast.
            if (bean.code == 201) {
                requestAuthPass();
            } else if (bean.code == 1001) {
                dismissProgressDialog();
                AlertDialog2 buyPackageDialog = new AlertDialog2(getActivity()).build();
                buyPackageDialog.setTitle(AppUtils.getString(R.string.tip));
                buyPackageDialog.setMessage(AppUtils.getString(R.string.main_private_go_to_buy_package_msg));
                buyPackageDialog.setCancelable(false);
                buyPackageDialog.setPositiveButton(AppUtils.getString(R.string.main_private_confirm_join), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent packageList = new Intent(getActivity(), PackageListActivity.class);
                        // Reads AuthCache again at click time rather than using a value captured
                        // when the dialog was built.
                        packageList.putExtra("merchantId", AuthCache.get().merchantId);
                        startActivity(packageList);
                    }
                }).setNegativeButton(AppUtils.getString(R.string.main_private_cancel_join), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                buyPackageDialog.show();
            } else if (bean.code == 1006) {
                //当前设备已经在线了
                dismissProgressDialog();
                AlertDialog2 switchDialog = new AlertDialog2(getActivity()).build();
                switchDialog.setTitle(AppUtils.getString(R.string.tip));
                switchDialog.setMessage(AppUtils.getString(R.string.main_private_current_devices_is_online));
                switchDialog.setCancelable(false);
                switchDialog.setPositiveButton(AppUtils.getString(R.string.main_private_confirm_switch), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestAuthChange();
                    }
                }).setNegativeButton(AppUtils.getString(R.string.main_private_cancel_switch), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                switchDialog.show();
            } else if (bean.code == 1007) {
                //已经在其他客户端登录
                dismissProgressDialog();
                AlertDialog2 switchDevice = new AlertDialog2(getActivity()).build();
                switchDevice.setTitle(getString(R.string.tip));
                switchDevice.setMessage(getString(R.string.main_private_current_account_had_logined_for_other_msg));
                switchDevice.setCancelable(false);
                switchDevice.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestAuthChangeDevice();
                    }
                }).setNegativeButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                switchDevice.show();
            } else if (bean.code == 399) {
                //未绑定身份证
                dismissProgressDialog();
                AuthenticateDialog authDialog = new AuthenticateDialog(getActivity()).build();
                authDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                authDialog.setCancelable(false);
                authDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), BindCardIdActivity.class);
                        startActivity(intent);

                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                authDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(result, Toast.LENGTH_LONG);
            }
        } else if (flag == 8888) {
            //请求认证通过
            dismissProgressDialog();
            // Only the exact string "302" counts as passed; the current package is then reloaded
            // with flag 1, which opens the dialog again and redraws the online state.
            String result = (String) response;
            if ("302".equals(result)) {
                //认证通过
                ToastUtils.show(AppUtils.getString(R.string.authenticate_success), Toast.LENGTH_LONG);
                requestCurrentPackage(1);
            } else {
                dismissProgressDialog();
                ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
            }
        } else if (flag == 5) {
            //noAuth下线
            dismissProgressDialog();
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            // 200 means the device went offline and the package is reloaded; 399 shows the
            // ID-binding dialog; other codes show mess. The dialog was already closed at the top
            // of this branch.
            if (bean.code == 200) {
                //下线成功
                ToastUtils.show(AppUtils.getString(R.string.offline_success), Toast.LENGTH_LONG);
                requestCurrentPackage(1);
            }else if(bean.code == 399){
                dismissProgressDialog();
                AuthenticateDialog authDialog = new AuthenticateDialog(getActivity()).build();
                authDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                authDialog.setCancelable(false);
                authDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), BindCardIdActivity.class);
                        startActivity(intent);

                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                authDialog.show();
            } else {
                ToastUtils.show(result, Toast.LENGTH_LONG);
            }
        } else if (flag == 6) {
            //相应切换其他商家套餐，会话登录
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            // 201 shows the server message and continues to requestAuthPass; the dialog stays open
            // until that answer.
            if (bean.code == 201) {

                ToastUtils.show(result, Toast.LENGTH_LONG);
                requestAuthPass();
            }else if(bean.code == 399){
                dismissProgressDialog();
                AuthenticateDialog authDialog = new AuthenticateDialog(getActivity()).build();
                authDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                authDialog.setCancelable(false);
                authDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), BindCardIdActivity.class);
                        startActivity(intent);

                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                authDialog.show();
            }
            else {
                dismissProgressDialog();
                ToastUtils.show(result, Toast.LENGTH_LONG);
            }
        } else if (flag == 7) {
            //相应切换其他商家设备，会话登录
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            // Handled like flag 6, plus 1006, which sends the user back through the session-switch
            // dialog to flag 6.
            if (bean.code == 201) {
                ToastUtils.show(result, Toast.LENGTH_LONG);
                requestAuthPass();
            } else if (bean.code == 1006) {
                //当前设备已经在线了
                dismissProgressDialog();
                AlertDialog2 switchDialog = new AlertDialog2(getActivity()).build();
                switchDialog.setTitle(AppUtils.getString(R.string.tip));
                switchDialog.setMessage(AppUtils.getString(R.string.main_private_current_devices_is_online));
                switchDialog.setCancelable(false);
                switchDialog.setPositiveButton(AppUtils.getString(R.string.main_private_confirm_switch), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestAuthChange();
                    }
                }).setNegativeButton(AppUtils.getString(R.string.main_private_cancel_switch), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                switchDialog.show();
            }else if(bean.code == 399){
                dismissProgressDialog();
                AuthenticateDialog authDialog = new AuthenticateDialog(getActivity()).build();
                authDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                authDialog.setCancelable(false);
                authDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), BindCardIdActivity.class);
                        startActivity(intent);

                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                authDialog.show();
            }

            else {
                dismissProgressDialog();
                ToastUtils.show(result, Toast.LENGTH_LONG);
            }

        } else if (flag == 8 || flag == 16) {
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            // For an offline exit (exitType 1) a code other than 200 adds the offline-failure
            // toast; in every branch the dialog closes and the login screen follows.
            if (exitType == 1) {
                if (bean.code == 200) {
                    //下线成功后退出
                    Logger.log("main","private 退出:::"+result);
                    dismissProgressDialog();
                    navigateToLogin();
                } else {
                    Logger.log("main","private 退出:::"+result);
                    dismissProgressDialog();
                    ToastUtils.show(AppUtils.getString(R.string.offline_fail_tip), Toast.LENGTH_LONG);
                    //调用登出接口task返回结果不管成功或者失败都跳转到登录页
                    navigateToLogin();
                }
            } else {
                //成功或则失败都跳转登录页面
                Logger.log("main","private 退出:::"+result);
                dismissProgressDialog();
                navigateToLogin();
            }
        }else if(flag == 9){
            // Start-up list answer; the banner request after it is sent whatever the code, so the
            // chain always reaches flag 2.
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            // Rebuilds the list from the answer; pulling from the end is enabled only above two
            // entries, so three packages enable it and two disable it. Entry 0 gets only percent
            // here, which the flag 1 answer that started this request had just set.
            if(bean.code == 200){
                effectPackages.clear();
                TotalEffectPackageBean beanResult = JSON.parseObject(result,TotalEffectPackageBean.class);
                effectPackages.addAll(beanResult.list);
                if (effectPackages.size() <= 2) {
                    effectPackageRecycler.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    effectPackageRecycler.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
                if (effectPackages.size() > 0) {
                    EffectPackageBean epb = effectPackages.get(0);
                    epb.percent = percent;
                    effectPackages.remove(0);
                    effectPackages.add(0, epb);
                }
                effectPackageAdapter.notifyDataSetChanged();
            }
            //走广告图接口
            requestIndexAd();
        }else if(flag == 1111){
            //轮询请求有效套餐
            dismissProgressDialog();
            BaseBean bean = (BaseBean) response;
            String result = bean.mess;
            // Same rebuild as flag 9, but a failed code shows mess and no banner request follows;
            // the dialog opened for 1111 is closed first.
            if(bean.code == 200){
                effectPackages.clear();
                TotalEffectPackageBean beanResult = JSON.parseObject(result,TotalEffectPackageBean.class);
                effectPackages.addAll(beanResult.list);
                if (effectPackages.size() <= 2) {
                    effectPackageRecycler.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    effectPackageRecycler.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
                if (effectPackages.size() > 0) {
                    EffectPackageBean epb = effectPackages.get(0);
                    epb.percent = percent;
                    effectPackages.remove(0);
                    effectPackages.add(0, epb);
                }
                effectPackageAdapter.notifyDataSetChanged();
            }else{
                ToastUtils.show(result, Toast.LENGTH_LONG);
            }
        }else if(flag == 11 || flag == 5000){
            BaseBean bean = (BaseBean) response;
            int code = bean.code;
            // The resume (11) and poll (5000) answers parse data rather than mess into an
            // SsoUserBean, cache it and redraw name, avatar and audit state; other codes change
            // nothing.
            if (code == 200) {
                SsoUserBean ssoUserBean = JSON.parseObject(bean.data,SsoUserBean.class);
                if (ssoUserBean!=null){
                    SsoUserCache.save(ssoUserBean);
                    updateSsoUser(ssoUserBean);
                }
            }
        }
    }

    private void updateSsoUser(SsoUserBean ssoUserBean) {
        // Skipped when detached, since the audit branches cast the activity to MainActivity to
        // reach its status tip layout.
        if (getActivity() != null) {
            username.setText(ssoUserBean.username);
            // addHttpPrefix is applied to headImg before loading, and the default header serves
            // both as placeholder and as error image.
            Glide.with(this).load(CommonUtils.addHttpPrefix(ssoUserBean.headImg)).asBitmap()
                    .placeholder(R.mipmap.default_header)
                    .error(R.mipmap.default_header).into(header);
            // auditState 1 hides the status tip on MainActivity, 0, 4 and 5 show it with their own
            // icon, and any other value leaves icon and tip as they were.
            switch (ssoUserBean.auditState) {
                case 4:
                    identityStatus.setImageResource(R.mipmap.identity_wait);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    identityStatus.setImageResource(R.mipmap.identity_succeed);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.GONE);
                    break;
                case 0:
                    identityStatus.setImageResource(R.mipmap.identity_fail);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    identityStatus.setImageResource(R.mipmap.identity_no);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Failure handler that shows request_server_exception. Failures of flags 0 and 1 still
     * continue the start-up chain, to flag 1 and to flag 9, logout failures still reach the login
     * screen, the 1111 reload only closes its dialog, and the poll flags 1000 and 5000 are
     * ignored.
     */
    @Override
    public void onResult(int status, int flag) {
        if (flag == 0) {

            //入驻商家请求失败
            dismissProgressDialog();
            // A failed merchant-info request does not stop start-up.
            requestCurrentPackage(1);
        } else if (flag == 1) {
            //获取当前商家套餐失败
            requestPackages(9);
        }else if (flag == 8 || flag == 16) {
            //退出登录失败
            if (exitType == 1) {
                dismissProgressDialog();
                ToastUtils.show(AppUtils.getString(R.string.offline_fail_tip), Toast.LENGTH_LONG);
                navigateToLogin();
            } else {
                dismissProgressDialog();
                navigateToLogin();

            }
        } else if(flag == 1111){
            // the polled list reload opened the dialog, so it closes it, quietly
            dismissProgressDialog();
        } else if(flag != 1000 && flag != 5000){
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
        }
    }

    /**
     * Second failure overload with the same routing as the one above; only the toast for other
     * flags differs, net_error instead of request_server_exception.
     */
    @Override
    public void onResult(int flag) {

        if (flag == 0) {
            //请求商家信息失败
            dismissProgressDialog();
            requestCurrentPackage(1);
        }else if (flag == 8 || flag == 16) {
            //退出登录失败
            if (exitType == 1) {
                dismissProgressDialog();
                ToastUtils.show(AppUtils.getString(R.string.offline_fail_tip), Toast.LENGTH_LONG);
                navigateToLogin();
            } else {
                dismissProgressDialog();
                navigateToLogin();

            }
        }else if (flag == 1) {
            //获取当前商家套餐失败
            requestPackages(9);
        }  else if (flag == 1111){
            dismissProgressDialog();
        }  else if (flag != 1000 && flag != 5000){
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        }

    }

    /**
     * 跳转到登录页面，只在退出时使用
     */
    private void navigateToLogin() {
        // Marks that a user exists and blanks the stored password before opening the login screen,
        // then finishes every activity tracked by ActivityStack.
        ConfigPrefs.getInstance().putBoolean("is_user_exsit", true);
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        ConfigPrefs.getInstance().putString("password", "");
        getActivity().startActivity(loginIntent);
        ActivityStack.finishAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // User info is refreshed on every resume with flag 11, which opens no dialog.
        requestUserInfo(11);
        // The current package is re-requested only from the second resume on, such as after
        // returning from the charge screen, so balance and online state reflect changes made
        // there.
        if (firstResume) {
            firstResume = false;
        } else {
            // 重新请求当前商家
            requestCurrentPackage(1);
        }
    }

    /**
     * A Handler that is also its own Runnable, so scheduling and cancelling use the same object.
     * Its no-argument constructor binds it to the looper of the thread running initData, the
     * fragment's main thread, so the poll requests start on that thread.
     */
    public class PollHandler extends Handler implements Runnable {

        @Override
        public void run() {
            //当前套餐、用户信息轮询
            requestCurrentPackage(1000);
            // Both poll requests use flags that open no dialog and whose failures are ignored.
            requestUserInfo(5000);
            // Rescheduling at the end of each run keeps one pending post per chain; stopPolling
            // removes it.
            postDelayed(this, pollIntervalMs);//轮询
        }

        public void startPolling() {
            Logger.log("main","......开启轮询......");
            // Removing any pending post first keeps repeated starts from running two chains side
            // by side.
            stopPolling();
            postDelayed(this, pollIntervalMs);
        }

        public void stopPolling() {
            Logger.log("main","......结束轮询......");
            removeCallbacks(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("main","mainPrivateFragment........onDestroyView");
        // The next view's initData starts a new handler, so this one must not keep polling.
        pollHandler.stopPolling();
    }
}
