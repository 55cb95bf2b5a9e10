/*
 * A LinearLayout that shows one child per adapter item, followed by footer views, with no
 * scrolling or recycling. refresh rebuilds the item children: it reuses cached ViewHolders by
 * position, inflates new ones for extra items, trims trailing ones when the list shrinks, binds
 * each through the adapter, and inserts unattached item views just before the footers. Footers are
 * kept at the end of the children. Item click listeners report the position captured during the
 * latest refresh.
 */
package com.soltera.marshmallow.view.viewconfict;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class NestFullListView extends LinearLayout {
    private ItemAdapter adapter;
    /**
     * Cache indexed by item position: entry i holds the view shown for item i, so its size follows
     * the number of item children.
     */
    private List<ViewHolder> holders;
    private LayoutInflater inflater;
    private OnItemClickListener itemClickListener;
    /**
     * Created on the first added footer; null counts as zero footers.
     */
    private List<View> footers;

    public NestFullListView(Context context) {
        this(context, null, 0);
    }

    public NestFullListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NestFullListView(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        inflater = LayoutInflater.from(context);
        holders = new ArrayList<ViewHolder>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Replaces the adapter and rebuilds the children at once; passing null removes all item views
     * but keeps the footers.
     */
    public void setAdapter(ItemAdapter mAdapter) {
        this.adapter = mAdapter;
        refresh();
    }

    public void refresh() {
        //setAdapter没设置数据 或者数据为空 移除所有view
        if (adapter == null) {
            // Item views occupy indices 0 to childCount - footerCount - 1, so this removes items
            // only.
            removeViews(0, getChildCount() - getFooterCount());
            return;
        }
        if (adapter.getDatas() == null || adapter.getDatas().isEmpty()) {
            removeViews(0, getChildCount() - getFooterCount());
            return;
        }
        // Example: 5 item children, 2 footers and 3 new items remove 2 views starting at index 3
        // (7 - 3 - 2), and holders shrink from 5 to 3.
        if (adapter.getDatas().size() < getChildCount() - getFooterCount()) {
            //更新数据的数据小于原数据,移除尾部view和holders多余数据
            removeViews(adapter.getDatas().size(), getChildCount() - adapter.getDatas().size() - getFooterCount());
            while (holders.size() > adapter.getDatas().size()) {
                holders.remove(holders.size() - 1);
            }
        }
        for (int i = 0; i < adapter.getDatas().size(); i++) {
            ViewHolder holder;
            //旧数据和带更新数据有缓存ViewHolder
            if (holders.size() - 1 >= i) {
                holder = holders.get(i);
            } else {
                //没有VIewHolder 则需要创建新的并缓存
                holder = new ViewHolder(getContext(), inflater.inflate(adapter.getLayoutId(), this, false));
                holders.add(holder);
            }
            // Binding comes before attaching, so a newly inflated view is filled before it is
            // added.
            adapter.bindHolder(i, holder);
            //是将要添加的view还没有添加
            if (holder.getItemView().getParent() == null) {
                addView(holder.getItemView(), getChildCount() - getFooterCount());
            }
            // Copies the loop index into a final local for the anonymous listener; the listener is
            // set again on each refresh, so positions match the current data.
            final int mPosition = i;
            holder.getItemView().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Checked at click time, so a listener set after refresh still receives
                    // clicks.
                    if (itemClickListener != null && adapter != null) {
                        itemClickListener.onItemClick(NestFullListView.this, v, mPosition);
                    }
                }
            });
        }
    }

    public int getFooterCount() {
        return footers != null ? footers.size() : 0;
    }

    public void addFooterView(View footer) {
        if (footers == null) {
            footers = new ArrayList<View>();
        }
        footers.add(footer);
        // Appended after all item views, which is where refresh expects footers to be.
        addView(footer);
    }

    public void setFooterView(int pos, View footer) {
        // A pos beyond the current footers appends instead of replacing.
        if (footers == null || footers.size() <= pos) {
            addFooterView(footer);
        } else {
            footers.set(pos, footer);
            // Example: 4 items and 2 footers make 6 children; pos 1 maps to child index 5 (6 - 2 +
            // 1).
            int realPos = getChildCount() - getFooterCount() + pos;
            removeViewAt(realPos);
            addView(footer, realPos);
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(NestFullListView parent, View view, int position);
    }
}
