/*
 * Wraps one page of bills together with the bill count and money totals.
 */
package com.soltera.marshmallow.bean.bill;

public class BillPageBean {
	public TotalBillBean billPage;
	public long billTotal;//总账单条数
	public double moneyTotal;//总金额
}
