/*
 * Feeds a RecyclerView with one card per EffectPackageBean. While there are fewer than three
 * packages, it adds one buy-new card after them. getItemCount and isBuyNewPosition decide where
 * that slot sits, and getItemViewType turns the answer into type 0 or 1. onCreateViewHolder
 * inflates the matching layout. onBindViewHolder fills package cards from their bean and gives the
 * buy-new card a click that opens PackageListActivity. Status 2 packages get red percent progress,
 * all others get blue waiting progress, and packages of the escaped type literal also get a
 * device-count row.
 */
package com.soltera.marshmallow.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.effectpackge.EffectPackageBean;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.ui.activity.PackageListActivity;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.circleprogress.ArcProgress;

import java.util.ArrayList;

public class MainPackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<EffectPackageBean> effectPackages;
    private Context context;

    public MainPackageAdapter(Context context, ArrayList<EffectPackageBean> effectPackageBeanArrayList) {
        this.effectPackages = effectPackageBeanArrayList;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Type 1 gives a package card. Any other type, which in practice is the 0 from
        // getItemViewType, gives the buy-new card. Inflating without a parent means the parent's
        // layout params are not applied to the root.
        RecyclerView.ViewHolder holder = null;
        if (type == 1) {
            View view = View.inflate(viewGroup.getContext(), R.layout.item_main_package, null);
            holder = new PackageViewHolder(view);
        } else {
            View view = View.inflate(viewGroup.getContext(), R.layout.item_main_buy_new_package, null);
            holder = new BuyNewViewHolder(view);
        }
        return holder;
    }

    @Override
    public long getItemId(int position) {
        // Defers to RecyclerView.Adapter, which returns RecyclerView.NO_ID, so no stable ids are
        // provided.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch uses the holder class. The buy-new slot sits at index effectPackages.size(), so
        // get(position) is reached only for package cards.
        if (holder instanceof PackageViewHolder) {
            Logger.log("main", "i::" + position);
            final EffectPackageBean effectPackageBean = effectPackages.get(position);
            ((PackageViewHolder) holder).capacityText.setText(effectPackageBean.name);

            // Status 2 draws red progress from percent with a % suffix. The end-time text uses the
            // formatted endTime for the escaped type literal and a fixed percent-reference string
            // for any other type.
            if (effectPackageBean.status == 2) {
                // 包时
                if ("\u5305\u65f6".equals(effectPackageBean.type)) {
                    ((PackageViewHolder) holder).endTimeText.setText(AppUtils.getString(R.string.main_private_capacity_end_time) + CommonUtils.formatTimestamp(String.valueOf(effectPackageBean.endTime)));
                } else {
                    ((PackageViewHolder) holder).endTimeText.setText(AppUtils.getString(R.string.main_private_capacity_end_time) + AppUtils.getString(R.string.main_private_refrence_percent));
                }

                ((PackageViewHolder) holder).progressView.setUnfinishedStrokeColor(AppUtils.getColor(R.color.comm_four_red));
                ((PackageViewHolder) holder).progressView.setFinishedStrokeColor(AppUtils.getColor(R.color.comm_red));
                ((PackageViewHolder) holder).progressView.setTextColor(AppUtils.getColor(R.color.comm_red));
                ((PackageViewHolder) holder).progressView.setProgress(String.valueOf(effectPackageBean.percent));
                ((PackageViewHolder) holder).progressView.setSuffixText("%");
            } else {

                // Any status other than 2 shows the expiry date, or the forever string when
                // expiredTime is empty. It draws blue progress with empty progress text and a
                // wait-use suffix.
                if (TextUtils.isEmpty(effectPackageBean.expiredTime)) {
                    ((PackageViewHolder) holder).endTimeText.setText(AppUtils.getString(R.string.main_private_expired_time) + AppUtils.getString(R.string.effect_package_foever));
                } else
                    ((PackageViewHolder) holder).endTimeText.setText(AppUtils.getString(R.string.main_private_expired_time) + effectPackageBean.expiredTime);

                ((PackageViewHolder) holder).progressView.setUnfinishedStrokeColor(AppUtils.getColor(R.color.comm_auxiliary_four_blue));
                ((PackageViewHolder) holder).progressView.setFinishedStrokeColor(AppUtils.getColor(R.color.comm_auxiliary_blue));
                ((PackageViewHolder) holder).progressView.setTextColor(AppUtils.getColor(R.color.comm_auxiliary_blue));
                ((PackageViewHolder) holder).progressView.setProgress("");
                ((PackageViewHolder) holder).progressView.setSuffixText(AppUtils.getString(R.string.main_private_wait_use));
            }

            // The device row appears only for the escaped type literal. bind decides between the
            // bind and useable wording, and status 2 switches to the remaining count: a shareNum
            // of 4 with a deviceNum of 1 shows 3.
            if ("\u5305\u65f6".equals(effectPackageBean.type)) {
                ((PackageViewHolder) holder).bindLayout.setVisibility(View.VISIBLE);
                if (effectPackageBean.bind == 1) {
                    if (effectPackageBean.status == 2) {
                        ((PackageViewHolder) holder).bindTipText.setText(AppUtils.getString(R.string.main_private_extra_bind_device));
                        ((PackageViewHolder) holder).bindCountText.setText(String.valueOf(effectPackageBean.shareNum - effectPackageBean.deviceNum));
                    } else {
                        ((PackageViewHolder) holder).bindTipText.setText(AppUtils.getString(R.string.main_private_bind_device));
                        ((PackageViewHolder) holder).bindCountText.setText(String.valueOf(effectPackageBean.shareNum));
                    }
                } else {
                    if (effectPackageBean.status == 2) {
                        ((PackageViewHolder) holder).bindTipText.setText(AppUtils.getString(R.string.main_private_extra_useable_device));
                        ((PackageViewHolder) holder).bindCountText.setText(String.valueOf((effectPackageBean.shareNum - effectPackageBean.deviceNum)));
                    } else {
                        ((PackageViewHolder) holder).bindTipText.setText(AppUtils.getString(R.string.main_private_userable_device));
                        ((PackageViewHolder) holder).bindCountText.setText(String.valueOf((effectPackageBean.shareNum)));
                    }
                }
            } else {
                ((PackageViewHolder) holder).bindLayout.setVisibility(View.GONE);
            }
        } else {
            ((BuyNewViewHolder) holder).buyNewText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The auth data is read from AuthCache when the click happens, not when the
                    // card is bound, and its merchantId is passed to PackageListActivity as the
                    // merchantId extra.
                    AuthBean authBean = AuthCache.get();
                    Intent it = new Intent(context, PackageListActivity.class);
                    it.putExtra("merchantId", authBean.merchantId);
                    context.startActivity(it);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Adds one trailing slot while fewer than three packages exist: 0 packages give 1 item and
        // 2 give 3. With 3 or more packages the count equals the package count and there is no
        // buy-new card.
        return (effectPackages.size() < 3) ? (effectPackages.size() + 1) : effectPackages.size();
    }

    /**
     * True only for the slot just after the last package, and only while fewer than three packages
     * exist. With 2 packages, position 2 is the buy-new slot; with 3 packages, no position is.
     */
    public boolean isBuyNewPosition(int position) {
        return effectPackages.size() < 3 && position == effectPackages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder depends on these two values: 0 for the buy-new slot and 1 for a
        // package card.
        return isBuyNewPosition(position) ? 0 : 1;
    }

    /**
     * Its views are private, but onBindViewHolder can still reach them because this holder is
     * nested inside the adapter class.
     */
    public static class PackageViewHolder extends RecyclerView.ViewHolder {
        private TextView endTimeText;
        private TextView bindCountText;
        private TextView capacityText;
        private TextView bindTipText;
        private LinearLayout bindLayout;
        private ArcProgress progressView;

        public PackageViewHolder(View itemView) {
            super(itemView);
            capacityText = (TextView) itemView.findViewById(R.id.tv_main_package_capacity);
            endTimeText = (TextView) itemView.findViewById(R.id.tv_main_package_end_time);
            bindCountText = (TextView) itemView.findViewById(R.id.tv_main_package_extra_bind_device);
            bindTipText = (TextView) itemView.findViewById(R.id.tv_main_private_extra_bind_device_tip);
            bindLayout = (LinearLayout) itemView.findViewById(R.id.ll_main_private_extra_bind_device);
            progressView = (ArcProgress) itemView.findViewById(R.id.progress_main_package_progress);
        }
    }

    /**
     * Holds only the text view that receives the buy-new click listener.
     */
    public static class BuyNewViewHolder extends RecyclerView.ViewHolder {
        private TextView buyNewText;

        public BuyNewViewHolder(View itemView) {
            super(itemView);
            buyNewText = (TextView) itemView.findViewById(R.id.tv_main_private_buy_new_package);
        }
    }
}
