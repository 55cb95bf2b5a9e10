/*
 * Uses the same store pattern for the user-center UserBean under UserConfig.userConfigKey, with
 * reloadUser called before each save or get.
 */
package com.soltera.marshmallow.store;

import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.util.ConfigPrefs;

public class UserInfoCache {
    /**
     * 保存和拉取用户中心的数据
     */
    public static UserBean cachedUserInfo;

    public static void save(UserBean userInfo) {
        UserConfig.reloadUser();
        String userInfoJson = JSON.toJSONString(userInfo);
        ConfigPrefs.getInstance().putString(UserConfig.userConfigKey, userInfoJson);
        cachedUserInfo = userInfo;
    }

    public static UserBean get() {
        UserConfig.reloadUser();
        if (cachedUserInfo == null) {
            String userInfoJson = ConfigPrefs.getInstance().getString(UserConfig.userConfigKey, "");
            // Unlike SsoUserCache, a null parse is returned as null rather than replaced with an
            // empty bean, so callers must check for it.
            cachedUserInfo = JSON.parseObject(userInfoJson, UserBean.class);
        }
        return cachedUserInfo;
    }

    public static void clear() {
        // Clears memory only. Preferences keep the JSON, so get returns the stored user again.
        cachedUserInfo = null;
    }
}
