/*
 * Shows a merchant's packages in a paged, pull-to-refresh list filtered by a radio group, with the
 * user's balance, avatar and identity status above it. Every list load goes through loadPackages,
 * which stores the kind of load in requestType and sends a GET tagged flag 1; the asynchronous
 * onResult overloads read requestType back to decide whether to replace the list, append a page,
 * or fall back to a per-merchant, per-type JSON cache file. Tapping buy posts a detail request
 * tagged flag 4, whose response opens the detail screen. currentPage and totalPages, taken from
 * each response, decide whether load-more may start.
 */
package com.soltera.marshmallow.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.packagedetail.PackageDetailBean;
import com.soltera.marshmallow.bean.packagelist.PackageBean;
import com.soltera.marshmallow.bean.packagelist.TotalPackageBean;
import com.soltera.marshmallow.bean.user.SsoUserBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.pay.ChargeActivity;
import com.soltera.marshmallow.pay.PackageDetailActivity;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.ui.adapter.PackageAdapter;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.widght.refreshlayout.RefreshViewHolder;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;
import com.net.http.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Request;

/**
 * Acts as the HttpCallback for both requests and as the refresh layout's delegate, so every
 * request outcome and every pull or load-more gesture comes back into this class.
 */
public class PackageListActivity extends BaseActivity implements HttpCallback, BGARefreshLayout.BGARefreshLayoutDelegate {

    private ImageView headerImage;
    private ImageView identityStatusImage;

    public TextView moneyText;
    private TextView chargeButton;
    private ListView packageListView;
    private BGARefreshLayout refreshLayout;
    private RadioGroup packageRadioGroup;

    private PackageAdapter adapter;
    private TextView noDataText;
    private RelativeLayout noDataLayout;

    /**
     * Read from the launching intent, -1 if the extra is absent; it goes into every request, the
     * cache path and the extras passed to the charge and detail screens.
     */
    public int merchantId;

    /**
     * Both start at 1 so that load-more is refused before any page has arrived; after a page
     * arrives currentPage holds the server's page number plus one, i.e. the next page to ask for.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    // 1: first load, 2: pull to refresh, 3: load more
    private int requestType = 1;

    // local cache file of the package list for the selected type
    private String cachePath = null;

    // -1: all, 0: compute hour, 1: include hour, 2: flow
    private int packageType = -1;

    /**
     * Handed to the adapter in initData; showPackageData clears and refills it, load-more extends
     * it, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<PackageBean> packages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_package_list);

        // Views must be found before initData wires the list and refresh layout, and initData must
        // create the adapter before setTitleClickListeners attaches the buy listener to it.
        initTitleViews();

        initData();

        setTitleClickListeners();

    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        headerImage = (ImageView) findViewById(R.id.iv_package_list_header);
        identityStatusImage = (ImageView) findViewById(R.id.iv_package_list_identity_status);
        moneyText = (TextView) findViewById(R.id.tv_package_list_money_extra);
        chargeButton = (TextView) findViewById(R.id.tv_package_list_charge);
        packageListView = (ListView) findViewById(R.id.lv_package_list);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refershlayout);
        packageRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_package);
        noDataText = (TextView) findViewById(R.id.tv_no_data);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
    }

    @Override
    protected void initData() {
        super.initData();

        centerTitleText.setText(AppUtils.getString(R.string.package_list_title));

        merchantId = getIntent().getIntExtra("merchantId",-1);

        adapter = new PackageAdapter(packages,this);
        packageListView.setAdapter(adapter);

        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(AppUtils.getContext(), true));
        // With this activity as delegate, a pull calls loadPackages(2) and a load-more gesture may
        // call loadPackages(3).
        refreshLayout.setDelegate(this);
    }

    public void loadPackages(int flag){
        {

            StringBuilder pathBuilder = new StringBuilder();
            // The path is rebuilt on every call from the current packageType, e.g. merchant 7 with
            // type 2 gives cacheDir + "7/flowpackage.json"; the handlers later read this same
            // field, so switching type also switches which cache is written and read.
            if (packageType == -1){
                cachePath = pathBuilder.append(StoragePaths.cacheDir).append(merchantId).append("/allpackage.json").toString();
            }else if (packageType == 0){
                cachePath = pathBuilder.append(StoragePaths.cacheDir).append(merchantId).append("/computehourpackage.json").toString();
            }else if(packageType == 1){
                cachePath = pathBuilder.append(StoragePaths.cacheDir).append(merchantId).append("/hourpackage.json").toString();
            }else if (packageType == 2){
                cachePath = pathBuilder.append(StoragePaths.cacheDir).append(merchantId).append("/flowpackage.json").toString();
            }
            Logger.log("main", "merchant:::::::::::::::::::" + cachePath);
            // The result handlers read requestType to decide how to finish. It must be set before
            // the request is sent. First load and refresh always ask for page 1; load-more asks for
            // the page after the last one shown, which a failed request leaves as it was.
            requestType = flag;
            int page = flag == 1 || flag == 2 ? 1 : currentPage;


            RequestBuilder builder = RequestBuilder.create(this);
            DataLoader dataLoader;
            // Flag 1 marks the list request; the onResult overloads branch on it to tell it apart
            // from the flag-4 detail request.
            builder.setFlag(1).setType(InfoType.GET_REQUEST);

            StringBuilder stringBuilder = new StringBuilder();
            ConfigBean configBean = ConfigCache.get();
            // Without a cached config the URL is only the path with no host; with one it is
            // prefixed by the billing domain. Page size is fixed at 10.
            if (configBean == null) {
                stringBuilder.append("/app/terminal/buyPackages")
                        .append("?page=").append(page)
                        .append("&num=").append("10").append("&merchantId=").append(merchantId);
            } else {
                stringBuilder.append(configBean.domain.cloudbilling).append("/app/terminal/buyPackages")
                        .append("?page=").append(page).append("&num=").append("10")
                        .append("&merchantId=").append(merchantId);
            }
            // Type -1 sends no type parameter, so the request is not filtered by type.
            if (packageType != -1) {
                stringBuilder.append("&type=").append(packageType);
            }
            Logger.log("main", stringBuilder.toString());
            builder.setUrl(stringBuilder.toString());
            dataLoader = new DataLoader(this, builder.build());
            dataLoader.load();
        }
    }

    /**
     * Posts the chosen package id and the merchant id under flag 4; onResult(Request, int) shows a
     * progress dialog for it, and the flag-4 branch of onResult(Object, int) dismisses it and
     * either opens the detail screen or toasts the server message.
     */
    private void requestPackageDetail(PackageBean packageBean){
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(4).setType(InfoType.POST_REQUEST);
        StringBuilder stringBuilder = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            stringBuilder.append("/api/packages/details");
        } else {
            stringBuilder.append(configBean.domain.cloudbilling).append("/api/packages/details");
        }
        Logger.log("main",stringBuilder.toString());
        builder.setUrl(stringBuilder.toString())
                .addParam("packageId", packageBean.id)
                .addParam("merchantId", String.valueOf(merchantId));
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including returning from the charge or detail screen, so the list
        // and balance are fetched again as a first load and the header is redrawn from the cached
        // user.
        loadPackages(1);

        refreshUserInfo();
    }

    private void refreshUserInfo() {
        SsoUserBean ssoUserBean = SsoUserCache.get();
        if (ssoUserBean != null) {
            Glide.with(this)
                    .load(CommonUtils.addHttpPrefix(ssoUserBean.headImg))
                    .asBitmap()
                    .placeholder(R.mipmap.default_header)
                    .error(R.mipmap.default_header)
                    .into(headerImage);
            // Only audit states 0, 1, 4 and 5 have an icon; any other value leaves whatever image
            // the view already shows.
            switch (ssoUserBean.auditState) {
                case 0:
                    identityStatusImage.setImageResource(R.mipmap.identity_fail);
                    break;
                case 1:
                    identityStatusImage.setImageResource(R.mipmap.identity_succeed);
                    break;
                case 4:
                    identityStatusImage.setImageResource(R.mipmap.identity_wait);
                    break;
                case 5:
                    identityStatusImage.setImageResource(R.mipmap.identity_no);
                    break;
            }
        }
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();

        chargeButton.setOnClickListener(this);

        // packageType must be set before loadPackages runs, because it picks both the cache file
        // and the type filter; each switch is a first load, so page 1 replaces the list.
        packageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId){
                    case R.id.rb_cottoncondy_all:
                        packageType = -1;
                        loadPackages(1);
                        break;
                    case R.id.rb_cottoncondy_compute_hour:
                        packageType = 0;
                        loadPackages(1);
                        break;
                    case R.id.rb_cottoncondy_include_hour:
                        packageType = 1;
                        loadPackages(1);
                        break;
                    case R.id.rb_cottoncondy_flow:
                        packageType = 2;
                        loadPackages(1);
                        break;
                }
            }
        });

        adapter.setBuyListener(new PackageAdapter.OnBuyClickListener() {
            @Override
            public void onBuyClick(PackageBean packageBean) {
                requestPackageDetail(packageBean);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_package_list_charge:
                openCharge();
                break;
        }
    }

    private void openCharge() {
        Intent intent = new Intent(this,ChargeActivity.class);
        intent.putExtra("merchantId",merchantId);
        startActivity(intent);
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
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        loadPackages(2);
    }

    /**
     * Example: page 1 of 3 arrives, leaving currentPage 2 and totalPages 3, so page 2 is loaded;
     * after page 3, currentPage is 4 > 3, so this returns false and shows the no-more toast. With
     * a single page, currentPage 2 > 1 also refuses, but without the toast. Returning true starts
     * a load that the handlers close with endLoadingMore.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        if (currentPage == totalPages && currentPage == 1) {
            return false;
        } else if (currentPage > totalPages) {
            if (currentPage > 2) {
                ToastUtils.show(getString(R.string.no_more), Toast.LENGTH_SHORT);
            }
            return false;
        } else {
            loadPackages(3);
            return true;
        }
    }

    @Override
    public void onResult(Request request, int flag) {
        // Called as a request is sent; only requests with a flag other than 1, such as the detail
        // request, get a progress dialog here.
        if (flag == 1) {
            if (requestType == 1) {
                if (requestType == 2) {
                    showProgressDialog(null);
                }
            }
        } else {
            showProgressDialog(null);
        }
    }

    @Override
    public void onResult(Object response, int flag) {
        // Every response object is treated as a BaseBean; code 200 means success and mess carries
        // the JSON payload or an error message.
        BaseBean baseBean = (BaseBean) response;
        String mess = baseBean.mess;
        if (flag == 1) {
            if (baseBean.code == 200) {
                if (requestType == 1) {
                    // Only first loads and refreshes write the cache, so the file holds a single
                    // first-page response; pages appended by load-more are never saved.
                    CommonUtils.writeStringToFile(baseBean.mess, cachePath);
                    dismissProgressDialog();
                    showPackageData(baseBean.mess);
                } else if (requestType == 2) {
                    CommonUtils.writeStringToFile(baseBean.mess, cachePath);
                    refreshLayout.endRefreshing();
                    showPackageData(baseBean.mess);
                } else {
                    // Load-more appends rather than replaces, and advances the paging state the
                    // same way showPackageData does.
                    TotalPackageBean totalPackageBean = JSON.parseObject(baseBean.mess, TotalPackageBean.class);
                    currentPage = totalPackageBean.page.currentPage + 1;
                    totalPages = totalPackageBean.page.pageNum;
                    packages.addAll(totalPackageBean.page.list);
                    adapter.notifyDataSetChanged();
                    refreshLayout.endLoadingMore();
                }
            } else {
                // On a non-200 code a first load or refresh shows the cached first page if the
                // file exists; otherwise the current view is left unchanged.
                if (requestType == 1 || requestType == 2) {
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                        showPackageData(json);
                    }
                }
                if (requestType == 2) {
                    refreshLayout.endRefreshing();
                } else if (requestType == 3) {
                    refreshLayout.endLoadingMore();
                }
                dismissProgressDialog();
            }
        }else if (flag == 4){
            // The dialog shown for the detail request is closed before either outcome is handled.
            dismissProgressDialog();
            if (baseBean.code == 200){
                Logger.log("main","detail::" + mess);
                PackageDetailBean packageDetailBean = JSON.parseObject(mess,PackageDetailBean.class);
                Intent intent = new Intent(this,PackageDetailActivity.class);
                intent.putExtra("detail",packageDetailBean);
                intent.putExtra("merchantId",merchantId);
                startActivity(intent);
            }else{
                ToastUtils.show(mess,Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onResult(int status, int flag) {
        if (flag == 1) {
            if (requestType == 1) {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showPackageData(json);
                } else {
                    showEmptyState(AppUtils.getString(R.string.request_server_error));
                }
                dismissProgressDialog();
            } else if (requestType == 2) {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showPackageData(json);
                }
                refreshLayout.endRefreshing();
            } else {
                // currentPage is left unchanged, so the next load-more gesture asks for the same
                // page again.
                ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
                refreshLayout.endLoadingMore();
            }
        } else {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.request_server_error), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int flag) {
        if (flag == 1) {
            if (requestType == 1) {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showPackageData(json);
                } else {
                    showEmptyState(AppUtils.getString(R.string.net_error));
                }
                dismissProgressDialog();
            } else if (requestType == 2) {
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showPackageData(json);
                }
                refreshLayout.endRefreshing();
            } else {
                ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
                refreshLayout.endLoadingMore();
            }
        } else {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Hides the refresh layout holding the list and shows the tip in its place; showPackageData
     * reverses this once a non-empty page arrives.
     */
    private void showEmptyState(String tip) {
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noDataText.setText(tip);
    }

    private void showPackageData(String mess) {
        // Shared by fresh responses and cached JSON, so the balance text is refreshed from
        // whichever source is shown; the list is cleared first because this always replaces, never
        // appends.
        packages.clear();
        TotalPackageBean totalPackageBean = JSON.parseObject(mess, TotalPackageBean.class);
        moneyText.setText(CommonUtils.formatMoney(String.valueOf(totalPackageBean.money)));
        if (totalPackageBean.page.list.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            // Example: a response with currentPage 1 and pageNum 4 leaves currentPage 2 and
            // totalPages 4, so the next load-more asks for page 2.
            currentPage = totalPackageBean.page.currentPage + 1;
            totalPages = totalPackageBean.page.pageNum;
            packages.addAll(totalPackageBean.page.list);
            adapter.notifyDataSetChanged();
        } else {
            showEmptyState(AppUtils.getString(R.string.package_list_no_record));
        }
    }

}
