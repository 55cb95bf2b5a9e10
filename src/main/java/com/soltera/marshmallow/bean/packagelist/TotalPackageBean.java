/*
 * Top-level holder that pairs one page of packages with a money amount, with no logic.
 */
package com.soltera.marshmallow.bean.packagelist;

/**
 * 这是json的大对象，所有的数据获取到以后存在这个对象中
 */
public class TotalPackageBean {

    public PageBean page;
    public double money;
}
