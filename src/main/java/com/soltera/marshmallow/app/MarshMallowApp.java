/*
 * Sets up process-wide state when the app starts: static accessors for the application context and
 * the main-thread handler, a shared OkHttp client with a cookie jar, and the Unicorn SDK with its
 * notification, link-click and unread-count settings. onCreate runs these init steps in a fixed
 * order. A lifecycle callback counts started activities to tell foreground from background, and on
 * each switch it restarts or stops ConfigPoller and turns Unicorn notifications off or on.
 * Unread-count changes from Unicorn become MessageInfo events on the default EventBus, which
 * BaseActivity subclasses receive.
 */
package com.soltera.marshmallow.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.net.http.utils.HttpManager;
import com.net.http.utils.Logger;
import com.net.http.utils.cookie.HttpCookieJar;
import com.net.http.utils.cookie.store.MemoryCookieStore;
import com.bumptech.glide.Glide;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.constent.MessageType;
import com.soltera.marshmallow.event.MessageInfo;
import com.soltera.marshmallow.customerservice.GlideImageLoader;
import com.soltera.marshmallow.manager.ConfigPoller;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.CommonUtils;
import com.qiyukf.unicorn.api.OnMessageItemClickListener;
import com.qiyukf.unicorn.api.SavePowerConfig;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class MarshMallowApp extends Application {

    /**
     * Set in initContext from getApplicationContext, so it is null until onCreate has run.
     */
    public static Context context;

    /**
     * Created in onCreate, which runs on the main thread, so the no-argument Handler binds to the
     * main looper and work posted to it runs on the UI thread.
     */
    private static Handler mainHandler;
    /**
     * Linux thread id of the main thread, taken by Process.myTid while onCreate runs on that
     * thread.
     */
    private static long mainThreadId;

    public static boolean reloginDialogShown = false;

    public static ArrayList<String> shareAppIds;

    public static int lastNetworkType;

    public static Context getContext() {
        return context;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static long getMainThreadId() {
        return mainThreadId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log("main", "Application......");
        initShareAppIds();
        initContext();
        initHttpClient();
        // Unicorn is initialised before the lifecycle callbacks are registered, so their
        // toggleNotification calls act on an SDK that init has already set up.
        initUnicorn();
        registerLifecycleCallbacks();
    }

    private void initShareAppIds() {
        shareAppIds = new ArrayList<>();
        shareAppIds.add("YOUR_APP_ID_1");
        shareAppIds.add("YOUR_APP_ID_2");
        shareAppIds.add("YOUR_WECHAT_APP_ID_1");
        shareAppIds.add("YOUR_WECHAT_APP_ID_2");
    }


    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Number of activities between onStart and onStop, where 0 means none is visible.
            // Example: A starts (0 to 1), B starts (1 to 2), A stops (2 to 1), so moving between
            // screens never looks like a background switch.
            private int activityCount;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the start that finds the count at 0 counts as coming to the foreground. If
                // the splash screen is on top, the poller restart and the notification change are
                // skipped for that switch.
                if (activityCount == 0) {    //切换到前台
                    if (!ActivityStack.isSplashOnTop()) {
                        Logger.log("main", ">>>>>>>>>>>>>>>>>>>切到前台  lifecycle");
                        ConfigPoller.getInstance().restart();

                        Unicorn.toggleNotification(false);   //切到前台时关闭通知

                    }
                }
                // The increment comes after the check, so the check sees the count from before
                // this activity started.
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityCount--;
                // Reaching 0 after the decrement means the last visible activity stopped. Polling
                // stops, and Unicorn posts status-bar notifications while the app is in the
                // background.
                if (activityCount == 0) {     //切换到后台
                    Logger.log("main", ">>>>>>>>>>>>>>>>>>>切换到后台  lifecycle");
                    ConfigPoller.getInstance().stop();

                    Unicorn.toggleNotification(true);   //切为后台时开启通知
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void initContext() {
        context = getApplicationContext();
        mainHandler = new Handler();
        mainThreadId = android.os.Process.myTid();
    }

    public void initHttpClient() {
        HttpCookieJar httpCookieJar=new HttpCookieJar(new MemoryCookieStore());
        // Connect, write and read timeouts are each 15000 ms, that is 15 s. The cookie jar lets
        // cookies from one response be sent on later requests through this client.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                .writeTimeout(15000L, TimeUnit.MILLISECONDS)
                .readTimeout(15000L, TimeUnit.MILLISECONDS)
                .cookieJar(httpCookieJar)
                .build();

        // Installs the client globally, so HttpManager requests made after this use these timeouts
        // and cookies.
        HttpManager.setClient(okHttpClient);
    }


    /*---------------------------------------------------------- 初始化七鱼 ---------------------------------------------------------*/

    private void initUnicorn() {
        // Must run before the other Unicorn calls below. The options carry listeners held in
        // instance fields, and those are already assigned because field initialisers run before
        // onCreate.
        Unicorn.init(this, "YOUR_QIYU_APP_KEY", buildYsfOptions(), new GlideImageLoader());
        // Application.onCreate runs once in every process of the app, so Glide.get is limited to the
        // main process.
        if (CommonUtils.isMainProcess(this)) {   //仅在主进程中执行
            Glide.get(this);
        }
        // Notifications start off because the app is in the foreground at launch; the background
        // switch in the lifecycle callbacks turns them on.
        Unicorn.toggleNotification(false); // 默认不开启，在切为后台时开启
        registerUnreadListener(true);   //添加未读消息监听
    }

    /**
     * 七鱼SDK配置
     *
     * @return 配置项
     */
    private YSFOptions buildYsfOptions() {
        YSFOptions options = new YSFOptions();

        //通知栏显示方式
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        options.statusBarNotificationConfig.notificationSmallIconId = R.mipmap.app_logo;//自定义icon
        options.statusBarNotificationConfig.ring = true; //声音
        options.statusBarNotificationConfig.vibrate = true; //震动

        options.savePowerConfig = new SavePowerConfig();
        options.onMessageItemClickListener = messageItemClickListener;  //自定义网址跳转

        return options;
    }


    /**
     * Opens a link tapped in a Unicorn message with an ACTION_VIEW intent, so the system picks the
     * handler from the URL's scheme.
     */
    OnMessageItemClickListener messageItemClickListener = new OnMessageItemClickListener() {
        @Override
        public void onURLClicked(Context context, String url) {
            // 自定义连接跳转逻辑
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            context.startActivity(intent);
        }
    };

    private void registerUnreadListener(boolean register) {
        // The boolean chooses between adding (true) and removing (false) the listener; onCreate
        // only passes true.
        Unicorn.addUnreadCountChangeListener(unreadCountListener, register);

    }


    /**
     * 未读消息数量变化时，发送是否有未读消息的事件
     */
    private UnreadCountChangeListener unreadCountListener = new UnreadCountChangeListener() {
        @Override
        public void onUnreadCountChange(int count) {
            Logger.log("main", "有未读消息。。。。。" + count);
            // A count above 0 posts HAVE_NOREAD_MSG, and any other value, including 0, posts
            // HAVE_NOT_NOTREAD_MSG. For example, a count of 3 leads BaseActivity to call
            // onHaveUnreadMsg, and a count of 0 leads it to call onNoUnreadMsg.
            if (count > 0) {
                EventBus.getDefault().post(new MessageInfo(MessageType.HAVE_NOREAD_MSG));
            } else {
                EventBus.getDefault().post(new MessageInfo(MessageType.HAVE_NOT_NOTREAD_MSG));
            }
        }
    };


}
