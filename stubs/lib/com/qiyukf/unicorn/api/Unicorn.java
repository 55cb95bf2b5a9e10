// Stand-in for the Qiyu customer-service chat SDK (com.qiyukf.unicorn.api, not on Maven Central):
// keeps what it is given and opens no chat. The last chat request and the user it was given are
// kept so that a test can see that the chat was asked for, and by whom.
package com.qiyukf.unicorn.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Unicorn {
    private static Context context;
    private static String appKey;
    private static YSFOptions options;
    private static UnicornImageLoader imageLoader;
    private static boolean notificationOn;
    private static YSFUserInfo userInfo;
    private static final List<UnreadCountChangeListener> unreadListeners = new ArrayList<>();
    private static String lastServiceTitle;
    private static ConsultSource lastConsultSource;

    public static boolean init(Context context, String appKey, YSFOptions options, UnicornImageLoader imageLoader) {
        Unicorn.context = context.getApplicationContext();
        Unicorn.appKey = appKey;
        Unicorn.options = options;
        Unicorn.imageLoader = imageLoader;
        return true;
    }

    public static void toggleNotification(boolean on) {
        notificationOn = on;
    }

    /**
     * Listeners are only kept: nothing here ever calls onUnreadCountChange, whereas the Qiyu SDK
     * calls them when the unread count changes.
     */
    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        synchronized (unreadListeners) {
            if (add) {
                unreadListeners.add(listener);
            } else {
                unreadListeners.remove(listener);
            }
        }
    }

    public static boolean setUserInfo(YSFUserInfo info) {
        userInfo = info;
        return true;
    }

    /**
     * Records the request; no chat screen is opened.
     */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        lastServiceTitle = title;
        lastConsultSource = source;
    }

    public static String getLastServiceTitle() {
        return lastServiceTitle;
    }

    public static ConsultSource getLastConsultSource() {
        return lastConsultSource;
    }

    public static YSFUserInfo getUserInfo() {
        return userInfo;
    }
}
