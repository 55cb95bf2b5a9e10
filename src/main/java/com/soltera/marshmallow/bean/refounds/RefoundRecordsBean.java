/*
 * Holds one page of refund records with the same page counters as the package page holder, and no
 * logic.
 */
package com.soltera.marshmallow.bean.refounds;

import java.util.ArrayList;

public class RefoundRecordsBean {
    public int totalCount;
    public ArrayList<RefoundRecordsListBean> list;
    public int currentPage;
    public int pageNum;
    public long num;
}
