/*
 * Builds one banner page: a new MergeImageAndTv whose image Glide loads from the url, showing the
 * banner_placeholder color both while loading and when loading fails.
 */
package com.soltera.marshmallow.view.cycleviewpager;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.soltera.marshmallow.R;

/**
 * 生成轮播图的一页，图片由Glide从url加载
 */
public class BannerViewFactory {

    public static MergeImageAndTv createView(Context context, String url) {
        MergeImageAndTv item = new MergeImageAndTv(context);
        Glide.with(context).load(url).placeholder(R.color.banner_placeholder)
                .error(R.color.banner_placeholder).into(item.getImageView());
        return item;
    }
}
