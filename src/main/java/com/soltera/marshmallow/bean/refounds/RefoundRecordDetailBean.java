/*
 * Holds one refund record's detail as fields only. Times are longs and money is a String, so
 * callers must parse it before doing arithmetic.
 */
package com.soltera.marshmallow.bean.refounds;

/**
 * 退款记录详情
 */
public class RefoundRecordDetailBean {


    public String sn; // 退款流水号
    public int type; //类型

    public String realName; // 用户的真实姓名
    public String username;
    public String alipayNum; //支付宝账号
    public String money; //退款金额
    public String reason; //退款详细描述

    public long createTime; //退款时间



    public int status;
    public String refunderName;//退款人
    public long dealTime;//处理时间

    public String dealGuy; //处理人
    public String result; //申请处理的结果


    public String dealType; // 处理类型


}
