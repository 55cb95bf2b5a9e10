/*
 * Stores the SSO user as JSON in ConfigPrefs under UserConfig.ssoUserInfoKey, with a static
 * in-memory copy. Every save and get calls UserConfig.reloadUser before touching the key. get
 * never returns null, because it falls back to an empty SsoUserBean.
 */
package com.soltera.marshmallow.store;

import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.bean.user.SsoUserBean;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.util.ConfigPrefs;

/**
 *  保存和拉取SSO用户数据，实际存储在本地
 */
public class SsoUserCache {

    public static SsoUserBean cachedUser;

    public static void saveJson(String sphUserJson) {
        UserConfig.reloadUser();
        ConfigPrefs.getInstance().putString(UserConfig.ssoUserInfoKey, sphUserJson);
        // The string is stored unchanged, so the preference holds exactly what the caller passed
        // rather than a re-serialized form.
        cachedUser = JSON.parseObject(sphUserJson, SsoUserBean.class);
    }

    public static void save(SsoUserBean sphUser) {
        UserConfig.reloadUser();
        String sphUserJson = JSON.toJSONString(sphUser);
        ConfigPrefs.getInstance().putString(UserConfig.ssoUserInfoKey, sphUserJson);
        cachedUser = sphUser;
    }

    public static SsoUserBean get() {
        UserConfig.reloadUser();
        if (cachedUser == null) {
            String sphUser = ConfigPrefs.getInstance().getString(UserConfig.ssoUserInfoKey, "");
            cachedUser = JSON.parseObject(sphUser, SsoUserBean.class);
            if (cachedUser == null) {
                // The empty bean is cached, so later calls return it without re-reading
                // preferences until save, saveJson or clear runs.
                cachedUser = new SsoUserBean();
            }
        }
        return cachedUser;
    }

    public static void clear() {
        // Drops only the in-memory copy. The stored JSON stays, so the next get reloads the same
        // user.
        cachedUser = null;
    }
}
