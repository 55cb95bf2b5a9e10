/*
 * Shows a plain list of HistoryBean entries. Each row has a fixed icon, a device name, and start
 * and stop times. getView reuses a recycled row when one is passed in, reads the HistoryViewHolder
 * kept in its tag, and sets every text again from the bean at that index.
 */
package com.soltera.marshmallow.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.history.HistoryBean;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {

    /**
     * Kept as the reference passed to the constructor; every position indexes straight into it.
     */
    private ArrayList<HistoryBean> historyList;
    private Context context;

    public HistoryAdapter(ArrayList<HistoryBean> listDatas, Context context) {
        this.historyList = listDatas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public Object getItem(int position) {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder;
        // Inflates a row only when no recycled view is offered. Otherwise the holder saved in the
        // tag avoids repeating the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_history, null);
            holder = new HistoryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }

        HistoryBean historyBean = historyList.get(position);
        // Every row gets the same icon.
        holder.ivIcon.setImageResource(R.mipmap.iphone_icon_select);

        // remarks counts as absent when it is null, empty or the literal text null. With remarks
        // the name reads oui -- remarks(identify), for example A -- R(I); without them it reads
        // oui -- identify, for example A -- I.
        if (!TextUtils.isEmpty(historyBean.remarks) && !historyBean.remarks.equals("null")) {
            StringBuilder name = new StringBuilder();
            name.append(historyBean.oui).append(" -- ").append(historyBean.remarks).append("(").append(historyBean.identify).append(")");
            holder.tvDevicesName.setText(name.toString());
        } else {
            StringBuilder name = new StringBuilder();
            name.append(historyBean.oui).append(" -- ").append(historyBean.identify);
            holder.tvDevicesName.setText(name.toString());
        }

        // Each time line always shows its label. The formatted timestamp is appended only when the
        // raw value is non-empty, so a missing time leaves just the label.
        if (!TextUtils.isEmpty(historyBean.startTime)) {
            StringBuilder startTime = new StringBuilder();
            startTime.append(AppUtils.getString(R.string.history_time_start)).append(CommonUtils.formatTimestamp(historyBean.startTime));
            holder.tvTimeStart.setText(startTime.toString());
        } else {
            holder.tvTimeStart.setText(AppUtils.getString(R.string.history_time_start));
        }

        if (!TextUtils.isEmpty(historyBean.stopTime)) {
            StringBuilder endTime = new StringBuilder();
            endTime.append(AppUtils.getString(R.string.history_time_end)).append(CommonUtils.formatTimestamp(historyBean.stopTime));
            holder.tvTimeEnd.setText(endTime.toString());
        } else {
            holder.tvTimeEnd.setText(AppUtils.getString(R.string.history_time_end));
        }
        return convertView;
    }

    /**
     * Finds the icon and the three text views once for each inflated row.
     */
    public static class HistoryViewHolder {
        public View itemView;
        public ImageView ivIcon;
        public TextView tvTimeEnd;
        public TextView tvTimeStart;
        public TextView tvDevicesName;

        public HistoryViewHolder(View itemView) {
            this.itemView = itemView;
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_history_item_image);
            tvDevicesName = (TextView) itemView.findViewById(R.id.iv_history_item_devices_name);
            tvTimeStart = (TextView) itemView.findViewById(R.id.tv_history_item_time_start);
            tvTimeEnd = (TextView) itemView.findViewById(R.id.tv_history_item_time_end);
        }
    }
}
