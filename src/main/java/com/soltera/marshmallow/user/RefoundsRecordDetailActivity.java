/*
 * Shows the details of one refund record passed in the launching Intent. initData sets the title
 * from that record and starts a GET request for the record's full details. The response payload is
 * parsed from JSON and drawn by showRecordDetail. The refund method and result section are chosen
 * from the type and status of the record passed in, not from the fetched details, while the texts
 * come from the fetched details. Progress and error handling follow the same HttpCallback pattern
 * as the refund form.
 */
package com.soltera.marshmallow.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.refounds.RefoundRecordDetailBean;
import com.soltera.marshmallow.bean.refounds.RefoundRecordsListBean;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;

import okhttp3.Request;

public class RefoundsRecordDetailActivity extends BaseActivity implements HttpCallback {
    private TextView numberTipView;                //退款单号
    private TextView numberView;                   //退款单号
    private TextView moneyTipView;                 //退款金额
    private TextView moneyView;                    //退款金额
    private TextView timeTipView;                  //申请时间
    private TextView timeView;                     //时间
    private TextView reasonTipView;                //退款原因
    private TextView reasonView;                   //退款原因
    private TextView styleTipView;                 //退款方式
    private ImageView styleIcon;                   //退款方式图标
    private TextView styleView;                    //退款方式
    private RelativeLayout resultLayout;           //处理结果布局
    private RelativeLayout dealTimeTipLayout;      //处理时间提示
    private TextView dealTimeTipView;              //处理时间提示
    private TextView dealTimeView;                 //处理时间
    private TextView dealResultTip;                //处理结果提示
    private TextView dealResultView;               //处理结果
    private ImageView resultIcon;                  //退款结果图标
    private RefoundRecordsListBean recordBean;     //退款记录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refounds_record_detail);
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
        numberTipView = (TextView) findViewById(R.id.tv_refounds_record_detail_number_tip);
        numberView = (TextView) findViewById(R.id.tv_refounds_record_detail_number);
        moneyTipView = (TextView) findViewById(R.id.tv_refounds_record_detail_money_tip);
        moneyView = (TextView) findViewById(R.id.tv_refounds_record_detail_money);
        timeTipView = (TextView) findViewById(R.id.tv_refounds_record_detail_time_tip);
        timeView = (TextView) findViewById(R.id.tv_refounds_record_detail_time);
        reasonTipView = (TextView) findViewById(R.id.tv_refounds_record_detail_reason_tip);
        reasonView = (TextView) findViewById(R.id.tv_refounds_record_detail_reason);
        styleTipView = (TextView) findViewById(R.id.tv_refounds_record_detail_style_tip);
        styleIcon = (ImageView) findViewById(R.id.iv_refounds_record_detail_style);
        styleView = (TextView) findViewById(R.id.tv_refounds_record_detail_style);
        resultLayout = (RelativeLayout) findViewById(R.id.rl_refounds_record_detail_result);
        dealTimeTipLayout = (RelativeLayout) findViewById(R.id.rl_refounds_record_detail_deal_time_tip);
        dealTimeTipView = (TextView) findViewById(R.id.tv_refounds_record_detail_deal_time_tip);
        dealTimeView = (TextView) findViewById(R.id.tv_refounds_record_detail_deal_time);
        dealResultTip = (TextView) findViewById(R.id.tv_refounds_record_detail_deal_result_tip);
        dealResultView = (TextView) findViewById(R.id.tv_refounds_record_detail_deal_result);
        resultIcon = (ImageView) findViewById(R.id.iv_refoudns_record_detail_result);
    }

    /**
     * 功能描述: 控制器数据初始化
     */
    @Override
    protected void initData() {
        super.initData();
        // Precondition: the caller must put a RefoundRecordsListBean under "bean"; it is
        // dereferenced here, in the request and in showRecordDetail, with no null check.
        recordBean = (RefoundRecordsListBean) getIntent().getSerializableExtra("bean");
        // A record with an empty merchant_id gets the app's own name string as title; otherwise
        // the refunder's name is shown.
        if (TextUtils.isEmpty(recordBean.merchant_id)){
            centerTitleText.setText(AppUtils.getString(R.string.cottoncandy));
        }else{
            centerTitleText.setText(recordBean.refunder_name);
        }
        // The request is started only after initTitleViews has bound the views that
        // showRecordDetail fills.
        loadRecordDetail();
    }

    /**
     * 功能描述: 加载退款记录详情
     */
    private void loadRecordDetail() {
        //设置请求信息
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(1).setType(InfoType.GET_REQUEST);
        //设置请求域名
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // The record id is appended as the refundId query value without encoding, so the URL ends
        // in "/app/terminal/get/refund?refundId=" followed by the id. A cloudbilling domain is
        // prefixed only when a config is cached.
        if (configBean==null){
            sb.append("/app/terminal/get/refund").append("?refundId=").append(recordBean.id);
        }else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/get/refund").append("?refundId=").append(recordBean.id);
        }
        Logger.log("main",sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();

    }

    /**
     * 功能描述: 设置监听器
     */
    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
    }

    /**
     * 功能描述: 点击事件响应
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        }
    }

    @Override
    public void onResult(Request request, int flag) {
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object data, int flag) {
        dismissProgressDialog();
        BaseBean baseBean = (BaseBean) data;
        if (baseBean.code == 200) {
            // On success the mess field carries the JSON payload; on failure it is a readable
            // message shown as is.
            RefoundRecordDetailBean refoundRecordDetailBean = JSON.parseObject(baseBean.mess, RefoundRecordDetailBean.class);
            showRecordDetail(refoundRecordDetailBean);
        } else {
            ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
        }
    }

    /**
     * 功能描述: 显示退款记录详情
     */
    private void showRecordDetail(RefoundRecordDetailBean refoundRecordDetailBean) {
        numberView.setText(refoundRecordDetailBean.sn);
        moneyView.setText(CommonUtils.formatMoney(refoundRecordDetailBean.money));
        timeView.setText(CommonUtils.formatDateTime(refoundRecordDetailBean.createTime));
        // Type 1 shows the Alipay icon and "account(name)", so account "acct" and name "name" read
        // "acct(name)". Every other type shows the cash icon and label.
        if (recordBean.type==1){
            styleIcon.setBackgroundResource(R.mipmap.refounds_zhifubao_icon);
            styleView.setText(refoundRecordDetailBean.alipayNum+"("+refoundRecordDetailBean.realName+")");
        }else{
            styleIcon.setBackgroundResource(R.mipmap.refounds_cash_icon);
            styleView.setText(AppUtils.getString(R.string.cash));
        }

        reasonView.setText(refoundRecordDetailBean.reason);
        // Status 0 fills the result section with the fail icon, and status 1 with the success
        // icon. Both also show the deal time and result text. Any other status hides the whole
        // result section.
        if (recordBean.status==0){
            resultLayout.setVisibility(View.VISIBLE);
            dealTimeView.setText(CommonUtils.formatDateTime(refoundRecordDetailBean.dealTime));
            dealResultView.setText(refoundRecordDetailBean.result);
            resultIcon.setBackgroundResource(R.mipmap.refounds_fail);

        }else if (recordBean.status==1){
            resultLayout.setVisibility(View.VISIBLE);
            dealTimeView.setText(CommonUtils.formatDateTime(refoundRecordDetailBean.dealTime));
            dealResultView.setText(refoundRecordDetailBean.result);
            resultIcon.setBackgroundResource(R.mipmap.refounds_success);
        }else{
            resultLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(int responseCode, int flag) {
        // Server-side failure: the dialog is dismissed, a generic message is shown, and the detail
        // fields stay empty.
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
    }

    @Override
    public void onResult(int flag) {
        // Network failure: a toast is shown and the progress dialog is closed, and no retry is
        // attempted.
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        dismissProgressDialog();
    }
}
