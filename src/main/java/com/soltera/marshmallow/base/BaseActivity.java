/*
 * Base for the app's activities. Each instance is tied into ActivityStack and the default EventBus
 * for its whole life, and incoming MessageInfo events are mapped to empty hooks that subclasses
 * override for network, unread-message and public/LAN switch changes. Subclasses using the shared
 * title bar call initTitleViews after setting their content view, then setTitleClickListeners.
 * After that, the back area finishes the activity and the right area opens MorePopupMenu. One
 * lazily created LoadingDialog per activity backs the progress methods, and onDestroy undoes the
 * onCreate registrations and cancels HttpManager requests tagged with the activity.
 */
package com.soltera.marshmallow.base;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.net.http.utils.HttpManager;
import com.net.http.utils.Logger;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.event.MessageInfo;
import com.soltera.marshmallow.ui.popup.MorePopupMenu;
import com.soltera.marshmallow.util.ActivityStack;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.view.progressdialog.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 基本Activity封装
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {


    protected LinearLayout centerTitleLayout;   //中间部分LinearLayout
    protected LinearLayout rightTitleLayout;   //右边部分LinearLayout

    public LinearLayout netStateTipLayout;   //无网状态下的提示
    public LinearLayout statusTipLayout;   //状态提示

    protected RelativeLayout leftTitleLayout;   //返回部分RelativeLayout
    protected RelativeLayout titleLayout;   //标题RelativeLayout

    public TextView centerTitleText;    //标题内容TextView
    public TextView rightTitleText;      //标题右边文字TextView
    public ImageView leftTitleIcon;     //返回图标
    public ImageView rightTitleIcon;     //右边图标
    public TextView headerStatusText;      //标题下方的状态文字

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pushed here and removed in onDestroy, so the activity is in the stack from creation
        // until destruction.
        ActivityStack.push(this);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
        Logger.log("main", this.getClass().getName());

        //初始化姓名路径
        String username = ConfigPrefs.getInstance().getString("username", "default");
        // The username is read only for this log line; "default" is returned when none is stored.
        Logger.log("main", "初始化姓名路径:::::::::::::" + username);

        // User settings and storage paths are reloaded on each activity creation, so every new
        // screen sees the values current when it opens, not those from app start.
        UserConfig.reloadUser();
        StoragePaths.reloadPaths();


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageInfo event) {
        switch (event.messageType) {
            case NOT_NETWORK:
                onNotNetwork();
                break;
            case HAVE_NETWORK:
                onHaveNetwork();
                break;
            case HAVE_NOREAD_MSG:
                onHaveUnreadMsg();
                break;
            case HAVE_NOT_NOTREAD_MSG:
                onNoUnreadMsg();
                break;
            case PUBLIC_TO_MAIN:
                onPublicToMain();
                break;
            case MAIN_TO_MAIN:
                onMainToMain();
                break;
            case PUBLIC_TO_PUBLIC:
                onPublicToPublic();
                break;
            case MAIN_TO_PUBLIC:
                onMainToPublic();
                break;
            default:

                break;
        }
    }

    protected void onNotNetwork() {

    }

    protected void onHaveNetwork() {

    }

    //有未读消息
    protected void onHaveUnreadMsg() {

    }

    //没有未读消息
    protected void onNoUnreadMsg() {

    }

    //当公网状态切到局域网状态时
    protected void onPublicToMain() {

    }

    //当局域网状态不变时
    protected void onMainToMain() {

    }

    //当公网状态不变
    protected void onPublicToPublic() {

    }

    //当局域网状态切到公网状态时
    protected void onMainToPublic() {

    }

    //初始化标题的views
    protected void initTitleViews() {
        // The content view must include the shared title layout. If tv_header_status is missing,
        // its lookup yields null and the underline step below throws NullPointerException.
        titleLayout = (RelativeLayout) this.findViewById(R.id.rl_title);
        leftTitleLayout = (RelativeLayout) this.findViewById(R.id.tv_left_title_layout);
        centerTitleLayout = (LinearLayout) this.findViewById(R.id.tv_center_title_layout);
        rightTitleLayout = (LinearLayout) this.findViewById(R.id.tv_right_title_layout);
        leftTitleIcon = (ImageView) this.findViewById(R.id.iv_left_title);
        rightTitleIcon = (ImageView) this.findViewById(R.id.iv_right_title);
        rightTitleText = (TextView) this.findViewById(R.id.tv_right_title);
        centerTitleText = (TextView) this.findViewById(R.id.tv_center_title);

        headerStatusText = (TextView) this.findViewById(R.id.tv_header_status);
        // Adds the underline to the paint's other flags.
        headerStatusText.getPaint().setFlags(headerStatusText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        netStateTipLayout = (LinearLayout) this.findViewById(R.id.ll_header_net_state_tip);
        statusTipLayout = (LinearLayout) this.findViewById(R.id.ll_header_status_tip);
    }

    //初始化数据
    protected void initData() {

    }

    //设置监听
    protected void setTitleClickListeners() {
        // Call only after initTitleViews, because both layouts are null until then. Both clicks
        // are handled in onClick below.
        leftTitleLayout.setOnClickListener(this);
        rightTitleLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Subclasses that override onClick should call super to keep the back and menu behaviour
        // for these two ids.
        switch (v.getId()) {
            case R.id.tv_left_title_layout:
                this.finish();
                break;

            case R.id.tv_right_title_layout:
                // A new popup is built on each tap and anchored to the tapped layout.
                MorePopupMenu morePopWindow = new MorePopupMenu();
                morePopWindow.show(this, v);

                break;
            default:

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cancels HttpManager requests tagged with this activity, after unregistering so that no
        // further events reach it.
        HttpManager.getInstance().cancel(this);
        // Does nothing if the dialog was never created.
        dismissProgressDialog();
        ActivityStack.remove(this);
    }

    public final void showProgressDialog(DialogInterface.OnCancelListener mCancel) {
        // Created on first use and reused after that, so repeated calls share one dialog per
        // activity.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setCanceledOnTouchOutside(false);
        // Not cancelable, so the back key and outside touches leave it up; the listener fires only
        // if cancel() is called from code. Passing null keeps any listener set by an earlier call.
        loadingDialog.setCancelable(false);
        if (null != mCancel) {
            loadingDialog.setOnCancelListener(mCancel);
        }
        // Showing only when not already visible means two overlapping loads still display a single
        // dialog.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }


    public final void dismissProgressDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
    }
}
