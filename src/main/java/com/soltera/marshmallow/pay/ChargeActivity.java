/*
 * Runs a top-up screen: the user picks a fixed amount or types one, chooses Alipay (payType 1) or
 * WeChat Pay (payType 4), and confirms. Confirming starts a chain of GET requests. Every reply
 * comes back to the onResult overloads and is routed by the flag its request was built with: 22
 * fetches the pay key, 1 creates the order, 2, 7777 and 6666 run pass checks, and 3 confirms a
 * WeChat order. The fields money, payType, payId, payInfo and snNumber carry state from one step
 * to the next, so each request reads what the previous reply stored. Alipay results return through
 * handler, and WeChat results return through the PayReceiver broadcast.
 */
package com.soltera.marshmallow.pay;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alipay.sdk.app.PayTask;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.alipay.PayResult;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.ui.activity.BillActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.regex.Pattern;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, radio-group and HTTP callback, so every DataLoader started here
 * reports back to the onResult methods below. Each request therefore needs a distinct flag to be
 * routed correctly.
 */
public class ChargeActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        HttpCallback {

    private TextView studentChargeText;

    private RadioButton rbTwenty;

    private RadioButton rbFifty;

    private RadioButton rbHundred;

    private RadioButton rbTwoHundred;

    private RadioGroup moneyRadioGroup;

    private CheckBox otherMoneyCheckBox;

    private EditText otherMoneyEdit;

    private TextView otherMoneyErrorTip;

    private ImageView zhifubaoIcon;

    private TextView zhifubaoText;

    private RelativeLayout zhifubaoLayout;

    private ImageView zhifubaoTopIcon;

    private ImageView weixinIcon;

    private TextView weixinText;

    private RelativeLayout payWeixinLayout;

    private ImageView payWeixinTopIcon;

    private Button confirmPayButton;

    //微信反馈订单码
    private String snNumber;

    //微信支付成功广播
    private PayReceiver payReceiver;

    //商家号
    private int merchantId;

    //用户信息类
    private UserBean userBean;

    //充值金额
    private String money = "20";

    /**
     * True while the typed amount, not a radio choice, is the amount to pay. It is set when the
     * amount field gains focus, reset by any radio-group change, and read only by confirmPay.
     */
    private boolean isOtherMoney = false;

    //支付类型
    private int payType = 1;

    //支付密钥
    private String payId = "";

    //支付信息
    private String payInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        // initTitleViews must run first, because initData and setTitleClickListeners both use the
        // views it looks up.
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    /**
     * 注册微信支付广播
     */
    private void registerPayReceiver(PayReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // PayReceiver only reacts to intents carrying this action, so the WeChat result sender has
        // to broadcast with exactly the same string.
        filter.addAction("com.soltera.marshmallow.pay");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        studentChargeText = (TextView) findViewById(R.id.tv_charge_for_students);
        rbTwenty = (RadioButton) findViewById(R.id.rb_tweenty_yuan);
        rbFifty = (RadioButton) findViewById(R.id.rb_fivety_yuan);
        rbHundred = (RadioButton) findViewById(R.id.rb_one_hundred_yuan);
        rbTwoHundred = (RadioButton) findViewById(R.id.rb_two_hundred_yuan);
        moneyRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_container);
        otherMoneyCheckBox = (CheckBox) findViewById(R.id.cb_other_money);
        otherMoneyEdit = (EditText) findViewById(R.id.et_other_money);
        otherMoneyErrorTip = (TextView) findViewById(R.id.tv_other_money_error_tip);
        zhifubaoIcon = (ImageView) findViewById(R.id.iv_pay_zhifubao);
        zhifubaoText = (TextView) findViewById(R.id.tv_pay_zhifubao);
        zhifubaoLayout = (RelativeLayout) findViewById(R.id.rl_pay_zhifubao);
        zhifubaoTopIcon = (ImageView) findViewById(R.id.iv_pay_zhifubao_top);
        weixinIcon = (ImageView) findViewById(R.id.iv_pay_weixin);
        weixinText = (TextView) findViewById(R.id.tv_pay_weixin);
        payWeixinLayout = (RelativeLayout) findViewById(R.id.rl_pay_weixin);
        payWeixinTopIcon = (ImageView) findViewById(R.id.iv_pay_weixin_top);
        confirmPayButton = (Button) findViewById(R.id.btn_confirm_pay);
    }

    @Override
    protected void initData() {
        super.initData();
        centerTitleText.setText(AppUtils.getString(R.string.charge_title));
        // This is -1 when the starting intent carries no merchantId. The value is never checked
        // here; it is only forwarded to ForOtherChargeActivity and BillActivity.
        merchantId = getIntent().getIntExtra("merchantId", -1);
        // Cached once here; requestTempPass later reads its username for the temp-pass query.
        userBean = UserInfoCache.get();
        payReceiver = new PayReceiver();
        // Registered here and unregistered in onDestroy, so a WeChat result broadcast is handled
        // at any point while the activity exists.
        registerPayReceiver(payReceiver);
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        studentChargeText.setOnClickListener(this);
        zhifubaoLayout.setOnClickListener(this);
        payWeixinLayout.setOnClickListener(this);
        confirmPayButton.setOnClickListener(this);
        moneyRadioGroup.setOnCheckedChangeListener(this);
        // Every text change in the amount field runs checkMoney, which may rewrite the text
        // itself.
        addMoneyWatcher(otherMoneyEdit);
        otherMoneyEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // clearCheck fires onCheckedChanged with id -1, and that resets isOtherMoney
                    // to false. Setting isOtherMoney to true only after this call is what keeps
                    // the typed amount selected.
                    moneyRadioGroup.clearCheck();
                    otherMoneyEdit.requestFocus();
                    isOtherMoney = true;
                    otherMoneyCheckBox.setBackgroundResource(R.mipmap.charge_checkbox_selected);
                } else {
                    // Losing focus only restores the checkbox look. isOtherMoney stays true until
                    // a radio button is checked, so the typed amount is still used at confirm
                    // time.
                    otherMoneyCheckBox.setBackgroundResource(R.mipmap.charge_checkbox_normal);
                }
            }
        });
    }

    private void addMoneyWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                // The switch ignores any EditText other than the amount field, so the watcher does
                // nothing if it is attached elsewhere.
                switch (editText.getId()) {
                    case R.id.et_other_money:
                        // checkMoney calls setText on this same field, so each correction
                        // re-enters this watcher and the corrected text is validated again. For
                        // example, "00" becomes "0", and on the next pass "0" reaches the last
                        // branch unchanged.
                        checkMoney(content);
                        break;

                    default:
                        break;
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * 校验金额是否合法
     */
    private void checkMoney(String s) {
        //不能以”.“开头
        if (s.startsWith(".")) {
            // Only the first matching branch runs, so the order of the checks sets their priority.
            // Each correcting branch rewrites the field and moves the cursor to the end. Example:
            // ".5" is cleared to "".
            ToastUtils.show(getString(R.string.input_money_check_one), Toast.LENGTH_LONG);
            s = "";
            otherMoneyEdit.setText(s);
            otherMoneyEdit.setSelection(s.length());
        }
        //不能以“00”开头
        else if (s.startsWith("00")) {
            // Any text with two leading zeros collapses to a single "0"; for example "005" becomes
            // "0" and the rest is discarded.
            ToastUtils.show(getString(R.string.input_money_check_two), Toast.LENGTH_LONG);
            s = "0";
            otherMoneyEdit.setText(s);
            otherMoneyEdit.setSelection(s.length());
        }
        //格式不合法，删除最后输入的字符
        else if (!CommonUtils.isDotCountValid(s)) {
            // When CommonUtils.isDotCountValid rejects the text, only the last character is cut
            // off; if the rejected text were "1.2.", the field would become "1.2".
            ToastUtils.show(getString(R.string.input_money_check_three), Toast.LENGTH_LONG);
            s = s.substring(0, s.length() - 1);
            otherMoneyEdit.setText(s);
            otherMoneyEdit.setSelection(s.length());
        }
        //以0开头的数字
        else if (s.startsWith("0") && !s.startsWith("0.") && s.length() == 2) {
            // Only two-character values starting with a zero but not "0." get here. The zero is
            // dropped, so "05" becomes "5".
            ToastUtils.show(getString(R.string.input_money_check_four), Toast.LENGTH_LONG);
            s = s.substring(1, s.length());
            otherMoneyEdit.setText(s);
            otherMoneyEdit.setSelection(s.length());
        }

        //小数点后最多保留2位
        else if (s.contains(".")) {
            // The pattern matches digits, then any single character, then exactly three digits, so
            // it fires when a third decimal digit is typed. Example: "12.345" gives integerPart
            // "12" and decimalPart ".345", cut to ".34", so the field becomes "12.34".
            Pattern pattern = Pattern.compile("^[+]?([0-9]+(.[0-9]{3})?)$");
            if (pattern.matcher(s).matches()) {
                ToastUtils.show(getString(R.string.input_money_check_five), Toast.LENGTH_LONG);
                String decimalPart = s.substring(s.lastIndexOf("."), s.length());
                String integerPart = s.substring(0, s.indexOf('.'));
                s = integerPart + decimalPart.substring(0, 3);
                otherMoneyEdit.setText(s);
                otherMoneyEdit.setSelection(s.length());
            }
        }

        //金额最大值限定在5000，超出后提示
        else if (s.length() > 0) {
            // Over 5000 only a toast is shown and the text is kept; confirmPay rejects the amount
            // later.
            if (Double.parseDouble(s) > 5000) {
                ToastUtils.show(getString(R.string.input_money_check_six), Toast.LENGTH_LONG);
            } else if (CommonUtils.isValidMoney(s)) {
                // Clears the red error background that confirmPay puts on the field after a
                // rejected amount.
                otherMoneyEdit.setBackgroundResource(R.drawable.et_input_money_normal_shape);
            }
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {

            //打开给其他人充值界面
            case R.id.tv_charge_for_students:
                openOtherCharge();
                break;

            //支付宝支付
            case R.id.rl_pay_zhifubao:
                selectZhifubao();
                break;

            //微信支付
            case R.id.rl_pay_weixin:
                selectWeixin();
                break;

            //确认支付
            case R.id.btn_confirm_pay:
                //若不是快速点击，则启动支付流程;
                confirmPay();

                break;
        }
    }

    /**
     * 选择支付宝支付
     */
    private void selectZhifubao() {

        // Every request and startPay read payType 1 as Alipay. This method also restyles the
        // WeChat layout, so only one payment method looks selected.
        payType = 1;
        zhifubaoLayout.setBackgroundResource(R.drawable.zhifubao_select_shape);
        zhifubaoTopIcon.setVisibility(View.VISIBLE);
        zhifubaoIcon.setBackgroundResource(R.mipmap.zhifubao_money_select_icon);
        zhifubaoText.setTextColor(AppUtils.getColor(R.color.comm_white));

        payWeixinLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
        payWeixinTopIcon.setVisibility(View.GONE);
        weixinIcon.setBackgroundResource(R.mipmap.weixin_money_normal_icon);
        weixinText.setTextColor(AppUtils.getColor(R.color.comm_black));
    }

    /**
     * 选择微信支付
     */
    private void selectWeixin() {

        // Every request and startPay read payType 4 as WeChat. The Alipay layout is reset so the
        // two selections stay exclusive.
        payType = 4;
        payWeixinLayout.setBackgroundResource(R.drawable.weixin_select_shape);
        payWeixinTopIcon.setVisibility(View.VISIBLE);
        weixinIcon.setBackgroundResource(R.mipmap.weixin_money_select_icon);
        weixinText.setTextColor(AppUtils.getColor(R.color.comm_white));

        zhifubaoLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
        zhifubaoTopIcon.setVisibility(View.GONE);
        zhifubaoIcon.setBackgroundResource(R.mipmap.zhifubao_money_normal_icon);
        zhifubaoText.setTextColor(AppUtils.getColor(R.color.comm_black));
    }


    /**
     * 打开给其他人充值界面
     */
    private void openOtherCharge() {
        // merchantId is forwarded unchanged, including the -1 default.
        Intent intent = new Intent(this, ForOtherChargeActivity.class);
        intent.putExtra("merchantId", merchantId);
        startActivity(intent);
    }

    /**
     * 确认支付
     */
    private void confirmPay() {
        // A tap that ClickThrottle.isFastClick reports as too fast is ignored, so repeated taps do
        // not start duplicate order chains.
        if (!ClickThrottle.isFastClick()) {
            if (isOtherMoney) {
                // The typed text is reread at confirm time, so the latest edit counts. Otherwise
                // money keeps the last radio value, which is "20" before any choice is made.
                money = otherMoneyEdit.getText().toString().trim();
            }
            Logger.log("main", "::" + money);
            if (CommonUtils.isValidMoney(money)) {
                // The accepted range is 0.01 to 5000 inclusive. An amount that passes isValidMoney
                // but equals 0 or 6000 gets the range toast and the error background, and no
                // request is sent.
                if (Double.parseDouble(money) < 0.01 || Double.parseDouble(money) > 5000) {
                    ToastUtils.show(getString(R.string.input_money_check_seven), Toast.LENGTH_LONG);
                    otherMoneyEdit.setBackgroundResource(R.drawable.et_input_money_error_shape);
                } else {
                    // Starts the request chain with flag 22; every later step continues from
                    // onResult.
                    requestPayInfo();
                }
            } else {
                ToastUtils.show(getString(R.string.money_style_error), Toast.LENGTH_LONG);
                otherMoneyEdit.setBackgroundResource(R.drawable.et_input_money_error_shape);
            }
        }
    }

    //单选按钮触发事件
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Any group change drops typed-amount mode, including the -1 that clearCheck sends. The -1
        // matches no case, so money keeps its previous value.
        isOtherMoney = false;
        switch (checkedId) {
            case R.id.rb_tweenty_yuan:
                // Clearing focus runs the focus listener's else branch, which restores the
                // checkbox's unselected look.
                otherMoneyEdit.clearFocus();
                money = "20";
                break;

            case R.id.rb_fivety_yuan:
                otherMoneyEdit.clearFocus();
                money = "50";
                break;

            case R.id.rb_one_hundred_yuan:
                otherMoneyEdit.clearFocus();
                money = "100";
                break;

            case R.id.rb_two_hundred_yuan:
                otherMoneyEdit.clearFocus();
                money = "200";
                break;
        }
    }

    /**
     * 请求支付信息
     */
    private void requestPayInfo() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 22 sends the reply to the pay-key branch of onResult.
        builder.setFlag(22).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // Without a cached ConfigBean the path is used with no cloudbilling host prefix. Every
        // request builder below follows the same pattern.
        if (configBean == null) {
            sb.append("/api/terminal/get/merchant/payinfo").append("?type=").append(payType).append("&client=app");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/terminal/get/merchant/payinfo").append("?type=").append(payType).append("&client=app");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }


    /**
     * 继续支付逻辑
     */
    public void continuePay() {
        // payId is the message from the flag 22 reply. The order request goes out only when
        // AppUtils.isInAppList accepts it; otherwise the pay_id_error toast ends the chain.
        if (AppUtils.isInAppList(payId)) {
            requestCharge();
        } else {
            ToastUtils.show(AppUtils.getString(R.string.pay_id_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * 根据Id值，获取商家密钥，调用支付接口
     */
    private void requestCharge() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 1 sends the reply to the order branch of onResult.
        builder.setFlag(1).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            // Example: money "50" with WeChat builds /api/charge?number=50&ac=4&client=app, and
            // the payKey parameter is then appended.
            sb.append("/api/charge").append("?number=").append(money)
                    .append("&ac=").append(payType)
                    .append("&client=app");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/charge").append("?number=")
                    .append(money).append("&ac=").append(payType).append("&client=app");
        }

        if (payType == 1 || payType == 4) {
            sb.append("&payKey=").append(payId);
        }

        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 检查临时通行
     */
    private void requestTempPass() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 2 is the temp-pass check. This is called only from the flag 1 branch, and only when
        // AuthCache holds a bean and the online flag is false.
        builder.setFlag(2).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        AuthBean authBean = AuthCache.get();
        if (configBean == null) {
            sb.append("/app/api/tempForPay").append("?auth=").append(authBean.encodeAuth).append("&username=").append(userBean.username);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/api/tempForPay").append("?auth=").append(authBean.encodeAuth).append("&username=").append(userBean.username);
        }

        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 检查白名单通行
     */
    private void requestBlistPass(int flag) {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);

        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();

        if (flag == 7777) {
            if (configBean == null) {
                sb.append("?reqtype=").append("temp");
            } else {
                sb.append(configBean.blist).append("?reqtype=").append("temp");
            }

            if (payType == 1) {
                sb.append("&groupName=").append("alipay");
            } else if (payType == 4) {
                sb.append("&groupName=").append("wechat");
            }
        } else {
            if (configBean == null) {
                sb.append("?auth=").append(authBean.auth).append("&location=").append("http://www.location.example/").append("&reqtype=").append("pass");
            } else {
                sb.append(configBean.blist).append("?auth=").append(authBean.auth).append("&location=").append("http://www.location.example/").append("&reqtype=").append("pass");
            }
        }
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 微信支付成功，向后台发送一次订单码请求，确认支付成功
     */
    private void requestWechatCheck() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 3 confirms a WeChat order. snNumber must already have been set by startPay's WeChat
        // branch, because it comes from the order JSON.
        builder.setFlag(3).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/pay/wechatCheck").append("?sn=").append(snNumber);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/pay/wechatCheck").append("?sn=").append(snNumber);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }


    /**
     * 启动支付流程
     */
    private void startPay() {
        //启动支付宝支付
        if (payType == 1) {
            // The progress dialog is closed before the SDK call; the payment outcome arrives later
            // in handler, not here.
            dismissProgressDialog();
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // PayTask.pay blocks until the payment finishes, so it runs on a new thread.
                    // The result string is passed to handler with what = 1 so it is processed on
                    // the main thread.
                    PayTask alipay = new PayTask(ChargeActivity.this);
                    String result = alipay.pay(payInfo, true);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();

        }
        //启动微信支付
        else if (payType == 4) {
            IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
            // payId is stored under "weixin_key" and also registered as the WeChat app id. It is
            // the same key that requestCharge sent as payKey.
            ConfigPrefs.getInstance().putString("weixin_key", payId);
            msgApi.registerApp(payId);
            // If the installed WeChat app reports a supported API level below this value, the
            // weixin_not_install toast is shown and no request is sent.
            boolean isPaySupported = msgApi.getWXAppSupportAPI() >= 570425345;
            if (isPaySupported) {
                try {
                    // payInfo from the flag 1 reply must be a JSON object with appid, timestamp,
                    // noncestr, package, sign, partnerid, prepayid and sn. Any missing key throws
                    // JSONException before sendReq, so nothing is sent.
                    JSONObject payJson = new JSONObject(payInfo);

                    PayReq req = new PayReq();
                    req.appId = payJson.getString("appid");
                    req.timeStamp = payJson.getString("timestamp");
                    req.nonceStr = payJson.getString("noncestr");
                    req.packageValue = payJson.getString("package");
                    req.sign = payJson.getString("sign");
                    req.partnerId = payJson.getString("partnerid");
                    req.prepayId = payJson.getString("prepayid");
                    // Kept for requestWechatCheck, which runs once PayReceiver reports success.
                    snNumber = payJson.getString("sn");
                    msgApi.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(getString(R.string.request_server_exception), Toast.LENGTH_LONG);
                }
            } else {
                ToastUtils.show(getString(R.string.weixin_not_install), Toast.LENGTH_LONG);
            }
            // Dismissed on every WeChat path, whether the request was sent, the JSON failed or
            // WeChat was unsupported.
            dismissProgressDialog();
        }
    }

    @Override
    public void onResult(Request request, int flag) {
        // The progress dialog is shown at this request stage only for flags 1, 3 and 22. The pass
        // checks (2, 7777, 6666) run under whatever dialog is already up.
        if (flag == 1 || flag == 3 || flag == 22) {
            showProgressDialog(null);
        }
    }

    @Override
    public void onResult(Object response, final int flag) {
        if (flag == 22) {
            dismissProgressDialog();
            final BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            if (baseBean.code == 200) {
                // On code 200 the message field carries the pay key rather than display text.
                payId = baseBean.mess;
                continuePay();
            } else {
                ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
            }

        } else if (flag == 1) {
            final BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            Logger.log("main", "生成订单::" + mess);
            // Stored before the code is checked, so payInfo always holds the latest reply message,
            // even a failed one.
            this.payInfo = mess;
            if (baseBean.code == 200) {
                AuthBean authBean = AuthCache.get();
                // With no AuthBean cached, or the online flag set, payment starts at once;
                // otherwise the temp-pass check with flag 2 runs first.
                if (authBean == null) {
                    startPay();
                } else {
                    boolean isOnline = ConfigPrefs.getInstance().getBoolean(UserConfig.onlineKey, false);
                    if (isOnline) {
                        startPay();
                    } else {
                        requestTempPass();
                    }
                }
            } else if (baseBean.code == 2017) {
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(R.string.dialog_have_bill_msg));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.dialog_have_bill_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ChargeActivity.this, BillActivity.class);
                        intent.putExtra("merchantId", merchantId);
                        intent.putExtra("type", baseBean.desc);
                        startActivity(intent);
                    }
                }).setNegativeButton(AppUtils.getString(R.string.dialog_have_bill_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }

        } else if (flag == 2) {
            final BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            if (baseBean.code == 200) {
                // Code 200 moves on to the reqtype temp check with flag 7777.
                requestBlistPass(7777);
            } else if (baseBean.code == 400) {
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(R.string.dialog_temp_pass_mess));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.dialog_temp_pass_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPay();
                    }
                }).setNegativeButton(AppUtils.getString(R.string.dialog_temp_pass_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
            }

        } else if (flag == 7777) {
            Logger.log("main", "ap:::::" + response);
            // For flags 7777 and 6666 the response is cast to a plain String, not a BaseBean.
            String code = (String) response;
            // An empty reply lets payment start. Any non-empty reply triggers the second check
            // with flag 6666.
            if (TextUtils.isEmpty(code)) {
                startPay();
            } else {
                requestBlistPass(6666);
            }
        } else if (flag == 6666) {
            String code = (String) response;
            // Only the exact string "302" lets payment continue; anything else, including null,
            // ends with the server-error toast.
            if ("302".equals(code)) {
                startPay();
            } else {
                dismissProgressDialog();
                ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
            }
        } else if (flag == 3) {
            dismissProgressDialog();
            final BaseBean baseBean = (BaseBean) response;
            // The confirmation message is shown whatever its code; the activity stays open in
            // every case.
            ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int status, int flag) {
        // A failed 7777 request still falls through to the 6666 check. Failures for every other
        // flag end the chain with the server-error toast.
        if (flag == 7777) {
            requestBlistPass(6666);
        } else {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int flag) {
        // A network failure on any flag closes the progress dialog and shows the net_error toast.
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("main", "回调 。。。。" + msg.what);
            switch (msg.what) {
                case 1:
                    PayResult payResult = new PayResult((String) msg.obj);
                    // The return value of getResult is ignored; only getResultStatus decides the
                    // branch.
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // "9000" shows pay_success and closes the screen. "8000" shows paying and
                    // leaves the screen open. Any other status, including null, shows pay_fail.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.show(AppUtils.getString(R.string.pay_success), Toast.LENGTH_LONG);
                        finish();

                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        ToastUtils.show(AppUtils.getString(R.string.paying), Toast.LENGTH_LONG);
                    } else {
                        ToastUtils.show(AppUtils.getString(R.string.pay_fail), Toast.LENGTH_LONG);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with registerPayReceiver in initData; without it the receiver would stay
        // registered after the activity is gone.
        unregisterReceiver(payReceiver);
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // netStateTipLayout comes from BaseActivity; here it is hidden when the network returns
        // and shown when it is lost.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }


    public class PayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 1, which matches no case, so such a broadcast is
            // ignored.
            int result = intent.getIntExtra("result", 1);
            Logger.log("main", "paymentActivity我收到了，自定义的广播。。。" + result);
            switch (result) {
                //success
                case 0:
                    // Result 0 asks the server to confirm the order using snNumber. Results -1 and
                    // -2 only show the fail and cancel toasts.
                    requestWechatCheck();
                    break;

                //fail
                case -1:
                    ToastUtils.show(getString(R.string.pay_fail), Toast.LENGTH_LONG);
                    break;

                //cancel
                case -2:
                    ToastUtils.show(getString(R.string.pay_cancel), Toast.LENGTH_LONG);
                    break;
            }
        }

    }

}
