/*
 * Holds two fields, a response string and an int expire, with no logic.
 */
package com.soltera.marshmallow.bean.regist;

public class VcodeBean {
    public String response;
    public int expire;
}
