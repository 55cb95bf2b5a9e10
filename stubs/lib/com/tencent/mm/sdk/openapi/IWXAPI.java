// Stand-in for IWXAPI of the old WeChat SDK (com.tencent.mm.sdk.openapi, not on Maven Central).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    int getWXAppSupportAPI();

    boolean sendReq(PayReq req);
}
