/*
 * Keeps the config bean in a static field backed by JSON under splash_config. save writes both
 * places, get parses lazily on first use, and clear blanks both.
 */
package com.soltera.marshmallow.store;

import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.util.ConfigPrefs;

public class ConfigCache {

    public static ConfigBean cachedConfig;

    public static void save(ConfigBean config) {
        String configStr = JSON.toJSONString(config);
        ConfigPrefs.getInstance().putString("splash_config", configStr);
        cachedConfig = config;
    }

    public static ConfigBean get() {
        if (cachedConfig == null) {
            String configStr = ConfigPrefs.getInstance().getString("splash_config", "");
            // If the parse gives null, cachedConfig stays null, NetworkChangeBroadcastReceiver
            // builds URLs with no host, and the next get re-reads preferences.
            cachedConfig = JSON.parseObject(configStr, ConfigBean.class);
        }
        return cachedConfig;
    }

    public static void clear() {
        ConfigPrefs.getInstance().putString("splash_config", "");
        cachedConfig = null;
    }
}
