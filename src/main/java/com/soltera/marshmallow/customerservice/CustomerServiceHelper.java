/*
 * Opens the Qiyu customer-service screen after registering the saved username as the user id. The
 * consult source names the calling context's class and carries the app name as its title.
 */
package com.soltera.marshmallow.customerservice;

import android.content.Context;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ConfigPrefs;

/**
 * 在线客服：opens the Qiyu chat, telling it who is asking and which screen the user came from.
 */
public class CustomerServiceHelper {

    public static void startCustomerService(Context context) {
        YSFUserInfo userInfo = new YSFUserInfo();
        // This is an empty string when no username was saved, because ConfigPrefs.getString
        // defaults to "".
        userInfo.userId = ConfigPrefs.getInstance().getString("username");
        Unicorn.setUserInfo(userInfo);
        String title = AppUtils.getString(R.string.customer_service_title);
        ConsultSource source = new ConsultSource(context.getClass().getName(), AppUtils.getString(R.string.app_name), null);
        Unicorn.openServiceActivity(context, title, source);
    }
}
