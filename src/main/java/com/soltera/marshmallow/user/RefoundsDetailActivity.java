/*
 * Screen for applying for a refund from the merchant passed in the launching Intent. The user
 * picks Alipay (type 1) or cash (type 2) and enters a reason, plus an Alipay account and real name
 * when Alipay is picked. submit validates these inputs and hands them to submitRefund, which posts
 * them through DataLoader; this activity, as HttpCallback, gets the progress, success,
 * server-error and network-error callbacks. refundType is shared state written by the selection
 * handlers and read by submit and submitRefund, and merchantBean.type decides which options and
 * request fields exist.
 */
package com.soltera.marshmallow.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.refounds.RefoundMerchantListBean;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.dialog.RefundsDialog;

import okhttp3.Request;

public class RefoundsDetailActivity extends BaseActivity implements HttpCallback {
    private ScrollView scrollView;               //滚动视图
    private TextView moneyTipView;               //退款金额提示
    private TextView moneyView;                  //退款金额
    private EditText reasonInput;                //退款原因
    private RelativeLayout styleLayout;          //选择退款方式
    private ImageView refundStyleIcon;            //退款方式疑问
    private ImageView refundIcon;                //退款方式图标
    private TextView styleText;                  //退款方式选择
    private LinearLayout zhifubaoLayout;         //支付宝选择布局
    private ImageView zhifubaoCheckBox;          //支付宝选中图标
    private ImageView zhifubaoIcon;              //支付宝图标
    private EditText zhifubaoAccountInput;       //支付宝账号
    private EditText zhifubaoRealNameInput;      //支付宝真实姓名
    private LinearLayout cashLayout;             //现金选择布局
    private ImageView cashCheckBox;              //现金选中图标
    private ImageView cashIcon;                  //现金图标
    private Button submitButton;                 //提交
    private RefoundMerchantListBean merchantBean;  //商户信息Bean
    /**
     * Starts at 1, so if the user never touches the options, submit validates and sends the
     * request as an Alipay refund; the value is sent as the "type" parameter.
     */
    private int refundType=1;     //退款的类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refounds_detail);

        // Order matters: initData loads merchantBean, and setTitleClickListeners reads
        // merchantBean.type, so swapping these two calls would dereference a null bean.
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    /**
     * 功能描述: 控制器视图初始化
     */
    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        scrollView = (ScrollView) findViewById(R.id.scrollview_refounds_container);
        moneyTipView = (TextView) findViewById(R.id.tv_refounds_detail_money_tip);
        moneyView = (TextView) findViewById(R.id.tv_refounds_detail_money);
        reasonInput = (EditText) findViewById(R.id.et_refounds_detail_reason);
        styleLayout = (RelativeLayout) findViewById(R.id.rl_refounds_detail_style);
        refundStyleIcon = (ImageView) findViewById(R.id.iv_refounds_detail_refound_style);
        refundIcon = (ImageView) findViewById(R.id.iv_refounds_detail);
        styleText = (TextView) findViewById(R.id.tv_refounds_detail);
        zhifubaoLayout = (LinearLayout) findViewById(R.id.ll_refounds_detail_zhifubao);
        zhifubaoCheckBox = (ImageView) findViewById(R.id.cb_refounds_detail_zhifubao);
        zhifubaoIcon = (ImageView) findViewById(R.id.iv_refounds_detail_zhifubao);
        zhifubaoAccountInput =(EditText)findViewById(R.id.et_refounds_detail_zhifubao);
        zhifubaoRealNameInput = (EditText)findViewById(R.id.et_refounds_detail_zhifubao_realname);
        cashLayout = (LinearLayout) findViewById(R.id.ll_refounds_detail_cash);
        cashCheckBox = (ImageView) findViewById(R.id.cb_refounds_detail_cash);
        cashIcon = (ImageView) findViewById(R.id.iv_refounds_detail_cash);
        submitButton = (Button) findViewById(R.id.btn_refounds_detail);

    }

    /**
     * 功能描述: 控制器数据初始化
     */
    @Override
    protected void initData() {
        super.initData();
        // Precondition: the caller must put a RefoundMerchantListBean under "bean"; this method
        // and later ones dereference it without a null check.
        merchantBean = (RefoundMerchantListBean) getIntent().getSerializableExtra("bean");
        centerTitleText.setText(merchantBean.merchant_name);
        moneyView.setText(CommonUtils.formatMoney(merchantBean.money));
        // Merchants of type 2 get no cash option, so only the Alipay option stays clickable and
        // refundType keeps its initial value 1.
        if (merchantBean.type==2){
            cashLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 功能描述: 提交退款申请
     */
    private void submitRefund(String reason, String zhifubaoAccount, String zhifubaoRealName) {
        //设置请求信息
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 1 is handed back unchanged in every onResult callback.
        builder.setFlag(1).setType(InfoType.POST_REQUEST);
        ///app/terminal/apply/refund

        //设置请求域名
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // With no cached config the URL is only the relative path; otherwise it is the
        // cloudbilling domain string followed directly by the path, with no separator added.
        if (configBean==null){
            sb.append("/app/terminal/apply/refund");
        }else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/apply/refund");
        }
        Logger.log("main",sb.toString());
        builder.setUrl(sb.toString());
        builder.addParam("type",String.valueOf(refundType)) //退款类型（1 支付宝，2 现金）
                .addParam("reason",reason); //退款原因

        // Only type 1 merchants send their ID; other requests carry no merchantId at all.
        if (merchantBean.type==1){
            builder.addParam("merchantId",String.valueOf(merchantBean.merchant_id)); //退款商户的ID
        }

        // For cash refunds the account and name arguments are ignored, even if the hidden inputs
        // still hold text.
        if (refundType==1){
            builder.addParam("alipayNum",zhifubaoAccount);     //收款支付宝账号
            builder.addParam("realName",zhifubaoRealName);     //收款人的姓名
        }

        // The activity is the callback, so the response comes back through the onResult overloads
        // below.
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();

    }

    /**
     * 功能描述: 设置监听器
     */
    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        submitButton.setOnClickListener(this);
        zhifubaoLayout.setOnClickListener(this);
        cashLayout.setOnClickListener(this);
        styleLayout.setOnClickListener(this);
        // Only type 1 merchants get this focus handler. On gaining focus it does the same as
        // selectZhifubao and also moves focus into the account input. On losing focus it only
        // greys the Alipay option and hides its inputs, and leaves refundType unchanged.
        if (merchantBean.type == 1) {
            zhifubaoLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        refundType=1;
                        zhifubaoAccountInput.requestFocus();
                        cashLayout.clearFocus();
                        zhifubaoCheckBox.setImageResource(R.mipmap.refounds_select_style_selected_icon);
                        zhifubaoIcon.setImageResource(R.mipmap.refounds_style_select_zhifubao);
                        cashCheckBox.setImageResource(R.mipmap.refounds_select_style_normal_icon);
                        cashIcon.setImageResource(R.mipmap.refounds_style_normal_cash);
                        zhifubaoAccountInput.setVisibility(View.VISIBLE);
                        zhifubaoRealNameInput.setVisibility(View.VISIBLE);
                        // Clearing the text fires the TextWatchers below with empty text, which
                        // switches both inputs to the error background; the next two lines must
                        // come after this to restore the normal look.
                        zhifubaoAccountInput.setText("");
                        zhifubaoRealNameInput.setText("");
                        zhifubaoAccountInput.setBackgroundResource(R.drawable.refound_input_account_selector);
                        zhifubaoRealNameInput.setBackgroundResource(R.drawable.refound_input_account_selector);
                    }else{
                        zhifubaoCheckBox.setImageResource(R.mipmap.refounds_select_style_normal_icon);
                        zhifubaoIcon.setImageResource(R.mipmap.refounds_style_normal_zhifubao);
                        zhifubaoAccountInput.setVisibility(View.GONE);
                        zhifubaoRealNameInput.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Live feedback for the account input: text that is blank after trimming shows the error
        // shape, and anything else shows the normal selector. For example, typing only spaces
        // keeps the error shape.
        zhifubaoAccountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                if (!TextUtils.isEmpty(text)){
                    zhifubaoAccountInput.setBackgroundResource(R.drawable.refound_input_account_selector);
                }else{
                    zhifubaoAccountInput.setBackgroundResource(R.drawable.refound_input_account_error_shape);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Same live feedback for the real-name input, using the same two backgrounds.
        zhifubaoRealNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                if (!TextUtils.isEmpty(text)){
                    zhifubaoRealNameInput.setBackgroundResource(R.drawable.refound_input_account_selector);
                }else{
                    zhifubaoRealNameInput.setBackgroundResource(R.drawable.refound_input_account_error_shape);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * 功能描述: 点击事件响应
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each of these views was registered in setTitleClickListeners; ids not listed here fall
        // through after the base class has handled the click.
        switch (v.getId()) {
            case R.id.rl_refounds_detail_style://退款方式点击
                showTipDialog();
                break;
            case R.id.ll_refounds_detail_zhifubao://支付宝退款
                selectZhifubao();
                break;
            case R.id.ll_refounds_detail_cash://现金退款
               selectCash();
                break;
            case R.id.btn_refounds_detail://提交
                submit();
                break;
        }
    }

    /**
     * 功能描述: 退款方式提示
     */
    private void showTipDialog(){
        // The message depends on merchant type, because type 2 merchants only offer Alipay. The
        // confirm listener is empty and adds no action of its own.
        RefundsDialog dialog=new RefundsDialog(this).build();
        dialog.setTitle(AppUtils.getString(R.string.refounds_detail_tip_title));
        if (merchantBean.type==2){
            dialog.setMessage(AppUtils.getString(R.string.refounds_detail_zhifubao_tip_des));
        }else{
            dialog.setMessage(AppUtils.getString(R.string.refounds_detail_tip_des));
        }
        dialog.setCancelable(true);
        dialog.setConfirmListener(AppUtils.getString(R.string.refounds_detail_tip_confirm), new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();
    }

    /**
     * 功能描述: 选择支付宝退款
     */
    private void selectZhifubao() {
        // Each time Alipay is picked, both inputs are emptied and reset to the normal background,
        // so switching away and back discards what was typed.
        refundType=1;
        cashLayout.clearFocus();
        zhifubaoCheckBox.setImageResource(R.mipmap.refounds_select_style_selected_icon);
        zhifubaoIcon.setImageResource(R.mipmap.refounds_style_select_zhifubao);
        cashCheckBox.setImageResource(R.mipmap.refounds_select_style_normal_icon);
        cashIcon.setImageResource(R.mipmap.refounds_style_normal_cash);
        zhifubaoAccountInput.setVisibility(View.VISIBLE);
        zhifubaoRealNameInput.setVisibility(View.VISIBLE);
        zhifubaoAccountInput.setText("");
        zhifubaoRealNameInput.setText("");
        zhifubaoAccountInput.setBackgroundResource(R.drawable.refound_input_account_selector);
        zhifubaoRealNameInput.setBackgroundResource(R.drawable.refound_input_account_selector);
    }

    /**
     * 功能描述: 选择现金退款
     */
    private void selectCash() {
        // The Alipay inputs are only hidden and keep their text; submit still reads them, but
        // submitRefund ignores them for type 2.
        refundType=2;
        zhifubaoLayout.clearFocus();
        zhifubaoCheckBox.setImageResource(R.mipmap.refounds_select_style_normal_icon);
        zhifubaoIcon.setImageResource(R.mipmap.refounds_style_normal_zhifubao);
        cashCheckBox.setImageResource(R.mipmap.refounds_select_style_selected_icon);
        cashIcon.setImageResource(R.mipmap.refounds_style_select_cash);
        zhifubaoAccountInput.setVisibility(View.GONE);
        zhifubaoRealNameInput.setVisibility(View.GONE);
    }

    /**
     * 功能描述: 提交
     */
    private void submit() {
        String reason = reasonInput.getText().toString().trim();
        String zhifubaoAccount = zhifubaoAccountInput.getText().toString().trim();
        String zhifubaoRealName = zhifubaoRealNameInput.getText().toString().trim();

        // Alipay checks run in this order: reason, then account, then real name, then characters
        // not allowed in XML. The first failure shows one toast and stops. Only an empty account
        // or name also marks its field red. Example: reason "late" with an empty account marks the
        // account field and never checks the name.
        if (refundType==1){
            if (TextUtils.isEmpty(reason)){
                ToastUtils.show(AppUtils.getString(R.string.refounds_detail_reason_error),Toast.LENGTH_SHORT);
            }else if (TextUtils.isEmpty(zhifubaoAccount)){
                zhifubaoAccountInput.setBackgroundResource(R.drawable.refound_input_account_error_shape);
                ToastUtils.show(AppUtils.getString(R.string.refounds_detail_input_account_error),Toast.LENGTH_SHORT);
            }else if (TextUtils.isEmpty(zhifubaoRealName)){
                zhifubaoRealNameInput.setBackgroundResource(R.drawable.refound_input_account_error_shape);
                ToastUtils.show(AppUtils.getString(R.string.refounds_detail_input_realname_error),Toast.LENGTH_SHORT);
            }else if (CommonUtils.containsInvalidXmlChar(reason)||
                    CommonUtils.containsInvalidXmlChar(zhifubaoAccount)||
                    CommonUtils.containsInvalidXmlChar(zhifubaoRealName)){
                ToastUtils.show(AppUtils.getString(R.string.refounds_detail_input_emoji),Toast.LENGTH_SHORT);
            } else{
                submitRefund(reason,zhifubaoAccount,zhifubaoRealName);
            }
        }else{
            // Cash refunds only need a non-empty reason without characters that are invalid in
            // XML.
            if (TextUtils.isEmpty(reason)){
                ToastUtils.show(AppUtils.getString(R.string.refounds_detail_reason_error),Toast.LENGTH_SHORT);
            }else if (CommonUtils.containsInvalidXmlChar(reason)){
                ToastUtils.show(AppUtils.getString(R.string.refounds_detail_input_emoji),Toast.LENGTH_SHORT);
            } else{
                submitRefund(reason,zhifubaoAccount,zhifubaoRealName);
            }
        }
    }

    @Override
    public void onResult(Request request, int flag) {
        // Shows the progress dialog that each of the other three callbacks dismisses.
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object data, int flag) {
        dismissProgressDialog();
        // Assumes the loader delivers a BaseBean. Code 200 shows the server message and closes the
        // screen; any other code shows the message and keeps the form for another try.
        BaseBean baseBean= (BaseBean) data;
        if (baseBean.code==200){
            ToastUtils.show(baseBean.mess,Toast.LENGTH_LONG);
            finish();
        }else{
            ToastUtils.show(baseBean.mess,Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int responseCode, int flag) {
        dismissProgressDialog();
        // Server-side failure: a generic message replaces any server text, and the form stays
        // open.
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
    }

    @Override
    public void onResult(int flag) {
        // Network failure: same handling as a server error, but with the network-error string.
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        dismissProgressDialog();
    }
}
