/*
 * Holds two string lists, advert and bannerad, both null until assigned.
 */
package com.soltera.marshmallow.bean.welcome;

import java.util.ArrayList;

public class AdsBean {
    public ArrayList<String> advert;
    public ArrayList<String> bannerad;
}
