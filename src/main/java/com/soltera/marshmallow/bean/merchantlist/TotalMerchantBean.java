/*
 * Merchant list response: the audit status, a logo URL and one page of merchants.
 */
package com.soltera.marshmallow.bean.merchantlist;

public class TotalMerchantBean {
	public int auditStatus;
	public String logoURL;
	public PageBean page;
}
