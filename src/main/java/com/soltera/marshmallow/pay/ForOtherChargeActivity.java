/*
 * Lets the user top up another person's account: find the recipient by phone or username, pick a
 * preset or typed amount, choose Alipay (payType 1) or WeChat (payType 4), then pay. Confirming
 * starts a chain of GET requests whose replies all return through the onResult overloads, keyed by
 * each request's flag. Flag 22 fetches payKey, flag 1 creates the charge and returns payInfo, and
 * flags 2, 7777 and 6666 are optional extra checks before startPay. startPay hands payInfo to the
 * Alipay SDK or sends a WeChat PayReq. Alipay results come back through payHandler; WeChat results
 * come through the PayReceiver broadcast, which triggers the flag 3 check. Fields such as
 * chargeAmount, payType, payKey, payInfo, acceptUser and wechatSn carry state between these steps.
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
import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.alipay.PayResult;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.user.UserAccountBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.ui.activity.BillActivity;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, radio-group and HTTP callback listener, so every network reply for this
 * screen lands in one of the onResult overloads and is told apart only by the integer flag set on
 * its RequestBuilder.
 */
public class ForOtherChargeActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, HttpCallback {

    //select user for pay
    private EditText phoneInput;
    private ImageView searchButton;
    private TextView phoneErrorTip;
    //user info layout
    private RelativeLayout userInfoLayout;
    private TextView realNameText;
    private TextView usernameText;
    private TextView userPhoneText;
    //select charge money
    private RadioGroup moneyRadioGroup;
    private RadioButton amount20Radio;
    private RadioButton amount50Radio;
    private RadioButton amount100Radio;
    private RadioButton amount200Radio;
    private CheckBox otherMoneyCheckBox;
    private EditText otherMoneyInput;
    private TextView otherMoneyErrorTip;
    //select pay method
    private ImageView zhifubaoIcon;
    private TextView zhifubaoText;
    private RelativeLayout zhifubaoLayout;
    private ImageView zhifubaoTopIcon;
    private ImageView weixinIcon;
    private TextView weixinText;
    private RelativeLayout weixinLayout;
    private ImageView weixinTopIcon;
    //pay button
    private Button confirmButton;


    /**
     * Trimmed search text from the last tap on the search icon. checkPhoneInput compares live text
     * against it, so any edit after a search hides the found user and disables paying until the
     * user searches again.
     */
    private String phoneKeyword;

    /**
     * Recipient parsed from a successful flag 4 reply; requestCharge reads its username, and
     * showUserInfo (the only place that enables the confirm button) runs right after it is set.
     */
    private UserAccountBean acceptUser;
    //default pay money
    private String chargeAmount = "20";
    //default other money selected is false
    private boolean otherMoneySelected = false;
    //default pay type
    private int payType = 1;

    //charge param
    private int merchantId;
    /**
     * Snapshot of the logged-in user taken in initData; requestTempPass sends its username.
     */
    private UserBean currentUser;

    /**
     * Empty until a flag 22 reply arrives, so the first requestPayInfo sends an empty payKey
     * parameter. Afterwards it is checked by AppUtils.isInAppList and, for WeChat, used as the app
     * id passed to registerApp.
     */
    private String payKey = "";
    /**
     * Message body of the flag 1 reply, stored even when the code is not 200. For payType 1 it is
     * the order string given to PayTask.pay; for payType 4 it is parsed as JSON with the appid,
     * sign, prepayid and sn keys.
     */
    private String payInfo;
    /**
     * Read from the WeChat payInfo JSON before the request is sent, so queryWechatPay can send it
     * once PayReceiver reports code 0.
     */
    private String wechatSn;

    /**
     * Registered in initData and unregistered in onDestroy, so it listens for as long as the
     * activity exists.
     */
    private PayReceiver payReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before initData uses phoneInput and centerTitleText, and before
        // listeners are attached.
        setContentView(R.layout.activity_for_other_charge);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        phoneInput = findViewById(R.id.et_for_other_charge_phone);
        searchButton = findViewById(R.id.iv_for_other_charge_search);
        phoneErrorTip = findViewById(R.id.tv_for_other_charge_error_tip);
        realNameText = findViewById(R.id.tv_for_other_charge_userinfo_real_name);
        usernameText = findViewById(R.id.tv_for_other_charge_userinfo_username);
        userPhoneText = findViewById(R.id.tv_for_other_charge_userinfo_phone);
        userInfoLayout = findViewById(R.id.rl_for_other_charge_userinfo);
        amount20Radio = findViewById(R.id.rb_for_other_charge_tweenty_yuan);
        amount50Radio = findViewById(R.id.rb_for_other_charge_fivety_yuan);
        amount100Radio = findViewById(R.id.rb_for_other_charge_one_hundred_yuan);
        amount200Radio = findViewById(R.id.rb_for_other_charge_two_hundred_yuan);
        moneyRadioGroup = findViewById(R.id.radiogroup_for_other_charge_container);
        otherMoneyCheckBox = findViewById(R.id.cb_for_other_charge_other_money);
        otherMoneyInput = findViewById(R.id.et_for_other_charge_other_money);
        otherMoneyErrorTip = findViewById(R.id.tv_for_other_charge_other_money_error_tip);
        zhifubaoIcon = findViewById(R.id.iv_for_other_charge_pay_zhifubao);
        zhifubaoText = findViewById(R.id.tv_for_other_charge_pay_zhifubao);
        zhifubaoLayout = findViewById(R.id.rl_for_other_charge_pay_zhifubao);
        zhifubaoTopIcon = findViewById(R.id.iv_for_other_charge_pay_zhifubao_top);
        weixinIcon = findViewById(R.id.iv_for_other_charge_pay_weixin);
        weixinText = findViewById(R.id.tv_for_other_charge_pay_weixin);
        weixinLayout = findViewById(R.id.rl_for_other_charge_pay_weixin);
        weixinTopIcon = findViewById(R.id.iv_for_other_charge_pay_weixin_top);
        confirmButton = findViewById(R.id.btn_for_other_charge_confirm_pay);

    }

    @Override
    protected void initData() {
        super.initData();
        // Defaults to -1 when the extra is absent; the value is only forwarded to BillActivity
        // from the code 2017 dialog.
        merchantId = getIntent().getIntExtra("merchantId", -1);
        centerTitleText.setText(AppUtils.getString(R.string.for_other_charge_title));
        phoneInput.requestFocus();
        currentUser = UserInfoCache.get();
        payReceiver = new PayReceiver();
        // The matching unregisterReceiver is in onDestroy, so each onCreate registers exactly one
        // receiver instance.
        registerPayReceiver(payReceiver);

    }


    private void registerPayReceiver(PayReceiver payReceiver) {
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action reach PayReceiver.
        intentFilter.addAction("com.soltera.marshmallow.pay");
        registerReceiver(payReceiver, intentFilter);
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        searchButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        zhifubaoLayout.setOnClickListener(this);
        weixinLayout.setOnClickListener(this);
        moneyRadioGroup.setOnCheckedChangeListener(this);
        addTextWatcher(phoneInput);
        addTextWatcher(otherMoneyInput);
        // When focus moves from the amount field to the phone field, the amount field's focus-loss
        // handler first resets the checkbox image. This handler then re-applies the selected image
        // so the checkbox still shows that a typed amount is in use.
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    if (otherMoneySelected) {
                        otherMoneyCheckBox.setBackgroundResource(R.mipmap.charge_checkbox_selected);
                    }
            }
        });

        otherMoneyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // clearCheck fires onCheckedChanged with checkedId -1, which sets
                    // otherMoneySelected to false and resets the checkbox image. The two lines
                    // after it must run afterwards to switch back into typed-amount mode.
                    moneyRadioGroup.clearCheck();
                    otherMoneyInput.requestFocus();
                    otherMoneySelected = true;
                    otherMoneyCheckBox.setBackgroundResource(R.mipmap.charge_checkbox_selected);
                } else {
                    // Only the image is reset on focus loss; otherMoneySelected stays true until a
                    // preset radio is chosen, so confirmPay still uses the typed text.
                    otherMoneyCheckBox.setBackgroundResource(R.mipmap.charge_checkbox_normal);
                }
            }
        });
    }


    /**
     * Both EditTexts get their own watcher instance, but all of them dispatch on the view id
     * inside onTextChanged; beforeTextChanged and afterTextChanged do nothing.
     */
    private void addTextWatcher(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                switch (editText.getId()) {
                    case R.id.et_for_other_charge_phone:
                        checkPhoneInput(content);
                        break;
                    case R.id.et_for_other_charge_other_money:
                        checkMoneyInput(content);
                        break;
                    default:

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * setText inside a watcher re-enters this method with the new text. For example, " 138" is
     * rewritten to "138" with the cursor at the end, and the second pass finds nothing to trim.
     * Inner spaces such as "1 38" equal their own trim and are left in place.
     */
    private void checkPhoneInput(String phone) {

        if (phone.contains(" ") && !phone.equals(phone.trim())) {
            phoneInput.setText(phone.trim());
            phoneInput.setSelection(phone.trim().length());
        }
        String trimPhone = phone.trim();
        phoneInput.setBackgroundResource(R.drawable.et_input_money_normal_shape);
        // phoneKeyword is null before any search, so typing before the first search also resets
        // the user panel and keeps the confirm button disabled.
        if (!trimPhone.equals(phoneKeyword)) {
            resetPhoneInput();
        }
    }

    /**
     * Rules are tried in order, and each rewrite calls setText, which re-enters this method with
     * the corrected text. For example, ".5" becomes "", "005" becomes "0", "05" becomes "5", and
     * text rejected by CommonUtils.isDotCountValid loses its last character.
     */
    private void checkMoneyInput(String money) {

        if (money.startsWith(".")) {
            ToastUtils.show(getString(R.string.input_money_check_one), Toast.LENGTH_LONG);
            String temp = "";
            otherMoneyInput.setText(temp);
            otherMoneyInput.setSelection(temp.length());
        } else if (money.startsWith("00")) {
            ToastUtils.show(getString(R.string.input_money_check_two), Toast.LENGTH_LONG);
            String temp = "0";
            otherMoneyInput.setText(temp);
            otherMoneyInput.setSelection(temp.length());
        } else if (!CommonUtils.isDotCountValid(money)) {
            ToastUtils.show(getString(R.string.input_money_check_three), Toast.LENGTH_LONG);
            String temp = money.substring(0, money.length() - 1);
            otherMoneyInput.setText(temp);
            otherMoneyInput.setSelection(temp.length());
        } else if (money.startsWith("0") && !money.startsWith("0.") && money.length() == 2) {
            ToastUtils.show(getString(R.string.input_money_check_four), Toast.LENGTH_LONG);
            String temp = money.substring(1, money.length());
            otherMoneyInput.setText(temp);
            otherMoneyInput.setSelection(temp.length());
        } else if (money.contains(".")) {
            // The pattern needs digits, then one character, then exactly three digits, so it
            // matches only on the keystroke that adds a third decimal. "1.23" does not match and
            // is kept unchanged.
            Pattern p = Pattern.compile("^[+]?([0-9]+(.[0-9]{3})?)$");
            Matcher m = p.matcher(money);
            if (m.matches()) {
                ToastUtils.show(getString(R.string.input_money_check_five), Toast.LENGTH_LONG);
                // Keeps the dot and two decimals, for example "1.234": integerPart is "1",
                // decimalPart is ".234", and the result is "1.23".
                String decimalPart = money.substring(money.lastIndexOf("."), money.length());
                String integerPart = money.substring(0, money.indexOf('.'));

                String temp = integerPart + decimalPart.substring(0, 3);
                otherMoneyInput.setText(temp);
                otherMoneyInput.setSelection(temp.length());
            }
        } else if (money.length() > 0) {
            if (Double.parseDouble(money) > 5000) {
                ToastUtils.show(getString(R.string.input_money_check_six), Toast.LENGTH_LONG);
            } else if (CommonUtils.isValidMoney(money)) {
                otherMoneyInput.setBackgroundResource(R.drawable.et_input_money_normal_shape);
            }
        }
    }

    /**
     * Dispatches by view id after the base class handles the click; only the four ids registered
     * in setTitleClickListeners reach an action here.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_for_other_charge_search:
                searchUser();
                break;
            case R.id.rl_for_other_charge_pay_zhifubao:
                selectZhifubao();
                break;
            case R.id.rl_for_other_charge_pay_weixin:
                selectWeixin();
                break;
            case R.id.btn_for_other_charge_confirm_pay:
                confirmPay();
                break;
            default:

        }
    }

    /**
     * The keyword is stored before validation, so even a rejected search updates what
     * checkPhoneInput compares against. For example, "a" shows the format error, while "ab" is
     * sent as the flag 4 search.
     */
    private void searchUser() {
        phoneKeyword = phoneInput.getText().toString().trim();
        if (TextUtils.isEmpty(phoneKeyword)) {
            showPhoneError(getString(R.string.username_or_phone_not_null));
        } else if (phoneKeyword.length() < 2) {
            showPhoneError(getString(R.string.username_or_phone_style_error));
        } else {
            requestUserSearch();
        }
    }

    /**
     * Sets payType 1 and styles Alipay as selected and WeChat as unselected. payType is only ever
     * 1 (the default and this method) or 4 (selectWeixin).
     */
    private void selectZhifubao() {
        payType = 1;
        zhifubaoLayout.setBackgroundResource(R.drawable.zhifubao_select_shape);
        zhifubaoTopIcon.setVisibility(View.VISIBLE);
        zhifubaoIcon.setBackgroundResource(R.mipmap.zhifubao_money_select_icon);
        zhifubaoText.setTextColor(AppUtils.getColor(R.color.comm_white));

        weixinLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
        weixinTopIcon.setVisibility(View.GONE);
        weixinIcon.setBackgroundResource(R.mipmap.weixin_money_normal_icon);
        weixinText.setTextColor(AppUtils.getColor(R.color.comm_black));
    }

    /**
     * Sets payType 4 and mirrors selectZhifubao's styling the other way round. requestPayInfo,
     * requestCharge, requestByFlag and startPay all branch on this value.
     */
    private void selectWeixin() {
        payType = 4;
        weixinLayout.setBackgroundResource(R.drawable.weixin_select_shape);
        weixinTopIcon.setVisibility(View.VISIBLE);
        weixinIcon.setBackgroundResource(R.mipmap.weixin_money_select_icon);
        weixinText.setTextColor(AppUtils.getColor(R.color.comm_white));

        zhifubaoLayout.setBackgroundResource(R.drawable.paymethod_no_select_shape);
        zhifubaoTopIcon.setVisibility(View.GONE);
        zhifubaoIcon.setBackgroundResource(R.mipmap.zhifubao_money_normal_icon);
        zhifubaoText.setTextColor(AppUtils.getColor(R.color.comm_black));
    }

    /**
     * Taps that ClickThrottle.isFastClick reports as too quick are ignored. Otherwise the amount
     * is validated and, if it passes, requestPayInfo starts the payment chain.
     */
    private void confirmPay() {
        if (!ClickThrottle.isFastClick()) {
            if (otherMoneySelected) {
                // In typed-amount mode the text replaces chargeAmount and stays there; picking a
                // preset radio later overwrites it again.
                chargeAmount = otherMoneyInput.getText().toString().trim();
            }
            Logger.log("main", "::" + chargeAmount);
            if (CommonUtils.isValidMoney(chargeAmount)) {
                // Accepts 0.01 to 5000 inclusive. "5000" passes, while "5000.01" and "0" show the
                // range message and mark the amount field in error.
                if (Double.parseDouble(chargeAmount) < 0.01 || Double.parseDouble(chargeAmount) > 5000) {
                    ToastUtils.show(getString(R.string.input_money_check_seven), Toast.LENGTH_LONG);
                    otherMoneyInput.setBackgroundResource(R.drawable.et_input_money_error_shape);
                } else {

                    requestPayInfo();
                }
            } else if (!CommonUtils.isValidMoney(chargeAmount)) {
                ToastUtils.show(getString(R.string.money_style_error), Toast.LENGTH_LONG);
                otherMoneyInput.setBackgroundResource(R.drawable.et_input_money_error_shape);
            }
        }
    }

    /**
     * Any change, including the -1 sent by clearCheck, leaves typed-amount mode and restores the
     * normal checkbox and field styling. Only the four preset ids change chargeAmount.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        otherMoneySelected = false;
        otherMoneyCheckBox.setBackgroundResource(R.mipmap.charge_checkbox_normal);
        otherMoneyInput.setBackgroundResource(R.drawable.et_input_money_normal_shape);
        switch (checkedId) {
            case R.id.rb_for_other_charge_tweenty_yuan:
                // Clearing focus moves the cursor away from the amount field so the typed value is
                // visibly no longer the one in use.
                otherMoneyInput.clearFocus();
                chargeAmount = "20";
                break;
            case R.id.rb_for_other_charge_fivety_yuan:
                otherMoneyInput.clearFocus();
                chargeAmount = "50";
                break;
            case R.id.rb_for_other_charge_one_hundred_yuan:
                otherMoneyInput.clearFocus();
                chargeAmount = "100";
                break;
            case R.id.rb_for_other_charge_two_hundred_yuan:
                otherMoneyInput.clearFocus();
                chargeAmount = "200";
                break;
            default:

        }
    }

    /**
     * Flag 4 request with the keyword as the key parameter. The host comes from the cached
     * config's upservice domain, or the path stays relative when no config is cached. The reply is
     * handled in the flag 4 branch of onResult.
     */
    private void requestUserSearch() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(4).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            url.append("/uup/user/account/search");
        } else {
            url.append(config.domain.upservice).append("/uup/user/account/search");
        }
        Logger.log("main", url.toString());
        builder.setUrl(url.toString())
                .addParam("key", phoneKeyword);
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();

    }

    /**
     * The only place that enables the confirm button, and it runs only after acceptUser has been
     * set from a successful flag 4 reply. Name and phone are shown masked.
     */
    private void showUserInfo(UserAccountBean accountBean) {
        phoneInput.setBackgroundResource(R.drawable.et_input_money_normal_shape);
        phoneErrorTip.setVisibility(View.GONE);
        userInfoLayout.setVisibility(View.VISIBLE);
        usernameText.setText("(" + CommonUtils.maskUserName(accountBean.username) + ")");
        userPhoneText.setText(CommonUtils.maskPhone(accountBean.phone));

        confirmButton.setBackgroundResource(R.drawable.comm_btn_blue_normal_shape);
        confirmButton.setEnabled(true);
    }

    /**
     * Marks the phone field as an error and shows the message as a toast. It also hides the inline
     * tip and the user panel and disables the confirm button, so no charge can start for a failed
     * search.
     */
    private void showPhoneError(String error) {
        phoneInput.setBackgroundResource(R.drawable.et_input_money_error_shape);
        ToastUtils.show(error, Toast.LENGTH_LONG);
        phoneErrorTip.setVisibility(View.GONE);
        userInfoLayout.setVisibility(View.GONE);
        confirmButton.setBackgroundResource(R.drawable.time_btn_shape_click);
        confirmButton.setEnabled(false);
    }

    /**
     * Same lockout as showPhoneError but with normal styling and no toast; used whenever the phone
     * text no longer matches the searched keyword.
     */
    private void resetPhoneInput() {
        phoneInput.setBackgroundResource(R.drawable.et_input_money_normal_shape);
        phoneErrorTip.setVisibility(View.GONE);
        userInfoLayout.setVisibility(View.GONE);
        confirmButton.setBackgroundResource(R.drawable.time_btn_shape_click);
        confirmButton.setEnabled(false);
    }


    /**
     * Flag 22, the first request of the payment chain. It sends payType and client, plus payKey:
     * because payType is only ever 1 or 4, the payKey parameter is always present and is empty on
     * the first payment. The progress dialog is shown for this flag.
     */
    private void requestPayInfo() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(22).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            url.append("/api/terminal/get/merchant/payinfo").append("?type=").append(payType).append("&client=app");
        } else {
            url.append(config.domain.cloudbilling).append("/api/terminal/get/merchant/payinfo").append("?type=").append(payType).append("&client=app");
        }
        if (payType == 1 || payType == 4) {
            url.append("&payKey=").append(payKey);
        }
        Logger.log("main", url.toString());
        builder.setUrl(url.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Gate between fetching the key and creating the charge. If AppUtils.isInAppList rejects
     * payKey, the chain stops with an error toast and no charge request is sent.
     */
    public void onPayKeyReady() {
        if (AppUtils.isInAppList(payKey)) {
            requestCharge();//调用 charge接口
        } else {
            ToastUtils.show(AppUtils.getString(R.string.pay_id_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Flag 1 request: number carries chargeAmount, acceptName carries the recipient's username and
     * ac carries payType. It needs acceptUser to be non-null, which only a successful search
     * provides.
     */
    private void requestCharge() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(1).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            url.append("/api/charge")
                    .append("?number=").append(chargeAmount)
                    .append("&acceptName=").append(acceptUser.username)
                    .append("&ac=").append(payType)
                    .append("&client=app");
        } else {
            url.append(config.domain.cloudbilling).append("/api/charge")
                    .append("?number=").append(chargeAmount)
                    .append("&acceptName=").append(acceptUser.username)
                    .append("&ac=").append(payType)
                    .append("&client=app");
        }
        Logger.log("main", url.toString());
        builder.setUrl(url.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Flag 2 request, reached only from the flag 1 branch after AuthCache returned an auth object
     * and the online preference was false. It sends the encoded auth and the current user's
     * username.
     */
    private void requestTempPass() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(2).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        AuthBean auth = AuthCache.get();
        if (config == null) {
            url.append("/app/api/tempForPay")
                    .append("?auth=").append(auth.encodeAuth)
                    .append("&username=").append(currentUser.username);
        } else {
            url.append(config.domain.cloudbilling).append("/app/api/tempForPay")
                    .append("?auth=").append(auth.encodeAuth)
                    .append("&username=").append(currentUser.username);
        }
        builder.setUrl(url.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Builds the two follow-up checks against config.blist, or a bare query string when no config
     * is cached. Flag 7777 asks for reqtype temp with a groupName chosen by payType; any other
     * flag (6666 in this class) sends the plain auth with reqtype pass.
     */
    private void requestByFlag(int flag) {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        AuthBean authentication = AuthCache.get();
        ConfigBean config = ConfigCache.get();
        if (flag == 7777) {
            if (config == null) {
                url.append("?reqtype=").append("temp");
            } else {
                url.append(config.blist).append("?reqtype=").append("temp");
            }
            if (payType == 1) {
                url.append("&groupName=").append("alipay");
            } else if (payType == 4) {
                url.append("&groupName=").append("wechat");
            }
        } else {
            if (config == null) {
                url.append("?auth=").append(authentication.auth)
                        .append("&location=").append("http://www.portal.example/")
                        .append("&reqtype=").append("pass");
            } else {
                url.append(config.blist).append("?auth=").append(authentication.auth)
                        .append("&location=").append("http://www.portal.example/")
                        .append("&reqtype=").append("pass");
            }
        }

        // only the url without auth token is logged
        if (flag == 7777) {
            Logger.log("main", url.toString());
        }
        builder.setUrl(url.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Flag 3 request that sends the WeChat serial number; its reply is only shown as a toast.
     */
    private void queryWechatPay() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(3).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            url.append("/api/pay/wechatCheck").append("?sn=").append(wechatSn);
        } else {
            url.append(config.domain.cloudbilling).append("/api/pay/wechatCheck").append("?sn=").append(wechatSn);
        }
        Logger.log("main", url.toString());
        builder.setUrl(url.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Called only after the charge reply succeeded, with payInfo already set. Alipay's PayTask.pay
     * blocks, so it runs on a new thread and posts its result string to payHandler as what 1. The
     * progress dialog is dismissed before the thread starts.
     */
    private void startPay() {
        if (payType == 1) {
            dismissProgressDialog();
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(ForOtherChargeActivity.this);
                    String result = alipay.pay(payInfo, true);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    payHandler.sendMessage(msg);
                }
            };
            //在这里启动了支付宝的钱包
            Thread payThread = new Thread(payRunnable);
            payThread.start();

        } else if (payType == 4) {
            boolean isPaySupported = false;
            IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
            // The payKey is saved under "weixin_key" and registered as the WeChat app id before
            // any request is sent.
            ConfigPrefs.getInstance().putString("weixin_key", payKey);
            msgApi.registerApp(payKey);
            // Payment is attempted only when the installed WeChat reports an API level at or above
            // this fixed threshold; otherwise the not-installed toast is shown.
            if (msgApi.getWXAppSupportAPI() >= 570425345) {
                isPaySupported = true;
            }

            if (isPaySupported) {

                try {
                    JSONObject json = new JSONObject(payInfo);
                    PayReq request = new PayReq();
                    request.appId = json.getString("appid");
                    request.timeStamp = json.getString("timestamp");
                    request.nonceStr = json.getString("noncestr");
                    request.packageValue = json.getString("package");
                    request.sign = json.getString("sign");
                    request.partnerId = json.getString("partnerid");
                    request.prepayId = json.getString("prepayid");
                    // wechatSn is stored before sendReq, so the value is ready when PayReceiver
                    // later calls queryWechatPay. A missing key throws JSONException, no request
                    // is sent and a server-error toast is shown.
                    wechatSn = json.getString("sn");
                    msgApi.sendReq(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(getString(R.string.request_server_exception), Toast.LENGTH_LONG);
                }
            } else {
                ToastUtils.show(getString(R.string.weixin_not_install), Toast.LENGTH_LONG);
            }
            // Dismissed in every WeChat outcome, because the result arrives later through
            // PayReceiver rather than through this method.
            dismissProgressDialog();
        }
    }

    /**
     * Shows the progress dialog only for flags 1, 3, 4 and 22. Flags 2, 7777 and 6666 run under
     * the dialog already opened for flag 1, which stays up until startPay or an error branch
     * dismisses it.
     */
    @Override
    public void onResult(Request request, int flag) {
        if (flag == 1 || flag == 3 || flag == 4 || flag == 22) {
            //耗时操作开始加载界面
            showProgressDialog(null);

        }
    }

    @Override
    public void onResult(Object result, int flag) {
        if (flag == 22) {
            dismissProgressDialog();
            final BaseBean b = (BaseBean) result;
            // On code 200 the message body carries the pay key; any other code shows that message
            // and ends the chain.
            if (b.code == 200) {
                payKey = b.mess;
                onPayKeyReady();
            } else {
                ToastUtils.show(b.mess, Toast.LENGTH_LONG);
            }

        } else if (flag == 1) {
            BaseBean b = (BaseBean) result;
            final String mess = b.mess;
            payInfo = mess;
            if (b.code == 200) {
                AuthBean authentication = AuthCache.get();
                // With no cached auth, or with the online preference true, payment starts at once.
                // Otherwise the temp-pass request (flag 2) must succeed, or the user must confirm
                // a dialog, before startPay runs.
                if (authentication == null) {
                    startPay();
                } else {
                    boolean userOnline = ConfigPrefs.getInstance().getBoolean(UserConfig.onlineKey, false);
                    if (userOnline) {
                        startPay();
                    } else {
                        requestTempPass();
                    }
                }
            } else if (b.code == 2017) {
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(R.string.dialog_have_bill_msg));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.dialog_have_bill_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ForOtherChargeActivity.this, BillActivity.class);
                        intent.putExtra("merchantId", merchantId);
                        intent.putExtra("type", b.desc);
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
                ToastUtils.show(b.mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            BaseBean b = (BaseBean) result;
            final String mess = b.mess;
            if (b.code == 200) {
                requestByFlag(7777);
            } else if (b.code == 400) {
                dismissProgressDialog();
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(R.string.dialog_temp_pass_mess));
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
                ToastUtils.show(b.mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 7777) {
            final String mess = (String) result;
            Logger.log("main", "ap:::::" + mess);
            if (TextUtils.isEmpty(mess)) {
                startPay();
            } else {
                requestByFlag(6666);
            }
        } else if (flag == 6666) {
            final String mess = (String) result;
            if ("302".equals(mess)) {
                startPay();
            } else {
                dismissProgressDialog();
                ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
            }
        } else if (flag == 3) {
            dismissProgressDialog();
            final BaseBean b = (BaseBean) result;
            ToastUtils.show(b.mess, Toast.LENGTH_LONG);
        } else if (flag == 4) {
            dismissProgressDialog();
            final BaseBean b = (BaseBean) result;
            if (b.code == 200) {
                acceptUser = JSON.parseObject(b.data, UserAccountBean.class);
                showUserInfo(acceptUser);
            } else {
                showPhoneError(b.desc);
            }
        }
    }

    /**
     * Error replies end the flow with a toast for every flag except 7777, whose failure still
     * falls through to the flag 6666 check.
     */
    @Override
    public void onResult(int code, int flag) {
        if (flag == 7777) {
            requestByFlag(6666);
        } else {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
        }
    }

    /**
     * Network failure for any request dismisses the dialog and shows the network error, so the
     * chain stops at whatever step was in flight.
     */
    @Override
    public void onResult(int errcode) {
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
    }


    /**
     * Created with the no-argument Handler constructor during activity construction on the main
     * thread, so handleMessage runs on the UI thread. That is why it can show toasts and call
     * finish for the result posted by the Alipay worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((String) msg.obj);
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Only status "9000" closes the screen after a success toast; "8000" shows the
                    // in-progress message and every other status shows failure, and in both of
                    // those cases the screen stays open.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtils.show(AppUtils.getString(R.string.pay_success), Toast.LENGTH_LONG);
                        finish();
                    } else {
                        // "8000"代表支付结果确认中
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtils.show(AppUtils.getString(R.string.paying), Toast.LENGTH_LONG);
                        } else {
                            // 其他值判断为支付失败
                            ToastUtils.show(AppUtils.getString(R.string.pay_fail), Toast.LENGTH_LONG);
                        }
                    }
                    break;
                }
                default:

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerPayReceiver in initData.
        unregisterReceiver(payReceiver);
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // netStateTipLayout belongs to BaseActivity; this shows or hides the offline banner as the
        // connectivity callbacks fire.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 广播接受者
     */
    public class PayReceiver extends BroadcastReceiver {
        /**
         * An inner class, so it can call queryWechatPay and getString on the activity. A missing
         * result extra defaults to 1, which matches no case and does nothing. Code 0 asks the
         * server to confirm the payment using wechatSn, while -1 and -2 only show a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //获取微信支付返回的结果
            int code = intent.getIntExtra("result", 1);
            Logger.log("main", "paymentActivity我收到了，自定义的广播。。。" + code);
            switch (code) {
                case 0://支付成功
                    queryWechatPay();
                    break;
                case -1://支付错误
                    ToastUtils.show(getString(R.string.pay_fail), Toast.LENGTH_LONG);
                    break;
                case -2://用户取消了支付
                    ToastUtils.show(getString(R.string.pay_cancel), Toast.LENGTH_LONG);
                    break;
                default:

            }
        }
    }

}
