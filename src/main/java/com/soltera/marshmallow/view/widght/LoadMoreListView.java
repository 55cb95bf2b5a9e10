/*
 * A ListView that asks a listener for more data when scrolling stops at the last row, showing a
 * loading footer while a load is in progress. The view registers itself as its own scroll
 * listener, forwards each event to any listener set by callers, then checks the load-more
 * condition. Callers turn the feature on with setMoreEnable and must call stopLoading, or
 * setAdapter, when a load finishes, because loading blocks further requests.
 */
package com.soltera.marshmallow.view.widght;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.soltera.marshmallow.R;

/**
 * 加载更多ListView
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * True from startLoading until stopLoading; while it is set, reaching the end of the list
     * triggers nothing.
     */
    private boolean loading;
    private View footerView;
    private OnLoadMoreListener loadMoreListener;
    /**
     * The caller's listener; the setOnScrollListener override stores it here rather than replacing
     * this view as the ListView's listener.
     */
    private OnScrollListener scrollListener;
    private boolean moreEnable;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public LoadMoreListView(Context context) {
        super(context);
        initialize(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        // Calls the superclass directly because this class's override only stores the listener.
        super.setOnScrollListener(this);
        try {
            // Inflated once and reused; it is added and removed as loading starts and stops.
            footerView = LayoutInflater.from(context).inflate(R.layout.list_foot_loading, null);
            addFooterView(footerView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Clears loading and removes the footer after every adapter change, including the footer
        // added during initialization.
        stopLoading();
    }

    private void setLoadMoreEnable(boolean enable) {
        if (enable) {
            // The footer count serves as the presence check, so footerView is assumed to be the
            // only footer.
            if (this.getFooterViewsCount() == 0) {
                addFooterView(footerView);
                setFooterDividersEnabled(false);
            }
        } else {
            if (this.getFooterViewsCount() > 0) {
                removeFooterView(footerView);
                setFooterDividersEnabled(false);
            }
        }
    }

    /**
     * 启用是否加载更多
     */
    public void setMoreEnable(boolean enable) {
        this.moreEnable = enable;
    }

    public void startLoading() {
        this.loading = true;
        setLoadMoreEnable(true);
    }

    public void stopLoading() {
        this.loading = false;
        setLoadMoreEnable(false);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
        // Example: with 20 rows, the first visible row at 12 and the last at 19, an idle state
        // starts a load. If the first visible row is 0, as when all rows fit on screen, no load
        // fires.
        if (moreEnable && !loading && loadMoreListener != null
                && scrollState == SCROLL_STATE_IDLE
                && view.getFirstVisiblePosition() != 0
                && view.getLastVisiblePosition() == view.getCount() - 1) {
            // loading is set before the listener is called, so further idle events are ignored
            // until stopLoading.
            startLoading();
            loadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public final void setOnMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }
}
