// Stand-in for the Qiyu customer-service chat SDK (com.qiyukf.unicorn.api, not on Maven Central):
// the signed-in user handed to the chat.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
}
