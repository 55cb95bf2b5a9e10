/*
 * Shows a list of MerchantBean records as rows of the item_merchant layout, each with a circular
 * logo, a name, a package name and a usage percentage. getView reuses recycled rows through a
 * MerchantHolder kept as the row tag, then writes the bean's fields and starts a Glide load for
 * the logo.
 */
package com.soltera.marshmallow.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.merchantlist.MerchantBean;
import com.soltera.marshmallow.view.cycleview.CircleImageView;

import java.util.ArrayList;

public class MerchantAdapter extends BaseAdapter {

    private ArrayList<MerchantBean> merchants;
    private Context context;

    public MerchantAdapter(ArrayList<MerchantBean> listDatas, Context context) {
        this.merchants = listDatas;
        this.context = context;
    }

    @Override
    public int getCount() {
        return merchants.size();
    }

    @Override
    public Object getItem(int position) {
        return merchants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MerchantHolder viewHolder ;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_merchant, null);
            viewHolder = new MerchantHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MerchantHolder) convertView.getTag();
        }

        MerchantBean merchantBean = merchants.get(position);
        viewHolder.nameView.setText(merchantBean.name);
        viewHolder.packageView.setText(merchantBean.packageName);
        // The percent value has "%" appended, so 45 becomes "45%".
        viewHolder.percentView.setText(merchantBean.percent + "%");
        // The same default icon serves as the placeholder while loading and as the fallback on
        // failure, so a row whose logo fails to load still shows a picture. Glide ties the request
        // to the context's lifecycle, and loading into a recycled view replaces that view's
        // earlier request. dontAnimate sets the image without a transition.
        Glide.with(context).load(merchantBean.logoUrl).placeholder(R.mipmap.merchant_default_icon).
                error(R.mipmap.merchant_default_icon).dontAnimate().into(viewHolder.iconView); //使用圆形显示
        return convertView;
    }

    public static class MerchantHolder {
        public View itemView;
        public CircleImageView iconView;
        public TextView nameView;
        public TextView packageView;
        public TextView percentView;

        public MerchantHolder(View view) {
            this.itemView = view;
            iconView = (CircleImageView) view.findViewById(R.id.iv_merchant_item_icon);
            nameView = (TextView) view.findViewById(R.id.iv_merchant_item_name);
            packageView = (TextView) view.findViewById(R.id.iv_merchant_item_current_package);
            percentView = (TextView) view.findViewById(R.id.iv_merchant_item_used_percent);
        }
    }
}
