/*
 * Holds one authorization record: terminal, merchant, group, keys and client address.
 */
package com.soltera.marshmallow.bean.config;

public class AuthBean {
	public String apsn;//终端的sn
	public String auth;
	public String encodeAuth;
	/**
	 * Boxed, so it can be null, while merchantId is a primitive that defaults to zero.
	 */
	public Integer groupId;
	public String identify;
	public int merchantId;
	public String ukey;
	public String userip;

}
