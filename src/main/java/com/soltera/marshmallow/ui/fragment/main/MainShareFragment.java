/*
 * Runs the home screen of a network-billing app: it loads the current package, draws the user,
 * online and package views, then loads an ad carousel, and lets the user go online, go offline or
 * log out. Each request is built with a flag and passes this fragment as its callback, so each
 * answer is routed back through one of the four onResult overloads by that flag. Answers chain
 * into further requests: 1 leads to 2, 3 with code 201 leads to 8888 then 1, and 5 with code 200
 * leads to 1. Three fields are shared across these calls: currentPackage (read by the exit dialog
 * and the wifi toggle), offlineExit (set by the dialog and read by the logout handlers) and
 * pollIntervalMs (used by PollingHandler, which reposts itself to send the quiet flags 3000 and
 * 5000).
 */
package com.soltera.marshmallow.ui.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseFragment;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.currentpackage.CurrentPackageBean;
import com.soltera.marshmallow.bean.currentpackage.CurrentPackageDetailBean;
import com.soltera.marshmallow.bean.mainpic.MainCourselPicBean;
import com.soltera.marshmallow.bean.user.SsoUserBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.MainCoursePicCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.ui.activity.MainActivity;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.view.cycleview.CircleImageView;
import com.soltera.marshmallow.view.cycleviewpager.BannerViewFactory;
import com.soltera.marshmallow.view.cycleviewpager.MergeImageAndTv;
import com.soltera.marshmallow.view.cycleviewpager.SpecialCycleViewPager;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * Home fragment showing the current package, online state, user identity and an ad carousel. Every
 * request passes this fragment as its HttpCallback, and responses are told apart only by the
 * integer flag: 1 package, 2 ads, 3 auth, 8888 auth pass, 5 go offline, 8 logout, 11 user info;
 * polling sends 3000 (the quiet package branch) and 5000.
 */
public class MainShareFragment extends BaseFragment implements
		View.OnClickListener, HttpCallback {

	/**
	 * Kept after onCreateView so showAdPictures can look up the carousel view when the ad answer
	 * arrives later.
	 */
	private View rootView;
	private ImageView topBgImage, identityStatusImage;
	private CircleImageView headerImage;
	private TextView exitText, loginAccountText, currentPackageNameText,
			currentPackageCapacityText, currentPackagePercentText,
			capacityStartTimeText, capacityEndTimeText, noUsePackageOneTipText,
			noUsePackageTwoTipText;
	public TextView onlineTipText, wifiTurnText;
	private ProgressBar percentProgressBar;
	private LinearLayout usePackageLayout, noUsePackageLayout;
	private ImageView noUsePackageTipImage;
	// 多页面轮播对象
	private SpecialCycleViewPager cycleViewPager;
	// 自动轮播的广告view集合
	private List<MergeImageAndTv> adPageViews = new ArrayList<>();
	/**
	 * Read once from UserInfoCache in initData. showCurrentPackage shows this value, not the
	 * userInfo it has just saved, and showSsoUser may later overwrite the text.
	 */
	private String username;
	
	/**
	 * Interval from the config in minutes, turned into milliseconds. For example, an interval of
	 * "5" gives 5 * 1000 * 60 = 300000 ms.
	 */
	private int pollIntervalMs;
	private PollingHandler pollingHandler;
	
	/**
	 * Only the flag 1 branch sets this field, because the 3000 poll stores its result in a local.
	 * toggleWifi and showExitDialog therefore act on the last flag 1 answer, and on null before
	 * any has been parsed.
	 */
	private CurrentPackageBean currentPackage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initViews must run before initListeners, which sets click listeners on the views that
		// initViews finds.
		rootView = inflater.inflate(R.layout.fragment_main_share, container,
				false);
		// 1. 初始化view
		initViews(rootView);
		// 2. 初始化数据
		initData();
		// 3. 设置监听
		initListeners();

		return rootView;
	}

	@Override
	protected void loadData() {

	}

	@Override
	protected void initViews(View view) {
		super.initViews(view);
		topBgImage = (ImageView) view.findViewById(R.id.iv_main_share_top_bg);
		headerImage = (CircleImageView) view
				.findViewById(R.id.iv_main_share_header);
		identityStatusImage = (ImageView) view
				.findViewById(R.id.iv_main_share_identity_status);
		exitText = (TextView) view.findViewById(R.id.tv_main_share_exit);
		loginAccountText = (TextView) view
				.findViewById(R.id.tv_main_share_login_account);
		onlineTipText = (TextView) view
				.findViewById(R.id.tv_main_share_online_tip);
		wifiTurnText = (TextView) view.findViewById(R.id.tv_main_share_wifi_turn);
		currentPackageNameText = (TextView) view
				.findViewById(R.id.tv_main_share_current_package_name);
		currentPackageCapacityText = (TextView) view
				.findViewById(R.id.tv_main_share_current_package_capacity);
		currentPackagePercentText = (TextView) view
				.findViewById(R.id.tv_main_share_current_package_percent);
		percentProgressBar = (ProgressBar) view
				.findViewById(R.id.pb_main_share_percent);
		capacityStartTimeText = (TextView) view
				.findViewById(R.id.tv_main_share_capacity_start_time);
		capacityEndTimeText = (TextView) view
				.findViewById(R.id.tv_main_share_capacity_end_time);
		usePackageLayout = (LinearLayout) view
				.findViewById(R.id.ll_main_share_use_package);
		noUsePackageTipImage = (ImageView) view
				.findViewById(R.id.iv_main_share_no_use_package_tip);
		noUsePackageOneTipText = (TextView) view
				.findViewById(R.id.tv_main_share_no_use_package_one_tip);
		noUsePackageTwoTipText = (TextView) view
				.findViewById(R.id.tv_main_share_no_use_package_two_tip);
		noUsePackageLayout = (LinearLayout) view
				.findViewById(R.id.ll_main_share_no_use_package);
	}

	@Override
	protected void initData() {
		super.initData();

		// Both caches are dereferenced without a null check, so the user info and config must
		// already be cached when the view is created.
		UserBean userBean = UserInfoCache.get();
		username = userBean.username;
		
		ConfigBean config = ConfigCache.get();
		// Integer.valueOf throws NumberFormatException if the configured interval is not a whole
		// number.
		pollIntervalMs = Integer.valueOf(config.interval) * 1000 * 60;
		
		// A new handler is made on every onCreateView and stopped in onDestroyView. The first
		// poll runs one full interval after start; onResume covers the immediate load.
		pollingHandler = new PollingHandler();
		pollingHandler.startPolling();
		
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		exitText.setOnClickListener(this);
		wifiTurnText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the exit and wifi texts get this listener in initListeners, so the default branch
		// is not reached through them.
		switch (v.getId()) {
		case R.id.tv_main_share_exit:
			showExitDialog();
			break;
		case R.id.tv_main_share_wifi_turn:
			toggleWifi();
			break;
		default:
			break;
		}

	}

	/**
	 * 显示退出对话框
	 */
	private void showExitDialog() {
		// When online, both buttons log out: the positive one also asks the server to go offline,
		// the negative one only logs out. When offline, the only action is a plain logout, and
		// cancel just closes the dialog.
		if (currentPackage != null && currentPackage.online == 1) {// 表示在线
			AlertDialog2 dialog = new AlertDialog2(getActivity()).build();
			dialog.setTitle(AppUtils.getString(R.string.tip));
			dialog.setMessage(AppUtils.getString(R.string.dialog_exit_msg));
			dialog.setPositiveButton(AppUtils.getString(R.string.dialog_exit_confirm),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 代表 退出并离线
							offlineExit = 1;
							requestLogout(offlineExit);
						}
					})
					.setNegativeButton(AppUtils.getString(R.string.dialog_exit_cancel),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// 代表 仅退出
									offlineExit = 0;
									requestLogout(offlineExit);
								}
							});
			dialog.show();
		} else {
			AlertDialog2 dialog = new AlertDialog2(getActivity()).build();
			dialog.setTitle(AppUtils.getString(R.string.tip));
			dialog.setMessage(AppUtils.getString(R.string.dialog_normal_exit_msg));
			dialog.setPositiveButton(AppUtils.getString(R.string.exit), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					offlineExit = 0;
					requestLogout(offlineExit);
				}
			}).setNegativeButton(AppUtils.getString(R.string.cancel),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
						}
					});
			dialog.show();
		}
	}

	private void toggleWifi() {
		// Without a parsed package, a tap on the wifi text does nothing.
		if (currentPackage == null) {
			return;
		}
		// 在线则请求下线
		if (currentPackage.online == 1) {
			requestNoAuth();
		} else {
			requestAuth();
		}
	}

	/**
	 * 显示当前状态
	 */
	public void showCurrentPackage(CurrentPackageBean currentPackage) {
		((MainActivity) getActivity()).centerTitleText
				.setText(currentPackage.merchantName);

		// 用户的一些信息
		UserBean userInfo = currentPackage.userInfo;
		// The userInfo in the answer is dereferenced without a check, and the host activity is
		// cast to MainActivity, so both must hold here.
		Logger.log("main", "phone::" + userInfo.phone);
		// Caching the new user info changes the id that requestUserInfo sends on its next call.
		UserInfoCache.save(userInfo);

		Glide.with(this).load(userInfo.logo).asBitmap()
				.placeholder(R.mipmap.default_header).error(R.mipmap.default_header)
				.into(headerImage);

		
		// 实名认证的相关状态
		switch (userInfo.auditStatus) {
		// Codes 0, 1, 4 and 5 each set an icon. Only 1 hides the activity's tip layout. Any other
		// code leaves the icon and the tip as they were.
		case 0://0:审核驳回
			identityStatusImage.setImageResource(R.mipmap.identity_fail);
			((MainActivity)getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
			break;
		case 1://1:已审核
			identityStatusImage.setImageResource(R.mipmap.identity_succeed);
			((MainActivity)getActivity()).statusTipLayout.setVisibility(View.GONE);
			break;
		case 4://4:审核中
			identityStatusImage.setImageResource(R.mipmap.identity_wait);
			((MainActivity)getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
			break;
		case 5://5:未申请
			identityStatusImage.setImageResource(R.mipmap.identity_no);
			((MainActivity)getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		// This is the name read in initData, not userInfo's.
		loginAccountText.setText(username);

		// 判断是否在线
		if (currentPackage.online == 1) {
			onlineTipText.setText(AppUtils
					.getString(R.string.main_private_online_tip));
			onlineTipText.setTextColor(AppUtils
					.getColor(com.soltera.marshmallow.R.color.comm_green));
			wifiTurnText.setText(AppUtils.getString(R.string.main_private_turn_off_wifi));
			wifiTurnText
					.setBackgroundResource(R.drawable.comm_text_red_normal_shape);
		} else {
			onlineTipText.setText(AppUtils
					.getString(R.string.main_private_no_online_tip));
			onlineTipText.setTextColor(AppUtils
					.getColor(com.soltera.marshmallow.R.color.comm_font_gray));
			wifiTurnText.setText(AppUtils.getString(R.string.main_private_turn_on_wifi));
			wifiTurnText
					.setBackgroundResource(R.drawable.comm_text_blue_normal_shape);
		}

		// 当前使用的包状态
		CurrentPackageDetailBean currentPackageDetail = currentPackage.currentPackage;
		// A null detail switches to the no-package layout. Otherwise the detail fields fill the
		// package layout.
		if (currentPackageDetail == null) {// 表示未购买套餐
			usePackageLayout.setVisibility(View.GONE);
			noUsePackageLayout.setVisibility(View.VISIBLE);
		} else {// 表示已购买套餐
			noUsePackageLayout.setVisibility(View.GONE);
			usePackageLayout.setVisibility(View.VISIBLE);

			// 套餐名
			currentPackageNameText.setText(currentPackageDetail.pname);
			// 容量
			currentPackageCapacityText
					.setText(currentPackageDetail.capacity);
			// 容量百分比
			currentPackagePercentText.setText(String
					.valueOf(currentPackageDetail.percent) + "%");
			capacityStartTimeText.setText(currentPackageDetail.start);
			capacityEndTimeText.setText(currentPackageDetail.end);
			// The same percent drives both the "N%" text and the bar. For example, 40 shows "40%"
			// and sets progress 40 against the bar's maximum.
			percentProgressBar.setProgress(currentPackageDetail.percent);
		}
	}

	/**
	 * 显示轮播图片
	 */
	public void showAdPictures(MainCourselPicBean mainCourselPic) {
			
		// Cached before drawing, so the ad data is saved even if the carousel views fail to build.
		MainCoursePicCache.save(mainCourselPic);
		
		// 设置背景
		Glide.with(AppUtils.getContext()).load(mainCourselPic.userinfobg)
				.dontAnimate().placeholder(R.mipmap.main_top_bg)
				.error(R.mipmap.main_top_bg).into(topBgImage);
		
		// Cleared because each answer rebuilds the carousel from scratch. Otherwise the views from
		// earlier answers would pile up.
		adPageViews.clear();
		cycleViewPager = (SpecialCycleViewPager) rootView
				.findViewById(R.id.fragment_main_share_cycle_viewpager_content);

		// With n > 1 ads the list holds n + 2 views: a copy of the last ad, all n ads, then a copy
		// of the first, so the pager can wrap at both ends. For example, ads A, B, C give [C, A,
		// B, C, A].
		if (mainCourselPic.indexad.size() > 1) {
			// 将最后一个ImageView添加进来
			adPageViews.add(BannerViewFactory.createView(getActivity(),
					mainCourselPic.indexad.get(mainCourselPic.indexad.size() - 1)));
			for (int i = 0; i < mainCourselPic.indexad.size(); i++) {
				adPageViews.add(BannerViewFactory.createView(getActivity(), mainCourselPic.indexad
						.get(i)));
			}
			// 将第一个ImageView添加进来
			adPageViews.add(BannerViewFactory.createView(getActivity(), mainCourselPic.indexad.get(0)));
			cycleViewPager.setCycle(true);
			cycleViewPager.setData(adPageViews, mainCourselPic.indexad, pageClickListener);
			cycleViewPager.setWheel(true);

		} else {
			// No ads passes an empty view list. One ad passes a single view with cycling off and
			// no auto-wheel.
			if (!mainCourselPic.indexad.isEmpty()) {
				adPageViews.add(BannerViewFactory.createView(getActivity(), mainCourselPic.indexad
						.get(0)));
			}
			cycleViewPager.setCycle(false);
			cycleViewPager.setData(adPageViews, mainCourselPic.indexad, pageClickListener);
		}
		// 设置轮播
		cycleViewPager.setTime(1000 * 5);
		// 设置圆点指示图标组居中显示
		cycleViewPager.setIndicatorCenter();
	}

	/**
	 * 轮播图的监听
	 */
	private SpecialCycleViewPager.OnItemClickListener pageClickListener = new SpecialCycleViewPager.OnItemClickListener() {
		@Override
		public void onItemClick(String msg, int position, View clickThumbView) {
			// A click only logs the message and position.
			Logger.log("main", "info::" + msg + "::main private::" + position);
		}
	};

	/**
	 * 请求用户信息
	 */
	private void requestUserInfo(int flag) {
		// Sent with flag 11 on resume and 5000 when polling. Its answer is handled in the 11/5000
		// branch.
		RequestBuilder builder = RequestBuilder.create(getActivity());
		builder.setFlag(flag).setType(InfoType.POST_REQUEST);

		StringBuilder urlBuilder = new StringBuilder();
		ConfigBean config = ConfigCache.get();
		// Without a config, the URL is only the path with no host in front.
		if (config == null) {
			urlBuilder.append("/uup/ssoUser/info");
		} else {
			urlBuilder.append(config.domain.upservice).append(
					"/uup/ssoUser/info");
		}
		UserBean userBean = UserInfoCache.get();
		builder.setUrl(urlBuilder.toString())
				.addParam("userId", String.valueOf(userBean.id))
				.addParam("format", "json");

		DataLoader loader = new DataLoader(this, builder.build());
		loader.load();
	}

	/**
	 * 请求当前状态下的网络使用信息
	 */
	public void requestCurrentPackage(int flag) {
		RequestBuilder builder = RequestBuilder.create(getActivity());
		builder.setFlag(flag).setType(InfoType.GET_REQUEST);

		StringBuilder urlBuilder = new StringBuilder();
		// AuthCache is dereferenced without a check, so the auth data must be cached before any
		// package request.
		AuthBean authBean = AuthCache.get();
		ConfigBean config = ConfigCache.get();
		// identify and merchantId are appended to the query as they are.
		if (config == null) {
			urlBuilder.append("/app/terminal/currentPackage")
					.append("?identify=").append(authBean.identify)
					.append("&merchantId=").append(authBean.merchantId);
		} else {
			urlBuilder.append(config.domain.cloudbilling)
					.append("/app/terminal/currentPackage")
					.append("?identify=").append(authBean.identify)
					.append("&merchantId=").append(authBean.merchantId);
		}

		Logger.log("main", urlBuilder.toString());
		builder.setUrl(urlBuilder.toString());
		DataLoader loader = new DataLoader(this, builder.build());
		loader.load();
	}

	/**
	 * 请求首页轮播图
	 */
	public void requestIndexAd() {
		ConfigBean config = ConfigCache.get();
		AuthBean authBean = AuthCache.get();
		// The key is the ukey and groupId of the cached auth joined as text, or empty when no auth
		// is cached. The groupId parameter is always the literal "1".
		String key = "";
		if (authBean != null) {
			key = authBean.ukey + authBean.groupId;
		}
		RequestBuilder builder = RequestBuilder.create(getActivity());
		// The flag is fixed at 2, so every ad answer goes to the same branch.
		builder.setFlag(2).setType(InfoType.POST_REQUEST);

		StringBuilder urlBuilder = new StringBuilder();
		if (config == null) {
			urlBuilder.append("/indexad.php?appid=1&param=");
		} else {
			urlBuilder.append(config.domain.ad).append(
					"/indexad.php?appid=1&param=");
		}
		Logger.log("main", urlBuilder.toString());
		builder.setUrl(urlBuilder.toString()).addParam("key", key)
				.addParam("groupId", "1");
		DataLoader loader = new DataLoader(this, builder.build());
		loader.load();
	}

	/**
	 * 提交上网
	 */
	private void requestAuth() {
		RequestBuilder builder = RequestBuilder.create(getActivity());
		// The answer goes to the flag 3 branch, where only code 201 continues to requestAuthPass.
		// The progress dialog shown for flag 3 stays open until the 8888 branch or an error closes
		// it.
		builder.setFlag(3).setType(InfoType.GET_REQUEST);

		StringBuilder urlBuilder = new StringBuilder();
		AuthBean authBean = AuthCache.get();
		ConfigBean config = ConfigCache.get();
		if (config == null) {
			urlBuilder.append("/api/auth").append("?auth=")
					.append(authBean.encodeAuth);
		} else {
			urlBuilder.append(config.domain.cloudbilling)
					.append("/api/auth").append("?auth=")
					.append(authBean.encodeAuth);
		}

		builder.setUrl(urlBuilder.toString());
		DataLoader loader = new DataLoader(this, builder.build());
		loader.load();
	}

	/**
	 * 提交登陆黑名单，上网
	 */
	private void requestAuthPass() {
		RequestBuilder builder = RequestBuilder.create(getActivity());
		// 8888 is matched in onResult(Object, int), where the result is read as a String.
		builder.setFlag(8888).setType(InfoType.GET_REQUEST);

		StringBuilder urlBuilder = new StringBuilder();
		AuthBean authBean = AuthCache.get();
		ConfigBean config = ConfigCache.get();
		if (config == null) {
			urlBuilder.append("?auth=").append(authBean.auth)
					.append("&location=").append("http://www.wifi-portal.example/")
					.append("&reqtype=").append("pass");
		} else {
			urlBuilder.append(config.blist).append("?auth=")
					.append(authBean.auth).append("&location=")
					.append("http://www.wifi-portal.example/").append("&reqtype=")
					.append("pass");
		}

		builder.setUrl(urlBuilder.toString());
		DataLoader loader = new DataLoader(this, builder.build());
		loader.load();
	}

	/**
	 * 请求下线
	 */
	private void requestNoAuth() {
		RequestBuilder builder = RequestBuilder.create(getActivity());
		// A code 200 answer makes the flag 5 branch reload the package with flag 1, which redraws
		// the online state.
		builder.setFlag(5).setType(InfoType.GET_REQUEST);

		StringBuilder urlBuilder = new StringBuilder();
		AuthBean authBean = AuthCache.get();
		ConfigBean config = ConfigCache.get();
		if (config == null) {
			urlBuilder.append("/api/noauth").append("?identify=")
					.append(authBean.identify).append("&merchantId=")
					.append(authBean.merchantId);
		} else {
			urlBuilder.append(config.domain.cloudbilling)
					.append("/api/noauth").append("?identify=")
					.append(authBean.identify).append("&merchantId=")
					.append(authBean.merchantId);
		}

		Logger.log("main", urlBuilder.toString());
		builder.setUrl(urlBuilder.toString());
		DataLoader loader = new DataLoader(this, builder.build());
		loader.load();
	}
	
	/**
	 * Only 1 means logout with offline. Every other value is treated as a plain logout by the
	 * result handlers.
	 */
	private int offlineExit;//默认为 0

	/**
	 * 退出登录,如果需要跟着离线，noAuth置为1,否则置为0
	 * 
	 * @param noAuth
	 *            是否同时请求离线 0：不请求离线 1:请求离线
	 */
	public void requestLogout(int noAuth) {
		RequestBuilder builder = RequestBuilder.create(getActivity());
		builder.setFlag(8).setType(InfoType.GET_REQUEST);

		StringBuilder urlBuilder = new StringBuilder();
		ConfigBean config = ConfigCache.get();
		if (config == null) {
			urlBuilder.append("/app/logout");
		} else {
			urlBuilder.append(config.domain.cloudbilling).append(
					"/app/logout");
		}
		// 0 sends only noauth=0. Any other value sends noauth=1 with identify and merchantId, for
		// example "/app/logout?noauth=1&identify=...&merchantId=...".
		if (noAuth == 0) {
			urlBuilder.append("?noauth=").append(0);
		} else {
			AuthBean authBean = AuthCache.get();
			urlBuilder.append("?noauth=").append(1).append("&identify=")
					.append(authBean.identify).append("&merchantId=")
					.append(authBean.merchantId);
		}
		Logger.log("main", urlBuilder.toString());
		builder.setUrl(urlBuilder.toString());
		DataLoader loader = new DataLoader(this, builder.build());
		loader.load();
	}

	@Override
	public void onResult(Request request, int flag) {
		// A progress dialog is shown only for flags 1, 3 and 5. The ad, logout, pass, user-info
		// and poll requests show none.
		if (flag == 1 || flag == 3 || flag == 5) {
			showProgressDialog(null);
		}
	}

	@Override
	public void onResult(Object object, int flag) {
		// Flag 1 always chains into requestIndexAd (flag 2), whatever the code. The dialog from
		// onResult(Request, int) is closed by the flag 2 branch.
		if (flag == 1) {// 表示加载套餐信息
			BaseBean baseBean = (BaseBean) object;
			String json = baseBean.mess;
			
			// Both 200 and 210 count as success. Any other code shows the server message and
			// closes the dialog.
			if (baseBean.code == 200 || baseBean.code == 210) {
				currentPackage = JSON.parseObject(json, CurrentPackageBean.class);
				// getActivity is null once the fragment is detached, and an answer can arrive
				// after that.
				if (getActivity() != null) {
					showCurrentPackage(currentPackage);
				}
			} else {
				ToastUtils.show(json, Toast.LENGTH_LONG);
				dismissProgressDialog();
			}
			
			// 加载首页图片
			requestIndexAd();
		} else if (flag == 2) {// 加载首页轮播图片
			dismissProgressDialog();
			BaseBean baseBean = (BaseBean) object;
			String json = baseBean.mess;

			MainCourselPicBean mainCourselPic = JSON.parseObject(json,
					MainCourselPicBean.class);
			// showAdPictures needs indexad, so an answer without an ad list changes nothing.
			if (getActivity() != null && mainCourselPic != null && mainCourselPic.indexad != null) {
				// Each call here rebuilds the carousel from scratch.
				showAdPictures(mainCourselPic);
			}
		} else if (flag == 3000) {
			BaseBean baseBean = (BaseBean) object;
			String json = baseBean.mess;

			if (baseBean.code == 200 || baseBean.code == 210) {
				// This local shadows the field, so a polled answer redraws the screen but leaves
				// currentPackage unchanged.
				CurrentPackageBean currentPackage = JSON.parseObject(json,
						CurrentPackageBean.class);
				if (getActivity() != null) {
					showCurrentPackage(currentPackage);
				}
			}
		} else if (flag == 3) {// 提交上网
			BaseBean baseBean = (BaseBean) object;
			String json = baseBean.mess;

			// Any code other than 201 ends the go-online flow with the server message.
			if (baseBean.code == 201) {
				requestAuthPass();
			} else {
				dismissProgressDialog();
				ToastUtils.show(json, Toast.LENGTH_LONG);
			}
		} else if (flag == 8888) {// 提交上网
			dismissProgressDialog();
			String json = (String) object;
			// Only the exact string "302" counts as success. It then reloads with flag 1, which
			// shows a new dialog and chains into the ad request again.
			if ("302".equals(json)) {
				ToastUtils.show(AppUtils
						.getString(R.string.authenticate_success), Toast.LENGTH_LONG);
				requestCurrentPackage(1);
			} else {
				dismissProgressDialog();
				ToastUtils.show(
						AppUtils.getString(R.string.request_server_exception),
						Toast.LENGTH_LONG);
			}
		} else if (flag == 5) {// 提交下线
			dismissProgressDialog();
			BaseBean baseBean = (BaseBean) object;
			String json = baseBean.mess;

			// On success, reloading the package is what switches the online text and button.
			if (baseBean.code == 200) {
				requestCurrentPackage(1);
			} else {
				ToastUtils.show(json, Toast.LENGTH_LONG);
			}
		} else if (flag == 8) {// 退出登录
			BaseBean baseBean = (BaseBean) object;
			String json = baseBean.mess;
			// With offlineExit 1, the code only picks the toast. Every branch here leaves for the
			// login screen.
			if (offlineExit == 1) {
				if (baseBean.code == 200) {
					Logger.log("main", "share 退出:::" + json);
					dismissProgressDialog();
					ToastUtils.show(AppUtils
							.getString(R.string.exit_and_offline_success_tip), Toast.LENGTH_LONG);
					goToLogin();
				} else {
					Logger.log("main", "share 退出:::" + json);
					dismissProgressDialog();
					ToastUtils.show(
							AppUtils.getString(R.string.offline_fail_tip), Toast.LENGTH_LONG);
					goToLogin();
				}
			} else {
				Logger.log("main", "share 退出:::" + json);
				dismissProgressDialog();
				ToastUtils.show(AppUtils
						.getString(R.string.exit_success_tip), Toast.LENGTH_LONG);
				goToLogin();
			}
		}
		else if (flag == 11 || flag == 5000) {
			// User info is parsed from the data field, not from mess as the other branches do. A
			// null parse result is ignored.
			BaseBean baseBean = (BaseBean) object;
			if (baseBean.code == 200) {

				SsoUserBean ssoUserBean = JSON.parseObject(baseBean.data,SsoUserBean.class);
				if (ssoUserBean != null) {
					SsoUserCache.save(ssoUserBean);
					showSsoUser(ssoUserBean);
				}
			}
		}
	}
	
	
	/**
	 * Overwrites the account text, header and identity status drawn by showCurrentPackage. On
	 * resume both requests are sent together, so whichever answer arrives last decides what is
	 * shown.
	 */
	private void showSsoUser(SsoUserBean ssoUserBean) {
		if (getActivity() != null) {
			// 用户的一些信息
			loginAccountText.setText(ssoUserBean.username);
			Glide.with(this)
					.load(CommonUtils.addHttpPrefix(ssoUserBean.headImg)).asBitmap()
					.placeholder(R.mipmap.default_header)
					.error(R.mipmap.default_header).into(headerImage);
			
			// 实名认证的相关状态
			switch (ssoUserBean.auditState) {
			case 0://0:审核驳回
				identityStatusImage.setImageResource(R.mipmap.identity_fail);
				((MainActivity)getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
				break;
			case 1://1:已审核
				identityStatusImage.setImageResource(R.mipmap.identity_succeed);
				((MainActivity)getActivity()).statusTipLayout.setVisibility(View.GONE);
				break;
			case 4://4:审核中
				identityStatusImage.setImageResource(R.mipmap.identity_wait);
				((MainActivity)getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
				break;
			case 5://5:未申请
				identityStatusImage.setImageResource(R.mipmap.identity_no);
				((MainActivity)getActivity()).statusTipLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	}
	

	@Override
	public void onResult(int status, int flag) {
		// A failed logout still leaves for the login screen; errors of the polls (3000, 5000) show nothing.
		if (flag == 8) {// 退出登录
			if (offlineExit == 1) {
				dismissProgressDialog();
				ToastUtils.show(
						AppUtils.getString(R.string.offline_fail_tip), Toast.LENGTH_LONG);
				goToLogin();
			} else {
				dismissProgressDialog();
				ToastUtils.show(AppUtils.getString(R.string.exit_success_tip),
						Toast.LENGTH_LONG);
				goToLogin();
			}
		} else if (flag == 3000 || flag == 5000) {// 轮询套餐、用户信息

		} else {
			// Any other failed flag closes the dialog and shows the generic server error. The
			// status value is not used.
			dismissProgressDialog();
			ToastUtils.show(
					AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onResult(int flag) {
		// Mirrors onResult(int, int), except that the fallback toast is the network error.
		if (flag == 8) {// 退出登录
			if (offlineExit == 1) {
				dismissProgressDialog();
				ToastUtils.show(
						AppUtils.getString(R.string.offline_fail_tip), Toast.LENGTH_LONG);
				goToLogin();
			} else {
				dismissProgressDialog();
				ToastUtils.show(AppUtils.getString(R.string.exit_success_tip),
						Toast.LENGTH_LONG);
				goToLogin();
			}
		} else if (flag == 3000 || flag == 5000) {// 轮询套餐、用户信息

		} else {
			dismissProgressDialog();
			ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
		}
	}

	/**
	 * 退出登录向登录页面跳转
	 */
	private void goToLogin() {
		// getActivity is dereferenced, so the fragment must still be attached when a logout answer
		// arrives.
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		// The saved password is emptied before leaving, so the login screen does not receive the
		// old one.
		ConfigPrefs.getInstance().putString("password", "");
		getActivity().startActivity(intent);
		// The login activity is started before the stack is finished, so the app keeps a screen.
		ActivityStack.finishAll();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both requests are sent on every resume, apart from polling. The flag 1 request shows the
		// dialog and chains into the ads.
		requestCurrentPackage(1);
		requestUserInfo(11);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Logger.log("main", "mainShareFragment........onDestroyView");
		// The next view's initData starts a new handler, so this one must not keep polling.
		pollingHandler.stopPolling();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Calling this a second time after onDestroyView has no pending post left to remove.
		pollingHandler.stopPolling();
	}
	
	/**
	 * Its no-argument Handler constructor binds it to the Looper of the thread that creates it,
	 * here the one running onCreateView. It is also its own Runnable, so one object both schedules
	 * and does each poll.
	 */
	public class PollingHandler extends Handler implements Runnable {

		@Override
		public void run() {
			// The poll flags 3000 and 5000 differ from the 1 and 11 sent by onResume, so onResult(Request, int)
			// shows no progress dialog for background polls.
			requestCurrentPackage(3000);
			requestUserInfo(5000);
			// Reposted after both requests are sent, so the interval runs between sends, not
			// between answers.
			postDelayed(this, pollIntervalMs);
		}
		
		public void startPolling() {
			Logger.log("main", "......开启轮询......");
			// Clearing first keeps a repeated start from queuing a second copy of this runnable.
			stopPolling();
			postDelayed(this, pollIntervalMs);
		}
		
		public void stopPolling() {
			Logger.log("main", "......结束轮询......");
			// Only pending posts are removed. A request already sent still returns through
			// onResult.
			removeCallbacks(this);
		}
		
	}

}
