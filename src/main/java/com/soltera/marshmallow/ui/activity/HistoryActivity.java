/*
 * Shows a merchant's paged login history, with a time-range filter popup, pull-to-refresh and
 * load-more. requestHistory builds a GET URL tagged with flag 1 (first load, retry or filter
 * confirm), 2 (refresh) or 3 (load more), and each onResult overload branches on that flag. A
 * successful unfiltered flag-1 reply is written to a per-merchant history.json, which is replayed
 * when a first load fails. The pieces share several fields: currentPage and pageCount drive
 * load-more, the confirmed filterStartTime and filterEndTime shape every request and decide
 * whether the cache is used, and popupShowing tracks the popup for toggling and back handling.
 */
package com.soltera.marshmallow.ui.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.history.HistoryBean;
import com.soltera.marshmallow.bean.history.TotalHistoryBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.ui.adapter.HistoryAdapter;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.popup.FilterPopupWindow;
import com.soltera.marshmallow.view.timeSelector.TimePickerDialog;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.widght.refreshlayout.BGARefreshLayout;
import com.soltera.marshmallow.view.widght.refreshlayout.RefreshViewHolder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Request;

/**
 * 历史记录
 */
public class HistoryActivity extends BaseActivity implements HttpCallback, BGARefreshLayout.BGARefreshLayoutDelegate {

    //标题栏上右侧的时间布局
    private TextView timeText;
    //标题栏上过滤条件提示"时间"旁的小三角
    private ImageView timeArrowImage;
    //标题栏右侧筛选的容器布局
    private RelativeLayout timeFilterLayout;
    //紧挨标题栏下的一条边线
    private View topLinesView;
    //显示筛选出结果的总个数文本
    private TextView resultSumText;
    //历史记录列表控件
    private ListView historyListView;
    //刷新的父布局
    private BGARefreshLayout refreshLayout;
    //没有数据的提示文本
    private TextView noDataText;
    //没有数据的提示布局
    private RelativeLayout noDataLayout;
    //筛选开始时间开始时间文本
    private TextView popupStartTimeText;
    //筛选结束时间结束时间文本
    private TextView popupEndTimeText;
    //确认按钮
    private TextView popupConfirmButton;
    //popupWindow中的视图
    private View popupView;
    //过滤弹出的窗口
    private FilterPopupWindow filterPopupWindow;
    //当前时间选择的界面状态
    private boolean popupShowing = false;
    //筛选条件的拼接
    private StringBuilder filterBuilder = new StringBuilder();
    //筛选中的开始时间
    private String filterStartTime = null;
    //筛选中的结束时间
    private String filterEndTime = null;
    //选择开始时间的对话框
    private TimePickerDialog startTimeDialog;
    //选择结束时间的对话框
    private TimePickerDialog endTimeDialog;
    //商户ID
    private int merchantId;
    //数据适配器
    private HistoryAdapter historyAdapter;
    //列表数据列表
    private ArrayList<HistoryBean> historyList = new ArrayList<>();
    //当前页数
    private int currentPage = 1;
    //总页数
    private int pageCount = 1;
    //调用次数
    public int loadCount = 0;
    //缓存路径
    private String cacheFilePath = null;

    /**
     * The order matters. initPopup inflates popupView before initPopupViews looks up its children.
     * bindPopupListeners needs those children. setTitleClickListeners needs filterPopupWindow to
     * exist. The first request is sent last, once everything is wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        //初始化控件
        initTitleViews();
        //初始化一个筛选的popup
        initPopup();

        //初始化popup中的控件布局
        initPopupViews();
        //初始化数据
        initData();

        //绑定popup中的事件
        bindPopupListeners();

        //设置事件监听
        setTitleClickListeners();

        //网络请求数据
        requestHistory(1);
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        //标题栏上右侧的时间布局
        timeText = (TextView) findViewById(R.id.tv_history_time);

        //标题栏上过滤条件提示"时间"旁的小三角
        timeArrowImage = (ImageView) findViewById(R.id.iv_history_time);

        //标题栏右侧筛选的容器布局
        timeFilterLayout = (RelativeLayout) findViewById(R.id.rl_history_my_bill_time);

        //紧挨标题栏下的一条边线
        topLinesView = findViewById(R.id.view_history_top_lines);

        //显示筛选出结果的总个数文本
        resultSumText = (TextView) findViewById(R.id.tv_select_result_sum);

        //历史记录列表控件
        historyListView = (ListView) findViewById(R.id.lv_history_list);

        //刷新的父布局
        refreshLayout = (BGARefreshLayout) findViewById(R.id.bga_refershlayout);

        //没有数据的提示文本
        noDataText = (TextView) findViewById(R.id.tv_no_data);

        //没有数据的提示布局
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
    }

    @Override
    protected void initData() {
        super.initData();
        //设置标题
        centerTitleText.setText(AppUtils.getString(R.string.history_title));

        // Defaults to -1 when the intent has no extra; the value goes into both the request URL
        // and the cache path.
        merchantId = getIntent().getIntExtra("merchantId", -1);
        //设置 适配器
        historyAdapter = new HistoryAdapter(historyList, this);
        historyListView.setAdapter(historyAdapter);
        //初始化刷新控件
        // 设置下拉刷新和上拉加载更多的风格
        refreshLayout.setRefreshViewHolder(new RefreshViewHolder(getApplicationContext(), true));
        refreshLayout.setDelegate(this);

        //缓存路径
        StringBuilder builder = new StringBuilder();
        // One cache file per merchant: for merchant 42, the path is StoragePaths.cacheDir +
        // "42/history.json".
        builder.append(StoragePaths.cacheDir).append(merchantId).append("/history.json");
        cacheFilePath = builder.toString();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        // This activity receives the clicks; onClick routes them by id, and tapping the
        // empty-state layout requests page 1 again.
        noDataLayout.setOnClickListener(this);
        //标题栏左侧返回键
        leftTitleLayout.setOnClickListener(this);
        //标题栏右侧日期
        timeFilterLayout.setOnClickListener(this);

        // Every dismissal ends here, whether from an outside tap, a toggle, confirm or back, so
        // popupShowing and the arrow icon always match the popup.
        filterPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupShowing = false;
                //关闭时，小三角恢复向下箭头状态
                timeArrowImage.setImageResource(R.mipmap.bill_down);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Dispatches by view id; other ids get only the handling in super.onClick.
        switch (v.getId()) {
            //标题栏右侧日期
            case R.id.rl_history_my_bill_time:
                togglePopup();
                break;

            //标题栏左侧返回键
            case R.id.tv_left_title_layout:
                handleBack();
                break;
            //没数据时点击布局重新请求数据
            case R.id.rl_no_data:
                reloadData();
                break;
        }
    }

    private void reloadData() {
        requestHistory(1);
    }

    private void togglePopup() {
        //清空筛选条件拼接
        filterBuilder.delete(0, filterBuilder.length());
        //显示已选的开始时间
        if (TextUtils.isEmpty(filterStartTime)) {
            popupStartTimeText.setText("");
        } else {
            popupStartTimeText.setText(filterStartTime);
        }
        //结束日期
        if (TextUtils.isEmpty(filterEndTime)) {
            popupEndTimeText.setText("");
        } else {
            popupEndTimeText.setText(filterEndTime);
        }
        if (popupShowing) {
            filterPopupWindow.dismiss();
        } else {
            filterPopupWindow.showAsDropDown(topLinesView);
            timeArrowImage.setImageResource(R.mipmap.history_up);
            popupShowing = true;
        }
    }

    public void initPopup() {
        // 布局抽到一个用户账单时间选择的popup中
        popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.history_popup_window, null);
        //宽度
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        //高度
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Focusable plus outside-touchable plus a background drawable lets a tap outside the popup
        // dismiss it, which then runs the dismiss listener.
        filterPopupWindow = new FilterPopupWindow(popupView, width, height);
        // 点击外部popue消失
        filterPopupWindow.setFocusable(true);
        filterPopupWindow.setOutsideTouchable(true);
        filterPopupWindow.setBackgroundDrawable(new ColorDrawable());
        // The mask fills the area below topLinesView, the same view the popup drops down from.
        filterPopupWindow.setMaskHeight(
                ViewGroup.LayoutParams.MATCH_PARENT);
        filterPopupWindow.setMaskColor(Color.parseColor("#a0000000"));
        filterPopupWindow.createMask();
        filterPopupWindow.setMaskAnchor(topLinesView);
    }

    private void initPopupViews() {
        //开始时间
        popupStartTimeText = (TextView) popupView.findViewById(R.id.tv_history_time_detail_start_time);
        //结束时间
        popupEndTimeText = (TextView) popupView.findViewById(R.id.tv_history_time_detail_end_time);
        //确认按钮
        popupConfirmButton = (TextView) popupView.findViewById(R.id.tv_history_time_detail_confirm);
    }

    /**
     * 绑定popup中的事件
     */
    private void bindPopupListeners() {
        //弹出开始时间选择对话框
        popupStartTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartTimePicker();
            }
        });
        //弹出结束时间选择对话框
        popupEndTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndTimePicker();
            }
        });
        //确认
        popupConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm copies the shown times into the filter fields. An empty text means no
                // bound on that side. The request restarts from page 1 with the new filter.
                filterStartTime = popupStartTimeText.getText().toString().trim();
                filterEndTime = popupEndTimeText.getText().toString().trim();
                filterPopupWindow.dismiss();
                requestHistory(1);
            }
        });
    }

    /**
     * 显示开始时间选择器
     */
    private void showStartTimePicker() {
        // A new picker is built on every tap. The callback reads startTimeDialog, which is
        // assigned before the dialog is shown, so it is set by the time a time is picked.
        startTimeDialog = new TimePickerDialog(this, new TimePickerDialog.TimePickerListener() {
            @Override
            public void onTimeSelected(String time, boolean isLongTime) {  //设置开始时间
                applyStartTime(time, startTimeDialog);
            }

            @Override
            public void onClear() {
                popupStartTimeText.setText("");
            }
        });
        startTimeDialog.setTitle(getString(R.string.time_start_time));  // 显示标题
        startTimeDialog.show(); // 显示时间 包含 时：分
    }

    /**
     * 显示结束时间选择器
     */
    private void showEndTimePicker() {
        endTimeDialog = new TimePickerDialog(this, new TimePickerDialog.TimePickerListener() {
            @Override
            public void onTimeSelected(String time, boolean isLongTime) {
                applyEndTime(time, endTimeDialog);
            }

            @Override
            public void onClear() {
                popupEndTimeText.setText("");
            }
        });
        endTimeDialog.setTitle(getString(R.string.time_end_time)); // 显示标题
        endTimeDialog.show(); // 显示时间 包含 时 分
    }

    /**
     * 设置开始时间
     *
     * @param time
     */
    private void applyStartTime(String time, TimePickerDialog timePickerDialog) {
        // If either time is empty, the pick is accepted without comparison. Otherwise both are
        // parsed as "yyyy-MM-dd HH:mm" and the start must be strictly earlier than the end: start
        // and end both at 09:00 on the same day is rejected with a toast, and the picker stays
        // open.
        String endTime = popupEndTimeText.getText().toString().trim();
        if (TextUtils.isEmpty(endTime) || TextUtils.isEmpty(time)) {
            timePickerDialog.dismiss();
            popupStartTimeText.setText(time);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date stime = format.parse(time);
                Date etime = format.parse(endTime);
                if (stime.before(etime)) {
                    timePickerDialog.dismiss();
                    popupStartTimeText.setText(time);
                } else {
                    ToastUtils.show(getString(R.string.time_tip_limit), Toast.LENGTH_LONG);
                    return;
                }

            } catch (ParseException e) {
                e.printStackTrace();
                Logger.log("main", "异常。。。。。。。。");
            }
        }
    }

    /**
     * 设置结束时间
     *
     * @param time
     */
    private void applyEndTime(String time, TimePickerDialog timePickerDialog) {
        // Mirrors applyStartTime from the end side, except that a parse failure here closes the
        // picker.
        String startTime = popupStartTimeText.getText().toString().trim();
        if (TextUtils.isEmpty(time) || TextUtils.isEmpty(startTime)) {
            timePickerDialog.dismiss();
            popupEndTimeText.setText(time);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date stime = format.parse(startTime);
                Date etime = format.parse(time);
                if (stime.before(etime)) {
                    timePickerDialog.dismiss();
                    popupEndTimeText.setText(time);
                } else {
                    ToastUtils.show(getString(R.string.time_tip_limit), Toast.LENGTH_LONG);
                }

            } catch (ParseException e) {
                e.printStackTrace();
                Logger.log("main", "异常。。。。。。。。");
                timePickerDialog.dismiss();
            }
        }
    }

    /**
     * flag 1 is the first load, a filter confirm or a retry; 2 is a pull refresh; 3 is a load
     * more. loadCount counts only flag-1 calls, and the failure callbacks use it to tell the very
     * first load from later ones.
     */
    public void requestHistory(int flag) {
        //网络请求构造器
        RequestBuilder builder = RequestBuilder.create(this);
        if (flag == 1) {
            loadCount += 1;
        }
        //首次加载和刷新请求第1页，加载更多请求上次结果之后的一页（请求失败时不变）
        int page = flag == 1 || flag == 2 ? 1 : currentPage;
        builder.setFlag(flag).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        // 从磁盘中获取配置
        ConfigBean configBean = ConfigCache.get();

        // 配置对象为空时不拼接域名
        if (configBean == null) {
            //网络请求路径
            sb.append("/api/terminal/loginHistory")
                    .append("?page=")
                    .append(page)
                    .append("&num=")
                    .append("10")
                    .append("&merchantId=")
                    .append(merchantId);
        } else {
            sb.append(configBean.domain.cloudbilling)
                    .append("/api/terminal/loginHistory")
                    .append("?page=")
                    .append(page)
                    .append("&num=")
                    .append("10")
                    .append("&merchantId=")
                    .append(merchantId);
        }

        if (!(TextUtils.isEmpty(filterStartTime))) {
            // The pickers give minutes only, so ":00" is appended for seconds: a filter ending in
            // "09:30" is sent ending in "09:30:00".
            sb.append("&startTime=").append(filterStartTime + ":00");
        }
        if (!(TextUtils.isEmpty(filterEndTime))) {
            sb.append("&stopTime=").append(filterEndTime + ":00");
        }
        Logger.log("main", sb.toString());
        builder.setUrl(sb.toString());
        //网络请求加载器
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 渲染数据
     *
     * @param mess 数据
     */
    private void renderHistory(String mess) {
        // Replaces the list instead of appending. If the server reports currentPage 1 and pageNum
        // 3, currentPage becomes 2 and pageCount becomes 3. An empty list shows the empty state
        // and leaves both page fields as they were.
        historyList.clear();
        TotalHistoryBean historyBean = JSON.parseObject(mess, TotalHistoryBean.class);
        //显示的满足条件的总个数
        resultSumText.setText(historyBean.totalCount);
        if (historyBean.list.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            currentPage = historyBean.currentPage + 1;
            pageCount = historyBean.pageNum;
            historyList.addAll(historyBean.list);
            historyAdapter.notifyDataSetChanged();
        } else {
            showEmptyState(AppUtils.getString(R.string.history_no_record));
        }
    }

    @Override
    public void onResult(Request request, int flag) {
        // Only the first load uses the progress dialog; refresh and load more rely on the refresh
        // layout's own indicators.
        if (flag == 1) {
            showProgressDialog(null);
        }
    }

    @Override
    public void onResult(Object response, int flag) {
        BaseBean baseBean = (BaseBean) response;
        String mess = baseBean.mess;
        //首次加载
        if (flag == 1) {
            dismissProgressDialog();
            Logger.log("main", "::" + mess);
            // Only unfiltered successes are cached, so a filtered result never replaces the cached
            // full history.
            if (baseBean.code == 200) {
                if (TextUtils.isEmpty(filterStartTime) && TextUtils.isEmpty(filterEndTime)) {
                    CommonUtils.writeStringToFile(mess, cacheFilePath);
                }
                renderHistory(mess);
            } else {
                // A non-200 reply falls back to the cached history when no filter is set and the
                // file exists; otherwise the server's message is shown in the empty state.
                File file = new File(cacheFilePath);
                if (file.exists() && TextUtils.isEmpty(filterStartTime) && TextUtils.isEmpty(filterEndTime)) {
                    String json = CommonUtils.readFileToString(file, "utf-8");
                    renderHistory(json);
                } else {
                    showEmptyState(baseBean.mess);
                }
            }

        } else if (flag == 2) {
            //刷新数据
            refreshLayout.endRefreshing();
            // A failed refresh hides the list behind the empty state with the server message,
            // unlike a failed load more, which only shows a toast.
            if (baseBean.code == 200) {
                renderHistory(mess);
            } else {
                showEmptyState(mess);
            }
        } else {
            //加载更多数据
            refreshLayout.endLoadingMore();
            if (baseBean.code == 200) {
                // Load more appends the new page to the existing list without clearing it, then
                // advances currentPage the same way renderHistory does.
                TotalHistoryBean historyBean = JSON.parseObject(mess, TotalHistoryBean.class);
                currentPage = historyBean.currentPage + 1;
                pageCount = historyBean.pageNum;
                historyList.addAll(historyBean.list);
                historyAdapter.notifyDataSetChanged();
            } else {
                ToastUtils.show(mess, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onResult(int status, int flag) {
        if (flag == 1) {
            dismissProgressDialog();
            // Only the first flag-1 request falls back to the cache or the empty state. After a
            // filter confirm or a retry, loadCount is at least 2, so only a toast appears and the
            // current list stays.
            if (loadCount <= 1) {
                if (TextUtils.isEmpty(filterStartTime) && TextUtils.isEmpty(filterEndTime)) {
                    File file = new File(cacheFilePath);
                    if (file.exists()) {
                        String json = CommonUtils.readFileToString(file, "utf-8");
                        renderHistory(json);
                    } else {
                        showEmptyState(AppUtils.getString(R.string.data_load_fail));
                    }
                } else {
                    showEmptyState(AppUtils.getString(R.string.data_load_fail));
                }
            } else {
                ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            //刷新数据
            refreshLayout.endRefreshing();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
        } else if (flag == 3) {
            //加载更多
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.data_load_fail), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int flag) {
        // Same branching as the server-failure overload, but for connectivity errors, so the
        // net_error text is shown instead.
        if (flag == 1) {
            dismissProgressDialog();
            if (loadCount <= 1) {
                if (TextUtils.isEmpty(filterStartTime) && TextUtils.isEmpty(filterEndTime)) {
                    File file = new File(cacheFilePath);
                    if (file.exists()) {
                        String json = CommonUtils.readFileToString(file, "utf-8");
                        renderHistory(json);
                    } else {
                        showEmptyState(AppUtils.getString(R.string.net_error));
                    }
                } else {
                    showEmptyState(AppUtils.getString(R.string.net_error));
                }
            } else {
                ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            //刷新数据
            refreshLayout.endRefreshing();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        } else if (flag == 3) {
            //加载更多
            refreshLayout.endLoadingMore();
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        }
    }

    /**
     * 显示空界面
     */
    private void showEmptyState(String tip) {
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
        noDataText.setText(tip);
    }

    /**
     * 刷新请求的回调
     *
     * @param refreshLayout 刷新的父布局
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        requestHistory(2);
    }

    /**
     * 加载更多数据的回调 true 表示支持加载更多
     *
     * @param refreshLayout 刷新的父布局
     * @return
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false stops the layout's load-more; returning true means a request was sent,
        // and endLoadingMore later ends it. With pageNum 3: after page 1, currentPage is 2, so
        // page 2 is fetched; after page 3, currentPage is 4, and 4 > 3 shows "no more". A
        // single-page result gives currentPage 2 and pageCount 1, so no request is sent and no
        // toast appears.
        if (currentPage == pageCount && currentPage == 1) {
            return false;
        } else {
            if (currentPage > pageCount) {
                if (currentPage > 2) {
                    //已经是最后一页了，不能再请求了
                    ToastUtils.show(getString(R.string.no_more), Toast.LENGTH_SHORT);
                }
                return false;
            } else {
                requestHistory(3);
                return true;
            }
        }
    }


    /**
     * 处理返回事件 点击图标返回
     */
    public void handleBack() {
        // The first back tap only closes an open filter popup; the dismiss listener clears
        // popupShowing, so the next tap finishes the activity.
        if (filterPopupWindow != null && popupShowing) {
            //筛选提示框打开状态
            filterPopupWindow.dismiss();
        } else if (!popupShowing) {
            //筛选提示框关闭状态
            this.finish();
        }
    }

    /**
     * 处理物理设备返回事件
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (filterPopupWindow != null && popupShowing) {
            filterPopupWindow.dismiss();
        } else if (!popupShowing) {
            this.finish();
        }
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
