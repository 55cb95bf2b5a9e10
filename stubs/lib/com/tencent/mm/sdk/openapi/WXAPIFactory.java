// Stand-in for WXAPIFactory of the old WeChat SDK (com.tencent.mm.sdk.openapi, not on Maven
// Central): a billing stand-in. Its IWXAPI reports no WeChat app (getWXAppSupportAPI() 0), so the
// app never sends a payment.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }
        };
    }
}
