/*
 * Shows a list of page views in a ViewPager with a row of dots for the current page, optional
 * endless looping and optional timed auto-advance. setData copies the views and urls, sets a click
 * listener on each page and installs the adapter. When cycling, the view list carries an extra
 * copy page at each end, and the page-change listener jumps off those copies once scrolling
 * settles. toRealPosition maps a pager index to an index into infos, and both the click handler
 * and the dots rely on it. Auto-advance runs wheelRunnable on the main-thread handler and is
 * paused by a touch and by detaching.
 */
package com.soltera.marshmallow.view.cycleviewpager;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告轮播：ViewPager显示各页图片，循环时页列表首尾各多一页（最后一张和第一张的副本），
 * 到达副本时跳回对应的真实页；可自动轮播，底部圆点指示当前页
 */
public class SpecialCycleViewPager extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(String info, int position, View imageView);
    }

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private List<MergeImageAndTv> views = new ArrayList<>();
    private List<String> infos = new ArrayList<>();
    private OnItemClickListener listener;
    private boolean cycle;
    private boolean wheel;
    /**
     * Auto-advance delay in milliseconds; setTime changes it and restarts the pending advance.
     */
    private int time = 5000;
    private int dotSize;
    /**
     * Posts to the main looper, so wheelRunnable always runs on the UI thread, where the ViewPager
     * may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Advances one page and reposts itself every time milliseconds while wheel is on; removing
     * itself before posting keeps at most one pending post. With 4 views and current page 3, next
     * is 4, which is not less than 4, so the pager jumps to page 0 without animation.
     */
    private final Runnable wheelRunnable = new Runnable() {
        @Override
        public void run() {
            if (wheel && views.size() > 1) {
                int next = viewPager.getCurrentItem() + 1;
                viewPager.setCurrentItem(next < views.size() ? next : 0, next < views.size());
            }
            handler.removeCallbacks(this);
            if (wheel) {
                handler.postDelayed(this, time);
            }
        }
    };

    public SpecialCycleViewPager(Context context) {
        this(context, null);
    }

    public SpecialCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Dot size is 6dp in pixels, e.g. 12px at density 2; the dot row's margin is twice that on
        // every side.
        dotSize = (int) (6 * density);
        viewPager = new ViewPager(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT);
        params.setMargins(dotSize * 2, dotSize * 2, dotSize * 2, dotSize * 2);
        addView(indicatorLayout, params);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Recolors the dots on every selection, including the selection of a copy page.
                updateIndicator();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // 停在首尾的副本页时无动画跳到对应的真实页
                if (state == ViewPager.SCROLL_STATE_IDLE && isCycling()) {
                    int current = viewPager.getCurrentItem();
                    // With 5 views, copy page 0 goes to 3, the last real page, and copy page 4
                    // goes to 1, the first real page.
                    if (current == 0) {
                        viewPager.setCurrentItem(views.size() - 2, false);
                    } else if (current == views.size() - 1) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }
        });
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    /**
     * Turns auto-advance on or off and always restarts the delay from the full time; setTime,
     * touch release and attach all rely on this.
     */
    public void setWheel(boolean wheel) {
        this.wheel = wheel;
        handler.removeCallbacks(wheelRunnable);
        if (wheel) {
            handler.postDelayed(wheelRunnable, time);
        }
    }

    public void setTime(int time) {
        this.time = time;
        // Reuses setWheel so a pending advance is rescheduled with the new delay.
        setWheel(wheel);
    }

    public void setIndicatorCenter() {
        // The dot row's params are the FrameLayout ones set in the constructor; only the gravity
        // changes, from bottom-right to bottom-center.
        LayoutParams params = (LayoutParams) indicatorLayout.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        indicatorLayout.setLayoutParams(params);
    }

    /**
     * @param views 各页视图，循环时比infos多首尾两页
     * @param infos 每张图的url，点击时回传
     */
    public void setData(List<MergeImageAndTv> views, List<String> infos, OnItemClickListener listener) {
        // The lists are copied, so later changes to the caller's lists do not reach the pager;
        // when cycling, views must be infos plus the two end copies.
        this.views = new ArrayList<>(views);
        this.infos = new ArrayList<>(infos);
        this.listener = listener;
        for (int i = 0; i < this.views.size(); i++) {
            final MergeImageAndTv item = this.views.get(i);
            // Each page captures its own pager index; the click maps it to a real index and skips
            // the callback when no url exists at that index.
            final int page = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = toRealPosition(page);
                    if (SpecialCycleViewPager.this.listener != null && position < SpecialCycleViewPager.this.infos.size()) {
                        SpecialCycleViewPager.this.listener.onItemClick(
                                SpecialCycleViewPager.this.infos.get(position), position, item.getImageView());
                    }
                }
            });
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return SpecialCycleViewPager.this.views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = SpecialCycleViewPager.this.views.get(position);
                // The same view instances are reused whenever setData installs a new adapter, so a
                // view still attached to an old container is detached first; Android refuses to
                // add a child that already has a parent.
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Starts on page 1, the first real page, when cycling; otherwise on page 0.
        viewPager.setCurrentItem(isCycling() ? 1 : 0, false);
        createIndicator();
    }

    /**
     * Cycling needs at least three views, the smallest list that can hold both end copies; with
     * fewer, cycle is ignored and indexes are used as they are.
     */
    private boolean isCycling() {
        return cycle && views.size() > 2;
    }

    /**
     * Maps a pager index to an infos index. With 3 infos and 5 views, page 0 gives (0-1+3)%3=2,
     * page 1 gives 0 and page 4 gives 0, so each copy maps to the page it copies.
     */
    private int toRealPosition(int page) {
        if (!isCycling() || infos.isEmpty()) {
            return page;
        }
        return (page - 1 + infos.size()) % infos.size();
    }

    private void createIndicator() {
        indicatorLayout.removeAllViews();
        // A single page gets no dots; otherwise one plain view is added per url, and
        // updateIndicator paints them.
        if (infos.size() > 1) {
            for (int i = 0; i < infos.size(); i++) {
                View dot = new View(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
                params.leftMargin = dotSize / 2;
                params.rightMargin = dotSize / 2;
                indicatorLayout.addView(dot, params);
            }
        }
        updateIndicator();
    }

    private void updateIndicator() {
        int selected = toRealPosition(viewPager.getCurrentItem());
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            // Each dot gets a new oval drawable: fully opaque white for the current real page,
            // half-transparent white for the rest.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(i == selected ? 0xFFFFFFFF : 0x80FFFFFF);
            indicatorLayout.getChildAt(i).setBackground(drawable);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 手指按住时暂停自动轮播
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(wheelRunnable);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // On release the advance is rescheduled with a full delay rather than resumed from
            // where it stopped.
            setWheel(wheel);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts auto-advance when the view is attached again, since detaching removed the
        // pending post.
        setWheel(wheel);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending advance so the handler stops driving a pager that is no longer in a
        // window.
        handler.removeCallbacks(wheelRunnable);
        super.onDetachedFromWindow();
    }
}
