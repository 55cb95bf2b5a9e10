/*
 * A title-less dialog whose content is the dialog_loading layout; the no-title feature is
 * requested before setContentView, which Android requires.
 */
package com.soltera.marshmallow.view.progressdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.soltera.marshmallow.R;

/**
 * 加载中对话框：a small spinner with a "loading" text.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
    }
}
