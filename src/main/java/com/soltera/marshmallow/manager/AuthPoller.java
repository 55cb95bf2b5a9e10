/*
 * Keeps the cached authorisation in step with the server on a repeating timer. run posts the
 * network state on EventBus, asks for the current auth string (flag 9999), and schedules itself
 * again 30 seconds later. A reply other than "noauth" starts a second request (flag 1) carrying
 * the encoded string; its JSON answer is compared with AuthCache to post PUBLIC_TO_MAIN,
 * MAIN_TO_MAIN or nothing, and is then saved. Both replies arrive in the same onResult and are
 * told apart by flag; URL prefixes come from ConfigCache, which ConfigPoller fills.
 */
package com.soltera.marshmallow.manager;

import android.os.Handler;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.MessageType;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.event.MessageInfo;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

public class AuthPoller extends Handler implements HttpCallback, Runnable {

    private static AuthPoller instance;

    /**
     * Lazily creates the one instance. Handler's no-argument constructor binds to the calling
     * thread's looper, so run executes on the thread that first calls this.
     */
    public static AuthPoller getInstance() {
        if (instance == null) {
            synchronized (AuthPoller.class) {
                if (instance == null) {
                    instance = new AuthPoller();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        // Only -1 counts as offline; any other value posts HAVE_NETWORK and sends the auth
        // request. The next run is scheduled either way.
        int netWorkState = CommonUtils.getNetworkType(AppUtils.getContext());
        if (netWorkState == -1) {
            EventBus.getDefault().post(new MessageInfo(MessageType.NOT_NETWORK));
        } else {
            EventBus.getDefault().post(new MessageInfo(MessageType.HAVE_NETWORK));
            requestAuthStatus();
        }
        // poll again every 30 seconds
        postDelayed(this, 30000);
    }

    /**
     * Pending runs are removed before posting, so repeated calls leave one scheduled run, and the
     * first check comes after 30 seconds rather than at once.
     */
    public void restart() {
        stop();
        postDelayed(this, 30000);
    }

    public void stop() {
        removeCallbacks(this);
    }

    /**
     * The blist prefix comes from the cached config; with none cached, the URL is only the query
     * string. Flag 9999 sends the reply to the first branch of onResult.
     */
    private void requestAuthStatus() {
        RequestBuilder builder = RequestBuilder.create(AppUtils.getContext());
        builder.setFlag(9999).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("?reqtype=getauth");
        } else {
            sb.append(configBean.blist).append("?reqtype=getauth");
        }
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * URL-encodes the auth string so characters such as '&' or '+' keep the query intact; if
     * encoding fails, the raw string is sent. The base URL is the cached config's cloudbilling
     * domain, and flag 1 routes the reply to the second branch of onResult.
     */
    private void sendAuth(String auth) {
        try {
            auth = URLEncoder.encode(auth, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.log("main", "编码错误。。。。");
        }
        RequestBuilder builder = RequestBuilder.create(AppUtils.getContext());
        builder.setFlag(1).
                setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/authstr").append("?auth=").append(auth);
        } else {
            sb.append(configBean.domain.cloudbilling).append("/authstr").append("?auth=").append(auth);
        }
        Logger.log("main",sb.toString());
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    @Override
    public void onResult(Request request, int flag) {

    }

    @Override
    public void onResult(Object response, int flag) {

        Logger.log("main", "poll:::" + flag);
        if (flag == 9999) {
            // Example: for the reply cb("abc"), '(' is at 2 and ')' at 8, so substring(4, 7)
            // yields abc.
            String mess = (String) response;
            // the value is wrapped in quotes inside parentheses
            String content = mess.substring(mess.indexOf("(") + 2, mess.indexOf(")") - 1);
            Logger.log("main", content);
            // The event depends on whether an auth was cached before. The cache is then cleared,
            // so the next poll treats the device as having none.
            if (content.equals("noauth")) {
                AuthBean oldAuthBean = AuthCache.get();
                if (oldAuthBean == null){
                    EventBus.getDefault().post(new MessageInfo(MessageType.PUBLIC_TO_PUBLIC));
                }else{
                    EventBus.getDefault().post(new MessageInfo(MessageType.MAIN_TO_PUBLIC));
                }
                AuthCache.clear();
            } else {
                sendAuth(content);
            }
        } else if (flag == 1) {

            // Only code 200 with JSON that parses to a bean changes state; any other reply posts
            // nothing and leaves AuthCache as it was.
            BaseBean baseBean = (BaseBean) response;
            String mess = baseBean.mess;
            if (baseBean.code == 200) {
                AuthBean authBean = JSON.parseObject(mess, AuthBean.class);
                if (authBean != null) {
                    AuthBean oldAuthBean = AuthCache.get();
                    if (oldAuthBean == null){
                        EventBus.getDefault().post(new MessageInfo(MessageType.PUBLIC_TO_MAIN));
                        Logger.log("main", "poll::::::::::::PUBLIC_TO_MAIN::::");
                    }else{
                        // An unchanged auth string posts no event, but the bean is still saved
                        // again below.
                        if (authBean.auth.equals(oldAuthBean.auth)) {
                            Logger.log("main", "poll::::::::::::不做任何操作::::");
                        } else {
                            EventBus.getDefault().post(new MessageInfo(MessageType.MAIN_TO_MAIN));
                            Logger.log("main", "poll::::::::::::MAIN_TO_MAIN::::");
                        }
                    }
                    Logger.log("main", "auth::" + mess);
                    try {
                        // Stores a URL-encoded copy alongside auth in the saved bean; if encoding
                        // throws, encodeAuth stays as parsed.
                        authBean.encodeAuth = URLEncoder.encode(authBean.auth, "utf-8");
                    } catch (UnsupportedEncodingException e) {

                    }
                    AuthCache.save(authBean);
                }
            }
        }
    }

    @Override
    public void onResult(int status, int flag) {

    }

    @Override
    public void onResult(int flag) {

    }

}
