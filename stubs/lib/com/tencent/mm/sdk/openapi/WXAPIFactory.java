// Stand-in for WXAPIFactory of the old WeChat SDK (com.tencent.mm.sdk.openapi, not on Maven
// Central): a billing stand-in. Its IWXAPI reports no WeChat app (getWXAppSupportAPI() 0), so the
// app never sends a payment; only a test's own call to setWXAppSupportAPI may change that. A sent
// request goes nowhere: no payment happens.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static int supportAPI = 0;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return supportAPI > 0;
            }

            @Override
            public int getWXAppSupportAPI() {
                return supportAPI;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return supportAPI > 0;
            }
        };
    }

    /**
     * For tests only: the API level the stand-in WeChat app reports (0: no WeChat app).
     */
    public static void setWXAppSupportAPI(int api) {
        supportAPI = api;
    }
}
