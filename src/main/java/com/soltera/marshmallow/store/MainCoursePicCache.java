/*
 * Caches the carousel picture bean in a static field backed by JSON under courseoic_ads. save
 * writes both places and get parses lazily. Nothing here resets cachedPic to null, so once loaded
 * it stays until save replaces it.
 */
package com.soltera.marshmallow.store;

import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.bean.mainpic.MainCourselPicBean;
import com.soltera.marshmallow.util.ConfigPrefs;

/**
 * 首页的广告存储
 */
public class MainCoursePicCache {

    public static MainCourselPicBean cachedPic;

    public static void save(MainCourselPicBean pic) {
        String mainPicJson = JSON.toJSONString(pic);
        ConfigPrefs.getInstance().putString("courseoic_ads", mainPicJson);
        cachedPic = pic;
    }

    public static MainCourselPicBean get() {
        if (cachedPic == null) {
            // The key is spelled courseoic_ads in both save and get, and the two must keep the
            // same spelling or the stored value is lost.
            String mainPicJson = ConfigPrefs.getInstance().getString("courseoic_ads", "");
            cachedPic = JSON.parseObject(mainPicJson, MainCourselPicBean.class);
        }
        return cachedPic;
    }

}
