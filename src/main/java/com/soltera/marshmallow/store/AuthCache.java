/*
 * Keeps the auth config in a static field backed by JSON in ConfigPrefs under auth_config. save
 * writes both places, get parses the stored JSON lazily on first use, and clear blanks both.
 */
package com.soltera.marshmallow.store;

import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.util.ConfigPrefs;

/**
 *  我们在本地持久化的数据auth
 */
public class AuthCache {

    public static AuthBean cachedAuth;

    public static void save(AuthBean auth) {
        String authBeanJson = JSON.toJSONString(auth);
        ConfigPrefs.getInstance().putString("auth_config", authBeanJson);
        cachedAuth = auth;
    }

    public static AuthBean get() {
        if (cachedAuth == null) {
            String authBeanJson = ConfigPrefs.getInstance().getString("auth_config", "");
            // If the parse gives null, cachedAuth stays null, so every later call reads
            // preferences again.
            cachedAuth = JSON.parseObject(authBeanJson, AuthBean.class);
        }
        return cachedAuth;
    }

    public static void clear() {
        ConfigPrefs.getInstance().putString("auth_config", "");
        cachedAuth = null;
    }
}
