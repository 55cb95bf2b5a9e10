/*
 * Collects guide options in package-private fields that Guide reads directly, and every setter
 * returns the builder for chaining. createGuide hands over this same object, not a copy, so setter
 * calls made later still affect guides already created from it.
 */
package com.soltera.marshmallow.Guide;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导层的构建器
 */
public class GuideBuilder {

    public interface GuideCallback {
        void onShown();

        void onDismiss();
    }

    View targetView;
    /**
     * Stays -1 until set; in Guide.show a view passed to setTargetView takes precedence over this
     * id.
     */
    int targetViewId = -1;
    /**
     * The default of 255 gives a fully opaque mask.
     */
    int alpha = 255;
    int padding;
    int corner;
    boolean overlayTarget;
    boolean outsideTouchable = true;
    GuideCallback callback;
    /**
     * Kept in insertion order; Guide adds their views to the mask in this order, so later ones
     * draw on top.
     */
    List<Component> components = new ArrayList<>();

    public GuideBuilder setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public GuideBuilder setTargetViewId(int targetViewId) {
        this.targetViewId = targetViewId;
        return this;
    }

    /**
     * @param alpha 遮罩透明度 0-255
     */
    public GuideBuilder setAlpha(int alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * @param padding 高亮区域比目标大出的距离，单位dp
     */
    public GuideBuilder setHighTargetPadding(int padding) {
        this.padding = padding;
        return this;
    }

    /**
     * @param corner 高亮区域的圆角，单位dp
     */
    public GuideBuilder setHighTargetCorner(int corner) {
        this.corner = corner;
        return this;
    }

    /**
     * @param overlayTarget true时目标也被遮罩盖住，不留高亮区域
     */
    public GuideBuilder setOverlayTarget(boolean overlayTarget) {
        this.overlayTarget = overlayTarget;
        return this;
    }

    /**
     * @param outsideTouchable true时点击引导层即关闭
     */
    public GuideBuilder setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        components.add(component);
        return this;
    }

    public GuideBuilder setCallback(GuideCallback callback) {
        this.callback = callback;
        return this;
    }

    public Guide createGuide() {
        return new Guide(this);
    }
}
