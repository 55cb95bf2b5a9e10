/*
 * Renders a list of bill records as rows, reusing each row through a holder that caches its child
 * views. getView fills each row from the BillBean at that position. It sets a two-part time split
 * from a relative-time string, the remarks text and a signed amount coloured by status. It also
 * picks an icon, label and colours from the bean's type, status and ac codes. The current user is
 * read once at construction and compared with a bill's remarks to word one kind of label; the list
 * is kept as the caller's own instance, so changes to it appear only after the widget is told to
 * refresh.
 */
package com.soltera.marshmallow.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.bill.BillBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;

import java.util.ArrayList;

/**
 * 账单
 */
public class BillAdapter extends BaseAdapter {

	/**
	 * Backing list, kept as the instance the caller passed in; getCount, getItem and getView all
	 * index into it, so positions follow its current order.
	 */
	private ArrayList<BillBean> bills;
	private Context context;
	/**
	 * Snapshot of the signed-in user taken in the constructor and never reassigned; getView reads
	 * its username only for ac "4" rows, so a different user is seen only by a newly built
	 * adapter.
	 */
	private UserBean user;

	public BillAdapter(ArrayList<BillBean> listDatas, Context context) {
		this.bills = listDatas;
		this.context = context;
		user = UserInfoCache.get();
	}

	@Override
	public int getCount() {
		return bills.size();
	}

	@Override
	public Object getItem(int position) {
		return bills.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id names a slot rather than a particular bill and
		// moves when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BillViewHolder holder;
		
		// A null convertView means there is no recycled row to reuse; a new one is inflated and
		// its holder stored as the tag, so later calls that get this view back skip the
		// findViewById lookups.
		if (convertView == null) {
			// inflate
			convertView = LayoutInflater.from(context).inflate(R.layout.item_bill, null);
			holder = new BillViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (BillViewHolder) convertView.getTag();
		}
		
		// The views below are all written again because a recycled row still shows whatever the
		// previous bill set on it; ac, status and type must be non-null since equals is called on
		// each of them.
		BillBean billBean = bills.get(position);
		
		// 时间
		String[] times = CommonUtils.formatRelativeTime(billBean.time).split("#");
		// The formatted time must contain a '#': the part before it goes to the top line and the
		// part after it to the bottom, e.g. "A#B" gives top "A" and bottom "B", and text after a
		// second '#' is not shown.
		holder.timeTopText.setText(times[0]);
		holder.timeBottomText.setText(times[1]);
		
		// 用途
		holder.payToUseText.setText(billBean.remarks);
		
		// 钱
		if(billBean.ac.equals("2")){
			// Only ac "2" gets a minus sign; every other ac value, including ones not handled
			// further down, gets a plus. The amount is turned to text with String.valueOf before
			// formatMoney formats it.
			holder.rightMoneyText.setText("-" + CommonUtils.formatMoney(String.valueOf(billBean.money)));
		}else{
			holder.rightMoneyText.setText("+" + CommonUtils.formatMoney(String.valueOf(billBean.money)));
		}
		
		// 状态
		if(billBean.status.equals("2")){
			// The amount colour depends on status alone: "2" is red and any other value gray, so a
			// status "1" row counted as success further down still has a gray amount.
			holder.rightMoneyText.setTextColor(AppUtils.getColor(R.color.comm_red));
		}else{
			holder.rightMoneyText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
		}
		
		// 图标和支付类型
		if(billBean.type.equals("1")){
			// 支付宝
			if(billBean.status.equals("2") || billBean.status.equals("1")){
				// 支付宝 - 成功
				if(billBean.ac.equals("1")){
					// Every type branch has the same shape: status "1" or "2" counts as success,
					// with the type's success icon, a green label and black purpose text; any
					// other status gets the fail icon and gray for both. Within a branch, ac "1",
					// "2" and "3" pick fixed strings and "4" builds a sentence around a name.
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					// For ac "4" on success the wording depends on status: "2" compares the
					// signed-in username with remarks, while "1" always uses the 'helps who' form
					// around remarks.
					if(billBean.status.equals("2")){
						// When remarks equals the current username, the other party's name comes
						// from billBean.username; otherwise remarks is itself the name and the
						// 'who helped me pay' form is used. The comparison is case-sensitive and
						// needs user to be non-null.
						if(user.username.equals(billBean.remarks)){
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.username + AppUtils.getString(R.string.my_bill_help_other_pay_des));
						}else{
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_who_help_me_pay_before) + billBean.remarks + AppUtils.getString(R.string.my_bill_who_help_me_pay));
						}
					}else{
						holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
					}
				}
				// The icon and both colours are set after the label for every ac value in this
				// branch.
				holder.payTypeIcon.setImageResource(R.mipmap.bill_zhifubao_sucess);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_green));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_black));
			}else{
				// 支付宝失败
				if(billBean.ac.equals("1")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					// On failure ac "4" always uses the 'helps who' form with remarks, without the
					// username comparison made on success.
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
				}
				holder.payTypeIcon.setImageResource(R.mipmap.bill_zhifubao_fail);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
			}
		}else if(billBean.type.equals("2")){
			// 现金
			if(billBean.status.equals("2") || billBean.status.equals("1")){
				// 现金 - 成功
				if(billBean.ac.equals("1")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					if(billBean.status.equals("2")){
						if(user.username.equals(billBean.remarks)){
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.username + AppUtils.getString(R.string.my_bill_help_other_pay_des));
						}else{
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_who_help_me_pay_before) + billBean.remarks + AppUtils.getString(R.string.my_bill_who_help_me_pay));
						}
					}else{
						holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
					}
				}
				holder.payTypeIcon.setImageResource(R.mipmap.bill_xianjin_sucess);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_green));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_black));
			}else{
				// 现金 - 失败
				if(billBean.ac.equals("1")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
				}
				holder.payTypeIcon.setImageResource(R.mipmap.bill_xianjin_fail);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
			}
		}else if(billBean.type.equals("3")){
			// Type "3" uses the shared bill_money_success and bill_money_fail icons, the same pair
			// used by type "5".
			if(billBean.status.equals("2") || billBean.status.equals("1")){
				// 成功
				if(billBean.ac.equals("1")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					if(billBean.status.equals("2")){
						if(user.username.equals(billBean.remarks)){
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.username + AppUtils.getString(R.string.my_bill_help_other_pay_des));
						}else{
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_who_help_me_pay_before) + billBean.remarks + AppUtils.getString(R.string.my_bill_who_help_me_pay));
						}
					}else{
						holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
					}
				}
				holder.payTypeIcon.setImageResource(R.mipmap.bill_money_success);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_green));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_black));
			}else{
				// 失败
				if(billBean.ac.equals("1")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
				}
				holder.payTypeIcon.setImageResource(R.mipmap.bill_money_fail);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
			}
		}else if(billBean.type.equals("4")){
			// 微信 
			if(billBean.status.equals("2") || billBean.status.equals("1")){
				// 微信 - 成功
				if(billBean.ac.equals("1")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					if(billBean.status.equals("2")){
						if(user.username.equals(billBean.remarks)){
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.username + AppUtils.getString(R.string.my_bill_help_other_pay_des));
						}else{
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_who_help_me_pay_before) + billBean.remarks + AppUtils.getString(R.string.my_bill_who_help_me_pay));
						}
					}else{
						holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
					}
				}
				holder.payTypeIcon.setImageResource(R.mipmap.bill_weixin_sucess);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_green));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_black));
			}else{
				// 微信 - 失败
				if(billBean.ac.equals("1")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
				}
				holder.payTypeIcon.setImageResource(R.mipmap.bill_weixin_fail);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
			}
		}else if(billBean.type.equals("5")){
			// Same handling as type "3", icons included; a type outside "1" to "5" matches no
			// branch and sets neither the icon nor the label colours here.
			if(billBean.status.equals("2") || billBean.status.equals("1")){
				// 成功
				if(billBean.ac.equals("1")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					if(billBean.status.equals("2")){
						if(user.username.equals(billBean.remarks)){
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.username + AppUtils.getString(R.string.my_bill_help_other_pay_des));
						}else{
							holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_who_help_me_pay_before) + billBean.remarks + AppUtils.getString(R.string.my_bill_who_help_me_pay));
						}
					}else{
						holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
					}
				}
				holder.payTypeIcon.setImageResource(R.mipmap.bill_money_success);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_green));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_black));
			}else{
				// 失败
				if(billBean.ac.equals("1")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_recharge));
				}else if(billBean.ac.equals("2")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_buy_package));
				}else if(billBean.ac.equals("3")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_return));
				}else if(billBean.ac.equals("4")){
					holder.payTypeText.setText(AppUtils.getString(R.string.my_bill_my_helps_who) + billBean.remarks + AppUtils.getString(R.string.my_bill_help_other_pay_des));
				}
				holder.payTypeIcon.setImageResource(R.mipmap.bill_money_fail);
				holder.payTypeText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
				holder.payToUseText.setTextColor(AppUtils.getColor(R.color.comm_font_gray));
			}
		}
		
		// The returned view, new or recycled, carries the holder as its tag, which the next
		// getView given this view depends on.
		return convertView;
	}

	/**
	 * Caches a row's child views, found once when the row is inflated, so getView reaches them
	 * through the tag instead of searching the view tree on every bind.
	 */
	public static class BillViewHolder {
		public View rootView;
		
		// 左侧时间图标文字
		public TextView timeTopText;
		public TextView timeBottomText;
		
		// 中间支付方式和用途
		public ImageView payTypeIcon;
		public TextView payTypeText;
		public TextView payToUseText;
		public RelativeLayout middleContainer;
		
		// 右侧支付金额
		public TextView rightMoneyText;
		
		/**
		 * Every id must exist in R.layout.item_bill, and the casts require each id to name a view
		 * of the declared class.
		 */
		public BillViewHolder(View rootView) {
			this.rootView = rootView;
			
			// 左侧时间图标文字
			this.timeTopText = (TextView) rootView.findViewById(R.id.tv_bill_item_time_top);
			this.timeBottomText = (TextView) rootView.findViewById(R.id.tv_bill_item_time_bottom);
			
			// 中间支付方式和用途
			this.payTypeIcon = (ImageView) rootView.findViewById(R.id.iv_bill_item_pay_type);
			this.payTypeText = (TextView) rootView.findViewById(R.id.tv_bill_item_pay_type);
			this.payToUseText = (TextView) rootView.findViewById(R.id.tv_bill_item_pay_to_use);
			this.middleContainer = (RelativeLayout) rootView.findViewById(R.id.rl_middle_item_container);
			
			// 右侧支付金额
			this.rightMoneyText = (TextView) rootView.findViewById(R.id.tv_bill_item_right_money);
		}
	}
}
