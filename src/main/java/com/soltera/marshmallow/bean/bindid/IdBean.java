/*
 * Pairs a name with a card id, both kept as plain strings.
 */
package com.soltera.marshmallow.bean.bindid;

public class IdBean {
	public String name;
	public String cardid;
}
