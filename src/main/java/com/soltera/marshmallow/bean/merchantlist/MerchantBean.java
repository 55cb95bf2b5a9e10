/*
 * One merchant entry: ids, name, logo URL, entry time, balance, package name and percent.
 */
package com.soltera.marshmallow.bean.merchantlist;

public class MerchantBean {
	public String enterTime;
	public int id;
	public String logoUrl;
	public int merchantId;
	public double money;
	public String name;
	public String packageName;
	public int percent;
}
