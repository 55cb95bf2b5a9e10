/*
 * Wraps the first inflated child with a header and footer supplied by a RefreshViewHolder. A
 * downward drag at the top of the inner list is intercepted and grows the header through
 * setPullHeight; releasing past refreshHeight starts refreshing and calls the delegate, and
 * endRefreshing collapses it. A scroll listener on the view tree starts loading more when the list
 * first reaches its end, showing the footer until endLoadingMore. Nothing is pulled or loaded
 * until setRefreshViewHolder is called.
 */
package com.soltera.marshmallow.view.widght.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.soltera.marshmallow.R;

/**
 * 包裹一个列表的刷新布局：在顶部下拉超过头部高度后松手开始刷新，列表滑到最后一项时开始加载更多
 */
public class BGARefreshLayout extends LinearLayout {

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        /**
         * Returning false declines the load: the footer stays hidden and loadingMore stays false.
         */
        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }

    private RefreshViewHolder refreshViewHolder;
    private BGARefreshLayoutDelegate delegate;
    private View contentView;
    private int touchSlop;
    /**
     * Header height needed to start a refresh: 50dp in pixels, e.g. 150px at density 3.
     */
    private int refreshHeight;
    private float downY;
    private int pullHeight;
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * Whether the list was at its end on the last scroll event, so loading more starts only on the
     * change into that state.
     */
    private boolean atEnd;

    /**
     * Runs on any scroll in the window's view tree, not only this layout's, and triggers once per
     * arrival at the end. If the delegate declines, the list has to leave the end and return
     * before it is asked again.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            boolean end = isContentAtEnd();
            if (end && !atEnd) {
                beginLoadingMore();
            }
            atEnd = end;
        }
    };

    public BGARefreshLayout(Context context) {
        this(context, null);
    }

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // Only the first child declared in XML becomes the content; as a child of this
            // LinearLayout it carries LinearLayout params, which the cast below relies on.
            contentView = getChildAt(0);
            // 内容占满剩余高度，底部的加载更多显示在列表下方
            LayoutParams params = (LayoutParams) contentView.getLayoutParams();
            params.height = 0;
            params.weight = 1;
            contentView.setLayoutParams(params);
        }
    }

    public void setRefreshViewHolder(RefreshViewHolder refreshViewHolder) {
        // Views of a previous holder are removed so only one header and footer exist; the new
        // views are detached from any other parent before being added.
        if (this.refreshViewHolder != null) {
            removeView(this.refreshViewHolder.getHeaderView());
            removeView(this.refreshViewHolder.getFooterView());
        }
        this.refreshViewHolder = refreshViewHolder;
        View header = refreshViewHolder.getHeaderView();
        View footer = refreshViewHolder.getFooterView();
        removeFromParent(header);
        removeFromParent(footer);
        // The header goes first at height 0, so it stays hidden until pulled; the footer goes last
        // and stays gone until loading more.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footer.setVisibility(GONE);
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void endRefreshing() {
        refreshing = false;
        // Collapses the header and resets its text through setPullHeight(0).
        setPullHeight(0);
    }

    public void endLoadingMore() {
        loadingMore = false;
        if (refreshViewHolder != null) {
            refreshViewHolder.getFooterView().setVisibility(GONE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshViewHolder == null || refreshing || loadingMore) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Takes over only a downward move beyond the touch slop while the scroll target
                // cannot scroll further up; resetting downY makes the header grow from zero at
                // that point.
                if (ev.getY() - downY > touchSlop && !getScrollTarget().canScrollVertically(-1)) {
                    downY = ev.getY();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshViewHolder == null || refreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The header grows at half the finger distance, clamped to 0..2*refreshHeight.
                // With refreshHeight 150px, a 400px drag gives 200px and the release text; an
                // upward drag gives 0.
                setPullHeight((int) Math.min(Math.max(0, (ev.getY() - downY) / 2), refreshHeight * 2));
                refreshViewHolder.setHeaderText(pullHeight >= refreshHeight
                        ? R.string.refresh_release : R.string.refresh_pull_down);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pullHeight >= refreshHeight) {
                    beginRefreshing();
                } else {
                    setPullHeight(0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void beginRefreshing() {
        // The header is held at exactly refreshHeight while refreshing, and touches go to the
        // superclass until endRefreshing.
        refreshing = true;
        setPullHeight(refreshHeight);
        refreshViewHolder.setHeaderText(R.string.refresh_refreshing);
        if (delegate != null) {
            delegate.onBGARefreshLayoutBeginRefreshing(this);
        }
    }

    private void beginLoadingMore() {
        // Skipped while refreshing or already loading, when the holder has loading more disabled,
        // and when no delegate is set.
        if (refreshViewHolder == null || !refreshViewHolder.isLoadingMoreEnabled() || delegate == null
                || refreshing || loadingMore) {
            return;
        }
        if (delegate.onBGARefreshLayoutBeginLoadingMore(this)) {
            loadingMore = true;
            refreshViewHolder.getFooterView().setVisibility(VISIBLE);
        }
    }

    private void setPullHeight(int height) {
        pullHeight = height;
        if (refreshViewHolder != null) {
            View header = refreshViewHolder.getHeaderView();
            header.getLayoutParams().height = height;
            header.requestLayout();
            if (height == 0) {
                refreshViewHolder.setHeaderText(R.string.refresh_pull_down);
            }
        }
    }

    /**
     * 列表已被滑动过且最后一项可见
     */
    private boolean isContentAtEnd() {
        View target = getScrollTarget();
        // A target that is hidden or still at its top does not count, so a short list that fits on
        // screen never triggers loading more.
        if (!target.isShown() || !target.canScrollVertically(-1)) {
            return false;
        }
        if (target instanceof AbsListView) {
            AbsListView listView = (AbsListView) target;
            int count = listView.getCount();
            // For lists, the end means the last item is visible, even partly; an empty list is
            // never at its end.
            return count > 0 && listView.getLastVisiblePosition() == count - 1;
        }
        // Any other view is at its end when it cannot scroll further down.
        return !target.canScrollVertically(1);
    }

    /**
     * Prefers the first AbsListView or ScrollView found depth-first inside the content, then the
     * content itself, then this layout when there is no content.
     */
    private View getScrollTarget() {
        View target = findScrollable(contentView);
        return target != null ? target : (contentView != null ? contentView : this);
    }

    private View findScrollable(View view) {
        if (view instanceof AbsListView || view instanceof ScrollView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void removeFromParent(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The scroll listener is added on attach and removed on detach, so the view tree does not
        // keep calling a detached layout.
        getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        super.onDetachedFromWindow();
    }
}
