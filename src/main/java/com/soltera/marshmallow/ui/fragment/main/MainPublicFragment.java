/*
 * Shows the signed-in user's avatar, account name and audit-state icon, an ad banner carousel, and
 * a list of merchants, and keeps them current while the screen is alive. onCreateView must run
 * initViews, then initData, then initListeners. initData fills the screen from cached user and
 * banner data and starts PollHandler. onResume requests the merchant list (flag 1) and user info
 * (flag 11). A merchant answer writes its JSON to a cache file and then chains the banner request
 * (flag 2). Every answer comes back through one of the four HttpCallback onResult overloads and is
 * routed by its flag. The merchants list, loadCount and merchantListPath are shared by these
 * handlers.
 */
package com.soltera.marshmallow.ui.fragment.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseFragment;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.mainpic.MainCourselPicBean;
import com.soltera.marshmallow.bean.merchantlist.MerchantBean;
import com.soltera.marshmallow.bean.merchantlist.TotalMerchantBean;
import com.soltera.marshmallow.bean.user.SsoUserBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.constent.MaxValues;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.MainCoursePicCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.ui.adapter.MerchantAdapter;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.ui.activity.MerchantDetailActivity;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.user.UserCenterActivity;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.cycleview.CircleImageView;
import com.soltera.marshmallow.view.cycleviewpager.BannerViewFactory;
import com.soltera.marshmallow.view.cycleviewpager.MergeImageAndTv;
import com.soltera.marshmallow.view.cycleviewpager.SpecialCycleViewPager;
import com.soltera.marshmallow.view.viewconfict.ListViewForScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * 公共页面：商户列表、广告轮播与用户信息
 */

public class MainPublicFragment extends BaseFragment implements View.OnClickListener, HttpCallback {
    /**
     * Kept after onCreateView because showAdBanners looks the carousel view up from it on each
     * call.
     */
    private View rootView;

    //polling 轮询
    private PollHandler pollHandler;
    /**
     * Milliseconds between polls. It is set in initData before startPolling and read again each
     * time run reposts itself.
     */
    private int pollInterval;

    private ImageView topBgView;
    private CircleImageView headerView;
    private ImageView identityStatusView;
    private TextView exitButton;
    private TextView loginAccountView;
    private ListViewForScrollView merchantListView;
    private TextView noDataText;
    private RelativeLayout noDataLayout;

    private SpecialCycleViewPager cycleViewPager;
    /**
     * Pages handed to the carousel. showAdBanners clears it on each call, so repeated banner
     * answers replace the pages rather than append to them.
     */
    private List<MergeImageAndTv> cycleViews = new ArrayList<>();

    private MerchantAdapter merchantAdapter;
    /**
     * Backing list shared with merchantAdapter. It is cleared and refilled in place, never
     * reassigned, so the adapter keeps the same reference and notifyDataSetChanged shows the new
     * rows. The item click handler indexes into it by position.
     */
    private ArrayList<MerchantBean> merchants = new ArrayList<>();

    /**
     * Counts every requestMerchants call, from onResume (flag 1) and from polling (flag 2000). The
     * failure handlers fall back to the cache file only while it is below 2, which means only the
     * first request can use it.
     */
    public int loadCount = 0;
    /**
     * Path of the merchant JSON cache file. It is null until initData sets it, and it is written
     * on a successful flag 1 answer and read by the fallbacks.
     */
    private String merchantListPath = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_public, container, false);

        // The order matters: initData binds the adapter to merchantListView and loadUserInfo
        // writes into the header views, so the views must be found first.
        initViews(rootView);
        initData();
        initListeners();

        return rootView;
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initViews(View rootView) {
        super.initViews(rootView);

        topBgView = (ImageView) rootView.findViewById(R.id.iv_main_public_top_bg);
        headerView = (CircleImageView) rootView.findViewById(R.id.iv_main_public_header);
        identityStatusView = (ImageView) rootView.findViewById(R.id.iv_main_public_identity_status);
        exitButton = (TextView) rootView.findViewById(R.id.tv_main_public_exit);
        loginAccountView = (TextView) rootView.findViewById(R.id.tv_main_public_login_account);
        merchantListView = (ListViewForScrollView) rootView.findViewById(R.id.lv_main_public);
        noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_data);
    }

    @Override
    protected void initData() {
        super.initData();

        ConfigBean configBean = ConfigCache.get();
        if (null != configBean) {
            // The configured interval is in minutes. For example, "5" gives 5 * 1000 * 60 = 300000
            // ms. A non-numeric string makes Integer.valueOf throw, and with no config the
            // fallback is 30 seconds.
            pollInterval = Integer.valueOf(configBean.interval) * 1000 * 60;
        } else {
            pollInterval = 30 * 1000;
        }

        merchantAdapter = new MerchantAdapter(merchants, getActivity());
        merchantListView.setAdapter(merchantAdapter);

        // Fills the header and banners from local caches so the screen has content before any
        // network answer arrives.
        loadUserInfo();

        StringBuilder sb = new StringBuilder();
        sb.append(StoragePaths.cacheDir).append("/merchantlist.json");
        merchantListPath = sb.toString();

        //循环拉去商户列表
        pollHandler = new PollHandler();
        // The first poll fires one interval after creation; the immediate load comes from
        // onResume.
        pollHandler.startPolling();
    }


    /**
     * Reads only caches, so it needs no network. With no cached SSO user the header is left
     * untouched, but cached banners are still shown.
     */
    private void loadUserInfo() {
        SsoUserBean ssoUserBean = SsoUserCache.get();
        if (null != ssoUserBean) {
            ((MainActivity) getActivity()).centerTitleText.setText(AppUtils.getString(R.string.welcome_title));
            // The avatar is loaded as a bitmap into a SimpleTarget. On failure the same URL is
            // tried once more with the activity as context. The retry overrides only
            // onResourceReady, so only a successful load changes headerView.
            Glide.with(this).load(CommonUtils.addHttpPrefix(ssoUserBean.headImg)).asBitmap().error(R.mipmap.default_header).placeholder(R.mipmap.default_header).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    headerView.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    Glide.with(getActivity()).load(CommonUtils.addHttpPrefix(ssoUserBean.headImg)).asBitmap().error(R.mipmap.default_header).placeholder(R.mipmap.default_header).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            headerView.setImageBitmap(bitmap);
                        }
                    });


                }
            });

            // Maps auditState to an icon: 0 is fail, 1 is succeed, 4 is wait and 5 is no. The
            // status tip is shown for every mapped state except 1, and any other value leaves both
            // the icon and the tip unchanged. showUserInfo repeats this mapping, so keep the two
            // in step.
            switch (ssoUserBean.auditState) {
                case 0:
                    identityStatusView.setImageResource(R.mipmap.identity_fail);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    identityStatusView.setImageResource(R.mipmap.identity_succeed);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.GONE);
                    break;
                case 4:
                    identityStatusView.setImageResource(R.mipmap.identity_wait);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    identityStatusView.setImageResource(R.mipmap.identity_no);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            loginAccountView.setText(ssoUserBean.username);
        }
        MainCourselPicBean mainCourselPicBean = MainCoursePicCache.get();
        // The indexad check is required because showAdBanners calls indexad.size() without a
        // guard.
        if (mainCourselPicBean != null && mainCourselPicBean.indexad != null) {
            showAdBanners(mainCourselPicBean);
        }
    }

    /**
     * Used only by the cache-file fallbacks. It applies the same empty and non-empty branches as
     * showMerchants, and a null parse result changes nothing.
     */
    private void parseMerchantJson(String json) {
        TotalMerchantBean totalMerchantBean = JSON.parseObject(json, TotalMerchantBean.class);
        if (totalMerchantBean != null) {
            if (totalMerchantBean.page.list.size() > 0) {
                merchantListView.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                // Refilling in place keeps the adapter's reference valid.
                merchants.clear();
                merchants.addAll(totalMerchantBean.page.list);
                Logger.log("main", "listDatas:::" + merchants.size());
                merchantAdapter.notifyDataSetChanged();
            } else {
                merchantListView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                showNoData(AppUtils.getString(R.string.merchant_list_no_record));
            }
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Both clicks go to onClick, which dispatches on the view id.
        headerView.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        merchantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes straight into merchants because the adapter was built on
                // this same list.
                MerchantBean merchantBean = merchants.get(position);
                Intent intent = new Intent(getActivity(), MerchantDetailActivity.class);
                // The detail screen receives the merchantId and name extras.
                intent.putExtra("merchantId", merchantBean.merchantId);
                intent.putExtra("name", merchantBean.name);
                startActivity(intent);
            }
        });

    }


    @Override
    public void onClick(View v) {
        // Ids other than the avatar and the exit button are ignored.
        switch (v.getId()) {
            case R.id.iv_main_public_header:
                openUserCenter();
                break;
            case R.id.tv_main_public_exit:
                logout();
                break;
            default:
                break;
        }
    }

    private void openUserCenter() {
        Intent intent = new Intent(getActivity(), UserCenterActivity.class);
        startActivity(intent);
    }

    private void logout() {
        // The outcome is handled in the onResult overloads under flag 16, and each of them ends in
        // jumpToLogin.
        requestLogout();
    }


    //cycleViewPager广告轮播监听事件
    private SpecialCycleViewPager.OnItemClickListener cycleListener = new SpecialCycleViewPager.OnItemClickListener() {
        // Passed to setData for every banner page; a click only logs the info and position.
        @Override
        public void onItemClick(String info, int position, View imageView) {
            Logger.log("main", "info::" + info + "::main private::" + position);
        }
    };


    /**
     * 停止轮询并移除当前fragment
     */
    public void exitFragment() {
        // Polling stops first so that the removed fragment stops sending requests.
        pollHandler.stopPolling();
        try {
            if (null != getActivity()) {
                // The removal is committed with commitAllowingStateLoss, then MainActivity is
                // asked to add its private fragment. Any exception thrown here is swallowed, and
                // nothing runs when the fragment is already detached.
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                ((MainActivity) getActivity()).addPrivateFragment();
            }

        } catch (Exception e) {

        }

    }

    /**
     * 显示商户列表
     */
    public void showMerchants(TotalMerchantBean totalMerchantBean) {
        ((MainActivity) getActivity()).centerTitleText.setText(AppUtils.getString(R.string.welcome_title));
        UserInfoCache.get();

        // totalMerchantBean, its page and its list must be non-null, because size() is read
        // without a guard.
        Logger.log("main", "merchantList:::" + totalMerchantBean.page.list.size());
        // A non-empty list replaces the rows; an empty one shows the no-record text instead.
        if (totalMerchantBean.page.list.size() > 0) {
            merchantListView.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            merchants.clear();
            merchants.addAll(totalMerchantBean.page.list);
            Logger.log("main", "listDatas:::" + merchants.size());
            merchantAdapter.notifyDataSetChanged();
        } else {
            merchantListView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            showNoData(AppUtils.getString(R.string.merchant_list_no_record));
        }
    }

    /**
     * 显示顶部背景和滚动广告
     */
    public void showAdBanners(MainCourselPicBean mainCourselPicBean) {
        // Saving first means the next loadUserInfo can show these banners from the cache. When
        // loadUserInfo itself calls this, the cached bean is simply saved back.
        MainCoursePicCache.save(mainCourselPicBean);
        // The top background comes from userinfobg, with main_top_bg as the placeholder and error
        // image. The load uses the application context, not the fragment.
        Glide.with(AppUtils.getContext()).load(mainCourselPicBean.userinfobg).dontAnimate().placeholder(R.mipmap.main_top_bg).error(R.mipmap.main_top_bg).into(topBgView);

        cycleViews.clear();
        cycleViewPager = (SpecialCycleViewPager) rootView.findViewById(R.id.fragment_main_public_cycle_viewpager_content);
        // With n > 1 ads the pages are last, 1..n, first, which is n + 2 pages. For example, ads
        // A, B and C become C, A, B, C, A. Cycle and wheel are turned on only in this branch.
        if (mainCourselPicBean.indexad.size() > 1) {
            // 首尾各多加一页，用于循环滚动
            cycleViews.add(BannerViewFactory.createView(getActivity(), mainCourselPicBean.indexad.get(mainCourselPicBean.indexad.size() - 1)));
            for (int i = 0; i < mainCourselPicBean.indexad.size(); i++) {
                cycleViews.add(BannerViewFactory.createView(getActivity(), mainCourselPicBean.indexad.get(i)));
            }
            cycleViews.add(BannerViewFactory.createView(getActivity(), mainCourselPicBean.indexad.get(0)));
            cycleViewPager.setCycle(true);

            cycleViewPager.setData(cycleViews, mainCourselPicBean.indexad, cycleListener);
            cycleViewPager.setWheel(true);

        } else {
            // The loop breaks after its first pass, so at most the first ad becomes a page. An
            // empty indexad adds no pages at all.
            for (int i = 0; i < mainCourselPicBean.indexad.size(); i++) {
                cycleViews.add(BannerViewFactory.createView(getActivity(), mainCourselPicBean.indexad.get(i)));
                break;
            }
            cycleViewPager.setCycle(false);
            cycleViewPager.setData(cycleViews, mainCourselPicBean.indexad, cycleListener);
        }
        // The same time value and the centred indicator are applied in both branches.
        cycleViewPager.setTime(5000);
        cycleViewPager.setIndicatorCenter();//设置指示器中心
    }

    /**
     * 商户列表
     */
    private void requestMerchants(int flag) {
        // Incremented before the request goes out, for the flag 1 and flag 2000 requests alike,
        // which is why the cache fallback is limited to the first request.
        loadCount++;
        RequestBuilder builder = RequestBuilder.create(getActivity());
        // The flag is what the onResult overloads route on: 1 comes from onResume and 2000 from
        // polling.
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // Without config the URL is a bare path with no domain; with config it is prefixed by the
        // cloudbilling domain. Page 1 is requested with num set to MaxValues.maxIntText.
        if (null == configBean) {
            sb.append("/app/terminal/merchants").append("?page=").append(1).append("&num=").append(MaxValues.maxIntText);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/app/terminal/merchants").append("?page=").append(1).append("&num=").append(MaxValues.maxIntText);
        }

        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        // DataLoader reports back through this fragment's onResult overloads.
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 广告封面
     */
    public void requestAdBanners() {
        ConfigBean configBean = ConfigCache.get();
        AuthBean authBean = AuthCache.get();
        // key joins ukey and groupId when auth is cached, and stays an empty string otherwise.
        String key = "";
        if (null != authBean) {
            key = authBean.ukey + authBean.groupId;
        }
        RequestBuilder builder = RequestBuilder.create(getActivity());
        // A POST with flag 2. It is called only after a flag 1 answer, so banners refresh on each
        // onResume and never from polling.
        builder.setFlag(2).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        if (null == configBean) {
            sb.append("/indexad.php?appid=1&param=");
        } else {
            sb.append(configBean.domain.ad).append("/indexad.php?appid=1&param=");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString()).addParam("key", key).addParam("groupId", "1");
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }


    /**
     * 退出登录
     */
    public void requestLogout() {
        RequestBuilder builder = RequestBuilder.create(getActivity());
        // A GET with flag 16. Success, server error and network error all lead to jumpToLogin.
        builder.setFlag(16).setType(InfoType.GET_REQUEST);

        StringBuilder sb = new StringBuilder();

        ConfigBean configBean = ConfigCache.get();
        if (null == configBean) {
            sb.append("/logout");
        } else {
            sb.append(configBean.domain.cloudbilling).append("/logout");
        }

        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }


    @Override
    public void onResult(Request request, int flag) {
        // Shows the progress dialog only for flags 1, 3 and 16. A successful flag 1 answer does
        // not dismiss it; the chained flag 2 answer or a failure handler does.
        if (flag == 1 || flag == 3 || flag == 16) {
            showProgressDialog(null);
        }
    }

    @Override
    public void onResult(Object response, int flag) {
        // The response is cast to BaseBean. mess carries the merchant and ad JSON, while user info
        // is read from data.
        BaseBean baseBean = (BaseBean) response;
        String mess = baseBean.mess;
        if (flag == 1) { //商户列表
            if (baseBean.code == 200) {
                TotalMerchantBean totalMerchantBean = JSON.parseObject(mess, TotalMerchantBean.class);
                // The raw JSON is cached before it is displayed, and it is shown only while the
                // fragment is attached.
                CommonUtils.writeStringToFile(mess, merchantListPath);
                if (null != getActivity()) {
                    showMerchants(totalMerchantBean);
                }
            } else {
                // On a non-200 code the cached list is shown if the file exists; otherwise the
                // server's mess becomes the no-data text.
                File cacheFile = new File(merchantListPath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    parseMerchantJson(json);
                } else {
                    showNoData(mess);
                }
            }

            // Chained after every flag 1 answer, whether it succeeded or not.
            requestAdBanners();
        } else if (flag == 2) {
            // Closes the dialog left open by the flag 1 request.
            dismissProgressDialog();
            MainCourselPicBean mainCourselPicBean = JSON.parseObject(mess, MainCourselPicBean.class);
            // showAdBanners needs indexad, so an answer without an ad list changes nothing.
            if (null != getActivity() && null != mainCourselPicBean && null != mainCourselPicBean.indexad) {
                showAdBanners(mainCourselPicBean);
            }
        } else if (flag == 2000) {
            //轮询商户
            Logger.log("main", "public\u6b63\u5728\u8f6e\u8be2\u3002\u3002\u3002\u3002" + flag);
            // Only a 200 poll answer updates the list. It skips the cache write, and other codes
            // leave the current rows in place.
            if (baseBean.code == 200) {
                TotalMerchantBean totalMerchantBean = JSON.parseObject(mess, TotalMerchantBean.class);
                if (null != getActivity()) {
                    showMerchants(totalMerchantBean);
                }
            }
        } else if (flag == 3 || flag == 16) {
            // Logout moves to the login screen whatever code comes back.
            Logger.log("main", "public\u9000\u51fa\u3002\u3002\u3002\u3002" + mess);
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.exit_success_tip), Toast.LENGTH_LONG);
            jumpToLogin();
        } else if (flag == 11 || flag == 5000) {
            // 11 comes from onResume and 5000 from polling. The user is saved to SsoUserCache
            // before the views are updated, so the next loadUserInfo starts from the fresh data.
            if (baseBean.code == 200) {
                SsoUserBean ssoUserBean = JSON.parseObject(baseBean.data, SsoUserBean.class);
                if (null != ssoUserBean) {
                    SsoUserCache.save(ssoUserBean);
                    showUserInfo(ssoUserBean);
                }
            }
        }
    }

    /**
     * Unlike loadUserInfo, this loads the avatar straight into headerView with no retry, and it
     * does nothing when the fragment is detached.
     */
    private void showUserInfo(SsoUserBean ssoUserBean) {
        if (null != getActivity()) {
            loginAccountView.setText(ssoUserBean.username);
            Glide.with(this).load(CommonUtils.addHttpPrefix(ssoUserBean.headImg)).asBitmap().placeholder(R.mipmap.default_header).error(R.mipmap.default_header).into(headerView);

            // The same auditState mapping as in loadUserInfo.
            switch (ssoUserBean.auditState) {
                case 0:
                    identityStatusView.setImageResource(R.mipmap.identity_fail);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    identityStatusView.setImageResource(R.mipmap.identity_succeed);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.GONE);
                    break;
                case 4:
                    identityStatusView.setImageResource(R.mipmap.identity_wait);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    identityStatusView.setImageResource(R.mipmap.identity_no);
                    ((MainActivity) getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * status is not read. Flags 2000, 5000 and 11 are ignored here.
     */
    @Override
    public void onResult(int status, int flag) {
        if (flag == 1) {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
            // For example, the first onResume sets loadCount to 1, so an error reads the cache.
            // After one poll it is 2, so later errors keep whatever rows are on screen and only
            // show the toast.
            if (loadCount < 2) {
                File cacheFile = new File(merchantListPath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    parseMerchantJson(json);
                } else {
                    showNoData(AppUtils.getString(R.string.request_server_exception));
                }
            }
        } else if (flag == 2) {
            // A banner failure only closes the dialog and shows the toast, so the banners already
            // on screen stay.
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
        } else if (flag == 3 || flag == 16) {
            // A failed logout still shows the exit tip and goes to login.
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.exit_success_tip), Toast.LENGTH_LONG);
            jumpToLogin();
        }
    }

    /**
     * Mirrors onResult(int, int) branch for branch, but uses R.string.net_error for the toast and
     * the no-data text.
     */
    @Override
    public void onResult(int flag) {
        if (flag == 1) {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
            // This uses the same first-request-only fallback as onResult(int, int). After that, a network
            // error leaves the current list in place.
            if (loadCount < 2) {
                File cacheFile = new File(merchantListPath);
                if (cacheFile.exists()) {
                    String json = CommonUtils.readFileToString(cacheFile, "utf-8");
                    parseMerchantJson(json);
                } else {
                    showNoData(AppUtils.getString(R.string.net_error));
                }
            }
        } else if (flag == 2) {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        } else if (flag == 3 || flag == 16) {
            dismissProgressDialog();
            ToastUtils.show(AppUtils.getString(R.string.exit_success_tip), Toast.LENGTH_LONG);
            jumpToLogin();
        }
    }

    //显示无数据
    private void showNoData(String tip) {
        // Hides the list and shows the given tip in the empty-state layout.
        merchantListView.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noDataText.setText(tip);
    }

    private void jumpToLogin() {
        // Sets is_user_exsit to true and clears the stored password before opening login.
        ConfigPrefs.getInstance().putBoolean("is_user_exsit", true);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        ConfigPrefs.getInstance().putString("password", "");
        // Login is started from this activity before ActivityStack.finishAll is called.
        getActivity().startActivity(intent);
        ActivityStack.finishAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the detail or user-centre screen reloads both.
        // Each call also raises loadCount.
        requestMerchants(1);
        requestUserInfo(11);
    }

    private void requestUserInfo(int flag) {
        RequestBuilder builder = RequestBuilder.create(getActivity());
        // A POST to the upservice domain, or to a bare path without config. The flag is 11 or 5000
        // depending on the caller.
        builder.setFlag(flag).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (null == configBean) {
            sb.append("/uup/ssoUser/info");
        } else {
            sb.append(configBean.domain.upservice).append("/uup/ssoUser/info");
        }
        UserBean userBean = UserInfoCache.get();
        // UserInfoCache.get() is dereferenced without a null check, so a cached UserBean must
        // exist before this is called.
        builder.setUrl(sb.toString()).addParam("userId", String.valueOf(userBean.id)).addParam("format", "json");
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.log("main", "mainPublicFragment........onDestroyView");
        // The next view's initData starts a new handler, so this one must not keep polling.
        pollHandler.stopPolling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling again; removeCallbacks with nothing pending has no effect.
        pollHandler.stopPolling();
    }

    /**
     * 轮询handler
     */
    public class PollHandler extends Handler implements Runnable {
        /**
         * Each tick sends both poll requests and then reposts itself, so polling continues until
         * stopPolling removes the pending post. The handler is built in initData on the main
         * thread, so it uses that thread's Looper and run executes there.
         */
        @Override
        public void run() {
            // Polling uses its own flags, so onResult(Object, int) skips the progress dialog, the banner chain
            // and the file write. onResult(int, int) and onResult(int) ignore these flags.
            requestMerchants(2000);
            // Flag 5000 is handled together with 11 in onResult(Object, int).
            requestUserInfo(5000);//拉去用户信息
            // pollInterval is re-read on each tick.
            postDelayed(this, pollInterval);
        }

        public void startPolling() {
            Logger.log("main", "......\u5f00\u542f\u8f6e\u8be2......");
            // Removing first means a second startPolling call never queues a second runnable.
            stopPolling();
            postDelayed(this, pollInterval);
        }

        public void stopPolling() {
            Logger.log("main", "......\u7ed3\u675f\u8f6e\u8be2......");
            // Removes only pending posts of this runnable.
            removeCallbacks(this);
        }
    }
}
