/*
 * Builds two centered text views for a refresh layout, a header with a pull-down hint and a footer
 * with a loading-more message. Each getter creates its view on first call from the stored context
 * and returns that same instance afterwards. Because of this, setHeaderText changes the text of
 * whatever header view a caller already holds.
 */
package com.soltera.marshmallow.view.widght.refreshlayout;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.TextView;

import com.soltera.marshmallow.R;

/**
 * BGARefreshLayout的头部和底部视图：一个下拉提示的TextView和一个加载更多的TextView
 */
public class RefreshViewHolder {
    private Context context;
    private boolean loadingMoreEnabled;
    private TextView headerView;
    private TextView footerView;

    public RefreshViewHolder(Context context, boolean loadingMoreEnabled) {
        this.context = context;
        this.loadingMoreEnabled = loadingMoreEnabled;
    }

    public boolean isLoadingMoreEnabled() {
        return loadingMoreEnabled;
    }

    public TextView getHeaderView() {
        if (headerView == null) {
            headerView = createTextView(R.string.refresh_pull_down);
        }
        return headerView;
    }

    public TextView getFooterView() {
        if (footerView == null) {
            footerView = createTextView(R.string.refresh_loading_more);
        }
        return footerView;
    }

    /**
     * 切换头部提示：下拉刷新 / 释放刷新 / 正在刷新
     */
    void setHeaderText(int resId) {
        // Goes through the lazy getter, so calling this before anyone has fetched the header first
        // creates it with the pull-down text and then replaces that text.
        getHeaderView().setText(resId);
    }

    private TextView createTextView(int resId) {
        TextView textView = new TextView(context);
        // Ten density-independent pixels turned into pixels; at density 2.0 this gives 20, and the
        // cast drops fractions, so density 1.33 gives 13.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(0, padding, 0, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(context, R.color.refresh_text));
        textView.setText(resId);
        return textView;
    }
}
