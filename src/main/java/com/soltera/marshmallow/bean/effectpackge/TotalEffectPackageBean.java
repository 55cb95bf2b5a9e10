/*
 * One page of EffectPackageBean entries with paging counters, plus merchant fields carried in the
 * same response.
 */
package com.soltera.marshmallow.bean.effectpackge;

import java.util.ArrayList;

public class TotalEffectPackageBean {
	public int pageNum;
	public int currentPage;
	public long num;
	public ArrayList<EffectPackageBean> list;
	public int totalCount;
	
	public int auditStatus;  // 商户审核状态
	public int autoPackage;  // 商户自动续费是否开启
	public double money;     // 商户余额
	public String logoUrl;   // 商户logo 地址
}
