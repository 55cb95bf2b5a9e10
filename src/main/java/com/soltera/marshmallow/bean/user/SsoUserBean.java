/*
 * Holds the signed-in user's profile. SsoUserCache writes this object to JSON and reads it back,
 * so the field names are part of that stored form.
 */
package com.soltera.marshmallow.bean.user;

/**
 * apk中会员保存的对象
 */
public class SsoUserBean {

    public String username;
    public String userId;
    public String nickName;

    public String phone;
    public String type;
    public int auditState;
    public String sex;
    public String campusId;

    public String headImg;//头像


    public String realName;
    public String idcardNo;
    public String email;

}
