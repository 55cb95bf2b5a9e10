/*
 * Serializable phone-plan option with a logo, name, price, a selection flag, bound phone numbers
 * and a carrier id.
 */
package com.soltera.marshmallow.bean.packagedetail;

import java.io.Serializable;
import java.util.ArrayList;

public class PhonePromotions implements Serializable {
	public String logo;
	// 套餐名
	public String name;
	// 是否选择
	public boolean chosed;
	// 该套餐绑定的手机号
	public ArrayList<String> phoneList;
	public double price;
	// 运营商ID 如 中国电信
	public int telecomId;
}
