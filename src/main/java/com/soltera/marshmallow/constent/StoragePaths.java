package com.soltera.marshmallow.constent;

import android.os.Environment;

public class StoragePaths {
    public static String imagesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/marshmallow/images/";
    public static String apkDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/marshmallow/apk/";
}
