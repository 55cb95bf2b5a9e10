/*
 * Reads all four paddings before setBackgroundResource and writes them back right after, so the
 * view's content stays where it was whatever drawable is applied.
 */
package com.soltera.marshmallow.util.ui;

import android.view.View;

/**
 * 设置背景：swaps a view's background drawable and keeps the view's own padding (a new
 * background would otherwise bring its own).
 */
public class ViewBackgroundUtils {

    public static void setBackground(View view, int drawableRes) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        view.setBackgroundResource(drawableRes);
        view.setPadding(left, top, right, bottom);
    }
}
