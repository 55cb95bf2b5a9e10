/*
 * Runs the personal-center screen. It fills the avatar, masked identity and phone rows, cache size
 * and auto-package switch from the auth, SSO-user and user-info caches, and sends each row tap to
 * another screen or action. Three POST requests go through DataLoader with this activity as
 * callback: user info on every resume (flag 3), the auto-package toggle (flag 2) and the avatar
 * upload (flag 1). onResult(Request, int) opens a progress dialog, and the result overloads branch
 * on sign using those same numbers. The avatar path runs permission check, picker dialog,
 * onActivityResult, optional compression, then upload.
 */
package com.soltera.marshmallow.user;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.user.SsoUserBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.image.compress.ImageCompressor;
import com.soltera.marshmallow.ui.activity.AboutActivity;
import com.soltera.marshmallow.ui.activity.MerchantListActivity;
import com.soltera.marshmallow.view.cycleview.CircleImageView;
import com.soltera.marshmallow.view.dialog.AlertDialog2;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.uploaddialog.AvatarPickerDialog;

import java.io.File;
import java.util.List;

import okhttp3.Request;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 个人中心
 */
public class UserCenterActivity extends BaseActivity implements HttpCallback, EasyPermissions.PermissionCallbacks {

    /**
     * Avatar view. It is filled by Glide in refreshUserInfo and again after a successful upload,
     * and tapping it starts the avatar picking flow.
     */
    private CircleImageView headerImage;
    /**
     * Icon chosen from ssoUser.auditState in refreshUserInfo.
     */
    private ImageView identityStatusImage;
    private TextView phoneText;
    private ImageView hideOrShowImage;
    private TextView realNameText;
    private TextView realNameDesText;
    /**
     * Tapping this row leads to BindCardIdActivity, through a confirmation dialog when a real name
     * is already on record.
     */
    private RelativeLayout realNameLayout;
    private TextView idText;
    private RelativeLayout idLayout;
    private TextView bindPhoneText;
    private TextView bindPhoneDesText;
    private RelativeLayout phoneLayout;
    private RelativeLayout refoundsLayout;
    private RelativeLayout loginPwdLayout;
    private RelativeLayout sharePwdLayout;
    /**
     * Visible only while AuthCache holds an AuthBean, rechecked on every refreshUserInfo.
     */
    private RelativeLayout myNetworkLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout cacheLayout;
    /**
     * Shows the formatted size of StoragePaths.cacheDir, or "0KB" when the directory is missing or
     * empty or has just been cleared.
     */
    private TextView cacheSizeText;
    /**
     * Tappable switch whose image, together with autoPackageCircleImage, reflects
     * autoPackageState.
     */
    private ImageView autoPackageImage;
    private ImageView autoPackageCircleImage;
    private ImageView autoPackageTipImage;
    /**
     * Cached user info reloaded in refreshUserInfo. After a successful toggle its autoPackage
     * field is changed and saved back through UserInfoCache.
     */
    private UserBean userBean;

    /**
     * Cached SSO user. When it is null, refreshUserInfo skips the title, avatar, status, bind rows
     * and auto-package switch, and showBindInfo does nothing.
     */
    private SsoUserBean ssoUser;
    /**
     * Created only once camera and both storage permissions are held. onActivityResult calls into
     * it for request codes 0 to 2, so those results rely on it already existing.
     */
    private AvatarPickerDialog uploadDialog;

    /**
     * 1 means auto-package is on and any other value means off. toggleAutoPackage sends the
     * opposite value, and this field flips only after a 200 reply to sign 2.
     */
    private int autoPackageState;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        // Order matters: views must be bound before initData writes to them and before
        // setTitleClickListeners attaches listeners, or those calls would hit null fields.
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        headerImage = findViewById(R.id.iv_user_center_top_header);
        identityStatusImage = findViewById(R.id.iv_user_center_top_identity_status);
        phoneText = findViewById(R.id.tv_user_center_top_phone);

        hideOrShowImage = findViewById(R.id.iv_user_center_deal_hide_or_show);
        realNameText = findViewById(R.id.tv_user_center_really_name);
        realNameDesText = findViewById(R.id.iv_user_center_really_name_des);
        realNameLayout = findViewById(R.id.rl_user_center_really_name);
        idText = findViewById(R.id.tv_user_center_id);
        idLayout = findViewById(R.id.rl_user_center_id);

        bindPhoneText = findViewById(R.id.tv_user_center_phone);
        bindPhoneDesText = findViewById(R.id.iv_user_center_phone_des);
        phoneLayout = findViewById(R.id.rl_user_center_phone);

        refoundsLayout = findViewById(R.id.rl_user_center_refounds);
        loginPwdLayout = findViewById(R.id.rl_user_center_login_pwd);
        sharePwdLayout = findViewById(R.id.rl_user_center_share_pwd);
        myNetworkLayout = findViewById(R.id.rl_user_center_my_network);
        aboutLayout = findViewById(R.id.rl_user_center_about);
        cacheLayout = findViewById(R.id.rl_user_center_cache);
        cacheSizeText = findViewById(R.id.tv_user_center_cache_size);

        autoPackageImage = findViewById(R.id.iv_user_center_auto_use_package);
        autoPackageCircleImage = findViewById(R.id.iv_auto_package_circle_icon);
        autoPackageTipImage = findViewById(R.id.iv_auto_package_tip_icon);
    }

    @Override
    protected void initData() {
        super.initData();
        // Generic title first, replaced by the username in refreshUserInfo when an SSO user is
        // cached.
        centerTitleText.setText(AppUtils.getString(R.string.user_center_title));
        refreshUserInfo();
    }

    /**
     * Re-reads every cache and redraws the screen. Called from initData and again after a
     * successful sign 3 reply, so cached values appear at once and server values replace them
     * later.
     */
    public void refreshUserInfo() {
        AuthBean authBean = AuthCache.get();
        if (null == authBean) {
            myNetworkLayout.setVisibility(View.GONE);
        } else {
            myNetworkLayout.setVisibility(View.VISIBLE);
        }

        // Three cases lead to "0KB": a missing directory, a null listing and an empty listing.
        // Otherwise the total from CommonUtils.getFileSize is formatted by formatFileSize.
        File file = new File(StoragePaths.cacheDir);
        if (!file.exists()) {
            cacheSizeText.setText("0KB");
        } else {
            // File.list() returns null when the path is not a readable directory, hence the
            // separate null branch.
            if (null != file && null != file.list()) {
                if (file.list().length <= 0) {
                    cacheSizeText.setText("0KB");
                } else {
                    long length = CommonUtils.getFileSize(file);
                    String formatSize = CommonUtils.formatFileSize((double) length);
                    cacheSizeText.setText("" + formatSize);
                }
            } else {
                cacheSizeText.setText("0KB");
            }
        }

        // Both caches are read again on each call, so JSON saved by a sign 3 reply is what gets
        // drawn here.
        ssoUser = SsoUserCache.get();
        userBean = UserInfoCache.get();

        if (null != ssoUser) {
            centerTitleText.setText(ssoUser.username);
            // The avatar is loaded as a bitmap into a SimpleTarget that sets headerImage.
            // default_header serves as both placeholder and error image.
            Glide.with(this)
                    .load(CommonUtils.addHttpPrefix(ssoUser.headImg))
                    .asBitmap().error(R.mipmap.default_header)
                    .placeholder(R.mipmap.default_header)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            headerImage.setImageBitmap(resource);
                        }
                    });
            // Only the values 0, 1, 4 and 5 pick an icon. Any other auditState leaves the current
            // icon unchanged.
            switch (ssoUser.auditState) {
                case 0:
                    identityStatusImage.setImageResource(R.mipmap.identity_fail);
                    break;
                case 1:
                    identityStatusImage.setImageResource(R.mipmap.identity_succeed);
                    break;
                case 4:
                    identityStatusImage.setImageResource(R.mipmap.identity_wait);
                    break;
                case 5:
                    identityStatusImage.setImageResource(R.mipmap.identity_no);
                    break;
                default:
                    break;
            }
            showBindInfo();
            // The switch and autoPackageState are set only inside the ssoUser branch. With no SSO
            // user, autoPackageState keeps its earlier value, which is the int default 0 on first
            // creation.
            if (userBean.autoPackage == 1) {
                autoPackageImage.setImageResource(R.mipmap.open_auto_use_package);
                autoPackageCircleImage.setImageResource(R.mipmap.auto_package_circle_open_icon);
            } else {
                autoPackageImage.setImageResource(R.mipmap.close_auto_use_package);
                autoPackageCircleImage.setImageResource(R.mipmap.auto_package_circle_close_icon);
            }
            autoPackageState = userBean.autoPackage;
        }
    }

    /**
     * The top phone line is always masked. The real-name and phone rows each show either a "not
     * written" label with empty text, or a "rebind" label with masked values, depending on whether
     * the field is empty.
     */
    private void showBindInfo() {
        if (null != ssoUser) {
            phoneText.setText(CommonUtils.maskPhone(ssoUser.phone));

            if (TextUtils.isEmpty(ssoUser.realName)) {
                realNameDesText.setText(AppUtils.getString(R.string.user_center_not_to_write));
                realNameText.setText("");
                idText.setText("");
            } else {
                realNameDesText.setText(AppUtils.getString(R.string.user_center_repeat_bind));
                realNameText.setText(CommonUtils.maskRealName(ssoUser.realName));
                // The ID row depends on realName, not on idcardNo, so it is cleared whenever
                // realName is empty.
                idText.setText(CommonUtils.maskIdCard(ssoUser.idcardNo));
            }

            if (TextUtils.isEmpty(ssoUser.phone)) {
                bindPhoneText.setText("");
                bindPhoneDesText.setText(AppUtils.getString(R.string.user_center_not_to_write));
            } else {
                bindPhoneText.setText(CommonUtils.maskPhone(ssoUser.phone));
                bindPhoneDesText.setText(AppUtils.getString(R.string.user_center_repeat_bind));
            }
        }
    }

    @Override
    protected void setTitleClickListeners() {
        // Every listener below is this activity, so every tap goes through onClick's id switch.
        // initTitleViews must already have run.
        super.setTitleClickListeners();
        headerImage.setOnClickListener(this);
        hideOrShowImage.setOnClickListener(this);
        realNameLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        refoundsLayout.setOnClickListener(this);
        loginPwdLayout.setOnClickListener(this);
        sharePwdLayout.setOnClickListener(this);
        myNetworkLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        cacheLayout.setOnClickListener(this);
        autoPackageImage.setOnClickListener(this);
        autoPackageTipImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first for every tap, then the id switch picks this screen's
        // action.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_auto_package_tip_icon: //自动启用套餐小灰色图标
                showAutoPackageTip();
                break;
            case R.id.iv_user_center_top_header:
                chooseHeaderImage();
                break;
            case R.id.rl_user_center_really_name:
                onRealNameClick();
                break;
            case R.id.rl_user_center_phone:
                openBindNewPhone();
                break;
            case R.id.rl_user_center_login_pwd:
                openResetPwd();
                break;
            case R.id.rl_user_center_share_pwd:
                openSharePwd();
                break;
            case R.id.rl_user_center_my_network:
                openMerchantList();
                break;
            case R.id.rl_user_center_about:
                openAbout();
                break;
            case R.id.rl_user_center_cache:
                clearCache();
                break;
            case R.id.rl_user_center_refounds:
                openRefounds();
                break;
            case R.id.iv_user_center_auto_use_package:
                onAutoPackageClick();
                break;
            default:
                break;
        }
    }

    private void chooseHeaderImage() {
        // ClickThrottle drops rapid repeat taps. The picker opens only when all three permissions
        // are held, otherwise they are requested and onPermissionsGranted checks them again.
        if (!ClickThrottle.isFastClick()) {
            String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (EasyPermissions.hasPermissions(this, perms)) {
                uploadDialog = new AvatarPickerDialog(this, "portrait");
            } else {
                // 5000 is the request code handed to EasyPermissions. onPermissionsGranted and
                // onPermissionsDenied do not read it.
                EasyPermissions.requestPermissions(this, getString(R.string.camera_not_use_reset), 5000, perms);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are skipped entirely, but super still receives every result after the
        // switch.
        if (resultCode != RESULT_CANCELED) {
            // 0: picked from gallery, 1: taken with camera, 2: ready to upload
            switch (requestCode) {
                case 0:
                    final Uri uri = data.getData();
                    // A gallery pick is handed to the dialog for cropping rather than uploaded
                    // directly.
                    uploadDialog.startCrop(uri);
                    break;
                case 1:
                    Logger.log("main", "::::::::::::::" + uploadDialog.getImageFile().toString());
                    // Camera photos are compressed before upload, while code 2 uploads the
                    // dialog's file as it is.
                    compressAndUpload(uploadDialog.getImageFile());
                    break;
                case 2:
                    uploadHeader(uploadDialog.getImageFile());
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes a JPEG at quality 80, bounded by 720 by 960, into compressDir under the source
     * file's name. That directory is emptied once the upload callback fires.
     */
    public void compressAndUpload(File pickCameraFile) {
        // The builder settings apply only to this call. The returned file, not the original photo,
        // is what uploadHeader sends.
        ImageCompressor imageCompressor = new ImageCompressor(this);
        File newFile = imageCompressor
                .setMaxWidth(720.0F)
                .setMaxHeight(960.0F)
                .setQuality(80)
                .setFileName(pickCameraFile.getName())
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(StoragePaths.compressDir)
                .build().compressToFile(pickCameraFile);

        uploadHeader(newFile);
    }

    /**
     * A missing SSO user or an empty real name goes straight to BindCardIdActivity. An existing
     * real name first shows a non-cancelable dialog whose negative listener does nothing.
     */
    private void onRealNameClick() {
        if (null != ssoUser) {
            if (TextUtils.isEmpty(ssoUser.realName)) {
                Intent intent = new Intent(UserCenterActivity.this, BindCardIdActivity.class);
                startActivity(intent);
            } else {
                AlertDialog2 alertCustomDialog = new AlertDialog2(this).build();
                alertCustomDialog.setTitle(AppUtils.getString(R.string.tip));
                alertCustomDialog.setMessage(AppUtils.getString(R.string.dialog_bind_cardid_msg));
                alertCustomDialog.setCancelable(false);
                alertCustomDialog.setPositiveButton(AppUtils.getString(R.string.dialog_bind_cardid_confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(UserCenterActivity.this, BindCardIdActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(AppUtils.getString(R.string.dialog_bind_cardid_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                alertCustomDialog.show();
            }
        } else {
            Intent intent = new Intent(UserCenterActivity.this, BindCardIdActivity.class);
            startActivity(intent);
        }
    }

    private void openBindNewPhone() {
        Intent intent = new Intent(this, BindNewPhoneActivity.class);
        // The current phone number is passed as the "oldPhone" extra.
        intent.putExtra("oldPhone", ssoUser.phone);
        startActivity(intent);
    }

    private void openRefounds() {
        Intent intent = new Intent(this, RefoundsActivity.class);
        startActivity(intent);
    }

    private void openResetPwd() {
        Intent intent = new Intent(this, ResetPwdActivity.class);
        startActivity(intent);
    }

    private void openSharePwd() {
        Intent intent = new Intent(this, SetSharePwdActivity.class);
        startActivity(intent);
    }

    private void openMerchantList() {
        Intent intent = new Intent(this, MerchantListActivity.class);
        startActivity(intent);
    }

    private void openAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * The label is set to "0KB" directly instead of being recomputed from the directory.
     */
    private void clearCache() {
        CommonUtils.deleteFile(StoragePaths.cacheDir);
        cacheSizeText.setText("0KB");
    }

    private void showAutoPackageTip() { //显示自动启用套餐的提示
        ToastUtils.show(getString(R.string.effect_package_auto_package_des), Toast.LENGTH_LONG);
    }

    private void onAutoPackageClick() {
        // Each tap sends the toggle request at once, with no click throttle or confirmation.
        toggleAutoPackage();
    }

    private void loadUserInfo() {
        // Flag 3 marks this as the user-info request in the onResult branches.
        RequestBuilder builder = RequestBuilder.create(this);
        builder.setFlag(3).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // Without a cached ConfigBean the path is used alone. Otherwise it is prefixed with the
        // upservice domain.
        if (null == configBean) {
            sb.append("/uup/ssoUser/info");
        } else {
            sb.append(configBean.domain.upservice)
                    .append("/uup/ssoUser/info");
        }

        UserBean userBean = UserInfoCache.get();
        // userId comes from UserInfoCache, whereas uploadHeader takes it from SsoUserCache.
        builder.setUrl(sb.toString())
                .addParam("userId", String.valueOf(userBean.id))
                .addParam("format", "json");

        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    public void toggleAutoPackage() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 2, sent to the cloudbilling domain when a config is cached.
        builder.setFlag(2).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (null == configBean) {
            sb.append("/api/terminal/setAutoPackage");
        } else {
            sb.append(configBean.domain.cloudbilling)
                    .append("/api/terminal/setAutoPackage");
        }

        builder.setUrl(sb.toString());

        // Example: with autoPackageState 1 the request carries "0". On a 200 reply the sign 2
        // branch sets the state to 0, updates the images and saves userBean.
        if (autoPackageState == 1) {
            builder.addParam("autoPackage", "0");
        } else {
            builder.addParam("autoPackage", "1");
        }

        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    private void uploadHeader(File file) {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 1 is what makes the result and error callbacks clear compressDir.
        builder.setFlag(1).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (null == configBean) {
            sb.append("/uup/user/head/update");
        } else {
            sb.append(configBean.domain.upservice)
                    .append("/uup/user/head/update");
        }
        Logger.log("main", sb.toString());
        SsoUserBean ssoUserBean = SsoUserCache.get();
        // Multipart request with the image under "file" and the SSO userId as a form field.
        builder.setUrl(sb.toString())
                .addFile("file", file.getAbsolutePath())
                .addParam("userId", ssoUserBean.userId)
                .setMultipart(true);

        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    @Override
    public void onResult(Request request, int sign) {
        // Every request shows the progress dialog. Each branch of onResult(Object, int),
        // onResult(int, int) and onResult(int) is responsible for closing it.
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object object, int sign) {
        // Every reply is cast to BaseBean. A code of 200 counts as success in all three branches.
        final BaseBean baseBean = (BaseBean) object;
        if (sign == 1) {
            // Compressed copies are removed as soon as the upload answers, whatever the code. The
            // failure and network-error callbacks do the same for sign 1, so compressDir does not
            // keep old images.
            CommonUtils.deleteFile(StoragePaths.compressDir);
            // On success, data is passed through addHttpPrefix and loaded as the new avatar. Other
            // codes close the dialog and show desc.
            if (baseBean.code == 200) {
                Glide.with(this)
                        .load(CommonUtils.addHttpPrefix(baseBean.data))
                        .asBitmap().placeholder(R.mipmap.default_header)
                        .error(R.mipmap.default_header)
                        .into(new SimpleTarget<Bitmap>() {
                            // On success the progress dialog stays up until the new avatar bitmap
                            // arrives or fails to load. It is closed (and on arrival the success
                            // toast shown) from these callbacks, not when the server replies.
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                headerImage.setImageBitmap(resource);
                                dismissProgressDialog();
                                ToastUtils.show(AppUtils.getString(R.string.user_center_upload_header_success), Toast.LENGTH_LONG);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                super.onLoadFailed(e, errorDrawable);
                                dismissProgressDialog();
                            }
                        });
            } else {
                dismissProgressDialog();
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
        } else if (sign == 2) {
            dismissProgressDialog();
            // Because the request sent the inverse of autoPackageState, the success branch applies
            // that same inverse. It also saves userBean so that refreshUserInfo later reads a
            // matching value. Failures here show mess, not desc.
            if (baseBean.code == 200) {
                if (autoPackageState == 1) {
                    autoPackageImage.setImageResource(R.mipmap.close_auto_use_package);
                    autoPackageCircleImage.setImageResource(R.mipmap.auto_package_circle_close_icon);
                    autoPackageState = 0;
                    userBean.autoPackage = 0;
                    ToastUtils.show(AppUtils.getString(R.string.effect_package_auto_package_close), Toast.LENGTH_LONG);
                } else {
                    autoPackageImage.setImageResource(R.mipmap.open_auto_use_package);
                    autoPackageCircleImage.setImageResource(R.mipmap.auto_package_circle_open_icon);
                    autoPackageState = 1;
                    userBean.autoPackage = 1;
                    ToastUtils.show(AppUtils.getString(R.string.effect_package_auto_package_start), Toast.LENGTH_LONG);
                }
                UserInfoCache.save(userBean);
            } else {
                ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
            }
        } else if (sign == 3) {
            dismissProgressDialog();
            if (baseBean.code == 200) {
                // The reply data is stored as SSO-user JSON, then refreshUserInfo redraws the
                // whole screen from the updated caches.
                SsoUserCache.saveJson(baseBean.data);
                refreshUserInfo();
            } else {
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public void onResult(int code, int sign) {
        if (sign == 1) {
            CommonUtils.deleteFile(StoragePaths.compressDir);
        }
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
    }

    @Override
    public void onResult(int sign) {
        if (sign == 1) {
            CommonUtils.deleteFile(StoragePaths.compressDir);
        }
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("main", "onDestroy1333");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return from the bind, password and other screens, so
        // edits made there are fetched from the server.
        loadUserInfo();
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // netStateTipLayout is toggled by the base class's network callbacks.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what makes onPermissionsGranted and onPermissionsDenied
        // fire.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The callback can fire with only some permissions granted, so all three are checked again
        // before the picker is created.
        String[] perm = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perm)) {
            uploadDialog = new AvatarPickerDialog(this, "portrait");
        } else {
            ToastUtils.show(AppUtils.getString(R.string.camera_not_use_reset), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denial only shows a toast. No picker is created and uploadDialog keeps its earlier
        // value.
        ToastUtils.show(AppUtils.getString(R.string.camera_not_use_reset), Toast.LENGTH_SHORT);
    }
}
