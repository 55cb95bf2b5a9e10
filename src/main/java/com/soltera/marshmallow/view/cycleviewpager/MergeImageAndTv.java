/*
 * A FrameLayout holding a single ImageView that fills it and is center-cropped; getImageView hands
 * that view out so callers, such as a Glide load, can fill it.
 */
package com.soltera.marshmallow.view.cycleviewpager;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 轮播图的一页：一张铺满的图片
 */
public class MergeImageAndTv extends FrameLayout {
    private ImageView imageView;

    public MergeImageAndTv(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getImageView() {
        return imageView;
    }
}
