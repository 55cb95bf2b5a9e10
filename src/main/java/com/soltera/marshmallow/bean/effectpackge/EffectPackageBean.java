/*
 * One purchased package for a user: capacity, usage, validity window, price, priority and status
 * code, plus merchant and device limits.
 */
package com.soltera.marshmallow.bean.effectpackge;

public class EffectPackageBean {
	public int appId;
	public int bind;
	public String capacity;
	public int deviceNum;
	/**
	 * startTime and endTime are longs, while expiredTime and createdTime are kept as strings.
	 */
	public long endTime;
	public String expiredTime;
	public String id;
	public String createdTime;//售卖时间
	public int merchantId;
	public String name;
	public int percent;
	public PriceBean price;
	public String priority;
	public int rid;
	public String sn;
	public long startTime;
	public int status;// 2-过期 0-待生效 1-生效中 3-已用完 4/5 有叠加套餐，叠加套餐有单独标注  6-停用
	public int shareNum;
	public String type;
	public int unit;
	/**
	 * Usage is a long, so large traffic totals do not overflow an int.
	 */
	public long used;
	public String username;
}
