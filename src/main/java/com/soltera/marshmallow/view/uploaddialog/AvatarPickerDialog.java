/*
 * A bottom-anchored, full-width dialog offering gallery, camera and cancel, shown as soon as it is
 * constructed. Each choice starts an activity through the host activity, so results arrive in that
 * activity's onActivityResult with the request codes below; the dialog dismisses itself after any
 * choice. The camera and startCrop both write to the file from getImageFile, so a crop overwrites
 * an earlier photo of the same name.
 */
package com.soltera.marshmallow.view.uploaddialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltera.marshmallow.R;
import com.soltera.marshmallow.constent.StoragePaths;

import java.io.File;

/**
 * 选择图片对话框（创建即显示）：相册选图回到onActivityResult的请求码0，
 * 裁剪结果写入getImageFile()后为请求码1，拍照写入getImageFile()后为请求码2
 */
public class AvatarPickerDialog extends Dialog implements View.OnClickListener {
    private static final int REQUEST_PICK = 0;
    private static final int REQUEST_CROP = 1;
    private static final int REQUEST_CAMERA = 2;

    private Activity activity;
    /**
     * Base name of the output file; the same name always maps to the same file.
     */
    private String name;
    private TextView galleryText, cameraText, cancelText;

    public AvatarPickerDialog(Activity activity, String name) {
        super(activity);
        this.activity = activity;
        this.name = name;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        galleryText = addItem(root, R.string.avatar_picker_gallery);
        cameraText = addItem(root, R.string.avatar_picker_camera);
        cancelText = addItem(root, R.string.avatar_picker_cancel);
        setContentView(root);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Shown from the constructor, so callers do not call show themselves.
        show();
    }

    private TextView addItem(LinearLayout root, int textRes) {
        int padding = (int) (14 * activity.getResources().getDisplayMetrics().density);
        TextView item = new TextView(activity);
        item.setText(textRes);
        item.setGravity(Gravity.CENTER);
        item.setTextSize(16);
        item.setPadding(0, padding, 0, padding);
        item.setOnClickListener(this);
        root.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return item;
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity; cancel matches no branch and only dismisses.
        if (v == galleryText) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, REQUEST_PICK);
        } else if (v == cameraText) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app is asked to write the full photo to getImageFile() through a file
            // URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageFile()));
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        }
        dismiss();
    }

    /**
     * 裁剪选中的图片，结果写入getImageFile()
     */
    public void startCrop(Uri uri) {
        // Uses the crop action with return-data off, so the cropped JPEG is written to
        // getImageFile() instead of being returned in the result.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // The read grant lets the crop activity open a content uri, such as one from the gallery
        // pick.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageFile()));
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * 拍照和裁剪的输出文件：缓存目录下以name命名的jpg
     */
    public File getImageFile() {
        // Creates the cache directory on every call; mkdirs leaves an existing directory as it is.
        File dir = new File(StoragePaths.cacheDir);
        dir.mkdirs();
        return new File(dir, name + ".jpg");
    }
}
