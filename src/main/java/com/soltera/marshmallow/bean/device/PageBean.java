/*
 * One page of DeviceBean entries with paging counters; num is a long while totalCount is an int.
 */
package com.soltera.marshmallow.bean.device;

import java.util.ArrayList;

public class PageBean {
	public int currentPage;
	public ArrayList<DeviceBean> list;
	public long num;
	public int pageNum;
	public int totalCount;
}
