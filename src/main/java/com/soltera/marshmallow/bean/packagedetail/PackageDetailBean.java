/*
 * Serializable package offer: ids, type and unit codes, capacity, share and bind counts, current
 * and original price, usable money, an optional Promotion, phone promotions, add-on packages and
 * display strings. Every object stored in these fields must be Serializable too, or serializing
 * throws NotSerializableException, which is why Promotion, PhonePromotions and Additionals
 * implement it.
 */
package com.soltera.marshmallow.bean.packagedetail;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @desc 套餐包数据
 **/
public class PackageDetailBean implements Serializable {

	public int promotionId;// 包套餐id
	public int promotionPackageId;
	public int packageId;
	public int packageUnit;
	public int packageType;
	public int capacity;
	public int shareNum;
	public int bind;
	public boolean havePromotion;
	public double price;
	public double oldPrice;// 原价
	public double usableMoney;
	public int promotion_package_remain;//可购买次数（-1为无限购买次数）

	public Promotion promotion;//包套餐信息，无为null

	public String packageName;
	public String packageTypeStr;
	public String packageUnitStr;
	public String merchantName;
	// 电信其他服务
	public ArrayList<PhonePromotions> phonePromotions;
	public String description;
	// 有包过期时间
	public String expiredDateStr;
	public double promotionPrice;
	public ArrayList<Additionals> additionals;
}
