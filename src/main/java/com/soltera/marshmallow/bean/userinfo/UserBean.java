/*
 * Holds the user-center profile as fields only. UserInfoCache serializes it to JSON under
 * UserConfig.userConfigKey, so renaming a field changes what is stored and what is read back.
 */
package com.soltera.marshmallow.bean.userinfo;

/**
 * 用户的信息对象
 */

public class UserBean {
    public String email;
    public int shareNum;
    public long createTime;
    public String name;
    public String cardid;
    public int auditId;
    public String photoUrl;
    public int userSource;
    public int enabled;
    public String nickName;
    public String openid;
    public int auditStatus;
    public String password;
    public int version;
    public String realName;
    public String username;
    public int autoPackage;
    public String phone;
    public int id;
    public double money;
    public int cancel;

    public String logo;
    public String sharePass;// 成为代理商的授权码


}
