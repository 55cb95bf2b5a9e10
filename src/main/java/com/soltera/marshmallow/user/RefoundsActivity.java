/*
 * Shows a merchant's refund screen: a total balance, a list of per-merchant refundable amounts and
 * a list of past refund applications, refreshed on every resume and on pull-down. Each load cycle
 * makes two chained GET requests, the merchant request (flag 1) and then, whatever its outcome,
 * the records request (flag 2); the HttpCallback overloads tell them apart by flag. The
 * showLoading field, set before each cycle, decides whether the cycle uses the progress dialog or
 * the pull-down animation, and requestCount decides whether a records failure fills the
 * empty-state panel or only shows a toast. Both lists are ArrayLists shared with their adapters
 * and are refilled in place.
 */
package com.soltera.marshmallow.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.refounds.RefoundMerchantBean;
import com.soltera.marshmallow.bean.refounds.RefoundMerchantListBean;
import com.soltera.marshmallow.bean.refounds.RefoundRecordsBean;
import com.soltera.marshmallow.bean.refounds.RefoundRecordsListBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.MaxValues;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.viewconfict.ItemAdapter;
import com.soltera.marshmallow.view.viewconfict.NestFullListView;
import com.soltera.marshmallow.view.viewconfict.ViewHolder;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;
import com.soltera.marshmallow.view.widght.refreshlayout.RefreshViewHolder;

import java.util.ArrayList;

import okhttp3.Request;

/**
 * @Description: 商家退款界面
 */
public class RefoundsActivity extends BaseActivity implements HttpCallback,BGARefreshLayout.BGARefreshLayoutDelegate {

    private BGARefreshLayout refreshLayout;//包裹listview和没数据提示布局

    private LinearLayout containerLayout;//容器布局

    private TextView remainTotalView;//总余额

    private NestFullListView merchantListView;//每个商户的退款

    private RelativeLayout recordLayout;//申请记录布局
    private ImageView recordIcon;//上下箭头图片
    private TextView recordText;//申请记录文字
    private NestFullListView recordListView;//申请记录

    private TextView noDataText;//无数据

    private RelativeLayout noDataLayout;//无数据提示布局

    private LinearLayout noDataContainer;//容器布局

    /**
     * Backing lists of the two adapters; change them in place and call refresh, never assign new
     * lists.
     */
    private ArrayList<RefoundMerchantListBean> merchants = new ArrayList<>();
    private ArrayList<RefoundRecordsListBean> records = new ArrayList<>();

    //是否显示加载框，下拉刷新时不显示
    private boolean showLoading = true;

    /**
     * Counts load cycles. It is incremented only in requestMerchants, so it is 1 during the first
     * onResume cycle and 2 or more after any pull-down or return to this screen, which moves
     * records errors from the no-data panel to a toast.
     */
    private int requestCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_refounds);

        // Views must be looked up first because initData configures adapters on them, and
        // setTitleClickListeners needs recordListView to be set.
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        refreshLayout = findViewById(R.id.bga_refershlayout);
        containerLayout = findViewById(R.id.ll_refounds_container);
        remainTotalView = findViewById(R.id.tv_refounds_account_extra);
        merchantListView = findViewById(R.id.listview_refounds_merchant_extra);
        recordLayout = findViewById(R.id.rl_refounds_record);
        recordIcon = findViewById(R.id.iv_refounds_record);
        recordText = findViewById(R.id.tv_refounds_record);
        recordListView = findViewById(R.id.listview_refounds_records);
        noDataText =  findViewById(R.id.tv_no_data);
        noDataLayout = findViewById(R.id.rl_no_data);
        noDataContainer = findViewById(R.id.ll_no_data);
    }

    @Override
    protected void initData() {
        super.initData();
        centerTitleText.setText(AppUtils.getString(R.string.refounds_title));
        // Must run after initTitleViews, since it replaces containerLayout's layout params.
        setContainerHeight();

        // Each merchant row shows logo, name and formatted amount; the refund button opens
        // RefoundsDetailActivity for that row.
        merchantListView.setAdapter(new ItemAdapter<RefoundMerchantListBean>(R.layout.item_refounds_merchant,merchants) {
            @Override
            public void convert(final int pos, RefoundMerchantListBean bean, ViewHolder holder) {

                    // A missing or failing logo URL falls back to the default merchant icon for
                    // both the placeholder and the error image.
                    Glide.with(AppUtils.getContext())
                            .load(bean.merchant_logo)
                            .placeholder(R.mipmap.merchant_default_icon)
                            .error(R.mipmap.merchant_default_icon)
                            .into((ImageView) holder.getView(R.id.iv_refounds_merchant_icon));


                holder.setText(R.id.tv_refounds_merchant_name,bean.merchant_name);
                holder.setText(R.id.tv_refounds_merchant_extra,CommonUtils.formatMoney(bean.money));


                holder.setOnClickListener(R.id.tv_refounds_refounds, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is fetched from merchants at click time by its bind position, so
                        // it reflects the list as it is when tapped.
                        RefoundMerchantListBean refoundMerchantListBean = merchants.get(pos);
                        Intent intent = new Intent(RefoundsActivity.this,RefoundsDetailActivity.class);
                        // Passing the bean through putExtra requires RefoundMerchantListBean to be
                        // Serializable or Parcelable; the detail screen reads it under the key
                        // "bean".
                        intent.putExtra("bean",refoundMerchantListBean);
                        startActivity(intent);
                    }
                });
            }
        });

        // Record rows show application number, formatted creation time, a merchant label and a
        // colored status with the amount.
        recordListView.setAdapter(new ItemAdapter<RefoundRecordsListBean>(R.layout.item_refounds_records,records) {
            @Override
            public void convert(int pos, RefoundRecordsListBean bean, ViewHolder holder) {

                holder.setText(R.id.tv_refounds_application_number,bean.sn);
                holder.setText(R.id.tv_refounds_application_time, CommonUtils.formatDateTime(bean.create_time));

                // An empty merchant_id shows the fixed string resource instead of refunder_name;
                // the label color is set on every bind either way.
                if (TextUtils.isEmpty(bean.merchant_id)){
                    holder.setText(R.id.tv_refounds_application_merchant_tip,AppUtils.getString(R.string.cottoncandy));
                }else{
                    holder.setText(R.id.tv_refounds_application_merchant_tip,bean.refunder_name);
                }
                holder.setTextColor(R.id.tv_refounds_application_merchant_tip,AppUtils.getColor(R.color.comm_black));

                // Status 1 shows success in green, 0 shows failure in red, and any other value,
                // for example 2, shows the in-progress text in gray.
                if (bean.status==1){
                    holder.setText(R.id.tv_refounds_application_status,AppUtils.getString(R.string.refounds_success));
                    holder.setTextColor(R.id.tv_refounds_application_status,AppUtils.getColor(R.color.comm_green));
                }else if (bean.status==0){
                    holder.setText(R.id.tv_refounds_application_status,AppUtils.getString(R.string.refounds_fail));
                    holder.setTextColor(R.id.tv_refounds_application_status,AppUtils.getColor(R.color.comm_red));
                }else{
                    holder.setText(R.id.tv_refounds_application_status,AppUtils.getString(R.string.refounds_dealing));
                    holder.setTextColor(R.id.tv_refounds_application_status,AppUtils.getColor(R.color.comm_font_gray));
                }

                holder.setText(R.id.tv_refounds_application_money,CommonUtils.formatMoney(bean.money));

            }
        });

        // The delegate receives pull-down events, which start a cycle with showLoading false.
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(getApplicationContext(),true));
        refreshLayout.setDelegate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset here so a cycle started by resuming always uses the progress dialog, even if the
        // last cycle was a pull-down.
        showLoading = true;
        requestMerchants();
    }

    /**
     * 设置容器的高度
     */
    private void setContainerHeight() {

        // Half the screen width, rounded to the nearest pixel: a width of 1080 gives 540.5
        // truncated to 540, and 1081 gives 541.0, so 541.
        int height = (int) (CommonUtils.getScreenWidth() * 1.0f/2.0f + 0.5f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.height = height;//标准高度
        containerLayout.setLayoutParams(params);
    }

    /**
     * 请求各商户的退款信息
     */
    private void requestMerchants() {

        //累计请求次数
        requestCount++;

        // Flag 1 marks this as the merchant request in every onResult overload.
        RequestBuilder builder = RequestBuilder.create(this);

        //1、享用业务请求
        builder.setFlag(1).setType(InfoType.GET_REQUEST);

        //2、拼接对应的url
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // With a cached config the URL is prefixed with its cloudbilling domain; without one only
        // the relative path is sent.
        if (configBean!=null){
            sb.append(configBean.domain.cloudbilling).append("/api/terminal/refund/merchants");
        }else{
            sb.append("/api/terminal/refund/merchants");
        }
        Logger.log("main",sb.toString());
        builder.setUrl(sb.toString());

        //3、执行请求
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();

    }

    /**
     * 请求申请记录信息
     */
    private void requestRecords() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 2 routes the response to the records branch of every onResult overload.
        builder.setFlag(2).setType(InfoType.GET_REQUEST);

        //2、拼接对应的url
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // Both branches request page 1 with a page size of MaxValues.maxIntText, so all records
        // come in one request and paging is not used.
        if (configBean==null){
            sb.append("/app/terminal/page/refund")
                    .append("?page=1")
                    .append("&num=")
                    .append(MaxValues.maxIntText);
        }else{
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/page/refund")
                    .append("?page=1")
                    .append("&num=")
                    .append(MaxValues.maxIntText);
        }
        Logger.log("main",sb.toString());
        builder.setUrl(sb.toString());

        //3、执行请求
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        // Tapping a record opens RefoundsRecordDetailActivity with that record passed under the
        // key "bean".
        recordListView.setOnItemClickListener(new NestFullListView.OnItemClickListener() {
            @Override
            public void onItemClick(NestFullListView parent, View view, int position) {
                //跳转到申请记录的详情界面
                RefoundRecordsListBean refoundRecordsListBean = records.get(position);
                Intent intent = new Intent(RefoundsActivity.this,RefoundsRecordDetailActivity.class);
                intent.putExtra("bean",refoundRecordsListBean);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResult(Request request, int flag) {
        // Both flags show the same progress dialog, and only when the cycle was not started by a
        // pull-down.
        if(flag == 1){

            if (showLoading){
                showProgressDialog(null);
            }

        }else{

            if (showLoading){
                showProgressDialog(null);
            }
        }
    }

    @Override
    public void onResult(Object response, int flag) {

        // The response is expected to be a BaseBean whose mess holds the JSON payload when code is
        // 200 and the error text otherwise.
        BaseBean baseBean = (BaseBean) response;

        if (flag == 1){

            if (baseBean.code == 200){
                // The parsed object may be null, which showMerchants handles by leaving the
                // current total and list unchanged.
                RefoundMerchantBean refoundMerchantBean = JSON.parseObject(baseBean.mess, RefoundMerchantBean.class);
                showMerchants(refoundMerchantBean);
            }else{

                // A merchant failure only shows a toast; the empty-state panel belongs to the
                // records section.
                ToastUtils.show(baseBean.mess,Toast.LENGTH_LONG);
            }

            if (showLoading){
                dismissProgressDialog();
            }
            // The records request always follows the merchant response, success or not, so one
            // cycle always ends in a flag 2 callback.
            requestRecords();
        }else{

            if (baseBean.code == 200) {
                RefoundRecordsBean refoundRecordsBean = JSON.parseObject(baseBean.mess, RefoundRecordsBean.class);
                showRecords(refoundRecordsBean);
            }else{
                //首次请求失败时显示无数据提示，之后只提示
                if (requestCount<=1){
                    showNoData(baseBean.mess);
                }else{
                    ToastUtils.show(baseBean.mess,Toast.LENGTH_LONG);
                }
            }

            // The flag 2 callback ends the cycle, so it closes whichever indicator this cycle
            // used: the dialog, or the pull-down animation.
            if (showLoading){
                dismissProgressDialog();
            }else{
                refreshLayout.endRefreshing();
            }
        }
    }

    /**
     * 显示各个商户的退款情况
     */
    private void showMerchants(RefoundMerchantBean refoundMerchantBean) {
        // The list is rebuilt from the response in each case below; when mht is non-empty an extra
        // row of type 2 built from mhtName and mht may be put first.
        if (refoundMerchantBean!=null){

            //总额
            remainTotalView.setText(CommonUtils.formatMoney(refoundMerchantBean.remainTotal));

            if (refoundMerchantBean.merchants!=null&&refoundMerchantBean.merchants.size()>0) {

                // With merchants present, an empty mht gives just the merchants, and any non-empty
                // mht puts its row first: mht "12.5" with three merchants gives four rows.
                if (TextUtils.isEmpty(refoundMerchantBean.mht)){
                    // The list is cleared and refilled in place because the adapter holds this
                    // same ArrayList; refresh redraws from it.
                    merchants.clear();
                    merchants.addAll(refoundMerchantBean.merchants);
                    merchantListView.refresh();
                }else{
                    merchants.clear();

                    // The synthetic row has no logo, so it shows the default icon in the adapter.
                    RefoundMerchantListBean refoundMerchantListBean = new RefoundMerchantListBean();
                    refoundMerchantListBean.merchant_name = refoundMerchantBean.mhtName;
                    refoundMerchantListBean.type = 2;
                    refoundMerchantListBean.money = refoundMerchantBean.mht;
                    merchants.add(refoundMerchantListBean);

                    merchants.addAll(refoundMerchantBean.merchants);
                    merchantListView.refresh();
                }
            }else{
                // With no merchants, an empty mht leaves the list empty; the null check covers a
                // missing merchants field.
                if (TextUtils.isEmpty(refoundMerchantBean.mht)){
                    merchants.clear();
                    if (refoundMerchantBean.merchants!=null) {
                        merchants.addAll(refoundMerchantBean.merchants);
                    }
                    merchantListView.refresh();
                }else{
                    // Here the mht row appears only when its value is above zero: mht "5" gives
                    // one row, while "0" or "-1" clears the list.
                    if (Double.valueOf(refoundMerchantBean.mht)>0) {
                        merchants.clear();

                        RefoundMerchantListBean refoundMerchantListBean = new RefoundMerchantListBean();
                        refoundMerchantListBean.merchant_name = refoundMerchantBean.mhtName;
                        refoundMerchantListBean.type = 2;
                        refoundMerchantListBean.money = refoundMerchantBean.mht;
                        merchants.add(refoundMerchantListBean);

                        merchantListView.refresh();
                    }else{

                        merchants.clear();
                        if (refoundMerchantBean.merchants!=null) {
                            merchants.addAll(refoundMerchantBean.merchants);
                        }
                        merchantListView.refresh();
                    }
                }
            }
        }
    }

    /**
     * Hides the records list and shows the empty-state panel with the given message; used for
     * first-cycle failures.
     */
    public void showNoData(String mess) {
        recordListView.setVisibility(View.GONE);
        noDataContainer.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.VISIBLE);
        noDataText.setText(mess);
    }

    /**
     * 显示申请记录
     */
    private void showRecords(RefoundRecordsBean refoundRecordsBean) {
        // A non-empty list swaps the panel for the list; a null response, null list or empty list
        // shows the no-record text instead.
        if (refoundRecordsBean!=null&&refoundRecordsBean.list!=null&&refoundRecordsBean.list.size()>0){

            noDataContainer.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.GONE);
            recordListView.setVisibility(View.VISIBLE);
            records.clear();
            records.addAll(refoundRecordsBean.list);
            recordListView.refresh();

        }else{
            recordListView.setVisibility(View.GONE);
            noDataContainer.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.VISIBLE);
            noDataText.setText(AppUtils.getString(R.string.refounds_refounds_no_record));
        }
    }

    @Override
    public void onResult(int status, int flag) {
        // Error callback with a status; flag 1 still proceeds to the records request so the cycle
        // finishes.
        if(flag == 1){


            if (showLoading){
                dismissProgressDialog();
            }
            // As in onResult(Object, int), a failed merchant request still goes on to load the records.
            requestRecords();

        }else{

            if (showLoading){
                dismissProgressDialog();
            }else{
                refreshLayout.endRefreshing();
            }
            // Same first-load rule as in onResult(Object, int): the panel only on the first cycle, a toast
            // afterwards.
            if (requestCount<=1) {
                showNoData(AppUtils.getString(R.string.request_server_exception_and_please_refresh));
            }else{
                ToastUtils.show(AppUtils.getString(R.string.request_server_exception_and_please_refresh),Toast.LENGTH_LONG);
            }
        }

    }

    @Override
    public void onResult(int flag) {
        // Network-error callback; it follows the same order as the status overload but shows the
        // network-error message.
        if(flag == 1){


            if (showLoading){
                dismissProgressDialog();
            }
            requestRecords();

        }else{

            if (showLoading){
                dismissProgressDialog();
            }else{
                refreshLayout.endRefreshing();
            }

            if (requestCount<=1) {
                showNoData(AppUtils.getString(R.string.net_error_and_please_refresh));
            }else{
                ToastUtils.show(AppUtils.getString(R.string.net_error_and_please_refresh),Toast.LENGTH_LONG);
            }

        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // A pull-down cycle shows no progress dialog; the flag 2 callback ends the refresh
        // animation instead.
        showLoading = false;
        requestMerchants();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returns false and starts no request, since all records are loaded in the single page
        // request.
        return false;
    }
}
