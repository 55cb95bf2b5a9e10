/*
 * Adapts Qiyu's image-loading interface to Glide, decoding every picture as a Bitmap through the
 * application context, either by blocking or through listener callbacks.
 */
package com.soltera.marshmallow.customerservice;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.soltera.marshmallow.util.AppUtils;

/**
 * 七鱼图片加载：the chat loads its pictures through Glide.
 */
public class GlideImageLoader implements UnicornImageLoader {

    /**
     * Blocks until the picture is there; null on failure (and on the main thread, where Glide
     * does not wait).
     */
    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        try {
            // into(width, height) returns a future and get() waits on it; any failure, including
            // interruption, is swallowed and returned as null.
            return Glide.with(AppUtils.getContext()).load(uri).asBitmap().into(size(width), size(height)).get();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void loadImage(String uri, int width, int height, final ImageLoaderListener listener) {
        // The SimpleTarget is sized up front, so Glide does not wait for a view to be measured and
        // delivers the result through the callbacks below. With a null listener the load still
        // runs, but nobody hears the outcome.
        Glide.with(AppUtils.getContext()).load(uri).asBitmap().into(new SimpleTarget<Bitmap>(size(width), size(height)) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                if (listener != null) {
                    listener.onLoadComplete(resource);
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (listener != null) {
                    listener.onLoadFailed(e);
                }
            }
        });
    }

    // 0 or less means the picture's own size
    private static int size(int value) {
        return value > 0 ? value : Target.SIZE_ORIGINAL;
    }
}
