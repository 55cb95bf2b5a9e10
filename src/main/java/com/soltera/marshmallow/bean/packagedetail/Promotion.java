/*
 * Serializable promotion record: ids, enabled and deleted flags, a discount, a purchase limit,
 * start and end times as longs, and their display strings.
 */
package com.soltera.marshmallow.bean.packagedetail;

import java.io.Serializable;

/**
 * @desc  包套餐数据
 **/
public class Promotion implements Serializable {

	public boolean enabled;
	public int id;
	public boolean is_deleted;
	public int merchant_id;
	public int package_id;
	public int promotion_id;
	public String name;
	public double discount;
	/**
	 * Boxed Integer, so unlike the primitive fields it can be null.
	 */
	public Integer limit_count;
	public long end_time;
	public long start_time;

	public String startTimeStr;
	public String endTimeStr;
}
