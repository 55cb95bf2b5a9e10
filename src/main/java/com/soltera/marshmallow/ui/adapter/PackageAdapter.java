/*
 * Binds PackageBean entries to purchasable rows of the item_package layout and reports buy taps to
 * an optional OnBuyClickListener. getView reuses recycled rows through a PackageHolder tag and
 * picks the type icon and device line from the package type. It then shows the carrier icons, the
 * current price and a struck-through old price, and calls bindListeners to attach click handlers
 * for the current bean. The buy listener is read when a tap happens, so setBuyListener can be
 * called before or after the list is shown; with no listener set, taps do nothing.
 */
package com.soltera.marshmallow.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.packagelist.PackageBean;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.toast.ToastUtils;

import java.util.ArrayList;

public class PackageAdapter extends BaseAdapter {
    private ArrayList<PackageBean> packageList;
    private Context context;
    /**
     * This stays null until setBuyListener is called; only the buy view's click handler reads it.
     */
    private OnBuyClickListener buyListener;

    public PackageAdapter(ArrayList<PackageBean> listDatas, Context context) {
        this.packageList = listDatas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return packageList.size();
    }

    @Override
    public Object getItem(int position) {
        return packageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackageHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_package, null);
            viewHolder = new PackageHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PackageHolder) convertView.getTag();
        }

        final PackageBean bean = packageList.get(position);
        //按套餐类型设置顶部图标和可用设备数
        if("包时".equals(bean.type)) {
            viewHolder.typeIcon.setImageResource(R.mipmap.package_include_hour_icon);
            viewHolder.deviceLayout.setVisibility(View.VISIBLE);
            // Both branches build label + share_num and color the part after the last ':' in
            // comm_red; for example, a label ending in ':' with share_num 3 makes only "3" red. If
            // the label holds no ':', lastIndexOf gives -1 and the span starts at 0, coloring the
            // whole text. The branches differ only in which label string they use.
            if (bean.bind == 1) { //绑定好设备
                StringBuilder sb = new StringBuilder();
                sb.append(AppUtils.getString(R.string.package_detail_bind_device)).append(bean.share_num);
                Spannable span = new SpannableString(sb.toString());
                span.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.comm_red)), sb.toString().lastIndexOf(":") + 1, sb.toString().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.deviceView.setText(span);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(AppUtils.getString(R.string.package_detail_useable_device)).append(bean.share_num);
                Spannable span = new SpannableString(sb.toString());
                span.setSpan(new ForegroundColorSpan(AppUtils.getColor(R.color.comm_red)), sb.toString().lastIndexOf(":") + 1, sb.toString().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.deviceView.setText(span);
            }
        } else if("计时".equals(bean.type)) {
            viewHolder.typeIcon.setImageResource(R.mipmap.package_compute_hour_icon);
            viewHolder.deviceLayout.setVisibility(View.GONE);
        } else {
            viewHolder.typeIcon.setImageResource(R.mipmap.package_flow_icon);
            viewHolder.deviceLayout.setVisibility(View.GONE);
        }

        //设置套餐名称
        viewHolder.nameView.setText(bean.name);

        //套餐支持运营商
        if (bean.telecomPromotions != null) {
            if (!TextUtils.isEmpty(bean.telecomPromotions.chinaMobile)) {
                viewHolder.mobileIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mobileIcon.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(bean.telecomPromotions.chinaUnicom)) {
                viewHolder.unicomIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.unicomIcon.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(bean.telecomPromotions.chinaTelecommunications)) {
                viewHolder.telecomIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.telecomIcon.setVisibility(View.GONE);
            }
        } else {
            viewHolder.mobileIcon.setVisibility(View.GONE);
            viewHolder.telecomIcon.setVisibility(View.GONE);
            viewHolder.unicomIcon.setVisibility(View.GONE);
        }

        viewHolder.capacityView.setText(bean.capacity);
        // The current price is always shown. bean.price is turned into a string before formatting,
        // while oldPrice is passed as is.
        viewHolder.currentPriceView.setText(CommonUtils.formatMoney(String.valueOf(bean.price)));

        // The old price and the limit icon appear only for promotions, and the old price is drawn
        // with a strike-through. A non-null limit_count is the only test for the limit icon.
        // Without a promotion both are hidden, so recycled rows reset.
        if (bean.has_promotion) {
            viewHolder.oldPriceView.setVisibility(View.VISIBLE);
            viewHolder.oldPriceView.setText(CommonUtils.formatMoney(bean.oldPrice));
            viewHolder.oldPriceView.getPaint().setFlags(
                    Paint.STRIKE_THRU_TEXT_FLAG);
            if (bean.limit_count != null ) {
                viewHolder.limitIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.limitIcon.setVisibility(View.GONE);
            }
        } else {
            viewHolder.oldPriceView.setVisibility(View.GONE);
            viewHolder.limitIcon.setVisibility(View.GONE);
        }
        viewHolder.capacityView.setText(bean.capacity);

        // Listeners are set again on every bind because a recycled row's handlers still hold the
        // bean of the entry it showed before.
        bindListeners(viewHolder, bean); //绑定监听
        return convertView;
    }

    /**
     * Attaches two click handlers that capture this bean. The device icon shows a long toast built
     * as before-text + share_num + after-text, choosing the bind or useable strings by bind == 1
     * just as getView does. The buy view forwards the bean to buyListener.
     */
    private void bindListeners(PackageHolder viewHolder, final PackageBean bean) {
        viewHolder.deviceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.bind == 1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(AppUtils.getString(R.string.package_detail_bind_device_tip_before)).append(bean.share_num)
                            .append(AppUtils.getString(R.string.package_detail_bind_device_tip_after));
                    ToastUtils.show(sb.toString(), Toast.LENGTH_LONG);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(AppUtils.getString(R.string.package_detail_useable_device_tip_before)).append(bean.share_num)
                            .append(AppUtils.getString(R.string.package_detail_useable_device_tip_after));
                    ToastUtils.show(sb.toString(), Toast.LENGTH_LONG);
                }
            }
        });

        viewHolder.buyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buyListener != null) {
                    buyListener.onBuyClick(bean);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null makes buy taps no-ops again.
     */
    public void setBuyListener(OnBuyClickListener buyListener) {
        this.buyListener = buyListener;
    }

    public static class PackageHolder {
        public View itemView;
        public ImageView typeIcon; //类型的图标
        public TextView nameView;
        public TextView capacityView;
        public TextView currentPriceView;
        public TextView oldPriceView;
        public ImageView mobileIcon;
        public ImageView unicomIcon;
        public ImageView telecomIcon;
        public ImageView limitIcon;
        public TextView buyView;
        public LinearLayout deviceLayout;
        public TextView deviceView;
        public ImageView deviceIcon;

        public PackageHolder(View view) {
            itemView = view;
            typeIcon = (ImageView) view.findViewById(R.id.iv_item_package_type);
            nameView = (TextView) view.findViewById(R.id.tv_item_package_name);
            capacityView = (TextView) view.findViewById(R.id.tv_item_package_capacity);
            currentPriceView = (TextView) view.findViewById(R.id.tv_item_package_current_price);
            oldPriceView = (TextView) view.findViewById(R.id.tv_item_package_old_price);
            mobileIcon = (ImageView) view.findViewById(R.id.iv_item_package_moblie);
            unicomIcon = (ImageView) view.findViewById(R.id.iv_item_package_unicom);
            telecomIcon = (ImageView) view.findViewById(R.id.iv_item_package_telecom);
            limitIcon = (ImageView) view.findViewById(R.id.iv_item_package_limit_icon);
            buyView = (TextView) view.findViewById(R.id.tv_item_package_buy);
            deviceLayout = (LinearLayout) view.findViewById(R.id.ll_item_package_useable_device);
            deviceView = (TextView) view.findViewById(R.id.tv_item_package_useable_device);
            deviceIcon = (ImageView) view.findViewById(R.id.iv_item_package_useable_device);
        }
    }

    /**
     * 列表购买点击监听器
     */
    public interface OnBuyClickListener {
        /**
         * Receives the bean of the row whose buy view was tapped.
         */
        void onBuyClick(PackageBean bean);
    }
}
