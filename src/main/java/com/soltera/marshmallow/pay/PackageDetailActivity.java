/*
 * Shows a data package from the launching Intent, lets the user pay by balance, Alipay or WeChat,
 * and runs the purchase as a chain of HTTP requests whose replies return to the HttpCallback
 * onResult methods, told apart by flag. A pay button sets payMode and calls startPay; third-party
 * methods first fetch a payKey (flag 22), then one of three buy requests follows (flags 1, 3, 4).
 * A third-party order may need an online check and temporary authorization (flags 5, 7777, 6666);
 * Alipay answers through payHandler, WeChat through PayReceiver and a status check. Fields such as
 * payType, payKey and payInfo carry state between steps.
 */
package com.soltera.marshmallow.pay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.packagedetail.Additionals;
import com.soltera.marshmallow.bean.packagedetail.PackageDetailBean;
import com.soltera.marshmallow.bean.packagedetail.PhonePromotions;
import com.soltera.marshmallow.bean.regist.VcodeBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.alipay.PayResult;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.util.ui.ViewBackgroundUtils;
import com.soltera.marshmallow.ui.activity.BillActivity;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.user.BindCardIdActivity;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.dialog.AuthenticateDialog;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.time.TimeButton;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every payment control and as the HttpCallback for every request
 * it starts. The value given to RequestBuilder.setFlag is what routes each reply to its branch in
 * onResult, so a new request needs an unused flag value and a matching branch there.
 */
public class PackageDetailActivity extends BaseActivity implements View.OnClickListener, HttpCallback {

    /**
     * 套餐名称
     */
    private TextView packageNameView;
    /**
     * 总流量
     */
    private TextView capacityView;
    /**
     * Row holding the device-count text and its tip icon; initData shows it only for the package
     * type matched by the escaped literal it compares packageTypeStr with, and hides it for every
     * other type.
     */
    private LinearLayout deviceLayout;
    /**
     * 可用设备
     */
    private TextView deviceView;
    /**
     * 设备提示图标
     */
    private ImageView deviceIcon;

    /**
     * 套餐类型
     */
    private TextView typeView;
    /**
     * 增送获取
     */
    private LinearLayout extraGetContainer;
    /**
     * Receives one TextView per entry of packageDetail.additionals; rows are only ever appended,
     * so running initData a second time would duplicate them.
     */
    private LinearLayout extraGetLayout;
    /**
     * 原价
     */
    private TextView oldPriceView;
    /**
     * 促销容器
     */
    private LinearLayout promotionContainer;
    /**
     * 现价
     */
    private TextView promotionPriceView;
    /**
     * 促销名称
     */
    private TextView promotionNameView;
    /**
     * 促销时间
     */
    private TextView promotionTimeView;
    /**
     * 每日限购
     */
    private LinearLayout limitBuyContainer;
    /**
     * Shows promotion.limit_count followed by the limit unit; it is only filled when the promotion
     * has a non-null limit_count.
     */
    private TextView limitBuyTotalView;
    /**
     * 今日剩余数量
     */
    private TextView limitBuyRemainView;
    /**
     * 带有手机号码的促销容器
     */
    private LinearLayout phonePromotionContainer;
    /**
     * Receives one TextView per phone promotion, built in initData; the row of the chosen
     * promotion gets its price part coloured red.
     */
    private LinearLayout phonePromotionLayout;


    /**
     * 有效期到
     */
    private TextView effectiveDateView;
    /**
     * 描述容器
     */
    private LinearLayout descContainer;
    /**
     * 描述内容
     */
    private TextView descView;
    /**
     * 当前剩余余额数
     */
    private TextView currentExtraMoneyView;

    /**
     * 余额图标
     */
    private ImageView extraIcon;
    /**
     * 余额
     */
    private TextView extraView;
    /**
     * Clickable balance option; disableExtraPay turns it off with setEnabled(false), so taps on it
     * no longer reach onClick and payType cannot go back to 5 by tapping.
     */
    private RelativeLayout extraLayout;
    /**
     * 余额上面的图标
     */
    private ImageView extraIconTop;
    /**
     * 支付宝图标
     */
    private ImageView alipayIcon;
    /**
     * 支付宝
     */
    private TextView alipayView;
    /**
     * 支付宝
     */
    private RelativeLayout alipayLayout;
    /**
     * 支付宝上面的图标
     */
    private ImageView alipayIconTop;

    /**
     * 微信图标
     */
    private ImageView weixinIcon;
    /**
     * 微信
     */
    private TextView weixinView;
    /**
     * 微信
     */
    private RelativeLayout weixinLayout;
    /**
     * 微信上面的图标
     */
    private ImageView weixinIconTop;

    /**
     * 促销价
     */
    private TextView getPromotionPriceView;
    /**
     * 原价
     */
    private TextView oldPriceInputView;
    /**
     * 发送验证码按钮
     */
    private TimeButton sendVcodeButton;
    /**
     * 验证码编辑框
     */
    private EditText vcodeEdit;
    /**
     * 使用验证码支付按钮
     */
    private Button useVcodePayButton;
    /**
     * 不使用验证码支付按钮
     */
    private Button noUseVcodePayButton;
    /**
     * 带有手机号码的容器
     */
    private LinearLayout phonePayContainer;
    /**
     * 普通支付按钮
     */
    private Button normalPayButton;

    /**
     * 第三方支付类型1 支付宝，4微信，5余额
     */
    private int payType = 5;
    /**
     * 第三方支付信息
     */
    private String payInfo;

    /**
     * 验证码
     */
    private String vcode;
    /**
     * 支付广播接收器
     */
    private PayReceiver payReceiver;
    /**
     * 用户对象
     */
    private UserBean user;
    /**
     * 商家ID
     */
    private int merchantId;
    /**
     * 套餐对象
     */
    private PackageDetailBean packageDetail;
    /**
     * 余额支付是否被禁用
     */
    private boolean extraDisabled = false;
    /**
     * 1为普通支付2为无验证码支付3为输入验证码支付
     */
    private int payMode = 1;
    /**
     * 第三方支付的payKey
     */
    private String payKey = "";
    /**
     * 微信支付状态检测
     */
    private String wechatSn;
    /**
     * The field is created while the activity is constructed on the main thread, so this Handler
     * is bound to the main looper: the Alipay worker thread posts its result here and the toasts
     * and dialogs in onPaySuccess run on the UI thread. Only what == 1, sent from
     * startThirdPartyPay, is handled.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("main", "回调 。。。。" + msg.what);
            switch (msg.what) {
                //支付宝支付结果
                case 1: {
                    // msg.obj holds the raw string returned by PayTask.pay on the worker thread;
                    // PayResult parses it and its resultStatus picks the branch.
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    // Only status 9000 leads to onPaySuccess; 8000 only shows a waiting toast and
                    // leaves the screen open, and any other status, including null, since
                    // TextUtils.equals returns false for it, falls to the failure toast.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        //支付成功
                        onPaySuccess();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // “8000”代表支付结果还在等待确认
                        ToastUtils.show(AppUtils.getString(R.string.paying), Toast.LENGTH_LONG);
                    } else {
                        // 其他值判断为支付失败
                        ToastUtils.show(AppUtils.getString(R.string.pay_fail), Toast.LENGTH_LONG);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_detail);
        // Order matters: initData reads and writes the views that initTitleViews looks up, and
        // setTitleClickListeners attaches listeners to them, so both must follow initTitleViews.
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        // The base class sets up its own title views first; every field found below is later used
        // without a null check, so each id must exist in activity_package_detail.
        super.initTitleViews();
        packageNameView = (TextView) findViewById(R.id.tv_package_detail_package_name);
        capacityView = (TextView) findViewById(R.id.tv_package_detail_capacity);
        deviceLayout = (LinearLayout) findViewById(R.id.ll_package_detail_useable_device);
        deviceView = (TextView) findViewById(R.id.tv_package_detail_useable_device);
        deviceIcon = (ImageView) findViewById(R.id.iv_package_detail_useable_device);
        typeView = (TextView) findViewById(R.id.tv_package_detail_type);

        extraGetContainer = (LinearLayout) findViewById(R.id.ll_extra_get_package_container);
        extraGetLayout = (LinearLayout) findViewById(R.id.ll_extra_get_package);

        oldPriceView = (TextView) findViewById(R.id.tv_package_detail_price);
        promotionContainer = (LinearLayout) findViewById(R.id.ll_package_detail_promotion_container);
        promotionPriceView = (TextView) findViewById(R.id.tv_package_detail_promotion_price);
        promotionNameView = (TextView) findViewById(R.id.tv_package_detail_promotion_name);
        promotionTimeView = (TextView) findViewById(R.id.tv_package_detail_promotion_time);
        limitBuyContainer = (LinearLayout) findViewById(R.id.ll_package_detail_limit_buy_container);
        limitBuyTotalView = (TextView) findViewById(R.id.tv_package_detail_limit_buy_total);
        limitBuyRemainView = (TextView) findViewById(R.id.tv_package_detail_limit_buy_remain);
        phonePromotionContainer = (LinearLayout) findViewById(R.id.ll_promotion_phone_container);
        phonePromotionLayout = (LinearLayout) findViewById(R.id.ll_promotion_phone);


        effectiveDateView = (TextView) findViewById(R.id.tv_package_detail_effective_date);
        descContainer = (LinearLayout) findViewById(R.id.ll_package_detail_desc_container);
        descView = (TextView) findViewById(R.id.tv_package_detail_desc);
        currentExtraMoneyView = (TextView) findViewById(R.id.tv_current_extra_money);

        extraIcon = (ImageView) findViewById(R.id.iv_package_detail_extra);
        extraView = (TextView) findViewById(R.id.tv_package_detail_extra);
        extraLayout = (RelativeLayout) findViewById(R.id.rl_package_detail_extra);
        extraIconTop = (ImageView) findViewById(R.id.iv_package_detail_extra_top);

        alipayIcon = (ImageView) findViewById(R.id.iv_package_detail_zhifubao);
        alipayView = (TextView) findViewById(R.id.tv_package_detail_zhifubao);
        alipayLayout = (RelativeLayout) findViewById(R.id.rl_package_detail_zhifubao);
        alipayIconTop = (ImageView) findViewById(R.id.iv_package_detail_zhifubao_top);

        weixinIcon = (ImageView) findViewById(R.id.iv_package_detail_weixin);
        weixinView = (TextView) findViewById(R.id.tv_package_detail_weixin);
        weixinLayout = (RelativeLayout) findViewById(R.id.rl_package_detail_weixin);
        weixinIconTop = (ImageView) findViewById(R.id.iv_package_detail_weixin_top);

        // These two price views sit inside phonePayContainer and are filled only when a phone
        // promotion is chosen.
        getPromotionPriceView = (TextView) findViewById(R.id.tv_input_promotion_get_promotion_price);
        oldPriceInputView = (TextView) findViewById(R.id.tv_input_promotion_old_price);

        // Countdown button: started after a successful captcha send, reset after every buy reply,
        // and released in onDestroy.
        sendVcodeButton = (TimeButton) findViewById(R.id.btn_package_detail_send_vcode);
        vcodeEdit = (EditText) findViewById(R.id.et_package_detail_vcode);
        useVcodePayButton = (Button) findViewById(R.id.btn_package_detail_use_vcode_pay);
        noUseVcodePayButton = (Button) findViewById(R.id.btn_package_detail_no_use_vcode_pay);
        phonePayContainer = (LinearLayout) findViewById(R.id.ll_promotion_phone_pay_container);
        // Its label may be replaced in initData with the no-limit text plus oldPrice when the
        // promotion's daily limit is used up.
        normalPayButton = (Button) findViewById(R.id.btn_package_detail_normal_pay);
    }

    /**
     * 展示设备提示
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showDeviceTip() {
        // Inflated without a parent, so the popup supplies its own wrap_content size below.
        View mPopView = LayoutInflater.from(this).inflate(R.layout.popup_bind_device_tip, null);
        // setAlpha takes 0 to 255, so 204 leaves the popup background partly see-through.
        mPopView.getBackground().setAlpha(204);
        // The final true makes the popup focusable so it takes key events such as back; the
        // non-null background drawable set on the next line lets touches outside close it.
        final PopupWindow mPopWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopView.measure(0, 0);
        int[] location = new int[2];
        deviceIcon.getLocationOnScreen(location);
        // Anchored to deviceIcon's window and centred horizontally with zero offsets.
        mPopWindow.showAtLocation(deviceIcon, Gravity.CENTER_HORIZONTAL, 0, 0);
        mPopWindow.update();
        TextView tv = (TextView) mPopView.findViewById(R.id.tv_device_question_tip);
        // bind == 1 picks the bind-device wording, any other value the usable-device wording; both
        // place shareNum between a before and an after string, e.g. shareNum 3 gives before + "3"
        // + after.
        if (packageDetail.bind == 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(AppUtils.getString(R.string.package_detail_bind_device_tip_before)).append(packageDetail.shareNum).append(
                    AppUtils.getString(R.string.package_detail_bind_device_tip_after));
            tv.setText(sb.toString());

        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(AppUtils.getString(R.string.package_detail_useable_device_tip_before)).append(packageDetail.shareNum).append(
                    AppUtils.getString(R.string.package_detail_useable_device_tip_after));
            tv.setText(sb.toString());
        }
    }

    /**
     * 注册广播
     *
     * @param payReceiver
     */
    private void registerPayReceiver(PayReceiver payReceiver) {
        // Listens for the app-defined action that PayReceiver handles; registered from initData
        // and unregistered in onDestroy, so the two must stay paired or the receiver leaks or
        // unregistering throws.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.soltera.marshmallow.pay");
        registerReceiver(payReceiver, filter);
    }

    @Override
    protected void initData() {
        // Must run after initTitleViews, since every view field used below is assigned there.
        super.initData();
        //标题
        centerTitleText.setText(AppUtils.getString(R.string.package_detail_title));
        //用户信息
        user = UserInfoCache.get();

        //注册广播接收器
        payReceiver = new PayReceiver();
        // Registered before the Intent is read, so a WeChat result broadcast is received for as
        // long as this activity lives.
        registerPayReceiver(payReceiver);

        // -1 when the caller passed no merchantId; the value goes unchanged into every buy and
        // payKey URL and is compared with the cached auth merchant in onPaySuccess.
        merchantId = getIntent().getIntExtra("merchantId", -1);
        // The detail extra must be present: nearly every following line dereferences packageDetail
        // without a null check.
        packageDetail = (PackageDetailBean) getIntent().getSerializableExtra("detail");
        //套餐名字
        packageNameView.setText(packageDetail.packageName);
        //总流量,时间
        capacityView.setText(String.valueOf(packageDetail.capacity) + packageDetail.packageUnitStr);
        //可用设备
        if ("\u5305\u65f6".equals(packageDetail.packageTypeStr)) {
            // The device row appears only when packageTypeStr equals the escaped literal tested
            // above.
            deviceLayout.setVisibility(View.VISIBLE);
            if (packageDetail.bind == 1) {
                StringBuilder sb = new StringBuilder();
                sb.append(AppUtils.getString(R.string.package_detail_bind_device)).append(packageDetail.shareNum);

                // The red span runs from just after the last ':' to the end, which covers the
                // appended shareNum when the label ends with ':'. Example: label "A:" and shareNum
                // 2 give "A:2"; lastIndexOf is 1, so characters 2 to 3 turn red. With no ':'
                // lastIndexOf is -1, the start becomes 0 and the whole text turns red.
                Spannable span = new SpannableString(sb.toString());
                //设置某一段的颜色
                span.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.comm_red)), sb.toString().lastIndexOf(":") + 1, sb.toString().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                deviceView.setText(span);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(AppUtils.getString(R.string.package_detail_useable_device)).append(packageDetail.shareNum);

                // Same colouring rule as the bind branch, applied to the usable-device label.
                Spannable span = new SpannableString(sb.toString());
                //设置某一段的颜色
                span.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.comm_red)), sb.toString().lastIndexOf(":") + 1, sb.toString().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                deviceView.setText(span);
            }

        } else {
            deviceLayout.setVisibility(View.GONE);
        }
        //套餐类型
        typeView.setText("[" + packageDetail.packageTypeStr + "]");
        //描述
        if (!TextUtils.isEmpty(packageDetail.description)) {
            // Only a non-empty description shows the block; null and "" both hide it.
            descContainer.setVisibility(View.VISIBLE);
            descView.setText(packageDetail.description);
        } else {
            descContainer.setVisibility(View.GONE);
        }


        /**
         * 增送获取
         */
        if (packageDetail.additionals != null) {
            // Only a null list hides the section; an empty list still shows the container, just
            // with no rows.
            extraGetContainer.setVisibility(View.VISIBLE);
            for (Additionals additionals : packageDetail.additionals) {
                TextView tv = new TextView(this);
                tv.setText(additionals.name);
                tv.setPadding(0, 0, 0, CommonUtils.px2dip(this, 5));
                extraGetLayout.addView(tv);
            }
        } else {
            extraGetContainer.setVisibility(View.GONE);
        }
        //价格
        if (packageDetail.promotion == null) {
            // Without a promotion only oldPrice is shown; with one, promotionPrice is shown and
            // oldPrice is greyed and struck through.
            promotionPriceView.setVisibility(View.GONE);
            oldPriceView.setText(CommonUtils.formatMoney(String.valueOf(packageDetail.oldPrice)));
        } else {
            promotionPriceView.setVisibility(View.VISIBLE);
            //现价
            promotionPriceView.setText(CommonUtils.formatMoney(String.valueOf(packageDetail.promotionPrice)));
            //原价
            oldPriceView.setText(CommonUtils.formatMoney(String.valueOf(packageDetail.oldPrice)));
            oldPriceView.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            // setFlags sets the paint's flags to exactly the strike-through flag, so any other
            // flags this paint held are dropped.
            oldPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Same null test as the price block above, here deciding whether the promotion name, time
        // and limit rows appear.
        if (packageDetail.promotion == null) {
            promotionContainer.setVisibility(View.GONE);
        } else {
            promotionContainer.setVisibility(View.VISIBLE);
            // Text is name, a space, the formatted discount and the unit. Example: name "Sale",
            // discount "8.5" and unit "U" give "Sale 8.5U"; the last space is at 4 and the unit at
            // 8, so characters 5 to 8 ("8.5") turn red. Because lastIndexOf is used, spaces inside
            // the name do not move the span as long as the formatted discount holds none.
            String promotionName = packageDetail.promotion.name + " " + CommonUtils.formatDiscount(packageDetail.promotion.discount) +
                    AppUtils.getString(R.string.package_detail_discount_unit);
            promotionNameView.setText(
                    promotionName);

            int disCountBeforeIndex = promotionName.lastIndexOf(" ");
            int disCountAfterIndex = promotionName.lastIndexOf(AppUtils.getString(R.string
                    .package_detail_discount_unit));
            //设置某一段的颜色
            setColorSpan(promotionNameView, disCountBeforeIndex + 1, disCountAfterIndex, R.color.comm_red);

            // Start and end times joined by the middle resource string.
            promotionTimeView.setText(packageDetail.promotion.startTimeStr + AppUtils.getString(
                    R.string.package_detail_promotion_time_middle) + packageDetail.promotion
                    .endTimeStr);

            // A null limit_count means no daily limit row; otherwise both the limit and
            // promotion_package_remain are shown with the same unit.
            if (packageDetail.promotion.limit_count == null) {
                //每日限购
                limitBuyContainer.setVisibility(View.GONE);
            } else {
                limitBuyContainer.setVisibility(View.VISIBLE);
                //每日限购总额
                limitBuyTotalView.setText(packageDetail.promotion.limit_count + AppUtils.getString(
                        R.string.package_detail_limit_buy_unit));
                //每日限购剩余
                limitBuyRemainView.setText(String.valueOf(packageDetail.promotion_package_remain) + AppUtils
                        .getString(R.string.package_detail_limit_buy_unit));
            }
        }

        // A null expiredDateStr shows the forever text; otherwise the date is wrapped in before
        // and after strings.
        if (packageDetail.expiredDateStr == null) {
            effectiveDateView.setText(AppUtils.getString(R.string.package_detail_foever));
        } else {
            //有效期
            effectiveDateView.setText(
                    AppUtils.getString(R.string.package_detail_please_use_before) + packageDetail.expiredDateStr +
                            AppUtils.getString(R.string.package_detail_please_use_after));
        }
        //余额
        currentExtraMoneyView.setText(CommonUtils.formatMoney(String.valueOf(packageDetail.usableMoney)));
        //支付……
        if (packageDetail.phonePromotions == null) {
            // Preselection rule used in every branch below: balance is chosen when usableMoney
            // covers the amount due, otherwise Alipay is chosen and balance disabled. Without a
            // promotion the amount is oldPrice, with one it is price. Example: usableMoney 10 and
            // oldPrice 12 select Alipay; equal values select balance.
            phonePromotionContainer.setVisibility(View.GONE);
            //没有活动的支付
            if (packageDetail.promotion == null) {
                //余额大于原价
                if (packageDetail.usableMoney >= packageDetail.oldPrice) {
                    //余额支付优先
                    selectExtraPay();
                } else {
                    //其它支付
                    selectAlipay();
                    // selectAlipay has already set payType 1; disableExtraPay then applies the
                    // disabled look and latches extraDisabled, so later taps cannot reselect
                    // balance.
                    disableExtraPay();
                }
            } else {
                //有活动的支付
                //余额大于现价
                if (packageDetail.usableMoney >= packageDetail.price) {
                    //余额支付优先
                    selectExtraPay();
                } else {
                    //其它支付
                    selectAlipay();
                    disableExtraPay();
                }

                //有活动，但是每日限购
                if (packageDetail.promotion.limit_count != null) {
                    // A daily limit that is used up (remaining 0 or less) only changes the normal
                    // button's label to the no-limit text plus oldPrice; the buy request sends no
                    // price, only the package and merchant ids.
                    if (packageDetail.promotion_package_remain <= 0) {
                        normalPayButton.setText(AppUtils.getString(R.string.package_detail_no_limit_promotion_pay) + CommonUtils
                                .formatMoney(String.valueOf(packageDetail.oldPrice)));
                    }
                }
            }
        } else {
            // With phone promotions, one text row is built per entry, then the chosen one, if any,
            // switches the screen to the phone-pay buttons.
            phonePromotionContainer.setVisibility(View.VISIBLE);

            for (PhonePromotions phonePromotions : packageDetail.phonePromotions) {

                // Row text is name, phoneList's toString, the only string and the formatted price;
                // phoneList must be non-null here.
                TextView tv = new TextView(this);
                StringBuilder sb = new StringBuilder();
                sb.append(phonePromotions.name).append(phonePromotions.phoneList.toString()).append(AppUtils.getString(R
                                                                                                                                .string
                                                                                                                                .package_detail_only))
                        .append(CommonUtils
                                        .formatMoney(String.valueOf(phonePromotions.price)));

                String phoneContent = sb.toString();
                tv.setText(phoneContent);
                phonePromotionLayout.addView(tv);
                //当前手机
                if (phonePromotions.chosed) {
                    //选中的手机活动价格标红
                    int start = phoneContent.lastIndexOf(AppUtils.getString(R.string.money_left));
                    // Colours the row from the last occurrence of the money_left string to its
                    // end.
                    setColorSpan(tv, start, phoneContent.length(), R.color.comm_red);

                }

            }
            //判断是否显示带有手机号码的支付
            int chosenPromotionIndex = CommonUtils.getChosenPromotionIndex(packageDetail.phonePromotions);
            // -1 from CommonUtils.getChosenPromotionIndex repeats the same preselection as the
            // no-phone-promotion branch and keeps normalPayButton.
            if (chosenPromotionIndex == -1) {

                //没有活动的支付
                if (packageDetail.promotion == null) {
                    //余额大于原价
                    if (packageDetail.usableMoney >= packageDetail.oldPrice) {
                        //余额支付优先
                        selectExtraPay();
                    } else {
                        //其它支付
                        selectAlipay();
                        disableExtraPay();
                    }
                } else {
                    //有活动的支付
                    //余额大于现价
                    if (packageDetail.usableMoney >= packageDetail.price) {
                        //余额支付优先
                        selectExtraPay();
                    } else {
                        //其它支付
                        selectAlipay();
                        disableExtraPay();
                    }

                    //有活动，但是每日限购
                    if (packageDetail.promotion.limit_count != null) {
                        if (packageDetail.promotion_package_remain <= 0) {
                            normalPayButton.setText(AppUtils.getString(R.string.package_detail_no_limit_promotion_pay) + CommonUtils
                                    .formatMoney(String.valueOf(packageDetail.oldPrice)));
                        }
                    }
                }


            } else {
                //带有特定手机号的支付
                normalPayButton.setVisibility(View.GONE);
                // Chosen phone promotion: the normal button is hidden and the two-button block
                // with captcha is shown, so the tapped button sets payMode 2 or 3 instead of 1.
                phonePayContainer.setVisibility(View.VISIBLE);

                //将此手机的价格赋值给特定的控件
                if (packageDetail.promotion == null) {
                    //原价
                    oldPriceInputView.setText(CommonUtils.formatMoney(String.valueOf(packageDetail.oldPrice)));
                    // Without a general promotion, oldPrice is struck through beside price, and
                    // the continue button offers oldPrice.
                    oldPriceInputView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    //现价
                    getPromotionPriceView.setText(CommonUtils.formatMoney(String.valueOf(packageDetail.price)));
                    //不使用参加活动继续支付……
                    noUseVcodePayButton.setText(AppUtils.getString(R.string.package_detail_not_use_promotion_and_continue_pay) +
                                                        CommonUtils
                                                                .formatMoney(String
                                                                                     .valueOf(packageDetail
                                                                                                      .oldPrice)));

                    //余额大于现价
                    if (packageDetail.usableMoney >= packageDetail.price) {
                        //余额支付优先
                        selectExtraPay();
                    } else {
                        //其它支付
                        selectAlipay();
                        disableExtraPay();
                    }

                } else {
                    //原价
                    oldPriceInputView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                    //现价
                    getPromotionPriceView.setText(CommonUtils.formatMoney(String.valueOf(packageDetail.price)));
                    //有活动，但是每日限购已售完
                    if (packageDetail.promotion.limit_count != null && packageDetail.promotion_package_remain <= 0) {
                        // Promotion sold out for today: the struck price and the continue button
                        // fall back to oldPrice; otherwise both show promotionPrice.
                        oldPriceInputView.setText(CommonUtils.formatMoney(String.valueOf(packageDetail.oldPrice)));
                        noUseVcodePayButton.setText(AppUtils.getString(R.string
                                                                                .package_detail_not_use_promotion_and_continue_pay)
                                                            + CommonUtils
                                .formatMoney(String.valueOf(packageDetail.oldPrice)));
                    } else {
                        //促销价
                        oldPriceInputView.setText(CommonUtils.formatMoney(String.valueOf(packageDetail.promotionPrice)));
                        noUseVcodePayButton.setText(AppUtils.getString(R.string
                                                                                .package_detail_not_use_promotion_and_continue_pay)
                                                            + CommonUtils
                                .formatMoney(String.valueOf(packageDetail.promotionPrice)));
                    }


                    //余额大于现价
                    if (packageDetail.usableMoney >= packageDetail.price) {
                        //余额支付优先
                        selectExtraPay();
                    } else {
                        //其它支付
                        selectAlipay();
                        disableExtraPay();
                    }

                }

            }


        }
        //商家18隐藏手机活动支付
        if (merchantId == 18) {
            // Merchant 18 always hides the phone promotion list, overriding what the branches
            // above set; the phone pay buttons keep the visibility those branches gave them.
            phonePromotionContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the view's text from its plain String, so spans already on tv are dropped and only
     * this colour span remains. color is a resource id resolved through AppUtils.getColor; start
     * and end must satisfy 0 <= start <= end <= length or setSpan throws
     * IndexOutOfBoundsException.
     */
    public void setColorSpan(TextView tv, int start, int end, int color) {
        //将指定区间的文字设为指定颜色
        SpannableStringBuilder builder = new SpannableStringBuilder(tv.getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(AppUtils.getColor(color));
        builder.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(builder);
    }

    @Override
    protected void setTitleClickListeners() {
        // Every payment row and pay button is routed to this activity's onClick, which switches on
        // the view id.
        super.setTitleClickListeners();
        deviceIcon.setOnClickListener(this);
        extraLayout.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        weixinLayout.setOnClickListener(this);
        sendVcodeButton.setOnClickListener(this);
        useVcodePayButton.setOnClickListener(this);
        noUseVcodePayButton.setOnClickListener(this);
        normalPayButton.setOnClickListener(this);
        vcodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit restores the focus background, clearing the error background set by
                // checkVcodeAndPay; the padding is set again because a new background can replace
                // the view's padding with the drawable's.
                ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_focus_shape);
                vcodeEdit.setPadding(CommonUtils.dip2px(PackageDetailActivity.this, 5), 0, 0, 0);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // When the countdown started after a captcha send ends, the label goes back to the
        // get-code text.
        sendVcodeButton.setOnFinishListener(new TimeButton.OnFinishListener() {
            @Override
            public void onFinish() {
                sendVcodeButton
                        .setText(AppUtils.getString(R.string.get_promotion_vcode));
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The base class gets every click first; ids not listed below fall through to default.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_package_detail_useable_device:
                onDeviceTipClicked();
                break;
            case R.id.rl_package_detail_extra:
                selectExtraPay();
                break;
            case R.id.rl_package_detail_zhifubao:
                selectAlipay();
                break;
            case R.id.rl_package_detail_weixin:
                selectWeixin();
                break;
            case R.id.btn_package_detail_send_vcode:
                sendVcode();
                break;
            case R.id.btn_package_detail_use_vcode_pay:
                // payMode is stored before startPay because, for third-party methods, payByMode
                // reads it only later, in the flag 22 reply.
                payMode = 3;
                startPay();
                break;
            case R.id.btn_package_detail_no_use_vcode_pay:
                payMode = 2;
                startPay();
                break;
            case R.id.btn_package_detail_normal_pay:
                payMode = 1;
                startPay();
                break;
            default:
                break;
        }
    }

    private void onDeviceTipClicked() {
        showDeviceTip();
    }

    /**
     * 禁用余额支付
     */
    public void disableExtraPay() {
        // extraDisabled is never reset in this class, so once disabled the balance option stays
        // off for the activity's life; payType is left unchanged, so callers select another method
        // first.
        extraDisabled = true;
        extraLayout.setEnabled(false);
        extraLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
        extraIcon.setBackgroundResource(R.mipmap.extra_money_cancel_icon);
        extraView.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
        extraIconTop.setVisibility(View.GONE);
    }

    /**
     * 余额支付
     */
    public void selectExtraPay() {
        // Sets payType 5 and clears both third-party highlights without checking extraDisabled;
        // initData calls it only when balance covers the price, and a disabled extraLayout no
        // longer delivers clicks here.
        payType = 5;

        extraLayout.setBackgroundResource(R.drawable.extra_select_shape);
        extraIcon.setBackgroundResource(R.mipmap.extra_money_select_icon);
        extraView.setTextColor(AppUtils.getColor(R.color.comm_white));
        extraIconTop.setVisibility(View.VISIBLE);

        //取消支付宝选择
        alipayLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
        alipayIcon.setBackgroundResource(R.mipmap.zhifubao_money_normal_icon);
        alipayView.setTextColor(AppUtils.getColor(R.color.comm_black));
        alipayIconTop.setVisibility(View.GONE);
        //取消微信选择
        weixinLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
        weixinIcon.setBackgroundResource(R.mipmap.weixin_money_normal_icon);
        weixinView.setTextColor(AppUtils.getColor(R.color.comm_black));
        weixinIconTop.setVisibility(View.GONE);

    }

    /**
     * 支付宝支付
     */
    public void selectAlipay() {
        // payType 1 is the value sent as type in the payKey request and as ac in the buy requests.
        payType = 1;

        //余额支付被禁用时保持禁用样式，否则取消余额选择
        if (!extraDisabled) {
            //取消余额选择
            extraLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
            extraIcon.setBackgroundResource(R.mipmap.extra_money_normal_icon);
            extraView.setTextColor(AppUtils.getColor(R.color.comm_black));
            extraIconTop.setVisibility(View.GONE);
        }
        alipayLayout.setBackgroundResource(R.drawable.zhifubao_select_shape);
        alipayIcon.setBackgroundResource(R.mipmap.zhifubao_money_select_icon);
        alipayView.setTextColor(AppUtils.getColor(R.color.comm_white));
        alipayIconTop.setVisibility(View.VISIBLE);
        //取消微信选择
        weixinLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
        weixinIcon.setBackgroundResource(R.mipmap.weixin_money_normal_icon);
        weixinView.setTextColor(AppUtils.getColor(R.color.comm_black));
        weixinIconTop.setVisibility(View.GONE);

    }

    /**
     * 微信支付
     */
    public void selectWeixin() {
        // payType 4 selects WeChat; same styling rules as selectAlipay with the highlights
        // swapped.
        payType = 4;

        //余额支付被禁用时保持禁用样式，否则取消余额选择
        if (!extraDisabled) {
            //取消余额选择
            extraLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
            extraIcon.setBackgroundResource(R.mipmap.extra_money_normal_icon);
            extraView.setTextColor(AppUtils.getColor(R.color.comm_black));
            extraIconTop.setVisibility(View.GONE);
        }
        //取消支付宝选择
        alipayLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
        alipayIcon.setBackgroundResource(R.mipmap.zhifubao_money_normal_icon);
        alipayView.setTextColor(AppUtils.getColor(R.color.comm_black));
        alipayIconTop.setVisibility(View.GONE);
        //微信选择
        weixinLayout.setBackgroundResource(R.drawable.weixin_select_shape);
        weixinIcon.setBackgroundResource(R.mipmap.weixin_money_select_icon);
        weixinView.setTextColor(AppUtils.getColor(R.color.comm_white));
        weixinIconTop.setVisibility(View.VISIBLE);
    }

    /**
     * 带验证码的支付
     */
    private void checkVcodeAndPay() {
        // For third-party methods this throttle check runs only after the payKey round trip, since
        // this method is reached from payByMode.
        if (ClickThrottle.isFastClick()) {
            return;
        }
        // Stored in the vcode field because requestBuyPackageWithCaptcha reads the field rather
        // than a parameter.
        vcode = vcodeEdit.getText().toString().trim();
        if (CommonUtils.isValidVerifyCode(vcode)) {
            requestBuyPackageWithCaptcha();
        } else {
            // Empty input and badly formatted input get different toasts; both set the error
            // background, which the TextWatcher clears on the next edit.
            if (TextUtils.isEmpty(vcode)) {
                ToastUtils.show(getString(R.string.promotion_vcode_not_null),
                                Toast.LENGTH_LONG);
                ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_error_shape);
                vcodeEdit.setPadding(CommonUtils.dip2px(this, 5), 0, 0, 0);
            } else {
                if (!CommonUtils.isValidVerifyCode(vcode)) {
                    ToastUtils.show(getString(R.string.promotion_vcode_style_error),
                                    Toast.LENGTH_LONG);
                    ViewBackgroundUtils.setBackground(vcodeEdit, R.drawable.custom_editext_error_shape);
                    vcodeEdit.setPadding(CommonUtils.dip2px(this, 5), 0, 0, 0);
                }
            }
        }
    }

    /**
     * 正常支付 支持三种支付方式
     */
    private void payNormally() {
        if (ClickThrottle.isFastClick()) {
            return;
        }
        // Sends the flag 1 buy request; its reply shares the onResult branch of flags 3 and 4.
        requestBuyPackage();
    }

    /**
     * 获取验证码
     */
    private void sendVcode() {
        if (ClickThrottle.isFastClick()) {
            return;
        }
        // Flag 2 request; a 200 reply starts the button's countdown.
        requestCaptchaSend();
    }

    /**
     * 不使用验证码
     */
    private void payWithoutVcode() {
        if (ClickThrottle.isFastClick()) {
            return;
        }
        //请求购买套餐（不输入验证码）
        requestBuyPackageWithPayKey();
    }

    /**
     * 根据支付模式支付
     *
     * @param isExtra 是否是余额支付
     */
    public void payByMode(boolean isExtra) {
        // Both branches dispatch on payMode the same way: 1 plain buy, 2 buy without captcha, 3
        // captcha check then buy; any other value does nothing. The third-party branch first needs
        // AppUtils.isInAppList to accept payKey, otherwise it stops with a toast and no buy
        // request.
        if (isExtra) {
            //余额支付是没有payKey的
            if (payMode == 1) {
                payNormally();
            } else if (payMode == 2) {
                payWithoutVcode();
            } else if (payMode == 3) {
                checkVcodeAndPay();
            }
        } else {
            //第三方支付时校验payKey
            if (!AppUtils.isInAppList(payKey)) {
                ToastUtils.show(AppUtils.getString(R.string.pay_id_error), Toast.LENGTH_LONG);
                return;
            }
            if (payMode == 1) {
                payNormally();
            } else if (payMode == 2) {
                payWithoutVcode();
            } else if (payMode == 3) {
                checkVcodeAndPay();
            }
        }
    }

    /**
     * 开始支付
     */
    private void startPay() {
        //判断是否是余额支付
        /**
         *  余额支付是没有payKey的
         */
        if (payType == 5) {
            // Balance needs no payKey, so it goes straight to payByMode(true); other methods
            // request the key first and continue in onResult flag 22.
            payByMode(true);
        } else {
            //第三方支付时，再向服务器请求payKey
            RequestBuilder builder = RequestBuilder.create(this);
            // Flag 22 marks the payKey reply; the URL carries merchantId, payType as type and
            // client=app.
            builder.setFlag(22).setType(InfoType.GET_REQUEST);
            StringBuilder sb = new StringBuilder();

            ConfigBean configBean = ConfigCache.get();
            // Every request builder here follows this pattern: with no cached config the path is
            // used alone, otherwise it is prefixed with configBean.domain.cloudbilling.
            if (configBean == null) {
                sb.append("/api/terminal/get/merchant/payinfo").append("?merchantId=").append(
                        merchantId).append("&type=")
                        .append(payType).append("&client=app");
            } else {

                sb.append(configBean.domain.cloudbilling).append("/api/terminal/get/merchant/payinfo").append(
                        "?merchantId=").append(merchantId)
                        .append("&type=").append(payType).append("&client=app");
            }


            Logger.log("main", sb.toString());
            builder.setUrl(sb.toString());
            DataLoader dataLoader = new DataLoader(this, builder.build());
            // The reply arrives in onResult with flag 22; the Request-typed onResult shows the
            // progress dialog for this flag when the request starts.
            dataLoader.load();
        }
    }

    /**
     * 购买流量包
     */
    private void requestBuyPackage() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 1; ac carries payType.
        builder.setFlag(1).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/app/terminal/buyPackage").append("?merchantId=").append(merchantId).append("&packageId=")
                    .append(packageDetail.packageId)
                    .append("&ac=").append(payType).append("&client=app");

        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/buyPackage").append(
                    "?merchantId=").append(merchantId).append("&packageId=")
                    .append(packageDetail.packageId)
                    .append("&ac=").append(payType).append("&client=app");
        }
        //只有第三方支付才需要带上
        if (payType == 1 || payType == 4) {
            // Balance (5) sends no key; Alipay (1) and WeChat (4) append the key stored from the
            // flag 22 reply.
            sb.append("&payKey=").append(payKey);
        }

        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();

    }

    /**
     * 点击发送验证码时触发这个接口
     */
    private void requestCaptchaSend() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 2 request with no merchant or package parameters; the reply is handled in onResult
        // flag 2.
        builder.setFlag(2).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/captcha/send?ac=38");
        } else {

            sb.append(configBean.domain.cloudbilling).append("/api/captcha/send?ac=38");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 不输入验证码购买
     */
    private void requestBuyPackageWithPayKey() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 3; the URL is built exactly as in requestBuyPackage, only the flag differs, and
        // both replies share one branch in onResult.
        builder.setFlag(3).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/app/terminal/buyPackage").append("?merchantId=").append(
                    merchantId).append("&packageId=")
                    .append(packageDetail.packageId).append("&ac=").append(payType).append("&client=app");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/buyPackage").append(
                    "?merchantId=").append(merchantId).append("&packageId=")
                    .append(packageDetail.packageId).append("&ac=").append(payType).append("&client=app");
        }
        //只有第三方支付才需要带上
        if (payType == 1 || payType == 4) {
            sb.append("&payKey=").append(payKey);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 输入验证码支付
     */
    private void requestBuyPackageWithCaptcha() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 4; adds captcha with the vcode value stored by checkVcodeAndPay, after it passed
        // CommonUtils.isValidVerifyCode.
        builder.setFlag(4).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/app/terminal/buyPackage").append("?merchantId=").append(
                    merchantId).append("&packageId=")
                    .append(packageDetail.packageId).append("&ac=").append(payType).append("&captcha=")
                    .append(vcode).append("&client=app");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/buyPackage").append(
                    "?merchantId=").append(merchantId).append("&packageId=")
                    .append(packageDetail.packageId).append("&ac=").append(payType).append("&captcha=")
                    .append(vcode).append("&client=app");
        }
        //只有第三方支付才需要带上
        if (payType == 1 || payType == 4) {
            sb.append("&payKey=").append(payKey);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 付款前临时验证
     */
    private void requestTempForPay() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 5; reached only from the flag 1, 3 and 4 reply after AuthCache.get() returned
        // non-null, and it reads AuthCache again, so the cache must still hold a value; user from
        // initData must be non-null too.
        builder.setFlag(5).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        AuthBean authBean = AuthCache.get();
        if (configBean == null) {

            sb.append("/app/api/tempForPay").append("?auth=").append(authBean.encodeAuth).append(
                    "&username=").append(user.username);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/api/tempForPay").append(
                    "?auth=").append(authBean.encodeAuth).append("&username=").append(user.username);
        }
        //不在日志中输出认证参数
        Logger.log("main", sb.substring(0, sb.indexOf("?")));
        // Only the part before '?' was logged, so the auth and username values never reach the
        // log.
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 认证请求，flag为7777时为临时支付认证，否则为放行认证
     */
    private void requestAuth(int flag) {
        RequestBuilder builder = RequestBuilder.create(this);
        // The caller's flag goes straight to setFlag, so the reply returns as 7777, 6666 or 8888;
        // none of these is in the progress-dialog list of onResult(Request, int).
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();


        // 7777 builds the temporary form, with a groupName chosen by payType (1 or 4); 6666 and
        // 8888 both take the pass form with authBean.auth and a fixed location.
        if (flag == 7777) {
            //临时支付认证
            if (configBean == null) {
                // With no cached config the URL starts with '?', so indexOf returns 0 and the
                // logged prefix below is empty.
                sb.append("?reqtype=").append("temp");
            } else {
                // This request is based on configBean.blist, not domain.cloudbilling.
                sb.append(configBean.blist).append("?reqtype=").append("temp");
            }
            if (payType == 1) {
                sb.append("&groupName=").append("alipay");
            } else if (payType == 4) {
                sb.append("&groupName=").append("wechat");
            }

        } else {
            // The pass form reads authBean without a null check, so it needs a cached AuthBean;
            // every path into 6666 and 8888 passes through code that found one.
            if (configBean == null) {
                sb.append("?auth=").append(authBean.auth)
                        .append("&location=").append("http://www.portal.example/").append(
                        "&reqtype=").append("pass");
            } else {
                sb.append(configBean.blist).append("?auth=").append(authBean.auth).append(
                        "&location=").append("http://www.portal.example/").append("&reqtype=").append
                        ("pass");
            }
        }
        //不在日志中输出认证参数
        Logger.log("main", sb.substring(0, sb.indexOf("?")));
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 微信支付状态检测
     */
    private void requestWechatCheck() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 6; wechatSn is the sn saved in startThirdPartyPay, so this must follow a WeChat
        // launch; PayReceiver calls it when the broadcast reports 0.
        builder.setFlag(6).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/pay/wechatCheck").append("?sn=").append(wechatSn);
        } else {

            sb.append(configBean.domain.cloudbilling).append("/api/pay/wechatCheck").append("?sn=").append(
                    wechatSn);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 购买成功后开启套餐的认证
     */
    private void requestAuthApi() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 7; called only from the start-new-package dialog in onPaySuccess, which appears
        // only when AuthCache held a value.
        builder.setFlag(7).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();

        ConfigBean configBean = ConfigCache.get();


        if (configBean == null) {

            sb.append("/api/auth").append("?auth=").append(authBean.encodeAuth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/auth").append("?auth=").append(
                    authBean.encodeAuth);

        }

        //不在日志中输出认证参数
        Logger.log("main", sb.substring(0, sb.indexOf("?")));
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 顶号(用户)
     */
    private void requestChangeAuth() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 8; offered when the flag 7 or flag 9 reply has code 1006.
        builder.setFlag(8).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();

        ConfigBean configBean = ConfigCache.get();


        if (configBean == null) {

            sb.append("/api/auth/change").append("?auth=").append(authBean.encodeAuth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/auth/change").append("?auth=").append(
                    authBean.encodeAuth);

        }

        //不在日志中输出认证参数
        Logger.log("main", sb.substring(0, sb.indexOf("?")));
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 切换设备
     */
    private void requestChangeDevice() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 9; offered when the flag 7 reply has code 1007.
        builder.setFlag(9).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();

        ConfigBean configBean = ConfigCache.get();


        if (configBean == null) {

            sb.append("/api/auth/changeDevice").append("?auth=").append(authBean.encodeAuth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/auth/changeDevice").append("?auth=").append(
                    authBean.encodeAuth);

        }

        //不在日志中输出认证参数
        Logger.log("main", sb.substring(0, sb.indexOf("?")));
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 支付成功
     */
    private void onPaySuccess() {
        // Reached from Alipay status 9000, balance buys, buy reply codes 200 and 230, and a 200
        // WeChat status check. It finishes the screen unless the user is authorised for this same
        // merchant and ConfigPrefs has no current-package flag; only then does it ask whether to
        // start the new package.
        ToastUtils.show(AppUtils.getString(R.string.pay_success), Toast.LENGTH_LONG);
        AuthBean authBean = AuthCache.get();
        if (authBean == null) {
            //未认证，直接关闭
            finish();
        } else {
            //购买的不是当前认证商家的流量包，直接关闭
            if (merchantId != authBean.merchantId) {
                // merchantId is the Intent value, compared with the merchant of the cached auth.
                finish();
            } else {
                //已有开启的套餐时直接关闭，否则提示是否开启新套餐
                boolean isCurrentPackage = ConfigPrefs.getInstance().getBoolean(
                        UserConfig.currentPackageKey, false);
                if (isCurrentPackage) {
                    finish();
                } else {
                    // Not cancelable, so the user must choose: start runs requestAuthApi (flag 7),
                    // cancel finishes this activity.
                    AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                    alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                    alertCustomDialog.setMessage(AppUtils.getString(
                            R.string.dialog_start_new_package_msg));
                    alertCustomDialog.setCancelable(false);
                    alertCustomDialog.setPositiveButton(
                            AppUtils.getString(R.string.dialog_start_start),
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    requestAuthApi();
                                }
                            }).setNegativeButton(AppUtils.getString(R.string.dialog_cancel_start), new View
                                                         .OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    alertCustomDialog.show();


                }
            }
        }
    }

    /**
     * Picks the SDK by payType using payInfo from the latest buy reply; payType 5 does nothing
     * here.
     */
    private void startThirdPartyPay() {
        if (payType == 1) {
            //向支付宝发起支付请求
            dismissProgressDialog();
            // The progress dialog was closed just before, since the Alipay SDK shows its own
            // screens and the result comes later through payHandler.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(PackageDetailActivity.this);
                    // 调用支付接口，获取支付结果
                    String result = alipay.pay(payInfo, true);
                    // what = 1 is the only case payHandler handles; the SDK's result string
                    // travels in obj.
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    payHandler.sendMessage(msg);
                }
            };

            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            // PayTask.pay blocks until the Alipay flow ends, so it runs on this new thread instead
            // of the UI thread.
            payThread.start();
        } else if (payType == 4) {
            //向微信发起支付请求
            IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

            // payKey serves as the WeChat app id: it is passed to registerApp and saved under
            // weixin_key in ConfigPrefs, so it outlives this activity.
            ConfigPrefs.getInstance().putString("weixin_key", payKey);
            msgApi.registerApp(payKey);
            // Compares the installed WeChat's supported API level with a fixed threshold; below
            // it, the not-installed toast is shown and no request is sent.
            boolean isPaySupported = msgApi.getWXAppSupportAPI() >= 570425345;
            if (isPaySupported) {
                try {
                    // payInfo must be a JSON object with appid, timestamp, noncestr, package,
                    // sign, partnerid, prepayid and sn; getString throws JSONException for any
                    // missing key, which lands in the catch, shows the server-error toast and
                    // sends nothing.
                    JSONObject payJson = new JSONObject(payInfo);
                    PayReq req = new PayReq();
                    req.appId = payJson.getString("appid");
                    req.timeStamp = payJson.getString("timestamp");
                    req.nonceStr = payJson.getString("noncestr");
                    req.packageValue = payJson.getString("package");
                    req.sign = payJson.getString("sign");
                    req.partnerId = payJson.getString("partnerid");
                    req.prepayId = payJson.getString("prepayid");

                    // sn is kept for requestWechatCheck, which PayReceiver starts when the result
                    // broadcast reports 0.
                    wechatSn = payJson.getString("sn");
                    msgApi.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(getString(R.string.request_server_exception),
                                         Toast.LENGTH_LONG);
                }
            } else {
                ToastUtils.show(getString(R.string.weixin_not_install), Toast
                                             .LENGTH_LONG);
            }
            // Closed on every WeChat path, including errors; the payment outcome arrives later
            // through PayReceiver.
            dismissProgressDialog();
        }
    }

    @Override
    public void onResult(Request request, int flag) {
        // Shows the progress dialog as these requests start. Flags 5, 7777 and 6666 follow a buy
        // request whose dialog is still open, and 8888 follows flag 7, 8 or 9 the same way, so
        // none of them open their own.
        if (flag == 1 ||
                flag == 2 ||
                flag == 3 ||
                flag == 4
                || flag == 7
                || flag == 8 || flag == 9 || flag == 22) {
            showProgressDialog(null);
        }

    }

    @Override
    public void onResult(Object response, int flag) {
        //获取payKey
        if (flag == 22) {
            // On code 200 the key is in mess; payByMode(false) then continues with the payMode
            // chosen at click time.
            dismissProgressDialog();
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            if (baseBean.code == 200) {
                this.payKey = baseBean.mess;
                payByMode(false);
            } else {
                ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 1 ||
                flag == 3
                || flag == 4) {
            // The captcha countdown is reset on every buy reply, successful or not, so a new code
            // can be requested at once.
            sendVcodeButton.reset();
            sendVcodeButton.setText(AppUtils.getString(R.string.get_promotion_vcode));
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            // payInfo takes mess whatever the code; only after a 200 with payType 1 or 4 does
            // startThirdPartyPay read it.
            payInfo = mess;
            if (baseBean.code == 200) {
                // Balance payments are complete here; third-party ones have only an order and
                // still need the SDK launch.
                if (payType == 5) {
                    dismissProgressDialog();
                    onPaySuccess();
                } else {
                    //已认证时先确认在线状态，未在线先做付款前临时验证
                    AuthBean authBean = AuthCache.get();
                    // No cached auth goes straight to the SDK; with auth, the onlineKey flag in
                    // ConfigPrefs decides between launching now and the temporary-pay check (flag
                    // 5), whose chain also ends in startThirdPartyPay.
                    if (authBean == null) {
                        //跳转到第三方支付
                        startThirdPartyPay();
                    } else {
                        //判断登陆状态，避免登陆了两次
                        boolean isOnline = ConfigPrefs.getInstance().getBoolean(
                                UserConfig.onlineKey, false);
                        if (isOnline) {
                            startThirdPartyPay();
                        } else {
                            requestTempForPay();
                        }
                    }
                }
            } else if (baseBean.code == 230) {
                //套餐已购买成功
                dismissProgressDialog();
                // Code 230 is handled like a success: the dialog closes and onPaySuccess runs.
                onPaySuccess();
            } else if (baseBean.code == 399) {
                dismissProgressDialog();
                // Code 399 offers to open BindCardIdActivity; cancelling only closes the dialog
                // and leaves this screen open.
                AuthenticateDialog alertCustomDialog = new AuthenticateDialog(this).build();
                alertCustomDialog
                        .setMessage(getString(R.string.dialog_not_permission_and_you_not_to_buy));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(
                        getString(R.string.dialog_authenticate_confirm),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        PackageDetailActivity.this,
                                        BindCardIdActivity.class);
                                startActivity(intent);
                            }
                        }).setNegativeButton(
                        getString(R.string.dialog_authenticate_cancel),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        });
                alertCustomDialog.show();
            } else if (baseBean.code == 2017) {
                dismissProgressDialog();
                // Code 2017 offers to open BillActivity with merchantId and baseBean.desc as type;
                // the listener can read baseBean because the local is never reassigned.
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(
                        R.string.dialog_have_bill_msg));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(
                        AppUtils.getString(R.string.dialog_have_bill_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(
                                        PackageDetailActivity.this,
                                        BillActivity.class);
                                intent.putExtra("merchantId", merchantId);
                                intent.putExtra("type", baseBean.desc);
                                startActivity(intent);
                            }
                        }).setNegativeButton(AppUtils.getString(R.string.dialog_have_bill_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);

            }

        } else if (flag == 2) {
            dismissProgressDialog();
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            if (baseBean.code == 200) {
                // The success body in mess is parsed as VcodeBean and its response text shown;
                // setAllTime(120L) and start begin the countdown, and onFinish later restores the
                // label.
                VcodeBean vcodeBean = JSON.parseObject(mess, VcodeBean.class);
                sendVcodeButton.setAllTime(120L);
                sendVcodeButton.start(sendVcodeButton);
                ToastUtils.show(vcodeBean.response, Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 5) {
            BaseBean baseBean = (BaseBean) response;
            // 200 continues with requestAuth(7777); 400 asks the user and, on confirm, launches
            // the SDK without the temporary authorization; any other code stops with a toast.
            if (baseBean.code == 200) {
                requestAuth(7777);
            } else if (baseBean.code == 400) {
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(
                        R.string.dialog_temp_pass_mess));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(
                        AppUtils.getString(R.string.dialog_temp_pass_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startThirdPartyPay();
                            }
                        }).setNegativeButton(AppUtils.getString(R.string.dialog_temp_pass_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(baseBean.mess,
                                Toast.LENGTH_LONG);
            }
        } else if (flag == 7777) {
            // Here the response is a raw String, not a BaseBean: an empty string launches the SDK
            // directly, anything else retries with requestAuth(6666).
            Logger.log("main", "ap:::::" + response);
            String code = (String) response;
            if (TextUtils.isEmpty(code)) {
                //已经处于认证状态
                startThirdPartyPay();
            } else {
                requestAuth(6666);
            }
        } else if (flag == 6666) {
            //临时支付认证
            String code = (String) response;
            // Only the string "302" counts as success; anything else closes the dialog and shows
            // the server-error toast.
            if ("302".equals(code)) {
                startThirdPartyPay();
            } else {
                dismissProgressDialog();
                ToastUtils
                        .show(
                                AppUtils.getString(R.string
                                                            .request_server_exception),
                                Toast.LENGTH_LONG);
            }
        } else if (flag == 6) {
            //微信支付状态检测
            dismissProgressDialog();
            // A 200 here is the only route from a WeChat payment to onPaySuccess.
            BaseBean baseBean = (BaseBean) response;
            if (baseBean.code == 200) {
                onPaySuccess();
            } else {
                ToastUtils.show(baseBean.mess,
                                Toast.LENGTH_LONG);
            }
        } else if (flag == 8888) {
            // "302" brings up MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities
            // above an existing instance of it, and this screen finishes.
            dismissProgressDialog();
            Logger.log("main", "ap:::::" + response);
            String code = (String) response;
            if ("302".equals(code)) {
                ToastUtils.show(
                        AppUtils.getString(R.string.authenticate_success),
                        Toast.LENGTH_LONG);
                Intent intent = new Intent(PackageDetailActivity.this,
                                           MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {
                ToastUtils
                        .show(
                                AppUtils.getString(R.string
                                                            .request_server_exception),
                                Toast.LENGTH_LONG);
            }
        } else if (flag == 7) {
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            // 201 goes straight to requestAuth(8888) with the dialog still open; 1006 offers
            // requestChangeAuth, 1007 offers requestChangeDevice and 399 offers
            // BindCardIdActivity.
            if (baseBean.code == 201) {
                //认证成功
                //直接重新认证
                requestAuth(8888);
            } else if (baseBean.code == 1006) {
                //当前设备不可用
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(
                        R.string.main_private_current_devices_is_online));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(
                        AppUtils.getString(R.string.main_private_confirm_switch),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestChangeAuth();
                            }
                        }).setNegativeButton(AppUtils.getString(R.string.main_private_cancel_switch), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                alertCustomDialog.show();


            } else if (baseBean.code == 1007) {
                dismissProgressDialog();
                AlertDialog2 dialog = new AlertDialog2(this).build();
                dialog.setTitle(getString(R.string.tip));
                dialog.setMessage(getString(R.string.main_private_current_account_had_logined_for_other_msg));
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestChangeDevice();
                    }
                }).setNegativeButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.show();

            } else if (baseBean.code == 399) {
                dismissProgressDialog();
                // Unlike the 399 dialog for buy replies, this one does not call
                // setCancelable(false).
                AuthenticateDialog alertCustomDialog = new AuthenticateDialog(this).build();
                alertCustomDialog
                        .setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                alertCustomDialog.setPositiveButton(
                        getString(R.string.dialog_authenticate_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        PackageDetailActivity.this,
                                        BindCardIdActivity.class);
                                startActivity(intent);
                            }
                        }).setNegativeButton(
                        getString(R.string.dialog_authenticate_cancel),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        });
                alertCustomDialog.show();

            } else {
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 8) {
            //顶号返回
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            // 201 shows the server message and continues to requestAuth(8888); there is no 1006 or
            // 1007 branch here, so those codes reach the generic toast.
            if (baseBean.code == 201) {
                //认证成功
                ToastUtils.show(mess, Toast.LENGTH_LONG);
                //开始认证
                requestAuth(8888);
            } else if (baseBean.code == 399) {
                dismissProgressDialog();
                AuthenticateDialog alertCustomDialog = new AuthenticateDialog(this).build();
                alertCustomDialog
                        .setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                alertCustomDialog.setPositiveButton(
                        getString(R.string.dialog_authenticate_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        PackageDetailActivity.this,
                                        BindCardIdActivity.class);
                                startActivity(intent);
                            }
                        }).setNegativeButton(
                        getString(R.string.dialog_authenticate_cancel),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        });
                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);

            }
        } else if (flag == 9) {
            //切换设备返回
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            // Same as flag 8 plus a 1006 branch offering requestChangeAuth, so a device switch can
            // lead into the account switch.
            if (baseBean.code == 201) {
                //认证成功
                ToastUtils.show(mess, Toast.LENGTH_LONG);
                //开始认证
                requestAuth(8888);
            } else if (baseBean.code == 1006) {
                //当前设备不可用
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(
                        R.string.main_private_current_devices_is_online));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(
                        AppUtils.getString(R.string.main_private_confirm_switch),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestChangeAuth();
                            }
                        }).setNegativeButton(AppUtils.getString(R.string.main_private_cancel_switch), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                alertCustomDialog.show();
            } else if (baseBean.code == 399) {
                dismissProgressDialog();
                AuthenticateDialog alertCustomDialog = new AuthenticateDialog(this).build();
                alertCustomDialog
                        .setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                alertCustomDialog.setPositiveButton(
                        getString(R.string.dialog_authenticate_confirm),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(
                                        PackageDetailActivity.this,
                                        BindCardIdActivity.class);
                                startActivity(intent);
                            }
                        }).setNegativeButton(
                        getString(R.string.dialog_authenticate_cancel),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        });
                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);

            }
        }
    }

    @Override
    public void onResult(int status, int flag) {
        // For 7777 a failed request is not reported but retried as requestAuth(6666); every other
        // flag closes the dialog and shows the server-error toast.
        if (flag == 7777) {
            requestAuth(6666);
        } else {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string
                                                        .request_server_exception), Toast.LENGTH_LONG);
        }
    }


    @Override
    public void onResult(int flag) {

        // Network failure is handled the same for all flags, including ones whose request never
        // showed a dialog.
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string
                                                    .net_error), Toast.LENGTH_LONG);

    }


    @Override
    protected void onDestroy() {
        // Releases the countdown button and unregisters the receiver; payReceiver must be the same
        // instance registered in initData.
        super.onDestroy();
        sendVcodeButton.release();
        unregisterReceiver(payReceiver);
    }


    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // netStateTipLayout comes from BaseActivity; hidden when the network returns and shown
        // again in onNotNetwork.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Inner class so it can call requestWechatCheck and this activity's getString while the
     * activity is registered.
     */
    public class PayReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 1, which matches no case and is ignored; -2 and -1 only
            // toast, and 0 does not mark success by itself but starts the flag 6 status check,
            // whose 200 reply calls onPaySuccess.
            int result = intent.getIntExtra("result", 1);
            Logger.log("main", "paymentActivity我收到了，自定义的广播。。。" + result);
            switch (result) {
                //用户取消
                case -2:
                    ToastUtils.show(getString(R.string.pay_cancel), Toast
                                                 .LENGTH_LONG);
                    break;
                //支付失败
                case -1:
                    ToastUtils.show(getString(R.string.pay_fail), Toast.LENGTH_LONG);
                    break;
                //支付完成，向服务器检测微信支付状态
                case 0:
                    requestWechatCheck();
                    break;
                default:
                    break;
            }
        }
    }

}
