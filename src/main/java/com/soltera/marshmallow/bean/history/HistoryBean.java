/*
 * One usage-history record: device, identify and oui, traffic in outputoctets, package type, and
 * start and stop times as strings.
 */
package com.soltera.marshmallow.bean.history;

public class HistoryBean {
	public int deviceId;
	public String identify;
	public String oui;
	public int outputoctets;
	public int packType;
	public String remarks;
	public String startTime;
	public String stopTime;
	public String type;
	public String username;
}
