/*
 * A price amount with a remarks string, held by EffectPackageBean.price.
 */
package com.soltera.marshmallow.bean.effectpackge;

public class PriceBean {
	public double price;
	public String remarks;
}
