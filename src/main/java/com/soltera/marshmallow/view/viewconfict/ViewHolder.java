/*
 * Wraps one inflated item view and caches its child views by id, so repeated lookups during
 * rebinding skip findViewById; the setters return the holder so calls can be chained.
 */
package com.soltera.marshmallow.view.viewconfict;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * 持有一个xml布局对象和其数据的子View集合
 */
public class ViewHolder {
    private SparseArray<View> views;
    private View itemView;
    private Context context;

    public ViewHolder(Context context, View view) {
        this.context = context;
        views = new SparseArray<View>();
        itemView = view;
    }

    //根据viewId创建对应view和存储
    public <T extends View> T getView(int viewId) {
        // The cast is unchecked, so a target type that does not match the view fails with a
        // ClassCastException where the result is assigned.
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    public View getItemView() {
        return itemView;
    }

    public ViewHolder setText(int viewId, String text) {
        // viewId must name a TextView, or a subclass of it, inside the item view.
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int textColor) {
        TextView view = getView(viewId);
        view.setTextColor(textColor);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        view.setOnClickListener(listener);
        return this;
    }
}
