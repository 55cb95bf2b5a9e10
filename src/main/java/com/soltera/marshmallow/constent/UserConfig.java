/*
 * Keeps preference key names scoped to the current user. The statics start under "default", and
 * reloadUser rereads the stored username and prefixes every key with it.
 */
package com.soltera.marshmallow.constent;

import com.soltera.marshmallow.util.ConfigPrefs;

public class UserConfig {
    public static String username = "default";
    public static String userConfigKey = username + "_user_config";
    public static String ssoUserInfoKey = username + "_sso_user_info_config";
    public static String currentPackageKey = "is_currentpackage";
    public static String merchantNameKey = "merchant_name";
    public static String onlineKey = "is_online";

    /**
     * Until the first call, currentPackageKey, merchantNameKey and onlineKey have no user prefix
     * at all, unlike the other keys.
     */
    public static void reloadUser() {
        username = ConfigPrefs.getInstance().getString("username", "default");
        userConfigKey = username + "_user_config";
        ssoUserInfoKey = username + "_sso_user_info_config";
        currentPackageKey = username + "_is_currentpackage";
        merchantNameKey = username + "_merchant_name";
        onlineKey = username + "_is_online";
    }
}
