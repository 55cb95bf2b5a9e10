/*
 * Collects a feedback form with a type, a required description, a phone number, a QQ number and up
 * to three images, then posts it as one multipart request. Tapping an image slot records the slot
 * in picIndex and builds an AvatarPickerDialog once the camera and storage permissions are held;
 * otherwise it requests them with code 5000, and onPermissionsGranted builds the dialog after the
 * grant. onActivityResult receives image results by request code, stores each file path in
 * imagePaths at the tapped slot and shows it in that slot's ImageView. submitFeedback checks the
 * text and submitFeedbackRequest sends the request through DataLoader, whose outcome arrives at
 * the four onResult overloads.
 */
package com.soltera.marshmallow.user;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.soltera.marshmallow.R;
import com.soltera.marshmallow.callback.HttpCallback;
import com.soltera.marshmallow.base.BaseActivity;
import com.soltera.marshmallow.bean.base.BaseBean;
import com.soltera.marshmallow.bean.config.ConfigBean;
import com.soltera.marshmallow.bean.userinfo.UserBean;
import com.soltera.marshmallow.store.ConfigCache;
import com.soltera.marshmallow.store.UserInfoCache;
import com.soltera.marshmallow.constent.UserConfig;
import com.soltera.marshmallow.content.InfoType;
import com.soltera.marshmallow.network.DataLoader;
import com.soltera.marshmallow.network.RequestBuilder;
import com.soltera.marshmallow.constent.StoragePaths;
import com.soltera.marshmallow.util.ConfigPrefs;
import com.soltera.marshmallow.util.AppUtils;
import com.soltera.marshmallow.util.CommonUtils;
import com.soltera.marshmallow.util.image.compress.ImageCompressor;
import com.soltera.marshmallow.view.toast.ToastUtils;
import com.soltera.marshmallow.view.uploaddialog.AvatarPickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import pub.devrel.easypermissions.EasyPermissions;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, HttpCallback,
        EasyPermissions.PermissionCallbacks{


    private RadioGroup typeRadioGroup;
    private EditText suggestionEdit;//意见编辑
    private ImageView picOne, picTwo, picThree;
    private EditText phoneEdit, qqEdit;//电话，qq编辑
    private Button submitButton;//提交按钮

    /**
     * Sent as "type"; it keeps "1" until the radio group reports a change, and an unmatched id
     * leaves the last value.
     */
    private String feedbackType = "1";

    private UserBean user;
    /**
     * 1-based slot of the last tapped ImageView, read later by onActivityResult to pick both the
     * list position (picIndex - 1) and the view to fill.
     */
    private int picIndex = 1;//图片位置
    private String description;
    private String phone;
    private String qq;
    /**
     * Entry i holds the image for slot i + 1, so the upload order in submitFeedbackRequest follows
     * the slots.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();//图片路径

    private AvatarPickerDialog uploadDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initTitleViews();
        initData();
        setTitleClickListeners();
    }

    @Override
    protected void initTitleViews() {
        super.initTitleViews();
        typeRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_feedback);
        suggestionEdit = (EditText) findViewById(R.id.et_feedback_suggestion_content);
        picOne = (ImageView) findViewById(R.id.iv_feedback_upload_pic_one);
        picTwo = (ImageView) findViewById(R.id.iv_feedback_upload_pic_two);
        picThree = (ImageView) findViewById(R.id.iv_feedback_upload_pic_three);
        phoneEdit = (EditText) findViewById(R.id.et_feedback_phone);
        qqEdit = (EditText) findViewById(R.id.et_feedback_qq);
        submitButton = (Button) findViewById(R.id.btn_feedback_submit);
    }

    @Override
    protected void initData() {
        super.initData();
        centerTitleText.setText(AppUtils.getString(R.string.feedback_title));
        user = UserInfoCache.get();
        // Runtime permissions exist only from API 23, so older devices skip this request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CommonUtils.requestStoragePermissions(this);
        }
    }

    @Override
    protected void setTitleClickListeners() {
        super.setTitleClickListeners();
        picOne.setOnClickListener(this);
        picTwo.setOnClickListener(this);
        picThree.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        typeRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_feedback_suggestion:
                feedbackType = "1";
                break;
            case R.id.rb_feedback_problem:
                feedbackType = "2";
                break;
            case R.id.rb_feedback_request:
                feedbackType = "3";
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The same three permissions are checked again in onPermissionsGranted, so the two lists
        // must stay in sync.
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        switch (v.getId()) {
            case R.id.iv_feedback_upload_pic_one:
                picIndex = 1;
                if (EasyPermissions.hasPermissions(FeedBackActivity.this,perms)) {
                    // The current time in milliseconds is passed as the dialog's string argument,
                    // giving each tap a different value; this instance is the one onActivityResult
                    // later reads.
                    uploadDialog = new AvatarPickerDialog(this, String.valueOf(System.currentTimeMillis()));
                } else {
                    // Code 5000 is the only code for which onPermissionsGranted builds the picker.
                    EasyPermissions.requestPermissions(this, getString(R.string.camera_not_use_reset), 5000, perms);
                }
                break;
            case R.id.iv_feedback_upload_pic_two:
                picIndex = 2;
                if (EasyPermissions.hasPermissions(FeedBackActivity.this,perms)) {
                    uploadDialog = new AvatarPickerDialog(this, String.valueOf(System.currentTimeMillis()));
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.camera_not_use_reset), 5000, perms);
                }
                break;
            case R.id.iv_feedback_upload_pic_three:
                picIndex = 3;
                if (EasyPermissions.hasPermissions(FeedBackActivity.this,perms)) {
                    uploadDialog = new AvatarPickerDialog(this, String.valueOf(System.currentTimeMillis()));
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.camera_not_use_reset), 5000, perms);
                }
                break;
            case R.id.btn_feedback_submit://提交信息
                submitFeedback();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED is handled, and super is called afterwards for
        // every code.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 0://选择了图片，进行裁剪
                    // Relies on uploadDialog still holding the instance built by the last slot
                    // tap; the crop result comes back as code 1.
                    uploadDialog.startCrop(data.getData());
                    break;
                case 1://对图片进行了裁剪
                    File imgFile = uploadDialog.getImageFile();
                    //对图片进行压缩
                    ImageCompressor compressor = new ImageCompressor(this);
                    // Passes limits of 720 by 960 and JPEG quality 80, and keeps the file name,
                    // writing the copy into StoragePaths.compressDir, the directory deleted after
                    // a successful submit.
                    File newFile = compressor.setMaxWidth(720f).setMaxHeight(960f).setQuality(80).setFileName(imgFile.getName()).setCompressFormat(Bitmap.CompressFormat.JPEG).setDestinationDirectoryPath(StoragePaths.compressDir).build().compressToFile(imgFile);
                    // The add-image icon is used both while loading and on error, so a failed load
                    // leaves the slot looking empty.
                    DrawableRequestBuilder<String> cropRequest = Glide.with(this).load(newFile.getAbsolutePath()).placeholder(R.mipmap.feedback_add_image).error(R.mipmap.feedback_add_image);
                    // Taps follow slot order because the next ImageView is only made visible once the
                    // previous slot is filled: a new slot is added, a filled one replaced.
                    if (picIndex <= imagePaths.size()) {
                        // Example: with two images stored and slot 1 tapped again, picIndex 1 is
                        // at most 2, so entry 0 is overwritten.
                        imagePaths.set(picIndex - 1, newFile.getAbsolutePath());
                    } else {
                        imagePaths.add(newFile.getAbsolutePath());
                    }
                    // Filling slot 1 reveals slot 2 and filling slot 2 reveals slot 3; any other
                    // picIndex goes to the third view.
                    if (picIndex == 1) {
                        cropRequest.into(picOne);
                        picTwo.setVisibility(View.VISIBLE);
                    } else if (picIndex == 2) {
                        cropRequest.into(picTwo);
                        picThree.setVisibility(View.VISIBLE);
                    } else {
                        cropRequest.into(picThree);
                    }
                    break;
                case 2://拍照
                    // The photo path is read from the same dialog instance that was built for this
                    // slot.
                    File file = uploadDialog.getImageFile();
                    // Camera shots take their slot like picked images, and they are sent uncompressed.
                    if (picIndex <= imagePaths.size()) {
                        imagePaths.set(picIndex - 1, file.getAbsolutePath());
                    } else {
                        imagePaths.add(file.getAbsolutePath());
                    }
                    DrawableRequestBuilder<String> photoRequest = Glide.with(this).load(file.getAbsolutePath()).placeholder(R.mipmap.feedback_add_image).error(R.mipmap.feedback_add_image);
                    if (picIndex == 1) {
                        photoRequest.into(picOne);
                        picTwo.setVisibility(View.VISIBLE);
                    } else if (picIndex == 2) {
                        photoRequest.into(picTwo);
                        picThree.setVisibility(View.VISIBLE);
                    } else {
                        photoRequest.into(picThree);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void submitFeedback() {
        // The trimmed values are kept in fields because submitFeedbackRequest reads them, so they
        // must be set before it runs.
        description = suggestionEdit.getText().toString().trim();
        phone = phoneEdit.getText().toString().trim();
        qq = qqEdit.getText().toString().trim();
        // Only the description is required; phone and QQ may be empty and are still sent.
        if (!TextUtils.isEmpty(description)) {
            // Text rejected by CommonUtils.containsInvalidXmlChar is never sent, and the form
            // stays as it is.
            if (CommonUtils.containsInvalidXmlChar(description)) {
                ToastUtils.show(AppUtils.getString(R.string.feedback_desc_no_emoji), Toast.LENGTH_SHORT);
            } else {
                submitFeedbackRequest();
            }
        } else {
            ToastUtils.show(AppUtils.getString(R.string.feedback_not_write_des), Toast.LENGTH_LONG);
        }
    }

    private void submitFeedbackRequest() {
        RequestBuilder builder = RequestBuilder.create(this);
        // Flag 1 is passed back to every onResult overload, none of which reads it.
        builder.setFlag(1).setType(InfoType.POST_REQUEST);
        StringBuilder sb = new StringBuilder();
        ConfigBean configBean = ConfigCache.get();
        // Without a cached config the URL is only the relative path "/feedback.php/"; otherwise
        // configBean.domain.ad is placed in front of it.
        if (configBean == null) {
            sb.append("/feedback.php/");
        } else {
            sb.append(configBean.domain.ad).append("/feedback.php/");
        }

        // user comes from UserInfoCache in initData, so this assumes a cached user.
        builder.setUrl(sb.toString())
                .addParam("username", user.username)
                .addParam("type", feedbackType)
                .addParam("desc", description)
                .addParam("tell", phone)
                .addParam("qq", qq)
                .setMultipart(true);
        // With the default "" a missing merchant name leaves "businame" out of the request.
        String merchantName = ConfigPrefs.getInstance().getString(UserConfig.merchantNameKey, "");
        if (!TextUtils.isEmpty(merchantName)) {
            builder.addParam("businame", merchantName);
        }
        // Field names are "image" + index + "1": index 0 gives "image01", 1 gives "image11" and 2
        // gives "image21".
        for (int i = 0; i < imagePaths.size(); i++) {
            builder.addFile("image" + i + "1", imagePaths.get(i));
        }
        // The activity is the callback, so the outcome arrives at the onResult overloads below.
        DataLoader dataLoader = new DataLoader(this, builder.build());
        dataLoader.load();
    }


    @Override
    public void onResult(Request request, int flag) {
        showProgressDialog(null);
    }

    @Override
    public void onResult(Object response, int flag) {
        dismissProgressDialog();
        // The response is cast to BaseBean without a check, so DataLoader must deliver that type
        // here.
        BaseBean baseBean = (BaseBean) response;
        // Only code 200 closes the screen and deletes the compressed images. Any other code shows
        // the server's mess text and keeps the form, with its images for the next try.
        if (baseBean.code == 200) {
            CommonUtils.deleteFile(StoragePaths.compressDir);
            ToastUtils.show(AppUtils.getString(R.string.feedback_submit_success), Toast.LENGTH_LONG);
            finish();
        } else {
            ToastUtils.show(baseBean.mess, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onResult(int status, int flag) {
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.request_server_exception), Toast.LENGTH_LONG);
    }

    @Override
    public void onResult(int flag) {
        dismissProgressDialog();
        ToastUtils.show(AppUtils.getString(R.string.net_error), Toast.LENGTH_LONG);
    }

    @Override
    protected void onHaveNetwork() {
        super.onHaveNetwork();
        // netStateTipLayout comes from BaseActivity and is hidden or shown as the network state
        // changes.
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
        // Passing the result to EasyPermissions is what makes it call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only a slot's tap (5000) opens the picker, not the request made as the screen opens.
        if (requestCode != 5000) {
            return;
        }
        String[] permList = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // EasyPermissions reports a grant when only some permissions were granted, so all three
        // are checked again before the dialog is built.
        if (EasyPermissions.hasPermissions(FeedBackActivity.this,permList)) {
            uploadDialog = new AvatarPickerDialog(this, String.valueOf(System.currentTimeMillis()));
        }else{
            ToastUtils.show(AppUtils.getString(R.string.camera_not_use_reset),Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Runs for any request code, including the request made as the screen opens, and shows the
        // same message as a partial grant.
        ToastUtils.show(AppUtils.getString(R.string.camera_not_use_reset),Toast.LENGTH_SHORT);
    }
}
