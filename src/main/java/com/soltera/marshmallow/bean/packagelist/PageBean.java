/*
 * Holds one page of package results: the list plus page counters. There is no logic, and list is
 * null until assigned.
 */
package com.soltera.marshmallow.bean.packagelist;

import java.util.ArrayList;

public class PageBean {
    public int totalCount;
    public ArrayList<PackageBean> list;
    public int currentPage;
    public int pageNum;
    public long num;
}
