/*
 * Keeps a map from account name to password, stored as one JSON object under user_list in
 * ConfigPrefs and mirrored in a static map. get loads the map lazily, saveAccount always re-reads
 * storage before adding, and clearPassword keeps the account but blanks its password.
 */
package com.soltera.marshmallow.store;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.soltera.marshmallow.util.ConfigPrefs;

import java.util.HashMap;
import java.util.Map;

/**
 * 我们记录用户名和密码创建的列表
 */
public class UserListCache {

    public static Map<String, String> cachedUserList;

    public static Map<String, String> get() {
        if (cachedUserList == null) {
            String userListJson = ConfigPrefs.getInstance().getString("user_list", "");
            // When nothing is stored, the first get returns a new empty HashMap instead of
            // parsing.
            if (TextUtils.isEmpty(userListJson)) {
                cachedUserList = new HashMap<>();
            } else {
                // The anonymous TypeReference subclass carries the generic Map<String, String>
                // type to the parser, which a plain Class object could not do.
                cachedUserList = JSON.parseObject(userListJson, new TypeReference<Map<String, String>>() {
                });
            }
        }
        return cachedUserList;
    }

    public static void saveAccount(String account, String psw) {
        // Re-reads preferences instead of using cachedUserList, so in-memory changes that were not
        // written out are discarded before the put.
        String userListJson = ConfigPrefs.getInstance().getString("user_list", "");
        if (TextUtils.isEmpty(userListJson)) {
            cachedUserList = new HashMap<>();
        } else {
            cachedUserList = JSON.parseObject(userListJson, new TypeReference<Map<String, String>>() {
            });
        }
        // put replaces the password of an existing account, so each account appears only once.
        cachedUserList.put(account, psw);

        String userInfoJson = JSON.toJSONString(cachedUserList);
        ConfigPrefs.getInstance().putString("user_list", userInfoJson);
    }

    public static void clearPassword(String account) {
        if (cachedUserList == null) {
            // Uses the one-argument getString, unlike the other reads here, which pass an empty
            // default.
            String userListJson = ConfigPrefs.getInstance().getString("user_list");
            cachedUserList = JSON.parseObject(userListJson, new TypeReference<Map<String, String>>() {
            });
        }
        // If the parse gave null, nothing is changed or written.
        if (cachedUserList != null) {
            // The account is kept with an empty password, so it still appears in the map. An
            // account that was not present is added this way.
            cachedUserList.put(account, "");
            ConfigPrefs.getInstance().putString("user_list", JSON.toJSONString(cachedUserList));
        }
    }

}
