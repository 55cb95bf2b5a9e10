/*
 * Supplies PullToRefreshBase with a RecyclerView laid out as a horizontal, non-reversed list, so
 * the base class can detect the end of the content and show its pull footer after it.
 */
package com.soltera.marshmallow.view.horizontalrecycleview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.soltera.marshmallow.view.horizontalrecycleview.lib.PullToRefreshBase;

/**
 * 横向的RecyclerView，滑到末端后继续左拉触发刷新
 */
public class PullRefreshRecyclerView extends PullToRefreshBase<RecyclerView> {

    public PullRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        return recyclerView;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }
}
