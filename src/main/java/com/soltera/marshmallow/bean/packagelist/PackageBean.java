/*
 * Holds one package record as public fields with no logic. limit_count is a boxed Integer, so
 * unlike the int fields it can be null when unset instead of 0, and telecomPromotions stays null
 * unless set.
 */
package com.soltera.marshmallow.bean.packagelist;

/**
 * 套餐的数据
 */
public class PackageBean {

    public String capacity; // 流量的大小
    public long end_time; // 结束时间
    public String id;
    public int sold_num;
    public String oldPrice;//原始价格
    public int share_num;
    public double price; // 套餐的价格
    public long start_time; //套餐有效期：开始时间
    public String type;
    public String name;
    public int unit;
    public String merchant_id;
    public int version;
    public int lock_num;
    public int bind;
    public int discount;
    public String expiredTime;
    public int expired_unit;
    public int enabled;
    public Integer limit_count;
    public long created_time;
    public boolean is_deleted;
    public boolean promotion_enabled;
    public boolean has_additional;
    public boolean has_promotion;
    public boolean has_phone_promotion;

    public TelecomPromotions telecomPromotions;
}
