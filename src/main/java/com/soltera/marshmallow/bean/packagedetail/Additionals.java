/*
 * Serializable add-on package record with snake_case fields, plus unitStr and typeStr display
 * strings.
 */
package com.soltera.marshmallow.bean.packagedetail;

import java.io.Serializable;

/**
 * @desc 叠加套餐数据
 **/
public class Additionals implements Serializable {

	public int apid;
	public int capacity;
	public long created_time;
	public int id;
	public boolean is_deleted;
	public int merchant_id;
	public String name;
	public int package_id;
	public int type;
	public int unit;
	public int num;

	public String unitStr;// 单位
	public String typeStr;// 类型(0-包流量  1-包时长)
}
