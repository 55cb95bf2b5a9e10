/*
 * One bill record with its amount, status, type and time, and the user and terminal it belongs to.
 */
package com.soltera.marshmallow.bean.bill;

public class BillBean {
	public String ac;
	public double money;
	public String remarks;
	public String sn;
	public String status;
	public long time;
	public String terminalId;
	public String type;
	public String username;
}
