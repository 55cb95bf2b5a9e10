// Stand-in for the Qiyu customer-service chat SDK (com.qiyukf.unicorn.api, not on Maven Central):
// how the chat's status-bar notifications look.
package com.qiyukf.unicorn.api;

public class StatusBarNotificationConfig {
    public int notificationSmallIconId;
    public boolean ring;
    public boolean vibrate;
}
