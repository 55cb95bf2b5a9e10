/*
 * Device list response: the online count, the share count and one page of devices.
 */
package com.soltera.marshmallow.bean.device;

public class TotalDeviceBean {
	public int onlineNum;
	public PageBean page;
	public int share;
}
