/*
 * Binds a list of EffectPackageBean records to rows of the item_merchant_detail layout for a
 * ListView, one row per list entry. getView reuses a recycled row when it is given one, keeping
 * that row's looked-up child views in an EffectPackageHolder stored as the row's tag. It then
 * fills the state text, color and icon from status, followed by the name, price, capacity, type
 * and dates, and for the "包时" type only a device count line. Each bind sets visibility on both
 * branches of its checks, so a recycled row does not keep the layout of the entry it showed
 * before.
 */
package com.soltera.marshmallow.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.effectpackge.EffectPackageBean;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;

import java.util.ArrayList;

/**
 * 生效的套餐适配器，带侧滑菜单
 */
public class EffectPackageAdapter2 extends BaseAdapter {

    /**
     * The caller's list itself is kept, not a copy, so entries the caller adds or removes are what
     * getCount and getView read on the next rebind.
     */
    private ArrayList<EffectPackageBean> effectPackages;
    private Context context;

    public EffectPackageAdapter2(ArrayList<EffectPackageBean> listDatas, Context context) {
        this.effectPackages = listDatas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return effectPackages.size();
    }

    @Override
    public Object getItem(int position) {
        return effectPackages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change when entries are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EffectPackageHolder viewHolder;
        // A null convertView means no row is available for reuse: the layout is inflated once and
        // its child lookups are cached in the tag. Otherwise the cached holder is read back, which
        // assumes every recycled row came from this method.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_merchant_detail, null);
            viewHolder = new EffectPackageHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EffectPackageHolder) convertView.getTag();
        }

        EffectPackageBean bean = effectPackages.get(position);
        //使用状态的颜色设置
        if (bean.status == 1) {
            viewHolder.useStateView.setText(AppUtils.getString(R.string.effect_package_wait_use));
            viewHolder.useStateView.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            viewHolder.useIconView.setImageResource(R.mipmap.effect_package_wait_use_icon);
        } else if (bean.status == 2) {
            viewHolder.useStateView.setText(AppUtils.getString(R.string.effect_package_is_using));
            viewHolder.useStateView.setTextColor(AppUtils.getColor(R.color.comm_blue));
            viewHolder.useIconView.setImageResource(R.mipmap.effect_package_isusing_icon);
        } else if (bean.status == 102){
            viewHolder.useStateView.setText(AppUtils.getString(R.string.effect_package_had_used));
            viewHolder.useStateView.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            viewHolder.useIconView.setImageResource(R.mipmap.effect_package_wait_use_icon);
        } else if(bean.status == 101){
            viewHolder.useStateView.setText(AppUtils.getString(R.string.effect_package_out_of_date));
            viewHolder.useStateView.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
            viewHolder.useIconView.setImageResource(R.mipmap.effect_package_wait_use_icon); //过期设置默认的icon
        }

        viewHolder.nameView.setText(bean.name);
        // bean.price is an object whose own price field is formatted; a null bean.price would
        // throw a NullPointerException here.
        viewHolder.priceView.setText(CommonUtils.formatMoney(String.valueOf(bean.price.price)));
        viewHolder.capacityView.setText(bean.capacity);
        // The type is wrapped in parentheses, so type "包时" shows as "(包时)"; a null type would show
        // "(null)".
        viewHolder.typeView.setText("(" + bean.type + ")");

        //设置生效时间
        if (TextUtils.isEmpty(bean.expiredTime)) {
            viewHolder.effectiveDateView.setText(AppUtils.getString(R.string.effect_package_foever));
        } else {
            viewHolder.effectiveDateView.setText(bean.expiredTime);
        }

        //设置购买时间和结束时间
        viewHolder.buyTimeView.setText(bean.createdTime);
        // An endTime of 0 means no end time, and the end-time row is hidden. Any other value is
        // turned into a string and formatted as a timestamp.
        if (bean.endTime != 0) {
            viewHolder.endTimeLayout.setVisibility(View.VISIBLE);
            viewHolder.endTimeView.setText(CommonUtils.formatTimestamp(String.valueOf(bean.endTime)));
        } else {
            viewHolder.endTimeLayout.setVisibility(View.GONE);
        }

        //包时类型的套餐就显示套餐可用设备
        if ("包时".equals(bean.type)) {
            viewHolder.deviceLayout.setVisibility(View.VISIBLE);
            // Bound and unbound packages differ only in the label. In both, status 2 shows the
            // remaining count shareNum - deviceNum and other states show the full shareNum; for
            // example, shareNum 5 and deviceNum 2 shows 3 while status is 2, and 5 otherwise.
            if (bean.bind == 1) {//绑定套餐
                if (bean.status == 2) {//使用状态
                    viewHolder.deviceTipView.setText(AppUtils.getString(R.string.effect_package_extra_bind_device));
                    viewHolder.usableDeviceView.setText(String.valueOf(bean.shareNum - bean.deviceNum));
                } else {
                    viewHolder.deviceTipView.setText(AppUtils.getString(R.string.effect_package_bind_device));
                    viewHolder.usableDeviceView.setText(String.valueOf(bean.shareNum));
                }
            } else {
                if (bean.status == 2) {//使用状态
                    viewHolder.deviceTipView.setText(AppUtils.getString(R.string.effect_package_extra_useable_device));
                    viewHolder.usableDeviceView.setText(String.valueOf(bean.shareNum - bean.deviceNum));
                } else {
                    viewHolder.deviceTipView.setText(AppUtils.getString(R.string.effect_package_useable_device));
                    viewHolder.usableDeviceView.setText(String.valueOf(bean.shareNum));
                }
            }
        } else {//其他类型的套餐就没有
            viewHolder.deviceLayout.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * 生效ViewHolder
     */
    public static class EffectPackageHolder {
        public View itemView;
        public TextView useStateView;
        public ImageView useIconView;
        public TextView nameView;
        public TextView priceView;
        public TextView capacityView;
        public TextView typeView;
        public TextView effectiveDateView;
        public TextView buyTimeView;
        public SwipeLayout swipeLayout;
        public TextView endTimeView;
        public LinearLayout endTimeLayout;//结束时间
        public LinearLayout deviceLayout;
        public TextView deviceTipView;
        public TextView usableDeviceView;

        /**
         * Looks up each child view once, so later binds reuse the references instead of calling
         * findViewById for every row.
         */
        public EffectPackageHolder(View view) {
            itemView = view;
            useStateView = (TextView) view.findViewById(R.id.tv_effect_package_use_state);
            useIconView = (ImageView) view.findViewById(R.id.iv_effect_package_use_icon);
            nameView = (TextView) view.findViewById(R.id.tv_effect_package_name);
            priceView = (TextView) view.findViewById(R.id.tv_effect_package_price);
            capacityView = (TextView) view.findViewById(R.id.tv_effect_package_capcity);
            typeView = (TextView) view.findViewById(R.id.tv_effect_package_type);
            effectiveDateView = (TextView) view.findViewById(R.id.tv_effect_package_effective_date);
            buyTimeView = (TextView) view.findViewById(R.id.tv_effective_buy_time);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.effect_swipelayout);
            endTimeView = (TextView) view.findViewById(R.id.tv_effective_end_time);
            endTimeLayout = (LinearLayout) view.findViewById(R.id.ll_effective_end_time);
            deviceLayout = (LinearLayout) view.findViewById(R.id.ll_effective_useable_device);
            deviceTipView = (TextView) view.findViewById(R.id.tv_effective_useable_device_tip);
            usableDeviceView = (TextView) view.findViewById(R.id.tv_effective_useable_device);
        }
    }

}
