/*
 * Lays out a content view created by the subclass next to a footer text whose width follows the
 * finger. With mode PULL_FROM_END, onInterceptTouchEvent takes over a leftward drag once the
 * content cannot scroll further toward its end, and onTouchEvent then sizes the footer through
 * setPullWidth. Releasing past refreshWidth holds the footer open, sets refreshing and calls the
 * listener; touches are ignored until onRefreshComplete collapses it.
 */
package com.soltera.marshmallow.view.horizontalrecycleview.lib;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltera.marshmallow.R;

/**
 * 横向拉动刷新的基类：内容视图在左，末端是一个随手指拉出的提示；
 * 模式为PULL_FROM_END时，在内容已滑到末端后继续向左拉过一定距离，松手回调OnRefreshListener
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private T refreshableView;
    private TextView footerView;
    private Mode mode = Mode.DISABLED;
    private OnRefreshListener<T> onRefreshListener;
    private int touchSlop;
    /**
     * Footer width a pull must reach to trigger a refresh: 60dp in pixels, e.g. 120px at density
     * 2.
     */
    private int refreshWidth;
    private float downX;
    private int pullWidth;
    private boolean refreshing;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshWidth = (int) (60 * context.getResources().getDisplayMetrics().density);
        refreshableView = createRefreshableView(context, attrs);
        // The content takes all spare width through weight 1; the footer starts at width 0, so it
        // stays hidden until pulled.
        addView(refreshableView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setTextColor(ContextCompat.getColor(context, R.color.refresh_text));
        footerView.setText(R.string.pull_end_more);
        addView(footerView, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    /**
     * 创建被包裹的内容视图
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    /**
     * 刷新结束，收起末端提示
     */
    public void onRefreshComplete() {
        refreshing = false;
        setPullWidth(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mode != Mode.PULL_FROM_END || refreshing) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepts only a leftward move beyond the touch slop while the content cannot
                // scroll further right; downX is reset so the footer grows from zero at the
                // takeover point instead of jumping by the slop.
                if (downX - ev.getX() > touchSlop && !refreshableView.canScrollHorizontally(1)) {
                    downX = ev.getX();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mode != Mode.PULL_FROM_END || refreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down keeps the rest of the gesture here when no child consumed
                // it.
                downX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The footer grows at half the finger distance, clamped to 0..2*refreshWidth. With
                // refreshWidth 120px, a 300px drag gives 150px, which shows the release text; a
                // rightward drag gives 0.
                setPullWidth((int) Math.min(Math.max(0, (downX - ev.getX()) / 2), refreshWidth * 2));
                footerView.setText(pullWidth >= refreshWidth ? R.string.pull_end_release : R.string.pull_end_more);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Without a listener even a long pull just collapses; with one, the footer stays
                // at exactly refreshWidth while refreshing.
                if (pullWidth >= refreshWidth && onRefreshListener != null) {
                    refreshing = true;
                    setPullWidth(refreshWidth);
                    onRefreshListener.onRefresh(this);
                } else {
                    setPullWidth(0);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Writes the width straight into the footer's layout params and requests a relayout;
     * collapsing to 0 also restores the pull text.
     */
    private void setPullWidth(int width) {
        pullWidth = width;
        footerView.getLayoutParams().width = width;
        footerView.requestLayout();
        if (width == 0) {
            footerView.setText(R.string.pull_end_more);
        }
    }
}
