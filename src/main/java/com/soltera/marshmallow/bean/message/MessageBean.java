/*
 * One message, with every field kept as a String, including id, time and readed; MsgResponse fills
 * it.
 */
package com.soltera.marshmallow.bean.message;

public class MessageBean {
	public String content;
	public String id;
	public String merchantId;
	public String readed;
	public String sendId;
	public String sendUsername;
	public String time;
	public String title;
	public String type;
}
