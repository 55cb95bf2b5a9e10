/*
 * Shows a merchant's effective packages in a paged list, and from that list sends the package,
 * auto-use, device-binding and authentication requests. Each request is built with RequestBuilder,
 * tagged with an integer flag and run by DataLoader with this activity as callback. The four
 * onResult overloads then branch on that flag for request start, reply, server failure and no
 * network. Pages are requested ten at a time, and currentPage and totalPages drive pull-to-refresh
 * and load-more. Every first-page reply with code 200 is written to a per-merchant JSON file,
 * which is read back on a non-200 first-page reply or on a first-page failure while resumeCount is
 * at most 1. Authentication replies chain further requests or dialogs by response code, and each
 * URL is prefixed with the cloudbilling domain (or blist for flag 8888) when ConfigCache holds a
 * config, else left as a bare path.
 */
package com.soltera.marshmallow.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.effectpackge.EffectPackageBean;
import com.soltera.marshmallow.bean.effectpackge.TotalEffectPackageBean;
import com.soltera.marshmallow.bean.effectpackge.maclist.MacBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.ui.adapter.EffectPackageAdapter;
import com.soltera.marshmallow.ui.adapter.MacListAdapter;
import com.soltera.marshmallow.user.BindCardIdActivity;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.dialog.AuthenticateDialog;
import com.soltera.marshmallow.view.dialog.MacListDialog;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;
import com.soltera.marshmallow.view.widght.refreshlayout.RefreshViewHolder;
import com.net.http.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * Screen that lists the user's effective packages for one merchant. Each request carries an
 * integer flag, and onResult(Request, int), onResult(Object, int), onResult(int, int) and onResult(int) branch on that flag. Flags
 * 1 to 3 load package pages, 4 orders a package, 5 toggles auto use, 7 to 9 and 8888 handle
 * authentication, 10 loads the bound MAC list and 11 submits an unbind application.
 */
public class EffectivePackageActivity extends BaseActivity implements HttpCallback, BGARefreshLayout.BGARefreshLayoutDelegate {

    private TextView packageNumText, continueBuyView;
    private ImageView autoUseIcon, autoTipIcon, autoCircleIcon;
    private ListView packageListView;
    private BGARefreshLayout refreshLayout;
    private TextView noDataText;
    private RelativeLayout noDataLayout;
    private EffectPackageAdapter packageAdapter;
    private ArrayList<EffectPackageBean> packageList = new ArrayList<>();
    /**
     * Next page for load-more to request. After each non-empty page it is set to the server's
     * currentPage plus one, so after page 1 it holds 2.
     */
    private int currentPage = 1;
    /**
     * Page count reported by the server as pageNum, compared with currentPage in
     * onBGARefreshLayoutBeginLoadingMore to decide whether another page exists.
     */
    private int totalPages = 1;
    /**
     * Read from the "merchantId" intent extra, or -1 when the extra is absent. It is sent with
     * package, order, bind and unbind requests and is part of the cache path.
     */
    private int merchantId;
    /**
     * Local copy of the auto-use switch, where 1 means on. toggleAutoPackage sends its opposite,
     * and only a 200 reply for flag 5 flips it.
     */
    private int autoPackageState;
    private UserBean userInfo;
    private MacListAdapter macListAdapter;
    private MacListDialog macListDialog;
    /**
     * Backs macListAdapter. A flag-10 reply replaces its contents, and the expand and collapse
     * actions edit it in place.
     */
    private ArrayList<MacBean> macList = new ArrayList<>();
    /**
     * Counts onResume calls. The flag-1 failure handlers read the cache file only while this is at
     * most 1; later failures just toast and keep the rows already shown.
     */
    public int resumeCount = 0;
    /**
     * Per-merchant file holding the last successful first page. It is built in initData, e.g.
     * merchant 12 gives cacheDir + "12/effectpackage.json".
     */
    private String cacheFilePath = null;
    /**
     * Package whose bound devices are being managed. It is set in onDeviceBind and read by
     * submitApplication and by the flag-11 reply, so an unbind needs a prior onDeviceBind.
     */
    private EffectPackageBean selectedPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_package);
        // The views must be found before initData uses them. setTitleClickListeners runs last
        // because it attaches listeners to the adapters that initData creates.
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        //外部布局
        packageNumText = (TextView) findViewById(R.id.tv_effect_package_num);
        continueBuyView = (TextView) findViewById(R.id.tv_effect_package_continue_buy);
        autoUseIcon = (ImageView) findViewById(R.id.iv_effect_package_auto_use_package);
        autoTipIcon = (ImageView) findViewById(R.id.iv_auto_package_tip_icon);
        autoCircleIcon = (ImageView) findViewById(R.id.iv_auto_package_circle_icon);
        packageListView = (ListView) findViewById(R.id.lv_effect_package_list);
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refershlayout);
        //没有网络或者请求失败或者没有数据之类的
        noDataText = (TextView) findViewById(R.id.tv_no_data);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //加载数据
        requestPackages(1);
        // The first page is requested on every resume, so returning from PackageListActivity or
        // BindCardIdActivity reloads it. The count rises only after the request has been issued.
        resumeCount++;
    }

    @Override
    protected void initData() {
        super.initData();
        centerTitleText.setText(AppUtils.getString(R.string.effect_package_title));
        //获取用户信息数据
        userInfo = UserInfoCache.get();
        // An autoPackage of 1 selects the open icons; any other value is shown as off.
        if (userInfo.autoPackage == 1) {
            autoUseIcon.setImageResource(R.mipmap.open_auto_use_package);
            autoCircleIcon.setImageResource(R.mipmap.auto_package_circle_open_icon);
        } else {
            autoUseIcon.setImageResource(R.mipmap.close_auto_use_package);
            autoCircleIcon.setImageResource(R.mipmap.auto_package_circle_close_icon);
        }
        autoPackageState = userInfo.autoPackage;
        // Without the extra the id is -1, and that value still goes into the request URLs and the
        // cache path.
        merchantId = getIntent().getIntExtra("merchantId", -1);
        packageAdapter = new EffectPackageAdapter(packageList, this);
        packageListView.setAdapter(packageAdapter);
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(getApplicationContext(), true));
        refreshLayout.setDelegate(this);
        //内置缓存
        cacheFilePath = StoragePaths.cacheDir + merchantId + "/effectpackage.json";
        macListAdapter = new MacListAdapter(this, macList);
        // The dialog is built once and reused; flag-10 replies only refill the list behind it.
        macListDialog = new MacListDialog(this).build();
        macListDialog.setTitle(getString(R.string.dialog_mac_list_title));
        macListDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The dialog's list view shares macListAdapter, so changing macList and notifying the
        // adapter updates the dialog even while it is open.
        macListDialog.listView.setAdapter(macListAdapter);
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        // The no-data layout is clickable so that it can retry the load. All four views route to
        // onClick below.
        noDataLayout.setOnClickListener(this);
        continueBuyView.setOnClickListener(this);
        autoTipIcon.setOnClickListener(this);
        autoUseIcon.setOnClickListener(this);
        // Row actions from the adapter. First use orders the package (flag 4), use starts the
        // authentication chain at flag 7, and device bind stores the package and loads its MAC
        // list (flag 10).
        packageAdapter.setListener(new EffectPackageAdapter.OnEffectPackageListener() {
            @Override
            public void onFirstUse(EffectPackageBean bean, int position) {
                orderPackage(bean);
            }

            @Override
            public void onUse(EffectPackageBean bean, int position) {
                requestAuthStatus();
            }

            @Override
            public void onDeviceBind(EffectPackageBean bean, int position) {
                selectedPackage = bean;
                bindDevices(bean);
            }
        });
        macListAdapter.setListener(new MacListAdapter.OnMacActionListener() {
            @Override
            public void onUnbindRequest(MacBean bean, int position) {
                //只展开当前点击的一项
                for (MacBean macBean : macList) {
                    // Every item is collapsed first, so at most one row stays expanded.
                    macBean.isOpenExpend = false;
                }
                // The clicked bean is toggled and put back at the same index, so the list keeps
                // its order.
                macList.remove(position);
                bean.isOpenExpend = !bean.isOpenExpend;
                macList.add(position, bean);
                macListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onUnbindConfirm(MacBean bean, String remark, int position) {
                //解绑
                submitApplication(bean, remark);
            }

            @Override
            public void onUnbindCancel(MacBean bean, int position) {
                //取消
                macList.remove(position);
                // Only the cancelled row is collapsed; the other rows keep their state.
                bean.isOpenExpend = false;
                macList.add(position, bean);
                macListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 提交申请解绑
     *
     * @param macBean 当前选中的数据
     * @param remark  备注
     */
    private void submitApplication(MacBean macBean, String remark) {
        // An empty or null identify ends here with a toast, so no request is sent and no flag-11
        // reply follows.
        if (TextUtils.isEmpty(macBean.identify)) {
            ToastUtils.show(AppUtils.getString(R.string.dialog_mac_list_unbind_null), Toast.LENGTH_LONG);
        } else {
            RequestBuilder builder = RequestBuilder.create(this);
            builder.setFlag(11).setType(InfoType.POST_REQUEST);
            StringBuilder url = new StringBuilder();
            ConfigBean config = ConfigCache.get();
            if (config == null) {
                // The package name and remark go into the query string, encoded. The identify,
                // merchant and package id are sent as request params.
                url.append("/app/terminal/commitApplication").append("?packageRname=").append(Uri.encode(selectedPackage.name)).append("&remarks=").append(Uri.encode(remark));
            } else {
                url.append(config.domain.cloudbilling).append("/app/terminal/commitApplication")
                        .append("?packageRname=").append(Uri.encode(selectedPackage.name)).append("&remarks=").append(Uri.encode(remark));
            }
            Logger.log("main", url.toString());
            builder.setUrl(url.toString())
                    .addParam("identify", macBean.identify)
                    .addParam("merchantId", String.valueOf(merchantId))
                    .addParam("packageRid", String.valueOf(selectedPackage.rid));
            DataLoader loader = new DataLoader(this, builder.build());
            loader.load();
        }
    }

    /**
     * Requests the MAC addresses bound to the given package as flag 10, and the reply fills
     * macList and shows the dialog. It is called again after a successful unbind so that the
     * dialog lists the remaining devices.
     */
    private void bindDevices(EffectPackageBean bean) {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(10).setType(InfoType.POST_REQUEST);
        StringBuilder url = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        // With no stored config the URL is a bare path with no host, as in the other request
        // methods here.
        if (config == null) {
            url.append("/app/terminal/pack/bindDevices");
        } else {
            url.append(config.domain.cloudbilling).append("/app/terminal/pack/bindDevices");
        }
        Logger.log("main", url.toString());
        builder.setUrl(url.toString()).addParam("merchantId", String.valueOf(merchantId))
                .addParam("packageRid", String.valueOf(bean.rid));
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 获取流量认证状态
     */
    private void requestAuthStatus() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 7 starts the authentication chain. Its reply code chooses between the blist
        // authentication, a terminal switch, a device move, a buy-package prompt and identity
        // binding.
        builder.setFlag(7).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        // This query uses the encodeAuth field, while requestBlistAuth uses the auth field.
        AuthBean authBean = AuthCache.get();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            url.append("/api/auth").append("?auth=").append(authBean.encodeAuth);
        } else {
            url.append(config.domain.cloudbilling).append("/api/auth")
                    .append("?auth=").append(authBean.encodeAuth);
        }
        builder.setUrl(url.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 新版流量认证
     */
    private void requestBlistAuth() {
        RequestBuilder builder = RequestBuilder.create(this);
        // This is reached only from the 201 branches of flags 7, 8 and 9. None of them dismisses
        // the progress dialog, so it stays up until the 8888 reply.
        builder.setFlag(8888).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            // The base here is config.blist, not the cloudbilling domain. With no config the URL
            // begins at the query string.
            sb.append("?auth=").append(authBean.auth).append("&location=").
                    append("http://www.portal.example/").append("&reqtype=").append("pass");
        } else {
            sb.append(config.blist).append("?auth=").append(authBean.auth).
                    append("&location=").append("http://www.portal.example/").
                    append("&reqtype=").append("pass");
        }
        builder.setUrl(sb.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 请求更换终端接口
     */
    private void requestChangeAuth() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 8 is sent after the user confirms a terminal switch offered on a 1006 reply to flag
        // 7 or flag 9.
        builder.setFlag(8).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        AuthBean authBean = AuthCache.get();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            //默认
            url.append("/api/auth/change").append("?auth=").append(authBean.encodeAuth);
        } else {
            url.append(config.domain.cloudbilling).append("/api/auth/change")
                    .append("?auth=").append(authBean.encodeAuth);
        }
        builder.setUrl(url.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    private void requestChangeDevice() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 9 is sent after the user agrees on a 1007 reply to flag 7. A 1006 reply to it can
        // lead on to flag 8.
        builder.setFlag(9).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        //获取认证
        AuthBean authBean = AuthCache.get();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            //使用默认的
            url.append("/api/auth/changeDevice").append("?auth=").append(authBean.encodeAuth);
        } else {
            //不用默认
            url.append(config.domain.cloudbilling).append("/api/auth/changeDevice").append("?auth=").append(authBean.encodeAuth);
        }
        builder.setUrl(url.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs first for every click. Only the four ids registered in
        // setTitleClickListeners are handled here.
        switch (v.getId()) {
            case R.id.iv_effect_package_auto_use_package:
                //点击自动使用流量包
                toggleAutoPackage();
                break;
            case R.id.iv_auto_package_tip_icon:
                //点击提示
                showAutoPackageTip();
                break;
            case R.id.tv_effect_package_continue_buy:
                //点击继续购买
                openPackageList();
                break;
            case R.id.rl_no_data:
                //刷新数据
                reloadFirstPage();
                break;
        }
    }

    private void reloadFirstPage() {
        // This sends the same request as onResume, so tapping the no-data layout retries page 1,
        // with the cache fallback governed by resumeCount.
        requestPackages(1);
    }

    private void openPackageList() {
        Intent intent = new Intent(this, PackageListActivity.class);
        intent.putExtra("merchantId", merchantId);
        startActivity(intent);
    }

    private void showAutoPackageTip() {
        ToastUtils.show(getString(R.string.effect_package_auto_package_des), Toast.LENGTH_LONG);
    }

    private void orderPackage(EffectPackageBean packageBean) {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 4 orders a single package by its rid. A 200 reply shows a toast and reloads page 1
        // so the list reflects the order.
        builder.setFlag(4).setType(InfoType.POST_REQUEST);
        StringBuilder url = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            url.append("/api/terminal/orderPackage");
        } else {
            url.append(config.domain.cloudbilling).append("/api/terminal/orderPackage");
        }
        Logger.log("main", url.toString());
        builder.setUrl(url.toString())
                .addParam("packageIds", String.valueOf(packageBean.rid))
                .addParam("merchantId", String.valueOf(merchantId));
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 开启或关闭自动使用流量包
     */
    public void toggleAutoPackage() {
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(5).setType(InfoType.POST_REQUEST);
        StringBuilder url = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            //默认
            url.append("/api/terminal/setAutoPackage");
        } else {
            //不默认
            url.append(config.domain.cloudbilling).append("/api/terminal/setAutoPackage");
        }
        // The requested value is the opposite of autoPackageState, e.g. a state of 1 sends "0".
        // The field and the icons stay unchanged until the flag-5 reply returns 200.
        builder.setUrl(url.toString());
        //改变状态
        if (autoPackageState == 1) {
            //已经开启 则关闭
            builder.addParam("autoPackage", "0");
        } else {
            //已经关闭 则打开
            builder.addParam("autoPackage", "1");
        }
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    /**
     * 请求流量包
     *
     * @param flag 请求的标志
     */
    private void requestPackages(int flag) {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flags 1 and 2 always ask for page 1, and flag 3 asks for currentPage. For example, after
        // a first reply with currentPage 1 the field holds 2, so load-more sends page=2.
        int page = flag == 1 || flag == 2 ? 1 : currentPage;
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);
        StringBuilder url = new StringBuilder();
        ConfigBean config = ConfigCache.get();
        if (config == null) {
            url.append("/app/terminal/packages").append("?page=").
                    append(page).append("&num=").append("10").append("&merchantId=").append(merchantId);
        } else {
            // The page size is fixed at 10 through the num parameter on both URL forms.
            url.append(config.domain.cloudbilling).append("/app/terminal/packages").append("?page=").
                    append(page).append("&num=").append("10")
                    .append("&merchantId=").append(merchantId);
        }
        Logger.log("main", url.toString());
        builder.setUrl(url.toString());
        DataLoader loader = new DataLoader(this, builder.build());
        loader.load();
    }

    private void fillPackageList(String mess) {
        // The list is cleared before parsing so that a first-page reload replaces rows instead of
        // appending to them. Load-more appends without passing through here.
        packageList.clear();
        TotalEffectPackageBean totalBean = JSON.parseObject(mess, TotalEffectPackageBean.class);
        //包数量
        packageNumText.setText(String.valueOf(totalBean.totalCount));
        //列表
        if (totalBean.list.size() > 0) {
            // Only a non-empty list updates the paging fields and shows the list again. An empty
            // reply leaves currentPage and totalPages unchanged and shows the no-record text.
            refreshLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            // Example: a server currentPage of 1 and pageNum of 3 give currentPage 2 and
            // totalPages 3, so load-more can still fetch pages 2 and 3.
            currentPage = totalBean.currentPage + 1;
            totalPages = totalBean.pageNum;
            packageList.addAll(totalBean.list);
            packageAdapter.notifyDataSetChanged();
        } else {
            showNoData(AppUtils.getString(R.string.effect_package_no_record));
        }
    }

    @Override
    public void onResult(Request request, int flag) {
        // Flags 2 and 3 are left out because the refresh layout shows its own indicator. Flag 8888
        // is left out because the dialog from the preceding flag 7, 8 or 9 is still showing.
        if (flag == 1 || flag == 4 || flag == 5 || flag == 7 || flag == 8 || flag == 9 || flag == 10 || flag == 11) {
            showProgressDialog(null);
        }
    }

    @Override
    public void onResult(Object response, int flag) {
        if (flag == 1) {
            //加载第一页的数据
            dismissProgressDialog();
            // Every flag except 8888 gets a BaseBean. On code 200, mess carries the JSON body;
            // otherwise mess is the text shown to the user.
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            Logger.log("main", "::" + mess);
            if (baseBean.code == 200) {
                // The raw reply is written to the per-merchant cache before parsing, so the next
                // failed first load can reuse it.
                CommonUtils.writeStringToFile(mess, cacheFilePath);
                fillPackageList(mess);
            } else {
                //加载缓存数据
                File cacheFile = new File(cacheFilePath);
                // A non-200 code on the first page reads the cache whatever resumeCount is. Only
                // when no cache exists does the server message fill the no-data layout.
                if (cacheFile.exists()) {
                    //读取
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    fillPackageList(json);
                } else {
                    //没有缓存
                    showNoData(baseBean.mess);
                }
            }
        } else if (flag == 2) {
            //下拉刷新
            refreshLayout.endRefreshing();
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            // Pull-to-refresh neither writes nor reads the cache. A non-200 code replaces the list
            // area with the no-data layout.
            if (baseBean.code == 200) {
                //刷新成功
                fillPackageList(mess);
            } else {
                //刷新失败
                showNoData(mess);
            }
        } else if (flag == 3) {
            //上拉加载
            refreshLayout.endLoadingMore();
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            if (base.code == 200) {
                //加载成功
                TotalEffectPackageBean totalBean = JSON.parseObject(mess, TotalEffectPackageBean.class);
                //包数量
                packageNumText.setText(String.valueOf(totalBean.totalCount));
                //列表
                currentPage = totalBean.currentPage + 1;
                totalPages = totalBean.pageNum;
                // Unlike fillPackageList, rows are appended to the current list, and the paging
                // fields advance even when the returned page is empty.
                packageList.addAll(totalBean.list);
                packageAdapter.notifyDataSetChanged();
            } else {
                //弹出提示
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 4) {
            dismissProgressDialog();
            //购买流量包
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            if (baseBean.code == 200) {
                //提示订购成功 然后刷新流量包列表
                ToastUtils.show(mess, Toast.LENGTH_LONG);
                requestPackages(1);
            } else {
                //失败弹出提示
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 5) {
            dismissProgressDialog();
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            if (base.code == 200) {
                // The branch follows the state from before the request, which matches the value
                // toggleAutoPackage sent.
                if (autoPackageState == 1) {
                    //之前打开 现在关闭
                    autoUseIcon.setImageResource(R.mipmap.close_auto_use_package);
                    autoCircleIcon.setImageResource(R.mipmap.auto_package_circle_close_icon);
                    autoPackageState = 0;
                    userInfo.autoPackage = autoPackageState;
                    ToastUtils.show(AppUtils.getString(R.string.effect_package_auto_package_close), Toast.LENGTH_LONG);
                } else {
                    //之前关闭 现在打开
                    autoUseIcon.setImageResource(R.mipmap.open_auto_use_package);
                    autoCircleIcon.setImageResource(R.mipmap.auto_package_circle_open_icon);
                    autoPackageState = 1;
                    userInfo.autoPackage = autoPackageState;
                    ToastUtils.show(AppUtils.getString(R.string.effect_package_auto_package_start), Toast.LENGTH_LONG);
                }
                // The new state is saved to the cached user, so initData shows the right icons the
                // next time this screen opens.
                UserInfoCache.save(userInfo);
            } else {
                //弹出提示
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 7) {
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            // A 201 code continues with requestBlistAuth and does not dismiss the progress dialog.
            if (base.code == 201) {
                //开始新的认证
                requestBlistAuth();
            } else if (base.code == 1001) {
                //没有有效包
                dismissProgressDialog();
                //提示购买
                AlertDialog2 dialog = new AlertDialog2(this).build();
                dialog.setTitle(AppUtils.getString(R.string.tip));
                dialog.setMessage(AppUtils.getString(R.string.main_private_go_to_buy_package_msg));
                dialog.setCancelable(false);
                dialog.setPositiveButton(AppUtils.getString(R.string.main_private_confirm_join),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //跳转到套餐列表
                                Intent intent = new Intent(EffectivePackageActivity.this, PackageListActivity.class);
                                // The merchant id here comes from AuthCache, not from this
                                // screen's merchantId field.
                                intent.putExtra("merchantId", AuthCache.get().merchantId);
                                startActivity(intent);
                            }
                        }).setNegativeButton(AppUtils.getString(R.string.main_private_cancel_join), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dialog.show();
            } else if (base.code == 1006) {
                dismissProgressDialog();
                //提示是否更换终端
                AlertDialog2 dialog = new AlertDialog2(this).build();
                dialog.setTitle(AppUtils.getString(R.string.tip));
                dialog.setMessage(AppUtils.getString(R.string.main_private_current_devices_is_online));
                dialog.setCancelable(false);
                dialog.setPositiveButton(AppUtils.getString(R.string.main_private_confirm_switch),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming sends flag 8; the negative button does nothing.
                                requestChangeAuth();
                            }
                        }).setNegativeButton(AppUtils.getString(R.string.main_private_cancel_switch), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dialog.show();
            } else if (base.code == 1007) {
                dismissProgressDialog();
                //转移设备
                final AlertDialog2 dialog = new AlertDialog2(this).build();
                dialog.setTitle(getString(R.string.tip));
                dialog.setMessage(getString(R.string.main_private_current_account_had_logined_for_other_msg));
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming sends flag 9, which may in turn offer the terminal switch.
                        requestChangeDevice();
                    }
                }).setNegativeButton(getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dialog.show();
            } else if (base.code == 399) {
                dismissProgressDialog();
                //跳转实名制
                AuthenticateDialog dialog = new AuthenticateDialog(this).build();
                dialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This opens identity binding; when the user comes back, onResume reloads
                        // the first page.
                        Intent intent = new Intent(EffectivePackageActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dialog.show();
            } else {
                //失败 提示
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 8888) {
            //终端流量认证
            dismissProgressDialog();
            // For this flag, response is a String. Only "302" counts as success; it marks the user
            // online in ConfigPrefs and reloads page 1.
            String authCode = (String) response;
            if ("302".equals(authCode)) {
                ToastUtils.show(AppUtils.getString(R.string.authenticate_success), Toast.LENGTH_LONG);
                ConfigPrefs.getInstance().putBoolean(UserConfig.onlineKey, true);
                //认证成功 则刷新流量包
                requestPackages(1);
            } else {
                //认证失败
                dismissProgressDialog();
                ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
            }
        } else if (flag == 8) {
            //更换终端
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            // The 201 and 399 codes are handled as for flag 7. Codes 1001, 1006 and 1007 fall
            // through to the toast.
            if (base.code == 201) {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
                //开始进行新的认证
                requestBlistAuth();
            } else if (base.code == 399) {
                dismissProgressDialog();
                //跳转实名制
                AuthenticateDialog dialog = new AuthenticateDialog(this).build();
                dialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EffectivePackageActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dialog.show();
            } else {
                //失败 提示
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 9) {
            //更换设备
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            // The 201 and 399 codes match flag 7, and 1006 offers the terminal switch (flag 8). A
            // 1007 code is only shown as a toast here.
            if (base.code == 201) {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
                //开始新的认证
                requestBlistAuth();
            } else if (base.code == 1006) {
                dismissProgressDialog();
                //更换终端
                AlertDialog2 dialog = new AlertDialog2(this).build();
                dialog.setTitle(AppUtils.getString(R.string.tip));
                dialog.setMessage(AppUtils.getString(R.string.main_private_current_devices_is_online));
                dialog.setCancelable(false);
                dialog.setPositiveButton(AppUtils.getString(R.string.main_private_confirm_switch),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestChangeAuth();
                            }
                        }).setNegativeButton(AppUtils.getString(R.string.main_private_cancel_switch), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dialog.show();
            } else if (base.code == 399) {
                dismissProgressDialog();
                //跳转实名制
                AuthenticateDialog dialog = new AuthenticateDialog(this).build();
                dialog.setMessage(getString(R.string.dialog_not_permission_and_you_not_to_use));
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.dialog_authenticate_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EffectivePackageActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.dialog_authenticate_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                dialog.show();
            } else {
                //失败 提示
                dismissProgressDialog();
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        } else if (flag == 10) {
            //绑定设备
            dismissProgressDialog();
            // An error reply holds only its message, which is shown. Otherwise the body is parsed
            // as a MacBean array, replaces macList, and the dialog is shown. An empty list shows
            // noRecordLayout instead of the list.
            if (((BaseBean) response).code != 200) {
                ToastUtils.show(((BaseBean) response).mess, Toast.LENGTH_LONG);
                return;
            }
            macList.clear();
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            List<MacBean> list = JSON.parseArray(mess, MacBean.class);
            macList.addAll(list);
            Logger.log("main", "绑定mac列表:" + mess);
            if (macList.size() <= 0) {
                macListDialog.listView.setVisibility(View.GONE);
                macListDialog.noRecordLayout.setVisibility(View.VISIBLE);
            } else {
                macListDialog.listView.setVisibility(View.VISIBLE);
                macListDialog.noRecordLayout.setVisibility(View.GONE);
            }
            macListAdapter.notifyDataSetChanged();
            // This same dialog instance is shown on every successful flag-10 reply, including the
            // one that follows an unbind.
            macListDialog.show();
        } else if (flag == 11) {
            dismissProgressDialog();
            BaseBean base = (BaseBean) response;
            String mess = base.mess;
            // After the server accepts an unbind, the MAC list of the same package is requested
            // again as flag 10, which refills and reshows the dialog.
            if (base.code == 200) {
                //请求绑定Mac列表
                bindDevices(selectedPackage);
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onResult(int status, int flag) {
        //请求失败的情况
        if (flag == 1) {
            // The status argument is not read; only the flag decides the handling.
            dismissProgressDialog();
            // Only while resumeCount is at most 1 does a failure read the cache; later failures
            // toast and leave the shown rows in place.
            if (resumeCount <= 1) {
                //加载缓存文件
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    fillPackageList(json);
                } else {
                    showNoData(AppUtils.getString(R.string.data_load_fail));
                }
            } else {
                ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            //下拉刷新
            refreshLayout.endRefreshing();
            // Pull-to-refresh and load-more failures end the layout's indicator and keep the
            // current rows.
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
        } else if (flag == 3) {
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
        } else {
            // Every other flag, the authentication chain included, dismisses the progress dialog
            // and shows a generic server error.
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int flag) {
        //没有网络的情况
        if (flag == 1) {
            dismissProgressDialog();
            // The same cache rule as in onResult(int, int) applies here, but the no-data text is net_error.
            if (resumeCount <= 1) {
                //加载缓存文件
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    fillPackageList(json);
                } else {
                    showNoData(AppUtils.getString(R.string.net_error));
                }
            } else {
                ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            //下拉刷新
            refreshLayout.endRefreshing();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        } else if (flag == 3) {
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        } else {
            // Every other flag, including 8888, ends with the same net_error toast.
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        }
    }

    private void showNoData(String des) {
        // The whole refresh layout is hidden, so pull-to-refresh is unavailable until a non-empty
        // first page shows it again. The visible no-data layout can be tapped to retry.
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noDataText.setText(des);
    }

    /**
     * Pull-to-refresh sends flag 2, and every reply path for that flag ends the indicator.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        //下拉刷新
        requestPackages(2);
    }

    /**
     * Returning false declines load-more; returning true means a flag-3 request was sent and its
     * reply will call endLoadingMore. With pageNum 3, currentPage 2 and 3 each fetch a page, then
     * 4 exceeds 3 and the no-more toast shows.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        //加载更多
        if (currentPage == totalPages && currentPage == 1) {
            // Before any page has loaded both fields are 1, so load-more is declined without a
            // toast.
            return false;
        } else if (currentPage > totalPages) {
            // With one page, currentPage is 2 and totalPages 1, and since 2 is not above 2 the
            // decline is silent. The toast appears only after at least two pages were fetched.
            if (currentPage > 2)
                ToastUtils.show(getString(R.string.no_more), Toast.LENGTH_SHORT);
            return false;
        } else {
            requestPackages(3);
            return true;
        }
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // netStateTipLayout comes from BaseActivity; these two network hooks only switch its
        // visibility.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onMainToPublic() {
        super.onMainToPublic();
        // After the base handling of this hook, the screen finishes itself.
        finish();
    }
}
