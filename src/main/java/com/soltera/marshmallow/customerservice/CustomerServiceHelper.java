package com.soltera.marshmallow.customerservice;

import android.content.Context;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.util.AppUtils;

/**
 * 在线客服：opens the Qiyu chat, telling it which screen the user came from.
 */
public class CustomerServiceHelper {

    public static void startCustomerService(Context context) {
        String title = AppUtils.getString(R.string.customer_service_title);
        ConsultSource source = new ConsultSource(context.getClass().getName(), AppUtils.getString(R.string.app_name), null);
        Unicorn.openServiceActivity(context, title, source);
    }
}
