/*
 * Binds MessageBean entries to rows of the item_message layout, reusing recycled rows through a
 * MessageHolder stored as the row tag. Each row shows the title, a relative date and a sender line
 * built from the message_form string followed by the sender's name.
 */
package com.soltera.marshmallow.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.message.MessageBean;
import com.soltera.marshmallow.util.CommonUtils;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    private ArrayList<MessageBean> messages;
    private Context context;

    public MessageAdapter(ArrayList<MessageBean> listDatas, Context context) {
        this.messages = listDatas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_message, null);
            viewHolder = new MessageHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MessageHolder) convertView.getTag();
        }

        MessageBean bean = messages.get(position);
        // The content view is hidden on every bind, so the text set on it below is stored but not
        // shown in the row.
        viewHolder.contentView.setVisibility(View.GONE);
        viewHolder.titleView.setText(bean.title);
        // The output of formatRelativeTime is split on "#", and its first two pieces are joined
        // with a space, so "A#B" becomes "A B". The output must hold at least one "#", or reading
        // split[1] throws ArrayIndexOutOfBoundsException.
        String[] split = CommonUtils.formatRelativeTime(Long.valueOf(bean.time)).split("#");
        viewHolder.dateView.setText(split[0] + " " + split[1]);
        viewHolder.contentView.setText(bean.content);
        // getString resolves the prefix for the current locale; a null sendUsername is appended as
        // "null".
        viewHolder.senderView.setText(context.getString(R.string.message_form) + bean.sendUsername);
        return convertView;
    }


    /**
     * MessageViewHolder
     */
    public static class MessageHolder {
        public View itemView;
        public ImageView imageView;
        public ImageView pointView;
        public TextView titleView;
        public TextView dateView;
        public TextView contentView;
        public TextView senderView;

        public MessageHolder(View view) {
            itemView = view;
            imageView = (ImageView) view.findViewById(R.id.iv_msg_img);
            pointView = (ImageView) view.findViewById(R.id.iv_msg_point);
            titleView = (TextView) view.findViewById(R.id.tv_msg_title);
            dateView = (TextView) view.findViewById(R.id.tv_msg_date);
            contentView = (TextView) view.findViewById(R.id.tv_msg_content);
            senderView = (TextView) view.findViewById(R.id.tv_msg_sender);
        }
    }
}
