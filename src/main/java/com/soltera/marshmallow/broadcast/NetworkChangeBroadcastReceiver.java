/*
 * Reacts to connectivity broadcasts by posting network events on EventBus. When a network appears,
 * it stops AuthPoller and re-checks auth with two chained GET requests. The reply to the flag 9999
 * request is either noauth, which clears AuthCache, or an auth value that starts the flag 1
 * request to authstr, whose result is saved to AuthCache. Each answer is compared with the cached
 * auth to pick the event, and the callbacks restart AuthPoller.
 */
package com.soltera.marshmallow.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.app.MarshMallowApp;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.MessageType;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.event.MessageInfo;
import com.soltera.marshmallow.manager.AuthPoller;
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

public class NetworkChangeBroadcastReceiver extends BroadcastReceiver implements HttpCallback {

    /**
     * Set on every onReceive and read by both request builders.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Only -1, 1 and 2 are handled. Any other value just updates lastNetworkType.
        int networkType = CommonUtils.getNetworkType(AppUtils.getContext());
        switch (networkType) {
            case -1: // 无网络
                // Compared with the type saved at the end of the previous call, so repeated
                // no-network broadcasts post NOT_NETWORK only once.
                if (MarshMallowApp.lastNetworkType != networkType) {
                    EventBus.getDefault().post(new MessageInfo(MessageType.NOT_NETWORK));
                }
                break;
            case 1:

                // Type 1 posts the event and re-checks auth only when the type has changed, so a
                // repeated type 1 broadcast does nothing.
                if (MarshMallowApp.lastNetworkType != networkType) {
                    EventBus.getDefault().post(new MessageInfo(MessageType.HAVE_NETWORK));
                    // 停止本地网络请求，发起新的请求
                    AuthPoller.getInstance().stop();
                    fetchAuthConfig();
                }
                break;
            case 2:


                // Type 2 has no change guard: every type 2 broadcast posts HAVE_NETWORK and
                // re-checks auth, even when the type is unchanged.
                EventBus.getDefault().post(new MessageInfo(MessageType.HAVE_NETWORK));
                // 停止本地网络请求，发起新的请求
                AuthPoller.getInstance().stop();
                fetchAuthConfig();
                break;
            default:
                break;
        }
        // 用于标记上一次的网络状态
        MarshMallowApp.lastNetworkType = networkType;
    }

    /**
     * 考察当前是处于有授权的广告界面还是无授权界面
     */
    private void fetchAuthConfig() {
        RequestBuilder builder = RequestBuilder.create(context);
        // Flag 9999 lets onResult(Object, int) tell this reply apart from the authstr reply, which
        // uses flag 1.
        builder.setFlag(9999).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configbean = ConfigCache.get();
        // Without a cached config the URL has no host, only the query string.
        if (configbean == null) {
            sb.append("?reqtype=getauth");
        } else {
            sb.append(configbean.blist).append("?reqtype=getauth");
        }
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 拿着auth的值再次拉取auth，拿到之后设置auth并持久化
     */
    private void requestAuthString(String auth) {
        // URL-encodes auth so its characters cannot break the query. If encoding throws, the
        // unencoded value is sent.
        try {
            // 将auth进行URL编码
            auth = URLEncoder.encode(auth, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.log("main", "编码错误。。。。");
        }
        RequestBuilder builder = RequestBuilder.create(context);
        builder.setFlag(1).setType(InfoType.GET_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configbean = ConfigCache.get();
        // Uses the same host fallback as fetchAuthConfig, with domain.cloudbilling as the prefix.
        if (configbean == null) {
            sb.append("/authstr").append("?auth=").append(auth);
        } else {
            sb.append(configbean.domain.cloudbilling).append("/authstr").append("?auth=").append(auth);
        }
        builder.setUrl(sb.toString());
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    @Override
    public void onResult(int code, int flag) {
        // Restarts polling for whichever request called back.
        AuthPoller.getInstance().restart();
    }

    @Override
    public void onResult(int flag) {

        AuthPoller.getInstance().restart();
    }

    @Override
    public void onResult(Request request, int flag) {

    }


    @Override
    public void onResult(Object result, int flag) {
        Logger.log("main", "broadcast:::" + flag);
        if (flag == 9999) {
            // 截取括号内引号中的内容
            String json = ((String) result).substring(((String) result).indexOf("(") + 2,
                    ((String) result).indexOf(")") - 1);
            // The substring starts two past the first '(' and ends one before the first ')', which
            // drops the wrapper and its quotes: cb("noauth") yields noauth. A reply that lacks
            // either character makes substring throw.
            if (json.equals("noauth")) {
                // 没有授权：清除持久化的auth，并重新开启轮询
                //旧的缓存过的认证配置
                AuthBean oldAuth = AuthCache.get();
                // 本地没有保存auth，仍停留在无授权界面
                if (oldAuth == null) {
                    // Which event is posted depends on whether an auth was cached before this
                    // reply, so this check must come before AuthCache.clear below.
                    EventBus.getDefault().post(new MessageInfo(MessageType.PUBLIC_TO_PUBLIC));
                    // 本地保存过auth，从有授权界面切到无授权界面
                } else {
                    EventBus.getDefault().post(new MessageInfo(MessageType.MAIN_TO_PUBLIC));
                }
                AuthCache.clear();
                AuthPoller.getInstance().restart();
            } else {
                // Any other value is taken as the auth string. Polling is restarted not here but
                // when the flag 1 reply arrives.
                requestAuthString(json);
            }
        } else if (flag == 1) {
            BaseBean baseBean = (BaseBean) result;
            String jsonAuths = baseBean.mess;
            // Only code 200 updates the cache. Any other code leaves the stored auth unchanged but
            // still reaches the restart below.
            if (baseBean.code == 200) {
                AuthBean authBeans = JSON.parseObject(jsonAuths, AuthBean.class);
                //旧的缓存过的认证配置
                AuthBean oldAuth = AuthCache.get();
                if (authBeans != null) {
                    // 本地没有保存auth，从无授权界面切到有授权界面
                    if (oldAuth == null) {
                        // Posts PUBLIC_TO_MAIN when nothing was cached, MAIN_TO_MAIN when the auth
                        // string differs, and no event when it matches. The comparison uses the
                        // old cache before save replaces it.
                        EventBus.getDefault().post(new MessageInfo(MessageType.PUBLIC_TO_MAIN));
                        // 新返回的auth与本地保存的不同，仍在有授权界面
                    } else if (!authBeans.auth.equals(oldAuth.auth)) {
                        EventBus.getDefault().post(new MessageInfo(MessageType.MAIN_TO_MAIN));
                    }
                    try {
                        // If encoding throws, encodeAuth stays unset and the bean is still saved.
                        authBeans.encodeAuth = URLEncoder.encode(authBeans.auth, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    AuthCache.save(authBeans);
                }
            }
            AuthPoller.getInstance().restart();
        }
    }
}
