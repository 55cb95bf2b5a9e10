/*
 * Builds swipeable device rows with the daimajia swipe adapter, which calls generateView to
 * inflate a row and fillValues to bind it. fillValues picks the actions a row offers by comparing
 * the device's identify with the auth record read once at construction. It wires the row's buttons
 * to a DeviceActionListener given through setListener. On the first fill of row 0 it can post a
 * one-time guide overlay over that row, tracked by a preferences flag, and remark edits go through
 * an EditDialog that refuses empty text.
 */
package com.soltera.marshmallow.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.Guide.GuideBuilder;
import com.soltera.marshmallow.Guide.Guide;
import com.soltera.marshmallow.Guide.item.DevicesGuide;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.device.DeviceBean;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.dialog.EditDialog;

import java.util.ArrayList;

/**
 * 设备列表
 */
public class DeviceAdapter extends BaseSwipeAdapter {

	/**
	 * Kept as the caller's own list; positions handed to the listener index into it as it stood
	 * when the row was bound.
	 */
	private ArrayList<DeviceBean> devices;
	private Context context;
	/**
	 * Read once in the constructor; its identify marks this device's own row, which never offers
	 * offline or delete.
	 */
	private AuthBean auth;

	private DeviceActionListener listener;
	/**
	 * Reassigned on every generateView and fillValues, so it refers to the row handled last;
	 * bindClickListeners receives its holder as a parameter instead.
	 */
	private DeviceViewHolder holder;

	/**
	 * Assigned in showGuide just before show; the click listener built there reads it later to
	 * dismiss the overlay.
	 */
	private Guide guide;
	
	public DeviceAdapter(ArrayList<DeviceBean> listDatas, Context context) {
		this.devices = listDatas;
		this.context = context;
		auth = AuthCache.get();
	}

	/**
	 * Row action callbacks; each gets the bound device and its position, and none fires while no
	 * listener is set.
	 */
	public interface DeviceActionListener {
		void onOffline(DeviceBean device, int position);

		void onSetDefault(DeviceBean device, int position);

		void onDelete(DeviceBean device, int position);

		void onRemarksChanged(DeviceBean device, String remarks, int position);
	}

	@Override
	public int getSwipeLayoutResourceId(int position) {
		// Same id for every row; it must match the SwipeLayout in item_device that the holder and
		// the guide also look up.
		return R.id.device_swipelayout;
	}

	@Override
	public View generateView(int position, ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, null);
		holder = new DeviceViewHolder(view);
		view.setTag(holder);
		return view;
	}

	@Override
	public void fillValues(final int position, final View view) {
		// Rows are recycled, so padding, swipe state, visibility and text below are all set for
		// the new position.
		holder = (DeviceViewHolder) view.getTag();

		if (position == 0) {
			// Only the first row gets 20dp of top padding; other positions set it back to zero in
			// case this view last showed row 0.
			holder.rootView.setPadding(0, AppUtils.dipToPx(20), 0, 0);
		} else {
			holder.rootView.setPadding(0, 0, 0, 0);
		}
		
		// 恢复
		holder.swipeLayout.close();

		// With the swipe closed above, a row reused from a device the user had swiped open shows
		// closed for this one.
		final DeviceBean deviceBean = devices.get(position);

		// 在线状态
		if (deviceBean.online == 1) {
			// Own device shows neither offline nor delete; another online device offers offline;
			// another offline device offers delete. Visibility of default and edit is not changed
			// here.
			holder.typeIcon.setImageResource(R.mipmap.iphone_icon_select);
			// 自己
			if (deviceBean.identify.equals(auth.identify)) {
				holder.offlineText.setVisibility(View.GONE);
				holder.deleteText.setVisibility(View.GONE);
			} else {
				holder.offlineText.setVisibility(View.VISIBLE);
				holder.deleteText.setVisibility(View.GONE);
			}
		} else {
			holder.typeIcon.setImageResource(R.mipmap.iphone_icon_normal);
			// 自己
			if (deviceBean.identify.equals(auth.identify)) {
				holder.offlineText.setVisibility(View.GONE);
				holder.deleteText.setVisibility(View.GONE);
			} else {
				holder.offlineText.setVisibility(View.GONE);
				holder.deleteText.setVisibility(View.VISIBLE);
			}
		}

		// 自己
		if (deviceBean.identify.equals(auth.identify)) {
			holder.selfStarIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selfStarIcon.setVisibility(View.GONE);
		}

		// 默认
		if (deviceBean.isDefault == 1) {
			holder.defaultStarIcon.setVisibility(View.VISIBLE);
		} else {
			holder.defaultStarIcon.setVisibility(View.GONE);
		}

		// 设备类型名称
		if (TextUtils.isEmpty(deviceBean.remarks)) {
			// With remarks the name reads oui, two dashes, then remarks, e.g. oui "A" and remarks
			// "B" show "A--B"; null or empty remarks show oui alone.
			holder.typeNameText.setText(deviceBean.oui);
		} else {
			holder.typeNameText.setText(deviceBean.oui + "--" + deviceBean.remarks);
		}

		// Mac地址
		holder.macAddressText.setText(deviceBean.identify);

		// 按钮点击
		bindClickListeners(holder, deviceBean, position);

		// 显示引导
		if (position == 0) {
			// The flag defaults to true, so the guide appears the first time row 0 is filled. It
			// is cleared just before showing, and row 0 may be filled again before the posted
			// runnable runs, so each runnable checks it once more: the guide appears once.
			boolean isShowGuide = ConfigPrefs.getInstance().getBoolean("guide_device", true);
			if(isShowGuide){
				view.post(new Runnable() {
					@Override
					public void run() {
						if (!ConfigPrefs.getInstance().getBoolean("guide_device", true)) {
							return;
						}
						ConfigPrefs.getInstance().putBoolean("guide_device", false);
						showGuide(view);
					}
				});
			}
		}

	}
	
	/**
	 * Highlights the device_swipelayout inside the given row under a dimmed overlay with a
	 * DevicesGuide component, and a click on that component dismisses it. The context must be an
	 * Activity, since it is cast for show.
	 */
	public void showGuide(View view){
		GuideBuilder builder = new GuideBuilder();
		builder.setTargetView(view)
				.setAlpha(150)
				.setTargetViewId(R.id.device_swipelayout)
				.setHighTargetPadding(20)
				.setOverlayTarget(false)
				.setOutsideTouchable(false);

		// 设置引导页及监听
		DevicesGuide devicesComponent = new DevicesGuide();
		devicesComponent.setListener(new DevicesGuide.DevicesGuideListener() {
			@Override
			public void onGuideClick() {
				// The field is read when clicked, by which time createGuide below has assigned it.
				guide.dismiss();
			}
		});
		builder.addComponent(devicesComponent);

		guide = builder.createGuide();
		guide.setCheckLocationInWindow(true);
		guide.show((Activity) context);
	}
	
	/**
	 * Listeners are replaced on every bind and capture this row's device and position, so a
	 * recycled row reports the item it now shows.
	 */
	private void bindClickListeners(DeviceViewHolder holder, final DeviceBean deviceBean, final int position) {

		// 离线
		holder.offlineText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onOffline(deviceBean, position);
				}
			}
		});

		// 设为默认
		holder.defaultText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSetDefault(deviceBean, position);
				}
			}
		});

		// 删除
		holder.deleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDelete(deviceBean, position);
				}
			}
		});

		holder.editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditDialog editDialog = new EditDialog(context).build();
				editDialog.setOnSaveListener(new EditDialog.OnSaveListener() {
					@Override
					public void onSave(String content) {
						// Empty text shows a toast and returns with the dialog still open so the
						// user can retry; otherwise the dialog closes before the listener receives
						// the new remarks.
						if(TextUtils.isEmpty(content)){
							ToastUtils.show(AppUtils.getString(R.string.device_remarks_not_null_tip), Toast.LENGTH_LONG);
							return;
						}
						editDialog.dismiss();
						if (listener != null) {
							listener.onRemarksChanged(deviceBean, content, position);
						}						
					}
				});
				editDialog.setOnCancelListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				editDialog.show();
			}
		});
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the device list is reordered.
		return position;
	}

	public void setListener(DeviceActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Holds a row's child views found once per inflated row; fillValues gets it back from the
	 * view's tag.
	 */
	public static class DeviceViewHolder {
		public View rootView;
		public TextView offlineText;
		public TextView defaultText;
		public TextView editText;
		public TextView deleteText;

		public ImageView typeIcon;
		public TextView typeNameText;
		public ImageView selfStarIcon;
		public ImageView defaultStarIcon;
		public TextView macAddressText;
		public SwipeLayout swipeLayout;

		public DeviceViewHolder(View layout) {
			this.rootView = layout;
			this.offlineText = (TextView) rootView.findViewById(R.id.tv_device_offline);
			this.defaultText = (TextView) rootView.findViewById(R.id.tv_device_default);
			this.editText = (TextView) rootView.findViewById(R.id.tv_device_edit);
			this.deleteText = (TextView) rootView.findViewById(R.id.tv_device_delete);

			this.typeIcon = (ImageView) rootView.findViewById(R.id.iv_device_type_icon);
			this.typeNameText = (TextView) rootView.findViewById(R.id.tv_device_type_name);
			this.selfStarIcon = (ImageView) rootView.findViewById(R.id.iv_device_self_star_icon);
			this.defaultStarIcon = (ImageView) rootView.findViewById(R.id.iv_device_default_star_icon);
			this.macAddressText = (TextView) rootView.findViewById(R.id.iv_device_mac_address);
			this.swipeLayout = (SwipeLayout) rootView.findViewById(R.id.device_swipelayout);
		}
	}
}
