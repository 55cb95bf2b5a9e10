/*
 * Detail of one bill: the BillBean fields plus closeNum and a second transaction number in zfSn.
 */
package com.soltera.marshmallow.bean.billdetail;

public class BillDetailBean {
	public String ac;
	public int closeNum;
	public double money;
	public String remarks;
	public String sn;//电子流水号
	public String status;
	public String terminalId;
	public long time;
	public String type;
	public String username;
	public String zfSn;//交易单号
}
