/*
 * Pairs an item layout id with a list of items; bindHolder looks up the item at a position and
 * hands it, with a reusable ViewHolder, to the subclass's convert to fill that holder's views.
 */
package com.soltera.marshmallow.view.viewconfict;

import java.util.List;

/**
 * 带有缓存机制的Adapater
 *
 * @param <T>
 */
public abstract class ItemAdapter<T> {
    private List<T> datas;
    private int layoutId;

    public ItemAdapter(int mItemLayoutId, List<T> mDatas) {
        this.layoutId = mItemLayoutId;
        this.datas = mDatas;
    }

    /**
     * i must be a valid index into the list given to the constructor.
     */
    public void bindHolder(int i, ViewHolder holder) {
        convert(i, datas.get(i), holder);
    }

    public abstract void convert(final int position, T item, ViewHolder holder);

    public int getLayoutId() {
        return layoutId;
    }

    public List<T> getDatas() {
        return datas;
    }

}
