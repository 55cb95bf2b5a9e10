/*
 * A ViewPager that ignores touch swiping until setPagingEnabled(true) is called. While swiping is
 * disabled it neither intercepts nor handles touches, so child views still receive them and page
 * changes must come from code.
 */
package com.soltera.marshmallow.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SlideViewPager
 * 设置是否可以滑动
 */
public class SlideViewPager extends ViewPager {
    /**
     * 直接在xml里设置的值无效
     */
    private boolean pagingEnabled = false;

    public SlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.pagingEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false lets touches pass through to child views instead of being claimed for a
        // swipe.
        return this.pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

}
