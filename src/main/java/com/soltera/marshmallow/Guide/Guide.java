/*
 * Draws a dimming layer over an Activity's whole window, leaves a hole over a target view, and
 * lays extra views out beneath that hole. show finds the target and turns its bounds plus padding
 * into a rectangle. It then builds a MaskView holding each Component's view, attaches it to the
 * decor view and fires onShown. dismiss detaches the mask and fires onDismiss. The options are
 * read from the shared GuideBuilder at show, draw and touch time, so builder changes made after
 * createGuide still take effect.
 */
package com.soltera.marshmallow.Guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 引导层：铺满整个窗口的半透明遮罩，目标视图的区域留亮，各Component的视图摆在目标旁边
 */
public class Guide {
    private GuideBuilder builder;
    private boolean checkLocationInWindow = true;
    private MaskView maskView;

    Guide(GuideBuilder builder) {
        this.builder = builder;
    }

    /**
     * @param checkLocationInWindow true按目标在窗口中的位置计算高亮区域，false按在屏幕中的位置
     */
    public void setCheckLocationInWindow(boolean checkLocationInWindow) {
        // Takes effect only at the next show; the rectangle is computed once there and does not
        // follow the target if it moves afterwards.
        this.checkLocationInWindow = checkLocationInWindow;
    }

    public void show(Activity activity) {
        // While a guide is on screen, further show calls do nothing until dismiss clears maskView.
        if (maskView != null) {
            return;
        }
        // An explicit view wins over the id. If neither resolves, targetRect stays empty, so no
        // hole is cut and components sit at the top edge plus their y offset.
        View target = builder.targetView != null ? builder.targetView : activity.findViewById(builder.targetViewId);
        float density = activity.getResources().getDisplayMetrics().density;
        RectF targetRect = new RectF();
        if (target != null) {
            int[] location = new int[2];
            if (checkLocationInWindow) {
                target.getLocationInWindow(location);
            } else {
                target.getLocationOnScreen(location);
            }
            // Padding is in dp. For example, 8dp at density 2 grows each side by 16px, so a
            // 100x40px target gets a 132x72px hole.
            float padding = builder.padding * density;
            targetRect.set(location[0] - padding, location[1] - padding,
                    location[0] + target.getWidth() + padding, location[1] + target.getHeight() + padding);
        }
        maskView = new MaskView(activity, targetRect, density);
        for (Component component : builder.components) {
            View view = component.getView(activity.getLayoutInflater());
            // The tag carries the component to onLayout, which casts it back to read the fit and
            // the offsets.
            view.setTag(component);
            maskView.addView(view);
        }
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.callback != null) {
            builder.callback.onShown();
        }
    }

    public void dismiss() {
        if (maskView == null) {
            return;
        }
        if (maskView.getParent() != null) {
            ((ViewGroup) maskView.getParent()).removeView(maskView);
        }
        // Cleared so the same Guide can be shown again; a second dismiss then returns early and
        // fires no callback.
        maskView = null;
        if (builder.callback != null) {
            builder.callback.onDismiss();
        }
    }

    private class MaskView extends ViewGroup {
        private final RectF targetRect;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        MaskView(Context context, RectF targetRect, float density) {
            super(context);
            this.targetRect = targetRect;
            this.density = density;
            // ViewGroup skips onDraw by default; without this call the mask would never be
            // painted.
            setWillNotDraw(false);
            // Only alpha goes into the top byte, so the mask is always black: 255 gives opaque
            // 0xFF000000, and 128 is about half see-through.
            paint.setColor(builder.alpha << 24);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            for (int i = 0; i < getChildCount(); i++) {
                // AT_MOST lets each child wrap its content but never grow beyond the mask.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Component component = (Component) child.getTag();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                // 摆在目标下方（各引导的getAnchor()都是4），不超出屏幕的左右两边
                int left = fit(component, w) + (int) (component.getXOffset() * density);
                // Clamped to the mask width. For example, with a 1080px mask and a 300px child, a
                // computed left of 900 becomes 780.
                left = Math.max(0, Math.min(left, r - l - w));
                // The hole's bottom edge already includes the padding; both offsets are scaled by
                // density and truncated to whole pixels.
                int top = (int) targetRect.bottom + (int) (component.getYOffset() * density);
                child.layout(left, top, left + w, top + h);
            }
        }

        /**
         * 沿目标的下边对齐：32靠右，其余居中
         */
        private int fit(Component component, int size) {
            // With target left 100 and right 300, an 80px child gets left 220 when right-aligned,
            // or 160 when centred.
            if (component.getFitPosition() == 32) {
                return (int) targetRect.right - size;
            }
            return (int) ((targetRect.left + targetRect.right - size) / 2f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            // EVEN_ODD treats the area covered by both the full rectangle and the target rectangle
            // as outside, so it stays unpainted.
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            // With overlayTarget set, or with an empty rectangle, the whole window is dimmed.
            if (!builder.overlayTarget && !targetRect.isEmpty()) {
                float corner = builder.corner * density;
                path.addRoundRect(targetRect, corner, corner, Path.Direction.CW);
            }
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 引导层挡住下面的界面；允许时点击空白处关闭
            if (event.getAction() == MotionEvent.ACTION_UP && builder.outsideTouchable) {
                dismiss();
            }
            return true;
        }
    }
}
