/*
 * Fetches the remote configuration and offers app updates from it. run posts NOT_NETWORK or
 * HAVE_NETWORK on EventBus by network type, then sends a config request with app version, screen
 * layout type and MAC. A 200 reply with a body becomes a ConfigBean that is saved to ConfigCache,
 * where AuthPoller reads its URL prefixes, and its Android version code is compared with the
 * installed one to show an optional or forced update dialog. run does not schedule itself again,
 * so each restart leads to one fetch a second later.
 */
package com.soltera.marshmallow.manager;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.constent.MessageType;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.event.MessageInfo;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.ApkUpdater;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.view.dialog.UpdateDialog;

import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

public class ConfigPoller extends Handler implements HttpCallback, Runnable {

    private static ConfigPoller instance;

    /**
     * Lazily created; the Handler binds to the looper of the thread that first calls this, and run
     * executes there.
     */
    public static ConfigPoller getInstance() {
        if (instance == null) {
            synchronized (ConfigPoller.class) {
                if (instance == null) {
                    instance = new ConfigPoller();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        int netWorkState = CommonUtils.getNetworkType(AppUtils.getContext());
        // Only -1, 1 and 2 post an event; any other type posts nothing. The request below is sent
        // in every case, even when offline.
        switch (netWorkState) {

            case -1:
                EventBus.getDefault().post(new MessageInfo(MessageType.NOT_NETWORK));
                break;
            case 2:
            case 1:
                EventBus.getDefault().post(new MessageInfo(MessageType.HAVE_NETWORK));
                break;
        }
        requestConfig();
    }

    /**
     * Cancels any pending run and posts one a second later, so calls repeated within that second
     * keep pushing the fetch back.
     */
    public void restart() {
        stop();
        postDelayed(this, 1000);
    }

    public void stop(){
        removeCallbacks(this);
    }

    private void requestConfig() {

        String version = CommonUtils.getAppVersionName(AppUtils.getContext(), AppUtils.getPackageName());
        // The brandmodel parameter carries the screen layout type.
        String brandmodel = CommonUtils.getScreenLayoutType(AppUtils.getContext());
        String mac = CommonUtils.getMacAddress(AppUtils.getContext());
        // A missing MAC is sent as an empty string so the parameter is always present; a present
        // one is upper-cased first.
        if (!TextUtils.isEmpty(mac)) {
            mac = mac.toUpperCase();
            Logger.log("main", "MacCode:::" + mac.toUpperCase());
        } else {
            mac = "";
        }
        RequestBuilder builder = RequestBuilder.create(AppUtils.getContext());
        // Flag 1 is never checked in onResult, since this is the only request this poller sends.
        builder.setFlag(1).setType(InfoType.POST_REQUEST);
        builder
                .setUrl("http://config.example/loadconf.php?param=")
                .addParam("version", version)
                .addParam("brandmodel", brandmodel)
                .addParam("mac", mac);
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    @Override
    public void onResult(Request request, int flag) {
    }

    @Override
    public void onResult(Object response, int flag) {
        BaseBean baseBean = (BaseBean) response;
        String mess = baseBean.mess;
        Logger.log("main", "onResume------获取配置----" + response);
        // A non-200 code or an empty body is ignored, so a failed fetch keeps the previously
        // cached config.
        if (baseBean.code != 200 || TextUtils.isEmpty(mess)) {
            return;
        }
        ConfigBean configBean = JSON.parseObject(mess, ConfigBean.class);
        // Saved before the update check, so the new blist and cloudbilling values are in place for
        // AuthPoller even while an update dialog is showing.
        ConfigCache.save(configBean);
        checkUpdate(configBean);
    }

    @Override
    public void onResult(int status, int flag) {

    }

    @Override
    public void onResult(int flag) {

    }


    /**
     * Compares integer version codes: server 12 against installed 11 shows a dialog, while equal
     * or lower does nothing. A status other than "1" or "2" shows nothing even when the server is
     * newer.
     */
    private void checkUpdate(ConfigBean configBean) {
        int current = CommonUtils.getAppVersionCode(AppUtils.getContext(), AppUtils.getPackageName());
        int server = configBean.update_android.version_code;
        Logger.log("main", server + "&&" + current + "**");
        if (server > current) {
            // status "1": optional update, "2": forced update
            if (configBean.update_android.status.equals("1")) {
                showUpdateDialog(configBean.update_android.url, false);
            } else if (configBean.update_android.status.equals("2")) {
                showUpdateDialog(configBean.update_android.url, true);
            }
        }
    }

    private void showUpdateDialog(final String url, boolean forceUpdate) {
        // The dialog attaches to whichever activity tops ActivityStack when the reply arrives.
        final Activity activity = ActivityStack.top();
        final UpdateDialog updateDialog = new UpdateDialog(activity).build();
        if (forceUpdate) {
            updateDialog.setMessage(AppUtils.getString(R.string.update_dialog_forced_update));
            // Not cancelable and given no negative button, so the update button is the only action
            // offered.
            updateDialog.setCancelable(false);
            updateDialog.setPositiveButton(AppUtils.getString(R.string.update_dialog_immediately_play), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed first; ApkUpdater then gets the same activity and the server's url
                    // and shows its own dialog.
                    updateDialog.dismiss();
                    ApkUpdater apkUpdater = new ApkUpdater(activity, url);
                    apkUpdater.showDialog();
                }
            });
        } else {
            updateDialog.setMessage(AppUtils.getString(R.string.update_dialog_select_update));
            // Not cancelable here either, so the dialog closes only through one of its two
            // buttons.
            updateDialog.setCancelable(false);
            updateDialog.setPositiveButton(AppUtils.getString(R.string.update_dialog_current_update), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    ApkUpdater apkUpdater = new ApkUpdater(activity, url);
                    apkUpdater.showDialog();
                }
            });
            // This handler does nothing itself; unlike the update button, it never calls dismiss.
            updateDialog.setNegativeButton(AppUtils.getString(R.string.update_dialog_later_play), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        updateDialog.show();
    }


}
