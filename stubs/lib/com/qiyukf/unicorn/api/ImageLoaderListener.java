// Stand-in for the Qiyu customer-service chat SDK (com.qiyukf.unicorn.api, not on Maven Central):
// the answer of UnicornImageLoader.loadImage.
package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

public interface ImageLoaderListener {

    void onLoadComplete(Bitmap bitmap);

    void onLoadFailed(Throwable e);
}
