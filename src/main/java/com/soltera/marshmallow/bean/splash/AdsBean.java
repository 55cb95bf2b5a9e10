/*
 * Holds one list of strings named initad, which is null until assigned.
 */
package com.soltera.marshmallow.bean.splash;

import java.util.List;

public class AdsBean {
    public List<String> initad;
}
