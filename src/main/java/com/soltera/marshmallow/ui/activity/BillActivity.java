/*
 * Shows a merchant's bills as a paged list, filtered by order type, status, payment method and a
 * start/end time range, and fetches each page over HTTP. Header tabs open one shared drop-down
 * popup that shows one of four option sections at a time. Choosing an option or confirming a time
 * range updates the filter fields (typeCode, statusCode, payMethodCode, startTimeFilter,
 * endTimeFilter) and calls loadBills, which builds a GET request from them. Results come back
 * through the HttpCallback onResult overloads, keyed by the flag given to loadBills: 1 for a full
 * reload, 2 for pull-to-refresh, 3 for load-more. Successful results under the default filters are
 * also written to a per-merchant JSON file, which failed full reloads can fall back to. billList
 * backs the adapter; parseBillPage replaces its contents and load-more appends to it, while
 * currentPage and totalPage carry paging state between responses.
 */
package com.soltera.marshmallow.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.bill.BillBean;
import com.soltera.marshmallow.bean.bill.BillPageBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.ui.adapter.BillAdapter;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.pay.BillDetailActivity;
import com.soltera.marshmallow.view.popup.FilterPopupWindow;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.timeSelector.TimePickerDialog;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;
import com.soltera.marshmallow.view.widght.refreshlayout.RefreshViewHolder;
import com.net.http.utils.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Request;

/**
 * 账单首页
 * 
 */
public class BillActivity extends BaseActivity implements
		HttpCallback,BGARefreshLayout.BGARefreshLayoutDelegate{
	/** 控件:清空筛选条件 */
	private TextView clearButton;
	/** 控件-订单类型筛选条件(父布局) */
	private RelativeLayout typeLayout;
	/** 控件:订单类型筛选条件 */
	private TextView typeText;
	/** 控件:订单类型筛选指示框 */
	private ImageView typeArrow;
	/** 控件:状态筛选条件(父布局) */
	private RelativeLayout statusLayout;
	/** 控件:状态筛选条件 */
	private TextView statusText;
	/** 控件:默认状态筛选指示框 */
	private ImageView statusArrow;
	/** 控件:支付方式筛选条件(父布局) */
	private RelativeLayout payMethodLayout;
	/** 控件:支付方式筛选条件 */
	private TextView payMethodText;
	/** 控件:支付方式筛选指示框 */
	private ImageView payMethodArrow;
	/** 控件:时间筛选条件(父布局) */
	private RelativeLayout timeLayout;
	/** 控件:时间筛选条件 */
	private TextView timeText;
	/** 控件:时间筛选指示框 */
	private ImageView timeArrow;
	/** 控件:筛选结果统计-总笔数 */
	private TextView resultCountText;
	/** 控件:筛选结果统计-总金额 */
	private TextView resultMoneyText;
	/** 控件:账单列表 */
	private ListView billListView;
	/** 控件:刷新框架  */
	private BGARefreshLayout refreshLayout;
	/** 控件:无网络数据提示(父布局)  */
	private RelativeLayout noDataLayout;
	/** 控件:无网络数据提示  */
	private TextView noDataText;
	/** 控件:相对布局-用来定位popwindow的摆放位置  */
	private RelativeLayout billLines;
	
	/** popwindow: 筛选总窗口  */
	private FilterPopupWindow filterPopup;
	/** bill_popup_window  */
	private View popupContentView;
	/** popwindow: 订单类型筛选详情(父布局)  */
	private LinearLayout typeDetailLayout;
	/** popwindow: 账单状态筛选详情  */
	private LinearLayout statusDetailLayout;
	/** popwindow: 支付方式筛选详情  */
	private LinearLayout payMethodDetailLayout;
	/** popwindow: 时间筛选详情  */
	private LinearLayout timeDetailLayout;
	/** popwindow: 订单项-缴费  */
	private TextView typeChargeText;
	/** popwindow: 订单项-购买套餐  */
	private TextView typeBuyPackageText;
	/** popwindow: 订单项-代缴费  */
	private TextView typeForOtherChargeText;
	/** popwindow: 订单项-其他收费  */
	private TextView typeOtherChargeText;
	/** popwindow: 账单状态-失败 */
	private TextView statusFailText;
	/** popwindow: 账单状态-成功  */
	private TextView statusSuccessText;
	/** popwindow: 账单状态-已关闭  */
	private TextView statusClosedText;
	/** popwindow: 账单状态-待继续支付 */
	private TextView statusContinuePayText;
	/** popwindow: 支付方式-支付宝  */
	private TextView payAlipayText;
	/** popwindow: 支付方式-微信  */
	private TextView payWechatText;
	/** popwindow: 支付方式-现金  */
	private TextView payCashText;
	/** popwindow: 支付方式-余额  */
	private TextView payBalanceText;
	/** popwindow: 时间筛选开始时间 */
	private TextView startTimeText;
	/** popwindow: 时间筛选结束时间 */
	private TextView endTimeText;
	/** popwindow: 时间确定 */
	private TextView timeConfirmText;
	
	/** 开始时间选择器  */
	private TimePickerDialog startTimePicker;
	/** 结束时间选择器  */
	private TimePickerDialog endTimePicker;
	
	/** 账单列表的适配器  */
	private BillAdapter billAdapter;
	/** 商户的Id  */
	private int merchantId;
	/** 账单类型的标志：缴费、购买套餐、代缴费 */
	public String filterType;
	/** popwindow: 是否已打开的标识（默认未打开） */
	private boolean popupShowing = false;
	/** popwindow: 当前展开的筛选详情序号  */
	private int popupIndex = 0;
	/** 添加条件筛选-状态筛选 */
	private String statusCode = null;
	/** popwindow: 订单类型的筛选*/
	private String typeCode = "";
	/** popwindow: 支付方式的筛选条件 */
	private String payMethodCode = null;
	/** popwindow: 是否点击了筛选项-订单类型  */
	private boolean typeSelected = false;
	/** popwindow: 是否点击了筛选项-状态类型  */
	private boolean statusSelected = false;
	/** popwindow: 是否点击了筛选项-支付方式  */
	private boolean payMethodSelected = false; 
	/** popwindow: 是否点击了筛选项-时间  */
	private boolean timeSelected = false;
	/** popwindow: 时间筛选开始时间  */
	private String startTimeFilter = null;
	/** popwindow: 时间筛选结束时间  */
	private String endTimeFilter = null;
	/** 时间buffer */
	private StringBuilder timeBuffer = new StringBuilder();
	/** 账单集合 */
	private ArrayList<BillBean> billList = new ArrayList<BillBean>();
	/** 临时变量-当前页码  */
	private int currentPage = 1;
	/** 临时变量-总页码  */
	private long totalPage = 1;
	/** 重新请求的次数  */
	public int loadAttempts = 0;
	/** 缓存文件路径  */
	private String cacheFilePath = null;
	/**
	 * Setup order matters: the header views must exist before the popup, the popup option views
	 * before any listener or default selection touches them, and all of them before the title
	 * listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill);
		initTitleViews();
		// initPopupWindow comes after initTitleViews because the popup's mask anchor is billLines,
		// which initTitleViews looks up.
		initPopupWindow();
		// bindPopupViews must run before setFilterListeners and initData, because both call
		// methods on the popup's option TextViews.
		bindPopupViews();
		setFilterListeners();
		initData();
		// Runs last because it registers listeners on filterPopup and reads billList and
		// merchantId, which initPopupWindow and initData set up.
		setTitleClickListeners();
	}

	@Override
	protected void initTitleViews() {
		super.initTitleViews();
		clearButton = (TextView) findViewById(R.id.tv_my_bill_clear);
		typeText = (TextView) findViewById(R.id.tv_my_bill_type);
		typeArrow = (ImageView) findViewById(R.id.iv_my_bill_type);
		typeLayout = (RelativeLayout) findViewById(R.id.rl_my_bill_type);
		statusText = (TextView) findViewById(R.id.tv_my_bill_status);
		statusArrow = (ImageView) findViewById(R.id.iv_my_bill_status);
		statusLayout = (RelativeLayout) findViewById(R.id.rl_my_bill_status);
		payMethodText = (TextView) findViewById(R.id.tv_my_bill_pay_method);
		payMethodArrow = (ImageView) findViewById(R.id.iv_my_bill_pay_method);
		payMethodLayout = (RelativeLayout) findViewById(R.id.rl_my_bill_pay_method);
		timeText = (TextView) findViewById(R.id.tv_my_bill_time);
		timeArrow = (ImageView) findViewById(R.id.iv_my_bill_time);
		timeLayout = (RelativeLayout) findViewById(R.id.rl_my_bill_time);
		resultCountText = (TextView) findViewById(R.id.tv_select_result_sum);
		resultMoneyText = (TextView) findViewById(R.id.tv_select_result_money);
		billListView = (ListView) findViewById(R.id.lv_my_bill_list);
		refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refershlayout);
		noDataText = (TextView) findViewById(R.id.tv_no_data);
		noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
		billLines = (RelativeLayout) findViewById(R.id.bill_lines);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not just after onCreate, so coming back from BillDetailActivity
		// re-fetches page 1 with the current filters. Each call also raises loadAttempts, which
		// the failure callbacks use to choose between the empty view and a toast.
		loadBills(1);
	};

	/**
	 * 获取筛选PopupWindow的内容视图,并初始化筛选窗口
	 */
	private void initPopupWindow() {
		popupContentView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.bill_popup_window, null);
		filterPopup = new FilterPopupWindow(popupContentView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 使其获取焦点
		filterPopup.setFocusable(true);
		// 设置允许在外点击消失
		filterPopup.setOutsideTouchable(true);
		// An empty ColorDrawable gives the popup a transparent background; on older API levels,
		// PopupWindow needs a background set for outside-touch dismissal to take effect.
		filterPopup.setBackgroundDrawable(new ColorDrawable());

		// Mask height and colour are set before createMask is called, and the mask is anchored to
		// the same billLines view that showAsDropDown uses later.
		filterPopup.setMaskHeight(LayoutParams.MATCH_PARENT);
		filterPopup.setMaskColor(AppUtils.getColor(R.color.popwindow_dark));
		filterPopup.createMask();

		filterPopup.setMaskAnchor(billLines);

	}

	/**
	 * 实例化PopupView中的控件
	 */
	private void bindPopupViews() {
		// Binds the four section containers, the four option TextViews in each of the type, status
		// and pay sections, and the time section's start, end and confirm views.
		typeDetailLayout = (LinearLayout) popupContentView
				.findViewById(R.id.bill_type_detail);
		statusDetailLayout = (LinearLayout) popupContentView
				.findViewById(R.id.status_detail);
		payMethodDetailLayout = (LinearLayout) popupContentView
				.findViewById(R.id.pay_method_detail);
		timeDetailLayout = (LinearLayout) popupContentView
				.findViewById(R.id.time_detail);
		typeChargeText = (TextView) popupContentView
				.findViewById(R.id.bill_type_charge);
		typeBuyPackageText = (TextView) popupContentView
				.findViewById(R.id.bill_type_buy_package);
		typeForOtherChargeText = (TextView) popupContentView
				.findViewById(R.id.bill_type_for_other_charge);
		typeOtherChargeText = (TextView) popupContentView
				.findViewById(R.id.bill_type_other_charge);
		statusFailText = (TextView) popupContentView
				.findViewById(R.id.status_fail);
		statusSuccessText = (TextView) popupContentView
				.findViewById(R.id.status_success);
		statusClosedText = (TextView) popupContentView
				.findViewById(R.id.status_bill_close);
		statusContinuePayText = (TextView) popupContentView
				.findViewById(R.id.status_continues_pay);
		payBalanceText = (TextView) popupContentView
				.findViewById(R.id.pay_method_balance);
		payAlipayText = (TextView) popupContentView
				.findViewById(R.id.pay_method_zhifubao);
		payWechatText = (TextView) popupContentView
				.findViewById(R.id.pay_method_weixin);
		payCashText = (TextView) popupContentView
				.findViewById(R.id.pay_method_money);
		startTimeText = (TextView) popupContentView
				.findViewById(R.id.time_detail_start_time);
		endTimeText = (TextView) popupContentView
				.findViewById(R.id.time_detail_end_time);
		timeConfirmText = (TextView) popupContentView
				.findViewById(R.id.time_detail_confirm);

	}
	/**
	 * 初始化数据内容
	 */

	@Override
	protected void initData() {
		super.initData();
		centerTitleText.setText(AppUtils.getString(R.string.my_bill_title));

		// Falls back to -1 when the caller passes no merchantId; that value is then sent as the
		// merchantId parameter and becomes part of the cache path.
		merchantId = getIntent().getIntExtra("merchantId", -1);
		filterType = getIntent().getStringExtra("type");
		billAdapter = new BillAdapter(billList,this);
		billListView.setAdapter(billAdapter);
		// The refresh layout calls back into this activity through the delegate, which turns
		// pull-down into loadBills(2) and pull-up into loadBills(3).
		refreshLayout.setRefreshViewHolder(new RefreshViewHolder(getApplicationContext(), true));
		refreshLayout.setDelegate(this);
		
		// One cache file per merchant: for merchantId 17 the path is StoragePaths.cacheDir
		// followed by "17/bill.json".
		cacheFilePath =  new StringBuilder().append(StoragePaths.cacheDir).append(merchantId).append("/bill.json").toString();
		// The "type" extra preselects the order-type filter before the first load in onResume: "1"
		// selects the charge option (typeCode "1"), "2" the package option (typeCode "2"), "4" the
		// for-other option (typeCode "80"). Any other value or no extra gives the defaults.
		if (!TextUtils.isEmpty(filterType)) {
			// 如果是缴费进入的详情页面，默认是选择缴费的
			if (filterType.equals("1")) {
				setFilterSelected(typeChargeText);
				setFilterUnselected(typeBuyPackageText);
				setFilterUnselected(typeForOtherChargeText);
				setFilterUnselected(typeOtherChargeText);
				typeSelected = true;
				typeCode = "1";
				// typeSelected was set just above, so only the selected branch runs and the type
				// header shows blue with the selected arrow.
				if (typeSelected) {
					selectFilter(typeText, typeArrow);
				} else {
					unselectFilter(typeText, typeArrow);
				}
			} else if (filterType.equals("2")) {
				// 如果是购买套餐进入的详情页面，默认是选择购买套餐的
				setFilterSelected(typeBuyPackageText);
				setFilterUnselected(typeChargeText);
				setFilterUnselected(typeForOtherChargeText);
				setFilterUnselected(typeOtherChargeText);
				typeSelected = true;
				typeCode = "2";
				if (typeSelected) {
					selectFilter(typeText, typeArrow);
				} else {
					unselectFilter(typeText, typeArrow);
				}
			} else if (filterType.equals("4")) {
				// 如果是代缴费进入的详情页面，默认是选择代缴费的
				setFilterSelected(typeForOtherChargeText);
				setFilterUnselected(typeChargeText);
				setFilterUnselected(typeBuyPackageText);
				setFilterUnselected(typeOtherChargeText);
				typeSelected = true;
				// The intent value "4" and the request code "80" differ; "80" matches what the
				// for-other option's click listener sends.
				typeCode = "80";
				if (typeSelected) {
					selectFilter(typeText, typeArrow);
				} else {
					unselectFilter(typeText, typeArrow);
				}
			} else {
				// An unrecognised type value is treated like no value at all: the package type is
				// selected and the other filters are cleared.
				resetDefaultFilters();
			}
		} else {
			resetDefaultFilters();
		}

	}

	/**
	 * 设置事件监听
	 */
	@Override
	protected void setTitleClickListeners() {
		super.setTitleClickListeners();
		leftTitleLayout.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		typeLayout.setOnClickListener(this);
		statusLayout.setOnClickListener(this);
		payMethodLayout.setOnClickListener(this);
		timeLayout.setOnClickListener(this);
		noDataLayout.setOnClickListener(this);	
		// Dismissal by any route (an option click, a second tap on the same tab, back, or an
		// outside touch) clears popupShowing and resets the arrow of the section that was last
		// opened, as recorded in popupIndex.
		filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupShowing = false;
				if (popupIndex == 0) {
					typeArrow.setImageResource(R.mipmap.bill_select_down);
				} else if (popupIndex == 1) {
					statusArrow.setImageResource(R.mipmap.bill_select_down);
				} else if (popupIndex == 2) {
					payMethodArrow.setImageResource(R.mipmap.bill_select_down);
				} else if (popupIndex == 3) {
					timeArrow.setImageResource(R.mipmap.bill_select_down);
				}

			}
		});
		// position indexes billList directly, since this class adds no header views to the list.
		// Each row opens BillDetailActivity with that bill's sn and the same merchantId.
		billListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(BillActivity.this,BillDetailActivity.class);
				intent.putExtra("sn", billList.get(position).sn);
				intent.putExtra("merchantId", merchantId);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own clicks first; the switch below only routes this screen's
		// filter tabs, clear button, back title and empty-state retry.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tv_my_bill_clear:
			clearFilters();
			break;
		case R.id.rl_my_bill_type:
			showTypeFilter();
			break;
		case R.id.rl_my_bill_status:
			showStatusFilter();
			break;
		case R.id.rl_my_bill_pay_method:
			showPayMethodFilter();
			break;
		case R.id.rl_my_bill_time:
			showTimeFilter();
			break;
		case R.id.tv_left_title_layout:
			handleBack();
			break;
		case R.id.rl_no_data:
			retryLoad();
			break;
		default:
			break;
		}
	}

	/**
	 * 清空所有筛选条件，展示默认条件
	 */
	private void clearFilters() {
		// Clearing does not leave every filter empty: resetDefaultFilters restores the package
		// type filter (typeCode "2"). The reload that follows therefore matches the cached default
		// query.
		resetDefaultFilters();
		loadBills(1);
	}

	/**
	 * 设置按键监听
	 */
	private void setFilterListeners() {
		// Every option listener follows the same pattern. Tapping the option that is already
		// selected clears its whole group, and the clear method reloads. Tapping any other option
		// selects it alone in its group, sets the group's code and flag, and reloads page 1.
		// Either way the popup is then dismissed.
		typeChargeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection is kept as the View's selected state (set by setFilterSelected), so
				// isSelected() is the source of truth for toggling.
				if (typeChargeText.isSelected()) {
					clearTypeFilter();
				} else {
					setFilterSelected(typeChargeText);
					setFilterUnselected(typeBuyPackageText);
					setFilterUnselected(typeForOtherChargeText);
					setFilterUnselected(typeOtherChargeText);
					typeSelected = true;
					typeCode = "1";
					
					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});

		typeBuyPackageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (typeBuyPackageText.isSelected()) {
					clearTypeFilter();
				} else {
					setFilterSelected(typeBuyPackageText);
					setFilterUnselected(typeChargeText);
					setFilterUnselected(typeForOtherChargeText);
					setFilterUnselected(typeOtherChargeText);
					typeSelected = true;
					typeCode = "2";
					
					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});
		typeForOtherChargeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (typeForOtherChargeText.isSelected()) {
					clearTypeFilter();
				} else {
					setFilterSelected(typeForOtherChargeText);
					setFilterUnselected(typeChargeText);
					setFilterUnselected(typeBuyPackageText);
					setFilterUnselected(typeOtherChargeText);
					typeSelected = true;
					typeCode = "80";
					
					loadBills(1);
				}
				filterPopup.dismiss();

			}
		});
		typeOtherChargeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (typeOtherChargeText.isSelected()) {
					clearTypeFilter();
				} else {
					setFilterSelected(typeOtherChargeText);
					setFilterUnselected(typeChargeText);
					setFilterUnselected(typeBuyPackageText);
					setFilterUnselected(typeForOtherChargeText);
					typeSelected = true;
					typeCode = "90";
					
					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});
		
		// Status options send "3", "2", "7" and "1" as the status parameter, in the order fail,
		// success, closed and continue-pay.
		statusFailText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusFailText.isSelected()) {
					clearStatusFilter();
				} else {
					setFilterSelected(statusFailText);
					setFilterUnselected(statusSuccessText);
					setFilterUnselected(statusClosedText);
					setFilterUnselected(statusContinuePayText);
					statusSelected = true;
					statusCode = "3";
					
					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});
		statusSuccessText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusSuccessText.isSelected()) {
					clearStatusFilter();
				} else {
					setFilterSelected(statusSuccessText);
					setFilterUnselected(statusFailText);
					setFilterUnselected(statusClosedText);
					setFilterUnselected(statusContinuePayText);
					statusSelected = true;
					statusCode = "2";
					
					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});
		statusClosedText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusClosedText.isSelected()) {
					clearStatusFilter();
				} else {
					setFilterSelected(statusClosedText);
					setFilterUnselected(statusFailText);
					setFilterUnselected(statusSuccessText);
					setFilterUnselected(statusContinuePayText);
					statusSelected = true;
					statusCode = "7";
					
					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});
		statusContinuePayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (statusContinuePayText.isSelected()) {
					clearStatusFilter();
				} else {
					setFilterSelected(statusContinuePayText);
					setFilterUnselected(statusFailText);
					setFilterUnselected(statusSuccessText);
					setFilterUnselected(statusClosedText);
					statusSelected = true;
					statusCode = "1";
					
					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});
		// Payment options send "5", "1", "4" and "2" as the type parameter, in the order balance,
		// Alipay, WeChat and cash.
		payBalanceText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (payBalanceText.isSelected()) {
					clearPayMethodFilter();
				} else {
					setFilterSelected(payBalanceText);
					setFilterUnselected(payAlipayText);
					setFilterUnselected(payWechatText);
					setFilterUnselected(payCashText);
					payMethodSelected = true;
					payMethodCode = "5";

					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});
	
		payAlipayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (payAlipayText.isSelected()) {
					clearPayMethodFilter();
				} else {
					setFilterSelected(payAlipayText);
					setFilterUnselected(payBalanceText);
					setFilterUnselected(payWechatText);
					setFilterUnselected(payCashText);
					payMethodSelected = true;
					payMethodCode = "1";
					
					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});
		payWechatText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (payWechatText.isSelected()) {
					clearPayMethodFilter();
				} else {
					setFilterSelected(payWechatText);
					setFilterUnselected(payBalanceText);
					setFilterUnselected(payAlipayText);
					setFilterUnselected(payCashText);
					payMethodSelected = true;
					payMethodCode = "4";
					
					loadBills(1);
				}
				filterPopup.dismiss();
			}
		});
		payCashText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterPopup.dismiss();
				if (payCashText.isSelected()) {
					clearPayMethodFilter();
				} else {
					setFilterSelected(payCashText);
					setFilterUnselected(payBalanceText);
					setFilterUnselected(payAlipayText);
					setFilterUnselected(payWechatText);
					payMethodSelected = true;
					payMethodCode = "2";
					loadBills(1);
				}
			}
		});
		
		// The start and end fields only open pickers; nothing is filtered until the confirm button
		// copies their text into startTimeFilter and endTimeFilter.
		startTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStartTimePicker();
			}
		});

		endTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEndTimePicker();
			}
		});

		timeConfirmText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads what the pickers wrote into the two fields. An empty string becomes null,
				// and the time tab counts as selected when at least one bound is set. For example,
				// only an end time gives startTimeFilter null and timeSelected true, so only
				// extEndTime is sent.
				startTimeFilter = startTimeText.getText().toString().trim();
				endTimeFilter = endTimeText.getText().toString().trim();
				if (TextUtils.isEmpty(startTimeFilter) && TextUtils.isEmpty(endTimeFilter)) {
					startTimeFilter = null;
					endTimeFilter = null;
					timeSelected = false;
				} else if (TextUtils.isEmpty(startTimeFilter) && !TextUtils.isEmpty(endTimeFilter)) {
					startTimeFilter = null;
					timeSelected = true;
				} else if (!TextUtils.isEmpty(startTimeFilter) && TextUtils.isEmpty(endTimeFilter)) {
					endTimeFilter = null;
					timeSelected = true;
				} else {
					timeSelected = true;
				}

				// The popup is dismissed before the reload, so its dismiss listener resets the
				// time arrow while the request starts.
				filterPopup.dismiss();
				loadBills(1);
			}
		});
	}

	/**
	 * 处理返回事件
	 */
	private void handleBack() {
		// Back closes an open filter popup first and only finishes the activity when no popup is
		// showing; onBackPressed routes through here as well.
		if (filterPopup != null && popupShowing) {
			filterPopup.dismiss();
		} else if (!popupShowing) {
			finish();
		}
	}

	/**
	 * 重新请求账单订单列表
	 */
	private void retryLoad() {
		// Uses flag 1, so each retry raises loadAttempts. If the first load failed and showed the
		// empty view, a failing retry (attempt 2) only shows a toast, and the empty view keeps its
		// earlier message.
		loadBills(1);
	}

	/**
	 * Highlights the type tab (blue text, up arrow) and restores the other three tabs from their
	 * selected flags. It then shows only the type section and either opens the popup or closes it
	 * if the type section is already open. The status, pay and time methods below do the same for
	 * their own tab and index.
	 */
	private void showTypeFilter() {

		typeText.setTextColor(getResources().getColor(R.color.comm_blue));
		typeArrow.setImageResource(R.mipmap.bill_up);

		// Each other tab is redrawn from its flag, since an earlier open may have left it blue
		// with an up arrow.
		if (statusSelected) {
			selectFilter(statusText, statusArrow);
		} else {
			unselectFilter(statusText, statusArrow);
		}
		if (payMethodSelected) {
			selectFilter(payMethodText, payMethodArrow);
		} else {
			unselectFilter(payMethodText, payMethodArrow);
		}
		if (timeSelected) {
			selectFilter(timeText, timeArrow);
		} else {
			unselectFilter(timeText, timeArrow);
		}
		typeDetailLayout.setVisibility(View.VISIBLE);
		statusDetailLayout.setVisibility(View.GONE);
		payMethodDetailLayout.setVisibility(View.GONE);
		timeDetailLayout.setVisibility(View.GONE);

		// A second tap on the tab whose section is already open closes the popup. Any other tap
		// shows the popup under billLines with this section visible.
		if (popupShowing && popupIndex == 0) {
			filterPopup.dismiss();
		} else {
			typeArrow.setImageResource(R.mipmap.bill_up);
			filterPopup.showAsDropDown(billLines);
			popupShowing = true;
		}
		// popupIndex is updated only after the check above, so the check compares against the tab
		// opened before this tap.
		popupIndex = 0;
	}

	private void showStatusFilter() {
		statusText.setTextColor(getResources().getColor(R.color.comm_blue));
		statusArrow.setImageResource(R.mipmap.bill_up);

		if (typeSelected) {
			selectFilter(typeText, typeArrow);
		} else {
			unselectFilter(typeText, typeArrow);
		}
		if (payMethodSelected) {
			selectFilter(payMethodText, payMethodArrow);
		} else {
			unselectFilter(payMethodText, payMethodArrow);
		}
		if (timeSelected) {
			selectFilter(timeText, timeArrow);
		} else {
			unselectFilter(timeText, timeArrow);
		}
		typeDetailLayout.setVisibility(View.GONE);
		statusDetailLayout.setVisibility(View.VISIBLE);
		payMethodDetailLayout.setVisibility(View.GONE);
		timeDetailLayout.setVisibility(View.GONE);

		if (popupShowing && popupIndex == 1) {
			filterPopup.dismiss();
		} else {
			statusArrow.setImageResource(R.mipmap.bill_up);
			filterPopup.showAsDropDown(billLines);
			popupShowing = true;
		}
		// Status section is index 1, matched in the dismiss listener to reset statusArrow.
		popupIndex = 1;
	}

	private void showPayMethodFilter() {
		payMethodText.setTextColor(getResources().getColor(R.color.comm_blue));
		payMethodArrow.setImageResource(R.mipmap.bill_up);

		if (typeSelected) {
			selectFilter(typeText, typeArrow);
		} else {
			unselectFilter(typeText, typeArrow);
		}
		if (statusSelected) {
			selectFilter(statusText, statusArrow);
		} else {
			unselectFilter(statusText, statusArrow);
		}
		if (timeSelected) {
			selectFilter(timeText, timeArrow);
		} else {
			unselectFilter(timeText, timeArrow);
		}
		typeDetailLayout.setVisibility(View.GONE);
		statusDetailLayout.setVisibility(View.GONE);
		payMethodDetailLayout.setVisibility(View.VISIBLE);
		timeDetailLayout.setVisibility(View.GONE);

		if (popupShowing && popupIndex == 2) {
			filterPopup.dismiss();
		} else {
			payMethodArrow.setImageResource(R.mipmap.bill_up);
			filterPopup.showAsDropDown(billLines);
			popupShowing = true;
		}
		// Pay method section is index 2, matched in the dismiss listener to reset payMethodArrow.
		popupIndex = 2;
	}

	private void showTimeFilter() {
		timeBuffer.delete(0, timeBuffer.length());

		timeText.setTextColor(getResources().getColor(R.color.comm_blue));
		timeArrow.setImageResource(R.mipmap.bill_up);

		if (typeSelected) {
			selectFilter(typeText, typeArrow);
		} else {
			unselectFilter(typeText, typeArrow);
		}
		if (statusSelected) {
			selectFilter(statusText, statusArrow);
		} else {
			unselectFilter(statusText, statusArrow);
		}
		if (payMethodSelected) {
			selectFilter(payMethodText, payMethodArrow);
		} else {
			unselectFilter(payMethodText, payMethodArrow);
		}
		typeDetailLayout.setVisibility(View.GONE);
		statusDetailLayout.setVisibility(View.GONE);
		payMethodDetailLayout.setVisibility(View.GONE);
		timeDetailLayout.setVisibility(View.VISIBLE);
		// Refills the start and end fields from the last confirmed range. Times picked earlier
		// without pressing confirm are discarded each time the time section is reopened.
		if (TextUtils.isEmpty(startTimeFilter)) {
			startTimeText.setText("");
		} else {
			startTimeText.setText(startTimeFilter);
		}
		if (TextUtils.isEmpty(endTimeFilter)) {
			endTimeText.setText("");
		} else {
			endTimeText.setText(endTimeFilter);
		}

		if (popupShowing && popupIndex == 3) {
			filterPopup.dismiss();

		} else {
			filterPopup.showAsDropDown(billLines);
			timeArrow.setImageResource(R.mipmap.bill_up);

			popupShowing = true;
		}
		// Time section is index 3, matched in the dismiss listener to reset timeArrow.
		popupIndex = 3;
	}

	

	/**
	 * 设置选中状态
	 * @param textView
	 * @param imageView
	 */
	public void selectFilter(TextView textView, ImageView imageView) {
		// Selected tabs use blue text with bill_select_down, unselected tabs gray text with
		// bill_down, and the open tab bill_up. The dismiss listener always switches back to
		// bill_select_down.
		textView.setTextColor(getResources().getColor(R.color.comm_blue));
		imageView.setImageResource(R.mipmap.bill_select_down);
	}
	
	/**
	 * 设置未选中状态
	 * @param textView
	 * @param imageView
	 */
	public void unselectFilter(TextView textView, ImageView imageView) {
		textView.setTextColor(getResources().getColor(R.color.comm_font_gray));
		imageView.setImageResource(R.mipmap.bill_down);
	}
	/**
	 * 设置选中状态
	 * @param textView
	 */
	public void setFilterSelected(TextView textView) {
		// The selected flag set here is what option listeners read back through isSelected() to
		// decide between selecting and clearing.
		textView.setSelected(true);
	}
	
	//设置未选中状态
	public void setFilterUnselected(TextView textView) {
		textView.setSelected(false);
	}

	// 还原UI至默认状态
	private void resetDefaultFilters() {
		// Default state: package type selected (typeCode "2") and no status, payment or time
		// filter. This combination is exactly the condition under which onResult writes and reads
		// the bill.json cache. The time fields' text is not cleared here; showTimeFilter refills
		// it from the now null filters.
		setFilterUnselected(typeChargeText);
		setFilterSelected(typeBuyPackageText);
		setFilterUnselected(typeForOtherChargeText);
		setFilterUnselected(typeOtherChargeText);
		typeSelected = true;
		typeCode = "2";
		if (typeSelected) {
			selectFilter(typeText, typeArrow);
		} else {
			unselectFilter(typeText, typeArrow);
		}

		setFilterUnselected(statusFailText);
		setFilterUnselected(statusSuccessText);
		setFilterUnselected(statusClosedText);
		setFilterUnselected(statusContinuePayText);
		statusSelected = false;
		statusCode = null;
		if (statusSelected) {
			selectFilter(statusText, statusArrow);
		} else {
			unselectFilter(statusText, statusArrow);
		}

		setFilterUnselected(payBalanceText);
		setFilterUnselected(payAlipayText);
		setFilterUnselected(payWechatText);
		setFilterUnselected(payCashText);
		
		payMethodSelected = false;
		payMethodCode = null;
		if (payMethodSelected) {
			selectFilter(payMethodText, payMethodArrow);
		} else {
			unselectFilter(payMethodText, payMethodArrow);
		}
		startTimeFilter = null;
		endTimeFilter = null;
		timeSelected = false;
		if (timeSelected) {
			selectFilter(timeText, timeArrow);
		} else {
			unselectFilter(timeText, timeArrow);
		}
	}

	/**
	 * 清空订单类型筛选
	 */
	public void clearTypeFilter() {
		// typeCode is reset to "" rather than null: loadBills then omits "ac", and the
		// typeCode.equals("2") checks in the onResult overloads still need a non-null value.
		setFilterUnselected(typeChargeText);
		setFilterUnselected(typeBuyPackageText);
		setFilterUnselected(typeForOtherChargeText);
		setFilterUnselected(typeOtherChargeText);
		typeSelected = false;
		typeCode = "";
		loadBills(1);
	}

	/**
	 * 清空状态筛选
	 */
	public void clearStatusFilter() {
		// Status uses null as its empty value, and loadBills sends "status" only when statusCode
		// is non-null.
		setFilterUnselected(statusFailText);
		setFilterUnselected(statusSuccessText);
		setFilterUnselected(statusClosedText);
		setFilterUnselected(statusContinuePayText);
		statusSelected = false;
		statusCode = null;
		loadBills(1);
	}

	/**
	 * 清空支付方式筛选
	 */
	public void clearPayMethodFilter() {
		// Payment method also uses null as its empty value; loadBills sends "type" only when
		// payMethodCode is non-null.
		setFilterUnselected(payBalanceText);
		setFilterUnselected(payAlipayText);
		setFilterUnselected(payWechatText);
		setFilterUnselected(payCashText);
		payMethodSelected = false;
		payMethodCode = null;

		loadBills(1);
	}

	/** 显示开始时间选择器 */
	private void showStartTimePicker() {
		// A new dialog is built on each tap and stored in startTimePicker, which the callback
		// passes on so checkStartTime can dismiss it. onClear empties only the field, not
		// startTimeFilter, until confirm is pressed.
		startTimePicker = new TimePickerDialog(this, new TimePickerDialog.TimePickerListener() {
					@Override
					public void onTimeSelected(String time, boolean longTimeChecked) {
						checkStartTime(time, startTimePicker);
					}
					
					@Override
					public void onClear() {
						startTimeText.setText("");
					}
				});
		startTimePicker.setTitle(getString(R.string.time_start_time));
		startTimePicker.show();
	}

	/** 显示结束时间选择器 */
	private void showEndTimePicker() {
		// Same as the start picker, but for the end field, stored in endTimePicker and checked by
		// checkEndTime.
		endTimePicker = new TimePickerDialog(this, new TimePickerDialog.TimePickerListener() {
					@Override
					public void onTimeSelected(String time, boolean longTimeChecked) {
						checkEndTime(time, endTimePicker);
					}
					@Override
					public void onClear() {
						endTimeText.setText("");
					}
				});
		endTimePicker.setTitle(getString(R.string.time_end_time));
		endTimePicker.show();
	}

	/**
	 * Accepts the picked start time straight away when either value is empty. When both are set,
	 * it parses both as "yyyy-MM-dd HH:mm" and accepts only if start is strictly before end. With
	 * 10:00 against an end of 09:30 on the same day, or equal times, a toast is shown and the
	 * picker stays open.
	 */
	private void checkStartTime(String startTime, TimePickerDialog startTimePicker) {
		String endTime = endTimeText.getText().toString().trim();
		if (!TextUtils.isEmpty(endTime) && !TextUtils.isEmpty(startTime)) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				Date startDate = sdf.parse(startTime);
				Date endDate = sdf.parse(endTime);
				if (startDate.before(endDate)) {
					startTimePicker.dismiss();
					startTimeText.setText(startTime);
					return;
				} else {
					ToastUtils.show(getString(R.string.time_tip_limit), Toast.LENGTH_LONG);
				}
			} catch (ParseException e) {
				// If a value fails to parse, the trace is printed, the start field is left
				// unchanged and the picker stays open.
				e.printStackTrace();
			}
		} else {
			startTimePicker.dismiss();
			startTimeText.setText(startTime);
			return;
		}

	}

	/**
	 * Mirror of checkStartTime: the picked end time must be strictly after the current start field
	 * when both are non-empty.
	 */
	private void checkEndTime(String endTime, TimePickerDialog endTimePicker) {
		String startTime = startTimeText.getText().toString().trim();
		if (!TextUtils.isEmpty(endTime) && !TextUtils.isEmpty(startTime)) {

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				Date startDate = sdf.parse(startTime);
				Date endDate = sdf.parse(endTime);
				if (startDate.before(endDate)) {
					endTimePicker.dismiss();
					endTimeText.setText(endTime);
					return;
				} else {
					ToastUtils.show(getString(R.string.time_tip_limit), Toast.LENGTH_LONG);
				}
			} catch (ParseException e) {
				e.printStackTrace();
				// Unlike the start check, a parse failure here closes the end picker, still
				// without changing the end field.
				endTimePicker.dismiss();
			}
		} else {
			endTimePicker.dismiss();
			endTimeText.setText(endTime);
			return;
		}
	}
	
  @Override
    public void onBackPressed() {
		handleBack();
	}

	/**
	 * 显示加载结果于订单列表
	 * @param mess
	 */
	public void parseBillPage(String mess) {
			// Replaces the list contents: billList is cleared first, so pull-to-refresh and full
			// reload never keep rows from earlier responses.
			billList.clear();
			BillPageBean billPageBean = JSON.parseObject(mess,BillPageBean.class);
			resultCountText.setText(String.valueOf(billPageBean.billTotal));
			resultMoneyText.setText(CommonUtils.formatMoney(String.valueOf(billPageBean.moneyTotal)));
			// An empty page shows the empty view and leaves currentPage and totalPage at their
			// previous values.
			if (billPageBean.billPage.list.size() > 0) {
				refreshLayout.setVisibility(View.VISIBLE);
				noDataLayout.setVisibility(View.GONE);
				// Stores the page to request next. A response reporting currentPage 1 and pageNum
				// 3 gives currentPage 2, which load-more sends as page.
				currentPage = billPageBean.billPage.currentPage + 1;
				totalPage = billPageBean.billPage.pageNum;
				billList.addAll(billPageBean.billPage.list);
				billAdapter.notifyDataSetChanged();
			} else {
				showNoData(AppUtils.getString(R.string.my_bill_no_record));
			}
	}
	
	/**
	 * 加载账单列表
	 * flag==1(重新请求) flag==2(下拉刷新) flag==3(上拉加载更多)
	 * 
	 */
	public void loadBills(int flag) {
		// Builds one GET request from the current filter fields; DataLoader later reports back
		// through the onResult overloads with the same flag.
		RequestBuilder builder = RequestBuilder.create(this);
		
		// Only full reloads count as attempts. onResume, filter changes, clear and retry all use
		// flag 1, so loadAttempts counts requests made, not responses received.
		if(flag==1){//记录请求次数
			loadAttempts=loadAttempts+1;
		}
		
		// Reload and refresh always ask for page 1. Load-more reuses the next page stored by the
		// last response, which a failed request leaves as it was.
		int page = flag==1||flag==2 ? 1 : currentPage;
		builder.setFlag(flag).setType(InfoType.GET_REQUEST);
		StringBuilder sb = new StringBuilder();
		// Without a cached config, the URL is the bare path; otherwise the configured cloudbilling
		// domain is prefixed.
		ConfigBean configBean = ConfigCache.get();
		if(configBean==null){
			sb.append("/api/terminal/bills/bynew");
		}else{
			sb.append(configBean.domain.cloudbilling).append("/api/terminal/bills/bynew");
		}
		Logger.log("main",sb.toString());
		// Page size is fixed at 10 rows per request, and merchantId is always sent, even when it
		// is -1.
		builder.setUrl(sb.toString())
		.addParam("page", String.valueOf(page))
		.addParam("num","10")
		.addParam("merchantId", String.valueOf(merchantId));
		if (!TextUtils.isEmpty(typeCode)) {
			builder.addParam("ac", typeCode);
		}
		if (statusCode != null) {
			builder.addParam("status", statusCode);
		}
		if (payMethodCode != null) {
			builder.addParam("type", payMethodCode);
		}
		if (!TextUtils.isEmpty(startTimeFilter)) {
			// The pickers give minute precision, so ":00" is appended to the start and ":59" to
			// the end. This makes the range include the first and last second of the chosen
			// minutes.
			builder.addParam("extStartTime", startTimeFilter+":00");
		}
		if (!TextUtils.isEmpty(endTimeFilter)) {
			builder.addParam("extEndTime", endTimeFilter+":59");
		}
		// This activity is passed as the callback, so the results arrive in the onResult overloads
		// below.
		DataLoader dataLoader = new DataLoader(this,builder.build());
		dataLoader.load();
	}
	
	@Override
	public void onResult(Request request, int flag) {
		if(flag==1){
			showProgressDialog(null);
		}
	}
	
	@Override
	public void onResult(Object response, int flag) {
		// The response is expected to be a BaseBean whose code and mess carry the server status
		// and the JSON payload or error message.
		BaseBean baseBean = (BaseBean) response;
		String mess = baseBean.mess;
		if (flag == 1) {//重新请求
			dismissProgressDialog();
			if (baseBean.code == 200) {//后台请求成功
				// Only results for the default filter set are cached, so the file always holds the
				// default view and never a filtered one.
				if(typeCode.equals("2")&&!payMethodSelected&&!statusSelected&&!timeSelected){//默认筛选条件缓存起来
					CommonUtils.writeStringToFile(mess, cacheFilePath);
				}
				parseBillPage(mess);
			} else {
				// A non-200 answer falls back to the cache only under default filters and, unlike
				// the failure overloads below, regardless of loadAttempts.
				if(typeCode.equals("2")&&!payMethodSelected&&!statusSelected&&!timeSelected){//默认筛选条件读取缓存
					File fileBill = new File(cacheFilePath);
					if (fileBill.exists()) {
						String json = CommonUtils.readFileToString(fileBill,"utf-8");
						parseBillPage(json);
					}else{
						showNoData(baseBean.mess);
					}
				}else{
					showNoData(baseBean.mess);
				}
			}
		} else if (flag == 2) {//下拉刷新
			// Stops the pull-down indicator before the result is handled. A failed refresh
			// replaces the list with the empty view, showing the server's message.
			refreshLayout.endRefreshing();
			if (baseBean.code == 200) {
				parseBillPage(mess);
			} else {
				showNoData(baseBean.mess);
			}
		} else if (flag == 3) {//加载更多
			refreshLayout.endLoadingMore();
			if (baseBean.code == 200) {
				// Load-more appends instead of calling parseBillPage, so earlier pages stay.
				// Totals and paging state are still taken from the new response.
				BillPageBean billPageBean = JSON.parseObject(mess,BillPageBean.class);
				resultCountText.setText(String.valueOf(billPageBean.billTotal));
				resultMoneyText.setText(CommonUtils.formatMoney(String.valueOf(billPageBean.moneyTotal)));
				currentPage = billPageBean.billPage.currentPage+1;
				totalPage = billPageBean.billPage.pageNum;
				billList.addAll(billPageBean.billPage.list);
				billAdapter.notifyDataSetChanged();
			}else{
				// A failed load-more keeps the current list and paging state, so the next pull-up
				// asks for the same page again.
				ToastUtils.show(mess,  Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	public void onResult(int status, int flag) {
		if(flag==1){
			dismissProgressDialog();
			// Only the first full reload falls back to the cache or the empty view; later full
			// reloads just toast, keeping whatever list or empty view is on screen.
			if(loadAttempts<=1){//首次请求时读取缓存或显示提示
				if(typeCode.equals("2")&&!payMethodSelected&&!statusSelected&&!timeSelected){//默认筛选条件读取缓存
					File fileBill = new File(cacheFilePath);
					if (fileBill.exists()) {
						String json = CommonUtils.readFileToString(fileBill,"utf-8");
						parseBillPage(json);
					}else{
						showNoData(AppUtils.getString(R.string.data_load_fail));
					}
				}else{
					showNoData(AppUtils.getString(R.string.data_load_fail));
				}
			}else{//再次请求时只提示
				ToastUtils.show(AppUtils.getString(R.string.data_load_fail),  Toast.LENGTH_LONG);
			}
		}else if(flag==2){
			refreshLayout.endRefreshing();
			ToastUtils.show(AppUtils.getString(R.string.data_load_fail),  Toast.LENGTH_LONG);
		}else if(flag==3){
			refreshLayout.endLoadingMore();
			ToastUtils.show(AppUtils.getString(R.string.data_load_fail),  Toast.LENGTH_LONG);
		}
	}
	
	@Override
	public void onResult(int flag) {
		if(flag==1){
			dismissProgressDialog();
			// Same fallback rules as onResult(int, int), with the network-error text.
			if(loadAttempts<=1){
				if(typeCode.equals("2")&&!payMethodSelected&&!statusSelected&&!timeSelected){//默认筛选条件读取缓存
					File fileBill = new File(cacheFilePath);
					if (fileBill.exists()) {
						String json = CommonUtils.readFileToString(fileBill,"utf-8");
						parseBillPage(json);
					}else{
						showNoData(AppUtils.getString(R.string.net_error));
					}
				}else{
					showNoData(AppUtils.getString(R.string.net_error));
				}
			}else{
				ToastUtils.show(AppUtils.getString(R.string.net_error),  Toast.LENGTH_LONG);
			}
		}else if(flag==2){
			refreshLayout.endRefreshing();
			ToastUtils.show(AppUtils.getString(R.string.net_error),  Toast.LENGTH_LONG);
		}else if(flag==3){
			refreshLayout.endLoadingMore();
			ToastUtils.show(AppUtils.getString(R.string.net_error),  Toast.LENGTH_LONG);
		}
	}
	
	
	/**
	 * 显示没有记录
	 * @param tip
	 */
	private void showNoData(String tip) {
		// Hiding the refresh layout also disables pull gestures, so while the empty view is shown
		// the only way to reload is tapping it (retryLoad) or a filter change.
		refreshLayout.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.VISIBLE);
		noDataText.setText(tip);
	}

	@Override
	public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
		// Refresh always re-requests page 1 with the current filters and replaces the list through
		// parseBillPage.
		loadBills(2);
	}
	@Override
	public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
		// Returns true only when a load-more request was sent; endLoadingMore in the flag-3
		// callbacks then closes the indicator.
		Logger.log("main","page::"+currentPage+"-----totalPage::"+totalPage);
		// Nothing is loaded when both currentPage and totalPage are 1, which is their state before
		// any non-empty response.
		if(currentPage!=totalPage||currentPage!=1){
			// With pageNum 3, after page 3 loads currentPage is 4, which exceeds totalPage and
			// shows "no more". With a single page, currentPage is 2, which also exceeds totalPage
			// but is not above 2, so it stops with no toast.
			if(currentPage>totalPage){
				if(currentPage>2){
					ToastUtils.show(getString(R.string.no_more), Toast.LENGTH_SHORT);
				}
			}else{
				loadBills(3);
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onHaveNetwork() {
		// Shows or hides the network tip bar of the base layout; these two hooks do not start a
		// reload themselves.
		super.onHaveNetwork();
		netStateTipLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onNotNetwork() {
		super.onNotNetwork();
		netStateTipLayout.setVisibility(View.VISIBLE);
	}
}
