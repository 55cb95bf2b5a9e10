/*
 * One page of HistoryBean entries; unlike the other page beans, totalCount here is a String.
 */
package com.soltera.marshmallow.bean.history;

import java.util.ArrayList;

public class TotalHistoryBean {
	public int currentPage;
	public ArrayList<HistoryBean> list;
	public long num;
	public int pageNum;
	public String totalCount;
}
