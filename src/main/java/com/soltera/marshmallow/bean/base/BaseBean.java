/*
 * Response envelope shared across calls: a numeric code, three text fields, optional user info and
 * a terminal status.
 */
package com.soltera.marshmallow.bean.base;

import com.soltera.marshmallow.bean.userinfo.UserBean;

public class BaseBean {
	public int code;
	public String desc;
	public String data;
	public String mess;
	public UserBean userInfo;
	
	/**
	 * Boxed Integer, so it stays null when the value is absent, unlike the primitive code, which
	 * defaults to zero.
	 */
	public Integer terminalStatus;
}
