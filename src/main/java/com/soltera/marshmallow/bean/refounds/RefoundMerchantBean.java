/*
 * Holds refund data: a merchant list plus name and balance strings, with no methods.
 */
package com.soltera.marshmallow.bean.refounds;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.util.AppUtils;

import java.util.ArrayList;

/**
 * 退款时，返回的订单和代理商的信息
 */
public class RefoundMerchantBean {


    public String mhtName;
    public String mht;
    public String remainTotal; //用户剩余的金额
    public ArrayList<RefoundMerchantListBean> merchants;


    {
        // The instance initializer runs on every construction before any constructor body, so each
        // object starts with this resource text until something overwrites it.
        mhtName = AppUtils.getString(R.string.cottoncandy);
    }
}
