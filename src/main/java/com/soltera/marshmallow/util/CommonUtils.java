/*
 * Static helpers for an Android app: screen size caching, file size and deletion, input
 * validation, masking of personal data, date and money formatting, network and process checks, and
 * unit conversion. Screen size is shared state, kept both in the two static fields and in
 * ConfigPrefs under "ScreenWidth" and "ScreenHeight". The static initializer reloads the fields
 * from those keys when the class loads, and saveScreenSize writes both places. Every other method
 * is stateless: it takes its inputs and returns a value or acts on the file system or system
 * services.
 */
package com.soltera.marshmallow.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.packagedetail.PhonePromotions;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.store.UserInfoCache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {
    /**
     * Stays 0 until a size has been stored in ConfigPrefs or set through setScreenSize.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    static {
        // Runs once when the class loads, so a size saved in an earlier app run is available
        // before any activity calls saveScreenSize.
        screenWidth = ConfigPrefs.getInstance().getInt("ScreenWidth", 0);
        screenHeight = ConfigPrefs.getInstance().getInt("ScreenHeight", 0);
    }

    /**
     * 存储屏幕高宽
     *
     * @param mActivity
     */
    @SuppressWarnings("deprecation")
    public static void saveScreenSize(Activity mActivity) {
        // Below API 13, Display.getWidth/getHeight are used; from API 13 on, the pixel size comes
        // from DisplayMetrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display dis = mActivity.getWindowManager().getDefaultDisplay();
            CommonUtils.setScreenSize(dis.getWidth(), dis.getHeight());
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            CommonUtils.setScreenSize(dm.widthPixels, dm.heightPixels);
        }
        // Persists the values just set, so the static initializer restores them on the next class
        // load.
        ConfigPrefs.getInstance().putInt("ScreenWidth", screenWidth);
        ConfigPrefs.getInstance().putInt("ScreenHeight", screenHeight);
    }

    /**
     * Updates only the in-memory fields; nothing is written to ConfigPrefs, so getScreenWidth does
     * not see this change.
     */
    public static void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * 获取屏幕宽度
     *
     * @return
     */
    public static int getScreenWidth() {
        // Reads ConfigPrefs rather than the screenWidth field, so it returns the last value
        // persisted by saveScreenSize, or 0 if none was saved.
        return ConfigPrefs.getInstance().getInt("ScreenWidth", 0);
    }

    /**
     * 获取指定文件夹内所有文件大小的和
     *
     * @param file file
     * @return size
     */
    public static long getFileSize(File file) {
        // Sums file lengths recursively through subdirectories. Any exception, such as listFiles
        // returning null for a non-directory, is caught and the total gathered so far is returned,
        // which is 0 for a plain file.
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFileSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 转换文件大小,并返回格式化的文件大小方便用户读取
     *
     * @param fileSize fileSize
     * @return
     */
    public static String formatFileSize(double fileSize) {
        String fileSizeString = "";
        // Each unit is the previous one divided by 1024. For example, 1536 bytes gives kiloByte
        // 1.5, and since megaByte is below 1 the result is "1.50KB". 5242880 bytes gives exactly 5
        // MB, so the result is "5.00MB".
        double kiloByte = fileSize / 1024;
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            // Double.toString feeds BigDecimal the shortest decimal form of the double, and the
            // value is rounded half-up to two places.
            fileSizeString = result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
            return fileSizeString;
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            fileSizeString = result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
            return fileSizeString;
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            fileSizeString = result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
            return fileSizeString;
        }
        // Sizes of 1024 GB or more land here and are shown in TB.
        BigDecimal result4 = new BigDecimal(teraBytes);
        fileSizeString = result4
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB";
        return fileSizeString;
    }

    /**
     * 判断手机是否为正规手机格式
     * <p/>
     *
     * @param mobile mobile
     * @return boolean
     */
    public static boolean isMobileNumber(String mobile) {
        // Accepts 11-digit strings that start with 13, 14, 15, 17 or 18.
        Pattern p = Pattern.compile("^13[0-9]{9}$|14[0-9]{9}|15[0-9]{9}$|18[0-9]{9}$|17[0-9]{9}$");
        Matcher m = p.matcher(mobile);
        return m.matches();
    }

    /**
     * 获取应用的版本
     *
     * @param mContext     mContext
     * @param packageName: packageName
     * @return name
     */
    public final static String getAppVersionName(Context mContext,
                                                 String packageName) {
        // Returns an empty string when the package is not installed or the lookup throws, because
        // the exception is swallowed.
        String version = "";
        PackageInfo info;
        try {
            info = mContext.getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) {
                version = String.valueOf(info.versionName);
            }
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * 获取应用的版本Code
     *
     * @param mContext     mContext
     * @param packageName: packageName
     * @return code
     */
    public final static int getAppVersionCode(Context mContext,
                                              String packageName) {
        // Stays -1 when the package cannot be found.
        int versionCode = -1;
        PackageInfo info;
        try {
            info = mContext.getPackageManager().getPackageInfo(packageName, 0);
            if (info != null) {
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
        }
        return versionCode;
    }

    /**
     * 获取当前网络类型 .
     *
     * @param context context
     * @return -1：没有网络 1：移动网络 2：WIFI网络
     */
    public static int getNetworkType(Context context) {
        int netType = -1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return netType;
        } else {
            // Mobile is tested before Wi-Fi, so 1 is returned when both report CONNECTED. A device
            // without a mobile radio (a Wi-Fi-only tablet) has no mobile network info.
            NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_MOBILE);
            State mobile = mobileInfo == null ? null : mobileInfo.getState();
            State wifi = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).getState();
            if (mobile == State.CONNECTED) {
                netType = 1;
            } else if (wifi == State.CONNECTED) {
                netType = 2;
            }
        }

        return netType;
    }

    /**
     * 检查网络连接是否可用
     *
     * @param context 上下文环境对象
     * @return True为已连接，False则反之
     */
    public static boolean isNetworkAvailable(Context context) {
        // Returns false for a null context or when there is no active network. Otherwise it
        // returns the active network's availability flag.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 根据正则表达式判断用户名是否合法，判断规则2-20字符，只能包含字母、数字和下划线，不能以下划线开头
     *
     * @param name
     * @return
     */
    public static boolean isValidUsername(String name) {
        // Rejects null, which the regex matcher could not take, and anything shorter than 2
        // characters.
        if (TextUtils.isEmpty(name) || name.length() < 2) {
            return false;
        }

        // The first character must be a letter or digit, followed by 1 to 19 letters, digits or
        // underscores, for 2 to 20 characters in total. For example, "a_1" passes and "_ab" fails.
        Pattern p = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9_]{1,19}$");
        Matcher m = p.matcher(name);
        if (m.matches()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 根据正则表达式判断姓名是否合法，判断规则中英文例外
     *
     * @param name
     * @return
     */
    public static boolean isValidName(String name) {
        // Needs at least one character, and every character must be a CJK ideograph in
        // U+4E00–U+9FA5, a dot, whitespace or an ASCII letter. Digits are rejected.
        Pattern patternEnglish = Pattern
                .compile("^[\\u4e00-\\u9fa5\\.\\sa-zA-Z]+$");
        Matcher matcherEnglish = patternEnglish.matcher(name);
        return matcherEnglish.matches();
    }

    /**
     * 根据正则表达式判断身份证号是否合法
     *
     * @param idCard
     * @return
     */
    public static boolean isValidIdCard(String idCard) {
        // Accepts 15 digits, 18 digits, or 17 digits followed by X or x.
        Pattern p = Pattern.compile("(^\\d{15}$)|(^\\d{18}$)|(^\\d{17}(\\d|X|x)$)");
        Matcher m = p.matcher(idCard);
        return m.matches();
    }

    /**
     * 判断密码是否合法：6-20位且不含汉字
     *
     * @param pw
     * @return 若合法返回true.
     */
    public static boolean isValidPassword(String pw) {
        // Length is counted in UTF-16 chars. A null argument throws.
        return pw.length() >= 6 && pw.length() <= 20 && !CommonUtils.containsChinese(pw);
    }

    public static boolean containsChinese(String str) {
        String regEx = "[\u4e00-\u9fa5]"; // 包含汉字

        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        // find() returns true if any single character falls in the U+4E00–U+9FA5 range.
        return m.find();
    }

    /**
     * 验证码验证，4-6位
     *
     * @param code
     * @return
     */
    public static boolean isValidVerifyCode(String code) {
        // Only the length is checked, so letters are accepted as well as digits.
        return !TextUtils.isEmpty(code) && code.length() >= 4 && code.length() <= 6;
    }

    /**
     * 根据正则表达式判断输入合法金额
     *
     * @param money
     * @return 若合法返回true.
     */
    public static boolean isValidMoney(String money) {
        // Examples: "10" and "10.5" match; "0.5" matches through 0\.[1-9][0-9]?; "0.05" matches
        // through 0\.0[1-9]; "0", "0.00" and "01" do not match.
        Pattern patternEnglish = Pattern.compile("^([1-9]+[0-9]*(\\.[0-9]{1,2})?|0\\.[1-9][0-9]?|0\\.0[1-9])$");
        Matcher matcherEnglish = patternEnglish.matcher(money);
        return matcherEnglish.matches();
    }

    /**
     * 像素转dp
     *
     * @param context be context.
     * @param pxValue px to dp.
     * @return dp value.
     */
    public static int px2dip(Context context, final int pxValue) {
        // densityDpi is dots per inch, and 160 is the baseline density. For example, at 480 dpi,
        // 300 px becomes 300*160/480 + 0.5 = 100.5, which truncates to 100.
        final float scale = context.getResources().getDisplayMetrics().densityDpi;
        int dp = (int) (pxValue * 160f / scale + 0.5f);
        return dp;
    }

    /**
     * dp转像素
     *
     * @param context be context.
     * @param dpValue dp to px.
     * @return px value.
     */
    public static int dip2px(Context context, final int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().densityDpi;
        // At 480 dpi, 100 dp gives 100*3 + 0.5 = 300.5, which truncates to 300. The 0.5 makes the
        // int cast round to the nearest value.
        int px = (int) (dpValue * (scale / 160f) + 0.5f);
        return px;
    }

    /**
     * 获取Mac地址
     *
     * @param context
     * @return String if OK else null
     */
    public static String getMacAddress(Context context) {
        // Reads the MAC address from the Wi-Fi connection info of the given context.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    public static String getScreenLayoutType(Context context) {
        // Masks out the screen size bits. LARGE and XLARGE return "2", while SMALL, NORMAL and
        // UNDEFINED return "1".
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return "2";
        }
        return "1";
    }

    public static boolean isDotCountValid(String money) {
        // Counts every '.' in the string.
        int dotCount = 0;
        for (int i = 0; i < money.length(); i++) {
            final char ch = money.charAt(i);
            if ('.' == ch) {
                dotCount++;
            }
        }

        return dotCount != 2;
    }

    /**
     * 对手机号进行*号隐藏
     *
     * @param oldPhone
     * @return
     */
    public static String maskPhone(String oldPhone) {
        // Keeps characters 0–2 and everything from index 7 on, putting four stars between them.
        // For example, "13812345678" becomes "138****5678". Input shorter than 7 characters
        // throws.
        return TextUtils.isEmpty(oldPhone) ? "" : (new StringBuilder()).append(oldPhone.substring(0, 3))
                .append("****").append(oldPhone.substring(7)).toString();
    }

    /**
     * 对真实姓名进行*号隐藏
     *
     * @param rawRealName
     * @return
     */
    public static String maskRealName(String rawRealName) {
        // Keeps only the first character and adds two stars, whatever the name's length.
        return TextUtils.isEmpty(rawRealName) ? "" : (new StringBuilder()).append(
                rawRealName.substring(0, 1)).append("**").toString();
    }

    /**
     * 对用户名进行*号隐藏
     *
     * @param rawUserName
     * @return
     */
    public static String maskUserName(String rawUserName) {
        if (TextUtils.isEmpty(rawUserName)) {
            return "";
        }

        StringBuilder userName = new StringBuilder();
        int nameSize = rawUserName.length();

        // Names of 1 to 4 characters keep the first character and star out the rest, so "abc"
        // becomes "a**". Longer names keep all but the last four and add four stars, so "abcdef"
        // becomes "ab****".
        if (nameSize < 5) {
            userName.append(rawUserName.substring(0, 1));
            for (int i = 0; i < nameSize - 1; i++) {
                userName.append("*");
            }
        } else {
            userName.append(rawUserName.substring(0, rawUserName.length() - 4))
                    .append("****");
        }

        return userName.toString();
    }

    /**
     * 对身份证号进行*号隐藏
     *
     * @param rawIdCard
     * @return
     */
    public static String maskIdCard(String rawIdCard) {
        // Keeps the first six characters and adds a fixed 12 stars. Input shorter than 6
        // characters throws.
        return TextUtils.isEmpty(rawIdCard) ? "" : (new StringBuilder()).append(
                rawIdCard.substring(0, 6)).append("************").toString();
    }


    /**
     * 格式化相对时间
     *
     * @param date
     * @return
     */
    public static String formatRelativeTime(long date) {
        // Builds "top#bottom". A date within the last three calendar days gives a day label plus
        // HH:mm. An older date in the same year gives the weekday plus MM-dd. Any other date gives
        // the year plus MM-dd.
        StringBuilder sb = new StringBuilder();
        String topTime;
        String bottomTime;
        final long day = 1000 * 60 * 60 * 24l; // 24 hours
        Date now = new Date();
        long time = now.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String today = formatter.format(time);
        // The days before are found by subtracting 24 h and 48 h from now and formatting as
        // yyyy-MM-dd. The check therefore compares calendar date strings, not elapsed time.
        String yestoday = formatter.format(time - day);
        String beforeYestoday = formatter.format(time - day * 2);

        String current = formatter.format(date);
        if (current.equals(today)) {
            topTime = AppUtils.getString(R.string.today);
            bottomTime = formatHourMinute(date);
        } else if (current.equals(yestoday)) {
            topTime = AppUtils.getString(R.string.yestoday);
            bottomTime = formatHourMinute(date);
        } else if (current.equals(beforeYestoday)) {
            topTime = AppUtils.getString(R.string.before_yesttoday);
            bottomTime = formatHourMinute(date);
        } else if (isSameYear(date)) {
            topTime = formatWeekday(date);
            bottomTime = formatMonthDay(date);
        } else {
            topTime = formatYear(date);
            bottomTime = formatMonthDay(date);
        }

        sb.append(topTime).append("#").append(bottomTime);

        return sb.toString();
    }

    /**
     * Compares four-digit year strings in the default time zone.
     */
    public static boolean isSameYear(long date) {
        Date now = new Date();
        long time = now.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        String todayYear = formatter.format(time);
        String dateYear = formatter.format(date);
        return todayYear.equals(dateYear);
    }

    /**
     * 格式化日期
     *
     * @param date
     * @return
     */
    public static String formatDate(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        return formatter.format(date);
    }

    /**
     * 格式化包含时分的日期
     *
     * @param date
     * @return
     */
    public static String formatDateTime(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return formatter.format(date);
    }

    /**
     * 将时间戳转为日期，格式：yyyy-MM-dd HH:mm:ss
     * @param date
     * @return
     */
    public static String formatTimestamp(String date) {
        // Expects epoch milliseconds as decimal text. Non-numeric input throws
        // NumberFormatException.
        long realData = Long.valueOf(date);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(realData);
    }

    /**
     * 格式化年份
     *
     * @param date
     * @return
     */
    public static String formatYear(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
        return formatter.format(date);
    }

    /**
     * 格式化月日
     *
     * @param date
     * @return
     */
    public static String formatMonthDay(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("MM-dd");
        return formatter.format(date);
    }

    /**
     * 格式化星期几
     *
     * @param date
     * @return
     */
    public static String formatWeekday(long date) {
        // "EEEE" gives the full weekday name in the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE");
        return formatter.format(date);
    }

    /**
     * 格式化 时:分
     *
     * @param date
     * @return
     */
    public static String formatHourMinute(long date) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(date);
    }


    /**
     * 格式化金额，每三位分割一个","，保留小数点后两位
     *
     * @param money
     * @return
     */
    public static String formatMoney(String money) {
        String beforePoint;
        String afterPoint;
        // Rounds to two decimals before grouping. For example, "1234567.891" becomes "1234567.89".
        DecimalFormat df = new DecimalFormat("######0.00");
        String returnStr = df.format(Double.parseDouble(money));
        String pointLater = "";

        // Splits off the fraction, including its dot, so that only the integer part is grouped.
        if (returnStr.contains(".")) {
            pointLater = returnStr.substring(returnStr.lastIndexOf("."));
            returnStr = returnStr.substring(0, returnStr.lastIndexOf("."));
        }

        if ((returnStr.length()) >= 4) {
            // The integer part is reversed so that groups of three can be taken from the left. For
            // example, "1234567" becomes "7654321", then "765,432,1", then "1,234,567".
            beforePoint = new StringBuilder(returnStr).reverse().toString();  //先将字符串颠倒顺序
            String grouped = "";
            for (int i = 0; i < beforePoint.length(); i++) {
                // When fewer than three characters remain, the rest is appended and the loop ends.
                // For example, with "654321" the third pass appends an empty tail after
                // "654,321,".
                if (i * 3 + 3 > beforePoint.length()) {
                    grouped += beforePoint.substring(i * 3, beforePoint.length());
                    break;
                }
                grouped += beforePoint.substring(i * 3, i * 3 + 3) + ",";
            }
            // Removes the trailing comma that is left when the digit count is a multiple of three.
            if (grouped.endsWith(",")) {
                grouped = grouped.substring(0, grouped.length() - 1);
            }
            //最后再将顺序反转过来
            afterPoint = new StringBuilder(grouped).reverse().append(pointLater).toString();
            return AppUtils.getString(R.string.money_left) + afterPoint;
        } else {
            // Integer parts of three digits or fewer are prefixed without grouping.
            return AppUtils.getString(R.string.money_left) + returnStr + pointLater;
        }
    }

    public static String encodeBase64(String pwd) {
        // Uses the platform default charset. Base64.DEFAULT adds line breaks and a trailing
        // newline to the output.
        return Base64.encodeToString(pwd.getBytes(), Base64.DEFAULT);
    }

    public static String decodeBase64(String encoded) {
        byte[] bt = Base64.decode(encoded, Base64.DEFAULT);
        return new String(bt);
    }

    /**
     * 获取当前进程.
     *
     * @param context context
     * @return name
     */
    public final static String getCurrentProcessName(Context context) {
        String nameProcess = null;
        ActivityManager acm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans running processes for this pid. If none matches, it sleeps 100 ms and tries again,
        // so the call only returns once a non-empty name is found. An interrupt is printed and the
        // polling continues.
        while (true) {
            for (ActivityManager.RunningAppProcessInfo appProcess : acm
                    .getRunningAppProcesses()) {
                if (appProcess.pid == Process.myPid()) {
                    nameProcess = appProcess.processName;
                    break;
                }
            }
            if (!TextUtils.isEmpty(nameProcess)) {
                return nameProcess;
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断当前是否是主进程.
     *
     * @param context context
     * @return boolean
     */
    public static boolean isMainProcess(Context context) {
        String packageName = context.getPackageName();
        String currentProName = getCurrentProcessName(context);
        // Android names an app's default process after its package, so equality means this is the
        // main process.
        return packageName.equals(currentProName);
    }

    /**
     * 申请相机和存储权限
     *
     * @param activity
     */
    public static void requestStoragePermissions(Activity activity) {
        // All three permissions are requested together if any one of them is missing. The result
        // arrives in the activity's onRequestPermissionsResult with request code 10000.
        String[] PERMISSIONS_STORAGE = {"android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission3 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission1 != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED ||
                permission3 != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    10000
            );
        }
    }

    /**
     * 计算折扣
     *
     * @param discount 折扣
     * @return
     */
    public static String formatDiscount(double discount) {
        // Divides by ten and uses Double's string form. For example, 85 gives "8.5" and 80 gives
        // "8.0".
        return "" + (discount / 10D);
    }

    public static int getChosenPromotionIndex(ArrayList<PhonePromotions> phonePromotionsList) {
        // Returns the index of the first entry whose chosed flag is set. It returns -1 when the
        // list is empty or nothing is chosen.
        for (int i = 0; i < phonePromotionsList.size(); i++) {
            PhonePromotions phone = phonePromotionsList.get(i);
            if (phone.chosed) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does nothing when the path does not exist. Otherwise the file or directory tree is removed
     * through deleteDirectory.
     */
    public static void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            deleteDirectory(file);
        }
    }

    public static void deleteDirectory(File file) {
        // 重命名
        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(to);

        // Children are deleted before their directory, because File.delete removes only empty
        // directories.
        if (to.isDirectory()) {
            String[] children = to.list();
            // 递归删除目录中的子目录下
            for (int i = 0; i < children.length; i++) {
                File temp = new File(to, children[i]);
                if (temp.isDirectory()) {
                    deleteDirectory(temp);
                } else {
                    temp.delete();
                }
            }
            to.delete();
        } else {
            to.delete();
        }
    }

    /**
     * 将指定的content以覆盖的方式写入文件
     *
     * @param content  要写入文件的内容
     * @param filePath 要写入的文件
     * @return 文件写入成功, 返回true, 文件写入异常, 返回false.
     */
    public static boolean writeStringToFile(String content, String filePath) {
        BufferedWriter bufferedWriter = null;
        BufferedReader bufferedReader = null;
        boolean isWriteByteSuc = true;
        try {
            File distFile = new File(filePath);
            // Creates missing parent directories before opening the file.
            if (!distFile.getParentFile().exists()) {
                distFile.getParentFile().mkdirs();
            }

            bufferedReader = new BufferedReader(new StringReader(content));
            // FileWriter without an append flag truncates, so the content replaces anything
            // already in the file.
            bufferedWriter = new BufferedWriter(new FileWriter(distFile));
            char[] buf = new char[1024];
            int len;
            while ((len = bufferedReader.read(buf)) != -1) {
                bufferedWriter.write(buf, 0, len);
            }

            bufferedWriter.flush();
            // The streams are closed here and again in finally. Closing an already closed buffered
            // stream does nothing.
            bufferedReader.close();
            bufferedWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException during writing makes the method return false.
            isWriteByteSuc = false;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isWriteByteSuc;
    }


    /**
     * Reads the contents of a file into a String. The file is always closed.
     *
     * @param file     the file to read, must not be null
     * @param encoding the encoding to use, <code>null</code> means platform default
     * @return the file contents, or <code>null</code> if reading failed
     */
    public static String readFileToString(File file, String encoding) {
        InputStreamReader in = null;
        StringWriter sw = new StringWriter();
        try {
            try {
                // A null or blank encoding falls back to the platform default charset.
                if (encoding == null || "".equals(encoding.trim())) {
                    in = new InputStreamReader(new FileInputStream(file));
                } else {
                    in = new InputStreamReader(new FileInputStream(file), encoding);
                }
                char[] buffer = new char[1024];
                int n;
                while (-1 != (n = in.read(buffer))) {
                    sw.write(buffer, 0, n);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including an unsupported encoding name, returns null. The reader
                // is still closed in finally.
                return null;
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sw != null ? sw.toString() : null;
    }

    public static float dpToPx(Resources resources, float dp) {
        // Uses the density scale factor, not dpi. Because the result stays a float, the added 0.5
        // remains. For example, 10 dp at density 3.0 returns 30.5f.
        final float scale = resources.getDisplayMetrics().density;
        return (dp * scale + 0.5f);
    }

    public static int spToPx(Resources resources, float sp) {
        // scaledDensity includes the user's font scale, and the result is rounded to the nearest
        // int.
        final float scale = resources.getDisplayMetrics().scaledDensity;
        final float val = (sp * scale);
        return Math.round(val);
    }

    public static void initCaches() {
        // Clears the SSO user, user info and auth caches in that order.
        SsoUserCache.clear();
        UserInfoCache.clear();
        AuthCache.clear();
    }

    private static boolean isValidXmlChar(char codePoint) {
        // Allows tab, line feed and carriage return, but no other control character below 0x20. It
        // also rejects 0xFFFE and 0xFFFF.
        return codePoint == 0x9 ||
                codePoint == 0xA ||
                codePoint == 0xD ||
                codePoint >= 0x20 && codePoint <= 0xD7FF ||
                codePoint >= 0xE000 && codePoint <= 0xFFFD ||
                codePoint >= 0x10000 && codePoint <= 0x10FFFF;
    }

    public static boolean containsInvalidXmlChar(String string) {
        final int length = string.length();
        // Checks one UTF-16 char at a time and returns true at the first char that fails.
        for (int offset = 0; offset < length; ) {
            final char codePoint = string.charAt(offset);

            if (!isValidXmlChar(codePoint)) {
                return true;
            }

            offset += 1;
        }

        return false;
    }

    public static String addHttpPrefix(String url){
        return ! TextUtils.isEmpty(url) && ! url.startsWith("http") ? "http:" + url : url;
    }

}
