/*
 * Guide asks each component for its view once per show and places it under the highlighted
 * rectangle using only getFitPosition and the two dp offsets; getAnchor is not read there.
 */
package com.soltera.marshmallow.Guide;

import android.view.LayoutInflater;
import android.view.View;

/**
 * 引导层上的一个提示视图，相对目标区域摆放
 */
public interface Component {
    View getView(LayoutInflater inflater);

    /**
     * @return 放在目标的哪一侧：4为下方
     */
    int getAnchor();

    /**
     * @return 沿目标边的对齐方式：32靠右，48居中
     */
    int getFitPosition();

    /**
     * @return 横向偏移，单位dp
     */
    int getXOffset();

    /**
     * @return 纵向偏移，单位dp
     */
    int getYOffset();
}
