/*
 * Lets the signed-in user bind a real name and ID card number to their account, with an optional
 * photo of the card. onCreate must call initTitleViews first, because initData and
 * setTitleClickListeners use the views it looks up. Tapping the card image checks permissions and
 * opens an AvatarPickerDialog. onActivityResult then crops the picture, compresses and uploads it,
 * or uploads it as is. Every request goes through DataLoader and comes back to one of the four
 * onResult overloads, told apart by flag: 1 for the photo upload, 2 for the info submit. The
 * photoUrl returned by a successful upload is the only state the submit step reuses from the
 * upload step.
 */
package com.soltera.marshmallow.user;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.net.http.utils.Logger;
import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.AuthBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.user.SsoUserBean;
import com.soltera.marshmallow.store.AuthCache;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.SsoUserCache;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.util.ClickThrottle;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.ui.ViewBackgroundUtils;
import com.soltera.marshmallow.util.image.compress.ImageCompressor;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.uploaddialog.AvatarPickerDialog;

import java.io.File;
import java.util.List;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/*
 * 绑定身份证界面
 */
public class BindCardIdActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, HttpCallback, EasyPermissions.PermissionCallbacks {
    //用户名
    private TextView usernameView;
    //手机号
    private TextView phoneView;
    //真实姓名
    private EditText realNameEdit;
    private ImageView realNameIcon;
    //真实身份证
    private EditText cardIdEdit;
    private ImageView cardIdIcon;
    private ImageView cardIdImage;
    //绑定
    private Button bindButton;

    /**
     * Filled by validateAndSubmit from the trimmed input and read by submitUserInfo, so submitting
     * must always go through validation first.
     */
    private String realName;
    private String cardId;
    /**
     * Created only once all three permissions are held; onActivityResult dereferences it for
     * request codes 0, 1 and 2.
     */
    private AvatarPickerDialog uploadDialog;
    /**
     * Stays null until an upload answer with flag 1 returns code 200 and its data holds a
     * photoUrl; while it is empty, submitUserInfo leaves out the photoUrl parameter.
     */
    private String photoUrl;
    /**
     * Read from SsoUserCache in initData and dereferenced there at once, so this screen needs a
     * cached user to open.
     */
    private SsoUserBean user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_card_id);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    /*
     * 绑定页面元素控件
     */
    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        usernameView = (TextView) findViewById(R.id.tv_bind_id_username);
        phoneView = (TextView) findViewById(R.id.tv_bind_id_phone);
        realNameEdit = (EditText) findViewById(R.id.et_bind_id_real_name);
        realNameIcon = (ImageView) findViewById(R.id.iv_bind_id_real_name);
        cardIdEdit = (EditText) findViewById(R.id.et_bind_id_real_id);
        cardIdIcon = (ImageView) findViewById(R.id.iv_bind_id_real_id);
        cardIdImage = (ImageView) findViewById(R.id.iv_bind_id_id_img);
        bindButton = (Button) findViewById(R.id.btn_bind_id_bind);
    }

    @Override
    protected void initData() {
        super.initData();
        // centerTitleText is inherited from BaseActivity and exists only after
        // super.initTitleViews has run.
        centerTitleText.setText(AppUtils.getString(R.string.bind_card_id_title));
        user = SsoUserCache.get();
        usernameView.setText(user.username);
        phoneView.setText(CommonUtils.maskPhone(user.phone));
        // Focusing the name field triggers onFocusChange, which shows that field's selected icon
        // and focus background.
        realNameEdit.requestFocus();
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        cardIdImage.setOnClickListener(this);
        bindButton.setOnClickListener(this);
        // One watcher per field; each watcher routes by the id of the EditText it captured, so the
        // same helper serves both fields.
        addTextWatcher(realNameEdit);
        addTextWatcher(cardIdEdit);

        realNameEdit.setOnFocusChangeListener(this);
        cardIdEdit.setOnFocusChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_bind_id_id_img:
                openPhotoUpload();
                break;
            case R.id.btn_bind_id_bind:
                validateAndSubmit();
                break;
        }
    }

    /**
     * 添加edittext的监听回调
     *
     * @param editText 文本框
     */
    private void addTextWatcher(final EditText editText) {
        // Registering both listeners here means every edit and every focus change restyles the
        // field, which clears an error background left by validateAndSubmit.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This also fires for the setText calls in handleRealName and handleCardId, so
                // those handlers run again on their own corrected text.
                String content = s.toString();
                switch (editText.getId()) {
                    case R.id.et_bind_id_real_name:
                        handleRealName(content);
                        break;
                    case R.id.et_bind_id_real_id:
                        handleCardId(content);
                        break;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /*
     * 处理真实姓名
     */
    private void handleRealName(String content) {
        // Removes every space as it is typed. setText re-enters this method with the space-free
        // text, where contains fails, so the nesting stops after one level. The selection is set
        // again because setText moves the cursor to the start; for example "Li Ming" becomes
        // "LiMing" with the cursor at 6.
        if (content.contains(" ")) {
            realNameEdit.setText(content.replace(" ", ""));
            realNameEdit.setSelection(content.replace(" ", "").length());
        }
        //背景
        ViewBackgroundUtils.setBackground(realNameEdit, R.drawable.custom_editext_focus_shape);
    }


    /**
     * 处理用户身份证
     *
     * @param content
     */
    private void handleCardId(String content) {
        // Same space stripping as handleRealName: "1101 05" is rewritten to "110105", the cursor
        // moves to 6, and the nested call finds no space and stops.
        if (content.contains(" ")) {
            cardIdEdit.setText(content.replace(" ", ""));
            cardIdEdit.setSelection(content.replace(" ", "").length());
        }
        ViewBackgroundUtils.setBackground(cardIdEdit, R.drawable.custom_editext_focus_shape);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Swaps each field's icon and background between the highlighted pair while it holds focus
        // and the normal pair once focus leaves; other views are ignored.
        switch (v.getId()) {
            case R.id.et_bind_id_real_name:
                if (hasFocus) {
                    //选择到该edittext全部变成大亮色
                    realNameIcon.setImageResource(R.mipmap.input_user_icon_selected);
                    ViewBackgroundUtils.setBackground(realNameEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    realNameIcon.setImageResource(R.mipmap.input_user_icon);
                    ViewBackgroundUtils.setBackground(realNameEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
            case R.id.et_bind_id_real_id:
                if (hasFocus) {
                    //选择到该edittext全部变成大亮色
                    cardIdIcon.setImageResource(R.mipmap.input_card_id_icon_select);
                    ViewBackgroundUtils.setBackground(cardIdEdit, R.drawable.custom_editext_focus_shape);
                } else {
                    cardIdIcon.setImageResource(R.mipmap.input_card_id_icon);
                    ViewBackgroundUtils.setBackground(cardIdEdit, R.drawable.custom_editext_normal_shape);
                }
                break;
        }
    }

    /*
     * 选择证件照片
     */
    private void openPhotoUpload() {
        //防止快速重复点击
        if (!ClickThrottle.isFastClick()) {
            //动态申请权限
            String[] permList = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            // ClickThrottle drops rapid repeat taps. The dialog opens only when camera, write and
            // read storage are all granted; otherwise permission is requested and the result comes
            // back through onRequestPermissionsResult to onPermissionsGranted or
            // onPermissionsDenied.
            if (EasyPermissions.hasPermissions(this, permList)) {
                //跳转到选择头像界面
                uploadDialog = new AvatarPickerDialog(BindCardIdActivity.this, String.valueOf(System.currentTimeMillis()));
            } else {
                // 5000 is the request code EasyPermissions hands back to the permission callbacks;
                // neither callback here checks it.
                EasyPermissions.requestPermissions(this, getString(R.string.camera_not_use_reset), 5000, permList);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED is handled; super is called in every case,
        // including cancel.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                //呼出裁剪界面
                case 0:
                    // Code 0 passes the picked image URI to the dialog for cropping; data must be
                    // non-null here.
                    uploadDialog.startCrop(data.getData());
                    break;
                //压缩上传
                case 1:
                    Logger.log("main", "::::::::::::::" + uploadDialog.getImageFile().toString());
                    // Code 1 compresses the dialog's image file before upload, while code 2 below
                    // uploads that file without compressing it.
                    compressAndUpload(uploadDialog.getImageFile());
                    break;
                //上传证件照片
                case 2:
                    //上传到服务器
                    //普通文件格式
                    uploadCardPhoto(uploadDialog.getImageFile());
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 压缩图片
     *
     * @param pickCameraFile 拍照文件
     */
    public void compressAndUpload(File pickCameraFile) {
        // Scales to at most 720 by 960, saves as JPEG at quality 80 under the original file name
        // in StoragePaths.compressDir. That whole directory is deleted when any flag 1 answer
        // arrives, on success or failure.
        File newFile = new ImageCompressor(this)
                .setMaxWidth(720.f)
                .setMaxHeight(960.f)
                //质量为80
                .setQuality(80)
                .setFileName(pickCameraFile.getName())
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(StoragePaths.compressDir)
                .build()
                .compressToFile(pickCameraFile);
        //上传身份证照片
        uploadCardPhoto(newFile);
    }

    /**
     * 验证界面所有输入是否合规，
     * 合规了就绑定，否则给出响应的错误提示。
     */
    private void validateAndSubmit() {
        // Both values are trimmed before checking, and the trimmed values are what submitUserInfo
        // sends.
        realName = realNameEdit.getText().toString().trim();
        cardId = cardIdEdit.getText().toString().trim();
        if (CommonUtils.isValidName(realName) && CommonUtils.isValidIdCard(cardId)) {
            submitUserInfo();
        } else {
            // Only one error is shown per tap, and the name is checked first: if both fields are
            // invalid, only the name toast and the name error background appear; the ID error
            // shows on a later tap once the name passes.
            if (!CommonUtils.isValidName(realName)) {
                ToastUtils.show(getString(R.string.real_name_style_error), Toast.LENGTH_LONG);
                //背景
                ViewBackgroundUtils.setBackground(realNameEdit, R.drawable.custom_editext_error_shape);
            } else if (!CommonUtils.isValidIdCard(cardId)) {
                ToastUtils.show(getString(R.string.id_style_error), Toast.LENGTH_LONG);
                //背景
                ViewBackgroundUtils.setBackground(cardIdEdit, R.drawable.custom_editext_error_shape);
            }
        }
    }

    /**
     * 上传图片到服务器
     */
    private void uploadCardPhoto(File cardIDFile) {
        // Flag 1 routes the answer to the upload branches of the onResult overloads.
        RequestBuilder builder = RequestBuilder.create(this);
        //标志位填1
        builder.setFlag(1)
                .setType(InfoType.POST_REQUEST);

        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // With no cached config the path is sent without a host; otherwise it is prefixed with
        // domain.upservice.
        if (configBean == null) {
            sb.append("/uup/ssoAudit/uploadAuditPhoto");
        } else {
            sb.append(configBean.domain.upservice).append("/uup/ssoAudit/uploadAuditPhoto");
        }
        Logger.log("main", sb.toString());
        SsoUserBean ssoUserBean = SsoUserCache.get();
        // Sent as multipart, with the image under "files" and saveType "1".
        builder.setUrl(sb.toString())
                .addParam("saveType", "1")
                .addFile("files", cardIDFile.getAbsolutePath())
                .setMultipart(true);
        // userId is added only when non-empty, but ssoUserBean itself is dereferenced, so a cached
        // user is required.
        if (!TextUtils.isEmpty(ssoUserBean.userId)) {
            builder.addParam("userId", ssoUserBean.userId);
        }
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }

    /**
     * 提交用户基本信息
     */
    private void submitUserInfo() {
        AuthBean authBean = AuthCache.get();
        // Flag 2 routes the answer to the submit branches of onResult.
        RequestBuilder builder = RequestBuilder.create(this);
        //标志位填2
        builder.setFlag(2)
                .setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        if (configBean == null) {
            sb.append("/uup/ssoAudit/setUserinfo");
        } else {
            sb.append(configBean.domain.upservice).append("/uup/ssoAudit/setUserinfo");
        }
        Logger.log("main", sb.toString());
        //没有上传照片，就不向服务器上传整个参数
        if (TextUtils.isEmpty(photoUrl)) {
            if (authBean == null) {
                builder.setUrl(sb.toString())
                        .addParam("cardid", cardId);
            } else {
                builder.setUrl(sb.toString())
                        .addParam("cardid", cardId)
                        .addParam("auth", authBean.auth);
            }
        } else {
            if (authBean == null) {
                builder.setUrl(sb.toString())
                        .addParam("cardid", cardId)
                        .addParam("photoUrl", photoUrl);
            } else {
                builder.setUrl(sb.toString())
                        .addParam("cardid", cardId)
                        .addParam("photoUrl", photoUrl)
                        .addParam("auth", authBean.auth);
            }
        }
        SsoUserBean ssoUserBean = SsoUserCache.get();
        builder.addParam("name", realName)
                .addParam("userId", ssoUserBean.userId);
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }


    /*
     * 处理在加载前
     */
    @Override
    public void onResult(Request request, int flag) {
        // Called before a request is sent, for either flag; the progress dialog shown here is
        // closed by the other overloads or by the Glide callbacks.
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object data, int flag) {
        BaseBean baseBean = (BaseBean) data;
        if (flag == 1) {
            //删掉压缩文件
            CommonUtils.deleteFile(StoragePaths.compressDir);
            if (baseBean.code == 200) {
                try {
                    JSONObject object = new JSONObject(baseBean.data);
                    // getString throws before the assignment when photoUrl is missing, so photoUrl
                    // then keeps its earlier value and the catch below only closes the progress
                    // dialog.
                    photoUrl = object.getString("photoUrl");
                    // For a 200 answer the progress dialog stays open until Glide finishes loading
                    // the uploaded picture, and its callbacks dismiss it and show the success or
                    // failure toast.
                    Glide.with(this)
                            .load(CommonUtils.addHttpPrefix(photoUrl))
                            .asBitmap()
                            .placeholder(R.mipmap.identity_default_img)
                            .error(R.mipmap.identity_default_img)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    cardIdImage.setImageBitmap(resource);
                                    dismissProgressDialog();
                                    ToastUtils.show(AppUtils.getString(R.string.bind_card_submit_pic_success), Toast.LENGTH_LONG);
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    dismissProgressDialog();
                                    ToastUtils.show(AppUtils.getString(R.string.bind_card_submit_pic_fail), Toast.LENGTH_LONG);
                                }
                            });
                } catch (JSONException e) {
                    dismissProgressDialog();
                }
            } else {
                dismissProgressDialog();
                ToastUtils.show(AppUtils.getString(R.string.bind_card_submit_pic_fail), Toast.LENGTH_LONG);
            }
        } else if (flag == 2) {
            // Both 200 and 201 count as success. The returned user replaces the cached one only if
            // it parses to a non-null bean, and the screen then closes.
            if (baseBean.code == 200 || baseBean.code == 201) {
                SsoUserBean ssoUserBean = JSON.parseObject(baseBean.data, SsoUserBean.class);
                if (ssoUserBean != null) {
                    SsoUserCache.save(ssoUserBean);
                }
                ToastUtils.show(AppUtils.getString(R.string.bind_card_submit_id_success), Toast.LENGTH_LONG);
                finish();
            } else {
                // On other codes the server's desc text is shown and the screen stays open for
                // another try.
                ToastUtils.show(baseBean.desc, Toast.LENGTH_LONG);
            }
            dismissProgressDialog();
        }
    }

    @Override
    public void onResult(int code, int flag) {
        // Closes the progress dialog first. For flag 1 it also deletes the compressed files and
        // shows the upload failure message; any other flag gets the server exception message.
        dismissProgressDialog();
        if (flag == 1) {
            //删掉压缩文件
            CommonUtils.deleteFile(StoragePaths.compressDir);
            ToastUtils.show(AppUtils.getString(R.string.bind_card_submit_pic_fail), Toast.LENGTH_LONG);
        } else {
            ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int flag) {
        // Same as the overload above, except that for flags other than 1 the network error message
        // is shown.
        dismissProgressDialog();
        if (flag == 1) {
            //删掉压缩文件
            CommonUtils.deleteFile(StoragePaths.compressDir);
            ToastUtils.show(AppUtils.getString(R.string.bind_card_submit_pic_fail), Toast.LENGTH_LONG);
        } else {
            ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
        }
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // netStateTipLayout is inherited from BaseActivity; it is hidden while a network is
        // available and shown when none is.
        netStateTipLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onNotNetwork() {
        super.onNotNetwork();
        netStateTipLayout.setVisibility(View.VISIBLE);
    }

    /*
     * pub-devrel
     * 动态申请权限
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        String[] permList = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // EasyPermissions can report a partial grant here, so all three permissions are checked
        // again before the dialog opens; if any is still missing, only a toast appears.
        if (EasyPermissions.hasPermissions(this, permList)) {
            //跳转到选择头像界面
            uploadDialog = new AvatarPickerDialog(BindCardIdActivity.this, String.valueOf(System.currentTimeMillis()));
        } else {
            //相机无法使用,自定义内容
            ToastUtils.show(AppUtils.getString(R.string.camera_not_use_reset), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Any denial shows the same message as an incomplete grant, and the picker stays closed.
        ToastUtils.show(AppUtils.getString(R.string.camera_not_use_reset), Toast.LENGTH_SHORT);
    }
}
