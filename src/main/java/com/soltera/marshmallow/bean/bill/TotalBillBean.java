/*
 * One page of BillBean entries plus the paging counters for that query.
 */
package com.soltera.marshmallow.bean.bill;

import java.util.ArrayList;

public class TotalBillBean {
	public int currentPage;
	public ArrayList<BillBean> list;
	public int num;
	public int pageNum;
	public long totalCount;
}
