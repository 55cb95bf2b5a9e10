/*
 * Presents a message with up to two buttons on an Android Dialog, using its own button
 * backgrounds. Callers call build(), then setMessage, setCancelable and the button setters, then
 * show(). show() runs applyButtons to turn the recorded flags into visibility and backgrounds. The
 * positive button does not close the dialog; the caller keeps it open or calls dismiss(). The
 * negative button closes it after its listener runs.
 */
package com.soltera.marshmallow.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltera.marshmallow.R;

public class UpdateDialog {

    private Context context;
    private Dialog dialog;
    private LinearLayout layoutBg;
    private Display display;
    private TextView messageView;
    private Button posButton, negButton;
    private ImageView lineView;
    /**
     * Each flag is raised by its setter and never cleared. applyButtons reads them on every
     * show().
     */
    private boolean posSet = false, negSet = false, messageSet = false;

    public UpdateDialog(Context caller) {
        context = caller;
        WindowManager windowManager = (WindowManager) caller.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Every setter, show() and dismiss() use the views and Dialog assigned here, so build() must
     * run first. The message, both buttons and the divider start GONE.
     */
    public UpdateDialog build() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_updatedialog, null);
        layoutBg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        messageView = (TextView) view.findViewById(R.id.tv_updatedialog_msg);
        messageView.setVisibility(View.GONE);
        negButton = (Button) view.findViewById(R.id.btn_updatedialog_cancel);
        negButton.setVisibility(View.GONE);
        posButton = (Button) view.findViewById(R.id.btn_updatedialog_confirm);
        posButton.setVisibility(View.GONE);
        lineView = (ImageView) view.findViewById(R.id.img_line);
        lineView.setVisibility(View.GONE);
        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // The card width is 80% of the display, truncated, so a 720-pixel display gives 576. The
        // height wraps the content.
        layoutBg.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.8), FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }


    public UpdateDialog setMessage(CharSequence msg) {
        messageSet = true;
        // Only an empty String falls back to the content resource. A null or another empty
        // CharSequence type goes to setText unchanged.
        if ("".equals(msg)) {
            messageView.setText(context.getResources().getString(R.string.content));
        } else {
            messageView.setText(msg);
        }
        return this;
    }

    public UpdateDialog setCancelable(boolean cancel) {
        // Acts on the Dialog from build(). Passing false stops the back key from cancelling.
        dialog.setCancelable(cancel);
        return this;
    }

    public UpdateDialog setPositiveButton(CharSequence text, final View.OnClickListener listener) {
        posSet = true;
        if ("".equals(text)) {
            posButton.setText(context.getResources().getString(R.string.tip_confirm));
        } else {
            posButton.setText(text);
        }
        // This handler only forwards the click and never calls dismiss, so the dialog stays up
        // until the caller calls dismiss().
        posButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public UpdateDialog setNegativeButton(CharSequence text, final View.OnClickListener listener) {
        negSet = true;
        if ("".equals(text)) {
            negButton.setText(context.getResources().getString(R.string.tip_cancel));
        } else {
            negButton.setText(text);
        }
        // The listener runs first, then the dialog is dismissed, even when no listener was given.
        negButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    /**
     * 控制按钮展示
     */
    private void applyButtons() {
        /* 内容 */
        if (messageSet) {
            messageView.setVisibility(View.VISIBLE);
        }
        /* 没有任何按钮 */
        if (!posSet && !negSet) {
            // If no button setter ran, one confirm button appears whose only action is dismissing
            // the dialog.
            posButton.setText(context.getResources().getString(R.string.tip_confirm));
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.update_dialog_single_button_selecter);
            posButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        /* 两个按钮效果 */
        if (posSet && negSet) {
            // In the two-button case, the confirm button takes the right background, cancel takes
            // the left, and the divider line is shown between them.
            posButton.setVisibility(View.VISIBLE);
            posButton.setBackgroundResource(R.drawable.update_dialog_right_button_selecter);
            negButton.setVisibility(View.VISIBLE);
            negButton.setBackgroundResource(R.drawable.update_dialog_left_button_selecter);
            lineView.setVisibility(View.VISIBLE);
        }
        /* 只有确定按钮 */
        if (posSet && !negSet) {
            posButton.setVisibility(View.VISIBLE);
            // A lone button of either kind uses the single-button background.
            posButton.setBackgroundResource(R.drawable.update_dialog_single_button_selecter);
        }
        /* 只有取消按钮 */
        if (!posSet && negSet) {
            negButton.setVisibility(View.VISIBLE);
            negButton.setBackgroundResource(R.drawable.update_dialog_single_button_selecter);
        }
    }

    public void show() {
        // applyButtons runs before the showing check, so button state is reapplied on every call,
        // even while the dialog is visible.
        applyButtons();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
