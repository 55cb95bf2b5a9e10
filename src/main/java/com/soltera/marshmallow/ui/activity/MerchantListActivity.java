/*
 * Shows a paged list of merchants, ten per request, and opens MerchantDetailActivity with the
 * tapped merchant's id and name. Each request carries a flag, and the HttpCallback results are
 * routed by it: 1 is a full load with a progress dialog, started on every resume and by tapping
 * the no-data layout; 2 is a pull-to-refresh; 3 appends the next page when the refresh layout asks
 * for more. A successful full load is written to a cache file, which is read back when an early
 * full load fails. pageIndex and pageCount are taken from each parsed response and decide whether
 * more pages are requested.
 */
package com.soltera.marshmallow.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.merchantlist.MerchantBean;
import com.soltera.marshmallow.bean.merchantlist.TotalMerchantBean;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.ui.adapter.MerchantAdapter;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;
import com.soltera.marshmallow.view.widght.refreshlayout.RefreshViewHolder;

import java.io.File;
import java.util.ArrayList;

import okhttp3.Request;

/**
 * 类名称： MerchantListActivity
 *
 * 类描述： 商户列表
 *
 */
public class MerchantListActivity extends BaseActivity implements HttpCallback , BGARefreshLayout.BGARefreshLayoutDelegate {

    private ListView                    listView;
    private BGARefreshLayout            refreshLayout;
    private TextView                    tipView;
    private RelativeLayout              noDataLayout;
    private MerchantAdapter             adapter;
    /**
     * Passed to the adapter in initData and changed in place before each notifyDataSetChanged
     * call, so the click listener's items.get(position) matches the rows shown.
     */
    private ArrayList<MerchantBean>     items                              = new ArrayList<>();
    /**
     * This is the next page to request, not the page on screen. It becomes currentPage + 1 after
     * each successful parse.
     */
    private int                         pageIndex                          = 1;
    /**
     * Total page count from the last parsed response (page.pageNum). Load-more compares pageIndex
     * against it to decide whether to send a request.
     */
    private int                         pageCount                          = 1;
    /**
     * Counts flag-1 requests only. onResult(int, int) and onResult(int) fall back to the cache file only while
     * this is at most 1. Later full loads, including taps on the no-data layout, just show a
     * toast.
     */
    public int                          loadCount                          = 0;
    /**
     * Set in initData to merchantlist.json under StoragePaths.cacheDir. It holds the body of the
     * last full load that returned code 200.
     */
    private String                      cachePath                          = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_list);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        listView = (ListView) findViewById(R.id.lv_merchant_list);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refershlayout);
        tipView = (TextView) findViewById(R.id.tv_no_data);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A full load runs on every resume, including the first one after onCreate and each return
        // to this screen, so loadCount grows with each visit.
        loadData(1);
    }


    @Override
    protected void initData() {
        super.initData();

        centerTitleText.setText(AppUtils.getString(R.string.merchant_list_title));
        adapter = new MerchantAdapter(items, this);
        listView.setAdapter(adapter);

        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(getApplicationContext(), true));
        refreshLayout.setDelegate(this);

        cachePath = StoragePaths.cacheDir + "/merchantlist.json";
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();

        noDataLayout.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MerchantBean bean = items.get(position);
                // Only the id and the name travel to the detail screen, under the keys merchantId
                // and name.
                Intent intent= new Intent(MerchantListActivity.this,MerchantDetailActivity.class);
                intent.putExtra("merchantId",bean.merchantId);
                intent.putExtra("name",bean.name);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.rl_no_data:
                reload();
                break;
        }
    }

    private void reload() {
        loadData(1);
    }

    private void loadData(int flag) {
        RequestBuilder builder = RequestBuilder.create(this)
                .setFlag(flag)
                .setType(InfoType.GET_REQUEST);

        // Only full loads are counted, so refreshes and page loads never push loadCount past the
        // cache-fallback limit.
        if (flag == 1) {
            loadCount++;
        }
        // A full load and a refresh both ask for page 1. Flag 3 asks for the index computed from the
        // last response, which a failed load leaves as it was.
        int page = flag == 1 || flag == 2 ? 1 : pageIndex;

        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // Without a cached config the URL is only the path and query, with no domain in front.
        // Otherwise the cloudbilling domain is prepended. num is always 10, so flag 3 with
        // pageIndex 2 asks for .../app/terminal/merchants?page=2&num=10.
        if (configBean == null) {
            sb.append("/app/terminal/merchants")
                    .append("?page=")
                    .append(page)
                    .append("&num=")
                    .append("10");
        } else {
            sb.append(configBean.domain.cloudbilling)
                    .append("/app/terminal/merchants")
                    .append("?page=")
                    .append(page)
                    .append("&num=")
                    .append("10");
        }

        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());

        // This activity is passed as the callback, so the result comes back to one of the onResult
        // overloads below with the flag set above.
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    private void showList(String mess) {
        // The list is replaced, not appended, because both full loads and refreshes start again
        // from page 1.
        items.clear();
        TotalMerchantBean totalMerchantBean = JSON.parseObject(mess, TotalMerchantBean.class);

        if (totalMerchantBean.page.list.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);

            // A response with currentPage 1 and pageNum 3 leaves pageIndex 2 and pageCount 3, so
            // the next load-more requests page 2.
            pageIndex = totalMerchantBean.page.currentPage + 1;
            pageCount = totalMerchantBean.page.pageNum;
            items.addAll(totalMerchantBean.page.list);

            adapter.notifyDataSetChanged();
        } else {
            showTip(AppUtils.getString(R.string.merchant_list_no_record));
        }
    }

    /**
     * Only full loads show a progress dialog. Refreshes and page loads use the refresh layout's
     * own indicator, which the result handlers end.
     */
    @Override
    public void onResult(Request request, int flag) {
        if (flag == 1) {
            showProgressDialog(null);
        }
    }

    /**
     * Handles a parsed reply, where code 200 means success and any other code carries its text in
     * mess. Unlike the failure overloads, a non-200 full load falls back to the cache whatever
     * loadCount is.
     */
    @Override
    public void onResult(Object response, int flag) {

        BaseBean baseBean = (BaseBean) response;
        String mess = baseBean.mess;

        // Every flag-1 branch dismisses the dialog opened in onResult(Request, int).
        if (flag == 1) {
            dismissProgressDialog();
            Logger.log("main", "::" + mess);
            if (baseBean.code == 200) {
                // The raw body is saved before it is shown, so the file always holds the latest
                // successful full load.
                CommonUtils.writeStringToFile(mess, cachePath);
                showList(mess);
            } else {
                //从缓存加载数据
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showList(json);
                } else {
                    showTip(baseBean.mess);
                }
            }
        } else if (flag == 2) {
            refreshLayout.endRefreshing();
            if (baseBean.code == 200) {
                showList(mess);
            } else {
                showTip(mess);
            }
        } else {
            refreshLayout.endLoadingMore();

            if (baseBean.code == 200) {
                TotalMerchantBean totalMerchantBean = JSON.parseObject(mess, TotalMerchantBean.class);

                // Unlike showList, this moves pageIndex forward even when the page comes back
                // empty.
                pageIndex = totalMerchantBean.page.currentPage + 1;
                pageCount = totalMerchantBean.page.pageNum;
                items.addAll(totalMerchantBean.page.list);
                adapter.notifyDataSetChanged();
            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Handles a failure that comes with a status. For a full load the cache is tried only while
     * loadCount is at most 1; after that the current list stays and a toast is shown.
     */
    @Override
    public void onResult(int status, int flag) {
        if (flag == 1) {
            dismissProgressDialog();
            if (loadCount <= 1) {
                //从缓存加载数据
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showList(json);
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
        }
    }

    /**
     * Same routing as onResult(int, int), but with the net_error text in place of data_load_fail.
     */
    @Override
    public void onResult(int flag) {
        if (flag == 1) {
            dismissProgressDialog();
            if (loadCount <= 1) {
                //从缓存加载数据
                File cacheFile = new File(cachePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    showList(json);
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
        }
    }

    /**
     * Hides the whole refresh layout, list included, and shows the no-data layout with the given
     * text. Tapping that layout calls reload().
     */
    private void showTip(String tip) {
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        tipView.setText(tip);

    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        loadData(2);
    }

    /**
     * Returns true only when a flag-3 request was sent. For example, pageIndex 2 with pageCount 3
     * loads page 2; pageIndex 4 with pageCount 3 shows "no more"; pageIndex 2 with pageCount 1
     * returns false silently.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        boolean result = false;
        // Both values are 1 only before any page has been parsed, or after a response with
        // currentPage 0 and pageNum 1. In that case nothing is requested.
        if (pageIndex == pageCount && pageIndex == 1) {

        } else {
            if (pageIndex <= pageCount) {
                loadData(3);
                result = true;
            } else {
                // pageIndex 2 past pageCount 1 is a single-page list and gets no toast. Only from
                // pageIndex 3 onward is "no more" shown.
                if (pageIndex > 2) {
                    ToastUtils.show(getString(R.string.no_more), Toast.LENGTH_SHORT);
                }
            }
        }
        return result;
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
}
