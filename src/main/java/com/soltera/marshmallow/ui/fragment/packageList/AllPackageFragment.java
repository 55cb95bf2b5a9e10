/*
 * Loads a merchant's packages page by page through DataLoader, lists them through PackageAdapter,
 * and turns a buy tap into a detail request that opens PackageDetailActivity. Each request carries
 * a flag, and the four HttpCallback onResult overloads branch on that same flag to close the
 * matching dialog or refresh indicator and update the view. The packages list, currentPage and
 * pageCount are shared by showPackages, the load-more reply and
 * onBGARefreshLayoutBeginLoadingMore. A successful flag 1 reply is written to a per-merchant file,
 * which later flag 1 failures read back. onCreateView must run initViews, initData and
 * initListeners in that order, since each needs what the one before set.
 */
package com.soltera.marshmallow.ui.fragment.packageList;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseFragment;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.packagedetail.PackageDetailBean;
import com.soltera.marshmallow.bean.packagelist.PackageBean;
import com.soltera.marshmallow.bean.packagelist.TotalPackageBean;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.pay.PackageDetailActivity;
import com.soltera.marshmallow.ui.adapter.PackageAdapter;
import com.soltera.marshmallow.ui.activity.PackageListActivity;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;
import com.soltera.marshmallow.view.widght.refreshlayout.RefreshViewHolder;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Request;

/**
 * Shows the merchant's package list, 10 packages per request. The request flag routes every
 * callback: 1 is a full load with a progress dialog and the file cache, 2 comes from
 * onBGARefreshLayoutBeginRefreshing and reloads page 1 without a dialog, 3 comes from
 * onBGARefreshLayoutBeginLoadingMore and appends the next page, and 4 fetches one package's
 * details.
 */
public class AllPackageFragment extends BaseFragment implements View.OnClickListener,HttpCallback,BGARefreshLayout.BGARefreshLayoutDelegate{

    private ListView packageListView;
    private BGARefreshLayout refreshLayout;

    private TextView noDataText;
    private RelativeLayout noDataLayout;


    /**
     * Built in initData over the packages list; its buy callback starts the detail request.
     */
    private PackageAdapter adapter;
    public int merchantId;
    /**
     * Rows on screen: showPackages clears and refills it, a flag 3 success appends to it, and each
     * change is followed by adapter.notifyDataSetChanged.
     */
    private ArrayList<PackageBean> packages=new ArrayList<>();
    /**
     * Next page to ask for on load-more: set to the server's currentPage plus one after each
     * successful list reply, so it runs one ahead of the page just shown.
     */
    private int currentPage=1;
    /**
     * The server's pageNum from the last successful list reply, compared with currentPage to
     * decide whether load-more may ask for another page. Both start at 1, so load-more is refused
     * until a list arrives.
     */
    private int pageCount=1;

    /**
     * Incremented on each onDisplay; flag 1 failures fall back to the file cache only while it is
     * at most 1, that is on the first display, and afterwards only toast so the rows already shown
     * stay.
     */
    public int loadCount=0;//加载次数

    /**
     * Set in initData; for merchantId 42 it is StoragePaths.cacheDir followed by
     * 42/allpackage.json.
     */
    private String cachePath=null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_all_package,container,false);
        // Order matters: initData reads the views found by initViews, and initListeners uses the
        // adapter made in initData.
        initViews(view);
        initData();

        initListeners();

        return view;
    }

    /**
     * Left empty: setup happens in onCreateView and the first request starts from onDisplay.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        packageListView= (ListView) v.findViewById(R.id.lv_all_package_list);
        refreshLayout= (BGARefreshLayout) v.findViewById(R.id.bga_refershlayout);
        noDataText= (TextView) v.findViewById(R.id.tv_no_data);
        noDataLayout=(RelativeLayout)v.findViewById(R.id.rl_no_data);
    }

    @Override
    protected void initData() {
        super.initData();
        Logger.log("main","onCreateView............AllPackageFragment");
        // Casts the host to PackageListActivity, so the fragment only works inside that activity;
        // merchantId goes into every URL, the cache path and the detail intent.
        merchantId=((PackageListActivity)getActivity()).merchantId;
        adapter=new PackageAdapter(packages,getActivity());
        packageListView.setAdapter(adapter);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(AppUtils.getContext(), true));
        refreshLayout.setDelegate(this);

        cachePath=StoragePaths.cacheDir+merchantId+"/allpackage.json";
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        noDataLayout.setOnClickListener(this);
        // A buy tap fetches that package's details first; the detail screen opens only from the
        // flag 4 success branch.
        adapter.setBuyListener(new PackageAdapter.OnBuyClickListener() {
            @Override
            public void onBuyClick(PackageBean bean) {
                 requestPackageDetail(bean);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Only the no-data panel is registered here; tapping it retries as a full flag 1 load,
        // with the progress dialog and the cache fallback.
        switch (v.getId()){
            case R.id.rl_no_data:
                retryLoad();
                break;
        }
    }

    private void retryLoad(){
        requestPackages(1);
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }



    @Override
    protected void onDisplay() {
        super.onDisplay();
        loadCount++;
        // Each display reloads page 1 with flag 1, replacing the rows on success.
        requestPackages(1);

    }

    /**
     * 请求套餐列表
     */
    public void requestPackages(int flag){
            // Flags 1 and 2 ask for page 1. Flag 3 sends currentPage as the last successful
            // page left it; a failed reload leaves it with the rows. Without a config the URL is
            // only the path, with no host.
            RequestBuilder rb=RequestBuilder.create(getActivity());
            int page=currentPage;
            if(flag==1||flag==2){
                page=1;
            }
            rb.setFlag(flag).setType(InfoType.GET_REQUEST);
            StringBuilder sb=new StringBuilder();
        // The num=10 in the query fixes the page size used by all paging.
        ConfigBean config= ConfigCache.get();
            if(config==null){
                sb.append("/app/terminal/buyPackages").append("?page=").append(page).append("&num=").append("10").append("&merchantId=").append(merchantId);

            }else{
                // Example: page 2 for merchant 42 gives the cloudbilling domain followed by
                // /app/terminal/buyPackages?page=2&num=10&merchantId=42.
                sb.append(config.domain.cloudbilling).append("/app/terminal/buyPackages").append("?page=").append(page).append("&num=").append("10").append("&merchantId=").append(merchantId);
            }
            Logger.log("main",sb.toString());
            rb.setUrl(sb.toString());
            // The reply comes back to this fragment's onResult overloads carrying the same flag.
            DataLoader loader=new DataLoader(this,rb.build());
            loader.load();

    }


    /**
     * 请求套餐详情
     * @param bean
     */
    private void requestPackageDetail(PackageBean bean){
        RequestBuilder rb=RequestBuilder.create(getActivity());
        // Flag 4 routes the reply to the detail branch; package id and merchant go as POST
        // parameters, not in the URL.
        rb.setFlag(4).setType(InfoType.POST_REQUEST);
        StringBuilder sb=new StringBuilder();
        ConfigBean config= ConfigCache.get();
        if(config==null){
            sb.append("/api/packages/details");
        }else{
            sb.append(config.domain.cloudbilling).append("/api/packages/details");

        }
        Logger.log("main",sb.toString());
        rb.setUrl(sb.toString()).addParam("packageId",bean.id).addParam("merchantId",String.valueOf(merchantId));
        DataLoader loader=new DataLoader(this,rb.build());
        loader.load();
    }

    /**
     * Replaces the rows with one parsed list reply: clears them, puts the reply's money total into
     * the host activity's moneyText, then shows either the list or the no-record panel.
     */
    private void showPackages(String json){
        // Clearing first makes a reload replace rows rather than add to them.
        packages.clear();
        TotalPackageBean bean=JSON.parseObject(json,TotalPackageBean.class);
        ((PackageListActivity)getActivity()).moneyText.setText(CommonUtils.formatMoney(String.valueOf(bean.money)));
        // An empty list takes the no-record branch and leaves currentPage and pageCount as they
        // were.
        if(bean.page.list.size()>0){
            refreshLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            // Example: the server reports currentPage 1 and pageNum 3, so currentPage becomes 2
            // and pageCount 3, and the next load-more asks for page 2.
            currentPage=bean.page.currentPage+1;
            pageCount=bean.page.pageNum;
            packages.addAll(bean.page.list);
            adapter.notifyDataSetChanged();
        }else{
            showNoData(AppUtils.getString(R.string.package_list_no_record));
        }

    }

    @Override
    public void onResult(Request request, int flag) {
        if (flag == 1 || flag == 4) {
            showProgressDialog(null);
        }
    }

    @Override
    public void onResult(Object object, int flag) {
        BaseBean bean= (BaseBean) object;
        String mess=bean.mess;
        if(flag==1){//首次加载数据
            dismissProgressDialog();
            Logger.log("main","::"+mess);
            if(bean.code==200){
                // The cache is written before display, so a failed later flag 1 request can replay
                // this exact body.
                CommonUtils.writeStringToFile(mess,cachePath);
                showPackages(mess);
            }else{
                // A non-200 reply still prefers cached rows; without a cache file the server's
                // message fills the no-data panel.
                File file=new File(cachePath);
                if(file.exists()){
                    String json=CommonUtils.readFileToString(file,"utf-8");
                    showPackages(json);
                }else{
                    showNoData(bean.mess);
                }

            }
        }else if(flag == 2){
            // On a non-200 reply the list is hidden behind the no-data panel, while the rows
            // themselves stay in packages.
            refreshLayout.endRefreshing();
            if(bean.code==200){
              showPackages(mess);
            }else{
                showNoData(mess);
            }

        }else if(flag==3){//上拉加载数据
           // Load-more appends without clearing and advances paging as showPackages does; a
           // failure only toasts and leaves currentPage, so the same page is asked for again.
           refreshLayout.endLoadingMore();
            if(bean.code==200){
                TotalPackageBean pageBean=JSON.parseObject(mess,TotalPackageBean.class);
                // Example: a reply for page 3 of pageNum 3 sets currentPage to 4, which exceeds
                // pageCount and stops further load-more.
                currentPage=pageBean.page.currentPage+1;
                pageCount=pageBean.page.pageNum;
                packages.addAll(pageBean.page.list);
                adapter.notifyDataSetChanged();

            }else{
                ToastUtils.show(mess,Toast.LENGTH_LONG);
            }
        }else if(flag==4){//请求套餐详情
            dismissProgressDialog();
            if(bean.code==200){
                Logger.log("main","detail::"+mess);
                // The parsed detail and merchantId reach PackageDetailActivity as intent extras
                // named detail and merchantId.
                PackageDetailBean detailBean=JSON.parseObject(mess,PackageDetailBean.class);
                Intent intent=new Intent(getActivity(), PackageDetailActivity.class);
                intent.putExtra("detail",detailBean);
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
            dismissProgressDialog();
            if(loadCount<=1){
                File file=new File(cachePath);
                if(file.exists()){
                    String json=CommonUtils.readFileToString(file,"utf-8");
                    showPackages(json);
                }else{
                    showNoData(AppUtils.getString(R.string.data_load_fail));
                }
            }else{
                ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
            }

        }else if(flag==2){
            refreshLayout.endRefreshing();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);

        }else if(flag==3){
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);

        }else{
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);

        }
    }

    @Override
    public void onResult(int flag) {
        if (flag == 1) {
            dismissProgressDialog();
            if(loadCount<=1){
                File file=new File(cachePath);
                if(file.exists()){
                    String json=CommonUtils.readFileToString(file,"utf-8");
                    showPackages(json);
                }else{
                    showNoData(AppUtils.getString(R.string.net_error));
                }
            }else{
                ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
            }
        }else if(flag==2){
            refreshLayout.endRefreshing();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);

        }else if(flag==3){
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);

        }else{
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * The no-data panel replaces the whole refresh layout, so pull gestures are out of reach until
     * a tap on the panel or the next display reloads.
     */
    private void showNoData(String text){
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noDataText.setText(text);
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
        // Pull-down always reloads page 1 with flag 2: no dialog and no cache.
        requestPackages(2);
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
        // True at the start values, before any list reply has arrived.
        if(currentPage==pageCount&&currentPage==1){
            return false;
        }else if(currentPage>pageCount){
            if(currentPage>2){
                ToastUtils.show(getString(R.string.no_more), Toast.LENGTH_SHORT);
            }
            return false;
        }
        // Returning true after the request pairs with endLoadingMore in the flag 3 branches of the
        // callbacks.
        requestPackages(3);
        return true;
    }
}
