/*
 * Plain account record with identity, profile, status and password fields and no logic. Here type
 * is an int, while SsoUserBean keeps type as a String.
 */
package com.soltera.marshmallow.bean.user;

/**
 * 游乐园里 账号的基本信息  包含用户昵称 头像以及账号等等
 */
public class UserAccountBean {

    public String id;
    public String userId;
    public String username;


    public String nickName;
    public String headImg;//头像


    public int auditState;
    public int type;
    public String phone;
    public String password;
    public int enabled;
    public int wifiOnlineNum;
    public int wifiUserId;
}
