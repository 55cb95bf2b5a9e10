/*
 * Holds three String fields named after carriers, nested inside a package record.
 */
package com.soltera.marshmallow.bean.packagelist;

public class TelecomPromotions {
    public String chinaMobile;
    public String chinaTelecommunications;
    public String chinaUnicom;
}
