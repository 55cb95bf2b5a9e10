/*
 * A PopupWindow that can also dim the screen below an anchor view. The mask is a plain view built
 * by createMask with the current color; showAsDropDown places it before the popup appears, and
 * dismiss removes it after the popup closes. Call setMaskColor before createMask, and
 * setMaskHeight and setMaskAnchor before showing; only showAsDropDown(View) adds the mask.
 */
package com.soltera.marshmallow.view.popup;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * 筛选弹窗：显示时在遮罩锚点视图下方盖一层半透明遮罩，关闭时移除
 */
public class FilterPopupWindow extends PopupWindow {
    private int maskHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    private int maskColor = Color.parseColor("#a0000000");
    private View maskView;
    private View maskAnchor;

    public FilterPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public void setMaskHeight(int maskHeight) {
        this.maskHeight = maskHeight;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void createMask() {
        maskView = new View(getContentView().getContext());
        maskView.setBackgroundColor(maskColor);
    }

    public void setMaskAnchor(View maskAnchor) {
        this.maskAnchor = maskAnchor;
    }

    @Override
    public void showAsDropDown(View anchor) {
        showMask();
        super.showAsDropDown(anchor);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (maskView != null && maskView.getParent() != null) {
            ((ViewGroup) maskView.getParent()).removeView(maskView);
        }
    }

    /**
     * 遮罩加在锚点所在窗口的根视图上，从锚点底部开始
     */
    private void showMask() {
        // Does nothing without a mask or an anchor, or when the mask is already shown, so repeated
        // shows add it only once.
        if (maskView == null || maskAnchor == null || maskView.getParent() != null) {
            return;
        }
        int[] location = new int[2];
        maskAnchor.getLocationInWindow(location);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maskHeight);
        // The mask starts at the anchor's bottom edge in window coordinates and is added to the
        // window's root view with FrameLayout params.
        params.topMargin = location[1] + maskAnchor.getHeight();
        ((ViewGroup) maskAnchor.getRootView()).addView(maskView, params);
    }
}
