/*
 * Serializable merchant entry used for refunds. Its instance initializer makes type default to 1
 * instead of 0.
 */
package com.soltera.marshmallow.bean.refounds;

import java.io.Serializable;

public class RefoundMerchantListBean implements Serializable {
    public int merchant_id;
    public String merchant_name;
    public String money; // 代理商账户余额
    public String merchant_logo; // 代理商logo
    public int type;


    {
        type = 1;
    }
}
