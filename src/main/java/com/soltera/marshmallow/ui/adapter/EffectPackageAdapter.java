/*
 * Shows effect packages as swipeable rows. BaseSwipeAdapter calls generateView to inflate a row
 * and store an EffectPackageViewHolder in its tag. It then calls fillValues, which takes that
 * holder back and fills the row from the EffectPackageBean at the same index. The status code
 * picks the state text, the icon and whether the action button shows. The escaped type literal
 * decides whether the device-count row appears and which count it shows. bindListeners wires the
 * action button and the device row to an optional OnEffectPackageListener given through
 * setListener, so clicks become callbacks that carry the bean and its position.
 */
package com.soltera.marshmallow.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.net.http.utils.Logger;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.effectpackge.EffectPackageBean;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;

import java.util.ArrayList;

public class EffectPackageAdapter extends BaseSwipeAdapter {

    /**
     * Kept as the reference passed to the constructor. getCount, getItem and fillValues all index
     * straight into it, so each position below getCount maps to one bean.
     */
    private ArrayList<EffectPackageBean> effectPackages;
    /**
     * Holds whichever holder was last created or filled. fillValues loads it again from the row's
     * tag before use instead of relying on the value left here.
     */
    private EffectPackageViewHolder holder;
    private Context context;
    /**
     * Optional. The click handlers read this field when the click happens, so a listener set after
     * rows are bound still gets their clicks.
     */
    private OnEffectPackageListener listener;

    public EffectPackageAdapter(ArrayList<EffectPackageBean> listDatas, Context context) {
        this.effectPackages = listDatas;
        this.context = context;
    }


    @Override
    public int getSwipeLayoutResourceId(int i) {
        // BaseSwipeAdapter uses this id to find the SwipeLayout inside each row. The id is the
        // same for every position, so every row swipes the same way.
        return R.id.effect_swipelayout;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // Inflating with a null parent means the root's layout params from the parent are not
        // applied. The holder goes into the tag so fillValues can get the child views back without
        // calling findViewById again.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_effect_package, null);
        holder = new EffectPackageViewHolder(convertView);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void fillValues(final int position, View convertView) {
        holder = (EffectPackageViewHolder) convertView.getTag();

        // Only the first row gets a 20dp top gap. Every other row sets its padding back to zero,
        // so a recycled first-row view does not keep the gap.
        if (position == 0) {
            holder.itemView.setPadding(0, AppUtils.dipToPx(20), 0, 0);
        } else
            holder.itemView.setPadding(0, 0, 0, 0);

        final EffectPackageBean effectPackageBean = effectPackages.get(position);

        // Set to visible before the status branches because several of them hide the button;
        // otherwise a recycled row could stay hidden.
        holder.tvUse.setVisibility(View.VISIBLE);

        // Status 1 shows grey wait-use text and a red button with the first-use label; tapping
        // that button later calls onFirstUse.
        if (effectPackageBean.status == 1) {
            holder.tvUseState.setText(AppUtils.getString(R.string.effect_package_wait_use));
            holder.tvUseState.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            holder.ivUseIcon.setImageResource(R.mipmap.effect_package_wait_use_icon);
            holder.tvUse.setBackgroundResource(R.drawable.comm_btn_red_normal_shape);
            holder.tvUse.setPadding(AppUtils.dipToPx(15), AppUtils.dipToPx(5), AppUtils.dipToPx(15), AppUtils.dipToPx(5));
            holder.tvUse.setText(AppUtils.getString(R.string.effect_package_first_use));
        } else if (effectPackageBean.status == 2) {
            holder.ivUseIcon.setImageResource(R.mipmap.effect_package_isusing_icon);
            holder.tvUse.setBackgroundResource(R.drawable.comm_btn_blue_normal_shape);
            holder.tvUse.setPadding(AppUtils.dipToPx(15), AppUtils.dipToPx(5), AppUtils.dipToPx(15), AppUtils.dipToPx(5));
            holder.tvUse.setText(AppUtils.getString(R.string.effect_package_use));
            // For status 2, the online flag from ConfigPrefs (false when missing) chooses the
            // layout. When online, the button is hidden and the is-using text shows. When offline,
            // the button stays visible and the is-using-now text shows. Both cases use blue.
            boolean isOnline = ConfigPrefs.getInstance().getBoolean(UserConfig.onlineKey, false);
            if (isOnline) {
                holder.tvUse.setVisibility(View.GONE);
                holder.tvUseState.setText(AppUtils.getString(R.string.effect_package_is_using));
                holder.tvUseState.setTextColor(AppUtils.getColor(R.color.comm_blue));
            } else {
                holder.tvUse.setVisibility(View.VISIBLE);
                holder.tvUseState.setText(AppUtils.getString(R.string.effect_package_is_using_now));
                holder.tvUseState.setTextColor(AppUtils.getColor(R.color.comm_blue));
            }
        } else if (effectPackageBean.status == 102) {
            // Status 102 and status 101 both hide the button and show shareNum as the device
            // count; only the 102 branch also sets the tip label.
            holder.tvUseState.setText(AppUtils.getString(R.string.effect_package_had_used));
            holder.tvUseState.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            holder.ivUseIcon.setImageResource(R.mipmap.effect_package_wait_use_icon);
            holder.tvUse.setVisibility(View.GONE);
            holder.tvUseableDeviceTip.setText(AppUtils.getString(R.string.effect_package_useable_device));
            holder.tvUseableDevice.setText(String.valueOf(effectPackageBean.shareNum));
        } else if (effectPackageBean.status == 101) {
            holder.tvUseState.setText(AppUtils.getString(R.string.effect_package_out_of_date));
            holder.tvUseState.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            holder.ivUseIcon.setImageResource(R.mipmap.effect_package_wait_use_icon);
            holder.tvUse.setVisibility(View.GONE);
            holder.tvUseableDevice.setText(String.valueOf(effectPackageBean.shareNum));
        } else {
            // Any other status hides the button and shows shareNum under the useable-device label.
            holder.tvUse.setVisibility(View.GONE);
            holder.tvUseableDeviceTip.setText(AppUtils.getString(R.string.effect_package_useable_device));
            holder.tvUseableDevice.setText(String.valueOf(effectPackageBean.shareNum));
        }

        // These fields are filled the same way for every status. The nested price value is turned
        // into a String and passed to CommonUtils.formatMoney, and the type is put in parentheses,
        // so a type X shows as (X).
        holder.tvName.setText(effectPackageBean.name);
        holder.tvPrice.setText(CommonUtils.formatMoney(String.valueOf(effectPackageBean.price.price)));
        holder.tvCapacity.setText(effectPackageBean.capacity);
        holder.tvType.setText("(" + effectPackageBean.type + ")");

        // A null or empty expiredTime is treated as no expiry, so the forever string is shown
        // instead of a date.
        if (TextUtils.isEmpty(effectPackageBean.expiredTime)) {
            holder.tvEffectiveDate.setText(AppUtils.getString(R.string.effect_package_foever));
        } else {
            holder.tvEffectiveDate.setText(effectPackageBean.expiredTime);
        }
        holder.tvBuyTime.setText(effectPackageBean.createdTime);

        Logger.log("main", "end::" + effectPackageBean.endTime);
        // An endTime of 0 hides the whole end-time row. Any other value is turned into a String
        // and formatted by CommonUtils.formatTimestamp.
        if (effectPackageBean.endTime != 0) {
            holder.llEndTime.setVisibility(View.VISIBLE);
            holder.tvEndTime.setText(CommonUtils.formatTimestamp(String.valueOf(effectPackageBean.endTime)));
        } else
            holder.llEndTime.setVisibility(View.GONE);

        // Only the escaped type literal shows the device row; for any other type the row is
        // hidden. Because this block runs after the status branches, for this type it overwrites
        // the tip and count those branches set.
        if ("\u5305\u65f6".equals(effectPackageBean.type)) {
            holder.llUseableDevice.setVisibility(View.VISIBLE);
            // When bind is 1, the icon is shown and the row is enabled so a tap reaches
            // onDeviceBind. Otherwise the row is disabled, and a disabled view does not fire its
            // click listener.
            if (effectPackageBean.bind == 1) {
                holder.ivUseableDevice.setVisibility(View.VISIBLE);
                holder.llUseableDevice.setEnabled(true);

                // Under status 2 the count is what remains, shareNum minus deviceNum: a shareNum
                // of 5 with a deviceNum of 2 shows 3. In any other status the full shareNum is
                // shown.
                if (effectPackageBean.status == 2) {
                    holder.tvUseableDeviceTip.setText(AppUtils.getString(R.string.effect_package_extra_bind_device));
                    holder.tvUseableDevice.setText(String.valueOf((effectPackageBean.shareNum - effectPackageBean.deviceNum)));
                } else {
                    holder.tvUseableDeviceTip.setText(AppUtils.getString(R.string.effect_package_bind_device));
                    holder.tvUseableDevice.setText(String.valueOf(effectPackageBean.shareNum));
                }

            } else {
                holder.ivUseableDevice.setVisibility(View.GONE);
                holder.llUseableDevice.setEnabled(false);

                if (effectPackageBean.status == 2) {
                    holder.tvUseableDeviceTip.setText(AppUtils.getString(R.string.effect_package_extra_useable_device));
                    holder.tvUseableDevice.setText(String.valueOf((effectPackageBean.shareNum - effectPackageBean.deviceNum)));
                } else {
                    holder.tvUseableDeviceTip.setText(AppUtils.getString(R.string.effect_package_useable_device));
                    holder.tvUseableDevice.setText(String.valueOf(effectPackageBean.shareNum));
                }
            }
        } else {
            holder.llUseableDevice.setVisibility(View.GONE);
        }

        // Listeners are set again on every fill, so they capture this row's current bean and
        // position rather than those of an earlier use of the recycled view.
        bindListeners(holder, effectPackageBean, position);
    }

    /**
     * Button taps are routed by the bean's status when the tap happens: 1 calls onFirstUse, 2
     * calls onUse, and any other status does nothing. The device row forwards to onDeviceBind
     * whenever it receives a click.
     */
    private void bindListeners(EffectPackageViewHolder holder, final EffectPackageBean effectPackageBean, final int position) {
        holder.tvUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (effectPackageBean.status == 1) {
                    if (listener != null)
                        listener.onFirstUse(effectPackageBean, position);
                } else if (effectPackageBean.status == 2) {
                    if (listener != null)
                        listener.onUse(effectPackageBean, position);
                }
            }
        });

        holder.llUseableDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDeviceBind(effectPackageBean, position);
            }
        });
    }

    @Override
    public int getCount() {
        // The row count is the list size, so an empty list produces no rows and fillValues is
        // never reached.
        return effectPackages.size();
    }

    @Override
    public Object getItem(int position) {
        return effectPackages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id.
        return position;
    }

    public void setListener(OnEffectPackageListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback gets the bean and the position it had when its row was last filled.
     */
    public interface OnEffectPackageListener {
        void onFirstUse(EffectPackageBean effectPackageBean, int position);

        void onUse(EffectPackageBean effectPackageBean, int position);

        void onDeviceBind(EffectPackageBean effectPackageBean, int position);
    }

    /**
     * Looks up each child view once, when a row is inflated, so fillValues only has to set values.
     */
    public static class EffectPackageViewHolder {
        public View itemView;
        public ImageView ivUseIcon;
        public TextView tvUseState;
        public TextView tvUse, tvFirstUse;
        public TextView tvName;
        public TextView tvPrice;
        public TextView tvCapacity;
        public TextView tvType;
        public TextView tvEffectiveDate;
        public TextView tvBuyTime;
        public LinearLayout llEndTime, llUseableDevice;
        public TextView tvEndTime;
        public TextView tvUseableDeviceTip;
        public TextView tvUseableDevice;
        public ImageView ivUseableDevice;
        public SwipeLayout swipeLayout;

        public EffectPackageViewHolder(View itemView) {
            this.itemView = itemView;
            tvFirstUse = (TextView) itemView.findViewById(R.id.tv_effect_list_frist_use);
            ivUseIcon = (ImageView) itemView.findViewById(R.id.iv_effect_package_use_icon);
            tvUseState = (TextView) itemView.findViewById(R.id.tv_effect_package_use_state);
            tvName = (TextView) itemView.findViewById(R.id.tv_effect_package_name);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_effect_package_price);
            tvUse = (TextView) itemView.findViewById(R.id.tv_effect_package_use);
            tvCapacity = (TextView) itemView.findViewById(R.id.tv_effect_package_capcity);
            tvType = (TextView) itemView.findViewById(R.id.tv_effect_package_type);
            tvEffectiveDate = (TextView) itemView.findViewById(R.id.tv_effect_package_effective_date);
            tvBuyTime = (TextView) itemView.findViewById(R.id.tv_effective_buy_time);
            tvEndTime = (TextView) itemView.findViewById(R.id.tv_effective_end_time);
            llEndTime = (LinearLayout) itemView.findViewById(R.id.ll_effective_end_time);
            llUseableDevice = (LinearLayout) itemView.findViewById(R.id.ll_effective_useable_device);
            tvUseableDeviceTip = (TextView) itemView.findViewById(R.id.tv_effective_useable_device_tip);
            tvUseableDevice = (TextView) itemView.findViewById(R.id.tv_effective_useable_device);
            ivUseableDevice = (ImageView) itemView.findViewById(R.id.iv_effective_useable_device);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.effect_swipelayout);
        }
    }
}
