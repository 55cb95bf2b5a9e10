/*
 * Builds directory paths on external storage. The images and apk folders are fixed. The cache and
 * compress folders sit under a per-user folder that starts as "default" until reloadPaths rebuilds
 * it from the stored username. Every path ends with a slash, so callers can append file names
 * directly.
 */
package com.soltera.marshmallow.constent;

import android.os.Environment;

import com.soltera.marshmallow.util.ConfigPrefs;

public class StoragePaths {
    public static String imagesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/marshmallow/images/";
    public static String apkDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/marshmallow/apk/";
    /**
     * Set at class load for the default user; stays that way until reloadPaths runs.
     */
    public static String cacheDir = userDir("default") + "cache/";
    public static String compressDir = userDir("default") + "compress/";

    // 按用户重新生成缓存路径，同 UserConfig.reloadUser
    public static void reloadPaths() {
        String username = ConfigPrefs.getInstance().getString("username", "default");
        cacheDir = userDir(username) + "cache/";
        compressDir = userDir(username) + "compress/";
    }

    private static String userDir(String username) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/marshmallow/" + username + "/";
    }
}
