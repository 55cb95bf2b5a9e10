/*
 * Serializable row for one refund record, with snake_case names where the detail holder uses
 * camelCase for the same data. All fields are primitives or Strings, so Java serialization writes
 * the whole row.
 */
package com.soltera.marshmallow.bean.refounds;

import java.io.Serializable;

public class RefoundRecordsListBean implements Serializable{
    public int id;
    public String sn; // 退款流水号
    public String money; // 退款金额
    public String alipay_num; // 支付宝账号
    public String username; // 用户名
    public String merchant_id; // 代理商id
    public int type; //退款类型
    public String reason; // 退款详细描述
    public long create_time; // 退款时间
    public String refunder_name; // 退款人
    public int status; // 状态
    public long deal_time; // 处理时间
    public String deal_guy; // 处理人
    public String result; //申请处理的结果
}
