// Stand-in for PayTask of the Alipay SDK (com.alipay.sdk.app, not on Maven Central): a billing
// stand-in that opens no payment and answers "not paid" (resultStatus 6001). Only a test's own
// call to setResultStatus may make it answer otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String NOT_PAID = "6001";
    private static String resultStatus = NOT_PAID;
    private static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /**
     * showPayLoading is ignored here, whereas the Alipay SDK shows a loading view while it
     * prepares the payment.
     */
    public String pay(String orderInfo, boolean showPayLoading) {
        lastOrderInfo = orderInfo;
        String status = resultStatus;
        String memo = NOT_PAID.equals(status) ? "not paid" : "";
        return "resultStatus={" + status + "};memo={" + memo + "};result={}";
    }

    /**
     * For tests only: the resultStatus of the next answers (null: back to "not paid").
     */
    public static void setResultStatus(String status) {
        resultStatus = status != null ? status : NOT_PAID;
    }

    public static String getLastOrderInfo() {
        return lastOrderInfo;
    }
}
