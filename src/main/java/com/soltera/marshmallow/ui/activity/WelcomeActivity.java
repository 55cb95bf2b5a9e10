/*
 * Welcome screen that shows two cycling image pagers filled from a server response and offers
 * login and registration entry points. onCreate binds the views, reads the cached config and auth,
 * wires the buttons and then sends one POST request tagged with flag 1. The DataLoader reports
 * back through the HttpCallback overloads, but only onResult(Object, int) acts: it parses the
 * response text into AdsBean and builds each pager from its own list, padding the list at both
 * ends when it has more than one entry.
 */
package com.soltera.marshmallow.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.welcome.AdsBean;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.user.RegistActivity;
import com.soltera.marshmallow.view.cycleviewpager.BannerViewFactory;
import com.soltera.marshmallow.view.cycleviewpager.MergeImageAndTv;
import com.soltera.marshmallow.view.cycleviewpager.SpecialCycleViewPager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

public class WelcomeActivity extends BaseActivity implements
        HttpCallback {

    private TextView loginButton;
    private TextView registButton;

    private ConfigBean config;
    private AuthBean auth;

    /**
     * Both pagers are looked up only when the response arrives, so they stay null until then.
     */
    private SpecialCycleViewPager bannerPager,adPager;
    private AdsBean ads;
    private List<MergeImageAndTv> adItems = new ArrayList<>();
    private List<MergeImageAndTv> bannerItems =new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Order matters: initTitleViews assigns the buttons that setTitleClickListeners wires, and
        // initData loads the config and auth that loadAds reads.
        initTitleViews();
        initData();
        setTitleClickListeners();
        loadAds();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();

        loginButton = (TextView) findViewById(R.id.btn_welcome_login);
        registButton = (TextView) findViewById(R.id.btn_welcome_regist);
    }

    @Override
    protected void initData() {
        super.initData();
        centerTitleText.setText(getString(R.string.welcome_title));
        rightTitleLayout.setVisibility(View.GONE);
        leftTitleLayout.setVisibility(View.GONE);

        config = ConfigCache.get();
        auth = AuthCache.get();

    }

    private void initAdPager(){
        // Clearing first keeps a repeated response from appending a second copy of the views.
        adItems.clear();
        adPager = (SpecialCycleViewPager)findViewById(R.id.fragment_welcome_cycle_viewpager_content_one);


        //如果最新轮播图大于1
        if(ads.advert.size()> 1){
            //将最后一个轮播图添加到最前面
            adItems.add(BannerViewFactory.createView(this,ads.advert.get(ads.advert.size() -1)));

            for (int i = 0; i < ads.advert.size(); i++) {
                adItems.add(BannerViewFactory.createView(this,ads.advert.get(i)));
            }
            // Appending the first ad closes the loop: advert [A, B, C] becomes views [C, A, B, C,
            // A], five views for three ads, so the pager can wrap past either end.
            adItems.add(BannerViewFactory.createView(this,ads.advert.get(0)));
            adPager.setCycle(true);
            adPager.setData(adItems, ads.advert, adListener);
            adPager.setWheel(true);
        }else{
            // One ad yields one view and an empty list yields none; either way the pager is
            // non-cycling and setWheel is never called.
            if(!ads.advert.isEmpty()){
                adItems.add(BannerViewFactory.createView(this,ads.advert.get(0)));
            }
            adPager.setCycle(false);
            adPager.setData(adItems, ads.advert, adListener);
        }

        // The same interval and centered indicator apply whatever the list size.
        adPager.setTime(5000);
        adPager.setIndicatorCenter();
    }


    private void initBannerPager(){
        bannerItems.clear();

        bannerPager =(SpecialCycleViewPager)findViewById(R.id.fragment_welcome_cycle_viewpager_content_two);
        // Mirrors initAdPager for the bannerad list, with its own view list, pager and listener.
        if(ads.bannerad.size() > 1){
            //将最后一个轮播图添加到最前面
            bannerItems.add(BannerViewFactory.createView(this,ads.bannerad.get(ads.bannerad.size() -1)));

            for (int i = 0; i < ads.bannerad.size(); i++) {
                bannerItems.add(BannerViewFactory.createView(this,ads.bannerad.get(i)));
            }
            bannerItems.add(BannerViewFactory.createView(this,ads.bannerad.get(0)));

            bannerPager.setCycle(true);

            bannerPager.setData(bannerItems, ads.bannerad, bannerListener);
            bannerPager.setWheel(true);
        }else{
            if(!ads.bannerad.isEmpty()){
                bannerItems.add(BannerViewFactory.createView(this,ads.bannerad.get(0)));
            }
            bannerPager.setCycle(false);
            bannerPager.setData(bannerItems, ads.bannerad, bannerListener);
        }

        bannerPager.setTime(5000);
        bannerPager.setIndicatorCenter();
    }


    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();

        loginButton.setOnClickListener(this);
        registButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // super.onClick runs first so the base class can handle its title views before the two
        // welcome buttons are checked.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_welcome_login: {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                // finish removes the welcome screen, so pressing back from login or registration
                // does not return here.
                finish();
                break;
            }
            case R.id.btn_welcome_regist: {
                Intent intent = new Intent(this, RegistActivity.class);
                startActivity(intent);
                finish();
                break;
            }
        }
    }

    private void loadAds(){
        // Without cached auth the key is empty; otherwise it is ukey followed directly by groupId,
        // with no separator.
        String key = "";
        if(auth != null){
            key = auth.ukey + auth.groupId;
        }
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 1 lets onResult recognize this response.
        builder.setFlag(1).setType(InfoType.POST_REQUEST);

        StringBuilder sb = new StringBuilder();
        // Without cached config only the relative path is sent, with no host in front.
        if(config == null){
            sb.append("/mainad.php?param=");
        }else{
            sb.append(config.domain.ad).append("/mainad.php?param=");
        }
        Logger.log("main",sb.toString());
        // The param value is the app's version name for its own package.
        builder.setUrl(sb.toString()).addParam("key", key).addParam("param", CommonUtils.getAppVersionName(this, this.getPackageName()));


        // The activity passes itself as the callback, so the response comes back through one of
        // the onResult overloads.
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();

    }

    @Override
    public void onResult(Request request, int flag) {}

    @Override
    public void onResult(Object resultObject, int flag) {
        if(flag == 1){
            // Assumes the loader delivers a BaseBean whose mess field holds the ads JSON.
            BaseBean bean = (BaseBean) resultObject;
            String mess = bean.mess ;
            Logger.log("main","welcome获取广告图片:::" + mess);
            // The two checks below are independent, so a response carrying only bannerad still
            // builds the banner pager.
            ads = JSON.parseObject(mess, AdsBean.class);
            // A missing list leaves its pager empty.
            if (ads != null && ads.advert != null) {
                initAdPager();
            }
            if (ads != null && ads.bannerad != null) {
                initBannerPager();
            }
        }
    }

    /**
     * Left empty, like the other overloads, so only the parsed-object result has any effect.
     */
    @Override
    public void onResult(int status, int flag) {}

    @Override
    public void onResult(int flag) {}

    /**
     * Both listeners only log the clicked item's info and position. They are created with the
     * instance, before onCreate, so they are non-null when the pagers receive them.
     */
    private SpecialCycleViewPager.OnItemClickListener adListener = new SpecialCycleViewPager.OnItemClickListener() {
        @Override
        public void onItemClick(final String info, final int position, View imageView) {
            Logger.log("main","info::" + info + "::welcome11::" + position);
        }
    };

    private SpecialCycleViewPager.OnItemClickListener bannerListener = new SpecialCycleViewPager.OnItemClickListener() {
        @Override
        public void onItemClick(final String info, final int position, View imageView) {
            Logger.log("main", "info::" + info + "welcome22::" + position);
        }
    };
}
