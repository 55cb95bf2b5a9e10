/*
 * Shows one bill, looked up by the serial number passed in the launching intent, and lets the user
 * continue paying an unfinished bill or close it. Every request is built with RequestBuilder,
 * tagged with an integer flag and run by DataLoader. The four onResult overloads (request started,
 * data received, server error, network error) dispatch on that flag to choose the next step.
 * Paying runs flag 22 (pay key), then flag 2 (pay parameters), optionally flag 3 and the pass-auth
 * flags 7777/6666, and then startPay. Alipay results come back through handler; WeChat results
 * come back through PayReceiver and are confirmed with flag 4. The fields billDetail, payKey,
 * payParams and sn are filled by earlier responses and read by later steps, so the bill must load
 * before either button does anything.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.soltera.marshmallow.bean.billdetail.BillDetailBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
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
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.user.BindCardIdActivity;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.dialog.AuthenticateDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class BillDetailActivity extends BaseActivity implements HttpCallback {

    /**
     * Views bound once in initTitleViews and written by showBillDetail and by the request
     * callbacks.
     */
    private ImageView payTypeIcon;
    private TextView useText;
    private TextView moneyText;
    private TextView payStatusText;
    private TextView errorText;
    private TextView payTypeText;
    private TextView snText;
    private RelativeLayout paySnContainer;
    private TextView paySnText;
    private TextView instructionText;
    private TextView timeText;
    private LinearLayout continuePayContainer;
    private Button continuePayButton;
    private Button closeBillButton;
    private TextView closeBillNumberText;

    /**
     * Bill serial number from the intent extra "sn", used by requestBillInfo and
     * requestWechatCheck; startPay replaces it with the "sn" field of the WeChat pay parameters,
     * so the later flag 4 check queries that value.
     */
    private String sn;
    /**
     * Starts as an empty string in onCreate and takes the message of a successful flag 22
     * response; it is sent as the payKey parameter of flag 2, and for WeChat it is also the app id
     * passed to registerApp and stored under "weixin_key".
     */
    private String payKey;
    /**
     * Raw message of the flag 2 response, assigned before its code is checked; startPay passes it
     * unchanged to the Alipay PayTask, or parses it as a JSON object for WeChat.
     */
    private String payParams;

    /**
     * User read from UserInfoCache in initData; showBillDetail dereferences its username for every
     * paid bill whose ac is "4", so the cache must hold a user by then.
     */
    private UserBean user;
    /**
     * Merchant id from the intent, or -1 when the extra is absent; showPaySuccess compares it with
     * the cached AuthBean merchantId to decide between closing the screen and offering to start
     * the package.
     */
    private int merchantId;
    /**
     * Null until the first flag 1 response with code 200 is parsed; the continue-pay, close and
     * pay steps all read its sn, ac, type and username, so they depend on that response having
     * arrived first.
     */
    private BillDetailBean billDetail;
    /**
     * Created and registered in initData and unregistered in onDestroy, so exactly one
     * registration exists while the activity lives.
     */
    private PayReceiver payReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: views are bound before initData, because initData starts the
        // bill request whose callbacks write to those views, and listeners are attached last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);
        // Clears any pay key so requestContinuePay sends an empty string, not null, if it ever
        // runs before flag 22 succeeds.
        payKey = "";
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        // Binds the base title views first, then caches each view of the bill screen; none of the
        // fields is null-checked later, so every id must exist in activity_bill_detail.
        super.initTitleViews();
        payTypeIcon = (ImageView) findViewById(R.id.iv_bill_detail_pay_type);
        useText = (TextView) findViewById(R.id.tv_bill_detail_use);
        moneyText = (TextView) findViewById(R.id.tv_bill_detail_money);
        payStatusText = (TextView) findViewById(R.id.tv_bill_detail_pay_status);
        errorText = (TextView) findViewById(R.id.tv_bill_detail_error);
        payTypeText = (TextView) findViewById(R.id.tv_bill_detail_pay_type);
        snText = (TextView) findViewById(R.id.tv_bill_detail_sn);
        paySnContainer = (RelativeLayout) findViewById(R.id.rl_bill_detail_pay_sn_container);
        paySnText = (TextView) findViewById(R.id.tv_bill_detail_pay_sn);
        instructionText = (TextView) findViewById(R.id.tv_bill_detail_instruction);
        timeText = (TextView) findViewById(R.id.tv_bill_detail_time);
        continuePayContainer = (LinearLayout) findViewById(R.id.ll_bill_detail_continue_pay_container);
        continuePayButton = (Button) findViewById(R.id.btn_bill_detail_continue_pay);
        closeBillButton = (Button) findViewById(R.id.btn_bill_detail_close_bill);
        closeBillNumberText = (TextView) findViewById(R.id.tv_bill_detail_close_bill_number);
    }

    @Override
    protected void initData() {
        // Reads the intent extras, registers the WeChat result receiver and fires the flag 1 bill
        // request; the screen stays mostly empty until that request returns.
        super.initData();
        centerTitleText.setText(AppUtils.getString(R.string.bill_detail_title));
        user = UserInfoCache.get();
        sn = getIntent().getStringExtra("sn");
        // -1 is the fallback when the caller did not pass a merchantId extra.
        merchantId = getIntent().getIntExtra("merchantId", -1);
        payReceiver = new PayReceiver();
        registerPayReceiver(payReceiver);
        requestBillInfo();
    }

    private void registerPayReceiver(PayReceiver payReceiver) {
        // WeChat pay results are delivered as a broadcast with this action and an int extra
        // "result", handled by PayReceiver.onReceive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soltera.marshmallow.pay");
        registerReceiver(payReceiver, intentFilter);
    }

    @Override
    protected void setTitleClickListeners() {
        // All three views route to this activity's onClick; errorText doubles as a retry control
        // that repeats the bill request.
        super.setTitleClickListeners();
        continuePayButton.setOnClickListener(this);
        closeBillButton.setOnClickListener(this);
        errorText.setOnClickListener(this);
    }

    /**
     * Fills the screen from a loaded bill in two passes: status ("1" pending, "2" success, "3"
     * fail, "7" closed) sets the status text and the continue-pay area, then type ("1" to "5")
     * picks the payment label, usage text, amount colour and icon. status and type must be
     * non-null: status.equals runs first, and after the null-safe check for type "1" the later
     * branches call type.equals. ac is read only inside the type branches. A status outside
     * 1/2/3/7 leaves the status text as laid out, and an unknown type leaves label, usage text and
     * icon unchanged.
     */
    private void showBillDetail(BillDetailBean billDetail) {
        instructionText.setText(billDetail.remarks);
        timeText.setText(CommonUtils.formatDate(billDetail.time));
        moneyText.setText(CommonUtils.formatMoney(String.valueOf(billDetail.money)));
        snText.setText(billDetail.sn);
        String status = billDetail.status;
        // Only a pending bill shows the continue-pay area, in green, with the number of close
        // attempts taken from closeNum.
        if (status.equals("1")) {
            payStatusText.setTextColor(AppUtils.getColor(R.color.comm_green));
            continuePayContainer.setVisibility(View.VISIBLE);
            payStatusText.setText(getString(R.string.bill_detail_status_continue));
            closeBillNumberText.setText(AppUtils.getString(R.string.bill_detail_close_bill_number)
                            + String.valueOf(billDetail.closeNum) + AppUtils.getString(R.string.bill_detail_number_unit));
            // Colours the single character at index 17 (end 18 is exclusive) of the text just
            // composed from the label, closeNum and unit; the index is fixed, so a different label
            // length in the string resource changes which character turns red.
            setSpanColor(closeBillNumberText, 17, 18, R.color.comm_red);
        } else {
            // Every non-pending status is gray with the continue-pay area hidden, so neither
            // button can be reached for it.
            payStatusText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            continuePayContainer.setVisibility(View.GONE);
            if (status.equals("2")) {
                payStatusText.setText(getString(R.string.bill_detail_status_success));
            } else if (status.equals("3")) {
                payStatusText.setText(getString(R.string.bill_detail_status_fail));
            } else if (status.equals("7")) {
                payStatusText.setText(getString(R.string.bill_detail_status_bill_close));
            }
        }
        // Types "1" and "4" are the only branches that make the third-party serial row visible; if
        // zfSn is empty, only its text is hidden and the row itself stays visible.
        if("1".equals(billDetail.type)) {//支付宝
            paySnContainer.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(billDetail.zfSn)){
                paySnText.setVisibility(View.GONE);
            } else {
                paySnText.setText(billDetail.zfSn);
            }
            payTypeText.setText(getString(R.string.bill_detail_zhifubao_pay));
            // Paid bills (status "2") get a red amount, and for ac "4" the wording depends on who
            // paid; for any other status the amount is gray and ac "4" always uses remarks as the
            // other party.
            if (status.equals("2")) {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    // remarks holds a username here. Example: if the current user is u1 and
                    // remarks is u1, the text names billDetail.username as the one u1 paid for; if
                    // remarks is u2, it reads as u2 paying for the current user.
                    if(user.username.equals(billDetail.remarks)) {//是我帮别人(子用户)付
                        useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.username+getString(R.string.bill_detail_recharge_tip));
                    } else {//别人(子用户)帮我付
                        useText.setText(billDetail.remarks+getString(R.string.bill_detail_who_help_me_pay));
                    }
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_red));
            } else {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    // For unpaid bills there is no current-user comparison: remarks is always
                    // inserted as the person being paid for.
                    useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.remarks+getString(R.string.bill_detail_recharge_tip));
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            }
            // Pending and successful bills share the success icon; failed, closed and unknown
            // statuses get the fail icon.
            if (status.equals("2") || status.equals("1")) {
                payTypeIcon.setImageResource(R.mipmap.bill_zhifubao_sucess);
            } else {
                payTypeIcon.setImageResource(R.mipmap.bill_zhifubao_fail);
            }
        } else if(billDetail.type.equals("2")) {//现金
            payTypeText.setText(getString(R.string.bill_detail_xianjin_pay));
            if (status.equals("2")) {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    if(user.username.equals(billDetail.remarks)) {//是我帮别人(子用户)付
                        useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.username+getString(R.string.bill_detail_recharge_tip));
                    } else {//别人(子用户)帮我付
                        useText.setText(billDetail.remarks+getString(R.string.bill_detail_who_help_me_pay));
                    }
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_red));
            } else {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.remarks+getString(R.string.bill_detail_recharge_tip));
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            }
            if (status.equals("2") || status.equals("1")) {
                payTypeIcon.setImageResource(R.mipmap.bill_xianjin_sucess);
            } else {
                payTypeIcon.setImageResource(R.mipmap.bill_xianjin_fail);
            }
        } else if(billDetail.type.equals("3")){//充值卡
            payTypeText.setText(getString(R.string.bill_detail_charge_card_pay));
            if (status.equals("2")) {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    if(user.username.equals(billDetail.remarks)) {//是我帮别人(子用户)付
                        useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.username+getString(R.string.bill_detail_recharge_tip));
                    } else {//别人(子用户)帮我付
                        useText.setText(billDetail.remarks+getString(R.string.bill_detail_who_help_me_pay));
                    }
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_red));
            } else {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.remarks+getString(R.string.bill_detail_recharge_tip));
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            }
            if (status.equals("2") || status.equals("1")) {
                payTypeIcon.setImageResource(R.mipmap.bill_money_success);
            } else {
                payTypeIcon.setImageResource(R.mipmap.bill_money_fail);
            }
        } else if(billDetail.type.equals("4")) {//微信
            paySnContainer.setVisibility(View.VISIBLE);
            if(TextUtils.isEmpty(billDetail.zfSn)){
                paySnText.setVisibility(View.GONE);
            } else {
                paySnText.setText(billDetail.zfSn);
            }
            payTypeText.setText(getString(R.string.bill_detail_weixin_pay));
            if (status.equals("2")) {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    if(user.username.equals(billDetail.remarks)) {//是我帮别人(子用户)付
                        useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.username+getString(R.string.bill_detail_recharge_tip));
                    } else {//别人(子用户)帮我付
                        useText.setText(billDetail.remarks+getString(R.string.bill_detail_who_help_me_pay));
                    }
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_red));
            } else {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.remarks+getString(R.string.bill_detail_recharge_tip));
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            }
            if (status.equals("2") || status.equals("1")) {
                payTypeIcon.setImageResource(R.mipmap.bill_weixin_sucess);
            } else {
                payTypeIcon.setImageResource(R.mipmap.bill_weixin_fail);
            }
        } else if(billDetail.type.equals("5")) {//余额
            payTypeText.setText(getString(R.string.bill_detail_money_pay));
            if (status.equals("2")) {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    if(user.username.equals(billDetail.remarks)) {//是我帮别人(子用户)付
                        useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.username+getString(R.string.bill_detail_recharge_tip));
                    } else {//别人(子用户)帮我付
                        useText.setText(billDetail.remarks+getString(R.string.bill_detail_who_help_me_pay));
                    }
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_red));
            } else {
                if (billDetail.ac.equals("1")){//充值
                    useText.setText(getString(R.string.bill_detail_recharge_tip));
                } else if (billDetail.ac.equals("2")) {//购买
                    useText.setText(getString(R.string.bill_detail_buy_tip));
                } else if (billDetail.ac.equals("3")) {//退款
                    useText.setText(getString(R.string.bill_detail_return_money_tip));
                } else if (billDetail.ac.equals("4")) {//代付
                    useText.setText(getString(R.string.bill_detail_my_helps_who)+billDetail.remarks+getString(R.string.bill_detail_recharge_tip));
                }
                moneyText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            }
            if (status.equals("2") || status.equals("1")) {
                payTypeIcon.setImageResource(R.mipmap.bill_money_success);
            } else {
                payTypeIcon.setImageResource(R.mipmap.bill_money_fail);
            }
        }

    }

    /**
     * Rebuilds the view's text from its plain string, so any earlier spans are dropped, then
     * colours the range start to end (end exclusive). color is a resource id resolved through
     * AppUtils.getColor, and the range must lie inside the text, or setSpan throws
     * IndexOutOfBoundsException.
     */
    public void setSpanColor(TextView tv, int start, int end, int color) {
        SpannableStringBuilder textSpan = new SpannableStringBuilder(tv.getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(AppUtils.getColor(color));
        textSpan.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(textSpan);
    }

    /**
     * 当组件点击时的回调方法
     * @param v 当前被点击的组件
     */
    @Override
    public void onClick(View v) {
        // The base class handles its own clicks first; then the retry text repeats flag 1,
        // continue-pay starts the flag 22 chain and close starts flag 5. Other ids fall through
        // untouched.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_bill_detail_error:
                requestBillInfo();
                break;
            case R.id.btn_bill_detail_continue_pay:
                requestPayKey();
                break;
            case R.id.btn_bill_detail_close_bill:
                requestCloseBill();
                break;
        }
    }
    //*******************************************************数据请求*********************************************************/

    /**
     * 获取账单详情信息
     */
    private void requestBillInfo() {
        // Flag 1 GET whose result reaches onResult(Object, 1). Without a cached config the URL is
        // the bare path with no domain prefix, a pattern every request builder here shares.
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(1).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // ConfigCache may be empty; only then is the cloudbilling domain left off.
        if(configBean == null) {
            sb.append("/app/terminal/billInfo").append("?sn=").append(sn);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/billInfo").append("?sn=").append(sn);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 22--获取payKey
     * 点击继续支付按钮，先获取payKey，如果支付ID有效，则继续支付
     */
    private void requestPayKey() {
        // ClickThrottle drops rapid repeat taps, so one tap sends one flag 22 request; the billSn
        // comes from the loaded bill, not from the intent.
        if(!ClickThrottle.isFastClick()) {
            RequestBuilder builder = RequestBuilder.create(this);
            // Flag 22 response: on code 200 the message becomes payKey, and flag 2 is sent only if
            // AppUtils.isInAppList accepts that key.
            builder.setFlag(22).setType(InfoType.GET_REQUEST);
            StringBuilder sb = new StringBuilder();
            ConfigBean configBean = ConfigCache.get();
            if(configBean == null) {
                sb.append("/pay/get/payKey").append("?billSn=").append(billDetail.sn)
                        .append("&forward=true").append("&client=app");
            } else {
                sb.append(configBean.domain.cloudbilling).append("/pay/get/payKey").append("?billSn=").append(billDetail.sn)
                        .append("&forward=true").append("&client=app");
            }
            Logger.log("main", sb.toString());
            builder.setUrl(sb.toString());
            DataLoader dataLoader = new DataLoader(this, builder.build());
            dataLoader.load();
        }
    }

    /**
     * 2--请求继续支付
     */
    private void requestContinuePay() {
        // Flag 2 POST asking the server for pay parameters; recharge bills (ac "1") use the charge
        // variant of the path. The response message becomes payParams for startPay.
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(2).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if(configBean == null) {
            if(billDetail.ac.equals("1")) {//充值
                sb.append("/api/pay/continue/charge");
            } else {
                sb.append("/api/pay/continue");
            }
        } else {
            if(billDetail.ac.equals("1")) {//充值
                sb.append(configBean.domain.cloudbilling).append("/api/pay/continue/charge");
            } else {
                sb.append(configBean.domain.cloudbilling).append("/api/pay/continue");
            }
        }
        Logger.log("main", sb.toString());
        // The "ac" parameter is filled from billDetail.type, and username from the bill rather
        // than the logged-in user.
        builder.setUrl(sb.toString())
                .addParam("billSn", billDetail.sn)
                .addParam("username", billDetail.username)
                .addParam("ac", billDetail.type)
                .addParam("client", "app");
        // payKey from flag 22 is sent for recharge and non-recharge bills alike.
        if(billDetail.ac.equals("1")) {//充值
            builder.addParam("payKey", payKey);
        } else {
            builder.addParam("payKey", payKey);
        }

        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 3--临时转换Token
     */
    private void requestTempForPay() {
        // Flag 3 GET, reached only from flag 2 when an AuthBean is cached and the online flag is
        // false; it dereferences AuthCache.get() without a null check, which that caller
        // guarantees.
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(3).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        AuthBean authBean = AuthCache.get();
        if(configBean == null) {
            sb.append("/app/api/tempForPay").append("?auth=").append(authBean.encodeAuth).append("&username=").append(billDetail.username);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/api/tempForPay").append("?auth=").append(authBean.encodeAuth).append("&username=").append(billDetail.username);
        }
        // Logs only the part before "?auth=", which is appended two lines above, so indexOf finds
        // it and the encoded auth value stays out of the log.
        Logger.log("main", sb.substring(0, sb.indexOf("?auth=")));
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 认证请求(7777--临时状态，其它--离线或上线状态)
     */
    private void requestPassAuth(int flag) {
        // Builds the pass-auth request on the blist base instead of the cloudbilling domain. With
        // flag 7777 it asks for the temporary pass, tagged by payment group; with 6666 or 8888 it
        // sends the cached raw auth value and needs a cached AuthBean. These three flags get a
        // plain String response, and onResult(Request, flag) does not show a dialog for them, so
        // the dialog from an earlier step stays up.
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();
        if(flag == 7777) {//临时状态下请求
            if(configBean == null) {
                sb.append("?reqtype=").append("temp");
            } else {
                sb.append(configBean.blist).append("?reqtype=").append("temp");
            }
            // Only Alipay ("1") and WeChat ("4") bills get a groupName; other types send the temp
            // request without one.
            if(billDetail.type.equals("1")) {//支付宝类型
                sb.append("&groupName=").append("alipay");
            } else if(billDetail.type.equals("4")) {//微信类型
                sb.append("&groupName=").append("wechat");
            }
        } else {//离线或上线状态下请求
            if(configBean == null) {
                // Uses authBean.auth, not the encodeAuth the other requests use, together with a
                // fixed location value and reqtype "pass".
                sb.append("?auth=").append(authBean.auth)
                        .append("&location=").append("http://www.portal.example/")
                        .append("&reqtype=").append("pass");
            } else {
                sb.append(configBean.blist).append("?auth=").append(authBean.auth)
                        .append("&location=").append("http://www.portal.example/")
                        .append("&reqtype=").append("pass");
            }
        }
        // The temp URL contains no "?auth=", so indexOf returns -1 and the whole URL is logged,
        // for example "?reqtype=temp&groupName=wechat" when no config is cached; the pass URL is
        // cut before its auth value.
        int authIndex = sb.indexOf("?auth=");
        Logger.log("main", authIndex < 0 ? sb.toString() : sb.substring(0, authIndex));
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 4--查询微信支付状态
     */
    private void requestWechatCheck() {
        // Flag 4 GET sent only after PayReceiver gets result 0; it uses the sn field, which
        // startPay set from the WeChat parameters.
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(4).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if(configBean == null) {
            sb.append("/api/pay/wechatCheck").append("?sn=").append(sn);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/pay/wechatCheck").append("?sn=").append(sn);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 5--关闭账单
     * 关闭账单(注意:充值账单时，为充值卡状态请求)
     */
    private void requestCloseBill() {
        // Flag 5 GET with the same throttle as continue-pay. Recharge bills (ac "1") call
        // chargeBill instead of closeBill, as the doc comment notes, and a 200 response closes the
        // screen.
        if(!ClickThrottle.isFastClick()) {
            RequestBuilder builder = RequestBuilder.create(this);
            builder.setFlag(5).setType(InfoType.GET_REQUEST);
            StringBuilder sb = new StringBuilder();
            ConfigBean configBean = ConfigCache.get();
            if(configBean == null) {
                if(billDetail.ac.equals("1")) {//充值
                    sb.append("/app/terminal/chargeBill").append("?sn=").append(billDetail.sn);
                } else {
                    sb.append("/app/terminal/closeBill").append("?sn=").append(billDetail.sn);
                }

            } else {
                if(billDetail.ac.equals("1")) {//充值
                    sb.append(configBean.domain.cloudbilling).append("/app/terminal/chargeBill").append("?sn=").append(billDetail.sn);
                } else {
                    sb.append(configBean.domain.cloudbilling).append("/app/terminal/closeBill").append("?sn=").append(billDetail.sn);
                }
            }
            Logger.log("main", sb.toString());
            builder.setUrl(sb.toString());
            DataLoader dataLoader = new DataLoader(this, builder.build());
            dataLoader.load();
        }
    }

    /**
     * 7--发送登录请求
     */
    private void requestAuth() {
        // Flag 7 GET, sent from the success dialog of showPaySuccess, which has already checked
        // that an AuthBean is cached. Its codes lead to flag 8888, 8, 9 or an error.
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(7).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();
        if(configBean == null) {
            sb.append("/api/auth").append("?auth=").append(authBean.encodeAuth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/auth").append("?auth=").append(authBean.encodeAuth);
        }
        // Same prefix-only logging as requestTempForPay, keeping the encoded auth out of the log.
        Logger.log("main", sb.substring(0, sb.indexOf("?auth=")));
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 8--发送认证变更请求
     */
    private void requestChangeAuth() {
        // Flag 8 GET, sent from the confirm button of the dialogs for code 1006 in flags 7 and 9.
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(8).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();
        if(configBean == null) {
            sb.append("/api/auth/change").append("?auth=").append(authBean.encodeAuth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/auth/change").append("?auth=").append(authBean.encodeAuth);
        }
        Logger.log("main", sb.substring(0, sb.indexOf("?auth=")));
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 9 发送切换请求
     */
    private void requestChangeDevice() {
        // Flag 9 GET, sent from the confirm button of the code 1007 dialog in flag 7; its 1006
        // response can lead on to flag 8.
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(9).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean configBean = ConfigCache.get();
        if(configBean == null) {
            sb.append("/api/auth/changeDevice").append("?auth=").append(authBean.encodeAuth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/auth/changeDevice").append("?auth=").append(authBean.encodeAuth);
        }
        Logger.log("main", sb.substring(0, sb.indexOf("?auth=")));
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Runs the payment with payParams once the server has provided them. Types other than "1" and
     * "4" fall through with no action.
     */
    private void startPay() {//支付操作
        if(billDetail.type.equals("1")) {//支付宝
            // The dialog is dismissed before the Alipay checkout opens; PayTask.pay blocks, so it
            // runs on a new thread and posts its result string to handler as what 1, bringing
            // handling back to the main thread.
            dismissProgressDialog();
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(BillDetailActivity.this);
                    String result = alipay.pay(payParams, true);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else if(billDetail.type.equals("4")) {//微信支付
            // The WeChat API is registered with payKey as the app id, and the key is also stored
            // in ConfigPrefs under "weixin_key", where code outside this class can read it.
            IWXAPI msgApi = WXAPIFactory.createWXAPI(BillDetailActivity.this, null);
            ConfigPrefs.getInstance().putString("weixin_key", payKey);
            msgApi.registerApp(payKey);
            // Payment goes ahead only if the installed WeChat client reports an API level at or
            // above this fixed threshold; otherwise the user is told WeChat is not installed.
            boolean isPaySupported = msgApi.getWXAppSupportAPI() >= 570425345;
            if(isPaySupported) {
                try {
                    // Each getString throws JSONException if its key is missing or payParams is
                    // not a JSON object; the catch then shows a server-exception toast and no
                    // request is sent.
                    JSONObject jsObject = new JSONObject(payParams);
                    PayReq req = new PayReq();
                    req.appId = jsObject.getString("appid");
                    req.timeStamp = jsObject.getString("timestamp");
                    req.nonceStr = jsObject.getString("noncestr");
                    req.packageValue = jsObject.getString("package");
                    req.sign = jsObject.getString("sign");
                    req.partnerId = jsObject.getString("partnerid");
                    req.prepayId = jsObject.getString("prepayid");
                    // Overwrites the activity's sn with the one in the pay parameters, so the
                    // later flag 4 check queries this value instead of the intent extra.
                    sn = jsObject.getString("sn");
                    // sendReq only hands the request to WeChat; the outcome arrives later as a
                    // broadcast to PayReceiver.
                    msgApi.sendReq(req);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(getString(R.string.request_server_exception), Toast.LENGTH_LONG);
                }
            } else {
                ToastUtils.show(getString(R.string.weixin_not_install), Toast.LENGTH_LONG);
            }
            // The dialog closes on every WeChat path, whether the request was sent, the JSON
            // failed or the client is too old.
            dismissProgressDialog();
        }
    }

    /**
     * Created with the no-argument Handler constructor while the activity is built on the main
     * thread, so handleMessage runs on that thread and may touch views; only what 1, the Alipay
     * result, is handled.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.log("main", "回调 。。。。"+msg.what);
            switch (msg.what) {
                case 1: {
                    // PayResult parses the raw Alipay result string; resultStatus "9000" is
                    // handled as success, "8000" shows the in-progress toast, and anything else,
                    // including null, shows the failure toast.
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, "9000")) {//支付成功
                        // A paid recharge bill just shows a toast and closes; other bills go
                        // through showPaySuccess.
                        if(billDetail.ac.equals("1")) {//充值
                            ToastUtils.show(AppUtils.getString(R.string.pay_success), Toast.LENGTH_LONG);
                            finish();
                        } else {
                            showPaySuccess();
                        }
                    } else if(TextUtils.equals(resultStatus, "8000")){
                        ToastUtils.show(AppUtils.getString(R.string.paying), Toast.LENGTH_LONG);
                    } else {//支付失败
                        ToastUtils.show(AppUtils.getString(R.string.pay_fail), Toast.LENGTH_LONG);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * After a successful payment, the screen closes if no AuthBean is cached, if the bill's
     * merchantId differs from the cached one, or if the current-package flag is set. Otherwise a
     * non-cancelable dialog offers to start the package: confirm sends flag 7, and cancel closes
     * the screen.
     */
    private void showPaySuccess() {
        ToastUtils.show(AppUtils.getString(R.string.pay_success), Toast.LENGTH_LONG);
        AuthBean authBean = AuthCache.get();
        if(authBean == null) {//临时状态(未登录状态)
            finish();
        } else {//登录状态
            if(merchantId != authBean.merchantId) {//不是当前商户id则，直接关闭
                finish();
            } else {
                // currentPackageKey is read from ConfigPrefs with a default of false, so an unset
                // flag leads to the dialog.
                boolean currentPackage = ConfigPrefs.getInstance().getBoolean(UserConfig.currentPackageKey, false);
                if(currentPackage) {//当前为套餐页面，直接关闭
                    finish();
                } else {
                    AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                    alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                    alertCustomDialog.setMessage(AppUtils.getString(R.string.dialog_start_new_package_msg));
                    alertCustomDialog.setCancelable(false);
                    alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.dialog_start_start), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestAuth();
                        }
                    }).setNegativeButton(AppUtils.getString(R.string.dialog_cancel_start), new View.OnClickListener() {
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
     * 网络请求开始时的回调
     * @param request  请求封装的对象
     * @param flag  请求标志
     */
    @Override
    public void onResult(Request request, int flag) {
        // Shows the progress dialog only for requests the user started directly; 3, 6666, 7777 and
        // 8888 are left out because they continue a chain whose dialog is already showing.
        if(flag == 1 || flag == 2 || flag == 4 || flag == 5 || flag == 7 || flag == 8 || flag == 9 || flag == 22) {
            showProgressDialog(null);
        }
    }

    /**
     * 取到网络数据时
     * @param response 服务返回的数据
     * @param flag  网络请求时的当前请求标志
     */
    @Override
    public void onResult(Object response, int flag) {
        // Most flags receive a BaseBean (code plus message), but 7777, 6666 and 8888 receive a
        // String, and the casts below depend on DataLoader delivering those types for these flags.
        // Unknown flags are ignored.
        if(flag == 22) {//获取payKey
            dismissProgressDialog();
            BaseBean baseBean = (BaseBean) response;
            if(baseBean.code == 200) {//请求payKey成功
                payKey = baseBean.mess;
                // An unaccepted key stops the chain with a toast, and no flag 2 request is sent.
                if(AppUtils.isInAppList(payKey)) {//支付ID有效
                    requestContinuePay();
                } else {
                    ToastUtils.show(AppUtils.getString(R.string.pay_id_error), Toast.LENGTH_LONG);
                }
            } else {
                ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
            }
        } else if(flag == 1) {//获取账单详情
            dismissProgressDialog();
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            Logger.log("main", "帐单详情::"+mess);
            // On code 200 the message is a JSON bill parsed with fastjson; on any other code the
            // message is written into errorText, which the user can tap to retry.
            if(baseBean.code == 200) {//账单详情
                errorText.setVisibility(View.GONE);
                billDetail = JSON.parseObject(mess, BillDetailBean.class);
                showBillDetail(billDetail);
            } else {
                errorText.setText(mess);
            }
        } else if(flag == 2) {//继续支付结果
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            payParams = mess;//设置支付时上传的参数
            // With no cached AuthBean, or when the online flag is set, payment starts at once;
            // otherwise flag 3 runs first, and the dialog stays up across that chain.
            if(baseBean.code == 200) {//继续支付
                AuthBean authBean = AuthCache.get();
                if(authBean == null) {
                    startPay();
                } else {//登录/离线状态
                    boolean online = ConfigPrefs.getInstance().getBoolean(UserConfig.onlineKey, false);
                    if(online) {//当前为上线状态
                        startPay();
                    } else {//当前不为上线状态（需要发送transfertoken）
                        requestTempForPay();
                    }
                }
            } else if(baseBean.code == 399) {//没有认证
                dismissProgressDialog();
                AuthenticateDialog alertCustomDialog  = new AuthenticateDialog(this).build();
                alertCustomDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_buy));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(BillDetailActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if(flag == 3) {//转换Token
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            // Code 200 moves on to the temporary pass (7777); code 400 asks the user whether to
            // pay anyway, and confirm calls startPay with the payParams already held.
            if(baseBean.code == 200) {//转换成功
                requestPassAuth(7777);//强制免认证请求
            } else if(baseBean.code == 400) {//转换失败
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(R.string.dialog_temp_pass_mess));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.dialog_temp_pass_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startPay();
                    }
                }).setNegativeButton(AppUtils.getString(R.string.dialog_temp_pass_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
            }
        } else if(flag == 7777) {//临时状态下请求
            Logger.log("main", "ap:::::"+response);
            String code = (String)response;
            if(TextUtils.isEmpty(code)) {//跳过认证成功，开始支付
                startPay();
            } else {//跳过认证失败，走正常认证流程
                // Any non-empty body falls back to normal authentication. A server error on 7777
                // does the same in onResult(int, int).
                requestPassAuth(6666);//请求正常认证
            }
        } else if(flag == 6666) {//临时状态下正常走认证请求
            // Only the exact string "302" counts as success here; any other body, including null,
            // ends the chain with a server-exception toast.
            String code = (String) response;
            if("302".equals(code)) {//认证成功，开始支付
                startPay();
            } else {//认证失败
                dismissProgressDialog();
                ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
            }
        } else if(flag == 4) {//查询微信状态
            dismissProgressDialog();
            BaseBean base = (BaseBean) response;
            // The query result decides between closing a recharge bill and the success flow of
            // showPaySuccess; a non-200 code only shows the server message.
            if(base.code == 200) {//充值账单提示成功后关闭页面，其他账单走支付成功流程
                if(billDetail.ac.equals("1")) {//充值
                    ToastUtils.show(AppUtils.getString(R.string.pay_success), Toast.LENGTH_LONG);
                    finish();
                } else {
                    showPaySuccess();
                }
            } else {
                ToastUtils.show(base.mess, Toast.LENGTH_LONG);
            }
        } else if(flag == 5) {//关闭账单
            dismissProgressDialog();
            BaseBean baseBean = (BaseBean) response;
            String message = baseBean.mess;
            // A successful close finishes the screen; code 399 offers identity binding, and any
            // other code shows the message.
            if(baseBean.code == 200) {//成功
                finish();
            } else if(baseBean.code == 399){//没有认证
                AuthenticateDialog alertCustomDialog  = new AuthenticateDialog(this).build();
                alertCustomDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_close));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(BillDetailActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                alertCustomDialog.show();
            } else {
                ToastUtils.show(message, Toast.LENGTH_LONG);
            }
        } else if(flag == 8888) {//正常走认证请求
            dismissProgressDialog();
            Logger.log("main", "ap:::::"+response);
            String code = (String)response;
            // On success the main screen is brought forward with FLAG_ACTIVITY_CLEAR_TOP, which
            // drops activities above it in the task, and this screen finishes.
            if("302".equals(code)) {//认证成功，进入主页面
                ToastUtils.show(AppUtils.getString(R.string.authenticate_success), Toast.LENGTH_LONG);
                Intent intent = new Intent(BillDetailActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else {//认证失败，直接提示错误信息
                ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
            }
        } else if(flag == 7) {//登录结果
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            // Code 201 continues with the pass request (8888); 1006 and 1007 each ask for
            // confirmation before sending flag 8 or flag 9; 399 offers identity binding. Unlike
            // the other dialogs, the 399 one does not call setCancelable(false).
            if(base.code == 201) {//未建立连接——正常走认证请求
                requestPassAuth(8888);
            } else if(base.code == 1006){//切换设备
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(R.string.main_private_current_devices_is_online));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.main_private_confirm_switch), new View.OnClickListener() {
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
            } else if(base.code == 1007) {//当前用户在其它设备已经登录
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(getString(R.string.tip));
                alertCustomDialog.setMessage(getString(R.string.main_private_current_account_had_logined_for_other_msg));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestChangeDevice();
                    }
                }).setNegativeButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                alertCustomDialog.show();
            } else if(base.code == 399) {//没有认证
                dismissProgressDialog();
                AuthenticateDialog alertCustomDialog  = new AuthenticateDialog(this).build();
                alertCustomDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                alertCustomDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(BillDetailActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if(flag == 8) {//切换认证结果
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            // Same handling as flag 7 for 201 and 399, except that the 201 message is shown as a
            // toast before flag 8888 is sent.
            if(base.code == 201) {//未建立连接——正常走认证请求
                ToastUtils.show(mess, Toast.LENGTH_LONG);
                requestPassAuth(8888);
            } else if(base.code == 399) {//没有认证
                dismissProgressDialog();
                AuthenticateDialog alertCustomDialog  = new AuthenticateDialog(this).build();
                alertCustomDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                alertCustomDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(BillDetailActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                alertCustomDialog.show();
            } else {
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if(flag == 9) {//切换模式时
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            // Code 1006 here leads to flag 8, the same as the 1006 case of flag 7, so a device
            // switch can take two confirmations.
            if(base.code == 201) {//未建立连接——正常走认证请求
                ToastUtils.show(mess, Toast.LENGTH_LONG);
                requestPassAuth(8888);
            } else if(base.code == 1006){//切换设备
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(R.string.main_private_current_devices_is_online));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.main_private_confirm_switch), new View.OnClickListener() {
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
            } else if(base.code == 399) {//没有认证
                dismissProgressDialog();
                AuthenticateDialog alertCustomDialog  = new AuthenticateDialog(this).build();
                alertCustomDialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                alertCustomDialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(BillDetailActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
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

    /**
     * 网络请求出错时的回调
     * @param errorCode  错误码
     * @param flag  请求标志
     */
    @Override
    public void onResult(int errorCode, int flag) {
        // Server errors: the bill request writes the error into errorText so it can be retried,
        // and every other flag except 7777 just dismisses the dialog and shows a toast; errorCode
        // is not read.
        if(flag == 1) {
            dismissProgressDialog();
            errorText.setText(AppUtils.getString(R.string.request_server_exception));
        } else if(flag == 7777) {
            requestPassAuth(6666);
        } else {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
        }
    }

    /**
     * 网络错误
     * @param flag  请求标志
     */
    @Override
    public void onResult(int flag) {
        // Network errors for all flags dismiss the dialog and show a toast; for the bill request
        // the message also goes into errorText, and flag 7777 gets no fallback here.
        if(flag == 1) {
            errorText.setText(AppUtils.getString(R.string.net_error));
        }
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initData; the receiver is not null-checked, so initData
        // must have run before the activity is destroyed.
        super.onDestroy();
        unregisterReceiver(payReceiver);
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // netStateTipLayout comes from the base activity and is shown or hidden as connectivity
        // changes.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * @describe 微信支付时,微信页面回调通过广播通知结果接收器
     */
    public class PayReceiver extends BroadcastReceiver {
        /**
         * An inner, non-static class, so it can call the activity's getString and
         * requestWechatCheck.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to 1, which matches no case, so the broadcast is ignored.
            int result = intent.getIntExtra("result", 1);
            Logger.log("main", "paymentActivity我收到了，自定义的广播。。。"+result);
            switch(result) {//0--成功，-1--失败，-2--取消
                case -1:
                    ToastUtils.show(getString(R.string.pay_fail), Toast.LENGTH_LONG);
                    break;
                case -2:
                    ToastUtils.show(getString(R.string.pay_cancel), Toast.LENGTH_LONG);
                    break;
                case 0:
                    // Result 0 does not finish the payment on its own: it starts the flag 4 query,
                    // and only a 200 from that query leads to the success handling.
                    requestWechatCheck();
                    break;
            }
        }
    }

}
