/*
 * Sends one described HTTP request and reports its outcome to an HttpCallback, acting as the
 * response callback itself. load checks connectivity first. If no configuration is cached, it
 * fetches and caches one, offers an app update when the server version is newer, and then prefixes
 * the relative url with the domain the config chooses before execute builds the GET, POST, PUT or
 * DELETE call. The request flag doubles as the call id, and every callback branches on it. Some
 * flags get raw status or body text; the rest are parsed as BaseBean, where code 307 triggers a
 * login and a resend.
 */
package com.soltera.marshmallow.network;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.net.http.utils.HttpManager;
import com.net.http.utils.Logger;
import com.net.http.utils.builder.BodyRequestBuilder;
import com.net.http.utils.builder.GetBuilder;
import com.net.http.utils.builder.PostFormBuilder;
import com.net.http.utils.callback.StringCallback;
import com.net.http.utils.request.RequestCall;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.app.MarshMallowApp;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.UserListCache;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.ApkUpdater;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.user.LoginActivity;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.dialog.UpdateDialog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DataLoader extends StringCallback {

    /**
     * Shared retry budget: onError and both failure branches of onResponse resend only while this
     * is below 1, so a request is sent at most twice, whichever failure comes first.
     */
    public int retryCount = 0;
    /**
     * Mutated in place: applyDomain prepends a domain to url, and every later resend through
     * execute reuses that prefixed url.
     */
    private RequestParams request;
    private HttpCallback callBack;
    /**
     * Holds the cached or freshly fetched configuration; the update dialog's later button and
     * login read their domains from it.
     */
    private ConfigBean config;

    public DataLoader(HttpCallback callBack, RequestParams request) {
        this.callBack = callBack;
        this.request = request;
    }

    /**
     * Without network nothing is sent, and the callback gets only the flag through its
     * single-argument onResult.
     */
    public void load() {
        if (!CommonUtils.isNetworkAvailable(AppUtils.getContext())) {
            callBack.onResult(request.flag);
            return;
        }
        config = ConfigCache.get();
        // The configuration request is sent as given, so it never waits on the configuration it is
        // meant to fetch.
        if (request.url.contains("http://config.example/loadconf.php?param=")) {
            execute();
        } else {
            // With no cached config, fetch it first; the original request goes out only after
            // checkUpdate leads to applyDomain.
            if (config == null) {
                String version = CommonUtils.getAppVersionName(AppUtils.getContext(), AppUtils.getContext().getPackageName());
                String brandmodel = CommonUtils.getScreenLayoutType(AppUtils.getContext());
                String mac = CommonUtils.getMacAddress(AppUtils.getContext());
                // The MAC is uppercased when present and replaced by an empty string otherwise, so
                // the mac param is never null.
                if (!TextUtils.isEmpty(mac)) {
                    mac = mac.toUpperCase();
                    Logger.log("main", "MacCode:::" + mac.toUpperCase());
                } else {
                    mac = "";
                }
                HttpManager.post().url("http://config.example/loadconf.php?param=").addParams("version", version)
                        .addParams("brandmodel", brandmodel)
                        .addParams("mac", mac)
                        .tag(callBack)
                        .build().execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        super.onBefore(request, id);
                        // Here request is the OkHttp Request parameter, so the callback sees the
                        // config call going out, reported under the original flag.
                        callBack.onResult(request, DataLoader.this.request.flag);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        callBack.onResult(0, DataLoader.this.request.flag);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        BaseBean baseBean = JSON.parseObject(response, BaseBean.class);
                        // Success needs code 200 and a non-empty mess. mess holds the ConfigBean
                        // JSON, which is cached before checkUpdate so later loads skip this fetch.
                        if (baseBean != null && baseBean.code == 200 && !TextUtils.isEmpty(baseBean.mess)) {
                            String configValue = baseBean.mess;
                            Logger.log("main","重新获取配置:::"+response);
                            config = JSON.parseObject(configValue, ConfigBean.class);
                            ConfigCache.save(config);
                            checkUpdate(config);
                        } else {
                            callBack.onResult(0, DataLoader.this.request.flag);
                        }
                    }
                });
            } else {
                // A cached config skips checkUpdate and applyDomain, so request.url is sent
                // exactly as the caller set it.
                execute();
            }
        }
    }

    /**
     * Compares the server version_code with the installed one. Example: server 12 against local 10
     * shows the mandatory dialog for status "2" and the optional dialog for status "1". Any other
     * status, or server 10 against local 10, goes straight to applyDomain.
     */
    private void checkUpdate(ConfigBean config) {
        final int current = CommonUtils.getAppVersionCode(AppUtils.getContext(), AppUtils.getPackageName());
        int server = config.update_android.version_code;
        Logger.log("main",server+"&&"+current+"**");
        if (server > current) {//如果服务器当前版本大于当前本地版本,则提示升级
            if (config.update_android.status.equals("1")) {//当前可用更新版本
                showUpdateDialog(config.update_android.url, false);
            } else if (config.update_android.status.equals("2")) {//强制更新
                showUpdateDialog(config.update_android.url, true);
            } else {
                applyDomain(config);
            }
        } else {
            applyDomain(config);
        }
    }

    /**
     * Shows the prompt on the top activity; neither variant can be cancelled. Both positive
     * buttons dismiss it and pass the url to ApkUpdater without sending the pending request. Only
     * the optional dialog's later button resumes it through applyDomain, so after a mandatory
     * prompt the callback receives no result.
     */
    private void showUpdateDialog(final String url, boolean mandatoryupdate) {
       final Activity activity = ActivityStack.top();
        final UpdateDialog updateDialog = new UpdateDialog(activity).build();
        if (mandatoryupdate) {
            updateDialog.setMessage(AppUtils.getString(R.string.update_dialog_forced_update));//必须更新
            updateDialog.setCancelable(false);
            updateDialog.setPositiveButton(AppUtils.getString(R.string.update_dialog_immediately_play), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    ApkUpdater apkUpdater = new ApkUpdater(activity, url);
                    apkUpdater.showDialog();
                }
            });
        } else {
            updateDialog.setMessage(AppUtils.getString(R.string.update_dialog_select_update));//可选更新
            updateDialog.setCancelable(false);
            updateDialog.setPositiveButton(AppUtils.getString(R.string.update_dialog_current_update), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    ApkUpdater apkUpdater = new ApkUpdater(activity, url);
                    apkUpdater.showDialog();
                }
            });
            updateDialog.setNegativeButton(AppUtils.getString(R.string.update_dialog_later_play), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyDomain(config);
                }
            });
        }
        updateDialog.show();
    }

    /**
     * Picks a base from the config: ad pages use domain.ad, auth and feedback calls use blist, and
     * everything else uses domain.cloudbilling. Example: "/list.php?format=json" becomes
     * domain.cloudbilling followed by that path. It prepends again on every call, so it runs once
     * per request; retries call execute directly.
     */
    public void applyDomain(ConfigBean config) {

        if (request.url.contains("/initad.php?param=")||request.url.contains("/mainad.php?param=")) {
            request.url = config.domain.ad + request.url;
        } else if (request.url.contains("?reqtype=getauth") ||
                request.url.contains("/feedback.php/")) {
            request.url = config.blist + request.url;
        } else {
            request.url = config.domain.cloudbilling + request.url;
        }
        execute();
    }

    /**
     * Builds the call for request.type and sends it with this loader as callback. Every send,
     * including retries and the resend after login, therefore passes through parseNetworkResponse,
     * onBefore and onResponse or onError below.
     */
    public void execute() {
        config = ConfigCache.get();
        RequestCall requestCall = null;
        if (request.type.equals(InfoType.GET_REQUEST.toString())) {
            // The flag becomes the call id; the callbacks below receive it as id and branch on it.
            GetBuilder builder = HttpManager.get().url(request.url)
                    .tag(callBack)
                    .id(request.flag);
            // Empty maps are skipped, but the maps must not be null because size() is called on
            // them; RequestBuilder.build always assigns them.
            if (request.headers.size() > 0) {
                builder.headers(request.headers);
            }
            if (request.params.size() > 0) {
                builder.params(request.params);
            }
            requestCall = builder.build();
        } else if (request.type.equals(InfoType.POST_REQUEST.toString())) {
            PostFormBuilder builder = HttpManager.post().url(request.url)
                    .tag(callBack)
                    .id(request.flag);
            if (request.headers.size() > 0) {
                builder.headers(request.headers);
            }
            // In multipart mode, each files entry maps a form field name to a file path, and the
            // part's file name is the last path segment.
            if(request.multipart){
                for (Map.Entry<String,String> entry : request.files.entrySet()){
                    File file = new File(entry.getValue());
                    builder.addFile(entry.getKey(),file.getName(),file);
                }
            }
            if (request.params.size() > 0) {
                builder.params(request.params);
            }
            requestCall = builder.build();
        } else if (request.type.equals(InfoType.PUT_REQUEST.toString())) {
            BodyRequestBuilder builder = HttpManager.put().url(request.url)
                    .tag(callBack)
                    .id(request.flag);

            if (request.headers.size() > 0) {
                builder.headers(request.headers);
            }

            // String bodies are sent as JSON and byte arrays as octet-stream. Any other body, such
            // as the JSONObject that RequestBuilder stores, adds no body.
            if(request.body instanceof String){
                String mJson = (String)request.body;
                MediaType mMediaType = MediaType.parse("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(mMediaType,mJson);
                builder.requestBody(requestBody);
            }else if(request.body instanceof byte[]){
                byte[] data = (byte[])request.body;
                MediaType mMediaType = MediaType.parse("application/octet-stream; charset=utf-8");
                RequestBody requestBody = RequestBody.create(mMediaType,data);
                builder.requestBody(requestBody);
            }
            requestCall = builder.build();
        } else if (request.type.equals(InfoType.DELETE_REQUEST.toString())) {
            BodyRequestBuilder builder = HttpManager.delete().url(request.url)
                    .tag(callBack)
                    .id(request.flag);

            if (request.headers.size() > 0) {
                builder.headers(request.headers);
            }

            if(request.body instanceof String){
                String mJson = (String)request.body;
                MediaType mMediaType = MediaType.parse("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(mMediaType,mJson);
                builder.requestBody(requestBody);
            }else if(request.body instanceof byte[]){
                byte[] data = (byte[])request.body;
                MediaType mMediaType = MediaType.parse("application/octet-stream; charset=utf-8");
                RequestBody requestBody = RequestBody.create(mMediaType,data);
                builder.requestBody(requestBody);
            }
            requestCall = builder.build();
        }
        // Flag 7777 gets read, write and connect timeouts of 2000 instead of 15000.
        if (request.flag == 7777) {
            requestCall.readTimeOut(2000).writeTimeOut(2000).connTimeOut(2000);
        } else {
            requestCall.readTimeOut(15000).writeTimeOut(15000).connTimeOut(15000);
        }
        requestCall.execute(this);
    }


    /**
     * Logs in again after a 307 with the stored username and the Base64-decoded password, adding
     * the cached auth token when one exists. The request is posted to domain.cloudbilling plus
     * "/loginAction". Codes 200, 201 and 202 resend the original request through execute with its
     * already-prefixed url. Code 422 fails it, and any other code ends with no callback.
     */
    private void login() {
        config = ConfigCache.get();
        String username = ConfigPrefs.getInstance().getString("username");
        String password = CommonUtils.decodeBase64(ConfigPrefs.getInstance().getString("password", ""));
        StringBuilder sb = new StringBuilder();
        sb.append(config.domain.cloudbilling).append("/loginAction");
        PostFormBuilder post = HttpManager.post().url(sb.toString())
                .addParams("username", username)
                .addParams("password", password)
                .addParams("appcode", "15");
        AuthBean authBean = AuthCache.get();
        if (authBean != null) {
            post.addParams("auth", authBean.auth);
        }
        post.tag(callBack)
                .build()
                .execute(new StringCallback() {
                    // Empty, so the callback never sees this login call start.
                    @Override
                    public void onBefore(Request request, int id) {

                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        callBack.onResult(0, request.flag);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        BaseBean baseBean = JSON.parseObject(response, BaseBean.class);
                        if (baseBean.code == 200 || baseBean.code == 201 || baseBean.code == 202) {
                            execute();
                        } else if (baseBean.code == 422) {
                            // A rejected login clears the saved password for this user. Unless
                            // LoginActivity is already on top, it also shows one relogin dialog;
                            // reloginDialogShown stops repeated failures from stacking dialogs
                            // until confirm resets it.
                            callBack.onResult(0, request.flag);
                            String tempName = ConfigPrefs.getInstance().getString("username");
                            UserListCache.clearPassword(tempName);
                            Class activityClass = LoginActivity.class;
                            final Activity activity = ActivityStack.top();
                            if (!activityClass.equals(activity.getClass())) {
                                if(!MarshMallowApp.reloginDialogShown) {
                                    AlertDialog2 dialog = new AlertDialog2(activity).build();
                                    dialog.setTitle(AppUtils.getString(R.string.tip));
                                    dialog.setMessage(AppUtils.getString(R.string.dialog_cookie_msg));
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton(AppUtils.getString(R.string.confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MarshMallowApp.reloginDialogShown = false;
                                            Intent intent = new Intent(activity, LoginActivity.class);
                                            activity.startActivity(intent);
                                            ActivityStack.finishAll();
                                        }
                                    });
                                    dialog.show();
                                    MarshMallowApp.reloginDialogShown = true;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Flag 7777 fails at once, without retry. Other flags resend once: the first error raises
     * retryCount from 0 to 1 and calls execute, and the second reports onResult(0, id).
     */
    @Override
    public void onError(Call call, Exception e, int id) {
        if (id == 7777) {
            callBack.onResult(0, id);
            return;
        }
        if (callBack != null) {
            if (retryCount < 1) {
                retryCount++;
                execute();
            } else {
                callBack.onResult(0, id);
            }
        }
    }

    /**
     * response is the text parseNetworkResponse returned for this flag; the dispatch below depends
     * on which flag the call carried.
     */
    @Override
    public void onResponse(String response, int id) {
        Logger.log("main", "Dataloader onResponse..." + response);
        if (callBack != null) {
            if (id == 9999) {//请求获取auth_token
                // 只有 getauth("...") 形式的回答交给调用方截取括号内引号中的内容，其余按请求失败处理
                int start = response.indexOf("("), end = response.indexOf(")");
                // end >= start + 3 needs at least two characters between the parentheses. In
                // getauth("x"), '(' is at 7 and ')' at 11, so it passes; getauth() fails, and so
                // does a ')' that comes before the first '('.
                if (response.contains("getauth") && start >= 0 && end >= start + 3) {
                    callBack.onResult(response, id);
                } else {
                    Logger.log("main", "Dataloader auth=null...");
                    if (retryCount < 1) {
                        retryCount++;
                        execute();
                    } else {
                        callBack.onResult(0, id);
                    }
                }
            } else if (id == 8888 || id == 6666) {
                // For these flags the text is the prior response's status code, or "-1".
                callBack.onResult(response, id);
            } else if (id == 7777) {
                callBack.onResult(response, id);
            } else {
                BaseBean baseBean = null;
                try {
                    baseBean = JSON.parseObject(response, BaseBean.class);
                } catch (Exception e) {
                    // an unparsable response is handled below like a null bean
                }
                if (baseBean != null) {
                    // 307 starts login, which resends this request on success; any other code,
                    // error codes included, goes to the callback as a bean.
                    if (baseBean.code == 307) {//需要重新登录
                        login();
                    } else {
                        callBack.onResult(baseBean, id);
                    }
                } else {
                    Logger.log("main", "Dataloader baseBean=null...");
                    if (retryCount < 1) {
                        retryCount++;
                        execute();
                    } else {
                        callBack.onResult(0, id);
                    }
                }
            }
        }
    }

    /**
     * Runs before onResponse and produces the text it receives. For 8888 and 6666 it reports the
     * status of OkHttp's prior response, the one answered by a redirect or an auth retry: a 302
     * followed to a 200 yields "302". With no prior response, the exception from the null access
     * is caught and "-1" remains.
     */
    @Override
    public String parseNetworkResponse(Response response, int id) throws IOException {
        Logger.log("main", "uii::" + response.toString());
        String result= "-1";
        if (id == 8888 || id == 6666) {
            try {
                int code = response.priorResponse().code();
                result = String.valueOf(code);
            }catch (Exception e){}
        }else if (id == 7777) {
            // For 7777, a non-200 reply yields "-1" without reading the body.
            result= response.code()==200? super.parseNetworkResponse(response, id):"-1";
        } else {
            result= super.parseNetworkResponse(response, id);
        }
        return result;
    }

    /**
     * Forwards each outgoing OkHttp Request to the callback before every send, retries included,
     * with the flag as id.
     */
    @Override
    public void onBefore(Request request, int id) {
        super.onBefore(request, id);
        if (id == 4) {
            Logger.log("main", "Dataloader onBefore...");
        }
        Logger.log("main", "Dataloader onBefore...");
        if (callBack != null) {
            callBack.onResult(request, id);
        }
    }
}
