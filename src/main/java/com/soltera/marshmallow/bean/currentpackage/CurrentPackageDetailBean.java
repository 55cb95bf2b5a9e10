/*
 * Details of one package: capacity, device limit, start and end as strings, percent, ids, and type
 * and unit codes.
 */
package com.soltera.marshmallow.bean.currentpackage;

public class CurrentPackageDetailBean {
	public String capacity;
	public int deviceNum;//可绑设备数量
	public String end;
	public int percent;
	public int pid;
	public String pname;
	public String ptype;
	public int rid;
	public int type;
	public int unit;
	public int shareNum;
	public String start;
}
