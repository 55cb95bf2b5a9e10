/*
 * Summary of a user's current package: the active package detail, merchant name and logo, balance,
 * online and usable-package counts, share count and user info.
 */
package com.soltera.marshmallow.bean.currentpackage;

import com.soltera.marshmallow.bean.userinfo.UserBean;

public class CurrentPackageBean {
	public CurrentPackageDetailBean currentPackage;//当前生效的套餐
	public int enabled;
	public String merchantLogo;
	public String merchantName;
	public double money;//余额
	/** 多少人在线    包含共享账号*/
	public int online;
	/** 多少个可用套餐*/
	public int usablePackTotal;
	public boolean replaceOnline;
	public UserBean userInfo;
	public int shareNum;
}
