/*
 * One page of MerchantBean entries with paging counters, shaped like the device PageBean.
 */
package com.soltera.marshmallow.bean.merchantlist;

import java.util.ArrayList;

public class PageBean {
	public int currentPage;
	public ArrayList<MerchantBean> list;
	public long num;
	public int pageNum;
	public int totalCount;
}
