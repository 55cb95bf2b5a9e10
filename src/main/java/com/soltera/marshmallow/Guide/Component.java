package com.soltera.marshmallow.Guide;

import android.view.LayoutInflater;
import android.view.View;

/**
 * 引导层上的一个提示视图，相对目标区域摆放
 */
public interface Component {
    int ANCHOR_LEFT = 1;
    int ANCHOR_TOP = 2;
    int ANCHOR_RIGHT = 3;
    int ANCHOR_BOTTOM = 4;
    int ANCHOR_OVER = 5;

    int FIT_START = 16;
    int FIT_END = 32;
    int FIT_CENTER = 48;

    View getView(LayoutInflater inflater);

    /**
     * @return 放在目标的哪一侧：ANCHOR_LEFT/TOP/RIGHT/BOTTOM/OVER
     */
    int getAnchor();

    /**
     * @return 沿目标边的对齐方式：FIT_START/END/CENTER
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
