/*
 * One device record: ids, online, bind and default flags held as ints, its identify and oui
 * values, remarks and owner username.
 */
package com.soltera.marshmallow.bean.device;

public class DeviceBean {
	public int appId;
	public int bind;
	public int groupId;
	public int id;
	public String identify;
	public int isDefault;
	public int merchantId;
	
	public int online;
	public String oui;
	public String remarks;
	public String sessId;
	public int type;
	public String username;
}
