/*
 * Lists MacBean entries, each with its identify text, an unbind button and a collapsible panel
 * holding a reason field with confirm and cancel buttons. getView recycles rows through a
 * MacViewHolder kept in the tag and draws two flags from the bean: isOpenExpend shows or hides the
 * panel, and status 1 shows the unbind button. Button taps become OnMacActionListener callbacks.
 * The adapter never changes a bean itself, so opening or closing the panel depends on other code
 * updating isOpenExpend and redrawing the list.
 */
package com.soltera.marshmallow.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.effectpackge.maclist.MacBean;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;

import java.util.ArrayList;

public class MacListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept as the reference passed to the constructor; getCount, getItem and getView index
     * straight into it.
     */
    private ArrayList<MacBean> macList;
    private OnMacActionListener listener;

    public MacListAdapter(Context context, ArrayList<MacBean> macBeanArrayList) {
        this.context = context;
        this.macList = macBeanArrayList;
    }

    @Override
    public int getCount() {
        return macList.size();
    }

    @Override
    public Object getItem(int position) {
        return macList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to BaseAdapter, so every row has the same view type and any recycled row can be
        // reused for any position.
        return super.getItemViewType(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        MacViewHolder holder;

        // Inflates only when no recycled view is offered; otherwise the holder comes back from the
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mac, null);
            holder = new MacViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MacViewHolder) convertView.getTag();
        }
        final MacBean macBean = macList.get(position);
        holder.tvMacAddress.setText(macBean.identify);

        // Both visibility states are set explicitly, so a recycled row does not keep the panel or
        // button visibility of the row it showed before.
        if (macBean.isOpenExpend) {
            holder.llUnbindDetail.setVisibility(View.VISIBLE);
        } else {
            holder.llUnbindDetail.setVisibility(View.GONE);
        }

        if (macBean.status == 1) {
            holder.tvUnbind.setVisibility(View.VISIBLE);
        } else {
            holder.tvUnbind.setVisibility(View.GONE);
        }

        bindListeners(holder, macBean, position);

        return convertView;
    }

    /**
     * Set again on every getView, so each handler captures this row's bean and position. The
     * listener field is read when the click happens, so it may be set after binding.
     */
    private void bindListeners(final MacViewHolder holder, final MacBean macBean, final int position) {
        holder.tvUnbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onUnbindRequest(macBean, position);
            }
        });

        holder.btnUnbindConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason is trimmed, so input of only whitespace counts as empty. Empty input
                // shows a long toast and returns without calling onUnbindConfirm.
                String content = holder.etUnbindContent.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.show(AppUtils.getString(R.string.dialog_mac_list_reason_not_null), Toast.LENGTH_LONG);
                    return;
                }
                if (listener != null)
                    listener.onUnbindConfirm(macBean, content, position);
            }
        });

        holder.btnUnbindCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onUnbindCancel(macBean, position);
            }
        });


    }

    public void setListener(OnMacActionListener listener) {
        this.listener = listener;
    }

    /**
     * onUnbindConfirm receives the trimmed, non-empty reason; the other two callbacks carry only
     * the bean and its position.
     */
    public interface OnMacActionListener {
        void onUnbindRequest(MacBean macBean, int position);

        void onUnbindConfirm(MacBean macBean, String content, int position);

        void onUnbindCancel(MacBean macBean, int position);

    }

    public static class MacViewHolder {
        public View itemView;
        public TextView tvMacAddress;
        public TextView tvUnbind;
        public LinearLayout llUnbindDetail;
        public EditText etUnbindContent;
        public Button btnUnbindConfirm;
        public Button btnUnbindCancel;

        public MacViewHolder(View itemView) {
            this.itemView = itemView;
            tvMacAddress = (TextView) itemView.findViewById(R.id.tv_item_mac_address);
            tvUnbind = (TextView) itemView.findViewById(R.id.tv_item_unbind_mac);
            llUnbindDetail = (LinearLayout) itemView.findViewById(R.id.ll_unbind_detail_container);
            etUnbindContent = (EditText) itemView.findViewById(R.id.et_unbind_detail_content);
            btnUnbindCancel = (Button) itemView.findViewById(R.id.btn_unbind_detail_cancel);
            btnUnbindConfirm = (Button) itemView.findViewById(R.id.btn_unbind_detail_confirm);
        }
    }
}
