/*
 * Shows one merchant's packages of type 2 as a paged list of ten rows per page, with
 * pull-to-refresh, load-more and a cached copy of the last good first page to fall back on. Each
 * request goes through DataLoader with this fragment as callback and carries a flag: 1 first load,
 * 2 refresh, 3 load more, 4 package detail. The onResult overloads switch on that flag to pick the
 * spinner, the refresh-layout indicator and the error handling. currentPage and totalPages are set
 * by showPackages and the load-more branch, and onBGARefreshLayoutBeginLoadingMore reads them. The
 * hosting activity must be a PackageListActivity, because merchantId and the money text are taken
 * from it by cast.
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

import com.alibaba.fastjson.JSON;
import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseFragment;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.packagedetail.PackageDetailBean;
import com.soltera.marshmallow.bean.packagelist.PackageBean;
import com.soltera.marshmallow.bean.packagelist.TotalPackageBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.pay.PackageDetailActivity;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.ui.adapter.PackageAdapter;
import com.soltera.marshmallow.ui.activity.PackageListActivity;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;
import com.soltera.marshmallow.view.widght.refreshlayout.RefreshViewHolder;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Request;

public class FlowPackageFragment extends BaseFragment implements View.OnClickListener, HttpCallback, BGARefreshLayout.BGARefreshLayoutDelegate {

    private ListView packageListView;

    private BGARefreshLayout refreshLayout;

    /**
     * Copied from the hosting PackageListActivity in initData and used in both request URLs, the
     * cache path and the detail intent.
     */
    public int merchantId;

    private TextView noDataText;

    private RelativeLayout noDataLayout;

    private PackageAdapter adapter;

    /**
     * Backing list shared with the adapter: showPackages clears and refills it, load more appends
     * to it.
     */
    private ArrayList<PackageBean> packages = new ArrayList<PackageBean>();

    /**
     * Next page to request, not the page on screen: once the server reports page 2 this becomes 3.
     * It starts at 1 so the load-more check stays idle before the first answer.
     */
    private int currentPage = 1;

    /**
     * Page count the server sends as pageNum; together with currentPage it decides whether load
     * more fires.
     */
    private int totalPages = 1;

    /**
     * Counts onDisplay calls. When a first load fails in transport, the cache is used only while
     * this is at most 1, so later failures only toast and keep the rows already shown.
     */
    public int loadCount = 0;

    /**
     * Per-merchant file built in initData that holds the JSON of the last successful first load.
     */
    private String cacheFilePath = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_flow_package, container, false);
        return view;
    }

    /**
     * Order matters: initData needs the views found by initViews, and initListeners needs the
     * adapter that initData creates.
     */
    @Override
    protected void loadData() {
        initViews(getView());
        initData();
        initListeners();
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        packageListView = (ListView) view.findViewById(R.id.lv_flow_package_list);
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.bga_refershlayout);
        noDataText = (TextView) view.findViewById(R.id.tv_no_data);
        noDataLayout = (RelativeLayout) view.findViewById(R.id.rl_no_data);
    }

    @Override
    protected void initData() {
        super.initData();
        Logger.log("main", "onCreateView............FlowPackageFragment");
        // Throws ClassCastException if the fragment is hosted by any other activity.
        merchantId = ((PackageListActivity) getActivity()).merchantId;
        adapter = new PackageAdapter(packages, getActivity());
        packageListView.setAdapter(adapter);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(AppUtils.getContext(), true));
        refreshLayout.setDelegate(this);
        // With merchantId 12 this is cacheDir directly followed by "12/flowpackage.json"; nothing
        // is inserted between the two parts.
        cacheFilePath = new StringBuilder().append(StoragePaths.cacheDir).append(merchantId).append("/flowpackage.json").toString();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        noDataLayout.setOnClickListener(this);
        // A buy tap on a row goes to requestPackageDetail, whose answer comes back with flag 4.
        adapter.setBuyListener(new PackageAdapter.OnBuyClickListener() {
            @Override
            public void onBuyClick(PackageBean packageBean) {
                requestPackageDetail(packageBean);
            }
        });
    }

    /**
     * Tapping the no-data panel retries as a first load, with the spinner, but does not raise
     * loadCount.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_no_data:
                reloadData();
                break;
        }
    }

    private void reloadData() {
        loadPackages(1);
    }

    @Override
    protected void onHidden() {
        super.onHidden();
    }

    /**
     * Each display counts itself and reloads page 1 as a first load, so the list is fetched again
     * rather than kept.
     */
    @Override
    protected void onDisplay() {
        super.onDisplay();
        loadCount++;
        loadPackages(1);
    }

    // flag: 1 first load, 2 pull to refresh, 3 load more
    public void loadPackages(int flag) {
        // The flag set here is passed back unchanged to every onResult call and selects the branch
        // that handles the answer.
        RequestBuilder builder = RequestBuilder.create(getActivity());
        int page = currentPage;
        // Only load more (flag 3) sends currentPage. First load and refresh ask for page 1 and
        // leave currentPage to the answer, so a failed one keeps it with the rows.
        if (flag == 1 || flag == 2) {
            page = 1;
        }
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);
        // Example: no cached config, page 1 and merchantId 12 give
        // "/app/terminal/buyPackages?page=1&num=10&merchantId=12&type=2"; with a config the
        // cloudbilling domain goes in front. num fixes ten rows per page.
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/app/terminal/buyPackages")
                    .append("?page=")
                    .append(page)
                    .append("&num=")
                    .append("10")
                    .append("&merchantId=")
                    .append(merchantId)
                    .append("&type=")
                    .append(2);
        } else {
            sb.append(configBean.domain.cloudbilling)
                    .append("/app/terminal/buyPackages")
                    .append("?page=")
                    .append(page)
                    .append("&num=")
                    .append("10")
                    .append("&merchantId=")
                    .append(merchantId)
                    .append("&type=")
                    .append(2);
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Posts packageId and merchantId to the details endpoint, prefixed the same way from the
     * cached config, with flag 4 so a spinner shows before sending and the detail screen opens on
     * success.
     */
    private void requestPackageDetail(PackageBean packageBean) {
        RequestBuilder builder = RequestBuilder.create(getActivity());
        builder.setFlag(4).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/api/packages/details");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/api/packages/details");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString())
                .addParam("packageId", packageBean.id)
                .addParam("merchantId", String.valueOf(merchantId));
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * Replaces the list with one page parsed from JSON and writes the formatted money value into
     * the activity's moneyText. First load, refresh and the cache fallback all land here.
     */
    private void showPackages(String mess) {
        // Cleared before parsing, so a refresh replaces the rows instead of adding to them.
        packages.clear();
        TotalPackageBean totalPackageBean = JSON.parseObject(mess, TotalPackageBean.class);
        ((PackageListActivity) getActivity()).moneyText.setText(CommonUtils.formatMoney(String.valueOf(totalPackageBean.money)));
        // An empty page shows the no-records tip in place of the list and leaves currentPage and
        // totalPages as they were.
        if (totalPackageBean.page.list.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            // Server page 1 gives currentPage 2, so the next load more asks for page 2.
            currentPage = totalPackageBean.page.currentPage + 1;
            totalPages = totalPackageBean.page.pageNum;
            packages.addAll(totalPackageBean.page.list);
            adapter.notifyDataSetChanged();
        } else {
            showTip(AppUtils.getString(R.string.package_list_no_record));
        }
    }

    /**
     * Called before a request is sent. Only first load and detail show the progress dialog;
     * refresh and load more use the refresh layout's own indicator.
     */
    @Override
    public void onResult(Request request, int flag) {
        if (flag == 1 || flag == 4) {
            showProgressDialog(null);
        }
    }

    /**
     * Handles an answer from the server: code 200 means success, and mess holds either the JSON
     * body or the error text.
     */
    @Override
    public void onResult(Object response, int flag) {
        BaseBean baseBean = (BaseBean) response;
        String mess = baseBean.mess;

        if (flag == 1) {
            dismissProgressDialog();

            Logger.log("main", ":" + ":" + mess);

            // A good first page is written to the cache before display, so that a later failed
            // first load can still show it.
            if (baseBean.code == 200) {
                CommonUtils.writeStringToFile(mess, cacheFilePath);
                showPackages(mess);
            } else {
                // On a server error the cached page is shown if the file exists, otherwise the
                // server's message appears in the no-data panel.
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showPackages(json);
                } else {
                    showTip(baseBean.mess);
                }
            }
        } else if (flag == 2) {
            // The indicator is stopped whatever the outcome; a refresh error replaces the list
            // with the tip panel.
            refreshLayout.endRefreshing();
            if (baseBean.code == 200) {
                showPackages(mess);
            } else {
                showTip(mess);
            }
        } else if (flag == 3) {
            // Load more appends without clearing and leaves the money text alone; on an error the
            // rows stay and only a toast shows.
            refreshLayout.endLoadingMore();
            if (baseBean.code == 200) {
                TotalPackageBean totalPackageBean = JSON.parseObject(mess, TotalPackageBean.class);
                currentPage = totalPackageBean.page.currentPage + 1;
                totalPages = totalPackageBean.page.pageNum;
                packages.addAll(totalPackageBean.page.list);
                adapter.notifyDataSetChanged();
            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 4) {
            dismissProgressDialog();
            if (baseBean.code == 200) {
                Logger.log("main", "detail::" + mess);
                // The parsed detail and merchantId go to PackageDetailActivity as the extras
                // "detail" and "merchantId".
                PackageDetailBean packageDetailBean = JSON.parseObject(mess, PackageDetailBean.class);
                Intent intent = new Intent(getActivity(), PackageDetailActivity.class);
                intent.putExtra("detail", packageDetailBean);
                intent.putExtra("merchantId", merchantId);
                startActivity(intent);
            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Called when a request fails with a status. Each branch first ends the spinner or refresh
     * indicator that its flag started.
     */
    @Override
    public void onResult(int status, int flag) {
        if (flag == 1) {
            dismissProgressDialog();
            // Only while loadCount is 0 or 1 does a failed first load fall back to the cache or
            // the tip panel; after that it only toasts.
            if (loadCount <= 1) {
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showPackages(json);
                } else {
                    showTip(AppUtils.getString(R.string.data_load_fail));
                }
            } else {
                ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            refreshLayout.endRefreshing();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
        } else if (flag == 3) {
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
        } else {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int flag) {
        // This follows the same rules as onResult(int, int), but shows the network-error text.
        if (flag == 1) {
            dismissProgressDialog();
            if (loadCount <= 1) {
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showPackages(json);
                } else {
                    showTip(AppUtils.getString(R.string.net_error));
                }
            } else {
                ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            refreshLayout.endRefreshing();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        } else if (flag == 3) {
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        } else {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * Hides the whole refresh layout, so pull-to-refresh and load more are unreachable until a
     * later load shows rows again.
     */
    private void showTip(String tip) {
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noDataText.setText(tip);
    }

    /**
     * Pull-to-refresh always asks for page 1 with flag 2.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        loadPackages(2);
    }

    /**
     * Returns true only when a load-more request was sent. With totalPages 3: after page 1
     * currentPage is 2, so page 2 loads; after page 3 it is 4, past the end, so the no-more toast
     * shows. With a single page, currentPage 2 exceeds totalPages 1, but the toast is skipped
     * because 2 is not above 2.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        boolean loadStarted = false;
        // False only when both are 1, which is the state before any page has been shown.
        if (currentPage != totalPages || currentPage != 1) {
            if (currentPage > totalPages) {
                if (currentPage > 2) {
                    ToastUtils.show(getString(R.string.no_more), Toast.LENGTH_SHORT);
                }
            } else {
                loadPackages(3);
                loadStarted = true;
            }
        }
        return loadStarted;
    }
}
